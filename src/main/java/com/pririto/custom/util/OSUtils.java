/*
 * Identifies the device maker, ROM and emulator from Build fields, system properties and
 * reflective calls into platform and vendor classes, and measures the top display cutout (notch)
 * height and the current process name. getNotchHeight picks one vendor branch from the brand
 * checks; each branch first asks its has*Notch probe, then reads a cutout inset, a system dimen, a
 * vendor call or a fixed size. The notch height and the process name are cached in static fields,
 * so later calls skip the probes. Most probes catch their exceptions and answer false, null, an
 * empty string or zeros instead of failing.
 */
package com.pririto.custom.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pririto.custom.define.AppLogger;

import java.lang.reflect.Method;
import java.util.List;

/**
 * ROM
 */
public class OSUtils {
    private static final String TAG = "OSUtils";
    private static final String MIUI_VERSION_CODE_PROP = "ro.miui.ui.version.code";
    private static final String MIUI_VERSION_NAME_PROP = "ro.miui.ui.version.name";
    private static final String EMUI_VERSION_PROP = "ro.build.version.emui";
    private static final String BUILD_DISPLAY_ID_PROP = "ro.build.display.id";
    private static final String FLYME_NAME = "Flyme";
    private static final String FLYME_ICON_PROP = "persist.sys.use.flyme.icon";
    private static final String MEIZU_FLYME_PROP = "ro.meizu.setupwizard.flyme";
    private static final String FLYME_PUBLISHED_PROP = "ro.flyme.published";
    private static final String[] MEIZU_BOARDS = {"m9", "M9", "mx", "MX"};
    private static final String FLYME_LOWER = "flyme";
    private static final String ZTE_C2016_MODEL = "zte c2016";
    private static final String ZUK_Z1_MODEL = "zuk z1";
    private static final String ESSENTIAL_BRAND = "essential";
    /**
     * Process-wide cache shared by every Activity passed to getNotchHeight; it keeps its value
     * until notchHeightResolved is set and is then never recomputed.
     */
    private static int notchHeight = 0;
    private static boolean notchHeightResolved = false;
    /**
     * Lowercased once at class load; the brand checks below match substrings of it, so a token
     * anywhere in the brand counts.
     */
    private static final String BRAND = Build.BRAND.toLowerCase();

    public static final int DEFAULT_DENSITY = DisplayMetrics.DENSITY_LOW;

    /**
     * True only when every key has a non-null value; with no keys the loop is skipped and the
     * result is true unless getInstance throws. Any exception answers false.
     */
    private static boolean hasSystemProperties(String... keys) {
        try {
            BuildProperties properties = BuildProperties.getInstance();
            for (String key : keys) {
                if (null == properties.getProperty(key)) {
                    return false;
                }
            }
        } catch (Exception x) {
            return false;
        }
        return true;
    }

    public static boolean isRedmiNote8() {
        // The manufacturer check runs first. getDeviceName returns an empty string when its
        // reflection fails, which never contains the model text.
        if (!OSUtils.isXiaomi()) {
            return false;
        }

        String deviceName = OSUtils.getDeviceName();
        return deviceName != null && deviceName.contains("Redmi Note 8");
    }

    public static boolean isVivo() {
        return BRAND.contains("vivo") || BRAND.contains("bbk");
    }

    public static boolean isXiaomi() {
        // Exact match on the lowercased manufacturer, unlike the brand checks, which use contains.
        return Build.MANUFACTURER.toLowerCase().equals("xiaomi");
    }

    public static boolean isZteC2016() {
        // Case-insensitive because the model is lowercased before the substring test; the null
        // guard keeps a missing model from throwing.
        return Build.MODEL != null && Build.MODEL.toLowerCase().contains(ZTE_C2016_MODEL);
    }

    public static boolean isZukZ1() {
        return Build.MODEL != null && Build.MODEL.toLowerCase().contains(ZUK_Z1_MODEL);
    }
    
