/*
 * Stand-in for Braintree's listener marker (the Braintree service can't be reached from here).
 */
package com.braintreepayments.api.interfaces;

public interface BraintreeListener {
}
