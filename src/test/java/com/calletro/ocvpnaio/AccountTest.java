/*
 * Robolectric tests that drive the account screen against Host, whose master holds user records
 * and logs each request it receives. They cover registering with input checks, copying and sharing
 * the bonus code, the bonus-days dialog, logging out and in, and exchanging points. They also
 * cover changing and resetting the password and the free-points entry. Last come the error-code
 * toasts, AioResult's success check and the alive levels computed from expiry time.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import co.azoedream.via.org.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Starts the main screen through ConnectTest, picks the account menu entry and returns the
     * AccountActivity that Host sees launched next.
     */
    static AccountActivity openAccount(Host host) {
        AioActivity main = ConnectTest.started(host);
        shadowOf(main).clickMenuItem(R.id.account_settings);
        return host.openNext(AccountActivity.class);
    }

    /**
     * Idling the main looper first lets the dialog just requested appear, so the latest dialog is
     * the one filled in. A null name or confirm leaves that field untouched for dialogs such as
     * login, and the positive click runs the dialog's own checks.
     */
    static AlertDialog fill(String name, String password, String confirm) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.accountNameValue)).setText(name);
        }
        ((EditText) dialog.findViewById(R.id.passwordValue)).setText(password);
        if (confirm != null) {
            ((EditText) dialog.findViewById(R.id.passwordConfirmValue)).setText(confirm);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    static String text(AccountActivity account, int id) {
        return ((TextView) account.findViewById(id)).getText().toString();
    }

    @Test
    public void registerLogOutLogInExchangePointsAndAcceptTheBonus() throws Exception {
        Host host = new Host();
        // The master grants 120 points to a new device, which the points counter shows after the
        // later login.
        host.master.data.addProperty("newDevicePoints", 120);
        AccountActivity account = openAccount(host);
        assertEquals(View.VISIBLE, account.findViewById(R.id.registerButton).getVisibility());

        account.findViewById(R.id.registerButton).performClick();
        // An invalid address keeps the dialog open, so the following fill calls reuse the same
        // register dialog.
        AlertDialog register = fill("not-an-email", "pw", "pw");
        assertEquals(account.getString(R.string.invalid_email_addr), ShadowToast.getTextOfLatestToast());
        assertTrue(register.isShowing());
        fill("new@example.com", "pw", "other");
        assertEquals(account.getString(R.string.password_enter_not_match), ShadowToast.getTextOfLatestToast());
        fill("new@example.com", "", "");
        assertEquals(account.getString(R.string.empty_password), ShadowToast.getTextOfLatestToast());
        fill("new@example.com", "pw", "pw");
        assertFalse(register.isShowing());
        // Registration answers asynchronously; the wait ends once the login is recorded with an
        // expiry time above 1.
        assertTrue(host.runUntil(() -> AppConfig.loggedIn && AppConfig.expireTime != null && AppConfig.expireTime > 1, 5000));
        assertEquals("new@example.com", text(account, R.id.accountName));
        assertEquals(View.VISIBLE, account.findViewById(R.id.expireValue).getVisibility());
        // The badge is the first child of accountBudget; a new user is tier 0, shown as FREE.
        assertEquals("FREE", ((TextView) ((android.widget.LinearLayout) account.findViewById(R.id.accountBudget)).getChildAt(0)).getText());

        // Right after registering, copy and share carry the code that the screen shows.
        String code = host.master.user("new@example.com").get("bonusCode").getAsString();
        assertEquals(code, text(account, R.id.bonusCodeValue));
        account.findViewById(R.id.copyBonusCodeBtn).performClick();
        ClipboardManager clipboard = (ClipboardManager) account.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // The copy button also opens a dialog whose share button starts a chooser; the wrapped
        // intent's text ends with a space and the code.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.shareDirectlyButton).performClick();
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        String share = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(share, share.endsWith(" " + code));

        // Five seconds after registering, the bonus dialog offers the three days that the master holds.
        host.master.user("new@example.com").addProperty("bonusDays", 3);
        long before = AppConfig.expireTime;
        // Running six seconds passes the five-second delay before the bonus dialog appears.
        host.run(6000);
        AlertDialog bonus = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have 3 bonus days", ((TextView) bonus.findViewById(R.id.userBonusValue)).getText().toString());
        bonus.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting adds 3 × 24 × 3600 × 1000 = 259,200,000 ms to the expiry time, and the user
        // then has alive level 1.
        assertTrue(host.runUntil(() -> AppConfig.expireTime >= before + 3 * 24 * 3600 * 1000L, 5000));
        assertEquals(1, AppConfig.aliveLevel);

        account.findViewById(R.id.logoutButton).performClick();
        assertFalse(AppConfig.loggedIn);
        assertEquals(View.VISIBLE, account.findViewById(R.id.loginButton).getVisibility());

        account.findViewById(R.id.loginButton).performClick();
        // The login dialog has no confirm field, and the name is left as the dialog shows it.
        fill(null, "wrong", null);
        assertTrue(host.runUntil(() -> account.getString(R.string.wrong_password).equals(ShadowToast.getTextOfLatestToast()), 5000));
        account.findViewById(R.id.loginButton).performClick();
        fill(null, "pw", null);
        assertTrue(host.runUntil(() -> AppConfig.loggedIn, 5000));
        // The short run lets the points request answer before the counter is read.
        host.run(300);
        assertEquals("120", text(account, R.id.ptsNumText));

        account.findViewById(R.id.exchangePtsBtn).performClick();
        AlertDialog exchange = ShadowAlertDialog.getLatestAlertDialog();
        RadioGroup plans = exchange.findViewById(R.id.exchangePlanGroup);
        assertEquals("100 points for 7 VIP days", ((RadioButton) plans.getChildAt(0)).getText().toString());
        // With 120 points only the first plan can be picked; the second is disabled.
        assertFalse(plans.getChildAt(1).isEnabled());
        plans.check(plans.getChildAt(0).getId());
        long beforeExchange = AppConfig.expireTime;
        exchange.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 100-point plan adds 7 days, 604,800,000 ms, and leaves 120 − 100 = 20 points.
        assertTrue(host.runUntil(() -> AppConfig.expireTime >= beforeExchange + 7 * 24 * 3600 * 1000L, 5000));
        assertEquals("20", text(account, R.id.ptsNumText));
    }

    @Test
    public void changePasswordResetOnceInFiveSecondsCopyTheCodeAndGetFreePoints() throws Exception {
        Host host = new Host();
        // The member expires a day from now, so alive level 1 is expected.
        ConnectTest.logIn(host, "member@example.com", System.currentTimeMillis() + 24 * 3600 * 1000L);
        String code = host.master.user("member@example.com").get("bonusCode").getAsString();
        // Storing the code makes the account screen show it without a new registration.
        BonusCodeStore.saveBonusCode(code);
        AccountActivity account = openAccount(host);
        assertTrue(host.runUntil(() -> AppConfig.loggedIn && AppConfig.aliveLevel == 1, 5000));

        account.findViewById(R.id.changePwdBtn).performClick();
        fill(null, "newpw", "newpw");
        assertTrue(host.runUntil(() -> account.getString(R.string.account_update_success).equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The master and AppConfig both keep the password in the form ApiRequests.encodeCredential
        // gives, not as typed.
        assertEquals(ApiRequests.encodeCredential("newpw"), host.master.user("member@example.com").get("password").getAsString());
        assertEquals(ApiRequests.encodeCredential("newpw"), AppConfig.accountPwd);
        // An error answer keeps the stored password and says what went wrong.
        host.master.user("member@example.com").addProperty("password", "changed elsewhere");
        account.findViewById(R.id.changePwdBtn).performClick();
        fill(null, "other", "other");
        assertTrue(host.runUntil(() -> account.getString(R.string.wrong_password).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(ApiRequests.encodeCredential("newpw"), AppConfig.accountPwd);

        account.findViewById(R.id.loginButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pwdResetLink).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This second reset comes within five seconds of the first, so it only shows try_pwd_reset
        // and the master receives a single request.
        account.showLoginDialog();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.pwdResetLink).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(account.getString(R.string.try_pwd_reset)));
        host.run(1000);
        assertEquals(1, host.master.requests("/ocvpnaiomaster/sendpwdreset").size());
        assertEquals("member@example.com", host.master.requests("/ocvpnaiomaster/sendpwdreset").get(0).get("mailAddr"));

        assertEquals(code, text(account, R.id.bonusCodeValue));
        account.findViewById(R.id.copyBonusCodeBtn).performClick();
        ClipboardManager clipboard = (ClipboardManager) account.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.shareDirectlyButton));

        account.findViewById(R.id.getPtsButton).performClick();
        // The free-points button first starts TapjoyService, then the offers screen opens.
        assertTrue(host.runUntil(() -> host.service(TapjoyService.class) != null, 5000));
        assertNotNull(host.openNext(com.tapjoy.TJCOffers.class));
    }

    @Test
    public void serverErrorCodesAndAliveLevels() throws Exception {
        new Host().launch();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Each pair is an API error code and the toast text it must produce.
        int[][] codes = {{211, R.string.user_exist}, {212, R.string.user_not_exist}, {213, R.string.wrong_password},
                {214, R.string.wrong_password_provide}, {215, R.string.invalid_params}, {500, R.string.error_occurred}};
        for (int[] code : codes) {
            account.showApiError(code[0]);
            assertEquals(account.getString(code[1]), ShadowToast.getTextOfLatestToast());
        }
        AioResult result = new AioResult();
        // Success needs res to be exactly "ok": null and "OK" both fail.
        assertFalse(result.isSuccess());
        result.res = "OK";
        assertFalse(result.isSuccess());
        result.res = "ok";
        assertTrue(result.isSuccess());

        long now = System.currentTimeMillis();
        AppConfig.loggedIn = true;
        // 151 days ahead gives level 2, one hour ahead gives level 1 and a past time gives level
        // 0.
        AppConfig.setExpireTime(now + 151 * 24 * 3600 * 1000L);
        assertEquals(2, AppConfig.aliveLevel);
        AppConfig.setExpireTime(now + 3600 * 1000L);
        assertEquals(1, AppConfig.aliveLevel);
        AppConfig.setExpireTime(now - 1);
        assertEquals(0, AppConfig.aliveLevel);
        AppConfig.setExpireTime(now + 3600 * 1000L);
        // Logging out drops the level to 0 once updateAliveLevel runs, even with time left.
        AppConfig.loggedIn = false;
        AppConfig.updateAliveLevel();
        assertEquals(0, AppConfig.aliveLevel);

        // The first call returns true and the second false.
        assertTrue(AppConfig.instance.shouldShowUserType());
        assertFalse(AppConfig.instance.shouldShowUserType());
    }
}
