/*
 * Implements a screen where a logged-in user gives an order a one-to-five star rating, writes a
 * comment of at least five characters, and attaches up to nine images from the picker or the
 * camera. On submit, a worker thread compresses each image into a temporary JPEG and then posts
 * everything as a multipart form to the "addcomment" endpoint through OkHttpUtil. Background
 * threads report progress, success, failure and cancellation only by posting message codes to
 * handler, and onMessageReceived turns those codes into dialog and toast changes. The volatile
 * cancelled flag is shared between threads: the progress dialog's cancel listener sets it, and the
 * compression worker checks it between steps. Temporary files are deleted on a separate thread
 * once the request finishes or is cancelled.
 */
package com.pririto.custom.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.adapter.ImagesAdapter;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.define.App;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.Asset;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.GridSpacingDecoration;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.picker.PickerSession;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.BitmapUtils;
import com.pririto.custom.util.FileUtil;
import com.pririto.custom.util.HashUtil;
import com.pririto.custom.util.StringUtils;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ScoreActivity extends BaseActivity {
    private static final String LOG_TAG = ScoreActivity.class.getSimpleName();
    private static final String START_DETAIL_EXTRA = "EXTRA_START_DETAIL";
    /**
     * The extra keys below serve both as intent extras and as saved-instance-state keys, because
     * onCreate hands restoreState whichever bundle applies.
     */
    private static final String ORDER_ID_EXTRA = "EXTRA_ORDER_ID";
    private static final String PRODUCT_ID_EXTRA = "EXTRA_PRODUCT_ID";
    private static final String PRODUCT_NAME_EXTRA = "EXTRA_PRODUCT_NAME";
    private static final String TAKE_FILE_EXTRA = "EXTRA_TAKE_FILE";
    /**
     * Message codes that onMessageReceived switches on; worker and network threads send them
     * through handler instead of touching views directly.
     */
    private static final int MSG_PROCESSING = 10;
    private static final int MSG_SUBMITTING = 11;
    private static final int MSG_ERROR = 12;
    private static final int MSG_SUCCESS = 13;
    private static final int MSG_CANCELLED = 14;

    /**
     * Number of columns in the attached-image grid.
     */
    private static final int SPAN_COUNT = 4;
    private static final String TEMP_IMAGE_PREFIX = "COMMENT_UPLOAD_IMAGE";
    /**
     * Upper bound in pixels for the decoded width and height; compressImage raises its sample size
     * until both sides fit.
     */
    private static final int MAX_IMAGE_SIZE = 1242;
    private static final int JPEG_QUALITY = 80;
    /**
     * The same cap is given to the image adapter and to the picker, so neither path can exceed
     * nine images.
     */
    private static final int MAX_IMAGE_COUNT = 9;
    /**
     * Request codes that onActivityResult matches to tell a picker result from a camera result.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_TAKE_PHOTO = 2;

    /**
     * Keys used only in the saved-instance-state bundle, not in launch intents.
     */
    private static final String STATE_START_STAR = "KEY_START";
    private static final String STATE_MARKET_SHOWED = "KEY_MARKET_SHOWED";
    private static final String STATE_SELECTED_IMAGES = "KEY_SELECTED_IMAGES";

    /**
     * Used when no saved score exists; setScore also maps any value outside 1–4 to this value.
     */
    private static final int DEFAULT_SCORE = 5;

    /**
     * Receives the MSG_ codes posted from background threads.
     */
    private final Handler handler = new ActivityHolder(this);
    /**
     * Fixed print size; pickImages uses it for the session size type and for each Asset's best
     * long and short side.
     */
    private final App.PrintSizeType printSizeType = App.PrintSizeType.THREE_INCH;
    /**
     * Filled from the text box only when the title-bar button is pressed.
     */
    private String commentText = "";
    private Dialog progressDialog = null;
    private int score = DEFAULT_SCORE;
    private String userId = "";
    private String userName = "";
    private String orderId = "";
    private String productName = "";
    private long productId;
    /**
     * Ensures the app-market prompt appears at most once per screen. It is saved in instance
     * state, so recreating the activity does not show the prompt again.
     */
    private boolean marketShowed = false;
    /**
     * Resolved lazily by getTempDir and then reused for every temporary file and for the prefix
     * check in deleteTempFiles.
     */
    private File cacheDir = null;
    /**
     * The UI thread writes this field from the dialog cancel listener, and the compression thread
     * reads it, so it is volatile.
     */
    private volatile boolean cancelled = false;

    private ImageView star1View;
    private ImageView star2View;
    private ImageView star3View;
    private ImageView star4View;
    private ImageView star5View;
    private TextView scoreText;
    private EditText contentEdit;
    private RecyclerView imageGrid;
    private GridLayoutManager gridLayoutManager;
    private ImagesAdapter<ImagesAdapter.ImageInfo> imagesAdapter;

    private ArrayList<ImagesAdapter.ImageInfo> selectedImages;
    /**
     * Absolute path the camera app is asked to write to. It is kept in saved state because the
     * activity can be recreated while the camera app is in front.
     */
    private String takeFilePath;

    /**
     * Hands the adapter the whole list and redraws every cell. This is used after the picker or
     * camera replaces or extends the list.
     */
    private void refreshImages() {
        imagesAdapter.setImages(selectedImages);
        imagesAdapter.notifyDataSetChanged();
    }

    public ScoreActivity() {
    }

    /**
     * Reads either the saved state or the launching intent's extras. A null bundle leaves the
     * field defaults untouched. Missing keys give null strings, a product id of 0, and a null
     * image list.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        orderId = savedInstanceState.getString(ORDER_ID_EXTRA);
        productName = savedInstanceState.getString(PRODUCT_NAME_EXTRA);
        productId = savedInstanceState.getLong(PRODUCT_ID_EXTRA);
        // Falls back to DEFAULT_SCORE when no saved score exists, for example on first launch from
        // an intent.
        score = savedInstanceState.getInt(STATE_START_STAR, DEFAULT_SCORE);
        marketShowed = savedInstanceState.getBoolean(STATE_MARKET_SHOWED);
        selectedImages = savedInstanceState.getParcelableArrayList(STATE_SELECTED_IMAGES);
        takeFilePath = savedInstanceState.getString(TAKE_FILE_EXTRA);
    }

    /**
     * Must run after setContentView, because setScore writes to these star and label views.
     */
    private void bindStarViews() {
        star1View = findViewById(R.id.star1);
        star2View = findViewById(R.id.star2);
        star3View = findViewById(R.id.star3);
        star4View = findViewById(R.id.star4);
        star5View = findViewById(R.id.star5);
        scoreText = findViewById(R.id.txt_score);
        star1View.setOnClickListener(starClickListener);
        star2View.setOnClickListener(starClickListener);
        star3View.setOnClickListener(starClickListener);
        star4View.setOnClickListener(starClickListener);
        star5View.setOnClickListener(starClickListener);
    }

    private void initTitleBar() {
        TextView lb = findViewById(R.id.btn_titlebar_back);
        lb.setOnClickListener(this::onTitleBackClick);
        TextView title = findViewById(R.id.tv_titlebar_title);
        title.setText("服务评分");
        TextView rb = findViewById(R.id.btn_titlebar_next);
        rb.setText("完成");
        rb.setVisibility(View.VISIBLE);
        rb.setOnClickListener(this::onTitleNextClick);
    }

    /**
     * Builds the title bar, star row, text box and image grid; called once from onCreate right
     * after the layout is set.
     */
    private void initViews() {
        initTitleBar();
        bindStarViews();

        ScrollView scrollView = findViewById(R.id.scroll_view_content);
        // Lets the scroll view take focus before its children, so the comment box does not grab
        // focus and open the keyboard when the screen opens.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        scrollView.setFocusable(true);
        scrollView.setFocusableInTouchMode(true);
        // Together with the focus settings above, touching the scroll area pulls focus away from
        // the text box.
        scrollView.setOnTouchListener(ScoreActivity::onScrollTouch);

        contentEdit = findViewById(R.id.content);
        gridLayoutManager = new GridLayoutManager(this, SPAN_COUNT);
        imageGrid = findViewById(R.id.grid_images);
        imageGrid.setHasFixedSize(true);
        imageGrid.addItemDecoration(new GridSpacingDecoration(SPAN_COUNT, 0, false));
        imageGrid.setLayoutManager(gridLayoutManager);
        // The adapter is capped at MAX_IMAGE_COUNT, the same limit the picker receives.
        imagesAdapter = new ImagesAdapter<>(1, MAX_IMAGE_COUNT, false);
        imagesAdapter.setActionListener(imageListener);

        BaseActivity.disableItemAnimation(imageGrid);
        imageGrid.setAdapter(imagesAdapter);
        // Attaches the adapter's own touch callback so that gestures on grid cells are handled by
        // the adapter.
        ItemTouchHelper itemHelper = new ItemTouchHelper(
                new ImagesAdapter.ItemTouchCallback(imagesAdapter));
        itemHelper.attachToRecyclerView(imageGrid);
    }

    private boolean isCancelled() {
        return cancelled;
    }

    /**
     * Runs on the worker thread started by submitComment. Each source image is re-encoded into a
     * new temp file; if that fails, the original path is kept so the image is still sent. For
     * example, with three images where the second fails, the list becomes [temp1, original2,
     * temp3]. After the loop, either the temp files are removed and MSG_CANCELLED is sent, or the
     * upload continues on this same thread.
     */
    private void compressImages(ArrayList<String> images,
            String userId, String userName, String orderId, String productName, String content, int start) {
        ArrayList<String> compressList = new ArrayList<>();
        if (images != null) {
            for (String filePath : images) {
                // Checked before each image, so a cancel stops the loop after the image currently
                // being compressed.
                if (isCancelled()) {
                    break;
                }
                File cacheFile = createTempImageFile();
                boolean success = compressImage(filePath, MAX_IMAGE_SIZE, cacheFile);
                if (success && cacheFile.exists()) {
                    compressList.add(cacheFile.getAbsolutePath());
                } else {
                    compressList.add(filePath);
                }
            }
        }
        if (isCancelled()) {
            // deleteTempFiles removes only paths under the temp directory, so original photos kept
            // as fallbacks are not deleted.
            deleteTempImages(compressList);
            handler.sendEmptyMessage(MSG_CANCELLED);
        } else {
            postComment(compressList, userId, userName, orderId, productName, content, start);
        }
    }

    /**
     * Only raises the flag. The worker sees it at its next isCancelled check inside compressImages
     * or compressImage.
     */
    private void onCommentCancelled(DialogInterface dialog) {
        cancelled = true;
        AppConstants.logVerbose(LOG_TAG, "cancel comment");
    }

    /**
     * Deletes a path only when it starts with the temp directory's absolute path. Entries that
     * point at the user's own photos are skipped. This runs off the UI thread through
     * deleteTempImages.
     */
    private void deleteTempFiles(ArrayList<String> images) {
        String cacheDir = getTempDir().getAbsolutePath();
        for (String filePath : images) {
            if (filePath.startsWith(cacheDir)) {
                AppConstants.logError(LOG_TAG, "delete comment temp image file:" + filePath);
                File file = new File(filePath);
                file.delete();
            }
        }
    }

    /**
     * Dismisses any current dialog first, so moving from the processing stage to the submitting
     * stage swaps the message instead of stacking dialogs.
     */
    private void showProgressDialog(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = createProgressDialog(this, message);
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * While a progress dialog is visible, the back button closes it rather than the screen.
     * dismiss() does not fire the cancel listener, so cancelled keeps its value.
     */
    private void onTitleBackClick(View v) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        } else {
            finish();
        }
    }

    private void onTitleNextClick(View v) {
        validateAndSubmit();
    }

    /**
     * Returns false so the touch is not consumed and the scroll view still scrolls.
     */
    private static boolean onScrollTouch(View v, MotionEvent event) {
        v.requestFocusFromTouch();
        return false;
    }

    private final View.OnClickListener starClickListener = this::onStarClick;

    /**
     * Maps the tapped star's id to a score of 1–5; any other view is ignored.
     */
    private void onStarClick(View v) {
        if (v == null) {
            return;
        }
        if (v.getId() == R.id.star1) {
            setScore(1);
        } else if (v.getId() == R.id.star2) {
            setScore(2);
        } else if (v.getId() == R.id.star3) {
            setScore(3);
        } else if (v.getId() == R.id.star4) {
            setScore(4);
        } else if (v.getId() == R.id.star5) {
            setScore(5);
        }
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {

    }

    private void openAppSettings(DialogInterface dialog, int which) {
        AppUtils.openAppSettings(this);
    }

    private static void proceedPermissionRequest(PermissionRequest request,
            DialogInterface dialog, int which) {
        request.proceed();
    }

    private static void cancelPermissionRequest(PermissionRequest request,
            DialogInterface dialog, int which) {
        request.cancel();
    }

    /**
     * onRemove changes selectedImages in place and notifies only the removed cell. Out-of-range
     * positions and a null list are ignored.
     */
    private final ImagesAdapter.ItemActionListener imageListener = new ImagesAdapter.ItemActionListener() {
        @Override
        public void onRemove(int position) {
            if (selectedImages == null) {
                return;
            }
            if (position >= 0 && position < selectedImages.size()) {
                selectedImages.remove(position);
                imagesAdapter.notifyItemRemoved(position);
            }
        }

        @Override
        public void onAdd(int position) {
            showImageSourceSheet();
        }

        @Override
        public void onItemClick(int position) {
            // Tapping an existing image reopens the picker with the current selection preselected.
            pickImages();
        }
    };

    /**
     * The cancel entry matches neither id, so it only closes the sheet. The sheet is closed after
     * either action as well.
     */
    private void onChooseSheetClick(BottomSheetDialog dialog, View v) {
        if (v.getId() == R.id.txt_choose) {
            pickImages();
        } else if (v.getId() == R.id.txt_take) {
            requestCameraPermission();
        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void validateAndSubmit() {
        commentText = contentEdit.getText().toString();

        if (TextUtils.isEmpty(commentText)) {
            showToast("评论不能为空");
            return;
        } else if (commentText.length() < 5) {
            showToast("评论不能少于5个字");
            return;
        }

        ArrayList<String> images = new ArrayList<>();
        if (selectedImages != null) {
            for (ImagesAdapter.ImageInfo imageInfo : selectedImages) {
                String fileUri = imageInfo.getPath();
                ImageDownloader.Scheme scheme = ImageDownloader.Scheme.FILE;
                images.add(scheme.crop(fileUri));
            }
        }
        submitComment(images, userId, userName, orderId, productName, commentText, score);
    }

    /**
     * Clears any earlier cancellation before the new run, shows the processing dialog, and moves
     * compression and upload off the UI thread.
     */
    private void submitComment(ArrayList<String> images,
            String userId, String userName, String orderId, String productName, String content, int start) {
        cancelled = false;
        handler.sendEmptyMessage(MSG_PROCESSING);
        new Thread(() -> compressImages(images, userId, userName, orderId, productName, content, start)).start();
    }

    /**
     * Runs on the compression worker. Images become parts named image1, image2 and so on in list
     * order, so two images give image1 and image2. The star score travels in the start parameter
     * as the "star" field.
     */
    private void postComment(ArrayList<String> images,
            String userId, String userName, String orderId, String productName, String content, int start) {
        handler.sendEmptyMessage(MSG_SUBMITTING);
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.setType(MultipartBody.FORM)
                .addFormDataPart("userid", userId)
                .addFormDataPart("username", userName)
                .addFormDataPart("orderid", orderId)
                .addFormDataPart("goodsname", productName)
                .addFormDataPart("content", content)
                .addFormDataPart("star", String.valueOf(start))
                .addFormDataPart("clienttype", "1")
                .addFormDataPart("clientversion", BApp.getAppVersionName())
                .addFormDataPart("productid", String.valueOf(productId));
        final ArrayList<String> finalImages = images;
        if (finalImages != null) {
            int index = 0;
            for (String item : finalImages) {
                index++;
                File imagePicked = new File(item);
                multipartBodyBuilder.addFormDataPart("image" + index,
                        imagePicked.getName(),
                        RequestBody.create(null, imagePicked));
            }
        }
        RequestBody mpbody = multipartBodyBuilder.build();

        Request request = new Request.Builder()
                .url(DataHelper.buildUrl("addcomment", null))
                .addHeader("Accept", "application/json, */*")
                .post(mpbody)
                .build();
        // The callbacks run on an OkHttp thread, so results go through handler. Temp files are
        // deleted only after the call ends, because the request body reads them while sending.
        OkHttpUtil.enqueue(request, new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                e.printStackTrace();
                handler.sendMessage(handler.obtainMessage(MSG_ERROR, "出错了!"));
                deleteTempImages(finalImages);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                ResponseBody body = response.body();
                if (body != null) {
                    String data = body.string();
                    handleCommentResult(data);
                }
                deleteTempImages(finalImages);
            }
        });
    }

    /**
     * A "result" of 0 means success; any other value reports a failure. Body text that is not
     * JSON, or lacks an integer "result", raises JSONException and is reported as an error.
     */
    private void handleCommentResult(String data) {
        try {
            AppConstants.logError(LOG_TAG, "comment:" + data);
            JSONObject result = new JSONObject(data);
            int resultCode = result.getInt("result");
            if (resultCode == 0) {
                handler.sendMessage(handler.obtainMessage(MSG_SUCCESS, "评价成功"));
            } else {
                handler.sendMessage(handler.obtainMessage(MSG_ERROR, "提交失败"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            handler.sendMessage(handler.obtainMessage(MSG_ERROR, "提交异常"));
        }
    }

    /**
     * Produces a JPEG no larger than maxSize on either side in outFile. It returns false on empty
     * input, a missing source, cancellation or a failed decode, and compressImages then falls back
     * to the original path.
     */
    private boolean compressImage(@NonNull String srcFile, int maxSize, @NonNull File outFile) {
        if (TextUtils.isEmpty(srcFile) || outFile == null) {
            return false;
        }
        if (isCancelled()) {
            return false;
        }
        final File file = new File(srcFile);
        if (!file.exists()) {
            return false;
        }
        try {
            boolean directCopy = false;
            // When fast compression is on and the image info allows it, the file is copied
            // unchanged. An exception here falls through to the decode and re-encode path.
            if (AppUtils.isFastCompressEnabled()) {
                BitmapUtils.ImageInfo imageInfo = BitmapUtils.getImageInfo(srcFile);
                if (imageInfo != null && imageInfo.directCopy) {
                    directCopy = true;
                }
            }
            if (directCopy) {
                FileUtil.copyFile(file, outFile);
                return outFile.exists();
            }
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        //只读边,不读内容
        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        // Raises the divisor one step at a time. A 4000x3000 photo with a limit of 1242 gives
        // 4000/3 = 1333, which is too big, then 4000/4 = 1000, which fits, so the sample size is
        // 4. The decoder rounds non-powers of two down.
        int inSampleSize = 1;
        while (options.outWidth / inSampleSize > maxSize || options.outHeight / inSampleSize > maxSize) {
            inSampleSize++;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        if (isCancelled()) {
            return false;
        }
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            return false;
        }
        // Cancellation is checked between each costly step, and the bitmap is recycled before
        // returning so its memory is freed promptly.
        if (isCancelled()) {
            bitmap.recycle();
            return false;
        }

        // 调整旋转问题
        Bitmap temp = BitmapUtils.fixOrientation(file.getAbsolutePath(), bitmap);
        // fixOrientation may return the same bitmap or a rotated copy. The old one is recycled
        // only when a new one replaced it.
        if (temp != null) {
            if (temp != bitmap) {
                bitmap.recycle();
            }
            bitmap = temp;
        }

        if (isCancelled()) {
            bitmap.recycle();
            return false;
        }

        BufferedOutputStream bos = null;
        boolean result;
        try {
            // Creates the temp directory if needed before writing.
            if (!outFile.getParentFile().exists()) {
                outFile.getParentFile().mkdirs();
            }
            bos = new BufferedOutputStream(new FileOutputStream(outFile));
            result = bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bos);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The finally block closes the stream and frees the bitmap on both the success and
            // failure paths.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        return result;
    }

    /**
     * Any value other than 1–4, including 0 or negatives, is stored as 5. Stars fill cumulatively,
     * so a score of 3 selects stars one to three and clears four and five.
     */
    private void setScore(int score) {
        this.score = score;
        switch (score) {
            case 1:
                scoreText.setText("非常差");
                break;
            case 2:
                scoreText.setText("较差");
                break;
            case 3:
                scoreText.setText("一般");
                break;
            case 4:
                scoreText.setText("较好");
                break;
            default:
                this.score = 5;
                scoreText.setText("非常好");
                break;
        }
        star1View.setSelected(this.score > 0);
        star2View.setSelected(this.score > 1);
        star3View.setSelected(this.score > 2);
        star4View.setSelected(this.score > 3);
        star5View.setSelected(this.score > 4);
    }

    /**
     * Called from onCreate; the saved flag keeps a rotation from showing the prompt a second time.
     */
    private void showMarketPromptOnce() {
        if (marketShowed) {
            return;
        }
        marketShowed = true;
        showMarketPrompt(this);
    }

    /**
     * Confirming opens the market page; the cancel action does nothing.
     */
    private void showMarketPrompt(Context context) {
        if (context == null) {
            return;
        }
        ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                BApp.openMarketPage(context);
            }

            @Override
            public void onCancel() {

            }
        };
        ConfirmDialog dialog = new ConfirmDialog(context,
                "去应用市场给我们好评\r\n小印会非常感谢你哒~(≧▽≦)/~",
                "呵呵不给",
                "给个好评",
                listener);
        dialog.setFooterText("鼓(gěi)励(gē)我(miàn)们(zī)");
        dialog.show();
    }

    /**
     * Replaces the shared BApp.app with a fresh App set to this screen's size, paper and material.
     * Each current image is turned into a selected Asset and placed in PickerSession, so the
     * picker opens with those images already checked.
     */
    private void pickImages() {
        BApp.app = new App();
        BApp.app.setSizeType(printSizeType.getID());
        BApp.app.setPaperType(App.PrintPaperType.Fuji.getID());
        BApp.app.setMaterialType(App.PrintMaterialType.Matt.getID());

        BApp.app.appImages.clear();
        if (selectedImages != null) {
            for (ImagesAdapter.ImageInfo imageInfo : selectedImages) {
                if (TextUtils.isEmpty(imageInfo.getPath())) {
                    continue;
                }
                String fileUri = imageInfo.getPath();
                ImageDownloader.Scheme scheme = ImageDownloader.Scheme.FILE;
                fileUri = scheme == ImageDownloader.Scheme.ofUri(fileUri) ?
                        scheme.crop(fileUri) : fileUri;
                Asset asset = new Asset(fileUri,
                        this.printSizeType.getBestLongSide(),
                        this.printSizeType.getBestShortSide());
                asset.isSeleted = true;
                asset.setAppuuid(BApp.app.getUuid());
                asset.setAssetuuid(HashUtil.digest(UUID.randomUUID().toString()));
                asset.setPrintLayout(2);
                BApp.app.appImages.add(asset);
            }
        }
        PickerSession.getInstance().setSelectedAssets(BApp.app.appImages);
        Intent intent = PickerActivity.buildPickerIntentSimple(this,
                0,
                MAX_IMAGE_COUNT,
                CustomSize.AlbumSize,
                true,
                null);
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * Runs on the handler's thread. Success closes the screen. An error leaves it open so the user
     * can retry. Cancellation only logs, because the dialog was already closed when it was
     * cancelled.
     */
    @Override
    public void onMessageReceived(Message message) {
        if (message == null) {
            return;
        }
        switch (message.what) {
            case MSG_PROCESSING:
                showProgressDialog("正在处理图片");
                break;
            case MSG_SUBMITTING:
                showProgressDialog("正在提交");
                break;
            case MSG_SUCCESS:
                dismissProgressDialog();
                showToast((String) message.obj);
                finish();
                break;
            case MSG_ERROR:
                dismissProgressDialog();
                showToast((String) message.obj);
                break;
            case MSG_CANCELLED:
                AppConstants.logError(LOG_TAG, "取消评论");
                break;
            default:
                break;
        }
    }

    /**
     * A picker result replaces the whole list with the returned paths, and any camera photo is
     * included because it was passed in as preselected. A null intent or list clears the
     * attachments. A camera result appends the photo only if the file now exists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //选择图片成功
        if (REQUEST_PICK_IMAGE == requestCode && Activity.RESULT_OK == resultCode) {
            if (data != null) {
                ArrayList<String> imageAssetList = data.getStringArrayListExtra("IMAGE_ASSET_LIST");

                if (imageAssetList == null) {
                    selectedImages = null;
                } else {
                    selectedImages = new ArrayList<>();
                    for (int i = 0; i < imageAssetList.size(); i++) {
                        selectedImages.add(new ImagesAdapter.ImageInfo(imageAssetList.get(i)));
                    }
                }
            } else {
                selectedImages = null;
            }
            refreshImages();
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_TAKE_PHOTO) {
            if (takeFilePath == null || !new File(takeFilePath).exists()) {
                return;
            }
            refreshTakePicture();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void refreshTakePicture() {
        MediaScannerConnection.scanFile(getApplicationContext(), new String[]{
                takeFilePath
        }, null, null);
        if (selectedImages == null) {
            selectedImages = new ArrayList<>();
        }
        String imageUri = ImageDownloader.Scheme.FILE.wrap(takeFilePath);
        selectedImages.add(new ImagesAdapter.ImageInfo(imageUri));
        refreshImages();
    }

    /**
     * Silently does nothing for a null context, an order id of zero or less, or an empty product
     * name. No product id is stored, so restoreState reads 0.
     */
    public static void startScoreActivity(Context context,
            boolean start,
            long orderId,
            String productName) {
        if (context == null || orderId <= 0 || TextUtils.isEmpty(productName)) {
            return;
        }
        Intent intent = new Intent(context, ScoreActivity.class);
        Bundle bundle = new Bundle(4);
        bundle.putString(ORDER_ID_EXTRA, String.valueOf(orderId));
        bundle.putString(PRODUCT_NAME_EXTRA, productName);
        bundle.putBoolean(START_DETAIL_EXTRA, start);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Builds the same bundle as startScoreActivity plus the product id. It returns null on the
     * same invalid inputs, so callers must check the result.
     */
    public static Intent createScoreIntent(Context context,
            boolean start,
            long orderId,
            String productName,
            long printProductId) {
        if (context == null || orderId <= 0 || TextUtils.isEmpty(productName)) {
            return null;
        }
        Intent intent = new Intent(context, ScoreActivity.class);
        Bundle bundle = new Bundle(4);
        bundle.putString(ORDER_ID_EXTRA, String.valueOf(orderId));
        bundle.putString(PRODUCT_NAME_EXTRA, productName);
        bundle.putBoolean(START_DETAIL_EXTRA, start);
        bundle.putLong(PRODUCT_ID_EXTRA, printProductId);
        intent.putExtras(bundle);
        return intent;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Prefers the app's external cache and falls back to internal cache when external storage is
     * unavailable; the result is remembered after the first call.
     */
    private File getTempDir() {
        if (cacheDir == null) {
            cacheDir = getExternalCacheDir();
        }
        if (cacheDir == null) {
            cacheDir = getCacheDir();
        }
        return cacheDir;
    }

    /**
     * Retries after one millisecond while a file with that name exists. Only files already on disk
     * are detected, and compressImage writes each file before compressImages requests the next
     * name.
     */
    private File createTempImageFile() {
        File dir = getTempDir();
        File file = new File(dir, TEMP_IMAGE_PREFIX + BApp.formatTimestamp());
        while (file.exists()) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            file = new File(dir, TEMP_IMAGE_PREFIX + BApp.formatTimestamp());
        }
        return file;
    }

    /**
     * Skips null or empty lists; otherwise the deletion runs on its own thread so file I/O stays
     * off the caller's thread.
     */
    private void deleteTempImages(ArrayList<String> images) {
        if (images == null || images.isEmpty()) {
            return;
        }
        new Thread(() -> deleteTempFiles(images)).start();
    }

    /**
     * The sheet offers choose, take and cancel. The content is measured with unspecified size so
     * the peek height equals the sheet's natural height, which opens it fully.
     */
    private void showImageSourceSheet() {
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        View view = View.inflate(this, R.layout.grade_take_choose, null);
        final View.OnClickListener listener = (v -> {
            onChooseSheetClick(bottomSheetDialog, v);
        });
        view.findViewById(R.id.txt_choose).setOnClickListener(listener);
        view.findViewById(R.id.txt_take).setOnClickListener(listener);
        view.findViewById(R.id.txt_cancel).setOnClickListener(listener);
        bottomSheetDialog.setContentView(view);
        View parent = (View) view.getParent();
        BottomSheetBehavior behavior = BottomSheetBehavior.from(parent);
        view.measure(0, 0);
        behavior.setPeekHeight(view.getMeasuredHeight());
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) parent.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        parent.setLayoutParams(params);
        bottomSheetDialog.show();
    }

    /**
     * Touching outside the dialog does not close it, but a back-key cancel invokes
     * onCommentCancelled and stops the compression worker.
     */
    private Dialog createProgressDialog(Activity activity, String message) {
        Dialog progressDialog = BApp.createLoadingDialog(activity, message);
        if (progressDialog != null) {
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener((dialog) -> {
                onCommentCancelled(dialog);
            });
        }
        return progressDialog;
    }

    /**
     * Asks for camera and storage access together. Once granted, takePicture runs. On denial, the
     * request is handed to CameraStoragePermissions, which drives the annotated rationale, denied
     * and never-ask-again handlers.
     */
    private void requestCameraPermission() {
        String[] permissions = new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        String rationale = "需要申请读取相册、摄像头拍摄权限以便您能够选择照片、拍摄照片上传发表评论。";
        requestPermissionsFor(permissions, rationale, new PermissionCallback() {
            @Override
            public void onGranted() {
                takePicture();
            }

            @Override
            public void onDenied() {
                CameraStoragePermissions.requestPermissions(ScoreActivity.this);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    @OnShowRationale({Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void showCameraRationale(final PermissionRequest request) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage("拍照功能需要相机权限，是否允许使用相机？")
                .setPositiveButton("开始授权", (dialog, which) -> {
                    proceedPermissionRequest(request, dialog, which);
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    cancelPermissionRequest(request, dialog, which);
                })
                .show();
    }

    @OnPermissionDenied({Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void onCameraPermissionDenied() {
        AppLogger.logWarn(LOG_TAG, "OnPermissionDenied");
        showToastLong("获取相机权限、读写存储卡权限被拒绝，无法拍照!");
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void onCameraPermissionNeverAskAgain() {
        AppLogger.logWarn(LOG_TAG, "OnNeverAskAgain");
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage("在设置-应用-口袋冲印-权限中开启相机权限、读写存储卡权限，以正常使用拍照功能,是否现在去设置？")
                .setPositiveButton("去设置", (dialog1, which) -> {
                    openAppSettings(dialog1, which);
                })
                .setNegativeButton("取消", (dialog1, which) -> {
                    ignoreDialogClick(dialog1, which);
                })
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 跳转到相机拍摄
     */
    @NeedsPermission({Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void takePicture() {
        // An output file is prepared only when a camera app resolves. DCIM is used when storage is
        // mounted and the folder exists, otherwise Pictures. The path is recorded before launch so
        // onActivityResult can check the file. Any exception is logged.
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        openCameraIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            File out = null;
            if (openCameraIntent.resolveActivity(getPackageManager()) != null) {
                File dir = null;
                if (isExternalStorageMounted()) {
                    dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                }
                if (dir == null || !dir.exists()) {
                    dir = Environment.getExternalStoragePublicDirectory
                            (Environment.DIRECTORY_PICTURES);
                }
                out = createImageFile(dir, "IMG_", ".jpg");
                if (out != null) {
                    // The file is exposed to the camera app through a content URI from
                    // FileUtil.getUriForFile.
                    openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.getUriForFile(this, out));
                }
            }
            if (out != null) {
                takeFilePath = out.getAbsolutePath();
            }
            startActivityForResult(openCameraIntent, REQUEST_TAKE_PHOTO);
        } catch (Exception e) {
            AppLogger.logErrorWithTrace(LOG_TAG, "TakePicture异常", e);
        }
    }

    /**
     * Names have one-second resolution in the form prefix + yyyyMMdd_HHmmss + suffix, for example
     * IMG_yyyyMMdd_HHmmss.jpg. The directory is created if it is missing.
     */
    public static File createImageFile(File dir, String prefix, String suffix) {
        if (!dir.exists() || !dir.isDirectory()) {
            dir.mkdirs();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyyMMdd_HHmmss", Locale.getDefault());
        String date = dateFormat.format(new Date(System
                .currentTimeMillis()));
        String fileName = prefix + date + suffix;
        return new File(dir, fileName);
    }

    /**
     * Closes immediately when no account with a user id is available. Otherwise the bundle must be
     * restored before the views are built, and setScore runs only after initViews has bound the
     * stars.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 登录状态检测
        Account userObject = AccountManager.getInstance().getUserObject();
        if (userObject == null || TextUtils.isEmpty(userObject.getUserId())) {
            finish();
            return;
        }
        userId = userObject.getUserId();
        // The name is stored in encoded form and sent as-is in the "username" form field.
        userName = StringUtils.encode(userObject.getName());

        // Saved state wins after recreation; on a first launch the intent extras supply the order
        // id, product name and product id.
        restoreState(savedInstanceState == null ? getIntent().getExtras() : savedInstanceState);

        setContentView(R.layout.activity_score);
        this.initViews();
        setScore(score);
        showMarketPromptOnce();
        refreshImages();
        // Clears any selection a previous picker run left in the shared session.
        PickerSession.getInstance().reset();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * An empty image list is not saved, so restoreState reads it back as null, which this screen
     * treats the same as empty.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(ORDER_ID_EXTRA, orderId);
        outState.putString(PRODUCT_NAME_EXTRA, productName);
        outState.putLong(PRODUCT_ID_EXTRA, productId);
        outState.putInt(STATE_START_STAR, score);
        outState.putBoolean(STATE_MARKET_SHOWED, this.marketShowed);
        if (selectedImages != null && selectedImages.size() > 0) {
            outState.putParcelableArrayList(STATE_SELECTED_IMAGES, selectedImages);
        }
        outState.putString(TAKE_FILE_EXTRA, takeFilePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Forwards the result to CameraStoragePermissions so the annotated granted, denied and
     * never-ask-again handlers run.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CameraStoragePermissions.onRequestPermissionsResult(this,
                requestCode,
                grantResults);
    }
}
