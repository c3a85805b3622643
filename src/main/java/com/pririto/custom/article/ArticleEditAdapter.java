/*
 * Drives a RecyclerView that edits an article: a header row, then each section row followed by an
 * "add" row, then a final pop-up row of add-type buttons. Rows and sections map arithmetically:
 * section index i sits at adapter position 2i+2, the add row after it at 2i+3. Clicks are routed
 * to an ArticleEditListener, and the list itself is not edited on those paths. Reordering by drag
 * (ItemTouchCallback.onMove swaps the list) and by up/down buttons both animate bitmap snapshots
 * in the RecyclerView's parent. While they move, dragFromPosition/dragToPosition make
 * onBindViewHolder hide the real rows, and the animation's end clears both and rebinds.
 */
package com.pririto.custom.article;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chinalwb.are.AREditText;
import com.pririto.custom.util.AppUtils;
import com.pririto.photoprint.R;

import java.io.File;
import java.util.Collections;
import java.util.List;

class ArticleEditAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArticleModel article;

    /**
     * Set only by setArticle to the article's draft contents, so swaps and removals made here act
     * on whatever list getDraftContents returned.
     */
    private List<SectionModel> sections;

    private ArticleEditListener listener;

    private final Activity activity ;

    /**
     * Adapter positions of rows hidden while a snapshot animation runs; -1 means none, and
     * onBindViewHolder compares each bound position against both.
     */
    private int dragFromPosition = -1;
    private int dragToPosition = -1;

    /**
     * Captured in onCreateViewHolder, so it stays null until the first holder is created;
     * moveItemUp/moveItemDown return early and animateDragMove needs it non-null.
     */
    private RecyclerView recyclerView;

    /**
     * Position arguments on section callbacks are section indexes (adapter position / 2 - 1).
     * onAddItemClick gets the insertion index, and onAddTypeClick gets the clicked button's view
     * id.
     */
    public interface ArticleEditListener {

        void onItemMainClick(ArticleEditAdapter.SectionViewHolder itemHolder, SectionModel section, int position);

        void onIconClick(ArticleEditAdapter.SectionViewHolder itemHolder, SectionModel section, int position);

        void onHeaderTitleClick();

        void onHeaderMusicClick();

        void onHeaderCoverClick();

        void onDeleteClick(ArticleEditAdapter.SectionViewHolder itemHolder, SectionModel section, int position);

        void onTextClick(ArticleEditAdapter.SectionViewHolder itemHolder, SectionModel section);

        void onMoveDownClick(ArticleEditAdapter.SectionViewHolder itemHolder, SectionModel section, int nextPosition);

        void onMoveUpClick(ArticleEditAdapter.SectionViewHolder itemHolder, SectionModel section, int nextPosition);

        void onItemBound(ArticleEditAdapter.SectionViewHolder holder);

        void onAddAbove(int position);

        void onAddBelow(int position);

        void onAddItemClick(int position, View view);

        void onAddTypeClick(int type);

        void onSectionSelected(int position);

    }

    /**
     * Lets only section rows be dragged vertically; onMove reorders the backing list directly and
     * the rest of the work is delegated to the adapter.
     */
    static class ItemTouchCallback extends ItemTouchHelper.Callback{

        private static final String TAG = "v$e";

        private ArticleEditAdapter adapter;

        public ItemTouchCallback(ArticleEditAdapter adapter){
            this.adapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // With long-press drag off, a drag starts only when ItemTouchHelper.startDrag is
            // called on a holder.
            return false;
        }

        /**
         * 是否开始滑动拖拽删除
         */
        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        /**
         * 确定可以移动的项：只有章节可以拖动。
         */
        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            // Swipe flags are always 0, so no row is ever swiped even though
            // isItemViewSwipeEnabled returns true; header and add rows get no flags and cannot
            // move.
            if(viewHolder instanceof ArticleEditAdapter.SectionViewHolder){
                //上下拖动，不能左右
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }

            return 0;
        }

        /**
         * 拖拽移动内容时调用
         */
        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder srcViewHolder, @NonNull RecyclerView.ViewHolder tarViewHolder) {
            // Adapter positions are used only for notifyItemMoved; the list indexes come from the
            // bound SectionModel objects, so they stay right even though rows interleave with add
            // rows.
            int from = srcViewHolder.getAdapterPosition();
            int to = tarViewHolder.getAdapterPosition();
            if(srcViewHolder instanceof ArticleEditAdapter.SectionViewHolder && tarViewHolder instanceof ArticleEditAdapter.SectionViewHolder){
                ArticleEditAdapter.SectionViewHolder srcHolder = (ArticleEditAdapter.SectionViewHolder) srcViewHolder;
                ArticleEditAdapter.SectionViewHolder tarHolder = (ArticleEditAdapter.SectionViewHolder) tarViewHolder;
                if(null != adapter.getSections() && null != srcHolder.section && null != tarHolder.section){
                    List<SectionModel> list = adapter.getSections();
                    int pos1 = list.indexOf(srcHolder.section) ;
                    int pos2 = list.indexOf(tarHolder.section) ;
                    // indexOf returns -1 for a section no longer in the list, in which case the
                    // move is refused with false.
                    if(pos1 >= 0 && pos2 >= 0){
                        // Runs before the swap and notify so the snapshots and positions it reads
                        // still show the pre-move layout.
                        adapter.animateDragMove(srcViewHolder, tarViewHolder);
                        Collections.swap(list, pos1, pos2);
                        if(null != recyclerView.getAdapter()) {
                            recyclerView.getAdapter().notifyItemMoved(from, to);
                        }
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * 滑动时会调用
         */
        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public int interpolateOutOfBoundsScroll(@NonNull RecyclerView recyclerView,
                                                int viewSize,
                                                int viewSizeOutOfBounds,
                                                int totalSize,
                                                long msSinceStartScroll) {

            // 调整滑动速度
            int scroll = super.interpolateOutOfBoundsScroll(recyclerView, viewSize, viewSizeOutOfBounds, totalSize, msSinceStartScroll);
            // Doubles the default scroll and clamps it to 11..40 pixels, e.g. 3 becomes 11, 15
            // becomes 30, 30 becomes 40.
            if(scroll > 0) {
                scroll = Math.min(Math.max(11, scroll * 2), 40);
            }else{
                // A default of 0 also lands here and yields -11; a default of -10 becomes -20.
                scroll = Math.max(Math.min(-11, scroll * 2), -40);
            }
            return scroll;
        }

        /**
         * 在需要清除视图时由框架调用
         */
        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder){
            super.clearView(recyclerView, viewHolder);
            // Clears the highlight set in onSelectedChanged; the delayed rebind below redraws the
            // row at its final adapter position.
            viewHolder.itemView.setSelected(false);

            // 防止 item 回弹到原来位置
            adapter.postItemRefresh(viewHolder);
        }

        /**
         * 选定的时候会调用
         */
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);

            // Fires once when a drag begins: highlights the row, vibrates, then calls onDragEnd.
            if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                viewHolder.itemView.setSelected(true);

                AppUtils.vibrate(viewHolder.itemView.getContext());

                adapter.onDragEnd();
            }
        }
    }

    /**
     * Caches the row's views; section is whatever bindSection last stored, which onMove and
     * SectionClickListener rely on.
     */
    static class SectionViewHolder extends RecyclerView.ViewHolder {

        /**
         * May be null if the list held a null entry; onMove then refuses the move.
         */
        SectionModel section;
        View itemEditContainer;
        ImageView icon ;

        TextView descText;

        View upButton ;
        View downButton ;
        View deleteButton ;

        View playTipView ;

        View errorTipView ;

        public SectionViewHolder(View v){
            super(v);
            itemEditContainer = v.findViewById(R.id.item_edit_container);
            icon = v.findViewById(R.id.icon);
            descText = v.findViewById(R.id.txt_desc);
            downButton = v.findViewById(R.id.btn_down) ;
            upButton = v.findViewById(R.id.btn_up) ;
            deleteButton = v.findViewById(R.id.btn_delete) ;

            playTipView = v.findViewById(R.id.playTipView) ;
            errorTipView = v.findViewById(R.id.errorTipView) ;
        }

        void bindSection(SectionModel section){
            this.section = section;
        }
    }

    static class AddViewHolder extends RecyclerView.ViewHolder {
        View addButton;

        public AddViewHolder(View v) {
            super(v);
            addButton = v.findViewById(R.id.btn_add_add);
        }
    }

    /**
     * Non-static so its click handler can reach the adapter's current listener at click time
     * rather than at creation.
     */
    class AddPopViewHolder extends RecyclerView.ViewHolder {
        public AddPopViewHolder(View v) {
            super(v);

            // Passes the clicked button's resource id as the "type", so callers tell image, text
            // and collage apart by id.
            View.OnClickListener listener = v1 -> {
                if (null != ArticleEditAdapter.this.listener) {
                    ArticleEditAdapter.this.listener.onAddTypeClick(v1.getId());
                }
            };

            v.findViewById(R.id.btn_add_image).setOnClickListener(listener);
            v.findViewById(R.id.btn_add_text).setOnClickListener(listener);
            v.findViewById(R.id.btn_add_collage).setOnClickListener(listener);
        }
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        View root;
        ImageView coverImage;

        TextView titleText ;

        TextView musicText ;

        View changeCoverButton ;

        public HeaderViewHolder(View v) {
            super(v);
            root = v ;
            coverImage = v.findViewById(R.id.img_article_cover_real) ;

            titleText = root.findViewById(R.id.txt_article_title) ;

            musicText = root.findViewById(R.id.txt_article_music) ;

            changeCoverButton = root.findViewById(R.id.img_article_cover_change) ;
        }
    }

    // 列表项应该具有的类型
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_SECTION = 2;

    private static final int VIEW_TYPE_ADD = 3;

    private static final int VIEW_TYPE_ADD_POP = 4;

    /**
     * 构造器，需要当前上下文
     *
     * @param activity 上下文
     */
    ArticleEditAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * 设置拖拽元素的初始位置，可用于后续动画
     *
     * @param dragFrom 拖拽的起始位置
     * @param dragTo 拖拽的目标位置
     */
    private void setDragPositions(int dragFrom, int dragTo) {
        // Setting these makes onBindViewHolder render the rows at both positions INVISIBLE until
        // they are reset to -1.
        this.dragFromPosition = dragFrom;
        this.dragToPosition = dragTo;
    }

    /**
     * 拖拽释放时的移动动画。
     *
     * @param recyclerView     recyclerview
     * @param sourceView       正在拖拽的原始视图
     * @param targetX          动画结束的 x 位置
     * @param targetY          动画结束的 y 位置
     * @param adapter          当前适配器
     * @param dragFrom         拖拽的起始位置
     * @param dragTo           拖拽的目标位置
     */
    private static void animateDragDrop(
            RecyclerView recyclerView,
            View sourceView,
            float targetX,
            float targetY,
            ArticleEditAdapter adapter,
            int dragFrom,
            int dragTo) {

        // Without a layout manager no target view can be looked up, so nothing is hidden or
        // animated.
        if(null == recyclerView.getLayoutManager()){
            return;
        }

        // Hide the real rows first so the snapshots are the only visible copies during the
        // animation.
        adapter.setDragPositions(dragFrom, dragTo);

        ViewGroup parent = (ViewGroup) recyclerView.getParent();

        // dragTo may be off screen, in which case no target snapshot is made and only the source
        // snapshot animates.
        View targetView = recyclerView.getLayoutManager().findViewByPosition(dragTo); // 列表重排序后获取最新的 item 位置
        ImageView dragSnapshotTarget = null;
        if(null != targetView){
            // 创建目标视图的快照。
            dragSnapshotTarget = createSnapshot(parent, recyclerView, targetView);
            // Pins the target snapshot to the target row's current bounds in parent coordinates.
            if(null != dragSnapshotTarget) {
                dragSnapshotTarget.setLeft(targetView.getLeft());
                dragSnapshotTarget.setTop(targetView.getTop());
            }
        }

        // 创建拖拽源视图的快照。
        ImageView dragSnapshot = createSnapshot(parent, recyclerView, sourceView);

        // 创建一个从现在到目标位置完成动画效果。
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, targetX - sourceView.getLeft(),
                Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, targetY - sourceView.getTop());
        // The deltas are absolute pixels from the source view's left/top to (targetX, targetY);
        // fillAfter keeps the snapshot at its end point until it is removed.
        animation.setDuration(ArticleEditAdapter.ANIMATION_DURATION);
        animation.setFillAfter(true);

        dragSnapshot.startAnimation(animation);

        final ImageView snapshot = dragSnapshotTarget;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Clears the hidden positions before rebinding both rows, so they bind VISIBLE,
                // then drops both snapshots from the parent.
                adapter.setDragPositions(-1, -1);
                adapter.notifyItemChanged(dragTo);
                adapter.notifyItemChanged(dragFrom);
                parent.removeView(dragSnapshot);
                parent.removeView(snapshot);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void onDragEnd() {
    }

    /**
     * 为当前拖拽视图创建一个快照，并返回它。
     *
     * @param parent the parent view for snapshot
     * @param recyclerView the recyclerView of working
     * @param originalView the travelsal view
     * @return the image with snapshot of originalView
     */
    private static ImageView createSnapshot(
            ViewGroup parent,
            RecyclerView recyclerView,
            View originalView) {

        // The view must be laid out with a non-zero size, since getDrawingCache feeds
        // Bitmap.createBitmap. Destroying the old cache first forces a fresh capture of the view's
        // current look.
        originalView.destroyDrawingCache();
        originalView.setDrawingCacheEnabled(true);
        ImageView dragSnapshot = new ImageView(recyclerView.getContext());
        // createBitmap makes a copy, so the image survives when the drawing cache is disabled two
        // lines below.
        Bitmap bitmap = Bitmap.createBitmap(originalView.getDrawingCache());
        dragSnapshot.setImageBitmap(bitmap);
        originalView.setDrawingCacheEnabled(false);

        int[] location = new int[2];
        originalView.getLocationOnScreen(location);
        int[] locationRoot = new int[2];
        recyclerView.getLocationOnScreen(locationRoot);

        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        // Horizontal margin is the view's screen x, while the vertical margin is measured from the
        // RecyclerView's top on screen. This places the snapshot over the original view when the
        // parent's origin coincides with the RecyclerView's top.
        params.setMargins(location[0], location[1] - locationRoot[1], 0, 0);
        parent.addView(dragSnapshot, params);

        return dragSnapshot;
    }

    //--- holder and animation

    /**
     * 刷新单个 item
     *
     * @param holder 重刷的 ViewHolder
     */
    private void refreshItem(@NonNull RecyclerView.ViewHolder holder) {
        // Rebinds the row at the holder's current adapter position, which may differ from where it
        // was bound.
        this.notifyItemChanged(holder.getAdapterPosition());
    }

    /**
     * 通过 id 关联到原始数据更新区子
     *
     * @param newSelectedId 要更新的区子ID
     * @return true 更新成功
     */
    public boolean notifySectionChangedById(String newSelectedId) {
        // Null or empty ids and unknown keys return false without notifying.
        if(null != sections && !TextUtils.isEmpty(newSelectedId)) {
            int selected = 0;
            for(SectionModel section: sections){
                if(newSelectedId.equals(section.getKey())){
                    // Section index i lives at position (i+1)*2; e.g. the second section (i=1)
                    // refreshes position 4.
                    notifyItemChanged((selected + 1) * 2);
                    return true;
                }

                selected ++;
            }
        }

        return false;
    }

    /**
     * 刷新显示 footer view
     *
     */
    public void notifyFooterChanged() {
        // The last row is the add-type pop-up, whose visibility depends on whether any sections
        // remain.
        notifyItemChanged(getItemCount() - 1);
    }

    /**
     * 删除 item
     *
     * @param sectionId 要删除的区子ID
     */
    public void removeSectionById(String sectionId) {
        // Removes only the first section whose key matches; nothing happens for null or empty ids
        // or a missing key.
        if(null != sections && !TextUtils.isEmpty(sectionId)) {
            int selected = 0;
            for(SectionModel section: sections){
                if(sectionId.equals(section.getKey())){
                    // remove original data.
                    sections.remove(selected);
                    // remove recycler items: the section's row and the add row below it.
                    ++selected;
                    // For index 1, selected becomes 2 and positions 4 (section row) and 5 (its
                    // following add row) are removed, keeping the 2i+2 layout valid.
                    notifyItemRangeRemoved(selected * 2, 2);
                    break;
                }

                ++selected;
            }
        }
    }

    //--- update data
    /**
     * 更新数据
     *
     * @param article 稿件对象
     */
    public void setArticle(ArticleModel article) {
        // Does not notify; callers must refresh the list after changing the article. A null
        // article empties the list to zero rows.
        this.article = article;
        if(null == article) {
            this.sections = null ;
        }else {
            this.sections = article.getDraftContents() ;
        }
    }

    public void setListener(ArticleEditListener listener) {
        this.listener = listener;
    }

    private static final long ANIMATION_DURATION = 250;
    private static final String TAG = "v";

    /**
     * Called from onMove before the list swap. The target row's snapshot slides to where the
     * dragged row currently sits.
     */
    void animateDragMove(@NonNull RecyclerView.ViewHolder srcViewHolder, @NonNull RecyclerView.ViewHolder targetViewHolder) {
        // 拖拽源 item 的当前位置，作为动画的结束位置
        float targetP1 = srcViewHolder.itemView.getLeft();
        float targetP2 = srcViewHolder.itemView.getTop();

        int from = srcViewHolder.getAdapterPosition();
        int to = targetViewHolder.getAdapterPosition();
        // The midpoint of the two rows; dragging position 4 onto 6 gives 5, the add row between
        // them, which is then hidden along with position 4.
        int dragTo = (from + to) / 2 ;

        ArticleEditAdapter.animateDragDrop(
                recyclerView,
                targetViewHolder.itemView,
                targetP1,
                targetP2,
                this,
                from, dragTo);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The parent passed here is the RecyclerView itself; it is kept for the move and drag
        // animations.
        recyclerView = (RecyclerView) parent;

        switch (viewType) {

            case VIEW_TYPE_HEADER: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_edit_header, parent, false);
                return new HeaderViewHolder(v);
            }

            case VIEW_TYPE_SECTION: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_edit, parent, false);
                return new SectionViewHolder(v);
            }

            case VIEW_TYPE_ADD:{
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_edit_add, parent, false);
                return new AddViewHolder(v);
            }

            case VIEW_TYPE_ADD_POP:{
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_edit_add_pop, parent, false);
                return new AddPopViewHolder(v);
            }

            // Any unexpected view type falls back to the add-type pop-up row.
            default: {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article_edit_add_pop, parent, false);
                return new AddPopViewHolder(v);
            }
        }
    }

    @Override
    public int getItemCount() {
        // No article means no rows at all, not even the header.
        if(null == article){
            return 0 ;
        }

        // Counts sections plus one, so a null list behaves like an empty one.
        int sectionCount = (null == sections ? 1 : sections.size() + 1) ; // section + 1
        // Three sections give (3+1)*2+1 = 9 rows: header 0, add rows 1,3,5,7, sections 2,4,6,
        // pop-up 8. An empty list gives header, one add row and the pop-up.
        return sectionCount * 2 + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // 首先是头部，然后是章节，头部和章节之间是添加
        if(0 == position) {
            return VIEW_TYPE_HEADER;
        }

        // Must be checked before the parity test because the last position, 2n+2, is even and
        // would otherwise be read as a section.
        if(position == getItemCount() - 1){
            return VIEW_TYPE_ADD_POP ;
        }

        // Every even position between header and pop-up is a section and every odd one an add row.
        return position % 2 == 0 ? VIEW_TYPE_SECTION : VIEW_TYPE_ADD ;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        RequestManager glideRequester = Glide.with(activity);

        // 处理数据区子
        if (holder instanceof SectionViewHolder) {

            // Inverts the 2i+2 layout: position 2 gives index 0, position 6 gives 2.
            int index = position / 2 - 1 ;
            SectionViewHolder hd = (SectionViewHolder) holder;

            // Guards against a list that shrank or is null before this bind; the row then keeps
            // its previous content.
            if(null == sections || index < 0 || index >= sections.size()){
                return;
            }

            SectionModel section = sections.get(index);
            hd.bindSection(section);
            if(null == section){
                return;
            }

            // A new listener per bind captures this holder and section, so clicks report the
            // section as bound, while the index is recomputed at click time.
            SectionClickListener sectionClickListener = new SectionClickListener(hd, section, this);

            // Click events
            hd.itemView.setOnClickListener(sectionClickListener);
            hd.descText.setOnClickListener(sectionClickListener);
            hd.deleteButton.setOnClickListener(sectionClickListener);
            hd.icon.setOnClickListener(sectionClickListener);
            // Up/down go through moveItemUp/moveItemDown, which animate first and then dispatch
            // the same listener with the button view.
            hd.downButton.setOnClickListener(v -> onDownClicked(hd, sectionClickListener, v));
            hd.upButton.setOnClickListener(v -> onUpClicked(hd, sectionClickListener, v));

            // errorTipView and playTipView use INVISIBLE rather than GONE, so the row layout does
            // not shift between states.
            if(section.getInvalid() > 0) {
                hd.errorTipView.setVisibility(View.VISIBLE);
            }else {
                hd.errorTipView.setVisibility(View.INVISIBLE);
            }

            if(section.isVideo()) {
                hd.playTipView.setVisibility(View.VISIBLE);
            }else {
                hd.playTipView.setVisibility(View.INVISIBLE);
            }

            // Picks the thumbnail source. Collages use the collage preview, and videos use the
            // video thumbnail, falling back to the video file itself when both thumbnail fields
            // are empty. Other sections use the image path and small picture.
            String localPath = section.getImagePath();
            String remoteUrl = section.getSmallPic() ;
            String testHint = section.getCachePath();

            // 如果是合成页，则改用合成预览图
            if(section.isCollage()){
                localPath = section.getCollagePath() ;
                remoteUrl = section.getCollageUrl() ;
            }else if(section.isVideo()){
                localPath = section.getVideoThumbPath() ;
                remoteUrl = section.getVideoThumbUrl() ;

                if(TextUtils.isEmpty(localPath) && TextUtils.isEmpty(remoteUrl)){
                    localPath = section.getVideoPath() ;
                }
            }

            // A local path wins over a remote URL. A non-empty cache path replaces the local file,
            // but only when a local path exists, e.g. local "a.jpg" with cache path "c.jpg" loads
            // c.jpg, while an empty local path with a cache path still falls through to the URL.
            if (!TextUtils.isEmpty(localPath)) {
                glideRequester
                        .load(new File(TextUtils.isEmpty(testHint) ? (null == localPath ? "" : localPath) : testHint))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.ic_loading)
                        .error(R.drawable.ic_loading)
                        .centerCrop()
                        .into(hd.icon);
            } else if (!TextUtils.isEmpty(remoteUrl)) {
                // Remote thumbnails cache the downloaded data on disk; local files skip the disk
                // cache.
                glideRequester
                        .load(remoteUrl)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .placeholder(R.drawable.ic_loading)
                        .error(R.drawable.ic_loading)
                        .centerCrop()
                        .into(hd.icon);
            } else {
                // Sections with no image source show the text icon.
                glideRequester
                        .load(R.drawable.article_text_icon)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .centerCrop()
                        .into(hd.icon);
            }

            hd.descText.setText(AREditText.htmlToText(section.getText()));

            // 第一个不显示向上按钮，最后一个不显示向下按钮
            if(index == 0){
                // The first section cannot move up and the last cannot move down, so those buttons
                // are hidden but keep their space.
                hd.upButton.setVisibility(View.INVISIBLE);
            }else{
                hd.upButton.setVisibility(View.VISIBLE);
            }

            // Uses >= so a list that shrank since the index check still hides the down button.
            if(index >= sections.size() - 1){
                hd.downButton.setVisibility(View.INVISIBLE);
            }else{
                hd.downButton.setVisibility(View.VISIBLE);
            }

            // Rows taking part in a running move animation stay invisible so only their snapshots
            // show.
            if(position == dragToPosition || position == dragFromPosition) {
                hd.itemView.setVisibility(View.INVISIBLE);
            }else{
                hd.itemView.setVisibility(View.VISIBLE);
            }

            // 通知绑定完成
            if(index == 0 && listener != null){
                // Reported only for the first section, each time it is bound.
                listener.onItemBound(hd);
            }
        } else if (holder instanceof AddViewHolder){
            AddViewHolder hd = (AddViewHolder) holder;
            // Add rows take part in drag hiding too, since animateDragMove can set dragToPosition
            // to an odd position.
            hd.addButton.setOnClickListener(v -> onAddClicked(hd, v));

            if(position == dragToPosition || position == dragFromPosition) {
                hd.itemView.setVisibility(View.INVISIBLE);
            }else{
                hd.itemView.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof HeaderViewHolder) {
            // 处理头部内容-封面和标题
            HeaderViewHolder vh = (HeaderViewHolder)holder;
            bindHeader(vh);
        } else if (holder instanceof AddPopViewHolder){
            AddPopViewHolder vh = (AddPopViewHolder)holder;
            // The pop-up with add-type buttons is shown only when there are no sections; otherwise
            // it stays in place but invisible.
            if(null == sections || sections.isEmpty()){
                vh.itemView.setVisibility(View.VISIBLE);
            }else{
                vh.itemView.setVisibility(View.INVISIBLE);
            }
        }
    }

    //--- clicks
    private void onAddClicked(AddViewHolder holder, View v) {
        if(null != listener){
            // Position 0 is the header, and -1 (row being removed) also fails the check, so
            // neither reports a click.
            int index = holder.getAdapterPosition();
            if(index > 0){
                int pos = -1;
                pos = index - 1;
                // Converts an add row's position to an insertion index: position 1 gives 0 (before
                // the first section), 3 gives 1, and the last add row 2n+1 gives n.
                pos = pos / 2 ;
                listener.onAddItemClick(pos, holder.itemView);
            }
        }
    }

    private void onDownClicked(SectionViewHolder holder, SectionClickListener listener, View v) {
        moveItemDown(holder, listener) ;
    }

    private void onUpClicked(SectionViewHolder holder, SectionClickListener listener, View v) {
        moveItemUp(holder, listener) ;
    }

    /**
     * Swaps the bound section with the one after it: a section at position 4 (index 1) gives to=2,
     * from=1. There must be a section after it, or Collections.swap throws.
     */
    private void swapSectionsAndNotify(RecyclerView.ViewHolder itemHolder) {
        if (itemHolder instanceof SectionViewHolder) {
            int to = itemHolder.getAdapterPosition() / 2;
            int from = to - 1;
            Collections.swap(sections, from, to);
            // Both branches redraw the same three rows: this section, the add row after it, and
            // the next section.
            if (from == 0 || from == sections.size() - 2) {
                notifyItemRangeChanged(to * 2, 3);// 头部和尾部需要重绘三个holder
            } else {
                notifyItemRangeChanged(to * 2, 3);// 非头部和尾部需要重绘三个holder
            }
        }
    }

    public List<SectionModel> getSections() {
        return sections;
    }

    /**
     * Returns the adapter position 2 + 2i for a section found by equals, e.g. index 2 gives 6, or
     * -1 if the list is null or lacks it.
     */
    public int getSectionPosition(@NonNull SectionModel section) {
        if (null == sections){
            return -1;
        }

        int index = sections.indexOf(section) ;
        if (index < 0){
            return -1;
        }

        return 2 + index*2;
    }

    /**
     * Rewrites each section's sort index from its place in the list.
     */
    public void updateIndexes() {
        if (null == sections) {
            return;
        }
        for (int i = 0; i < sections.size(); i++) {
            sections.get(i).setSortIndex(i);
        }
    }

    /**
     * Shared by the header's root and three child views; the clicked view's id picks the callback.
     */
    private static class HeaderClickListener implements View.OnClickListener {
        private final HeaderViewHolder hd;
        private final ArticleEditAdapter adapter;

        HeaderClickListener(HeaderViewHolder holder, ArticleEditAdapter adapter) {
            this.hd = holder;
            this.adapter = adapter;
        }

        @Override
        public void onClick(View v) {
            if (v == null || this.hd == null) {
                return;
            }

            // A view whose id matches none of the three branches, such as a root with another id,
            // calls nothing.
            if(null != adapter && null != adapter.listener) {
                ArticleEditListener listener = adapter.listener;
                int id = v.getId();
                if(id== R.id.txt_article_title){
                    listener.onHeaderTitleClick() ;
                }else if(id== R.id.txt_article_music){
                    listener.onHeaderMusicClick() ;
                }else if(id== R.id.img_article_cover_change){
                    listener.onHeaderCoverClick() ;
                }
            }
        }
    }

    /**
     * Dispatches a section row's clicks by view id, passing the section captured at bind time.
     */
    private static class SectionClickListener implements View.OnClickListener {
        private final SectionViewHolder itemHolder;
        private final SectionModel section ;
        private final ArticleEditAdapter adapter;

        SectionClickListener(SectionViewHolder itemHolder, SectionModel section, ArticleEditAdapter adapter) {
            this.itemHolder = itemHolder;
            this.section = section ;
            this.adapter = adapter ;
        }

        @Override
        public void onClick(View v) {
            if (v == null || this.itemHolder == null || null == adapter || null == adapter.listener) {
                return;
            }

            // -1 means the row is no longer in the adapter, so no callback gets a stale position.
            int adapterPosition = this.itemHolder.getAdapterPosition();
            if(-1 == adapterPosition){
                // 已被删除了
                return;
            }

            // Turns the current adapter position into a section index, e.g. 6 becomes 2, so a row
            // shifted by earlier moves reports its present index.
            int position = adapterPosition / 2 - 1;
            ArticleEditListener listener = adapter.listener;
            int id = v.getId();
            if(id == R.id.item_main) {
                listener.onItemMainClick(itemHolder, section, position) ;
            }else if(id == R.id.icon) {
                listener.onIconClick(itemHolder, section, position) ;
            }else if(id == R.id.txt_desc) {
                listener.onTextClick(itemHolder, section) ;
            }else if(id == R.id.btn_down) {
                listener.onMoveDownClick(itemHolder, section, position) ;
            }else if(id == R.id.btn_up) {
                listener.onMoveUpClick(itemHolder, section, position) ;
            }else if(id == R.id.btn_delete) {
                listener.onDeleteClick(itemHolder, section, position) ;
            }
        }
    }

    /**
     * 显示头部内容
     *
     * @param hd 操作的ViewHolder
     */
    private void bindHeader(@NonNull HeaderViewHolder hd) {

        Glide.with(activity);

        HeaderClickListener headerClickListener = new HeaderClickListener(hd, this);
        hd.root.setOnClickListener(headerClickListener);
        hd.titleText.setOnClickListener(headerClickListener);
        hd.musicText.setOnClickListener(headerClickListener);
        hd.changeCoverButton.setOnClickListener(headerClickListener);

        // With no article, clears the cover, title and music text and shows the no-music hint.
        if(null == article){
            hd.coverImage.setImageDrawable(null);

            hd.titleText.setText("") ;

            hd.musicText.setText("") ;
            hd.musicText.setHint("无背景音乐") ;

            return;
        }

        // Music title is passed as null when the article has no music, which bindHeaderContent
        // shows as the hint.
        String localPath = article.getLocalCover() ;
        String remoteUrl = article.getCoverpic() ;

        bindHeaderContent(hd, localPath, remoteUrl, article.getTitle(),
                null==article.getMusic() ? null : article.getMusic().getTitle());
    }

    private void bindHeaderContent(@NonNull HeaderViewHolder hd, String localPath, String remoteUrl, String title, String musicName) {
        RequestManager glideRequester = Glide.with(activity);

        // A local cover file is preferred; dontAnimate keeps the cover from cross-fading on every
        // rebind.
        if (!TextUtils.isEmpty(localPath)) {
            glideRequester
                    .load(new File(localPath))
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.ic_loading)
                    .error(R.drawable.ic_loading)
                    .centerCrop()
                    .into(hd.coverImage);
        } else {
            // Used whenever the local path is empty, even if the URL is empty too, in which case
            // Glide shows the error drawable.
            glideRequester
                    .load(remoteUrl)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.ic_loading)
                    .error(R.drawable.ic_loading)
                    .centerCrop()
                    .into(hd.coverImage);
        }

        if(TextUtils.isEmpty(title)) {
            hd.titleText.setText("");
        }else {
            hd.titleText.setText(title);
        }

        // Shows the music name, or clears the text and shows the no-music hint; the hint is
        // cleared when a name is shown.
        if(TextUtils.isEmpty(musicName)) {
            hd.musicText.setText("");
            hd.musicText.setHint("无背景音乐");
        }else {
            hd.musicText.setText(musicName);
            hd.musicText.setHint("");
        }
    }

    /**
     * 上移一个元素
     *
     * @param itemHolder 操作的ViewHolder
     * @param clickListener item事件监听器
     */
    private void moveItemUp(SectionViewHolder itemHolder, SectionClickListener clickListener) {

        // Does nothing, not even the listener dispatch, until a holder has been created and a
        // layout manager is set.
        if (null == recyclerView || null == recyclerView.getLayoutManager()) {
            return;
        }

        int from = itemHolder.getAdapterPosition();
        // The section above sits two positions up, past the add row between them.
        int to = from - 2;

        View srcViewHolder = recyclerView.getLayoutManager().findViewByPosition(to);
        View tarViewHolder = recyclerView.getLayoutManager().findViewByPosition(from);

        // indexOfChild returns -1 for a null or off-screen neighbour, and the animation is then
        // skipped but the click is still dispatched.
        if(-1 != recyclerView.indexOfChild(srcViewHolder)) {
            int srcX = null == srcViewHolder ? 0 : srcViewHolder.getLeft();
            int srcY = null == srcViewHolder ? 0 : srcViewHolder.getTop();
            int tarX = null == tarViewHolder ? 0 : tarViewHolder.getLeft();
            int tarY = null == tarViewHolder ? 0 : tarViewHolder.getTop();

            // Hides both real rows during binds, then two snapshots cross: the row above slides
            // down to this row's place, and this row slides up to its place.
            setDragPositions(from, to);
            ArticleEditAdapter.animateSwapStep(this, recyclerView, srcViewHolder, tarX, tarY);
            ArticleEditAdapter.animateSwapStep(this, recyclerView, tarViewHolder, srcX, srcY);
        }

        // The list is not reordered here; the listener's onMoveUpClick receives the section and
        // its current index and must do the move.
        clickListener.onClick(itemHolder.upButton);
    }

    /**
     * 下移一个元素
     *
     * @param itemHolder 操作的ViewHolder
     * @param clickListener item事件监听器
     */
    private void moveItemDown(SectionViewHolder itemHolder, SectionClickListener clickListener) {

        if (null == recyclerView || null == recyclerView.getLayoutManager()) {
            return;
        }

        int from = itemHolder.getAdapterPosition();
        // The section below is two positions down; the same checks and dispatch as moveItemUp
        // apply.
        int to = from + 2;

        View srcViewHolder = recyclerView.getLayoutManager().findViewByPosition(to);
        View tarViewHolder = recyclerView.getLayoutManager().findViewByPosition(from);

        // Same pattern as moveItemUp with the roles mirrored: this row's snapshot slides to the
        // lower row's place and the lower row slides up.
        if(-1 != recyclerView.indexOfChild(srcViewHolder)) {
            int srcX = null == srcViewHolder ? 0 : srcViewHolder.getLeft();
            int srcY = null == srcViewHolder ? 0 : srcViewHolder.getTop();
            int tarX = null == tarViewHolder ? 0 : tarViewHolder.getLeft();
            int tarY = null == tarViewHolder ? 0 : tarViewHolder.getTop();

            setDragPositions(from, to);
            ArticleEditAdapter.animateSwapStep(this, recyclerView, tarViewHolder, srcX, srcY);
            ArticleEditAdapter.animateSwapStep(this, recyclerView, srcViewHolder, tarX, tarY);
        }

        clickListener.onClick(itemHolder.downButton);
    }

    /**
     * Animates one real row's snapshot to (tarX, tarY) in the RecyclerView's parent; moves call it
     * twice, once for each row.
     */
    private static void animateSwapStep(ArticleEditAdapter adapter, RecyclerView recyclerView, View tarViewHolder, float tarX, float tarY) {
        ViewGroup parent = (ViewGroup) recyclerView.getParent();

        ImageView targetSnapshot = ArticleEditAdapter.createSnapshot(parent, recyclerView, tarViewHolder);

        Animation animation = ArticleEditAdapter.createTranslateAnimation(tarX - tarViewHolder.getLeft(), tarY - tarViewHolder.getTop());

        // The real row is hidden while its snapshot moves, so only one copy is visible.
        tarViewHolder.setVisibility(View.INVISIBLE);
        targetSnapshot.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Each of the two snapshot animations does this on its own end, clearing the
                // hidden positions and rebinding every row so the reordered list shows.
                adapter.setDragPositions(-1, -1);
                adapter.notifyDataSetChanged();
                parent.removeView(targetSnapshot);

                // Restores the view hidden above in case the full rebind did not make it visible.
                if(tarViewHolder.getVisibility() == View.INVISIBLE) {
                    tarViewHolder.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    /**
     * Offsets are absolute pixel deltas from the view's own position, run for 250 ms, and the end
     * state is kept until the snapshot is removed.
     */
    private static TranslateAnimation createTranslateAnimation(float tarX, float tarY) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, tarX,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.ABSOLUTE, tarY);
        animation.setDuration(ArticleEditAdapter.ANIMATION_DURATION);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Post a refresh request to view holder.
     *
     * @param holder 重刷的ViewHolder
     */
    private void postItemRefresh(RecyclerView.ViewHolder holder) {
        // Rebinds after a 32 ms delay so the drag's release settles first; the adapter position is
        // read when the delay runs, not now.
        if (null == holder) {
            return;
        }

        // waiting for animation done.
        holder.itemView.postDelayed(() -> this.refreshItem(holder), 32);
    }
}
