/*
 * Writes messages to OkHttp's platform logger at INFO level; the static block first loads the
 * default logging-interceptor logger.
 */
package com.pririto.custom.server;

import okhttp3.internal.platform.Platform;
import okhttp3.logging.HttpLoggingInterceptor;

public final class LogUtil {
    static {
        // 触发默认日志器的类初始化
        HttpLoggingInterceptor.Logger logger = HttpLoggingInterceptor.Logger.DEFAULT;
    }

    public static void log2(String msg) {
        Platform.get().log(msg, Platform.INFO, null);
    }
}
