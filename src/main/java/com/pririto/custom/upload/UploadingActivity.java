/*
 * Shows the progress of one upload task, matched by cart id when one is given and otherwise by app
 * id. onCreate reads the intent and binds UploadService. On connect, the screen registers its
 * listener, may ask the service to queue the upload, then loadTask reads the photo count and
 * current state. Listener events are posted to the UI thread to move the counter and status text.
 * onFinished settles the end once; onDestroy removes the listener and unbinds.
 */
package com.pririto.custom.upload;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.cart.CartActivity;
import com.pririto.custom.define.App;
import com.pririto.custom.define.Asset;
import com.pririto.custom.view.CustomProgressView;
import com.pririto.photoprint.R;

import java.util.ArrayList;

/**
 * The upload progress screen of one work (or one cart). It follows the UploadService task: how
 * many photos are up, the task's state, and at the end opens the finished work when asked.
 * Closing the screen does not stop the upload.
 */
public class UploadingActivity extends BaseActivity implements View.OnClickListener {
    private static final String EXTRA_PRODUCT_TYPE = "EXTRA_PRODUCT_TYPE";
    private static final String EXTRA_APP_ID = "EXTRA_APP_ID";
    private static final String EXTRA_CART_ID = "EXTRA_CART_ID";
    private static final String EXTRA_SHOW_WORKS = "EXTRA_SHOW_WORKS";
    private static final String EXTRA_REQUEST_UPLOAD = "EXTRA_REQUEST_UPLOAD";
    private static final String EXTRA_CART_UPLOAD = "EXTRA_CART_UPLOAD";
    private static final String EXTRA_SOURCE = "EXTRA_SOURCE";
    private static final String EXTRA_QUALITY = "EXTRA_QUALITY";

    /** The task's end states as UploadService reports them. */
    private static final String STATE_SUCCESS = "3009";
    private static final String STATE_FAILED = "3008";

    private String productType;
    private String appId;
    /**
     * A cartId above 0 means the screen follows a cart; 0, the default when the extra is missing,
     * means it follows appId.
     */
    private long cartId;
    private boolean showWorks;
    private boolean requestUpload;
    private boolean cartUpload;

    private TextView statusView;
    private TextView countView;
    private CustomProgressView progressView;
    private TextView worksButton;

    private UploadService uploadService;
    /**
     * total is the task's photo count from loadTask and is 0 until then; done counts uploads
     * reported here; finished is set once by onFinished.
     */
    private int total;
    private int done;
    private boolean finished;

