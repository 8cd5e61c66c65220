/*
 * Stand-in for the Tapjoy offers SDK (its offer wall can't be reached from here): showOffers opens
 * the stand-in offer screen for the connected user.
 */
package com.tapjoy;

import android.content.Context;
import android.content.Intent;

public class TapjoyConnect {
    static TapjoyConnect instance;
    final Context context;
    String userId;

    TapjoyConnect(Context context) {
        this.context = context;
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        // The app id and secret key are ignored, while Tapjoy's SDK connects with them.
        instance = new TapjoyConnect(context.getApplicationContext());
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setUserID(String userId) {
        this.userId = userId;
    }

    public void showOffers() {
        Intent intent = new Intent(context, TJCOffers.class);
        intent.putExtra("userId", userId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
