/*
 * Keeps string settings in a Properties file in the app's files directory. The file is loaded
 * once, when the single shared instance is made, and rewritten whole after each change. Reads and
 * writes lock the instance, so threads share one consistent Properties, and getAll hands out a
 * copy that callers can use without the lock.
 */
package com.pririto.custom.define;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The signed-in user's settings, kept as a Properties file in the app's private files. Every
 * change is written to the file at once.
 */
public final class UserPreferences {
    private static final String FILE_NAME = "user.properties";
    private static UserPreferences instance;

    private final File file;
    private final Properties properties = new Properties();

    private UserPreferences(@NonNull Context context) {
        file = new File(context.getApplicationContext().getFilesDir(), FILE_NAME);
        load();
    }

    /**
     * Only the first caller's context picks the file; contexts passed later are ignored.
     */
    public static synchronized UserPreferences getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new UserPreferences(context);
        }
        return instance;
    }

    /**
     * A missing or unreadable file is only logged, so the settings start empty or partly loaded.
     */
    private void load() {
        if (!file.exists()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            AppLogger.printThrowable(e);
        }
    }

    /**
     * A failed write is only logged: memory keeps the change, but the file keeps its old contents
     * until a later save succeeds.
     */
    private void save() {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            AppLogger.printThrowable(e);
        }
    }

    public synchronized String get(String key) {
        return properties.getProperty(key);
    }

    public synchronized void put(String key, String value) {
        if (key == null) {
            return;
        }
        // A null value removes the key, because Properties, a Hashtable, rejects null values.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        save();
    }

    public synchronized void putAll(Properties values) {
        if (values == null) {
            return;
        }
        properties.putAll(values);
        save();
    }

    public synchronized void remove(String... keys) {
        if (keys == null) {
            return;
        }
        for (String key : keys) {
            if (key != null) {
                properties.remove(key);
            }
        }
        save();
    }

    public synchronized void clear() {
        properties.clear();
        save();
    }

    /** A copy of every setting. */
    public synchronized Properties getAll() {
        Properties copy = new Properties();
        copy.putAll(properties);
        return copy;
    }
}
