/*
 * Reports a request outcome: non-null response text on success, or a code and text on failure,
 * either of which may be null.
 */
package com.pririto.custom.account;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ResultCallback {
    void onSuccess(@NotNull String responseText);

    void onFailure(@Nullable Integer code, @Nullable String text);
}
