/*
 * Runs the editor for a picture-and-text article: a header with title, music and cover, followed
 * by an ordered list of sections that hold text, an image, a location picture or a video. The mode
 * read from the intent or saved state picks the start: a new empty article, a work fetched from
 * the server, or a draft loaded from the local database on a worker thread. Network callbacks and
 * worker threads report back as messages that onMessageReceived handles. Edits change
 * currentArticle in place, notify the RecyclerView adapter and are written to the draft tables
 * through saveDraft. Publishing creates the work on the server when it has no work number, asks
 * which photos the server has expired, uploads local files on a worker thread, then syncs the
 * whole article with a blocking call on that thread and deletes the local draft on success.
 */
package com.pririto.custom.article;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blog.www.guideview.GuideBuilder;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.AccountManager;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.activity.WebViewActivity;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.album.SimilarTemplate;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;
import com.pririto.custom.bean.WeakMessageHandler;
import com.pririto.custom.dao.ArticleDraftDao;
import com.pririto.custom.dao.DaoSession;
import com.pririto.custom.dao.SectionModelDao;
import com.pririto.custom.define.App;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.Asset;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.TipPreferences;
import com.pririto.custom.define.User;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.ecard.ECard;
import com.pririto.custom.ecard.ECardManager;
import com.pririto.custom.edit.EditImageDownloader;
import com.pririto.custom.edit.ImageEditBuilder;
import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.main.MainHelper;
import com.pririto.custom.model.ReqWork;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.picker.PickerSession;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.EcardApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.server.TemplateApiService;
import com.pririto.custom.upload.UploadHelper;
import com.pririto.custom.upload.UploadManager;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.DisplayUtil;
import com.pririto.custom.util.FileUtil;
import com.pririto.custom.util.HashUtil;
import com.pririto.custom.util.StringUtils;
import com.pririto.custom.video.VideoClipActivity;
import com.pririto.custom.video.VideoListActivity;
import com.pririto.custom.video.VideoPlayActivity;
import com.pririto.custom.view.ProgressDialog2;
import com.pririto.custom.view.RingProgress;
import com.pririto.photoprint.R;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import com.pririto.custom.config.FeatureFlags;
import com.pririto.custom.article.VideoInfoReader;

public class ArticleEditActivity extends BaseActivity implements ArticleTextEditFragment.TextEditListener, CustomDialogFragment.OnDialogButtonListener {
    /**
     * Tag for the log calls in this class, including those from the static frame uploader and the
     * import dialog's cancel handler.
     */
    private static final String LOG_TAG;

    static {
        LOG_TAG = "ArticleEditActivity";
    }

    /**
     * 内容最大长度
     */
    private static final int MAX_TEXT_LENGTH = 5000;
    private static final int MAX_TITLE_LENGTH = 50;
    public static final int PAGE_WIDTH_HIGH = 750;
    public static final int PAGE_WIDTH_LOW = 375;

    //Intent相关
    private static final String KEY_MODE = "EXTRA_MODE";
    /**
     * Extra keys shared by the static start methods, readArguments and onSaveInstanceState, so a
     * recreated screen reads back exactly what the launching intent supplied; a few extras, such
     * as the group id, template id, publish-to-group flag and card number, use inline literal keys
     * instead of these constants.
     */
    private static final String KEY_WORK_NO = "EXTRA_WORK_NO";
    private static final String KEY_DRAFT_ID = "EXTRA_DRAFT_ID";
    private static final String KEY_CHANGE_SECTION = "EXTRA_CHANGE_SECTION";
    private static final String KEY_SECTION_MAX_COUNT = "EXTRA_SECTION_MAX_COUNT";
    private static final String KEY_SECTION_MAX_COUNT_VIP = "EXTRA_SECTION_MAX_COUNT_VIP";
    private static final String KEY_SHOW_WORKS_AFTER_CREATE = "EXTRA_SHOW_WORKS_AFTER_CREATE";
    private static final String KEY_IMAGE_HIGH_QUALITY = "EXTRA_IMAGE_HIGH_QUALITY";
    private static final String KEY_IS_CREATE_MODE = "EXTRA_IS_CREATE_MODE";
    private static final String KEY_SIMILAR_COPY_WORK_NO = "EXTRA_SIMILAR_COPY_WORK_NO";

    /**
     * Modes count up from MODE_NONE, each one above the previous. MODE_NONE is what readArguments
     * leaves when no mode extra is present, and onCreate then finishes with an error toast.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_CREATE = MODE_NONE + 1;//创建
    public static final int MODE_EDIT = MODE_CREATE + 1;//编辑
    public static final int MODE_DRAFT = MODE_EDIT + 1;//草稿
    public static final int MODE_COPY = MODE_DRAFT + 1;//拷贝

    /**
     * Request codes that onActivityResult dispatches on; each launcher in this class passes one of
     * them, and the matching handler reads the extras that its screen returns.
     */
    private static final int REQ_LOGIN_FOR_VIP = 1;
    private static final int REQ_SELECT_COVER = 2;
    private static final int REQ_CHANGE_IMAGE = 3;
    private static final int REQ_ADD_IMAGES = 4;
    private static final int REQ_PICK_MUSIC = 5;
    private static final int REQ_CROP_COVER = 6;
    private static final int REQ_EDIT_SECTION = 11;
    private static final int REQ_ADD_SECTION = 12;
    private static final int REQ_EDIT_TITLE = 13;
    private static final int REQ_RESULT_14 = 14;
    private static final int REQ_RESULT_15 = 15;
    private static final int REQ_PICK_VIDEO = 21;
    private static final int REQ_CLIP_VIDEO = 22;

    /**
     * Message codes handled in onMessageReceived. Network callbacks and worker threads send these
     * instead of changing fields or views themselves, so state changes from background work happen
     * in that one method.
     */
    private static final int MSG_SHOW_LOADING = 1;
    private static final int MSG_HIDE_LOADING = 2;
    private static final int MSG_UPLOAD_STEP = 11;
    private static final int MSG_CREATE_FAILED = 12;
    private static final int MSG_UPLOAD_START = 21;
    private static final int MSG_UPLOAD_PROGRESS = 22;
    private static final int MSG_UPLOAD_SUCCESS = 23;
    private static final int MSG_UPLOAD_FAILED = 24;
    private static final int MSG_UPLOAD_CANCELLED = 25;
    private static final int MSG_COVER_UPLOADED = 26;
    private static final int MSG_COVER_UPLOAD_FAILED = 27;
    private static final int MSG_PUBLISH_OK = 31;
    private static final int MSG_PUBLISH_FAILED = 32;
    private static final int MSG_DATA_LOADED = 41;
    private static final int MSG_DATA_LOAD_FAILED = 42;
    private static final int MSG_DRAFT_LOADED = 51;
    private static final int MSG_DRAFT_LOAD_FAILED = 52;
    private static final int MSG_CACHE_START = 60;
    private static final int MSG_CACHE_PROGRESS = 61;
    private static final int MSG_CACHE_DONE = 62;
    private static final int MSG_CACHE_FAILED = 63;
    private static final int MSG_VIDEO_UPLOAD_START = 70;
    private static final int MSG_IMAGE_LIST_LOADED = 71;
    private static final int MSG_IMAGE_LIST_FAILED = 72;
    private static final int MSG_GUIDE_SHOW = 80;
    private static final int MSG_UNUSED_81 = 81;
    private static final int MSG_GUIDE_VIEW = 82;
    private static final int MSG_TEMPLATE_LOADED = 91;
    private static final int MSG_TEMPLATE_FAILED = 92;
    private static final int MSG_CHECK_LOAD_MORE = 100;
    private static final int MSG_START_DRAG = 123;

    /**
     * The adapter shows the header at position 0 and section index i at position (i+1)*2, with two
     * adapter rows per section; every notify call in this class uses that arithmetic. The drag
     * callback and the row listener are attached to it in setupRecyclerView.
     */
    private final ArticleEditAdapter sectionAdapter = new ArticleEditAdapter(this);
    private final ArticleEditAdapter.ItemTouchCallback dragCallback = new ArticleEditAdapter.ItemTouchCallback(sectionAdapter);
    private final ArticleEditAdapter.ArticleEditListener sectionListener = new SectionActionListener();
    /**
     * Kept as a field because loadMoreIfNeeded and onAddItemClick ask it for the last fully
     * visible position and for the view at a given position.
     */
    private final LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

    /**
     * 最大添加段落数(VIP)
     */
    private int maxSectionCountVip;

    /**
     * 最大添加段落数
     */
    private int maxSectionCount;
    /**
     * 模板ID(可选)
     */
    private String templateId;

    /**
     * 编辑模式
     */
    private int editMode = 0;

    /**
     * 插入位置
     */
    private int insertIndex;

    /**
     * 关联的作品编号
     */
    private String workNo;

    /**
     * 名片编号
     */
    private String ecardNo;

    /**
     * 草稿ID
     */
    private long draftId = -1L;
    /**
     * 向导是否已显示
     */
    private boolean tipShown;

    /**
     * 文章相关
     */
    private ArticleModel currentArticle;

    /**
     * 原始数据指纹
     */
    private String originalJson;

    /**
     * VIP状态
     */
    private boolean isVip;

    /**
     * 是否正在创建作品
     */
    private boolean isCreating;
    /**
     * 是否正在上传
     */
    private boolean isUploading;

    /**
     * 是否正在保存到服务器
     */
    private boolean isSaving;

    /**
     * 是否正在加载需要上传的图片列表
     */
    private boolean isLoadingImages;

    /**
     * 是否正在获取敏感词
     */
    private boolean isTemplateLoading;

    /**
     * 是否高质量图片
     */
    private boolean highQuality;

    /**
     * 登录的用户ID
     */
    private String accountId;

    //文本更改相关
    private ArticleTextEditFragment textEditFragment;
    /**
     * False sends section and title editing to RichTextEditActivity for a result; when true,
     * ArticleTextEditFragment is shown in place instead, and both paths report back through the
     * same TextEditListener callbacks.
     */
    private boolean useTextFragment = false;

    /**
     * 是否为新建作品
     */
    private boolean isCreateMode;

    /**
     * 创建作品时返回的标题
     */
    private String defaultTitle = "";

    /**
     * Dialog for the image import run by the cache; it is separate from publishDialog, which
     * tracks publishing, so the two can be dismissed independently.
     */
    private ProgressDialog2 progressDialog;
    /**
     * Worker started by startUpload; it runs doUpload and then the final sync call on the same
     * thread.
     */
    private Thread uploadThread;
    private ProgressDialog2 publishDialog;
    /**
     * Set by the publish dialog's cancel button or its cancel listener and read by doUpload after
     * image sections; showPublishProgress resets it each time it opens a dialog.
     */
    private boolean isPublishCancelled;
    /**
     * Step total and steps done for the publish dialog. updatePublishProgress adds one step per
     * call, so the total has to cover every progress message expected during a publish.
     */
    private int publishTotal;
    private int publishDone;

    /**
     * Target for messages from callbacks and worker threads; they are handled in
     * onMessageReceived.
     */
    private WeakMessageHandler handler = new WeakMessageHandler(this);

    /**
     * 选择更换图片的段落ID
     */
    private String changeSectionId;
    /**
     * Group the newly created work is opened for on the works page; saved and restored with the
     * other extras.
     */
    private long groupId;

    /**
     * When set, a newly created work also opens the works list before its own page.
     */
    private boolean showWorksAfterCreate;

    /**
     * Picks the next button's label, suppresses the success toast after publishing, and is passed
     * on to the works page for a created work.
     */
    private boolean publishToGroup;

    //弹层相关
    private PopupWindow addPopup;
    /**
     * Time and position of the last popup dismissal; showAddPopup ignores a request at the same
     * position within 200 ms of it.
     */
    private long lastPopupDismissTime;
    private int lastPopupPosition = -1;

    //界面相关
    RecyclerView recyclerView; //列表
    /**
     * Spinner shown while the server copy of a work loads, toggled by MSG_SHOW_LOADING and
     * MSG_HIDE_LOADING.
     */
    RingProgress loadingView;

    //数据处理,媒体缓存
    private DaoSession daoSession;
    /**
     * Created once by ensureImageCache and keyed by the article uuid at that moment; it holds
     * scaled copies used for upload and the cover files built by getCover.
     */
    private ArticleImageCache imageCache;

    /**
     * Default preferences; they hold the guide version read by shouldShowTip.
     */
    private SharedPreferences prefs;

    private ApiService commonApi;

    private ApiService articleApi;

