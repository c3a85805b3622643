/*
 * Runs a single-image edit screen built on a uCrop-style crop view: the image at the input URI is
 * loaded, and the user can change, rotate, crop to a ratio or delete it before the result goes
 * back to the caller. onCreate builds the title bar and tool buttons, then applyOptions copies the
 * intent extras onto the crop and overlay views, and then loadInput starts loading the image.
 * Rotating or re-cropping reloads either an in-memory bitmap (loadBitmap) or a saved crop file
 * (loadImage via CropResultCallback). Each reload rebuilds the crop views, so the options, the
 * listener and the selected tool are applied again. A full-screen clickBlocker, together with
 * isIdle, holds back touches while an image is loading or being saved.
 */
package com.pririto.custom.edit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.Asset;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.picker.PickerSession;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;
import com.yalantis.ucrop.callback.BitmapCropCallback;
import com.yalantis.ucrop.model.AspectRatio;
import com.yalantis.ucrop.view.TransformImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * 图片编辑
 */
public class EditImageActivity extends BaseActivity {
    private static final String TAG = EditImageActivity.class.getSimpleName();
    private static final String IS_EDITED_KEY = "EXTRA_IS_EDITED";

    /**
     * Used when the extras give no compression settings; applyOptions falls back to these.
     */
    public static final int DEFAULT_COMPRESS_QUALITY = 90;
    public static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    public static final int GESTURE_NONE = 0;
    /**
     * Bit flags; one int per tool is ORed from them, so GESTURE_ALL is 1|2|8|4 = 15.
     */
    public static final int GESTURE_SCALE = 1 << 0;
    public static final int GESTURE_ROTATE = 1 << 1;
    public static final int GESTURE_DOUBLE_TAP = 1 << 2;
    public static final int GESTURE_MOVE = 1 << 3;
    public static final int GESTURE_ALL = GESTURE_SCALE | GESTURE_ROTATE | GESTURE_MOVE | GESTURE_DOUBLE_TAP;

    private static final int LOAD_TIMEOUT_MS = 15000;

    private static final int REQUEST_PICK_IMAGE = 3;
    private static final int REQUEST_PICK_ASSET = 3;

    /**
     * Background colour of the crop frame; setupLayout reads it before initCropView paints the
     * frame with it.
     */
    private @ColorInt
    int backgroundColor;

    private Uri inputUri;
    private Uri outputUri;  //目标输出

    private String productType;

    private EditCropView cropView;
    private EditCropImageView cropImageView;
    private EditOverlayView overlayView;
    private ViewGroup changeButton;
    private ViewGroup rotateButton;
    private ViewGroup aspectRatioButton;
    private ViewGroup deleteButton;

    private TextView scaleText;
    private TextView rotationText;//角度
    private TextView nextButton;

    private View clickBlocker;
    private boolean isIdle = true;

    private boolean deleteDisabled;
    private boolean deleteViewDisabled;
    private boolean hasFixedAspectRatio;
    private boolean isEdited;
    /**
     * Path of a replacement image picked by the user; setCropResult returns it under the
     * ChangedFile key, and it stays null if no image was swapped.
     */
    private String changedFile;

    private boolean isEditMode;

    private Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
    private int compressQuality = DEFAULT_COMPRESS_QUALITY;
    /**
     * One gesture mask per tool, indexed as setWidgetState uses them: 0 change, 1 rotate, 2 aspect
     * ratio, 3 delete. Everything is disabled until the extras supply masks.
     */
    private int[] allowedGestures = new int[]{GESTURE_NONE, GESTURE_NONE, GESTURE_NONE, GESTURE_NONE};

    /**
     * Set to 90 by onRotateClick and cleared once that rotation has been applied, either right
     * away on the bitmap or later in onLoadComplete.
     */
    private float rotationAngle;  // 累记角度

