/*
 * Checks the screens and menu actions around connecting: the launch coupon and rating dialogs,
 * store and share intents, the feedback report, and the terms and privacy links. It also checks
 * the AppConfig rules for when announcements and coupons show, placeholder replacement and strings
 * picked by locale. Dialogs are found by title among all dialogs shown so far. Started activities
 * are read from the application's queue, which tests drain before the step whose intent they
 * check. Host and the ConnectTest helpers provide launch, login and looper pumping.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import co.azoedream.via.org.full.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

    /**
     * Searches every alert dialog shown so far, oldest first, and returns the first whose title
     * text equals the given one, or null when none does. A null title compares as the text "null"
     * through String.valueOf.
     */
    static AlertDialog shown(String title) {
        for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    static Intent nextStarted(Host host) {
        // Removes and returns the next queued activity intent, or null once the queue is empty.
        return shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void couponAndAnnouncementDialogsOpenBuyAndTheStoreAndTheCouponNotifies() throws Exception {
        Host host = new Host();
        AioActivity activity = ConnectTest.started(host);
        assertTrue(host.runUntil(() -> shown("Coupon") != null && shown("Enjoying the app?") != null, 5000));
        assertEquals("20% off every VIP plan", shadowOf(shown("Coupon")).getMessage().toString());
        // Drains the intents started at launch, so the next read belongs to the button pressed
        // below.
        while (nextStarted(host) != null) {
        }

        shown("Enjoying the app?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=co.azoedream.via.org.full", nextStarted(host).getDataString());

        shown("Coupon").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.buy_login_info)));
        assertEquals(AccountActivity.class.getName(), nextStarted(host).getComponent().getClassName());

        // Moves looper time 31 seconds ahead before reading the notification that carries the
        // coupon text as its title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("20% off every VIP plan", shadowOf(shadowOf(notifications).getNotification(212)).getContentTitle().toString());
    }

    @Test
    public void rateShareFeedbackPrivacyAndTerms() throws Exception {
        Host host = new Host();
        // Expiry one day ahead: 24 * 3600 * 1000L = 86,400,000 ms. The bonus code is saved before
        // launch so the share text can include it.
        ConnectTest.logIn(host, "fan@example.com", System.currentTimeMillis() + 24 * 3600 * 1000L);
        BonusCodeStore.saveBonusCode("B777");
        AioActivity activity = ConnectTest.started(host);
        // Waits for the paid level and for the terms URL from the remote config, which the menu
        // items below need.
        assertTrue(host.runUntil(() -> AppConfig.aliveLevel == 1 && AppConfig.instance.getTosUrl() != null, 5000));
        while (nextStarted(host) != null) {
        }

        activity.findViewById(R.id.rateButton).performClick();
        // The rating dialog has an empty title, so it is looked up by the empty string.
        shown("").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=co.azoedream.via.org.full", nextStarted(host).getDataString());
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // opening the store listing hits its fallback toast. It is turned off again right after,
        // so later intents are only queued.
        shadowOf(host.app).checkActivities(true);
        new RateAppDialog(activity, false).openStoreListing();
        assertEquals(activity.getString(R.string.market_not_found), ShadowToast.getTextOfLatestToast());
        shadowOf(host.app).checkActivities(false);

        shadowOf(activity).clickMenuItem(R.id.share_item);
        Intent chooser = nextStarted(host);
        // The share item starts a chooser; the text with the saved bonus code is in the intent it
        // wraps.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Get OcVPN AIO and use my bonus code B777", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(host.runUntil(() -> !host.master.requests("/ocvpnaiomaster/logshare").isEmpty(), 5000));
        assertEquals("direct", host.master.requests("/ocvpnaiomaster/logshare").get(0).get("shareType"));

        // The report is written without the phone-state permission too.
        shadowOf(host.app).denyPermissions("android.permission.READ_PHONE_STATE");
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        shadowOf(activity).clickMenuItem(R.id.send_feedback_item);
        Intent mail = nextStarted(host);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The report travels as a file URI, and its path is read straight from disk.
        File report = new File(((android.net.Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String text = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        assertTrue(text, text.contains("user: fan@example.com") && text.contains("version: 211 1.6.11"));

        shadowOf(activity).clickMenuItem(R.id.tos_item);
        assertEquals("http://127.0.0.1:18080/tos.html", nextStarted(host).getDataString());
        shadowOf(activity).clickMenuItem(R.id.privay_item);
        assertEquals("http://127.0.0.1:18080/privacy.html", nextStarted(host).getDataString());
    }

    @Test
    public void withoutTheRemoteConfigPrivacyStaysTuned() throws Exception {
        // Launched without waiting for the remote config, so the privacy item has no URL yet and
        // shows the stay-tuned toast.
        AioActivity activity = new Host().launch();
        shadowOf(activity).clickMenuItem(R.id.privay_item);
        assertEquals(activity.getString(R.string.stay_tuned), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds an announcement with the given id, first-run flag and day windows for install age and
     * days left before expiry, shown for one hour.
     */
    static Announcement announcement(String id, boolean firstRunShow, long minInstall, long maxInstall, long minExpire, long maxExpire) {
        Announcement ad = new Announcement();
        ad.id = id;
        ad.firstRunShow = firstRunShow;
        ad.minInstallDays = minInstall;
        ad.maxInstallDays = maxInstall;
        ad.minExpireDays = minExpire;
        ad.maxExpireDays = maxExpire;
        ad.durationHours = 1;
        return ad;
    }

    @Test
    public void announcementAndCouponRulesPlaceholdersAndLocalizedKeys() throws Exception {
        new Host().launch();
        AppConfig config = AppConfig.instance;
        assertTrue(config.isFirstRun());
        // On a first run, an announcement not marked for the first run is refused.
        assertFalse(config.shouldShowAnnouncement(announcement("a", false, 0, 10, 0, 10)));
        // A minimum install age of one day rules out a fresh install.
        assertFalse(config.shouldShowAnnouncement(announcement("a", true, 1, 10, 0, 10)));
        // Expiry 5 * 24 * 3600 * 1000 = 432,000,000 ms plus 60,000 ahead, just over five days.
        AppConfig.expireTime = System.currentTimeMillis() + 5 * 24 * 3600 * 1000L + 60000;
        // Six days left is required and not met; the next case asks for five, which is met.
        assertFalse(config.shouldShowAnnouncement(announcement("a", true, 0, 10, 6, 10)));
        assertTrue(config.shouldShowAnnouncement(announcement("a", true, 0, 10, 5, 10)));
        // Right after showing, the same id is refused, yet a different id still shows.
        assertFalse(config.shouldShowAnnouncement(announcement("a", true, 0, 10, 5, 10)));
        assertTrue(config.shouldShowAnnouncement(announcement("b", true, 0, 10, 5, 10)));
        config.application.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putLong("last_announce_time", System.currentTimeMillis() - 61 * 60 * 1000L).commit();
        // Moving the last announce time back 61 minutes, past the one-hour duration, lets b show
        // again.
        assertTrue(config.shouldShowAnnouncement(announcement("b", true, 0, 10, 5, 10)));

        SingleCoupon coupon = new SingleCoupon();
        coupon.durationHours = 2;
        assertFalse(config.shouldSkipCoupon(coupon));
        // A coupon shows the first time and is skipped when asked again at once.
        assertTrue(config.shouldSkipCoupon(coupon));

        // A null value removes the placeholder and leaves others as they are: "Hi ${name} and
        // ${code}" becomes "Hi  and ${code}" before this line's own replace.
        assertEquals("Hi  and B1", AppConfig.replacePlaceholder("Hi ${name} and ${code}", "name", null).replace("${code}", "B1"));
        assertNull(AppConfig.replacePlaceholder(null, "name", "x"));

        config.saveI18n("shareText", "cn", "CN");
        config.saveI18n("shareText", "tw", "TW");
        config.saveI18n("shareText", "en", "EN");
        // The default locale is process-wide, so it is restored in finally even when an assertion
        // fails.
        Locale saved = Locale.getDefault();
        try {
            // zh-CN picks cn, zh-TW and zh-HK pick tw, and any other language falls back to en.
            String[][] cases = {{"zh", "CN", "CN"}, {"zh", "TW", "TW"}, {"zh", "HK", "TW"}, {"fr", "FR", "EN"}};
            for (String[] c : cases) {
                Locale.setDefault(new Locale(c[0], c[1]));
                assertEquals(c[2], config.getLocalizedString("shareText"));
            }
        } finally {
            Locale.setDefault(saved);
        }
        assertNotNull(config);
    }
}
