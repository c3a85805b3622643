/*
 * Mirrors log messages to Android logcat and, once enableFileLog has been called, also appends
 * them to a per-day log file. init points that file at a Logs folder in the app cache directory.
 * Without init, writeToFile builds it lazily under the app files-or-cache directory, but only when
 * the SD card check passes. All file access is serialized on one lock object. The chosen file is
 * kept for the rest of the process until init runs again, so writes keep going to the same day's
 * file.
 */
package com.pririto.custom.define;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.pririto.custom.util.AppUtils;
import com.pririto.custom.util.FileUtil;
import com.pririto.custom.util.TimeUtil;

import com.pririto.custom.activity.BApp;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppLogger {
    public static final boolean debugMode = false;
    /**
     * Indicates whether verbose logging mode is enabled.
     */
    private static final boolean verboseMode = false;
    /**
     * Indicates whether strict logging mode is enabled.
     */
    private static final boolean strictMode = false;

    /**
     * Off by default. Until enableFileLog sets it, every log method and printThrowable writes only
     * to logcat or stderr. Nothing shown clears it again.
     */
    private static boolean fileLogEnabled = false;

    /**
     * Target of all file writes, shared by writeToFile and writeStackTraceToFile under lock. It is
     * set either by init or by the first writeToFile that finds it null.
     */
    private static File logFile;

    /**
     * Produces eight digits of year, month and day, so the first file chosen on each day gets its
     * own name of the form yyyyMMdd.log.
     */
    @SuppressLint("ConstantLocale")
    private static final DateFormat dateFormat = new SimpleDateFormat(
            "yyyyMMdd", Locale.getDefault());

    private static final Object lock = new Object();

    /**
     * Makes only the first failure inside writeToFile print a stack trace, so repeated I/O errors
     * do not flood stderr. It is never reset.
     */
    private static boolean reportedError = false;

    /**
     * Null or empty messages are dropped. If no file is set and the SD card check fails, the
     * message is lost and file creation is retried on the next call.
     */
    public static void writeToFile(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        try {
            synchronized (lock) {
                if (logFile == null) {
                    if (!AppUtils.isSdCardMounted()) {
                        return;
                    }

                    File dir = BApp.getFilesDirOrCache(BApp.getInstance());
                    File logDir = new File(dir, "KDCY" + File.separator + "Logs");
                    if (!logDir.exists()) {
                        logDir.mkdirs();
                    }

                    logFile = new File(logDir, TimeUtil.formatDate(dateFormat) + ".log");
                }

                // Each entry is the current time, a space, then msg. No newline is added here;
                // writeLineToFile supplies it.
                FileUtil.appendToFile(logFile, TimeUtil.currentTimeString() + " " + msg);


            }
        } catch (Exception ex) {
            if (!reportedError) {
                reportedError = true;
                ex.printStackTrace();
            }
        }
    }

    /**
     * Used by every message-level log method, so each file entry ends up on its own line.
     */
    public static void writeLineToFile(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        writeToFile(msg + "\n");
    }

    /**
     * Writes the full trace in append mode followed by a blank line. It does nothing when no file
     * has been set yet, because unlike writeToFile it never creates one.
     */
    public static void writeStackTraceToFile(Throwable throwable) {
        try {
            synchronized (lock) {
                if (throwable == null || logFile == null) {
                    return;
                }

                // 追加写入，保留已有日志
                PrintWriter pw = new PrintWriter(new FileWriter(logFile, true));
                throwable.printStackTrace(pw);
                pw.println();
                pw.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void enableFileLog() {
        fileLogEnabled = true;
    }

    /**
     * The tag goes only to logcat; the file receives just the message text.
     */
    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
        if (fileLogEnabled) {
            writeLineToFile(message);
        }
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
        if (fileLogEnabled) {
            writeLineToFile(message);
        }
    }

    /**
     * The file receives only the stack trace, not the message text.
     */
    public static void logErrorWithTrace(String tag, String message, Throwable tr) {
        Log.e(tag, message, tr);
        if (fileLogEnabled) {
            writeStackTraceToFile(tr);
        }
    }

    public static void logThrowable(String tag, Throwable tr) {
        Log.e(tag, tr.getMessage(), tr);
        if (fileLogEnabled) {
            writeStackTraceToFile(tr);
        }
    }

    public static void printThrowable(Throwable tr) {
        tr.printStackTrace();
        if (fileLogEnabled) {
            writeStackTraceToFile(tr);
        }
    }

    private static String callerLineInfo() {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        if (stackTrace.length > 2) {
            sb.append(" line:").append(stackTrace[2].getLineNumber());
        }
        return sb.toString();
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
        if (fileLogEnabled) {
            writeLineToFile(message);
        }
    }

    /**
     * Sets the file to cacheDir/Logs/<day>.log, replacing any file chosen earlier, and logs its
     * absolute path. It does not switch file logging on; enableFileLog must still be called.
     */
    public static void init(@NonNull Context context) {
        File logDir = new File(context.getCacheDir(), "Logs");
        if (!logDir.exists()) {
            logDir.mkdirs();
        }

        try {
            synchronized (lock) {
                logFile = new File(logDir, TimeUtil.formatDate(dateFormat) + ".log");
                Log.i("LOG", logFile.getAbsolutePath());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 开发日志
     */
    public static void logVerbose(String tag, String message) {
        Log.v(tag, message);
        if (fileLogEnabled) {
            writeLineToFile(message);
        }

    }

    public static void logWarn(String tag, String message) {
        Log.w(tag, message);
        if (fileLogEnabled) {
            writeLineToFile(message);
        }
    }
}
