package com.pririto.host;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * The device's media scanner (registered in robolectric.properties): a scanned JPEG joins the
 * media store (Photos), and the caller's listener hears of each file when its scan completes.
 */
@Implements(MediaScannerConnection.class)
public class MediaScanner {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) throws Exception {
        for (String path : paths) {
            Uri uri = Photos.scanned(new File(path));
            if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, uri));
        }
    }
}
