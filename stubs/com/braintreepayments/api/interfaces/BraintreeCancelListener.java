/*
 * Stand-in for Braintree's cancel listener (the Braintree service can't be reached from here).
 */
package com.braintreepayments.api.interfaces;

public interface BraintreeCancelListener extends BraintreeListener {
    void onCancel(int requestCode);
}
