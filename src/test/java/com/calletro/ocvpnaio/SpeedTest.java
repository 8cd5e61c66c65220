/*
 * Exercises the speed test end to end and in parts. A run started from the main screen's button
 * measures the fetched rows and saves them. Settings switch the test to HTTP downloads and set its
 * accuracy and thread count, and Stop ends SpeedTestService. Lower-level tests drive
 * SpeedTester.SpeedCounter and SpeedTestHandler directly, covering concurrent counting and buffer
 * release, and check that the service copes with an empty list or a late download. runSpeedTest
 * and assertMeasured are shared by the end-to-end tests, and the about dialog's expanding rows are
 * checked too.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.azoedream.via.org.full.R;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpeedTest {

    /**
     * Searches AioConfig.servers linearly by display name and returns null when no row matches; a
     * null then makes the callers' field reads throw.
     */
    static ShadowSocksServer row(String name) {
        for (ShadowSocksServer server : AioConfig.servers) {
            if (server.displayName.equals(name)) {
                return server;
            }
        }
        return null;
    }

    /**
     * The button label tracks the service: it reads Stop while SpeedTestService runs and Speed
     * Test after it stops. The 60000 ms limit covers a whole pass over every row, and run(300)
     * lets the label update land.
     */
    static void runSpeedTest(Host host, AioActivity activity) {
        Button button = activity.findViewById(R.id.speedTestButton);
        button.performClick();
        assertTrue(host.runUntil(() -> host.service(SpeedTestService.class) != null, 5000));
        assertEquals("Stop", button.getText().toString());
        assertTrue(host.runUntil(() -> host.service(SpeedTestService.class) == null, 60000));
        host.run(300);
        assertEquals("Speed Test", button.getText().toString());
    }

    /**
     * Builds and sets up AioSettingActivity, then runs 100 ms so the preference fragment sits
     * under android.R.id.content before it is looked up.
     */
    static AioSettingActivity.PrefFragment openSettings(Host host) {
        AioSettingActivity settings = Robolectric.buildActivity(AioSettingActivity.class).setup().get();
        host.run(100);
        return (AioSettingActivity.PrefFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Fremont must be reachable, with a ping under 999, a reach of 100 % and a positive speed.
     * Seattle must fail, where ping 999 and reach 0 mark it; its rendered row ends with those two
     * values.
     */
    static void assertMeasured(AioActivity activity) {
        ShadowSocksServer fremont = row("United States - Fremont");
        assertTrue(fremont.ping >= 0 && fremont.ping < 999);
        assertEquals(100f, fremont.reachRatePercentage, 0.01);
        assertTrue(fremont.speed > 0);
        ShadowSocksServer seattle = row("United States - Seattle");
        assertEquals(999, seattle.ping);
        assertEquals(0f, seattle.reachRatePercentage, 0.01);
        assertTrue(Host.row(activity, AioConfig.servers.indexOf(seattle)).endsWith("| 999 ms | 0.0 %"));
        // The results are saved for the next start.
        assertTrue(AppConfig.instance.getServerCache().contains("\"ping\":999"));
    }

    @Test
    public void speedTestOverNettyFillsTheRowsAndIsSaved() throws Exception {
        Host host = new Host();
        AioActivity activity = host.launch();
        // Before the list is fetched, the button only shows the wait_server_fetch toast.
        activity.findViewById(R.id.speedTestButton).performClick();
        assertEquals(activity.getString(R.string.wait_server_fetch), ShadowToast.getTextOfLatestToast());
        assertTrue(host.runUntil(() -> activity.serverFetched && activity.serverAdapter.getCount() == 5, 20000));
        runSpeedTest(host, activity);
        assertMeasured(activity);
    }

    @Test
    public void settingsSwitchTheSpeedTestToHttpDownloads() throws Exception {
        Host host = new Host();
        AioActivity activity = host.launch();
        assertTrue(host.runUntil(() -> activity.serverFetched && activity.serverAdapter.getCount() == 5, 20000));
        AioSettingActivity.PrefFragment prefs = openSettings(host);
        CheckBoxPreference antiObstruction = (CheckBoxPreference) prefs.findPreference("speed_test_anti_obstruction");
        assertTrue(antiObstruction.isChecked());
        assertEquals("1", ((ListPreference) prefs.findPreference("speed_test_threads_num")).getValue());
        // onPreferenceChange is called directly, as a user change would call it. Turning off
        // anti-obstruction selects HTTP downloads, and accuracy level 1 sets pingCount to 5.
        prefs.onPreferenceChange(antiObstruction, false);
        prefs.onPreferenceChange(prefs.findPreference("speed_test_accu"), "1");
        assertFalse(AppConfig.instance.isSpeedTestAntiObstruction());
        assertEquals(5, SpeedTestService.pingCount);

        runSpeedTest(host, activity);
        // The download path requests /test.bin from the host's master server.
        assertFalse(host.master.requests("/test.bin").isEmpty());
        assertMeasured(activity);
    }

    @Test
    public void stopCancelsTheRunningTest() throws Exception {
        Host host = new Host();
        AioActivity activity = host.launch();
        assertTrue(host.runUntil(() -> activity.serverFetched && activity.serverAdapter.getCount() == 5, 20000));
        Button button = activity.findViewById(R.id.speedTestButton);
        button.performClick();
        assertTrue(host.runUntil(() -> host.service(SpeedTestService.class) != null, 5000));
        // A second click while the service runs acts as Stop. The service must be gone within 200
        // ms, and onResume must restore the Speed Test label.
        button.performClick();
        host.run(200);
        assertNull(host.service(SpeedTestService.class));
        activity.onResume();
        assertEquals("Speed Test", button.getText().toString());
    }

    @Test
    public void aboutShowsTheVersionAndQuickClicksAddTheSessionRows() throws Exception {
        Host host = new Host();
        host.launch();
        AioSettingActivity.PrefFragment prefs = openSettings(host);
        // The about dialog starts with one row holding the version text. Five clicks on the row
        // container add more rows, one of them keyed sessionId, and a sixth click leaves the count
        // unchanged.
        prefs.onPreferenceClick(prefs.findPreference("about"));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout rows = about.findViewById(R.id.about_main);
        assertEquals(1, rows.getChildCount());
        assertEquals("211 1.6.11", ((TextView) rows.getChildAt(0).findViewById(R.id.value)).getText().toString());
        for (int i = 0; i < 5; i++) {
            rows.performClick();
        }
        int expanded = rows.getChildCount();
        boolean session = false;
        for (int i = 0; i < expanded; i++) {
            session |= ((TextView) rows.getChildAt(i).findViewById(R.id.key)).getText().toString().equals("sessionId");
        }
        assertTrue(session);
        rows.performClick();
        assertEquals(expanded, rows.getChildCount());
    }

    @Test
    public void accuracyLevelsPickPingCountsAndDeadlines() throws Exception {
        new Host().launch();
        // Accuracy levels 0 to 3 give ping counts 3, 5, 8 and 10, and delaySeconds takes the same
        // numbers.
        int[] expected = {3, 5, 8, 10};
        for (int level = 0; level < 4; level++) {
            AppConfig.instance.setSpeedTestAccu(level);
            assertEquals(expected[level], SpeedTestService.pingCount);
            assertEquals(expected[level], SpeedTestService.delaySeconds);
        }
        AppConfig.instance.setSpeedTestThreads(3);
        assertEquals(3, SpeedTestService.threadCount);
    }

    @Test
    public void theCounterFinishesAtTheHeadersByteCount() throws Exception {
        // The service is built but not created; it only supplies the outer instance for the
        // SpeedRecorder subclass.
        SpeedTestService service = Robolectric.buildService(SpeedTestService.class).get();
        final int[] successes = {0};
        SpeedTester.SpeedCounter counter = new SpeedTester.SpeedCounter();
        counter.listener = service.new SpeedRecorder() {
            @Override
            void onProgress(long current, long total) {
            }

            @Override
            void onSuccess() {
                successes[0]++;
            }
        };
        // The first expected count stays: the later 50 does not replace 100. So 60 bytes leave the
        // counter unfinished, and the next 40 reach 100 and call onSuccess once.
        counter.setExpectedBytes(100L);
        counter.setExpectedBytes(50L);
        counter.addBytes(60);
        assertFalse(counter.finished);
        counter.addBytes(40);
        assertTrue(counter.finished);
        assertEquals(1, successes[0]);

        // Connections add from their own threads, and no byte is lost.
        SpeedTester.SpeedCounter shared = new SpeedTester.SpeedCounter();
        shared.listener = counter.listener;
        // Long.MAX_VALUE keeps the shared counter from finishing, so only the total is checked: 4
        // threads times 100000 single bytes gives 400000.
        shared.setExpectedBytes(Long.MAX_VALUE);
        Thread[] connections = new Thread[4];
        for (int i = 0; i < connections.length; i++) {
            connections[i] = new Thread(() -> {
                for (int j = 0; j < 100000; j++) {
                    shared.addBytes(1);
                }
            });
            connections[i].start();
        }
        // Joining every thread before reading receivedBytes makes all increments visible to the
        // assertion.
        for (Thread connection : connections) {
            connection.join();
        }
        assertEquals(400000, shared.receivedBytes);

        // The handler reads the header, counts the rest and releases every buffer it reads.
        SpeedTester.SpeedCounter read = new SpeedTester.SpeedCounter();
        read.listener = counter.listener;
        // The first 8 bytes are read as a long header giving the expected size, 1000 here, and the
        // following 100 bytes are counted as received.
        EmbeddedChannel channel = new EmbeddedChannel(new SpeedTestHandler(0, read, null));
        ByteBuf chunk = Unpooled.buffer().writeLong(1000).writeBytes(new byte[100]);
        channel.writeInbound(chunk);
        assertEquals(1000L, (long) read.expectedBytes);
        assertEquals(100, read.receivedBytes);
        // A refCnt of 0 shows that the handler released the inbound buffer after reading it.
        assertEquals(0, chunk.refCnt());
    }

    @Test
    public void anEmptyListOrADownloadEndingAfterItsDeadlineDoesNotBreakTheSpeedPass() throws Exception {
        new Host().launch();
        // With no servers, starting the service must mark both the speed and ping passes finished
        // at once.
        AioConfig.servers = new ArrayList<>();
        SpeedTestService empty = Robolectric.buildService(SpeedTestService.class, new Intent()).create().startCommand(0, 1).get();
        assertTrue(empty.speedFinished && empty.pingFinished);

        // The deadline has ended server 0 and moved on when its download still ends.
        SpeedTestService service = Robolectric.buildService(SpeedTestService.class).get();
        // Server 0 is already marked done and the index has moved to 1. currentIndex and
        // retryCount are static, so they are set explicitly here.
        service.serverDone.put(0, true);
        SpeedTestService.currentIndex = 1;
        SpeedTestService.retryCount = 0;
        SpeedTestService.SpeedRecorder late = service.new SpeedRecorder();
        late.setup(null, new SpeedTestService.SpeedResult(), 0);
        // A late onSuccess for server 0 must leave currentIndex at 1 rather than advance it again.
        late.onSuccess();
        assertEquals(1, SpeedTestService.currentIndex);
    }
}
