package com.pririto.custom.article;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * Reads the metadata of a video given by its Uri (a content or file Uri).
 */
public class VideoInfoReader {

    private VideoInfoReader() {
    }

    /**
     * The duration in milliseconds; 0 when the video gives none. Throws when the source cannot be
     * read.
     */
    public static long getDuration(@NonNull Context context, @NonNull Uri uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (TextUtils.isEmpty(value)) {
                return 0L;
            }
            return Long.parseLong(value.trim());
        } finally {
            retriever.release();
        }
    }
}
