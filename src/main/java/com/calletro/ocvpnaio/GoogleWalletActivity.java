/*
 * Shows a preparing message while PurchaseManager sets up billing, then replaces it with buy
 * buttons built from the manager's sku list. The manager holds this activity as walletActivity,
 * and purchase results come back through onActivityResult to the manager.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.azoedream.via.org.full.R;

import com.billing.iab.helper.util.BillingInventory;

/**
 * The in-app billing screen: PurchaseManager sets up billing and fills in the inventory, then one
 * buy button per sku starts the purchase flow.
 */
public class GoogleWalletActivity extends Activity {
    PurchaseManager purchaseManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_proxy);
        ((TextView) findViewById(R.id.buy_title)).setTypeface(FontHelper.getUbuntuTypeface(this));
        ((TextView) findViewById(R.id.prepareText)).setText(R.string.pay_connect_gateway);
        purchaseManager = PurchaseManager.getInstance();
        // The back-reference is in place before init starts, so the manager can reach this screen
        // from then on.
        purchaseManager.walletActivity = this;
        purchaseManager.init(this, getIntent());
    }

    public void showInventory(BillingInventory inventory) {
        ((TextView) findViewById(R.id.prepareText)).setText(R.string.buy_confirm);
        LinearLayout buttons = (LinearLayout) findViewById(R.id.skuButtons);
        // Cleared first so a repeated call replaces the buttons instead of adding a second set.
        buttons.removeAllViews();
        for (String sku : purchaseManager.skus) {
            Button buy = new Button(this);
            buy.setText(sku);
            // Each button carries its sku and the bonus code from this activity's intent; the
            // listener is an inner class of the manager.
            buy.setOnClickListener(purchaseManager.new BuyButtonListener(sku, PayIntentUtils.getBonusCode(getIntent())));
            buttons.addView(buy);
        }
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The manager gets the first chance at every result; only results it does not handle reach
        // the superclass.
        if (!purchaseManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
