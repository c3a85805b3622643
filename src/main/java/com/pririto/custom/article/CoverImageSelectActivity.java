/*
 * Lets the user choose a cover image. The caller passes the current cover, the candidate images
 * and a product type through createIntent, and onCreate reads them from saved state first,
 * otherwise from the intent. The images list and the selected entry are shared by the preview and
 * the four-column grid: tapping a tile or picking from the album changes selected, then the
 * preview and every tile are redrawn, and the tile highlighted is the one isSame matches. An album
 * pick is added as a new local entry at the top of the grid. Confirming returns the selected entry
 * with RESULT_OK, and the picture is only returned once something is selected.
 */
package com.pririto.custom.article;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.define.Asset;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.picker.PickerSession;
import com.pririto.photoprint.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks a work's cover among its images, or a new one from the album. The chosen image comes back
 * as an ImageMode under EXTRA_SELECTED_DATA.
 */
public class CoverImageSelectActivity extends BaseActivity {
    /**
     * Key of the chosen ImageMode in the result intent; it is public so the caller can read the
     * result.
     */
    public static final String EXTRA_SELECTED_DATA = "EXTRA_SELECTED_DATA";
    private static final String EXTRA_CURRENT = "EXTRA_CURRENT";
    private static final String EXTRA_IMAGES = "EXTRA_IMAGES";
    /**
     * The product type is passed on to the album picker.
     */
    private static final String EXTRA_PRODUCT_TYPE = "KEY_PRODUCT_TYPE";

    private static final int REQ_PICK_IMAGE = 1;

    /**
     * One image that can be the cover: a server photo (photoId, smallPic, uri) and/or a local file
     * (path, originalPath).
     */
    public static class ImageMode implements Parcelable {
        /**
         * Greater than 0 for a server photo; entries picked from the album use 0, and isSame then
         * compares them by path.
         */
        public long photoId;
        public String path;
        public String smallPic;
        public String uri;
        /**
         * Album picks set this and path to the same local file.
         */
        public String originalPath;

        public ImageMode(long photoId, String path, String smallPic, String uri, String originalPath) {
            this.photoId = photoId;
            this.path = path;
            this.smallPic = smallPic;
            this.uri = uri;
            this.originalPath = originalPath;
        }

        /**
         * What to show: the local file when there is one, else the server picture.
         */
        String displayUri() {
            if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                return ImageDownloader.Scheme.FILE.wrap(path);
            }
            return TextUtils.isEmpty(smallPic) ? uri : smallPic;
        }

        /**
         * Matches by photoId when either side has one, so a server photo and a local file never
         * match; otherwise both need the same non-empty path. Example: two entries with photoId 0
         * and path "/x.jpg" match, while two with empty paths do not.
         */
        boolean isSame(ImageMode other) {
            if (other == null) {
                return false;
            }
            if (photoId > 0L || other.photoId > 0L) {
                return photoId == other.photoId;
            }
            return !TextUtils.isEmpty(path) && path.equals(other.path);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Fields are written in the order the Parcel constructor reads them back; changing one
         * order without the other mixes up the strings.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(photoId);
            dest.writeString(path);
            dest.writeString(smallPic);
            dest.writeString(uri);
            dest.writeString(originalPath);
        }

        protected ImageMode(Parcel in) {
            photoId = in.readLong();
            path = in.readString();
            smallPic = in.readString();
            uri = in.readString();
            originalPath = in.readString();
        }

