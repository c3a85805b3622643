/*
 * Full-screen dialog fragment that pages through a list of assets, one photo per page, under a
 * "current/total" caption. The start index arrives through newInstance's arguments, and the list
 * arrives through setAssets, which works before or after the views exist. onActivityCreated
 * attaches the pager adapter and jumps to the stored index only when it lies inside the list. Each
 * page loads its file through the shared ImageLoader without caching. Tapping a page dismisses the
 * dialog, then notifies the host activity if it implements DismissListener.
 */
package com.pririto.custom.lomo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.custom.adapter.PreviewImageListeners;
import com.pririto.custom.define.Asset;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.view.PrintPreview;
import com.pririto.custom.view.ViewPagerHack;
import com.pririto.photoprint.R;

import java.util.ArrayList;

public class PhotoDetailDialog extends DialogFragment {
    /**
     * Argument key under which newInstance stores the start page index as an int.
     */
    private static final String CURRENT_URL_KEY = "EXTRA_CURRENT_URL";

    private ViewPagerHack viewPager;

    private DismissListener listener;

    private TextView positionTip;

    /**
     * Created once with the fragment and kept across view recreation, so it keeps the assets and
     * listener already set on it.
     */
    private final PhotoPagerAdapter adapter = new PhotoPagerAdapter();
    /**
     * Starts as the argument index read in onCreate, then follows the pager's current item
     * whenever updatePositionText runs.
     */
    private int currentPosition;
    private ArrayList<Asset> assets;

    public interface DismissListener {
        void onDismiss();
    }