    private ApiService getArticleApi() {
        if (commonApi == null) {
            commonApi = new Retrofit.Builder()
                    .baseUrl("https://api.photoapp.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build()
                    .create(ApiService.class);
        }
        return commonApi;
    }

    /**
     * Builds the Retrofit service on first use and reuses it; the create, expired-photo and
     * work-info requests all go through it.
     */
    private ApiService getDraftApi() {
        if (articleApi == null) {
            articleApi = new Retrofit.Builder()
                    .baseUrl("https://api.photoapp.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build()
                    .create(ApiService.class);
        }
        return articleApi;
    }

    //敏感字
    private final ArrayList<String> sensitiveWords = new ArrayList<>();
    /**
     * Notice text from the keyword reply; showPublishWarning shows it instead of the built-in
     * message when it is not empty.
     */
    private String illegalContentTip;

    /**
     * Sentinel compared by reference with upload results in doUpload; a match is reported as out
     * of memory instead of a plain failure.
     */
    private final ResUploadImage uploadOutOfMemory = new ResUploadImage();

    /**
     * Work number of the source when the draft was copied from a similar work;
     * uploadArticleToServer sends it as the copy work number.
     */
    private String similarCopyWorkNo;

    /**
     * Failure cases of the publish stages clear their stage's busy flag and close the publish
     * dialog, so the next button works again after an error.
     */
    @Override
    public void onMessageReceived(Message msg) {
        if (msg == null) {
            return;
        }
        switch (msg.what) {
            case MSG_SHOW_LOADING:
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                break;
            case MSG_HIDE_LOADING:
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                break;
            // A work was just created on the server: one dialog step is counted for it and uploads
            // start. isCreating clears only after startUpload has set isUploading, so
            // onPublishClicked stays blocked across the hand-off.
            case MSG_UPLOAD_STEP:
                updatePublishProgress();
                startUpload();
                isCreating = false;
                break;
            case MSG_CREATE_FAILED: {
                isCreating = false;
                // arg1 carries the server result code; handleErrorCode reacts to one specific code
                // with the bind-phone dialog and ignores the rest.
                String msgStr = (msg.obj == null) ? "" : (String) msg.obj;
                showToast("创建失败!" + msgStr);
                dismissPublishProgress();
                handleErrorCode(msg.arg1);
            }
            break;
            case MSG_UPLOAD_START:
                AppConstants.logInfo(LOG_TAG, "开始上传");
                break;
            // Each progress message moves the dialog by one step; arg1 and arg2 are only logged.
            case MSG_UPLOAD_PROGRESS:
                AppConstants.logInfo(LOG_TAG, "上传进度" + msg.arg1 + "/" + msg.arg2);
                updatePublishProgress();
                break;
            case MSG_UPLOAD_SUCCESS:
                AppConstants.logInfo(LOG_TAG, "上传成功");
                isUploading = false;
                break;
            case MSG_UPLOAD_FAILED: {
                String msgStr = (msg.obj == null) ? "上传失败" : msg.obj.toString();
                showToast(msgStr);
                dismissPublishProgress();
                isUploading = false;
            }
            break;
            case MSG_UPLOAD_CANCELLED:
                showToast("已取消!");
                dismissPublishProgress();
                isUploading = false;
                break;
            case MSG_COVER_UPLOADED:
                AppConstants.logInfo(LOG_TAG, "上传封面成功");
                break;
            case MSG_COVER_UPLOAD_FAILED:
                AppConstants.logInfo(LOG_TAG, "上传封面失败");
                break;
            // The local draft was already deleted by uploadArticleToServer, so draft lists are
            // told to refresh; the synced model from the server is opened as a published work and
            // this screen closes.
            case MSG_PUBLISH_OK: {
                BApp.draftChanged = true;
                EventMessage.postAction("ArticleDraftUpdated");
                dismissPublishProgress();
                if (!publishToGroup) {
                    showToast("成功!");
                }
                ArticleModel modelObj = (ArticleModel) msg.obj;
                if (modelObj != null) {
                    modelObj.setProductType("tuwen");
                    openPublishedWorks(modelObj);
                }
                finish();
                isSaving = false;
            }
            break;
            case MSG_PUBLISH_FAILED: {
                String msgStr = (msg.obj == null) ? "出错了" : msg.obj.toString();
                showToast(msgStr);
                dismissPublishProgress();
                isSaving = false;
                handleErrorCode(msg.arg1);
            }
            break;
            // Acted on only in edit mode. Every section gets the work number, then a digest of the
            // loaded article's JSON is stored so handleExit can tell whether anything changed
            // before leaving.
            case MSG_DATA_LOADED:
                if (MODE_EDIT == editMode) {
                    currentArticle = (ArticleModel) msg.obj;
                    if (isArticleEmpty()) {
                        showToast("数据错误!");
                        finish();
                        return;
                    }
                    for (SectionModel model : currentArticle.getDraftContents()) {
                        model.setWorkNo(currentArticle.getWorkno());
                    }
                    originalJson = HashUtil.digest(new Gson().toJson(currentArticle));
                    refreshAdapter();
                }
                break;
            case MSG_DATA_LOAD_FAILED:
                showToast("获取数据失败!");
                finish();
                break;
            // workNo is taken from the draft, so a draft of a published work keeps saving to and
            // publishing that work.
            case MSG_DRAFT_LOADED: {
                currentArticle = (ArticleModel) msg.obj;
                if (currentArticle == null) {
                    showToast("数据错误!");
                    finish();
                    return;
                }
                workNo = currentArticle.getWorkno();
                // Outside copy mode the loaded state is fingerprinted; saveAndExit compares
                // against it to decide whether to refresh the create time. A copy gets its cover
                // rebuilt through the image cache instead.
                if (MODE_COPY != editMode) {
                    originalJson = HashUtil.digest(new Gson().toJson(currentArticle));
                } else {
                    //获取封面图片缓存图片
                    try {
                        ensureImageCache();
                        File cacheFile = imageCache.getCover(currentArticle.getLocalCover(), true);
                        if (cacheFile != null && cacheFile.exists()) {
                            currentArticle.setLocalCover(cacheFile.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                refreshAdapter();
                // The cache is created here, after currentArticle is set, so it is keyed by the
                // loaded article's uuid. A copy then moves its media out of the shared temp
                // directory and caches every image.
                ensureImageCache();
                if (MODE_COPY == editMode) {
                    cacheAllImages(true);
                }
            }
            break;
            case MSG_DRAFT_LOAD_FAILED:
                showToast("获取数据失败!");
                finish();
                break;
            // These come from the cache listener set in ensureImageCache; done and failed both
            // close the dialog and rebind every row so new cache paths are shown.
            case MSG_CACHE_START:
                showImportDialog();
                break;
            case MSG_CACHE_PROGRESS:
                updateImportProgress(msg.arg1, msg.arg2);
                break;
            case MSG_CACHE_DONE:
                dismissProgressDialog();
                sectionAdapter.notifyDataSetChanged();
                break;
            case MSG_CACHE_FAILED:
                dismissProgressDialog();
                sectionAdapter.notifyDataSetChanged();
                break;
            case MSG_VIDEO_UPLOAD_START:
                isLoadingImages = true;
                break;
            // Reply listing photos the server no longer holds: those sections lose their photo
            // ids, the dialog is reopened with the raised step count, then uploads begin.
            // startUpload runs even when the list is missing and fails on its own when the article
            // is empty.
            case MSG_IMAGE_LIST_LOADED:
                isLoadingImages = false;
                if (!isArticleEmpty() && msg.obj != null) {
                    applyUploadedImages((List<ResUploadImage>) msg.obj);
                    Pair<Integer, SectionModel> countPair = countUploadSteps();
                    showPublishProgress(countPair.first + 2);
                }
                startUpload();
                break;
            case MSG_IMAGE_LIST_FAILED: {
                String msgStr = (msg.obj == null) ? "上传失败!" : msg.obj.toString();
                showToast(msgStr);
                dismissPublishProgress();
                isLoadingImages = false;
            }
            break;
            // The word list is replaced on each successful reply, skipping empty words; while it
            // is empty hasSensitiveWord returns false, so publishing is not held back when the
            // list never loaded.
            case MSG_TEMPLATE_LOADED: {
                isTemplateLoading = false;
                ArticleNotice notice = (ArticleNotice) msg.obj;
                if (notice != null && notice.getKeywords() != null) {
                    illegalContentTip = notice.getNotice();
                    sensitiveWords.clear();
                    for (ArticleNotice.Keyword key : notice.getKeywords()) {
                        if (!TextUtils.isEmpty(key.getWord())) {
                            sensitiveWords.add(key.getWord());
                        }
                    }
                }
            }
            break;
            case MSG_TEMPLATE_FAILED:
                isTemplateLoading = false;
                break;
            // Sent 250 ms after scrolling stops or an item animation ends; see
            // scheduleLoadMoreCheck.
            case MSG_CHECK_LOAD_MORE:
                loadMoreIfNeeded();
                break;
            // Posted 100 ms after a section row binds, carrying its edit container, which becomes
            // the anchor of the one-time guide.
            case MSG_START_DRAG:
                if (msg.obj instanceof View) {
                    showGuideIfNeeded((View) msg.obj);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Login state can change while this screen is open; the user id and VIP flag feed the publish
     * checks and the section limits.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserChanged(User user) {
        accountId = Account.getUserId();
        Account account = AccountManager.getInstance().getUserObject();
        isVip = account != null && account.isVip();
    }

    @Override
    protected void onEventReceived(@NonNull EventMessage event) {
        // A collage file event becomes one image section inserted at insertIndex, the index that
        // showCollagePicker records, and the file is then cached like picked images. Nothing
        // happens when the file does not exist.
        if ("CollageCreated".equals(event.getAction())) {
            if (currentArticle == null) return;
            if (currentArticle.getDraftContents() == null) {
                currentArticle.setDraftContents(new ArrayList<>());
            }
            Object data = event.getData();
            if (data instanceof File) {
                File file = (File) data;
                if (file.exists()) {
                    SectionModel model = new SectionModel();
                    if (currentArticle.getLocalDbKey() != null) {
                        model.setArticleId(currentArticle.getLocalDbKey());
                    }
                    model.setWorkNo(currentArticle.getWorkno());
                    model.setImagePath(file.getAbsolutePath());
                    ArrayList<String> files = new ArrayList<>();
                    files.add(model.getImagePath());
                    ArrayList<SectionModel> sections = new ArrayList<>(1);
                    sections.add(model);
                    insertSections(sections);
                    cacheImages(files);
                }
            }
        }
    }

    //其它页面返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes each request code to its handler, then hands the result on to the base class.
        switch (requestCode) {
            case REQ_LOGIN_FOR_VIP:
                handleLoginResult(resultCode);
                break;
            case REQ_SELECT_COVER:
                handleCoverResult(resultCode, data);
                break;
            case REQ_CHANGE_IMAGE:
                handleImageReplaceResult(resultCode, data);
                break;
            case REQ_ADD_IMAGES:
                handleMultiImageResult(resultCode, data);
                break;
            case REQ_PICK_MUSIC:
                handleMusicResult(resultCode, data);
                break;
            case REQ_CROP_COVER:
                handleImageEditResult(resultCode, data);
                break;
            // Results from RichTextEditActivity call the same listener methods the in-place
            // fragment calls, so both editing paths share one handling; a cancelled edit just
            // hides the editor.
            case REQ_EDIT_SECTION:
                if (RESULT_OK == resultCode && data != null) {
                    onSectionEdited((SectionModel) data.getParcelableExtra("EXTRA_EDIT_RESULT_SECTION"));
                } else {
                    onEditorClose();
                }
                break;
            case REQ_ADD_SECTION:
                if (RESULT_OK == resultCode && data != null) {
                    // EXTRA_EDIT_RESULT_INDEX is the section index chosen when adding; a missing
                    // value inserts at the top.
                    SectionModel model = data.getParcelableExtra("EXTRA_EDIT_RESULT_SECTION");
                    int position = data.getIntExtra("EXTRA_EDIT_RESULT_INDEX", 0);
                    onSectionAdded(model, position);
                } else {
                    onEditorHeight(0);
                }
                break;
            case REQ_EDIT_TITLE:
                if (RESULT_OK == resultCode && data != null) {
                    onTitleEdited(data.getStringExtra("EXTRA_EDIT_RESULT_STRING"));
                } else {
                    onEditorDismiss();
                }
                break;
            case REQ_RESULT_14:
                handleLocationResult(resultCode, data);
                break;
            case REQ_RESULT_15:
                handleLocationPicResult(resultCode, data);
                break;
            case REQ_PICK_VIDEO:
                handleVideoResult(resultCode, data);
                break;
            case REQ_CLIP_VIDEO:
                handleClipVideoResult(resultCode, data);
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //region 按钮行为
    //返回
    private void onBackClicked(View view) {
        // An open in-place editor consumes back first; otherwise handleExit decides between
        // leaving, saving and discarding.
        Fragment fragment = textEditFragment;
        if (fragment != null && fragment.isVisible()) {
            textEditFragment.handleBack();
            return;
        }
        handleExit();
    }

    //发送
    private void onNextClicked(View view) {
        onPublishClicked();
    }

    //检查配置并发送请求
    private void onPublishClicked() {
        // Ignored while any publish stage runs: the four flags cover the create request, the
        // expired-photo query, the upload and the final sync in that order.
        if (isCreating || isUploading || isSaving || isLoadingImages) {
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            showNoNetworkToast();
            return;
        }
        if (TextUtils.isEmpty(accountId)) {
            showToast("请登录");
            startLoginForResult(REQ_LOGIN_FOR_VIP);
            return;
        }
        // Outside the card app, a tuwenProductId of 0 or less triggers a data refresh and
        // publishing waits. The same value is sent as productid when a work is created.
        if (!FeatureFlags.isECardApp() && 0L >= AppConstants.tuwenProductId) {
            MainHelper.requestMainPage(null);
            showToast("数据更新中!");
            return;
        }
        //验证内容
        if (isArticleEmpty()) {
            showToast("内容不能为空!");
            return;
        }
        //验证标题
        if (TextUtils.isEmpty(currentArticle.getTitle())
                || TextUtils.isEmpty(currentArticle.getTitle().trim())) {
            // Blank title: the header is scrolled into view and the title guide shown after 20 ms,
            // which gives the header row time to bind so findViewHolderForAdapterPosition can
            // return it.
            recyclerView.scrollToPosition(0);
            recyclerView.postDelayed(() -> showTitleGuide(), 20L);
            return;
        }
        // Titles are limited to MAX_TITLE_LENGTH (50) characters, the same limit
        // the title editors receive.
        if (!TextUtils.isEmpty(currentArticle.getTitle())
                && currentArticle.getTitle().length() > MAX_TITLE_LENGTH) {
            showToast("标题过长!");
            return;
        }
        //检测封面
        if (TextUtils.isEmpty(currentArticle.getLocalCover())
                && TextUtils.isEmpty(currentArticle.getCoverpic())
                && currentArticle.getCoverPicId() <= 0L) {
            // A cover exists if there is a local cover file, a server cover URL or a cover photo
            // id.
            showToast("请选择封面图");
            return;
        }
        //检测段落内容
        boolean hasTextContent = false;
        // The scan stops at the first section holding an image, a video, a location or text, so it
        // only asks whether any section has content; sections with none of these are passed over.
        boolean hasImage = false;
        boolean hasMap = false;
        boolean hasVideo = false;
        for (SectionModel model : currentArticle.getDraftContents()) {
            if (model.getPhotoId() > 0L || !TextUtils.isEmpty(model.getImagePath())) {
                hasImage = true;
                break;
            }
            if (model.isVideo()) {
                hasVideo = true;
                break;
            }
            if (model.isLocation()) {
                hasMap = true;
                break;
            }
            if (!TextUtils.isEmpty(model.getText())) {
                hasTextContent = true;
                break;
            }
        }
        if (!hasImage && !hasTextContent && !hasMap && !hasVideo) {
            showToast("至少要有一个段落!");
            return;
        }

        //保存草稿
        saveDraft(currentArticle);
        // The draft is saved before the checks below, so nothing is lost when publishing stops
        // here. Sensitive words only warn: the dialog's confirm button runs the same validation
        // and then publishes.
        if (hasSensitiveWord(currentArticle)) {
            showPublishWarning();
            return;
        }
        // validateSections marks and scrolls to the first section whose local file is gone and
        // shows why.
        if (!validateSections()) {
            return;
        }
        publishArticle();
    }

    //菜单项单击
    private void onAddMenuClick(int index, int viewId) {
        // Closes the add popup first, then starts the chosen add action at the given section
        // index.
        if (addPopup != null) {
            addPopup.dismiss();
            addPopup = null;
        }
        if (viewId == R.id.btn_add_image) {
            addImageSection(index);
        } else if (viewId == R.id.btn_add_text) {
            addTextSection(index);
        } else if (viewId == R.id.btn_add_collage) {
            showCollagePicker(index);
        }
    }
    //endregion

    //region Override
    @Override
    public void onOkClicked(String tag, String data) {
        //VIP开通
        openWebPage(AccountManager.getInstance().getUserObject());
    }

    @Override
    public void onCancelClicked(String tag, String data) {
    }

    /**
     * Order matters here: the DAO session is fetched before readArguments, which looks up a local
     * draft for an edited work, and the mode is validated before any layout is set, so a bad
     * launch finishes without inflating the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        daoSession = ((BApp) getApplication()).getDaoSession();

        // Saved state wins over the intent, so recreation restores the mode and ids written in
        // onSaveInstanceState; the article content itself is loaded again, not restored.
        readArguments(savedInstanceState != null ? savedInstanceState : getIntent().getExtras());
        if (MODE_NONE == editMode || !initByMode()) {
            showToast("数据错误!");
            finish();
            return;
        }
        setContentView(R.layout.activity_edit_article);
        bindViews();

        //登录的用户
        accountId = Account.getUserId();
        Account account = AccountManager.getInstance().getUserObject();
        isVip = account != null && account.isVip();

        setupTitleBar();
        setupEditorSpecific();
        setupRecyclerView();

        //隐藏重建时恢复的文字编辑组件
        if (savedInstanceState != null) {
            // A fragment restored by the system after recreation is hidden so the section list is
            // what shows first.
            textEditFragment = (ArticleTextEditFragment) getSupportFragmentManager().findFragmentByTag(ArticleTextEditFragment.class.getName());
            if (textEditFragment != null) {
                getSupportFragmentManager().beginTransaction().hide(textEditFragment).commit();
            }
        }
        // Server works need the network; drafts and copies load from the database on a worker
        // thread and arrive as MSG_DRAFT_LOADED.
        if (editMode == MODE_EDIT) {
            if (!BApp.isNetworkAvailable()) {
                showNoNetworkToast();
                finish();
                return;
            }
            loadDraftFromServer();
        } else if (editMode == MODE_DRAFT || editMode == MODE_COPY) {
            loadDraftAsync(draftId);
        }

        // Limits not supplied by the launcher come from the stored tip preferences: the first
        // value is the normal limit, the second the VIP limit.
        if (maxSectionCount <= 0) {
            Pair<Integer, Integer> counts = TipPreferences.getInstance().getArticleSectionMaxCounts();
            maxSectionCount = counts.first;
            maxSectionCountVip = counts.second;
        }
        // Fetches the sensitive-word list that onPublishClicked checks against.
        loadTemplates();

        if (FeatureFlags.isECardApp()) {
            queryCurrentEcard();
        }
        // Asks the upload manager to refresh its tokens for this product type before any upload
        // runs.
        UploadManager.refreshTokens("tuwen");
    }

    @Override
    protected void onResume() {
        AppConstants.logInfo(LOG_TAG, "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        AppConstants.logInfo(LOG_TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the same keys readArguments reads; anything not listed, such as the article
        // content, has to come back from the database or the server.
        outState.putInt(KEY_MODE, editMode);
        outState.putString(KEY_WORK_NO, workNo);
        outState.putLong("EXTRA_GROUP_ID", groupId);
        outState.putString("TEMPLATE_ID", templateId);
        outState.putLong(KEY_DRAFT_ID, draftId);
        outState.putString(KEY_CHANGE_SECTION, changeSectionId);
        outState.putInt(KEY_SECTION_MAX_COUNT, maxSectionCount);
        outState.putInt(KEY_SECTION_MAX_COUNT_VIP, maxSectionCountVip);
        outState.putBoolean("EXTRA_PUBLISH_TO_GROUP", publishToGroup);
        outState.putBoolean(KEY_IS_CREATE_MODE, isCreateMode);
        outState.putString("EXTRA_ECART_NO", ecardNo);
        outState.putBoolean(KEY_SHOW_WORKS_AFTER_CREATE, showWorksAfterCreate);
        outState.putBoolean(KEY_IMAGE_HIGH_QUALITY, highQuality);
        outState.putString(KEY_SIMILAR_COPY_WORK_NO, similarCopyWorkNo);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        AppConstants.logInfo(LOG_TAG, "onDestroy");
        // Dialogs are dismissed before the window goes away.
        uploadThread = null;
        dismissPublishProgress();
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // mBackPressed, kept by the base class, gates the action so a key-up without a matching
        // press does nothing, while back is consumed either way. The in-place editor, then the add
        // popup, then the exit flow receive it in that order.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            boolean processed = mBackPressed;
            mBackPressed = false;
            if (processed) {
                Fragment fragment = textEditFragment;
                if (fragment != null && fragment.isVisible()) {
                    textEditFragment.handleBack();
                    return true;
                }
                if (addPopup != null && addPopup.isShowing()) {
                    addPopup.dismiss();
                    addPopup = null;
                    return true;
                }
                handleExit();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    //新增段落添加
    @Override
    public void onSectionAdded(SectionModel section, int position) {
        // Inserts the new section and notifies only the rows that move. With three sections,
        // position 0 inserts rows 2 and 3 and rebinds rows 4 and 5, the old first section;
        // position 3 inserts rows 8 and 9, rebinds rows 6 and 7, the old last section, and scrolls
        // to the new one.
        hideTextEditor();
        if (currentArticle == null || section == null) {
            return;
        }
        if (currentArticle.getDraftContents() == null) {
            currentArticle.setDraftContents(new ArrayList<>());
        }
        // Position may equal the current size, which appends; anything outside 0..size is refused
        // with a toast.
        if (position >= 0 && position <= currentArticle.getDraftContents().size()) {
            boolean isFirstInsert = (position == 0);
            boolean isLastInsert = !isFirstInsert && (position == currentArticle.getDraftContents().size());
            currentArticle.getDraftContents().add(position, section);
            sectionAdapter.notifyItemRangeInserted((position + 1) * 2, 2);
            if (isFirstInsert) {
                sectionAdapter.notifyItemRangeChanged((position + 2) * 2, 2);
            }
            if (isLastInsert) {
                sectionAdapter.notifyItemRangeChanged((position) * 2, 2);
                recyclerView.scrollToPosition((position + 1) * 2);
            }
            // updateIndexes renumbers the rows after the shift, and the draft save that follows
            // rewrites every sort index from the new list order.
            sectionAdapter.updateIndexes();

            MobclickAgent.onEvent(this, "article_draft_add_text");
            saveDraft(currentArticle);
        } else {
            showToast("数据错误!");
        }
    }

    //文本更改
    @Override
    public void onSectionEdited(SectionModel section) {
        // Matches by section key and copies only the text-related fields and the invalid mark onto
        // the stored section, keeping its image and media fields, then rebinds row (index+1)*2.
        hideTextEditor();
        if (currentArticle == null || section == null || currentArticle.getDraftContents() == null) {
            return;
        }
        int index = 0;
        for (SectionModel sec : currentArticle.getDraftContents()) {
            if (sec.getKey().equals(section.getKey())) {
                sec.setText(section.getText());
                sec.setTextStyle(section.getTextStyle());
                sec.setTextSize(section.getTextSize());
                sec.setTextColor(section.getTextColor());
                sec.setInvalid(section.getInvalid());
                persistSection(sec);
                sectionAdapter.notifyItemChanged((index + 1) * 2);
                break;
            }
            ++index;
        }
        MobclickAgent.onEvent(this, "article_draft_edit_text");
    }

    @Override
    public void onEditorClose() {
        hideTextEditor();
    }

    @Override
    public void onEditorHeight(int keyboardHeight) {
        hideTextEditor();
    }

    @Override
    public void onEditorDismiss() {
        hideTextEditor();
    }

    //标题更改
    @Override
    public void onTitleEdited(String text) {
        hideTextEditor();
        // A create-mode article accepts an empty title; in other modes a blank title is refused
        // and the old one kept.
        if (MODE_CREATE == editMode || (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(text.trim()))) {
            MobclickAgent.onEvent(this, "article_draft_edit_text");

            if (currentArticle != null) {
                currentArticle.setTitle(text);
                sectionAdapter.notifyItemChanged(0);
            }
        } else {
            showToast("标题不能为空");
        }
    }
    //endregion

    /**
     * 显示文本编辑
     */
    private void showTextEditor(SectionModel sec) {
        // On the fragment path an existing fragment found by tag is shown and reused, otherwise a
        // new one replaces the container; the activity path returns through REQ_EDIT_SECTION.
        if (!isActiveForUi()) {
            return;
        }
        if (sec == null) {
            return;
        }
        if (useTextFragment) {
            String tag = ArticleTextEditFragment.class.getName();
            textEditFragment = (ArticleTextEditFragment) getSupportFragmentManager().findFragmentByTag(tag);
            if (textEditFragment != null) {
                getSupportFragmentManager().beginTransaction().show(textEditFragment).commit();
                textEditFragment.showEdit(sec, MAX_TEXT_LENGTH, true, "编辑", 1);
                return;
            }
            textEditFragment = ArticleTextEditFragment.newEditInstance(sec, MAX_TEXT_LENGTH, 1);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.edit_text_fragment, textEditFragment, tag)
                    .commit();
        } else {
            RichTextEditActivity.startForNewSection(this, REQ_EDIT_SECTION, workNo, sec, MAX_TEXT_LENGTH, 1);
        }
    }

    /**
     * The guide counts as unseen while the stored tip version is below 1.
     */
    private boolean shouldShowTip() {
        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return prefs.getInt("ARTICLE_EDIT_TIP_VERSION", 0) < 1;
    }

    /**
     * tipShown blocks repeats within this screen and the stored version blocks them across
     * launches. The version is written before showing, so a failure inside the guide still counts
     * as shown. A view not yet attached to a window returns before tipShown is set, so a later
     * bind can try again.
     */
    private void showGuideIfNeeded(View view) {
        if (view == null) {
            return;
        }
        if (!view.isAttachedToWindow()) {
            return;
        }
        if (tipShown) {
            return;
        }
        tipShown = true;
        try {
            if (!shouldShowTip()) {
                return;
            }
            prefs.edit().putInt("ARTICLE_EDIT_TIP_VERSION", 1).apply();
            showGuide(view);
        } catch (Exception e) {
            AppLogger.printThrowable(e);
        }
    }

    /**
     * Highlights the edit container passed in and places five picture tips around it; each
     * GuideTipView hands its gravity, offsets and padding to the guide library unchanged.
     */
    private void showGuide(View view) {
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(view)
                .setHighTargetCorner(getResources().getDimensionPixelSize(R.dimen.space_4))
                .setHighTargetPaddingLeft(getResources().getDimensionPixelSize(R.dimen.space_6))
                .setHighTargetPaddingTop(getResources().getDimensionPixelSize(R.dimen.space_4))
                .setHighTargetPaddingBottom(getResources().getDimensionPixelSize(R.dimen.space_2))
                .setHighTargetPaddingRight(getResources().getDimensionPixelSize(R.dimen.space_2))
                .setAlpha(150)
                .setOverlayTarget(false)
                .setOutsideTouchable(false);

        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onShown() {
            }
        });
        GuideTipView vw1 = new GuideTipView(R.drawable.tip_article_delete);
        vw1.gravity = 2;
        vw1.padding = 16;
        vw1.marginX = 10;
        vw1.marginY = -2;
        builder.addComponent(vw1);

        GuideTipView vw2 = new GuideTipView(R.drawable.tip_article_add);
        vw2.gravity = 2;
        vw2.padding = 32;
        vw2.marginX = 0;
        vw2.marginY = -20;
        builder.addComponent(vw2);

        GuideTipView vw3 = new GuideTipView(R.drawable.tip_article_edit);
        vw3.gravity = 4;
        vw3.padding = 16;
        vw3.marginX = 25;
        vw3.marginY = -16;
        builder.addComponent(vw3);

        GuideTipView vw4 = new GuideTipView(R.drawable.tip_article_drag);
        vw4.gravity = 4;
        vw4.padding = 48;
        vw4.marginX = -10;
        vw4.marginY = -40;
        builder.addComponent(vw4);

        GuideTipView vw5 = new GuideTipView(R.drawable.tip_article_ok);
        vw5.gravity = 4;
        vw5.padding = 32;
        vw5.marginX = 0;
        vw5.marginY = 70;
        builder.addComponent(vw5);

        //创建
        com.blog.www.guideview.Guide guide = builder.createGuide();
        guide.setShouldCheckLocInWindow(false);
        guide.show(this);
    }

    /**
     * 为已上传的视频段落提取帧
     */
    private void extractVideoFramesOf(SectionModel section) {
        // Runs on the upload thread for each video section. Frames are taken only for sections
        // marked uploaded (status 2) whose local file still exists and whose article has a work
        // number, since the frame upload sends both the work number and the video URL.
        if (section == null || !section.isVideo() || section.getUploadStatus() != 2) {
            return;
        }
        if (TextUtils.isEmpty(section.getVideoPath())) {
            return;
        }
        WorksItem articleModel = currentArticle;
        if (articleModel == null || TextUtils.isEmpty(articleModel.getWorkno())) {
            return;
        }
        File videoFile = new File(section.getVideoPath());
        if (!videoFile.exists()) {
            return;
        }
        extractVideoFrames(getApplicationContext(), currentArticle.getWorkno(), videoFile, section.getVideoUrl());
    }

    /**
     * Reads the duration, grabs a few scaled JPEG frames, then uploads them on a new thread so the
     * caller carries on. The duration text must have more than three digits and be at least 3000
     * ms, so clips under three seconds give no frames.
     */
    private void extractVideoFrames(@NonNull Context context, @NonNull String workNo, @NonNull File videoFile, @NonNull String videoUrl) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        ArrayList<byte[]> frames = null;
        try {
            retriever.setDataSource(videoFile.getAbsolutePath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);//视频时长(毫秒)
            if (!TextUtils.isEmpty(value) && value.length() > 3) {
                long duration = Long.parseLong(value);

                if (duration >= 3000) {
                    Random random = new Random();
                    //根据时长提取帧
                    ArrayList<Long> times = new ArrayList<>();

                    times.add(0L);
                    int count;
                    // Frame count grows with length: over 30 s gives 5, over 20 s gives 4, over 10
                    // s gives 3, anything shorter gives 2, always counting the frame at time 0.
                    if (duration > 30000) {
                        count = 5;
                    } else if (duration > 20000) {
                        count = 4;
                    } else if (duration > 10000) {
                        count = 3;
                    } else {
                        count = 2;
                    }
                    frames = new ArrayList<>(count);
                    //产生随机位移
                    long minus = (long) (duration / count * random.nextFloat());
                    //添加分帧
                    for (int i = 1; i < count; i++) {
                        // Times are evenly spaced plus one random shift below one interval, so the
                        // last one stays under the duration. Example: 25000 ms gives count 4 and
                        // interval 6250; with a shift of 1000 the times are 0, 7250, 13500 and
                        // 19750 ms.
                        long t = i * duration / count + minus;
                        times.add(t);
                    }
                    //获取帧图片
                    for (int i = 0; i < times.size(); i++) {
                        // getFrameAtTime takes microseconds, hence the factor of 1000.
                        long time = times.get(i) * 1000;
                        try {
                            Bitmap bitmap;
                            bitmap = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                            if (bitmap == null) {
                                continue;
                            }
                            if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                                continue;
                            }
                            //缩放
                            int w = bitmap.getWidth();
                            int h = bitmap.getHeight();
                            // The longer side is scaled to 200 px keeping the ratio: 1920x1080
                            // becomes 200x112 and 720x1280 becomes 112x200. Frames already within
                            // 200 px are kept as they are.
                            if (w > 200 || h > 200) {
                                if (w > h) {
                                    h = 200 * h / w;
                                    w = 200;
                                } else {
                                    w = 200 * w / h;
                                    h = 200;
                                }
                                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                                // createScaledBitmap may return the source itself, so the source
                                // is recycled only when a new bitmap was made.
                                if (newBitmap != bitmap) {
                                    bitmap.recycle();
                                }
                                bitmap = newBitmap;
                            }
                            if (bitmap != null) {
                                //保存此帧图片
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // Quality 50 JPEG; a frame that fails to compress is dropped while
                                // the others go on.
                                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos)) {
                                    frames.add(baos.toByteArray());
                                } else {
                                    AppLogger.logWarn(LOG_TAG, "压缩图失败!");
                                }
                                baos.close();
                                bitmap.recycle();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // No frame could be taken, so no upload thread is started.
        if (frames == null || frames.isEmpty()) {
            return;
        }
        ArrayList<byte[]> finalFrames = frames;
        Thread thread = new Thread(() -> uploadVideoFrames(finalFrames, context, workNo, videoUrl));
        thread.start();
    }

    /**
     * Sends frames one at a time with the work number and video URL; each failure is only logged
     * and the remaining frames still go.
     */
    private static void uploadVideoFrames(ArrayList<byte[]> frames, Context context, String workNo, String videoUrl) {
        for (int i = 0; i < frames.size(); i++) {
            byte[] frame = frames.get(i);
            BaseResult result = UploadManager.uploadVideoPic(context, frame, workNo, videoUrl);
            if (result != null && result.isSuccess()) {
                AppLogger.logInfo(LOG_TAG, "图上传成功!");
            } else {
                AppLogger.logWarn(LOG_TAG, "图上传失败!");
            }
        }
    }

    /**
     * 更新段落
     */
    private void persistSection(SectionModel section) {
        // A section already tied to a draft row is written on its own. Otherwise, if the article
        // has never been saved, the whole draft is saved, which stores this section too; an
        // article with a key and a section without one is left as it is.
        if (section != null && section.getArticleId() > 0L) {
            if (daoSession == null) {
                return;
            }
            //更新数据库
            daoSession.getSectionModelDao().insertOrReplace(section);
            return;
        }
        WorksItem item = currentArticle;
        if (item != null && item.getLocalDbKey() == null) {
            saveDraft(currentArticle);
        }
    }

    private void deleteSection(SectionModel section, int position) {
        // Out-of-range positions are ignored. The section's database row is removed first when it
        // has an id, then the list entry, and the two rows at (position+1)*2 are reported removed.
        MobclickAgent.onEvent(this, "article_draft_section_delete");
        if (currentArticle == null || currentArticle.getDraftContents() == null ||
                position < 0 || position >= currentArticle.getDraftContents().size()) {
            return;
        }
        // A section already stored with the draft goes from the database too.
        if (section != null && section.getId() != null && daoSession != null) {
            daoSession.getSectionModelDao().deleteByKey(section.getId());
        }

        // Removing the first or last section also rebinds the row that now sits at the removed
        // position; emptying the list rebinds everything.
        if (position == 0 || position == currentArticle.getDraftContents().size() - 1) {
            currentArticle.getDraftContents().remove(position);

            if (currentArticle.getDraftContents().isEmpty()) {
                sectionAdapter.notifyDataSetChanged();
            } else {
                sectionAdapter.notifyItemRangeRemoved((position + 1) * 2, 2);
                sectionAdapter.notifyItemChanged((position + 1) * 2);
            }
        } else {
            currentArticle.getDraftContents().remove(position);
            if (currentArticle.getDraftContents().isEmpty()) {
                sectionAdapter.notifyDataSetChanged();
            } else {
                sectionAdapter.notifyItemRangeRemoved((position + 1) * 2, 2);
            }
        }
    }

    /**
     * Saves the article and its sections in one pass: the draft row is inserted or replaced, each
     * section is pointed at its id, then the sections are written as a batch. A database error
     * shows a toast posted through the handler; draftId follows the row id whenever one exists.
     */
    private void saveDraft(ArticleModel recordSec) {
        if (recordSec == null) {
            return;
        }
        recordSec.setUserId(accountId);
        for (int i = 0; i < recordSec.getDraftContents().size(); i++) {
            SectionModel section = recordSec.getDraftContents().get(i);
            // The sort index is the list position, so reordering in memory is persisted by the
            // next save.
            section.setSortIndex(i);
        }
        //保存到数据库
        ArticleDraft record = new ArticleDraft();
        record.fromArticle(recordSec);
        if (TextUtils.isEmpty(record.getCreatetime())) {
            record.setCreatetime(StringUtils.formatDateTime(new Date()));
        }
        try {
            daoSession.getArticleDraftDao().insertOrReplace(record);
            recordSec.setLocalDbKey(record.getId());
            if (recordSec.getDraftContents() != null) {
                for (SectionModel sec : recordSec.getDraftContents()) {
                    sec.setArticleId(record.getId());
                }
                // The true argument asks the DAO to set the generated keys on the section objects,
                // which deleteSection later uses to remove rows by id.
                daoSession.getSectionModelDao().insertOrReplaceInTx(recordSec.getDraftContents(), true);
            }
        } catch (Exception e) {
            AppLogger.printThrowable(e);
            handler.post(this::showSaveFailed);
        }
        if (recordSec.getLocalDbKey() != null && recordSec.getLocalDbKey() > 0L) {
            draftId = recordSec.getLocalDbKey();
        }
        ensureImageCache();
    }

    /**
     * Static variant used before this screen starts: the same writes as saveDraft but without
     * setting the user id or sort indexes, returning the new row id, or null when the write
     * throws.
     */
    private static Long saveDraftToDb(@NonNull ArticleModel model, @NonNull DaoSession session) {
        ArticleDraft record = new ArticleDraft();
        record.fromArticle(model);
        if (TextUtils.isEmpty(record.getCreatetime())) {
            record.setCreatetime(StringUtils.formatDateTime(new Date()));
        }
        try {
            session.getArticleDraftDao().insertOrReplace(record);
            model.setLocalDbKey(record.getId());
            if (model.getDraftContents() != null) {
                for (SectionModel sec : model.getDraftContents()) {
                    sec.setArticleId(record.getId());
                }
                session.getSectionModelDao().insertOrReplaceInTx(model.getDraftContents(), true);
            }
        } catch (Exception e) {
            AppLogger.printThrowable(e);
            return null;
        }
        return record.getId();
    }

    private void updateDraft(ArticleModel model) {
        if (model != null && model.getLocalDbKey() != null) {
            try {
                ArticleDraft record = new ArticleDraft();
                record.fromArticle(model);
                daoSession.getArticleDraftDao().update(record);
            } catch (Exception e) {
                AppLogger.printThrowable(e);
            }
        }
    }

    /**
     * 删除草稿
     */
    private void deleteDraft() {
        // Removes the draft rows and cached images, tells draft listeners, and closes the screen.
        MobclickAgent.onEvent(this, "article_draft_delete");
        deleteArticleRecord(currentArticle);
        EventMessage.postAction("ArticleDraftDeleted");
        BApp.draftChanged = true;
        finish();
    }

    private boolean isDraftNew() {
        // A draft counts as new until it has a work number with a positive status; the exit dialog
        // then offers to delete it instead of undoing edits.
        return currentArticle == null || (TextUtils.isEmpty(currentArticle.getWorkno()) || currentArticle.getStatus() <= 0);
    }

    private boolean initByMode() {
        // Create mode builds an empty article at once. The other modes only check that the id they
        // need was given, because their content loads later; returning false makes onCreate
        // finish.
        if (editMode == MODE_CREATE) {
            currentArticle = new ArticleModel();
            currentArticle.setTitle("");
            currentArticle.setProductType("tuwen");
            currentArticle.setCreatetime(StringUtils.formatDateTime(new Date()));
            ArrayList<SectionModel> models = new ArrayList<>();
            try {
                ensureImageCache();
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentArticle.setDraftContents(models);
            sectionAdapter.setArticle(currentArticle);
            sectionAdapter.notifyDataSetChanged();
            cacheAllImages(false);
        } else if (editMode == MODE_EDIT) {
            if (TextUtils.isEmpty(workNo)) {
                return false;
            }
        } else if (editMode == MODE_DRAFT || editMode == MODE_COPY) {
            if (draftId < 0L) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Collects every image, location picture and video thumbnail path and hands them to the cache
     * in one run. With changeLocalSetting the files are first copied into the cache directory, so
     * the collected paths point at those copies.
     */
    private void cacheAllImages(boolean changeLocalSetting) {
        if (currentArticle == null) {
            showToast("数据错误!");
            finish();
        }
        if (currentArticle.getDraftContents() == null) {
            currentArticle.setDraftContents(new ArrayList<>());
        }
        ensureImageCache();

        if (changeLocalSetting) {
            saveImagesToLocal();
        }
        ArrayList<String> files = new ArrayList<>();
        ArrayList<ArticleImageCache.ImageRequest> list = new ArrayList<>();
        for (SectionModel section : currentArticle.getDraftContents()) {
            if (!TextUtils.isEmpty(section.getImagePath())) {
                files.add(section.getImagePath());
            }
            if (!TextUtils.isEmpty(section.getLocationPicPath())) {
                files.add(section.getLocationPicPath());
            }
            if (!TextUtils.isEmpty(section.getVideoThumbPath())) {
                files.add(section.getVideoThumbPath());
            }
        }
        imageCache.start(files, list);
    }

    /**
     * Gives a copied draft its own files: the original cover and each section's media are copied
     * under new names into the cache directory and the paths switched to the copies, while a
     * failed copy keeps the old path. Per section only the first present of image, location
     * picture and video thumbnail is copied, plus the video file. The shared temp directory for
     * similar works is emptied afterwards.
     */
    private void saveImagesToLocal() {
        if (currentArticle == null || currentArticle.getDraftContents() == null) {
            return;
        }
        ensureImageCache();

        File rootDir = imageCache.getDir();
        if (!TextUtils.isEmpty(currentArticle.getLocalOriginCover())) {
            File file = new File(rootDir, AppUtils.newFileName());
            try {
                AppLogger.logInfo(LOG_TAG, "save cover orig pic:" + currentArticle.getLocalOriginCover() + " to:" + file.getAbsolutePath());
                FileUtil.copyFile(new File(currentArticle.getLocalOriginCover()), file);
                currentArticle.setLocalOriginCover(file.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (SectionModel section : currentArticle.getDraftContents()) {
            if (!TextUtils.isEmpty(section.getImagePath())) {
                File file = new File(rootDir, AppUtils.newFileName());
                try {
                    AppLogger.logInfo(LOG_TAG, "save image pic:" + section.getImagePath() + " to:" + file.getAbsolutePath());
                    FileUtil.copyFile(new File(section.getImagePath()), file);
                    section.setImagePath(file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (!TextUtils.isEmpty(section.getLocationPicPath())) {
                File file = new File(rootDir, AppUtils.newFileName());
                try {
                    AppLogger.logInfo(LOG_TAG, "save location pic:" + section.getLocationPicPath() + " to:" + file.getAbsolutePath());
                    FileUtil.copyFile(new File(section.getLocationPicPath()), file);
                    section.setLocationPicPath(file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (!TextUtils.isEmpty(section.getVideoThumbPath())) {
                File file = new File(rootDir, AppUtils.newFileName());
                try {
                    AppLogger.logInfo(LOG_TAG, "save video pic:" + section.getVideoThumbPath() + " to:" + file.getAbsolutePath());
                    FileUtil.copyFile(new File(section.getVideoThumbPath()), file);
                    section.setVideoThumbPath(file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(section.getVideoPath())) {
                File file = new File(rootDir, AppUtils.newFileName());
                try {
                    AppLogger.logInfo(LOG_TAG, "save video:" + section.getVideoPath() + " to:" + file.getAbsolutePath());
                    FileUtil.copyFile(new File(section.getVideoPath()), file);
                    section.setVideoPath(file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        FileUtil.clearDirectory(ArticleDraftManager.getSimilarTempDir(this));
    }

    /**
     * Queues only the given files; images cached earlier are left alone.
     */
    private void cacheImages(ArrayList<String> files) {
        if (currentArticle == null) {
            showToast("数据错误!");
            finish();
        }
        if (currentArticle.getDraftContents() == null) {
            currentArticle.setDraftContents(new ArrayList<>());
        }
        ensureImageCache();

        if (files == null || files.isEmpty()) {
            return;
        }
        imageCache.start(files, null);
    }

    /**
     * Single-file form of cacheImages, used after a replace, an edit or a cover choice.
     */
    private void cacheImage(String file) {
        if (TextUtils.isEmpty(file)) {
            return;
        }
        if (currentArticle == null) {
            showToast("数据错误!");
            finish();
        }
        if (currentArticle.getDraftContents() == null) {
            currentArticle.setDraftContents(new ArrayList<>());
        }
        ensureImageCache();

        ArrayList<String> files = new ArrayList<>();
        files.add(file);
        imageCache.start(files, null);
    }

    /**
     * Returns the cache, creating it first when needed.
     */
    private ArticleImageCache ensureCacheAndGet() {
        ensureImageCache();
        return imageCache;
    }

    /**
     * Creates the cache once. Its size limits follow highQuality at creation, and the image
     * pickers reset them when the quality choice changes. Listener callbacks report through the
     * handler; onProgress also stores the cache path on every section whose image path equals the
     * original file.
     */
    private void ensureImageCache() {
        if (imageCache == null) {
            imageCache = ArticleImageCache.forArticle(this, currentArticle == null ? null : currentArticle.getUuid());
            // The two limits are 2640 and 1440 for high quality, 2200 and 1200 otherwise.
            imageCache.setMaxSize(highQuality ? 2640 : 2200, highQuality ? 1440 : 1200);
            imageCache.setListener(new ArticleImageCache.ImageCacheListener() {

                @Override
                public void onComplete() {
                    handler.sendEmptyMessage(MSG_CACHE_DONE);
                }

                @Override
                public void onError(String cacheFile, String originalFile) {
                    AppLogger.logError(LOG_TAG, "缓存图片" + cacheFile + "失败:" + originalFile);
                    handler.sendEmptyMessage(MSG_CACHE_FAILED);
                }

                @Override
                public void onProgress(int index, int count, String cacheFile, String originalFile) {
                    AppLogger.logInfo(LOG_TAG, "缓存图片:" + originalFile + " 至:" + cacheFile);
                    if (currentArticle != null && currentArticle.getDraftContents() != null) {
                        for (SectionModel section : currentArticle.getDraftContents()) {
                            if (originalFile.equals(section.getImagePath())) {
                                section.setCachePath(cacheFile);
                            }
                        }
                    }
                    handler.sendMessage(handler.obtainMessage(MSG_CACHE_PROGRESS, index, count));
                }

                @Override
                public void onStart() {
                    handler.sendEmptyMessage(MSG_CACHE_START);
                }
            });
        }
    }

    /**
     * A null bundle leaves the defaults, which keeps editMode at MODE_NONE and makes onCreate
     * finish.
     */
    private void readArguments(Bundle intentExtra) {
        if (intentExtra == null) {
            return;
        }
        editMode = intentExtra.getInt(KEY_MODE, MODE_NONE);
        workNo = intentExtra.getString(KEY_WORK_NO);
        groupId = intentExtra.getLong("EXTRA_GROUP_ID");
        templateId = intentExtra.getString("TEMPLATE_ID");
        draftId = intentExtra.getLong(KEY_DRAFT_ID, -1L);
        changeSectionId = intentExtra.getString(KEY_CHANGE_SECTION);
        maxSectionCount = intentExtra.getInt(KEY_SECTION_MAX_COUNT, 0);
        maxSectionCountVip = intentExtra.getInt(KEY_SECTION_MAX_COUNT_VIP, 0);
        publishToGroup = intentExtra.getBoolean("EXTRA_PUBLISH_TO_GROUP");
        isCreateMode = intentExtra.getBoolean(KEY_IS_CREATE_MODE);
        ecardNo = intentExtra.getString("EXTRA_ECART_NO");
        showWorksAfterCreate = intentExtra.getBoolean(KEY_SHOW_WORKS_AFTER_CREATE);
        highQuality = intentExtra.getBoolean(KEY_IMAGE_HIGH_QUALITY);
        similarCopyWorkNo = intentExtra.getString(KEY_SIMILAR_COPY_WORK_NO);

        //编辑作品时如有本地草稿则改为草稿模式
        if (MODE_EDIT == editMode && !TextUtils.isEmpty(workNo) && draftId < 0L) {
            // Editing a work that already has a local draft opens the draft instead, so local
            // edits take precedence over the server copy; the lookup needs daoSession, which
            // onCreate sets before calling here.
            Long id = findDraftIdByWorkNo(workNo, daoSession);
            if (id != null && id >= 0L) {
                draftId = id.intValue();
                editMode = MODE_DRAFT;
            }
        }
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.lv_item);
        loadingView = findViewById(R.id.view_loading);
    }

    private void setupEditorSpecific() {
    }

    @NonNull
    private Pair<Integer, SectionModel> countUploadSteps() {
        // Counts the files still to upload using the same tests doUpload applies. Example: a local
        // cover, an original cover equal to section A's image, and images B and C without photo
        // ids give 1 + 1 + 2 = 4, with A returned as the second value because its upload is folded
        // into the original cover step.
        if (isArticleEmpty()) {
            return new Pair<>(0, null);
        }
        int total = 0;
        SectionModel firstImageToTransform = null;

        if (!TextUtils.isEmpty(currentArticle.getLocalCover())) {
            total++;
        }
        if (!TextUtils.isEmpty(currentArticle.getLocalOriginCover())) {
            total++;
        }
        for (SectionModel model : currentArticle.getDraftContents()) {
            if (model.isLocation() && !TextUtils.isEmpty(model.getLocationPicPath())
                    && TextUtils.isEmpty(model.getLocationPicUrl()) && TextUtils.isEmpty(model.getLocationOssKey())) {
                total++;
                continue;
            }
            if (model.isVideo()) {
                if (TextUtils.isEmpty(model.getVideoUrl()) && !TextUtils.isEmpty(model.getVideoPath())) {
                    total++;
                }
                if (TextUtils.isEmpty(model.getVideoThumbUrl()) && !TextUtils.isEmpty(model.getVideoThumbPath())) {
                    total++;
                }
                continue;
            }
            // When several sections share the original cover's image, the last one met is returned
            // and none of them is counted separately.
            if (model.getPhotoId() <= 0L && !TextUtils.isEmpty(model.getImagePath())) {
                //与封面原图相同的图片随封面计数
                if (currentArticle.getCoverPicId() <= 0L && !TextUtils.isEmpty(currentArticle.getLocalOriginCover()) &&
                        currentArticle.getLocalOriginCover().equals(model.getImagePath())) {
                    firstImageToTransform = model;
                    continue;
                }
                total++;
            }
        }
        return new Pair<>(total, firstImageToTransform);
    }

    private void startUpload() {
        // isUploading is set first so the next button stays blocked. The section list and the DAO
        // are captured here for the worker; without a work number or sections it fails at once
        // through MSG_UPLOAD_FAILED.
        isUploading = true;
        if (currentArticle != null && !TextUtils.isEmpty(currentArticle.getWorkno()) && !isArticleEmpty()) {
            List<SectionModel> sections = currentArticle.getDraftContents();
            handler.sendEmptyMessage(MSG_UPLOAD_START);
            try {
                SectionModelDao dao = daoSession.getSectionModelDao();
                String workNo = currentArticle.getWorkno();
                uploadThread = new Thread(() -> uploadSections(sections, workNo, dao), "upload:" + workNo);
                uploadThread.start();
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(MSG_UPLOAD_FAILED);
                handler.sendEmptyMessage(MSG_HIDE_LOADING);
                handler.sendEmptyMessage(MSG_PUBLISH_FAILED);
            }
            return;
        }
        dismissPublishProgress();
        Message.obtain(handler, MSG_UPLOAD_FAILED, "数据错误!").sendToTarget();
    }

    private void doUpload(List<SectionModel> sections, String workNo, SectionModelDao dao) {
        // Runs on the upload thread. Order: the local cover, then the original cover or the
        // section image matching it, then each section in list order; the first failure sends one
        // failure message and stops. Each uploaded section is marked status 2 and written back
        // through the DAO so a later attempt skips it. When all succeed the article is synced on
        // this same thread.
        if (currentArticle == null) {
            return;
        }
        Pair<Integer, SectionModel> pair = countUploadSteps();
        int total = pair.first;
        SectionModel imageToUpload = pair.second;
        int processed = 0;
        boolean coverFailed = false;

        // The local cover's storage key and small picture replace its local path, counting as the
        // first progress step.
        if (!TextUtils.isEmpty(currentArticle.getLocalCover())) {
            UploadHelper.ImageBean image = uploadImageFile(currentArticle.getLocalCover());
            if (image != null && !TextUtils.isEmpty(image.ossKey)) {
                currentArticle.setCoverOssKey(image.ossKey);
                currentArticle.setCoverpic(image.smallpic);
                currentArticle.setLocalCover(null);
                handler.sendEmptyMessage(MSG_COVER_UPLOADED);
                handler.sendMessage(handler.obtainMessage(MSG_UPLOAD_PROGRESS, 1, total));
                processed = 1;
            } else {
                handler.sendEmptyMessage(MSG_COVER_UPLOAD_FAILED);
                coverFailed = true;
            }
        }

        if (coverFailed) {
            handler.sendEmptyMessage(MSG_UPLOAD_FAILED);
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            Message.obtain(handler, MSG_UPLOAD_FAILED, "网络错误!").sendToTarget();
            return;
        }

        boolean failed = false;
        boolean outOfMemory = false;
        // The section whose image is the original cover is uploaded as a section photo and its
        // photo id reused as the cover, so the same file is not sent twice; its photo id is then
        // set, so the loop below skips it.
        if (imageToUpload != null && imageToUpload.getPhotoId() <= 0L) {
            //与封面原图相同的段落图片,上传后同时作为封面
            ResUploadImage pic = uploadSectionImage(workNo, imageToUpload);
            if (pic != null) {
                if (uploadOutOfMemory == pic) {
                    imageToUpload.setUploadStatus(-1);
                    Message.obtain(handler, MSG_COVER_UPLOAD_FAILED, "内存不足").sendToTarget();
                    failed = true;
                    outOfMemory = true;
                } else {
                    imageToUpload.setUploadStatus(2);
                    imageToUpload.setPhotoId(pic.photoid);
                    imageToUpload.setSmallPic(pic.smallpic);
                    currentArticle.setCoverPicId(pic.photoid);
                    currentArticle.setCoverpic(pic.smallpic);
                    currentArticle.setLocalOriginCover(null);
                    dao.update(imageToUpload);
                    processed++;
                    handler.sendEmptyMessage(MSG_COVER_UPLOADED);
                    handler.sendMessage(handler.obtainMessage(MSG_UPLOAD_PROGRESS, processed, total));
                }
            } else {
                imageToUpload.setUploadStatus(-1);
                handler.sendEmptyMessage(MSG_COVER_UPLOAD_FAILED);
                failed = true;
            }
        } else if (!TextUtils.isEmpty(currentArticle.getLocalOriginCover())) {
            // Otherwise the original cover is uploaded on its own, preferring the scaled cache
            // copy when one exists.
            File cacheFile = imageCache != null ? imageCache.getFile(currentArticle.getLocalOriginCover()) : null;
            File coverFile = (cacheFile == null || !cacheFile.exists())
                    ? new File(currentArticle.getLocalOriginCover()) : cacheFile;
            UploadHelper.ImageBean image = uploadImageFile(coverFile.getAbsolutePath());
            if (image != null && !TextUtils.isEmpty(image.ossKey)) {
                currentArticle.setCoverOrigOssKey(image.ossKey);
                currentArticle.setLocalOriginCover(null);
                processed++;
                handler.sendEmptyMessage(MSG_COVER_UPLOADED);
                handler.sendMessage(handler.obtainMessage(MSG_UPLOAD_PROGRESS, processed, total));
            } else {
                handler.sendEmptyMessage(MSG_COVER_UPLOAD_FAILED);
                failed = true;
            }
        }

        if (failed) {
            if (outOfMemory) {
                Message.obtain(handler, MSG_UPLOAD_FAILED, "内存不足").sendToTarget();
            } else {
                handler.sendEmptyMessage(MSG_UPLOAD_FAILED);
            }
            return;
        }
        if (!BApp.isNetworkAvailable()) {
            Message.obtain(handler, MSG_UPLOAD_FAILED, "网络错误!").sendToTarget();
            return;
        }

        for (SectionModel section : sections) {
            // Location pictures that already have a URL or storage key, or have no local path, are
            // skipped.
            if (section.isLocation()) {
                //地图
                if (!TextUtils.isEmpty(section.getLocationPicUrl()) || !TextUtils.isEmpty(section.getLocationOssKey())
                        || TextUtils.isEmpty(section.getLocationPicPath())) {
                    continue;
                }
                UploadHelper.ImageBean bean = uploadImageFile(section.getLocationPicPath());
                if (bean == null) {
                    section.setUploadStatus(-1);
                    failed = true;
                    break;
                }
                if (uploadOutOfMemory == bean) {
                    section.setUploadStatus(-1);
                    outOfMemory = true;
                    failed = true;
                    break;
                }
                section.setUploadStatus(2);
                section.setLocationOssKey(bean.ossKey);
                dao.update(section);
                processed++;
                handler.sendMessage(handler.obtainMessage(MSG_UPLOAD_PROGRESS, processed, total));
            } else if (section.isVideo()) {
                // Video file first, then frames for any uploaded video, then the thumbnail when it
                // still lacks a URL.
                if (TextUtils.isEmpty(section.getVideoUrl()) && !TextUtils.isEmpty(section.getVideoPath())) {
                    //上传视频
                    ResUploadImage video = uploadVideo(workNo, section.getVideoPath());
                    if (video == null) {
                        section.setUploadStatus(-1);
                        failed = true;
                        break;
                    }
                    if (uploadOutOfMemory == video) {
                        section.setUploadStatus(-1);
                        outOfMemory = true;
                        failed = true;
                        break;
                    }
                    section.setUploadStatus(2);
                    section.setVideoUrl(video.pic);
                    dao.update(section);
                    processed++;
                    handler.sendMessage(handler.obtainMessage(MSG_UPLOAD_PROGRESS, processed, total));
                }
                extractVideoFramesOf(section);
                if (!TextUtils.isEmpty(section.getVideoThumbUrl()) || TextUtils.isEmpty(section.getVideoThumbPath())) {
                    continue;
                }
                //上传视频缩略图
                ResUploadImage thumb = uploadImageFile(section.getVideoThumbPath());
                if (thumb == null) {
                    section.setUploadStatus(-1);
                    failed = true;
                    break;
                }
                if (uploadOutOfMemory == thumb) {
                    section.setUploadStatus(-1);
                    outOfMemory = true;
                    failed = true;
                    break;
                }
                section.setUploadStatus(2);
                section.setVideoThumbUrl(thumb.pic);
                dao.update(section);
                processed++;
                handler.sendMessage(handler.obtainMessage(MSG_UPLOAD_PROGRESS, processed, total));
            } else {
                // Plain sections upload only when they hold a local image without a photo id; the
                // cancel and network checks run after every such section, text-only ones included.
                if (section.getPhotoId() <= 0L && !TextUtils.isEmpty(section.getImagePath())) {
                    ResUploadImage pic = uploadSectionImage(workNo, section);
                    if (pic == null) {
                        section.setUploadStatus(-1);
                        failed = true;
                        break;
                    }
                    if (uploadOutOfMemory == pic) {
                        section.setUploadStatus(-1);
                        outOfMemory = true;
                        failed = true;
                        break;
                    }
                    section.setUploadStatus(2);
                    section.setPhotoId(pic.photoid);
                    section.setSmallPic(pic.smallpic);
                    dao.update(section);
                    processed++;
                    handler.sendMessage(handler.obtainMessage(MSG_UPLOAD_PROGRESS, processed, total));
                }
                if (isPublishCancelled) {
                    handler.sendEmptyMessage(MSG_UPLOAD_CANCELLED);
                    return;
                }
                if (!BApp.isNetworkAvailable()) {
                    Message.obtain(handler, MSG_UPLOAD_FAILED, "网络错误!").sendToTarget();
                    return;
                }
            }
        }
        if (failed) {
            if (outOfMemory) {
                Message.obtain(handler, MSG_UPLOAD_FAILED, "内存不足").sendToTarget();
            } else {
                handler.sendEmptyMessage(MSG_UPLOAD_FAILED);
            }
            return;
        }
        // The success message clears isUploading, then the blocking sync call runs on this thread.
        handler.sendEmptyMessage(MSG_UPLOAD_SUCCESS);
        uploadArticleToServer();
    }

    /**
     * Upload file preference: the section's cache path if it exists, then the cache's copy of the
     * image path, then the original file. After the file goes up the server is asked for the photo
     * record; a missing or non-positive photo id triggers one retry, and a second miss returns
     * null, as does any exception.
     */
    private UploadHelper.ImageBean uploadSectionImage(String workNo, SectionModel s) {
        if (TextUtils.isEmpty(workNo) || s == null || s.getPhotoId() > 0L || TextUtils.isEmpty(s.getImagePath())) {
            return null;
        }
        try {
            if (imageCache == null) {
                return null;
            }
            //优先使用缓存文件
            File cachedFile;
            if (!TextUtils.isEmpty(s.getCachePath())) {
                cachedFile = new File(s.getCachePath());
                if (!cachedFile.exists()) {
                    cachedFile = imageCache.getFile(s.getImagePath());
                }
            } else {
                cachedFile = imageCache.getFile(s.getImagePath());
            }
            if (cachedFile == null || !cachedFile.exists()) {
                cachedFile = new File(s.getImagePath());
                AppLogger.logWarn(LOG_TAG, "上传原图:" + s.getImagePath());
                if (!cachedFile.exists()) {
                    AppLogger.logError(LOG_TAG, "图片文件不存在!" + s.getImagePath());
                    return null;
                }
            }
            UploadHelper.ImageBean bean = new UploadHelper.ImageBean(cachedFile.getAbsolutePath());
            boolean success = UploadManager.uploadTuwenWorkImage(this, bean).isSuccess();
            if (!success || TextUtils.isEmpty(bean.ossKey)) {
                return null;
            }
            //通知服务器,失败时重试一次
            ResultData<ResUploadImage> result = UploadHelper.fetchUploadedImage(workNo, bean.ossKey, "work_photo");
            if (result == null || !result.isSuccess() || result.data == null || result.data.photoid <= 0L) {
                result = UploadHelper.fetchUploadedImage(workNo, bean.ossKey, "work_photo");
                if (result == null || !result.isSuccess()) {
                    return null;
                }
                if (result.data == null || result.data.photoid <= 0L) {
                    return null;
                }
            }
            bean.photoid = result.data.photoid;
            bean.smallpic = result.data.smallpic;
            bean.pic = result.data.pic;
            return bean;
        } catch (Exception e) {
            AppLogger.printThrowable(e);
            return null;
        }
    }

    /**
     * Uploads one existing file and returns the bean only when it came back with a storage key; no
     * photo record is fetched, so callers use the key or the pic fields.
     */
    private UploadHelper.ImageBean uploadImageFile(String file) {
        if (TextUtils.isEmpty(file)) {
            return null;
        }
        File cacheFile = new File(file);
        if (!cacheFile.exists()) {
            return null;
        }
        try {
            UploadHelper.ImageBean bean = new UploadHelper.ImageBean(file);
            boolean success = UploadManager.uploadTuwenWorkImage(this, bean).isSuccess();
            if (!success || TextUtils.isEmpty(bean.ossKey)) {
                return null;
            }
            return bean;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Marks the bean as a video before the shared upload call; success needs a storage key, and an
     * analytics event is recorded for it.
     */
    private UploadHelper.ImageBean uploadVideo(String workNo, String videoPath) {
        if (TextUtils.isEmpty(workNo) || TextUtils.isEmpty(videoPath)) {
            return null;
        }
        try {
            UploadHelper.ImageBean bean = new UploadHelper.ImageBean(videoPath);
            bean.isVideo = true;
            BaseResult result = UploadManager.uploadTuwenWorkImage(this, bean);
            AppLogger.logInfo(LOG_TAG, "uploadVideo:" + bean.toString());
            if (!result.isSuccess() || TextUtils.isEmpty(bean.ossKey)) {
                return null;
            }
            AppConstants.AnalyticsEvents.onEvent(this, "video_upload");
            return bean;
        } catch (Exception e) {
            AppLogger.printThrowable(e);
            return null;
        }
    }

    //服务器返回的失效图片,清除后待重新上传
    private void applyUploadedImages(List<ResUploadImage> list) {
        // For each photo id the server reports as gone, the first section holding it loses its
        // photo id, small picture and image URI, so its local image is uploaded again. The draft
        // is saved only when something changed.
        if (list == null || list.isEmpty() || currentArticle == null)
            return;
        boolean changed = false;
        for (ResUploadImage pic : list) {
            for (SectionModel section : currentArticle.getDraftContents()) {
                if (section.getPhotoId() == pic.photoid) {
                    section.setSmallPic("");
                    section.setPhotoId(0L);
                    section.setImageUri("");
                    changed = true;
                    break;
                }
            }
        }
        if (changed) {
            saveDraft(currentArticle);
        }
    }

    private void editSectionImage(SectionModel s) {
        // Remembers the section for the result, then crops the local file if it exists, crops the
        // stored URI when there is no local path but a URI, and otherwise opens the picker for a
        // replacement.
        if (s == null || s.getKey() == null) {
            return;
        }
        changeSectionId = s.getKey();
        if (TextUtils.isEmpty(s.getImagePath())) {
            if (TextUtils.isEmpty(s.getImageUri())) {
                pickReplacementImage(s);
            } else {
                startCropImage(Uri.parse(s.getImageUri()));
            }
            return;
        }
        File file = new File(s.getImagePath());
        if (!file.exists()) {
            pickReplacementImage(s);
            return;
        }
        startCropImage(Uri.fromFile(file));
    }

    private void pickReplacementImage(SectionModel s) {
        // Picker limited to exactly one image; the result comes back under REQ_CHANGE_IMAGE.
        if (s != null && s.getKey() != null) {
            changeSectionId = s.getKey();
            PickerSession.getInstance().reset();
            startActivityForResult(PickerActivity.buildPickerIntentSimple(this, 1, 1,
                    CustomSize.ArticleSize, true, "tuwen"), REQ_CHANGE_IMAGE);
        }
    }

    private void ignoreSection(SectionModel s) {
    }

    private void playSectionVideo(SectionModel s) {
        // Plays the local file when there is one, otherwise the uploaded URL.
        if (s == null || s.getKey() == null || !s.isVideo()) {
            return;
        }
        if (!TextUtils.isEmpty(s.getVideoPath())) {
            VideoPlayActivity.start(this, Uri.fromFile(new File(s.getVideoPath())));
        } else if (!TextUtils.isEmpty(s.getVideoUrl())) {
            VideoPlayActivity.start(this, Uri.parse(s.getVideoUrl()));
        }
    }

    private void deleteSectionWithConfirm(SectionModel sec, int pos) {
        // Deletion runs only after the user confirms in the dialog; the position captured here is
        // the one deleteSection checks.
        CustomDialogFragment.OnDialogButtonListener listener = new CustomDialogFragment.OnDialogButtonListener() {
            @Override
            public void onOkClicked(String tag, String data) {
                deleteSection(sec, pos);
            }

            @Override
            public void onCancelClicked(String tag, String data) {
            }
        };
        CustomDialogFragment.showWithDefaultListener(getSupportFragmentManager(),
                "确定删除此段?",
                "取消", "删除", listener);
    }

    private void startCropImage(@NonNull Uri src) {
        // The editor writes into a new temp file and returns under REQ_CROP_COVER, which
        // handleImageEditResult handles; the same request code serves section image edits.
        configureImageEditor(ImageEditBuilder.ofWithProductType(src,
                        Uri.fromFile(createTempImageFile()), "tuwen"))
                .start(this, REQ_CROP_COVER);
    }

    private File createCacheFile() {
        // New uniquely named file in the cache directory, creating the directory if needed; falls
        // back to a temp file when the cache has no directory or throws.
        try {
            File dir = ensureCacheAndGet().getDir();
            if (dir != null) {
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                return new File(dir, AppUtils.newFileName());
            }
        } catch (Exception e) {
            AppLogger.printThrowable(e);
        }
        return createTempImageFile();
    }

    private File createTempImageFile() {
        // Falls back to a named file in the app's cache directory when the temp file cannot be
        // created.
        try {
            return File.createTempFile("edit.", null, ensureCacheAndGet().getDir());
        } catch (Exception e) {
            AppLogger.printThrowable(e);
            return new File(getCacheDir(), AppUtils.newFileName());
        }
    }

    private ImageEditBuilder configureImageEditor(@NonNull ImageEditBuilder builder) {
        // JPEG at quality 100 without filters, bitmaps up to 4096 px and up to 20 times zoom, with
        // toolbar and widget colours set.
        ImageEditBuilder.ImageEditOptions options = new ImageEditBuilder.ImageEditOptions();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(100);
        options.setFilterEnabled(false);
        builder.setEditMode(true);
        options.setMaxBitmapSize(4096);
        options.setMaxScaleMultiplier(20.0F);
        options.setToolbarColor(Color.argb(255, 0x17, 0x81, 0xfb));
        options.setActiveWidgetColor(Color.argb(255, 0x17, 0x81, 0xfb));
        return builder.setOptions(options);
    }

    private void updateImportProgress(int index, int count) {
        // Percent is index*100/count, so 3 of 12 gives 25; a count of zero or less divides by 100
        // instead.
        if (progressDialog == null) {
            return;
        }
        progressDialog.setProgress(index * 100 / (count <= 0 ? 100 : count), "正在导入图片...");
    }

    private void updatePublishProgress() {
        // Adds one step per call: with a total of 6 the third call shows 50%. A total of zero
        // shows 100%.
        int done = ++publishDone;
        if (publishDialog != null) {
            publishDialog.setProgress(done,
                    publishTotal <= 0 ? "100%" :
                            publishDone * 100 / publishTotal + "%\r正在发布...");
        }
    }

    private void refreshAdapter() {
        // Hands the current article to the adapter and rebinds every row.
        sectionAdapter.setArticle(currentArticle);
        sectionAdapter.notifyDataSetChanged();
    }

    private void publishArticle() {
        // A work that already has a number skips creation and asks the server for expired photos
        // first; without a work URL it is still treated as a creation for what opens afterwards.
        if (!TextUtils.isEmpty(currentArticle.getWorkno())) {
            if (TextUtils.isEmpty(currentArticle.getWorkurl())) {
                isCreateMode = true;
            }
            //修改作品
            MobclickAgent.onEvent(this, "article_modify");
            showPublishProgress(countUploadSteps().first + 2);
            uploadImages();
            return;
        }
        MobclickAgent.onEvent(this, "article_create");
        // In the card app a work is created under a card, so a card number is needed before the
        // create request.
        if (FeatureFlags.isECardApp() && TextUtils.isEmpty(ecardNo)) {
            ECard card = ECardManager.getInstance().getCurrentCard();
            if (card != null) {
                ecardNo = card.getCardNo();
            }
            if (TextUtils.isEmpty(ecardNo)) {
                ECardManager.getInstance().loadCard(accountId, null);
                showToast("请先创建名片!");
            }
            return;
        }
        //创建作品
        isCreating = true;
        isCreateMode = true;
        try {
            // The dialog is sized before the create request, so the step counted when the work
            // number arrives has room in the total.
            showPublishProgress(countUploadSteps().first + 2);
            Map<String, Object> paramMap = DataHelper.createParams(accountId);
            paramMap.put("prodtype", "tuwen");
            if (FeatureFlags.isECardApp()) {
                paramMap.put("parent_workno", ecardNo);
            } else {
                paramMap.put("productid", AppConstants.tuwenProductId);
            }
            // Each create request carries a freshly generated random value.
            paramMap.put("random", DataHelper.encode(AppUtils.newFileName()));
            if (!TextUtils.isEmpty(templateId)) {
                paramMap.put("templateno", templateId);
            }
            Call<ResultData<WorksItem>> call = getDraftApi().makework(paramMap);
            call.enqueue(new Callback<ResultData<WorksItem>>() {
                @Override
                public void onResponse(Call<ResultData<WorksItem>> call, Response<ResultData<WorksItem>> response) {
                    try {
                        ResultData<WorksItem> data = response.body();
                        if (data != null && data.isSuccess() && data.data != null) {
                            // The new work number, URL and key are written into the draft row
                            // before uploads begin, so a later failure leaves the draft tied to
                            // the created work.
                            currentArticle.setWorkno(data.data.getWorkno());
                            currentArticle.setWorkurl(data.data.getWorkurl());
                            currentArticle.setWorkKey(data.data.getWorkKey());
                            defaultTitle = data.data.getTitle();
                            ArticleDraft draft = new ArticleDraft();
                            draft.fromArticle(currentArticle);
                            daoSession.getArticleDraftDao().update(draft);
                            handler.sendMessage(handler.obtainMessage(MSG_UPLOAD_STEP, data.data));
                            return;
                        }
                        String message = (data == null) ? null : data.getResultDesc();
                        // A missing body is reported as result 1, which handleErrorCode ignores.
                        int result = (data == null) ? 1 : data.result;
                        Message.obtain(handler, MSG_CREATE_FAILED, result, 0, message).sendToTarget();
                    } catch (Exception e) {
                        AppLogger.printThrowable(e);
                        handler.sendEmptyMessage(MSG_CREATE_FAILED);
                    }
                }

                @Override
                public void onFailure(Call<ResultData<WorksItem>> call, Throwable t) {
                    t.printStackTrace();
                    handler.sendEmptyMessage(MSG_CREATE_FAILED);
                }
            });
        } catch (Exception e) {
            AppLogger.printThrowable(e);
            showToast("出错了!");
            isCreating = false;
            handler.sendEmptyMessage(MSG_HIDE_LOADING);
        }
    }

    //查询服务器上已失效的图片
    private void uploadImages() {
        // Asks which photos of this work the server has expired; isLoadingImages blocks publishing
        // until the reply message arrives.
        try {
            isLoadingImages = true;
            showPublishProgress(countUploadSteps().first + 2);
            Map<String, Object> paramMap = DataHelper.createParams(accountId);
            paramMap.put("workno", currentArticle.getWorkno());
            Call<ResultList<ResUploadImage>> call = getDraftApi().getExpiredPhotos(paramMap);
            call.enqueue(new Callback<ResultList<ResUploadImage>>() {
                @Override
                public void onResponse(@NonNull Call<ResultList<ResUploadImage>> call, @NonNull Response<ResultList<ResUploadImage>> response) {
                    try {
                        ResultList<ResUploadImage> data = response.body();
                        if (data != null && data.isSuccess()) {
                            handler.sendMessage(handler.obtainMessage(MSG_IMAGE_LIST_LOADED, data.list));
                            return;
                        }
                        String message = (data == null) ? null : data.getResultDesc();
                        handler.sendMessage(handler.obtainMessage(MSG_IMAGE_LIST_FAILED, message));
                    } catch (Exception e) {
                        AppLogger.printThrowable(e);
                        handler.sendEmptyMessage(MSG_IMAGE_LIST_FAILED);
                    }
                }

                @Override
                public void onFailure(@NonNull Call<ResultList<ResUploadImage>> call, @NonNull Throwable t) {
                    t.printStackTrace();
                    handler.sendEmptyMessage(MSG_IMAGE_LIST_FAILED);
                }
            });
        } catch (Exception e) {
            AppLogger.printThrowable(e);
            showToast("出错了!");
            isLoadingImages = false;
            handler.sendEmptyMessage(MSG_HIDE_LOADING);
            handler.sendEmptyMessage(MSG_IMAGE_LIST_FAILED);
        }
    }

    /**
     * Called only from the upload thread, so the blocking execute runs off the main thread. An
     * empty title takes the one the server returned at creation.
     */
    private void uploadArticleToServer() {
        if (currentArticle == null) {
            return;
        }
        isSaving = true;
        if (isArticleEmpty() || TextUtils.isEmpty(currentArticle.getWorkno())) {
            isSaving = false;
            handler.sendEmptyMessage(MSG_HIDE_LOADING);
            handler.sendMessage(handler.obtainMessage(MSG_PUBLISH_FAILED, "数据错误!"));
            return;
        }

        try {
            if (TextUtils.isEmpty(currentArticle.getTitle())) {
                currentArticle.setTitle(defaultTitle);
            }
            ReqSyncWork param = new ReqSyncWork(accountId);
            param.populateFrom(currentArticle);
            if (!TextUtils.isEmpty(similarCopyWorkNo)) {
                param.setCopyWorkno(similarCopyWorkNo);
            }

            // The section count is read before the sync for the analytics event sent on success.
            int pageCount = currentArticle.getDraftContents().size();
            Response<ResultData<ArticleModel>> response = new Retrofit.Builder()
                    .baseUrl("https://api.photoapp.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(OkHttpUtil.getClient())
                    .build()
                    .create(EcardApiService.class)
                    .SynTuwenWork(param)
                    .execute();
            isSaving = false;
            ResultData<ArticleModel> data = response.body();
            if (data != null && data.isSuccess() && data.data != null) {
                // buildDraftContents fills the returned model's section list before it is opened;
                // the local draft and its cache are removed because the server copy is now
                // current.
                data.data.buildDraftContents();
                //作品已提交,删除本地草稿
                deleteArticleRecord(currentArticle);
                BApp.needRefreshWorks = true;
                Message.obtain(handler, MSG_PUBLISH_OK, data.data).sendToTarget();
                MobclickAgent.onEvent(this, "article_create");
                AppConstants.AnalyticsEvents.onEvent(this, "article_create_section_count", pageCount);
                return;
            }
            String message = (data == null) ? null : data.getResultDesc();
            int result = (data == null) ? 1 : data.result;
            handler.sendEmptyMessage(MSG_HIDE_LOADING);
            Message.obtain(handler, MSG_PUBLISH_FAILED, result, 0, message).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
            isSaving = false;
            handler.sendEmptyMessage(MSG_HIDE_LOADING);
            handler.sendEmptyMessage(MSG_PUBLISH_FAILED);
        }
    }

    /**
     * True for no article, no section list or no sections; most handlers treat this as nothing to
     * act on.
     */
    private boolean isArticleEmpty() {
        return currentArticle == null || currentArticle.getDraftContents() == null ||
                currentArticle.getDraftContents().isEmpty();
    }

    private boolean hasImagePath(String path) {
        if (currentArticle != null && currentArticle.getDraftContents() != null && !TextUtils.isEmpty(path)) {
            for (SectionModel section : currentArticle.getDraftContents()) {
                if (path.equals(section.getImagePath())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void loadDraftAsync(Long draftId) {
        try {
            new Thread(() -> loadDraftInBackground(draftId)).start();
        } catch (Exception ex) {
            ex.printStackTrace();
            handler.sendEmptyMessage(MSG_DRAFT_LOAD_FAILED);
        }
    }

    /**
     * Loads on the calling worker thread; the result arrives as MSG_DRAFT_LOADED or
     * MSG_DRAFT_LOAD_FAILED.
     */
    private void loadDraftInBackground(Long draftId) {
        try {
            ArticleModel item = ArticleDraftManager.loadArticle(draftId, daoSession);
            if (item == null) {
                handler.sendEmptyMessage(MSG_DRAFT_LOAD_FAILED);
            } else {
                handler.sendMessage(handler.obtainMessage(MSG_DRAFT_LOADED, item));
            }
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
            handler.sendEmptyMessage(MSG_DRAFT_LOAD_FAILED);
        }
    }

    /**
     * Returns the first draft row for the work number, or null when there is none or the query
     * throws; forCurrentThread gives a query object for the calling thread.
     */
    private static Long findDraftIdByWorkNo(String workNo, DaoSession daoSession) {
        if (TextUtils.isEmpty(workNo) || daoSession == null) {
            return null;
        }
        try {
            List<ArticleDraft> list = daoSession.getArticleDraftDao().queryBuilder()
                    .where(ArticleDraftDao.Properties.WorkNo.eq(workNo)).build().forCurrentThread().list();
            if (list != null && !list.isEmpty()) {
                return list.get(0).getId();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * An idle scroll and a finished item animation both schedule the end-of-list check, so the add
     * popup appears when the user reaches the bottom.
     */
    private void setupRecyclerView() {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        sectionAdapter.setListener(sectionListener);
        BaseActivity.disableItemAnimation(recyclerView);
        recyclerView.setAdapter(sectionAdapter);

        new ItemTouchHelper(dragCallback).attachToRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scheduleLoadMoreCheck();
                }
            }
        });
        recyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void onAnimationFinished(@NonNull RecyclerView.ViewHolder item) {
                super.onAnimationFinished(item);
                scheduleLoadMoreCheck();
            }
        });
    }

    /**
     * Replaces any pending check, so a burst of events gives one check 250 ms after the last.
     */
    private void scheduleLoadMoreCheck() {
        handler.removeMessages(MSG_CHECK_LOAD_MORE);
        handler.sendEmptyMessageDelayed(MSG_CHECK_LOAD_MORE, 250L);
    }

    /**
     * Opens the add popup for the last section when the final row is fully visible and no popup is
     * open. The section index is (lastIndex-2)/2, so a last visible row of 9 gives index 3.
     */
    private void loadMoreIfNeeded() {
        if (isArticleEmpty()) {
            return;
        }
        if (addPopup != null) {
            return;
        }
        int lastIndex = layoutManager.findLastCompletelyVisibleItemPosition();
        if (lastIndex != sectionAdapter.getItemCount() - 1) {
            return;
        }
        View vw = layoutManager.findViewByPosition(lastIndex - 1);
        if (vw == null) {
            return;
        }
        int index = (lastIndex - 2) / 2;
        showAddPopup(index, vw, true);
    }

    /**
     * In create mode an untouched article, with no sections, music, title or local cover, leaves
     * at once and removes its draft row if one was written. An edit whose fingerprint still
     * matches the loaded one also leaves at once; since readArguments turns edits with a local
     * draft into draft mode, this applies only to works opened fresh from the server. Anything
     * else gets the keep-or-discard dialog.
     */
    private void handleExit() {
        if (MODE_CREATE == editMode) {
            if (currentArticle == null) {
                finish();
                return;
            }
            //内容、音乐、标题、封面均为空时直接退出
            if (isArticleEmpty() && currentArticle.getMusic() == null
                    && TextUtils.isEmpty(currentArticle.getTitle())
                    && TextUtils.isEmpty(currentArticle.getLocalCover())) {
                if (currentArticle.getLocalDbKey() != null) {
                    deleteDraft();
                } else {
                    finish();
                }
                return;
            }
        }
        //编辑模式下内容未更改时直接退出
        if (currentArticle != null && !TextUtils.isEmpty(originalJson)
                && !TextUtils.isEmpty(currentArticle.getWorkno())
                && currentArticle.getStatus() > 0 && MODE_EDIT == editMode) {
            String fingerPrint = HashUtil.digest(new Gson().toJson(currentArticle));
            if (originalJson.equals(fingerPrint)) {
                finish();
                return;
            }
        }

        // Confirm saves a draft and leaves; cancel deletes a new draft at once or, for a published
        // work, asks before dropping the local edits.
        CustomDialogFragment.OnDialogButtonListener listener = new CustomDialogFragment.OnDialogButtonListener() {
            @Override
            public void onOkClicked(String tag, String data) {
                //存为草稿
                saveAndExit();
            }

            @Override
            public void onCancelClicked(String tag, String data) {
                if (isDraftNew()) {
                    deleteDraft();
                } else {
                    showUndoConfirm();
                }
            }
        };
        CustomDialogFragment.showCancelable(getSupportFragmentManager(), null,
                "退出编辑?", isDraftNew() ? "删除草稿" : "撤销编辑", "存为草稿", false, listener);
    }

    //获取敏感词
    private void loadTemplates() {
        // Skipped offline or while a request is pending.
        if (!BApp.isNetworkAvailable()) {
            return;
        }
        if (isTemplateLoading) {
            return;
        }
        isTemplateLoading = true;
        TemplateApiService service = new Retrofit.Builder()
                .baseUrl("https://api.photoapp.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpUtil.getClient())
                .build()
                .create(TemplateApiService.class);
        // Replies go through an ActivityHolder built on this activity rather than the handler
        // field.
        final BaseActivity.ActivityHolder holder = new BaseActivity.ActivityHolder(this);
        service.badwords(DataHelper.createParams()).enqueue(new Callback<ResultData<ArticleNotice>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<ArticleNotice>> call, @NonNull Response<ResultData<ArticleNotice>> response) {
                try {
                    ResultData<ArticleNotice> data = response.body();
                    if (data != null && data.isSuccess() && data.data != null) {
                        if (data.data.getKeywords() == null) {
                            data.data.setKeywords(new ArrayList<>());
                        }
                        holder.sendMessage(holder.obtainMessage(MSG_TEMPLATE_LOADED, data.data));
                        return;
                    }
                    String message = (data == null) ? null : data.getResultDesc();
                    holder.sendMessage(holder.obtainMessage(MSG_TEMPLATE_FAILED, message));
                } catch (Exception e) {
                    AppLogger.printThrowable(e);
                    holder.sendEmptyMessage(MSG_TEMPLATE_FAILED);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<ArticleNotice>> call, @NonNull Throwable t) {
                t.printStackTrace();
                holder.sendEmptyMessage(MSG_TEMPLATE_FAILED);
            }
        });
    }

    //region 动作

    private void queryCurrentEcard() {
        // Takes the current card number when one is known and asks the manager to reload the
        // user's card.
        ECard card = ECardManager.getInstance().getCurrentCard();
        if (card != null) {
            ecardNo = card.getCardNo();
        }
        ECardManager.getInstance().loadCard(accountId, null);
    }

    private void showTitleEditor() {
        // Shows the title, or empty text when there is none, in the in-place fragment or in
        // RichTextEditActivity, which returns through REQ_EDIT_TITLE.
        if (!isActiveForUi()) {
            return;
        }
        WorksItem item = currentArticle;
        String text = (item == null) ? null : item.getTitle();
        if (TextUtils.isEmpty(text)) {
            text = "";
        }

        if (useTextFragment) {
            String tag = ArticleTextEditFragment.class.getName();
            textEditFragment = (ArticleTextEditFragment) getSupportFragmentManager().findFragmentByTag(tag);
            if (textEditFragment != null) {
                getSupportFragmentManager().beginTransaction().show(textEditFragment).commit();
                textEditFragment.showTitle(text, MAX_TITLE_LENGTH, false, "编辑标题", 0);
                return;
            }
            textEditFragment = ArticleTextEditFragment.newTitleInstance(text, MAX_TITLE_LENGTH, false, "编辑标题", 0);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.edit_text_fragment, textEditFragment, tag)
                    .commit();
        } else {
            RichTextEditActivity.startForText(this, REQ_EDIT_TITLE, workNo, text, MAX_TITLE_LENGTH, false, "编辑标题", 0);
        }
    }

    private void hideTextEditor() {
        // Only the in-place fragment is hidden, and nothing happens once the activity is no longer
        // active for UI.
        if (textEditFragment == null) {
            return;
        }
        if (!isActiveForUi()) {
            return;
        }
        getSupportFragmentManager().beginTransaction().hide(textEditFragment).commit();
    }

    private void showImportDialog() {
        // Replaces any open import dialog with one that cannot be cancelled; back is swallowed by
        // ignoreBackKey.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog2(this, 100, "", "正在导入图片...", "", () -> {
            // 不支持取消
        });
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setCancelVisible(false);
        progressDialog.setOnKeyListener((dialog, keyCode, event) -> ignoreBackKey(dialog, keyCode, event));
        progressDialog.setOnCancelListener(dialog -> onImportCancel(dialog));

        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    private static boolean ignoreBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return true;
    }

    private static void onImportCancel(DialogInterface dialog) {
        dialog.dismiss();
        AppConstants.logInfo(LOG_TAG, "dialog cancel");
    }

    private int getMaxSectionCount() {
        // The VIP limit applies only when it is higher and the current account is VIP: with limits
        // 20 and 50 a VIP gets 50 and everyone else 20.
        if (maxSectionCountVip > maxSectionCount) {
            Account account = AccountManager.getInstance().getUserObject();
            if (account != null && account.isVip()) {
                return maxSectionCountVip;
            }
        }
        return maxSectionCount;
    }

    private int remainingSectionSlots() {
        // With a limit of 20 and 18 sections, 2 slots remain; the result goes negative if the
        // limit falls below the current count.
        if (currentArticle == null) {
            return getMaxSectionCount();
        }
        if (!isArticleEmpty()) {
            return getMaxSectionCount() - currentArticle.getDraftContents().size();
        }
        return getMaxSectionCount();
    }

    private void addTextSection(int index) {
        if (!isActiveForUi()) {
            return;
        }
        if (currentArticle == null) {
            showToast("出错了!");
            return;
        }
        // Non-VIP users whose VIP limit is higher are offered membership. Everyone else sees the
        // limit that applies to them.
        if (remainingSectionSlots() <= 0) {
            if (!isVip && maxSectionCountVip > maxSectionCount) {
                showVipDialog("开通会员可以添加更多段落");
                return;
            }
            showToast("只能添加" + getMaxSectionCount() + "个段落");
            return;
        }
        // The blank section carries the draft key and work number; it joins the list only when the
        // editor returns, through onSectionAdded.
        SectionModel model = new SectionModel();
        if (currentArticle.getLocalDbKey() != null) {
            model.setArticleId(currentArticle.getLocalDbKey());
        }
        model.setWorkNo(currentArticle.getWorkno());
        model.setText("");
        if (useTextFragment) {
            String tag = ArticleTextEditFragment.class.getName();
            textEditFragment = (ArticleTextEditFragment) getSupportFragmentManager().findFragmentByTag(tag);
            if (textEditFragment != null) {
                getSupportFragmentManager().beginTransaction().show(textEditFragment).commit();
                textEditFragment.showAdd(model, MAX_TEXT_LENGTH, index, true, "编辑", 1);
                return;
            }
            textEditFragment = ArticleTextEditFragment.newAddInstance(model, MAX_TEXT_LENGTH, index, 1);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.edit_text_fragment, textEditFragment, tag)
                    .commit();
        } else {
            RichTextEditActivity.startForEditSection(this, REQ_ADD_SECTION, workNo, model, MAX_TEXT_LENGTH, index, 1);
        }
    }

    private void addLocationSection(int index) {
    }

    private void addVideoSection(int index) {
        if (remainingSectionSlots() <= 0) {
            if (!isVip && maxSectionCountVip > maxSectionCount) {
                showVipDialog("开通会员可添加更多段落");
                return;
            }
            showToast("只能添加" + getMaxSectionCount() + "个段落");
            return;
        }
        if (currentArticle != null && currentArticle.getDraftContents() != null) {
            int count = 0;
            for (SectionModel m : currentArticle.getDraftContents()) {
                if (m.isVideo()) {
                    count++;
                }
            }
            if (count >= 10) {
                showToast("最多只能添加10段视频");
                return;
            }
        }
        insertIndex = index;
        VideoListActivity.startForResult(this, REQ_PICK_VIDEO);
    }

    private void showCollagePicker(int index) {
        // Resets the shared print settings and clears the global paper list under its own lock,
        // then starts the collage picker for one to nine photos.
        if (remainingSectionSlots() <= 0) {
            if (!isVip && maxSectionCountVip > maxSectionCount) {
                showVipDialog("开通会员可添加更多段落");
                return;
            }
            showToast("只能添加" + getMaxSectionCount() + "个段落");
            return;
        }
        insertIndex = index;
        PickerSession.getInstance().reset();
        BApp.app = new App();
        BApp.app.setSizeType(App.PrintSizeType.FIVE_INCH.getID());
        BApp.app.setPaperType(App.PrintPaperType.Fuji.getID());
        BApp.app.setMaterialType(App.PrintMaterialType.Matt.getID());
        ArrayList<PaperModel> paperModels = BApp.paperModels;
        synchronized (paperModels) {
            paperModels.clear();
        }
        PickerActivity.startProduct(this, "pintu", 0L, 1, 9, CustomSize.CollageSize);
    }

    private void handleVideoResult(int resultCode, Intent data) {
        // A picked clip with a readable positive duration goes on to trimming; anything else shows
        // a toast.
        if (RESULT_OK == resultCode && data != null && currentArticle != null) {
            Uri src = data.getData();
            if (src == null) {
                return;
            }
            try {
                if (VideoInfoReader.getDuration(this, src) > 0L) {
                    startVideoClip(src);
                } else {
                    showToast("视频数据异常!");
                }
            } catch (Exception e) {
                AppLogger.logErrorWithTrace(LOG_TAG, "选择视频错误", e);
                showToast("解析数据失败!");
            }
        }
    }

    private void handleClipVideoResult(int resultCode, Intent data) {
        // Accepts a trimmed file of at least 1024 bytes. Its first frame is saved as a quality 75
        // JPEG thumbnail in the cache directory, then the video section is inserted at
        // insertIndex.
        if (RESULT_OK != resultCode || data == null || currentArticle == null) {
            return;
        }
        Bundle extras = data.getExtras();
        if (extras == null) {
            return;
        }
        if (currentArticle.getDraftContents() == null) {
            currentArticle.setDraftContents(new ArrayList<>());
        }
        String path = extras.getString("EXTRA_VIDEO_SAVE_PATH");
        if (TextUtils.isEmpty(path)) {
            AppLogger.logInfo(LOG_TAG, "裁剪视频数据为空!");
            return;
        }
        File videoFile = new File(path);
        if (videoFile.exists() && videoFile.length() >= 1024L) {
            AppLogger.logInfo(LOG_TAG, "视频裁剪成功：" + path);
            Bitmap bitmap = EditImageDownloader.getVideoFrame(path, 0.0F);
            File thumbFile = null;
            if (bitmap != null) {
                //保存视频首帧作为缩略图
                File file = createCacheFile();
                try (FileOutputStream stream = new FileOutputStream(file);
                     BufferedOutputStream out = new BufferedOutputStream(stream)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (file == null || file.exists()) {
                    thumbFile = file;
                }
            }
            SectionModel model = new SectionModel();
            model.setVideoPath(path);
            if (thumbFile != null) {
                model.setVideoThumbPath(thumbFile.getAbsolutePath());
            }
            if (currentArticle.getLocalDbKey() != null) {
                model.setArticleId(currentArticle.getLocalDbKey());
            }
            model.setWorkNo(currentArticle.getWorkno());
            insertSection(model, insertIndex);
            return;
        }
        AppLogger.logInfo(LOG_TAG, "裁剪视频数据为空!");
    }

    private void startVideoClip(@NonNull Uri src) {
        // The trimmer writes to a new file in the cache directory and returns through
        // REQ_CLIP_VIDEO.
        String dest = new File(ensureCacheAndGet().getDir(), AppUtils.newFileName()).getAbsolutePath();
        VideoClipActivity.start(this, src, dest, REQ_CLIP_VIDEO);
    }

    private void addImageSection(int index) {
        // The picker may return at most the remaining slots, so picked images cannot push the
        // article past its section limit.
        int slotsAvailable = remainingSectionSlots();
        if (slotsAvailable <= 0) {
            if (!isVip && maxSectionCountVip > maxSectionCount) {
                showVipDialog("开通会员可添加更多图片");
                return;
            }
            showToast("只能添加" + getMaxSectionCount() + "张图");
            return;
        }
        insertIndex = index;
        PickerSession.getInstance().reset();
        startActivityForResult(PickerActivity.buildPickerIntentSimple(this,
                1, slotsAvailable,
                CustomSize.ArticleSize,
                true,
                "tuwen"), REQ_ADD_IMAGES);
    }

    private void handleMultiImageResult(int resultCode, Intent data) {
        // Paths are read from last to first and inserted as one block, so the block holds them in
        // reverse picker order: a, b, c become c, b, a. File-scheme URIs are reduced to plain
        // paths, and the quality choice from the result is applied to the cache before the new
        // files are cached.
        if (RESULT_OK == resultCode && data != null && currentArticle != null) {
            Bundle extras = data.getExtras();
            if (extras == null) {
                return;
            }
            if (currentArticle.getDraftContents() == null) {
                currentArticle.setDraftContents(new ArrayList<>());
            }
            ArrayList<String> paths = extras.getStringArrayList("IMAGE_ASSET_LIST");
            if (paths != null) {
                ArrayList<SectionModel> sections = new ArrayList<>(paths.size());
                ArrayList<String> files = new ArrayList<>(paths.size());
                for (int i = paths.size() - 1; i >= 0; i--) {
                    String path = paths.get(i);
                    if (!TextUtils.isEmpty(path)) {
                        SectionModel model = new SectionModel();
                        if (currentArticle.getLocalDbKey() != null) {
                            model.setArticleId(currentArticle.getLocalDbKey());
                        }
                        model.setWorkNo(currentArticle.getWorkno());
                        if (ImageDownloader.Scheme.ofUri(path) == ImageDownloader.Scheme.FILE) {
                            path = ImageDownloader.Scheme.FILE.crop(path);
                        }
                        model.setImagePath(path);
                        sections.add(model);
                        files.add(model.getImagePath());
                    }
                }
                insertSections(sections);
                highQuality = 1 == extras.getInt("IMAGE_QUALITY");
                ensureCacheAndGet().setMaxSize(highQuality ? 2640 : 2200, highQuality ? 1440 : 1200);
                cacheImages(files);
            }
            MobclickAgent.onEvent(this, "article_draft_add_image");
        }
    }

    private void handleImageReplaceResult(int resultCode, Intent data) {
        // Replaces the remembered section's image only when the returned file exists: the photo
        // id, small picture, invalid mark and cache path are reset so it uploads again.
        if (RESULT_OK == resultCode && changeSectionId != null && data != null && !isArticleEmpty()) {
            Bundle extras = data.getExtras();
            if (extras == null) {
                return;
            }
            Asset asset = extras.getParcelable("IMAGE_ASSET");
            if (asset != null && !TextUtils.isEmpty(asset.file()) && new File(asset.file()).exists()) {
                for (SectionModel section : currentArticle.getDraftContents()) {
                    if (changeSectionId.equals(section.getKey())) {
                        section.setPhotoId(0L);
                        section.setSmallPic(null);
                        section.setImagePath(asset.file());
                        section.setInvalid(0);
                        section.setCachePath(null);
                        sectionAdapter.notifySectionChangedById(changeSectionId);
                        highQuality = 1 == extras.getInt("IMAGE_QUALITY");
                        ensureCacheAndGet().setMaxSize(highQuality ? 2640 : 2200, highQuality ? 1440 : 1200);
                        cacheImage(asset.file());
                        break;
                    }
                }
            }
            changeSectionId = null;
            MobclickAgent.onEvent(this, "article_draft_edit_image");
        }
    }

    private void handleImageEditResult(int resultCode, Intent data) {
        // Result code 96 carries a Throwable under the error extra, which is logged before a
        // toast; other non-OK results return silently.
        if (RESULT_OK != resultCode) {
            if (96 == resultCode) {
                if (data != null) {
                    try {
                        Throwable error = (Throwable) data.getSerializableExtra("com.pririto.photoprint.Error");
                        if (error != null) {
                            AppConstants.logError(LOG_TAG, "message:" + error.getMessage());
                        }
                    } catch (Exception e) {
                        AppLogger.printThrowable(e);
                    }
                }
                showToast("出错了!");
            }
            return;
        }
        if (changeSectionId != null && currentArticle != null && data != null) {
            if (currentArticle.getDraftContents() == null) {
                currentArticle.setDraftContents(new ArrayList<>());
            }
            applyEditedImage(data);
        }
    }

    private void applyEditedImage(@NonNull Intent data) {
        // A delete result leaves the path null. The section is updated when the path is empty or
        // exists: a deleted image on a section with no text removes the section; otherwise the
        // file URI is passed to BApp.removeImageCache, the row rebinds, and the new file is cached
        // and saved.
        boolean deleted = ImageEditBuilder.hasEditResultType(data);
        String path = null;
        if (!deleted) {
            Uri uri = ImageEditBuilder.getOutputUri(data);
            if (uri != null) {
                path = uri.getPath();
            }
        }
        if (TextUtils.isEmpty(path) || new File(path).exists()) {
            int index = 0;
            for (SectionModel section : currentArticle.getDraftContents()) {
                if (changeSectionId.equals(section.getKey())) {
                    section.setPhotoId(0L);
                    section.setSmallPic(null);
                    section.setImagePath(path);
                    section.setInvalid(0);
                    section.setCachePath(null);
                    if (deleted && TextUtils.isEmpty(section.getText())) {
                        deleteSection(section, index);
                    } else {
                        BApp.removeImageCache(ImageDownloader.Scheme.FILE.wrap(path));
                        sectionAdapter.notifySectionChangedById(changeSectionId);
                        cacheImage(path);
                        persistSection(section);
                    }
                    break;
                }
                index++;
            }
        }
        changeSectionId = null;
        MobclickAgent.onEvent(this, "article_draft_edit_image");
    }

    private void handleLocationResult(int resultCode, Intent data) {
    }

    private void handleLocationPicResult(int resultCode, Intent data) {
    }

    private void handleCoverResult(int resultCode, Intent data) {
        // path is the chosen cover and originalPath its source; a cover chosen from a server photo
        // keeps its id and sets no local original. An existing cover file goes through the cache's
        // cover builder, whose output replaces the local path when produced, and the original is
        // cached for upload.
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            CoverImageSelectActivity.ImageMode mode = data.getExtras().getParcelable("EXTRA_SELECTED_DATA");
            if (mode != null && currentArticle != null) {
                currentArticle.setLocalCover(mode.path);
                currentArticle.setCoverpic(mode.smallPic);
                currentArticle.setCoverPicId(mode.photoId);
                if (mode.photoId <= 0L) {
                    currentArticle.setLocalOriginCover(mode.originalPath);
                }
                sectionAdapter.notifyItemChanged(0);
                if (!TextUtils.isEmpty(mode.path) && new File(mode.path).exists()) {
                    ensureImageCache();
                    File file = imageCache.getCover(mode.path, false);
                    if (file != null && file.exists()) {
                        currentArticle.setLocalCover(file.getAbsolutePath());
                    }
                    if (!TextUtils.isEmpty(mode.originalPath) && new File(mode.originalPath).exists()) {
                        cacheImage(mode.originalPath);
                    }
                }
            }
        }
        MobclickAgent.onEvent(this, "article_cover_select_normal");
    }

    private void chooseCoverImage() {
        // Offers every section with a server or local image; the current cover is added first only
        // when no section matches it, by photo id when it has one, otherwise by local path.
        if (currentArticle == null) {
            return;
        }
        if (currentArticle.getDraftContents() == null) {
            currentArticle.setDraftContents(new ArrayList<>());
        }
        CoverImageSelectActivity.ImageMode current = new CoverImageSelectActivity.ImageMode(currentArticle.getCoverPicId(),
                currentArticle.getLocalOriginCover(), currentArticle.getCoverpic(), currentArticle.getCoverOriginPic(),
                currentArticle.getLocalOriginCover());
        ArrayList<CoverImageSelectActivity.ImageMode> list = new ArrayList<>();
        boolean found = false;
        for (SectionModel section : currentArticle.getDraftContents()) {
            if (TextUtils.isEmpty(section.getSmallPic()) && TextUtils.isEmpty(section.getImagePath())) {
                continue;
            }
            list.add(new CoverImageSelectActivity.ImageMode(section.getPhotoId(), section.getImagePath(),
                    section.getSmallPic(), section.getImageUri(), section.getImagePath()));
            if (!found) {
                long photoId = current.photoId;
                if (photoId > 0L ? photoId == section.getPhotoId()
                        : !TextUtils.isEmpty(current.path) && current.path.equals(section.getImagePath())) {
                    found = true;
                }
            }
        }
        if (!found) {
            list.add(0, current);
        }
        Intent intent = CoverImageSelectActivity.createIntent(this, current, list, "tuwen");
        if (intent == null) {
            return;
        }
        startActivityForResult(intent, REQ_SELECT_COVER);
    }

    private void openMusicPicker() {
        // Preselects the current track only when it has a non-negative id and a URL.
        ArticleModel article = currentArticle;
        Intent intent = MusicActivity.createIntent(this,
                article != null && article.getMusic() != null && currentArticle.getMusic().music_id >= 0L
                        && !TextUtils.isEmpty(currentArticle.getMusic().getUrl())
                        ? new MusicCategory.Music(currentArticle.getMusic().music_id, currentArticle.getMusic().getTitle(),
                        currentArticle.getMusic().getUrl(), currentArticle.getMusic().getSongId()) : null);
        if (intent == null) {
            return;
        }
        startActivityForResult(intent, REQ_PICK_MUSIC);
    }

    private void insertSections(ArrayList<SectionModel> sections) {
        // Same row arithmetic as onSectionAdded, applied to a block: inserting k sections adds 2k
        // rows starting at (insertIndex+1)*2. The draft is then saved and the first new image
        // offered as cover.
        if (sections == null || sections.isEmpty()) {
            return;
        }
        if (currentArticle == null) {
            return;
        }
        if (currentArticle.getDraftContents() == null) {
            currentArticle.setDraftContents(new ArrayList<>());
        }
        if (insertIndex < 0 || insertIndex > currentArticle.getDraftContents().size()) {
            showToast("数据错误!");
            return;
        }

        boolean isFirstInsert = (insertIndex == 0);
        boolean isLastInsert = !isFirstInsert && (insertIndex == currentArticle.getDraftContents().size());
        currentArticle.getDraftContents().addAll(insertIndex, sections);
        sectionAdapter.notifyItemRangeInserted((insertIndex + 1) * 2, sections.size() * 2);
        if (isFirstInsert) {
            sectionAdapter.notifyItemRangeChanged((insertIndex + 2) * 2, 2);
        }
        if (isLastInsert) {
            sectionAdapter.notifyItemRangeChanged((insertIndex) * 2, 2);
            recyclerView.scrollToPosition((insertIndex + 1) * 2);
        }
        sectionAdapter.updateIndexes();
        saveDraft(currentArticle);
        setCoverFromImage(sections.get(0).getImagePath());
    }

    private void showAddPopup(int position, @NonNull View vw, boolean top) {
        // By default the popup sits above the row, offset by 75 dp plus the row height; when the
        // row's top is less than 75 dp from the list top, or top is requested, it drops below the
        // row moved up by 5 dp. At density 3 with a 120 px row the offset above is -225-120 = -345
        // px.
        boolean attachToTop = top;
        if (addPopup != null) {
            addPopup.dismiss();
        }
        //刚关闭同一位置的弹窗时不再弹出
        if (System.currentTimeMillis() - lastPopupDismissTime < 200L
                && position == lastPopupPosition) {
            return;
        }
        lastPopupPosition = position;
        View view = LayoutInflater.from(this).inflate(R.layout.item_article_edit_add_pop, null, false);
        addPopup = new PopupWindow(view, -1, -2);
        addPopup.setOnDismissListener(() -> onPopupDismiss());
        //点击屏幕外可关闭
        addPopup.setOutsideTouchable(true);
        view.setOnClickListener(vw2 -> onPopupItemClick(vw2));
        bindPopupButtons(position, view);

        if (!attachToTop) {
            attachToTop = vw.getTop() < DisplayUtil.dp2px(this, 75.0F);
        }
        int y = attachToTop ? -DisplayUtil.dp2px(this, 5.0F) :
                (-DisplayUtil.dp2px(this, 75.0F) - vw.getHeight());
        addPopup.showAsDropDown(vw, 0, y);
    }

    private void bindPopupButtons(int index, @NonNull View view) {
        // The three buttons share one listener that forwards the index and the clicked view id to
        // onAddMenuClick.
        View.OnClickListener listener = v -> onPopupButtonClick(index, v);
        view.findViewById(R.id.btn_add_image).setOnClickListener(listener);
        view.findViewById(R.id.btn_add_text).setOnClickListener(listener);
        view.findViewById(R.id.btn_add_collage).setOnClickListener(listener);
    }

    private void onPopupButtonClick(int index, View view) {
        onAddMenuClick(index, view.getId());
    }

    /**
     * Clearing the field lets loadMoreIfNeeded open a popup again, and the time feeds the reopen
     * check in showAddPopup.
     */
    private void onPopupDismiss() {
        addPopup = null;
        lastPopupDismissTime = System.currentTimeMillis();
    }

    private void onPopupItemClick(View view) {
        if (addPopup != null) {
            addPopup.dismiss();
            addPopup = null;
        }
    }

    private void showSaveFailed() {
        showToast("保存失败!");
    }

    private void setupTitleBar() {
        View btnBack = findViewById(R.id.btn_titlebar_back);
        TextView title = findViewById(R.id.tv_titlebar_title);
        TextView btnNext = findViewById(R.id.btn_titlebar_next);
        btnBack.setOnClickListener(v -> onBackClicked(v));

        title.setText("编辑");
        if (publishToGroup) {
            btnNext.setText("发布");
        } else {
            btnNext.setText("保存");
        }
        btnNext.setVisibility(View.VISIBLE);
        btnNext.setOnClickListener(v -> onNextClicked(v));
    }

    private void loadDraftFromServer() {
        // Needs a signed-in user and a work number. The spinner shows until the reply, whose
        // sections are built before MSG_DATA_LOADED.
        if (TextUtils.isEmpty(accountId)) {
            showToast("请登录!");
            finish();
            return;
        }
        if (TextUtils.isEmpty(workNo)) {
            showToast("数据错误!");
            finish();
            return;
        }
        handler.sendEmptyMessage(MSG_SHOW_LOADING);
        ReqWork param = new ReqWork(accountId, workNo);
        Call<ResultData<ArticleModel>> call = getDraftApi().getMyWorkInfo(param);
        call.enqueue(new Callback<ResultData<ArticleModel>>() {
            @Override
            public void onResponse(@NonNull Call<ResultData<ArticleModel>> call, @NonNull Response<ResultData<ArticleModel>> response) {
                handler.sendEmptyMessage(MSG_HIDE_LOADING);
                try {
                    ResultData<ArticleModel> data = response.body();
                    if (data != null && data.isSuccess() && data.data != null) {
                        data.data.buildDraftContents();
                        handler.sendMessage(handler.obtainMessage(MSG_DATA_LOADED, data.data));
                        return;
                    }
                    String message = (data == null) ? null : data.getResultDesc();
                    handler.sendMessage(handler.obtainMessage(MSG_DATA_LOAD_FAILED, message));
                } catch (Exception e) {
                    AppLogger.printThrowable(e);
                    handler.sendEmptyMessage(MSG_DATA_LOAD_FAILED);
                }
            }

            @Override
            public void onFailure(@NonNull Call<ResultData<ArticleModel>> call, @NonNull Throwable t) {
                t.printStackTrace();
                handler.sendEmptyMessage(MSG_HIDE_LOADING);
                handler.sendEmptyMessage(MSG_DATA_LOAD_FAILED);
            }
        });
    }

    private void showPublishProgress(int pages) {
        // Resets the cancel flag and counters and replaces any open dialog; it can run more than
        // once per publish, as when the expired-photo reply raises the step count.
        isPublishCancelled = false;
        publishDone = 0;
        publishTotal = pages;
        if (publishDialog != null && publishDialog.isShowing()) {
            publishDialog.dismiss();
        }
        publishDialog = new ProgressDialog2(this, pages, " ", "正在发布...", "取消",
                () -> cancelPublish());
        publishDialog.setCanceledOnTouchOutside(false);
        publishDialog.setOnCancelListener(dialog -> onPublishCancel(dialog));

        publishDialog.show();
    }

    private void onPublishCancel(DialogInterface dialog) {
        // Closing the dialog by back also sets the cancel flag that doUpload checks.
        dialog.dismiss();
        isPublishCancelled = true;
        AppConstants.logInfo(LOG_TAG, "dialog cancel");
    }

    private void cancelPublish() {
        isPublishCancelled = true;
    }

    private void dismissPublishProgress() {
        // With publishDialog null, later progress messages only move the counter.
        if (publishDialog != null && publishDialog.isShowing()) {
            publishDialog.dismiss();
        }
        publishDialog = null;
        publishTotal = 0;
        publishDone = 0;
    }

    private void handleErrorCode(int code) {
        // Any code but one specific value is ignored.
        if (51 != code) {
            return;
        }
        showBindPhoneDialog();
    }

    private void showBindPhoneDialog() {
        CustomDialogFragment.OnDialogButtonListener listener = new CustomDialogFragment.OnDialogButtonListener() {
            @Override
            public void onOkClicked(String tag, String data) {
                goToLogin();
            }

            @Override
            public void onCancelClicked(String tag, String data) {
            }
        };
        CustomDialogFragment.showWithDefaultListener(getSupportFragmentManager(),
                "必须绑定手机号码才能制作\n是否绑定手机号码?",
                "取消", "绑定", listener);
    }

    private void goToLogin() {
        LoginActivity.launchIfActivity(this);
    }

    private void showVipDialog(@NonNull String message) {
        // Signed-out users go to login instead; confirm opens the account's VIP page when it has
        // one.
        if (TextUtils.isEmpty(accountId)) {
            goLogin();
            return;
        }
        CustomDialogFragment.OnDialogButtonListener listener = new CustomDialogFragment.OnDialogButtonListener() {
            @Override
            public void onOkClicked(String tag, String data) {
                openWebPage(AccountManager.getInstance().getUserObject());
            }

            @Override
            public void onCancelClicked(String tag, String data) {
            }
        };
        CustomDialogFragment.showWithDefaultListener(getSupportFragmentManager(), message, "取消", "开通会员", listener);
    }

    private void showPublishWarning() {
        // Uses the notice text from the keyword reply when there is one; confirming still has to
        // pass validateSections before publishing.
        String message = TextUtils.isEmpty(illegalContentTip)
                ? "请检查确认文章是否包含非法内容!" : illegalContentTip;
        CustomDialogFragment.OnDialogButtonListener listener = new CustomDialogFragment.OnDialogButtonListener() {
            @Override
            public void onOkClicked(String tag, String data) {
                if (validateSections()) {
                    publishArticle();
                }
            }

            @Override
            public void onCancelClicked(String tag, String data) {
            }
        };
        CustomDialogFragment.showWithDefaultListener(getSupportFragmentManager(), message, "返回检查", "仍然发布", listener);
    }

    private void showUndoConfirm() {
        // Undo deletes only the local draft; the work on the server stays as last published.
        CustomDialogFragment.OnDialogButtonListener listener = new CustomDialogFragment.OnDialogButtonListener() {
            @Override
            public void onOkClicked(String tag, String data) {
                deleteDraft();
            }

            @Override
            public void onCancelClicked(String tag, String data) {
            }
        };
        CustomDialogFragment.showWithDefaultListener(getSupportFragmentManager(),
                "撤销后文章将回到上次发布的状态,确认撤销?",
                "取消", "撤销", listener);
    }

    private void openWebPage(Account account) {
        // Opens the VIP page only when the account has a VIP URL and the intent can be built.
        if (account != null && !TextUtils.isEmpty(account.getVipUrl())) {
            Intent intent = WebViewActivity.newVipIntent(this, account.getVipUrl());
            if (intent == null) {
                return;
            }
            startActivity(intent);
        }
    }

    private void handleLoginResult(int resultCode) {
        // After login the user id and VIP flag are read again and draft lists are told to refresh.
        if (resultCode == RESULT_OK) {
            accountId = Account.getUserId();
            Account account = AccountManager.getInstance().getUserObject();
            isVip = account != null && account.isVip();

            BApp.draftChanged = true;
            EventMessage.postAction("ArticleDraftUpdated");
        }
    }
    //endregion

    //region 实现

    private void uploadSections(List<SectionModel> sections, String workNo, SectionModelDao dao) {
        doUpload(sections, workNo, dao);
    }

    private void handleMusicResult(int resultCode, Intent data) {
        // Clearing the music stores an entry with id -1 and empty fields rather than null, so
        // getMusic stays non-null afterwards.
        if (RESULT_OK == resultCode && data != null && data.getExtras() != null && currentArticle != null) {
            MusicCategory.Music music = data.getExtras().getParcelable("EXTRA_SELECTED_MUSIC");
            if (music != null && -1L != music.getId()) {
                currentArticle.setMusic(new ArticleModel.WorkMusic(music.getId(), music.getTitle(), music.getUrl(), music.getSongId()));
            } else {
                currentArticle.setMusic(new ArticleModel.WorkMusic(-1L, "", "", ""));
            }
            sectionAdapter.notifyItemChanged(0);
        }
    }

    private void openPublishedWorks(ArticleModel article) {
        if (article == null) return;
        // A newly created work announces itself and opens through the group page, optionally with
        // the works list; an edited work reopens by key.
        if (isCreateMode) {
            EventMessage.postAction("ArticleWorksCreate");
            if (showWorksAfterCreate) {
                ArticlesActivity.startFrom(this, 0);
            }
            WebViewWorksActivity.startForGroup(this, article.getWorkno(), groupId, publishToGroup);
        } else {
            // The page is fetched anew: the work cached at its first opening is the old one.
            WebViewWorksActivity.clearCache();
            WebViewWorksActivity.startWithKey(this, "tuwen", article.getWorkno());
        }
    }

    private void insertSection(SectionModel section, int position) {
        // Single-section insert with the row arithmetic of onSectionAdded; the first media path
        // found, in the order image, location picture, video thumbnail, is offered as cover.
        hideTextEditor();
        if (currentArticle == null) {
            return;
        }
        if (currentArticle.getDraftContents() == null) {
            currentArticle.setDraftContents(new ArrayList<>());
        }
        if (position < 0 || position > currentArticle.getDraftContents().size()) {
            showToast("数据错误!");
            return;
        }

        boolean isFirstInsert = (position == 0);
        boolean isLastInsert = !isFirstInsert && (position == currentArticle.getDraftContents().size());
        currentArticle.getDraftContents().add(position, section);
        sectionAdapter.notifyItemRangeInserted((position + 1) * 2, 2);
        if (isFirstInsert) {
            sectionAdapter.notifyItemRangeChanged((position + 2) * 2, 2);
        }
        if (isLastInsert) {
            sectionAdapter.notifyItemRangeChanged((position) * 2, 2);
            recyclerView.scrollToPosition((position + 1) * 2);
        }
        sectionAdapter.updateIndexes();
        //保存草稿
        saveDraft(currentArticle);

        if (!TextUtils.isEmpty(section.getImagePath())) {
            setCoverFromImage(section.getImagePath());
        } else if (!TextUtils.isEmpty(section.getLocationPicPath())) {
            setCoverFromImage(section.getLocationPicPath());
        } else if (!TextUtils.isEmpty(section.getVideoThumbPath())) {
            setCoverFromImage(section.getVideoThumbPath());
        }
    }

    private void updateSection(SectionModel sec) {
        if (sec == null || sec.getId() == null) {
            return;
        }
        try {
            daoSession.getSectionModelDao().update(sec);
        } catch (Exception e) {
            AppLogger.printThrowable(e);
        }
    }

    private void deleteArticleRecord(ArticleModel item) {
        // Removes the draft through the draft manager and clears the image cache when one exists.
        ArticleDraftManager.deleteDraft(item, daoSession);
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    private void saveAndExit() {
        // For an article without a work number, changes since loading refresh the create time.
        // Edit mode outside the card app returns to the article list, and finish runs without a
        // transition animation.
        WorksItem item = currentArticle;
        if (item != null && TextUtils.isEmpty(item.getWorkno()) && !TextUtils.isEmpty(originalJson)) {
            String fingerPrint = HashUtil.digest(new Gson().toJson(currentArticle));
            if (!originalJson.equals(fingerPrint)) {
                currentArticle.setCreatetime(StringUtils.formatDateTime(new Date()));
            }
        }
        if (currentArticle != null) {
            saveDraft(currentArticle);
            EventMessage.postEvent(new EventMessage("ArticleDraftSaved").setData(currentArticle.getWorkno()));
        }
        if (!FeatureFlags.isECardApp() && MODE_EDIT == editMode) {
            ArticlesActivity.startFrom(this, 0);
        }
        MobclickAgent.onEvent(this, "article_draft_save");
        finish();
        overridePendingTransition(0, 0);
    }

    //尚未设置封面时用此图作为封面
    private void setCoverFromImage(@NonNull String imagePath) {
        // Acts only when the article has no cover of any kind and the file exists: the file
        // becomes both cover and original cover, the cache builds the cover file, and the original
        // is cached for upload.
        if (currentArticle == null || TextUtils.isEmpty(imagePath)) return;
        if (!TextUtils.isEmpty(currentArticle.getLocalCover())
                || !TextUtils.isEmpty(currentArticle.getCoverpic())
                || currentArticle.getCoverPicId() > 0L) {
            return;
        }
        if (!new File(imagePath).exists()) {
            return;
        }
        currentArticle.setLocalCover(imagePath);
        currentArticle.setLocalOriginCover(imagePath);
        try {
            ensureImageCache();
            File newFile = imageCache.getCover(currentArticle.getLocalCover(), true);
            if (newFile != null && newFile.exists()) {
                currentArticle.setLocalCover(newFile.getAbsolutePath());
            }
            cacheImage(imagePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sectionAdapter.notifyItemChanged(0);
    }

    private boolean validateSections() {
        // Checks only files still to upload, using the same tests as countUploadSteps. A missing
        // cover file stops publishing with a toast; the first missing section file is marked and
        // scrolled to.
        if (currentArticle != null && currentArticle.getDraftContents() != null) {
            if (!TextUtils.isEmpty(currentArticle.getLocalCover()) && !new File(currentArticle.getLocalCover()).exists()) {
                showToast("封面图已失效，请更换");
                return false;
            }
            if (!TextUtils.isEmpty(currentArticle.getLocalOriginCover()) && !new File(currentArticle.getLocalOriginCover()).exists()) {
                showToast("封面图已失效，请更换");
                return false;
            }
            for (SectionModel section : currentArticle.getDraftContents()) {
                if (section.isLocation() && !TextUtils.isEmpty(section.getLocationPicPath())
                        && TextUtils.isEmpty(section.getLocationPicUrl()) && TextUtils.isEmpty(section.getLocationOssKey())) {
                    if (!checkFile(section, section.getLocationPicPath())) {
                        return false;
                    }
                    continue;
                }
                if (section.isVideo()) {
                    if (TextUtils.isEmpty(section.getVideoUrl()) && !TextUtils.isEmpty(section.getVideoPath())
                            && !checkFile(section, section.getVideoPath())) {
                        return false;
                    }
                    if (TextUtils.isEmpty(section.getVideoThumbUrl()) && !TextUtils.isEmpty(section.getVideoThumbPath())
                            && !checkFile(section, section.getVideoThumbPath())) {
                        return false;
                    }
                    continue;
                }
                if (section.getPhotoId() <= 0L && !TextUtils.isEmpty(section.getImagePath())
                        && !checkFiles(section, section.getImagePath(), section.getCachePath())) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean checkFile(@NonNull SectionModel section, @NonNull String path) {
        return checkFiles(section, path, null);
    }

    private boolean checkFiles(@NonNull SectionModel section, @NonNull String path, String cachePath) {
        // A file counts as present when the path or its cache copy exists. A missing one sets the
        // invalid mark, rebinds and scrolls to its row and shows a message by section type; a
        // present one clears the mark.
        if (!new File(path).exists() && (TextUtils.isEmpty(cachePath) || !new File(cachePath).exists())) {
            section.setInvalid(1);
            int position = sectionAdapter.getSectionPosition(section);
            if (position >= 0 && position < sectionAdapter.getItemCount()) {
                sectionAdapter.notifyItemChanged(position);
                recyclerView.smoothScrollToPosition(position);
            }
            if (section.isVideo()) {
                showToastLong("视频已失效，请删除");
            } else if (section.isLocation()) {
                showToastLong("地理位置已失效，请更新");
            } else {
                showToastLong("此图已失效，请更换");
            }
            return false;
        }
        section.setInvalid(0);
        return true;
    }

    private boolean hasSensitiveWord(ArticleModel model) {
        // Title and section texts are joined with commas and searched for each word as a plain
        // substring: title "a" with texts "b" and "c" gives "a,b,c".
        if (model == null || model.getDraftContents() == null || sensitiveWords.isEmpty()) {
            return false;
        }
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(model.getTitle())) {
            builder.append(model.getTitle());
        }
        for (SectionModel section : model.getDraftContents()) {
            if (!TextUtils.isEmpty(section.getText())) {
                builder.append(",");
                builder.append(section.getText());
            }
        }
        String text = builder.toString();
        if (TextUtils.isEmpty(text)) {
            return false;
        }

        for (String word : sensitiveWords) {
            if (text.contains(word)) {
                return true;
            }
        }
        return false;
    }

    private void showTitleGuide() {
        // Needs the header row to be bound; without its title view nothing is shown.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
        TextView title = null;
        if (holder instanceof ArticleEditAdapter.HeaderViewHolder) {
            title = ((ArticleEditAdapter.HeaderViewHolder) holder).titleText;
        }
        if (title == null) return;
        GuideBuilder builder = new GuideBuilder();
        builder.setTargetView(title)
                .setHighTargetCorner(getResources().getDimensionPixelSize(R.dimen.space_4))
                .setHighTargetPadding(-getResources().getDimensionPixelSize(R.dimen.space_2))
                .setAlpha(150)
                .setOverlayTarget(false)
                .setOutsideTouchable(false);

        builder.setOnVisibilityChangedListener(new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onDismiss() {
            }

            @Override
            public void onShown() {
            }
        });
        GuideTipView vw1 = new GuideTipView(R.drawable.tip_article_title);
        vw1.gravity = 4;
        vw1.padding = 16;
        vw1.marginX = 50;
        vw1.marginY = 3;
        builder.addComponent(vw1);

        //创建
        com.blog.www.guideview.Guide guide = builder.createGuide();
        guide.setShouldCheckLocInWindow(false);
        guide.show(this);
    }

    public static void startFromTemplate(Activity activity, @NonNull SimilarTemplate template, String similarWorkNo, ArticleModel model) {
        // The model is saved first so the new screen can open it by draft id in copy mode; a
        // failed save shows a toast and opens nothing.
        if (activity == null) {
            return;
        }
        Long id = saveDraftToDb(model, ((BApp) activity.getApplication()).getDaoSession());
        if (id != null && id > 0L) {
            EventMessage.postEvent(new EventMessage("ArticleDraftSaved").setData(model.getWorkno()));
            Intent intent = new Intent(activity, ArticleEditActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt(KEY_MODE, MODE_COPY);
            bundle.putString(KEY_SIMILAR_COPY_WORK_NO, similarWorkNo);
            bundle.putString("TEMPLATE_ID", template.getTemplateNo());
            bundle.putLong(KEY_DRAFT_ID, id);
            bundle.putBoolean(KEY_IMAGE_HIGH_QUALITY, AccountManager.getInstance().isHighQualityImage());
            intent.putExtras(bundle);
            activity.startActivity(intent);
            return;
        }
        Toast.makeText(activity, "保存数据出错了!", Toast.LENGTH_SHORT).show();
    }

    public static void startCreate(Context context, long groupId, boolean publishToGroup, String templateId,
                                   boolean showWorksAfterCreate, boolean highQuality) {
        // New article, with the group, template, quality and after-create options the editor reads
        // back in readArguments.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ArticleEditActivity.class);
        Bundle bundle = new Bundle(5);
        bundle.putInt(KEY_MODE, MODE_CREATE);
        bundle.putLong("EXTRA_GROUP_ID", groupId);
        bundle.putBoolean("EXTRA_PUBLISH_TO_GROUP", publishToGroup);
        bundle.putString("TEMPLATE_ID", templateId);
        bundle.putBoolean(KEY_SHOW_WORKS_AFTER_CREATE, showWorksAfterCreate);
        bundle.putBoolean(KEY_IMAGE_HIGH_QUALITY, highQuality);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    public static void startDraft(Context context, Long draftId) {
        // Opens a stored draft by row id; nothing starts when either argument is null.
        if (context != null && draftId != null) {
            Intent intent = new Intent(context, ArticleEditActivity.class);
            intent.putExtra(KEY_MODE, MODE_DRAFT);
            intent.putExtra(KEY_DRAFT_ID, draftId.longValue());
            context.startActivity(intent);
        }
    }

    public static void startEdit(Context context, String workNo) {
        // Opens a server work by number; readArguments switches to draft mode when a local draft
        // for that work exists.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, ArticleEditActivity.class);
        Bundle bundle = new Bundle(2);
        bundle.putInt(KEY_MODE, MODE_EDIT);
        bundle.putString(KEY_WORK_NO, workNo);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Adapts public fields to the guide library's component interface: gravity is the anchor,
     * marginX and marginY the offsets, padding the fit position, and the view is a plain image.
     */
    public static class GuideTipView implements com.blog.www.guideview.Component {
        public int imageRes;
        public int gravity = 2;
        public int padding = 16;
        public int marginX = 0;
        public int marginY = 0;

        public GuideTipView(int image) {
            imageRes = image;
        }

        @Override
        public int getAnchor() {
            return gravity;
        }

        @Override
        public int getXOffset() {
            return marginX;
        }

        @Override
        public int getYOffset() {
            return marginY;
        }

        @Override
        public View getView(LayoutInflater inflater) {
            ImageView view = new ImageView(inflater.getContext());
            view.setImageResource(imageRes);
            return view;
        }

        @Override
        public int getFitPosition() {
            return padding;
        }
    }

    /**
     * Turns row events from the adapter into actions on this activity.
     */
    private class SectionActionListener implements ArticleEditAdapter.ArticleEditListener {
        //region adapter动作
        @Override
        public void onTextClick(ArticleEditAdapter.SectionViewHolder holder, SectionModel section) {
            showTextEditor(section);
        }

        @Override
        public void onIconClick(ArticleEditAdapter.SectionViewHolder holder, SectionModel section, int position) {
            if (section != null && section.isLocation()) {
                ignoreSection(section);
            } else if (section != null && section.isVideo()) {
                //播放视频
                playSectionVideo(section);
            } else {
                //图片编辑
                editSectionImage(section);
            }
        }

        @Override
        public void onDeleteClick(ArticleEditAdapter.SectionViewHolder holder, SectionModel section, int position) {
            deleteSectionWithConfirm(section, position);
        }

        @Override
        public void onMoveUpClick(ArticleEditAdapter.SectionViewHolder holder, SectionModel section, int position) {
            // Swaps with the previous section and rebinds both rows directly: moving index 3 up
            // rebinds rows 8 and 6. An off-screen row is notified instead. The new order reaches
            // the database on the next draft save, which rewrites sort indexes.
            if (currentArticle == null || currentArticle.getDraftContents() == null ||
                    position <= 0 || position >= currentArticle.getDraftContents().size()) {
                return;
            }

            Collections.swap(currentArticle.getDraftContents(), position, position - 1);
            sectionAdapter.onBindViewHolder(holder, (position + 1) * 2);

            RecyclerView.ViewHolder holder2 = recyclerView.findViewHolderForLayoutPosition(position * 2);
            if (holder2 != null) {
                sectionAdapter.onBindViewHolder(holder2, position * 2);
            } else {
                sectionAdapter.notifyItemChanged(position * 2);
            }
        }

        @Override
        public void onMoveDownClick(ArticleEditAdapter.SectionViewHolder holder, SectionModel section, int position) {
            // Swaps with the next section: moving index 2 down rebinds rows 6 and 8, notifying the
            // second one when it is off screen.
            if (currentArticle == null || currentArticle.getDraftContents() == null ||
                    position < 0 || position >= currentArticle.getDraftContents().size() - 1) {
                return;
            }

            Collections.swap(currentArticle.getDraftContents(), position, position + 1);
            sectionAdapter.onBindViewHolder(holder, (position + 1) * 2);

            RecyclerView.ViewHolder holder2 = recyclerView.findViewHolderForLayoutPosition((position + 2) * 2);
            if (holder2 != null) {
                sectionAdapter.onBindViewHolder(holder2, (position + 2) * 2);
            } else {
                sectionAdapter.notifyItemChanged((position + 2) * 2);
            }
        }

        @Override
        public void onHeaderTitleClick() {
            showTitleEditor();
        }

        @Override
        public void onHeaderMusicClick() {
            openMusicPicker();
        }

        @Override
        public void onHeaderCoverClick() {
            chooseCoverImage();
        }

        @Override
        public void onAddTypeClick(int viewId) {
            onAddMenuClick(0, viewId);
        }

        @Override
        public void onSectionSelected(int position) {
            addLocationSection(position);
        }

        @Override
        public void onAddBelow(int position) {
            addTextSection(position);
        }

        @Override
        public void onAddAbove(int position) {
            addImageSection(position);
        }

        @Override
        public void onAddItemClick(int position, View vw) {
            // A tap at or past the last section opens the popup when the list end is fully
            // visible; otherwise the list scrolls there, and the scroll-idle check opens the popup
            // once it stops.
            if (vw == null) {
                return;
            }
            if (isArticleEmpty()) {
                return;
            }
            if (position >= currentArticle.getDraftContents().size()) {
                if (layoutManager.findLastCompletelyVisibleItemPosition() == sectionAdapter.getItemCount() - 1) {
                    showAddPopup(position, vw, true);
                } else {
                    recyclerView.smoothScrollToPosition(sectionAdapter.getItemCount() - 1);
                }
            } else {
                showAddPopup(position, vw, false);
            }
        }

        @Override
        public void onItemMainClick(ArticleEditAdapter.SectionViewHolder holder, SectionModel section, int position) {
        }

        @Override
        public void onItemBound(ArticleEditAdapter.SectionViewHolder holder) {
            // Each bind cancels the pending guide message, so the guide anchors to the last row
            // bound within 100 ms.
            if (holder != null && holder.itemEditContainer != null) {
                handler.removeMessages(MSG_START_DRAG);
                handler.sendMessageDelayed(Message.obtain(handler, MSG_START_DRAG, holder.itemEditContainer), 100L);
            }
        }
        //endregion
    }
    //endregion
}
