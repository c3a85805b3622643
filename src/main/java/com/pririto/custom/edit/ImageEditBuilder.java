package com.pririto.custom.edit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;

import com.yalantis.ucrop.model.AspectRatio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Builds the Intent that opens EditImageActivity. Every setter writes into one shared extras
 * Bundle, which is copied onto the Intent only when getIntent() runs. The static getters read
 * values back from the result Intent.
 */
public class ImageEditBuilder {

    public static final int modeDefault = 0;

    public static final int modeSecond = 1;
    public static final int modeThird = 2;

    /**
     * Default request code for the start() overloads that take none. The result arrives in
     * onActivityResult under this code.
     */
    public static final int requestCode = 69;

    public static final int resultErrorCode = 96;

    /**
     * Every extra key, including the ImageEditOptions keys, begins with this prefix. The editing
     * screen must read exactly these strings, so renaming a key breaks the handoff silently.
     */
    private static final String packagePrefix = "com.pririto.photoprint";
    public static final String extraInputUri = packagePrefix + ".InputUri";
    public static final String extraOutputUri = packagePrefix + ".OutputUri";

    public static final String extraChangedFile = packagePrefix + ".ChangedFile";

    public static final String extraDeleteDisable = packagePrefix + ".DeleteDisable";
    public static final String extraDeleteViewDisable = packagePrefix + ".DeleteViewDisable";
    public static final String extraEditMode = packagePrefix + ".EditMode";
    public static final String extraEditResultType = packagePrefix + ".EditResultType";

    public static final String extraProductType = packagePrefix + ".ProductType";

    public static final String extraCropAspectRatio = packagePrefix + ".CropAspectRatio";
    public static final String extraImageWidth = packagePrefix + ".ImageWidth";
    public static final String extraImageHeight = packagePrefix + ".ImageHeight";

    public static final String extraOffsetX = packagePrefix + ".OffsetX";
    public static final String extraOffsetY = packagePrefix + ".OffsetY";
    public static final String extraError = packagePrefix + ".Error";

    public static final String extraAspectRatioX = packagePrefix + ".AspectRatioX";
    public static final String extraAspectRatioY = packagePrefix + ".AspectRatioY";
    public static final String extraInitAspectRatioX = packagePrefix + ".InitAspectRatioX";
    public static final String extraInitAspectRatioY = packagePrefix + ".InitAspectRatioY";
    public static final String extraMaxSizeX = packagePrefix + ".MaxSizeX";
    public static final String extraMaxSizeY = packagePrefix + ".MaxSizeY";

    /**
     * One Intent per builder, reused. Repeated getIntent() calls return this same object with the
     * current extras merged in again.
     */
    private Intent intent = new Intent();
    private Bundle extras = new Bundle(3);

    private ImageEditBuilder(@NonNull Uri source, @NonNull Uri destination) {
        this(source, destination, null);
    }

    /**
     * Extracts cropping error from result intent.
     *
     * @param intent result intent
     * @return cropping error or null if there is none
     */
    @Nullable
    public static Throwable getError(@NonNull Intent intent) {
        // Returns null when the extra is absent. A Serializable stored under this key that is not
        // a Throwable makes the cast throw ClassCastException.
        return (Throwable) intent.getSerializableExtra(extraError);
    }

    /**
     * Extracts cropping result Uri from the intent
     *
     * @param intent result intent
     * @return uri for received cropping result
     */
    @Nullable
    public static Uri getOutputUri(@NonNull Intent intent) {
        // The key is the same one the constructor uses for the destination Uri, so the result can
        // carry the output location back under the same name.
        return intent.getParcelableExtra(extraOutputUri);
    }

    /**
     * Extracts cropped crop image aspect ratio from the intent
     *
     * @param intent result intent
     * @return aspect ratio of the resulting cropped image
     */
    public static float getCropAspectRatio(@NonNull Intent intent) {
        // Returns 0 when the result carries no ratio.
        return intent.getFloatExtra(extraCropAspectRatio, 0);
    }

    /**
     * Extracts cropped crop image height from the intent
     *
     * @param intent result intent
     * @return height of the resulting cropped image
     */
    public static int getImageHeight(@NonNull Intent intent) {
        // Returns -1 when absent, so a caller can tell a missing height from a real one.
        return intent.getIntExtra(extraImageHeight, -1);
    }

    /**
     * Extracts cropped crop image width from the intent
     *
     * @param intent result intent
     * @return width of the resulting cropped image
     */
    public static int getImageWidth(@NonNull Intent intent) {
        // Returns -1 when absent, like getImageHeight.
        return intent.getIntExtra(extraImageWidth, -1);
    }

