package com.pririto.custom.making;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The device's photos for a test: JPEGs of the sizes asked for, written at run time to external
 * storage and listed by a media-store provider under the "media" authority; the storage is mounted
 * with free space, and its access granted as a person would in the system dialog.
 */
public class Photos extends ContentProvider {
    private static final String[] COLUMNS = {Media._ID, Media.SIZE, Media.BUCKET_ID, Media.DATE_TAKEN,
            Media.BUCKET_DISPLAY_NAME, Media.DATA, Media.MIME_TYPE, Media.ORIENTATION, Media.DATE_MODIFIED,
            Media.DATE_ADDED, Media.WIDTH, Media.HEIGHT};
    private static final List<Object[]> rows = new ArrayList<>();

    /** An empty photo library, with the storage permissions granted. */
    public static void install() {
        rows.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        Robolectric.setupContentProvider(Photos.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Writes COUNT photos of W x H pixels into the folder BUCKET and lists them. */
    public static List<File> add(String bucket, int count, int w, int h) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), bucket);
        dir.mkdirs();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            long id = rows.size() + 1;
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(new Color(Color.HSBtoRGB(id / 7f, 0.6f, 0.9f)));
            g.fillRect(0, 0, w, h);
            g.dispose();
            File file = new File(dir, "IMG_" + id + ".jpg");
            ImageIO.write(image, "jpg", file);
            long time = System.currentTimeMillis() / 1000 - id * 60;
            rows.add(new Object[]{id, file.length(), String.valueOf(bucket.hashCode()), time * 1000, bucket,
                    file.getAbsolutePath(), "image/jpeg", 0, time, time, w, h});
            files.add(file);
        }
        return files;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        if (!uri.toString().startsWith(Media.EXTERNAL_CONTENT_URI.toString())) return cursor;
        int offset = args == null ? 0 : args.getInt(ContentResolver.QUERY_ARG_OFFSET, 0);
        int limit = args == null ? Integer.MAX_VALUE : args.getInt(ContentResolver.QUERY_ARG_LIMIT, Integer.MAX_VALUE);
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort((a, b) -> ((String) b[2]).compareTo((String) a[2]) != 0
                ? ((String) b[2]).compareTo((String) a[2]) : Long.compare((Long) b[0], (Long) a[0]));
        for (int i = offset; i < sorted.size() && i < offset + (long) limit; i++) cursor.addRow(sorted.get(i));
        return cursor;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, (Bundle) null, null);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        for (Object[] row : rows) {
            if (uri.getLastPathSegment().equals(String.valueOf(row[0]))) {
                return ParcelFileDescriptor.open(new File((String) row[5]), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new java.io.FileNotFoundException(uri.toString());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
