package com.pririto.custom.util;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short secrets kept in the app's preferences (the stored password and secret key) with
 * a key derived from a seed. AES-128/CBC with a random IV; the result is Base64 of IV + cipher text.
 */
public final class EncryptUtil {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptUtil() {
    }

    /** Returns "" for empty text or when encryption fails. */
    public static String encrypt(String seed, String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keyFor(seed), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /** Returns "" for empty input, or when the text was not made by encrypt with the same seed. */
    public static String decrypt(String seed, String encrypted) {
        if (TextUtils.isEmpty(encrypted)) {
            return "";
        }
        try {
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            if (data.length <= IV_LENGTH) {
                return "";
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keyFor(seed),
                    new IvParameterSpec(Arrays.copyOfRange(data, 0, IV_LENGTH)));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    private static SecretKeySpec keyFor(String seed) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((seed == null ? "" : seed).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
