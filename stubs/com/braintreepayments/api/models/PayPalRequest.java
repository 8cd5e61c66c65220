/*
 * Stand-in for Braintree's PayPal request (the Braintree service can't be reached from here).
 */
package com.braintreepayments.api.models;

public class PayPalRequest {
    final String amount;
    String currencyCode;
    String intent;

    public PayPalRequest(String amount) {
        this.amount = amount;
    }

    public PayPalRequest currencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public PayPalRequest intent(String intent) {
        this.intent = intent;
        return this;
    }
}
