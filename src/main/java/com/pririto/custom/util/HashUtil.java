package com.pririto.custom.util;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex, of text and of files.
 */
public final class HashUtil {
    private static final String MD5 = "MD5";

    private HashUtil() {
    }

    /** MD5 of the UTF-8 bytes of text; null counts as "". */
    public static String digest(String text) {
        MessageDigest md = newMd5();
        md.update((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        return AppUtils.bytesToHex(md.digest());
    }

    /** MD5 of a file's content, or null when the file cannot be read. */
    @Nullable
    public static String getFileMd5(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        MessageDigest md = newMd5();
        byte[] buf = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buf)) != -1) {
                md.update(buf, 0, n);
            }
        } catch (IOException e) {
            return null;
        }
        return AppUtils.bytesToHex(md.digest());
    }

    private static MessageDigest newMd5() {
        try {
            return MessageDigest.getInstance(MD5);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