    public static boolean hasEditResultType(@NonNull Intent intent) {
        // A missing extra reads as 0, so only a strictly positive value counts as present.
        return intent.getIntExtra(ImageEditBuilder.extraEditResultType, 0) > 0;
    }

    public static ImageEditBuilder of(@NonNull Uri source, @NonNull Uri destination) {
        // productType is null here. Bundle.putString keeps the key with a null value rather than
        // omitting it.
        return ofWithProductType(source, destination, null);
    }

    public static ImageEditBuilder ofWithProductType(@NonNull Uri source, @NonNull Uri destination, String productType) {
        return new ImageEditBuilder(source, destination, productType);
    }

    public ImageEditBuilder setDeleteDisabled(boolean disabled) {
        extras.putBoolean(extraDeleteDisable, disabled);
        return this;
    }

    public ImageEditBuilder setDeleteViewDisabled(boolean disabled) {
        extras.putBoolean(extraDeleteViewDisable, disabled);
        return this;
    }
    /**
     * Get Intent to start {@link EditImageActivity}
     *
     * @param context Context
     * @return Intent for {@link EditImageActivity}
     */
    public Intent getIntent(@NonNull Context context) {
        // setClass replaces any earlier target. putExtras merges the builder's current extras over
        // what the Intent already holds.
        intent.setClass(context, EditImageActivity.class);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Pass edit image mode
     *
     * @param mode edit mode flag
     * @return ImageEditBuilder instance
     */
    public ImageEditBuilder setEditMode(boolean mode) {
        extras.putBoolean(extraEditMode, mode);
        return this;
    }

    /**
     * Pass free style crop option
     *
     * @return ImageEditBuilder instance
     */
    public ImageEditBuilder setFreeStyleCrop(int style) {
        // Writes the same key as ImageEditOptions.setFreeStyleCrop. Whichever of this call or
        // setOptions() runs later decides the stored value.
        extras.putInt(ImageEditOptions.extraFreeStyleCrop, style);
        return this;
    }

    public void start(@NonNull Activity activity) {
        start(activity, requestCode);
    }

    public void start(@NonNull Activity activity, int requestCode) {
        activity.startActivityForResult(getIntent(activity), requestCode);
    }

    public void start(@NonNull Context context, @NonNull Fragment fragment) {
        start(context, fragment, requestCode);
    }

    /**
     * The platform Fragment's startActivityForResult exists from API 11. The result is delivered
     * to that fragment's onActivityResult.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void start(@NonNull Context context, @NonNull Fragment fragment, int requestCode) {
        fragment.startActivityForResult(getIntent(context), requestCode);
    }

    public void start(@NonNull Context context, @NonNull androidx.fragment.app.Fragment fragment) {
        // The androidx variant goes through the overload below with the default request code.
        start(context, fragment, requestCode);
    }

    public void start(@NonNull Context context, @NonNull androidx.fragment.app.Fragment fragment, int requestCode) {
        fragment.startActivityForResult(getIntent(context), requestCode);
    }

    /**
     * Reset desired aspect ratio for cropping.
     *
     * @return ImageEditBuilder instance
     */
    public ImageEditBuilder resetAspectRatio() {
        // Zeros are written rather than the keys removed, so a reset also overrides a ratio an
        // earlier setOptions() merged in.
        extras.putFloat(extraAspectRatioX, 0f);
        extras.putFloat(extraAspectRatioY, 0f);
        return this;
    }
    public ImageEditBuilder resetInitAspectRatio() {
        extras.putFloat(extraInitAspectRatioX, 0f);
        extras.putFloat(extraInitAspectRatioY, 0f);
        return this;
    }
    /**
     * Set desired aspect ratio for cropping.
     *
     * @param x aspect ratio X
     * @param y aspect ratio Y
     * @return ImageEditBuilder instance
     */
    public ImageEditBuilder setAspectRatio(float x, float y) {
        extras.putFloat(extraAspectRatioX, x);
        extras.putFloat(extraAspectRatioY, y);
        return this;
    }
    /**
     * Shares keys with ImageEditOptions.setInitAspectRatio. The later write wins.
     */
    public ImageEditBuilder setInitAspectRatio(float x, float y) {
        extras.putFloat(extraInitAspectRatioX, x);
        extras.putFloat(extraInitAspectRatioY, y);
        return this;
    }
    /**
     * Set maximum size for result cropped image.
     *
     * @param width  max cropped image width
     * @param height max cropped image height
     * @return ImageEditBuilder instance
     */
    public ImageEditBuilder setMaxResultSize(@IntRange(from = 100) int width, @IntRange(from = 100) int height) {
        // @IntRange is only a lint check. Values below 100 are stored unchanged.
        extras.putInt(extraMaxSizeX, width);
        extras.putInt(extraMaxSizeY, height);
        return this;
    }

    public ImageEditBuilder setOptions(@NonNull ImageEditOptions options) {
        // putAll copies the options' entries as they are now and overwrites keys already set on
        // the builder. Aspect ratio, max size and free-style crop share keys with the builder
        // setters, so call order matters. Options changed after this call do not reach the
        // builder.
        extras.putAll(options.getOptionBundle());
        return this;
    }

    /**
     * Source and destination always go into extras, so every Intent built here carries both Uris.
     */
    private ImageEditBuilder(@NonNull Uri source, @NonNull Uri destination, String productType) {
        extras.putParcelable(extraInputUri, source);
        extras.putParcelable(extraOutputUri, destination);
        extras.putString(extraProductType, productType);
    }

    /**
     * Collects optional editor settings in their own Bundle, to be merged into a builder through
     * setOptions(). Several keys belong to the outer class, so those values land in the same
     * entries as the builder's setters.
     */
    public static class ImageEditOptions {
        private final Bundle mOptionBundle;

        public static final String extraAspectRatioOptions = packagePrefix + ".AspectRatioOptions";
        public static final String extraAspectRatioSelectedByDefault = packagePrefix + ".AspectRatioSelectedByDefault";
        public static final String extraUcropRootViewBackgroundColor = packagePrefix + ".UcropRootViewBackgroundColor";

        public static final String extraCompressionFormatName = packagePrefix + ".CompressionFormatName";
        public static final String extraCompressionQuality = packagePrefix + ".CompressionQuality";

        public static final String extraAllowedGestures = packagePrefix + ".AllowedGestures";
        public static final String extraMaxBitmapSize = packagePrefix + ".MaxBitmapSize";
        public static final String extraMaxScaleMultiplier = packagePrefix + ".MaxScaleMultiplier";
        public static final String extraImageToCropBoundsAnimDuration = packagePrefix + ".ImageToCropBoundsAnimDuration";

        public static final String extraDimmedLayerColor = packagePrefix + ".DimmedLayerColor";
        public static final String extraCircleDimmedLayer = packagePrefix + ".CircleDimmedLayer";
        public static final String extraShowCropFrame = packagePrefix + ".ShowCropFrame";
        public static final String extraCropFrameColor = packagePrefix + ".CropFrameColor";
        public static final String extraCropFrameStrokeWidth = packagePrefix + ".CropFrameStrokeWidth";
        public static final String extraShowCropGrid = packagePrefix + ".ShowCropGrid";
        public static final String extraCropGridRowCount = packagePrefix + ".CropGridRowCount";
        public static final String extraCropGridColumnCount = packagePrefix + ".CropGridColumnCount";
        public static final String extraCropGridColor = packagePrefix + ".CropGridColor";
        public static final String extraCropGridStrokeWidth = packagePrefix + ".CropGridStrokeWidth";

        public static final String extraToolbarColor = packagePrefix + ".ToolbarColor";
        public static final String extraStatusBarColor = packagePrefix + ".StatusBarColor";
        public static final String extraColorWidgetActive = packagePrefix + ".UcropColorWidgetActive";
        public static final String extraToolbarWidgetColor = packagePrefix + ".UcropToolbarWidgetColor";
        public static final String extraToolbarTitleText = packagePrefix + ".UcropToolbarTitleText";
        public static final String extraToolbarCancelDrawable = packagePrefix + ".UcropToolbarCancelDrawable";
        public static final String extraToolbarCropDrawable = packagePrefix + ".UcropToolbarCropDrawable";
        public static final String extraLogoColor = packagePrefix + ".UcropLogoColor";
        public static final String extraHideBottomControls = packagePrefix + ".HideBottomControls";
        public static final String extraFreeStyleCrop = packagePrefix + ".FreeStyleCrop";
        public static final String extraFilterEnabled = packagePrefix + ".FilterEnabled";

        public ImageEditOptions() {
            // 32 is only the initial capacity. The Bundle grows past it as needed.
            mOptionBundle = new Bundle(32);
        }

        /**
         * Set custom title for image cropping activity
         *
         * @param text custom title
         */
        public void setToolbarTitleText(@Nullable String text) {
            mOptionBundle.putString(extraToolbarTitleText, text);
        }

        /**
         * Set widget color for image cropping activity
         *
         * @param color color value
         */
        public void setToolbarWidgetColor(@ColorInt int color) {
            mOptionBundle.putInt(extraToolbarWidgetColor, color);
        }


        /**
         * Reset desired aspect ratio for cropping.
         */
        public void resetAspectRatio() {
            // Zeros are stored, not removed, so after setOptions() this also clears a ratio set on
            // the builder.
            mOptionBundle.putFloat(extraAspectRatioX, 0f);
            mOptionBundle.putFloat(extraAspectRatioY, 0f);
        }
        public void resetInitAspectRatio() {
            mOptionBundle.putFloat(extraInitAspectRatioX, 0f);
            mOptionBundle.putFloat(extraInitAspectRatioY, 0f);
        }

        public void setAspectRatio(float x, float y) {
            mOptionBundle.putFloat(extraAspectRatioX, x);
            mOptionBundle.putFloat(extraAspectRatioY, y);
        }

       public void setInitAspectRatio(float x, float y) {
            mOptionBundle.putFloat(extraInitAspectRatioX, x);
            mOptionBundle.putFloat(extraInitAspectRatioY, y);
        }

        /**
         * Set maximum size for result cropped image.
         *
         * @param width  max cropped image width
         * @param height max cropped image height
         */
        public void setMaxResultSize(@IntRange(from = 100) int width, @IntRange(from = 100) int height) {
            mOptionBundle.putInt(extraMaxSizeX, width);
            mOptionBundle.putInt(extraMaxSizeY, height);
        }

        /**
         * @return - valid Bundle object with all options that were set
         */
        @NonNull
        public Bundle getOptionBundle() {
            // Returns the live Bundle, not a copy. Changes made through it, or through later
            // setter calls, show up in it.
            return mOptionBundle;
        }

        /**
         * Set active widget color
         *
         * @param color color value
         */
        public void setActiveWidgetColor(@ColorInt int color) {
            mOptionBundle.putInt(extraColorWidgetActive, color);
        }

        /**
         * Set one of three aspect ratios which will be initially selected from the aspect ratio options.
         *
         * @param index aspect ration index that will be selected by default
         */
        public void setAspectRatioOptions(int index, AspectRatio... ratios) {
            // Only an index greater than the number of ratios is rejected. With no ratios passed,
            // an index of 0 still passes.
            if (index > ratios.length) {
                throw new IllegalArgumentException(String.format(Locale.US,
                        "Index [selectedByDefault = %d] cannot be higher than aspect ratio options count [count = %d].",
                        index, ratios.length));
            }

            mOptionBundle.putInt(extraAspectRatioSelectedByDefault, index);
            // The varargs array is copied into an ArrayList because putParcelableArrayList accepts
            // only ArrayList.
            mOptionBundle.putParcelableArrayList(extraAspectRatioOptions, new ArrayList<>(Arrays.asList(ratios)));
        }

        /**
         * Set to true to show a circular crop area instead of rectangular one.
         *
         * @param isCircle - true or false
         */
        public void setCircleDimmedLayer(boolean isCircle) {
            mOptionBundle.putBoolean(extraCircleDimmedLayer, isCircle);
        }

        /**
         * Set accepted compression format for the image that will be saved
         *
         * @param format compression format
         */
        public void setCompressionFormat(@NonNull Bitmap.CompressFormat format) {
            // Stores the enum constant's name, e.g. "JPEG", so the reader can restore it with
            // Bitmap.CompressFormat.valueOf.
            mOptionBundle.putString(extraCompressionFormatName, format.name());
        }

        /**
         * Set accepted compression quality for the image that will be saved
         *
         * @param value compression quality, not negative
         */
        public void setCompressionQuality(@IntRange(from = 0) int value) {
            mOptionBundle.putInt(extraCompressionQuality, value);
        }

        /**
         * Set crop frame color
         *
         * @param color color value
         */
        public void setCropFrameColor(@ColorInt int color) {
            mOptionBundle.putInt(extraCropFrameColor, color);
        }

        /**
         * Set crop frame stroke width
         *
         * @param width stroke width
         */
        public void setCropFrameStrokeWidth(@IntRange(from = 0) int width) {
            mOptionBundle.putInt(extraCropFrameStrokeWidth, width);
        }

        /**
         * Set crop grid color
         *
         * @param color color value
         */
        public void setCropGridColor(@ColorInt int color) {
            mOptionBundle.putInt(extraCropGridColor, color);
        }

        /**
         * Set crop grid column count
         *
         * @param count any integer >= 0
         */
        public void setCropGridColumnCount(@IntRange(from = 0) int count) {
            mOptionBundle.putInt(extraCropGridColumnCount, count);
        }

        /**
         * Set crop grid row count
         *
         * @param count any integer >= 0
         */
        public void setCropGridRowCount(@IntRange(from = 0) int count) {
            mOptionBundle.putInt(extraCropGridRowCount, count);
        }

        /**
         * Set crop grid stroke width
         *
         * @param width stroke width
         */
        public void setCropGridStrokeWidth(@IntRange(from = 0) int width) {
            mOptionBundle.putInt(extraCropGridStrokeWidth, width);
        }

        /**
         * Set color of the dimmed layer
         *
         * @param color color value
         */
        public void setDimmedLayerColor(@ColorInt int color) {
            mOptionBundle.putInt(extraDimmedLayerColor, color);
        }

        /**
         * Set to true to hide bottom controls
         */
        public void setHideBottomControls(boolean hide) {
            mOptionBundle.putBoolean(extraHideBottomControls, hide);
        }

        /**
         * This method sets animation duration for image to wrap the crop bounds
         *
         * @param durationMillis - duration in milliseconds
         */
        public void setImageToCropBoundsAnimDuration(@IntRange(from = 100) int durationMillis) {
            mOptionBundle.putInt(extraImageToCropBoundsAnimDuration, durationMillis);
        }

        /**
         * Set logo color
         *
         * @param color color value
         */
        public void setLogoColor(@ColorInt int color) {
            mOptionBundle.putInt(extraLogoColor, color);
        }


        /**
         * Set maximum bitmap size.
         *
         * @param maxBitmapSize maximum bitmap size
         */
        public void setMaxBitmapSize(@IntRange(from = 100) int maxBitmapSize) {
            mOptionBundle.putInt(extraMaxBitmapSize, maxBitmapSize);
        }

        /**
         * Set maximum scale multiplier for image scaling.
         *
         * @param value - scale multiplier, greater than 1
         */
        public void setMaxScaleMultiplier(@FloatRange(from = 1, fromInclusive = false) float value) {
            // The exclusive lower bound of 1 is only a lint hint. Any float is stored.
            mOptionBundle.putFloat(extraMaxScaleMultiplier, value);
        }

        /**
         * Set background for main root view that holds crop and scale views.
         *
         * @param color color value
         */
        public void setRootViewBackgroundColor(@ColorInt int color) {
            mOptionBundle.putInt(extraUcropRootViewBackgroundColor, color);
        }

        /**
         * Set to false to hide default crop frame
         *
         * @param show true/false to show/hide crop frame
         */
        public void setShowCropFrame(boolean show) {
            mOptionBundle.putBoolean(extraShowCropFrame, show);
        }

        /**
         * Set to false to hide default crop grid
         *
         * @param show true/false to show/hide crop grid
         */
        public void setShowCropGrid(boolean show) {
            mOptionBundle.putBoolean(extraShowCropGrid, show);
        }

        /**
         * Set color for crop screen statusBar
         *
         * @param color color value
         */
        public void setStatusBarColor(@ColorInt int color) {
            mOptionBundle.putInt(extraStatusBarColor, color);
        }

        public void setFreeStyleCrop(int style) {
            mOptionBundle.putInt(ImageEditOptions.extraFreeStyleCrop, style);
        }

        /**
         * Set to false to turn the image filters off
         *
         * @param enabled true/false to allow/disallow filters
         */
        public void setFilterEnabled(boolean enabled) {
            mOptionBundle.putBoolean(extraFilterEnabled, enabled);
        }

        /**
         * Set resource for the toolbar cancel icon of {@link EditImageActivity}
         *
         * @param resId resource for any image to be treated as an icon
         */
        public void setCancelDrawable(@DrawableRes int resId) {
            mOptionBundle.putInt(extraToolbarCancelDrawable, resId);
        }


        /**
         * Set color for top toolbar
         *
         * @param color color value
         */
        public void setToolbarColor(@ColorInt int color) {
            mOptionBundle.putInt(extraToolbarColor, color);
        }


        /**
         * Set resource for the toolbar crop icon of {@link EditImageActivity}
         *
         * @param resId resource for any image to be treated as an icon
         */
        public void setCropDrawable(@DrawableRes int resId) {
            mOptionBundle.putInt(extraToolbarCropDrawable, resId);
        }
    }
}
