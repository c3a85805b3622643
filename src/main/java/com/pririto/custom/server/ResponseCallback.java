/*
 * Receives what CallbackDispatcher posts on the main thread: one item, a list, an error or empty.
 */
package com.pririto.custom.server;

import java.util.List;

/**
 * 回调接口
 */
public interface ResponseCallback
        <T> {
    void onSuccess(T result);
    void onListSuccess(List<T> resultList);
    void onError(int code, String reason);
    void onEmpty();
}
