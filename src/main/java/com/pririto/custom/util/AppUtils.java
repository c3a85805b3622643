package com.pririto.custom.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.pririto.custom.card.VCard;
import com.pririto.custom.define.AppLogger;
import com.pririto.photoprint.R;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

/**
 * Small app-wide helpers: platform checks, web page URLs, money and size text, random names,
 * storage space, windows and soft input.
 */
public final class AppUtils {
    private static final String TAG = "AppUtils";

    /** The app's own web pages are served from hosts under this suffix. */
    private static final String APP_HOST_SUFFIX = ".example";
    /** Query parameter that signed page URLs carry; pages are compared without it. */
    private static final String SIGN_PARAM = "xmsign";
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final int DEFAULT_RANDOM_LENGTH = 16;
    /** Sources marked copyable by BitmapUtils.getImageInfo may skip re-encoding. */
    private static final boolean FAST_COMPRESS_ENABLED = true;

    private static final Random RANDOM = new SecureRandom();

    private AppUtils() {
    }

    // ---- platform checks ----

    /** Activity.isDestroyed() exists from API 17. */
    public static boolean hasJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** Screen recording uses MediaProjection, which exists from API 21. */
    public static boolean supportsScreenRecord() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /** From API 24 file Uris may not leave the app; a FileProvider Uri with a read grant is used. */
    public static boolean isFileProviderSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * HEIF images decode from API 28, so only then is a photo's mime type worth reading (HEIC and
     * WebP sources are converted before upload).
     */
    public static boolean shouldDetectMime() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isFastCompressEnabled() {
        return FAST_COMPRESS_ENABLED;
    }

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // ---- web pages ----

    public static boolean isHttpUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String lower = url.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** True for an http(s) page on one of the app's own hosts. */
    public static boolean isAppUrl(String url) {
        if (!isHttpUrl(url)) {
            return false;
        }
        try {
            String host = Uri.parse(url).getHost();
            return host != null && host.toLowerCase(Locale.US).endsWith(APP_HOST_SUFFIX);
        } catch (Exception e) {
            return false;
        }
    }

    /** A page is a root page when its path is empty or "/". */
    public static boolean isRootPage(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        try {
            String path = Uri.parse(url).getPath();
            return TextUtils.isEmpty(path) || "/".equals(path);
        } catch (Exception e) {
            return false;
        }
    }

    public static void loadUrl(WebView webView, String url) {
        if (webView == null || TextUtils.isEmpty(url)) {
            return;
        }
        webView.loadUrl(url);
    }

    /** Removes the sign parameter from a URL's query; other parameters keep their order. */
    public static String stripSignParam(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        int hash = url.indexOf('#', q);
        String fragment = hash >= 0 ? url.substring(hash) : "";
        String query = url.substring(q + 1, hash >= 0 ? hash : url.length());
        StringBuilder kept = new StringBuilder();
        for (String part : query.split("&")) {
            if (part.isEmpty() || part.equals(SIGN_PARAM) || part.startsWith(SIGN_PARAM + "=")) {
                continue;
            }
            if (kept.length() > 0) {
                kept.append('&');
            }
            kept.append(part);
        }
        String base = url.substring(0, q);
        return (kept.length() > 0 ? base + "?" + kept : base) + fragment;
    }

    // ---- numbers and text ----

    public static String formatMoney(double money) {
        return String.format(Locale.US, "%.2f", money);
    }

    /** Rounds half up to cents. */
    public static double roundPrice(double price) {
        return BigDecimal.valueOf(price).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** Two decimals, e.g. 3.3378 gives "3.34". */
    public static String formatDecimal(double value) {
        return new DecimalFormat("0.00").format(value);
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    public static String randomString() {
        return randomString(DEFAULT_RANDOM_LENGTH);
    }

    /** Lowercase letters and digits. */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    public static String newUuid() {
        return UUID.randomUUID().toString();
    }

    /** A unique file name without extension: the current time and a random suffix. */
    public static String newFileName() {
        return System.currentTimeMillis() + "_" + randomString(6);
    }

    /**
     * Up to count distinct random indices from 0 to size - 1, leaving out those in exclude. The
     * returned list may be changed by the caller.
     */
    public static List<Integer> pickRandomIndices(int size, int count, @Nullable List<Integer> exclude) {
        ArrayList<Integer> pool = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            if (exclude == null || !exclude.contains(i)) {
                pool.add(i);
            }
        }
        Collections.shuffle(pool, RANDOM);
        ArrayList<Integer> picked = new ArrayList<>();
        for (int i = 0; i < pool.size() && i < count; i++) {
            picked.add(pool.get(i));
        }
        return picked;
    }

    // ---- storage ----

    /** Free bytes on the volume holding path (or its nearest existing parent); 0 on failure. */
    public static long getAvailableBytes(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return 0;
        }
        try {
            StatFs stat = new StatFs(file.getAbsolutePath());
            return stat.getAvailableBytes();
        } catch (Exception e) {
            AppLogger.logThrowable(TAG, e);
            return 0;
        }
    }

    public static boolean hasFreeSpace(File dir, int megabytes) {
        return dir != null && getAvailableBytes(dir.getAbsolutePath()) / 1024 / 1024 >= megabytes;
    }

    /** Asks the media scanner to index a new file so galleries show it. */
    public static void scanFile(Context context, String path) {
        if (context == null || TextUtils.isEmpty(path)) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    // ---- screen and windows ----

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Page thumbnails are a quarter of the screen width. */
    public static int getThumbSize(Context context) {
        return getScreenWidth(context) / 4;
    }

    /** Previews are rendered to the screen's short side. */
    public static int getPreviewSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels);
    }

    /** The largest bitmap the canvas can draw. */
    public static Point getCanvasSize(Canvas canvas) {
        return new Point(canvas.getMaximumBitmapWidth(), canvas.getMaximumBitmapHeight());
    }

    /** System window insets as {left, top, right, bottom}, or null before the window is attached. */
    public static Integer[] getWindowInsets(Window window) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        WindowInsets insets = window.getDecorView().getRootWindowInsets();
        if (insets == null) {
            return null;
        }
        return new Integer[]{insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()};
    }

    /** Hides the status and navigation bars until the user swipes them in. */
    public static void hideSystemBars(Window window) {
        if (window == null) {
            return;
        }
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void showSystemBars(Window window) {
        if (window == null) {
            return;
        }
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /** A full-screen dialog window: transparent, drawn under the status bar and into a cutout. */
    public static void setupDialogWindow(Window window) {
        if (window == null) {
            return;
        }
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(android.graphics.Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(lp);
        }
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    // ---- input ----

    public static void hideSoftInput(Activity activity) {
        if (activity == null) {
            return;
        }
        View focus = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken()
                    : activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /** Focuses the field, puts the cursor at the end and opens the soft keyboard for it. */
    public static void prepareEditText(EditText editText) {
        if (editText == null) {
            return;
        }
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
        editText.post(() -> {
            InputMethodManager imm = (InputMethodManager) editText.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Replaces the watcher set by an earlier call (kept in a view tag), so a recycled field has at
     * most one. A null watcher just removes the old one.
     */
    public static void setTextWatcher(EditText editText, @Nullable TextWatcher watcher) {
        if (editText == null) {
            return;
        }
        Object old = editText.getTag(R.id.edit_text_watcher_tag);
        if (old instanceof TextWatcher) {
            editText.removeTextChangedListener((TextWatcher) old);
        }
        editText.setTag(R.id.edit_text_watcher_tag, watcher);
        if (watcher != null) {
            editText.addTextChangedListener(watcher);
        }
    }

    /** Drops emoji and other symbol characters that printed text cannot show. */
    public static class BlockedCharFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            StringBuilder kept = null;
            for (int i = start; i < end; i++) {
                char c = source.charAt(i);
                if (isBlocked(c)) {
                    if (kept == null) {
                        kept = new StringBuilder(source.subSequence(start, i));
                    }
                } else if (kept != null) {
                    kept.append(c);
                }
            }
            return kept == null ? null : kept.toString();
        }

        private static boolean isBlocked(char c) {
            int type = Character.getType(c);
            return Character.isSurrogate(c) || type == Character.OTHER_SYMBOL
                    || (Character.isISOControl(c) && c != '\n');
        }
    }

    // ---- system screens ----

    public static void openAppSettings(Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.logThrowable(TAG, e);
        }
    }

    /** Opens the dialer with the number filled in; the user places the call. */
    public static void callPhone(Context context, String phone) {
        if (context == null || TextUtils.isEmpty(phone)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.logThrowable(TAG, e);
        }
    }

    /** A short vibration, e.g. when a drag starts. */
    public static void vibrate(Context context) {
        if (context == null) {
            return;
        }
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(30);
            }
        } catch (SecurityException e) {
            AppLogger.logThrowable(TAG, e);
        }
    }

    /**
     * Opens the system "new contact" screen filled from a business card's fields. The name field
     * (or else the title) becomes the contact name.
     */
    public static void saveVCardList(Context context, List<VCard.VCardBean> list, String title) {
        if (context == null || list == null || list.isEmpty()) {
            return;
        }
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        String name = title;
        ArrayList<ContentValues> extra = new ArrayList<>();
        for (VCard.VCardBean bean : list) {
            if (bean == null || TextUtils.isEmpty(bean.value)) {
                continue;
            }
            String flag = bean.flag == null ? "" : bean.flag;
            switch (flag) {
                case VCard.PropertyNames.nameKey:
                    name = bean.value;
                    break;
                case VCard.PropertyNames.phoneKey:
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, bean.value);
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
                    break;
                case VCard.PropertyNames.telKey:
                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, bean.value);
                    intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                    break;
                case VCard.PropertyNames.faxKey:
                    intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, bean.value);
                    intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
                    break;
                case VCard.PropertyNames.emailKey:
                    intent.putExtra(ContactsContract.Intents.Insert.EMAIL, bean.value);
                    break;
                case VCard.PropertyNames.companyKey:
                    intent.putExtra(ContactsContract.Intents.Insert.COMPANY, bean.value);
                    break;
                case VCard.PropertyNames.jobTitleKey:
                    intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, bean.value);
                    break;
                case VCard.PropertyNames.addrKey:
                    intent.putExtra(ContactsContract.Intents.Insert.POSTAL, bean.value);
                    break;
                case VCard.PropertyNames.webKey: {
                    ContentValues row = new ContentValues();
                    row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                    row.put(ContactsContract.CommonDataKinds.Website.URL, bean.value);
                    extra.add(row);
                    break;
                }
                default: {
                    ContentValues row = new ContentValues();
                    row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
                    row.put(ContactsContract.CommonDataKinds.Note.NOTE,
                            (TextUtils.isEmpty(bean.flagStr) ? flag : bean.flagStr) + ":" + bean.value);
                    extra.add(row);
                    break;
                }
            }
        }
        if (!TextUtils.isEmpty(name)) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        if (!extra.isEmpty()) {
            intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, extra);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLogger.logThrowable(TAG, e);
        }
    }
}
