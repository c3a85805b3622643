/*
 * Stand-in for the Xiaomi push SDK's com.xiaomi.mipush.sdk.MiPushMessage (not served by any
 * registry this build reaches): a pushed message with its extra key/value pairs. The stand-in has
 * no push server, so it delivers none itself; the constructor lets a message be built by hand.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, String> extra;

    public MiPushMessage(Map<String, String> extra) {
        this.extra = extra == null ? null : new HashMap<>(extra);
    }

    public Map<String, String> getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        return "MiPushMessage{extra=" + extra + "}";
    }
}
