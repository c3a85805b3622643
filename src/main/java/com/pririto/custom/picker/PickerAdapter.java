/*
 * Feeds a RecyclerView grid of picker assets, and switches to a date-grouped layout with header
 * rows once there are more than 30 assets. setAssets copies the list and, in that case, builds
 * Sections by date. Every position lookup (getItemViewType, getAssetAt, getSectionAt) then walks
 * the sections, where each section takes one header slot followed by its assets. Binding an image
 * loads its thumbnail through Glide, shows a size warning from CustomSize, reflects the asset's
 * selected flag and, in selection mode, shows how often the file is counted in
 * BookPreviewActivity.imageRefCounts. Clicks reach one OnItemActionListener with the holder's
 * current adapter position.
 */
package com.pririto.custom.picker;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.pririto.custom.book.BookPreviewActivity;
import com.pririto.custom.define.Asset;
import com.pririto.photoprint.R;

import java.io.File;
import java.util.ArrayList;

class PickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callbacks for clicks on headers and images.
     */
    interface OnItemActionListener {
        void onHeaderClick(HeaderHolder holder, Section section);
        void onCheckClick(ImageHolder holder, int position, Asset asset);
        void onImageClick(ImageHolder holder, int position, Asset asset);
    }


    private static final String LOG_TAG = "j0";
    static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_IMAGE = 2;
    /**
     * More than this many assets turns on sectioned mode. A list of exactly 30 stays flat with no
     * headers.
     */
    private static final int LARGE_LIST_THRESHOLD = 30;

    /**
     * A group of assets that share the same date.
     */
    static class Section {
        final String date;
        final ArrayList<Asset> assets = new ArrayList<>();

        Section(@NonNull String date) {
            this.date = date;
        }
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        TextView headerText;
        Section section;

        HeaderHolder(View itemView) {
            super(itemView);
            // The header layout's root view is itself the TextView, so itemView is cast directly.
            headerText = (TextView) itemView;
        }
    }

    static class ImageHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView checkView;
        ImageView warnView;
        View selectBackground;
        View itemRoot;
        TextView queueNumber;
        Asset asset;

        public ImageHolder(View itemView) {
            super(itemView);
            itemRoot = itemView;
            imageView = itemView.findViewById(R.id.imgQueue);
            checkView = itemView.findViewById(R.id.imgQueueMultiSelected);
            warnView = itemView.findViewById(R.id.imgAlter);
            selectBackground = itemView.findViewById(R.id.imgselectbackground);
            queueNumber = itemView.findViewById(R.id.txt_number);
        }
    }

    private final CustomSize sizeChecker;
    /**
     * The flat list always holds every asset. Sections hold the same Asset objects again, grouped
     * by date, and are filled only in sectioned mode.
     */
    private final ArrayList<Asset> assets = new ArrayList<>();
    private final ArrayList<Section> sections = new ArrayList<>();

    private final RequestManager glide;

    private OnItemActionListener listener;

    private boolean showCheckBox = true;
    /**
     * Edge length in pixels passed to Glide's override. Every thumbnail is requested square at
     * this size.
     */
    private int thumbSize = 0;
    /**
     * When true, animated assets use the same Glide request as still ones, without dontAnimate.
     */
    private final boolean thumbnailOnly;
    private boolean selectionMode = false;
    private boolean showWarning;

    public PickerAdapter(@NonNull RequestManager glide, CustomSize size, boolean showWarning, boolean thumbnailOnly, int thumbSize) {
        this.glide = glide;
        this.thumbnailOnly = thumbnailOnly;
        this.thumbSize = thumbSize;
        this.sizeChecker = size;
        this.showWarning = showWarning;
    }

    private void bindHeader(HeaderHolder holder, Section section) {
        holder.section = section;
        if (section == null) {
            holder.headerText.setText("");
            holder.itemView.setSelected(false);
            holder.itemView.setOnClickListener(null);
        }
        else {
            holder.headerText.setText(section.date != null ? section.date : "");
            // A header shows selected only when every asset in its section is selected.
            // setSelected is called only when the state actually differs.
            boolean selectState = isSectionSelected(section);
            if (holder.headerText.isSelected() != selectState) {
                holder.headerText.setSelected(selectState);
            }
            // The click listener is attached again on each bind, so a recycled holder reports the
            // section it shows now.
            holder.itemView.setOnClickListener(v -> onHeaderClick(holder, section, v));
        }
    }

    private void bindImage(ImageHolder holder, Asset asset) {
        holder.asset = asset;
        // A null asset comes from a header slot or a position past the end. Every part of the
        // recycled cell is reset so content from its earlier use does not remain.
        if (asset == null) {
            holder.selectBackground.setVisibility(View.GONE);
            holder.imageView.setImageDrawable(null);
            holder.checkView.setSelected(false);
            holder.warnView.setVisibility(View.GONE);
            holder.itemRoot.setOnClickListener(null);
            holder.checkView.setOnClickListener(null);
            holder.queueNumber.setVisibility(View.GONE);
            return;
        }

        holder.itemRoot.setOnClickListener(v -> onCheckClick(holder, asset, v));
        holder.checkView.setOnClickListener(v -> onImageClick(holder, asset, v));
        // The file path is stored as a view tag under R.id.AssetSdcardPath, so code holding only
        // the view can find which file it shows.
        holder.itemView.setTag(R.id.AssetSdcardPath,asset.file());//标记当前的本地路径

        if(showCheckBox){
            holder.checkView.setVisibility(View.VISIBLE);
        }

        // calculateSizeType grades the source size. A value of 2 hides the warning. A value of 1
        // shows the warn icon only when showWarning is on. Any other value always shows the fail
        // icon.
        int level = sizeChecker.calculateSizeType(asset.getSrcWidth(), asset.getSrcHeight());
        if(2 == level){//合格
            holder.warnView.setVisibility(View.GONE);
        }
        else if(1 == level){//边界值
            if(showWarning){
                holder.warnView.setImageResource(R.drawable.img_warn);
                holder.warnView.setVisibility(View.VISIBLE);
            }
            else{
                holder.warnView.setVisibility(View.GONE);
            }
        }
        else{//低
            holder.warnView.setImageResource(R.drawable.img_fail);
            holder.warnView.setVisibility(View.VISIBLE);
        }

        // Load errors are caught and printed so one bad asset does not stop the bind. The count
        // badge below still runs afterwards.
        try {
            if (thumbSize > 0 && asset.getSrcWidth() > 0 && asset.getSrcHeight() > 0) {
                float ratioX = thumbSize * 1.0f / asset.getSrcWidth();
                float ratioY = thumbSize * 1.0f / asset.getSrcHeight();
                float ratio = Math.min(ratioX, ratioY);
            }

            // The thumbnail Uri is used when present, and the file path otherwise. Every branch
            // turns off disk caching and centre-crops to a thumbSize square.
            if(null != asset.smallUri){//使用缩略图
                if(!thumbnailOnly && asset.isAnimate()){
                    glide.load(asset.smallUri)
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.ic_loading)
                            .error(R.drawable.ic_loading)
                            .override(thumbSize,thumbSize)
                            .centerCrop()
                            .into(holder.imageView)
                            ;
                }
                else{
                    glide.load(asset.smallUri)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.ic_loading)
                            .error(R.drawable.ic_loading)
                            .override(thumbSize,thumbSize)
                            .centerCrop()
                            .into(holder.imageView)
                            ;
                }
            }
            else{
                if(!thumbnailOnly && asset.isAnimate()){
                    glide.load(new File(asset.file()))
                            .dontAnimate()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.ic_loading)
                            .error(R.drawable.ic_loading)
                            .override(thumbSize,thumbSize)
                            .centerCrop()
                            .into(holder.imageView)
                            ;
                }
                else{
                    glide.load(new File(asset.file()))
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.ic_loading)
                            .error(R.drawable.ic_loading)
                            .override(thumbSize,thumbSize)
                            .centerCrop()
                            .into(holder.imageView)
                    ;
                }
            }

            if(showCheckBox) {
                updateSelectState(holder, asset);
            }

        }catch (Exception ex) {
            ex.printStackTrace();
        }

        // The badge shows only in selection mode and only for files counted at least once. It is
        // marked selected when the file matches PickerActivity.lastPickerTag.
        if (selectionMode) {
            int selectNum = getSelectedCount(asset);
            if (selectNum > 0) {
                if (asset.file() != null && asset.file().equals(PickerActivity.lastPickerTag)){//打开预览时的记录项
                    holder.queueNumber.setSelected(true);
                }
                else{
                    holder.queueNumber.setSelected(false);
                }
                holder.queueNumber.setText("已选" + String.valueOf(selectNum)+"次");
                holder.queueNumber.setVisibility(View.VISIBLE);
            }
            else{
                holder.queueNumber.setVisibility(View.GONE);
            }
        }
        else{
            holder.queueNumber.setVisibility(View.GONE);
        }

    }

    /**
     * Lookup is a linear search by date, so equal dates always share one section even when they
     * are not adjacent in the list. A null date is stored as the empty string.
     */
    private Section getOrCreateSection(String date) {
        if (date == null) date = "";
        for (Section section : sections) {
            if (date.equals(section.date)) {
                return section;
            }
        }

        Section section = new Section(date);
        sections.add(section);
        return section;
    }

    /**
     * Get a section for a particular position. If the position is not at the boundary of a section,
     * null will be returned
     */
    private Section getSectionAt(int position) {
        if (!isSectioned()) {
            return null;
        }

        // Each section takes one header slot followed by its assets. With sections of 2 and 3
        // assets, headers sit at 0 and 3 and images at 1–2 and 4–6, so 3 returns the second
        // section and 5 returns null.
        int index = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (position < ++index) {
                return sections.get(i);
            }

            index += sections.get(i).assets.size();
            if (position < index) {
                return null;
            }
        }

        return null;
    }

    private Asset getAssetAt(int position) {
        if (!isSectioned()) {
            // In flat mode positions index the list directly, so a position out of range throws
            // from ArrayList.get.
            return assets.get(position);
        }

        int index = 0;
        for (int i = 0; i < sections.size(); i++) {
            // A header slot returns null, and otherwise the offset past the header indexes the
            // section. With sections of 2 and 3, position 5 reaches the second section with index
            // 4 and returns its asset 1.
            if (position < ++index) {
                return null;
            }

            ArrayList<Asset> sectionAssets = sections.get(i).assets;
            if (position < index + sectionAssets.size()) {
                return sectionAssets.get(position - index);
            }

            index += sectionAssets.size();
        }

        return null;
    }

    private int getSelectedCount(Asset asset) {
        int count = 0;
        // Counts are keyed by file path. A missing map, an empty path, an absent key or a null
        // value all give 0.
        if (asset != null && !TextUtils.isEmpty(asset.file())) {
            if (BookPreviewActivity.imageRefCounts == null) {
                return 0;
            }
            else if (BookPreviewActivity.imageRefCounts.containsKey(asset.file())) {
                Integer num = BookPreviewActivity.imageRefCounts.get(asset.file());
                if (num != null) {
                    count = num;
                }
            }
        }
        return count;
    }

    static boolean isSectionSelected(Section section) {
        // A null section counts as selected. So does an empty one, since none of its assets is
        // unselected.
        if (section == null) {
            return true;
        }

        for (Asset asset : section.assets) {
            if (!asset.isSeleted) {
                return false;
            }
        }

        return true;
    }

    private boolean isSectioned() {
        return assets.size() > LARGE_LIST_THRESHOLD;
    }

    private void onHeaderClick(HeaderHolder holder, Section section, View view) {
        if (listener != null) {
            listener.onHeaderClick(holder, section);
        }
    }

    private void onCheckClick(ImageHolder holder, Asset asset, View view) {
        if (listener != null) {
            // The position is read at click time rather than at bind, because items may have moved
            // since. When the holder no longer maps to an item, the click is dropped.
            int position = holder.getAdapterPosition();
            if (RecyclerView.NO_POSITION == position) {
                return;
            }
            listener.onCheckClick(holder, position, asset);
        }
    }

    private void onImageClick(ImageHolder holder, Asset asset, View view) {
        if (listener != null) {
            int position = holder.getAdapterPosition();
            if (RecyclerView.NO_POSITION == position) {
                return;
            }
            listener.onImageClick(holder, position, asset);
        }
    }

    static void updateSelectState(ImageHolder holder, Asset asset) {
        if (holder == null || asset == null) {
            return;
        }

        holder.checkView.setSelected(asset.isSeleted);
        holder.selectBackground.setVisibility(asset.isSeleted ? View.VISIBLE : View.GONE);
    }

    public void clear() {
        assets.clear();
        sections.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // In flat mode sections is empty, so the count is just the asset count. In sectioned mode
        // each section adds one header row.
        return assets.size() + sections.size(); // Add the number of headers to display
    }

    @Override
    public int getItemViewType(int position) {
        if (!isSectioned()) {
            return VIEW_TYPE_IMAGE;
        }

        int index = 0;
        for (int i = 0; i < sections.size(); i++) {
            if (position < ++index) {
                return VIEW_TYPE_HEADER;
            }
            index += sections.get(i).assets.size();
            if (position < index) {
                return VIEW_TYPE_IMAGE;
            }
        }
        // A position past every section falls back to type 0, and onCreateViewHolder builds a
        // header for any type other than image.
        return super.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever items before it are added or
        // removed.
        return position;
    }

    ArrayList<Asset> getAssets() {
        // This returns the adapter's own list, not a copy. Edits made through it do not reach the
        // sections.
        return assets;
    }

    public boolean isAllSelected(){
        // An empty list counts as all selected.
        boolean isAnyUnselected = false;
        for(Asset asset : assets){
            if(!asset.isSeleted){
                isAnyUnselected = true;
                break;
            }
        }
        return !isAnyUnselected;
    }

    public boolean hasSelected(){
        for(Asset asset : assets){
            if(asset.isSeleted){
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ImageHolder){
            Asset asset = getAssetAt(position);
            bindImage((ImageHolder)holder, asset);
        }
        else if(holder instanceof HeaderHolder){
            Section section = getSectionAt(position);
            bindHeader((HeaderHolder)holder, section);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(VIEW_TYPE_IMAGE == viewType){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picker_image, parent, false);
            return new ImageHolder(view);
        }
        else{
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gridview_header, parent, false);
            return new HeaderHolder(view);
        }
    }

    public void selectAll(boolean selected) {
        // Only the flat list is walked, but sections share the same Asset objects, so headers pick
        // up the change on rebind.
        for(Asset asset : assets){
            asset.isSeleted = selected;
        }
        notifyDataSetChanged();
    }

    public void setAssets(ArrayList<Asset> assets) {
        // Nothing here notifies the RecyclerView, so the caller must refresh it afterwards. A null
        // argument leaves the adapter empty.
        this.assets.clear();
        this.sections.clear();

        if (null == assets) {
            return;
        }

        this.assets.addAll(assets);

        // Grouping is decided after the copy, so the threshold applies to the size of the new
        // list.
        if (isSectioned()) {
            Section sectionOfAsset0 = null;
            for (Asset asset : this.assets) {
                // The last section is reused while consecutive assets share its date, which skips
                // the linear search. When the date changes, the matching section is looked up or
                // created.
                if (sectionOfAsset0 == null || !sectionOfAsset0.date.equals(asset.getDate())) {
                    sectionOfAsset0 = getOrCreateSection(asset.getDate());
                }
                sectionOfAsset0.assets.add(asset);
            }
        }
    }

    /**
     * Set a listener that will be notified when a header or an image is clicked.
     */
    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    void setShowCheckBox(boolean value) {
        this.showCheckBox = value;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    void refreshSelectState(ImageHolder holder) {
        if (null == holder) {
            return;
        }
        // This reads the asset the holder was last bound to, so a visible cell can be refreshed
        // after a toggle without a full rebind. A holder with no asset shows unselected.
        Asset asset = holder.asset;
        boolean isSelected = asset != null && asset.isSeleted;
        holder.checkView.setSelected(isSelected);
        holder.selectBackground.setVisibility(isSelected ? View.VISIBLE : View.GONE);
    }
}
