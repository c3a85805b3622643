/*
 * Shows the fonts from FontManager as a horizontal list, highlights the selected one, and forwards
 * taps to the host if the host implements OnFontSelectListener. The selected id arrives through
 * the fragment arguments in onCreate or through setSelectedFontId, and it reaches the adapter in
 * onCreateView. The listener is attached to the adapter in onAttach and removed in onDetach, so
 * taps after detach do nothing. The adapter turns an empty selection into "DEFAULT", dims
 * unselected icons and shows a download marker for fonts whose state is 0.
 */
package com.pririto.custom.edit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.custom.define.ColorDividerDecoration;
import com.pririto.custom.define.FontManager;
import com.pririto.photoprint.R;

import java.util.List;

public class FontPickerFragment extends BaseFragment {
    private RecyclerView fontList;
    /**
     * Created with the fragment, so setSelectedFontId works even before the view exists.
     */
    private FontListAdapter adapter = new FontListAdapter();

    private static final String SELECTED_FONT_ID_KEY = "EXTRA_SELECTED_FONT_ID";

    private String selectedFontId;
    private OnFontSelectListener listener;

    /**
     * The id is stored in the arguments so it is restored when the system re-creates the fragment.
     */
    public static FontPickerFragment newInstance(String selectedFontId) {
        FontPickerFragment fragment = new FontPickerFragment();
        Bundle args = new Bundle(1);
        args.putString(SELECTED_FONT_ID_KEY, selectedFontId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Updates the field for the next onCreateView and redraws the list now if the id changed.
     */
    public void setSelectedFontId(String selectedFontId) {
        this.selectedFontId = selectedFontId;
        adapter.setSelectedId(selectedFontId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves the listener null, and taps are then
        // ignored.
        if (context instanceof OnFontSelectListener) {
            listener = (OnFontSelectListener) context;
            adapter.setListener(listener);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the field keeps whatever setSelectedFontId set earlier.
        if (getArguments() != null) {
            selectedFontId = getArguments().getString(SELECTED_FONT_ID_KEY);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fonts, container, false);
        fontList = view.findViewById(R.id.layout_fonts);
        int padding = getResources().getDimensionPixelSize(R.dimen.space_4);
        ColorDividerDecoration decoration = new ColorDividerDecoration(padding);
        fontList.addItemDecoration(decoration);
        fontList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        BaseActivity.disableItemAnimation(fontList);
        // Applied before setAdapter so the first bind already shows the right highlight.
        adapter.setSelectedId(selectedFontId);
        fontList.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the detached host so clicks cannot reach it.
        adapter.setListener(null);
        listener = null;
    }

    private static class FontListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final String TAG = "j$a";
        /**
         * Starts empty so the first setSelectedId call always stores a value and notifies the
         * list.
         */
        private String selectedId = "";

        public void setSelectedId(String selectedId) {
            // Skips the full redraw only when the same non-empty id is set again; a null or empty
            // id becomes "DEFAULT", e.g. setSelectedId(null) stores "DEFAULT" and notifies.
            if (!TextUtils.isEmpty(this.selectedId) && this.selectedId.equals(selectedId)) {
                return;
            }
            this.selectedId = selectedId;
            if (TextUtils.isEmpty(selectedId)) {
                this.selectedId = "DEFAULT";
            }
            notifyDataSetChanged();
        }

        /**
         * Keeps RGB unchanged and scales alpha by 0.5, so unselected icons show at half opacity.
         */
        private static final ColorMatrix dimMatrix = new ColorMatrix(new float[]{
                1f, 0f, 0f, 0f, 0f,
                0f, 1f, 0f, 0f, 0f,
                0f, 0f, 1f, 0f, 0f,
                0f, 0f, 0f, 0.5f, 0f
        });
        private static final ColorMatrixColorFilter dimFilter = new ColorMatrixColorFilter(dimMatrix);

        /**
         * Taken once when the adapter is built; getItemCount and binding both read this same list.
         */
        private List<FontManager.FontAsset> fonts = FontManager.getInstance().getFontList();

        /**
         * Every state (loading, empty URI, failure) shows the same placeholder, and images are
         * cached in memory and on disk as RGB_565.
         */
        private DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
                //加载资源时的位图
                .showImageOnLoading(R.drawable.default_item_font_bg)
                //Uri为空时显示的位图
                .showImageForEmptyUri(R.drawable.default_item_font_bg)
                //加载失败时的位图
                .showImageOnFail(R.drawable.default_item_font_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                //是否需要考虑图像的exif参数（旋转，翻转）
                .considerExifParams(false)
                .resetViewBeforeLoading(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        private OnFontSelectListener listener;

        public void setListener(OnFontSelectListener listener) {
            this.listener = listener;
        }

        @Override
        public int getItemCount() {
            return fonts.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            FontViewHolder fontViewHolder = (FontViewHolder) holder;

            final FontManager.FontAsset info = fonts.get(position);
            // Guards against an empty id even if setSelectedId was never called.
            if (TextUtils.isEmpty(selectedId)) {
                selectedId = "DEFAULT";
            }
            // Rebinding must set both branches, because recycled views keep the selected state,
            // text colour and filter from their earlier item.
            if (selectedId.equals(info.id)) {
                fontViewHolder.itemView.setSelected(true);
                fontViewHolder.nameView.setTextColor(Color.BLACK);
                fontViewHolder.iconView.clearColorFilter();
            } else {
                fontViewHolder.itemView.setSelected(false);
                fontViewHolder.nameView.setTextColor(Color.GRAY);
                fontViewHolder.iconView.setColorFilter(dimFilter);
            }

            // A font with no icon is shown by its name; a font with an icon shows only the image
            // and blanks the text.
            if (TextUtils.isEmpty(info.icon)) {
                fontViewHolder.iconView.setImageDrawable(null);
                fontViewHolder.iconView.setVisibility(View.GONE);
                fontViewHolder.nameView.setText(info.name);
            } else {
                fontViewHolder.iconView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(info.icon, fontViewHolder.iconView, imageOptions);
                fontViewHolder.nameView.setText("");
            }

            // Only state 0 shows the download marker; INVISIBLE keeps its space so item widths do
            // not change.
            if (0 ==  info.state) {
                fontViewHolder.downloadView.setVisibility(View.VISIBLE);
            } else if (2 == info.state) {
                fontViewHolder.downloadView.setVisibility(View.INVISIBLE);
            } else {
                fontViewHolder.downloadView.setVisibility(View.INVISIBLE);
            }


            // The listener is read at click time, so a click after onDetach finds it null and does
            // nothing.
            fontViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFontSelected(info);
                    }
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.item_font, parent, false);
            return new FontViewHolder(itemView);
        }

        /**
         * Ids are positions, so they change if the font list is reordered.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Looks up the three child views once per inflated item instead of on every bind.
         */
        static class FontViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            ImageView iconView;
            ImageView downloadView;

            public FontViewHolder(View itemView) {
                super(itemView);
                this.nameView = itemView.findViewById(R.id.edit_font_list_item_text);
                this.iconView = itemView.findViewById(R.id.edit_font_list_item_image);
                this.downloadView = itemView.findViewById(R.id.edit_font_list_item_down);
            }
        }
    }

    /**
     * Implemented by the host context; it receives the tapped font's asset object.
     */
    public interface OnFontSelectListener {
        void onFontSelected(FontManager.FontAsset font);
    }
}
