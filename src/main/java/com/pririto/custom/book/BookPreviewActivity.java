/*
 * Shows a two-column preview grid of a photo book built from the picked images and a template,
 * lets the user open single pages for editing, and then turns every page into a full-size JPEG
 * that is created as a work on the server and handed to the upload service. The page list is a
 * static field shared with other screens through getPageModelsCopy and setPageModels, and it
 * outlives a single instance. Slow steps run on one HandlerThread (renderHandler) or on network
 * callbacks, and each reports back by sending an MSG_ code to uiHandler, which onMessageReceived
 * handles on the UI thread. The normal order is launch, onCreate, loadAndRender on the render
 * thread, MSG_RENDER_DONE (grid filled, dataReady set), Next, confirm dialog, createBook,
 * renderAllPages, MSG_SAVE_DONE, submitWork, MSG_CREATE_SUCCESS, uploadBook, MSG_QUEUE_OK and
 * finishAfterUpload. The export-only path set by onCreateClick stops after the JPEG files are
 * written.
 */
package com.pririto.custom.book;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blog.www.guideview.GuideBuilder;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.pririto.custom.account.Account;
import com.pririto.custom.account.LoginActivity;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.activity.WebViewWorksActivity;
import com.pririto.custom.activity.CustomDialogFragment;
import com.pririto.custom.activity.NoticeDialogFragment;
import com.pririto.custom.article.ReqUploadImage;
import com.pririto.custom.article.ResUploadImage;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.bean.BaseResult;
import com.pririto.custom.bean.ResultData;
import com.pririto.custom.define.App;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.TaskDatabase;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.Asset;
import com.pririto.custom.define.DataHelper;
import com.pririto.custom.define.ErrorCode;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.FontManager;
import com.pririto.custom.define.GridSpacingDecoration;
import com.pririto.custom.define.WorksItem;
import com.pririto.custom.edit.EditImageDownloader;
import com.pririto.custom.edit.TemplateManager;
import com.pririto.custom.edit.model.ImageMetaUtils;
import com.pririto.custom.edit.model.PageRenderContext;
import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.edit.model.PaperRenderer;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.custom.edit.model.TemplatePages;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.PhotoLibrary;
import com.pririto.custom.picker.PickerSession;
import com.pririto.custom.server.ApiService;
import com.pririto.custom.server.OkHttpUtil;
import com.pririto.custom.upload.UploadService;
import com.pririto.custom.upload.UploadingActivity;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.BroadcastHelper;
import com.pririto.custom.util.HashUtil;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.custom.view.ProgressDialog2;
import com.pririto.photoprint.R;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Implements NoticeListener so that both buttons of the partial-edit notice (onNotShowAgain,
 * onOkClicked) lead back into showConfirmSubmit.
 */
public class BookPreviewActivity extends BaseActivity implements NoticeDialogFragment.NoticeListener {

	/**
	 * Bundle keys shared by launch, onSaveInstanceState and restoreState; the template size and
	 * page-limit values saved under the keys below are not read back by restoreState, which takes
	 * them again from the template through loadTemplateFields.
	 */
	private static final String KEY_PAGER_MODEL = "EXTRA_PAGER_MODEL";
	private static final String KEY_ALBUM_BOOK_ID = "EXTRA_ALBUM_BOOK_ID";
	private static final String KEY_LOCAL_FILE_LIST = "EXTRA_LOCAL_FILE_LIST";
	private static final String KEY_EDIT_LIST = "EXTRA_EDIT_LIST";
	private static final String KEY_TEMPLATE = "EXTRA_TEMPLATE";
	private static final String KEY_MEASURE_SIZE_ID = "EXTRA_TemplateMeasureSizeId";
	private static final String KEY_TEMPLATE_WIDTH = "EXTRA_TemplateWidth";
	private static final String KEY_TEMPLATE_HEIGHT = "EXTRA_TemplateHeight";
	private static final String KEY_TEMPLATE_PRODUCT_ID = "EXTRA_TemplateProductId";
	private static final String KEY_TEMPLATE_TYPE = "EXTRA_TemplateType";
	private static final String KEY_TEMPLATE_PAGE_COUNT = "EXTRA_TemplatePageCount";
	private static final String KEY_TEMPLATE_MIN_NUM = "EXTRA_TemplateMinNum";
	private static final String KEY_TEMPLATE_MAX_NUM = "EXTRA_TemplateMaxNum";
	private static final String KEY_SHOW_WORKS_AFTER_CREATE = "EXTRA_SHOW_WORKS_AFTER_CREATE";
	private static final String KEY_TEMPLATE_BASE = "EXTRA_TEMPLATE_BASE";
	private static final String KEY_SKU_ID = "EXTRA_SKU_ID";
	/**
	 * Request codes for startActivityForResult, told apart in onActivityResult.
	 */
	private static final int REQUEST_EDIT_PAGE = 1;
	private static final int REQUEST_LOGIN = 2;
	/**
	 * Message codes sent to uiHandler from the render thread, network callbacks and the upload
	 * worker thread; onMessageReceived switches on them.
	 */
	private static final int MSG_SAVE_RESULT = 1;
	private static final int MSG_SUBMIT_START = 10;
	private static final int MSG_SHOW_LOADING = 30;
	private static final int MSG_RENDER_PROGRESS = 31;
	private static final int MSG_RENDER_DONE = 32;
	private static final int MSG_RENDER_ERROR = 33;
	private static final int MSG_SAVE_PROGRESS = 40;
	private static final int MSG_SAVE_DONE = 41;
	private static final int MSG_CANCEL = 42;
	private static final int MSG_UNUSED_50 = 50;
	private static final int MSG_REFRESH = 100;
	private static final int MSG_CREATE_FAILED = 210;
	private static final int MSG_CREATE_SUCCESS = 211;
	private static final int MSG_UPLOAD_START = 212;
	private static final int MSG_QUEUE_FAILED = 213;
	private static final int MSG_QUEUE_OK = 214;

	/**
	 * Maps an image file path to the number of image slots across all pages that use it;
	 * countImageRefs rebuilds it and finishAfterUpload sets it to null.
	 */
	public static androidx.collection.SimpleArrayMap<String, Integer> imageRefCounts;
	private static final String TAG = "BookPreviewActivity";

	private RecyclerView recyclerView;

	private final PreviewAdapter adapter = new PreviewAdapter();
	/**
	 * Holds page indexes (PaperModel.getIndex values, not grid positions) the user has opened for
	 * editing; showConfirmSubmit compares its size with the page count, and the adapter keeps a
	 * reference to this same list.
	 */
	private final ArrayList<Integer> editedIndexes = new ArrayList<>();
	private String templateId;
	private CustomSize printSize;
	/**
	 * Server work number; set from MSG_CREATE_SUCCESS or MSG_UPLOAD_START, saved across
	 * recreation, and used by uploadBook and deleteRemoteWork.
	 */
	private String albumBookId;//请求创建相册的id
	private int bookTexture;

	/**
	 * Page count captured when an export starts; it is the base of the export progress percentage.
	 */
	private int pageTotal;
	/**
	 * Written on the UI thread by MSG_CANCEL and read on the render thread between pages, which is
	 * why it is volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Pages finished by renderAllPages so far; written on the render thread and read by
	 * MSG_SAVE_PROGRESS.
	 */
	private int processedCount;
	/**
	 * Becomes true only in MSG_RENDER_DONE; onNextClick refuses to go on until then.
	 */
	private boolean dataReady;
	/**
	 * Stops renderPages from starting again while a pass is already running.
	 */
	private boolean rendering;

	private boolean pendingAutoCheck;
	private ApiService workApi;
	private ApiService uploadApi;
	private ProgressDialog2 loadingDialog;
	/**
	 * Cleared when the partial-edit notice is shown, so that notice appears at most once per
	 * instance.
	 */
	private boolean showBookTip = true;
	private boolean showWorksAfterCreate;
	private boolean guideShown;

	private String userId;

	/**
	 * One background looper, so loadAndRender and renderAllPages never run at the same time;
	 * onDestroy quits it.
	 */
	private HandlerThread renderThread;
	private Handler renderHandler;
	/**
	 * One entry per page already written to a JPEG file, matched by page index; pages found here
	 * are not rendered again, so an export retried after a failure or cancel only renders the
	 * rest.
	 */
	private final ArrayList<SavedImage> savedImages = new ArrayList<>();
	/**
	 * Every MSG_ code in this class is sent to this handler.
	 */
	private Handler uiHandler = new BaseActivity.ActivityHolder(this);
	/**
	 * Holds the failed page label plus the renderer's file name when a page could not be drawn;
	 * MSG_SAVE_RESULT shows it and clears it.
	 */
	private String saveError;

	/**
	 * Work record built from savedImages on first use; after the create call succeeds its appid
	 * holds the server work number.
	 */
	private App app;
	/**
	 * Filled in when the upload service connects after the bind in onStart; uploadFile takes the
	 * service from it the first time it needs it.
	 */
	private UploadService.LocalBinder uploadBinder;
	private UploadService uploadService;

	private long startTime;

	private String sizeType;
	private int templateWidth;
	private int templateHeight;
	private long productId;
	private long skuId;
	private int templateType;
	private int pageCount;
	private int minPageNum;
	private int maxPageNum;
	/**
	 * True only on the export-only path from onCreateClick; it changes the JPEG file names and
	 * makes MSG_SAVE_DONE stop instead of submitting.
	 */
	private boolean createMode;
	

