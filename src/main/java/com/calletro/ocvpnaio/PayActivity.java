/*
 * Builds the purchase screen. onCreate creates four fixed rows for purchasable items, then reads
 * which payment methods are switched on, either from a JSON config stored in AppConfig or from a
 * comma-separated flags string, and adds one clickable view per enabled method. Items are fetched
 * from the server once and kept in the static payItems, so later onResume calls only rebind prices
 * and coupon discounts. Tapping a method goes through an optional payment-app update prompt and a
 * confirm dialog with a coupon field. It then requests a payload from the server and hands an
 * Intent with a custom action to a separate payment app, or offers to install that app.
 */
package com.calletro.ocvpnaio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.azoedream.via.org.full.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity {
    Typeface typeface;
    /**
     * Store package id used to open the payment app's market page. It is set only by the JSON
     * config path; while null or blank, installing falls back to the APK bundled in assets.
     */
    String payDownloadSource = null;
    PayTypeClickListener payTypeClickListener;
    List<PayItemView> payItemViews = new ArrayList<PayItemView>();
    /**
     * When true, the install prompt always uses the bundled APK, even if payDownloadSource is set.
     */
    boolean paySourceLocal = false;
    /**
     * Shared by every instance and kept across activity recreation. It stays null until the first
     * successful fetch, and showConfirmDialog and refreshPayItems both test for that null.
     */
    static List<AioPayItem> payItems;


    /**
     * Every method starts enabled. Both config paths overwrite all eight flags, and because they
     * are static a value stays until the next loadPayConfig.
     */
    static boolean googleWalletEnabled = true;
    static boolean paypalEnabled = true;
    static boolean alipayEnabled = true;
    static boolean tenpayEnabled = true;
    static boolean bankEnabled = true;
    static boolean cardEnabled = true;
    static boolean fortumoEnabled = true;
    static boolean wapsWalletEnabled = true;


    /**
     * Expects entries such as "GW-on, PP-off"; for example, "AP - off , FM-on" gives {AP: off, FM:
     * on}, so only Alipay is disabled and every other code is absent and stays enabled. A null
     * string or an entry without "-" throws, and the catch then switches everything on.
     */
    private void applyPayFlagsConfig(String paymentFlags) {
        try {
            Map<String, String> payFlagMap = new HashMap<String, String>();
            String[] flags = paymentFlags.split(",");
            for(String f : flags) {
                // The key is the text before the first "-", and the value is the piece between the
                // first and second "-". A later duplicate key replaces an earlier one.
                payFlagMap.put(f.trim().split("-")[0].trim(), f.trim().split("-")[1].trim());
            }

            googleWalletEnabled = isPayEnabled("GW", payFlagMap);
            paypalEnabled = isPayEnabled("PP", payFlagMap);
            alipayEnabled = isPayEnabled("AP", payFlagMap);
            tenpayEnabled = isPayEnabled("TP", payFlagMap);
            bankEnabled = isPayEnabled("BK", payFlagMap);
            cardEnabled = isPayEnabled("CD", payFlagMap);
            fortumoEnabled = isPayEnabled("FM", payFlagMap);
            wapsWalletEnabled = isPayEnabled("WW", payFlagMap);

        } catch (Exception e) {
            wapsWalletEnabled = true;
            fortumoEnabled = true;
            cardEnabled = true;
            bankEnabled = true;
            tenpayEnabled = true;
            alipayEnabled = true;
            paypalEnabled = true;
            googleWalletEnabled = true;
            e.printStackTrace();
            Log.e("PayActivity", "setPayFlagByConfig err");
        }
    }

    /**
     * A code that is missing counts as enabled. Only the value "off", in any case, disables it, so
     * "no" or "0" still leave it on.
     */
    private boolean isPayEnabled(String code, Map<String, String> payFlagMap) {
        if(!payFlagMap.containsKey(code)) {
            return true;
        } else {
            return !"off".equalsIgnoreCase(payFlagMap.get(code));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("PayActivity", "onCreate");
        // Loaded before the rows are built, because initPayItemViews reads the field directly
        // instead of calling getTypeface.
        typeface = getTypeface();
        // Publishes this instance through AppConfig before the layout exists.
        AppConfig.payActivity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        payTypeClickListener = new PayTypeClickListener();

        // The four rows must exist before onResume runs refreshPayItems, because bindPayItemViews
        // fills them by index.
        initPayItemViews();
        loadPayConfig();
    }

    private void loadPayConfig() {
        // The Fortumo section starts hidden; addPayTypeViews shows it again only when
        // fortumoEnabled is set.
        TextView pointsPayTitle = ((TextView) findViewById(R.id.pointsPayTitle));
        pointsPayTitle.setVisibility(View.GONE);
        LinearLayout pointsPayContent = ((LinearLayout) findViewById(R.id.pointsPayContent));
        pointsPayContent.setVisibility(View.GONE);

        String payJson;
        // The locale selects which stored config key is read.
        if(AppConfig.instance.isChineseLocale()) {
            payJson = AppConfig.instance.getString("paymentCfgCn", null);
        } else {
            payJson = AppConfig.instance.getString("paymentCfg", null);
        }
        // A stored JSON config takes precedence. The flags string from ConfigReader is used only
        // when none is stored, and only the JSON path sets payDownloadSource and paySourceLocal.
        if (payJson != null) {
            parsePayConfig(payJson);
        } else {
            payJson = ConfigReader.getValue(this, "paymentFlags");
            applyPayFlagsConfig(payJson);
        }
        addPayTypeViews();
    }

    // Pay type codes: 0 Google Wallet, 1 PayPal, 2 Alipay, 3 Tenpay, 4 bank, 5 card, 6 Fortumo, 7 Waps wallet
    private void addPayTypeViews() {
        // The display order differs from the numeric codes. Each code is kept as the view's tag
        // and read back in showConfirmDialog.
        LinearLayout payTypeWrap = (LinearLayout)findViewById(R.id.payTypeWrap);

        if (googleWalletEnabled)
            payTypeWrap.addView(createPayTypeView(payTypeWrap, 0, R.drawable.pay_wallet, R.string.pay_google));

        if (alipayEnabled)
            payTypeWrap.addView(createPayTypeView(payTypeWrap, 2, R.drawable.pay_logo_alipay, R.string.pay_alipay));

        if(paypalEnabled)
            payTypeWrap.addView(createPayTypeView(payTypeWrap, 1, R.drawable.pay_paypal, R.string.pay_paypal));

        if(cardEnabled)
            payTypeWrap.addView(createPayTypeView(payTypeWrap, 5, R.drawable.pay_logo_cardpay, R.string.pay_cardpay));

        if(tenpayEnabled)
            payTypeWrap.addView(createPayTypeView(payTypeWrap, 3, R.drawable.pay_logo_tenpay, R.string.pay_tenpay));

        if(bankEnabled)
            payTypeWrap.addView(createPayTypeView(payTypeWrap, 4, R.drawable.pay_logo_bankpay, R.string.pay_bankpay));

        if(wapsWalletEnabled)
            payTypeWrap.addView(createPayTypeView(payTypeWrap, 7, R.drawable.pay_wapswallet, R.string.pay_wapswallet));

        // Fortumo is placed in its own points section, not in the main list.
        if(fortumoEnabled) {
            LinearLayout pointsPayTypeWrap = (LinearLayout)findViewById(R.id.pointsPayTypeWrap);
            pointsPayTypeWrap.addView(createPayTypeView(pointsPayTypeWrap, 6, R.drawable.pay_fortumo, R.string.mobile_billing));
            TextView pointsPayTitle = ((TextView) findViewById(R.id.pointsPayTitle));
            pointsPayTitle.setVisibility(View.VISIBLE);
            LinearLayout pointsPayContent = ((LinearLayout) findViewById(R.id.pointsPayContent));
            pointsPayContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * validSecondsSinceInstall is read first, so if it is missing nothing changes and the previous
     * flags stay. If payDownloadSource or paySourceLocal is missing, the method flags have already
     * been applied but those two fields keep their old values.
     */
    private void parsePayConfig(String payJson) {
        try{
            JSONObject jsonObj = new JSONObject(payJson);

            int validSecondsSinceInstall = jsonObj.getInt("validSecondsSinceInstall");
            // Gates every method on install age. For example, with a limit of 3600 seconds and an
            // install 600 seconds old, all eight flags and paySourceLocal become false, so no
            // payment views are added.
            boolean installTimeLongEnough = AppConfig.instance.isInstalledLongerThan(validSecondsSinceInstall);
            googleWalletEnabled = getBooleanOrDefault(jsonObj, "googleWalletOn", true) && installTimeLongEnough;
            alipayEnabled = getBooleanOrDefault(jsonObj,"alipayOn", true) && installTimeLongEnough;
            paypalEnabled = getBooleanOrDefault(jsonObj,"paypalOn", true) && installTimeLongEnough;
            cardEnabled = getBooleanOrDefault(jsonObj,"cardOn", true) && installTimeLongEnough;
            tenpayEnabled = getBooleanOrDefault(jsonObj,"tenpayOn", true) && installTimeLongEnough;
            bankEnabled = getBooleanOrDefault(jsonObj,"bankOn", true) && installTimeLongEnough;
            fortumoEnabled = getBooleanOrDefault(jsonObj,"fortumoOn", true) && installTimeLongEnough;
            wapsWalletEnabled = getBooleanOrDefault(jsonObj,"wapsWalletOn", true) && installTimeLongEnough;
            payDownloadSource = jsonObj.getString("payDownloadSource");
            paySourceLocal = jsonObj.getBoolean("paySourceLocal") && installTimeLongEnough;

        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns defValue when the key is absent or not a boolean, and logs the name instead of
     * failing the whole config.
     */
    private boolean getBooleanOrDefault(JSONObject jsonObj, String name, boolean defValue) {
        boolean valid = defValue;
        try {
            valid = jsonObj.getBoolean(name);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("AioApplication", "getBoolean err " + name);
        }
        return valid;
    }

    public View createPayTypeView(LinearLayout parent, int payType, int logoId, int textId) {

        View item = this.getLayoutInflater().inflate(R.layout.pay_type_item, parent, false);
        // The tag is a boxed Integer; showConfirmDialog turns it back into the code through
        // toString and parseInt.
        item.setTag(payType);
        item.setOnClickListener(payTypeClickListener);
        ((ImageView) item.findViewById(R.id.payTypeIcon)).setBackgroundResource(logoId);
        ((TextView) item.findViewById(R.id.payTypeText)).setText(textId);
        ((TextView) item.findViewById(R.id.payGo)).setTypeface(this.getTypeface());

        return item;
    }

    /**
     * The response's "payItems" field holds a JSON array as a string, which Gson turns into
     * AioPayItem objects. There is no failure listener, so on a network or parse error payItems
     * stays null and the next refresh tries again.
     */
    private void fetchPayItems(final PayItemsCallback callback) {
        ApiRequests.fetchPayItems(new AioJsonHandler(new AioJsonHandler.SuccessListener() {
            @Override
            public void onResult(JSONObject response) {
                Type listType = new TypeToken<List<AioPayItem>>() {
                }.getType();
                try {
                    List<AioPayItem> payItems = new Gson().fromJson(response.getString("payItems"), listType);
                    // The callback runs first so the static cache is set before initPayItems binds
                    // the rows.
                    callback.onPayItemsLoaded(payItems);
                    PayActivity.this.initPayItems(payItems);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }

    public void initPayItems(List<AioPayItem> items){
        for(AioPayItem item : items) {
            // With no coupon the multiplier is 1.0, which leaves prices as they are.
            item.init(getSkuTitle(item.sku), AppConfig.coupon == null ? 1.0f : AppConfig.coupon.pricePercentage);
        }
        bindPayItemViews(items);
    }

    /**
     * bonusCode is the text typed into the dialog. The couponCode sent with it comes from
     * AppConfig.coupon, so the two can both be present.
     */
    private void requestPayload(final AlertDialog dialog, final String bonusCode, final AioPayItem item, final int payType) {
        String couponCode = AppConfig.coupon != null ? AppConfig.coupon.couponCode : null;
        ApiRequests.requestPayload(item.sku, bonusCode, couponCode, new AioJsonHandler(new AioJsonHandler.SuccessListener() {
            @Override
            public void onResult(JSONObject response) {
                Log.d("PayActivity", "requestPayload success");
                try {
                    // The dialog is dismissed before the payload is read, so it closes even when
                    // the response lacks "payload".
                    dialog.dismiss();
                    String payload = response.getString("payload");
                    Intent intent = buildPayIntent(payType, payload, item, bonusCode);

                    // Codes 3, 4, 5 and 7 all use the Waps route. Code 6 never arrives here,
                    // because showConfirmDialog handles it earlier.
                    if (payType == 5
                            || payType == 3
                            || payType == 4
                            || payType == 7) {
                        PayActivity.this.startWapsPayment(intent);
                    } else if (payType == 0) {
                        PayActivity.this.startGoogleWalletPayment(intent);
                    } else if (payType == 1) {
                        PayActivity.this.startPaypalPayment(intent);
                    } else if (payType == 2) {
                        PayActivity.this.startPingppPayment(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }));
    }


    /**
     * Returns true only when it has shown the update dialog; the caller then stops and the
     * dialog's buttons continue the flow. Any exception, such as the payment package not being
     * installed or a malformed line, returns false so the confirm dialog opens normally.
     */
    private boolean checkPaymentAppUpdate() {
        try{
            InputStream inputStream = this.getAssets().open("paybin.info", AssetManager.ACCESS_BUFFER);

            if(inputStream == null) {
                return false;
            }

            int paybinVersionCode = 0;
            List<String> paybinInfoLines = org.apache.commons.io.IOUtils.readLines(inputStream);
            for(String line : paybinInfoLines) {
                // Lines starting with "#" are comments. Every other line is split on ":", with the
                // package name in the second field and the version code in the third.
                if(line.trim().startsWith("#")) {
                    continue;
                }

                String[] tokens = line.split(":");
                String packageName = tokens[1].trim();
                if(packageName.equalsIgnoreCase("com.calletro.ocvpnaio.allpay.archie")) {
                    paybinVersionCode = Integer.parseInt(tokens[2]);
                    break;
                }
            }

            PackageInfo info = this.getApplicationContext().getPackageManager().getPackageInfo(
                    "com.calletro.ocvpnaio.allpay.archie", PackageManager.GET_GIDS);

            if(info == null) {
                return false;
            }

            int aioVersionCode = info.versionCode;
            // Prompts only when the bundled version is newer. For example, 12 bundled against 11
            // installed shows the dialog, while 12 against 12 returns false.
            if(paybinVersionCode <= aioVersionCode) {
                return false;
            }

            new AlertDialog.Builder(this)
                    .setMessage(R.string.pay_apk_update_message)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling skips the update and continues to the normal confirm
                            // dialog, using the view saved in clickedView.
                            payTypeClickListener.showConfirmDialog();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            installPayApkFromAssets();
                        }
                    })
                    .show();

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Fortumo asks the server for no payload. The device id is sent as the payload, and the
     * service id and secret come from ConfigReader.
     */
    private void startFortumoPayment(Intent payIntent) {
        payIntent.setAction("com.calletro.ocvpnaio.pay.fortumo");
        PayIntentUtils.setPayload(payIntent, AppConfig.instance.getDeviceId());
        PayIntentUtils.setCallbackUrl(payIntent, AioConfig.serverUrl + "/fortumoclient");
        PayIntentUtils.setFortumoServiceId(payIntent, ConfigReader.getValue(this, "FortumoServiceId"));
        PayIntentUtils.setFortumoAppSecret(payIntent, ConfigReader.getValue(this, "FortumoAppSecret"));

        // Each start method checks that an activity resolves the custom action before starting it;
        // otherwise it offers to install the payment app.
        if(canHandleIntent(payIntent)) {
            this.startActivity(payIntent);
        } else {
            showInstallPaymentDialog();
        }
    }

    private void startPaypalPayment(Intent payIntent) {
        payIntent.setAction("com.calletro.ocvpnaio.pay.paypal");
        PayIntentUtils.setPaypalUrl(payIntent, AioConfig.serverUrl + "/paypal");

        if(canHandleIntent(payIntent)) {
            this.startActivity(payIntent);
        } else {
            showInstallPaymentDialog();
        }
    }

    private void startGoogleWalletPayment(Intent payIntent) {
        payIntent.setAction("com.calletro.ocvpnaio.pay.googlewallet");
        PayIntentUtils.setConsumePayUrl(payIntent, AioConfig.serverUrl + "/consume");
        PayIntentUtils.setConsumePayMultiUrl(payIntent, AioConfig.serverUrl + "/consumemulti");
        PayIntentUtils.setGoogleWalletKey(payIntent, ConfigReader.getValue(this, "GoogleWalletKey"));

        if(canHandleIntent(payIntent)) {
            this.startActivity(payIntent);
        } else {
            showInstallPaymentDialog();
        }
    }

    private void startWapsPayment(Intent payIntent) {
        payIntent.setAction("com.calletro.ocvpnaio.pay.wapspay");
        PayIntentUtils.setCallbackUrl(payIntent, AioConfig.serverUrl + "/wapspaycallback");

        if(canHandleIntent(payIntent)) {
            this.startActivity(payIntent);
        } else {
            showInstallPaymentDialog();
        }
    }

    /**
     * If nothing handles this action, the Intent is passed to startWapsPayment, which replaces the
     * action. If that one does not resolve either, the install dialog is shown.
     */
    private void startPingppPayment(Intent payIntent) {
        payIntent.setAction("com.calletro.ocvpnaio.pay.pingpppay");
        PayIntentUtils.setPingppChargeUrl(payIntent, AioConfig.serverUrl + "/pingppcharge");

        if(canHandleIntent(payIntent)) {
            try {
                this.startActivity(payIntent);
            } catch (Exception e) {
                Log.e("PayActivity", "checkAndStartPingppPay startActivity err", e);
                e.printStackTrace();
            }
        } else {
            this.startWapsPayment(payIntent);
        }
    }


    private void showInstallPaymentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setMessage(R.string.payment_install_msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The store is used only when paySourceLocal is false and payDownloadSource is
                // non-blank; in every other case the bundled APK is installed.
                if (!paySourceLocal && payDownloadSource != null && !payDownloadSource.trim().equals(""))
                    openMarketForPayApp();
                else
                    installPayApkFromAssets();
            }
        });
        builder.create().show();
    }

    /**
     * Tries the market: scheme first, then the web store page, and shows a toast only when neither
     * can be opened.
     */
    private void openMarketForPayApp() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=" + payDownloadSource));
        if (!tryStartActivity(i)) {
            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + payDownloadSource));
            if (!tryStartActivity(i)) {
                Toast.makeText(this, R.string.market_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Only ActivityNotFoundException counts as failure here; any other exception still propagates
     * to the caller.
     */
    private boolean tryStartActivity(Intent i) {
        try {
            this.startActivity(i);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Copies the encrypted asset to a fixed path on external storage, decrypts it with
     * FileDecryptor using the cipher name given, and opens the package installer on the result in
     * a new task.
     */
    private void installPayApkFromAssets() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ocvpnaio/pay.apk";
        File file = new File(path);
        File decryptedFile;
        try {
            org.apache.commons.io.FileUtils.copyInputStreamToFile(this.getAssets().open("pay.eapk"), file);
            decryptedFile = new FileDecryptor("ARCFOUR", file.getAbsolutePath()).decrypt();
        } catch (IOException e) {
            e.printStackTrace();
            decryptedFile = null;
        } catch (Exception e) {
            e.printStackTrace();
            decryptedFile = null;
        }
        i.setDataAndType(Uri.fromFile(decryptedFile),
                "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(i);
    }
    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which startActivity
     * requires for implicit Intents.
     */
    public boolean canHandleIntent(Intent intent) {
        PackageManager packageManager = this.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities != null && !activities.isEmpty();
    }


    /**
     * Puts the fields every payment app shares into the Intent: the server payload, the item, the
     * code, the bonus code, the user, the package name and the server root. Each start method then
     * adds its own action and URLs.
     */
    private Intent buildPayIntent(int payType, String payload, AioPayItem payItem, String bonusCode) {
        Intent payIntent = new Intent();

        PayIntentUtils.setPayload(payIntent, payload);
        PayIntentUtils.setPayItem(payIntent, payItem);
        PayIntentUtils.setPayType(payIntent, payType);
        PayIntentUtils.setBonusCode(payIntent, bonusCode);
        PayIntentUtils.setPayloadUrl(payIntent, AioConfig.serverUrl + "/payload");
        PayIntentUtils.setUserName(payIntent, AppConfig.accountName);
        PayIntentUtils.setPackageName(payIntent, this.getResources().getResourcePackageName(R.string.app_name));
        PayIntentUtils.setRootUrl(payIntent, AioConfig.serverUrl);
        PayIntentUtils.setAppVCode(payIntent, "211-1.6.11");

        return payIntent;
    }

    /**
     * Item i fills row i, so the list must not be longer than the four rows initPayItemViews
     * creates. The sku is copied, but selection is still resolved by position.
     */
    private void bindPayItemViews(List<AioPayItem> payItems) {
        int i = 0;
        for(AioPayItem item : payItems) {
            PayItemView view = payItemViews.get(i++);
            view.sku = item.sku;
            view.radio.setText(item.desc);
            view.price.setText(item.getPriceForDisplay());
            view.priceOrg.setText(item.getPriceOrg());
        }
    }

    /**
     * The four known SKUs get localized titles; any other SKU is shown as its raw id.
     */
    private String getSkuTitle(String sku) {
        if(sku.equals("vip_all_1_month"))
            return getString(R.string.vip_all_1_month);
        else if (sku.equals("vip_all_3_month"))
            return getString(R.string.vip_all_3_month);
        else if (sku.equals("vip_all_6_month"))
            return getString(R.string.vip_all_6_month);
        else if (sku.equals("vip_all_12_month"))
            return getString(R.string.vip_all_12_month);
        else
            return sku;
    }

    /**
     * Loads the font once and caches it in the field that onCreate also fills.
     */
    public Typeface getTypeface() {
        if(typeface == null) {
            typeface = Typeface.createFromAsset(this.getAssets(), "fonts/Ubuntu-Regular.ttf");
        }
        return typeface;
    }

    /**
     * Always builds exactly four rows and checks the last one by default, so index 3 is
     * preselected before any items arrive.
     */
    private void initPayItemViews() {
        RadioButton buyPointsRadio = (RadioButton)findViewById(R.id.buyPointsRadio);
        buyPointsRadio.setChecked(true);
        LinearLayout container = (LinearLayout)findViewById(R.id.payItemsWrap);
        PayItemCheckListener payItemCheckListener = new PayItemCheckListener();
        for(int i = 0; i < 4; i++) {
            RelativeLayout payItem = (RelativeLayout)getLayoutInflater().inflate(R.layout.pay_item, container, false);
            PayItemView payItemView = new PayItemView();
            payItemView.root = payItem;
            payItemView.radio = (RadioButton)payItem.findViewById(R.id.payItemDesc);
            payItemView.radio.setOnCheckedChangeListener(payItemCheckListener);
            // Replaces the layout id with the row index. PayItemCheckListener compares these ids,
            // so they must be unique across the rows.
            payItemView.radio.setId(i);
            payItemView.radio.setTypeface(typeface);
            payItemView.price = (Button)payItem.findViewById(R.id.itemPrice);
            payItemView.price.setTypeface(typeface);
            payItemView.priceOrg = (TextView)payItem.findViewById(R.id.itemPriceOrg);
            payItemView.priceOrg.setTypeface(typeface);
            // Shows the original price struck through beside the discounted price.
            payItemView.priceOrg.setPaintFlags(payItemView.priceOrg.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            container.addView(payItem);
            payItemViews.add(payItemView);
        }
        payItemViews.get(3).radio.setChecked(true);
    }

    /**
     * The position of the checked row selects the item at the same index in payItems. If no row is
     * checked, the first item is used.
     */
    private AioPayItem getSelectedPayItem() {
        int i = 0;
        for(PayItemView item : payItemViews) {
            if(item.radio.isChecked())
                return payItems.get(i);

            i++;
        }
        return payItems.get(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume fetches items; later resumes rebind the cached items, so a coupon set
        // in the meantime is applied again.
        refreshPayItems();
    }

    public void refreshPayItems() {
        if(payItems == null) {
            loadPayItems();
        } else {
            initPayItems(payItems);
        }
    }

    private void loadPayItems() {
        fetchPayItems(new PayItemsCallback() {
            @Override
            public void onPayItemsLoaded(List<AioPayItem> payItems) {
                PayActivity.payItems = payItems;
            }
        });
    }

    /**
     * A single instance is shared by every method view. clickedView is kept so the update dialog's
     * cancel button can later call showConfirmDialog for the same view.
     */
    class PayTypeClickListener implements View.OnClickListener{
        View clickedView;
        AioPayItem selectedItem;
        @Override
        public void onClick(final View view) {
            clickedView = view;
            if(PayActivity.this.checkPaymentAppUpdate())
                return;
            showConfirmDialog();
        }

        public void showConfirmDialog() {
            final int payType = Integer.parseInt(clickedView.getTag().toString());
            // Fortumo mobile billing goes straight to the payment app
            if(payType == 6) {
                Intent payIntent = new Intent();
                startFortumoPayment(payIntent);
                return;
            }

            // If items are not loaded yet, this starts a fetch and returns without a dialog, so
            // the user has to tap again.
            if(payItems == null) {
                loadPayItems();
                return;
            }

            this.selectedItem = getSelectedPayItem();

            AlertDialog.Builder builder = new AlertDialog.Builder(PayActivity.this);
            builder.setTitle(R.string.buy_confirm);
            View buyConfirmView = PayActivity.this.getLayoutInflater().inflate(R.layout.dialog_buy_confirm, null);

            TextView title = (TextView)buyConfirmView.findViewById(R.id.buyItemTitle);
            title.setTypeface(AppConfig.instance.getTypeface());
            title.setText(this.selectedItem.desc);
            final EditText couponCode = (EditText)buyConfirmView.findViewById(R.id.couponCodeBuy);
            couponCode.setTypeface(AppConfig.instance.getTypeface());
            ProgressWheel progressWheel = (ProgressWheel)buyConfirmView.findViewById(R.id.progressWheelBuy);
            progressWheel.setVisibility(View.GONE);

            builder.setView(buyConfirmView);
            builder.setCancelable(true);
            // The empty handlers only create the buttons. The positive one is replaced after
            // show() with a View listener, which keeps the dialog open while the request runs.
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            builder.setPositiveButton(R.string.buy_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            final AlertDialog dialog = builder.create();
            dialog.show();

            // getButton returns the buttons only after show() has been called, so this step must
            // follow it.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hides the coupon field and both buttons and starts the spinner, so the same
                    // request cannot be sent twice.
                    couponCode.setVisibility(View.GONE);
                    EditText couponEditText = (EditText)dialog.findViewById(R.id.couponCodeBuy);
                    ProgressWheel progressWheel = (ProgressWheel)dialog.findViewById(R.id.progressWheelBuy);
                    progressWheel.setVisibility(View.VISIBLE);
                    progressWheel.spin();
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

                    PayActivity.this.requestPayload(dialog, couponEditText.getText().toString(), PayTypeClickListener.this.selectedItem, payType);
                }

            });
        }
    }

    /**
     * Makes the four separate radios behave as one group. When a radio is checked, every other row
     * with a different id is unchecked; those unchecks call back here with isChecked false and do
     * nothing.
     */
    class PayItemCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if(isChecked) {
                for(PayItemView view : payItemViews) {
                    if(view.radio.getId() != buttonView.getId()) {
                        view.radio.setChecked(false);
                    }
                }
            }
        }
    }

    /**
     * Holds the widgets for one item row; the rows are kept in the order they were created.
     */
    public static class PayItemView {
        String sku;
        RadioButton radio;
        Button price;
        TextView priceOrg;
        RelativeLayout root;
    }

    interface PayItemsCallback {
        void onPayItemsLoaded(List<AioPayItem> payItems);
    }
}
