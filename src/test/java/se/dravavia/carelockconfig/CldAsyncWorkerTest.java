/*
 * Exercises CldAsyncWorker on its own against a CldServer, with no screen involved. Creating a
 * worker starts a lookup for the given address, and each later update call gives one more result.
 * Every result arrives as a CLD_CHECK_RESPONSE broadcast that the receiver appends to results, and
 * awaitResult takes them off in order. Tests that update therefore wait for the lookup's result
 * first, so the next result taken is the update's.
 */
package se.dravavia.carelockconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.CldServer;

/**
 * CldAsyncWorker through CldApi against the CLD stand-in: each test reads the result the worker
 * broadcasts (CLD_CHECK_RESPONSE) and, for updates, what the stand-in stored.
 */
@RunWith(RobolectricTestRunner.class)
public class CldAsyncWorkerTest {
    private static final String LOCK_MAC = "18:E2:88:A1:B2:C3";
    /**
     * Stored with seeded records; the tests check only the other fields.
     */
    private static final byte[] SECRET = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    /**
     * Wall-clock limit for awaitResult, long enough for a gateway request to finish or fail.
     */
    private static final long RESULT_TIMEOUT_MS = 15000;

    private CldServer server;
    private Application context;
    /**
     * Filled on the main looper by the receiver and drained in arrival order by awaitResult.
     */
    private final List<Intent> results = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            results.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        server = StandIns.startCld();
        context = RuntimeEnvironment.getApplication();
        // RECEIVER_NOT_EXPORTED keeps the registration limited to this app's own broadcasts;
        // tearDown removes it again.
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(CldAsyncWorker.CLD_CHECK_RESPONSE),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        context.unregisterReceiver(receiver);
        StandIns.stopCld(server);
    }

    @Test
    public void registeredLockIsReportedWithItsData() {
        server.addLock(LOCK_MAC, "S12345678", 14, "1.0.5", SECRET);

        // Construction alone starts the lookup; nothing else is called.
        new CldAsyncWorker(context, LOCK_MAC);

        Intent result = awaitResult();
        assertEquals(CldAsyncWorker.CLD_CHECK_RESULT_LOCK_REGISTERED, result.getStringExtra(CldAsyncWorker.CLD_CHECK_RESULT));
        assertEquals("S12345678", result.getStringExtra(CldAsyncWorker.CLD_CHECK_EXTRA_SERIAL_NUMBER));
        assertEquals("1.0.5", result.getStringExtra(CldAsyncWorker.CLD_CHECK_EXTRA_FW_VERSION));
        // The -1 default makes a missing extra fail instead of matching a 0.
        assertEquals(14, result.getIntExtra(CldAsyncWorker.CLD_CHECK_EXTRA_PRODUCT_ID, -1));
    }

    @Test
    public void unknownLockIsNotRegistered() {
        new CldAsyncWorker(context, LOCK_MAC);

        assertEquals(CldAsyncWorker.CLD_CHECK_RESULT_LOCK_NOT_REGISTERED, awaitCheckResult());
    }

    @Test
    public void gatewayDownWithInternetIsCldNotReachable() throws IOException {
        CldServer internet = new CldServer().start();
        try {
            System.setProperty("cld.internetCheck", internet.internetCheckUrl());
            // The internet check is pointed at a live server before the gateway stops, so only the
            // gateway is unreachable.
            server.stop();

            new CldAsyncWorker(context, LOCK_MAC);

            assertEquals(CldAsyncWorker.CLD_CHECK_RESULT_CLD_NOT_REACHABLE, awaitCheckResult());
        } finally {
            internet.stop();
        }
    }

    @Test
    public void gatewayDownWithoutInternetIsNoInternet() {
        // This test sets no internet check of its own, and the expected result is NO_INTERNET.
        server.stop();

        new CldAsyncWorker(context, LOCK_MAC);

        assertEquals(CldAsyncWorker.CLD_CHECK_RESULT_NO_INTERNET, awaitCheckResult());
    }

    @Test
    public void firmwareVersionUpdateIsStored() {
        server.addLock(LOCK_MAC, "S12345678", 14, "1.0.5", SECRET);
        // Registering 1.0.6 for product 14 is what lets the update be accepted, unlike 1.0.9 in
        // the next test.
        server.registerFirmware(14, "1.0.6");
        CldAsyncWorker worker = new CldAsyncWorker(context, LOCK_MAC);
        // Taking the lookup's result here means the next awaitCheckResult reads the update's
        // result.
        assertEquals(CldAsyncWorker.CLD_CHECK_RESULT_LOCK_REGISTERED, awaitCheckResult());

        worker.updateLockFwVersion("1.0.6");

        assertEquals(CldAsyncWorker.CLD_CHECK_RESULT_FW_VERSION_UPDATED, awaitCheckResult());
        assertEquals("1.0.6", server.getLock(LOCK_MAC).mainVersion);
    }

    @Test
    public void unregisteredFirmwareVersionIsRefused() {
        server.addLock(LOCK_MAC, "S12345678", 14, "1.0.5", SECRET);
        CldAsyncWorker worker = new CldAsyncWorker(context, LOCK_MAC);
        assertEquals(CldAsyncWorker.CLD_CHECK_RESULT_LOCK_REGISTERED, awaitCheckResult());

        worker.updateLockFwVersion("1.0.9");

        assertEquals(CldAsyncWorker.CLD_CHECK_RESULT_FW_VERSION_NOT_UPDATED, awaitCheckResult());
        // A refused update leaves the record at its old version.
        assertEquals("1.0.5", server.getLock(LOCK_MAC).mainVersion);
    }

    @Test
    public void lockTypeUpdateIsStored() {
        server.addLock(LOCK_MAC, "S12345678", 5, "2.4.8", SECRET);
        CldAsyncWorker worker = new CldAsyncWorker(context, LOCK_MAC);
        assertEquals(CldAsyncWorker.CLD_CHECK_RESULT_LOCK_REGISTERED, awaitCheckResult());

        worker.updateLockType(8);

        assertEquals(CldAsyncWorker.CLD_CHECK_RESULT_LOCK_TYPE_UPDATED, awaitCheckResult());
        assertEquals(8, server.getLock(LOCK_MAC).productId);
        // Worked case: product id 8 is stored and the server names it "Med".
        assertEquals("Med", server.getLock(LOCK_MAC).productName());
    }

    private String awaitCheckResult() {
        return awaitResult().getStringExtra(CldAsyncWorker.CLD_CHECK_RESULT);
    }

    /**
     * Runs the main looper, where CldApi delivers its answers and the broadcasts arrive, until
     * the next result is received.
     */
    private Intent awaitResult() {
        // A wall-clock deadline is used because the answers come from HTTP threads, not from
        // looper time.
        long deadline = System.currentTimeMillis() + RESULT_TIMEOUT_MS;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            // Idling runs whatever CldApi has posted, which is where the broadcasts are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (results.isEmpty()) {
                try {
                    // A short sleep gives the request threads time between looper passes instead
                    // of spinning.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and stops waiting; the assertion below then
                    // reports the missing result.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        // Removes the oldest result so each call consumes exactly one.
        Intent result = results.isEmpty() ? null : results.remove(0);
        assertNotNull("No CLD result within " + RESULT_TIMEOUT_MS + " ms", result);
        return result;
    }
}
