/*
 * Scans the MediaStore image tables page by page, groups the rows into picture folders and keeps
 * the result in static state that listeners read on the main thread. A load runs on a new worker
 * thread. queryAllPhotos calls queryImages for the external table, and for the internal table when
 * that yields no images. Inside queryImages, parsePhotoCursor turns each cursor page into folders,
 * which are then merged, checked against the previous scan, ordered and stored in cachedFolders.
 * Listener callbacks are posted to the main-thread handler, except onLoading, which requestPhotos
 * calls directly. A content observer and a media broadcast receiver mark a reload as pending and
 * schedule a debounced reload, whose result reaches listeners through onFoldersChanged.
 * attachContext or initialize must supply a context first, because the queries and registrations
 * return early without one.
 */
package com.pririto.custom.picker;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.util.DateTimeTemplate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import permissions.dispatcher.PermissionUtils;

/**
 * 扫描sdcard相册,支持子目录
 *
 */
public class PhotoLibrary {
	protected static final String TAG = "t";
	/**
	 * The MIME strings below are the only types parsePhotoCursor accepts, and they are compared
	 * with the type the database stores or the one the decoder reports.
	 */
	public static final String MIME_BMP = "image/bmp";
	public static final String MIME_X_MS_BMP = "image/x-ms-bmp";
	public static final String MIME_JPEG = "image/jpeg";
	public static final String MIME_JPG = "image/jpg";
	public static final String MIME_PNG = "image/png";
	public static final String MIME_GIF = "image/gif";
	public static final String MIME_HEIC = "image/heic";
	public static final String MIME_HEIF = "image/heif";
	public static final String MIME_WEBP = "image/webp";
	public static final String MIME_AVIF = "image/avif";
	/**
	 * Application context set by initialize or attachContext. queryImages, countImages and the
	 * observer registration do nothing while it is null.
	 */
	private static Context appContext;
	/**
	 * Guards loading, hasCachedData, the reloadPending decisions and cachedFolders. Each notify
	 * method takes this lock before the listeners lock, so code that nests the two must keep that
	 * order.
	 */
	private static final Object stateLock = new Object();
// 全局缓存文件夹列表
	private static final ArrayList<PictureFolder> cachedFolders = new ArrayList<PictureFolder>();
    /**
     * These rejection counters are reset at the start of every queryImages call and raised while
     * rows are parsed; queryAllPhotos only reads them for its log lines.
     */
    private static int invalidTypeCount;
    private static int invalidSizeCount;
    private static int invalidDbWidthCount;
    private static int invalidDbHeightCount;
    private static int notExistCount;
    private static int invalidPathCount;
    private static int invalidLengthCount;
	/**
	 * One observer instance, so unregisterObserver removes exactly the object that
	 * registerObserver added.
	 */
	private static final MediaChangeObserver contentObserver = new MediaChangeObserver();
// 内部监听器列表
	private static final ArrayList<PhotoListener> listeners = new ArrayList<PhotoListener>();
	/**
	 * Images of the previous scan, sorted by path in descending order. queryImages compares a new
	 * scan against it to decide whether the folders must be rebuilt.
	 */
	private static final ArrayList<ImageItem2> lastImages = new ArrayList<ImageItem2>();
	/**
	 * Guards lastImages and the merging of page results inside queryImages.
	 */
	private static final Object folderMergeLock = new Object();
	/**
	 * Every posted listener callback and the debounced reloadRunnable run on this main-looper
	 * handler.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	public static boolean debugLog = false;
	/**
	 * Produces the display date string stored on each image item by formatDate.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault());
	/**
	 * Set once the media receiver is registered. It makes initialize a no-op on later calls until
	 * release clears it.
	 */
	private static volatile boolean receiverRegistered = false;

	/**
	 * Callbacks of a load: onLoading when a request arrives during a scan, onLoaded with cached
	 * folders, onRequest when requestPhotos declines to load, onUpdated or onEmpty after a normal
	 * scan, and onFoldersChanged after a pending reload.
	 */
	public static interface PhotoListener {
		public void onRequest();
		public void onLoading();
		public void onLoaded(ArrayList<PictureFolder> folders);
		public void onStart();
		public void onEmpty();
		public void onUpdated();
        public void onFoldersChanged(ArrayList<PictureFolder> folders);
	}

    /**
     * Raised only when a scan leaves cachedFolders non-empty, and cleared when a scan or its
     * thread start throws. requestPhotos serves the cache while it is true.
     */
    private static volatile boolean hasCachedData = false;
    // 是否正在加载
    private static volatile boolean loading = false;
    // 是否重新载入数据，在第一次加载完毕后为有意义
    private static volatile boolean reloadPending = false;
    private static boolean scanRequested = false;
    private static int parseErrorCount = 0;
    private static String lastErrorMessage = null;
    /**
     * firstPage and queryEmpty record whether the first page of the current queryImages call came
     * back null or empty. queryAllPhotos reads queryEmpty to report that the external table has
     * rows but returned none.
     */
    private static boolean firstPage = true;
    private static boolean queryEmpty = false;
    private static boolean allEmptyLogged = false;
    private static boolean queryFailed = false;
    private static boolean pendingScan = false;
    /**
     * folderEmpty is set when a page had rows but none survived parsing. cursorOk is set once any
     * row was read. The parsed counts and bad-image counts feed only the diagnostic logs.
     */
    private static boolean folderEmpty = false;
    private static boolean cursorOk = false;
    private static int parsedSubCursorCount = 0;
    private static int parsedCursorCount = 0;
    private static int badImageCount = 0;
    private static int dbBadImageCount = 0;

