/*
 * Stand-in for Braintree's client fragment. The Braintree service can't be reached from here, so
 * it only holds the listeners that PayPal.requestOneTimePayment answers.
 */
package com.braintreepayments.api;

import android.app.Activity;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeListener;

import java.util.ArrayList;
import java.util.List;

public class BraintreeFragment {
    final List<BraintreeListener> listeners = new ArrayList<>();

    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        // Only a null or blank string is rejected here, while Braintree's newInstance also throws
        // for any string that is not a valid tokenization key or client token.
        if (authorization == null || authorization.trim().isEmpty()) {
            throw new InvalidArgumentException("Tokenization Key or client token was invalid.");
        }
        // The activity is ignored, while Braintree attaches the fragment to it.
        return new BraintreeFragment();
    }

    public void addListener(BraintreeListener listener) {
        listeners.add(listener);
    }
}
