/*
 * Drives the main screen through connect and disconnect under Robolectric. Host pumps the main
 * looper, starts the services the app asks for, fires alarms and approves the VPN consent. The
 * shared helpers here launch the activity and wait for the server list, pick a row by display
 * name, connect as a guest, log in an account and read the native command log; ExtrasTest reuses
 * started and logIn. Each test builds its own Host first, because the constructor resets the app's
 * static state and clears the master server's recorded requests, which later assertions count.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import co.azoedream.via.org.full.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    /**
     * Launches the activity and waits up to twenty seconds of real time for three things: the
     * server fetch has finished, the list holds exactly five rows, and an expiry time is known.
     * Every later step assumes that state, so a slow or failed fetch fails the test here rather
     * than further on.
     */
    static AioActivity started(Host host) {
        AioActivity activity = host.launch();
        assertTrue(host.runUntil(() -> activity.serverFetched && activity.serverAdapter.getCount() == 5
                && AppConfig.expireTime != null, 20000));
        return activity;
    }

    static void select(AioActivity activity, String name) {
        // Clicks every row whose display name matches, in list order, not just the first. A name
        // that matches nothing clicks nothing and leaves the selection as it was.
        for (int i = 0; i < activity.serverAdapter.getCount(); i++) {
            if (activity.serverAdapter.getServer(i).displayName.equals(name)) {
                // Passes a null view and uses the position as the row id as well.
                activity.<ListView>findViewById(R.id.serverListView).performItemClick(null, i, i);
            }
        }
    }

    static String status(AioActivity activity) {
        return activity.<TextView>findViewById(R.id.connectStats).getText().toString();
    }

    /** A guest's first press shows the user types (once in four hours); the second connects. */
    static Button connectAsGuest(Host host, AioActivity activity, String row) {
        select(activity, row);
        Button connect = activity.findViewById(R.id.connectButton);
        connect.performClick();
        // The first press only opens the user-types dialog and must leave the status at Ready; the
        // short run lets the dialog show before it is checked.
        host.run(300);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Ready", status(activity));
        // The second press goes on to connect. The wait also covers the VPN consent screen, which
        // Host approves on each pass.
        connect.performClick();
        assertTrue(host.runUntil(() -> AioActivity.vpnConnected, 10000));
        return connect;
    }

    static String nativeCalls() throws Exception {
        // The file name is appended directly, so filesDirPath has to end with a separator.
        File log = new File(AioActivity.filesDirPath + "native-calls.log");
        // A missing log gives an empty string, so the pattern assertions fail with an empty
        // message instead of throwing.
        return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    /**
     * After connecting, checks the button label, a two-digit clock in the status, the notification
     * text for the chosen row, the three native commands and the running VPN service. A second
     * press must then undo all of it and send disconnectroot to the master server.
     */
    @Test
    public void connectShowsConnectedAndDisconnectShowsReady() throws Exception {
        Host host = new Host();
        AioActivity activity = started(host);
        Button connect = connectAsGuest(host, activity, "United States - Fremont");
        host.run(1500);
        assertEquals("Disconnect", connect.getText().toString());
        assertTrue(status(activity), status(activity).matches("\\d\\d:\\d\\d"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(211);
        assertEquals("Server: United States - Fremont", shadowOf(notification).getContentText().toString());
        String calls = nativeCalls();
        // The key is matched only as twelve hex digits or dashes because it differs per run; (?s)
        // lets .* cross the newlines between logged calls.
        assertTrue(calls, calls.matches("(?s).*ss-local -b 127.0.0.1 -s 127.0.0.2 -p 8388 -l 1080 -k [0-9a-f-]{12} -m aes-256-cfb -t 600.*"));
        assertTrue(calls, calls.contains("tun2socks --netif-ipaddr 26.26.26.2"));
        assertTrue(calls, calls.contains("pdnsd -c " + AioActivity.filesDirPath + "pdnsd.conf"));
        assertNotNull(host.service(AioVpnService.class));

        connect.performClick();
        host.run(500);
        assertEquals("Connect", connect.getText().toString());
        assertEquals("Ready", status(activity));
        assertNull(host.service(AioVpnService.class));
        assertNull(shadowOf(notifications).getNotification(211));
        // Only requires that at least one disconnectroot request arrived, not an exact count.
        assertFalse(host.master.requests("/ocvpnaiomaster/disconnectroot").isEmpty());
    }

    /**
     * Registers the account on the master server, sets its expiry in epoch milliseconds, and
     * stores the same name and password in the app preferences as logged in. Call it after new
     * Host() and before started, so the stored login is there when the activity launches.
     */
    static void logIn(Host host, String name, long expire) throws Exception {
        String password = ApiRequests.encodeCredential("secret");
        // The encoded credential is URL-encoded again because it travels as a query parameter.
        Host.get("/user/register?register=true&userName=" + name + "&password=" + java.net.URLEncoder.encode(password, "UTF-8"));
        host.master.user(name).addProperty("expire", expire);
        host.app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putBoolean("account_login", true)
                .putString("account", name).putString("account_pwd", password).commit();
    }

    @Test
    public void vipHeartbeatReportsAliveAndReschedulesThenTheNotificationDisconnects() throws Exception {
        Host host = new Host();
        // Expiry thirty days ahead: 30 * 24 * 3600 = 2,592,000, and the long factor makes it
        // 2,592,000,000 ms without int overflow. As a paid account, one press connects without the
        // guest dialog.
        logIn(host, "vip@example.com", System.currentTimeMillis() + 30 * 24 * 3600 * 1000L);
        AioActivity activity = started(host);
        assertTrue(host.runUntil(() -> AppConfig.aliveLevel == 1, 5000));
        select(activity, "United States - Fremont");
        activity.findViewById(R.id.connectButton).performClick();
        assertTrue(host.runUntil(() -> AioActivity.vpnConnected, 10000));

        // Moves the looper and its elapsed-realtime clock 31 seconds ahead, so alarms set within
        // that span become due. The run that follows lets Host fire them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        host.run(1000);
        assertTrue(host.runUntil(() -> !host.master.requests("/ocvpnaiomaster/alivelog").isEmpty(), 5000));
        assertEquals("127.0.0.2", host.master.requests("/ocvpnaiomaster/alivelog").get(0).get("serverIp"));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        boolean rescheduled = false;
        // Counts an alarm as rescheduled when it triggers at least one aliveRateMillis from now,
        // allowing one second for the time this check itself takes.
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            rescheduled |= alarm.getTriggerAtMs() >= SystemClock.elapsedRealtime() + AioConfig.aliveRateMillis - 1000;
        }
        assertTrue(rescheduled);

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sends the first action of the connection notification straight to its broadcast
        // receiver, as a tap would. That must stop the VPN service and reset the button.
        host.deliver(shadowOf(notifications).getNotification(211).actions[0].actionIntent);
        assertTrue(host.runUntil(() -> !AioActivity.vpnConnected && host.service(AioVpnService.class) == null, 5000));
        assertEquals("Connect", activity.<Button>findViewById(R.id.connectButton).getText().toString());
    }

    @Test
    public void cnRowsConnectAndDisconnectThroughTheirSeed() throws Exception {
        Host host = new Host();
        AioActivity activity = started(host);
        Button connect = connectAsGuest(host, activity, "China - Shanghai");
        assertEquals(1, host.master.requests("/ocvpnaio/conn").size());
        assertTrue(host.master.requests("/ocvpnaiomaster/connroot").isEmpty());
        assertTrue(nativeCalls(), nativeCalls().contains("-s 127.0.0.5 -p 8391"));
        connect.performClick();
        assertTrue(host.runUntil(() -> host.master.requests("/ocvpnaio/disconnect").size() > 0, 5000));
    }

    @Test
    public void anExpiredAccountOnAVipRowGetsTheUserTypesNotAConnection() throws Exception {
        Host host = new Host();
        // An expiry one second in the past makes the stored account expired.
        logIn(host, "expired@example.com", System.currentTimeMillis() - 1000);
        AioActivity activity = started(host);
        select(activity, "Japan - Tokyo");
        // Drops the dialogs from launch, so the assertion below sees only one opened by this
        // press.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.connectButton).performClick();
        host.run(1000);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.server_vip_info)));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(host.service(AioVpnService.class));
        assertFalse(AioActivity.vpnConnected);
    }

    @Test
    public void anExpiryAnswerWithoutTheExpiryLeavesTheScreenReady() throws Exception {
        Host host = new Host();
        AioActivity activity = started(host);
        // The launch's own coupon and announcement answers come first, so their dialogs can't
        // land after the reset below.
        assertTrue(host.runUntil(() -> !host.master.requests("/ocvpnaiomaster/coupon").isEmpty()
                && !host.master.requests("/ocvpnaiomaster/announcement").isEmpty(), 10000));
        // The extra second lets any dialog from those answers show before the reset below.
        host.run(1000);
        List<String> asked = new CopyOnWriteArrayList<>();
        // A second server on a free port records each path and answers every request with an empty
        // JSON object. Pointing serverUrl at it makes the expiry answer carry no expiry field.
        HttpServer master = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        master.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        master.start();
        AioConfig.serverUrl = "http://127.0.0.1:" + master.getAddress().getPort();
        // With no expiry known, the press below must first ask /user/expire.
        AppConfig.expireTime = null;
        select(activity, "United States - Fremont");
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.connectButton).performClick();
        assertTrue(host.runUntil(() -> asked.contains("/user/expire"), 5000));
        host.run(1000);
        // stop(0) closes the server at once, without waiting for open exchanges.
        master.stop(0);
        assertEquals("Ready", status(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // No connection log and no VPN service: the empty answer ended the attempt before
        // connecting.
        assertFalse(asked.contains("/connlog"));
        assertNull(host.service(AioVpnService.class));
    }

    @Test
    public void theSsLocalCommandQuotesItsValues() {
        AioService.basePath = "/data/aio/";
        AioService.currentConfig = new AioService.ProxyConfig();
        AioService.currentConfig.serverAddress = "1.2.3.4";
        AioService.currentConfig.serverPort = 8388;
        AioService.currentConfig.localPort = 1080;
        AioService.currentConfig.password = "p\\a\"$`x";
        AioService.currentConfig.encryptMethod = "rc4-md5";
        assertEquals("/data/aio/ss-local -b 127.0.0.1 -s \"1.2.3.4\" -p \"8388\" -l \"1080\" -k \"p\\\\a\\\"\\$\\`x\" -m \"rc4-md5\" -t 600 -f /data/aio/shadowsocks.pid",
                AioService.buildShadowsocksCommand());
    }

    @Test
    public void theStoredStopTimeIsKeptBelowAliveLevelOne() throws Exception {
        // The launch is only for its effect on app state; the activity itself is not used.
        new Host().launch();
        android.app.Service service = Robolectric.buildService(AioService.class).get();
        long stored = SystemClock.elapsedRealtime() + 60000;
        AppConfig.instance.setStopServiceTime(stored);
        AppConfig.aliveLevel = 0;
        AioService.scheduleDelayShutdown(service, 3600000);
        assertEquals(stored, AppConfig.instance.getStopServiceTime());

        AppConfig.aliveLevel = 1;
        AioService.scheduleDelayShutdown(service, 3600000);
        assertEquals(SystemClock.elapsedRealtime() + 3600000, AppConfig.instance.getStopServiceTime());
    }
}