    /**
     * Only page selection is handled: the caption is refreshed as the user swipes.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updatePositionText();
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    /**
     * The index goes into the fragment arguments, which the framework restores when it recreates
     * the fragment; the asset list is not stored there.
     */
    public static PhotoDetailDialog newInstance(int currentPosition) {
        PhotoDetailDialog dialog = new PhotoDetailDialog();

        Bundle bundle = new Bundle(1);
        bundle.putInt(CURRENT_URL_KEY, currentPosition);
        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Does nothing until onCreateView has found both views. It copies the pager index into
     * currentPosition, raising negatives to 0, and shows it one-based: index 2 of 5 assets reads
     * "3/5". Without a list the caption is cleared.
     */
    private void updatePositionText() {
        if (viewPager != null && positionTip != null) {
            currentPosition = viewPager.getCurrentItem();

            if (currentPosition < 0) {
                currentPosition = 0;
            }

            if (assets != null) {
                positionTip.setText(String.valueOf(currentPosition + 1) + "/" + String.valueOf(assets.size()));
            } else {
                positionTip.setText("");
            }
        }
    }

    /**
     * The same list goes to the adapter, and notifyDataSetChanged makes an attached pager rebuild
     * its pages; before the views exist, only the stored references change.
     */
    public void setAssets(ArrayList<Asset> assets) {
        this.assets = assets;
        adapter.setAssets(assets);
        adapter.notifyDataSetChanged();
        updatePositionText();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (null != viewPager) {
            // Keeps one page on each side of the current one, so at most three pages are
            // instantiated at a time.
            viewPager.setOffscreenPageLimit(1);
            viewPager.addOnPageChangeListener(pageChangeListener);
            viewPager.setAdapter(adapter);
            // The index is applied only when it lies inside the list; otherwise the pager stays on
            // its first page.
            if (assets != null && currentPosition >= 0 && currentPosition < assets.size()) {
                viewPager.setCurrentItem(currentPosition);
            }

            // Called directly because staying on page 0 fires no page-selected callback to fill in
            // the caption.
            updatePositionText();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host activity that implements DismissListener is notified; without one, taps
        // still dismiss the dialog.
        if (context instanceof DismissListener) {
            listener = (DismissListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            currentPosition = getArguments().getInt(CURRENT_URL_KEY);
        }

        // Any page tap closes this dialog and then notifies the host listener, if set.
        adapter.setListener(new DismissListener() {
            @Override
            public void onDismiss() {
                // Captured before dismiss() so the notification goes to this host even if onDetach
                // clears the field.
                DismissListener host = listener;
                dismiss();
                if (null != host) {
                    host.onDismiss();
                }
            }
        });
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The custom style gives the dialog no title and no frame.
        return new Dialog(getActivity(), R.style.dialogNoTitleNoFrame);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lomo_photo_detail, container, false);
        viewPager = view.findViewById(R.id.images_detail_pager);
        positionTip = view.findViewById(R.id.txt_position_tip);
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onResume() {
        // Each time the dialog resumes, its window is stretched to fill the screen in both
        // directions and then given AppUtils' shared window setup.
        final Dialog dialog = getDialog();
        if (null != dialog) {
            Window window = dialog.getWindow();
            if (null != window) {
                WindowManager.LayoutParams p = window.getAttributes();
                p.width = ViewGroup.LayoutParams.MATCH_PARENT;
                p.height = ViewGroup.LayoutParams.MATCH_PARENT;
                window.setAttributes(p);

                AppUtils.setupDialogWindow(window);
            }
        }

        super.onResume();
    }

    /**
     * Builds each page on demand from the asset list; the page view itself is the key object that
     * instantiateItem returns, which isViewFromObject and destroyItem depend on.
     */
    private static class PhotoPagerAdapter extends PagerAdapter {

        /**
         * No memory or disk caching, so a file is decoded again whenever its page is rebuilt; EXIF
         * orientation is applied, and empty or failed loads show no placeholder.
         */
        private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img_trans_bg)
                .showImageForEmptyUri(null)
                .showImageOnFail(null)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .resetViewBeforeLoading(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        private DismissListener listener;

        private ArrayList<Asset> assets;

        public void setListener(DismissListener listener) {
            this.listener = listener;
        }

        public ArrayList<Asset> getAssets() {
            return assets;
        }

        public void setAssets(ArrayList<Asset> assets) {
            this.assets = assets;
        }

        public PhotoPagerAdapter() {
        }


        @Override
        public int getCount() {
            return assets == null ? 0 : assets.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            View itemView = inflater.inflate(R.layout.item_print_lomo_detail, container, false);
            container.addView(itemView);

            // Each page sends taps to the listener from setListener, which the fragment uses to
            // close itself.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onDismiss();
                    }
                }
            });

            Asset asset = null;
            // An out-of-range position produces a page without an image rather than throwing.
            if (assets != null && position >= 0 && position < assets.size()) {
                asset = assets.get(position);
            }

            loadPreview(asset, itemView.findViewById(R.id.item_icon), container.getContext());

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, @NonNull Object object) {
            // The object is the view returned by instantiateItem, so removing it from the
            // container discards that page.
            container.removeView((View)object);
        }



        @Override
        public void finishUpdate(@NonNull ViewGroup container) {

        }

        /**
         * Skips assets with no file path. Otherwise the asset is set on the view and its file is
         * requested at a square size of screen width by screen width. The view's tag holds the
         * path last requested, so a view already loading or showing that file is not loaded again.
         */
        private void loadPreview(Asset asset, PrintPreview item, Context context) {
            if (asset == null || TextUtils.isEmpty(asset.file())) {
                return;
            }
            item.setAsset(asset, null);

            int size = AppUtils.getScreenWidth(context);
            AppUtils.getScreenHeight(context);

            // With tag "/a.jpg" and file "/a.jpg" the load is skipped; a null tag or tag "/b.jpg"
            // starts it and stores the new path.
            if (item.getTag() == null || !item.getTag().equals(asset.file())) {
                item.setTag(asset.file());

                // The path is wrapped as a file URI; both PreviewImageListeners listeners receive
                // the target view, and the second one also receives the file path.
                ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(asset.file()),
                        new PreviewImageListeners.SizedLoadListener(item, new ImageSize(size, size, 0)),
                        displayOptions,
                        new PreviewImageListeners.FileLoadListener(item, asset.file()));
            }
        }

    }
}
