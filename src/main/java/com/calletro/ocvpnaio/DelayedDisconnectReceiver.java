/*
 * Stops the VPN through the visible activity when there is one, otherwise by broadcast and a
 * direct service stop.
 */
package com.calletro.ocvpnaio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops the connection when the session timer ends or the notification's Disconnect is pressed,
 * as the Disconnect button does.
 */
public class DelayedDisconnectReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AioActivity activity = AppConfig.aioActivity;
        // With a live activity and a connected VPN, the activity's connect toggle does the
        // teardown so the UI stays in step.
        if (activity != null && AioActivity.vpnConnected) {
            activity.disableConnectButton();
            activity.onConnectClicked();
        } else {
            // Otherwise the close broadcast reaches AioVpnService's receiver, and AioService is
            // stopped directly.
            context.sendBroadcast(new Intent("ocvpnaio.close"));
            context.stopService(new Intent(context, AioService.class));
        }
    }
}
