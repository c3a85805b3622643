package com.pririto.custom.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Text helpers for display, counts, dates, phone numbers and URL encoding.
 */
public final class StringUtils {

    /** The server's date-time format. Not thread-safe: use it on one thread at a time. */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    private static final Pattern PHONE_NUMBER = Pattern.compile("^1\\d{10}$");

    private StringUtils() {
    }

    /** The text itself, or "" for null; for text views and stored properties. */
    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** Counts up to 9999 as they are, larger ones in units of 万 with one decimal, e.g. "1.2万". */
    public static String formatCount(long count) {
        if (count < 10000) {
            return String.valueOf(Math.max(count, 0));
        }
        long tenths = count / 1000;
        return (tenths % 10 == 0 ? String.valueOf(tenths / 10) : (tenths / 10) + "." + (tenths % 10)) + "万";
    }

    public static String formatDateTime(Date date) {
        if (date == null) {
            return "";
        }
        synchronized (dateFormat) {
            return dateFormat.format(date);
        }
    }

    /** "true" (any case) or "1" is true; anything else, null included, is false. */
    public static boolean parseBoolean(String s) {
        return s != null && ("true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim()));
    }

    /** Keeps the digits and a leading '+'; null gives "". */
    public static String formatPhone(String phone) {
        if (phone == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < phone.length(); i++) {
            char c = phone.charAt(i);
            if (Character.isDigit(c) || (c == '+' && sb.length() == 0)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Hides the middle four digits of an 11-digit mobile number: 138****1234. */
    public static String maskPhone(String phone) {
        if (TextUtils.isEmpty(phone) || phone.length() < 11) {
            return nullToEmpty(phone);
        }
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /** A mainland mobile number: 11 digits starting with 1. */
    public static boolean isPhoneNumber(String phone) {
        return phone != null && PHONE_NUMBER.matcher(phone.trim()).matches();
    }

    /** URL-encodes as UTF-8; null gives "". */
    public static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** URL-decodes as UTF-8; text that is not valid encoding comes back unchanged. */
    public static String decode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** The last path segment, e.g. "/a/b/c.jpg" gives "c.jpg". */
    public static String getFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return p.substring(p.lastIndexOf('/') + 1);
    }
}
