/*
 * Lets the user edit a list of card PaperModels one card at a time, then writes the edits back
 * into that list and renders a preview image for each saved card. onCreate feeds either the saved
 * state or the intent extras into restoreState, which fills paperModels from CardPreviewActivity
 * and takes the cloneNew of the entry at editIndex as the working paperModel. refreshEditor binds
 * that model to ImageEditView and starts background bitmap loads into ImageCache; taps on the view
 * reach ImageEditListener, which opens the picker, the crop launcher, the edit panel or the text
 * dialog, and their callbacks write back into the model. saveCard copies the model into the list
 * through updateData, renders the preview on a HandlerThread and sends a message to uiHandler.
 * onMessageReceived then either switches card or returns the result to the caller.
 */
package com.pririto.custom.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pririto.custom.activity.BApp;
import com.pririto.custom.bean.BaseActivity;
import com.pririto.custom.common.MaxSizeEntry;
import com.pririto.custom.define.App;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.Asset;
import com.pririto.custom.define.FontManager;
import com.pririto.custom.edit.BitmapCache;
import com.pririto.custom.edit.FontPickerFragment;
import com.pririto.custom.edit.ImageEditBuilder;
import com.pririto.custom.edit.ImageEditPanelFragment;
import com.pririto.custom.edit.ImageEditView;
import com.pririto.custom.edit.MeasureTextEditFragment;
import com.pririto.custom.edit.MeasureTextEditFragment.MeasureModel;
import com.pririto.custom.edit.TemplateEditFragment;
import com.pririto.custom.edit.TemplateManager;
import com.pririto.custom.edit.model.BitmapProvider;
import com.pririto.custom.edit.model.Comp;
import com.pririto.custom.edit.model.PaperModel;
import com.pririto.custom.edit.model.PaperModelParser;
import com.pririto.custom.edit.model.PaperRenderer;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.custom.edit.model.TemplateModel;
import com.pririto.custom.edit.model.TextInfo;
import com.pririto.custom.edit.model.TextMeasurer;
import com.pririto.custom.picker.CustomSize;
import com.pririto.custom.picker.ImageEditLauncher;
import com.pririto.custom.picker.PickerActivity;
import com.pririto.custom.picker.PickerSession;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.BitmapUtils;
import com.pririto.custom.util.StringUtils;
import com.pririto.custom.view.ConfirmDialog;
import com.pririto.photoprint.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 作品编辑
 */
