/*
 * Each Host stands for one app process. Constructing it waits out the previous test's HTTP work,
 * resets Robolectric's loopers and the app's static fields, starts the local master server and
 * clears its request log. Tests then call launch and move time through run or runUntil; each pass
 * advances the main looper by 50 ms, then starts or destroys the services the app asked for, fires
 * due alarms and approves the VPN consent for the launched activity. The services map, keyed by
 * class name, is the only record of running services and is mirrored into ActivityManager.
 */
package com.calletro.ocvpnaio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.azoedream.via.org.full.R;

import com.loopj.android.http.AsyncHttpRequest;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedLooper;

import standin.MasterServer;
import standin.StandIns;

/**
 * Does the host's part around the app under Robolectric: the stand-in servers are up, the main
 * looper runs, services the app starts are created and stopped, due alarms fire, and activities
 * the app starts are opened on request.
 */
public class Host {
    /**
     * Insertion-ordered, so ActivityManager lists services in the order they were first started.
     * An entry lives from create until destroy.
     */
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    public final MasterServer master;
    final Application app;
    /**
     * Set by launch; consentToVpn does nothing while it is null.
     */
    AioActivity main;

    public Host() throws IOException {
        // Runs before the server starts and before any app state is touched.
        newProcess();
        master = StandIns.start();
        // Clears under master's lock, since the server may add requests from its own threads.
        synchronized (master) {
            master.requests.clear();
        }
        app = RuntimeEnvironment.getApplication();
        // Granted by default; ExtrasTest revokes it to write the report without it.
        shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
    }

