/*
 * Keeps one catalog of templates for the whole process, built from bundled sources, a scan of
 * local storage and server lists, and downloads online template packages with their fonts.
 * getInstance creates the singleton and fills the catalog; the filter and lookup methods read it
 * under LOCK_TEMPLATES, and mergeTemplates folds server data into it. startDownload runs
 * downloadTemplate on a background thread, which checks the zip's MD5, unpacks it into the
 * template root, parses its config and then fetches fonts. Each stage is reported through
 * DownloadCallback methods posted to the main-thread handler. The bitmap loaders read images from
 * assets or from storage, depending on the item's type.
 */
package com.pririto.custom.edit;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.EventMessage;
import com.pririto.custom.define.FontManager;
import com.pririto.custom.edit.model.LomoTemplateSource;
import com.pririto.custom.edit.model.TemplateItem;
import com.pririto.custom.edit.model.TemplateModel;
import com.pririto.custom.edit.model.TemplateRepository;
import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.FileUtil;
import com.pririto.custom.util.HashUtil;
import com.pririto.custom.view.ProgressDialog2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateManager {
	public static final boolean DEBUG_LOG = false;
	public static final boolean DEBUG_TRACE = DEBUG_LOG && false;

	/**
	 * Connect and read timeouts, in milliseconds, for the zip HTTP connection.
	 */
	public static final int CONNECT_TIMEOUT_MS = 5000;
	public static final int READ_TIMEOUT_MS = 45000;

	public static final String COLLAGE_DIR = "collage_template";
	public static final String LOMO_DIR = "lomo_template";
	public static final String ASSETS_PREFIX = "assets://";

	private static final String TAG = "j0";

	/**
	 * Suffix of the scratch directory an archive is extracted into before it is renamed over the
	 * template directory.
	 */
	private static final String UNZIP_SUFFIX = ".unzip";
	private static final String TMP_SUFFIX = ".tmp";
	private static final String CONFIG_FILE_NAME = "config";
	private static final String CONFIG_TAG = "TemplateConfig";

	private static final int ZERO_VALUE = 0;

	/**
	 * Makes scans of the local template directory run one at a time.
	 */
	private static final Object LOCK_LOCAL = new Object();

	private static final int TYPE_COLLAGE = 1;
	private static final int TYPE_POSTER = 2;

	public interface ChangeListener {
		void onChanged();
	}

	public interface DownloadCallback {
		void onProgress(String id, int percent, String message);

		void onFontStatus(String id, String message);

		void onBusy(String id, String message);

		void onPrepared(String id);

		void onFontDone(String id, String fontId);

		void onFontFailed(String id, String fontId, String err);

		void onFailed(String id, String err);

		void onUnzipped(String id);

		void onFinished(String id);
	}

	public interface StateListener {
		void onStart();

		void onFinish();
	}

	private static final Object LOCK_WAIT = new Object();

	/**
	 * Catalog shared by all callers. Every mutation and most reads go through LOCK_TEMPLATES, and
	 * entry order decides the order filterTemplates returns within each bucket.
	 */
	private static final ArrayList<TemplateItem> ALL_TEMPLATES = new ArrayList<>();

	private Context context;
	/**
	 * Callbacks and listener notifications are posted here, so they run on the main thread even
	 * though downloadTemplate runs on a worker thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Set by the dialog cancel paths and polled after every downloaded chunk; downloadTemplate
	 * resets it to false before each transfer.
	 */
	private boolean cancelled = false;
	/**
	 * Bytes expected for the whole job: the zip size plus the zip size of every font, so font
	 * progress continues on the same scale.
	 */
	private long totalSize = 0;
	private long downloadedSize = 0;
	private static final Object LOCK_TEMPLATES = new Object();
	private final ArrayList<ChangeListener> listeners = new ArrayList<>();
	private ProgressDialog2 progressDialog;
	private static final Object LOCK_LISTENERS = new Object();

	private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("0.00");
	/**
	 * Worker running downloadTemplate. The cancel paths join it for up to one second, and it is
	 * cleared when the run ends.
	 */
	private static Thread downloadThread;

	/**
	 * Only one download runs at a time in the process: while the static flag is set, the caller
	 * gets onBusy on the main thread and false. The flag is set before the thread starts and
	 * cleared in downloadTemplate's finally block, or here if the thread cannot be started.
	 */
	public boolean startDownload(final String id, final DownloadCallback callback) {

		if (downloading) {
			handler.post(() -> notifyBusy(callback, id));
			return false;
		}

		downloading = true;
		try {
			downloadThread = new Thread(() -> downloadTemplate(id, callback));
			downloadThread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			downloading = false;
			downloadThread = null;
		}
		return true;
	}

	private static void notifyBusy(DownloadCallback callback, String id) {
		if (callback != null) {
			callback.onBusy(id, "正在下载");
		}
	}

	/**
	 * The three wrappers pick filterTemplates' type argument: 0 lists every match with non-bundled
	 * items first, 1 keeps type 0 or 1 items keyed duoge, and 2 keeps those keyed haibao.
	 */
	public List<TemplateItem> getCollageTemplates(int filter) {
		return filterTemplates(filter, 0);
	}

	public List<TemplateItem> getPosterTemplates(int filter) {
		return filterTemplates(filter, 1);
	}

	public List<TemplateItem> getDefaultTemplates(int filter) {
		return filterTemplates(filter, 2);
	}

	/**
	 * 筛选模板
	 */
	public List<TemplateItem> filterTemplates(int tagId, int type) {
		// hasList collects the results; in mode 0, missList holds type 0 and 1 items so they can
		// be appended after the rest. Example: catalog order [type 1 A, type 2 B, type 0 C] in
		// mode 0 returns [B, A, C].
		List<TemplateItem> hasList = new ArrayList<>();
		List<TemplateItem> missList = new ArrayList<>();
		synchronized (LOCK_TEMPLATES) {
			for (TemplateItem item : ALL_TEMPLATES) {
				// In every mode an item is kept only if its category equals tagId and its kind is
				// pintu.
				if (tagId != item.getCategory()) {
					continue;
				}

				if (!"pintu".equals(item.getKind())) {
					continue;
				}

				if (1 == type) {
					if ((item.type == 1 || item.type == 0) &&
							"duoge".equals(item.getCategoryKey())) {
						hasList.add(item);
					}
				} else if (2 == type) {
					if ((item.type == 1 || item.type == 0) &&
							"haibao".equals(item.getCategoryKey())) {
						hasList.add(item);
					}
				} else {
					// 线上模板排在内置模板之前
					if (item.type != 1 && item.type != 0) {
						hasList.add(item);
					} else {
						missList.add(item);
					}

				}
			}
		}
		hasList.addAll(missList);
		return hasList;
	}

	/**
	 * 合并线上模板：同ID模板版本不低于线上版本时只更新信息，否则以线上数据替换
	 */
	public ArrayList<TemplateItem> mergeTemplates(List<TemplateItem> theme) {
		// A null input returns null rather than an empty list.
		if (theme == null) {
			return null;
		}

		ArrayList<TemplateItem> newList = new ArrayList<>();

		synchronized (LOCK_TEMPLATES) {
			ArrayList<TemplateItem> additions = new ArrayList<>();
			ArrayList<TemplateItem> removes = new ArrayList<>();
			for (TemplateItem item2 : theme) {
				boolean updated = false;
				// Looks for a catalog entry with the same template id. The installed version comes
				// from the parsed model when there is one, and from the item otherwise. If it is
				// lower than the incoming version, the old entry is queued for removal and the
				// incoming item is treated as new. Example: installed 3, incoming 2 keeps the
				// entry and only refreshes its name, sort index, description and tags; installed
				// 1, incoming 2 replaces it.
				for (TemplateItem ti : ALL_TEMPLATES) {
					if (ti.getTemplateId() != null && ti.getTemplateId().equals(item2.getTemplateId())) {
						if (ti.getModel() != null) {
							if (ti.getModel().getVersion() < item2.version) {
								removes.add(ti);
								break;
							}
						} else {
							if (ti.version < item2.version) {
								removes.add(ti);
								break;
							}
						}

						updated = true;

						ti.setName(item2.getName()).
								setSortIndex(item2.getSortIndex()).
								setDescription(item2.getDescription()).
								setTags(item2.getTags());
						newList.add(ti);
						break;
					}
				}

				// New or replacing items try to load an already unpacked directory for their id.
				// This installs the model with status 1, or resets status and deletes a stale or
				// broken directory.
				if (!updated) {
					String pn = getTemplateDir(item2);
					if (!TextUtils.isEmpty(pn)) {
						final File path = new File(pn);
						loadTemplateConfig(item2, path);
					}

					additions.add(item2);
					newList.add(item2);
				}
			}

			// After outdated entries are removed and new ones appended, every merged item is
			// removed and appended again, so the items named in the input end up at the tail of
			// the catalog in input order.
			if (!removes.isEmpty()) {
				ALL_TEMPLATES.removeAll(removes);
			}
			ALL_TEMPLATES.addAll(additions);
			ALL_TEMPLATES.removeAll(newList);
			ALL_TEMPLATES.addAll(newList);
		}

		return newList;
	}

	/**
	 * Rebuilds the catalog from bundled sources only, lomo items first and then pintu items;
	 * anything merged or scanned earlier is discarded.
	 */
	private static void reloadTemplates() {

		synchronized (LOCK_TEMPLATES) {
			ALL_TEMPLATES.clear();
			List<TemplateItem> tlist = collectLomoTemplates();

			if (tlist != null && !tlist.isEmpty()) {
				ALL_TEMPLATES.addAll(tlist);
			}

			List<TemplateItem> tlist2 = collectPintuTemplates();

			if (tlist2 != null && !tlist2.isEmpty()) {
				ALL_TEMPLATES.addAll(tlist2);
			}
		}
	}

	/**
	 * Walks the nine repository sets in turn, haibao before duoge for each set number, and passes
	 * that number, 1 to 9, to each item it creates.
	 */
	private static ArrayList<TemplateItem> collectPintuTemplates() {
		ArrayList<TemplateItem> ret = new ArrayList<>(100);

		List<TemplateModel> tlist = TemplateRepository.getHaibaoTemplates1();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createHaibaoTemplate(model, 1));
			}
		}

		tlist = TemplateRepository.getDuogeTemplates1();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createPintuTemplate(model, 1));
			}
		}

		tlist = TemplateRepository.getHaibaoTemplates2();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createHaibaoTemplate(model, 2));
			}
		}

		tlist = TemplateRepository.getDuogeTemplates2();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createPintuTemplate(model, 2));
			}
		}

		tlist = TemplateRepository.getHaibaoTemplates3();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createHaibaoTemplate(model, 3));
			}
		}

		tlist = TemplateRepository.getDuogeTemplates3();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createPintuTemplate(model, 3));
			}
		}

		tlist = TemplateRepository.getHaibaoTemplates4();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createHaibaoTemplate(model, 4));
			}
		}

		tlist = TemplateRepository.getDuogeTemplates4();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createPintuTemplate(model, 4));
			}
		}

		tlist = TemplateRepository.getHaibaoTemplates5();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createHaibaoTemplate(model, 5));
			}
		}

		tlist = TemplateRepository.getDuogeTemplates5();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createPintuTemplate(model, 5));
			}
		}

		tlist = TemplateRepository.getHaibaoTemplates6();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createHaibaoTemplate(model, 6));
			}
		}

		tlist = TemplateRepository.getDuogeTemplates6();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createPintuTemplate(model, 6));
			}
		}

		tlist = TemplateRepository.getHaibaoTemplates7();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createHaibaoTemplate(model, 7));
			}
		}

		tlist = TemplateRepository.getDuogeTemplates7();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createPintuTemplate(model, 7));
			}
		}

		tlist = TemplateRepository.getHaibaoTemplates8();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createHaibaoTemplate(model, 8));
			}
		}

		tlist = TemplateRepository.getDuogeTemplates8();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createPintuTemplate(model, 8));
			}
		}

		tlist = TemplateRepository.getHaibaoTemplates9();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createHaibaoTemplate(model, 9));
			}
		}

		tlist = TemplateRepository.getDuogeTemplates9();
		if (tlist != null) {
			for (TemplateModel model : tlist) {
				ret.add(createPintuTemplate(model, 9));
			}
		}

		return ret;
	}

	private static ArrayList<TemplateItem> collectLomoTemplates() {
		ArrayList<TemplateItem> ret = new ArrayList<>(16);

		List<TemplateModel> tlist = LomoTemplateSource.getTemplates();

		if (tlist != null && !tlist.isEmpty()) {
			for (TemplateModel model : tlist) {
				TemplateItem ti = createLomoTemplate(model, 1);

				ret.add(ti);
			}
		}

		return ret;
	}

	private static boolean localScanned = false;

	/**
	 * Scans the template root at most once per process; later calls return at once. Found items
	 * are appended to the catalog, not merged.
	 */
	public void reloadLocalTemplates() {

		if (localScanned) {
			return;
		}

		ArrayList<TemplateItem> addList = loadLocalTemplates();

		if (addList == null) {
			return;
		}
		synchronized (LOCK_TEMPLATES) {
			ALL_TEMPLATES.addAll(addList);
		}
	}

	private static ArrayList<TemplateItem> loadLocalTemplates() {

		// The scanned flag is set only after storage proves readable, so a call made while storage
		// is unavailable leaves a later call free to try again.
		synchronized (LOCK_LOCAL) {
			checkStorageState();
			if (!externalReadable) {
				return null;
			}
			localScanned = true;
			File root = getTemplateRootDir();
			if (root == null || !root.exists()) {
				return null;
			}

			File[] dirFiles = root.listFiles();
			if (dirFiles == null || dirFiles.length == 0) {
				return null;
			}

			ArrayList<TemplateItem> ret = new ArrayList<>();
			for (File ff : dirFiles) {
				if (!ff.isDirectory()) {
					continue;
				}
				// The directory name serves as the template id. Hidden directories, directories
				// without a config file and configs whose type is not pailide are skipped. A
				// directory that fails to parse is logged and skipped without stopping the scan.
				String tempId = ff.getName();
				if (tempId.startsWith(".")) {
					continue;
				}
				File config = new File(ff, CONFIG_FILE_NAME);
				if (!config.exists()) {
					continue;
				}

				try {
					TemplateModel tm = parseTemplateModel(ff, tempId);
					if (tm == null || !"pailide".equals(tm.getType()))
						continue;

					TemplateItem ti = new TemplateItem("pailide", "ID_LOMO", "拍立得",
							2, tm, 1, tm.getVersion(), "");
					ti.thumbnail = tm.getThumbnail();
					ti.status = 1;
					ti.version = tm.getVersion();
					ti.setModel(tm);
					ti.status = 1;

					ret.add(ti);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			return ret;
		}
	}

	/**
	 * An empty or null group id returns null rather than an empty list.
	 */
	public ArrayList<TemplateItem> getTemplatesByGroup(String groupId) {
		if (TextUtils.isEmpty(groupId)) {
			return null;
		}
		ArrayList<TemplateItem> ret = new ArrayList<>();
		for (TemplateItem item : ALL_TEMPLATES) {
			if (item.getGroupId().equals(groupId)) {
				ret.add(item);
			}
		}
		return ret;
	}

	public ArrayList<TemplateItem> getTemplatesByGroupAndType(String groupId, int type) {
		if (TextUtils.isEmpty(groupId)) {
			return null;
		}
		ArrayList<TemplateItem> ret = new ArrayList<>();
		for (TemplateItem item : ALL_TEMPLATES) {
			if (item.getGroupId().equals(groupId) && item.type == type) {
				ret.add(item);
			}
		}
		return ret;
	}

	public void setContext(Application app) {
		this.context = app;
	}

	/**
	 * templateId is ignored. groupId is looked up as a template id through findTemplate, and
	 * images decode as ARGB_8888.
	 */
	public Bitmap loadBitmap(String groupId, String templateId, String key, int maxWidth, int maxHeight) {
		return loadBitmapById(groupId, key, maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
	}

	public Bitmap loadBitmapById(String groupId, String key, int maxWidth, int maxHeight, Bitmap.Config bitmapConfig) {
		if (TextUtils.isEmpty(groupId) ||
				TextUtils.isEmpty(key)) {
			return null;
		}

		return loadTemplateBitmap(findTemplate(groupId), key, maxWidth, maxHeight, bitmapConfig);
	}

	public Bitmap loadTemplateBitmap(TemplateItem ti, String key, int maxWidth, int maxHeight, Bitmap.Config bitmapConfig) {
		if (ti == null || TextUtils.isEmpty(key)) {
			return null;
		}

		// Only items with status 1 are readable. Type 1 items read from the APK assets, under the
		// lomo or the collage directory chosen by kind. Type 2 items read from the template root
		// on storage. Any other type yields null.
		if (1 != ti.status) {
			return null;
		}

		int type = ti.type;
		if (1 == type) {
			String asset;
			if ("pailide".equals(ti.getKind())) {
				asset = LOMO_DIR + File.separator + ti.getTemplateId() + File.separator + key;
			} else {
				asset = COLLAGE_DIR + File.separator + ti.getTemplateId() + File.separator + key;
			}

			return decodeAssetBitmap(asset, maxWidth, maxHeight, bitmapConfig);
		} else if (2 == type) {
			return decodeFileBitmap(ti.getTemplateId(), key, maxWidth, maxHeight, bitmapConfig);
		}

		return null;
	}

	/**
	 * When both bounds are positive, decodes in two passes: a bounds-only pass reads the size,
	 * then the asset is opened again because the first pass used up the stream. A bound of zero or
	 * less decodes at full size with default options. Failures are logged and give null.
	 */
	private Bitmap decodeAssetBitmap(String filename, int maxWidth, int maxHeight, Bitmap.Config cfg) {
		Bitmap results = null;
		AssetManager manager = null;
		InputStream is = null;
		try {
			manager = context.getAssets();
			is = new BufferedInputStream(manager.open(filename));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (is != null) {
			try {
				if (maxWidth <= 0 || maxHeight <= 0) {
					results = BitmapFactory.decodeStream(is);
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					int sampleSize = 1;
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(is, null, options);
					is.close();
					is = null;

					// Raises the sample size one step at a time until both scaled sides fit.
					// Example: a 1000x800 image with bounds of 300x300 tries 1, 2 and 3, then
					// stops at 4, where it measures 250x200.
					while (true) {
						int sourceWidth = options.outWidth / sampleSize;
						int sourceHeight = options.outHeight / sampleSize;
						if (sourceWidth <= maxWidth && sourceHeight <= maxHeight) {
							break;
						}

						sampleSize++;
					}

					options.inJustDecodeBounds = false;
					options.inSampleSize = sampleSize;
					options.inPreferredConfig = cfg;

					is = new BufferedInputStream(manager.open(filename));
					results = BitmapFactory.decodeStream(is, null, options);
					is.close();
					is = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}

		return results;
	}

	/**
	 * Same two-pass scheme as the asset decoder, reading root/groupId/filename from storage. A
	 * missing file returns null without opening anything.
	 */
	private Bitmap decodeFileBitmap(String groupId, String filename, int maxWidth, int maxHeight, Bitmap.Config bitmapConfig) {
		Bitmap results = null;
		String path = getTemplateResourcePath(groupId, filename);
		if (!TextUtils.isEmpty(path) && new File(path).exists()) {
			InputStream is = null;
			try {
				is = new BufferedInputStream(new FileInputStream(path));
				if (maxWidth <= 0 || maxHeight <= 0) {
					results = BitmapFactory.decodeStream(is);
				} else {
					BitmapFactory.Options options = new BitmapFactory.Options();
					int sampleSize = 1;
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(is, null, options);
					is.close();
					is = null;

					while (true) {
						int sourceWidth = options.outWidth / sampleSize;
						int sourceHeight = options.outHeight / sampleSize;
						if (sourceWidth <= maxWidth && sourceHeight <= maxHeight) {
							break;
						}

						sampleSize++;
					}

					options.inJustDecodeBounds = false;
					options.inSampleSize = sampleSize;
					options.inPreferredConfig = bitmapConfig;

					is = new BufferedInputStream(new FileInputStream(path));
					results = BitmapFactory.decodeStream(is, null, options);
					is.close();
					is = null;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		return results;
	}

	/**
	 * Last percentage delivered to any callback. It is static, so every download shares it and it
	 * is not reset between them.
	 */
	private static int lastPercent = 0;

	private static void init() {
	}

	public static String getTemplateDir(TemplateItem ti) {
		if (ti == null) {
			return null;
		}

		return getTemplateDirPath(ti.getTemplateId());
	}

	/**
	 * Returns 0 when the directory's config parses at a version no lower than the item's, and
	 * installs it with status 1. Returns 2 when the parsed version is lower and 1 when the config
	 * cannot be parsed; both set status 0 and delete the directory. A null item or a missing path
	 * also returns 1, but leaves status and disk untouched.
	 */
	private static int loadTemplateConfig(TemplateItem ti, final File path) {
		if (ti == null || path == null || !path.exists() || !path.isDirectory()) {
			return 1;
		}

		TemplateModel tm = parseTemplateModel(path, ti.getTemplateId());

		if (tm != null) {
			if (tm.getVersion() < ti.version) {
				ti.status = 0;
				FileUtil.deleteFile(path);
				return 2;
			}

			ti.setModel(tm);
			ti.status = 1;
		} else {
			ti.status = 0;
			FileUtil.deleteFile(path);
			return 1;
		}

		return 0;
	}

	/**
	 * Reads the config file inside path and parses it with groupId. A missing file or any read or
	 * parse failure yields null.
	 */
	private static TemplateModel parseTemplateModel(final File path, final String groupId) {
		if (path == null) {
			return null;
		}

		File config = new File(path, CONFIG_FILE_NAME);
		if (!config.exists()) {
			return null;
		}

		try {
			AppConstants.logError(TAG, "parse:" + path.getAbsolutePath());
			String data = FileUtil.readText(config);
			return TemplateModel.parse(data, groupId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return null;
	}

	static boolean isCancelled(TemplateManager manager) {
		return manager.cancelled;
	}

	/**
	 * Volatile because startDownload reads it on the caller's thread while the worker clears it.
	 */
	private static volatile boolean downloading = false;

	/**
	 * Bundled items start with status 1 because their resources are read from assets. Lomo and
	 * haibao items copy the model version; pintu items keep the constructor's value.
	 */
	private static TemplateItem createLomoTemplate(TemplateModel model, int setId) {
		TemplateItem ti = new TemplateItem("pailide", "ID_LOMO", "默认", 1, model, setId, 0, "default");
		ti.thumbnail = model.getThumbnail();
		ti.status = 1;
		ti.version = model.getVersion();
		return ti;
	}

	private static TemplateItem createPintuTemplate(TemplateModel model, int setId) {
		TemplateItem ti = new TemplateItem("pintu", "-1", "多格", 0, model, setId, 0, "duoge");
		ti.thumbnail = model.getThumbnail();
		ti.status = 1;
		return ti;
	}

	private static TemplateItem createHaibaoTemplate(TemplateModel model, int setId) {
		TemplateItem ti = new TemplateItem("pintu", "-2", "海报", 1, model, setId, 0, "haibao");
		ti.thumbnail = model.getThumbnail();
		ti.status = 1;
		ti.version = model.getVersion();
		return ti;
	}

	/**
	 * Parses a server reply. A missing or non-integer result field throws JSONException; a nonzero
	 * result is logged and gives null, and so does a missing list. Entries without a template
	 * number are skipped. The rest become items with status 0 that carry the zip url, MD5,
	 * thumbnail, play url, product id and page count a later download needs.
	 */
	public static ArrayList<TemplateItem> parseTemplateList(String id, String name, String desc, String response) throws JSONException {
		if (TextUtils.isEmpty(response)) {
			return null;
		}

		JSONObject result = new JSONObject(response);
		int resultcode = result.getInt("result");

		if (resultcode != 0) {
			String msg = result.optString("resultdesc");
			AppConstants.logWarning(TAG, "desc:" + msg);

			return null;
		}

		JSONArray list = result.optJSONArray("list");
		if (list == null) {
			return null;
		}

		ArrayList<TemplateItem> theme = new ArrayList<>();

		for (int i = 0, len = list.length(); i < len; i++) {
			JSONObject obj = list.optJSONObject(i);
			if (obj == null || TextUtils.isEmpty(obj.optString("templateno"))) {
				continue;
			}

			String no = obj.optString("templateno");
			String tn = obj.optString("tname");
			String st = obj.optString("subtitle");
			TemplateItem ti = new TemplateItem(id, name, desc, no, tn, st, 2);
			ti.status = 0;
			ti.zipUrl = obj.optString("zipurl");
			ti.zipMd5 = obj.optString("zipmd5");
			ti.thumbnail = obj.optString("thumbpic");
			ti.playUrl = obj.optString("playurl");
			ti.productId = obj.optLong("productid");
			ti.setPageCount(obj.optInt("pagecount"));

			theme.add(ti);
		}

		return theme;
	}

	// 线上模板MD5验证通过后，检查字体是否也下载完毕
	private void downloadTemplate(final String templateId, final DownloadCallback callback) {

		// The item is looked up when the worker runs, so it must already be in the catalog;
		// otherwise the run fails with a data error.
		TemplateItem ti = getInstance().findTemplate(templateId);
		try {
			downloading = true;
			totalSize = 0;
			downloadedSize = 0;

			if (ti == null) {
				AppConstants.logVerbose(TAG, "template:" + templateId + " metadata not found");
				postFailed(callback, templateId, "数据错误");
				return;
			}

			String resPath = getTemplateDir(ti);
			if (TextUtils.isEmpty(resPath)) {
				AppConstants.logVerbose(TAG, "保存路径异常:" + templateId);
				postFailed(callback, templateId, "无法保存模板文件");
				return;
			}

			File targetPath = new File(resPath);
			if (targetPath.exists()) {
				AppConstants.logVerbose(TAG, "模板资源文件夹存在:" + templateId);
			}

			if (TextUtils.isEmpty(ti.zipUrl) ||
					TextUtils.isEmpty(ti.zipMd5)) {
				postFailed(callback, templateId, "数据异常");
				return;
			}

			final String temp = getTempFilePath(ti.getTemplateId());

			if (temp == null) {
				postFailed(callback, templateId, "无法保存文件");
				return;
			}

			InputStream inputStream;
			OutputStream outputStream;
			HttpURLConnection urlConnection;

			// Status 2 marks the item as in progress while the worker runs; the success paths set
			// 1 and most failure paths set 0.
			synchronized (LOCK_TEMPLATES) {
				ti.status = 2;
			}

			postPrepared(callback, templateId);

			// Clears both cancel flags for this run and seeds the total with the zip size already
			// known from the item.
			ti.cancelled = cancelled = false;
			totalSize = ti.zipSize;

			List<FontManager.FontAsset> fs = FontManager.getInstance().getFontAssets(ti.getFontKey());

			File tempfile = new File(temp);
			AppConstants.logError(TAG, "tempfile=" + tempfile.getAbsolutePath());

			// First tries a zip left in the cache by an earlier run. If it exists, matches the MD5
			// and unpacks to a valid config, no network transfer happens. An error here only means
			// the zip has to be fetched.
			String err = unzipTemplate(tempfile, ti, targetPath);

			if (err == null && loadTemplateConfig(ti, targetPath) != 0) {
				ti.status = 2;
				err = "解析模板出错!";
			}

			// With a good cached package and no fonts, the job ends here and the cached zip is
			// removed.
			if (err == null && (fs == null || fs.isEmpty())) {
				ti.status = 1;
				tempfile.delete();
				postUnzipped(callback, templateId);
				postFinished(callback, templateId);
				return;
			}

			// Font sizes join the total before the first progress post, so the bar covers the zip
			// and the fonts together.
			if (fs != null && !fs.isEmpty()) {
				for (FontManager.FontAsset font : fs) {
					totalSize += font.zipfilesize;
				}
			}

			postProgress(callback, templateId, 0L, totalSize);

			// Fresh download path, taken when the cached attempt failed for any reason. The old
			// temp file is removed and its folder is created.
			if (err != null) {

				if (tempfile.exists()) {
					tempfile.delete();
				}

				File parent = tempfile.getParentFile();
				if (parent != null && !parent.isDirectory()) {
					parent.mkdirs();
				}

				outputStream = null;
				inputStream = null;
				urlConnection = null;
				try {
					outputStream = new BufferedOutputStream(new FileOutputStream(tempfile));
					urlConnection = (HttpURLConnection) new URL(ti.zipUrl).openConnection();
					urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
					urlConnection.setReadTimeout(READ_TIMEOUT_MS);
					urlConnection.connect();

					// When the item has no size, the HTTP content length is used instead and added
					// to the total; an unknown length comes back as -1.
					if (ti.zipSize <= 0) {
						ti.zipSize = urlConnection.getContentLength();
						totalSize += ti.zipSize;
					}

					inputStream = new BufferedInputStream(urlConnection.getInputStream());
					byte[] bs = new byte[4096];
					int read;
					// Each read of up to 4096 bytes updates the counter and posts progress.
					// Cancellation is polled after every chunk, and a cancel stops the loop with a
					// partial file.
					while ((read = inputStream.read(bs)) > 0) {
						downloadedSize += read;
						postProgress(callback, templateId, downloadedSize, totalSize);
						outputStream.write(bs, 0, read);

						if (cancelled || ti.cancelled) {
							break;
						}
					}

					outputStream.flush();
					outputStream.close();
					inputStream.close();
				} finally {
					FileUtil.closeQuietly(outputStream);
					FileUtil.closeQuietly(inputStream);
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}

				// A cancelled run deletes the partial file and reports failure with status 0.
				if (cancelled || ti.cancelled) {
					ti.status = 0;
					postFailed(callback, templateId, "下载已取消!");
					tempfile.delete();
					return;
				}

				err = unzipTemplate(tempfile, ti, targetPath);
				if (err != null) {
					ti.status = 0;

					postFailed(callback, templateId, err);
					return;
				}

				// Return code 2 adds a note to the message that the package version is too low.
				// The temp zip is deleted whatever the outcome.
				int rt = loadTemplateConfig(ti, targetPath);
				tempfile.delete();
				if (rt != 0) {
					err = "解析模板出错!" + (2 == rt ? "资源包版本过低!" : "");
					ti.status = 0;

					postFailed(callback, templateId, err);
					return;
				}

				postUnzipped(callback, templateId);
			}

			// Fonts download one after another on this thread. The listener adds their bytes to
			// the shared counter and honours both cancel flags. The first failure sets status 0,
			// reports that font and stops, so later fonts are not fetched.
			if (fs != null && !fs.isEmpty()) {
				for (FontManager.FontAsset font : fs) {
					boolean suc = FontManager.getInstance().downloadFont(font, new FontProgressListener(this, callback, templateId, ti));

					if (suc) {
						postFontDone(callback, templateId, font.id);
					} else {
						ti.status = 0;
						postFontFailed(callback, templateId, font.id, "下载字体失败!");
						return;
					}
				}
			}

			ti.status = 1;
			postFinished(callback, templateId);

		} catch (Exception ex) {
			ex.printStackTrace();
			// Any other exception, including network errors from the transfer, sets status 0 and
			// reports a generic failure.
			if (ti != null) {
				ti.status = 0;
			}
			postFailed(callback, templateId, "下载出错!");
		} finally {
			// Cleared on every path that ends the run, so startDownload accepts the next request.
			downloading = false;
			downloadThread = null;
		}
	}

	/**
	 * Temp zips live in the external cache under Templates/<id>.tmp; without an external cache the
	 * download fails early.
	 */
	private String getTempFilePath(String templateId) {
		File cache = context.getExternalCacheDir();
		if (cache == null) {
			return null;
		}
		return cache.getAbsolutePath() + File.separator + "Templates" + File.separator + templateId + TMP_SUFFIX;
	}

	/**
	 * These static accessors let FontProgressListener, in the same package, read and update the
	 * private counters.
	 */
	static long getDownloaded(TemplateManager manager) {
		return manager.downloadedSize;
	}

	static long getTotal(TemplateManager manager) {
		return manager.totalSize;
	}

	static void setDownloaded(TemplateManager manager, long downloaedSize) {
		manager.downloadedSize = downloaedSize;
	}

	static void dispatchProgress(TemplateManager manager, DownloadCallback callback, String id, long downloaded, long total) {
		manager.postProgress(callback, id, downloaded, total);
	}

	/**
	 * Computes the percentage on the calling thread and delivers it on the main thread; nothing is
	 * posted when there is no callback.
	 */
	private void postProgress(final DownloadCallback callback, final String id, final long downloaded, final long total) {
		if (callback == null) {
			return;
		}

		int percent = calcPercent(downloaded, total);
		handler.post(() -> invokeOnProgressText(percent, downloaded, total, callback, id));
	}

	// 模板资源文件路径
	public static String getTemplateResourcePath(String groupId, String key) {
		File resPath = getTemplateRootDir();

		if (resPath == null) {
			return null;
		}

		return resPath.getAbsoluteFile() + File.separator + groupId + File.separator + key;
	}

	private static void checkStorageState() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			externalWritable = externalReadable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			externalWritable = false;
			externalReadable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			externalWritable = externalReadable = false;
		}
	}

	private void postProgressState(final DownloadCallback callback, final String id, final int percent, String msg) {
		if (callback == null) {
			return;
		}

		handler.post(() -> invokeOnProgress(percent, callback, id, msg));
	}

	private void postFontStatus(final DownloadCallback callback, final String id, final String fontMsg) {
		if (callback == null) {
			return;
		}

		handler.post(() -> invokeOnFontStatus(callback, id, fontMsg));
	}

	private static void invokeOnFontStatus(DownloadCallback callback, String id, String fontMsg) {
		callback.onFontStatus(id, fontMsg);
	}

	private void postFontDone(final DownloadCallback callback, final String id, final String subId) {
		if (callback == null) {
			return;
		}

		handler.post(() -> invokeOnFontDone(callback, id, subId));
	}

	private static void invokeOnFontDone(DownloadCallback callback, String id, String subId) {
		callback.onFontDone(id, subId);
	}

	private void postFontFailed(final DownloadCallback callback, final String id, final String subId, final String err) {
		if (callback == null) {
			return;
		}

		handler.post(() -> invokeOnFontFailed(callback, id, subId, err));
	}

	private static void invokeOnFontFailed(DownloadCallback callback, String id, String subId, String err) {
		callback.onFontFailed(id, subId, err);
	}

	/**
	 * Returns 0 for an unknown or zero total, and otherwise the floored ratio. Example: 524288 of
	 * 2097152 bytes gives 25.
	 */
	private int calcPercent(long downloaded, long total) {
		if (total <= 0) {
			return 0;
		}
		return (int) Math.floor((float) (downloaded * 100L) / total);
	}

	/**
	 * Posts to the main thread only when at least one listener is registered.
	 */
	private void notifyListenersIfAny() {
		if (listeners.isEmpty()) {
			return;
		}

		handler.post(() -> notifyListeners());
	}

	private void notifyListeners() {
		for (ChangeListener listener : listeners) {
			listener.onChanged();
		}
	}

	/**
	 * The TemplateDownload event is posted even without a callback, so other parts of the app
	 * still learn the template finished.
	 */
	private void postFinished(final DownloadCallback callback, final String id) {
		EventMessage.postEvent(new EventMessage("TemplateDownload", id));
		if (callback == null) {
			return;
		}

		handler.post(() -> invokeOnFinished(callback, id));
	}

	private static void invokeOnFinished(DownloadCallback callback, String id) {
		callback.onFinished(id);
	}

	private void postPrepared(final DownloadCallback callback, final String id) {
		if (callback == null) {
			return;
		}

		handler.post(() -> invokeOnPrepared(callback, id));
	}

	private static void invokeOnPrepared(DownloadCallback callback, String id) {
		callback.onPrepared(id);
	}

	private void postUnzipped(final DownloadCallback callback, final String id) {
		if (callback == null) {
			return;
		}

		handler.post(() -> invokeOnUnzipped(callback, id));
	}

	private static void invokeOnUnzipped(DownloadCallback callback, String id) {
		callback.onUnzipped(id);
	}

	private void postFailed(final DownloadCallback callback, final String id, final String err) {
		if (callback == null) {
			return;
		}

		handler.post(() -> invokeOnFailed(callback, id, err));
	}

	private static void invokeOnFailed(DownloadCallback callback, String id, String err) {
		callback.onFailed(id, err);
	}

	/**
	 * Both progress invokers drop an update whose percentage equals the last one delivered, so
	 * several chunks within the same percent cause a single callback.
	 */
	private static void invokeOnProgress(int progress, DownloadCallback callback, String id, String msg) {
		if (lastPercent != progress) {
			lastPercent = progress;
			callback.onProgress(id, progress, msg);
		}
	}

	private static void invokeOnProgressText(int progress, long downloaded, long total, DownloadCallback callback, String id) {
		if (lastPercent != progress) {
			lastPercent = progress;
			String msg;
			// At 100 percent or more, the message switches to the unpacking text. Below that it
			// shows megabytes: for example, 1572864 of 3145728 bytes reads 1.50MB / 3.00MB.
			if (progress >= 100) {
				msg = "解压中...";
			} else {
				msg = PERCENT_FORMAT.format(downloaded / 1024f / 1024f) + "MB" + " / " + PERCENT_FORMAT.format(total / 1024f / 1024f) + "MB";
			}
			callback.onProgress(id, progress, msg);
		}
	}

	/**
	 * Returns null on success, or a message for the caller. The archive must exist and its MD5
	 * must match the item's, compared without regard to case. It is extracted into a scratch
	 * directory named after the temp file, beside the target. Only after extraction succeeds is
	 * the old template directory deleted and the scratch directory renamed into place, so a failed
	 * extraction leaves the installed copy intact.
	 */
	private String unzipTemplate(File temp, TemplateItem ti, final File targetPath) {
		if (temp == null || ti == null || targetPath == null) {
			return "数据错误";
		}

		if (temp.exists()) {
			String md5 = HashUtil.getFileMd5(temp);
			AppConstants.logError(TAG, "zip md5=" + ti.zipMd5 + ", file=" + md5);
			if (md5 == null || !md5.equalsIgnoreCase(ti.zipMd5)) {
				return "压缩包校验失败";
			}
		} else {
			return "下载保存文件失败!";
		}

		File unzipTemp = new File(targetPath.getParent() + File.separator + temp.getName() + UNZIP_SUFFIX);

		try {
			if (unzipTemp.exists()) {
				FileUtil.deleteFile(unzipTemp);
			}

			FileUtil.unzipFile(temp, unzipTemp.getAbsolutePath());

		} catch (Exception ex) {
			ex.printStackTrace();
			FileUtil.deleteFile(unzipTemp);
			return "解压文件失败!";
		}

		AppConstants.logError(TAG, "f=" + unzipTemp + ",\n target=" + targetPath.getAbsolutePath());
		if (targetPath.exists()) {
			FileUtil.deleteFile(targetPath);
		}

		if (unzipTemp.renameTo(targetPath)) {
			return null;
		}

		return "拷贝文件失败!";
	}

	/**
	 * Shows a progress dialog that cannot be dismissed by touching outside. Both its cancel button
	 * and a cancel of the dialog set the cancel flag. Any thread waiting on LOCK_WAIT is then
	 * woken.
	 */
	private void showDownloadDialog(Activity activity, DialogInterface.OnCancelListener l) {
		progressDialog = new ProgressDialog2(activity, 100, "正在下载模板", "下载中", "取消", () -> cancelDownload());
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(dialog -> onDialogCancel(dialog));
		progressDialog.show();
		synchronized (LOCK_WAIT) {
			LOCK_WAIT.notifyAll();
		}
	}

	/**
	 * Dismisses the dialog, raises the flag polled by the download loop and waits up to one second
	 * for the worker before dropping the dialog reference.
	 */
	private void onDialogCancel(DialogInterface dialog) {
		dialog.dismiss();
		cancelled = true;
		Thread t = downloadThread;
		if (t != null) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		progressDialog = null;
	}

	/**
	 * Same as the dialog-cancel path but without dismissing; the dialog's cancel button calls it.
	 */
	private void cancelDownload() {
		cancelled = true;
		Thread t = downloadThread;
		if (t != null) {
			try {
				t.join(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		progressDialog = null;
	}

	/**
	 * Set by checkStorageState; loadLocalTemplates reads the readable flag.
	 */
	private static boolean externalReadable;
	private static boolean externalWritable;
	private static volatile File rootDirCache = null;

	/**
	 * Resolves the Templates folder under the files-or-cache directory for the singleton's
	 * context, creating it if needed. The first non-null result is cached for the rest of the
	 * process; a null directory is not cached, so later calls retry.
	 */
	public static File getTemplateRootDir() {
		if (rootDirCache != null) {
			return rootDirCache;
		}

		File ffDir = BApp.getFilesDirOrCache(getInstance().context);
		if (ffDir == null) {
			return null;
		}

		File root = new File(ffDir, "Templates");
		if (!root.exists()) {
			root.mkdirs();
		}

		rootDirCache = root;
		return root;
	}

	/**
	 * Builds a path under the application instance's files-or-cache directory without creating it.
	 */
	public static File getLegacyDir() {
		File cacheRoot = BApp.getFilesDirOrCache(BApp.getInstance());
		if (cacheRoot == null) {
			return null;
		}
		return new File(cacheRoot, "KDCY" + File.separator + "Templates");
	}

	// 模板资源包文件夹路径
	public static String getTemplateDirPath(String groupId) {
		if (TextUtils.isEmpty(groupId)) {
			return null;
		}

		File resPath = getTemplateRootDir();
		if (resPath == null) {
			return null;
		}

		return resPath.getAbsolutePath() + File.separator + groupId;
	}

	/**
	 * Creates the singleton lazily under the class lock and fills the catalog from bundled sources
	 * on the first call. No context is set here, so setContext has to be called before assets or
	 * the external cache are read.
	 */
	public static synchronized TemplateManager getInstance() {
		if (null != instance) {
			return instance;
		}
		instance = new TemplateManager();
		reloadTemplates();
		init();
		return instance;
	}

	private static boolean logEnabled = DEBUG_LOG;

	private static TemplateManager instance;

	private TemplateManager() {
	}

	/**
	 * Linear search under LOCK_TEMPLATES for the first item with an equal template id; a null or
	 * empty id returns null.
	 */
	public TemplateItem findTemplate(String id) {
		if (TextUtils.isEmpty(id)) {
			return null;
		}

		synchronized (LOCK_TEMPLATES) {
			for (TemplateItem ti : ALL_TEMPLATES) {
				if (id.equals(ti.getTemplateId())) {
					return ti;
				}
			}
		}
		return null;
	}

	/**
	 * A null item counts as complete, and an item whose status is not 1 is never complete. Items
	 * other than type 2 need no files on storage. For type 2, every file and thumbnail referenced
	 * by material, image and image-text elements must exist under root/<id>; the first missing one
	 * returns false.
	 */
	public boolean isTemplateComplete(TemplateItem ti) {
		if (ti == null) {
			return true;
		}

		if (1 != ti.status) {
			return false;
		}

		int type = ti.type;
		if (2 != type) {
			return true;
		}

		File root = TemplateManager.getTemplateRootDir();
		if (root == null) {
			return false;
		}

		final List<TemplateModel.Page> allPages = ti.getPages();

		for (TemplateModel.Page page : allPages) {
			for (TemplateModel.Page.Element element : page.getElements()) {
				String fn = null;
				String thumb = null;
				if (element instanceof TemplateModel.Page.MaterialElement) {
					TemplateModel.Page.MaterialElement me = (TemplateModel.Page.MaterialElement) element;
					fn = me.getFilePath();
					thumb = me.getThumbPath();
				} else if (element instanceof TemplateModel.Page.ImageElement) {
					TemplateModel.Page.ImageElement ie = (TemplateModel.Page.ImageElement) element;
					fn = ie.fileName;
					thumb = ie.getThumbPath();
				} else if (element instanceof TemplateModel.Page.ImageTextElement) {
					TemplateModel.Page.ImageTextElement ie = (TemplateModel.Page.ImageTextElement) element;
					fn = ie.fileName;
				} else {
					continue;
				}

				if (!TextUtils.isEmpty(fn)) {
					File pf = new File(root, ti.getTemplateId() + File.separator + fn);
					if (!pf.exists()) {
						return false;
					}
				}

				if (!TextUtils.isEmpty(thumb)) {
					File pf = new File(root, ti.getTemplateId() + File.separator + thumb);
					if (!pf.exists()) {
						return false;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Deletes the directory first, then sets a catalogued item's status to 0 and posts
	 * LocalTemplateUpdated. An id not in the catalog only loses its files.
	 */
	public void deleteLocalTemplate(String groupId) {
		if (TextUtils.isEmpty(groupId)) {
			return;
		}
		File root = getTemplateRootDir();
		if (root == null) {
			return;
		}

		FileUtil.deleteFile(new File(root, groupId));

		TemplateItem ti = findTemplate(groupId);
		if (ti == null) {
			return;
		}

		ti.status = 0;

		EventMessage.postEvent(new EventMessage("LocalTemplateUpdated", groupId));
	}

	/**
	 * Deletes every entry under the root and rebuilds the catalog from bundled sources, which
	 * drops merged and scanned items. An empty root skips the rebuild.
	 */
	public void clearLocalTemplates() {
		File root = getTemplateRootDir();
		if (root == null) {
			return;
		}

		File[] files = root.listFiles();
		if (files == null || files.length == 0) {
			return;
		}

		for (File sub : files) {
			FileUtil.deleteFile(sub);
		}

		reloadTemplates();
	}

	/**
	 * Null and duplicate listeners are ignored.
	 */
	public void addListener(ChangeListener l) {
		if (l == null) {
			return;
		}

		synchronized (LOCK_LISTENERS) {
			if (!listeners.contains(l)) {
				listeners.add(l);
			}
		}
	}

	public void removeListener(ChangeListener l) {
		if (l == null) {
			return;
		}

		synchronized (LOCK_LISTENERS) {
			listeners.remove(l);
		}
	}

	/**
	 * Reloads a template's unpacked config, updating its model and status or deleting an outdated
	 * or broken directory.
	 */
	public static void refreshTemplate(final TemplateItem ti) {
		if (ti == null) {
			return;
		}
		final String pn = getTemplateDir(ti);
		if (!TextUtils.isEmpty(pn)) {
			final File path = new File(pn);
			loadTemplateConfig(ti, path);
		}
	}

	/**
	 * Returns 2 when there is no template root, 1 when free space is below needMB, and 0
	 * otherwise. Megabytes are floored, so 99.9 MB free with needMB 100 returns 1.
	 */
	public static int hasEnoughSpace(int needMB) {
		File cache = getTemplateRootDir();
		if (cache == null) {
			return 2;
		}

		long availability = AppUtils.getAvailableBytes(cache.getAbsolutePath());

		return availability / 1024 / 1024 < needMB ? 1 : 0;
	}
}
