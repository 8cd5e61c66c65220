/*
 * Stand-in for the Tencent MTA statistics SDK. Its custom properties come from this machine's
 * settings (the system properties "mta.<key>"), never from the defaults coded in the caller; an
 * unset property answers "".
 */
package com.tencent.stat;

import android.content.Context;

public class StatConfig {
    static boolean debugEnable;
    static String installChannel;
    static String customUserId;

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    public static void setInstallChannel(String channel) {
        installChannel = channel;
    }

    public static void init(Context context) {
    }

    public static String getCustomProperty(Context context, String key, String defaultValue) {
        // Ignores defaultValue and answers "" when unset, where MTA returns the default.
        return System.getProperty("mta." + key, "");
    }

    public static void setCustomUserId(Context context, String userId) {
        customUserId = userId;
    }
}
