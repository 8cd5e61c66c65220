/*
 * Stand-in for the in-app billing helper. No billing service can be had here, so it answers
 * unpaid: setup succeeds, the inventory holds no purchase, and every purchase flow ends as
 * cancelled by the user.
 */
package com.billing.iab.helper.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper {
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean setupDone;

    /**
     * The context and key are ignored in this stub, so no purchase signature is checked; the real
     * helper uses the key to verify purchase signatures.
     */
    public BillingHelper(Context context, String base64PublicKey) {
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface OnQueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, BillingPurchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(BillingPurchase purchase, BillingResult result);
    }

    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<BillingPurchase> purchases, List<BillingResult> results);
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        setupDone = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful."));
            }
        });
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isAsyncInProgress() {
        return false;
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus,
                                    final OnQueryInventoryFinishedListener listener) {
        final BillingInventory inventory = new BillingInventory();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnPurchaseFinishedListener listener, String developerPayload) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new BillingResult(BillingResult.USER_CANCELED, "User canceled."), null);
            }
        });
    }

    public void consumeAsync(final BillingPurchase purchase, final OnConsumeFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new BillingResult(BillingResult.OK, "Successful consume of sku " + purchase.getSku()));
            }
        });
    }

    public void consumeMultiAsync(final List<BillingPurchase> purchases, final OnConsumeMultiFinishedListener listener) {
        final List<BillingResult> results = new ArrayList<>();
        for (BillingPurchase purchase : purchases) {
                results.add(new BillingResult(BillingResult.OK, "Successful consume of sku " + purchase.getSku()));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    /**
     * Always false in this stub, because no purchase screen is ever opened; the real helper
     * returns true for the request code of its own purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
