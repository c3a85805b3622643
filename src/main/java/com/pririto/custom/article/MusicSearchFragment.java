/*
 * Lets the user pick background music, either by searching the network or from a favorites list,
 * chosen by the show type passed in arguments or through setMode. User actions go out through the
 * MusicSearchListener that the host context implements (search, cancel, confirm, favorite toggle,
 * favorites shown), and the host returns data through setSearchResults or setFavoriteMusic, each
 * of which is ignored unless it matches the current mode. The inner MusicAdapter tracks the tapped
 * song, plays it and marks it as selected; the done button confirms that selection. A preselected
 * song from the arguments or from setMode fills the search box and starts one search with its
 * title, then is cleared.
 */
package com.pririto.custom.article;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.album.TemplateFavoriteManager;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.common.MusicPlayerHelper;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.ColorDividerDecoration;
import com.pririto.custom.define.EventMessage;
import com.pririto.photoprint.R;

import java.util.List;

public class MusicSearchFragment extends BaseFragment {
    private static final String TAG = "f1";
    private static final String ARG_SHOW_TYPE_KEY = "ARG_SHOW_TYPE";

    public static final int MODE_NET = 0;
    public static final int MODE_FAVORITE = 1;

    /**
     * MODE_NET shows the search bar and brings up the keyboard; MODE_FAVORITE hides the search
     * bar.
     */
    private int showType = MODE_NET;
    /**
     * Time of the last accepted click, used to drop taps that come within 500 ms of it.
     */
    private long lastClickTime;

    // 数据源
    private List<MusicCategory.Music> musicList;
    private MusicAdapter adapter = new MusicAdapter();

    // 外部传入的已选音乐
    private MusicCategory.Music initialMusic;
    // 当前选中的音乐
    private MusicCategory.Music selectedMusic;

    /**
     * One-shot flag: the next refreshSearchView focuses the search box and opens the keyboard,
     * then clears it.
     */
    private boolean needFocus = true;
    private boolean pendingSelect;
    /**
     * Set in onAttach only when the host context implements the interface, and cleared in
     * onDetach; every callback checks it for null.
     */
    private MusicSearchListener listener;

    View searchRoot;
    TextView searchTitle;
    TextView backButton;
    EditText searchEdit;
    View netSearchButton;
    TextView doneButton;
    RecyclerView resultList;

    // ==================== 接口定义 ====================
    public interface MusicSearchListener {
        void onSearch(String keyword);          // 触发搜索
        void onCancel();                        // 取消关闭
        void onConfirm(MusicCategory.Music selected);  // 确认选择
        void onFavoriteToggle(MusicCategory.Music music); // 收藏状态切换
        void onFavoritesShown();                       // 显示收藏列表
    }

    @Override
    public boolean immersionBarEnabled() {
        return false;
    }

    /**
     * The song and mode travel in the arguments so onCreate can restore them when the fragment is
     * recreated.
     */
    public static MusicSearchFragment newInstance(MusicCategory.Music init, int showType) {
        MusicSearchFragment fragment = new MusicSearchFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("EXTRA_SELECTED_MUSIC", init);
        args.putInt(ARG_SHOW_TYPE_KEY, showType);
        fragment.setArguments(args);
        return fragment;
    }

