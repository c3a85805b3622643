/*
 * Keeps upload tasks and their photos in two SQLite tables, joined only by the task's uuid text
 * stored in each photo row. One helper instance is shared, and every public method that touches a
 * table is synchronized on it, so callers on different threads take turns. Most lookups pass
 * through select, which turns a uuid, work number or cart id into one WHERE clause with bound
 * arguments. Database errors are logged and turned into -1, null, an empty list or nothing rather
 * than thrown. Callers therefore have to check those return values to notice a failure.
 */
package com.pririto.custom.define;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Rect;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pririto.custom.activity.BApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's store of upload tasks (App) and their photos (Asset), which UploadService works
 * through. A task is found by its uuid, else by its work number (appid), else by its cart id.
 * All statements take their values as parameters.
 */
public class TaskDatabase extends SQLiteOpenHelper {
    private static final String LOG_TAG = "TaskDatabase";
    private static final String DB_NAME = "upload_tasks.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on the next open, which drops both
     * tables and every task and photo still stored on the device.
     */
    private static final int DB_VERSION = 1;

    private static final String T_APP = "app";
    private static final String T_ASSET = "asset";

    /** Finished and deleted tasks are kept this long. */
    private static final long STALE_MS = 7L * 24 * 3600 * 1000;

    /**
     * Created once by getInstance; after that, the context passed to getInstance is ignored.
     */
    private static TaskDatabase instance;