	private static final String KEY_TEMPLATE_ID = "TEMPLATE_ID";
	/**
	 * Static so the pages outlive this instance and can be read by other screens; launch clears
	 * it, and onCreate reuses it when it already holds at least pageCount pages.
	 */
	private static final ArrayList<PaperModel> pageModels = new ArrayList<>();
	/**
	 * Returns a new list with the last page moved to the front, the same order the grid shows (see
	 * buildSortedList).
	 */
	public static ArrayList<PaperModel> getPageModelsCopy() {
		return PreviewAdapter.buildSortedList(pageModels);
	}
	/**
	 * 统计每个图片的引用个数
	 */
	public static void countImageRefs() {
		// The first pass only adds up the image slots to size the map. The second pass counts each
		// non-empty file path: pages {a.jpg, b.jpg} and {a.jpg} give a.jpg=2 and b.jpg=1. Call it
		// again whenever pages change, as MSG_RENDER_DONE and onActivityResult do.
		int capacity =0;
		for(PaperModel pageModel: pageModels){
			capacity+=pageModel.getImages().size();
		}
		androidx.collection.SimpleArrayMap<String, Integer> refCounts = new androidx.collection.SimpleArrayMap<>(capacity);
		for(PaperModel pageModel: pageModels){
			for(PaperModel.ImageComp imageComp:pageModel.getImages()){
				if(TextUtils.isEmpty(imageComp.file)){
					continue;
				}
				if(refCounts.containsKey(imageComp.file)){
					String file = imageComp.file;
					if(file==null){
						file = "";
					}
					Integer n = refCounts.get(file);
					if(n==null){
						n =0;
					}
					refCounts.put(imageComp.file,n+1);
				}else {
					refCounts.put(imageComp.file, 1);
				}
			}
		}
		imageRefCounts =refCounts;
	}