    /***
     * 显示搜索/收藏界面键盘
     */
    private void showKeyboard() {
        try {
            Context context = getContext();
            if (context == null) return;
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager == null) return;
            inputMethodManager.showSoftInput(searchEdit, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /***
     * 恢复隐藏的时候*需要*重置界面
     */
    private void refreshSearchView() {
        // Runs on every resume and every unhide, so the search bar matches the mode even after
        // setMode changed it while hidden.
        if (searchRoot != null) {
            if (MODE_NET == showType) {
                searchRoot.setVisibility(View.VISIBLE);

            } else if (MODE_FAVORITE == showType) {
                searchRoot.setVisibility(View.GONE);

            }
        }
        // The flag is cleared before focusing so the keyboard opens only once per request, not on
        // every resume.
        if (needFocus) {
            needFocus = false;
            searchEdit.requestFocus();
            showKeyboard();
        }
        // In favorites mode the host is told each time the screen becomes visible.
        if (MODE_FAVORITE == showType) {
            if (null != listener) {
                listener.onFavoritesShown();
            }
        }

    }

    /**
     * 按键响应事件，统一使用本函数进行分发
     */
    private void onClick(View view) {
        // Debounce: with an accepted click at 1000 ms, a click at 1300 ms is dropped (300 < 500)
        // and one at 1600 ms is accepted; dropped clicks do not move lastClickTime.
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }

        lastClickTime = System.currentTimeMillis();
        int id = view.getId();
        // 标题区按钮
        if (id == R.id.search_title_back) {
            // 关闭窗口
            if (null != listener) {
                listener.onCancel();
            }
            return;
        }
        if (id == R.id.search_title_done) {

            // 确定用户要使用的音乐
            if (null != listener) {
                // selectedMusic may be null here if nothing was tapped since the last list change,
                // and the host receives that null.
                listener.onConfirm(selectedMusic);
            }
            return;
        }

        if (id == R.id.btn_search_net_music) {
            // An empty search box is ignored, and the keyboard stays open.
            if (TextUtils.isEmpty(searchEdit.getText().toString())) {
                return;
            }
            if (null != listener) {
                listener.onSearch(searchEdit.getText().toString());
            }
            hideKeyboard();
        }
    }

    /**
     * 隐藏搜索/收藏界面键盘
     */
    private void hideKeyboard() {
        try {
            Context context = getContext();
            if (context == null) {
                return;
            }
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager == null) {
                return;
            }
            inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 响应”搜索“按键，用键盘调用搜索。
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        // Returns true for the search action even when the box is empty, so the editor treats it
        // as handled; other actions return false and keep default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            // 隐藏键盘、开始搜索
            if (TextUtils.isEmpty(searchEdit.getText().toString())) {
                return true;
            }
            if (null != listener) {
                listener.onSearch(searchEdit.getText().toString());
            }
            // 隐藏键盘
            hideKeyboard();
            return true;
        }
        return false;
    }

    /**
     * 绑定控件并设置监听器
     */
    private void bindViews(View v) {
        searchRoot = v.findViewById(R.id.layout_search_root);
        searchTitle = v.findViewById(R.id.search_title);
        backButton = v.findViewById(R.id.search_title_back);
        searchEdit = v.findViewById(R.id.edit_search);
        netSearchButton = v.findViewById(R.id.btn_search_net_music);
        doneButton = v.findViewById(R.id.search_title_done);
        // The result list gets its adapter and layout manager later, in onActivityCreated.
        resultList = v.findViewById(R.id.layout_music_search);


        backButton.setOnClickListener(view -> onClick(view));

        doneButton.setOnClickListener(view -> onClick(view));
        netSearchButton.setOnClickListener(view -> onClick(view));
    }

    // ==================== 公开接口（供父组件调用） ====================

    /**
     * 设置搜索结果
     */
    public void setSearchResults(List<MusicCategory.Music> data) {
        // Results coming back after a switch to favorites mode are dropped. The fragment's
        // selection is cleared so done confirms null until a new tap.
        if (MODE_NET != showType) {
            return;
        }
        musicList = data;
        selectedMusic = null;
        adapter.setMusicList(data);
        adapter.notifyDataSetChanged();
    }

