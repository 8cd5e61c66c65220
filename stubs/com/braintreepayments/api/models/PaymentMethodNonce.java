/*
 * Stand-in for Braintree's payment nonce (the Braintree service can't be reached from here).
 */
package com.braintreepayments.api.models;

public class PaymentMethodNonce {
    String nonce;

    public String getNonce() {
        // Always null here, since nothing sets the nonce.
        return nonce;
    }
}