	/**
	 * Synchronized on the class, so concurrent first calls register the receiver once. A null
	 * context is accepted when attachContext already supplied one. After registration, a first
	 * load starts unless data is cached or a scan is running and no reload is pending.
	 */
	public static synchronized void initialize(Context context) {
        if (receiverRegistered) {
            return;
        }
		if (context == null && appContext==null) {
			AppLogger.logError(TAG, "Context can not be null");
			return;
		}
        if (context != null) {
			appContext = context.getApplicationContext();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_SHARED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: data URI. An IntentFilter with actions but no data scheme
        // does not match intents that have data, so without this line none of these actions would
        // arrive.
        filter.addDataScheme("file");
        appContext.registerReceiver(mediaReceiver, filter);
        receiverRegistered = true;
        // loading is raised under the lock before the thread starts, so a requestPhotos call in
        // between sees a scan in progress and does not start a second one.
        synchronized (stateLock) {
            if (hasCachedData || loading) {
                if (!reloadPending) {
                    return;
                }
            }
            loading = true;
        }
        startLoading();
	}

    /**
     * Returns true for null, for an empty list and for lists whose folders are all null or have no
     * images. A single folder with one image makes it false.
     */
    private static boolean areAllFoldersEmpty(ArrayList<PictureFolder> folders) {
        if (folders == null || folders.isEmpty()) {
            return true;
        }
        for (PictureFolder folder : folders) {
            if (folder != null && folder.images != null && !folder.images.isEmpty()) {
                return false;
            }
        }
        return true;
    }
	
    /**
     * Two items match when they have the same path and the same width and height, so a rotated
     * image with swapped dimensions counts as changed. Null items never match, and two items with
     * null paths always do.
     */
    private static boolean isSameImage(ImageItem2 o1, ImageItem2 o2) {
        if (o1 == null || o2 == null) {
            return false;
        }
        String path = o1.getPath();
        if (path == null) {
            return (o2.getPath() == null);
        }
        return path.equals(o2.getPath()) && (o1.getWidth() == o2.getWidth()) && (o1.getHeight() == o2.getHeight());
    }
	
    private static boolean isValidJpeg(String type, long len, String path) {
		return !TextUtils.isEmpty(type) && !TextUtils.isEmpty(path) &&
	    		len > 0 && (MIME_JPEG.equals(type) || MIME_JPG.equals(type));
	}
	
    private static void applyDecodedInfo(ImageItem2 item, ImageDecoder imageDecoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source) {
        item.setInfoLoaded(true);
        item.setGif(info.isAnimated());
        if (!info.getMimeType().equals(item.getMimeType())) {
	        	if (!MIME_HEIC.equals(item.getMimeType()) || !MIME_HEIF.equals(info.getMimeType())) {
	        	    AppLogger.logError(TAG, "ImageInfo mime no equal! o mime=" + item.getMimeType() + ", real mime=" + info.getMimeType());
	        	}
	        	item.setMimeType(info.getMimeType());
        }
        imageDecoder.setTargetSize(1, 1);
    }
	
	private static void notifyLoaded(PhotoListener listener, ArrayList folders) {
		listener.onLoaded(folders);
	}

	private static void notifyFolders(PhotoListener listener, ArrayList folders) {
		listener.onFoldersChanged(folders);
	}

	/**
	 * Runs on the worker thread started by startQueryThread. It queries the external table and
	 * falls back to the internal table only when the external result has no images. It then
	 * replaces the cache and tells listeners, and any exception ends the load with onEmpty.
	 */
	private static void queryAllPhotos() {
		long ts=System.currentTimeMillis();
		AppLogger.logDebug(TAG,"begin queryAllPhotos");
        try {
            ArrayList<PictureFolder> result = null;
            // Holding queryLock for the whole scan keeps two worker threads from interleaving the
            // resets of the static counters, lastImages and mediaCounts.
            synchronized (queryLock) {
                final boolean permissionGranted = PermissionUtils.hasSelfPermissions(appContext, Manifest.permission.READ_EXTERNAL_STORAGE);
                result = queryImages(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true);
                // mediaCounts is the shared instance that queryImages updates with the row total
                // of each table it scans.
                ImageCount mediaCount = mediaCounts;
                AppLogger.logInfo(TAG, "QueryCount:" + "EXTERNAL count=" + mediaCount.externalCount + ",INTERNAL count=" + mediaCount.internalCount + ", type invalid:" + invalidTypeCount + ", size invalid:" + invalidSizeCount + ", length invalid:" + invalidLengthCount + ", path invalid:" + invalidPathCount + ", not exist:" + notExistCount + ", db max width invalid:" + invalidDbWidthCount + ", db max height invalid:" + invalidDbHeightCount + ", is_folder_empty:" + folderEmpty + ", is_cursor_ok:" + cursorOk + ", parse_sub_cursor_count:" + parsedSubCursorCount + ", parse_cursor_count:" + parsedCursorCount + ", bad_image_count:" + badImageCount + ", db_bad_image_count:" + dbBadImageCount + ", permission:" + permissionGranted);
                if (areAllFoldersEmpty(result)) {
                    // queryImages resets every counter, so the external values are copied here
                    // before the internal query overwrites them.
                    final int type = invalidTypeCount;
                    final int dbW = invalidDbWidthCount;
                    final int dbH = invalidDbHeightCount;
                    final int len = invalidLengthCount;
                    final int size = invalidSizeCount;
                    final int path = invalidPathCount;
                    final int exist = notExistCount;
                    final boolean isFolderEmpty = folderEmpty;
                    final boolean isCursorOk = cursorOk;
                    final int subCount = parsedSubCursorCount;
                    final int paCount = parsedCursorCount;
                    final int badCount = badImageCount;
                    // True when a separate count query finds external rows but the paged query's
                    // first page came back empty or null. It is evaluated before the internal
                    // query, so queryEmpty still belongs to the external scan.
                    final boolean exFailed = (countExternalImages() > 0 && queryEmpty);
                    result = queryImages(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true);
                    final int typeIn = invalidTypeCount;
                    final int dbWIn = invalidDbWidthCount;
                    final int dbHIn = invalidDbHeightCount;
                    final int lenIn = invalidLengthCount;
                    final int sizeIn = invalidSizeCount;
                    final int pathIn = invalidPathCount;
                    final int existIn = notExistCount;
                    final boolean isFolderEmptyIn = folderEmpty;
                    final boolean isCursorOkIn = cursorOk;
                    final int subCountIn = parsedSubCursorCount;
                    final int paCountIn = parsedCursorCount;
                    final int badCountIn = badImageCount;
                    if (areAllFoldersEmpty(result)) {
                        // allEmptyLogged is static and never cleared, so at most one of these two
                        // diagnostics is written per process, and only when some table reported
                        // rows.
                        if (!allEmptyLogged && (mediaCount.externalCount + mediaCount.internalCount) != 0) {
                            allEmptyLogged = true;
                            AppLogger.logError(TAG, "all empty," + "EXTERNAL count=" + mediaCount.externalCount + ",INTERNAL count=" + mediaCount.internalCount + ", type invalid:" + type + ", size invalid:" + size + ", length invalid:" + len + ", path invalid:" + path + ", not exist:" + exist + ", db max width invalid:" + dbW + ", db max height invalid:" + dbH + ", is_folder_empty:" + isFolderEmpty + ", is_cursor_ok:" + isCursorOk + ", permission:" + permissionGranted + ", parse_sub_cursor_count:" + subCount + ", parse_cursor_count:" + paCount + ", bad_image_count:" + badCount + ", db_bad_image_count:" + dbBadImageCount + ", EXTERNAL failed:" + exFailed);
                        }
                    } else if (!allEmptyLogged && (mediaCount.externalCount + mediaCount.internalCount) != 0) {
                        allEmptyLogged = true;
                        // result.get(0) is the first folder of the internal result; for a freshly
                        // built list that is the all-images folder, so its size is the internal
                        // image count.
                        AppLogger.logDebug(TAG, "EXTERNAL_CONTENT_URI is empty, " + "INTERNAL_CONTENT_URI count is " + result.get(0).images.size() + "," + "EXTERNAL count=" + mediaCount.externalCount + ",INTERNAL count=" + mediaCount.internalCount + ", type invalid:" + type + ", size invalid:" + size + ", length invalid:" + len + ", path invalid:" + path + ", not exist:" + exist + ", db max width invalid:" + dbW + ", db max height invalid:" + dbH + ", is_folder_empty:" + isFolderEmpty + ", is_cursor_ok:" + isCursorOk + ", permission:" + permissionGranted + ", parse_sub_cursor_count:" + subCount + ", parse_cursor_count:" + paCount + ", bad_image_count:" + badCount + ", in type invalid:" + typeIn + ", in size invalid:" + sizeIn + ", in length invalid:" + lenIn + ", in path invalid:" + pathIn + ", in not exist:" + existIn + ", in db max width invalid:" + dbWIn + ", in db max height invalid:" + dbHIn + ", in is_folder_empty:" + isFolderEmptyIn + ", in is_cursor_ok:" + isCursorOkIn + ", in parse_sub_cursor_count:" + subCountIn + ", in parse_cursor_count:" + paCountIn + ", in_bad_image_count:" + badCountIn + ", EXTERNAL failed:" + exFailed);
                    }
                }
                // The cache is replaced under stateLock, so requestPhotos never copies a
                // half-filled list.
                final ArrayList<PictureFolder> finalResult = result;
                synchronized (stateLock) {
                    cachedFolders.clear();
                    if (finalResult != null) {
                        cachedFolders.addAll(finalResult);
                    }
                    loading = false;
                    // hasCachedData is only raised here, never lowered, so an empty result after
                    // an earlier successful scan leaves the flag as it was.
                    if (!cachedFolders.isEmpty()) {
                        hasCachedData = true;
                    }
                    // A pending reload delivers the folders to listeners. Otherwise they are
                    // told of the update and ask for the cached folders, or receive onEmpty.
                    if (reloadPending) {
                        reloadPending = false;
                        notifyFoldersChanged();
                    } else if (!cachedFolders.isEmpty()) {
                        notifyUpdated();
                    } else {
                        notifyEmpty();
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logErrorWithTrace(TAG, "Query Exception", e);
            synchronized (stateLock) {
                loading = false;
                hasCachedData = false;
            }
			notifyEmpty();
		}

        // The elapsed time of the whole scan is logged in milliseconds.
        long l=System.currentTimeMillis();
        AppLogger.logDebug(TAG,"end queryAllPhotos, 耗时=" + (l-ts));
        }

    /**
     * The prefix test is case-sensitive and the extension test is not: with prefix "lomo.",
     * "lomo.1.JPG" matches while "Lomo.1.jpg" and "lomo.1.png" do not.
     */
    private static boolean isJpgWithPrefix(String prefix, File dir, String name) {
        return name.startsWith(prefix) && name.toLowerCase().endsWith(".jpg");
    }

	/**
	 * Reached through reloadRunnable on the main thread. It starts a scan even when one is already
	 * running; the second scan then waits on queryLock. Without READ_EXTERNAL_STORAGE the reload
	 * is dropped and reloadPending stays set for the next load.
	 */
	private static void flushFolder() {
        synchronized (stateLock) {
            loading = true;
        }
        if (!PermissionUtils.hasSelfPermissions(appContext, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            loading = false;
            return;
        }
		AppLogger.logDebug(TAG, "FlushFolder");
        startQueryThread();
	}

	/**
	 * Each listener gets its own posted Runnable, so the callbacks run on the main thread after
	 * both locks are released. Holding the listeners lock keeps indices stable while other threads
	 * add or remove listeners.
	 */
	private static void notifyUpdated() {
        synchronized (stateLock) {
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    final PhotoListener listener = listeners.get(i);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onUpdated();
                        }
                    });
                }
            }
        }
	}

