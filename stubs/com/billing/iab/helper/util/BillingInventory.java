/*
 * Stand-in for the in-app billing helper's inventory (the billing service can't be had here).
 */
package com.billing.iab.helper.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingInventory {
    final Map<String, BillingPurchase> purchases = new LinkedHashMap<>();

    public List<BillingPurchase> getAllPurchases() {
        return new ArrayList<>(purchases.values());
    }

    public void erasePurchase(String sku) {
        purchases.remove(sku);
    }
}
