/*
 * Stand-in for the Tencent MTA statistics service: the MTA servers can't be reached from here, so
 * starting it only records the app key.
 */
package com.tencent.stat;

import android.content.Context;

public class StatService {
    static String appKey;

    public static boolean startStatService(Context context, String key, String sdkVersion) {
        appKey = key;
        return true;
    }
}
