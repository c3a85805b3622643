/*
 * Wraps a ResponseCallback so that results always reach it on the Android main thread.
 * handleResult and handleListResult unwrap a ResultData or ResultList envelope: a null envelope
 * becomes error -1 with a null reason, success forwards the data or list, and failure forwards the
 * server's result code and description. Every post and handle method returns at once when the
 * callback is null, so callers may pass null to ignore the outcome.
 */
package com.pririto.custom.server;

import android.os.Handler;
import android.os.Looper;

import com.pririto.custom.bean.ResultData;
import com.pririto.custom.bean.ResultList;

import java.util.List;

/**
 * 回调封装类
 */
public class CallbackDispatcher<T> {
    /**
     * Shared by all instances, so callbacks from any dispatcher run one after another on the main
     * looper, and posting is allowed from any thread.
     */
    private final static Handler mainHandler = new Handler(
            Looper.getMainLooper());

    private final ResponseCallback
            <T> callback;

    public CallbackDispatcher(ResponseCallback
                                      <T> callback) {
        this.callback = callback;
    }

    private void notifyError(int code, String reason) {
        callback.onError(code, reason);
    }

    private void notifySuccess(Object data) {
        // Unchecked cast; a wrongly typed object only fails inside the callback when it uses the
        // value.
        callback.onSuccess((T) data);
    }

    private void notifyListSuccess(List   list) {
        callback.onListSuccess(list);
    }

    public void postError(final int code, final String reason) {
        if (callback == null) return;
        mainHandler.post(() -> notifyError(code, reason));
    }

    public void handleResult(ResultData
                                     <T> result) {
        if (callback == null) return;

        if (result == null) {
            // -1 marks a missing envelope, separate from any code the server sends back.
            postError(-1, null);
            return;
        }

        if (result.isSuccess()) {
            postSuccess(result.data);
        } else {
            postError(result.result, result.getResultDesc());
        }
    }

    public void handleListResult(ResultList
                                         <T> result) {
        if (callback == null) return;

        if (result == null) {
            postError(-1, null);
            return;
        }

        if (result.isSuccess()) {
            postListSuccess(result.list);
        } else {
            postError(result.result, result.getResultDesc());
        }
    }

    public void postEmpty() {
        if (callback == null) return;
        mainHandler.post(callback::onEmpty);
    }

    public void postSuccess(T data) {
        if (callback == null) return;
        mainHandler.post(() -> notifySuccess(data));
    }

    public void postListSuccess(List<T> list) {
        if (callback == null) return;
        mainHandler.post(() -> notifyListSuccess(list));
    }
}
