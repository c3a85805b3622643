/*
 * Shows one image in a zoomable PhotoView and forwards taps on it to the hosting activity.
 * newInstance stores the image URL and a padding value in the fragment arguments, and onCreate
 * reads them back and builds two Universal Image Loader option sets. onCreateView inflates the
 * layout, keeps the PhotoView and applies the padding. onActivityCreated runs after that, so
 * photoView is already set when it picks the options and URI form from the URL's scheme, starts
 * the load and installs the tap relay. onAttach captures the listener, and onDetach clears it.
 */
package com.pririto.custom.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.pririto.custom.bean.BaseFragment;
import com.pririto.photoprint.R;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetailFragment extends BaseFragment {
    private static final String EXTRA_IMAGE_DATA = "extra_image_data";
    private static final String EXTRA_PADDING = "EXTRA_PADDING";

    private String imageUrl;
    private PhotoView photoView;

    /**
     * Set in onAttach only when the host implements the interface, and cleared in onDetach; while
     * it is null, taps are dropped.
     */
    private OnPhotoTapListener listener;

    /**
     * Used for http and https URLs: results are kept in the disk cache, and a transparent
     * placeholder shows while loading.
     */
    private DisplayImageOptions diskCacheOptions;

    /**
     * Used for every non-HTTP source: nothing goes to the disk cache and no loading placeholder is
     * set.
     */
    private DisplayImageOptions noDiskCacheOptions;
    private int padding;

    /**
     * Values go into the arguments Bundle rather than fields, so onCreate can read them again when
     * the system re-creates the fragment; the capacity of 2 matches the two entries.
     */
    public static ImageDetailFragment newInstance(String imageUrl, int padding) {
        final ImageDetailFragment f = new ImageDetailFragment();

        final Bundle args = new Bundle(2);
        args.putString(EXTRA_IMAGE_DATA, imageUrl);
        args.putInt(EXTRA_PADDING, padding);
        f.setArguments(args);

        return f;

    }

    /**
     * Empty constructor as per the Fragment documentation
     */
    public ImageDetailFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // imageUrl is null only when there were no arguments or none was stored; an empty string
        // still passes and reaches the placeholder branch below.
        if (imageUrl != null && getActivity() != null) {
            ImageViewAware imageAware;
            try {
                // The loader is told the full screen size instead of the view's own measured size,
                // so with EXACTLY scaling a 1080x1920 display gets a bitmap decoded for 1080x1920.
                final DisplayMetrics dm = getResources().getDisplayMetrics();
                final int width = dm.widthPixels;
                final int height = dm.heightPixels;
                imageAware = new ImageViewAware(photoView) {
                    @Override
                    public int getWidth() {
                        return width;
                    }

                    @Override
                    public int getHeight() {
                        return height;
                    }
                };
            } catch (Exception e) {
                // If reading the display metrics fails, the plain wrapper falls back to the view's
                // own dimensions.
                e.printStackTrace();
                imageAware = new ImageViewAware(photoView);
            }
            if (!TextUtils.isEmpty(imageUrl)) {
                ImageDownloader.Scheme curScheme = ImageDownloader.Scheme.ofUri(imageUrl);
                if (curScheme == ImageDownloader.Scheme.HTTP || curScheme == ImageDownloader.Scheme.HTTPS) {
                    ImageLoader.getInstance().displayImage(imageUrl, imageAware, diskCacheOptions);
                } else if (curScheme == ImageDownloader.Scheme.UNKNOWN) {
                    ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(imageUrl), imageAware, noDiskCacheOptions);
                } else {
                    // Other recognised schemes, such as content or file, are passed unchanged with
                    // the non-caching options.
                    ImageLoader.getInstance().displayImage(imageUrl, imageAware, noDiskCacheOptions);
                }
            } else {
                ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(R.drawable.ic_loading)),imageAware);
            }
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    // The field is read at tap time, so a listener attached or cleared later is
                    // respected.
                    if (listener != null) {
                        listener.onPhotoTap(view, x, y);
                    }
                }
            });
        }


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnPhotoTapListener) {
            listener = (OnPhotoTapListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            // With no arguments, imageUrl stays null and onActivityCreated skips loading
            // altogether.
            imageUrl = args.getString(EXTRA_IMAGE_DATA);
            padding = args.getInt(EXTRA_PADDING);
        } else {
            imageUrl = null;
            padding = 0;
        }
        // Both option sets skip the memory cache, apply EXIF rotation, clear the view first and
        // scale EXACTLY. RGB_565 takes 2 bytes per pixel, so a 1080x1920 image needs about 4.1 MB
        // instead of 8.3 MB in ARGB_8888.
        DisplayImageOptions.Builder ubuilder = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.default_img_trans_bg)
                .showImageForEmptyUri(R.drawable.ic_loading)
                .showImageOnFail(R.drawable.ic_loading)
                .cacheInMemory(false)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565);
        diskCacheOptions = ubuilder.build();
        // Same as above, except that the disk cache is off and there is no loading placeholder.
        ubuilder = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_loading)
                .showImageOnFail(R.drawable.ic_loading)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565);
        noDiskCacheOptions = ubuilder.build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        photoView = v.findViewById(R.id.imageView);
        // The same pixel padding is applied on all four sides.
        photoView.setPadding(padding, padding, padding, padding);
        return v;
    }


    @Override
    public void onDestroy() {
        // Dropping the drawable frees the view's reference to the loaded bitmap when the fragment
        // is destroyed.
        if(photoView!=null) photoView.setImageDrawable(null);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Clearing the listener stops the fragment from holding the activity after detach.
        listener = null;
        super.onDetach();
    }

    /**
     * Host activities implement this to receive taps; the x and y values are passed through
     * exactly as the PhotoView reports them.
     */
    public interface OnPhotoTapListener {
        /**
         * Receives taps on the photo forwarded from the PhotoView.
         *
         * @param view - View the user tapped.
         * @param x    - horizontal tap position reported by the PhotoView.
         * @param y    - vertical tap position reported by the PhotoView.
         */
        void onPhotoTap(View view, float x, float y);
    }

}
