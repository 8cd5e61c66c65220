/*
 * Covers the update check, the log reports and the trial ad through Host and ConnectTest.started.
 * An offered update is downloaded but neither kept nor offered for install when the file is not a
 * signed package of the app. ApkUpdateUtils.downloadIfNewer decides by version, enable flag and
 * force flag. Reports matched through log must reach StandIns.logs() even without the phone-state
 * permission. Shuffler and ScrambledText must round-trip text, and the interstitial ad gates a
 * connection once the trial deadline has passed.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;

import co.azoedream.via.org.full.R;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class UpdateLogAdTest {

    @Test
    public void aNewerVersionIsDownloadedAndRefusedWhenItIsNotASignedPackageOfTheApp() throws Exception {
        Host host = new Host();
        AioActivity activity = ConnectTest.started(host);
        // Waits until the apk download is requested, then 500 ms more so the refused file is
        // handled before the checks.
        assertTrue(host.runUntil(() -> !host.master.requests("/ocvpnaiomaster/apk").isEmpty(), 5000));
        host.run(500);
        // The checkupdate request carries the installed version code 211 as a parameter.
        assertEquals("211", host.master.requests("/ocvpnaiomaster/checkupdate").get(0).get("versionCode"));
        String update = Environment.getExternalStorageDirectory() + "/ocvpnaio/update/co.azoedream.via.org.full";
        // The offered version 212 is written beside the download, while the .apk itself is gone
        // and no dialog shows apk_update_message.
        assertEquals("212", new String(Files.readAllBytes(new File(update + ".version").toPath()), "UTF-8"));
        assertFalse(new File(update + ".apk").exists());
        for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            assertFalse(activity.getString(R.string.apk_update_message).equals(String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage())));
        }
    }

    /**
     * Builds update info for the app's package pointing at the host's apk address; only the
     * version and the two flags vary.
     */
    static ApkUpdateInfo info(int versionCode, boolean enable, boolean force) {
        ApkUpdateInfo info = new ApkUpdateInfo();
        info.packageName = "co.azoedream.via.org.full";
        info.versionCode = versionCode;
        info.updateEnable = enable;
        info.forceUpdate = force;
        info.updateUrl = "http://127.0.0.1:18080/ocvpnaiomaster/apk";
        return info;
    }

    @Test
    public void onlyAnEnabledNewerOrForcedOtherVersionIsDownloaded() throws Exception {
        Host host = new Host();
        AioActivity activity = host.launch();
        ApkUpdateInfo installed = info(211, true, false);
        // Against installed 211, 300 is newer but disabled, 211 is not newer, and 100 is older
        // without force, so none of the three requests the apk. 100 with force set requests it
        // exactly once.
        ApkUpdateUtils.downloadIfNewer(activity, info(300, false, false), installed);
        ApkUpdateUtils.downloadIfNewer(activity, info(211, true, false), installed);
        ApkUpdateUtils.downloadIfNewer(activity, info(100, true, false), installed);
        host.run(300);
        assertTrue(host.master.requests("/ocvpnaiomaster/apk").isEmpty());
        ApkUpdateUtils.downloadIfNewer(activity, info(100, true, true), installed);
        assertTrue(host.runUntil(() -> host.master.requests("/ocvpnaiomaster/apk").size() == 1, 5000));
    }

    /**
     * Returns the first logged message whose cmd and uid both match, or null when none does; each
     * message is parsed as a JSON object with cmd, uid and content fields.
     */
    static JsonObject log(String cmd, String uid) {
        for (String message : StandIns.logs()) {
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            if (json.get("cmd").getAsString().equals(cmd) && json.get("uid").getAsString().equals(uid)) {
                return json;
            }
        }
        return null;
    }

    @Test
    public void theNewSessionReportAndThePortalStepsReachTheLogServer() throws Exception {
        Host host = new Host();
        // The report is sent without the phone-state permission too.
        shadowOf(host.app).denyPermissions("android.permission.READ_PHONE_STATE");
        // Both the app permission and the TelephonyManager shadow deny phone state, so the report
        // is sent without that permission.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        ConnectTest.started(host);
        String uid = AppConfig.instance.getUid();
        assertTrue(host.runUntil(() -> log("newSession", uid) != null && log("findPortal", uid) != null, 5000));
        JsonObject session = log("newSession", uid);
        // The content field is itself a JSON string, and the version sits at a[0].json.version
        // inside it.
        JsonObject entry = JsonParser.parseString(session.get("content").getAsString()).getAsJsonObject()
                .getAsJsonArray("a").get(0).getAsJsonObject().getAsJsonObject("json");
        assertEquals("211 1.6.11", entry.get("version").getAsString());
        String steps = log("findPortal", uid).get("content").getAsString();
        // The findPortal content must include a step numbered 999, and the message prints the
        // whole content on failure.
        assertTrue(steps, steps.contains("\"STEP\":999"));

        // What the log server sends back is released.
        EmbeddedChannel channel = new EmbeddedChannel(new SendStringHandler("{}"));
        // SendStringHandler must release the inbound reply, which refCnt 0 proves.
        ByteBuf answer = Unpooled.copiedBuffer(new byte[]{1, 2});
        channel.writeInbound(answer);
        assertEquals(0, answer.refCnt());
    }

    @Test
    public void shuffledTextDecodesBackAtEveryBlockSize() {
        // The inputs cover empty, one and two characters, and longer strings of odd and even
        // length; each must decode back unchanged.
        for (String text : new String[]{"", "a", "ab", "127.0.0.1", "{\"cmd\":\"x\"}", "18083"}) {
            assertEquals(text, ScrambledText.decodeText(Shuffler.encodeShuffled(text)));
        }
        // shuffle swaps each adjacent pair, so ab, cd, ef become ba, dc, fe; null maps to null.
        assertEquals("badcfe", Shuffler.shuffle("abcdef"));
        assertNull(Shuffler.shuffle(null));
    }

    @Test
    public void theTrialAdShowsOnlyAfterTheTrialDeadline() throws Exception {
        Host host = new Host();
        AioActivity activity = ConnectTest.started(host);
        // Advancing the main looper 16 seconds lets the interstitial load before the first
        // connect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        host.run(100);
        assertTrue(activity.interstitialAd.isLoaded());
        ConnectTest.select(activity, "United States - Fremont");
        Button connect = activity.findViewById(R.id.connectButton);
        // This first click happens before the trial deadline.
        connect.performClick();
        host.run(300);

        // trialDeadline is private, so reflection sets it one millisecond in the past to end the
        // trial without waiting.
        java.lang.reflect.Field deadline = AioActivity.class.getDeclaredField("trialDeadline");
        deadline.setAccessible(true);
        deadline.setLong(activity, System.currentTimeMillis() - 1);
        // After the deadline, the click uses the loaded ad instead of connecting: the ad is no
        // longer loaded, the VPN stays off and connroot is never requested.
        connect.performClick();
        host.run(500);
        assertFalse(activity.interstitialAd.isLoaded());
        assertFalse(AioActivity.vpnConnected);
        assertTrue(host.master.requests("/ocvpnaiomaster/connroot").isEmpty());

        // The next click, with the ad already used, must connect within 10000 ms.
        connect.performClick();
        assertTrue(host.runUntil(() -> AioActivity.vpnConnected, 10000));
    }
}
