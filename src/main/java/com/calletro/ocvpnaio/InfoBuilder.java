/*
 * Builds a Gson JsonObject of key-value facts. The no-argument constructor creates the object and
 * stamps TS with the current epoch milliseconds. The activity constructor calls it first, then
 * adds account, device and build fields and the installed version of a pay package. The add
 * methods return this, so more fields can be chained after either constructor, and callers read
 * the json field directly.
 */
package com.calletro.ocvpnaio;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InfoBuilder {
    JsonObject json;

    public InfoBuilder(AioActivity activity) {
        // This must run first, because it creates json, which every addProperty below writes into.
        this();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        json.addProperty("time", sdf.format(new Date()));
        json.addProperty("user", AppConfig.instance.getSavedAccount());
        if (AppConfig.expireTime != null) {
            json.addProperty("expire", sdf.format(new Date(AppConfig.expireTime)));
        }
        json.addProperty("points", AppConfig.points);
        json.addProperty("locale", Locale.getDefault().toString());
        json.addProperty("model", android.os.Build.MODEL);
        json.addProperty("codename", android.os.Build.VERSION.CODENAME);
        json.addProperty("release", android.os.Build.VERSION.RELEASE);
        json.addProperty("sdk", android.os.Build.VERSION.SDK_INT);
        json.addProperty("androidId", Settings.Secure.getString(activity.getApplicationContext().
                getContentResolver(), Settings.Secure.ANDROID_ID));
        // Without the phone-state permission the id stays null.
        json.addProperty("deviceId", DeviceIdUtils.getTelephonyDeviceId(activity));
        json.addProperty("did", activity.getApp().getDeviceId());
        json.addProperty("version", "211 1.6.11");
        json.addProperty("packageName", AppConfig.getAppPackageName());
        try {
            // If the package isn't installed, getPackageInfo throws NameNotFoundException, and the
            // catch records payVersion as 0.
            final PackageInfo info = activity.getPackageManager().getPackageInfo("com.calletro.ocvpnaio.allpay.archie", PackageManager.GET_GIDS);
            if (info != null)
                json.addProperty("payVersion", info.versionCode + " " + info.versionName);
            else json.addProperty("payVersion", "0");
        } catch(Exception e) {
            e.printStackTrace();
            json.addProperty("payVersion", "0");
        }
    }

    public InfoBuilder() {
        json = new JsonObject();
        json.addProperty("TS", System.currentTimeMillis());
    }

    public InfoBuilder addSessionInfo(AioActivity activity) {
        json.addProperty("uid", AppConfig.instance.getUid());
        // Calling this twice replaces uid, sessionId and clientTs, because addProperty overwrites
        // an existing key. clientTs is read at this call, so it can differ from the TS set at
        // construction.
        json.addProperty("sessionId", AppConfig.instance.generateRandomSuffix());
        json.addProperty("clientTs", System.currentTimeMillis());
        return this;
    }

    public InfoBuilder addString(String key, String value) {
        json.addProperty(key, value);
        return this;
    }

    public InfoBuilder addNumber(String key, Number value) {
        json.addProperty(key, value);
        return this;
    }


}
