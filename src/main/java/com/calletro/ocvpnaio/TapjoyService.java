/*
 * Opens the Tapjoy offer wall for a user when started with an offerAction extra of showOffers. It
 * connects to Tapjoy once per service instance, or again if no connect instance exists.
 */
package com.calletro.ocvpnaio;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.tapjoy.TapjoyConnect;

public class TapjoyService extends Service {
	private boolean connected = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void showOffers(String userId) {
		// Connects and sets the user id only on first use or when no instance exists; later calls
		// just show the offers.
		if (!connected || TapjoyConnect.getTapjoyConnectInstance() == null) {

			TapjoyConnect.requestTapjoyConnect(this, ConfigLoader.tapjoyAppId, ConfigLoader.tapjoyAppKey);

			TapjoyConnect.getTapjoyConnectInstance().setUserID(userId);

			connected = true;
		}

		TapjoyConnect.getTapjoyConnectInstance().showOffers();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// The null check covers a sticky restart, and the action match ignores case.
		if (intent != null && intent.getStringExtra("offerAction").equalsIgnoreCase("showOffers")) {

			String userId = intent.getStringExtra("userId");

			showOffers(userId);

		}

		return getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.ECLAIR ? START_STICKY_COMPATIBILITY : START_STICKY;
	}
}