    /**
     * Every callback first drops other tasks' events through isMine, then posts its view work with
     * runOnUiThread, because views may only be touched on the UI thread.
     */
    private final UploadService.TaskListener taskListener = new UploadService.TaskListener() {
        @Override
        public void onUploadState(App app, String toUploadState, String errMessage) {
            if (isMine(app)) {
                runOnUiThread(() -> showState(toUploadState, errMessage));
            }
        }

        @Override
        public void onStatusChanged(App app, int exception, String errorMessage) {
            if (isMine(app)) {
                runOnUiThread(() -> showState(app.getStatus(), errorMessage));
            }
        }

        @Override
        public void onTaskDeleted(App app, String command) {
            if (isMine(app)) {
                // A deleted task ends the screen's tracking; command decides the outcome,
                // STATE_SUCCESS meaning done and anything else failure.
                runOnUiThread(() -> onFinished(command));
            }
        }

        @Override
        public void onTaskCancelled(App app, String command) {
            if (isMine(app)) {
                runOnUiThread(() -> {
                    showState(command, null);
                    finish();
                });
            }
        }

        @Override
        public void onAssetUploaded(App app, Asset image) {
            if (isMine(app)) {
                runOnUiThread(() -> {
                    // With a known total the count stops there: with total 5 and done 5, another
                    // report leaves 5. While total is still 0, done just counts up.
                    done = total > 0 ? Math.min(done + 1, total) : done + 1;
                    showCount();
                });
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // With a binder of another type no service object is available, so loadTask never runs
            // and the waiting text stays.
            if (!(service instanceof UploadService.LocalBinder)) {
                return;
            }
            uploadService = ((UploadService.LocalBinder) service).getService();
            // Registering before the request below lets events from the newly queued task reach
            // this screen.
            uploadService.addTaskListener(taskListener);
            if (requestUpload) {
                // A cart upload is queued by cartId, otherwise by appId. If the service returns
                // false, only a toast is shown before loadTask reads the task.
                boolean queued = cartUpload ? uploadService.requestCartUpload(cartId)
                        : uploadService.requestUploadByAppId(appId);
                if (!queued) {
                    showToast(getString(R.string.uploading_not_found));
                }
            }
            loadTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            uploadService = null;
        }
    };

    /** The intent for this screen, e.g. for the upload notification (source 1). */
    public static Intent createIntent(Context context, String productType, String appId, long cartId, int source) {
        // Returns null without a context, or when there is nothing to follow: an empty appId
        // together with a cartId of 0 or less.
        if (context == null || (TextUtils.isEmpty(appId) && cartId <= 0)) {
            return null;
        }
        Intent intent = new Intent(context, UploadingActivity.class);
        intent.putExtra(EXTRA_PRODUCT_TYPE, productType);
        intent.putExtra(EXTRA_APP_ID, appId);
        intent.putExtra(EXTRA_CART_ID, cartId);
        intent.putExtra(EXTRA_SOURCE, source);
        // Starting an activity from a non-activity context, such as a service, needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * @param showWorks     open the finished work when the upload succeeds
     * @param requestUpload ask the service to (re)queue the upload
     * @param cartUpload    the queued upload is the cart's rather than the work's
     */
    public static void start(Context context, String productType, String appId, long cartId,
                             boolean showWorks, boolean requestUpload, boolean cartUpload) {
        Intent intent = createIntent(context, productType, appId, cartId, 0);
        if (intent == null) {
            return;
        }
        intent.putExtra(EXTRA_SHOW_WORKS, showWorks);
        intent.putExtra(EXTRA_REQUEST_UPLOAD, requestUpload);
        intent.putExtra(EXTRA_CART_UPLOAD, cartUpload);
        context.startActivity(intent);
    }

    /** For albums just queued by the picker, with the picker's quality level. */
    public static void start(Context context, String productType, String appId, long cartId,
                             boolean showWorks, int qualityLevel) {
        Intent intent = createIntent(context, productType, appId, cartId, 0);
        if (intent == null) {
            return;
        }
        intent.putExtra(EXTRA_SHOW_WORKS, showWorks);
        intent.putExtra(EXTRA_QUALITY, qualityLevel);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uploading);
        Intent intent = getIntent();
        productType = intent.getStringExtra(EXTRA_PRODUCT_TYPE);
        appId = intent.getStringExtra(EXTRA_APP_ID);
        cartId = intent.getLongExtra(EXTRA_CART_ID, 0L);
        showWorks = intent.getBooleanExtra(EXTRA_SHOW_WORKS, false);
        // A recreated screen must not queue the upload a second time.
        requestUpload = savedInstanceState == null && intent.getBooleanExtra(EXTRA_REQUEST_UPLOAD, false);
        cartUpload = intent.getBooleanExtra(EXTRA_CART_UPLOAD, false);

        ((TextView) findViewById(R.id.tv_titlebar_title)).setText(R.string.uploading);
        findViewById(R.id.btn_titlebar_back).setOnClickListener(this);
        statusView = findViewById(R.id.uploading_status);
        countView = findViewById(R.id.uploading_count);
        progressView = findViewById(R.id.uploading_progress);
        worksButton = findViewById(R.id.uploading_works);
        worksButton.setOnClickListener(this);
        findViewById(R.id.uploading_background).setOnClickListener(this);

        // Before the service connects, the screen shows the waiting text and an empty count: total
        // 0 gives a progress max of 1 and no count text.
        statusView.setText(R.string.uploading_waiting);
        showCount();
        // Bound last, after every view is found, because the connection callbacks write to these
        // views.
        bindUploadService(connection);
    }

    @Override
    protected void onDestroy() {
        // Removed while the reference is still held, so the service stops calling into this
        // destroyed screen; unbinding follows.
        if (uploadService != null) {
            uploadService.removeTaskListener(taskListener);
            uploadService = null;
        }
        unbindUploadService(connection);
        super.onDestroy();
    }

    @Override
    public void onMessageReceived(Message msg) {
        // This screen posts no messages; the task listener runs its updates on the UI thread.
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.uploading_works) {
            openWorks();
        } else {
            // Back and "upload in background" just leave; the service keeps uploading.
            finish();
        }
    }

