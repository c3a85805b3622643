package com.pririto.custom.util;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time text: dates, durations, elapsed time and "n minutes ago" labels.
 */
public final class TimeUtil {
    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private TimeUtil() {
    }

    /** The current time as yyyyMMddHHmmssSSS, e.g. for unique names and log lines. */
    public static String currentTimeString() {
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
    }

    /** The current time in the given format. */
    public static String formatDate(DateFormat format) {
        synchronized (format) {
            return format.format(new Date());
        }
    }

    /** The day of date as yyyy-MM-dd. */
    public static String formatDate(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_PATTERN, Locale.US).format(date);
    }

    /** Epoch milliseconds as yyyy-MM-dd HH:mm:ss. */
    public static String formatTimestamp(long millis) {
        return new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).format(new Date(millis));
    }

    /** The current UTC time in ISO 8601, e.g. 2024-01-31T08:00:00Z. */
    public static String utcTimestamp() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    /** Re-formats a date text from one pattern to another. */
    public static String convertDateFormat(String value, String fromPattern, String toPattern) throws ParseException {
        Date date = new SimpleDateFormat(fromPattern, Locale.US).parse(value);
        return new SimpleDateFormat(toPattern, Locale.US).format(date);
    }

    /** Time passed since the given epoch milliseconds, in whole units of unitMillis. */
    public static long getElapsed(long sinceMillis, long unitMillis) {
        return (System.currentTimeMillis() - sinceMillis) / (unitMillis <= 0 ? 1 : unitMillis);
    }

    /**
     * A duration in days, hours, minutes and seconds, starting at the largest non-zero unit and
     * showing at most maxUnits units: 65000 ms gives "1分5秒", under a second gives "0秒".
     */
    public static String formatDuration(long millis, int maxUnits) {
        long seconds = Math.max(millis, 0) / 1000;
        long[] values = {seconds / 86400, seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60};
        String[] units = {"天", "小时", "分", "秒"};
        StringBuilder sb = new StringBuilder();
        int shown = 0;
        for (int i = 0; i < values.length && shown < maxUnits; i++) {
            if (shown == 0 && values[i] == 0 && i < values.length - 1) {
                continue;
            }
            sb.append(values[i]).append(units[i]);
            shown++;
        }
        return sb.toString();
    }

    /**
     * "刚刚", "n分钟前", "n小时前" or "n天前" for a yyyy-MM-dd HH:mm:ss time within 30 days; the date
     * for older times; the text itself when it cannot be parsed.
     */
    public static String getFriendlyTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        Date date;
        try {
            date = new SimpleDateFormat(DATE_TIME_PATTERN, Locale.US).parse(time);
        } catch (ParseException e) {
            return time;
        }
        long diff = System.currentTimeMillis() - date.getTime();
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        } else if (diff < DAY) {
            return diff / HOUR + "小时前";
        } else if (diff < 30 * DAY) {
            return diff / DAY + "天前";
        }
        return formatDate(date);
    }
}