    /**
     * 设置收藏列表数据
     */
    public void setFavoriteMusic(List<MusicCategory.Music> data) {
        // Favorites arriving while in network mode are dropped.
        if (MODE_FAVORITE != showType) {
            return;
        }

        musicList = data;
        selectedMusic = null;
        adapter.setMusicList(data);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host reference means callbacks after detach go nowhere.
        listener = null;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MusicSearchListener) {
            listener = (MusicSearchListener) context;
        }
    }

    /**
     * 返回当前搜索结果或收藏音乐个数。
     */
    public int getMusicCount() {
        // Counts the list most recently accepted from the host; after setMode it is 0 until new
        // data arrives.
        return null == musicList ? 0 : musicList.size();
    }

    /**
     * 取消搜索/收藏
     */
    public void cancelSearch() {
        if (null != listener) {
            listener.onCancel();
        }
        hideKeyboard();
    }

    /**
     * 设置模式
     */
    public void setMode(int selectedMode, MusicCategory.Music initState) {
        showType = selectedMode;
        pendingSelect = true;
        initialMusic = initState;

        musicList = null;

        if (MODE_FAVORITE == showType) {
            // Only favorites mode changes the search bar here; refreshSearchView makes it visible
            // again for network mode on the next resume or unhide.
            searchRoot.setVisibility(View.GONE);

            searchTitle.setText("收藏的音乐");
        } else if (MODE_NET == showType) {
            searchTitle.setText("搜索网络音乐");
            // Asks for the keyboard on the next refresh, unless applyInitialMusic cancels it
            // below.
            needFocus = true;
        }

        selectedMusic = null;

        if (null != searchEdit) {
            searchEdit.setText("");
        }

        if (null != adapter) {
            adapter.setMusicList(null);
            adapter.notifyDataSetChanged();
        }
        applyInitialMusic();
    }

    // 应用初始选中的音乐
    private void applyInitialMusic() {
        if (null != initialMusic
                && !TextUtils.isEmpty(initialMusic.getTitle())
        ) {
            needFocus = false;
            if (searchEdit != null) {
                searchEdit.setText(initialMusic.getTitle());
            }
            hideKeyboard();

            // 有初始音乐，触发搜索这样可以看到当前结果
            if (null != listener) {
                listener.onSearch(initialMusic.getTitle());
            }
        }
        // 只作用首次
        initialMusic = null;
    }

    // ==================== Fragment 生命周期 ====================

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The divider thickness comes from the global line height, drawn in the gray line color.
        int divider = getResources().getDimensionPixelSize(R.dimen.global_line_height);

        resultList.setHasFixedSize(true);
        resultList.addItemDecoration(new ColorDividerDecoration(divider, getResources().getColor(R.color.color_line_gray)));
        resultList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        resultList.setAdapter(adapter);

        adapter.setListener(new MusicAdapter.OnMusicClickListener() {
            @Override
            public void onItemClick(MusicAdapter.MusicViewHolder holder, MusicCategory.Music music) {
                // The selection is stored in both the fragment, for the done button, and the
                // adapter, for the row markers; a full refresh moves the marker from the old row
                // to the new one.
                selectedMusic = music;
                adapter.setSelectedMusic(music);
                adapter.notifyDataSetChanged();
                // Only songs with a URL are played, and a playback exception is printed rather
                // than allowed to end the tap handler.
                if (null != music && !TextUtils.isEmpty(music.getUrl())) {
                    try {
                        MusicPlayerHelper.getInstance().play(music.getUrl(), music.getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFavoriteClick(MusicAdapter.MusicViewHolder holder, MusicCategory.Music music) {
                // The favorite change itself is left to the host; rows update when the
                // FavoriteMusic event arrives.
                if (null != listener) {
                    listener.onFavoriteToggle(music);
                }
            }
        });

        // Runs after the adapter and listener are set, so a song from the arguments triggers its
        // search once the list is ready.
        applyInitialMusic();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != getArguments()) {
            initialMusic = getArguments().getParcelable("EXTRA_SELECTED_MUSIC");
            // Without arguments, or without the key, the fragment starts in network mode.
            showType = getArguments().getInt(ARG_SHOW_TYPE_KEY, MODE_NET);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_music_search, container, false);
        bindViews(view);

        // Favorites mode never opens the keyboard, because there is no search box to type into.
        if (MODE_FAVORITE == showType) {
            searchRoot.setVisibility(View.GONE);
            needFocus = false;
            searchTitle.setText("收藏的音乐");
        } else if (MODE_NET == showType) {
            needFocus = true;
            searchTitle.setText("搜索网络音乐");
        }

        searchEdit.setOnEditorActionListener((view1, actionId, event) -> onSearchAction(view1, actionId, event));
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        AppLogger.logInfo(TAG, "onHiddenChanged:" + hidden);
        if (!hidden) {
            refreshSearchView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.logInfo(TAG, "onResume");
        refreshSearchView();
    }

    @Override
    protected void onEventMessage(@NonNull EventMessage event) {
        // Rebinding every row makes each one read its favorite state from TemplateFavoriteManager
        // again.
        if ("FavoriteMusic".equals(event.getAction())) {
            // 收藏消息变了，更新一下当前的歌，主要是更新一下红模标记啥的
            adapter.notifyDataSetChanged();
        }
    }


    // ==================== 内部 Adapter ====================

    /**
     * 音乐列表适配器
     */
    private static class MusicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final String TAG = "f1$c";

        public interface OnMusicClickListener {
            void onItemClick(MusicViewHolder item, MusicCategory.Music music);

            void onFavoriteClick(MusicViewHolder item, MusicCategory.Music music);
        }

        /**
         * Held by reference, set by the fragment; a null list shows no rows.
         */
        private List<MusicCategory.Music> musicList;
        /**
         * Rows match this song by URL, not by object identity, so a new object with the same URL
         * still shows as selected.
         */
        private MusicCategory.Music selectedMusic;
        private OnMusicClickListener listener;

        public MusicCategory.Music getSelectedMusic() {
            return selectedMusic;
        }

        public void setSelectedMusic(MusicCategory.Music selectedMusic) {
            this.selectedMusic = selectedMusic;
        }

        public void setMusicList(List<MusicCategory.Music> list) {
            this.musicList = list;
        }

        public void setListener(OnMusicClickListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return musicList == null ? 0 : musicList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (musicList == null || position >= musicList.size()) {
                return;
            }

            MusicCategory.Music music = musicList.get(position);
            MusicViewHolder vh = (MusicViewHolder) holder;

            ImageLoader.getInstance().displayImage(music.getCover(), vh.iconView);
            vh.titleView.setText(music.getTitle() != null ? music.getTitle() : "");
            vh.singerView.setText(music.getSinger() != null ? music.getSinger() : "");

            // 收藏状态
            boolean isFavorite = TemplateFavoriteManager.getInstance().isMusicFavorite(music.getSongId());
            vh.favoriteView.setSelected(isFavorite);

            // 选中状态
            if (null != selectedMusic
                    && !TextUtils.isEmpty(selectedMusic.getUrl())
                    && selectedMusic.getUrl().equals(music.getUrl())) {
                vh.favoriteView.setVisibility(View.VISIBLE);
                vh.selectTip.setVisibility(View.VISIBLE);

            } else {
                vh.selectTip.setVisibility(View.INVISIBLE);
                vh.favoriteView.setVisibility(View.INVISIBLE);
            }


            // 收藏点击
            vh.favoriteView.setOnClickListener(v -> dispatchFavoriteClick(vh, music, v));

            // 整个条目点击
            vh.mainView.setOnClickListener(v -> dispatchItemClick(vh, music, v)
            );
        }

        private void dispatchItemClick(MusicViewHolder item, MusicCategory.Music music, View v) {
            if (null != listener) {
                listener.onItemClick(item, music);
            }
        }

        private void dispatchFavoriteClick(MusicViewHolder item, MusicCategory.Music music, View v) {
            if (null != listener) {
                listener.onFavoriteClick(item, music);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_music_search, parent, false);
            return new MusicViewHolder(view);
        }

        static class MusicViewHolder extends RecyclerView.ViewHolder {
            private View mainView;
            private ImageView iconView;
            private TextView titleView;
            private TextView singerView;
            private View favoriteView;
            private View selectTip;

            public MusicViewHolder(View itemView) {
                super(itemView);
                mainView = itemView.findViewById(R.id.item_main);
                iconView = itemView.findViewById(R.id.item_icon);
                titleView = itemView.findViewById(R.id.item_title);
                singerView = itemView.findViewById(R.id.item_singer);
                selectTip = itemView.findViewById(R.id.select_tip);
                favoriteView = itemView.findViewById(R.id.img_favorite);
            }
        }
    }
}
