/*
 * Runs the screen where a text album is edited and saved. onCreate reads its arguments from the
 * saved state or the launching intent, then gets the album model in one of three ways: from passed
 * JSON, from the template's default data (with one page per picked photo when there are photos),
 * or, in edit mode, by loading the work and its template on a background thread. The model is kept
 * in content and shared with TextAlbumEditAdapter, which calls back through EditListener; picker
 * and music results arrive in onActivityResult and are written into the same model. Saving runs on
 * its own thread: it creates the work when there is no number, uploads the local pictures, sends
 * the album, and reports through holder messages that onMessageReceived handles on the main
 * thread. Leaving the screen compares the model's JSON with the snapshot taken when it was first
 * shown to decide whether to confirm.
 */
package com.pririto.custom.textalbum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.album.AlbumWorksActivity;
import com.pririto.custom.article.ArticleModel;
import com.pririto.custom.article.MusicActivity;
import com.pririto.custom.article.MusicCategory;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.define.App;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.Asset;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.picker.PickerSession;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.TextAlbumApi;
import com.pririto.custom.upload.UploadHelper;
import com.pririto.custom.upload.UploadManager;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The text album editor: a title, a cover, music and pages of text lines over backgrounds. Pages
 * can be added, deleted, cleared and dragged into another order; a page's background can be
 * changed when the template offers backgrounds. Saving uploads the new pictures and the album
 * (SynTextAlbumWork), creating the work first when it is new.
 */
public class TextAlbumEditActivity extends BaseActivity implements TextAlbumEditAdapter.EditListener {
    private static final String TAG = "TextAlbumEditActivity";

    /**
     * These keys are used both in the launching intent and in the saved instance state, so
     * onCreate reads either bundle with the same code.
     */
    private static final String KEY_MODE = "EXTRA_MODE";
    private static final String KEY_TEMPLATE_ID = "TEMPLATE_ID";
    private static final String KEY_TEMPLATE_DETAIL = "EXTRA_TEMPLATE_DETAIL";
    private static final String KEY_TEMPLATE_DATA = "EXTRA_TEMPLATE_DATA";
    private static final String KEY_WORK_NO = "EXTRA_WORK_NO";
    private static final String KEY_SIMILAR_WORK_NO = "EXTRA_SIMILAR_WORK_NO";
    private static final String KEY_PHOTOS = "EXTRA_PHOTOS";
    private static final String KEY_CONTENT = "EXTRA_CONTENT";
    private static final String KEY_SHOW_WORKS = "EXTRA_SHOW_WORKS_AFTER_CREATE";
    private static final String PREF_DRAG_TIP = "TEXT_ALBUM_DRAG_TIP";
    /**
     * This key is written only to the saved state, so the snapshot of the unchanged model survives
     * when the activity is recreated.
     */
    private static final String KEY_ORIGINAL = "EXTRA_ORIGINAL_CONTENT";

    /**
     * MODE_EDIT loads a stored work by its number. MODE_CREATE and MODE_COPY build the model
     * locally, and MODE_COPY also carries the number of the copied work, which is sent on save.
     */
    private static final int MODE_CREATE = 1;
    private static final int MODE_EDIT = 2;
    private static final int MODE_COPY = 3;

    private static final int REQ_LOGIN = 1;
    private static final int REQ_COVER = 2;
    private static final int REQ_BACKGROUND = 3;
    private static final int REQ_MUSIC = 4;

    /**
     * The background threads post these codes to holder, and onMessageReceived handles them on the
     * main thread.
     */
    private static final int MSG_WORK_LOADED = 1;
    private static final int MSG_LOAD_FAILED = 2;
    private static final int MSG_SAVED = 3;
    private static final int MSG_SAVE_FAILED = 4;

    private int mode;
    private String templateId;
    private TemplateDetail templateDetail;
    private String templateData;
    private String workNo;
    private String similarWorkNo;
    private boolean showWorks;
    /**
     * In edit mode this stays null until the work has loaded. Every edit callback checks it, and
     * onActivityResult ignores picker and music results while it is null.
     */
    private TextAlbumContentEdit content;
    /**
     * The JSON of content taken when it is first shown; handleExit compares the current JSON with
     * it to tell whether anything changed.
     */
    private String originalJson;

    private final TextAlbumEditAdapter adapter = new TextAlbumEditAdapter();
    private ItemTouchHelper touchHelper;
    private RecyclerView pageList;
    /**
     * The page position waiting for a picked background, or -1 when there is none.
     * onBackgroundTapped sets it, and onActivityResult uses it and then resets it.
     */
    private int backgroundIndex = -1;
    /**
     * True from the start of save until the saved or failed message is handled, which stops a
     * second save while one is running.
     */
    private boolean saving;
    private final ActivityHolder holder = new ActivityHolder(this);

