/*
 * Looks up manifest meta-data values as strings: getString gives null for a missing key and
 * getValue gives "".
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the application's meta-data from the manifest.
 */
public class ConfigReader {

    public static String readMetaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (ai.metaData != null && ai.metaData.get(key) != null) {
                // toString turns non-string meta-data into text, so an integer value 5 comes back
                // as "5".
                return ai.metaData.get(key).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getString(Context context, String key) {
        return readMetaData(context, key);
    }

    /**
     * Gives "" when the key is absent.
     */
    public static String getValue(Context context, String key) {
        String value = readMetaData(context, key);
        return value == null ? "" : value;
    }
}
