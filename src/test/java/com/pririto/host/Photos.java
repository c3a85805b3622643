package com.pririto.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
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
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The device's photos: its external storage, mounted with free space, and a media-store provider
 * under the "media" authority that lists the JPEGs put there, with the columns each query asks
 * for. The host fills it from the folder in the system property host.photos (each JPEG under it,
 * its folder's name as its album); tests add photos of the sizes they need, made at run time.
 * Files that the media scanner is asked about are listed too.
 */
public class Photos extends ContentProvider {
    private static final String[] COLUMNS = {Media._ID, Media.SIZE, Media.BUCKET_ID, Media.DATE_TAKEN,
            Media.BUCKET_DISPLAY_NAME, Media.DATA, Media.MIME_TYPE, Media.ORIENTATION, Media.DATE_MODIFIED,
            Media.DATE_ADDED, Media.WIDTH, Media.HEIGHT};
    private static final List<Object[]> rows = new ArrayList<>();
    /** The application (one a test) whose device the rows belong to. */
    private static Object installedFor;

    /** Mounts the storage and sets up the media store once for the running application, with the setting's photos. */
    public static void install() throws Exception {
        if (installedFor == RuntimeEnvironment.getApplication()) return;
        installedFor = RuntimeEnvironment.getApplication();
        rows.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 19, 1 << 19);
        Robolectric.setupContentProvider(Photos.class, "media");
        String folder = System.getProperty("host.photos", "");
        if (!folder.isEmpty()) copyFrom(new File(folder));
    }

    private static void copyFrom(File folder) throws Exception {
        File[] files = folder.listFiles();
        if (files == null) throw new IllegalArgumentException("host.photos: no folder " + folder);
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                copyFrom(file);
            } else if (file.getName().toLowerCase().matches(".*\\.jpe?g")) {
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folder.getName());
                dir.mkdirs();
                File copy = new File(dir, file.getName());
                Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                list(copy, folder.getName());
            }
        }
    }

    /** Writes COUNT photos of W x H pixels into the folder BUCKET and lists them. */
    public static List<File> add(String bucket, int count, int w, int h) throws Exception {
        install();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), bucket);
        dir.mkdirs();
        List<File> files = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            g.setColor(new Color(Color.HSBtoRGB((rows.size() + 1) / 7f, 0.6f, 0.9f)));
            g.fillRect(0, 0, w, h);
            g.dispose();
            File file = new File(dir, "IMG_" + (rows.size() + 1) + ".jpg");
            ImageIO.write(image, "jpg", file);
            list(file, bucket);
            files.add(file);
        }
        return files;
    }

    /** A file that the media scanner was asked about: a JPEG is listed in its folder; its content URI, or null. */
    public static Uri scanned(File file) throws Exception {
        if (installedFor != RuntimeEnvironment.getApplication() || !file.getName().toLowerCase().matches(".*\\.jpe?g")) return null;
        for (Object[] row : rows) {
            if (file.getAbsolutePath().equals(row[5])) return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, (Long) row[0]);
        }
        return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, list(file, file.getParentFile().getName()));
    }

    private static long list(File file, String bucket) throws Exception {
        BufferedImage image = ImageIO.read(file);
        long id = rows.size() + 1;
        long time = System.currentTimeMillis() / 1000 - id * 60;
        rows.add(new Object[]{id, file.length(), String.valueOf(bucket.hashCode()), time * 1000, bucket,
                file.getAbsolutePath(), "image/jpeg", 0, time, time, image.getWidth(), image.getHeight()});
        return id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor cursor = new MatrixCursor(columns);
        if (!uri.toString().startsWith(Media.EXTERNAL_CONTENT_URI.toString())) return cursor;
        int offset = args == null ? 0 : args.getInt(ContentResolver.QUERY_ARG_OFFSET, 0);
        int limit = args == null ? Integer.MAX_VALUE : args.getInt(ContentResolver.QUERY_ARG_LIMIT, Integer.MAX_VALUE);
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort((a, b) -> ((String) b[2]).compareTo((String) a[2]) != 0
                ? ((String) b[2]).compareTo((String) a[2]) : Long.compare((Long) b[0], (Long) a[0]));
        List<String> known = Arrays.asList(COLUMNS);
        for (int i = offset; i < sorted.size() && i < offset + (long) limit; i++) {
            Object[] row = new Object[columns.length];
            for (int c = 0; c < columns.length; c++) {
                int at = known.indexOf(columns[c]);
                row[c] = at < 0 ? null : sorted.get(i)[at];
            }
            cursor.addRow(row);
        }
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
