/*
 * Starts the Tencent stat service with the install channel and app key from the start intent, then
 * caches two custom properties in the "stat" preferences. Any failure is only printed, and the
 * service asks to be restarted sticky.
 */
package com.calletro.ocvpnaio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

public class StatMtaService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent; the exception that follows is caught here.
		try {

			String installChannel = intent.getStringExtra("installChannel");
			String appKey = intent.getStringExtra("appKey");
			StatConfig.setDebugEnable(true);
			StatConfig.setInstallChannel(installChannel);
			StatService.startStatService(this, appKey, "3.3.1");

			StatConfig.init(this);
			cacheSpeakProperties(this);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// START_STICKY_COMPATIBILITY is used only for apps targeting below Eclair.
		return getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.ECLAIR ? START_STICKY_COMPATIBILITY : START_STICKY;
	}
	
	/**
	 * Each literal is passed as the default to getCustomProperty, and whatever comes back is
	 * cached.
	 */
	public static void cacheSpeakProperties(Context context) {
		Log.d("StatMtaService", "readSpeak");

		String speakH = "Gcul2Zh1mLvx3ZxFmLvNQb==";
		speakH = StatConfig.getCustomProperty(context, "speakH", speakH);
		storePref(context, "speakH", speakH);

		String speakP = "zNwOTM==";
		speakP = StatConfig.getCustomProperty(context, "speakP", speakP);
		storePref(context, "speakP", speakP);
	}

	private static void storePref(Context context, String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences("stat", MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes synchronously before returning.
		editor.commit();
	}

	public static void setUserId(Context context, String userId) {
		// Null or blank ids are ignored.
		if (userId != null && !userId.trim().equals("")) {
			StatConfig.setCustomUserId(context, userId);
		}
	}
}
