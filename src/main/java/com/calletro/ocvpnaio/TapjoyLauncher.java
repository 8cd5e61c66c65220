/*
 * Asks the app's own TapjoyService to show offers by starting it with an explicit intent that
 * carries the action and the device ID as the user ID.
 */
package com.calletro.ocvpnaio;

import android.content.Context;
import android.content.Intent;

public class TapjoyLauncher {
    /*
     * Starts the TapjoyService and asks it to show offers
     * for the current user.
     */
    public static void showTapjoyOffers(Context context) {
        Intent service = new Intent();
        service.setClassName(context.getPackageName(), "com.calletro.ocvpnaio.TapjoyService");
        service.putExtra("offerAction", "showOffers");
        service.putExtra("userId", AppConfig.instance.getDeviceId());

        try {
            // Any exception from startService is only printed, so the caller gets no sign that the
            // service did not start.
            context.startService(service);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
