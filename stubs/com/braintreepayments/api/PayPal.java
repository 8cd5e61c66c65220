/*
 * Stand-in for Braintree's PayPal flow. No PayPal account can be reached from here, so every
 * one-time payment ends unpaid: the cancel listeners hear of it on the main thread.
 */
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;

import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeListener;
import com.braintreepayments.api.models.PayPalRequest;

public class PayPal {
    public static final int PAYPAL_REQUEST_CODE = 13591;

    public static void requestOneTimePayment(final BraintreeFragment fragment, PayPalRequest request) {
        // Braintree opens PayPal; here every cancel listener just gets onCancel.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (BraintreeListener listener : fragment.listeners) {
                    if (listener instanceof BraintreeCancelListener) {
                        ((BraintreeCancelListener) listener).onCancel(PAYPAL_REQUEST_CODE);
                    }
                }
            }
        });
    }
}