    public static void setLayoutInDisplayCutoutMode(Window window) {
        if(window == null) return;
        // API 28 is the first level with layoutInDisplayCutoutMode. SHORT_EDGES lets the window
        // draw into the cutout, and the attributes only take effect once written back through
        // setAttributes.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            window.setAttributes(layoutParams);
        }
    }

    private static int dp2px(Context context, float dpValue) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating, which rounds positive values half up; e.g. 27 dp at density
        // 2.75 gives 74.25 + 0.5 = 74.75, truncated to 74 px.
        return (int) (dpValue * density + 0.5f);
    }

    /**
     * Set by getCurrentProcessName even when the last source yields null; because an empty or null
     * value fails the first check there, such a call retries all sources next time.
     */
    private static String cachedProcessName;

    /**
     * 获取当前应用的进程名
     */
    @Nullable
    public static String getCurrentProcessName(@NonNull Context context) {
        String currentProcessName;
        // Sources are tried in order: the cache, the API 28+ Application call, reflection into
        // ActivityThread, then an ActivityManager scan. The first non-empty result is cached; the
        // scan's result is cached whatever it is.
        if (!TextUtils.isEmpty(currentProcessName = OSUtils.cachedProcessName)) {
            return currentProcessName;
        } else if (!TextUtils.isEmpty(currentProcessName = OSUtils.getProcessNameFromApplication())) {
            return OSUtils.cachedProcessName = currentProcessName;
        } else if (!TextUtils.isEmpty(currentProcessName = OSUtils.getProcessNameReflect())) {
            return OSUtils.cachedProcessName = currentProcessName;
        } else {
            return OSUtils.cachedProcessName = OSUtils.getProcessNameFromAm(context);
        }
    }

    /**
     * 通过 ActivityManager 获取当前应用进程名
     */
    public static String getProcessNameFromAm(Context context) {
        // The pid of this process is matched against each running process entry; null comes back
        // when context, the service or the list is null, or when no entry has this pid.
        int pid = Process.myPid();

        if (null == context) {
            return null;
        }
    
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (null == activityManager) {
            return null;
        }
        final List<ActivityManager.RunningAppProcessInfo> appProcessInfoList;
        if (null != (appProcessInfoList = activityManager.getRunningAppProcesses())) {
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : appProcessInfoList) {
                if (appProcessInfo.pid == pid) {
                    return appProcessInfo.processName;
                }
            }
        }
        return null;
    }

    /**
     * 通过反射获取当前应用进程名
     */
    public static String getProcessNameReflect() {
        try {
            // The class is loaded without running its static initialiser, and the static method is
            // invoked with a null receiver. Any Throwable is caught, and a result that is not a
            // String also yields null.
            Class<?> clazz = Class.forName("android.app.ActivityThread", false,
                    Application.class.getClassLoader());
            Method method = clazz.getDeclaredMethod("currentProcessName", (Class<?>[]) new Class[0]);
            method.setAccessible(true);
            Object invoke = method.invoke(null, new Object[0]);
            if (invoke instanceof String) {
                return (String) invoke;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 通过 Application 新的 API 获取进程名，无需反射，无需IPC，效率最高。
     */
    public static String getProcessNameFromApplication() {
        // Application.getProcessName only exists from API 28 (P); older levels get null, so the
        // caller moves on to the next source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return null;
    }

    public static int getNotchHeight(@NonNull Activity activity) {
        // The cached path only logs and returns; the probes below run at most until one pass
        // completes.
        if (notchHeightResolved) {
            AppLogger.logInfo(TAG, "notchHeight:" + notchHeight);
            return notchHeight;
        }
        try {
            Window window =  activity.getWindow();
            // Returning here leaves the flag unset, so a later call with a window tries again.
            if(window == null) return notchHeight;
            
            // 设置layoutInDisplayCutoutMode
            setLayoutInDisplayCutoutMode(window);
            
            View rootView = window.getDecorView();
            // The flag is set only after a pass completes, so a pass made while insets are still
            // null (decor view not attached yet) or one that throws is measured again later.

            Context context = activity.getApplicationContext();
            // The vendor checks are tested in this order and only the first match runs; the
            // generic cutout path is reached only when no vendor check matches.
            if (isXiaomi()) {
                // 小米
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Both the notch property and the force_black setting being off are required;
                    // otherwise notchHeight keeps its current value, 0 on a first pass.
                    if (OSUtils.hasMiuiNotch(context) && !OSUtils.isForceBlackEnabled(context)) {
                        WindowInsets windowInset = rootView.getRootWindowInsets();
                        // Null insets mean the decor view is not attached yet; returning before
                        // the flag is set lets a later call measure again.
                        if (windowInset == null) return notchHeight;
                        if (windowInset != null) {
                            DisplayCutout displayCutout = windowInset.getDisplayCutout();
                            if (displayCutout != null) {
                                notchHeight = displayCutout.getSafeInsetTop();
                            }
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // API 26 and 27 have no cutout API, so the height comes from the system dimen
                    // named notch_height; a resource id of 0 means the dimen does not exist.
                    if (OSUtils.hasMiuiNotch(context) && !OSUtils.isForceBlackEnabled(activity.getApplicationContext())) {
                        int resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
                        if (resourceId > 0) {
                            notchHeight = context.getResources().getDimensionPixelSize(resourceId);
                        }
                    }
                }
            } else if (isVivo()) {
                // vivo
                if (OSUtils.hasVivoNotch(context)) {
                    // A fixed 27 dp converted to pixels with the screen density; see dp2px for a
                    // worked value.
                    notchHeight = OSUtils.dp2px(context, 27f);
                }
            } else if (OSUtils.isHuawei()) {
                // 华为
                if (OSUtils.hasHuaweiNotch(context)) {
                    // Index 1 of the vendor array is used as the height; on any reflection failure
                    // the helper returns {0, 0}, giving 0.
                    notchHeight = OSUtils.getHuaweiNotchSize(context)[1];
                }
            } else if (OSUtils.isOppo()) {
                // OPPO
                if (OSUtils.hasOppoNotch(context)) {
                    // A fixed pixel value, not scaled by density.
                    notchHeight = 80;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Any other device on API 28+ uses the cutout's top safe inset; older devices keep
                // 0.
                WindowInsets windowInset = rootView.getRootWindowInsets();
                if (windowInset == null) return notchHeight;
                if (windowInset != null) {
                    DisplayCutout displayCutout = windowInset.getDisplayCutout();
                    if (displayCutout != null) {
                        notchHeight = displayCutout.getSafeInsetTop();
                    }
                }
            }
            // Reached only after a full pass, so a device where no probe matched caches 0 for the
            // rest of the process.
            notchHeightResolved = true;
        } catch (Exception e) {
            // The flag stays false after an exception, so the next call measures again.
            AppLogger.logThrowable(TAG, e);
        } finally {
            // Runs on every exit from the try, including the early returns, so each attempt is
            // logged.
            AppLogger.logInfo(TAG, "notchHeight:" + notchHeight);
        }
        return notchHeight;
    }

    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        // The system status_bar_height dimen is read only when the vivo or OPPO notch probe is
        // true; every other device gets 0.
        if (hasVivoNotch(context) || hasOppoNotch(context)) {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }

    /**
     * Starts as {0, 0} and keeps it if loading, lookup, invocation or the cast fails; the static
     * vendor method ignores the class passed as receiver.
     */
    private static int[] getHuaweiNotchSize(Context context) {
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Index 0 holds the width and index 1 the height, each read from a system dimen and left 0
     * when the notch property is not 1 or the dimen is absent.
     */
    private static int[] getNotchSize(Context context) {
        int[] ret = new int[]{0, 0};
        if (OSUtils.hasMiuiNotch(context)) {
            int resourceId = context.getResources().getIdentifier("notch_width", "dimen", "android");
            if (resourceId > 0) {
                ret[0] = context.getResources().getDimensionPixelSize(resourceId);
            }
            resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
            if (resourceId > 0) {
                ret[1] = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return ret;
    }

    /**
     * Prefers ro.product.marketname and falls back to ro.product.model when that is empty; the ""
     * default passed to get keeps the result non-null.
     */
    public static String getDeviceName() {
        String deviceName = "";
        try {
            final Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method m = clazz.getDeclaredMethod("get", String.class, String.class);
            deviceName = (String) m.invoke(clazz, "ro.product.marketname", "");
            if (TextUtils.isEmpty(deviceName)) {
                deviceName = (String) m.invoke(clazz, "ro.product.model", "");
            }
            AppLogger.logInfo(TAG, "小米deviceName：" + deviceName);
        } catch (Exception e) {
            AppLogger.logThrowable(TAG, e);
        }
        return deviceName;
    }

    /**
     * False when the vendor class or method is absent or the call fails; a null result fails
     * unboxing, which is caught as well.
     */
    private static boolean hasHuaweiNotch(Context context) {
        boolean ret = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Exception e) {
            AppLogger.printThrowable(e);
        }
        return ret;
    }

    private static boolean hasOppoNotch(Context context) {
        try {
            // Delegates to the package manager's system feature list; false when the feature is
            // not declared or the call throws.
            return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        } catch (Exception e) {
            AppLogger.printThrowable(e);
        }
        return false;
    }

    private static boolean hasVivoNotch(Context context) {
        boolean ret = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            // Declared methods are scanned by name, ignoring case, and only the first match is
            // invoked with the fixed flag. A non-Boolean or null result throws during the cast or
            // unboxing, is caught, and leaves false.
            @SuppressLint("PrivateApi") Class FtFeature = classLoader.loadClass("android.util.FtFeature");
            Method[] methods = FtFeature.getDeclaredMethods();
            if (methods != null) {
                for (int i = 0; i < methods.length; i++) {
                    Method method = methods[i];
                    if (method.getName().equalsIgnoreCase("isFeatureSupport")) {
                        Object result = method.invoke(FtFeature, 0x00000020);
                        ret = (boolean) result;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.printThrowable(e);
        }
        return ret;
    }

    private static boolean hasMiuiNotch(Context context) {
        boolean ret = false;
        try {
            ClassLoader classLoader = context.getClassLoader();
            Class SystemProperties = classLoader.loadClass("android.os.SystemProperties");
            Method getInt = SystemProperties.getMethod("getInt", String.class, int.class);
            // Reads the property as an int with default 0; only exactly 1 counts as a notch.
            Object result = getInt.invoke(null, "ro.miui.notch", 0);
            ret = (int) result == 1;
        } catch (Exception e) {
            AppLogger.printThrowable(e);
        }
        return ret;
    }

    private static boolean isForceBlackEnabled(Context context) {
        try {
            // Reads a global setting with default 0, so a missing setting answers false; only the
            // value 1 counts.
            return Settings.Global.getInt(context.getContentResolver(), "force_black", 0) == 1;
        } catch (Exception e) {
            AppLogger.printThrowable(e);
        }
        return false;
    }

    /**
     * EMUI
     */
    public static boolean isEmui() {
        // A non-numeric property throws NumberFormatException, which is caught and leaves the
        // level at 0; presence of the version property is then checked as the fallback.
        int emulLevel = 0;
        try {
            @SuppressLint("PrivateApi") final Class<?> c = Class.forName("android.os.SystemProperties");
            final Method get = c.getDeclaredMethod("get", String.class);
            final String property = (String) get.invoke(c, "ro.build.hw_emui_api_level");
            if (!TextUtils.isEmpty(property)) {
                emulLevel = Integer.parseInt(property);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return emulLevel > 0 || hasSystemProperties(EMUI_VERSION_PROP);
    }

    /**
     * 是否是模拟器
     */
    public static boolean isEmulatorModel() {
        boolean isEmulator;
        String model = Build.MODEL;
        // Case-sensitive substring checks on the model string.
        isEmulator = model.contains("Emulator") || model.contains("Android SDK built for x86");
        return isEmulator;
    }

    public static boolean isEssential() {
        return BRAND.contains(ESSENTIAL_BRAND);
    }

    public static boolean isEmulatorStrict() {
        boolean isEmulator;
        String product = Build.PRODUCT;
        String fingerprint = Build.FINGERPRINT;
        // Any single signal is enough; the fingerprint tests for test-keys and dev-keys mean any
        // build signed with those keys also reports true.
        isEmulator = fingerprint.startsWith("generic")
                || fingerprint.toLowerCase().contains("vbox")
                || fingerprint.toLowerCase().contains("test-keys")
                || fingerprint.toLowerCase().contains("dev-keys")

                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")

                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(product)
        ;
        return isEmulator;
    }

    public static boolean isFlyme() {
        // Any one of the three properties being present counts.
        return hasSystemProperties(FLYME_ICON_PROP) || hasSystemProperties(MEIZU_FLYME_PROP)
                || hasSystemProperties(FLYME_PUBLISHED_PROP);
    }

    public static boolean isHuawei() {
        return BRAND.contains("huawei") || BRAND.contains("honor");
    }

    public static boolean isMiui() {
        // Both the version code and version name properties must be present.
        return hasSystemProperties(MIUI_VERSION_CODE_PROP, MIUI_VERSION_NAME_PROP);
    }

    public static boolean isMeizu() {
        // A board match or any Flyme property counts; boards are compared exactly, which is why
        // the array lists each name in both cases.
        return matchesMeizuBoard(MEIZU_BOARDS) || isFlyme();
    }

    private static boolean isAboveOreo() {
        // Strictly greater, so API 26 answers false and API 27 and later answer true.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.O;
    }

    public static boolean isOppo() {
        return BRAND.contains("oppo");
    }

    private static boolean matchesMeizuBoard(String[] meizuBoards) {
        // Without this guard a null board would make equals throw in the loop below.
        if (Build.BOARD == null) {
            return false;
        }
        for (String board : meizuBoards) {
            if (Build.BOARD.equals(board)) {
                return true;
            }
        }
        return false;
    }



}