    /**
     * The last test's process ends: its HTTP requests finish, and the answers they posted to the
     * main looper are dropped with it, so none lands in the new process.
     */
    static void endLastProcess() {
        // Polls every 10 ms for up to 30 s of real time while any thread has an AsyncHttpRequest
        // frame on its stack. After that, resetting the loopers drops whatever those requests
        // posted.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().values().stream().anyMatch(stack ->
                Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(AsyncHttpRequest.class.getName())))) {
            LockSupport.parkNanos(10_000_000);
        }
        ShadowPausedLooper.resetLoopers();
    }

    /** Robolectric keeps one class loader per test class: clear the app's process-wide state. */
    static void newProcess() {
        endLastProcess();
        // Every field reset here is static and would otherwise carry over from the previous test
        // in the same class loader.
        AppConfig.firstRun = null;
        AppConfig.loggedIn = false;
        AppConfig.accountName = null;
        AppConfig.accountPwd = null;
        AppConfig.bonusCode = null;
        AppConfig.expireTime = null;
        AppConfig.aliveLevel = 0;
        AppConfig.points = 0;
        AppConfig.coupon = null;
        AioConfig.prepared = false;
        AioConfig.servers = new ArrayList<>();
        PortalFinder.runningTask = null;
        AioActivity.vpnConnected = false;
        AioActivity.selectedServer = null;
        AioActivity.initialized = false;
        PayActivity.payItems = null;
        LogCenter.reportedKeys.clear();
        LogCenter.pendingLogs.clear();
        try {
            // randomSuffix is private, so it is cleared through reflection; if the field is
            // missing, every Host construction fails with a RuntimeException.
            java.lang.reflect.Field session = AppConfig.class.getDeclaredField("randomSuffix");
            session.setAccessible(true);
            session.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public AioActivity launch() {
        // setup runs create, start and resume. Only the most recent launch is kept in main.
        main = Robolectric.buildActivity(AioActivity.class).setup().get();
        return main;
    }

    /**
     * A second start in the same data, as a new process: the old screen closes, and the new one
     * runs its main-looper tasks until the rows from the Room cache show, before any fetch.
     */
    public AioActivity restart(AioActivity old) {
        old.finish();
        newProcess();
        AioActivity second = launch();
        // runOneTask runs one queued task without moving the clock, so the loop stops as soon as
        // cached rows show, before any delayed fetch answer. It keeps looping as long as no row
        // appears.
        while (second.serverAdapter.getCount() == 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return second;
    }

    /** Runs the host for a while of both real and looper time. */
    public void run(long millis) {
        // A condition that is never true makes runUntil use the whole time.
        runUntil(() -> false, millis);
    }

    public boolean runUntil(BooleanSupplier done, long maxMillis) {
        // Bounded by wall-clock time. Each pass adds 50 ms of looper time, then sleeps 10 ms of
        // real time so background threads can answer, so looper time runs ahead of real time.
        long end = System.currentTimeMillis() + maxMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            startAndStopServices();
            fireDueAlarms();
            consentToVpn();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Checks once more after the deadline, so a result that arrived during the last sleep
        // still counts.
        return done.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    void startAndStopServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                try {
                    // Each class is created once. Later starts reuse its controller and only
                    // deliver onStartCommand with the new intent.
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create();
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
                services.put(name, controller);
            }
            // The start id passed is the current number of tracked services, not a running
            // counter.
            controller.withIntent(started).startCommand(0, services.size());
        }
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            destroy(stopped.getComponent().getClassName());
        }
        // Iterates over a copy of the keys because destroy removes from the map.
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                destroy(name);
            }
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        // Publishes the tracked services, so ActivityManager queries in the app see exactly these.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    void destroy(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    public Service service(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }

    /** The user approves the VPN consent screen that VpnService.prepare asked for. */
    void consentToVpn() {
        // Peeks first, so any other started activity stays queued for the test. The request is
        // taken and answered with RESULT_OK only when it filterEquals what VpnService.prepare
        // returns now. A null from prepare means consent was already given, so nothing is
        // answered.
        ShadowActivity.IntentForResult asked = main == null ? null : shadowOf(main).peekNextStartedActivityForResult();
        Intent consent = main == null ? null : VpnService.prepare(main);
        if (asked != null && consent != null && asked.intent.filterEquals(consent)) {
            shadowOf(main).getNextStartedActivityForResult();
            shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        }
    }

    void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm next;
        // Fires every alarm whose trigger time has passed on the elapsed-realtime clock, earliest
        // first. Each is removed before delivery, so a receiver that schedules another due alarm
        // gets it fired in this same loop.
        while ((next = alarms.peekNextScheduledAlarm()) != null && next.getTriggerAtMs() <= SystemClock.elapsedRealtime()) {
            alarms.getNextScheduledAlarm();
            deliver(next.operation);
        }
    }

    /** Delivers an explicit broadcast PendingIntent to the manifest receiver it names. */
    public void deliver(PendingIntent pending) {
        // Creates the named receiver with its no-argument constructor and calls onReceive directly
        // on the calling thread. The saved intent must name a component; receivers registered at
        // runtime are never reached.
        Intent intent = shadowOf(pending).getSavedIntent();
        try {
            BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName())
                    .getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens the next activity the app started, resolved as the system would. */
    public <T extends Activity> T openNext(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Started activities that resolve to other classes are discarded along the way and are
        // lost to later reads.
        while (intent != null && !type.getName().equals(resolve(intent))) {
            intent = shadowOf(app).getNextStartedActivity();
        }
        return intent == null ? null : Robolectric.buildActivity(type, intent).setup().get();
    }

    String resolve(Intent intent) {
        // An explicit component wins; otherwise the package manager resolves the intent, and null
        // means nothing matched.
        if (intent.getComponent() != null) {
            return intent.getComponent().getClassName();
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : info.activityInfo.name;
    }

    /** What a row of the server list shows: number, name, tier badge, speed, ping, stability. */
    public static String row(AioActivity activity, int position) {
        // Builds a fresh row view for the position and reads its texts. The tier badge is the
        // first child of the badge layout and has to be a TextView.
        View item = activity.serverAdapter.getView(position, null, null);
        LinearLayout badge = item.findViewById(R.id.budgetLayout);
        return text(item, R.id.serverNumber) + " | " + text(item, R.id.serverDisplayName) + " | "
                + ((TextView) badge.getChildAt(0)).getText() + " | " + text(item, R.id.speedValue) + " | "
                + text(item, R.id.pingValue) + " | " + text(item, R.id.stableValue);
    }

    /** A GET on the master stand-in, as a plain HTTP client would make it. */
    public static String get(String path) throws IOException {
        // Uses the master server's fixed local port plus MasterServer.ROOT; a non-2xx answer makes
        // openStream throw.
        java.net.URL url = new java.net.URL("http://127.0.0.1:18080" + MasterServer.ROOT + path);
        try (java.io.InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    static String text(View parent, int id) {
        // Fails with a ClassCastException if the view is not a TextView, or a NullPointerException
        // if the id is absent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