    /**
     * A positive cartId matches on the cart alone, so with cartId 7 any task of cart 7 counts.
     * Otherwise appId must equal the task's app id, and a null appId matches nothing.
     */
    private boolean isMine(App app) {
        if (app == null) {
            return false;
        }
        if (cartId > 0) {
            return app.getCartId() == cartId;
        }
        return appId != null && appId.equals(app.getAppid());
    }

    private void loadTask() {
        if (uploadService == null) {
            return;
        }
        // The app id is passed only when no cart is followed, the same choice isMine makes.
        App app = uploadService.getApp(null, cartId > 0 ? null : appId, cartId);
        if (app == null) {
            statusView.setText(R.string.uploading_not_found);
            return;
        }
        if (TextUtils.isEmpty(productType)) {
            productType = app.getProductType();
        }
        ArrayList<Asset> assets = uploadService.getAppAssets(app.getUuid(), cartId);
        total = assets == null ? 0 : assets.size();
        showCount();
        showState(app.getStatus(), null);
        // A task that had already succeeded before this screen connected goes straight to the
        // success end.
        if (STATE_SUCCESS.equals(app.getStatus())) {
            onFinished(STATE_SUCCESS);
        }
    }

    private void showState(String status, String errorMessage) {
        // Once finished, later state events cannot overwrite the final text; a null statusView
        // means the views are not set yet.
        if (finished || statusView == null) {
            return;
        }
        // An error message takes priority over the status text; if both are empty, the old text
        // stays.
        String text = TextUtils.isEmpty(errorMessage) ? App.getStatusStr(status) : errorMessage;
        if (!TextUtils.isEmpty(text)) {
            statusView.setText(text);
        }
    }

    private void showCount() {
        // The max is kept at least 1, so with total 0 the bar gets max 1 and progress 0 rather
        // than a max of 0.
        progressView.setMax(Math.max(total, 1));
        progressView.setProgress(done);
        countView.setText(total > 0 ? getString(R.string.uploading_count, done, total) : "");
    }

    private void onFinished(String command) {
        // Guarded so that a deleted-task event and a success found by loadTask cannot both run the
        // end steps.
        if (finished) {
            return;
        }
        finished = true;
        boolean success = STATE_SUCCESS.equals(command);
        if (success) {
            // On success the count is filled up, so 3 of 5 becomes 5 of 5 even if some upload
            // reports were missed.
            done = total;
            showCount();
        }
        statusView.setText(success ? R.string.uploading_done : R.string.uploading_failed);
        worksButton.setVisibility(success ? View.VISIBLE : View.GONE);
        // With showWorks set, success opens the work and closes this screen; otherwise the works
        // button stays for the user.
        if (success && showWorks) {
            openWorks();
            finish();
        } else if (!success && !STATE_FAILED.equals(command)) {
            statusView.setText(App.getStatusStr(command));
        }
    }

    private void openWorks() {
        // A cart without an app id opens the cart screen, passing cartId under this screen's extra
        // key. An app id opens the work page. With neither, nothing opens.
        if (cartId > 0 && TextUtils.isEmpty(appId)) {
            Intent intent = new Intent(this, CartActivity.class);
            intent.putExtra(EXTRA_CART_ID, cartId);
            startActivity(intent);
        } else if (!TextUtils.isEmpty(appId)) {
            startActivity(WebViewWorksActivity.createIntent(this, appId, productType, 0));
        }
    }
}
