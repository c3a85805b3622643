/*
 * Signs request text with HMAC-SHA1 under a UTF-8 key and returns the digest as single-line
 * Base64.
 */
package com.pririto.custom.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signatures.
 */
public final class SignUtil {
    private static final String HMAC_SHA1 = "HmacSHA1";

    private SignUtil() {
    }

    /** Base64 of HMAC-SHA1 over the UTF-8 bytes of data. */
    public static String hmacSha1(String data, String key) throws Exception {
        Mac mac = Mac.getInstance(HMAC_SHA1);
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), HMAC_SHA1));
        byte[] sign = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the 28-character result of the 20-byte digest on one line, without line
        // breaks.
        return Base64.encodeToString(sign, Base64.NO_WRAP);
    }
}
