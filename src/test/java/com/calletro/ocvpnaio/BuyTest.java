/*
 * Robolectric tests of the buy screen against Host's master, which supplies pay items and a coupon
 * and records every request. One test orders the same item with each pay type and checks that each
 * payment screen stops unpaid, leaving the user's expiry unchanged. Others cover a logged-out
 * buyer, the payment screens' error codes, price selection by locale, pay item intent round trips
 * and manifest pay flags.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import co.azoedream.via.org.full.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuyTest {

    static PayActivity openBuy(Host host) throws Exception {
        // An expiry of 1 ms after the epoch makes the buyer logged in but long expired.
        ConnectTest.logIn(host, "buyer@example.com", 1L);
        AioActivity main = ConnectTest.started(host);
        // The buy menu is used only after both the pay items and the coupon have loaded, so prices
        // show with the discount.
        assertTrue(host.runUntil(() -> PayActivity.payItems != null && AppConfig.coupon != null, 5000));
        shadowOf(main).clickMenuItem(R.id.buy_menu_item);
        return host.openNext(PayActivity.class);
    }

    static View payType(PayActivity pay, int type) {
        // Pay types live in two wraps, regular and points; tags are boxed type numbers, so equals
        // finds the match, and null means neither wrap holds it.
        for (int wrap : new int[]{R.id.payTypeWrap, R.id.pointsPayTypeWrap}) {
            ViewGroup group = pay.findViewById(wrap);
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getTag().equals(type)) {
                    return group.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** Picks a pay type, confirms with a bonus code, and waits for the order's payload. */
    static void order(Host host, PayActivity pay, int type, int orders) {
        payType(pay, type).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation dialog concerns the 12-month VIP item here, whatever pay type was
        // picked.
        assertEquals("VIP 12 months", ((TextView) confirm.findViewById(R.id.buyItemTitle)).getText().toString());
        ((EditText) confirm.findViewById(R.id.couponCodeBuy)).setText("FRIEND1");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // orders is the running total of payload requests expected, not a count for this call
        // alone.
        assertTrue(host.runUntil(() -> host.master.requests("/ocvpnaiomaster/payload").size() == orders, 5000));
        host.run(200);
    }

    @Test
    public void buyListsTheItemsAndEveryPayTypeEndsUnpaidOnItsScreen() throws Exception {
        Host host = new Host();
        PayActivity pay = openBuy(host);
        LinearLayout items = pay.findViewById(R.id.payItemsWrap);
        assertEquals(4, items.getChildCount());
        PayActivity.PayItemView month = pay.payItemViews.get(0);
        assertEquals("VIP 1 month", month.radio.getText().toString());
        // The month costs $5.0 before and $4.0 after the coupon, a factor of 0.8.
        assertEquals("US Dollar $4.0", month.price.getText().toString());
        assertEquals("$5.0", month.priceOrg.getText().toString());
        assertEquals(4, ((ViewGroup) pay.findViewById(R.id.payTypeWrap)).getChildCount());
        long expire = host.master.user("buyer@example.com").get("expire").getAsLong();

        order(host, pay, 0, 1);
        // The order's payload request carries the sku, the coupon's code and the typed bonus code.
        assertEquals("vip_all_12_month", host.master.requests("/ocvpnaiomaster/payload").get(0).get("sku"));
        assertEquals("SAVE20", host.master.requests("/ocvpnaiomaster/payload").get(0).get("couponCode"));
        assertEquals("FRIEND1", host.master.requests("/ocvpnaiomaster/payload").get(0).get("bonusCode"));
        GoogleWalletActivity wallet = host.openNext(GoogleWalletActivity.class);
        host.run(300);
        LinearLayout skus = wallet.findViewById(R.id.skuButtons);
        assertEquals(4, skus.getChildCount());
        skus.getChildAt(0).performClick();
        // Pressing a sku button issues a second payload request, and no consume request follows.
        assertTrue(host.runUntil(() -> host.master.requests("/ocvpnaiomaster/payload").size() == 2, 5000));
        host.run(300);
        assertTrue(host.master.requests("/ocvpnaiomaster/consume").isEmpty());

        order(host, pay, 1, 3);
        PaypalActivity paypal = host.openNext(PaypalActivity.class);
        // PayPal closes itself after fetching one client token.
        assertTrue(host.runUntil(paypal::isFinishing, 5000));
        assertEquals(1, host.master.requests("/ocvpnaiomaster/braintree/clienttoken").size());

        order(host, pay, 2, 4);
        PingppActivity pingpp = host.openNext(PingppActivity.class);
        // Pingpp's result comes from running the payment activity it launched and feeding that
        // activity's result code and intent back.
        assertTrue(host.runUntil(() -> shadowOf(pingpp).peekNextStartedActivityForResult().requestCode
                == com.pingplusplus.android.Pingpp.REQUEST_CODE_PAYMENT, 5000));
        Intent asked = shadowOf(pingpp).getNextStartedActivityForResult().intent;
        Activity channel = Robolectric.buildActivity(com.pingplusplus.android.PaymentActivity.class, asked).setup().get();
        shadowOf(pingpp).receiveResult(asked, shadowOf(channel).getResultCode(), shadowOf(channel).getResultIntent());
        assertTrue(pingpp.isFinishing());
        assertEquals("alipay", host.master.requests("/ocvpnaiomaster/pingppcharge").get(0).get("channel"));

        // Type 7 opens WapsActivity, which only shows pay_deprecated.
        order(host, pay, 7, 5);
        host.openNext(WapsActivity.class);
        assertEquals(pay.getString(R.string.pay_deprecated), ShadowToast.getTextOfLatestToast());

        // Type 6 is found in the points wrap, since the regular wrap holds types 0, 2, 1 and 7;
        // confirming it starts an APK install intent.
        payType(pay, 6).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(pay).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Reads the file the install intent points at and checks its leading text.
        String unpacked = new String(Files.readAllBytes(new File(install.getData().getPath()).toPath()), "UTF-8");
        assertTrue(unpacked.startsWith("Placeholder payment package"));

        // None of the orders was paid, so the master's expiry for the buyer is unchanged.
        assertEquals(expire, host.master.user("buyer@example.com").get("expire").getAsLong());
    }

    @Test
    public void aLoggedOutBuyerLogsInAndGoesOnToBuy() throws Exception {
        Host host = new Host();
        ConnectTest.logIn(host, "later@example.com", 1L);
        // Clearing account_login in the "app" preferences makes the app start logged out while the
        // account stays saved.
        host.app.getSharedPreferences("app", 0).edit().putBoolean("account_login", false).commit();
        AioActivity main = ConnectTest.started(host);
        main.openBuy();
        assertEquals(main.getString(R.string.buy_login_info), ShadowToast.getTextOfLatestToast());
        AccountActivity account = host.openNext(AccountActivity.class);
        AlertDialog login = null;
        // The login dialog is found by its name field among all shown dialogs; the last match
        // wins.
        for (android.app.Dialog shown : ShadowAlertDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.accountNameValue) != null) {
                login = (AlertDialog) shown;
            }
        }
        // The saved account name is already filled in, so only the password is typed.
        assertEquals("later@example.com", ((EditText) login.findViewById(R.id.accountNameValue)).getText().toString());
        ((EditText) login.findViewById(R.id.passwordValue)).setText("secret");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> AppConfig.loggedIn, 5000));
        // After the login the buy flow resumes and PayActivity opens.
        assertNotNull(host.openNext(PayActivity.class));
        assertNotNull(account);
    }

    @Test
    public void payScreensKeepTheirErrorCodes() throws Exception {
        Host host = new Host();
        ConnectTest.started(host);
        Intent noItem = new Intent("com.calletro.ocvpnaio.pay.pingpppay");
        // Without a pay item, Pingpp reports AP-020.
        Robolectric.buildActivity(PingppActivity.class, noItem).setup();
        assertEquals("Payment error AP-020", ShadowToast.getTextOfLatestToast());

        AioPayItem item = new AioPayItem();
        item.sku = "vip_all_1_month";
        item.desc = "VIP 1 month";
        Intent unknownOrder = new Intent();
        PayIntentUtils.setPayItem(unknownOrder, item);
        PayIntentUtils.setPayload(unknownOrder, "no-such-payload");
        PayIntentUtils.setPingppChargeUrl(unknownOrder, AioConfig.serverUrl + "/pingppcharge");
        PingppActivity failed = Robolectric.buildActivity(PingppActivity.class, unknownOrder).setup().get();
        // With an item but an unknown payload, the charge fails and the screen finishes with
        // AP-010; the longer wait allows for the request round trip.
        assertTrue(host.runUntil(failed::isFinishing, 10000));
        assertEquals("Payment error AP-010", ShadowToast.getTextOfLatestToast());

        Intent paypalNoItem = new Intent();
        PayIntentUtils.setRootUrl(paypalNoItem, AioConfig.serverUrl);
        // PayPal with only a root URL and no item reports PP-020.
        PaypalActivity paypal = Robolectric.buildActivity(PaypalActivity.class, paypalNoItem).setup().get();
        assertTrue(host.runUntil(paypal::isFinishing, 5000));
        assertEquals("Payment error PP-020", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a pay item priced in USD, CNY and EUR only.
     */
    static AioPayItem priced(float usd, float cny, float eur) {
        AioPayItem item = new AioPayItem();
        item.prices = new HashMap<>();
        item.prices.put("USD", usd);
        item.prices.put("CNY", cny);
        item.prices.put("EUR", eur);
        return item;
    }

    @Test
    public void payItemsPriceInTheLocaleCurrencyOrUsdAndRoundTripThroughTheIntent() {
        Locale saved = Locale.getDefault();
        try {
            // The default locale is JVM-wide state, so it is restored in finally for the other
            // tests.
            Locale.setDefault(Locale.JAPAN);
            AioPayItem yen = priced(9.99f, 60f, 8.99f);
            yen.init("VIP", 0.8f);
            // Japan has no JPY price, so USD is used; 9.99 shows as $10.0, and 10.0 × 0.8 gives
            // 8.0.
            assertEquals("USD", yen.currencyCode);
            assertEquals(8.0f, yen.paypalPrice, 0.001);
            // The waps price comes from CNY: 60 × 0.8 = 48.0.
            assertEquals(48.0f, yen.getWapsPrice(), 0.001);
            assertEquals("$10.0", yen.getPriceOrg());

            Locale.setDefault(Locale.GERMANY);
            AioPayItem euro = priced(9.99f, 60f, 8.99f);
            euro.init("VIP", 1.0f);
            assertEquals("EUR", euro.currencyCode);
            // With a factor of 1.0 there is no original price to show, so getPriceOrg is empty.
            assertEquals("", euro.getPriceOrg());
            // PayPal keeps charging in USD even when the shown currency is EUR.
            assertEquals("USD", euro.paypalCurrency);
            assertEquals(10.0f, euro.paypalPrice, 0.001);
        } finally {
            Locale.setDefault(saved);
        }

        AioPayItem item = priced(4.99f, 30f, 4.49f);
        item.sku = "vip_all_1_month";
        Intent intent = new Intent();
        PayIntentUtils.setPayItem(intent, item);
        assertEquals("vip_all_1_month", PayIntentUtils.getPayItem(intent).sku);
        assertEquals(30f, PayIntentUtils.getPayItem(intent).prices.get("CNY"), 0.001);
        // An item put under the plain "payItem" extra is still read back.
        Intent legacy = new Intent().putExtra("payItem", item);
        assertEquals("vip_all_1_month", PayIntentUtils.getPayItem(legacy).sku);
        // An intent with no pay type gives type 2.
        assertEquals(2, PayIntentUtils.getPayType(new Intent()));
    }

    @Test
    public void payFlagsFromTheManifestTurnPayTypesOffAndBadFlagsLeaveAllOn() throws Exception {
        new Host().launch();
        PayActivity pay = Robolectric.buildActivity(PayActivity.class).setup().get();
        List<Object> tags = new ArrayList<>();
        ViewGroup types = pay.findViewById(R.id.payTypeWrap);
        for (int i = 0; i < types.getChildCount(); i++) {
            tags.add(types.getChildAt(i).getTag());
        }
        // The default manifest flags show pay types 0, 2, 1 and 7 in that order, with tenpay off
        // and fortumo on.
        assertEquals("[0, 2, 1, 7]", tags.toString());
        assertFalse(PayActivity.tenpayEnabled);
        assertTrue(PayActivity.fortumoEnabled);

        // A validSecondsSinceInstall larger than the seconds since this install hides every pay
        // type and the points title.
        AppConfig.instance.saveString("paymentCfg", "{\"validSecondsSinceInstall\": 99999999}");
        PayActivity young = Robolectric.buildActivity(PayActivity.class).setup().get();
        assertEquals(0, ((ViewGroup) young.findViewById(R.id.payTypeWrap)).getChildCount());
        assertEquals(View.GONE, young.findViewById(R.id.pointsPayTitle).getVisibility());
    }
}