	private static void notifyEmpty() {
        synchronized (stateLock) {
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    final PhotoListener listener = listeners.get(i);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onEmpty();
                        }
                    });
                }
            }
        }
	}

    /**
     * One copy of the cache is taken at notify time and shared by all posted callbacks, so every
     * listener sees the same folder list.
     */
    private static void notifyFoldersChanged() {
        synchronized (stateLock) {
            synchronized (listeners) {
                final ArrayList<PictureFolder> folders = copyFolders();
                for (int i = 0; i < listeners.size(); i++) {
                    final PhotoListener listener = listeners.get(i);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyFolders(listener, folders);
                        }
                    });
                }
            }
        }
    }

	private static void notifyStart() {
        synchronized (stateLock) {
            synchronized (listeners) {
                for (int i = 0; i < listeners.size(); i++) {
                    final PhotoListener listener = listeners.get(i);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStart();
                        }
                    });
                }
            }
        }
	}

    private static boolean observerRegistered = false;
	    /**
	     * Watches the external image table with notifyForDescendants set to true, so changes to
	     * single image URIs below it also trigger a reload. A second call is ignored until
	     * unregisterObserver clears the flag.
	     */
	    public static void registerObserver() {
        if (observerRegistered) {
            return;
        }
        if (appContext == null) {
            return;
        }
        final ContentResolver contentResolver = appContext.getContentResolver();
        if (contentResolver == null) {
            return;
        }
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, contentObserver);
        observerRegistered = true;
		AppLogger.logDebug(TAG, "registerContentObserver");
	}

	/**
	 * Clears the flag even when the observer was never registered, so registerObserver can
	 * register again afterwards.
	 */
	public static void unregisterObserver() {
        if (appContext == null) {
            return;
        }
        final ContentResolver contentResolver = appContext.getContentResolver();
        if (contentResolver == null) {
            return;
        }
        contentResolver.unregisterContentObserver(contentObserver);
        observerRegistered = false;
		AppLogger.logDebug(TAG, "unregisterContentObserver");
	}
    /**
     * A single shared instance, so removeCallbacks in scheduleReload and cancelReload can find and
     * cancel an earlier post.
     */
    private static final Runnable reloadRunnable = () -> flushFolder();

	// 按子目录存
	private static ArrayList<PictureFolder> parsePhotoCursor(HashSet<Long> set,
			Uri contentUri,
			Cursor cursor,
			String strLomo,
			String strCollage) {
		// Turns one cursor page into folders and returns null for a null, closed or empty cursor.
		// Rows arrive sorted by bucket id, so a change of bucket id closes the previous run as one
		// folder. Rows whose path starts with the lomo or collage directory are gathered
		// separately and appended as two extra folders. set spans all pages of one scan and
		// detects repeated ids.
		if (cursor == null || cursor.isClosed() || cursor.getCount() <= 0) {
			return null;
		}

		// These column indexes depend on the projection built in queryImages, which includes every
		// column read here.
		final int idColumn = cursor.getColumnIndex(Media._ID);
        final int folderIdColumn = cursor.getColumnIndex(Media.BUCKET_ID);
        final int folderNameColumn = cursor.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
        final int pathColumn = cursor.getColumnIndex(Media.DATA);
        final int modifiedDateColumn = cursor.getColumnIndex(Media.DATE_MODIFIED);
        final int mimeTypeColumn = cursor.getColumnIndex(Media.MIME_TYPE);
        final int orientationColumn = cursor.getColumnIndex(Media.ORIENTATION);
        final int sortDateColumn = cursor.getColumnIndex(Media.DATE_TAKEN);
        final int sortDateColumn2 = cursor.getColumnIndex(Media.DATE_ADDED);
        final int widthColumn = cursor.getColumnIndex(Media.WIDTH);
        final int heightColumn = cursor.getColumnIndex(Media.HEIGHT);
        final ArrayList<PictureFolder> cacheFolders = new ArrayList<>();

		ArrayList<ImageItem2> cacheLomoFolderImgs = new ArrayList<ImageItem2>();
		ArrayList<ImageItem2> cacheCollageFolderImgs = new ArrayList<ImageItem2>();
		/**
		 * 查询按bucket_id排序, 所以依次遍历就是按文件夹区分的
		 */
		ArrayList<ImageItem2> imgList = new ArrayList<ImageItem2>();
		String folderId = null;
		String folderName = null;
        String folderType = "";
		// coverTime is the newest date among the accepted images of the current bucket run and is
		// reset when the bucket changes.
		long coverTime = 0;
        // inJustDecodeBounds makes decodeFile read only the image header and fill outWidth,
        // outHeight and outMimeType without allocating pixels. The one options object is reused
        // for every row.
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inJustDecodeBounds = true;
        decodeOptions.inSampleSize = 1;

		boolean isLomo = false;
		boolean isCollage = false;
		while (cursor.moveToNext()) {
            cursorOk = true;

			try {
				if ( cursor.isNull(pathColumn) ) {
                    invalidPathCount++;
					AppLogger.logError(TAG, "pathColumn is NULL!");
					continue;
				}
				String data = cursor.getString(pathColumn);
                String bucketId = cursor.getString(folderIdColumn);
                String bucketName = cursor.getString(folderNameColumn);
				String type = cursor.getString(mimeTypeColumn);
				long id = cursor.getLong(idColumn);
				// A repeated id stops parsing and adds Long.MAX_VALUE as a marker. queryImages
				// then discards this whole page and stops paging.
				if (set.contains(id)) {
					set.add(Long.MAX_VALUE);
					AppLogger.logError(TAG, "============已有同一图片数据!id=" + id + ", path=" + data);
					break;
				}
				// The id is recorded before any validation, so rows skipped below still count as
				// seen for later pages.
				set.add(id);
				
                if (TextUtils.isEmpty(data) || TextUtils.isEmpty(bucketId)) {
                    invalidPathCount++;
                    continue;
                }
                if (!new File(data).exists()) {
                    notExistCount++;
				    continue;
                }
                // A new bucket id flushes the previous run as a folder. The run's path is the
                // parent directory of its first image, and the lomo or collage class of the whole
                // run is taken from the path of the row that starts it.
                if (!bucketId.equals(folderId)) {
					if (imgList.size()>0) {
						String parent = new File(imgList.get(0).getPath()).getParent();
						// 将前一次的加入
                        cacheFolders.add(new PictureFolder(folderId, coverTime, parent, folderName, imgList));
						
						imgList = new ArrayList<ImageItem2>();
					}
					// The same bucket id can start a new run on the next page; queryImages merges
					// those folders by key.
					coverTime=0;

						folderId = bucketId;
						folderName = bucketName;
						if (strLomo == null) {
							isLomo = false;
						} else {
								isLomo = data.startsWith(strLomo);
						}
						if (strCollage == null) {
							isCollage = false;
						} else {
								isCollage = data.startsWith(strCollage);
						}

						if (isLomo) {
                            folderType = "image.folder.lomo";
						}else {
							if (isCollage) {
                                folderType = "image.folder.collage";
							} else {
                                folderType = "";
							}
					}
                }

				int width;
                // A null width or height becomes 0, which forces the header decode below.
                if (cursor.isNull(widthColumn)) {
                    width = 0;
                } else {
                    width = cursor.getInt(widthColumn);
                }
                int height;
                if (cursor.isNull(heightColumn)) {
                    height = 0;
                } else {
                    height = cursor.getInt(heightColumn);
                }
                Uri uri = ContentUris.withAppendedId(contentUri, id);
				// Database sizes under 4 pixels are replaced by the file's real bounds, and the
				// decoder's MIME type replaces the stored one. For example, a 0x0 row whose file
				// is a 3000x4000 JPEG continues as 3000x4000 image/jpeg. When decoding fails,
				// outMimeType is null and the row is later rejected as an invalid type.
				if (width < 4 || height < 4) {
                    dbBadImageCount++;
                    AppLogger.logWarn(TAG, "图片尺寸 size=" + width + "x" + height + ",path=" + data);
                    BitmapFactory.decodeFile(data, decodeOptions);
                    width=decodeOptions.outWidth;
                    height=decodeOptions.outHeight;
                    String outMimeType = decodeOptions.outMimeType;
                    if (outMimeType != null) {
                        if (!outMimeType.equals(type)) {
                            // A HEIC row that decodes as HEIF is not logged, since the two types
                            // describe the same container.
                            if (!MIME_HEIC.equals(type) || !MIME_HEIF.equals(outMimeType)) {
                                AppLogger.logInfo(TAG, "mime not equal, db mime:" + type + ", outMimeType:" + outMimeType + ", file:" + data);
                            }
                        }
                    } else {
                        badImageCount++;
                    }
                    type = outMimeType;
				}

				if (type == null) {
                    invalidTypeCount++;
                    continue;
				}
				
				// JPEG, PNG and GIF are always kept, while HEIC, HEIF and WebP are kept only when
				// IS_ANDROID_P_OR_LATER is true. A continue inside this switch moves on to the
				// next cursor row.
				switch (type) {
					case MIME_JPEG:
					case MIME_JPG:
					case MIME_PNG:
					case MIME_GIF:
					break;
					case MIME_HEIC:
					case MIME_HEIF:
					case MIME_WEBP:
						if (!AppConstants.IS_ANDROID_P_OR_LATER) {
                            invalidTypeCount++;
							continue;
						}
					break;
				default:
						// 格式不支持的
						AppLogger.logInfo(TAG, "mime invalid:" + type + ", file:" + data);
                        invalidTypeCount++;
					continue;
				}

				// Both sides must be at least 128 pixels, so a 1080x100 banner is dropped even
				// though its width is large.
				if (width < 128 || height < 128) {
                    invalidSizeCount++;
                    continue;
				}

				// DATE_TAKEN is already in milliseconds, while DATE_MODIFIED and DATE_ADDED are in
				// seconds and are scaled by 1000. The largest of the three wins: taken 999000 with
				// modified 1000 seconds gives 1000000.
				long dateTaken = cursor.isNull(sortDateColumn) ? 0 : cursor.getLong(sortDateColumn);
				long dateModified = cursor.isNull(modifiedDateColumn) ? 0 : cursor.getLong(modifiedDateColumn) * 1000L;
				long dateAdded = cursor.isNull(sortDateColumn2) ? 0 : cursor.getLong(sortDateColumn2) * 1000L;
				long coverDateTime = Math.max(dateTaken, Math.max(dateModified, dateAdded));
				if (coverDateTime > coverTime) {
                    coverTime = coverDateTime;
				}
                String dateTime = formatDate(coverDateTime);
				int orientation = cursor.isNull(orientationColumn) ? 0 : cursor.getInt(orientationColumn);
				ImageItem2 item = new ImageItem2(data, dateTime, width, height, orientation, coverDateTime, folderType, type, uri);
				if (isLomo) {
					cacheLomoFolderImgs.add(item);
				} else if (isCollage) {
					cacheCollageFolderImgs.add(item);
				} else {
					imgList.add(item);
				}
			} catch (Exception e) {
                AppLogger.logErrorWithTrace(TAG, "parsePhotoCursor", e);
			}
		}

		// This count accumulates across all pages of one queryImages call and includes the lomo
		// and collage images.
		parsedSubCursorCount += imgList.size() + cacheLomoFolderImgs.size() + cacheCollageFolderImgs.size();
		// The last bucket run has no following bucket change, so it is flushed here.
		if (!imgList.isEmpty()) {
			String parent = new File(imgList.get(0).getPath()).getParent();
			cacheFolders.add(new PictureFolder(folderId, coverTime, parent, folderName, imgList));
			imgList = new ArrayList<ImageItem2>();
		}
		if (!cacheLomoFolderImgs.isEmpty()) {
			// The lomo and collage folders use fixed keys and a cover time of 0, with the
			// directory path as the folder path. They are only added when at least one row matched
			// that directory.
			cacheFolders.add(new PictureFolder("image.folder.lomo", 0L, strLomo, "LOMO", cacheLomoFolderImgs));
		}
		if (!cacheCollageFolderImgs.isEmpty()) {
			cacheFolders.add(new PictureFolder("image.folder.collage", 0L, strCollage, "拼图", cacheCollageFolderImgs));
		}
		return cacheFolders;
	}

	/**
	 * Returns an empty string when normalizing or formatting throws, so a bad timestamp never
	 * drops the image.
	 */
	private static String formatDate(long date) {
		String s = "";
		try {
			long temp = DateTimeTemplate.normalizeMillis(date);

            s = dateFormat.format(new Date(temp));
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Every load starts its own unpooled thread; concurrent threads are serialized by queryLock
	 * inside queryAllPhotos.
	 */
	private static void startQueryThread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				queryAllPhotos();
			}
		}).start();
	}
	
	/**
	 * 根据Uri查询
	 * @return 照片信息列表
	 */
	private static ArrayList<PictureFolder> queryImages(Uri contentUri, boolean parseOnly) {
		// Pages through one image table, merges the folders from each page by key and records the
		// row total in mediaCounts. When the sorted image list matches lastImages it returns a
		// copy of the cached folders. Otherwise it builds a new ordered list: all images first,
		// then the largest folder, camera and DCIM folders, lomo, collage and the rest. It returns
		// null when the URI, context or resolver is missing, which the caller treats as empty.
		if (contentUri==null) {
			return null;
		}
		if (appContext==null) {
			return null;
		}
		
		final int PAGE_SIZE = 400;

		final String[] projection = {
                Media._ID, Media.SIZE, Media.BUCKET_ID, Media.DATE_TAKEN, Media.BUCKET_DISPLAY_NAME, Media.DATA, Media.MIME_TYPE, Media.ORIENTATION, Media.DATE_MODIFIED, Media.DATE_ADDED,
                Media.WIDTH, Media.HEIGHT
		};
		final ContentResolver contentResolver = appContext.getContentResolver();
		
		if (contentResolver==null)
			return null;
		
        final ArrayList<PictureFolder> cacheFolders = new ArrayList<>();
        final ArrayList<ImageItem2> cacheAllImgs = new ArrayList<>();
        final ArrayList<ImageItem2> imagesByPath = new ArrayList<>();

        invalidTypeCount = 0;
        invalidSizeCount = 0;
        invalidLengthCount = 0;
        invalidPathCount = 0;
        notExistCount = 0;
        invalidDbWidthCount = 0;
        invalidDbHeightCount = 0;
        firstPage = true;
        queryEmpty = false;
        folderEmpty = false;
        cursorOk = false;
        parsedSubCursorCount = 0;
        parsedCursorCount = 0;
        badImageCount = 0;
        dbBadImageCount = 0;

        // Both lookups also create their directory when it is missing. Their absolute paths are
        // the prefixes that mark lomo and collage images.
        final File lomoDir = getLomoDir();
        final File collageDir = getCollageDir();
        final String lomotPath = lomoDir == null ? null : lomoDir.getAbsolutePath();
        final String collagePath = collageDir == null ? null : collageDir.getAbsolutePath();

        int pageIndex = 0;
        int total = 0;

        final HashSet<Long> set = new HashSet<Long>();
		
		boolean loop;
		do {
            Cursor cursor;
            // From API 26, offset, limit and sorting travel as query arguments, sorted by bucket
            // id and then id, both descending. Older versions append the limit and offset to the
            // sort-order string and sort by bucket id only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final Bundle queryArgs = new Bundle();
                queryArgs.putInt(ContentResolver.QUERY_ARG_OFFSET, pageIndex * PAGE_SIZE);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, PAGE_SIZE);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media._ID});
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);

                cursor = contentResolver.query(contentUri, projection, queryArgs, null);
            } else {
                final String query = MediaStore.Images.Media.BUCKET_ID +
                        " DESC limit " + PAGE_SIZE + " offset " +(pageIndex * PAGE_SIZE) ;

                //执行分页查询
                cursor = contentResolver.query(contentUri, projection, null, null, query);
            }

            AppLogger.logDebug(TAG, "offset pageIndex=" +pageIndex);
            // The index grows before the cap check, so the query with offset 50000 is closed
            // unread and at most 125 pages of 400 rows, 50000 rows in all, are parsed.
            pageIndex++ ;
            if (pageIndex * PAGE_SIZE > 50000) {
                AppLogger.logError(TAG, "图片查询数量太多！！！");
                if (cursor != null) {
                    cursor.close();
                }
                break;
            }

            // A null cursor ends paging. It counts as an empty query only when it is the first
            // page.
            if (cursor==null || cursor.isClosed()) {
                loop = false;
                if (firstPage) {
                    firstPage = false;
                    queryEmpty = true;
                }
                break;
            }
            int count = cursor.getCount();

            if (count>0) {
                total += count;
                firstPage = false;

                // A full page means more rows may follow, and a short page is the last. 1000 rows
                // give pages of 400, 400 and 200. Exactly 800 rows need a third query, which
                // returns 0 and ends the loop through the else branch below.
                if (count >= PAGE_SIZE) {
                    loop = true;
                    if (count > PAGE_SIZE) {
                        AppLogger.logError(TAG, "============游标记录数量:" + count + "超过限制：" + PAGE_SIZE);
                    }
                }else {
                    loop = false;
                }

                ArrayList<PictureFolder> list = parsePhotoCursor(set, contentUri, cursor, lomotPath, collagePath);

                cursor.close();
                // After a repeated id the current page's folders are dropped, while folders merged
                // from earlier pages are kept.
                if (set.contains(Long.MAX_VALUE)) {
                    break;
                }
                if (list != null && !list.isEmpty()) {
                    // A bucket split across pages arrives as separate folders and is merged into
                    // the first one with the same key. Every kept image also goes into the path
                    // list used for change detection and into the all-images list.
                    synchronized (folderMergeLock) {
                        for (PictureFolder folder : list) {
                            if (folder == null || folder.images == null || folder.images.isEmpty()) {
                                continue;
                            }
                            PictureFolder target = findFolder(cacheFolders, folder.getKey());
                            if (target == null) {
                                cacheFolders.add(folder);
                            } else {
                                target.images.addAll(folder.images);
                            }
                            imagesByPath.addAll(folder.images);
                            cacheAllImgs.addAll(folder.images);
                        }
                    }
                } else {
                    folderEmpty = true;
                }
            }else {
                cursor.close();
                loop = false;
                if (firstPage) {
                    firstPage = false;
                    queryEmpty = true;
                }
                break;
            }
		}while (loop);

		parsedCursorCount = cacheAllImgs.size();
        AppLogger.logInfo(TAG, "BAD_IMAGE_COUNT=" + badImageCount + ", PARSE_CURSOR_COUNT=" + parsedCursorCount);

		// total counts every row the cursors returned, including rows rejected while parsing.
		if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(contentUri)) { //EXTERNAL照片
			mediaCounts.externalCount = total;
		}else {
			mediaCounts.internalCount = total;
		}
		
		// Sorting by path makes the comparison with lastImages independent of the query order.
		Collections.sort(imagesByPath, new PathDescComparator());

		// A different size, or the first pair that differs, replaces the snapshot and leads to a
		// rebuild. When 300 images match pair by pair, reloadPending is cleared and the cached
		// folders are returned unchanged.
		synchronized (folderMergeLock) {
			if (imagesByPath.size() != lastImages.size()) {
				AppLogger.logDebug(TAG, "Images number changed. currsize=" + imagesByPath.size() + ", lastsize=" + lastImages.size());
				lastImages.clear();
				lastImages.addAll(imagesByPath);
			} else {
				boolean same = true;
				for (int i = 0, size = imagesByPath.size(); i < size; i++) {
					if (!isSameImage(imagesByPath.get(i), lastImages.get(i))) {
						same = false;
						lastImages.clear();
						lastImages.addAll(imagesByPath);
						break;
					}
				}

				if (same) {
					reloadPending = false;
					AppLogger.logDebug(TAG, "Images not changed.");
					return copyFolders();
				}

				AppLogger.logDebug(TAG, "Images changed.");
			}
		}
		// 内部排序（按时间排序）		
        for (PictureFolder capp : cacheFolders) {
            if (capp.images == null)
				continue;
            Collections.sort(capp.images, new DateDescComparator());
		}
		// 将LOMO,Collage相册块过滤出来
		PictureFolder lomoFolder = null;
		// The first folders that report isLomo or isCollage are taken out of the list so they can
		// be placed after the DCIM folders.
		for (PictureFolder app : cacheFolders) {
			if (app.isLomo()) {
				lomoFolder = app;
				break;
			}
		}
		if (lomoFolder!=null) {
			cacheFolders.remove(lomoFolder);
		}
		
		PictureFolder collageFolder = null;
		for (PictureFolder app : cacheFolders) {
			if (app.isCollage()) {
				collageFolder = app;
				break;
			}
		}
		if (collageFolder!=null) {
			cacheFolders.remove(collageFolder);
		}
		// The largest folder is the first with the most images, since ties keep the earlier one. A
		// path ending in DCIM/Camera makes a camera folder. The name DCIM, the name camera in any
		// case, or a path ending in DCIM/ plus the name makes a DCIM folder, so a folder named
		// Screenshots under DCIM lands there. Folders without a name can still be the largest but
		// are never classed as DCIM.
		ArrayList<PictureFolder> cameraFolders = new ArrayList<>();
		ArrayList<PictureFolder> dcimBucket = new ArrayList<>();
		PictureFolder maxFolder = null;
        for (PictureFolder capp : cacheFolders) {
            if (capp.images == null) {
				continue;
			}
			if (maxFolder==null || capp.images.size()>maxFolder.images.size()) {
				maxFolder = capp;
			}
            String fname = capp.getName();
			if (fname==null) {
				continue;
			}
            String fpath = capp.getPath();
            if (fpath != null && fpath.endsWith("DCIM/Camera")) {
				cameraFolders.add(capp);
            } else if (fname.equals("DCIM") || fname.toLowerCase().equals("camera")) {
                dcimBucket.add(capp);
            } else {
                if (fpath != null && fpath.endsWith("DCIM/" + fname)) {
                    dcimBucket.add(capp);
                }
            }
		}
		// Camera folders are reversed and put in front of the other DCIM folders.
		if (!cameraFolders.isEmpty()) {
			Collections.reverse(cameraFolders);
			dcimBucket.addAll(0, cameraFolders);
		}
        // The remaining folders keep their merge order and leave out the largest folder and the
        // DCIM folders, because those are placed at the front.
        ArrayList<PictureFolder> outList = new ArrayList<>();
        for (PictureFolder capp : cacheFolders) {
			if (maxFolder == capp || dcimBucket.contains(capp)) {
				continue;
			}
			outList.add(capp);
		}
		// 全部照片文件夹单独建立
		Collections.sort(cacheAllImgs, new DateDescComparator());
        PictureFolder allFolder = new PictureFolder("image.folder.all", 0L, null, "全部图片", cacheAllImgs);
        // Final order: all images, the largest folder unless it is a DCIM folder, camera and DCIM
        // folders, lomo, collage, then every other folder. The all-images folder is added even
        // when no image was kept.
        ArrayList<PictureFolder> finalList = new ArrayList<>();
		finalList.add(allFolder);
		if (maxFolder != null) {
			if (!dcimBucket.contains(maxFolder)) {
				finalList.add(maxFolder);
	        }
		}
		finalList.addAll(dcimBucket);
		if (lomoFolder != null) {
			finalList.add(lomoFolder);
		}
		if (collageFolder != null) {
			finalList.add(collageFolder);
        }
		// 再添加所有其它相册
		outList.addAll(0, finalList);
		return outList;
	}
	
  /**
   * Only the media receiver is removed; the content observer needs unregisterObserver. A later
   * initialize registers the receiver again.
   */
  public static synchronized void release() {
      unregisterReceiver();
  }
  
	/**
	 * Null listeners are ignored. Removal uses equals, so a listener added twice is not possible
	 * and one call removes it.
	 */
	static void removeListener(PhotoListener listener) {
		if (listener==null)
			return;

    	synchronized (listeners)
    	{
    		listeners.remove(listener);
    	}
	}
	
	
	/**
	 * A listener already in the list is not added again. Listeners only receive completion
	 * callbacks after they are added here.
	 */
	static void addListener(PhotoListener listener) {
		if (listener==null)
			return;

	    synchronized (listeners)
	    {
	    	if (!listeners.contains(listener))
	    		listeners.add(listener);
	    }
	}

    private static void loadImageInfo(ContentResolver contentResolver, Uri contentUri, Cursor cursor, int idColumn, @NonNull ImageItem2 item) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver,
                        ContentUris.withAppendedId(contentUri, cursor.getLong(idColumn))),
                        (decoder, info, source) -> applyDecodedInfo(item, decoder, info, source)).recycle();
            } catch (Exception e) {
                AppLogger.logErrorWithTrace(TAG, "ImageDecoder " + item.getPath(), e);
                item.setInfoLoaded(true);
                item.setDecodeFailed(true);
            }
        } else {
            item.setInfoLoaded(true);
        }
    }

    private static final String[] THUMB_PROJECTION = {
            MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA };
    
    private static Uri queryThumbnailUri(@NonNull ContentResolver contentResolver, Uri contentUri, long id) {
	    Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        if (Media.INTERNAL_CONTENT_URI.equals(contentUri)) { //INTERNAL照片
	    	uri = MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI;
	    }
        String selection = MediaStore.Images.Thumbnails.IMAGE_ID + " = ?";
	    String[] selectionArgs = new String[] {
	            String.valueOf(id)
	    };
        Cursor thumbCursor = contentResolver.query(uri,
                THUMB_PROJECTION, selection, selectionArgs, null);
        if (thumbCursor == null) {
            return null;
        }
        Uri res = null;
	    if (thumbCursor.getCount() > 0) {
	    	thumbCursor.moveToFirst();
	    	int ix = 0;
            int thumbId = thumbCursor.getInt(ix);
            String path = thumbCursor.getString(1);
	
	        AppLogger.logInfo(TAG, "thumPath:" + path);
            res = ContentUris.withAppendedId(
	        		MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbId);
	    }
        thumbCursor.close();
	    return res;
	}
    
    /**
     * Callers must already have raised loading. When starting the thread throws, the flags are
     * cleared and listeners receive onEmpty.
     */
    private static void startLoading() {
        try {
            startQueryThread();
        } catch (Exception e) {
            AppLogger.logErrorWithTrace(TAG, "init exception:" + e.getLocalizedMessage(), e);
            synchronized (stateLock) {
                loading = false;
                hasCachedData = false;
            }
            notifyEmpty();
        }
    }

	/**
	 * Returns null when the directory is missing or not a directory. Otherwise it returns the
	 * files whose names start with prefix and end in .jpg.
	 */
	public static File[] listPrefixedFiles(File collageDir, String prefix) {
        if (collageDir == null || !collageDir.isDirectory()) return null;
        return collageDir.listFiles((dir, name) -> isJpgWithPrefix(prefix, dir, name));
    }

    private static void logParseError(Exception e) {
        if (parseErrorCount >= 3) {
            return;
        }
        try {
            String msg = e.getMessage();
            StackTraceElement[] ss = e.getStackTrace();
            if (msg != null || (ss != null && ss.length > 0)) {
                if (lastErrorMessage == null || (msg != null && !msg.equals(lastErrorMessage))) {
                    parseErrorCount++;
                    if (ss != null && ss.length > 0) {
                        for (int i = 0; i < ss.length; i++) {
                            msg = msg + "\r\n" + ss[i].toString();
                        }
                    }
                    lastErrorMessage = msg;

                    AppLogger.logDebug(TAG, "parse Photo Cursor Exception:" + msg);
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Orders images by getDateAdded with the newest first; equal values compare as 0, so the sort
     * keeps their relative order.
     */
    private static class DateDescComparator implements Comparator<ImageItem2> {
        @Override
        public int compare(ImageItem2 o1, ImageItem2 o2) {
            if (o1.getDateAdded() == o2.getDateAdded())
                return 0;
            return o1.getDateAdded() > o2.getDateAdded() ? -1 : 1;
        }
    }

    /**
     * Orders images by path in reverse lexicographic order, so "b/x.jpg" sorts before "a/x.jpg".
     */
    private static class PathDescComparator implements Comparator<ImageItem2> {
        @Override
        public int compare(ImageItem2 o1, ImageItem2 o2) {
            if (o2 == null)
                return o1 == null ? 0 : 1;
            if (o2.getPath() == null)
                return o1 == null || o1.getPath() == null ? 0 : 1;
            return o2.getPath().compareTo(o1.getPath());
        }
    }

    /**
     * The constructor takes the external count first and the internal count second.
     */
    public static class ImageCount {
        public int internalCount;
        public int externalCount;

        public ImageCount(int ncount, int icount) {
            externalCount = ncount;
            internalCount = icount;
        }
    }

    /**
     * Fills the shared counts on the calling thread with countImages while the external count is
     * still 0. It returns true only above 200 external rows, so 200 gives false and 201 gives
     * true.
     */
    public static boolean hasManyImages() {
        ImageCount imgCt = mediaCounts;
        if (imgCt.externalCount == 0) {
            ImageCount counts = countImages();
            imgCt.externalCount = counts.externalCount;
            imgCt.internalCount = counts.internalCount;
        }
        return imgCt.externalCount > 200;
    }

    /**
     * Registered with a main-looper handler, so onChange runs on the main thread. Every change
     * marks a reload as pending and restarts the reload delay.
     */
    private static class MediaChangeObserver extends ContentObserver {
        public MediaChangeObserver() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            AppLogger.logDebug(TAG, "Content changed");
            setReloadPending(true);
            scheduleReload();
        }
    }

    static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * A plain volatile write with no lock. The last value written before a scan reads it wins.
     */
    static void setReloadPending(boolean pending) {
        reloadPending = pending;
    }

    /**
     * Each call cancels the pending reload and posts it again 3000 ms later. Changes at 0, 1 and 2
     * seconds therefore produce a single reload at about 5 seconds.
     */
    public static void scheduleReload() {
        synchronized (stateLock) {
            mainHandler.removeCallbacks(reloadRunnable);
            mainHandler.postDelayed(reloadRunnable, 3000);
        }
    }

    public static void cancelReload() {
        synchronized (stateLock) {
            mainHandler.removeCallbacks(reloadRunnable);
        }
    }


    /**
     * Every registered media action has the same effect: a pending reload and a debounced rescan,
     * because mounting, removal and scan completion all change the available images.
     */
    private static final BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			AppLogger.logDebug(TAG, action);
			if (action != null && !"".equals(action)) {
				switch (action) {
                    case Intent.ACTION_MEDIA_BAD_REMOVAL:
                    case Intent.ACTION_MEDIA_EJECT:
                    case Intent.ACTION_MEDIA_REMOVED:
						case Intent.ACTION_MEDIA_MOUNTED:
					case Intent.ACTION_MEDIA_SCANNER_FINISHED:
					case Intent.ACTION_MEDIA_SHARED:
					case Intent.ACTION_MEDIA_UNMOUNTED:
						if (PhotoLibrary.debugLog) {
							AppLogger.logDebug(TAG, "ACTION_MEDIA Lomo Content changed");
                        }
                        setReloadPending(true);
                        scheduleReload();
					break;
				}
			}
        }
    };

    /**
     * Does nothing when the receiver was not registered. An exception from unregisterReceiver is
     * logged and the flag is still cleared, but a missing context returns before the flag changes.
     */
    private static void unregisterReceiver() {
        if (!receiverRegistered) {
            return;
        }
        try {
            if (appContext == null) {
                return;
            }
            appContext.unregisterReceiver(mediaReceiver);
        } catch (Exception e) {
            AppLogger.printThrowable(e);
        }
        receiverRegistered = false;
    }

    private static final Object queryLock = new Object();
    /**
     * Shared and mutable: queryImages writes the totals of each table it scans, and hasManyImages
     * fills them in lazily.
     */
    public static final ImageCount mediaCounts = new ImageCount(0, 0);
	/**
	 * A one-shot request consumed by the next requestPhotos call that gets past the loading check.
	 */
	public static boolean forceRefresh = false;

	/**
	 * Sets the context without registering anything, so queries and observer registration work
	 * before initialize is called.
	 */
	public static synchronized void attachContext(Application contextApp) {
		if (contextApp == null) {
			return;
		}
		appContext = contextApp;
	}

	/**
	 * Decision order: a null listener is ignored; during a scan onLoading is called directly on
	 * the caller's thread; cached data is posted through onLoaded unless a refresh is forced or
	 * listenerExist is set; when productType is false, onRequest is posted and nothing loads.
	 * Otherwise a scan starts, and forceRefresh turns into a pending reload so the result arrives
	 * through onFoldersChanged.
	 */
	public static void requestPhotos(PhotoListener listener, boolean productType, boolean listenerExist) {
        synchronized (stateLock) {
            if (listener == null) {
                return;
            }
            if (loading) {
                listener.onLoading();
                return;
            }
            if (hasCachedData && !forceRefresh && !listenerExist) {
                final ArrayList<PictureFolder> folders = copyFolders();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyLoaded(listener, folders);
                    }
                });
                return;
            }
            if (!productType && !forceRefresh && !listenerExist) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRequest();
                    }
                });
                return;
            }
            if (forceRefresh) {
                reloadPending = true;
            }
			forceRefresh = false;
            loading = true;
            startLoading();
        }
	}
	
	
	/**
	 * Counts rows with only the _ID column projected. When a query throws, the counts already
	 * taken are kept, so an external count can come back with an internal count of 0.
	 */
	public static ImageCount countImages() {
		ImageCount out = new ImageCount(0, 0);
		if (appContext == null) {
			return out;
		}
		
		int externalCount = 0;
		int internalCount = 0;
			try {
				String[] projection = {
                        Media._ID
				};
				ContentResolver contentResolver = appContext.getContentResolver();
				Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
				if (cursor != null) {
					externalCount = cursor.getCount();
	                cursor.close();
				}
				
				cursor = contentResolver.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, projection, null, null, null);
				if (cursor != null) {
					internalCount = cursor.getCount();
	                cursor.close();
				}
			}catch (Exception e) {
                AppLogger.printThrowable(e);
			}
		
		out.externalCount = externalCount;
		out.internalCount = internalCount;

		return out;
	}
	
	/**
	 * 返回作品存放目录
	 */
	@Nullable
	public static File getBooksDir() {
		// Creates a Books directory under the folder returned by BApp.getFilesDirOrCache when it
		// is missing, and returns null only when that folder is null.
		File dir = BApp.getFilesDirOrCache(appContext);
		if (dir==null)
			return null;
		
		File appDir = new File(dir, "Books");
		if (!appDir.exists()) {
			appDir.mkdirs();
		}
		return appDir;
	}

    /**
     * Uses the app cache directory with a KDCY/Books subpath, created when missing.
     */
    @Nullable
    public static File getCacheBooksDir(@NonNull Context ct) {
        File dir = ct.getCacheDir();
        if (dir == null) {
            return null;
        }
        File appDir = new File(dir, "KDCY" + File.separator + "Books");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        return appDir;
    }

    /**
     * The collage directory's path is also the prefix that parsePhotoCursor uses to gather collage
     * images.
     */
    @Nullable
    public static File getCollageDir() {
        File dir = BApp.getFilesDirOrCache(appContext);
        if (dir == null) {
            return null;
        }
        File appDir = new File(dir, "collage");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        return appDir;
    }

    /**
     * 返回拼图数量
     */
    public static int countCollage() {
        // Counts files whose names start with "collage." and end in .jpg. It returns 0 when the
        // directory is missing or listing throws.
        try {
            File dir = getCollageDir();
            if (dir != null && dir.exists()) {
                File[] files = listPrefixedFiles(dir, "collage.");
                return files == null ? 0 : files.length;
            }
        } catch (Exception e) {
            AppLogger.printThrowable(e);
        }
        return 0;
    }
	/**
	 * Counts files whose names start with "lomo." and end in .jpg, with the same fallback of 0.
	 */
	public static int countLomo() {
        try {
            File dir = getLomoDir();
            if (dir != null && dir.exists()) {
                File[] files = listPrefixedFiles(dir, "lomo.");
                return files == null ? 0 : files.length;
            }
        } catch (Exception e) {
            AppLogger.printThrowable(e);
        }
        return 0;
    }

    /**
     * A plain row count of the external table, used by queryAllPhotos to tell an external table
     * with rows but an empty paged query from a table that is really empty.
     */
    private static int countExternalImages() {
		if (appContext == null) {
			return 0;
		}
		int externalCount = 0;
		try {
            String[] projection = {
                    Media._ID
			};
			ContentResolver contentResolver = appContext.getContentResolver();
			Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
			if (cursor != null) {
				externalCount = cursor.getCount();
                cursor.close();
			}
		} catch (Exception e) {
            AppLogger.printThrowable(e);
		}

		return externalCount;
	}

    /**
     * Its absolute path is the prefix that marks lomo images during parsing.
     */
    public static File getLomoDir() {
        File dir = BApp.getFilesDirOrCache(appContext);
        if (dir == null) {
            return null;
        }
        File appDir = new File(dir, "lomo");
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        return appDir;
    }

    /**
     * Linear search by key. A null key matches the first folder whose key is null.
     */
    private static PictureFolder findFolder(ArrayList<PictureFolder> folders, String bucketId) {
        if (folders == null) {
            return null;
        }
        if (bucketId == null) {
            for (PictureFolder folder : folders) {
                if (folder.getKey() == null) {
                    return folder;
                }
            }
            return null;
        }
        for (PictureFolder folder : folders) {
            if (bucketId.equals(folder.getKey())) {
                return folder;
            }
        }
        return null;
    }

    /**
     * ArrayList.clone gives a new list holding the same PictureFolder objects, so a later clear of
     * cachedFolders does not affect the copy while the folders themselves stay shared. The notify
     * and request paths call it while holding stateLock.
     */
    private static ArrayList<PictureFolder> copyFolders() {
        ArrayList<PictureFolder> out;
        try {
            out = (ArrayList<PictureFolder>) cachedFolders.clone();
        } catch (Exception e) {
            AppLogger.printThrowable(e);
            out = new ArrayList<PictureFolder>();
            for (PictureFolder p : cachedFolders) {
                try {
                    out.add(p.copy());
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }
        return out;
    }
}
