/*
 * Sends images, files, text, web links and WeChat mini-program cards to social apps or the system
 * share sheet, and resolves local files to shareable content Uris. Most share calls build a
 * UMImage or UMWeb and hand it to a Umeng ShareAction. Direct QQ shares go through the Tencent SDK
 * and are adapted back to the Umeng callback interface by QqShareListener. Mini-program cards are
 * sent with the WeChat SDK, and SMS goes through the system composer. The class holds no mutable
 * state. initPlatformConfig registers the platform keys and FileProvider authorities, and is
 * presumably meant to run before any Umeng share.
 */
package com.pririto.custom.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.pririto.custom.activity.BApp;
import com.pririto.custom.define.AppConstants;
import com.pririto.custom.define.AppLogger;
import com.pririto.custom.define.WorksItem;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Map;

public class ShareHelper {
    public static final String PROMOTION = "promotion";
    public static final String ECARD = "ecard";
    public static final String WEB = "web";
    /**
     * Log tag shared by every method here and by the nested listener classes.
     */
    protected static final String TAG = "ShareHelper";

    /**
     * Fallback callback used whenever a caller passes a null UMShareListener; it only writes log
     * lines, so such callers get no other feedback about the outcome.
     */
    private static final UMShareListener DEFAULT_LISTENER = new UMShareListener() {

        @Override
        public void onStart(SHARE_MEDIA share_media) {
            AppLogger.logDebug(TAG, "share onStart");
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            AppLogger.logDebug(TAG, "share onResult");
            AppConstants.logError(TAG, "分享成功");
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            AppLogger.logErrorWithTrace(TAG, "share onError", throwable);
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            AppLogger.logDebug(TAG, "share onCancel");
        }
    };

