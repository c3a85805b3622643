package com.pririto.custom.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text without line breaks.
 */
public final class Base64Utils {

    private Base64Utils() {
    }

    public static String encode(byte[] data) {
        return data == null ? "" : Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** Encodes the UTF-8 bytes of text. */
    public static String encode(String text) {
        return text == null ? "" : encode(text.getBytes(StandardCharsets.UTF_8));
    }
}
