/*
 * Feeds a RecyclerView with one flat list in which category headers and music rows alternate.
 * setCategories builds that list from the current selection and the given categories. Each row is
 * a ListItem whose type() picks both the layout in onCreateViewHolder and the binding branch in
 * onBindViewHolder. The selection is held in selectedMusic and is read both when the list is built
 * and when each music row is bound, so setSelectedMusic has to come before setCategories for the
 * current-music row to appear. Taps are passed on to the single OnMusicActionListener, if one is
 * set.
 */
package com.pririto.custom.article;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.album.TemplateFavoriteManager;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.List;

public class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Id shared by the built-in rows: the no-music entry and both fixed headers. setCategories
     * treats a selection with this id as having no current music.
     */
    public static final long NONE_ID = -1L;

    private static final String TAG = "MusicAdapter";

    /**
     * View type codes returned by each ListItem. onCreateViewHolder inflates the music layout for
     * TYPE_MUSIC and the header layout for TYPE_CATEGORY. Any other code, TYPE_SELECTED included,
     * gets the current-music layout.
     */
    private static final int TYPE_CATEGORY = 0;
    private static final int TYPE_MUSIC = 1;
    private static final int TYPE_SELECTED = 2;

    /**
     * Shared entry for the no-background-music choice. It is also the fallback selection, so
     * setSelectedMusic never leaves selectedMusic null.
     */
    private final static MusicCategory.Music NO_MUSIC = new MusicCategory.Music(NONE_ID, "无背景音乐", null, null);
    /**
     * Header for the no-music row. Its list gets NO_MUSIC through the static getter, which works
     * because NO_MUSIC is declared and initialized above this field.
     */
    private final static MusicCategory DEFAULT_CATEGORY = new MusicCategory(NONE_ID, "默认", new ArrayList<MusicCategory.Music>(){{
        add(getNoMusic());
    }});

    /**
     * Header shown above the current-music row. Its own list stays empty because setCategories
     * adds that row separately.
     */
    private final static MusicCategory CURRENT_CATEGORY = new MusicCategory(NONE_ID, "当前音乐", new ArrayList<MusicCategory.Music>());
    /**
     * Flat list behind every adapter position, rebuilt from scratch in setCategories.
     */
    private final ArrayList<ListItem> items = new ArrayList<>();
    private List<MusicCategory> categories;
    static MusicCategory.Music getNoMusic(){
        return NO_MUSIC;
    }

    private OnMusicActionListener listener;
    private MusicCategory.Music selectedMusic = NO_MUSIC;

    /**
     * With NO_MUSIC selected (id -1, null URL) only the id test can pass, so the tip lands on the
     * no-music row. With a selection of id 5 and URL u, a row of id 7 with URL u also counts as
     * selected.
     */
    private boolean isSelected(MusicCategory.Music music){
        if(music != null && selectedMusic != null ){
            //ID相同，或URL非空且相同，即视为选中
            if( selectedMusic.getId() == music.getId()
                || (!TextUtils.isEmpty(selectedMusic.getUrl()) && selectedMusic.getUrl().equals(music.getUrl()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A missing listener turns the tap into a no-op; the same holds for the two notify methods
     * below.
     */
    private void notifySelect(MusicViewHolder holder, MusicCategory.Music music, View view) {
        if(listener != null){
            listener.onSelect(holder, music);
        }
    }

    private void notifyFavorite(MusicViewHolder holder, MusicCategory.Music music, View view){
        if(listener != null){
            listener.onFavorite(holder, music);
        }
    }

    private void notifyMore(MusicCategory.Music music, View v){
        if(listener != null){
            listener.onSearchMore(music);
        }
    }

    public MusicCategory.Music getSelectedMusic() {
        return selectedMusic;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type();
    }

    /**
     * Null resets to NO_MUSIC, so getSelectedMusic and isSelected always see a non-null value.
     */
    public void setSelectedMusic(MusicCategory.Music m) {
        selectedMusic = m;
        if(m == null){
            selectedMusic = NO_MUSIC;
        }
    }

    /**
     * Categories with a null or empty music list get no header at all. Example: a selection with
     * id 5 plus categories A (2 songs) and B (empty) gives current header, current row, default
     * header, no-music row, A header and 2 songs, which is 7 rows. Only the item list is rebuilt
     * here; no change notification is sent.
     */
    public void setCategories(List<MusicCategory> categories) {
        this.categories = categories;
        items.clear();

        //添加“当前选中音乐”分类的应用标题和音乐列表
        if(selectedMusic != null && selectedMusic.getId() != NONE_ID){
            items.add(new CategoryItem(CURRENT_CATEGORY));
            // A copy that carries only id, title, URL and song id. It is wrapped as
            // SelectedMusicItem so it is drawn with the current-music layout.
            items.add(new SelectedMusicItem(new MusicCategory.Music(selectedMusic.getId(), selectedMusic.getTitle(), selectedMusic.getUrl(), selectedMusic.getSongId())));
        }

        //添加“无背景音乐”分类的应用标题和音乐列表
        items.add(new CategoryItem(DEFAULT_CATEGORY));
        items.add(new MusicItem(NO_MUSIC));

        //列表中的“分类”和“音乐”交错放置
        if(categories != null){
            for (MusicCategory category : categories) {
                if(category.getMusicList() != null && !category.getMusicList().isEmpty()){
                    items.add(new CategoryItem(category));
                    for(MusicCategory.Music m : category.getMusicList()){
                        items.add(new MusicItem(m));
                    }
                }
            }
        }
    }

    public interface OnMusicActionListener {
        void onSelect(MusicViewHolder holder, MusicCategory.Music m);
        void onFavorite(MusicViewHolder holder, MusicCategory.Music m);

        void onSearchMore(MusicCategory.Music m);
    }

    /**
     * One row of the flat list. A header item answers getCategory, a music item answers getMusic,
     * and the other getter returns null.
     */
    public interface ListItem {
        MusicCategory.Music getMusic();

        MusicCategory getCategory();
        int type();
    }

     /**
      * Reuses MusicItem storage but reports TYPE_SELECTED, so it is bound through
      * SearchMoreViewHolder and its more view leads to onSearchMore.
      */
     public static class SelectedMusicItem extends MusicItem {
        SelectedMusicItem(MusicCategory.Music music){
            super(music);
        }

        @Override
        public int type() {
            return TYPE_SELECTED;
        }
    }

    public static class MusicItem implements ListItem{
        private final MusicCategory.Music music;
        MusicItem(MusicCategory.Music music){
            this.music = music;
        }

        @Override
        public MusicCategory.Music getMusic() {
            return music;
        }

        @Override
        public MusicCategory getCategory() {
            return null;
        }

        @Override
        public int type() {
            return TYPE_MUSIC;
        }
    }

    public static class CategoryItem implements ListItem {
        private final MusicCategory category;
        CategoryItem(MusicCategory category){
            this.category = category;
        }

        @Override
        public MusicCategory.Music getMusic() {
            return null;
        }

        @Override
        public MusicCategory getCategory() {
            return category;
        }

        @Override
        public int type() {
            return TYPE_CATEGORY;
        }
    }

    public void setListener(OnMusicActionListener l) {
        this.listener = l;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Positions past the current list are ignored rather than throwing.
        if (position >= items.size()) {
            return;
        }
        ListItem item = items.get(position);
        if (holder instanceof MusicViewHolder) {
            MusicCategory.Music music = item.getMusic();
            MusicViewHolder vh = (MusicViewHolder) holder;
            vh.getTitleView().setText(music.getTitle() != null ? music.getTitle() : "");

            // Favorite state is looked up by song id, not by the music id.
            boolean isFavorite = TemplateFavoriteManager.getInstance().isMusicFavorite(music.getSongId());
            vh.getFavoriteView().setSelected(isFavorite);
            // The selection tip and favorite icon show only on the selected row. The icon also
            // needs a real id and a non-empty song id, so the no-music row never offers it.
            if(isSelected(music)){
                vh.getSelectTipView().setVisibility(View.VISIBLE);
                if(NONE_ID != music.getId()  && !TextUtils.isEmpty(music.getSongId())){
                    vh.getFavoriteView().setVisibility(View.VISIBLE);
                }
                else{
                    vh.getFavoriteView().setVisibility(View.INVISIBLE);
                }
            }
            else{
                vh.getSelectTipView().setVisibility(View.INVISIBLE);
                vh.getFavoriteView().setVisibility(View.INVISIBLE);
            }

            vh.getFavoriteView().setOnClickListener((v) -> MusicAdapter.this.notifySelect(vh, music, v));
            vh.getMainView().setOnClickListener((v) -> MusicAdapter.this.notifyFavorite(vh, music, v));
        } else if (holder instanceof CategoryViewHolder) {
            CategoryViewHolder vh = (CategoryViewHolder) holder;
            // A header without a category shows blank text instead of failing.
            if(item.getCategory() == null) {
                vh.getTitleView().setText("");
            }
            else{
                vh.getTitleView().setText(item.getCategory().getTitle() != null ? item.getCategory().getTitle() : "");
            }
        }
        else if (holder instanceof SearchMoreViewHolder) {
            // Reached by SelectedMusicItem rows, since the fallback branch of onCreateViewHolder
            // builds this holder. The row shows the current title, and its more view asks the
            // listener to search.
            SearchMoreViewHolder vh = (SearchMoreViewHolder) holder;
            MusicCategory.Music music = item.getMusic();
            vh.getTitleView().setText(music.getTitle() != null ? music.getTitle() : "");

            vh.getMoreView().setOnClickListener((v) -> MusicAdapter.this.notifyMore(music, v));
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_MUSIC) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_music, parent, false);
            return new MusicViewHolder(itemView);
        } else if (viewType == TYPE_CATEGORY) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_music_category, parent, false);
            return new CategoryViewHolder(itemView);
        }

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_music_current, parent, false);
        return new SearchMoreViewHolder(itemView);
    }

    /**
     * Holds the views found once per inflated music row, so binding does not search the layout
     * again.
     */
    static class MusicViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private View mainView;
        private View selectTipView;

        private View favoriteView;

        public MusicViewHolder(View v) {
            super(v);
            mainView = v.findViewById(R.id.item_main);
            titleView = v.findViewById(R.id.item_title);
            selectTipView = v.findViewById(R.id.select_tip);
            favoriteView = v.findViewById(R.id.img_favorite);
        }

        View getMainView(){
            return mainView;
        }
        TextView getTitleView() {
            return titleView;
        }

        View getSelectTipView(){
            return selectTipView;
        }

        View getFavoriteView(){
            return favoriteView;
        }
    }

    private static class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        public CategoryViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.item_title);
        }
        TextView getTitleView() {
            return titleView;
        }
    }

    static class SearchMoreViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private View moreView;

        public SearchMoreViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.item_title);
            moreView = v.findViewById(R.id.txt_search_more);
        }
        TextView getTitleView() {
            return titleView;
        }

        View getMoreView(){
            return moreView;
        }
    }
}
