/*
 * Makes a new album like an existing work: startSimilarCopy collects the local image paths of a
 * draft's sections and passes them with the template number, music and title as extras. onCreate
 * reads these from saved state when there is one, else from the extras, and closes the screen when
 * there are no photos or no product type; onSaveInstanceState writes the same keys back. The photo
 * grid lets one photo at a time be replaced through the picker when the edit mode is above 0.
 * createWork checks login, network and template, builds an App task with one Asset per photo and
 * sends makework; on success it stores the task and asks the bound upload service to start it.
 * Every outcome reaches onMessageReceived through holder.
 */
package com.pririto.custom.article;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.album.AlbumWorksActivity;
import com.pririto.custom.album.SimilarTemplate;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.define.App;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.Asset;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.TaskDatabase;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.picker.PickerSession;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.upload.UploadService;
import com.pririto.custom.upload.UploadingActivity;
import com.pririto.photoprint.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Makes a music or MV album like another work: shows the copied title, music and photos, lets
 * the user change the title (and, with an edit mode above 0, replace photos), then creates the
 * work (makework) and hands the photos to the upload service.
 */
public class SimilarWorkEditActivity extends BaseActivity {
    /**
     * The same keys name the intent extras and the saved-state entries, so onCreate reads either
     * bundle the same way.
     */
    private static final String KEY_PRODUCT_TYPE = "KEY_PRODUCT_TYPE";
    private static final String KEY_TEMPLATE_NO = "TEMPLATE_ID";
    private static final String KEY_WORK_NO = "EXTRA_WORK_NO";
    private static final String KEY_MUSIC_ID = "EXTRA_MUSIC_ID";
    private static final String KEY_MUSIC_TITLE = "EXTRA_MUSIC_TITLE";
    private static final String KEY_TITLE = "EXTRA_TITLE";
    private static final String KEY_PHOTOS = "EXTRA_PHOTOS";
    private static final String KEY_EDIT_MODE = "EXTRA_EDIT_MODE";

    /**
     * onActivityResult handles only photo replacement, so after a login the user taps make again.
     */
    private static final int REQ_LOGIN = 1;
    private static final int REQ_REPLACE_PHOTO = 2;

    /**
     * Codes sent by the makework callback and handled in onMessageReceived.
     */
    private static final int MSG_CREATE_FAILED = 1;
    private static final int MSG_UPLOAD_READY = 2;
    private static final int MSG_UPLOAD_FAILED = 3;

    private String productType;
    private String templateNo;
    private String similarWorkNo;
    private long musicId;
    private String musicTitle;
    private int editMode;
    /**
     * Image file paths in grid order, which is also the order the assets are added to the task.
     */
    private final ArrayList<String> photos = new ArrayList<>();

    private EditText titleEdit;
    private final PhotoAdapter adapter = new PhotoAdapter();
    /**
     * Grid position waiting for a picker result; -1 means none.
     */
    private int replaceIndex = -1;
    /**
     * Set once a request is sent and cleared by any handler message, so repeated taps cannot send
     * makework twice.
     */
    private boolean submitting;

