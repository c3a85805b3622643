package com.pririto.custom.lomo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import com.pririto.custom.edit.BitmapCache;
import com.pririto.custom.edit.TemplateManager;
import com.pririto.custom.edit.model.ImageMetaUtils;
import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.edit.model.PaperModelFactory;
import com.pririto.custom.edit.model.PaperRenderer;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.custom.edit.model.TemplateModel;
import com.pririto.custom.picker.PickerSession;
import com.pririto.custom.server.ApiService2;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.upload.UploadingActivity;
import com.pririto.photoprint.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The polaroid (pailide) preview: each picked photo drawn in the chosen template, as it will be
 * printed. "下单" creates the work with the template and hands the photos to the upload.
 */
public class PreviewLomoActivity extends BaseActivity {
    private static final String EXTRA_TEMPLATE_ID = "EXTRA_TEMPLATE_ID";
    private static final int MSG_ORDER_CREATED = 1;
    private static final int MSG_ORDER_FAILED = 2;

    private String templateId;
    private TemplateItem template;
    private BitmapCache templateBitmaps;
    private final ArrayList<Asset> assets = new ArrayList<>();
    private final LomoAdapter adapter = new LomoAdapter();
    private TextView countView;
    private View loadingView;
    private boolean submitting;
    private final ActivityHolder holder = new ActivityHolder(this);

    public static void start(Activity activity, String templateId) {
        if (activity == null || TextUtils.isEmpty(templateId)) {
            return;
        }
        Intent intent = new Intent(activity, PreviewLomoActivity.class);
        intent.putExtra(EXTRA_TEMPLATE_ID, templateId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        templateId = extras == null ? null : extras.getString(EXTRA_TEMPLATE_ID);
        template = TemplateManager.getInstance().findTemplate(templateId);
        if (template == null || template.getPages().isEmpty()) {
            showToast("模板数据异常!");
            finish();
            return;
        }
        if (BApp.app != null && !BApp.app.appImages.isEmpty()) {
            assets.addAll(BApp.app.appImages);
        } else {
            assets.addAll(PickerSession.getInstance().selectedAssets);
        }
        if (assets.isEmpty()) {
            showToast("请选择照片");
            finish();
            return;
        }
        templateBitmaps = new BitmapCache(template);

        setContentView(R.layout.activity_preview_lomo);
        countView = findViewById(R.id.txt_photo_count);
        loadingView = findViewById(R.id.loading_layout);
        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_order).setOnClickListener(v -> submitOrder());
        RecyclerView list = findViewById(R.id.print_list);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        list.setAdapter(adapter);
        countView.setText("共" + assets.size() + "张");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString(EXTRA_TEMPLATE_ID, templateId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (templateBitmaps != null) {
            for (Bitmap b : templateBitmaps.getBitmaps().values()) {
                if (!b.isRecycled()) b.recycle();
            }
            templateBitmaps.getBitmaps().clear();
        }
        super.onDestroy();
    }

    /** The page of the template filled with one photo. */
    private PaperModel pageFor(Asset asset) {
        TemplateModel.Page page = template.getPages().get(0);
        PaperModel paper = PaperModelFactory.create(page);
        ImageMetaUtils.applyAssets(paper, Collections.singletonList(asset), null);
        paper.setDrawFlag(0);
        return paper;
    }

    private void submitOrder() {
        if (submitting || isDoubleClick()) {
            return;
        }
        String userId = Account.getUserId();
        if (TextUtils.isEmpty(userId)) {
            goLogin();
            return;
        }
        App app = new App();
        app.setProductType("pailide");
        app.setUserid(userId);
        app.setTemplateno(templateId);
        app.setSizeType(template.getSizeType().getID());
        app.setUploadMode("upload.mode.normal");
        app.setPhotocount(String.valueOf(assets.size()));
        app.setStatus(App.STATUS_WAITING);
        for (Asset a : assets) {
            a.setAppuuid(app.getUuid());
            app.appImages.add(a);
        }
        BApp.app = app;

        Map<String, Object> req = DataHelper.createParams(userId);
        req.put("prodtype", "pailide");
        req.put("templateno", DataHelper.encode(templateId));
        req.put("photocount", assets.size());
        req.put("random", DataHelper.encode(app.getUuid()));
        submitting = true;
        loadingView.setVisibility(View.VISIBLE);
        ApiService2 api = new Retrofit.Builder()
                .baseUrl("https://api.printshop.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build()
                .create(ApiService2.class);
        api.makework(req).enqueue(new Callback<ResultData<WorksItem>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<WorksItem>> call, @NonNull Response<ResultData<WorksItem>> response) {
                ResultData<WorksItem> result = response.body();
                if (result == null || !result.isSuccess() || result.data == null
                        || TextUtils.isEmpty(result.data.getWorkno())) {
                    holder.sendMessage(holder.obtainMessage(MSG_ORDER_FAILED,
                            result == null ? null : result.getResultDesc()));
                    return;
                }
                app.setAppid(result.data.getWorkno());
                app.setStatus(App.STATUS_CREATED);
                if (TaskDatabase.getInstance(PreviewLomoActivity.this).insertApp(app) > 0) {
                    holder.sendMessage(holder.obtainMessage(MSG_ORDER_CREATED, app));
                } else {
                    holder.sendMessage(holder.obtainMessage(MSG_ORDER_FAILED, "存储失败!"));
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<WorksItem>> call, @NonNull Throwable t) {
                t.printStackTrace();
                holder.sendEmptyMessage(MSG_ORDER_FAILED);
            }
        });
    }

    @Override
    public void onMessageReceived(Message msg) {
        if (msg == null || isFinishing()) {
            return;
        }
        submitting = false;
        loadingView.setVisibility(View.GONE);
        if (MSG_ORDER_CREATED == msg.what) {
            App app = (App) msg.obj;
            PickerSession.getInstance().reset();
            UploadingActivity.start(this, app.getProductType(), app.getAppid(), app.getCartId(), false, true, false);
            finish();
        } else if (MSG_ORDER_FAILED == msg.what) {
            showToast(msg.obj instanceof String ? (String) msg.obj : "提交失败!");
        }
    }

    private class LomoAdapter extends RecyclerView.Adapter<LomoHolder> {
        @NonNull
        @Override
        public LomoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new LomoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_print_lomo_detail, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull LomoHolder holder, int position) {
            holder.bind(assets.get(position));
        }

        @Override
        public int getItemCount() {
            return assets.size();
        }
    }

    private class LomoHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        private AsyncTask<Void, Void, Bitmap> task;

        LomoHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.item_icon);
        }

        @SuppressWarnings("deprecation")
        void bind(Asset asset) {
            if (task != null) {
                task.cancel(true);
            }
            imageView.setImageBitmap(null);
            final int width = Math.max(200, itemView.getResources().getDisplayMetrics().widthPixels / 2);
            task = new AsyncTask<Void, Void, Bitmap>() {
                @Override
                protected Bitmap doInBackground(Void... voids) {
                    return PaperRenderer.renderPreview(pageFor(asset), null, width, templateBitmaps);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            };
            task.execute();
        }
    }
}
