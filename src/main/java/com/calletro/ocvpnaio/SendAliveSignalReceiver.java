/*
 * Sends an alive signal to a server each time its alarm fires, and then re-arms that alarm. The
 * address, user name and password come from the broadcast intent. If the address is a CN server,
 * keepAlive is used; otherwise reportAlive is. The same intent is rescheduled, so the cycle keeps
 * repeating.
 */
package com.calletro.ocvpnaio;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public class SendAliveSignalReceiver extends BroadcastReceiver {

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {

		if (AppConfig.instance.isCnServer(intent.getStringExtra("address"))) {
			ApiRequests.keepAlive(intent.getStringExtra("address"),
					intent.getStringExtra("userName"),
					intent.getStringExtra("password"));
		} else {
			ApiRequests.reportAlive(intent.getStringExtra("address"),
					intent.getStringExtra("userName"),
					intent.getStringExtra("password"));
		}

		// Because the alarm re-sends this same intent, its extras carry over to the next signal.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent,
				0);

		// Reschedule this receiver after the alive rate
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Uses AioConfig.aliveRateMillis when the intent has no ALIVE_RATE_MS.
		long triggerAtMillis = SystemClock.elapsedRealtime()
				+ intent.getLongExtra("ALIVE_RATE_MS", AioConfig.aliveRateMillis);

		// Before KitKat, set already fires at the given time. From KitKat on, set may be batched,
		// so setExact keeps the interval. For example, with ALIVE_RATE_MS of 60000 the next
		// broadcast comes one minute of elapsed time later.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, triggerAtMillis, pIntent);

		} else {
			alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, triggerAtMillis,
					pIntent);

		}

	}

}
