package se.dravavia.carelockconfig;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StandInAceLock;
import stubs.StandInRadio;

/**
 * The ACE protocol through the app's BleConnection and AceApiImpl against the stand-in lock: the
 * lock's replies come back as the app's broadcasts and are fed to the parsers as the activities
 * do; a recording callback notes what the parsers report.
 */
@RunWith(RobolectricTestRunner.class)
public class AceApiImplTest {
    private static final String LOCK_MAC = "18:E2:88:01:02:03";
    private static final byte[] FIXED_KEY = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
    private static final long TIMEOUT_MS = 10000;

    private static final String PREFIX = "AceApiImplTest.";
    private static final String CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
    private static final String DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
    private static final String DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    private static final String DATA = PREFIX + "ACTION_DATA_AVAILABLE";
    private static final String FAILED = PREFIX + "ACTION_FAILED_TO_WRITE_DATA";
    private static final String PROGRESS = PREFIX + "ACTION_DFU_PROGRESS";

    private Application context;
    private BleConnection ble;
    private StandInAceLock lock;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private volatile boolean discovered;
    private volatile byte[] challenge;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (DISCOVERED.equals(action)) {
                for (BluetoothGattService service : ble.getSupportedGattServices()) {
                    for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                        ble.setCharacteristicNotification(ch, true);
                    }
                }
                discovered = true;
            } else if (DATA.equals(action)) {
                String from = intent.getStringExtra(BleConnection.EXTRA_CHARACTERISTIC_UUID);
                byte[] received = intent.getByteArrayExtra(BleConnection.EXTRA_DATA_RECEIVED);
                byte[] sent = intent.getByteArrayExtra(BleConnection.EXTRA_DATA_SENT);
                if (SampleGattAttributes.ACE_CHARACTERISTIC.equalsIgnoreCase(from)) {
                    ble.aceApiImpl.parseReceivedAceData(received, sent, false);
                } else if (SampleGattAttributes.ACE_AUTH_AND_STREAM_CHARACTERISTIC.equalsIgnoreCase(from)) {
                    ble.aceApiImpl.parseReceivedAceAuthData(received, sent);
                }
            }
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        StandInRadio.clear();
        StandInRadio.start(context);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{CONNECTED, DISCONNECTED, DISCOVERED, DATA, FAILED}) {
            filter.addAction(action);
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        if (ble != null) {
            ble.disconnect();
            ble.close();
        }
        context.unregisterReceiver(receiver);
        StandInRadio.clear();
    }

    @Test
    public void lockInAdminModeAnswersWithoutAChallenge() {
        connectTo(lock(true));

        ble.aceApiImpl.aceGetFwVersion();
        await("fw true 2.4.8");
    }

    @Test
    public void fixedKeyLogsIn() {
        connectTo(lock(false));

        ble.aceApiImpl.requestChallenge(AceApi.FLAG_FIXED_KEY);
        await("challenge");
        assertTrue(ble.aceApiImpl.sendChallengeResponse(FIXED_KEY, challenge));
        await("auth true " + AceApi.AUTH_RESULT_OK);
        ble.aceApiImpl.aceGetFwVersion();
        await("fw true 2.4.8");
    }

    @Test
    public void masterKeyLogsIn() {
        connectTo(lock(false));

        ble.aceApiImpl.requestChallenge(AceApi.FLAG_MASTER_KEY);
        await("challenge");
        assertTrue(ble.aceApiImpl.sendChallengeResponse("18:E2:88" + LOCK_MAC.substring(8), challenge));
        await("auth true " + AceApi.AUTH_RESULT_OK);
    }

    @Test
    public void wrongKeyIsReportedAsInvalid() {
        connectTo(lock(false));
        byte[] wrongKey = FIXED_KEY.clone();
        wrongKey[0] ^= 0x55;

        ble.aceApiImpl.requestChallenge(AceApi.FLAG_FIXED_KEY);
        await("challenge");
        assertTrue(ble.aceApiImpl.sendChallengeResponse(wrongKey, challenge));
        await("auth false " + AceApi.AUTH_RESULT_INVALID_KEY);
    }

    @Test
    public void settingWrittenIsReadBack() {
        connectTo(lock(true));

        ble.aceApiImpl.setAceHoldTime(12);
        ble.aceApiImpl.getAceHoldTime();
        await("holdTime SET true 12");
        await("holdTime GET true 12");
    }

    @Test
    public void lockAndUnlockAreAnswered() {
        connectTo(lock(true));

        ble.aceApiImpl.aceActionUnlock(true, false, false, false);
        await("action OK Good");
        assertFalse(lock.isLocked());
        ble.aceApiImpl.aceActionLock(false, false, false, false);
        await("action OK Good");
        assertTrue(lock.isLocked());
    }

    @Test
    public void missingReplyReachesNoResponse() {
        connectTo(lock(false));

        // Not in Admin-mode and not authenticated: the lock keeps silent.
        ble.aceApiImpl.aceGetStatus();
        await("noResponse " + AceApi.DATA_INFO + "," + AceApi.INFO_STATUS);
    }

    // ------------------------------------------------------------------ helpers

    private StandInAceLock lock(boolean adminMode) {
        lock = new StandInAceLock(LOCK_MAC, 5, "2.4.8", FIXED_KEY);
        lock.setAdminMode(adminMode);
        StandInRadio.add(lock);
        return lock;
    }

    private void connectTo(StandInAceLock device) {
        ble = new BleConnection(context, CONNECTED, DISCONNECTED, DISCOVERED, DATA, FAILED, PROGRESS);
        ble.aceApiImpl.bluetoothServiceAceCallback = recorder();
        assertTrue(ble.initialize());
        discovered = false;
        assertTrue(ble.connect(device.address));
        waitUntil(() -> discovered);
    }

    private AceApiImpl.BluetoothServiceAceCallback recorder() {
        return new AceApiImpl.BluetoothServiceAceCallback() {
            @Override
            public void onNoResponse(byte[] command) {
                StringBuilder bytes = new StringBuilder();
                for (byte b : command) {
                    bytes.append(bytes.length() == 0 ? "" : ",").append(b);
                }
                log.add("noResponse " + bytes);
            }

            @Override
            public void onChallengeReceived(byte[] received) {
                assertNotNull(received);
                challenge = received;
                log.add("challenge");
            }

            @Override
            public void onChallengeResult(boolean result, byte resultCode) {
                log.add("auth " + result + " " + resultCode);
            }

            @Override
            public void onInfoFwVersion(boolean success, String version) {
                log.add("fw " + success + " " + version);
            }

            @Override
            public void onConfigHoldTime(String mode, boolean result, int seconds) {
                log.add("holdTime " + mode + " " + result + " " + seconds);
            }

            @Override
            public void onActionResult(String boltError, String battery, int alarmed, int fire, int polarity, int limit) {
                log.add("action " + boltError + " " + battery);
            }
        };
    }

    private void await(String entry) {
        waitUntil(() -> log.contains(entry));
        log.remove(entry);
    }

    private void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; callbacks so far: " + log);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }
}
