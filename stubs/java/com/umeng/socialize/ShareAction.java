/*
 * Stand-in for UMeng Share's com.umeng.socialize.ShareAction (not served by any registry this
 * build reaches). Sharing to a platform's app is not rebuilt: no platform app can be reached
 * through this stand-in, so share() reports to the caller's listener that the app is not
 * installed. MORE is no platform's app but the system's share: share() hands the text, a web
 * page's link and the picture (a file through the app's FileProvider, a url as its link) to the
 * system's chooser and reports the result.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ShareAction {
    private final Activity activity;
    private UMShareListener listener;
    private SHARE_MEDIA platform;
    private Object media;
    private String text;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.media = image;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.media = web;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public void share() {
        if (listener == null) {
            return;
        }
        listener.onStart(platform);
        if (platform != SHARE_MEDIA.MORE) {
            listener.onError(platform, new Throwable(UMShareAPI.notInstalledMessage(platform)));
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        String link = media instanceof UMWeb ? ((UMWeb) media).getUrl() : null;
        Object picture = media instanceof UMImage ? ((UMImage) media).getSource() : null;
        if (picture instanceof String) {
            link = (String) picture;
        } else if (picture != null) {
            try {
                send.setType("image/*").putExtra(Intent.EXTRA_STREAM, pictureUri(picture))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IOException e) {
                listener.onError(platform, e);
                return;
            }
        }
        String message = text == null ? link : link == null ? text : text + " " + link;
        if (message != null) {
            send.putExtra(Intent.EXTRA_TEXT, message);
        }
        activity.startActivity(Intent.createChooser(send, null));
        listener.onResult(platform);
    }

    /** The picture (a file, a bitmap or a file's bytes) as a content uri of the app's FileProvider. */
    private Uri pictureUri(Object picture) throws IOException {
        File file;
        if (picture instanceof File) {
            file = (File) picture;
        } else {
            file = new File(activity.getCacheDir(), "share.jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                if (picture instanceof Bitmap) {
                    ((Bitmap) picture).compress(Bitmap.CompressFormat.JPEG, 95, out);
                } else {
                    out.write((byte[]) picture);
                }
            }
        }
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
    }
}
