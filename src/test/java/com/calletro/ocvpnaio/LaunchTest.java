/*
 * Drives AioActivity through Host to check what a first start lists and what later starts restore.
 * It covers the main screen's views, the five rows fetched after launch, and the saved list a
 * restart shows without fetching. It also checks how AioConfig.prepareConfig decodes a Base64
 * config and carries cached measurements over, how CN-only filtering follows the remote config,
 * and how PortalFinder.TaskChain runs and forwards pending items. The names and config helpers
 * build the values the tests compare and feed.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import co.azoedream.via.org.full.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Collects the display names in adapter order, so comparing two lists checks order as well as
     * content; an empty adapter gives an empty list.
     */
    static List<String> names(AioActivity activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < activity.serverAdapter.getCount(); i++) {
            names.add(activity.serverAdapter.getServer(i).displayName);
        }
        return names;
    }

    @Test
    public void mainScreenInflatesFromItsLayout() throws Exception {
        AioActivity activity = new Host().launch();
        Button connect = activity.findViewById(R.id.connectButton);
        assertEquals("Connect", connect.getText().toString());
        assertNotNull(activity.<ListView>findViewById(R.id.serverListView).getAdapter());
        // The speed-test spinner must offer five choices; SortTest selects index 4 of it.
        assertEquals(5, activity.<Spinner>findViewById(R.id.speedTestSpinner).getAdapter().getCount());
    }

    @Test
    public void launchListsTheMasterRowsAndTheNextStartShowsThemFromTheCache() throws Exception {
        Host host = new Host();
        AioActivity activity = host.launch();
        // Both conditions are required because the assertions below read all five rows from the
        // adapter, not just the fetched flag.
        assertTrue(host.runUntil(() -> activity.serverFetched && activity.serverAdapter.getCount() == 5, 20000));
        List<String> names = names(activity);
        assertTrue(names.contains("United States - Fremont"));
        assertTrue(names.contains("China - Shanghai"));
        // The message argument prints the whole name list, so a failure shows what was listed
        // instead.
        assertFalse(names.toString(), names.contains("Germany - frankfurt"));
        // A non-null result shows that an IntroActivity was started over the main screen after
        // launch.
        assertNotNull(host.openNext(IntroActivity.class));
        // Rendered rows carry a one-based number prefix, so the first row begins with "# 1 | ".
        assertTrue(Host.row(activity, 0).startsWith("# 1 | "));

        // The restarted activity has not fetched, yet it shows the same names in the same order,
        // so its rows come from what the first start saved.
        AioActivity second = host.restart(activity);
        assertFalse(second.serverFetched);
        assertEquals(names, names(second));
    }

    /**
     * Builds the reply shape prepareConfig reads. The config object is serialized, UTF-8 encoded
     * and Base64 encoded into the single "res" field. Inside it, servers and exchangeConfigs are
     * JSON arrays carried as strings.
     */
    static JSONObject config(String servers) throws Exception {
        JSONObject config = new JSONObject()
                .put("servers", servers)
                .put("freeLimitSeconds", 300).put("aliveRateSeconds", 480)
                .put("exchangeConfigs", "[{\"exchangeType\":1,\"points\":100,\"vipDays\":7}]")
                .put("speedTestServerPort", 2000).put("cnSeedSvcPort", "8080");
        return new JSONObject().put("res", Base64.getEncoder().encodeToString(config.toString().getBytes("UTF-8")));
    }

    @Test
    public void configIsDecodedAndCachedSpeedsCarryOverByGroupId() throws Exception {
        AioActivity activity = new Host().launch();
        // This cached row shares groupId g-1 with the first incoming server and carries speed 321
        // and ping 45, while the incoming rows hold -1 in those fields.
        ShadowSocksServer cached = new ShadowSocksServer("127.0.0.2", "US", "dallas", "127.0.0.2", 0, "", true, 321, 45, 80f, 1, "g-1");
        List<ShadowSocksServer> cache = new ArrayList<>();
        cache.add(cached);
        AppConfig.instance.saveServers(cache);

        AioConfig.prepareConfig(activity, config("[{\"address\":\"10.9.9.9\",\"country\":\"US\",\"city\":\"dallas\",\"hostName\":\"h\",\"serverGroup\":1,\"on\":true,\"speed\":-1,\"ping\":-1,\"reachRatePercentage\":-1,\"groupId\":\"g-1\"},"
                + "{\"address\":\"10.9.9.8\",\"country\":\"JP\",\"city\":\"tokyo\",\"hostName\":\"h2\",\"serverGroup\":0,\"on\":true,\"speed\":-1,\"ping\":-1,\"reachRatePercentage\":-1,\"groupId\":\"g-2\"}]"));

        assertTrue(activity.serverFetched);
        assertEquals(2, AioConfig.servers.size());
        // The merged order isn't asserted, so the Dallas row is picked by groupId wherever it
        // lands.
        ShadowSocksServer dallas = AioConfig.servers.get(0).groupId.equals("g-1") ? AioConfig.servers.get(0) : AioConfig.servers.get(1);
        // The display name is built from country code and city: US becomes United States and
        // dallas is capitalized.
        assertEquals("United States - Dallas", dallas.displayName);
        // 321 and 45 come from the cached row, not from the -1 in the config, which shows that
        // measurements carry over by matching groupId.
        assertEquals(321, dallas.speed);
        assertEquals(45, dallas.ping);
        // freeLimitSeconds 300 times 1000 gives 300000.
        assertEquals(300000, AioConfig.freeLimitMillis);
        assertEquals(180000, AioConfig.aliveRateMillis);
        assertEquals(2000, AioConfig.speedTestPort);
        // cnSeedSvcPort arrives as the string "8080", and getPortSuffix prefixes it with a colon.
        assertEquals(":8080", AioConfig.getPortSuffix());
        assertEquals(100, AioConfig.exchangeConfigs.get(0).points);
        assertEquals(2, activity.serverAdapter.getCount());

        // Gzip text is decoded whole, so a character split between two reads stays one.
        byte[] text = "Grüße, 你好! ".repeat(10).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // Closing the stream at the end of the try block writes the gzip trailer before the bytes
        // are read back.
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(text);
        }
        assertEquals(new String(text), GzipUtil.readGzipString(new ByteArrayInputStream(gz.toByteArray())));
    }

    @Test
    public void onlyCnRowsShowWhenTheRemoteConfigAsksUntilANonCnVipConnection() throws Exception {
        Host host = new Host();
        AioActivity activity = host.launch();
        assertTrue(host.runUntil(() -> activity.serverFetched && activity.serverAdapter.getCount() == 5, 20000));
        // The remote config is taken from the host's master data as Gson JSON and reparsed into
        // org.json. onlyShowCn is set to true on it before it is applied.
        JSONObject remote = new JSONObject(host.master.data.getAsJsonObject("remoteConfig").toString()).put("onlyShowCn", true);
        AppConfig.instance.applyRemoteConfig(remote);
        host.run(300);
        // After run(300) lets the list redraw, only the single CN row of the five remains.
        assertEquals(1, activity.serverAdapter.getCount());
        assertTrue(activity.serverAdapter.getServer(0).isCn());

        // After a VIP connection to a non-CN server, isOnlyShowCn turns false even though the
        // remote config still asks for CN only, and a refresh shows all five rows again.
        AppConfig.instance.markNonCnVipConnected();
        assertFalse(AppConfig.instance.isOnlyShowCn());
        activity.refreshServerList();
        host.run(300);
        assertEquals(5, activity.serverAdapter.getCount());
    }

    @Test
    public void portalStepsTryEachPortalOnceAndAPlanBPageThatIsNoJsonFails() throws Exception {
        Host host = new Host();
        List<String> tried = new ArrayList<>();
        // The first chain: prepare seeds one portal, and execute records every portal it receives
        // and marks it failed.
        PortalFinder.TaskChain<String, String> status = new PortalFinder.TaskChain<String, String>() {
            protected void prepare() {
                pending.add("http://first.example");
            }

            protected void execute(String portal) {
                tried.add(portal);
                markFailed(portal);
            }
        };
        // The second chain: its single list entry forwards two portals onward and is then marked
        // done.
        PortalFinder.TaskChain<String, String> lookup = new PortalFinder.TaskChain<String, String>() {
            protected void prepare() {
                pending.add("http://list.example");
            }

            protected void execute(String list) {
                forwardToChild("http://first.example");
                forwardToChild("http://second.example");
                markDone(list);
            }
        };
        status.chainTo(lookup);
        // One runNext call drives both chains to the end synchronously. tried holds first.example
        // once, although status seeds it and lookup forwards it again, so a portal that was
        // already tried is not run twice.
        status.runNext();
        assertEquals(Arrays.asList("http://first.example", "http://second.example"), tried);

        // The plan B step gets a launched activity through PortalFinder.activity before it runs.
        PortalFinder.activity = host.launch();
        PortalFinder.TaskChain<String, String> planb = new PortalFinder.PlanBLookupStep().setTag("findPlanb");
        // The test expects the page at this local busy.html address to be no JSON; the step must
        // still end rather than stay active.
        planb.addPending("http://127.0.0.1:18080/busy.html");
        planb.runNext();
        // runNext leaves the lookup running, so right after it the step is active, and it must
        // become inactive within 5000 ms.
        assertTrue(planb.hasActive());
        assertTrue(host.runUntil(() -> !planb.hasActive(), 5000));
    }
}
