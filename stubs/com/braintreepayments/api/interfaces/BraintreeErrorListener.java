/*
 * Stand-in for Braintree's error listener (the Braintree service can't be reached from here).
 */
package com.braintreepayments.api.interfaces;

public interface BraintreeErrorListener extends BraintreeListener {
    void onError(Exception error);
}