    /**
     * Umeng auth callback whose methods all do nothing, so a subclass needs to override only the
     * callbacks it cares about.
     */
    public static class AuthListener implements UMAuthListener {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
        }

        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
        }
    }
	
    /**
     * Share payload that can be passed between components as a Parcelable; its fields are public
     * and any of them may be null.
     */
    public static class WebContent implements Parcelable {
        public String webpageUrl;
        public String thumbUrl;
        public String title;
        public String description;
        public String extraData;
        /**
         * Despite its name, the WorksItem constructor stores the item's mini-program share picture
         * here.
         */
        public String type;
        public String miniProgramPath;

        /**
         * Only the Parcel constructor fills this; neither public constructor does.
         */
        public String extraInfo;

        public WebContent() {
        }

        /**
         * Returns this, so the call can be chained after a constructor.
         */
        public WebContent setMiniProgramPath(String miniProgramPath) {
            this.miniProgramPath = miniProgramPath;
            return this;
        }

        /**
         * Leaves miniProgramPath and extraInfo null.
         */
        public WebContent(String description, String thumbUrl, String title, String webpageUrl, String extraData, String type) {
            this.description = description;
            this.thumbUrl = thumbUrl;
            this.title = title;
            this.webpageUrl = webpageUrl;
            this.extraData = extraData;
            this.type = type;
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; changing either method
         * alone shifts every later field into the wrong slot.
         */
        protected WebContent(Parcel in) {
            webpageUrl = in.readString();
            thumbUrl = in.readString();
            title = in.readString();
            description = in.readString();
            extraData = in.readString();
            type = in.readString();
            miniProgramPath = in.readString();
            extraInfo = in.readString();
        }

        public static final Creator<WebContent> CREATOR = new Creator<WebContent>() {
            @Override
            public WebContent createFromParcel(Parcel in) {
                return new WebContent(in);
            }

            @Override
            public WebContent[] newArray(int size) {
                return new WebContent[size];
            }
        };

        @Override
        public int describeContents() {
            // No file descriptors are written, so the content flags are 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(webpageUrl);
            dest.writeString(thumbUrl);
            dest.writeString(title);
            dest.writeString(description);
            dest.writeString(extraData);
            dest.writeString(type);
            dest.writeString(miniProgramPath);
            dest.writeString(extraInfo);
        }

        /**
         * Fills every field except extraInfo from a work item; extraData receives the work number.
         */
        public WebContent(@NonNull WorksItem item) {
            description = item.getSharecontent();
            thumbUrl = item.getSharepic();
            // Falls back to the plain title when the share title is null or empty, so a work with
            // no share title still gets a caption.
            title = (TextUtils.isEmpty(item.getSharetitle()))
                    ? item.getTitle() : item.getSharetitle();
            webpageUrl = item.getShareurl();
            extraData = item.getWorkno();
            type = item.getSharePicMini();
            miniProgramPath = item.getShareUrlMini();
        }
    }

    /**
     * Builds a transaction id from the current millisecond time, for example "weapp" followed by
     * the digits of currentTimeMillis; two calls in the same millisecond give the same id.
     */
    private static String makeUniqueId(String prefix) {
        if (prefix == null) {
            return String.valueOf(System.currentTimeMillis());
        }
        return prefix + System.currentTimeMillis();
    }

    /**
     * Maps a file to a MediaStore audio Uri: it returns the existing row for the path, or inserts
     * a new row if the file exists, and otherwise returns def.
     */
    public static Uri getAudioUri(Context context, File filePath, Uri def) {
        Cursor cr = null;
        try {
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Matches on the DATA column, which holds the absolute path, so only a row registered
            // under the exact same path string is found.
            cr = context.getContentResolver().query(uri, new String[]{MediaStore.Audio.Media._ID},
                    MediaStore.Audio.Media.DATA + "=? ",
                    new String[]{filePath.getAbsolutePath()}, null);
            // A row is found, so its _ID is appended to the collection Uri, as in
            // EXTERNAL_CONTENT_URI plus "/42". If the _ID column is missing, control falls through
            // to return def without inserting.
            if (cr != null && cr.moveToFirst()) {
                int index = cr.getColumnIndex(MediaStore.Audio.Media._ID);
                if (index >= 0) {
                    return ContentUris.withAppendedId(uri, cr.getInt(index));
                }
            } else {
                // Only reached when the query returned null or no rows; a file that does not exist
                // is never inserted.
                if (filePath.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Audio.Media.DATA, filePath.getAbsolutePath());
                    Uri u = context.getContentResolver().insert(uri, values);
                    if (u != null) {
                        return u;
                    }
                }
            }
            // Also the result when the insert returned null.
            return def;
        } finally {
            // The cursor is closed on every path, including the early returns above.
            if (cr != null) {
                cr.close();
            }
        }
    }

    /**
     * 根据filepath查询uri.
     */
    public static Uri getShareUri(Context context, File filePath) {
        // Holds the FileProvider Uri; it is returned unchanged when the MIME type is empty or not
        // video, image or audio.
        Uri def;
        if (Build.VERSION.SDK_INT < 24) {
            def = Uri.fromFile(filePath);
            return def;
        }

        // The authority is the package name plus ".fileprovider", and it has to match a provider
        // declared in the manifest; FileProvider throws IllegalArgumentException for a file
        // outside its configured paths.
        def = FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider",
                filePath);

        ContentResolver resolver = context.getContentResolver();
        // The resolver derives the type from the file name through the FileProvider, so "clip.mp4"
        // resolves to video/mp4 and is routed to getVideoUri.
        if (def != null && !TextUtils.isEmpty(def.toString())) {
            String type = resolver.getType(def);
            if (!TextUtils.isEmpty(type)) {
                // contains rather than startsWith is used, so any type string that includes the
                // prefix selects that media table.
                if (type.contains("video/")) {
                    // type is video.
                    return getVideoUri(context, filePath, def);
                } else if (type.contains("image/")) {
                    // type is image
                    return getImageUri(context, filePath, def);
                } else if (type.contains("audio/")) {
                    // type is audio
                    return getAudioUri(context, filePath, def);
                }
                // type is others
            }
        }
        // Reached for other types, such as application/pdf, or when no type is known.
        return def;
    }

    /**
     * Same lookup-or-insert logic as getAudioUri, but against the MediaStore images table.
     */
    public static Uri getImageUri(Context context, File filePath, Uri def) {
        Cursor cr = null;
        try {
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            cr = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[]{filePath.getAbsolutePath()}, null);
            if (cr != null && cr.moveToFirst()) {
                int index = cr.getColumnIndex(MediaStore.Images.Media._ID);
                if (index >= 0) {
                    return ContentUris.withAppendedId(uri, cr.getInt(index));
                }
            } else {
                if (filePath.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath.getAbsolutePath());
                    Uri u = context.getContentResolver().insert(uri, values);
                    if (u != null) {
                        return u;
                    }
                }
            }
            return def;
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
    }

    /**
     * Same lookup-or-insert logic as getAudioUri, but against the MediaStore video table.
     */
    public static Uri getVideoUri(Context context, File filePath, Uri def) {
        Cursor cr = null;
        try {
            Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            cr = context.getContentResolver().query(uri, new String[]{MediaStore.Video.Media._ID},
                    MediaStore.Video.Media.DATA + "=? ",
                    new String[]{filePath.getAbsolutePath()}, null);
            if (cr != null && cr.moveToFirst()) {
                int index = cr.getColumnIndex(MediaStore.Video.Media._ID);
                if (index >= 0) {
                    return ContentUris.withAppendedId(uri, cr.getInt(index));
                }
            } else {
                if (filePath.exists()) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.DATA, filePath.getAbsolutePath());
                    Uri u = context.getContentResolver().insert(uri, values);
                    if (u != null) {
                        return u;
                    }
                }
            }
            return def;
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
    }

    /**
     * Opens the released build of a WeChat mini program whose original id is given, at an optional
     * page path.
     */
    public static void launchMiniProgram(Context context, String id, String path) {
        // A null context or an empty id returns without any request or callback.
        if (context == null || TextUtils.isEmpty(id)) {
            return;
        }
        final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

        IWXAPI api = WXAPIFactory.createWXAPI(context, WEIXIN_APP_ID);

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = id;
        req.path = path;
        // Always targets the release build; test and preview builds are not reachable through this
        // method.
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        api.sendReq(req);
    }

    /**
     * Registers the app keys and FileProvider authorities for QQ, WeChat and Sina Weibo with Umeng
     * and turns off SDK logging.
     */
    public static void initPlatformConfig() {
        UMConfigure.setLogEnabled(false);
        // These authorities are fixed strings and do not follow the runtime package name the way
        // getShareUri does.
        PlatformConfig.setFileProvider("com.pririto.photoprint.fileProvider");
        PlatformConfig.setQQZone("YOUR_QQ_APP_ID",
                "YOUR_QQ_APP_KEY");
        PlatformConfig.setQQFileProvider("com.pririto.photoprint.fileProvider");
        PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID",
                "YOUR_WEIXIN_APP_SECRET");
        PlatformConfig.setWXFileProvider("com.pririto.photoprint.fileprovider");
        PlatformConfig.setSinaWeibo("YOUR_SINA_APP_KEY",
                "YOUR_SINA_APP_SECRET",
                "http://sns.whalecloud.com");
        PlatformConfig.setSinaFileProvider("com.pririto.photoprint.fileprovider");
    }

    /**
     * Shared final step for image shares: it attaches the listener, platform, image and optional
     * text, then starts the Umeng share.
     */
    private static void doShare(Activity activity, SHARE_MEDIA share_media, UMImage image, String text, UMShareListener listener) {
        // A null activity, image or platform returns silently without calling the listener.
        if (activity == null) {
            return;
        }
        if (image == null) {
            return;
        }
        if (share_media == null) {
            return;
        }
        // Resolved before the try block, so the catch clause below always has a listener to report
        // to.
        if (listener == null) {
            listener = DEFAULT_LISTENER;
        }
        try {
            ShareAction action = new ShareAction(activity)
                    .setCallback(listener)
                    .setPlatform(share_media)
                    .withMedia(image);
            // A Sina Weibo share with no text gets a default caption, while other platforms go out
            // with no text at all.
            if (SHARE_MEDIA.SINA == share_media && TextUtils.isEmpty(text)) {
                text = "分享图片";
            }

            if (!TextUtils.isEmpty(text)) {
                action.withText(text);
            }
            action.share();
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(share_media, new Throwable("出错了!"));
        }
    }

    /**
     * Image-only variant that passes null text.
     */
    public static void shareBitmap(Activity activity, SHARE_MEDIA share_media, Bitmap bitmap, UMShareListener listener) {
        shareBitmapWithText(activity, share_media, bitmap, null, listener);
    }

    /**
     * Shares the bitmap itself with a compressed copy of it as the thumbnail.
     */
    public static void shareBitmapWithText(Activity activity, SHARE_MEDIA share_media, Bitmap bitmap, String text, UMShareListener listener) {
        // A null or recycled bitmap returns without calling the listener.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }

        UMImage image = new UMImage(activity.getApplicationContext(), bitmap);

        // 18000 is the size limit passed to BitmapUtils for the thumbnail bytes; the full bitmap
        // is still shared as the main image.
        byte[] thumb = BitmapUtils.compressBitmap(bitmap, 18000);
        image.setThumb(new UMImage(activity.getApplicationContext(), thumb));

        doShare(activity, share_media, image, text, listener);
    }

    /**
     * Sends a local image file; QQ takes a separate Tencent SDK path and every other platform goes
     * through doShare.
     */
    public static void shareImageFile(Activity activity, SHARE_MEDIA share_media, File image, String text, @NonNull UMShareListener listener) {
        if (image == null || !image.exists()) {
            return;
        }
        AppLogger.logDebug(TAG, "分享图片：" + image.getAbsolutePath());

        // QQ skips the thumbnail work below and is given the file path directly, with the Umeng
        // listener wrapped so that callers get the same callbacks.
        if (SHARE_MEDIA.QQ == share_media) {
            shareImageToQq(activity, image, new QqShareListener(listener));
            return;
        }

        // Target length for the sampled decode used only to make the thumbnail.
        final int REDUCED_LENGTH = 1500;
        //文件较大时，显的文件缩略图
        Bitmap bitmap = BitmapUtils.decodeSampled(image, REDUCED_LENGTH);

        UMImage toShare;
        // If sampling fails, the file itself becomes the thumbnail.
        if (bitmap == null) {
            toShare = new UMImage(activity.getApplicationContext(), image);

        } else {
            // The thumbnail is turned into bytes before the sampled bitmap is recycled, so the
            // recycle cannot affect it.
            byte[] thumb = BitmapUtils.compressBitmap(bitmap, 18000);
            toShare = new UMImage(activity.getApplicationContext(), thumb);
            //判断Bitmap没有被回收
            if (bitmap.isRecycled() == false) {
                //回收Bitmap
                bitmap.recycle();
            }
        }

        // The full file is always the shared image; only its thumbnail depends on the branch
        // above.
        UMImage shareImage = new UMImage(activity.getApplicationContext(), image);
        shareImage.setThumb(toShare);
        doShare(activity, share_media, shareImage, text, listener);
    }

    /**
     * Shares a local image to QQ through the Tencent SDK with the app's FileProvider authority,
     * using req_type 5 and the absolute file path.
     */
    public static void shareImageToQq(Activity activity,
                                      @NonNull File image, @NonNull QqShareListener listener) {
        Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity,
                AppConstants.getFileProviderAuthority(activity));

        // If the SDK returns no instance, nothing is sent and the listener is never called.
        if (tencent != null) {
            Bundle params = new Bundle();
            params.putString("imageLocalUrl", image.getAbsolutePath());
            params.putString("appName", "口袋冲印");
            params.putInt("req_type", 5);
            tencent.shareToQQ(activity, params, listener);
        }
    }

    /**
     * Image-only variant that passes null text.
     */
    public static void shareImageUrl(Activity activity, SHARE_MEDIA share_media, String url, UMShareListener listener) {
        shareImageUrlWithText(activity, share_media, url, null, listener);
    }

    /**
     * Shares a remote image by URL.
     */
    public static void shareImageUrlWithText(Activity activity, SHARE_MEDIA share_media, String url, String text, UMShareListener listener) {
        if (activity == null) {
            return;
        }

        if (TextUtils.isEmpty(url)) {
            return;
        }
        // SMS cannot carry the image, so it sends a text message that contains the URL; see
        // sendSmsWithAddress.
        if (SHARE_MEDIA.SMS == share_media) {
            sendSmsWithAddress(activity, "分享图片", null, url, null, listener);
            return;
        }

        // The same URL serves as both the image and its thumbnail.
        UMImage image = new UMImage(activity.getApplicationContext(), url);
        UMImage thumb = new UMImage(activity.getApplicationContext(), url);

        image.setThumb(thumb);
        doShare(activity, share_media, image, text, listener);
    }

    /**
     * Opens the system chooser with an ACTION_SEND intent that streams the given Uri.
     */
    public static void shareFileIntent(Activity activity, String subject, Uri uri, String mimeType) {
        if (activity == null) {
            return;
        }

        if (uri == null) {
            return;
        }

        if (mimeType == null) {
            return;
        }

        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            // The read-grant flag lets the receiving app open a content Uri such as one from
            // getShareUri.
            share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setType(mimeType);

            if (!TextUtils.isEmpty(subject)) {
                share.putExtra(Intent.EXTRA_SUBJECT, subject);
            }

            share.putExtra(Intent.EXTRA_STREAM, uri);
            AppConstants.logInfo(TAG, "Share uri: " + uri);
            activity.startActivity(Intent.createChooser(share, "分享"));
            // Records the "share_video" analytics event for every share made here, whatever the
            // MIME type.
            AppConstants.AnalyticsEvents.onEvent(activity, "share_video");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares plain text through the system chooser, using the subject both as the extra and as the
     * chooser title.
     */
    public static void shareText(Activity activity, String subject, String text) {
        if (activity == null) {
            return;
        }
        try {
            // Null or empty text is replaced by a single space.
            if (TextUtils.isEmpty(text)) {
                text = " ";
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            activity.startActivity(Intent.createChooser(sendIntent, subject));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares a web page to QQ through the Tencent SDK, with title and summary truncated to fit the
     * SDK fields.
     */
    public static void shareQqWebpage(Activity activity, String thumbUrl, @NonNull String webpageUrl, String title, String description, @NonNull QqShareListener listener) {
        // A null activity or SDK instance is reported as a cancel, so the caller always gets a
        // callback on these paths.
        if (activity == null) {
            listener.onCancel();
            return;
        }

        Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity,
                AppConstants.getFileProviderAuthority(activity));

        if (tencent == null) {
            listener.onCancel();
            return;
        }

        Bundle params = new Bundle();
        //imageUrl 分享图片
        if (!TextUtils.isEmpty(thumbUrl)) {
            // Left out when empty, so the card is sent without a picture.
            params.putString("imageUrl", thumbUrl);
        }

        params.putString("targetUrl", webpageUrl);
        params.putString("appName", "口袋冲印");
        params.putInt("req_type", 1);

        // An empty title falls back to the app name; a longer title keeps only its first 30 chars,
        // so a 45-char title is cut to 30.
        if (TextUtils.isEmpty(title)) {
            title = "口袋冲印";
        } else {
            //限制标题的长度
            if (title.length() > 30) {
                title = title.substring(0, 30);
            }
        }

        //标题长度可能会有限制
        params.putString("title", title);

        // The summary is sent only when present and is cut to 40 chars; a 55-char description
        // keeps its first 40.
        if (!TextUtils.isEmpty(description)) {
            if (description.length() > 40) {
                description = description.substring(0, 40);
            }
            params.putString("summary", description);
        }
        tencent.shareToQQ(activity, params, listener);
    }

    //系统提供分享短信
    public static void sendSms(Context context, String text, String phoneNumber, UMShareListener listener) {
        // A null context returns without a callback; null text becomes empty and a null listener
        // becomes the default one.
        if (context == null) {
            return;
        }

        if (text == null) {
            text = "";
        }

        if (listener == null) {
            listener = DEFAULT_LISTENER;
        }

        try {
            // onStart and onResult bracket only the launch of the composer, so onResult means the
            // SMS app opened, not that a message was sent.
            listener.onStart(SHARE_MEDIA.SMS);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SENDTO);
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The phone number is passed through StringUtils.formatPhone and appended after the
            // "smsto:" scheme.
            sendIntent.setData(Uri.parse("smsto:".concat(StringUtils.formatPhone(phoneNumber))));
            sendIntent.putExtra("sms_body", text);
            context.startActivity(sendIntent);
            listener.onResult(SHARE_MEDIA.SMS);
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(SHARE_MEDIA.SMS, new Throwable(e.getMessage()));
        }
    }

    //系统提供分享短信
    public static void sendSmsWithAddress(Context context, String msg, String subject, String url, String phone, UMShareListener listener) {
        // Builds the message body from msg, subject and url. For example "A", "B" and "u" give "A
        // B，地址：u", an empty msg and subject with "u" give "地址：u", and "A" with no subject gives "A
        // ，地址：u".
        String text = "";
        if (!TextUtils.isEmpty(msg)) {
            text += msg + " ";
        }

        if (!TextUtils.isEmpty(subject)) {
            text += subject;
        }

        // The comma separator appears only when something precedes the address.
        if (!TextUtils.isEmpty(url)) {
            if (!TextUtils.isEmpty(text)) {
                text += "，地址：";
            } else {
                text += "地址：";
            }
            text += url;
        }

        // The phone number may be null; it is passed to sendSms as it is.
        sendSms(context, text, phone, listener);
    }

    /**
     * MIME type strings for callers of shareFileIntent; source retention means it leaves no trace
     * at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)

    public @interface MimeTypes {
        String MIME_TEXT_PLAIN = "text/plain";
        String MIME_IMAGE_ANY = "image/*";
        String MIME_AUDIO_ANY = "audio/*";
        String MIME_VIDEO_MP4 = "video/mp4";
        String MIME_ANY = "*/*";
    }

    /**
     * Sends a WeChat mini-program card to a chat. The page path depends on type, and webUrl is the
     * fallback page for clients that cannot open mini programs.
     */
    public static void shareMiniProgramWithBitmap(Activity activity, String type, String id, String name,
                                                  String content, Bitmap bmp, String webUrl, UMShareListener listener) {
        if (activity == null) {
            return;
        }
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = webUrl;
        miniProgramObj.miniprogramType = 0;// 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID";     // 小程序原始id
        // For PROMOTION the Base64 of webUrl is put into the web-view page's query. Any other type
        // gives "/pages/share/index?action=<type>&id=<id>", so ECARD with id 42 gives
        // action=ecard&id=42.
        if (PROMOTION.equals(type)) {
            miniProgramObj.path = "/pages/webview/web?url=" + Base64Utils.encode(webUrl);//小程序页面路径
        } else {
            miniProgramObj.path = "/pages/share/index?action=" + type + "&id=" + id;//小程序页面路径
        }

        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = name;                    // 小程序消息title
        msg.description = content;               // 小程序消息desc
        // A missing or recycled cover falls back to the app-wide share cover. If that is also
        // unusable, the listener, when not null, gets an error and nothing is sent.
        if (bmp == null || bmp.isRecycled()) {
            bmp = BApp.getShareCoverBitmap();
            if (bmp == null || bmp.isRecycled()) {
                if (listener != null) {
                    listener.onError(SHARE_MEDIA.WEIXIN, new Throwable("获取分享图片出错!"));
                }
                return;
            }
        }
        // 128 * 1000 = 128000 is the limit passed to BitmapUtils for the cover bytes.
        msg.thumbData = BitmapUtils.compressBitmap(bmp, 128 * 1000);  // 小程序消息封面图片，小于128k


        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Without a listener error above, the listener is never called, because WeChat reports
        // results through its own callback.
        req.transaction = makeUniqueId("weapp");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;  // 目前支持会话

        // Created from the Application context, so the API object does not hold the activity.
        IWXAPI api = WXAPIFactory.createWXAPI(activity.getApplication(), "YOUR_WEIXIN_APP_ID", false);
        api.sendReq(req);
    }

    /**
     * Same flow as shareMiniProgramWithBitmap, but the card always opens the mini program's home
     * page.
     */
    public static void shareMiniProgramDefault(Activity activity, String name, String content, Bitmap bmp, String webUrl, UMShareListener listener) {
        if (activity == null) {
            return;
        }
        WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
        miniProgramObj.webpageUrl = webUrl;
        miniProgramObj.miniprogramType = 0;// 正式版:0，测试版:1，体验版:2
        miniProgramObj.userName = "YOUR_MINI_PROGRAM_ID";     // 小程序原始id
        miniProgramObj.path = "/pages/index/index";//小程序页面路径
        WXMediaMessage msg = new WXMediaMessage(miniProgramObj);
        msg.title = name;                    // 小程序消息title
        msg.description = content;               // 小程序消息desc
        if (bmp == null || bmp.isRecycled()) {
            bmp = BApp.getShareCoverBitmap();
            if (bmp == null || bmp.isRecycled()) {
                if (listener != null) {
                    listener.onError(SHARE_MEDIA.WEIXIN, new Throwable("获取分享图片出错!"));
                }
                return;
            }
        }
        msg.thumbData = BitmapUtils.compressBitmap(bmp, 128 * 1000);  // 小程序消息封面图片，小于128k

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = makeUniqueId("weapp");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;  // 目前支持会话:

        IWXAPI api = WXAPIFactory.createWXAPI(activity.getApplication(), "YOUR_WEIXIN_APP_ID", false);
        api.sendReq(req);
    }

    /**
     * Shares a WebContent as a Umeng web card built from its URL, title, thumbnail URL and
     * description.
     */
    public static void shareWebContent(Activity activity, SHARE_MEDIA share_media,
                                       WebContent content, UMShareListener listener) {
        if (activity == null) {
            return;
        }
        if (share_media == null) {
            return;
        }
        if (content == null) {
            return;
        }

        // SMS sends the title, description and URL as text; see sendSmsWithAddress.
        if (SHARE_MEDIA.SMS == share_media) {
            sendSmsWithAddress(activity, content.title, content.description, content.webpageUrl, null, listener);
            return;
        }

        // The card is built before the listener default is applied, so a null listener does not
        // change its content.
        UMWeb web = new UMWeb(content.webpageUrl);
        web.setTitle(content.title);
        web.setThumb(new UMImage(activity, content.thumbUrl));
        web.setDescription(content.description);

        // Failures inside the share are reported to the listener, while the null checks above
        // return silently.
        if (listener == null) {
            listener = DEFAULT_LISTENER;
        }
        try {
            new ShareAction(activity)
                    .setCallback(listener)
                    .setPlatform(share_media)
                    .withMedia(web).share();
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(share_media, new Throwable("出错了!"));
        }
    }

    /**
     * Shares a web card with an in-memory thumbnail; an empty URL or a null or recycled thumbnail
     * returns without a callback.
     */
    public static void shareWebBitmap(Activity activity, SHARE_MEDIA share_media,
                                      String title, String description, Bitmap thumb,
                                      String webpageUrl, UMShareListener listener) {
        if (TextUtils.isEmpty(webpageUrl)) {
            return;
        }
        if (thumb == null || thumb.isRecycled()) {
            return;
        }

        if (SHARE_MEDIA.SMS == share_media) {
            sendSmsWithAddress(activity, title, description, webpageUrl, null, listener);
            return;
        }

        UMWeb web = new UMWeb(webpageUrl);
        web.setTitle(title);
        web.setThumb(new UMImage(activity, thumb));
        web.setDescription(description);

        if (listener == null) {
            listener = DEFAULT_LISTENER;
        }
        try {
            new ShareAction(activity)
                    .setCallback(listener)
                    .setPlatform(share_media)
                    .withMedia(web).share();
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(share_media, new Throwable("出错了!"));
        }
    }

    /**
     * Shares a web card with a local file thumbnail. Every check sits inside one condition, so an
     * empty URL or a missing file does nothing at all.
     */
    public static void shareWebFile(Activity activity, SHARE_MEDIA share_media,
                                    String title, String description, File thumb,
                                    String webpageUrl, UMShareListener listener) {
        if (!TextUtils.isEmpty(webpageUrl) && thumb != null && thumb.exists()) {
            if (activity == null) {
                return;
            }

            if (share_media == null) {
                return;
            }

            if (SHARE_MEDIA.SMS == share_media) {
                sendSmsWithAddress(activity, title, description, webpageUrl, null, listener);
                return;
            }

            UMWeb web = new UMWeb(webpageUrl);

            web.setTitle(title);
            web.setThumb(new UMImage(activity, thumb));
            web.setDescription(description);

            if (listener == null) {
                listener = DEFAULT_LISTENER;
            }

            try {
                new ShareAction(activity)
                        .setCallback(listener)
                        .setPlatform(share_media)
                        .withMedia(web).share();
            } catch (Exception e) {
                e.printStackTrace();
                listener.onError(share_media, new Throwable("出错了!"));
            }
        }
    }

    /**
     * Shares a web card whose thumbnail is a remote image URL.
     */
    public static void shareWebUrlImage(Activity activity, SHARE_MEDIA share_media, String title, String description, String thumb, String webpageUrl, UMShareListener listener) {
        if (activity == null) {
            return;
        }

        // Both the thumbnail URL and the page URL are required; if either is missing, no SMS is
        // sent and no callback runs.
        if (TextUtils.isEmpty(thumb) || (TextUtils.isEmpty(webpageUrl))) {
            return;
        }

        if (SHARE_MEDIA.SMS == share_media) {
            sendSmsWithAddress(activity, title, description, webpageUrl, null, listener);
            return;
        }
        UMWeb web = new UMWeb(webpageUrl);

        web.setTitle(title);
        web.setThumb(new UMImage(activity, thumb));
        web.setDescription(description);

        if (listener == null) {
            listener = DEFAULT_LISTENER;
        }

        try {
            new ShareAction(activity)
                    .setCallback(listener)
                    .setPlatform(share_media)
                    .withMedia(web).share();
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(share_media, new Throwable("出错了!"));
        }
    }

    /**
     * Adapts Tencent IUiListener callbacks to a UMShareListener, always reporting the platform as
     * QQ so that QQ shares look like Umeng shares to the caller.
     */
    public static class QqShareListener implements IUiListener {
        private final UMShareListener listener;

        public QqShareListener(@NonNull UMShareListener listener) {
            this.listener = listener;
        }

        @Override
        public void onComplete(Object o) {
            listener.onResult(SHARE_MEDIA.QQ);
        }

        @Override
        public void onError(UiError uiError) {
            AppLogger.logError(TAG, "shareQQ onError." + uiError.toString());
            // The SDK error is passed on as a Throwable whose message is the UiError's string
            // form.
            listener.onError(SHARE_MEDIA.QQ,
                    new Throwable(uiError.toString()));
        }

        @Override
        public void onCancel() {
            listener.onCancel(SHARE_MEDIA.QQ);
        }

        /**
         * Warnings from the SDK are ignored and are not passed on to the wrapped listener.
         */
        @Override
        public void onWarning(int i) {

        }
    }

}