    /**
     * The application context is used so the shared instance does not hold on to the activity or
     * service that first asked for it.
     */
    private TaskDatabase(@NonNull Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    /**
     * Synchronized so that two threads calling this at the same time cannot each build their own
     * helper over the same file.
     */
    public static synchronized TaskDatabase getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new TaskDatabase(context);
        }
        return instance;
    }

    /**
     * Where the prepared (cut, stamped, made smaller) copy of a photo is written before upload.
     */
    public static String getAssetFilePath(String assetUuid) {
        // The folder is created on demand. The name depends only on the photo's uuid, so preparing
        // the same photo again overwrites the same file.
        File root = BApp.getFilesDirOrCache(BApp.getInstance());
        File dir = new File(root, "upload");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, assetUuid + ".jpg").getAbsolutePath();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uuid is UNIQUE, so inserting a task whose uuid is already stored fails, and insertApp
        // then returns -1. cartid defaults to 0, the value select treats as no cart.
        db.execSQL("CREATE TABLE " + T_APP + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT NOT NULL UNIQUE, appid TEXT, cartid INTEGER DEFAULT 0,"
                + " userid TEXT, producttype TEXT, orderno TEXT, status TEXT, uploadmode TEXT, templateno TEXT,"
                + " sizetype TEXT, papertype TEXT, materialtype TEXT, photocount TEXT, createtime INTEGER)");
        // Photos have no foreign key to their task. The link is the appuuid text, and sortindex
        // keeps the order in which photos were added to the task.
        db.execSQL("CREATE TABLE " + T_ASSET + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, assetuuid TEXT NOT NULL, appuuid TEXT, sortindex INTEGER,"
                + " file TEXT, width TEXT, height TEXT, srcwidth INTEGER, srcheight INTEGER, orientation INTEGER,"
                + " date TEXT, datestr TEXT, drawdate INTEGER, mime TEXT, animate INTEGER, printlayout INTEGER,"
                + " pageindex TEXT, trynum INTEGER, status INTEGER, cropleft INTEGER, croptop INTEGER,"
                + " cropright INTEGER, cropbottom INTEGER, pic TEXT, smallpic TEXT, photoid TEXT)");
        // Every photo lookup and the subquery deletes filter on appuuid, which this index serves.
        db.execSQL("CREATE INDEX asset_app ON " + T_ASSET + " (appuuid)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Photos are dropped before tasks, and the old data is not carried over.
        db.execSQL("DROP TABLE IF EXISTS " + T_ASSET);
        db.execSQL("DROP TABLE IF EXISTS " + T_APP);
        onCreate(db);
    }

    // ---- tasks ----

    /**
     * Saves a new task and its photos; the task's row id, or -1 when it could not be saved.
     */
    public synchronized long insertApp(@NonNull App app) {
        SQLiteDatabase db = getWritableDatabase();
        // The task row and its photo rows are written in one transaction. Any early return or
        // exception ends it without setTransactionSuccessful, which rolls back the task row as
        // well.
        db.beginTransaction();
        try {
            long id = db.insert(T_APP, null, appValues(app));
            if (id < 0) {
                return -1;
            }
            insertAssets(db, app.getUuid(), app.appImages);
            db.setTransactionSuccessful();
            // The row id is set on the object only after the write has succeeded, so a failed
            // insert leaves the App unchanged.
            app.setId(id);
            return id;
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
            return -1;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds the task's photos to the work of the same number when the device has it (the photos
     * then belong to that task), else saves the task. The uuid of the task that holds the photos,
     * or null when nothing could be saved.
     */
    @Nullable
    public synchronized String addAppImages(@NonNull App app) {
        // An empty work number, or "0" (which select ignores), finds no existing task, so the App
        // is saved as a new task instead.
        App existing = TextUtils.isEmpty(app.getAppid()) ? null : queryApp(null, app.getAppid(), 0);
        if (existing == null) {
            return insertApp(app) < 0 ? null : app.getUuid();
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = appValues(app);
            // uuid is removed so the stored task keeps its own uuid. Its other columns, including
            // status and createtime, are overwritten by the incoming App's values.
            values.remove("uuid");
            db.update(T_APP, values, "uuid = ?", new String[]{existing.getUuid()});
            for (Asset asset : app.appImages) {
                asset.setAppuuid(existing.getUuid());
            }
            // The new photos are numbered after those already stored. If the task holds 5 photos,
            // two new ones get sortindex 5 and 6.
            insertAssets(db, existing.getUuid(), app.appImages);
            db.setTransactionSuccessful();
            return existing.getUuid();
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
            return null;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The task by uuid, else by work number, else by cart id; null when there is none.
     */
    @Nullable
    public synchronized App queryApp(@Nullable String uuid, @Nullable String appid, long cartId) {
        // With no usable key, select gives null and so does this method, without touching the
        // database.
        Selection sel = select(uuid, appid, cartId);
        if (sel == null) {
            return null;
        }
        List<App> apps = queryApps(sel.where, sel.args);
        // A work number or cart id can match several rows; the one with the lowest _id, the first
        // inserted, is returned.
        return apps.isEmpty() ? null : apps.get(0);
    }

    /** The task of a cart. */
    @Nullable
    public App queryCart(long cartId) {
        return queryApp(null, null, cartId);
    }

    /** The oldest task with this status. */
    @Nullable
    public synchronized App queryAppByStatus(@NonNull String status) {
        // Oldest means the lowest row id, the first inserted, not the smallest createtime.
        List<App> apps = queryApps("status = ?", new String[]{status});
        return apps.isEmpty() ? null : apps.get(0);
    }

    /** Every task with this status, oldest first. */
    @NonNull
    public synchronized ArrayList<App> queryAppsByStatus(@NonNull String status) {
        return queryApps("status = ?", new String[]{status});
    }

    /**
     * The parameters come in the order appid, uuid, cartId, unlike queryApp, which takes uuid
     * first. They are passed on in queryApp's order, so uuid still wins.
     */
    public synchronized boolean existsApp(@Nullable String appid, @Nullable String uuid, long cartId) {
        return queryApp(uuid, appid, cartId) != null;
    }

    /**
     * Sets the task's status; the number of tasks changed, or -1 when none could be.
     */
    public synchronized long updateAppStatus(@Nullable String uuid, @Nullable String appid, long cartId, String status) {
        // A work number or cart id may select several rows, and all of them get the new status.
        Selection sel = select(uuid, appid, cartId);
        if (sel == null) {
            return -1;
        }
        try {
            ContentValues values = new ContentValues();
            values.put("status", status);
            int n = getWritableDatabase().update(T_APP, values, sel.where, sel.args);
            // Zero matching rows and a failed update both come back as -1, so callers cannot tell
            // them apart.
            return n > 0 ? n : -1;
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
            return -1;
        }
    }

    /**
     * Gives the tasks that were being uploaded when the app last stopped this status.
     */
    public synchronized void resetStatus(String status) {
        try {
            ContentValues values = new ContentValues();
            values.put("status", status);
            // Only tasks left in App.STATUS_UPLOADING or App.STATUS_UPLOADED are moved. Tasks in
            // any other status keep it.
            getWritableDatabase().update(T_APP, values, "status = ? OR status = ?",
                    new String[]{App.STATUS_UPLOADING, App.STATUS_UPLOADED});
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * Removes finished and deleted tasks older than a week, and photos whose task is gone.
     */
    public synchronized void clearStaleRecords() {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // createtime has to be in milliseconds for this comparison to mean a week. For
            // example, at 1,000,000,000,000 the cut-off is 999,395,200,000.
            long before = System.currentTimeMillis() - STALE_MS;
            String[] args = {App.STATUS_DONE, App.STATUS_DELETED, String.valueOf(before)};
            // Photos go first because the subquery finds their tasks by status and age. Once those
            // task rows are deleted, this filter would no longer match them.
            db.delete(T_ASSET, "appuuid IN (SELECT uuid FROM " + T_APP + " WHERE (status = ? OR status = ?) AND createtime < ?)", args);
            db.delete(T_APP, "(status = ? OR status = ?) AND createtime < ?", args);
            // Also removes photos that have no task at all, whatever left them behind.
            db.delete(T_ASSET, "appuuid IS NULL OR appuuid NOT IN (SELECT uuid FROM " + T_APP + ")", null);
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
        }
    }

    /**
     * Deletes the task (by uuid, else by work number) and its photos.
     */
    public synchronized void deleteApp(@Nullable String uuid, @Nullable String appid) {
        // Passing cart id 0 means only the uuid or the work number can pick the task here.
        Selection sel = select(uuid, appid, 0);
        if (sel != null) {
            deleteWhere(sel);
        }
    }

    /** Deletes the cart's task and its photos. */
    public synchronized void deleteCart(long cartId) {
        Selection sel = select(null, null, cartId);
        if (sel != null) {
            deleteWhere(sel);
        }
    }

    private void deleteWhere(Selection sel) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The photos are deleted through the same WHERE clause and arguments before the task
            // rows it selects are removed. The transaction makes both deletes take effect together
            // or not at all.
            db.delete(T_ASSET, "appuuid IN (SELECT uuid FROM " + T_APP + " WHERE " + sel.where + ")", sel.args);
            db.delete(T_APP, sel.where, sel.args);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
        } finally {
            db.endTransaction();
        }
    }

    // ---- photos ----

    /**
     * The photos of the task with this uuid, else of the task with this work number.
     */
    @NonNull
    public synchronized ArrayList<Asset> queryAssets(@Nullable String uuid, @Nullable String appid) {
        // With no uuid the work number is resolved to the task's uuid. If neither finds a task,
        // the result is an empty list.
        if (TextUtils.isEmpty(uuid)) {
            App app = TextUtils.isEmpty(appid) ? null : queryApp(null, appid, 0);
            if (app == null) {
                return new ArrayList<>();
            }
            uuid = app.getUuid();
        }
        return queryAssetsWhere("appuuid = ?", new String[]{uuid});
    }

    /** The photos of the cart's task. */
    @NonNull
    public synchronized ArrayList<Asset> queryCartAssets(long cartId) {
        // Every task with that cart id contributes its photos, ordered by task uuid and then by
        // sortindex.
        return queryAssetsWhere("appuuid IN (SELECT uuid FROM " + T_APP + " WHERE cartid = ?)",
                new String[]{String.valueOf(cartId)});
    }

    /** Saves everything about the photo that can change while it is uploaded. */
    public synchronized void updateAsset(@NonNull Asset asset) {
        try {
            ContentValues values = assetValues(asset);
            // Identity and order are removed, so an update can neither move the photo to another
            // task nor reorder it.
            values.remove("assetuuid");
            values.remove("appuuid");
            values.remove("sortindex");
            // assetuuid is not unique in the schema, so every row with this uuid receives the
            // values.
            getWritableDatabase().update(T_ASSET, values, "assetuuid = ?", new String[]{asset.getAssetuuid()});
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
        }
    }

    /** Saves only the photo's upload status. */
    public synchronized void saveAssetStatus(@NonNull Asset asset) {
        try {
            // Only the status column is written, so other fields changed in memory stay as they
            // were stored.
            ContentValues values = new ContentValues();
            values.put("status", asset.status);
            getWritableDatabase().update(T_ASSET, values, "assetuuid = ?", new String[]{asset.getAssetuuid()});
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
        }
    }

    // ---- helpers ----

    private static final class Selection {
        final String where;
        final String[] args;

        Selection(String where, String[] args) {
            this.where = where;
            this.args = args;
        }
    }

    /**
     * The precedence is uuid, then work number, then cart id, and only the first usable key is
     * used. For example, select(null, "0", 12) skips "0" and gives "cartid = ?" with "12";
     * select(null, null, 0) gives null.
     */
    @Nullable
    private static Selection select(@Nullable String uuid, @Nullable String appid, long cartId) {
        if (!TextUtils.isEmpty(uuid)) {
            return new Selection("uuid = ?", new String[]{uuid});
        }
        if (!TextUtils.isEmpty(appid) && !"0".equals(appid)) {
            return new Selection("appid = ?", new String[]{appid});
        }
        if (cartId > 0) {
            return new Selection("cartid = ?", new String[]{String.valueOf(cartId)});
        }
        return null;
    }

    /**
     * Runs on the caller's database handle, inside the caller's transaction. Existing photos are
     * counted first so numbering continues from there.
     */
    private void insertAssets(SQLiteDatabase db, String appUuid, List<Asset> assets) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + T_ASSET + " WHERE appuuid = ?", new String[]{appUuid});
        int next = 0;
        try {
            if (c.moveToFirst()) {
                next = c.getInt(0);
            }
        } finally {
            c.close();
        }
        for (Asset asset : assets) {
            // A null entry is skipped without using up a sortindex, so the stored indexes stay
            // contiguous.
            if (asset == null) {
                continue;
            }
            asset.setAppuuid(appUuid);
            ContentValues values = assetValues(asset);
            values.put("sortindex", next++);
            db.insert(T_ASSET, null, values);
        }
    }

    /**
     * Holds every task column, uuid included; callers that update an existing row remove what must
     * not change.
     */
    private static ContentValues appValues(App app) {
        ContentValues v = new ContentValues();
        v.put("uuid", app.getUuid());
        v.put("appid", app.getAppid());
        v.put("cartid", app.getCartId());
        v.put("userid", app.getUserid());
        v.put("producttype", app.getProductType());
        v.put("orderno", app.getOrderNo());
        v.put("status", app.getStatus());
        v.put("uploadmode", app.getUploadMode());
        v.put("templateno", app.getTemplateno());
        v.put("sizetype", app.getSizeType());
        v.put("papertype", app.getPaperType());
        v.put("materialtype", app.getMaterialType());
        v.put("photocount", app.getPhotocount());
        v.put("createtime", app.getCreateTime());
        return v;
    }

    private static ContentValues assetValues(Asset a) {
        ContentValues v = new ContentValues();
        v.put("assetuuid", a.getAssetuuid());
        v.put("appuuid", a.getAppuuid());
        v.put("file", a.file());
        v.put("width", a.getWidth());
        v.put("height", a.getHeight());
        v.put("srcwidth", a.getSrcWidth());
        v.put("srcheight", a.getSrcHeight());
        v.put("orientation", a.getOrientation());
        v.put("date", a.getDate());
        v.put("datestr", a.getDateStr());
        v.put("drawdate", a.isDrawDate() ? 1 : 0);
        v.put("mime", a.getMime());
        v.put("animate", a.isAnimate() ? 1 : 0);
        v.put("printlayout", a.getPrintLayout());
        v.put("pageindex", a.getIndex());
        v.put("trynum", a.getTryNum());
        v.put("status", a.status);
        // getCropRect must not return null here. A null would throw, and the calling method's
        // handler would catch it, rolling back an insert or skipping an update.
        Rect r = a.getCropRect();
        v.put("cropleft", r.left);
        v.put("croptop", r.top);
        v.put("cropright", r.right);
        v.put("cropbottom", r.bottom);
        v.put("pic", a.getPic());
        v.put("smallpic", a.getSmallpic());
        v.put("photoid", a.getPhotoid());
        return v;
    }

    private ArrayList<App> queryApps(String where, String[] args) {
        ArrayList<App> list = new ArrayList<>();
        // Rows come back in insertion order. If reading fails partway, the rows already read are
        // returned, not an empty list.
        try (Cursor c = getReadableDatabase().query(T_APP, null, where, args, null, null, "_id ASC")) {
            while (c.moveToNext()) {
                App app = new App();
                app.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
                app.setUuid(str(c, "uuid"));
                app.setAppid(str(c, "appid"));
                app.setCartId(c.getLong(c.getColumnIndexOrThrow("cartid")));
                app.setUserid(str(c, "userid"));
                app.setProductType(str(c, "producttype"));
                app.setOrderNo(str(c, "orderno"));
                app.setStatus(str(c, "status"));
                app.setUploadMode(str(c, "uploadmode"));
                app.setTemplateno(str(c, "templateno"));
                app.setSizeType(str(c, "sizetype"));
                app.setPaperType(str(c, "papertype"));
                app.setMaterialType(str(c, "materialtype"));
                app.setPhotocount(str(c, "photocount"));
                app.setCreateTime(c.getLong(c.getColumnIndexOrThrow("createtime")));
                list.add(app);
            }
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
        }
        return list;
    }

    private ArrayList<Asset> queryAssetsWhere(String where, String[] args) {
        ArrayList<Asset> list = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query(T_ASSET, null, where, args, null, null, "appuuid ASC, sortindex ASC")) {
            while (c.moveToNext()) {
                // The stored photo is rebuilt column by column, and the crop rectangle is rebuilt
                // from its four integer columns.
                Asset a = new Asset(str(c, "file"), 0, 0);
                a.setWidth(str(c, "width"));
                a.setHeight(str(c, "height"));
                a.setAssetuuid(str(c, "assetuuid"));
                a.setAppuuid(str(c, "appuuid"));
                a.setSrcWidth(num(c, "srcwidth"));
                a.setSrcHeight(num(c, "srcheight"));
                a.setOrientation(num(c, "orientation"));
                a.setDate(str(c, "date"));
                a.setDateStr(str(c, "datestr"));
                a.setDrawDate(num(c, "drawdate") != 0);
                a.setMime(str(c, "mime"));
                a.setAnimate(num(c, "animate") != 0);
                a.setPrintLayout(num(c, "printlayout"));
                a.setIndex(str(c, "pageindex"));
                a.setTryNum(num(c, "trynum"));
                // status is assigned directly on the field, mirroring how assetValues reads it.
                a.status = num(c, "status");
                a.setCropRect(new Rect(num(c, "cropleft"), num(c, "croptop"), num(c, "cropright"), num(c, "cropbottom")));
                a.setPic(str(c, "pic"));
                a.setSmallpic(str(c, "smallpic"));
                a.setPhotoid(str(c, "photoid"));
                list.add(a);
            }
        } catch (Exception e) {
            AppLogger.logThrowable(LOG_TAG, e);
        }
        return list;
    }

    /**
     * Looking the column up by name throws if it is missing from the query. The query's catch
     * turns that into a log entry.
     */
    private static String str(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    private static int num(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }
}
