/*
 * Checks server ordering in two ways. One path uses the main screen's sort buttons and speed-test
 * spinner on the five fetched rows, including the restored choice after a restart. The other sorts
 * three hand-built ShadowSocksServer values with each comparator directly. The order helper
 * renders one field per adapter row, so each expectation is a single list string.
 */
package com.calletro.ocvpnaio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import co.azoedream.via.org.full.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SortTest {

    /**
     * Applies key to each adapter row in display order and joins the results with List.toString,
     * giving for example "[2, 1, 0, 0, 0]".
     */
    static String order(AioActivity activity, java.util.function.Function<ShadowSocksServer, Object> key) {
        List<Object> keys = new ArrayList<>();
        for (int i = 0; i < activity.serverAdapter.getCount(); i++) {
            keys.add(key.apply(activity.serverAdapter.getServer(i)));
        }
        return keys.toString();
    }

    @Test
    public void buttonsToggleAndTheSpinnerSortsAndTheChoiceIsKept() throws Exception {
        Host host = new Host();
        AioActivity activity = host.launch();
        assertTrue(host.runUntil(() -> activity.serverFetched && activity.serverAdapter.getCount() == 5, 20000));

        // Each button toggles direction. The first click on group sorts descending and the second
        // ascending; country likewise goes descending first.
        activity.findViewById(R.id.sortByGroupButton).performClick();
        assertEquals("[2, 1, 0, 0, 0]", order(activity, s -> s.serverGroup));
        activity.findViewById(R.id.sortByGroupButton).performClick();
        assertEquals("[0, 0, 0, 1, 2]", order(activity, s -> s.serverGroup));
        activity.findViewById(R.id.sortByCountryButton).performClick();
        // Only the country is printed, so the expectation does not depend on how the two US rows
        // order between themselves.
        assertEquals("[US, US, SG, JP, CN]", order(activity, s -> s.country));
        activity.findViewById(R.id.sortByCountryButton).performClick();
        assertEquals("[CN, JP, SG, US, US]", order(activity, s -> s.country));

        // Spinner index 4 sorts by node score, highest first; run(200) lets the selection handler
        // run before the rows are read.
        activity.<Spinner>findViewById(R.id.speedTestSpinner).setSelection(4);
        host.run(200);
        assertEquals("[95, 90, 80, 70, 50]", order(activity, s -> s.nodeScore));

        // The next start sorts the cached rows the same way.
        AioActivity second = host.restart(activity);
        // The stored sort type is 5 for spinner index 4, and the restarted screen applies it to
        // the cached rows.
        assertEquals(5, AppConfig.instance.getLastSortType());
        assertEquals("[95, 90, 80, 70, 50]", order(second, s -> s.nodeScore));
    }

    /**
     * Builds a server that varies only in the fields the comparators read; country is also passed
     * as the sixth and last arguments.
     */
    static ShadowSocksServer server(String country, int group, int speed, int ping, float reach, int score) {
        return new ShadowSocksServer("a", country, "c", "h", group, country, true, speed, ping, reach, score, country);
    }

    @Test
    public void comparatorsOrderAsTheirNamesSay() {
        ShadowSocksServer a = server("JP", 1, 300, 80, 99.2f, 10);
        ShadowSocksServer b = server("us", 0, 500, 20, 99.5f, 30);
        ShadowSocksServer c = server("CN", 2, 100, 50, 60f, 20);
        List<ShadowSocksServer> list = new ArrayList<>(Arrays.asList(a, b, c));

        // Speed descending: 500, 300, 100 gives b, a, c.
        Collections.sort(list, new ShadowSocksServer.SpeedComparator());
        assertEquals(Arrays.asList(b, a, c), list);
        // Ping ascending: 20, 50, 80 gives b, c, a.
        Collections.sort(list, new ShadowSocksServer.PingComparator());
        assertEquals(Arrays.asList(b, c, a), list);
        // Node score descending: 30, 20, 10 gives b, c, a.
        Collections.sort(list, new ShadowSocksServer.NodeScoreComparator());
        assertEquals(Arrays.asList(b, c, a), list);
        // Reach rates within the same whole point count as equal, and the lower ping goes first.
        Collections.sort(list, new ShadowSocksServer.ReachRateComparator());
        // b at 99.5 and a at 99.2 tie, b's ping 20 beats a's 80, and c at 60 comes last.
        assertEquals(Arrays.asList(b, a, c), list);
        // Rates that step by under a point each still sort by rate over more than a point.
        ShadowSocksServer low = server("A", 0, 0, 10, 98.8f, 0);
        ShadowSocksServer middle = server("B", 0, 0, 20, 99.4f, 0);
        ShadowSocksServer high = server("C", 0, 0, 30, 100f, 0);
        List<ShadowSocksServer> rates = new ArrayList<>(Arrays.asList(low, middle, high));
        Collections.sort(rates, new ShadowSocksServer.ReachRateComparator());
        // 98.8 and 100 differ by 1.2, so high must lead low, even though pings 10, 20, 30 alone
        // would give the reverse order.
        assertEquals(Arrays.asList(high, middle, low), rates);
        // Country order ignores case.
        Collections.sort(list, new ShadowSocksServer.CountryComparator(false));
        // false gives an ascending, case-insensitive order: CN, JP, us.
        assertEquals(Arrays.asList(c, a, b), list);
        Collections.sort(list, new ShadowSocksServer.ServerGroupComparator(false));
        // Group ascending: 0, 1, 2 gives b, a, c.
        assertEquals(Arrays.asList(b, a, c), list);
    }
}
