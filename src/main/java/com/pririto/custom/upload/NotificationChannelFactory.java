/*
 * Builds a NotificationChannelGroup from a group id and a user-visible name, with no further
 * configuration.
 */
package com.pririto.custom.upload;

import android.app.NotificationChannelGroup;

public final class NotificationChannelFactory {

    // 需要 API 26 及以上
    public static NotificationChannelGroup createChannelGroup(String group,
                                                        CharSequence name) {
        return new NotificationChannelGroup(group, name);
    }

}