@SuppressWarnings({"deprecation", "unused"})
public class CardEditActivity extends BaseActivity implements
		MeasureTextEditFragment.TextEditListener, MeasureTextEditFragment.TextEditHost,
		FontPickerFragment.OnFontSelectListener, View.OnClickListener ,
		TemplateEditFragment.TemplateEditListener, MeasureTextEditFragment.LabelEditHost,
		ImageEditPanelFragment.EditPanelListener, RequiredFillDialog.RequiredFillHost {
	private static final String TAG = "CardEditActivity";

	// createIntent stores this with putSerializable; the value is a boxed Integer, so restoreState
	// can still read it with getInt. The same key also carries editIndex in saved state and in the
	// result data set by returnResult.
	public static final String EXTRA_MODEL_EDIT_INDEX = "EXTRA_MODEL_EDIT_INDEX";
	// These keys are shared by createIntent and onSaveInstanceState, because onCreate passes
	// whichever bundle it has to the same restoreState.
	private static final String IMAGE_WIDTH_KEY = "IMAGE_WIDTH_KEY";
	private static final String CHANGE_IMAGE_INDEX = "CHANGE_IMAGE_INDEX";
	private static final String EXTRA_CHANGE_IMAGE_TEXT_INDEX = "EXTRA_CHANGE_IMAGE_TEXT_INDEX";
	private static final String EXTRA_PAGE_NAME = "EXTRA_PAGE_NAME";
    private static final String EXTRA_FONT_CHANGE = "EXTRA_FONT_CHANGE";
    private static final String EXTRA_MODEL_LIST = "EXTRA_MODEL_LIST";
	// returnResult puts editedIndexes under this key, and onSaveInstanceState saves them under it.
	public static final String EXTRA_MODEL_EDITED_LIST = "EXTRA_MODEL_EDITED_LIST";
	private static final String EXTRA_MODEL_EDITED = "EXTRA_MODEL_EDITED";
	private static final String EXTRA_EDIT_TEXT_SUB = "EXTRA_EDIT_TEXT_SUB";
	private static final String EXTRA_SHOW_LABEL_EDIT_DIALOG = "EXTRA_SHOW_LABEL_EDIT_DIALOG";
	// openImagePicker uses REQUEST_PICK_IMAGE for an ImageComp and MODE_IMAGE_TEXT for an
	// ImageTextComp. onActivityResult switches on these codes, and MODE_IMAGE has the same value
	// as REQUEST_PICK_IMAGE.
	private static final int REQUEST_PICK_IMAGE = 1;
	private static final int MODE_IMAGE = REQUEST_PICK_IMAGE;
	private static final int MODE_IMAGE_TEXT = 2;
	private static final int MODE_TEXT = 3;
	private static final int MODE_LABEL = 4;

	// Cover over the screen that takes every touch; it is shown while bitmaps load and while a
	// save runs.
	private View processCover;
	private ImageEditView imageEditView;

	// refreshEditor enables these from editIndex: previous is disabled at 0, next is disabled at
	// the last index.
	private View imgPreView;
	private View imgNextView;

	private View txtSaveQrTipView;

	// fontsFragment and labelFragment share the R.id.fonts_fragment container.
	private FontPickerFragment fontsFragment;
	private TemplateEditFragment labelFragment;
	private MeasureTextEditFragment measureTextFragment;

	// True while the text dialog edits the subText of an ImageTextComp. onTextEdited uses it to
	// route the result, and it is kept across recreation.
	private boolean editingSubText;

	// Font id that is waiting for its download. onFontDownloadEnd applies a font only when it
	// matches this id, and applyFont clears it.
	private String pendingFontId;

	// Filled in restoreState from CardPreviewActivity.getPaperModels. saveCard writes the working
	// copy back into the matching entry through updateData.
	private final ArrayList<PaperModel> paperModels = new ArrayList<>();
	/** 当前正在被编辑的作品索引，从0开始 */
	private int editIndex;
	/** 被编辑过的作品索引 */
    private final ArrayList<Integer> editedIndexes = new ArrayList<>();

	/** 正在编辑模板 */
	private TemplateItem templateModel;
	/** 正在编辑的作品 */
	private PaperModel paperModel;

    /** 编辑的图片 */
	private PaperModel.ImageComp currentImageComp;
	/** 当前编辑的文字 */
	private PaperModel.TextComp currentTextComp;

	/** 文字大小状态 */
	private int textSizeState = 0;

	// Built from the template in onCreate and handed to both ImageEditView and PaperRenderer.
	// refreshEditor and onDestroy recycle its bitmaps.
	private BitmapCache bitmapCacheModel;
    /** 当前用户选择的相纸大小 */
	private CustomSize printSize = CustomSize.CardSize;

	// Bitmaps from ImageLoadListener, keyed by the loaded url. The save runnable reads this cache
	// on another thread, so the render and onDestroy both lock on this object.
	private ImageCache imageCache = new ImageCache();
	private ImageEditView.ImageEditListener imageEditListener = new ImageEditListener();

	private FontManager.FontDownloadListener fontDownloadListener = new FontDownloadListener();
	private HandlerThread saveThread;

	// 保存线程
	private Handler saveHandler;
	// The save runnable sends its completion message here, with what set to 1, which is the code
	// onMessageReceived handles.
	private final ActivityHolder uiHandler = new ActivityHolder(this);

	private int imageWidth;
    /** 注意是 PaperModel.ImageComp 中的索引 */
	private int imageIndex;
    /** 注意是 PaperModel.TextComp 中的索引 */
	private int textIndex;
	/** 请求更改字体 */
    private boolean fontChanged;
    /** 恢复时的已修改状态 */
	private boolean edited;

	// Kept for RequiredFillDialog, which reads it back through getItems.
	private ArrayList<PaperModel.LabelItem> unfilledTextComps;

	private boolean showLabelDialog;

	// loadTask is the latest task started; loadTasks holds every task started, so onDestroy can
	// cancel all of them.
	private BitmapUtils.BitmapLoadTask loadTask = null;

	private final ArrayList<BitmapUtils.BitmapLoadTask> loadTasks = new ArrayList<>();

	private final BitmapUtils.ImageLoadingListener imageLoadListener = new ImageLoadListener();

	/**
	 * 用于编辑作品
	 * @param context      context
	 * @param modelIndex   作品索引
	 * @param width        图片宽度
	 * @param pageName     页面名称
	 * @param printSize    相纸大小
	 * @param dialog       显示处理未填写文字对话框
	 * @return Intent，参数无效时为 null
	 */
	public static Intent createIntent(Context context, int modelIndex,
									  int width, String pageName, CustomSize printSize, boolean dialog) {
		// Callers must handle a null result, which comes back when there is no context or the
		// index is negative.
		if (context == null || modelIndex < 0)
			return null;
		Intent intent = new Intent(context, CardEditActivity.class);
		Bundle bundle = new Bundle(5);
		bundle.putInt(IMAGE_WIDTH_KEY, width);
		bundle.putSerializable(EXTRA_MODEL_EDIT_INDEX, modelIndex);
		bundle.putString(EXTRA_PAGE_NAME, pageName);
		// The "PRINT_SIZE_TYPE" key is also the one onSaveInstanceState writes and restoreState
		// reads.
		bundle.putParcelable("PRINT_SIZE_TYPE", printSize);
		bundle.putBoolean(EXTRA_SHOW_LABEL_EDIT_DIALOG, dialog);
		intent.putExtras(bundle);
		return intent;
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initViews() {
		// A touch on the background clears the selection in the edit view. Returning false leaves
		// the touch unconsumed.
		findViewById(R.id.main_content).setOnTouchListener( (v, ev) -> {
			imageEditView.clearSelection();
			return false;
		});

		findViewById(R.id.btn_cancel_collage).setOnClickListener(this);
		findViewById(R.id.btn_save_collage).setOnClickListener(this);

		applyTopPadding(findViewById(R.id.btn_cancel_collage));
		applyTopPadding(findViewById(R.id.btn_save_collage));

		imageEditView = (ImageEditView) findViewById(R.id.edit_view);

		imgPreView = findViewById(R.id.img_pre);
		imgNextView = findViewById(R.id.img_next);

		txtSaveQrTipView = findViewById(R.id.txt_save_qr_tip);

		imgPreView.setOnClickListener(this);
		imgNextView.setOnClickListener(this);

		txtSaveQrTipView.setOnClickListener(this);

		this.processCover = findViewById(R.id.process_cover);

		// The empty click listener together with the touch listener that always returns true makes
		// the cover swallow all input. The call to performClick on ACTION_UP keeps click semantics
		// for the view.
		processCover.setOnClickListener(view -> {
		});
		processCover.setOnTouchListener((view, motionEvent) -> {
			if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				view.performClick();
			}
			return true;
		});
		// The cover starts visible. loadImagesPreview hides it when nothing needs loading;
		// otherwise the first load that completes or fails hides it.
		processCover.setVisibility(View.VISIBLE);

		imageEditView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		imageEditView.setOnEditListener(imageEditListener);
		imageEditView.setImagePanelShowPosition(true);

		imageEditView.setImageFlagMask(0);
	}

	/**
	 * 打开模板编辑框
	 * @param v
	 */
	private void openFontsFragment(View v) {
		// Despite its name, this shows TemplateEditFragment for the current template page. It
		// reuses the fragment found by tag and reloads the page, does nothing if that fragment is
		// already visible, and toasts and stops when the template, the paper or the page is
		// missing.
		if (templateModel == null || paperModel == null) {
			showToast("数据异常!");
			return;
		}
		TemplateModel.Page page = templateModel.getPage(paperModel.getTemplatePageID());
		if (page == null) {
			showToast("数据异常!");
			return;
		}

		String tag = TemplateEditFragment.class.getName();
		labelFragment = (TemplateEditFragment) getSupportFragmentManager().findFragmentByTag(tag);
		if (labelFragment != null) {
			if (labelFragment.isVisible()) {
				return;
			}
			getSupportFragmentManager().beginTransaction().show(labelFragment).commit();

			labelFragment.loadPage(templateModel.getTemplateId(), page.getId());
			return;
		}

		// replace removes whatever fragment sits in R.id.fonts_fragment, including a font picker.
		labelFragment = TemplateEditFragment.newInstance(templateModel.getTemplateId(), page.getId());
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fonts_fragment, labelFragment, tag)
				.commit();
	}

	/**
	 * 获取 view 的图片
	 * @param v      view
	 * @param width  图片宽度
	 * @param height 图片高度
	 * @return 图片
	 */
	private  Bitmap captureView(View v, int width, int height) {
		// The view must already be measured; the method returns null for a zero width or height.
		int w = v.getMeasuredWidth();
		int h = v.getMeasuredHeight();
		if (w <= 0 || h <= 0) {
			return null;
		}
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);

		v.draw(canvas);
		// The view is drawn at its measured size, then scaled when both targets are positive, for
		// example 1080x720 to 540x360. The full-size bitmap is recycled only when
		// createScaledBitmap returned a new object.
		if (width > 0 && height > 0) {
			Bitmap thumb = Bitmap.createScaledBitmap(bmp, width, height, true);
			if (thumb != bmp) {
				bmp.recycle();
			}
			return thumb;
		}
		return bmp;
	}

	private void loadImageBitmap(String imageFile, int imageWidth, int imageHeight) {
		if (TextUtils.isEmpty(imageFile)) {
			return;
		}
		File file = new File(imageFile);
		if (!file.exists()) {
			return;
		}
		// Load bound: the larger image side, at least 128, capped at the larger screen side, then
		// rounded up to an even number. For a 300x1001 comp on a 1080x2340 screen: max(128, 1001)
		// = 1001, min(2340, 1001) = 1001, and the odd value becomes 1002. That value is passed as
		// both the width and the height limit.
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int maxWidth = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
		int maxHeight = Math.max(128, Math.max(imageWidth, imageHeight));
		maxHeight = Math.min(maxWidth, maxHeight);
		if (maxHeight % 2 != 0) {
			maxHeight++;
		}
		// Each call replaces loadTask. Every task is also kept in loadTasks so onDestroy cancels all loads.
		loadTask = new BitmapUtils.BitmapLoadTask(file, maxHeight, maxHeight, false,
				Bitmap.Config.ARGB_8888, imageLoadListener);
		loadTasks.add(loadTask);
		loadTask.execute();
	}

	/** 更新编辑器 */
	private void refreshEditor() {
		// With three cards and editIndex 2, previous stays enabled and next is disabled. With a
		// single card, both are disabled.
		if (editIndex <= 0) {
			imgPreView.setEnabled(false);
		} else {
			imgPreView.setEnabled(true);
		}
		if (editIndex >= paperModels.size() - 1) {
			imgNextView.setEnabled(false);
		} else {
			imgNextView.setEnabled(true);
		}

		// Every path below needs a model. Without one, the editor toasts and finishes.
		if (paperModel == null) {
			showToast("数据错误!");
			finish();
			return;
		}

		// The current image and text default to the first item of each list, or null when that
		// list is empty.
		if (paperModel.getImages().isEmpty()) {
			currentImageComp = null;
		} else {
			currentImageComp = paperModel.getImages().get(0);
		}

		if (paperModel.getTexts().isEmpty()) {
			currentTextComp = null;
		} else {
			currentTextComp = paperModel.getTexts().get(0);
		}
		// Bitmaps of the previous card are recycled before the new model is bound;
		// loadImagesPreview then reloads them for this card.
		recycleBitmapCache();
		recycleImageCache();

		// Records the model's own getIndex, not editIndex, and only once. returnResult reports
		// this list.
		if (!editedIndexes.contains(paperModel.getIndex())) {
			editedIndexes.add(paperModel.getIndex());
		}

        paperModel.setDrawFlag(9);
		imageEditView.setData(paperModel, imageCache, bitmapCacheModel, null);

		loadImagesPreview();

        if (fontChanged) {
			showFontsFragment();
		}

		// Measures the size of the default text component; updateTextSize ignores null.
		updateTextSize(currentTextComp);
	}

	private void loadImagesPreview() {
		if (paperModel == null)
			return;

		// Collects file names and sizes from both plain images and image texts through
		// MaxSizeEntry.updateMax. It then starts one load for each entry it holds and skips
		// components whose file is empty.
		ArrayList<MaxSizeEntry> uploads = new ArrayList<>();

		boolean loading = false;
		for (PaperModel.ImageComp yb : paperModel.getImages()) {
			// 无图片则跳过
			if (TextUtils.isEmpty(yb.file))
				continue;
			MaxSizeEntry.updateMax(uploads, yb.file, yb.width, yb.height);
		}
		for (PaperModel.ImageTextComp ybw : paperModel.getImageTexts()) {
			// 无图片则跳过
			if (TextUtils.isEmpty(ybw.file()))
				continue;

			MaxSizeEntry.updateMax(uploads, ybw.file(), ybw.width, ybw.height);
		}
		for (MaxSizeEntry d : uploads) {
			loadImageBitmap(d.name, d.maxWidth, d.maxHeight);
			loading = true;
		}
		if (!loading) {
			processCover.setVisibility(View.GONE);
		}
	}

	@Override
	public void setupImmersiveBar() {
		hideStatusBar();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		// Writes every key that restoreState reads. The working paper goes under "ASSET_ENTITY"
		// only when it is non-null, and the whole list is also saved so restoreState has a
		// fallback.
		savedInstanceState.putInt(IMAGE_WIDTH_KEY, imageWidth);
		savedInstanceState.putInt(CHANGE_IMAGE_INDEX, imageIndex);
		savedInstanceState.putInt(EXTRA_CHANGE_IMAGE_TEXT_INDEX, textIndex);
		savedInstanceState.putBoolean(EXTRA_FONT_CHANGE, fontChanged);
		if (paperModel != null) {
			savedInstanceState.putSerializable("ASSET_ENTITY", paperModel);
		}
		savedInstanceState.putParcelable("PRINT_SIZE_TYPE", printSize);
		savedInstanceState.putInt(EXTRA_MODEL_EDIT_INDEX, editIndex);
		savedInstanceState.putSerializable(EXTRA_MODEL_LIST, paperModels);
		savedInstanceState.putIntegerArrayList(EXTRA_MODEL_EDITED_LIST, editedIndexes);
		if (imageEditView != null) {
			savedInstanceState.putBoolean(EXTRA_MODEL_EDITED, imageEditView.isEdited());
		}
		savedInstanceState.putBoolean(EXTRA_EDIT_TEXT_SUB, editingSubText);
		savedInstanceState.putBoolean(EXTRA_SHOW_LABEL_EDIT_DIALOG, showLabelDialog);

		super.onSaveInstanceState(savedInstanceState);
	}

	private void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState == null)
			return;
		try {
			// The bundle may be the intent extras. In that case "ASSET_ENTITY" is absent,
			// paperModel stays null and is later built from the list entry.
			imageWidth = savedInstanceState.getInt(IMAGE_WIDTH_KEY);
			imageIndex = savedInstanceState.getInt(CHANGE_IMAGE_INDEX);
			textIndex = savedInstanceState.getInt(EXTRA_CHANGE_IMAGE_TEXT_INDEX);

			paperModel = (PaperModel) savedInstanceState
					.getSerializable("ASSET_ENTITY");
            // 是否正改动设置字体
            fontChanged = savedInstanceState.getBoolean(EXTRA_FONT_CHANGE);

			printSize = savedInstanceState.getParcelable("PRINT_SIZE_TYPE");
			editIndex = savedInstanceState.getInt(EXTRA_MODEL_EDIT_INDEX);
			edited = savedInstanceState.getBoolean(EXTRA_MODEL_EDITED);
			editingSubText = savedInstanceState.getBoolean(EXTRA_EDIT_TEXT_SUB);
			showLabelDialog = savedInstanceState.getBoolean(EXTRA_SHOW_LABEL_EDIT_DIALOG);

			// The list from CardPreviewActivity takes priority. Only when it comes back empty is
			// the saved list pushed back into CardPreviewActivity and read again.
			paperModels.clear();
			ArrayList<PaperModel> cards = CardPreviewActivity.getPaperModels();
			if (cards.isEmpty()) {
				try {
					Serializable list = savedInstanceState.getSerializable(EXTRA_MODEL_LIST);
					if (list != null) {
						CardPreviewActivity.setPaperModels((ArrayList<PaperModel>) list);
						cards = CardPreviewActivity.getPaperModels();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			paperModels.addAll(cards);
			if (paperModels.isEmpty())
				return;

			// An index outside the list falls back to 0; for example, a saved index of 5 with
			// three cards becomes 0.
			if (editIndex < 0 || editIndex >= paperModels.size()) {
				editIndex = 0;
			}

			// A paper restored from "ASSET_ENTITY" is kept as it is. Otherwise the working paper
			// is the cloneNew of the list entry.
			if (paperModel == null) {
				paperModel = paperModels.get(editIndex).cloneNew();
			}

			editedIndexes.clear();
			ArrayList<Integer> edited = savedInstanceState.getIntegerArrayList(EXTRA_MODEL_EDITED_LIST);
			if (edited != null) {
				editedIndexes.addAll(edited);
			}
		} catch (Exception e) {
			e.printStackTrace();
			paperModel = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent result) {
		// A result without extras is only reported for result code 96, and any Throwable in it is
		// logged. Every other result without extras is ignored.
		if (result == null || result.getExtras() == null) {
			if (96 == resultCode) {
				if (result != null) {
					try {
						Throwable tb = (Throwable) result
								.getSerializableExtra("com.pririto.photoprint.Error");
						if (tb != null)
							AppConstants.logWarning(TAG, "message:" + tb.getMessage());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				showToast("出错了!");
			}
			return;
		}
		// Only RESULT_OK with extras goes on from here.
		if (RESULT_OK != resultCode)
			return;

		Bundle extras = result.getExtras();
		Asset selectedAsset = extras.getParcelable("IMAGE_ASSET");
        String imagePath = extras.getString("EXTRA_IMAGE_EDIT_FILE");

		// 未回传路径时从输出 Uri 获取
		if (TextUtils.isEmpty(imagePath)
                && !ImageEditBuilder.hasEditResultType(result)) {
			Uri uri = ImageEditBuilder.getOutputUri(result);
			if (uri != null) {
                imagePath = uri.getPath();
			}
		}
		// An existing file at imagePath wins over the asset, and openPreview registers it.
		// Otherwise the asset's file must exist, or the result is dropped.
		boolean usedImageTempPath = imagePath != null
                && new File(imagePath).exists();
		if (usedImageTempPath) {
			//首先记录这个新的文件到预览管理
			openPreview(imagePath);
		}
		else {
			if (selectedAsset == null || TextUtils.isEmpty(selectedAsset.file())
					|| !new File(selectedAsset.file()).exists())
				return;
		}
		AppConstants.logError(TAG, "select:" + imagePath);
		switch (requestCode) {
		case REQUEST_PICK_IMAGE: {
			// imageIndex comes from openImagePicker and can be stale after recreation, so it is
			// range-checked against the current images.
			if (imageIndex < 0 || paperModel == null || imageIndex >= paperModel.getImages().size()) {
				break;
			}
			currentImageComp = paperModel.getImages().get(imageIndex);
			if (usedImageTempPath) {
				currentImageComp.setImageCompFile(imagePath);
			} else {
				currentImageComp.setImageCompFile(selectedAsset);
			}
			if (imageEditView != null) {
				imageEditView.setEdited(true);
				imageEditView.postInvalidate();
			}
			// Reloads the new file bounded by the component's own width and height.
			loadImageBitmap(currentImageComp.file, currentImageComp.width,
					currentImageComp.height);
			break;
		}
		case MODE_IMAGE_TEXT: {
			// textIndex indexes getTexts, not the image list, and only an ImageTextComp at that
			// position is updated.
			if (textIndex < 0 || paperModel == null || textIndex >= paperModel.getTexts().size()) {
				break;
			}
			currentTextComp = paperModel.getTexts().get(textIndex);
			if (currentTextComp != null
					&& currentTextComp instanceof PaperModel.ImageTextComp) {
				PaperModel.ImageTextComp ywText = (PaperModel.ImageTextComp) currentTextComp;
				if (usedImageTempPath) {
					// For a temp file, the pixel size is read from the file itself; for an asset,
					// its source width and height are used.
					Point point = BitmapUtils.getImageSize(imagePath);
					ywText.setFile(imagePath, point.x, point.y);
				} else {
					ywText.setFile(selectedAsset.file(),
							selectedAsset.getSrcWidth(),
							selectedAsset.getSrcHeight());
				}

				if (imageEditView != null) {
					imageEditView.setEdited(true);
					imageEditView.postInvalidate();
				}

				// Image text bitmaps are bounded by the paper's width and height, not by the
				// component's.
				loadImageBitmap(ywText.file(), paperModel.getWidth(),
						paperModel.getHeight());
			}
			break;
		}
		case MODE_TEXT:
		case MODE_LABEL: {
			String path = null;
			if (!ImageEditBuilder.hasEditResultType(result)) {
				Uri uri = ImageEditBuilder.getOutputUri(result);
				if (uri != null) {
					path = uri.getPath();
				}
			}
			if (!TextUtils.isEmpty(path)) {
				new File(path).exists();
			}
			break;
		}
		default:
			break;
		}
	}

	private void openPreview(String srcEditFlie) {
		if (TextUtils.isEmpty(srcEditFlie))
			return;

		// Only files that ImageEditLauncher reports as temporary edit files are passed to
		// CardPreviewActivity.addTempFile.
		if (ImageEditLauncher.isTempEditFile(srcEditFlie, this)) {
			CardPreviewActivity.addTempFile(srcEditFlie);
		}
	}

	// With edit true, the component's existing file is sent to the crop launcher; with edit false,
	// the picker opens. ImageTextComp is tested before ImageComp, so a component that is both
	// takes the first branch.
	private void openImagePicker(Comp comp, boolean edit) {
		if (comp == null)
			return;
        MobclickAgent.onEvent(this, "card_change_image");
		if (comp instanceof PaperModel.ImageTextComp) {
			PaperModel.ImageTextComp ywtext = (PaperModel.ImageTextComp) comp;
			// Image text limits come from imageMaxWidth and imageMaxHeight and go in the last size
			// pair of buildEditIntent. Plain images pass their own size in the first pair.
			int maxWidth = ywtext.imageMaxWidth;
			int maxHeight = ywtext.imageMaxHeight;
			int requestCode;
			requestCode = MODE_IMAGE_TEXT;
			currentTextComp = ywtext;
			// Records the position for onActivityResult, which runs after this activity may have
			// been recreated.
			textIndex = paperModel.getTexts().indexOf(currentTextComp);
			PickerActivity.lastPickerTag = ywtext.file();
			// Drops cached render state and any touch in progress before another screen takes
			// over.
			if (imageEditView  != null)
			{
				imageEditView.clearImageCache();
				imageEditView.resetTouchState();
			}
			// The crop path returns silently when the component has no file or the file is gone.
			if (edit) {
				// 判断文件是否有效
				if (TextUtils.isEmpty(ywtext.file())
						|| !(new File(ywtext.file()).exists()))
					return;
				new ImageEditLauncher(this, requestCode)
						.startCropWithAspectRatio(Uri.fromFile(new File(ywtext.file())),
								maxWidth, maxHeight);
			} else {
				// Replaces the global BApp.app with the template's size type and fixed
				// paper and material types before the picker opens.
				BApp.app = new App();
				BApp.app.setSizeType(templateModel.getSizeType().getID());
				BApp.app.setPaperType(
                        App.PrintPaperType.Fuji.getID());
				BApp.app.setMaterialType(
                        App.PrintMaterialType.Matt.getID());
				PickerSession.getInstance().reset();
				Intent intent = PickerActivity
						.buildEditIntent(
								this,
								(printSize != null ? printSize
										: CustomSize
												.get(templateModel.getSizeType())),
								true, 0, 0, maxWidth, maxHeight);
				startActivityForResult(intent, requestCode);
			}
		} else if (comp instanceof PaperModel.ImageComp) {
			// Plain images use REQUEST_PICK_IMAGE, and their maximum size is the component's width
			// and height.
			int requestCode = REQUEST_PICK_IMAGE;
			int maxWidth = comp.width;
			int maxHeight = comp.height;
			currentImageComp = (PaperModel.ImageComp) comp;
			imageIndex = paperModel.getImages().indexOf(currentImageComp);
			PickerActivity.lastPickerTag = currentImageComp.file;
			if (imageEditView != null) {
				imageEditView.clearImageCache();
				imageEditView.resetTouchState();
			}
			if (edit) {
				// 判断文件是否有效
				if (TextUtils.isEmpty(currentImageComp.file)
						|| !(new File(currentImageComp.file).exists()))
					return;
				new ImageEditLauncher(this, requestCode)
						.startCropWithMaxSize(Uri.fromFile(new File(currentImageComp.file)),
								maxWidth, maxHeight);
			} else {
				BApp.app = new App();
				BApp.app.setSizeType(templateModel.getSizeType().getID());
				BApp.app.setPaperType(
                        App.PrintPaperType.Fuji.getID());
				BApp.app.setMaterialType(
                        App.PrintMaterialType.Matt.getID());
				PickerSession.getInstance().reset();
				Intent intent = PickerActivity
						.buildEditIntent(
								this,
								(printSize != null ? printSize
										: CustomSize
												.get(templateModel.getSizeType())),
								true, maxWidth, maxHeight, 0, 0);
				startActivityForResult(intent, requestCode);
			}
		}
	}

	/**
	 * 检查模板中未处理的文字
	 *
	 * @return 全部已填写时为 true
	 */
	private boolean checkUnfilledTexts() {
		// Returns true when there is no paper or nothing is unfilled. Otherwise it toasts the
		// label names, each followed by a space, and returns false.
		if (paperModel == null) {
			return true;
		}
		ArrayList<PaperModel.LabelItem> items = paperModel.getUnFilledTextComps();
		if (items.isEmpty()) {
			return true;
		}
		StringBuilder sb = new StringBuilder();
		sb.append("请填写:");
		for (PaperModel.LabelItem item : items) {
			sb.append(StringUtils.nullToEmpty(item.label.name)).append(" ");
		}
		showToast(sb.toString());
		return false;
	}

	/** 回收旧缓存图片 */
	private void recycleBitmapCache() {
		// Every bitmap that is not already recycled is recycled, then the map is cleared so no
		// recycled bitmap stays reachable through the cache.
		if (bitmapCacheModel != null) {
			for (Bitmap b : bitmapCacheModel.getBitmaps().values()) {
				if (!b.isRecycled()) {
					b.recycle();
				}
			}
			bitmapCacheModel.getBitmaps().clear();
		}
	}

	/** 回收旧缓存图片 */
	private void recycleImageCache() {
		for (Bitmap b : imageCache.getBitmaps().values()) {
			if (!b.isRecycled()) {
				b.recycle();
			}
		}
		imageCache.getBitmaps().clear();
	}

	private PaperModel clonePaper(PaperModel data) {
		if (data == null)
			return null;
		// Makes a separate model by writing it to Gson JSON and parsing it back with
		// PaperModelParser.
		String json = new Gson().toJson(data);
		return PaperModelParser.parse(json);
	}

    /**
     * 清除组件的图片
	 * @param comp 图片组件
     */
    private void clearCompFile(Comp comp)
    {
		// Clears the file and placeholder of an image or image text. Setting edited means leaving
		// the card will prompt to save or discard.
		if (comp == null)
			return;
		if (comp instanceof PaperModel.ImageTextComp) {
			PaperModel.ImageTextComp ywt = (PaperModel.ImageTextComp) comp;
			ywt.setFile(null, 0, 0);
			ywt.placeholder = null;
		} else if (comp instanceof PaperModel.ImageComp) {
			PaperModel.ImageComp yb = (PaperModel.ImageComp) comp;
			yb.setImageCompFile((String) null);
			yb.placeholder = null;
		}
		if (imageEditView != null) {
			imageEditView.setEdited(true);
			imageEditView.clearImageCache();
			imageEditView.postInvalidate();
		}
    }
	private void showUnfilledDialog(
            ArrayList<PaperModel.LabelItem> items) {
		// Stored before the activity check, because RequiredFillDialog reads the list back through
		// getItems.
		unfilledTextComps = items;
		if (!isActiveForUi()) {
			return;
		}

		FragmentManager fm = getSupportFragmentManager();
		DialogFragment fragment = RequiredFillDialog.newInstance();
		fragment.setStyle(DialogFragment.STYLE_NO_TITLE,
				R.style.Dialog_NoTitleNoFramePadding);
		fragment.show(fm,RequiredFillDialog.class.getName());
	}

	/**
	 * 编辑返回
	 */
	private void returnResult()
    {
        // Every exit reports RESULT_OK with editIndex and editedIndexes, including the discard
        // path in confirmDiscard.
        Intent data = new Intent();
        Bundle b = new Bundle( 2 );
        b.putInt(EXTRA_MODEL_EDIT_INDEX, editIndex);
        b.putIntegerArrayList(EXTRA_MODEL_EDITED_LIST, editedIndexes);
        data.putExtras( b);
        setResult( RESULT_OK, data );
        finish();
    }

	private String fontName;
	// Cached in fontName. The first call takes the font of currentTextComp or "DEFAULT", and later
	// calls return the cache until applyFont replaces it. An empty font makes the next call
	// compute it again.
	private String getFontName() {
		if (TextUtils.isEmpty(fontName)) {
			String font = "DEFAULT";
			if (currentTextComp != null && currentTextComp.textInfo != null){
				font = currentTextComp.textInfo.getFont();
			}
			fontName = font;
		}
		return fontName;
	}

	private  TextInfo ensureTextInfo(PaperModel.TextComp comp) {
		if (comp == null) {
			return null;
		}
		// Gives a component with no TextInfo the result of TextInfo.cloneDefault, so later
		// measuring and editing always find one.
		if (comp.textInfo == null) {
			comp.textInfo = TextInfo.cloneDefault();
		}
		return comp.textInfo;
	}

	private void onLayoutReady() {
    }

	@Override
	public void onDelete(Comp comp) {
		// The panel is removed, with its animation, before the confirm dialog; clearing happens in
		// clearCompFile only after the user confirms.
		hideEditFragment(true);
		if (comp == null) {
			return;
		}
        confirmDeleteComp(comp);
	}

      /** 处理图片 / 更换图片 */

	  @Override
	  public void onEditClicked(final Comp comp) {
		// The panel is removed without animation because the crop screen opens next.
		hideEditFragment(false);
		if (comp == null)
			return;
		openImagePicker(comp, true);
	  }

	  @Override
	  public void onChange(Comp comp) {
		openImagePicker(comp, false);
	  }

	   @Override
    public void onRotate(Comp comp) {
	   }

	@Override
	public void onScaleChanged(Comp comp, float scale) {
		if (comp == null) {
			return;
		}

		// An image text stores its image scale and remeasures its text. A plain image stores the
		// scale and resets its translation to zero.
		if (comp instanceof PaperModel.ImageTextComp) {
			PaperModel.ImageTextComp ywt = (PaperModel.ImageTextComp) comp;
			ywt.imageScale = scale;
			ywt.resetCompMeasureTextSize();
		} else if (comp instanceof PaperModel.ImageComp) {
			PaperModel.ImageComp yb = (PaperModel.ImageComp) comp;
			yb.scale = scale;
			yb.tranX = 0f;
			yb.tranY = 0f;
		}

		if (imageEditView != null) {
			imageEditView.clearImageCache();
			imageEditView.postInvalidate();
		}
	}

	@Override
	public PaperModel.ImageComp getImageComp() {
		return currentImageComp;
	}

	@Override
	public PaperModel.LabelComp getEditingLabel() {
		// The instanceof test also rules out null, so a non-label or null current text gives null.
		if (currentTextComp != null
				&& currentTextComp instanceof PaperModel.LabelComp) {
			return (PaperModel.LabelComp) currentTextComp;
		}
		return null;
	}

	@Override
	public PaperModel.ImageTextComp getImageTextComp() {
		if (currentTextComp != null
            && currentTextComp instanceof PaperModel.ImageTextComp) {
			return (PaperModel.ImageTextComp) currentTextComp;
		}
		return null;
	}

	@Override
	public PaperModel.ImageTextComp getCurrentImageTextComp() {
		return getImageTextComp();
	}

	@Override
	public void onImageTextChange(PaperModel.ImageTextComp ywt) {
		// Changing an image text goes to the picker through onChange.
		onChange(ywt);
	}

	public void onSelectImageText(PaperModel.ImageTextComp ywt) {
		onImageTextChange(ywt);
	}

	@Override
	public void onImageTextDelete(PaperModel.ImageTextComp ywt) {
		onDelete(ywt);
	}

	@Override
	public void onImageClicked(Comp comp) {
		hideEditFragment(true);
	}

	@Override
	public ArrayList<PaperModel.LabelItem> getItems() {
		return unfilledTextComps;
	}

	@Override
	public void onLabelChosen(PaperModel.LabelItem item) {
		// A chosen required item follows the same path as tapping the text on the view: the text
		// is measured and the text dialog opens.
		imageEditListener.onTextClick(item.textComp, 0, 0);
	}

	private void setTextPanelShown(boolean shown) {
		if (imageEditView != null) {
			imageEditView.setTextPanelVisible(shown);
			imageEditView.postInvalidate();
		}
	}

	private void setImagePanelShown(boolean shown) {
		if (imageEditView != null) {
			imageEditView.setImagePanelVisible(shown);
			imageEditView.postInvalidate();
		}
	}
	
	@Override
	public boolean isEditingSubText() {
		return editingSubText;
	}

	// Removes ImageEditPanelFragment found by tag, with or without animation. The panel flags on
	// the view are cleared only when the fragment existed.
	private void hideEditFragment(boolean anim) {
		if ( !isActiveForUi()) {
			return;
		}
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				ImageEditPanelFragment.class.getName());
		if (fragment != null) {
			if (anim) {
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction().setCustomAnimations(
								R.anim.bottom_in, R.anim.bottom_out);
				ft.remove(fragment).commit();
			} else {
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				ft.remove(fragment).commit();
			}
			setTextPanelShown(false);
			setImagePanelShown(false);
		}
	}

	private void showTextEditFragment(PaperModel.TextComp comp, boolean isSub) {
		if (! isActiveForUi()) {
			return;
		}
		// Callers run updateTextSize first, whose ensureTextInfo call makes sure textInfo is
		// present; a component without one is ignored here.
		if (comp == null ||  comp.textInfo == null) {
			return;
		}

		this.editingSubText = isSub;

		MeasureModel model;
		// Label components use fromLabel. Image texts edit either subText or the component itself,
		// with the image bound width rounded, so 123.6 becomes 124. Other texts pass width 0.
		if (comp instanceof PaperModel.LabelComp) {
			model = MeasureTextEditFragment.MeasureModel.fromLabel(
                   (PaperModel.LabelComp) comp);
		} else if (comp instanceof PaperModel.ImageTextComp) {
			PaperModel.ImageTextComp ywt = (PaperModel.ImageTextComp) comp;
			model = MeasureTextEditFragment.MeasureModel.fromText(isSub ? ywt.subText
					: comp,  Math.round(ywt.imageShowBoundWidth));
		} else {
			model = MeasureTextEditFragment.MeasureModel.fromText(comp, 0);
		}
		if (model == null) {
			return;
		}
		// currentTextComp changes only after a model was built, so a failed build leaves the
		// previous selection.
		this.currentTextComp = comp;
		this.measureTextFragment = MeasureTextEditFragment
				.newInstance(model, 0, true);
		measureTextFragment
				.setStyle(DialogFragment.STYLE_NO_TITLE,
						R.style.Dialog_NoTitleNoFramePadding);
		measureTextFragment.show(getSupportFragmentManager(),
				MeasureTextEditFragment.class.getName());
	}

	@Override
	public void onTextEditPreview(MeasureModel model) {
	}

	@Override
	public void onTextEditDismissed(MeasureModel model) {
		measureTextFragment = null;
	}

	private void setTextContent(PaperModel.TextComp comp, String text, int textMaxLines) {
		if (comp == null)
			return;
		// The size is applied even when textInfo is null, but the text is set only when textInfo
		// exists.
		MeasureTextEditFragment.applyTextSize(comp, textMaxLines);
		if (comp.textInfo == null) {
			return;
		} else {
			comp.textInfo.setText(text);
		}
		if (imageEditView != null) {
			imageEditView.refreshTextLayout();
			imageEditView.postInvalidate();
		}
	}

	@Override
	public void onTextEdited(MeasureModel model, int textMaxLines) {
		measureTextFragment = null;

		// In sub-text mode the result is applied only when the subText uuid matches the model's
		// uuid, and the method returns either way.
		if (editingSubText) {
			if (currentTextComp != null
					&& currentTextComp instanceof PaperModel.ImageTextComp) {
				PaperModel.ImageTextComp ywt = (PaperModel.ImageTextComp) currentTextComp;
				if (ywt.subText != null && ywt.subText.uuid != null
						&& ywt.subText.uuid.equals(model.getUuid())) {
					this.setTextContent(ywt.subText, model.getText(), textMaxLines);
				}
			}
			return;
		} else {
			if (currentTextComp != null  && currentTextComp.uuid!= null
					&&  currentTextComp.uuid.equals(model.getUuid())) {
				this.setTextContent(currentTextComp, model.getText(), textMaxLines);
				return;
			}
		}

		// Falls back to the first text in the paper whose uuid matches, for when the current
		// component is not the one edited.
		if (paperModel != null) {
			for (PaperModel.TextComp comp : paperModel.getTexts()) {
				if (comp.uuid != null
						&& comp.uuid.equals(model.getUuid())) {
					this.setTextContent(comp, model.getText(), textMaxLines);
					break;
				}
			}
		}

	}

	@Override
	public void onPageApply(String paperId, String pageId,
                            TemplateModel.Page page) {
		if (labelFragment == null) {
			return;
		}
		getSupportFragmentManager().beginTransaction().hide(
				labelFragment).commit();

		// Rebuilds the component list in page order. Each element takes the first unused source
		// component of the same type, updated from that element. For source [image, text1, text2]
		// and page [text, image], the result is [text1, image]; text2 is dropped, and an element
		// with no match adds nothing.
		ArrayList<Comp> sourceItems = new ArrayList<>(paperModel.getItems());
		final ArrayList<TemplateModel.Page.Element>  targetItems= page.getElements();
		final ArrayList<Comp> dstItems = new ArrayList<>();
		for (TemplateModel.Page.Element e: targetItems) {
			Comp dstComp=null;
			for (Comp srcComp:sourceItems) {
				if (e.type == srcComp.type) {
					//匹配到了
					dstComp=srcComp;
					break;
				}
			}
			if (dstComp != null) {
				dstComp.update(e);
				dstItems.add(dstComp);
				sourceItems.remove(dstComp);
			}
		}
		paperModel.getItems().clear();
		paperModel.getItems().addAll(dstItems);


		imageEditView.postInvalidate();
	}

	@Override
	public void onPageBack(String paperId, String pageId) {
		if (labelFragment == null) {
			return;
		}
		getSupportFragmentManager().beginTransaction()
				.hide(labelFragment).commit();
	}

	private void showFontsFragment() {
		if (! isActiveForUi())
			return;
		// Reuses the picker found by tag and resets its selection to the current font. A new
		// picker replaces whatever is in R.id.fonts_fragment.
		String tag = FontPickerFragment.class.getName();
		fontsFragment = (FontPickerFragment) getSupportFragmentManager()
				.findFragmentByTag(tag);
		if (fontsFragment != null) {
			getSupportFragmentManager().beginTransaction().show(fontsFragment)
					.commit();
			fontsFragment.setSelectedFontId(getFontName());
			return;
		}

		fontsFragment = FontPickerFragment.newInstance(getFontName());
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fonts_fragment, fontsFragment, tag).commit();
	}

	private void toggleQrTipFragment() {
		if (! isActiveForUi()) {
			return;
		}
		// Shows the existing QrCodeFragment or adds a new one. It is removed only in
		// hideLabelFragment, from the cancel path.
		String tag = QrCodeFragment.class.getName();
		FragmentManager fm = getSupportFragmentManager();

		QrCodeFragment fragment = (QrCodeFragment) fm.findFragmentByTag(tag);
		if (fragment != null) {
			fm.beginTransaction().show(fragment).commit();
		} else {
			fragment = QrCodeFragment.newInstance();
			fm.beginTransaction().add(R.id.qr_tip_fragment,
					fragment, tag).commit();
		}

	}

	/**
	 * 显示编辑面板
	 * @param mode 0: 文字面板, 1: 图片面板
	 */
	private void showImageEditFragment(int mode) {
		if (! isActiveForUi()) {
			return;
		}

		// Mode 0 sets the text panel and mode 1 the image panel; any other value changes neither
		// flag. An existing panel is shown again and given the new mode.
		if (mode == 0) {
			setTextPanelShown(true);
		} else if (1 == mode) {
			setImagePanelShown(true);
		}

		String tag = ImageEditPanelFragment.class.getName();
		FragmentManager fm = getSupportFragmentManager();
		ImageEditPanelFragment fragment = (ImageEditPanelFragment) fm
				.findFragmentByTag(tag);
		if (fragment != null) {
			FragmentTransaction ft = fm
					.beginTransaction().setCustomAnimations(R.anim.bottom_in, R.anim.bottom_out);
			ft.show(fragment).commit();
			fragment.setImageState(mode,0);
			return;
		}

		fragment = ImageEditPanelFragment.newInstance(mode, 0);
		fm.beginTransaction()
				.setCustomAnimations(R.anim.bottom_in, R.anim.bottom_out)
				.add(R.id.edit_image_fragment, fragment, tag).commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		AppConstants.logError(TAG, "onCreate");

		// Clears the picker tag left over from an earlier edit session.
		PickerActivity.lastPickerTag = null;

		// Saved state takes priority over the intent extras; both go through restoreState.
		Bundle data = savedInstanceState;
		if (savedInstanceState == null) {
			data = getIntent().getExtras();
		}
		restoreState(data);

		// Editing needs a non-empty list, a working paper, and both template and page ids;
		// otherwise the activity toasts and finishes.
		if (paperModels.isEmpty() || paperModel == null
				|| TextUtils.isEmpty(paperModel.getTemplateID())
				|| TextUtils.isEmpty(paperModel.getTemplatePageID())) {
			showToast("数据异常!");
			finish();
			return;
		}
		this.templateModel = TemplateManager.getInstance().findTemplate(paperModel.getTemplateID());
		if (templateModel == null) {
			showToast("数据异常!");
			finish();
			return;
		}

		paperModel.setDrawFlag(9);

		bitmapCacheModel = new BitmapCache(templateModel);
		// The ImageLoader memory cache is cleared and a collection is requested before this card's
		// bitmaps are loaded.
		ImageLoader.getInstance().clearMemoryCache();
		System.gc();


		setContentView(R.layout.activity_edit_card);

		// The save thread must exist before saveCard posts to saveHandler.
		startSaveThread();

		initViews();

		// After recreation, a font picker restored by the FragmentManager is hidden; refreshEditor
		// shows it again only when fontChanged is set.
		if (savedInstanceState != null) {
			String tag = FontPickerFragment.class.getName();
			this.fontsFragment = (FontPickerFragment) getSupportFragmentManager()
					.findFragmentByTag(tag);
			if (fontsFragment != null) {
				getSupportFragmentManager().beginTransaction()
						.hide(fontsFragment).commit();
			}
			
		}

		refreshEditor();

		// 恢复修改过的状态
		if (edited) {
			imageEditView.setEdited(true);
			edited = false;
		}

		onLayoutReady();

		// 处理未填写文字
		if (showLabelDialog) {
			showLabelDialog = false;
			ArrayList<PaperModel.LabelItem> items = paperModel
					.getUnFilledTextComps();
			if (items.size() > 0) {
				showUnfilledDialog(items);
			}
		}
	}

	private void startSaveThread() {
		// Calling it again is harmless; only the first call creates the thread and its handler.
		if (saveThread != null) {
			return;
		}
		saveThread = new HandlerThread("EditSaveThread");
		saveThread.start();
		saveHandler = new Handler(saveThread.getLooper());
	}

	@Override
	public void onMessageReceived(Message msg) {
        if (msg == null) {
            return;
        }
		// Code 1 is sent when a save finishes. A positive arg1 means switch card, with arg2
		// choosing next or previous; otherwise the editor toasts and returns the result.
		switch (msg.what) {
          case 1: {
           processCover.setVisibility(View.GONE);

           if (imageEditView != null) {
                 imageEditView.setEdited(false);
		   }

		  if (msg.arg1 > 0) {
			// 保存后切换作品
			boolean toNext = msg.arg2 > 0;
			onSaveFinished(toNext);
           } else {
			showToast("已保存");
			returnResult();
              }
		   } break;
		}
	}

	private  void onSaveFinished(boolean toNext) {
		// Clears edited before switching, so showNextCard and showPrevCard do not ask about saving
		// again.
		imageEditView.setEdited(false);

		if (toNext) {
			showNextCard();
		} else {
			showPrevCard();
		}
	}

	@Override
	public void onClick(View view) {
		// 防止重复点击
		if (isDoubleClick()) {
			return;
		}

		int vid = view.getId();
		if (vid == R.id.btn_cancel_collage) {
			this.imageEditView.clearSelection();
			this.onCancelClick();
		} else if (vid == R.id.btn_save_collage) {
			this.imageEditView.clearSelection();
			// An edited card is saved with both flags false, which ends in returnResult. An
			// unedited card still has to pass the required-text check before the editor returns.
			if (imageEditView.isEdited()) {
				// 保存
				saveCard(false, false);
			} else {
				ArrayList<PaperModel.LabelItem> items =  paperModel
						.getUnFilledTextComps();
				if (items.size() > 0) {
					showUnfilledDialog(items);
					return;
				}
				// 没有编辑过，直接返回
				showToast("已保存");
				returnResult();
			}
		} else if (vid == R.id.img_pre) {
			this.imageEditView.clearSelection();
			showPrevCard();
		} else if (vid == R.id.img_next) {
			this.imageEditView.clearSelection();
			showNextCard();
		} else if (vid == R.id.txt_save_qr_tip) {
			toggleQrTipFragment();
		}
    }

	private void showPrevCard() {
		// Nothing happens at the first card. Unsaved edits go through confirmSaveChanges, which
		// later switches through onSaveFinished.
		if (editIndex <= 0) {
			return;
		}
		if (imageEditView.isEdited()) {
			confirmSaveChanges(false);
			return;
		}
		editIndex--;
		paperModel = paperModels.get(editIndex).cloneNew();
		refreshEditor();
	}

	private void showNextCard() {
		// Nothing happens at the last card. Otherwise it works like showPrevCard with the index
		// moving up.
		if (editIndex >= paperModels.size() - 1) {
			return;
		}
		if (imageEditView.isEdited()) {
			confirmSaveChanges(true);
			return;
		}
		editIndex++;
		paperModel = paperModels.get(editIndex).cloneNew();
		refreshEditor();
	}

	/**
	 * 保存
	 * @param showToast 保存后是否切换作品
	 * @param toNextCard   是否切换到下一个
	 */
	private void saveCard(final boolean showToast, final boolean toNextCard) {
		// The first flag, despite its name, asks for a card switch after the save, and the second
		// flag chooses next. Without a paper, the editor returns the result at once.
		if (paperModel == null) {
			returnResult();
			return;
		}
		ArrayList<PaperModel.LabelItem> items = paperModel
                .getUnFilledTextComps();
		// Required texts block saving and open the fill dialog instead.
		if (items.size() > 0) {
			showUnfilledDialog(items);
			return;
		}

        // The draw flag is set to 0 for the render below; refreshEditor sets it to 9 when binding.
        paperModel.setDrawFlag(0);

		// 1. 更新内存
		if (editIndex >= 0 && editIndex < paperModels.size()) {
			PaperModel target = paperModels.get(editIndex);
			if (target.getUuid().equals(paperModel.getUuid())) {
				target.updateData(paperModel);
			} else {
				for (PaperModel target0 : paperModels) {
					if (target0.getUuid().equals(paperModel.getUuid())) {
						target0.updateData(paperModel);
						break;
					}
				}
			}
		} else {
			for (PaperModel target0 : paperModels) {
				if (target0.getUuid().equals(paperModel.getUuid())) {
					target0.updateData(paperModel);
					break;
				}
			}
		}

		// 2. 启动线程保存
		processCover.setVisibility(View.VISIBLE);

		// Preview key for the saved card, built from its uuid.
		final String cacheKey = "edit_asset://"
				+ paperModel.getUuid();
		// The preview size is read on the UI thread before the runnable is posted.
		final int size= AppUtils.getPreviewSize(CardEditActivity.this);
		saveHandler.post(new Runnable() {
			@Override
			public void run() {
				Bitmap previewImage = null;

				try {
					// Rendering holds the imageCache lock, and onDestroy recycles under the same
					// lock, so the bitmaps cannot be recycled during a render.
					synchronized (imageCache) {
						previewImage = PaperRenderer.renderPreview(paperModel, imageCache, size,
								bitmapCacheModel);
					}

					if (previewImage != null) {
						// The local preview is recycled right after BApp.replaceImageCache
						// returns. A null render or an exception removes the key instead.
						BApp.replaceImageCache(cacheKey, previewImage);
						previewImage.recycle();
					} else {
						BApp.removeImageCache(cacheKey);
					}

					VCardManager.getInstance().save();
				} catch (Exception e) {
					e.printStackTrace();
					BApp.removeImageCache(cacheKey);
				}
				// The message is sent after failures too, so the cover is hidden and the flow
				// continues.
				Message.obtain(uiHandler, 1, showToast ? 1 : 0,
						toNextCard ? 1 : 0).sendToTarget();
			}
		});

	}

	private void stopSaveThread() {
		// Pending saves are dropped before the looper quits; a runnable already running keeps
		// going.
		if (saveHandler != null) {
			saveHandler.removeCallbacksAndMessages(null);
			saveHandler = null;
		}
		if (saveThread != null) {
			saveThread.quit();
			saveThread = null;
		}
	}

	@Override
	protected void onDestroy() {
		AppConstants.logError(TAG, "onDestroy");

		stopSaveThread();

		// Every started load is cancelled so no listener callback touches this activity after
		// destroy.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		for (BitmapUtils.BitmapLoadTask task : loadTasks) {
			task.cancel(true);
		}
		loadTasks.clear();
		// 回收旧缓存图片
		synchronized (imageCache) {
			for (Bitmap b : imageCache.getBitmaps().values()) {
				if (!b.isRecycled()) {
					b.recycle();
				}
			}
			imageCache.getBitmaps().clear();
			if (bitmapCacheModel != null) {
				for (Bitmap b : bitmapCacheModel.getBitmaps().values()) {
					if (!b.isRecycled()) {
						b.recycle();
					}
				}
				bitmapCacheModel.getBitmaps().clear();
			}
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The flag is read and reset on every key up. The back key is always consumed, but
		// onCancelClick runs only when the flag was set.
		boolean backPressed = mBackPressed;
		mBackPressed = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (backPressed) {
				onCancelClick();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void cacheBitmap(String key, Bitmap bitmap) {
		// A bitmap replaced under the same key is recycled, then the view is asked to redraw.
		Bitmap old = imageCache.putBitmap(key, bitmap);
		if (old!= null && !old.isRecycled()) {
			old.recycle();
		}
		imageEditView.postInvalidate();
	}

	private void confirmDiscard() {
		// Confirming discards the unsaved edits and returns through returnResult; cancelling keeps
		// editing.
		ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onConfirm() {
				//放弃
				returnResult();
			}
		};
		new ConfirmDialog(this, "放弃修改?", "取消", "确认", listener).show();
	}

	private void confirmSaveChanges(final boolean toNext) {
		// Not saving still switches card through onSaveFinished, which clears edited. Saving
		// switches later, when the save message arrives.
		ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
			@Override
			public void onCancel() {
				// 不保存，直接切换
				onSaveFinished(toNext);
			}

			@Override
			public void onConfirm() {
				// 保存后在回调中切换
				saveCard(true, toNext);
			}
		};
		new ConfirmDialog(this, "是否保存修改?", "不保存", "保存", listener).show();
	}

	private void confirmDeleteComp(final Comp comp) {
		ConfirmDialog.ConfirmDialogListener listener = new ConfirmDialog.ConfirmDialogListener() {
			@Override
			public void onCancel() {

			}

			@Override
			public void onConfirm() {
                clearCompFile(comp);
			}
		};
		new ConfirmDialog(this, "图层删除后无法恢复，是否删除?", "取消", "删除", listener)
				.show();

	}

    // The cover is hidden on the first load that completes or fails, even when other loads are
    // still running.
    private class ImageLoadListener implements BitmapUtils.ImageLoadingListener {
		@Override
		public void onLoadingFailed(String url, FailType failType) {
			AppConstants.logError(TAG, "onLoadingFailed");
			processCover.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingStarted(String url) {
			AppConstants.logError(TAG, "onLoadingStarted");
		}

		@Override
		public void onLoadingCancelled(String url) {
			AppConstants.logError(TAG, "onLoadingCancelled");
		}

		@Override
		public void onLoadingComplete(String url, Bitmap bitmap) {
			AppConstants.logError(TAG, "onLoadingComplete");
			if (bitmap != null) {
				cacheBitmap(url, bitmap);
			}
			processCover.setVisibility(View.GONE);
		}
	}

	/** 已加载图片的缓存 */
	private static class ImageCache implements BitmapProvider {
		private Hashtable<String, Bitmap> bitmaps = new Hashtable<>();

		@Override
		public Bitmap getBitmap(String key, int width, int height, Bitmap.Config config) {
			// Width, height and config are ignored; whatever is cached under the key is returned,
			// or null.
			if (key == null) {
				return null;
			}
			return bitmaps.get(key);
		}

		@Override
		public boolean isPersistent() {
			return false;
		}

		public Hashtable<String, Bitmap> getBitmaps() {
			return bitmaps;
		}

		/**
		 * A null key or bitmap stores nothing and returns null; otherwise the previous bitmap for
		 * the key is returned for the caller to recycle.
		 */
		public Bitmap putBitmap(String key, Bitmap bitmap) {
			if (key != null && bitmap != null) {
				return bitmaps.put(key, bitmap);
			}
			return null;
		}

		@Override
		public Bitmap remove(String key) {
			return bitmaps.remove(key);
		}
	}

	private class ImageEditListener implements ImageEditView.ImageEditListener {

		@Override
		public void onImageFileChanged(PaperModel.ImageComp yb, String file) {

		}

		@Override
		public void onImageDragStart(PaperModel.ImageComp ybPre,
				PaperModel.ImageComp yb, int x, int y) {
		}

		/**
		 * An image with no file opens the picker; one with a file opens the image panel in mode 1.
		 */
		@Override
		public void onImageSelected(PaperModel.ImageComp yb, int x, int y) {
			if (yb == null)
				return;
			currentImageComp = yb;
			if (TextUtils.isEmpty(yb.file)) {
                openImagePicker(yb, false);
			} else {
                showImageEditFragment(1);
			}
		}

		@Override
		public void onTextClick(PaperModel.TextComp text, int x, int y) {
			if (text == null)
				return;
			// The text is measured before the dialog opens, which also gives it a TextInfo.
			currentTextComp = text;
			CardEditActivity.this.updateTextSize(currentTextComp);
            showTextEditFragment(text, false);
		}

		@Override
		public void onImageTextClick(PaperModel.ImageTextComp yw, boolean textEdit,
				boolean quickEdit) {
			if (yw == null)
				return;
			// A text tap on an image text with no file opens the picker, and one with a file opens
			// the text panel. Quick edit opens the subText dialog, and any other tap is handled as
			// a plain text click.
			if (textEdit) {
				// 文字
				currentTextComp = yw;

				if (TextUtils.isEmpty(yw.file())) {
					onSelectImageText(yw);
				} else {
                    showImageEditFragment(0);
				}
			} else if (quickEdit) {
                // 快速编辑按钮
				currentTextComp = yw;
				updateTextSize(currentTextComp);
                showTextEditFragment(currentTextComp, true);
			} else {
                onTextClick(yw, 0, 0);
			}

		}

		@Override
		public void onImageDragMove(PaperModel.ImageComp ybPre,
				PaperModel.ImageComp ybCurrent, int x, int y) {

		}

		/**
		 * A double click on an image opens the picker, the same as onChange.
		 */
		@Override
		public void onImageDoubleClick(PaperModel.ImageComp yb, int x, int y) {
			//双击启动更换图片
			onChange(yb);
		}

		@Override
		public void onImageDragEnd(PaperModel.ImageComp ybPre,
				PaperModel.ImageComp ybCurrent, int hitX, int hitY) {
		}

	}


	/** 更新文字 */
	private void updateLabelComp(PaperModel.LabelComp label) {
		updateTextSize(label);
	}

	private void updateTextSize(PaperModel.TextComp textComp) {
		if (textComp == null)
			return;
		TextInfo sourceTextInfo = ensureTextInfo(textComp);
		if (sourceTextInfo != null) {
			// Measures the size that fits the text in the component's width, height and line
			// count. It always becomes the text size, and also the measure size except for image
			// texts.
			float scale = TextMeasurer.measureTextSize(TextMeasurer.createPaint(sourceTextInfo),
					sourceTextInfo, sourceTextInfo.getText(),
					textComp.width,textComp.height, textComp.lines);
			if (!(textComp instanceof PaperModel.ImageTextComp)) {
				sourceTextInfo.setMeasureSize(scale);
			}
			sourceTextInfo.setSize(scale);
			// textSizeState is kept at zero or above.
			if (textSizeState < 0) {
				textSizeState = 0;
			}
		} else {
			textSizeState = 0;
		}
	}

	@Override
	public ArrayList<TemplateModel.Label> getOtherLabels(
			PaperModel.LabelComp except) {
		// Returns null without a paper. The excluded label is matched by identity, and labels with
		// no current label are skipped.
		if (paperModel == null)
			return null;
		ArrayList<TemplateModel.Label> result = new ArrayList<>();
		for (PaperModel.LabelComp t : paperModel.getLabelComps()) {
			if (t == except)
				continue;
			TemplateModel.Label l = t
					.getCurrentLabel();
			if (l == null)
				continue;
			result.add(l);
		}
		return result;

	}

	private void onCancelClick() {
		// Back handling, in this order: remove the QR tip; let the template fragment handle back,
		// or hide it; remove the edit panel; then confirm discarding when edited; otherwise return
		// the result.
		if (hideLabelFragment()) {
			return;
		}

		if (labelFragment != null && labelFragment.isVisible()) {
			if (labelFragment.handleBackPressed()) {
				return;
			}
			getSupportFragmentManager().beginTransaction()
					.hide(labelFragment).commit();
			return;
		}

		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				ImageEditPanelFragment.class.getName());
		if (fragment != null) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction().setCustomAnimations(
							R.anim.bottom_in, R.anim.bottom_out);
			ft.remove(fragment).commit();
			setTextPanelShown(false);
			setImagePanelShown(false);
			return;
		}
		// 判断是否已修改部分元素还没保存
		imageEditView.clearSelection();
		if (imageEditView.isEdited()) {
			confirmDiscard();
			return;
		}
		returnResult();
	}

	/** 移除可见的二维码提示，返回是否已移除 */
	boolean hideLabelFragment() {
		if ( !isActiveForUi()) {
			return false;
		}
		String tag = QrCodeFragment.class.getName();
		FragmentManager fm = getSupportFragmentManager();
		QrCodeFragment fragment = (QrCodeFragment) fm.findFragmentByTag(tag);
		if (fragment != null && fragment.isVisible()) {
			fm.beginTransaction().remove(fragment).commit();
			return true;
		}
		return false;
	}

	/** 切换字体 */
	@Override
	public void onFontSelected(final FontManager.FontAsset font) {
		if (font == null || TextUtils.isEmpty(font.id))
			return;
		String newFontFamily = font.id;
		// Choosing the current font does nothing. A font in state 0 is downloaded first and
		// applied in onFontDownloadEnd; any other state is applied at once.
		if (newFontFamily.equals(getFontName())) {
			return;
		}

		if (font.state == 0) {
			// 先下载
			pendingFontId = font.id;
			FontManager.getInstance().download(font.id, fontDownloadListener, true, this);
			return;
		}
		applyFont(newFontFamily);
	}

	/** 应用字体 */
	private void applyFont(String newFont) {
		if (!TextUtils.isEmpty(newFont)) {
			// Ends text editing, clears the pending download, updates the cached font name and
			// restyles every text. An empty font is ignored.
			imageEditView.endTextEditing();
			// 重置下载标记
			pendingFontId = null;
			// 更新全局字体
			fontName = newFont;
			// 应用所有文字的字体
			applyFontToTexts(newFont);
			imageEditView.invalidate();

			if (this.fontsFragment != null) {
				fontsFragment.setSelectedFontId(newFont);
			}
		}
	}

	private  class FontDownloadListener implements FontManager.FontDownloadListener {
		private int lastPercent = 0;

		@Override
		public void onFontDownloading(String font, int percent) {

			// Logs only when the percent changes and is a multiple of 5. For example, 3 is
			// skipped, 5 logs, a repeated 5 is skipped and 10 logs.
			if (percent != lastPercent) {
				if (percent % 5 == 0) {
					lastPercent = percent;
					AppConstants.logError(TAG, "onFontDownloading:" + font
							+ ", percent:" + percent);
				}
			}

		}

		@Override
		public void onFontDownloadBegin(String font) {
			AppConstants.logError(TAG, "onFontDownloadBegin:" + font);
		}

		@Override
		public void onFontDownloadError(String font, String error) {
			AppConstants.logError(TAG, "onFontDownloadError:" + font
					+ ", msg:" + error);
		}

		@Override
		public void onFontDownloadEnd(String font) {
			AppConstants.logError(TAG, "onFontDownloadEnd:" + font);
			// 判断下载的是否是点击的字体
			if (!TextUtils.isEmpty(pendingFontId)
					&& pendingFontId.equals(font)) {
				// 设置字体
				applyFont(font);
			}
		}
	}

	/** 应用字体到文字层 */
	private void applyFontToTexts(String fontFamilyName) {
		if (paperModel == null)
			return;

		// The font goes to every text of the paper, not only the selected one, and the text layout
		// is then rebuilt.
		for (PaperModel.TextComp text : paperModel.getTexts()) {
			MeasureTextEditFragment.applyFont(text, fontFamilyName);
		}

		if (imageEditView != null) {
			imageEditView.refreshTextLayout();
		}
	}

}
