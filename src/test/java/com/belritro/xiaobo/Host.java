/*
 * Prepares a Robolectric process as a connected phone for the app's end-to-end tests, then drives
 * it. The constructor clears static state, turns Wi-Fi on at loopback and grants permissions. It
 * also answers binds to WireUpnpService with a real binder and starts the Speaker. pump() is the
 * one clock: it advances real time for socket threads and the main looper together, and runs the
 * services the app starts or stops. until(), next(), open() and connect() build on pump(). close()
 * must run after each test so the next Host finds no activity alive and the announcement port
 * free.
 */
package com.belritro.xiaobo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ListView;

import com.belritro.xiaobo.app.MyApplication;
import com.belritro.xiaobo.ui.main.activity.PrimaryActivity;
import com.belritro.xiaobo.ui.music.activity.WireUpnpService;
import com.belritro.xiaobo.widget.dialog.TimeoutProgressDialog;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.seltalin.omnicfgprivatelib.utils.UdpServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.seltalin.omnicfgprivatelib.utils.UdpServer;

import de.greenrobot.event.EventBus;
import standin.Speaker;

/**
 * What a phone gives the app in the tests: Wi-Fi on 127.0.0.1, the permissions granted, the services
 * the app starts or binds run, and the speaker stand-in up on loopback.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final Speaker speaker = new Speaker();
    /**
     * Services the app has started, keyed by class name. pump() creates each one on its first
     * start and reuses it after that, so a second startService reaches the same instance. close()
     * destroys whatever is left.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The activities opened, which close() ends as leaving the app would (the next test starts afresh). */
    private final List<Activity> opened = new ArrayList<>();
    /**
     * Set by open() to the first screen. It is public so a test can read it, and close() destroys
     * it even if it never went into opened.
     */
    public Activity main;

    public Host() throws Exception {
        // A fresh start of the app's process: what it keeps in statics starts empty, and the
        // search listener an earlier test left running stops and frees its port.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        // Clearing the static default instance makes the next getDefault() create a new bus,
        // without the subscribers from the earlier test.
        bus.set(null, null);
        MyApplication.localTracks.clear();
        Field prepared = PrimaryActivity.class.getDeclaredField("serverPrepared");
        prepared.setAccessible(true);
        // serverPrepared is static, so without this reset a second test would find it still true
        // from the test before.
        prepared.setBoolean(null, false);
        // Runs before the Speaker starts and before any activity, so the port is free when the
        // set-up library's listener starts again.
        stopSearchListener();
        wifi(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO);
        // Any bindService for WireUpnpService gets the binder of a separately created instance.
        // That instance is not in services, because pump() handles only started services.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WireUpnpService.class),
                Robolectric.buildService(WireUpnpService.class).create().get().onBind(new Intent()));
        speaker.start();
    }

    /** Wi-Fi connected to "home" with the phone at 127.0.0.1, or off. */
    public void wifi(boolean on) throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(on);
        WifiInfo info = wifi.getConnectionInfo();
        shadowOf(info).setSSID(on ? "home" : "<unknown ssid>");
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(info).setInetAddress(InetAddress.getByName(on ? "127.0.0.1" : "0.0.0.0"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Off means no active network at all (null), not a disconnected one.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Lets the app run for ms of real and looper time, starting and stopping the services it asks for. */
    public void pump(long ms) {
        // Time moves in 50 ms slices, so ms is rounded up. pump(100) makes two slices; pump(130)
        // makes three, 150 ms in all; pump(0) does nothing.
        for (long t = 0; t < ms; t += 50) {
            Intent start;
            // Drains every start queued since the last slice, including starts a service makes
            // from its own onStartCommand inside this loop.
            while ((start = shadowOf(app).getNextStartedService()) != null) {
                String name = start.getComponent().getClassName();
                ServiceController<? extends Service> service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(serviceClass(name), start).create();
                    services.put(name, service);
                }
                // Each start delivers its own intent, with flags 0 and start id 1.
                service.withIntent(start).startCommand(0, 1);
            }
            Intent stop;
            while ((stop = shadowOf(app).getNextStoppedService()) != null) {
                // A stop for a service that was never started here is ignored.
                ServiceController<? extends Service> service = services.remove(stop.getComponent().getClassName());
                if (service != null) {
                    service.destroy();
                }
            }
            try {
                // The real sleep lets the app's and the Speaker's socket threads run. The looper
                // idle that follows then runs the main-thread work they posted and any delayed
                // messages now due.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Rethrown unchecked so that pump() and the helpers built on it need not declare
                // it.
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Pumps until the condition holds, failing after ms. */
    public void until(String what, long ms, BooleanSupplier condition) {
        // The condition is tested before each 100 ms pump, so a condition already true costs no
        // time. ms=10000 allows at most 100 pumps.
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) {
            pump(100);
        }
        // Checked once more, so a condition that turned true during the last pump still passes.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Opens the activity that `from` started last, as Android would. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T next(Activity from) throws Exception {
        // Pops the started intent, so calling next() twice for one start fails the second time.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume with the intent it was
        // started with.
        T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
        opened.add(activity);
        pump(100);
        return activity;
    }

    /** From the app's start: the search lists the speaker, a tap on its row connects to it. */
    public PrimaryActivity connect() throws Exception {
        PrimaryActivity primary = open();
        // String.valueOf turns a missing toast into the text "null", so the wait goes on until a
        // toast with the expected prefix appears.
        until("the welcome toast", 10000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已连接"));
        return primary;
    }

    /** From the app's start: the search lists the speaker, a tap on its row opens its home screen. */
    public PrimaryActivity open() throws Exception {
        main = Start.launch();
        opened.add(main);
        ListView list = main.findViewById(R.id.device_list);
        // The adapter fills as the search reply arrives; the wait fails after 10 s if the Speaker
        // is not found.
        until("the speaker in the list", 10000, () -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getChildAt(0), 0, 0);
        return next(main);
    }

    /** Stops the speaker, then ends the activities opened (as leaving the app would) and the services. */
    public void close() {
        speaker.stop();
        // A waiting dialog's timer outlives its screen: dismissing the dialog stops it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof TimeoutProgressDialog) {
                dialog.dismiss();
            }
        }
        // Puts main at the front, so the reverse loop below destroys it after every screen opened
        // from it.
        if (main != null && !opened.contains(main)) {
            opened.add(0, main);
        }
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // runPaused stops the main looper from running posted tasks between the lifecycle calls;
        // those tasks run only after every screen is down.
        shadowOf(Looper.getMainLooper()).runPaused(() -> {
            // Newest first, as a back stack unwinds. Screens a test has already destroyed are
            // skipped.
            for (int i = opened.size() - 1; i >= 0; i--) {
                Activity activity = opened.get(i);
                if (!activity.isDestroyed()) {
                    instrumentation.callActivityOnPause(activity);
                    instrumentation.callActivityOnStop(activity);
                    instrumentation.callActivityOnDestroy(activity);
                    // Removes each window's decor view from the window manager, so its views are
                    // detached as a closed screen's would be.
                    activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
                }
            }
        });
        // The map is not cleared, because a Host serves only one test.
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        stopSearchListener();
    }

    /**
     * The set-up library's listener for announcements is one per process and outlives the test's
     * activities: stop it and wait until it lets go of its port, for the next test.
     */
    private void stopSearchListener() {
        UdpServer.getInstance(null).stopUdpServer();
        until("the announcement port to be free", 10000, () -> {
            // Binding the port succeeds only once the listener has let go of it.
            // Try-with-resources closes the probe socket at once, so the probe never keeps the
            // port itself.
            try (DatagramSocket socket = new DatagramSocket(UdpServer.SERVER_PORT)) {
                return true;
            } catch (SocketException e) {
                return false;
            }
        });
    }

    /** What releasing a pull at the list's end does: the list's pull-up listener runs, if the mode lets one pull there. */
    @SuppressWarnings("unchecked")
    static void pullUp(PullToRefreshListView list) {
        // Fails unless the mode allows a pull at the end, that is PULL_FROM_END or BOTH.
        assertTrue(list.getMode() == PullToRefreshBase.Mode.PULL_FROM_END || list.getMode() == PullToRefreshBase.Mode.BOTH);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) ReflectionHelpers.getField(list, "mOnRefreshListener2"))
                .onPullUpToRefresh(list);
    }

    /** The list's rows without its header and footer views. */
    static int rows(ListView list) {
        // getCount() also counts header and footer views: with one header, one footer and a count
        // of 7, this gives 5. A list with no adapter yet has 0 rows.
        return list.getAdapter() == null ? 0 : list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /**
     * Turns the class name from a start intent into the Service subclass to build. An unknown name
     * becomes an unchecked exception so pump() declares none.
     */
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
