/*
 * Launches AioActivity through Host and waits for at least one server row. It then prints the app
 * name, the connection status and each rendered row, names any IntroActivity opened over the
 * screen, and prints the list again after a restart.
 */
package com.calletro.ocvpnaio;

import android.widget.TextView;

import co.azoedream.via.org.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches AioActivity as its host does, against the stand-in servers, and prints what
 * the main screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        AioActivity activity = host.launch();
        // The wait's result is ignored, so printing happens even if no row arrived within 20000
        // ms; run(2000) then lets later updates settle.
        host.runUntil(() -> activity.serverFetched && activity.serverAdapter.getCount() > 0, 20000);
        host.run(2000);
        print(activity);
        IntroActivity intro = host.openNext(IntroActivity.class);
        System.out.println("shown over it: " + (intro == null ? "nothing" : intro.getLocalClassName()));

        // The restarted activity lists the rows the first start saved.
        AioActivity second = host.restart(activity);
        System.out.println("second start, from the Room cache:");
        print(second);
    }

    static void print(AioActivity activity) {
        System.out.println("== " + activity.getString(R.string.app_name) + " ==");
        System.out.println("status: " + ((TextView) activity.findViewById(R.id.connectStats)).getText());
        for (int i = 0; i < activity.serverAdapter.getCount(); i++) {
            System.out.println(Host.row(activity, i));
        }
    }
}