        /**
         * Needed for getParcelable and getParcelableArrayList to rebuild entries from the intent
         * extras and the saved state.
         */
        public static final Creator<ImageMode> CREATOR = new Creator<ImageMode>() {
            @Override
            public ImageMode createFromParcel(Parcel source) {
                return new ImageMode(source);
            }

            @Override
            public ImageMode[] newArray(int size) {
                return new ImageMode[size];
            }
        };
    }

    /**
     * The adapter reads this list directly; album picks are inserted at index 0.
     */
    private final List<ImageMode> images = new ArrayList<>();
    /**
     * Can be an object that is not in images, such as the current cover from the intent; tiles are
     * highlighted through isSame rather than by reference.
     */
    private ImageMode selected;
    private String productType;

    private ImageView preview;
    private final ImageAdapter adapter = new ImageAdapter();

    /**
     * Returns null for a null context. A null current cover starts with nothing selected, so
     * confirm refuses until a tile or an album picture is chosen.
     */
    public static Intent createIntent(Context context, ImageMode current, ArrayList<ImageMode> images, String productType) {
        if (context == null) {
            return null;
        }
        Intent intent = new Intent(context, CoverImageSelectActivity.class);
        intent.putExtra(EXTRA_CURRENT, current);
        intent.putParcelableArrayListExtra(EXTRA_IMAGES, images);
        intent.putExtra(EXTRA_PRODUCT_TYPE, productType);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the intent, so album pictures added earlier and the latest
        // selection survive recreation.
        Bundle args = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (args != null) {
            selected = args.getParcelable(EXTRA_CURRENT);
            ArrayList<ImageMode> list = args.getParcelableArrayList(EXTRA_IMAGES);
            if (list != null) {
                images.addAll(list);
            }
            productType = args.getString(EXTRA_PRODUCT_TYPE);
        }
        setContentView(R.layout.activity_cover_select);
        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText("选择封面");
        TextView next = findViewById(R.id.btn_titlebar_next);
        next.setText("确定");
        next.setOnClickListener(v -> confirm());
        findViewById(R.id.btn_pick_album).setOnClickListener(v -> pickFromAlbum());
        preview = findViewById(R.id.img_cover_preview);
        RecyclerView list = findViewById(R.id.rv_images);
        // The grid has four columns.
        list.setLayoutManager(new GridLayoutManager(this, 4));
        list.setAdapter(adapter);
        showPreview();
    }

    /**
     * Copies the list into an ArrayList, the type putParcelableArrayList takes, holding the album
     * additions as well.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_CURRENT, selected);
        outState.putParcelableArrayList(EXTRA_IMAGES, new ArrayList<>(images));
        outState.putString(EXTRA_PRODUCT_TYPE, productType);
    }

    @Override
    public void onMessageReceived(Message msg) {
    }

    private void showPreview() {
        ImageLoader.getInstance().displayImage(selected == null ? null : selected.displayUri(), preview);
    }

    /**
     * Every tile is rebound because the previously highlighted tile has to lose its mark too.
     */
    private void select(ImageMode mode) {
        selected = mode;
        showPreview();
        adapter.notifyDataSetChanged();
    }

    /**
     * With nothing selected a message is shown and the screen stays open.
     */
    private void confirm() {
        if (selected == null) {
            showToast("请选择封面图");
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_SELECTED_DATA, selected);
        setResult(RESULT_OK, data);
        finish();
    }

    private void pickFromAlbum() {
        // The shared picker session is reset before each album pick so choices from earlier picks
        // are not carried into this one.
        PickerSession.getInstance().reset();
        Intent intent = PickerActivity.buildPickerIntentSimple(this, 1, 1, CustomSize.ArticleSize, true, productType);
        // If the picker intent cannot be built, nothing happens.
        if (intent != null) {
            startActivityForResult(intent, REQ_PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled pick and a result without extras are ignored.
        if (REQ_PICK_IMAGE != requestCode || RESULT_OK != resultCode || data == null || data.getExtras() == null) {
            return;
        }
        String path = null;
        Asset asset = data.getExtras().getParcelable("IMAGE_ASSET");
        if (asset != null) {
            path = asset.file();
        } else {
            ArrayList<String> paths = data.getExtras().getStringArrayList("IMAGE_ASSET_LIST");
            if (paths != null && !paths.isEmpty()) {
                path = paths.get(0);
                if (ImageDownloader.Scheme.ofUri(path) == ImageDownloader.Scheme.FILE) {
                    path = ImageDownloader.Scheme.FILE.crop(path);
                }
            }
        }
        // A path that is empty or names no existing file is dropped, leaving the list and the
        // selection unchanged.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return;
        }
        // photoId 0 marks it as local, so it is matched by path; both path fields point to the
        // picked file.
        ImageMode mode = new ImageMode(0L, path, null, null, path);
        images.add(0, mode);
        select(mode);
    }

    /**
     * Tiles use an anonymous ViewHolder and look up their views on each bind.
     */
    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cover_image, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ImageMode mode = images.get(position);
            ImageView image = holder.itemView.findViewById(R.id.img_cover);
            ImageLoader.getInstance().displayImage(mode.displayUri(), image);
            holder.itemView.findViewById(R.id.v_selected)
                    .setVisibility(mode.isSame(selected) ? View.VISIBLE : View.INVISIBLE);
            // The listener is set on every bind so the tile selects the entry now shown at its
            // position, even when the holder is reused.
            holder.itemView.setOnClickListener(v -> select(mode));
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }
}
