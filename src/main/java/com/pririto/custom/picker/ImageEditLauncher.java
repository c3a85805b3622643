/*
 * Opens an image crop editor through ImageEditBuilder with fixed lossless output options, and
 * turns its result into a result for the calling activity. Each start method creates a fresh
 * output file in the directory from getTempDir. It then launches from the fragment if the
 * constructor was given one, and from the activity otherwise. handleEditResult reads the edited
 * path back from the returned intent. isTempEditFile recognizes those output files by prefix,
 * suffix and parent directory.
 */
package com.pririto.custom.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.pririto.custom.define.Asset;
import com.pririto.custom.edit.ImageEditBuilder;
import com.pririto.custom.util.AppUtils;

import java.io.File;

public class ImageEditLauncher {
    private final Activity activity;
    private final Fragment fragment;
    /**
     * Cached by the first getTempDir call and shared by all instances, so the directory comes from
     * whichever context asked first.
     */
    private static File tempDir;

    private final int requestCode;
    /**
     * createTempImageFile and isTempEditFile both use the prefix and suffix, so changing them
     * affects both sides together.
     */
    private static String EDIT_FILE_PREFIX = "edit.";
    private static String TEMP_FILE_SUFFIX = ".tmp";

    public ImageEditLauncher(@NonNull Activity activity, int requestCode) {
        this.activity = activity;
        fragment = null;
        this.requestCode = requestCode;
    }

    public ImageEditLauncher(@NonNull Activity activity, @NonNull Fragment fragment, int requestCode) {
        this.activity = activity;
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    /**
     * Sets PNG at quality 100, a 4096 px bitmap cap, free-style crop on, and one color for grid
     * and frame. Start methods call this before their own builder settings.
     */
    private ImageEditBuilder applyEditorOptions(@NonNull ImageEditBuilder builder) {
        ImageEditBuilder.ImageEditOptions options = new ImageEditBuilder.ImageEditOptions();
        options.setCompressionFormat(Bitmap.CompressFormat.PNG);
        options.setCompressionQuality(100);
        options.setHideBottomControls(false);
        options.setFreeStyleCrop(1);
        options.setMaxBitmapSize(4096);
        options.setMaxScaleMultiplier(20.0F);
        options.setCropGridColor(Color.argb(0xff,23,129,251));
        options.setCropFrameColor(Color.argb(0xff,23,129,251));
        return builder.setOptions(options);
    }

    /**
     * If creation fails, it falls back to a file named by AppUtils.newFileName in the cache
     * root, which isTempEditFile does not recognize.
     */
    private File createTempImageFile() {
        try {
            // createTempFile puts a unique part between prefix and suffix, e.g. edit.12345.tmp, so
            // repeated crops never share a file.
            return File.createTempFile(EDIT_FILE_PREFIX, TEMP_FILE_SUFFIX, getTempDir(activity));
        } catch (Exception exception) {
            exception.printStackTrace();
            return new File(activity.getCacheDir(), AppUtils.newFileName());
        }
    }

    /**
     * Creates the directory on the first call; later calls return the cached File without touching
     * the file system.
     */
    static File getTempDir(@NonNull Context context) {
        if (tempDir != null) {
            return tempDir;
        }
        File cacheDir = context.getCacheDir();
        File dir = new File(cacheDir, "KDCY" + File.separator + "Picker");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        tempDir = dir;
        return tempDir;
    }

    /**
     * The output URI is read only when hasEditResultType is false. If that check is true, or the
     * path is empty or the file is absent, it returns without setting a result or finishing the
     * activity.
     */
    public static void handleEditResult(Activity activity, Asset asset, @NonNull Intent intent) {
        String editFile = null;
        if (!ImageEditBuilder.hasEditResultType(intent)) {
            Uri uri = ImageEditBuilder.getOutputUri(intent);
            if (uri != null) {
                editFile = uri.getPath();
            }
        }
        if (TextUtils.isEmpty(editFile) || !new File(editFile).exists()) {
            return;
        }

        // Delivers RESULT_OK carrying the original asset under IMAGE_ASSET and the edited path
        // under EXTRA_IMAGE_EDIT_FILE.
        Intent resultIntent = new Intent();

        Bundle bundle = new Bundle(2);
        bundle.putParcelable("IMAGE_ASSET", asset);
        bundle.putString("EXTRA_IMAGE_EDIT_FILE", editFile);
        resultIntent.putExtras(bundle);

        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }

    /**
     * True only for a name like edit.12345.tmp whose parent is exactly the picker temp directory.
     * The same name in the cache root, an empty path or a null context gives false.
     */
    public static boolean isTempEditFile(String filePath,Context context) {
        if (TextUtils.isEmpty(filePath)){
            return false;
        }
        if (context==null){
            return false;
        }
        try{
            File file=new File(filePath);
            String name=file.getName();
            boolean valid=name.startsWith(EDIT_FILE_PREFIX) && name.endsWith(TEMP_FILE_SUFFIX);
            if (!valid) return false;
            File dir=getTempDir(context);
            File pf=file.getParentFile();
            if (dir==null || pf==null){
                return false;
            }
            return dir.equals(pf);
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The sizes are passed as the aspect ratio, and free-style crop is turned off only when both
     * are positive. With 600 and 400 it is off; with 0 and 0 the free-style setting from
     * applyEditorOptions stays on.
     */
    public void startCropWithMaxSize(@NonNull Uri input, float outputWidth, float outputHeight) {
        ImageEditBuilder builder = ImageEditBuilder.of(input, Uri.fromFile(createTempImageFile()));
        builder.setDeleteViewDisabled(true).setEditMode(true);
        builder = applyEditorOptions(builder);
        builder.setAspectRatio(outputWidth, outputHeight);
        if (outputWidth > 0 && outputHeight > 0) {
            builder.setFreeStyleCrop(0);
        }
        if (fragment != null) {
            builder.start(activity, fragment, requestCode);
        } else {
            builder.start(activity, requestCode);
        }
    }

    /**
     * Sets only an initial ratio, leaving free-style crop on from applyEditorOptions.
     */
    public void startCropWithAspectRatio(@NonNull Uri input, float aspectRatioX, float aspectRatioY) {
        ImageEditBuilder builder = ImageEditBuilder.of(input, Uri.fromFile(createTempImageFile()));
        builder.setDeleteViewDisabled(true).setEditMode(true);
        builder = applyEditorOptions(builder);
        builder.setInitAspectRatio(aspectRatioX, aspectRatioY);
        if (fragment != null) {
            builder.start(activity, fragment, requestCode);
        } else {
            builder.start(activity, requestCode);
        }
    }
}