	private TemplateItem template = null;
	/**
	 * Starts at 256 and is replaced in onCreate by half the screen width; it is both the grid cell
	 * width and the size pages are pre-rendered at.
	 */
	private int imageSize = 256;
	private SharedPreferences prefs;
	/**
	 * ImageMetaUtils calls this when page metadata reloads; scheduleRefresh merges bursts of these
	 * calls into one grid refresh.
	 */
	private ImageMetaUtils.ReloadCallback pageActionListener = new ImageMetaUtils.ReloadCallback() {
		@Override
		public void reload() {
			scheduleRefresh();
		}
	};
	private boolean unusedFlag = false;
	/**
	 * A null id only shows a toast. Otherwise uploadFile runs on a new thread and reports back
	 * with MSG_QUEUE_OK or MSG_QUEUE_FAILED.
	 */
	private void uploadBook(String albumBookId) {
		if(null==albumBookId){
			showToast("创建失败!");
			return;
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				uploadFile(albumBookId);
			}
		}).start();
	}
	/**
	 * Back asks whether to exit and delete the work; Next goes to onNextClick.
	 */
	private void setupTitleBar() {
		View back = findViewById(R.id.btn_titlebar_back);
		TextView title = (TextView) findViewById(R.id.tv_titlebar_title);
		TextView next = (TextView) findViewById(R.id.btn_titlebar_next);
		
		back.setOnClickListener(this::onBackClick);
		title.setText("编辑预览");
		next.setText("下一步");
		next.setVisibility(View.VISIBLE);
		next.setOnClickListener(this::onNextClick);
	}
	/**
	 * Two equal columns with edge spacing from the space_16 dimension; setHasFixedSize holds
	 * because the cell size does not depend on the content.
	 */
	private void setupRecycler() {
		int interval = getResources().getDimensionPixelSize(R.dimen.space_16);
		recyclerView = (RecyclerView) findViewById(R.id.data_list_layout);
		recyclerView.setHasFixedSize(true);
		recyclerView.addItemDecoration(new GridSpacingDecoration(2, interval, true));
		GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
		recyclerView.setLayoutManager(layoutManager);
	}
	/**
	 * Frees the image loader's memory cache before the full-size render is queued on the render
	 * thread, so renderHandler must already exist when this is called.
	 */
	private void clearCacheAndGc() {
		ImageLoader.getInstance().clearMemoryCache();//先将缓存释放
		System.gc();
		renderHandler.post(this::renderAllPages);
	}
	/**
	 * Runs on the render thread. For each page it reuses a saved file or renders a new one, sends
	 * MSG_SAVE_PROGRESS after each page, and ends with exactly one of MSG_SAVE_DONE,
	 * MSG_SAVE_RESULT (failure) or MSG_CANCEL.
	 */
	private void renderAllPages() {
		try {
			android.graphics.Point sz = AppUtils.getCanvasSize(new Canvas());
			SavedImage found;
			// Clamps each side of the canvas size to 2048..4096: a reported 16384 x 1024 becomes
			// 4096 x 2048.
			sz.x = Math.max(sz.x, 2048);
			sz.y = Math.max(sz.y, 2048);
			sz.x = Math.min(sz.x, 4096);
			sz.y = Math.min(sz.y, 4096);
			processedCount=0;
			for (PaperModel page : pageModels) {
				// Pages already in savedImages are skipped; PreviewItemActions.onEdit removes a
				// page's entry so that an edited page is drawn again.
				found = findSavedImage(page.getIndex());
				if(found ==null){
					// Draw flag 2 is set only while this page is being rendered and put back to 0
					// afterwards.
					page.setDrawFlag(2);
					found = renderSavedImage(page, sz.x, sz.y);
					page.setDrawFlag(0);
					if (null != found) {
						savedImages.add(found);
					}
				}
				// A single failed page ends the whole run; pages saved before it stay in
				// savedImages.
				if (null == found) {
						//save failed
					uiHandler.sendEmptyMessage(MSG_SAVE_RESULT);
					return;
				}
				// Cancel is checked only between pages, so a page that has started rendering still
				// finishes.
				if (cancelled) {
					uiHandler.sendEmptyMessage(MSG_CANCEL);
					return;
				}
				// Counted before the progress message is sent, so MSG_SAVE_PROGRESS reads the
				// number of pages done.
				processedCount++;
				uiHandler.sendEmptyMessage(MSG_SAVE_PROGRESS);
			}
				//save success
			saveError =null;
			uiHandler.sendEmptyMessage(MSG_SAVE_DONE);
		} catch (Exception e) {
			AppLogger.printThrowable(e);
			DataHelper.reportError(ErrorCode.of(3), "", "异常", "保存照片书", e.getMessage());
			saveError =null;
			uiHandler.sendEmptyMessage(MSG_SAVE_RESULT);
		}
	}
	/**
	 * The identity check matters: clearing pageModels and then adding from the same list would
	 * leave it empty. Pages are kept sorted by index.
	 */
	public static void setPageModels(@NonNull List<PaperModel> pages) {
		if (pageModels == pages) {
			return;
		}
		pageModels.clear();
		if(!pages.isEmpty()){
			pageModels.addAll(pages);
			Collections.sort(pageModels, (paperModel, t1) -> compareByIndex(paperModel, t1));
		}
	}
	/**
	 * Nulls sort first; the subtraction is fine because page indexes are small non-negative
	 * numbers.
	 */
	private static int compareByIndex(PaperModel a, PaperModel b) {
		if(a==null && b==null){return 0;}
		if(a==null) return -1;
		if(b== null) return 1;
		return a.getIndex() - b.getIndex();
	}
	private void prepareLayout() {

	}
	/**
	 * Returns without doing anything for a null context or an empty template id. Clearing
	 * pageModels first makes onCreate build fresh pages from the picked images. The Bundle size is
	 * only a capacity hint; five entries are stored.
	 */
	public static void launch(
			Context context,
			String templateId,
			CustomSize vsize,
			long skuId,
			int bookTexture,
			boolean showWorksAfterCreate) {
		if(context == null || TextUtils.isEmpty(templateId)){
			return;
		}
		pageModels.clear();
		Intent intent = new Intent(context, BookPreviewActivity.class);
		Bundle b = new Bundle(4);
		b.putString(KEY_TEMPLATE_ID, templateId);
		b.putParcelable("PRINT_SIZE_TYPE", vsize);
		b.putLong(KEY_SKU_ID,skuId);
		b.putInt("EXTRA_BOOK_TEXTURE", bookTexture);
		b.putBoolean(KEY_SHOW_WORKS_AFTER_CREATE, showWorksAfterCreate);
		intent.putExtras(b);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
		restoreState(bundle);
		if(TextUtils.isEmpty(templateId) || template == null){
			showToast("模板数据异常!");
			finish();
			return;
		}
		// An incomplete template package is deleted locally before finishing, so it is fetched
		// again the next time it is used.
		if(!TemplateManager.getInstance().isTemplateComplete(template)){
			AppLogger.logError(TAG, "模板包素材文件不存在!");
			TemplateManager.getInstance().deleteLocalTemplate(template.getTemplateId());
			showToastLong("模板包错误!");
			finish();
			return;
		}
		loadTemplateFields(template);

		// The picked-image count is checked only when pages have to be built: with min 20 and max
		// 40, 15 images finish with the too-few toast and 45 finish with the too-many toast.
		if(pageModels.size() < pageCount){
			App bookApp = BApp.app;
			if(bookApp ==null){
				showToast("数据异常!");
				finish();
				return;
			}
			int num = bookApp.appImages.size();
			if(num <minPageNum){
				showToast("照片数量过少!");
				finish();
				return;
			}
			if(num >maxPageNum){
				showToast("照片数量过多!");
				finish();
				return;
			}
		}
		startTime =System.currentTimeMillis();
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.activity_book_preview);
		userId = Account.getUserId();
		// On a 1080 px wide screen each cell, and each pre-rendered page, is 540 px.
		imageSize = AppUtils.getScreenWidth(this)/2;

		adapter.setCellSize(imageSize);
		adapter.setSizeInfo(templateType,templateId,templateWidth, templateHeight);

		setupTitleBar();
		setupRecycler();
		prepareLayout();
		setupAdapter();

		renderThread = new HandlerThread("preview_book");
		renderThread.start();
		renderHandler = new Handler(renderThread.getLooper());
		// Fewer pages than the template needs means pages are built and pre-rendered in the
		// background; otherwise the existing pages go straight to the grid through
		// MSG_RENDER_DONE.
		if(pageModels.size()<pageCount){
			pageModels.clear();
			renderHandler.post(this::loadAndRender);
		}else{
			uiHandler.sendEmptyMessage(MSG_RENDER_DONE);
		}
	}

	/**
	 * Finds the template by id; if TemplateManager does not have it, a TemplateBase saved in the
	 * bundle is merged back and looked up again. Without a template it returns with the other
	 * fields unset and onCreate finishes. Pages from the bundle are used only when the static list
	 * is empty, so pages still in memory take priority.
	 */
	private void restoreState(Bundle bundle) {
		if(bundle==null){return;}
		templateId = bundle.getString(KEY_TEMPLATE_ID);
		template = TemplateManager.getInstance().findTemplate(templateId);
		if(template == null){
			TemplateBase base = bundle.getParcelable(KEY_TEMPLATE_BASE);
			if(base!=null){
				ArrayList<TemplateItem> list = new ArrayList<>();
				list.add(base.toItem());
				TemplateManager.getInstance().mergeTemplates(list);
				template = TemplateManager.getInstance().findTemplate(templateId);
			}
		}
		if(template == null){
			return;
		}
		printSize = bundle.getParcelable("PRINT_SIZE_TYPE");
		skuId = bundle.getLong(KEY_SKU_ID);
		this.bookTexture = bundle.getInt("EXTRA_BOOK_TEXTURE");
		ArrayList<PaperModel> modelList = (ArrayList<PaperModel>) bundle.getSerializable(KEY_PAGER_MODEL);
		if(modelList!=null && pageModels.isEmpty()) {
			pageModels.addAll(modelList);
		}

		ArrayList<SavedImage> localFiles = bundle.getParcelableArrayList(KEY_LOCAL_FILE_LIST);
		if(null !=localFiles){
			savedImages.clear();
			savedImages.addAll(localFiles);
		}
		albumBookId = bundle.getString(KEY_ALBUM_BOOK_ID);
		showWorksAfterCreate = bundle.getBoolean(KEY_SHOW_WORKS_AFTER_CREATE);
		ArrayList<Integer> editedList = bundle.getIntegerArrayList(KEY_EDIT_LIST);
		if(editedList!=null){
			editedIndexes.clear();
			editedIndexes.addAll(editedList);
		}
	}

	/**
	 * Copies the size, product, type and page limits from the template into fields; onCreate reads
	 * pageCount, minPageNum and maxPageNum right after this.
	 */
	private void loadTemplateFields(TemplateItem template) {
		if(template==null){return;}
		sizeType = template.getSizeType().getID();
		templateWidth = template.getWidth();
		templateHeight = template.getHeight();
		productId = template.productId;
		templateType = template.type;
		pageCount = template.getPageCount();
		minPageNum = template.getMinCount();
		maxPageNum = template.getMaxCount();
	}

	private void setupAdapter() {
		adapter.setListener(new PreviewItemActions());
		BaseActivity.disableItemAnimation(recyclerView);
		recyclerView.setAdapter(adapter);
	}
	/**
	 * Runs on the render thread; any exception from building or pre-rendering pages ends the
	 * screen through onRenderError on the UI thread.
	 */
	private void loadAndRender() {
		try {
			loadPages();
			renderPages();
		} catch (Exception e) {
			AppLogger.printThrowable(e);
			runOnUiThread(this::onRenderError);
		}
	}

	/**
	 * Stores guide version 2; shouldShowGuide stays true while the stored value is below 2. prefs
	 * is loaded on demand here because this can run without going through onCreate's assignment.
	 */
	private void saveGuideVersion() {
		if(prefs==null){
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
		prefs.edit().putInt("GUIDE_BOOK_VERSION", 2).apply();
	}

	private boolean shouldShowGuide() {
		if(prefs==null){
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
		return prefs.getInt("GUIDE_BOOK_VERSION", 0)< 2;
	}
	/**
	 * False once the notice has been shown in this instance or once BOOK_TIP_VERSION has been
	 * stored as 1 or more.
	 */
	private boolean shouldShowBookTip() {
		if(!showBookTip){
			return false;
		}
		if(prefs==null){
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
		return prefs.getInt("BOOK_TIP_VERSION", 0)< 1;
	}
	/**
	 * Builds pages from the template for the current picked-image count, then fills image slots in
	 * page order with images in pick order. Once images run out, the remaining slots stay empty: 3
	 * pages of 2 slots with 5 images leave the last slot of page 3 empty. pageModels is replaced
	 * only at the end.
	 */
	private void loadPages() {
		if(BApp.app==null){
			uiHandler.sendEmptyMessage(MSG_RENDER_ERROR);
			return;
		}
		List<Asset> imageList = new ArrayList<>(BApp.app.appImages);
		int imageCount = imageList.size();
		List<PaperModel> pages = TemplatePages.createPages(template, imageCount);
		if(pages==null){
			uiHandler.sendEmptyMessage(MSG_RENDER_ERROR);
			return;
		}
		uiHandler.sendEmptyMessage(MSG_SHOW_LOADING);
		// The first progress step is 1 of imageCount, e.g. 1 * 100 / 40 = 2% for 40 images.
		Message.obtain(uiHandler, MSG_RENDER_PROGRESS, 1, imageCount).sendToTarget();
		int index = 0;
		ArrayList<PaperModel> list = new ArrayList<>();
		for (PaperModel model : pages) {
			for (PaperModel.ImageComp img : model.getImages()) {
				if(index>=imageCount){break;}
				Asset asset = imageList.get(index++);
				img.setImageCompFile(asset);
			}

			// Each page's draw flag is reset and its image metadata is cleared and loaded again;
			// the callback passed here triggers scheduleRefresh.
			model.setDrawFlag(0);
			ImageMetaUtils.clearMeta(model);
			ImageMetaUtils.loadMeta(model, pageActionListener);
			list.add(model);
		}
		pageModels.clear();
		pageModels.addAll(list);
	}
	/**
	 * Pre-renders every page thumbnail synchronously with disk caching on and memory caching off,
	 * so each bitmap can be freed as soon as it is made. It finishes with MSG_RENDER_DONE; if data
	 * is already ready it only resends that message.
	 */
	private void renderPages() {
		if(rendering){return;}
		rendering=true;
		if(dataReady){
			uiHandler.sendEmptyMessage(MSG_RENDER_DONE);
			rendering=false;
			return;
		}
		uiHandler.sendEmptyMessage(MSG_SHOW_LOADING);
		int size = imageSize;
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.considerExifParams(false)
				.resetViewBeforeLoading(false)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.build();
		String uri;
		EditImageDownloader.EditAssetArgs args;
		int pageSize = pageModels.size();
		PaperModel page;
		Bitmap bitmap;
		for(int i=0;i<pageSize;i++){
			page = pageModels.get(i);
			if(page==null){
				continue;
			}
			try {
				// The page uuid makes a unique key; EditImageDownloader receives the page itself
				// through extraForDownloader and draws it at the cell size.
				uri = "edit_asset://" + page.getUuid();
				args = new EditImageDownloader.EditAssetArgs(page,size,templateType, templateId);
				DisplayImageOptions option = (new DisplayImageOptions.Builder())
						.cloneFrom(options)
						.extraForDownloader(args).build();
				bitmap = ImageLoader.getInstance().loadImageSync(uri, new ImageSize(size, size), option);
				MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
				// The result is dropped from the memory cache and recycled right away so that
				// holding every page does not use up memory.
				if(cache!=null){MemoryCacheUtils.removeFromCache(uri, cache);}
				if(bitmap!=null && !bitmap.isRecycled()){bitmap.recycle();}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Progress is i + 1 of pageSize: page 10 of 40 shows 25%.
			Message.obtain(uiHandler, MSG_RENDER_PROGRESS, i+1, pageSize).sendToTarget();
		}
		uiHandler.sendEmptyMessage(MSG_RENDER_DONE);
		rendering=false;
	}
	/**
	 * Passes the page's grid position (in the sorted order the grid shows, back cover first) and
	 * its label. The page counts as edited as soon as the editor opens; the result arrives in
	 * onActivityResult.
	 */
	private void editPage(PaperModel model) {
		if(null==model){return;}
		Intent intent = EditMultiImageActivity.createEditIntent(this, PreviewAdapter.getItems(adapter).indexOf(model),imageSize,PreviewAdapter.getPageLabel(adapter,model),printSize,bookTexture);
		if(intent==null){return;}
		if(!editedIndexes.contains(model.getIndex())){
			editedIndexes.add(model.getIndex());
		}
		startActivityForResult(intent, REQUEST_EDIT_PAGE);
	}

	/**
	 * Replaces any dialog already showing. The dialog can't be closed by touch or by the back key;
	 * its cancel button shows only during export (processing) and sends MSG_CANCEL.
	 */
	private void showLoading(boolean processing) {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = new ProgressDialog2(
				this,
				100,
				"",
				"正在处理中...",
				"",
				this::onLoadingCancel);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.setCancelable(false);
		loadingDialog.setCancelVisible(processing);
		loadingDialog.setOnKeyListener(this::onLoadingKey);
		loadingDialog.setOnCancelListener(BookPreviewActivity::dismissDialog);
		loadingDialog.show();
	}

	private void onLoadingCancel() {
		uiHandler.sendEmptyMessage(MSG_CANCEL);
	}

	/**
	 * Turns a count into a percent, with 100 used as the divisor when max is 0 or less: index 5 of
	 * max 21 gives 5 * 100 / 21 = 23.
	 */
	private void updateProcessingProgress(int index,int max) {
		final ProgressDialog2 dialog = loadingDialog;
		if (dialog == null) {
			return;
		}
		index = index*100/(max<=0? 100 : max);
		dialog.setProgress(index, "处理中...");
	}

	/**
	 * Always returns true, so the dialog never handles a key itself; onBackKey decides what back
	 * does.
	 */
	private boolean onLoadingKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		onBackKey(keyCode,event);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_EDIT_PAGE:
				if (data != null && data.getExtras()!=null) {
					Bundle bundle = data.getExtras();
					int jumpTo = bundle
							.getInt("EXTRA_MODEL_EDIT_INDEX", -1);
					// Scrolls only to positions from 1 up to the last item; -1 (no value) and 0
					// are skipped.
					if (jumpTo > 0 && jumpTo < adapter.getItemCount()) {
						recyclerView.smoothScrollToPosition(jumpTo);
					}
					ArrayList<Integer> changed = bundle.getIntegerArrayList("EXTRA_MODEL_EDITED_LIST");
					if(changed!=null){
						// Merges the editor's list of edited page indexes without duplicates.
						for(Integer i:changed){
							if(!editedIndexes.contains(i)){
								editedIndexes.add(i);
							}
						}
					}
				}
				countImageRefs();
				adapter.notifyDataSetChanged();
				uiHandler.post(this::maybeShowGuide);
				break;
			case REQUEST_LOGIN:
				// userId is read again only when login succeeded.
				if (RESULT_OK == resultCode) {
					userId = Account.getUserId();
				}
				break;
		}
	}

	/**
	 * Runs when pages could not be built; saved files are deleted before leaving.
	 */
	private void onRenderError() {
		showToast("出错了!");
		deleteSavedFiles();
		finish();
	}

	/**
	 * Only records the guide version here; showGuideDelayed is what shows the guide.
	 */
	private void maybeShowGuide() {
		if(shouldShowGuide()) {
			saveGuideVersion();
		}
	}

	private void onBackClick(View view) {
		showExitConfirm();
	}

	/**
	 * Next needs finished pre-rendering and a network; createMode is cleared so a finished export
	 * goes on to submitWork.
	 */
	private void onNextClick(View view) {
		if(!dataReady){
			showToast("加载中,请稍后");
			return;
		}
		if(!BApp.isNetworkAvailable()){
			showToast("无法连接到网络!");
			return;
		}
		createMode = false;
		showConfirmSubmit();
	}

	/**
	 * Export-only path: the same render runs, but MSG_SAVE_DONE stops after the files are written.
	 */
	private void onCreateClick(View view) {
		createMode=true;
		createBook();
	}
	/**
	 * Debounces refreshes: three reload calls within a second lead to one notifyDataSetChanged one
	 * second after the last call.
	 */
	private void scheduleRefresh() {
		uiHandler.removeMessages(MSG_REFRESH);
		uiHandler.sendEmptyMessageDelayed(MSG_REFRESH, 1000);
	}

	/**
	 * Only result code 51 from the create call leads to showBindPhoneDialog; any other code
	 * returns false.
	 */
	private boolean handleRetry(int retry) {
		if(51 != retry){
			return false;
		}
		showBindPhoneDialog();
		return true;
	}

	/**
	 * Checks run in this order: network, login, mounted storage, free space, template files. After
	 * that, cancel is reset, the cancellable progress dialog opens and rendering is queued.
	 */
	private void createBook() {
		// The analytics event is sent only on the submit path.
		if(!createMode) {
			MobclickAgent.onEvent(this, "book_create");
		}
		if (!BApp.isNetworkAvailable()) {
			showNoNetworkToast();
			return;
		}
		if (!checkLogin()) {return;}
		if (!AppUtils.isSdCardMounted()) {
			showToast("找不到存储卡!");
			return;
		}
		// Free space is checked only before the first export: at least 1 MB per page, so 30 pages
		// need 30 MB or more in the books directory.
		if(savedImages.isEmpty()){
			File dir = PhotoLibrary.getBooksDir();
			if (dir == null) {
				showToast("找不到存储卡!");
				return;
			}
			long freeM = AppUtils.getAvailableBytes(dir.getAbsolutePath())/1024/1024;
			AppConstants.logError(TAG, "可用空间:" + freeM+"M");
			if(freeM<pageModels.size()){
				showToast("存储空间不足!");
				return;
			}
		}
		if(template!=null){
			if(!TemplateManager.getInstance().isTemplateComplete(template)){
				AppLogger.logError(TAG, "模板包素材文件不存在!");
				showToastLong("模板包错误!");
				return;
			}
		}
		pageTotal=pageModels.size();
		cancelled=false;
		showLoading(true);
		clearCacheAndGc();
	}

	/**
	 * Deletes each rendered page file, ignoring whether the delete worked, and then empties the
	 * list.
	 */
	private void deleteSavedFiles() {
		try {
			File file;
			List<String> list = new ArrayList<>(savedImages.size());
			for(SavedImage image:savedImages){
				file = new File(image.filePath);
				file.delete();
			}
			savedImages.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	protected void onDestroy() {
		if (null != renderHandler) {
			renderHandler.removeCallbacksAndMessages(null);
		}
		if (null != renderThread) {
			renderThread.quit();
			renderThread=null;
		}
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		adapter.releaseBitmap();
		unbindUploadService(serviceConnection);
		uploadBinder =null;
		super.onDestroy();
	}

	private void saveBookTipVersion() {
		if(prefs==null){
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
		}
		prefs.edit().putInt("BOOK_TIP_VERSION", 1).apply();
	}
	private static void dismissDialog(DialogInterface dialog) {
		dialog.dismiss();
	}

	/**
	 * With no user id it opens login and returns false, so the caller must stop; onActivityResult
	 * reads the id again after a successful login.
	 */
	private boolean checkLogin() {
		if(TextUtils.isEmpty(userId)){
			showToast( "请先登录");
			startActivityForResult(LoginActivity.createIntent(this), REQUEST_LOGIN);
			return false;
		}
		return true;
	}

	private void showBindPhoneDialog() {
		ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
			@Override
			public void onConfirm() {
				openLogin();
			}

			@Override
			public void onCancel() {

			}
		};
		new ConfirmDialog(
				this,
				"必须绑定手机号码才能制作\n是否绑定手机号码?",
				"取消",
				"绑定",
				listener
		).show();
	}

	private void openLogin() {
		LoginActivity.launchIfActivity(this);
	}

	/**
	 * Broadcasts the exit action to the other book screens and opens the works page only when a
	 * work number exists.
	 */
	private void showWorksAndFinish() {
		BroadcastHelper.sendAction(this, BroadcastHelper.LocalAction.EXIT_ALBUMBOOK);
		if (!TextUtils.isEmpty(albumBookId)) {
			WebViewWorksActivity.startWithKey(this, "photobook", albumBookId);
		}
		finish();
	}

	/**
	 * Only the cancel-side button acts: it calls cancelCreate. The other button just closes the
	 * dialog.
	 */
	private void showExitConfirm() {
		CustomDialogFragment.OnDialogButtonListener listener = new CustomDialogFragment.OnDialogButtonListener() {
			@Override
			public void onOkClicked(String tag, String extras) {
			}

			@Override
			public void onCancelClicked(String tag, String extras) {
				cancelCreate();
			}
		};
		CustomDialogFragment.showWithListener(
				getSupportFragmentManager(),
				null,
				"退出后将删除当前作品,是否退出?",
				"继续编辑",
				"退出并删除",
				false,
				false,
				listener);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean back = mBackPressed;
		mBackPressed = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (back) {
				showExitConfirm();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Back inside the loading dialog does nothing during the first 5 seconds after onCreate. After
	 * that it finishes when there are no pages, or otherwise forces MSG_RENDER_DONE to close the
	 * dialog and show what is ready.
	 */
	private void onBackKey(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode ) {
			if (System.currentTimeMillis()-startTime>5000) {
				if(pageModels.isEmpty()){
					finish();
				}else{
					Message.obtain(uiHandler, MSG_RENDER_DONE).sendToTarget();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binds on every start; the connection stores the binder used by uploadFile.
		bindUploadService(serviceConnection);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(KEY_TEMPLATE_ID, templateId);
		outState.putParcelable("PRINT_SIZE_TYPE", printSize);
		outState.putSerializable(KEY_PAGER_MODEL, pageModels);
		outState.putLong(KEY_SKU_ID, skuId);
		if (!savedImages.isEmpty()) {
			outState.putParcelableArrayList(KEY_LOCAL_FILE_LIST, savedImages);
		}
		if (!TextUtils.isEmpty(albumBookId)) {
			outState.putString(KEY_ALBUM_BOOK_ID, albumBookId);
		}
		outState.putIntegerArrayList(KEY_EDIT_LIST, editedIndexes);
		outState.putString(KEY_MEASURE_SIZE_ID, sizeType);
		outState.putInt(KEY_TEMPLATE_WIDTH, templateWidth);
		outState.putInt(KEY_TEMPLATE_HEIGHT, templateHeight);
		outState.putLong(KEY_TEMPLATE_PRODUCT_ID, productId);
		outState.putInt(KEY_TEMPLATE_TYPE, templateType);
		outState.putInt(KEY_TEMPLATE_PAGE_COUNT, pageCount);
		outState.putInt(KEY_TEMPLATE_MIN_NUM, minPageNum);
		outState.putInt(KEY_TEMPLATE_MAX_NUM, maxPageNum);
		if (template != null) {
			outState.putParcelable(KEY_TEMPLATE_BASE, new TemplateBase(template));
		}
		outState.putInt("EXTRA_BOOK_TEXTURE", bookTexture);
		outState.putBoolean(KEY_SHOW_WORKS_AFTER_CREATE, showWorksAfterCreate);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onMessageReceived(Message msg) {
		if(msg==null){return;}

		switch (msg.what){
			case MSG_SHOW_LOADING:{
				// Opens the load variant, with no cancel button, only when no dialog is already
				// showing.
				if(loadingDialog==null || !loadingDialog.isShowing()){
					showLoading(false);
				}
				break;
			}
			case MSG_RENDER_PROGRESS:{
				updateLoadingProgress(msg.arg1,msg.arg2);
				break;
			}
			case MSG_RENDER_DONE:{
				dismissLoading();
				countImageRefs();
				// The adapter receives a sorted copy of the pages and a live reference to
				// editedIndexes.
				adapter.setData(pageModels,editedIndexes);
				adapter.notifyDataSetChanged();
				dataReady=true;
				break;
			}
			case MSG_RENDER_ERROR:{
				dismissLoading();
				showToast("出错了!");
				finish();
				break;
			}
			case MSG_SAVE_PROGRESS: {
				// Progress messages still queued after a cancel are ignored. The divisor is
				// pageTotal + 1, so 10 of 10 pages shows 10 * 100 / 11 = 90%.
				if (cancelled) { break; }
				updateProcessingProgress(processedCount, pageTotal+1);
				break;
			}
			case MSG_SAVE_DONE: {
				// An empty list here means there were no pages to render.
				if (savedImages.isEmpty()) {
					showToast("制作失败!");
					dismissLoading();
				} else {
					// The export-only path ends with a toast; the submit path goes on to create
					// the work on the server.
					if(createMode){
						dismissLoading();
						showToastLong("导出完毕!");
						break;
					}
					submitWork();
				}
				break;
			}
			case MSG_SAVE_RESULT: {
				dismissLoading();
				// When saveError is set, the toast names the page and file that could not be read.
				if(!TextUtils.isEmpty(saveError)){
					showToastLong("保存失败!无法读取照片:"+saveError);
					saveError =null;
				}else{
					showToast("保存失败!");
				}
				break;
			}
			case MSG_REFRESH: {
				adapter.notifyDataSetChanged();
				break;
			}
			case MSG_CREATE_FAILED: {
				dismissLoading();
				// obj is an optional server message and arg1 is the server result code (0 when the
				// message was sent empty), which handleRetry checks.
				if(!(msg.obj instanceof String)){
					showToast( "创建照片书失败!");
				}else{
					showToast( "创建照片书失败， " + msg.obj);
				}
				handleRetry(msg.arg1);
				break;
			}
			case MSG_CREATE_SUCCESS:
			case MSG_UPLOAD_START: {
				BApp.needRefreshWorks=true;
				// Both codes carry the work number in obj; it is stored in albumBookId before
				// queuing the upload.
				uploadBook(albumBookId = (String)msg.obj);
				break;
			}
			case MSG_QUEUE_FAILED: {
				showToast("加入上传队列失败!");
				notifyUploadFailed();
				break;
			}
			case MSG_QUEUE_OK: {
				showToast("加入上传队列成功");
				// On the path where submitWork reused albumBookId, app was never built, so it is
				// built here and given the work number.
				if(this.app==null){
					this.app = buildApp();
					this.app.setAppid(albumBookId);
				}
				finishAfterUpload(this.app);
				break;
			}
			case MSG_CANCEL: {
				// Sets the flag read by renderAllPages and drops any render work still queued.
				cancelled=true;
				renderHandler.removeCallbacksAndMessages(null);
				dismissLoading();
				break;
			}
		}
	}

	/**
	 * The field is always set to null, so later progress updates are ignored until a new dialog is
	 * shown.
	 */
	private void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		loadingDialog = null;
	}
	/**
	 * Same percent rule as updateProcessingProgress: page 3 of 12 shows 25%.
	 */
	private void updateLoadingProgress(int index,int max) {
		final ProgressDialog2 dialog = loadingDialog;
		if (dialog == null) {
			return;
		}
		index = index*100/(max<=0? 100 : max);
		dialog.setProgress(index, "加载中...");
	}


	@Override
	public void onNotShowAgain() {
		saveBookTipVersion();
		uiHandler.post(this::showConfirmFromCallback);
	}

	private void showConfirmFromCallback() {
		showConfirmSubmit();
	}

	@Override
	public void onOkClicked() {
		uiHandler.post(this::showConfirmAgain);
	}

	private void showConfirmAgain() {
		showConfirmSubmit();
	}

	/**
	 * Deletes the server work if one was created, removes the local page files and leaves.
	 */
	private void cancelCreate() {
		MobclickAgent.onEvent(this, "book_cancel_create");
		deleteRemoteWork();
		deleteSavedFiles();
		finish();
	}

	private void showPartialEditTip() {
		showBookTip=false;
		FragmentManager fm = this.getSupportFragmentManager();
		DialogFragment tip = NoticeDialogFragment.newInstance(R.drawable.tip_book,
				"部分页面未编辑，脸部可能被遮挡\n请编辑全部页面，提交后无法修改");
		tip.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_NoTitleNoFramePadding);
		tip.show(fm, NoticeDialogFragment.class.getName());
	}
	/**
	 * Shows the partial-edit notice instead of confirming when fewer pages are edited than exist
	 * and the tip is still allowed (20 pages with 12 edited, for example). Otherwise it confirms
	 * with the totals, adds a warning line when not on WiFi, and highlights the back-to-edit
	 * button while some pages are unedited.
	 */
	private void showConfirmSubmit() {
		int drafCount = editedIndexes.size();
		if(drafCount <pageModels.size() && shouldShowBookTip()) {
			showPartialEditTip();
			return;
		}
		ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onConfirm() {
				createBook();
			}
		};
		String cont = "合计:<font color='#fa5056'>"+pageModels.size() +"页</font> 已编辑:<font color='#fa5056'>"+editedIndexes.size()+"页</font><br/>预览效果既实际印刷效果<br/>是否编辑完毕确认提交?";
		String gpr = BApp.isWifi(this) ? cont:"<font color='#fa5056'>当前非WiFi网络</font><br/>"+cont;
		Spanned htmlContent = Html.fromHtml(gpr);
		ConfirmDialog dialog = new ConfirmDialog(
				this,
				htmlContent,
				"返回编辑",
				"确认提交",
				listener
		);
		dialog.setIcon(R.drawable.tip_book_create);
		if(editedIndexes.size()<pageModels.size()){
			dialog.setHighlight(true,false);
		}else{
			dialog.setHighlight(false,true);
		}
		dialog.show();
	}

	/**
	 * Skips creation when a work number already exists, either in albumBookId or on app, and goes
	 * straight to uploading. Otherwise it builds app from the saved files, checks network, user
	 * and template, and posts a makework request; the response is handled through uiHandler
	 * messages.
	 */
	private void submitWork() {
		if(!TextUtils.isEmpty(albumBookId)) {
			uploadBook(albumBookId);
			return;
		}
		if(app==null){
			app = buildApp();
		}
		if(app==null){
			showToast("数据异常");
			finish();
			return;
		}
		String workNo = app.getAppid();
		if(!TextUtils.isEmpty(workNo)){
			uiHandler.sendMessage(uiHandler.obtainMessage(MSG_UPLOAD_START, workNo));
			return;
		}
		if (!BApp.isNetworkAvailable()) {
			showNoNetworkToast();
			return;
		}
		// This local userId comes from app, which buildApp copied from the field.
		String userId = app.getUserid();
		if (TextUtils.isEmpty(userId)) {
			startActivityForResult(LoginActivity.createIntent(this), REQUEST_LOGIN);
			return;
		}
		String tid = app.getTemplateno();
		if(TextUtils.isEmpty(tid)){
			showToast("模板数据错误!");
			finish();
			return;
		}
		// One asset per saved page file, so this equals the number of rendered pages.
		int photocount = app.appImages.size();
		String random = app.getUuid();
		long product = this.productId;
		long skuId = this.skuId;
		uiHandler.sendEmptyMessage(MSG_SUBMIT_START);

		Retrofit retrofit2 = new Retrofit.Builder()
				.baseUrl("https://api.printshop.example/")
				.addConverterFactory(GsonConverterFactory.create())
				.client(OkHttpUtil.getClient())
				.build();
		ApiService apiService = retrofit2.create(ApiService.class);
		Call<ResultData<WorksItem>> callApi;
		Map<String, Object> params = DataHelper.createParams(userId);
		params.put("prodtype", "photobook");
		params.put("templateno", DataHelper.encode(tid));
		params.put("productid", product);
		params.put("photocount", photocount);
		params.put("skuid", skuId);
		params.put("random", DataHelper.encode(random));
		callApi = apiService.makework(params);
		callApi.enqueue(new retrofit2.Callback<ResultData<WorksItem>>() {
			@Override
			public void onFailure(Call<ResultData<WorksItem>> call, Throwable t) {
				t.printStackTrace();
				getUiHandler(BookPreviewActivity.this).sendEmptyMessage(MSG_CREATE_FAILED);
			}

			@Override
			public void onResponse(Call<ResultData<WorksItem>> call, Response<ResultData<WorksItem>> response) {
				try {
					ResultData<WorksItem> item = response.body();
					if (null != item && item.isSuccess()
							&& null != item.data && !TextUtils.isEmpty(item.data.getWorkno())) {
						// The work number and status are set before the local insert, so the
						// stored record already carries them.
						app.setAppid(item.data.getWorkno());
						app.setStatus("3004");
						MobclickAgent.onEvent(BookPreviewActivity.this,"book_create_success");
						long id = TaskDatabase.getInstance(BookPreviewActivity.this).insertApp(app);
						// A failed insert (negative row id) is tried once more before reporting
						// the store failure.
						if (id < 0) {
							id = TaskDatabase.getInstance(BookPreviewActivity.this).insertApp(app);
						}
						if (id < 0) {
							getUiHandler(BookPreviewActivity.this).sendMessage(getUiHandler(BookPreviewActivity.this).obtainMessage(MSG_CREATE_FAILED, "存储失败!"));
						}
						else {
							getUiHandler(BookPreviewActivity.this).sendMessage(getUiHandler(BookPreviewActivity.this).obtainMessage(MSG_CREATE_SUCCESS, app.getAppid()));
						}
					} else {
						String desc = null != item ? item.getResultDesc() : null;
						// With no response body the result code defaults to 1, which handleRetry
						// ignores.
						int result = null!=item?item.result:1;
						getUiHandler(BookPreviewActivity.this).sendMessage(getUiHandler(BookPreviewActivity.this).obtainMessage(MSG_CREATE_FAILED,result,0,desc));
					}
				} catch (Exception e) {
					e.printStackTrace();
					getUiHandler(BookPreviewActivity.this).sendEmptyMessage(MSG_CREATE_FAILED);
				}
			}
		});
	}

	/**
	 * Builds the work record locally: one JPEG asset per saved page, sized to the template and
	 * indexed by page index, with fixed paper and gloss types. Its uuid links the assets to it.
	 */
	private App buildApp() {
		App app = new App();
		app.setSizeType(this.sizeType);
		app.setPaperType(App.PrintPaperType.ArtPaper.getID());
		app.setMaterialType(App.PrintMaterialType.Gloss.getID());
		app.setUserid(this.userId);
		app.setProductType("photobook");
		Asset f;
		for (SavedImage file : this.savedImages) {
			f = new Asset(file.filePath, templateWidth, templateHeight);
			f.setIndex(String.valueOf(file.index));
			f.setPrintLayout(2);
			f.setMime("image/jpeg");
			f.isSeleted = true;
			f.setAppuuid(app.getUuid());
			f.setAssetuuid(AppUtils.newUuid());
			app.appImages.add(f);
		}
		app.setPhotocount(String.valueOf(this.savedImages.size()));
		app.setTemplateno(templateId);
		return app;
	}
	/**
	 * Linear search by page index; null when that page has no saved file.
	 */
	private SavedImage findSavedImage(int id) {
		if (savedImages.isEmpty()) {
			return null;
		}
		for (SavedImage image : savedImages) {
			if (id == image.index) {
				return image;
			}
		}
		return null;
	}
	/**
	 * Render the page and save it as a JPEG file
	 */
	private SavedImage renderSavedImage(PaperModel model, int width, int height) {
		// PaperRenderer.errorFile is a shared static slot. It is cleared before the render, copied
		// into saveError, and cleared again so the next page does not inherit this page's error.
		long now = System.nanoTime();
		// A new context per page, so the bitmaps it holds can all be recycled as soon as this page
		// is done.
		PageRenderContext pageRenderContext = new PageRenderContext(width, height,true);
		model.setDrawFlag(2);
		PaperRenderer.errorFile=null;
		saveError=null;
		Bitmap bitmap = PaperRenderer.render(model,pageRenderContext);
		saveError= PaperRenderer.errorFile;
		PaperRenderer.errorFile=null;
		for(Bitmap bmp:pageRenderContext.getBitmaps().values()){
			if(!bmp.isRecycled()){
				bmp.recycle();
			}
		}
		pageRenderContext.getBitmaps().clear();
		AppConstants.logError(TAG, "create:"+(System.nanoTime()-now)/(1000*1000));
		// A null bitmap or an error reported by the renderer both give null, and renderAllPages
		// then stops the export.
		if(bitmap==null){return null;}
		if(!TextUtils.isEmpty(saveError)){
			int index = model.getIndex();
			int count = pageModels.size();
			// Prefixes the page label, e.g. index 5 of 22 pages gives the label for interior page
			// 4, so the toast in MSG_SAVE_RESULT can name the page.
			saveError = buildPageLabel(index,count,false)+","+saveError;
			DataHelper.reportLog(3, "导出照片书图片出错!"+saveError);
			return null;
		}
		// The full-size bitmap is recycled as soon as the file is written.
		File saveFile = saveBitmap(bitmap, model.getIndex());
		bitmap.recycle();
		AppConstants.logError(TAG, "save:"+(System.nanoTime()-now)/(1000*1000));
		
		if (null != saveFile) {
			SavedImage saved = new SavedImage();
			saved.filePath = saveFile.getAbsolutePath();
			saved.index = model.getIndex();
			return saved;
		}
		return null;
	}

	/**
	 * Writes JPEG at quality 95 and creates the parent directories if needed. The stream is closed
	 * in finally; the file is returned only when compress reports success.
	 */
	private File saveBitmap(Bitmap bitmap,int index) {
		if (bitmap == null) {
			AppConstants.logError(TAG, "图片为空,保存失败");
			return null;
		}
		File file = createTempFile(index);
		if (file == null) {
			AppConstants.logError(TAG, "保存路径异常");
			return null;
		}
		boolean success;
		try {
			OutputStream stream = null;
			try {
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				stream = new BufferedOutputStream(new FileOutputStream(file));

				success = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream);

			} catch (Exception e) {
				AppLogger.printThrowable(e);
				success = false;
			} finally {
				try {
					if (stream != null) {
						stream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (!success) {
				AppConstants.logError(TAG, "保存失败:" + file.getCanonicalPath());
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return success ? file : null;
	}

	/**
	 * Uses a temp folder under the books directory and builds names until one does not exist yet,
	 * relying on the time part of the name to change.
	 */
	private File createTempFile(int index) {
		File dir = PhotoLibrary.getBooksDir();
		if (dir == null) {
			return null;
		}
		File temp = new File(dir, "temp");
		if (!temp.exists()) {
			temp.mkdirs();
			if(!temp.exists()){
				return null;
			}
		}
		File tempFile = new File(temp, buildFileName(index));
		while (tempFile.exists()){
			tempFile = new File(temp, buildFileName(index));
		}
		return tempFile;
	}
	


	/**
	 * Second-level time is part of export file names.
	 */
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss", Locale.getDefault());
	/**
	 * Export names look like templateId.HHmmss.label.jpg; submit names are book. followed by
	 * BApp.formatTimestamp().
	 */
	private String buildFileName(int index)  {
		if(createMode){
			String pageName =buildPageLabel(index,pageModels.size(),false);
			return templateId + "." + timeFormat.format(new Date()) + "." + pageName+".jpg";
		}else{
			return "book." + BApp.formatTimestamp();
		}
	}

	/**
	 * Index 1 or less is the cover and index pageCount or more is the back cover; interior pages
	 * are numbered index - 1. With 22 pages, index 5 gives page 4, and with detail it gives 4/20.
	 */
	public static String buildPageLabel(int index,int pageCount,boolean detail) {
		if(index<=1){
			return "封面";
		}
		if(index>=pageCount){
			return "封底";
		}
		String label;
		if(detail){
			label = (index-1) +"/"+(pageCount-2);
		}else{
			label = "第"+(index-1)+"页";
		}
		return label;
	}
	
	/**
	 * Runs on the worker thread started by uploadBook. It fails when the service has not connected
	 * yet; otherwise it asks the service to queue the work by its number.
	 */
	private void uploadFile(String albumBookId) {
		if(uploadService==null && uploadBinder!=null){
			uploadService = uploadBinder.getService();
		}
		boolean success = uploadService!=null? uploadService.retryUploadByAppId(albumBookId):false;
		if(success){
			uiHandler.sendEmptyMessage(MSG_QUEUE_OK);
		}else{
			uiHandler.sendEmptyMessage(MSG_QUEUE_FAILED);
		}
	}
	/**
	 * Deletes the server work without waiting: it does nothing when no work was created or no user
	 * is known, and it only logs the outcome.
	 */
	private void deleteRemoteWork() {
		if(TextUtils.isEmpty(albumBookId)){
			return;
		}
		if (!BApp.isNetworkAvailable()) {
			showNoNetworkToast();
			return;
		}
		if (TextUtils.isEmpty(userId)) {
			return;
		}
		ApiService apiService = this.getWorkApi();
		Map<String, Object> params = DataHelper.createParams(userId);
		params.put("workno", albumBookId);
		params.put("productid", AppConstants.photoBookProductId);
		Call<BaseResult>  callApi = apiService.delwork(params);
		callApi.enqueue(new retrofit2.Callback<BaseResult>() {
			@Override
			public void onFailure(Call<BaseResult> call, Throwable t) {
				t.printStackTrace();
			}

			@Override
			public void onResponse(Call<BaseResult> call, Response<BaseResult> response) {
				try {
					BaseResult result = response.body();
					if (null != result && result.isSuccess()) {
						AppConstants.logError(TAG, "delete success");
					} else {
						String desc = null != result ? result.getResultDesc() : null;
						AppConstants.logError(TAG, "delete error:"+desc);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	/**
	 * guideShown is set before any check, so only the first call does anything; the guide is
	 * posted 10 ms later, after the view has been laid out.
	 */
	private void showGuideDelayed(View view) {
		if(guideShown){return;}
		guideShown = true;
		if(view==null){return;}
		try {
			if(!shouldShowGuide()){return;}
			uiHandler.postDelayed(()->{showGuide(view);},10);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Highlights the first grid image with rounded padding and a half-dark overlay that can't be
	 * touched through.
	 */
	private void showGuide(View v) {
		GuideBuilder builder = new GuideBuilder();
		builder.setTargetView(v)
				.setHighTargetCorner(getResources().getDimensionPixelSize(R.dimen.space_4))
				.setHighTargetPadding(getResources().getDimensionPixelSize(R.dimen.space_4))
				.setAlpha(150)
				.setOverlayTarget(false)
				.setOutsideTouchable(false);
		builder.setOnVisibilityChangedListener(new GuideVisibilityListener(this));
		builder.addComponent(new GuideViewContent());
		com.blog.www.guideview.Guide mGuideView = builder.createGuide();
		mGuideView.setShouldCheckLocInWindow(false);
		mGuideView.show(this);
	}
	/**
	 * Built on first use and then reused for delete calls.
	 */
	private ApiService getWorkApi() {
		if(workApi == null){
			Retrofit retrofit2 = new Retrofit.Builder()
					.baseUrl("https://api.printshop.example/")
					.addConverterFactory(GsonConverterFactory.create())
					.client(OkHttpUtil.getClient())
					.build();
			workApi = retrofit2.create(ApiService.class);
		}
		return workApi;
	}
	/**
	 * Built on first use and then reused for page uploads.
	 */
	private ApiService getUploadApi() {
		if (uploadApi == null) {
			Retrofit retrofit2 = new Retrofit.Builder()
					.baseUrl("https://api.printshop.example/")
					.addConverterFactory(GsonConverterFactory.create())
					.client(OkHttpUtil.getClient())
					.build();
			uploadApi = retrofit2.create(ApiService.class);
		}
		return uploadApi;
	}
	/**
	 * Runs the call synchronously, so it must not run on the UI thread. It returns null for
	 * missing arguments, no network, an empty MD5, an HTTP failure or an unsuccessful result.
	 */
	private ResUploadImage uploadImage(String albumBookId, int pageIndex, File file, String hash) {
		if (TextUtils.isEmpty(albumBookId) || null==file || TextUtils.isEmpty(hash) ) {
			return null;
		}
		if (!BApp.isNetworkAvailable()) {
			return null;
		}
		try {
			String md5= HashUtil.getFileMd5(file);
			if(TextUtils.isEmpty(md5)){
				return null;
			}
			ReqUploadImage param = new ReqUploadImage(userId,albumBookId,md5,hash);
			Map<String, RequestBody> params =DataHelper.createPartMap(param);
			params.put("random", OkHttpUtil.createTextPart(param.getRandom()));
			params.put("hash", OkHttpUtil.createTextPart(param.getHash()));
			params.put("workno", OkHttpUtil.createTextPart(param.getWorkno()));
			params.put("pageindex", OkHttpUtil.createIntPart(pageIndex));
			MultipartBody.Part part = OkHttpUtil.createFilePart("image", file);
			Call<ResultData<ResUploadImage>>  callApi = this.getUploadApi().uploadPhotoFile(params,part);
			Response<ResultData<ResUploadImage>> response = callApi.execute();
			if (null == response || !response.isSuccessful()) {
				return null;
			}
			ResultData<ResUploadImage> item = response.body();
			if (null != item && item.isSuccess()
					&& null != item.data ) {
				return item.data;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 此类用于保存生成的图片信息
	 */
	public static class SavedImage implements Parcelable {
		/**
		 * A fresh id for each new instance; one read from a parcel keeps the id it was saved with.
		 */
		String uuid = AppUtils.newUuid();
		int index;
		String filePath;
		long createTime;
		String lockReason;//不为空时表示不可编辑
		/**
		 * The OSS key once the page file is uploaded; not kept in the parcel.
		 */
		String ossKey;

		public SavedImage() {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The field order must match the Parcel constructor exactly: index, filePath, uuid,
			// createTime, lockReason.
			dest.writeInt(this.index);
			dest.writeString(this.filePath);
			dest.writeString(this.uuid);
			dest.writeLong(this.createTime);
			dest.writeString(this.lockReason);
		}

		protected SavedImage(Parcel in) {
			this.index = in.readInt();
			this.filePath = in.readString();
			this.uuid = in.readString();
			this.createTime = in.readLong();
			this.lockReason=in.readString();
		}

		public static final Creator<SavedImage> CREATOR = new Creator<SavedImage>() {
			@Override
			public SavedImage createFromParcel(Parcel source) {
				return new SavedImage(source);
			}

			@Override
			public SavedImage[] newArray(int size) {
				return new SavedImage[size];
			}
		};
	}

	private void notifyUploadFailed() {
		runOnUiThread(this::onUploadFailed);
	}

	/**
	 * The work has been handed to the upload queue, so the shared page list, ref counts and picker
	 * session are cleared before the uploading screen opens and the other book screens get the
	 * exit broadcast.
	 */
	private void finishAfterUpload(App app) {
		imageRefCounts = null;
		pageModels.clear();//此处可释放内存
		PickerSession.getInstance().reset();
		if(showWorksAfterCreate) {
			TemplatesActivity.startCreateMode(this, false, 0L,null,0);
		}
		UploadingActivity.start(this, app.getProductType(), app.getAppid(),app.getCartId(),true,false,false);
		EventMessage.postAction("BookWorksCreate");
		BroadcastHelper.sendAction(this, BroadcastHelper.LocalAction.EXIT_ALBUMBOOK);
		finish();
	}

	private void onUploadFailed() {
		dismissLoading();
		showToast("上传失败!");
	}

	/**
	 * A parcelable copy of the template's fields, saved in onSaveInstanceState so restoreState can
	 * rebuild the TemplateItem when TemplateManager can't find it.
	 */
	public static class TemplateBase implements Parcelable{

		public TemplateBase(TemplateItem item) {
			type = item.type;
			title = item.getName();
			// A template's folder under the template root is named by its id.
			folder = item.getTemplateId();
			thumbPath = item.thumbnail;
			groupName = item.getGroupName();
			this.width = item.getWidth();
			this.height = item.getHeight();
			this.productId = item.productId;
			this.version = item.version;
			minPages = item.getMinPages();
			maxPages = item.getMaxPages();
			pageCount = item.getPageCount();
			textureType = item.getTextureType();
		}
		/** The item again, without its model: merging it into TemplateManager reads that from its folder. */
		public TemplateItem toItem(){
			// The folder is passed where TemplateItem takes the template id, so
			// findTemplate(templateId) can find the merged item.
			TemplateItem item = new TemplateItem(null, null, groupName, null, type, folder, thumbPath, 0)
					.setName(title).setTextureType(textureType);
			item.productId = productId;
			item.version = version;
			item.setPageCount(pageCount);
			return item;
		}
		public String sizeName;
		public String extraName;
		public String backgroundName;
		public String coverName;
		public int width;
		public final int type;
		public int height;
		public long productId;
		public long timeStamp;
		public String note="";
		public boolean enabled=false;
		public int version;
		private String title;
		private String groupName;
		private String folder;
		private String rootDir;
		private String configPath;
		private String previewPath;
		private String thumbPath;
		private int measureId;
		private int pageCount;
		private int minPages;
		private int maxPages;
		private int textureType;
		private ArrayList<FontManager.FontAsset> fontAssets;

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The order written here must match the Parcel constructor read for read, ending with
			// the font asset list.
			dest.writeInt(this.type);
			dest.writeString(this.title);
			dest.writeString(this.folder);
			dest.writeString(this.rootDir);
			dest.writeString(this.thumbPath);
			dest.writeString(this.previewPath);
			dest.writeString(this.configPath);
			dest.writeString(this.groupName);
			dest.writeInt(this.width);
			dest.writeInt(this.height);
			dest.writeByte(this.enabled ? (byte)1 : (byte)0);
			dest.writeString(this.note);
			dest.writeString(this.sizeName);
			dest.writeString(this.backgroundName);
			dest.writeString(this.coverName);
			dest.writeString(this.extraName);
			dest.writeLong(this.productId);
			dest.writeLong(this.timeStamp);
			dest.writeInt(this.version);
			dest.writeInt(this.measureId);
			dest.writeInt(this.minPages);
			dest.writeInt(this.maxPages);
			dest.writeInt(this.pageCount);
			dest.writeInt(this.textureType);
			dest.writeTypedList(this.fontAssets);
		}

		protected TemplateBase(Parcel in) {
			this.type = in.readInt();
			this.title = in.readString();
			this.folder = in.readString();
			this.rootDir = in.readString();
			this.thumbPath = in.readString();
			this.previewPath = in.readString();
			this.configPath = in.readString();
			this.groupName = in.readString();
			this.width = in.readInt();
			this.height = in.readInt();
			this.enabled = in.readByte() != 0;
			this.note = in.readString();
			this.sizeName = in.readString();
			this.backgroundName = in.readString();
			this.coverName = in.readString();
			this.extraName = in.readString();
			this.productId = in.readLong();
			this.timeStamp = in.readLong();
			this.version = in.readInt();
			this.measureId = in.readInt();
			this.minPages = in.readInt();
			this.maxPages = in.readInt();
			this.pageCount = in.readInt();
			this.textureType = in.readInt();
			this.fontAssets = in.createTypedArrayList(FontManager.FontAsset.CREATOR);
		}

		public static final Creator<TemplateBase> CREATOR = new Creator<TemplateBase>() {
			@Override
			public TemplateBase createFromParcel(Parcel source) {
				return new TemplateBase(source);
			}

			@Override
			public TemplateBase[] newArray(int size) {
				return new TemplateBase[size];
			}
		};
	}

	/**
	 * Stores the binder when the upload service connects.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			uploadBinder = (UploadService.LocalBinder) service;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {

		}

	};

	/**
	 * Caches the image, page label and not-yet-edited marker of one grid cell.
	 */
	private static class PreviewViewHolder extends RecyclerView.ViewHolder {

		ImageView image;
		TextView tips;
		View editTip;
		PreviewViewHolder(View itemView) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.item_image);
			tips = (TextView) itemView.findViewById(R.id.item_tips);
			editTip = itemView.findViewById(R.id.image_edit_tip);
		}
	}

	interface OnPreviewItemListener {
		void onEdit(PaperModel page);

		void onShowTip(PreviewViewHolder holder);
	}

	/**
	 * Shows a sorted copy of the pages. Both view types inflate the same layout, and one blank
	 * placeholder bitmap sized to the template's aspect ratio is shared by all cells.
	 */
	private static class PreviewAdapter extends RecyclerView.Adapter<PreviewViewHolder> {
		private static final int VIEW_TYPE_LEFT = 0;
		private static final int VIEW_TYPE_RIGHT = 1;
		private final ArrayList<PaperModel> items = new ArrayList<>();
		private OnPreviewItemListener listener;
		private Bitmap cachedBitmap;
		private ArrayList<Integer> editedIndexes;
		private int cellSize=256;
		private int templateType;
		private int sourceWidth;
		private int sourceHeight;
		private String templateId;

		/**
		 * A list whose first index is above 1 is returned unchanged; otherwise the last page moves
		 * to the front. Indexes 1..22 become 22, 1, 2 ... 21, so in two columns the back cover
		 * sits left and the cover right.
		 */
		public static ArrayList<PaperModel> buildSortedList(List<PaperModel> items) {
			ArrayList<PaperModel> result = new ArrayList<>();
			if(items==null || items.isEmpty()){return result;}
			result.addAll(items);
			if(result.get(0).getIndex()>1){
				return result;
			}
			if(result.size()>1){
				result.add(0, result.remove(result.size() - 1));
			}
			return result;
		}
		public void releaseBitmap() {
			if (null != cachedBitmap && !cachedBitmap.isRecycled()) {
				cachedBitmap.recycle();
				cachedBitmap = null;
			}
		}
		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public int getItemViewType(int position) {
			// Even positions are the left column and odd ones the right.
			return position%2==0? VIEW_TYPE_LEFT:VIEW_TYPE_RIGHT;
		}

		void setData(List<PaperModel> items, ArrayList<Integer> editedList) {
			this.editedIndexes=editedList;
			this.items.clear();
			this.items.addAll(buildSortedList(items));
		}

		@NonNull
		@Override
		public PreviewViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			// The placeholder is made once: a 2000 x 1500 template with 540 px cells gives a 540 x
			// 405 RGB_565 bitmap.
			if(cachedBitmap==null ){
				if(sourceWidth>0 && sourceHeight>0 && cellSize>0) {
					int height =  sourceHeight * cellSize / sourceWidth;
					cachedBitmap = Bitmap.createBitmap(cellSize, height,Bitmap.Config.RGB_565);
				}
			}
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_book_preview_left, parent, false);
			PreviewViewHolder viewHolder = new PreviewViewHolder(view);
			if(cachedBitmap!=null && !cachedBitmap.isRecycled()) {
				viewHolder.image.setImageBitmap(cachedBitmap);
			}
			return viewHolder;
		}

		public void setListener(OnPreviewItemListener listener) {
			this.listener = listener;
		}

		/**
		 * Uses the item count as the page count, so the last page index gets the back-cover label.
		 */
		private String labelFor(PaperModel model) {
			if(model==null){return "";}
			return buildPageLabel(model.getIndex(),this.getItemCount(),false);
		}

		@Override
		public void onBindViewHolder(@NonNull PreviewViewHolder holder, int position) {
			PaperModel model = items.get(position);
			bindImage(model, cellSize, templateType,templateId, holder.image);
			holder.tips.setText(labelFor(model));
			holder.itemView.setOnClickListener(v -> onItemClick(model, v));
			// Binding position 0 asks for the guide; showGuideDelayed makes later binds do
			// nothing.
			if(position ==0){
				listener.onShowTip(holder);
			}
			// The not-edited marker shows for every page whose index is not in the shared edited
			// list, and for all pages while that list is unset.
			if(editedIndexes==null || !editedIndexes.contains(model.getIndex())){
				holder.editTip.setVisibility(View.VISIBLE);
			}else{
				holder.editTip.setVisibility(View.GONE);
			}
		}


		/**
		 * Uses the same uri key as renderPages with memory caching on and no scaling; the
		 * downloader draws the page from args at itemSize.
		 */
		private void bindImage(PaperModel data, int itemSize,int templateType, String templateId, ImageView target) {
			if (null == data) {
				return;
			}
			String uriKey = "edit_asset://" + data.getUuid();
			EditImageDownloader.EditAssetArgs args = new EditImageDownloader.EditAssetArgs(data,itemSize,templateType, templateId);
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(false)
					.considerExifParams(false)
					.imageScaleType(ImageScaleType.NONE)
					.bitmapConfig(Bitmap.Config.ARGB_8888)
					.extraForDownloader(args)
					.build();
			ImageLoader.getInstance().displayImage(uriKey, target, options);
		}

		public void setSizeInfo(int templateType,String templateId,int width, int height) {
			this.templateType=templateType;
			this.templateId=templateId;
			this.sourceWidth =width;
			this.sourceHeight =height;
		}

		public void setCellSize(int imageSize) {
			this.cellSize = imageSize;
		}

		private void onItemClick(PaperModel data, View view) {
			if (listener != null) {
				listener.onEdit(data);
			}
		}

		static ArrayList getItems(PreviewAdapter previewAdapter) {
			return previewAdapter.items;
		}

		static String getPageLabel(PreviewAdapter previewAdapter, PaperModel page) {
			return previewAdapter.labelFor(page);
		}
	}
	/**
	 * Supplies the guide overlay content: one image view holding the preview guide picture.
	 */
	private class GuideViewContent implements com.blog.www.guideview.Component {

		@Override
		public int getAnchor() {
			return 4;
		}

		@Override
		public int getXOffset() {
			return 30;
		}

		@Override
		public int getYOffset() {
			return 0;
		}

		@Override
		public View getView(LayoutInflater mInflater) {
			LinearLayout layout = new LinearLayout(mInflater.getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setLayoutParams(params);
			ImageView imageView = new ImageView(mInflater.getContext());
			imageView.setImageResource(R.drawable.print_preview_guid);
			layout.removeAllViews();
			layout.addView(imageView);
			return layout;
		}

		@Override
		public int getFitPosition() {
			return 16;
		}
	}

	private static class GuideVisibilityListener implements GuideBuilder.OnVisibilityChangedListener {
		private final BookPreviewActivity previewActivity;

		GuideVisibilityListener(BookPreviewActivity previewActivity) {
			this.previewActivity = previewActivity;
		}

		@Override
		public void onShown() {

		}

		@Override
		public void onDismiss() {

		}
	}

	/**
	 * Locked pages can't be edited. Otherwise the page's saved file is deleted and its entry
	 * removed, so the next export renders it again before the editor opens.
	 */
	private class PreviewItemActions implements OnPreviewItemListener {
		@Override
		public void onEdit(PaperModel page) {
			if(page==null){return;}
			SavedImage savedImage = getSavedImageAt(BookPreviewActivity.this, page.getIndex());
			if(savedImage != null){
				if(!TextUtils.isEmpty(savedImage.lockReason)){
					showToast("无法再次编辑此页");
					return;
				}
			}
			if (savedImage != null) {
				if(!TextUtils.isEmpty(savedImage.filePath)){
					File file = new File(savedImage.filePath);
					if(file.exists()){
						file.delete();
					}
				}
				getSavedImageList(BookPreviewActivity.this).remove(savedImage);
			}
			editPageFromAdapter(BookPreviewActivity.this, page);
		}

		@Override
		public void onShowTip(PreviewViewHolder holder) {
			if(holder!=null && holder.image!=null){
				showGuideForView(BookPreviewActivity.this, holder.image);
			}
		}
	}

	/**
	 * Static forwarders that let the nested listener classes reach this instance's private
	 * members.
	 */
	private static SavedImage getSavedImageAt(BookPreviewActivity bookPreviewActivity, int index) {
		return bookPreviewActivity.findSavedImage(index);
	}

	private static void editPageFromAdapter(BookPreviewActivity bookPreviewActivity, PaperModel page) {
		bookPreviewActivity.editPage(page);
	}

	private static void showGuideForView(BookPreviewActivity bookPreviewActivity, View image) {
		bookPreviewActivity.showGuideDelayed(image);
	}

	private static ArrayList getSavedImageList(BookPreviewActivity bookPreviewActivity) {
		return bookPreviewActivity.savedImages;
	}

	private static Handler getUiHandler(BookPreviewActivity bookPreviewActivity) {
		return bookPreviewActivity.uiHandler;
	}
}
