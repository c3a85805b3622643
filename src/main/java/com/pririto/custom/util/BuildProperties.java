package com.pririto.custom.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * The device's system properties: /system/build.prop where it can be read, otherwise the live
 * system property store.
 */
public final class BuildProperties {
    private static final File BUILD_PROP = new File("/system/build.prop");
    private static BuildProperties instance;

    private final Properties properties = new Properties();

    private BuildProperties() throws IOException {
        if (BUILD_PROP.canRead()) {
            try (InputStream in = new FileInputStream(BUILD_PROP)) {
                properties.load(in);
            }
        }
    }

    public static synchronized BuildProperties getInstance() throws IOException {
        if (instance == null) {
            instance = new BuildProperties();
        }
        return instance;
    }

    /** The value of key, or null when the device does not have it. */
    public String getProperty(String key) {
        String value = properties.getProperty(key);
        if (value != null) {
            return value;
        }
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Method get = sp.getMethod("get", String.class);
            String live = (String) get.invoke(null, key);
            return live == null || live.isEmpty() ? null : live;
        } catch (Exception e) {
            return null;
        }
    }
}
