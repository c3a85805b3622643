/*
 * Forms the shared base of the photo-preview screens: a subclass fills assets and calls
 * showPhotos, which sets the layout, the two-column grid, the count and the order button. That
 * button runs submitOrder, which builds an App and a request from the assets, lets the subclass
 * add its product fields through describeWork, and posts makework. Each outcome is sent as a
 * message through the ActivityHolder to onMessageReceived, which clears the submitting state and
 * either starts the upload and finishes or shows a toast. updateCount and submitOrder use views
 * that showPhotos looks up, so they work only after it has returned true.
 */
package com.pririto.custom.edit;

import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pririto.custom.account.Account;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.define.App;
import com.pririto.custom.define.Asset;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.TaskDatabase;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.picker.PickerSession;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.upload.UploadingActivity;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The preview of the picked photos of a print product (prints, polaroids): the photos in a grid
 * with their count, and "下单", which creates the work on the server and hands the photos to the
 * upload under its number.
 */
public abstract class PreviewWorkActivity extends BaseActivity {
    /**
     * These are the codes of the messages sent from the network callback to onMessageReceived.
     */
    private static final int MSG_ORDER_CREATED = 1;
    private static final int MSG_ORDER_FAILED = 2;

    /**
     * Subclasses add to and remove from this list. Its order becomes the order of the app's
     * images.
     */
    protected final ArrayList<Asset> assets = new ArrayList<>();
    private TextView countView;
    private View loadingView;
    /**
     * This is true from the send until a message is handled, so a second tap does not submit
     * again.
     */
    private boolean submitting;
    private final ActivityHolder holder = new ActivityHolder(this);

    /**
     * Shows LAYOUT with ADAPTER's photos and their count, or, with no photo picked, says so and
     * ends; false then.
     */
    protected boolean showPhotos(int layout, RecyclerView.Adapter<?> adapter) {
        // With no photo the layout is never set, and countView stays null.
        if (assets.isEmpty()) {
            showToast("请选择照片");
            finish();
            return false;
        }
        setContentView(layout);
        countView = findViewById(R.id.txt_photo_count);
        loadingView = findViewById(R.id.loading_layout);
        findViewById(R.id.btn_order).setOnClickListener(v -> submitOrder());
        RecyclerView list = findViewById(R.id.print_list);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        list.setAdapter(adapter);
        updateCount();
        return true;
    }

    protected void updateCount() {
        // For example, three assets give "共3张".
        countView.setText("共" + assets.size() + "张");
    }

    /** Sets the product of the work on APP and adds its fields to the request REQ. */
    protected abstract void describeWork(App app, Map<String, Object> req);

    /**
     * Asks the server for a work for the photos; its number becomes the app id under which the
     * upload (and then the cart entry) runs.
     */
    private void submitOrder() {
        if (submitting || isDoubleClick()) {
            return;
        }
        String userId = Account.getUserId();
        // Without a user id the login is opened and nothing is sent.
        if (TextUtils.isEmpty(userId)) {
            goLogin();
            return;
        }
        App app = new App();
        app.setUserid(userId);
        app.setUploadMode("upload.mode.normal");
        app.setPhotocount(String.valueOf(assets.size()));
        app.setStatus(App.STATUS_WAITING);
        // Each asset is tagged with the app's uuid and added to the app in list order.
        for (Asset a : assets) {
            a.setAppuuid(app.getUuid());
            app.appImages.add(a);
        }
        Map<String, Object> req = DataHelper.createParams(userId);
        // describeWork runs before prodtype is read, because the subclass sets the product type on
        // app there.
        describeWork(app, req);
        req.put("prodtype", app.getProductType());
        req.put("photocount", assets.size());
        req.put("random", DataHelper.encode(app.getUuid()));
        BApp.app = app;

        submitting = true;
        loadingView.setVisibility(View.VISIBLE);
        // A Retrofit service is built for each submission, with Gson conversion and the client
        // from OkHttpUtil.
        ApiService api = new Retrofit.Builder()
                .baseUrl("https://api.printshop.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build()
                .create(ApiService.class);
        api.makework(req).enqueue(new Callback<ResultData<WorksItem>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<WorksItem>> call, @NonNull Response<ResultData<WorksItem>> response) {
                // Retrofit gives a null body for an unsuccessful HTTP response. A missing body, an
                // unsuccessful result, missing data or an empty work number all count as failure,
                // and the server's description is passed on when there is a body.
                ResultData<WorksItem> result = response.body();
                if (result == null || !result.isSuccess() || result.data == null
                        || TextUtils.isEmpty(result.data.getWorkno())) {
                    holder.sendMessage(holder.obtainMessage(MSG_ORDER_FAILED,
                            result == null ? null : result.getResultDesc()));
                    return;
                }
                // The work number becomes the app id and the status becomes created. The app
                // counts as stored only when insertApp returns more than 0.
                app.setAppid(result.data.getWorkno());
                app.setStatus(App.STATUS_CREATED);
                if (TaskDatabase.getInstance(PreviewWorkActivity.this).insertApp(app) > 0) {
                    holder.sendMessage(holder.obtainMessage(MSG_ORDER_CREATED, app));
                } else {
                    holder.sendMessage(holder.obtainMessage(MSG_ORDER_FAILED, "存储失败!"));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<WorksItem>> call, @NonNull Throwable t) {
                t.printStackTrace();
                // No text is attached, so the generic toast is shown.
                holder.sendEmptyMessage(MSG_ORDER_FAILED);
            }
        });
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Messages that arrive while finishing are dropped.
        if (msg == null || isFinishing()) {
            return;
        }
        submitting = false;
        loadingView.setVisibility(View.GONE);
        if (MSG_ORDER_CREATED == msg.what) {
            App app = (App) msg.obj;
            // The picker session is cleared only once the work is stored. The upload is then
            // started with the product type, app id and cart id.
            PickerSession.getInstance().reset();
            UploadingActivity.start(this, app.getProductType(), app.getAppid(), app.getCartId(), false, true, false);
            setResult(RESULT_OK);
            finish();
        } else if (MSG_ORDER_FAILED == msg.what) {
            // Text attached to the message is shown; otherwise the generic failure text is shown.
            showToast(msg.obj instanceof String ? (String) msg.obj : "提交失败!");
        }
    }
}