    /**
     * A new album of the template over the photos just picked, one page per photo.
     */
    public static void start(Context context, String templateId, TemplateDetail detail, boolean showWorks) {
        if (context == null || detail == null) {
            return;
        }
        // Collects the paths of app.appImages in order, skipping null assets and empty paths;
        // createFromTemplate makes one page for each of them.
        ArrayList<String> photos = new ArrayList<>();
        App app = BApp.app;
        if (app != null) {
            for (Asset asset : app.appImages) {
                if (asset != null && !TextUtils.isEmpty(asset.file())) {
                    photos.add(asset.file());
                }
            }
        }
        // The template id is passed separately from the detail here, whereas the copy mode takes
        // it from detail.getTemplateNo().
        Intent intent = createIntent(context, MODE_CREATE, templateId, detail, detail.getTemplateData(), showWorks);
        intent.putStringArrayListExtra(KEY_PHOTOS, photos);
        context.startActivity(intent);
    }

    /**
     * A new album of the template with its own backgrounds.
     */
    public static void startEdit(Context context, String templateId, TemplateDetail detail, boolean showWorks) {
        if (context == null || detail == null) {
            return;
        }
        context.startActivity(createIntent(context, MODE_CREATE, templateId, detail, detail.getTemplateData(), showWorks));
    }

    /**
     * The stored album with this work number.
     */
    public static void startEdit(Context context, String workNo) {
        if (context == null || TextUtils.isEmpty(workNo)) {
            return;
        }
        Intent intent = createIntent(context, MODE_EDIT, null, null, null, false);
        intent.putExtra(KEY_WORK_NO, workNo);
        context.startActivity(intent);
    }

    /**
     * A new album made like another work, whose material has been downloaded into dataModel.
     */
    public static void startSimilarCopy(Activity activity, String workNo, String templateData, TemplateDetail detail,
                                        TextAlbumContentEdit dataModel, boolean showWorks) {
        if (activity == null || detail == null || dataModel == null) {
            return;
        }
        // The copy is a new album, so the work number goes under the similar key rather than
        // KEY_WORK_NO; upload then creates a new work and sends this number as the copied one.
        Intent intent = createIntent(activity, MODE_COPY, detail.getTemplateNo(), detail, templateData, showWorks);
        intent.putExtra(KEY_SIMILAR_WORK_NO, workNo);
        // The model travels as JSON. onCreate restores it from this extra and so skips building
        // from the template.
        intent.putExtra(KEY_CONTENT, new Gson().toJson(dataModel));
        activity.startActivity(intent);
    }

    private static Intent createIntent(Context context, int mode, String templateId, TemplateDetail detail,
                                       String templateData, boolean showWorks) {
        Intent intent = new Intent(context, TextAlbumEditActivity.class);
        intent.putExtra(KEY_MODE, mode);
        intent.putExtra(KEY_TEMPLATE_ID, templateId);
        intent.putExtra(KEY_TEMPLATE_DETAIL, detail);
        intent.putExtra(KEY_TEMPLATE_DATA, templateData);
        intent.putExtra(KEY_SHOW_WORKS, showWorks);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state takes precedence over the intent. After recreation the edited model and
        // the snapshot come back, not the launch arguments, and the shared keys let both bundles
        // be read alike.
        Bundle args = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (args == null) {
            finish();
            return;
        }
        mode = args.getInt(KEY_MODE);
        templateId = args.getString(KEY_TEMPLATE_ID);
        templateDetail = args.getParcelable(KEY_TEMPLATE_DETAIL);
        templateData = args.getString(KEY_TEMPLATE_DATA);
        workNo = args.getString(KEY_WORK_NO);
        similarWorkNo = args.getString(KEY_SIMILAR_WORK_NO);
        showWorks = args.getBoolean(KEY_SHOW_WORKS);
        originalJson = args.getString(KEY_ORIGINAL);
        String json = args.getString(KEY_CONTENT);
        // Only copy mode or a restored state supplies this JSON; otherwise content is still null
        // at this point.
        if (!TextUtils.isEmpty(json)) {
            content = new Gson().fromJson(json, TextAlbumContentEdit.class);
        }

        setContentView(R.layout.activity_text_album_edit);
        findViewById(R.id.btn_titlebar_back).setOnClickListener(v -> handleExit());
        ((TextView) findViewById(R.id.tv_titlebar_title)).setText("编辑相册");
        TextView save = findViewById(R.id.btn_titlebar_next);
        save.setText("保存");
        save.setVisibility(View.VISIBLE);
        save.setOnClickListener(v -> save());
        setupList();

        // Edit mode without a model returns before showContent; the model arrives later with
        // MSG_WORK_LOADED. After recreation the restored model is used, and no reload happens.
        if (content == null) {
            if (MODE_EDIT == mode) {
                loadWork();
                return;
            }
            // Only start() passes photos. For other create launches the list is null, and
            // createFromTemplate keeps the template's own pages.
            content = createFromTemplate(args.getStringArrayList(KEY_PHOTOS));
            // A null result means the template data was missing, could not be parsed, or parsed to
            // null.
            if (content == null) {
                showToast("模板数据错误!");
                finish();
                return;
            }
        }
        showContent();
    }

