/*
 * Stand-in for the in-app billing helper's result type (the billing service can't be had here).
 */
package com.billing.iab.helper.util;

public class BillingResult {
    public static final int OK = 0;
    public static final int USER_CANCELED = 1;

    final int response;
    final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (" + response + ")";
    }
}
