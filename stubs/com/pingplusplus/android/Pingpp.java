/*
 * Stand-in for the Pingpp payment SDK. No payment channel can be reached from here: createPayment
 * opens the stand-in PaymentActivity, which answers every charge unpaid.
 */
package com.pingplusplus.android;

import android.app.Activity;
import android.content.Intent;

public class Pingpp {
    public static final int REQUEST_CODE_PAYMENT = 241;
    static boolean debugLog;

    public static void enableDebugLog(boolean enable) {
        debugLog = enable;
    }

    public static void createPayment(Activity activity, String charge) {
        Intent intent = new Intent(activity, PaymentActivity.class);
        intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", charge);
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }
}