    private void setupList() {
        pageList = findViewById(R.id.rv_pages);
        pageList.setLayoutManager(new LinearLayoutManager(this));
        adapter.setListener(this);
        pageList.setAdapter(adapter);
        touchHelper = new ItemTouchHelper(new TextAlbumTouchCallback(adapter));
        touchHelper.attachToRecyclerView(pageList);
        // Drags are started here with a long press on a page, since the callback does not start
        // them itself.
        GestureDetector detector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                View child = pageList.findChildViewUnder(e.getX(), e.getY());
                if (child == null) {
                    return;
                }
                RecyclerView.ViewHolder vh = pageList.getChildViewHolder(child);
                // Only LineViewHolder rows can start a drag, so a long press on any other kind of
                // row does nothing.
                if (vh instanceof TextAlbumEditAdapter.LineViewHolder) {
                    touchHelper.startDrag(vh);
                }
            }
        });
        pageList.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                detector.onTouchEvent(e);
                // Returning false leaves every touch to the list and its rows; the detector only
                // watches for the long press.
                return false;
            }
        });
    }

    private void showContent() {
        adapter.setTemplateDetail(templateDetail);
        adapter.setContentEdit(content);
        adapter.notifyDataSetChanged();
        // The snapshot is taken only once. After recreation the restored originalJson is kept, so
        // changes made before recreation still count as unsaved.
        if (originalJson == null) {
            originalJson = new Gson().toJson(content);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_MODE, mode);
        outState.putString(KEY_TEMPLATE_ID, templateId);
        outState.putParcelable(KEY_TEMPLATE_DETAIL, templateDetail);
        outState.putString(KEY_TEMPLATE_DATA, templateData);
        outState.putString(KEY_WORK_NO, workNo);
        outState.putString(KEY_SIMILAR_WORK_NO, similarWorkNo);
        outState.putBoolean(KEY_SHOW_WORKS, showWorks);
        if (content != null) {
            outState.putString(KEY_CONTENT, new Gson().toJson(content));
        }
        outState.putString(KEY_ORIGINAL, originalJson);
    }

    /**
     * The template's default content; with photos, one page per photo over it, pages past the
     * template's taking the line layout of its last page.
     */
    private TextAlbumContentEdit createFromTemplate(List<String> photos) {
        TextAlbumContent defaults;
        try {
            // A parse failure is logged and returns null, which onCreate reports as bad template
            // data before closing.
            defaults = TextUtils.isEmpty(templateData) ? null : new Gson().fromJson(templateData, TextAlbumContent.class);
        } catch (Exception e) {
            AppLogger.printThrowable(e);
            return null;
        }
        if (defaults == null) {
            return null;
        }
        TextAlbumContentEdit edit = TextAlbumContentEdit.fromContent(defaults);
        edit.setId(AppUtils.newUuid());
        // Photos replace the template's pages. Page i gets the layout of template page i, or of
        // the template's last page when i is past the end. The photo goes into sourceFilePath, and
        // the template's background address is cleared, so the photo becomes the background. For
        // example, a 2-page template with 3 photos gives pages laid out like template pages 0, 1
        // and 1.
        if (photos != null && !photos.isEmpty()) {
            List<TextAlbumContentEdit.Page> pages = new ArrayList<>();
            for (int i = 0; i < photos.size(); i++) {
                TextAlbumContentEdit.Page page = newPage(i);
                page.getBackground().setSourceFilePath(photos.get(i));
                page.getBackground().setUrl(null);
                pages.add(page);
            }
            edit.setPages(pages);
        }
        // This makes sure there is always at least one page, for example when the template data
        // has no pages and no photos were given.
        if (edit.getPages() == null || edit.getPages().isEmpty()) {
            List<TextAlbumContentEdit.Page> pages = new ArrayList<>();
            pages.add(newPage(0));
            edit.setPages(pages);
        }
        return edit;
    }

    /**
     * An empty page for the index: the template's page of that index (its last for later
     * indexes), its background and as many empty lines as it has.
     */
    private TextAlbumContentEdit.Page newPage(int index) {
        TextAlbumContentEdit.Page page = new TextAlbumContentEdit.Page();
        TextAlbumContentEdit.BackgroundBean background = new TextAlbumContentEdit.BackgroundBean();
        int lineCount = 0;
        TextAlbumContent defaults = null;
        try {
            // The template data is parsed again on every call. A parse failure is only logged; the
            // background then stays empty, and the line count can only come from templateDetail.
            defaults = TextUtils.isEmpty(templateData) ? null : new Gson().fromJson(templateData, TextAlbumContent.class);
        } catch (Exception e) {
            AppLogger.printThrowable(e);
        }
        if (defaults != null && defaults.getPages() != null && !defaults.getPages().isEmpty()) {
            List<TextAlbumContent.Page> pages = defaults.getPages();
            // An index past the end is clamped to the last page; with 3 template pages, index 5
            // uses pages.get(2).
            TextAlbumContent.Page template = pages.get(Math.min(index, pages.size() - 1));
            if (template != null && template.getBackground() != null) {
                background.setUrl(template.getBackground().getImage());
                background.setTextColor(template.getBackground().getTextColor());
                background.setBackgroundColor(template.getBackground().getBackgroundColor());
            }
            if (template != null && template.getLines() != null) {
                lineCount = template.getLines().size();
            }
        }
        // The page specs of templateDetail are read only when the default content gave no lines
        // for this page, using the same clamping by index.
        if (lineCount == 0 && templateDetail != null && templateDetail.getPages() != null
                && !templateDetail.getPages().isEmpty()) {
            List<TemplateDetail.Page> specs = templateDetail.getPages();
            TemplateDetail.Page spec = specs.get(Math.min(index, specs.size() - 1));
            if (spec != null && spec.getLines() != null) {
                lineCount = spec.getLines().size();
            }
        }
        List<TextAlbumContentEdit.LinesBean> lines = new ArrayList<>();
        // At least one line is always made, so a page without any line information still has one
        // line to edit.
        for (int i = 0; i < Math.max(1, lineCount); i++) {
            lines.add(new TextAlbumContentEdit.LinesBean());
        }
        page.setBackground(background);
        page.setLines(lines);
        return page;
    }

    /**
     * A new Retrofit instance is built on every call, with the shared OkHttp client and Gson
     * conversion.
     */
    private TextAlbumApi createApi() {
        return new Retrofit.Builder()
                .baseUrl("https://api.service.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build()
                .create(TextAlbumApi.class);
    }

    /**
     * Loads the stored album, then its template for the line limits and backgrounds.
     */
    private void loadWork() {
        // Without a signed-in user the login screen opens. onActivityResult tries loadWork again
        // after a successful login and closes the screen otherwise.
        String userId = Account.getUserId();
        if (TextUtils.isEmpty(userId)) {
            startActivityForResult(LoginActivity.createIntent(this), REQ_LOGIN);
            return;
        }
        // Without a network connection the editor closes, since in edit mode it has no model to
        // show.
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            finish();
            return;
        }
        // Both load results call removeCoverOnUi, which takes away the cover shown here.
        showDefaultCover();
        new Thread(() -> {
            try {
                TextAlbumApi api = createApi();
                Map<String, Object> params = DataHelper.createParams(userId);
                params.put("workno", workNo);
                // body() is null for an unsuccessful response. The failure message then has no
                // description, and the default error text is shown.
                ResultData<TextAlbumContent> work = api.getWorkInfo(params).execute().body();
                if (work == null || !work.isSuccess() || work.data == null) {
                    holder.sendMessage(holder.obtainMessage(MSG_LOAD_FAILED, work == null ? null : work.getResultDesc()));
                    return;
                }
                TemplateDetail detail = null;
                String templateNo = work.data.getTemplateNo();
                // A template that is missing or fails to load is not an error: detail stays null,
                // and the work is still shown, but without the template's page limits or
                // backgrounds.
                if (!TextUtils.isEmpty(templateNo)) {
                    Map<String, Object> map = DataHelper.createParams(userId);
                    map.put("templateno", templateNo);
                    ResultData<TemplateDetail> template = api.getTemplateInfo(map).execute().body();
                    if (template != null && template.isSuccess()) {
                        detail = template.data;
                    }
                }
                // Both results travel in one array: element 0 is the work, element 1 the template
                // detail or null.
                holder.sendMessage(holder.obtainMessage(MSG_WORK_LOADED, new Object[]{work.data, detail}));
            } catch (Exception e) {
                // Any exception, network errors from execute included, becomes a load failure
                // without a description.
                AppLogger.printThrowable(e);
                holder.sendEmptyMessage(MSG_LOAD_FAILED);
            }
        }).start();
    }

    @Override
    public void onMessageReceived(Message msg) {
        switch (msg.what) {
            case MSG_WORK_LOADED: {
                removeCoverOnUi();
                Object[] data = (Object[]) msg.obj;
                TextAlbumContent work = (TextAlbumContent) data[0];
                // The loaded template replaces the id and data from the launch, so later newPage
                // calls and the save use the work's own template. When no template came back, the
                // earlier values remain.
                templateDetail = (TemplateDetail) data[1];
                if (templateDetail != null) {
                    templateId = templateDetail.getTemplateNo();
                    templateData = templateDetail.getTemplateData();
                }
                content = TextAlbumContentEdit.fromContent(work);
                // fromContent has already copied a work number from the content, but the number
                // that was requested overrides it.
                content.setWorkNo(workNo);
                showContent();
                break;
            }
            case MSG_LOAD_FAILED:
                removeCoverOnUi();
                showToast(msg.obj == null ? "获取数据失败!" : msg.obj.toString());
                // A failed load closes the editor after the message, because there is no model to
                // edit.
                finish();
                break;
            case MSG_SAVED:
                // saving is cleared on both outcomes, so a failed save can be retried; on success
                // onSaved closes the screen.
                saving = false;
                removeCoverOnUi();
                onSaved((String) msg.obj);
                break;
            case MSG_SAVE_FAILED:
                saving = false;
                removeCoverOnUi();
                showToast(msg.obj == null ? "保存失败!" : msg.obj.toString());
                break;
            default:
                break;
        }
    }

    //region 编辑
    @Override
    public void onFirstItemDisplay(@NonNull View tipView) {
        // The drag tip shows once, for three seconds.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference flag means the tip has already been shown once.
        if (prefs.getBoolean(PREF_DRAG_TIP, false)) {
            tipView.setVisibility(View.GONE);
            return;
        }
        // The flag is written before the tip appears, so it shows at most once, until the app's
        // preferences are cleared.
        prefs.edit().putBoolean(PREF_DRAG_TIP, true).apply();
        tipView.setVisibility(View.VISIBLE);
        tipView.postDelayed(() -> tipView.setVisibility(View.GONE), 3000L);
    }

    @Override
    public void onTitleTapped() {
        if (content == null) {
            return;
        }
        EditText edit = new EditText(this);
        // The title is held to 40 characters and passed through BlockedCharFilter.
        edit.setFilters(new InputFilter[]{new AppUtils.BlockedCharFilter(), new InputFilter.LengthFilter(40)});
        edit.setText(content.getTitle());
        edit.setSelection(edit.getText().length());
        new AlertDialog.Builder(this)
                .setTitle("相册标题")
                .setView(edit)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> {
                    // The title is stored trimmed. Row 0 is refreshed because, as the refreshes
                    // after the title, cover and music changes show, that row displays all three.
                    content.setTitle(edit.getText().toString().trim());
                    adapter.notifyItemChanged(0);
                })
                .show();
    }

    @Override
    public void onCoverChange() {
        pickImage(REQ_COVER);
    }

    @Override
    public void onMusicTapped() {
        ArticleModel.WorkMusic music = content == null ? null : content.getMusic();
        Intent intent = MusicActivity.createIntent(this, music == null ? null : new MusicCategory.Music(music));
        if (intent != null) {
            startActivityForResult(intent, REQ_MUSIC);
        }
    }

    @Override
    public void onBackgroundTapped(int position, @NonNull TextAlbumContentEdit.Page page) {
        // Backgrounds can be replaced only when the template reports at least one background;
        // otherwise the tap is ignored.
        if (templateDetail == null || templateDetail.getBackgroundCount() <= 0) {
            return;
        }
        backgroundIndex = position;
        pickImage(REQ_BACKGROUND);
    }

    @Override
    public void onLineEnterAtEnd(@NonNull TextAlbumContentEdit.Page page) {
        View focus = getCurrentFocus();
        if (focus != null) {
            hideKeyboardFor(focus);
        }
    }

    @Override
    public void onDeletePage(int position, @NonNull TextAlbumContentEdit.Page page) {
        List<TextAlbumContentEdit.Page> pages = content == null ? null : content.getPages();
        // The position is checked only for the early rejections; the page that is removed is found
        // again when the user confirms.
        if (pages == null || position < 0 || position >= pages.size()) {
            return;
        }
        // The last remaining page cannot be deleted, so an album always keeps at least one page.
        if (pages.size() <= 1) {
            showToast("至少保留一页");
            return;
        }
        new ConfirmDialog(this, "确定删除此页?", "取消", "删除", new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                // The index is looked up again on confirm, because the list may have changed, for
                // example by a drag, while the dialog was open. A page that is no longer in the
                // list is ignored.
                int index = pages.indexOf(page);
                if (index < 0) {
                    return;
                }
                pages.remove(index);
                // Adapter rows are page index plus one. For example, removing page 2 removes row
                // 3, and every row after it is refreshed because its page number moves up.
                adapter.notifyItemRemoved(index + 1);
                // The page numbers below the removed page change.
                adapter.notifyItemRangeChanged(index + 1, pages.size() - index);
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }

    @Override
    public void onErasePage(int position, @NonNull TextAlbumContentEdit.Page page) {
        if (page.getLines() == null) {
            return;
        }
        for (TextAlbumContentEdit.LinesBean line : page.getLines()) {
            // The lines are emptied, not removed, so the page keeps its number of lines.
            line.setText("");
        }
        adapter.notifyPageUpdated(position);
    }

    @Override
    public void onAddPage() {
        if (content == null) {
            return;
        }
        if (content.getPages() == null) {
            content.setPages(new ArrayList<>());
        }
        int count = content.getPages().size();
        int limit = getMaxPages();
        // A limit of 0 means there is no limit. For example, with max 10 and VIP max 20, a
        // non-member at 10 pages is told about the 20-page member limit; a member already gets a
        // limit of 20 from getMaxPages and only sees the plain message.
        if (limit > 0 && count >= limit) {
            int vipMax = templateDetail == null ? 0 : templateDetail.getVipMaxCount();
            Account account = AccountManager.getInstance().getUserObject();
            if (vipMax > limit && (account == null || !account.isVip())) {
                showToast("最多" + limit + "页，开通会员可添加" + vipMax + "页");
            } else {
                showToast("最多" + limit + "页");
            }
            return;
        }
        // The new page takes its layout from the template page at index count, or from the
        // template's last page when count is past the end.
        content.getPages().add(newPage(count));
        // The row is count + 1 because row 0 is not a page.
        adapter.notifyItemInserted(count + 1);
        pageList.scrollToPosition(count + 1);
    }

    /**
     * The most pages the album may have: the template's count, or its VIP count for members; 0 =
     * no limit.
     */
    private int getMaxPages() {
        if (templateDetail == null) {
            return 0;
        }
        // For example, with max 10 and vipMax 20, members get 20 and everyone else gets 10; when
        // vipMax is not above max, everyone gets max.
        int max = templateDetail.getMaxCount();
        int vipMax = templateDetail.getVipMaxCount();
        if (vipMax > max) {
            Account account = AccountManager.getInstance().getUserObject();
            if (account != null && account.isVip()) {
                return vipMax;
            }
        }
        return max;
    }

    @Override
    public void onTextLimitReached(int count) {
        showToast("每行最多" + count + "个字");
    }
    //endregion

    private void pickImage(int requestCode) {
        PickerSession.getInstance().reset();
        Intent intent = PickerActivity.buildPickerIntentSimple(this, 1, 1, CustomSize.AlbumSize, true, "textalbum");
        if (intent != null) {
            startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQ_LOGIN == requestCode) {
            // Edit mode is still waiting for its first load, so a successful login starts it. Any
            // other result with no model closes the screen. When a model exists, as after a login
            // prompted by save, the user stays and can save again.
            if (RESULT_OK == resultCode && MODE_EDIT == mode && content == null) {
                loadWork();
            } else if (content == null) {
                finish();
            }
            return;
        }
        if (RESULT_OK != resultCode || data == null || content == null) {
            return;
        }
        if (REQ_MUSIC == requestCode) {
            MusicCategory.Music music = data.getParcelableExtra("EXTRA_SELECTED_MUSIC");
            // A null music or an id of -1 clears the album's music.
            content.setMusic(music == null || music.getId() == -1L ? null
                    : new ArticleModel.WorkMusic(music.getId(), music.getTitle(), music.getUrl(), music.getSongId()));
            adapter.notifyItemChanged(0);
            return;
        }
        // Cover and background results share the same path extraction; an empty path leaves the
        // model unchanged and backgroundIndex as it was.
        String path = pickedPath(data);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        if (REQ_COVER == requestCode) {
            content.setCoverFile(path);
            adapter.notifyItemChanged(0);
        } else if (REQ_BACKGROUND == requestCode) {
            List<TextAlbumContentEdit.Page> pages = content.getPages();
            if (pages != null && backgroundIndex >= 0 && backgroundIndex < pages.size()) {
                TextAlbumContentEdit.BackgroundBean background = pages.get(backgroundIndex).getBackground();
                if (background == null) {
                    background = new TextAlbumContentEdit.BackgroundBean();
                    pages.get(backgroundIndex).setBackground(background);
                }
                // The picked file goes into sourceFilePath, and the processed file and the address
                // are cleared, so the save uploads this file as the page's background.
                background.setSourceFilePath(path);
                background.setFilePath(null);
                background.setUrl(null);
                adapter.notifyPageChanged(backgroundIndex);
            }
            // The index is reset even when it no longer points at a page.
            backgroundIndex = -1;
        }
    }

    private static String pickedPath(Intent data) {
        Bundle extras = data.getExtras();
        if (extras == null) {
            return null;
        }
        Asset asset = extras.getParcelable("IMAGE_ASSET");
        if (asset != null && !TextUtils.isEmpty(asset.file())) {
            return asset.file();
        }
        ArrayList<String> paths = extras.getStringArrayList("IMAGE_ASSET_LIST");
        if (paths == null || paths.isEmpty()) {
            return null;
        }
        String path = paths.get(0);
        if (ImageDownloader.Scheme.ofUri(path) == ImageDownloader.Scheme.FILE) {
            path = ImageDownloader.Scheme.FILE.crop(path);
        }
        return path;
    }

    //region 保存
    private void save() {
        if (saving || content == null) {
            return;
        }
        // A null, empty or blank title stops the save and opens the title dialog.
        if (TextUtils.isEmpty(content.getTitle()) || TextUtils.isEmpty(content.getTitle().trim())) {
            showToast("请输入标题");
            onTitleTapped();
            return;
        }
        // The save needs at least one non-blank line somewhere in the album.
        if (!hasText()) {
            showToast("请输入文字");
            return;
        }
        String userId = Account.getUserId();
        if (TextUtils.isEmpty(userId)) {
            // After the login returns, the model still exists, so the user has to tap save again.
            startActivityForResult(LoginActivity.createIntent(this), REQ_LOGIN);
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        // saving is set on the main thread before the worker starts, and it is cleared only in
        // onMessageReceived.
        saving = true;
        showCoverWithTip(true, "正在保存...");
        UploadManager.refreshTokens("textalbum");
        // album is the same object as content, not a copy, so the work number that upload sets for
        // a new work is kept in content as well.
        final TextAlbumContentEdit album = content;
        new Thread(() -> {
            try {
                String error = upload(userId, album);
                if (error == null) {
                    // The message carries the work number, which upload set on album if the work
                    // was new.
                    holder.sendMessage(holder.obtainMessage(MSG_SAVED, album.getWorkNo()));
                } else {
                    holder.sendMessage(holder.obtainMessage(MSG_SAVE_FAILED, error));
                }
            } catch (Exception e) {
                AppLogger.logThrowable(TAG, e);
                // An exception is reported without a description, so the default failure text is
                // shown.
                holder.sendEmptyMessage(MSG_SAVE_FAILED);
            }
        }, "textalbum-save").start();
    }

    private boolean hasText() {
        if (content.getPages() == null) {
            return false;
        }
        for (TextAlbumContentEdit.Page page : content.getPages()) {
            if (page.getLines() == null) {
                continue;
            }
            for (TextAlbumContentEdit.LinesBean line : page.getLines()) {
                if (!TextUtils.isEmpty(line.getText()) && !TextUtils.isEmpty(line.getText().trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs on the save thread: creates the work when it is new, uploads the new pictures and sends
     * the album. Returns null on success, else the message to show.
     */
    private String upload(String userId, TextAlbumContentEdit album) throws Exception {
        // A work is created only when the model has no work number. The new number is stored on
        // the model right away, so a retry after a later failure skips this step.
        if (TextUtils.isEmpty(album.getWorkNo())) {
            Map<String, Object> params = DataHelper.createParams(userId);
            params.put("prodtype", "textalbum");
            params.put("productid", AppConstants.textAlbumProductId);
            if (!TextUtils.isEmpty(templateId)) {
                params.put("templateno", templateId);
            }
            params.put("random", DataHelper.encode(AppUtils.newFileName()));
            ApiService api = new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build()
                    .create(ApiService.class);
            ResultData<WorksItem> made = api.makework(params).execute().body();
            if (made == null || !made.isSuccess() || made.data == null) {
                // Both cases start with the same creation-failure text; the second adds the
                // server's description when there is one.
                return made == null ? "创建失败!" : "创建失败!" + (made.getResultDesc() == null ? "" : made.getResultDesc());
            }
            album.setWorkNo(made.data.getWorkno());
        }

        TextAlbumWork work = new TextAlbumWork(userId);
        work.setWorkNo(album.getWorkNo());
        work.setTemplateNo(templateId);
        work.setCopyWorkNo(similarWorkNo);
        work.setTitle(album.getTitle());
        work.setMusic(album.getMusic());
        String coverKey = uploadFile(album.getCoverFile());
        // A given local path that does not exist or fails to upload stops the whole save with an
        // error, because uploadFile returns null in both cases.
        if (!TextUtils.isEmpty(album.getCoverFile()) && coverKey == null) {
            return "封面上传失败!";
        }
        // Each picture is sent either as a new upload key or as the earlier address, never both:
        // when a key is present, null goes in place of the address.
        work.setCover(coverKey == null ? album.getCoverUrl() : null, coverKey);
        String frontKey = uploadFile(album.getFrontCover());
        if (!TextUtils.isEmpty(album.getFrontCover()) && frontKey == null) {
            return "封面上传失败!";
        }
        work.setFrontCover(frontKey == null ? album.getFrontCoverUrl() : null, frontKey);
        if (album.getPages() != null) {
            for (TextAlbumContentEdit.Page page : album.getPages()) {
                TextAlbumContentEdit.BackgroundBean bg = page.getBackground();
                String file = null;
                String url = null;
                String textColor = null;
                String bgColor = null;
                if (bg != null) {
                    // The processed file is preferred; the source file is used only when filePath
                    // is empty.
                    file = TextUtils.isEmpty(bg.getFilePath()) ? bg.getSourceFilePath() : bg.getFilePath();
                    url = bg.getUrl();
                    textColor = bg.getTextColor();
                    bgColor = bg.getBackgroundColor();
                }
                String key = uploadFile(file);
                if (!TextUtils.isEmpty(file) && key == null) {
                    return "图片上传失败!";
                }
                List<String> texts = new ArrayList<>();
                if (page.getLines() != null) {
                    for (TextAlbumContentEdit.LinesBean line : page.getLines()) {
                        // A null text is sent as an empty string, so each page sends exactly one
                        // text for each of its lines.
                        texts.add(line.getText() == null ? "" : line.getText());
                    }
                }
                // As with the covers, a page sends its upload key when a file was uploaded, and
                // otherwise its stored address.
                work.getPages().add(new TextAlbumWork.Page(key == null ? url : null, key, textColor, bgColor, texts));
            }
        }
        // The album is sent only after every upload has succeeded; any earlier error return skips
        // this request.
        Response<ResultData<TextAlbumContent>> response = createApi().syncTextAlbumWork(work).execute();
        ResultData<TextAlbumContent> result = response.body();
        if (result == null || !result.isSuccess()) {
            return result == null ? "保存失败!" : "保存失败!" + (result.getResultDesc() == null ? "" : result.getResultDesc());
        }
        return null;
    }

    /**
     * Uploads a local picture and returns its OSS key; null for no file or a failed upload.
     */
    private String uploadFile(String path) {
        // No path and a missing file both return null, the same as a failed upload; callers tell
        // the cases apart by checking whether a path was given.
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return null;
        }
        UploadHelper.ImageBean bean = new UploadHelper.ImageBean(path);
        // The upload blocks the calling thread, which is why it is called only from the save
        // thread.
        if (!UploadManager.uploadTextAlbumImage(this, bean).isSuccess() || TextUtils.isEmpty(bean.ossKey)) {
            return null;
        }
        return bean.ossKey;
    }

    private void onSaved(String savedWorkNo) {
        showToast("保存成功!");
        BApp.needRefreshWorks = true;
        AlbumWorksActivity.sendUpdateBroadcast(this, savedWorkNo);
        // After a create or a copy with showWorks set, the works list opens as well; after an edit
        // it does not.
        if (showWorks && MODE_EDIT != mode) {
            AlbumWorksActivity.start(this, "textalbum", false);
        }
        // The saved work's page is always opened, and the editor closes.
        WebViewWorksActivity.startWithKey(this, "textalbum", savedWorkNo);
        finish();
    }
    //endregion

    @Override
    public void onBackPressed() {
        handleExit();
    }

    private void handleExit() {
        // With no model, or with JSON equal to the snapshot, the screen closes without asking. Any
        // change that alters the serialised model, such as a picked file or a new page order,
        // counts as unsaved.
        if (content == null || new Gson().toJson(content).equals(originalJson)) {
            finish();
            return;
        }
        new ConfirmDialog(this, "放弃编辑?", "取消", "放弃", new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {
            }
        }).show();
    }
}
