/*
 * Stand-in for Braintree's invalid-argument exception (the Braintree service can't be reached
 * from here).
 */
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
