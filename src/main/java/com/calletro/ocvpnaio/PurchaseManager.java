/*
 * Runs the in-app billing flow for four VIP SKUs through BillingHelper and reports consumed
 * purchases to server URLs taken from the wallet activity's intent. init builds the helper and
 * starts setup, and a successful setup queries inventory. That query collects purchases in state
 * 0, consumes them in one batch five seconds later, and hands the inventory to the wallet
 * activity. A buy click fetches a payload from the server before launching the purchase flow, and
 * each finished purchase is consumed and reported by HTTP GET. All these callbacks use the shared
 * instance and walletActivity, so walletActivity must be set before any purchase or report runs.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import co.azoedream.via.org.full.R;

import com.billing.iab.helper.util.BillingHelper;
import com.billing.iab.helper.util.BillingInventory;
import com.billing.iab.helper.util.BillingPurchase;
import com.billing.iab.helper.util.BillingResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManager implements BillingHelper.OnConsumeFinishedListener, BillingHelper.OnConsumeMultiFinishedListener, BillingHelper.OnPurchaseFinishedListener, BillingHelper.OnSetupFinishedListener, BillingHelper.OnQueryInventoryFinishedListener {
    static class Config {
        public static int buildCode = 955;
    }
    boolean setupDone;
    GoogleWalletActivity walletActivity;
    BillingHelper billingHelper;
    /**
     * The field is static, so the last successful query's inventory is kept across instances and
     * replaced on each new query.
     */
    static BillingInventory inventory;
    static PurchaseManager instance;
    public static PurchaseManager getInstance() {
        // The instance is created on the first call, and later calls return that same object.
        if(instance != null) return instance;
        return instance = new PurchaseManager();
    }

    final List<String> skus = new ArrayList<>();



    public PurchaseManager() {
        skus.add("vip_all_1_month");
        skus.add("vip_all_3_month");
        skus.add("vip_all_6_month");
        skus.add("vip_all_12_month");
    }

    public void init(Context context, Intent intent) {
        String googleWalletKey = PayIntentUtils.getGoogleWalletKey(intent);
        // With no key in the intent, the allpay package sets ConfigLoader.region but leaves
        // googleWalletKey as it is. Other packages load the config and use region as the key.
        if (googleWalletKey == null) {
            if (context.getApplicationContext().getPackageName().equals("com.calletro.ocvpnaio.allpay")) {
                ConfigLoader.region = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
            } else {
                ConfigLoader.loadConfig(context);
                googleWalletKey = ConfigLoader.region;
            }
        }
        billingHelper = new BillingHelper(context, googleWalletKey);
        billingHelper.startSetup(this);
    }

    @Override
    public void onSetupFinished(BillingResult result) {

        if (result.isSuccess()) {
            Log.d("Hermes", "HERMES: setup success " + result.getMessage());
            // Inventory is queried only while setupDone is false.
            if(!setupDone) {
                queryInventory();
            }

        } else {
            Log.d("Hermes", "HERMES: setup failed " + result.getMessage());
        }
    }

    public void queryInventory() {
        // The query is skipped without being queued if setup hasn't finished or another helper job
        // is running.
        if (!billingHelper.isSetupDone()) return;

        //check another async job running or not
        if(billingHelper.isAsyncInProgress()) return;
        billingHelper.queryInventoryAsync(true, skus, this);
    }

    @Override
    public void onQueryInventoryFinished(BillingResult result, final BillingInventory inv) {
        Log.d("Hermes", "HERMES: query res " + result.getMessage() + " , inv: " + inv);
        if (result.isSuccess()) {
            final List<BillingPurchase> consumable = new ArrayList<>();
            for (BillingPurchase single : inv.getAllPurchases()) {
                Log.d("Hermes", "HERMES: onQueryInventoryFinished single " + single.getSku());
                final int cs = single.getPurchaseState();
                // Only purchases in state 0 are collected for consuming. erasePurchase drops each
                // one from inv, so the inventory passed on below no longer lists it.
                if (cs == 0) {
                    consumable.add(single);
                    inv.erasePurchase(single.getSku());
                }
            }
            if (consumable.size() > 0)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        billingHelper.consumeMultiAsync(consumable, PurchaseManager.this);
                    }
                }, 5000);
            inventory = inv;

            if(walletActivity != null) {
                walletActivity.showInventory(inv);
            }
        }
    }


    public class BuyButtonListener implements View.OnClickListener {
        String sku;
        String bonusCode;
        public BuyButtonListener(String s, String bc) {
            sku = s;
            bonusCode = bc;
        }

        @Override
        public void onClick(View v) {
            // A click before init does nothing. A click during another helper job only shows the
            // toast from canStartPurchase.
            if (billingHelper == null) return;
            if(!canStartPurchase()) return;

            requestPayload(sku, bonusCode, new AioJsonHandler(new AioJsonHandler.SuccessListener() {
                @Override
                public void onResult(JSONObject res) {
                    try {
                        // The server's payload becomes the purchase's developer payload, which the
                        // consume reports send back. A response without a payload key throws
                        // JSONException, and no flow is launched.
                        billingHelper.launchPurchaseFlow(walletActivity, sku, Config.buildCode, PurchaseManager.this, res.getString("payload"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }));
        }
    }


    public void requestPayload(String sku, String bonusCode, ResponseHandlerInterface responseHandler) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("sku", sku);
        // A null or empty bonus code is left out of the request.
        if(bonusCode != null && !bonusCode.equals(""))
            params.put("bonusCode", bonusCode);
        params.put("userName", PayIntentUtils.getUserName(walletActivity.getIntent()));

        String url = PayIntentUtils.getPayloadUrl(walletActivity.getIntent());
        client.get(url, params, responseHandler);
    }

    @Override
    public void onPurchaseFinished(BillingResult result, BillingPurchase info) {
        Log.d("Hermes", "HERMES: new hermes result: " + result + ", info: " + info);
        if (result.isFailure()) {
            // 1 means the user canceled the purchase
            if (result.getResponse() == 1) {
                Log.d("Hermes", "HERMES: new hermes canceled");
            }
        } else {
            // Each successful purchase is consumed right away, so the same SKU can be bought
            // again.
            consumePurchase(info);
        }
    }

    public void consumePurchase(BillingPurchase single) {
        Log.d("Hermes", "HERMES: start piggy one " + single + " , " + single.getSku());
        billingHelper.consumeAsync(single, this);
    }

    @Override
    public void onConsumeFinished(BillingPurchase purchase, BillingResult result) {
        Log.d("Hermes", "HERMES: hermes piggy result: " + result + ", info: " + purchase);
        // The purchase is reported whatever the consume result was, since success and failure take
        // the same path.
        reportConsume(purchase, walletActivity);
    }

    @Override
    public void onConsumeMultiFinished(List<BillingPurchase> purchases, List<BillingResult> results) {
        Log.d("Hermes", "HERMES: hermes piggy multi result: " + results + ", info: " + purchases);
        reportConsumeMulti(purchases, walletActivity);
    }


    public void reportConsume(BillingPurchase info, Activity activity) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The request uses 10 retries and a 2000 ms setting, while the multi report below uses
        // 1000 ms.
        client.setMaxRetriesAndTimeout(10, 2000);
        RequestParams params = new RequestParams();
        params.put("payload", info.getDeveloperPayload());
        params.put("token", info.getToken());
        params.put("userName", PayIntentUtils.getUserName(walletActivity.getIntent()));
        params.put("packageName", activity.getApplicationContext().getPackageName());

        client.get(PayIntentUtils.getConsumePayUrl(walletActivity.getIntent()), params, new AioJsonHandler(new AioJsonHandler.SuccessListener() {
            @Override
            public void onResult(JSONObject res) {
            }
        }));
    }

    public void reportConsumeMulti(List<BillingPurchase> infos, Activity activity) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setMaxRetriesAndTimeout(10, 1000);
        RequestParams params = new RequestParams();
        Type type = new TypeToken<List<String>>(){}.getType();
        final List<String> tokens = new ArrayList<>();
        for (BillingPurchase single : infos) {
            // Each entry is the payload, then "_ocvpnaio_", then the token. For example, payload
            // p1 and token t1 give "p1_ocvpnaio_t1", and all entries are sent as one JSON array
            // under payloads.
            tokens.add(new StringBuilder(single.getDeveloperPayload()).append("_ocvpnaio_").append(single.getToken()).toString());
        }
        params.put("payloads", new Gson().toJson(tokens, type));
        params.put("userName", PayIntentUtils.getUserName(walletActivity.getIntent()));
        params.put("packageName", activity.getApplicationContext().getPackageName());

        client.get(PayIntentUtils.getConsumePayMultiUrl(walletActivity.getIntent()), params, new AioJsonHandler(new AioJsonHandler.SuccessListener() {
            @Override
            public void onResult(JSONObject res) {

            }
        }));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // init must have run first, because billingHelper is only assigned there.
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    //true if we could start purchase
    public boolean canStartPurchase() {
        // Starting a purchase is refused with a toast while the helper reports another async job
        // in progress.
        if(billingHelper.isAsyncInProgress()) {
            walletActivity.showToast(R.string.purchase_in_async);
            return false;
        }
        return true;
    }
}