    private final ActivityHolder holder = new ActivityHolder(this);
    /**
     * Set when the upload service connects and cleared on disconnect or destroy; without it a
     * successful makework ends as MSG_UPLOAD_FAILED.
     */
    private UploadService.LocalBinder uploadBinder;
    private final ServiceConnection uploadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            uploadBinder = (UploadService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            uploadBinder = null;
        }
    };

    public static void startSimilarCopy(Activity activity, String productType, @NonNull SimilarTemplate template,
                                        String workNo, ArticleModel model, int editMode) {
        if (activity == null || model == null) {
            return;
        }
        // Only sections with an image path become photos; for example 5 sections of which 3 hold
        // images give 3 photos, in section order.
        ArrayList<String> photos = new ArrayList<>();
        if (model.getDraftContents() != null) {
            for (SectionModel section : model.getDraftContents()) {
                if (!TextUtils.isEmpty(section.getImagePath())) {
                    photos.add(section.getImagePath());
                }
            }
        }
        Intent intent = new Intent(activity, SimilarWorkEditActivity.class);
        intent.putExtra(KEY_PRODUCT_TYPE, productType);
        intent.putExtra(KEY_TEMPLATE_NO, template.getTemplateNo());
        intent.putExtra(KEY_WORK_NO, workNo);
        // Without music no music extras are written, so onCreate reads musicId as 0, shows the
        // no-music label, and createWork refuses an MV album.
        if (model.getMusic() != null) {
            intent.putExtra(KEY_MUSIC_ID, model.getMusic().getMusicId());
            intent.putExtra(KEY_MUSIC_TITLE, model.getMusic().getTitle());
        }
        intent.putExtra(KEY_TITLE, model.getTitle());
        intent.putStringArrayListExtra(KEY_PHOTOS, photos);
        intent.putExtra(KEY_EDIT_MODE, editMode);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state comes first, so replaced photos and an edited title survive a recreation.
        Bundle args = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        String title = null;
        if (args != null) {
            productType = args.getString(KEY_PRODUCT_TYPE);
            templateNo = args.getString(KEY_TEMPLATE_NO);
            similarWorkNo = args.getString(KEY_WORK_NO);
            musicId = args.getLong(KEY_MUSIC_ID);
            musicTitle = args.getString(KEY_MUSIC_TITLE);
            title = args.getString(KEY_TITLE);
            editMode = args.getInt(KEY_EDIT_MODE);
            ArrayList<String> list = args.getStringArrayList(KEY_PHOTOS);
            if (list != null) {
                photos.addAll(list);
            }
        }
        // The check runs before setContentView, so a bad start closes the screen without building
        // the layout.
        if (photos.isEmpty() || TextUtils.isEmpty(productType)) {
            showToast("数据错误!");
            finish();
            return;
        }
        setContentView(R.layout.activity_similar_work_edit);
        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText("制作同款");
        TextView next = findViewById(R.id.btn_titlebar_next);
        next.setText("制作");
        next.setOnClickListener(v -> createWork());
        titleEdit = findViewById(R.id.edit_title);
        titleEdit.setText(title);
        ((TextView) findViewById(R.id.txt_music)).setText(TextUtils.isEmpty(musicTitle) ? "无背景音乐" : musicTitle);
        RecyclerView list = findViewById(R.id.rv_photos);
        list.setLayoutManager(new GridLayoutManager(this, 3));
        list.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindUploadService(uploadConnection);
    }

    @Override
    protected void onDestroy() {
        unbindUploadService(uploadConnection);
        uploadBinder = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PRODUCT_TYPE, productType);
        outState.putString(KEY_TEMPLATE_NO, templateNo);
        outState.putString(KEY_WORK_NO, similarWorkNo);
        outState.putLong(KEY_MUSIC_ID, musicId);
        outState.putString(KEY_MUSIC_TITLE, musicTitle);
        // The title comes from the field, so the user's edits are kept rather than the title first
        // passed in.
        outState.putString(KEY_TITLE, titleEdit == null ? null : titleEdit.getText().toString());
        outState.putStringArrayList(KEY_PHOTOS, photos);
        outState.putInt(KEY_EDIT_MODE, editMode);
    }

    private boolean isMvAlbum() {
        return AppConstants.isMvAlbumType(productType);
    }

    private void replacePhoto(int index) {
        // With edit mode 0 or below, tapping a photo does nothing.
        if (editMode <= 0) {
            return;
        }
        replaceIndex = index;
        // The shared picker session is cleared before the picker opens for this one photo.
        PickerSession.getInstance().reset();
        Intent intent = PickerActivity.buildPickerIntentSimple(this, 1, 1, CustomSize.AlbumSize, true, productType);
        if (intent != null) {
            startActivityForResult(intent, REQ_REPLACE_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful replacement result that carries extras goes further.
        if (REQ_REPLACE_PHOTO != requestCode || RESULT_OK != resultCode || data == null || data.getExtras() == null) {
            return;
        }
        Asset asset = data.getExtras().getParcelable("IMAGE_ASSET");
        String path = asset == null ? null : asset.file();
        if (TextUtils.isEmpty(path)) {
            ArrayList<String> paths = data.getExtras().getStringArrayList("IMAGE_ASSET_LIST");
            if (paths != null && !paths.isEmpty()) {
                path = paths.get(0);
                if (ImageDownloader.Scheme.ofUri(path) == ImageDownloader.Scheme.FILE) {
                    path = ImageDownloader.Scheme.FILE.crop(path);
                }
            }
        }
        // The index is checked against the current list, so -1 or an out-of-range position changes
        // nothing.
        if (!TextUtils.isEmpty(path) && replaceIndex >= 0 && replaceIndex < photos.size()) {
            photos.set(replaceIndex, path);
            adapter.notifyItemChanged(replaceIndex);
        }
        // Cleared on every result that reaches this point, whether or not a photo was replaced.
        replaceIndex = -1;
    }

    /**
     * Asks the server for a work number, keeps the album as an upload task and queues its photos,
     * as the picker does for a new album.
     */
    private void createWork() {
        if (submitting) {
            return;
        }
        String userId = Account.getUserId();
        if (TextUtils.isEmpty(userId)) {
            // Without a user id nothing is sent; the login screen opens instead.
            startActivityForResult(LoginActivity.createIntent(this), REQ_LOGIN);
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        // An MV album needs a music id above 0 and any other album a template number; for example
        // an MV album with musicId 0 is refused even when templateNo is set.
        if (isMvAlbum() ? musicId <= 0L : TextUtils.isEmpty(templateNo)) {
            showToast("模板数据错误!");
            return;
        }
        App app = new App();
        app.setProductType(productType);
        app.setUserid(userId);
        app.setUploadMode("upload.mode.normal");
        app.setTemplateno(templateNo);
        for (String path : photos) {
            // One missing file stops the whole creation before anything is sent.
            if (!new File(path).exists()) {
                showToast("图片已失效!");
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the image bounds are read, so the width and height are known without decoding
            // any pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            Asset asset = new Asset(path, options.outWidth, options.outHeight);
            asset.setPrintLayout(3);
            asset.setAppuuid(app.getUuid());
            app.appImages.add(asset);
        }
        app.setPhotocount(String.valueOf(app.appImages.size()));
        // The task is made global before the request, and onMessageReceived reads it back from
        // there.
        BApp.app = app;

        // The busy flag and cover are set only after every check passes, so an early return never
        // leaves the screen stuck.
        submitting = true;
        showDefaultCover();
        Map<String, Object> req = DataHelper.createParams(userId);
        req.put("prodtype", productType);
        if (isMvAlbum()) {
            req.put("musicid", musicId);
        }
        if (!TextUtils.isEmpty(templateNo)) {
            // The template number and the random value are encoded with DataHelper.encode; the
            // other values go as they are.
            req.put("templateno", DataHelper.encode(templateNo));
        }
        String title = titleEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(title)) {
            req.put("title", title);
        }
        if (!TextUtils.isEmpty(similarWorkNo)) {
            req.put("copy_workno", similarWorkNo);
        }
        req.put("photocount", app.appImages.size());
        // The random value is the task's uuid, the same one set on each asset above.
        req.put("random", DataHelper.encode(app.getUuid()));
        // A new Retrofit client is built on each call, sharing the OkHttp client and parsing
        // replies with Gson.
        ApiService api = new Retrofit.Builder().baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient()).build()
                .create(ApiService.class);
        api.makework(req).enqueue(new Callback<ResultData<WorksItem>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<WorksItem>> call, @NonNull Response<ResultData<WorksItem>> response) {
                ResultData<WorksItem> result = response.body();
                // A missing body, a failed result or missing data are all creation failures; the
                // result code goes as arg1 and the server's description as obj.
                if (result == null || !result.isSuccess() || result.data == null) {
                    holder.sendMessage(holder.obtainMessage(MSG_CREATE_FAILED,
                            result == null ? 0 : result.result, 0, result == null ? null : result.getResultDesc()));
                    return;
                }
                // The server's work number becomes the task id, which the upload service later
                // looks the task up by.
                app.setAppid(result.data.getWorkno());
                app.setStatus(App.STATUS_CREATED);
                // A stored row id of 0 or less counts as a storage failure.
                if (TaskDatabase.getInstance(SimilarWorkEditActivity.this).insertApp(app) <= 0) {
                    holder.sendMessage(holder.obtainMessage(MSG_CREATE_FAILED, "存储失败!"));
                    return;
                }
                // The binder is read once into a local; if the service is not connected the upload
                // counts as failed, though the task is already stored.
                UploadService.LocalBinder binder = uploadBinder;
                if (binder != null && binder.getService().retryUploadByAppId(app.getAppid())) {
                    holder.sendEmptyMessage(MSG_UPLOAD_READY);
                } else {
                    holder.sendEmptyMessage(MSG_UPLOAD_FAILED);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<WorksItem>> call, @NonNull Throwable t) {
                // A network failure carries no text, so only the plain failure message is shown.
                holder.sendEmptyMessage(MSG_CREATE_FAILED);
            }
        });
    }

    @Override
    public void onMessageReceived(Message msg) {
        // Every message first clears the busy flag and the cover, so after a failure the user can
        // try again.
        submitting = false;
        removeCoverOnUi();
        switch (msg.what) {
            case MSG_CREATE_FAILED:
                // The server's description, when there is one, is appended to the failure text.
                showToast(msg.obj == null ? "创建失败!" : "创建失败!" + msg.obj);
                break;
            case MSG_UPLOAD_READY: {
                App app = BApp.app;
                // A music album opens the album works list and posts its event, an MV album only
                // posts its event; both then open the uploading screen and close this one.
                if (!isMvAlbum()) {
                    AlbumWorksActivity.start(this, productType, false);
                    EventMessage.postAction("AlbumWorksCreate");
                } else {
                    EventMessage.postAction("MvAlbumCreated");
                }
                UploadingActivity.start(this, app.getProductType(), app.getAppid(), app.getCartId(), true,
                        PickerActivity.QUALITY_NORMAL);
                finish();
                break;
            }
            case MSG_UPLOAD_FAILED:
                showToast("出错了!");
                break;
            default:
                break;
        }
    }

    private class PhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_similar_photo, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            String path = photos.get(position);
            ImageView image = holder.itemView.findViewById(R.id.img_photo);
            // Local paths are wrapped as file addresses for the image loader.
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), image);
            ((TextView) holder.itemView.findViewById(R.id.txt_index)).setText(String.valueOf(position + 1));
            // The position is read at click time, so it follows item moves; a -1 during a layout
            // change is rejected when the result comes back.
            holder.itemView.setOnClickListener(v -> replacePhoto(holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }
    }
}
