package se.dravavia.carelockconfig;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import stubs.CldServer;
import stubs.StandInAceLock;
import stubs.StandInRadio;
import stubs.StandInTm2;
import stubs.StandInW9;

/**
 * The stand-in devices of a run or a test, and the waiting that Robolectric's paused main looper
 * needs while BleConnection's write thread and the stand-ins talk.
 */
public final class StandIns {
    public static final String LOCK = "18:E2:88:00:00:01";
    public static final String TM2 = "C4:4F:33:00:00:01";
    public static final String TM2_WITH_LOCK = "C4:4F:33:00:00:04";
    public static final String PAIRED_LOCK = "18:E2:88:00:00:02";
    public static final String W9 = "D0:9A:00:00:00:01";

    /**
     * Sixteen ASCII bytes, handed to the lock and used again as the key it is known by.
     */
    public final byte[] lockKey = "a1b2c3d4e5f6a7b8".getBytes();
    public final StandInAceLock lock = new StandInAceLock(LOCK, 5, "2.4.8", lockKey);
    public final StandInTm2 tm2 = new StandInTm2(TM2);
    public final StandInTm2 tm2WithLock = new StandInTm2(TM2_WITH_LOCK);
    public final byte[] pairedLockKey = "0123456789abcdef".getBytes();
    public final StandInAceLock pairedLock = new StandInAceLock(PAIRED_LOCK, 11, "1.0.5", pairedLockKey);
    public final StandInW9 w9 = new StandInW9(W9, true);

    /** Screens a test opened, closed by closeScreens as the user would leave them. */
    public final List<Activity> screens = new ArrayList<>();
    /**
     * Screens already paused and stopped, so close does not pause or stop them a second time.
     */
    private final Set<Activity> stopped = new HashSet<>();

    /** A phone with Bluetooth LE: grants the app its Bluetooth permissions, adds the devices and starts advertising them. */
    public StandIns() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        // With this off, the lock has no admin-mode command; NfcTest turns it off for the failure
        // case.
        lock.setAdminMode(true);
        tm2.setTm2Name("Hall TM2");
        tm2WithLock.setTm2Name("Door TM2");
        tm2WithLock.pair(pairedLock, pairedLockKey);
        // StandInRadio is static, so devices from an earlier test would otherwise still advertise.
        StandInRadio.clear();
        StandInRadio.add(lock);
        StandInRadio.add(tm2);
        StandInRadio.add(tm2WithLock);
        StandInRadio.add(w9);
        // Started after every device is added, so all of them are advertised from the first scan.
        StandInRadio.start(app);
    }

    /**
     * Starts the screen the starter asked for, as the system would, and returns it once created,
     * started and resumed.
     */
    public static Activity startNext(Activity starter) {
        Intent intent = shadowOf(starter).getNextStartedActivity();
        try {
            // A missing class is a failed test, not a checked exception for every caller.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Once the app has asked for a service, creates and starts it as the system would (an
     * IntentService then works on its own thread); false if none was asked for in time.
     */
    public static boolean startRequestedService(long millis) {
        Application app = RuntimeEnvironment.getApplication();
        if (!waitFor(() -> shadowOf(app).peekNextStartedService() != null, millis)) {
            return false;
        }
        Intent intent = shadowOf(app).getNextStartedService();
        try {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Flags 0 and start id 1, as for the first start of a service.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
            return true;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the screen the starter asked for; the starter goes to the background, as the system does. */
    public Activity startInFront(Activity starter) {
        Activity screen = startNext(starter);
        screens.add(screen);
        // The new screen is resumed before the starter is paused and stopped. Recording the
        // starter keeps close from pausing it again.
        toBackground(starter);
        stopped.add(starter);
        return screen;
    }

    private static void toBackground(Activity screen) {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
    }

    /** What the system does with a screen that is left: pause (unless in the background), stop, destroy. */
    public void close(Activity screen) {
        if (screen.isDestroyed()) {
            return;
        }
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // False when the screen is already stopped, so pause and stop run at most once.
        if (stopped.add(screen)) {
            system.callActivityOnPause(screen);
            system.callActivityOnStop(screen);
        }
        // Lets work posted during pause and stop run on the looper before the screen is destroyed.
        run(200);
        system.callActivityOnDestroy(screen);
    }

    public void closeScreens() {
        for (Activity screen : screens) {
            close(screen);
        }
    }

    /** Starts the CLD stand-in and points the app at it. */
    public static CldServer startCld() throws IOException {
        CldServer cld = new CldServer().start();
        System.setProperty("cld.gateway", cld.baseUrl());
        System.setProperty("cld.internetCheck", cld.internetCheckUrl());
        return cld;
    }

    public static void stopCld(CldServer cld) {
        cld.stop();
        // Cleared so a later test does not reach a server that is gone.
        System.clearProperty("cld.gateway");
        System.clearProperty("cld.internetCheck");
    }

    /**
     * Points the app at a CLD gateway that answers every request with 503; while hold is true it
     * first holds the request until release opens.
     */
    public static HttpServer failingCld(BooleanSupplier hold, CountDownLatch release) throws IOException {
        // Port 0 picks a free port; the one chosen is read back below.
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A pool, so a held request does not block the ones after it.
        gateway.setExecutor(Executors.newCachedThreadPool());
        gateway.createContext("/", exchange -> {
            try {
                if (hold.getAsBoolean()) {
                    release.await();
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag; the 503 is still sent.
                Thread.currentThread().interrupt();
            }
            // A length of -1 means no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        gateway.start();
        System.setProperty("cld.gateway", "http://127.0.0.1:" + gateway.getAddress().getPort());
        return gateway;
    }

    /** The launcher's card of the device, or null; a card not on screen yet is scrolled to. */
    public static View card(Activity launcher, String address) {
        RecyclerView list = launcher.findViewById(R.id.rv);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            // The status text of a card starts with the device's address.
            if (((TextView) card.findViewById(R.id.ace_status)).getText().toString().startsWith(address)) {
                return card;
            }
        }
        // Only laid-out cards are children, so this scrolls to the end and returns null. Callers
        // retry through waitFor.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        return null;
    }

    /**
     * Starts the launcher, taps the device's card once it is listed and returns the screen it
     * opens; the launcher goes to the background.
     */
    public static Activity openFromList(String address) {
        DeviceScanActivity launcher = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        if (!waitFor(() -> card(launcher, address) != null, 20000)) {
            throw new AssertionError(address + " is not listed");
        }
        card(launcher, address).performClick();
        Activity screen = startNext(launcher);
        toBackground(launcher);
        return screen;
    }

    /** Runs the main looper, on its clock and the real one, for the given time. */
    public static void run(long millis) {
        waitFor(() -> false, millis);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Each round moves the looper clock 10 ms and sleeps 5 ms for the other threads. So
            // run(3000) advances the looper by at most about 6000 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and gives up, reporting the condition as not met.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
