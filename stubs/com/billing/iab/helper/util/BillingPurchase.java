/*
 * Stand-in for the in-app billing helper's purchase record (the billing service can't be had here).
 */
package com.billing.iab.helper.util;

public class BillingPurchase {
    final String sku;
    final int purchaseState;
    final String developerPayload;
    final String token;

    public BillingPurchase(String sku, int purchaseState, String developerPayload, String token) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.developerPayload = developerPayload;
        this.token = token;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }
}