    /**
     * The same listener instance is attached again after every resetCropImageView, so these
     * callbacks keep working on the rebuilt image view.
     */
    private TransformImageView.TransformImageListener transformListener = new TransformImageView.TransformImageListener() {
        @Override
        public void onRotate(float currentAngle) {
            setAngleText(currentAngle);
        }

        @Override
        public void onLoadComplete() {
            // Fades the crop view in once the image is ready to show.
            cropView.animate().alpha(1).setDuration(300).setInterpolator(new AccelerateInterpolator());
            //还有未应用的旋转角度时，延时补转90度并清零
            if (rotationAngle != 0) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rotateRight();
                        rotationAngle = 0;
                    }
                }, 50);
            }
            // Loading is over, so the blocker stops swallowing touches.
            clickBlocker.setClickable(false);
            isIdle = false;
        }

        @Override
        public void onLoadFailure(@NonNull Exception e) {
            // A failed load ends the screen with the error result from setResultError.
            setResultError(e);
            finish();
        }

        @Override
        public void onScale(float currentScale) {
            setScaleText(currentScale);
        }
    };

    /**
     * Saves the current crop to the output file in the background. When isFinish is true the
     * result is returned and the screen closes; otherwise the saved file is loaded back in for
     * more editing.
     */
    protected void cropAndSave(boolean isFinish) {
        // Touches stay blocked until the callback reloads the image or finishes the activity.
        clickBlocker.setClickable(true);
        isIdle = true;

        cropImageView.cropAndSaveImage(compressFormat, compressQuality,
                new CropResultCallback(isFinish));
    }

    /**
     * Called only when the delete dialog is confirmed. deleteDisabled, taken from the extras,
     * stops the last image from being removed; otherwise the caller gets RESULT_OK with
     * EditResultType 1 and no crop data.
     */
    private void deleteImage() {
        if (deleteDisabled) {
            showToast("至少需要保留一张图片!");
        } else {
            setResult(
                    RESULT_OK,
                    new Intent().putExtra("com.pririto.photoprint.EditResultType", 1)
            );

            finish();
        }
    }

    private void pickReplacementImage() {
        // Clears the shared picker selection first, so the picker opens without earlier choices.
        // The size type follows the product type.
        PickerSession.getInstance().reset();
        Intent intent = PickerActivity.buildPickerIntentSimple(this, 1, 1,
                AppConstants.isTuwenType(productType) ? CustomSize.ArticleSize : CustomSize.AlbumSize,
                true,
                productType
        );

        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * 恢复是否编辑过的状态
     */
    private void restoreState(Bundle icicle) {
        // On first launch there is no saved bundle, and isEdited keeps its false default.
        if (icicle == null) {
            return;
        }

        isEdited = icicle.getBoolean(IS_EDITED_KEY);
    }

    /**
     * Runs before applyOptions in onCreate. At that point isEditMode is still false, so only a
     * restored isEdited can enable the Done button here; applyOptions enables it later for edit
     * mode.
     */
    private void initTitleBar() {
        TextView v1 = findViewById(R.id.btn_titlebar_back);
        TextView v2 = findViewById(R.id.tv_titlebar_title);
        nextButton = findViewById(R.id.btn_titlebar_next);

        v1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        v1.setText("取消");

        v1.setOnClickListener(v -> onBackClick(v));

        v2.setText("编辑");

        nextButton.setText("完成");
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(v -> onDoneClick(v));

        if (isEdited || isEditMode) {
            nextButton.setEnabled(true);
            nextButton.setTextColor(getResources().getColor(R.color.button_text_theme));
        } else {
            nextButton.setEnabled(false);
            nextButton.setTextColor(getResources().getColor(R.color.normal_text_gray_disable));
        }
    }

    private void initTabLayout() {
    }

    private void initLatencyInfo() {
    }

    /**
     * Keeps the first image and overlay views. loadBitmap and loadImage replace these references
     * after each reset.
     */
    private void initCropView() {
        // initiate view by default
        cropView = findViewById(R.id.ucrop);
        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();
        // Any change to the crop rectangle counts as an edit and enables Done.
        overlayView.setEditChangeListener(cropRect -> onCropRectChanged(cropRect));

        cropImageView.setTransformImageListener(transformListener);

        findViewById(R.id.ucrop_frame).setBackgroundColor(backgroundColor);
    }

    private void onBackClick(View v) {
        // Ignores a fast repeat tap, so onBackPressed runs only once.
        if (isDoubleClick()) {
            return;
        }

        onBackPressed();
    }

    /**
     * Saves with isFinish true, so a successful crop sets the result and closes; showCover covers
     * the screen meanwhile.
     */
    private void onDoneClick(View v) {
        if (isDoubleClick()) {
            return;
        }

        cropAndSave(true);
        showCover(true);
    }

    private void onCropRectChanged(RectF cropRect) {
        markEdited();
    }

    /**
     * Selecting this tool also applies its gesture mask; the picker opens on every tap, whether or
     * not the tool was already selected.
     */
    private void onChangeClick(View view) {
        if (!view.isSelected()) {
            setWidgetState(view.getId());
        }

        // 更换
        pickReplacementImage();
    }

    /**
     * The first tap only selects the ratio tool. A second tap on the selected tool applies the
     * crop: the cropped bitmap is reloaded in memory, and if none can be made the crop is saved to
     * a file and reloaded from there.
     */
    private void onAspectRatioClick(View view) {
        if (!view.isSelected()) {
            setWidgetState(view.getId());
        } else {
            //裁剪当前
            markEdited();  //标记已修改
            Bitmap bimap = cropImageView.getCroppedBitmap();
            if (bimap != null) {
                loadBitmap(bimap);
            } else {
                cropAndSave(false);
            }
        }
    }

    /**
     * Selects the delete tool and always asks for confirmation before deleteImage runs.
     */
    private void onDeleteClick(View view) {
        if (!view.isSelected()) {
            setWidgetState(view.getId());
        }

        showDeleteDialog();
    }

    /**
     * On switching to rotate, the current crop is applied first (getCroppedBitmap). Further taps
     * while rotate is selected turn the whole current view bitmap by another 90°.
     */
    private void onRotateClick(View view) {
        //旋转
        markEdited();

        rotationAngle = 90;  //每次90度

        Bitmap bimap = null;
        if (!view.isSelected()) {
            setWidgetState(view.getId());
            bimap = cropImageView.getCroppedBitmap();
        } else {
            //连续旋转状态,从当前图片上继续旋转90度
            bimap = cropImageView.getViewBitmap();
        }

        if (bimap != null) {
            // Rotate bitmap
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationAngle);
            // The filter flag smooths the result. A 200×100 source becomes a 100×200 bitmap.
            Bitmap result = Bitmap.createBitmap(bimap, 0, 0, bimap.getWidth(), bimap.getHeight(), matrix, true);
            if (result != null) { //创建成功，角度清零
                rotationAngle = 0;
                loadBitmap(result);
                // The source is recycled only if createBitmap made a new bitmap, because the
                // returned one may be the source itself and must stay usable.
                if (bimap != result) {
                    bimap.recycle();
                }
            } else {
                // If no rotated bitmap is made, the crop is saved and reloaded, and the 90° still
                // in rotationAngle is applied in onLoadComplete.
                cropAndSave(false);
            }
        } else {
            cropAndSave(false);
        }
    }

    /**
     * Copies every option from the extras onto the current crop and overlay views. It runs again
     * after each view reset. needInitAspectRatio is true only for loads from a URI, so the initial
     * frame ratio is not re-applied after an in-memory crop or rotation.
     */
    private void applyOptions(Bundle bundle, boolean needInitAspectRatio) {
        // Missing extras end the screen with a toast and no result.
        if (bundle == null) {
            showToast("数据错误!");
            this.finish();
            return;
        }

        String compressionFormatName = bundle.getString("com.pririto.photoprint.CompressionFormatName");
        Bitmap.CompressFormat compressFormat = null;
        if (!TextUtils.isEmpty(compressionFormatName)) {
            compressFormat = Bitmap.CompressFormat.valueOf(compressionFormatName);
        }
        this.compressFormat = (compressFormat == null) ? DEFAULT_COMPRESS_FORMAT : compressFormat;

        this.compressQuality = bundle.getInt("com.pririto.photoprint.CompressionQuality", DEFAULT_COMPRESS_QUALITY);

        int[] allowedGestures = bundle.getIntArray("com.pririto.photoprint.AllowedGestures");
        // Masks for three or four tools are accepted. copyOf pads to four with GESTURE_NONE, so
        // {15, 2, 9} becomes {15, 2, 9, 0} and the delete tool gets no gestures.
        if (allowedGestures != null && (allowedGestures.length == 3 || allowedGestures.length == 4)) {
            this.allowedGestures = Arrays.copyOf(allowedGestures, 4);
        }

        deleteDisabled = bundle.getBoolean("com.pririto.photoprint.DeleteDisable");

        deleteViewDisabled = bundle.getBoolean("com.pririto.photoprint.DeleteViewDisable");
        // This view exists only after setupLayout, which shows it before applyOptions in onCreate;
        // its final visibility is set here.
        if (deleteButton != null) {
            if (deleteViewDisabled) {
                deleteButton.setVisibility(View.GONE);
            } else {
                deleteButton.setVisibility(View.VISIBLE);
            }
        }

        isEditMode = bundle.getBoolean("com.pririto.photoprint.EditMode");
        if (isEditMode) {
            if (nextButton != null) {
                nextButton.setEnabled(true);
                nextButton.setTextColor(getResources().getColor(R.color.button_text_theme));
            }
        }

        cropImageView.setMaxBitmapSize(bundle.getInt("com.pririto.photoprint.MaxBitmapSize", 0));
        cropImageView.setMaxScaleMultiplier(bundle.getFloat("com.pririto.photoprint.MaxScaleMultiplier", 10.0f));
        cropImageView.setImageToWrapCropBoundsAnimDuration(bundle.getInt("com.pririto.photoprint.ImageToCropBoundsAnimDuration", 500));

        // A missing key reads as 0. Any value other than 0, 1 or 2 leaves the overlay's current
        // freestyle mode as it is.
        switch (bundle.getInt("com.pririto.photoprint.FreeStyleCrop")) {
            case 2:
                overlayView.setFreestyleCropMode(2);
                break;
            case 1:
                overlayView.setFreestyleCropMode(1);
                break;
            case 0:
                overlayView.setFreestyleCropMode(0);
                break;
        }

        // overlay view
        overlayView.setDimmedColor(bundle.getInt("com.pririto.photoprint.DimmedLayerColor", getResources().getColor(R.color.custom_crop_color_default_dimmed)));
        overlayView.setCircleDimmedLayer(bundle.getBoolean("com.pririto.photoprint.CircleDimmedLayer", false));

        overlayView.setShowCropFrame(bundle.getBoolean("com.pririto.photoprint.ShowCropFrame", true));
        overlayView.setCropFrameColor(bundle.getInt("com.pririto.photoprint.CropFrameColor", getResources().getColor(R.color.custom_crop_color_default_crop_frame)));
        overlayView.setCropFrameStrokeWidth(bundle.getInt("com.pririto.photoprint.CropFrameStrokeWidth", getResources().getDimensionPixelSize(R.dimen.custom_crop_default_crop_frame_stoke_width)));

        overlayView.setShowCropGrid(bundle.getBoolean("com.pririto.photoprint.ShowCropGrid", true));
        overlayView.setCropGridRowCount(bundle.getInt("com.pririto.photoprint.CropGridRowCount", 2));
        overlayView.setCropGridColumnCount(bundle.getInt("com.pririto.photoprint.CropGridColumnCount", 2));
        overlayView.setCropGridColor(bundle.getInt("com.pririto.photoprint.CropGridColor", getResources().getColor(R.color.custom_crop_color_default_crop_grid)));
        overlayView.setCropGridStrokeWidth(bundle.getInt("com.pririto.photoprint.CropGridStrokeWidth", getResources().getDimensionPixelSize(R.dimen.custom_crop_default_crop_grid_stoke_width)));

        // Aspect ratio options
        if (needInitAspectRatio) {
            float aspectRatioX = bundle.getFloat("com.pririto.photoprint.InitAspectRatioX", 0);
            float aspectRatioY = bundle.getFloat("com.pririto.photoprint.InitAspectRatioY", 0);
            // The initial frame ratio is used only when both parts are positive, e.g. 4 and 3 give
            // 1.333.
            if (aspectRatioX > 0 && aspectRatioY > 0) {
                //初始裁剪框大小
                overlayView.setInitAspectRatio(aspectRatioX / aspectRatioY);
            }
        }

        float aspectRatioX = bundle.getFloat("com.pririto.photoprint.AspectRatioX", 0);
        float aspectRatioY = bundle.getFloat("com.pririto.photoprint.AspectRatioY", 0);
        int aspectRationSelectedByDefault = bundle.getInt("com.pririto.photoprint.AspectRatioSelectedByDefault", 0);
        ArrayList<AspectRatio> aspectRatioList = bundle.getParcelableArrayList("com.pririto.photoprint.AspectRatioOptions");

        // A fixed ratio (e.g. 3:4 gives 0.75) locks both the image target and the overlay frame
        // and hides the ratio tool. hasFixedAspectRatio is only ever set true, so it stays true
        // for the rest of the activity.
        if (aspectRatioX > 0 && aspectRatioY > 0) {
            hasFixedAspectRatio = true;
            if (aspectRatioButton != null) {
                aspectRatioButton.setVisibility(View.GONE);
            }

            cropImageView.setTargetAspectRatio(aspectRatioX / aspectRatioY);
            //设置固定比例
            overlayView.setFixedCropAspectRatio(aspectRatioX / aspectRatioY);
        } else if (aspectRatioList != null && aspectRationSelectedByDefault < aspectRatioList.size()) {
            cropImageView.setTargetAspectRatio(
                    aspectRatioList.get(aspectRationSelectedByDefault).getAspectRatioX() /
                            aspectRatioList.get(aspectRationSelectedByDefault).getAspectRatioY());
        } else {
            cropImageView.setTargetAspectRatio(0.0f);
        }

        // Result bitmap max size options
        int maxSizeX = bundle.getInt("com.pririto.photoprint.MaxSizeX", 0);
        int maxSizeY = bundle.getInt("com.pririto.photoprint.MaxSizeY", 0);

        // The result size is capped only when both limits are positive; one zero leaves the image
        // view's own limits in place.
        if (maxSizeX > 0 && maxSizeY > 0) {
            cropImageView.setMaxResultImageSizeX(maxSizeX);
            cropImageView.setMaxResultImageSizeY(maxSizeY);
        }

        // Crop mode is turned on here; the setWidgetState call that follows in each caller sets it
        // again from the selected tool.
        setCropMode(true);
    }

    /**
     * Shows an already decoded bitmap (a crop or a rotation) without reading a file. Unlike
     * loadImage, touches are unblocked at once. inputUri and outputUri stay the same, so a later
     * save still writes to the caller's output URI.
     */
    private void loadBitmap(@NonNull Bitmap bimap) {
        clickBlocker.setClickable(false);
        isIdle = false;

        // resetCropImageView() rebuilds the crop views. The image view and overlay must be fetched again, and
        // options, listener and widget state reapplied to the new instances.
        cropView.resetCropImageView();
        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();

        applyOptions(getIntent().getExtras(), false);

        cropImageView.setTransformImageListener(transformListener);

        // The widget state is reset before the bitmap is set, so the new views get crop mode and
        // the gesture mask of the ratio tool.
        selectAspectRatioState();

        cropImageView.setImageBitmap(bimap, inputUri, outputUri);
    }

    /**
     * Loads a file (a replacement pick or a saved crop) into freshly rebuilt crop views. Touches
     * stay blocked until onLoadComplete.
     */
    private void loadImage(@NonNull Uri newInputUri) {
        clickBlocker.setClickable(true);
        isIdle = true;

        inputUri = newInputUri;

        cropView.resetCropImageView();
        cropImageView = cropView.getCropImageView();
        overlayView = cropView.getOverlayView();

        // Passing true re-applies the initial frame ratio to the newly loaded file.
        applyOptions(getIntent().getExtras(), true);

        cropImageView.setTransformImageListener(transformListener);

        setImageUri(inputUri, outputUri);

        selectAspectRatioState();
    }

    /**
     * Undoes all rotation by turning back by the current angle: at 37.5° it posts −37.5°, then
     * pulls the image back over the crop bounds.
     */
    private void resetRotation() {
        cropImageView.postRotate(-cropImageView.getCurrentAngle());
        cropImageView.setImageToWrapCropBounds();
    }

    /**
     * 角度变化
     */
    private void rotateByAngle(float deltaAngle) {
        cropImageView.postRotate(deltaAngle);
        cropImageView.setImageToWrapCropBounds();
    }

    /**
     * Fits the crop frame to the newly rotated image first, then wraps the image to that frame.
     */
    private void rotateRight() {
        cropImageView.postRotate(90);
        cropImageView.fitCropFrameToImage();
        cropImageView.setImageToWrapCropBounds();
    }

    private static final int SCALE_ANGLE_MAX = 42;

    /**
     * A fixed aspect ratio forces scale and move on, whatever the mask says. Rotate and double tap
     * follow the mask alone: mask 9 (scale|move) gives scale and move only.
     */
    private void setAllowedGestures(int action) {
        cropImageView.setScaleEnabled(hasFixedAspectRatio || ((allowedGestures[action] & GESTURE_SCALE) != 0));
        cropImageView.setRotateEnabled((allowedGestures[action] & GESTURE_ROTATE) != 0);
        cropImageView.setMoveEnabled(hasFixedAspectRatio || ((allowedGestures[action] & GESTURE_MOVE) != 0));
        cropImageView.setDoubleTapEnabled((allowedGestures[action] & GESTURE_DOUBLE_TAP) != 0);
    }

    private void setAngleText(float currentAngle) {
        if (rotationText != null) {
            // One decimal and a degree sign, e.g. 90 shows as "90.0°".
            rotationText.setText(String.format(Locale.getDefault(), "%.1f°", currentAngle));
        }
    }

    /**
     * 投入使用该功能后，即修改了图片
     */
    private void markEdited() {
        // Acts only on the first edit, and only once the title bar exists. After that the Done
        // button stays enabled.
        if (!isEdited && nextButton != null) {
            isEdited = true;
            nextButton.setEnabled(true);
            nextButton.setTextColor(getResources().getColor(R.color.button_text_theme));
        }
    }

    /**
     * Starts the first load from the launch intent's extras.
     */
    private void processIntent(@NonNull Intent intent) {
        Bundle extras = intent.getExtras();

        loadInput(extras);

    }

    private void setImageUri(@NonNull Uri inputUri, @NonNull Uri outputUri) {
        // If setImageUri throws, the screen ends with that error as its result instead of
        // crashing.
        try {

            cropImageView.setImageUri(inputUri, outputUri);

        } catch (Exception e) {
            setResultError(e);
            finish();
        }
    }

    private void loadInput(Bundle extras) {
        if (extras == null) {
            showToast("数据错误!");
            finish();
        } else {
            // Both URIs are needed. The output URI is also where every later crop is written, for
            // intermediate reloads as well as the final result.
            inputUri = extras.getParcelable("com.pririto.photoprint.InputUri");
            outputUri = extras.getParcelable("com.pririto.photoprint.OutputUri");
            productType = extras.getString("com.pririto.photoprint.ProductType");

            if (inputUri != null && outputUri != null) {
                setImageUri(inputUri, outputUri);
            } else {
                //出错
                Throwable e = new NullPointerException("数据错误!");
                setResultError(e);
                finish();
            }
        }
    }

    /**
     * The ratio tool is the default selection after every load.
     */
    private void selectAspectRatioState() {
        setWidgetState(R.id.state_aspect_ratio);
    }

    @Override
    public void onMessageReceived(Message msg) {
    }

    private void setScaleText(float currentScale) {
        if (scaleText != null) {
            // The scale is shown as a whole percent, truncated: 1.25 shows "125%" and 0.999 shows
            // "99%".
            scaleText.setText(String.format(Locale.getDefault(), "%d%%",
                    (int) (currentScale * 100)));
        }
    }

    /**
     * @param widgetId State widget ID
     */
    private void setWidgetState(@IdRes int widgetId) {
        // Exactly one tool button is selected; an id outside these four leaves all four
        // unselected.
        changeButton.setSelected(widgetId == R.id.state_change);
        aspectRatioButton.setSelected(widgetId == R.id.state_aspect_ratio);
        rotateButton.setSelected(widgetId == R.id.state_rotate);
        deleteButton.setSelected(widgetId == R.id.state_delete);

        // Only the ratio tool puts the overlay into crop mode, unless a fixed ratio keeps it on.
        setCropMode(widgetId == R.id.state_aspect_ratio);

        //设置操作手势
        if (widgetId == R.id.state_change) {
            setAllowedGestures(0);
        } else if (widgetId == R.id.state_rotate) {
            setAllowedGestures(1);
        } else if (widgetId == R.id.state_aspect_ratio) {
            setAllowedGestures(2);
        } else if (widgetId == R.id.state_delete) {
            setAllowedGestures(3);
        } else {
            // An unknown id uses the mask of the change tool.
            setAllowedGestures(0);
        }
    }

    private void initLayout(@NonNull Intent intent) {
        Bundle extras = intent.getExtras();

        setupLayout(extras);
    }

    /**
     * Runs before applyOptions. A missing bundle finishes the activity, and onCreate checks
     * isFinishing so it does not go on with null views.
     */
    private void setupLayout(Bundle extras) {
        if (extras == null) {
            showToast("数据错误!");
            finish();
            return;
        }

        backgroundColor = extras.getInt("com.pririto.photoprint.UcropRootViewBackgroundColor",
                ContextCompat.getColor(this, R.color.custom_crop_color_crop_background));

        initCropView();

        changeButton = findViewById(R.id.state_change);
        changeButton.setOnClickListener(v -> onChangeClick(v));

        rotateButton = findViewById(R.id.state_rotate);
        rotateButton.setOnClickListener(v -> onRotateClick(v));

        aspectRatioButton = findViewById(R.id.state_aspect_ratio);
        aspectRatioButton.setOnClickListener(v -> onAspectRatioClick(v));

        deleteButton = findViewById(R.id.state_delete);
        deleteButton.setOnClickListener(v -> onDeleteClick(v));

        // On first creation deleteViewDisabled is still false here, so the button is shown;
        // applyOptions then sets its real visibility.
        if (deleteViewDisabled) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Changes the crop mode state of the overlay view.
     */
    private void setCropMode(boolean isCropMode) {
        // Called from applyOptions during a reset before the overlay is known, so a null overlay
        // is skipped.
        if (overlayView == null) return;

        overlayView.setMoveOutEnable(false);
        // A fixed ratio keeps crop mode on for every tool.
        overlayView.setCropMode(hasFixedAspectRatio || isCropMode);
        overlayView.invalidate();
    }

    private void showDeleteDialog() {
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onConfirm() {
                deleteImage();
            }
        };

        ConfirmDialog dlg = new ConfirmDialog(this, "确定删除此图片?", "取消", "删除",
                listener);
        dlg.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreState(savedInstanceState);

        setContentView(R.layout.activity_edit_image);
        initTitleBar();
        initTabLayout();
        initLatencyInfo();

        Intent intent = getIntent();
        initLayout(intent);  //初始化布局
        // Stops here if setupLayout closed the screen, because applyOptions would otherwise use
        // views that were never found.
        if (isFinishing()) return;
        applyOptions(intent.getExtras(), true);
        processIntent(intent);  //初始化裁剪,并加载

        selectAspectRatioState();

        // Added last, so the blocker sits above the crop views; it starts out clickable and
        // swallows touches until the first image has loaded.
        addClickBlocker();
    }

    /**
     * The blocker covers everything below the toolbar in the photobox RelativeLayout; while
     * clickable, it consumes the touches meant for the views under it.
     */
    private void addClickBlocker() {
        if (clickBlocker == null) {
            clickBlocker = new View(this);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            params.addRule(RelativeLayout.BELOW, R.id.toolbar);
            clickBlocker.setLayoutParams(params);
            clickBlocker.setClickable(true);
        }

        ((RelativeLayout) findViewById(R.id.ucrop_photobox)).addView(clickBlocker);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //执行图片选取结果
        if (requestCode == REQUEST_PICK_IMAGE
                && RESULT_OK == resultCode
                && data != null && data.getExtras() != null) {
            Asset image = data.getExtras().getParcelable("IMAGE_ASSET");
            if (image != null && !TextUtils.isEmpty(image.file())
                    && new File(image.file()).exists()) {
                changedFile = image.file();

                //更换为新图片
                markEdited();
                // The new file replaces inputUri, and all options are applied again to fresh
                // views.
                loadImage(Uri.fromFile(new File(image.file())));
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the edited flag survives recreation; restoreState reads it back in onCreate.
        outState.putBoolean(IS_EDITED_KEY, isEdited);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops running wrap or scale animations while the screen is hidden.
        if (cropImageView != null) {
            cropImageView.cancelAllAnimations();
        }
    }

    /**
     * Returns the saved crop to the caller: its URI, the target aspect ratio, the crop offsets,
     * the image size and any replacement file.
     */
    protected void setCropResult(Uri imageUri, float ratio,
                                 int offsetX, int offsetY, int imageWidth, int imageHeight) {

        Intent resultIntent = new Intent()
                .putExtra("com.pririto.photoprint.OutputUri", imageUri)
                .putExtra("com.pririto.photoprint.CropAspectRatio", ratio)
                .putExtra("com.pririto.photoprint.ImageWidth", imageWidth)
                .putExtra("com.pririto.photoprint.ImageHeight", imageHeight)
                .putExtra("com.pririto.photoprint.OffsetX", offsetX)
                .putExtra("com.pririto.photoprint.OffsetY", offsetY)
                .putExtra("com.pririto.photoprint.ChangedFile", changedFile);
        setResult(RESULT_OK, resultIntent);
    }

    protected void setResultError(Throwable throwable) {
        // The error goes back as a Serializable extra under result code 96.
        setResult(96, new Intent().putExtra("com.pririto.photoprint.Error", throwable));
    }

    /**
     * Receives the result of cropAndSave, which either finishes the screen or reloads the saved
     * crop for more editing.
     */
    private class CropResultCallback implements BitmapCropCallback {
        private final boolean finishOnSuccess;

        public CropResultCallback(boolean finish) {
            this.finishOnSuccess = finish;
        }

        /**
         * Keeps touches blocked through the reload; loadImage blocks them again, and
         * onLoadComplete releases them.
         */
        private void loadCroppedUri(Uri cacheUri) {

            clickBlocker.setClickable(false);
            isIdle = false;

            loadImage(cacheUri);
        }

        @Override
        public void onBitmapCropped(@NonNull Uri uri, final int imageWidth, final int imageHeight) {

            if (finishOnSuccess) {
                //裁剪成功
                setCropResult(uri,
                        cropImageView.getTargetAspectRatio(),
                        cropImageView.getCropOffsetX(),
                        cropImageView.getCropOffsetY(),
                        imageWidth,
                        imageHeight);
                finish();
            } else {
                //更新
                runOnUiThread(() -> loadCroppedUri(uri));
            }
        }

        @Override
        public void onCropFailure(@NonNull Throwable e) {
            // Both the finishing and the reload paths close the screen when a crop fails.
            setResultError(e);
            finish();
        }

    }


}
