/*
 * Exercises BleConnection with its Tm2ApiImpl and AceApiImpl against devices registered with
 * StandInRadio, without any activity. setUp starts the radio and registers a receiver for this
 * class's own action names. connect builds a BleConnection that broadcasts under those names, and
 * once services are discovered the receiver turns on notifications for every characteristic. TM2
 * data goes to Tm2ApiImpl's parser, whose callbacks tm2Recorder writes into log as short strings;
 * ACE data is logged as hex, or parsed when parseAce is set. Each test calls an API method and
 * then awaits the expected log entry, which also clears the log.
 */
package se.dravavia.carelockconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import stubs.StandInAceLock;
import stubs.StandInDevice;
import stubs.StandInRadio;
import stubs.StandInTm2;

/**
 * The TM2 stand-in through the app's own BleConnection and Tm2ApiImpl (W9InfoActivityTest drives
 * the W9): each test connects, sends what the app sends and checks what the parser reports.
 */
@RunWith(RobolectricTestRunner.class)
public class Tm2W9ProtocolTest {
    private static final String TM2_MAC = "C4:4F:33:00:00:01";
    private static final String LOCK_MAC = "18:E2:88:0A:0B:0C";
    /**
     * The limit for every waitUntil, and so also for every await and connect.
     */
    private static final long TIMEOUT_MS = 10000;

    /**
     * The actions carry this class's prefix, so the receiver hears only the BleConnection built
     * with them.
     */
    private static final String PREFIX = "Tm2W9ProtocolTest.";
    private static final String CONNECTED = PREFIX + "ACTION_GATT_CONNECTED";
    private static final String DISCONNECTED = PREFIX + "ACTION_GATT_DISCONNECTED";
    private static final String DISCOVERED = PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    private static final String DATA = PREFIX + "ACTION_DATA_AVAILABLE";
    private static final String FAILED = PREFIX + "ACTION_FAILED_TO_WRITE_DATA";
    /**
     * PROGRESS is given to BleConnection but is not registered with the receiver.
     */
    private static final String PROGRESS = PREFIX + "ACTION_DFU_PROGRESS";

    private Application context;
    private BleConnection ble;
    /**
     * A synchronized list, filled by the callbacks and read and cleared by await.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by the receiver and polled by waitUntil; newConnection resets both before each connect.
     */
    private volatile boolean discovered;
    private volatile boolean disconnected;
    /** Hand ACE notifications to AceApiImpl's parser (as the app does) instead of only logging them. */
    private volatile boolean parseAce;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            // Notifications are requested for each characteristic of each supported service before
            // discovered is set, so connect returns with all of them requested.
            if (DISCOVERED.equals(action)) {
                for (BluetoothGattService service : ble.getSupportedGattServices()) {
                    for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                        ble.setCharacteristicNotification(ch, true);
                    }
                }
                discovered = true;
            } else if (DISCONNECTED.equals(action)) {
                disconnected = true;
            } else if (DATA.equals(action)) {
                // The characteristic UUID picks the parser; data from any other characteristic is
                // dropped.
                String from = intent.getStringExtra(BleConnection.EXTRA_CHARACTERISTIC_UUID);
                byte[] received = intent.getByteArrayExtra(BleConnection.EXTRA_DATA_RECEIVED);
                byte[] sent = intent.getByteArrayExtra(BleConnection.EXTRA_DATA_SENT);
                if (SampleGattAttributes.TM2_CHARACTERISTIC.equalsIgnoreCase(from)) {
                    ble.tm2ApiImpl.parseReceivedTm2Data(received, sent);
                } else if (SampleGattAttributes.ACE_CHARACTERISTIC.equalsIgnoreCase(from)) {
                    if (parseAce) {
                        ble.aceApiImpl.parseReceivedAceData(received, sent, false);
                    } else {
                        // Logged as "ace " plus hex, e.g. the bytes 7E 21 05 give "ace
                        // |7e|21|05|".
                        log.add("ace " + hex(received));
                    }
                }
            }
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Both Bluetooth permissions are granted before anything connects.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // The radio is cleared before it starts, so devices from an earlier test are gone.
        StandInRadio.clear();
        StandInRadio.start(context);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{CONNECTED, DISCONNECTED, DISCOVERED, DATA, FAILED}) {
            filter.addAction(action);
        }
        // Not exported, so only broadcasts from inside the app reach it.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        // ble stays null if the test never connected.
        if (ble != null) {
            ble.disconnect();
            ble.close();
        }
        context.unregisterReceiver(receiver);
        StandInRadio.clear();
    }

    // ------------------------------------------------------------------ TM2

    @Test
    public void tm2Api3ReadsVersionAuthenticatesAndKeepsATx75Setting() {
        StandInTm2 tm2 = new StandInTm2(TM2_MAC, 127, 3);
        StandInRadio.add(tm2);
        connect(TM2_MAC);
        Tm2ApiImpl tm2Impl = ble.tm2ApiImpl;

        // The API version is set to -1 for the version reads and is then set to the version the
        // TM2 reported, 3, before any call that depends on it.
        tm2Impl.tm2Api.setApiVersion(-1);
        tm2Impl.getTm2Version();
        await("version true 1.2.7 127");
        tm2Impl.getTm2ApiVersion();
        await("api true 3");
        tm2Impl.tm2Api.setApiVersion(3);

        tm2Impl.getTm2Domain();
        await("domain false -1");                 // refused before authentication
        tm2Impl.getTm2AceAddress();
        await("aceAddress false  false");         // a refused read is reported as a read
        tm2Impl.tm2Authenticate();
        await("auth true true");
        assertTrue(tm2.isAuthenticated());

        // Each set is followed by a get and its logged answer, so every write is checked by
        // reading it back.
        tm2Impl.setTm2Domain(2);
        tm2Impl.getTm2Domain();
        await("domain true 2");
        tm2Impl.setTm2StaffIdRange((byte) 1, 200, 250);
        tm2Impl.getTm2StaffIdRange((byte) 1);
        await("staff true 1 200 250");
        // -8 is passed as a signed byte and is expected back as -8.
        tm2Impl.setTm2TxPower((byte) -8);
        tm2Impl.getTm2TxPower();
        await("txPower true -8");
        assertEquals(2, tm2.tx75Domain());
    }

    @Test
    public void tm2Api1ReadsWithoutAuthenticationAndLearnsATransmitter() {
        StandInTm2 tm2 = new StandInTm2(TM2_MAC, 120, 1);
        StandInRadio.add(tm2);
        connect(TM2_MAC);
        Tm2ApiImpl tm2Impl = ble.tm2ApiImpl;

        tm2Impl.tm2Api.setApiVersion(-1);
        tm2Impl.getTm2Version();
        await("version true 1.2.0 120");
        tm2Impl.getTm2ApiVersion();
        await("api true 1");
        tm2Impl.tm2Api.setApiVersion(1);

        // At API 1 the name and ids are written and read without authenticating.
        tm2Impl.setTm2Name("Hall");
        tm2Impl.getTm2Name();
        await("name Hall");
        tm2Impl.setTm2ResidentIdRange((byte) 0, 10, 12);
        tm2Impl.getTm2ResidentIdRange((byte) 0);
        await("resident true 0 10 12");

        // tx75Tm2Pair starts learning; idle then runs the transmission and lets the main looper
        // work through 10 ms of queued tasks.
        tm2Impl.tx75Tm2Pair();
        waitUntil(tm2::isLearningTx75);
        idle(() -> tm2.tx75Transmit(1, 321));
        await("tx75Pair true true");
        tm2Impl.getTm2Domain();
        // Transmitting in domain 1 made the TM2 take domain 1.
        await("domain true 1");
        assertEquals("Hall", tm2.name());
    }

    @Test
    public void tm2PairsALockAndRelaysItsAnswers() {
        StandInTm2 tm2 = new StandInTm2(TM2_MAC, 127, 3);
        EchoLock lock = new EchoLock(LOCK_MAC);
        StandInRadio.add(tm2);
        StandInRadio.add(lock);
        // Manufacturer data is checked before and after pairing to show that the advertisement
        // changes with the pairing.
        assertArrayEquals(new byte[]{0x10, 0, 0}, tm2.manufacturerData());

        connect(TM2_MAC);
        Tm2ApiImpl tm2Impl = ble.tm2ApiImpl;
        tm2Impl.tm2Api.setApiVersion(3);
        tm2Impl.tm2Authenticate();
        await("auth true true");
        // The lock address is written and commitTm2Settings is called before the address is read
        // back.
        tm2Impl.setTm2AceAddress(LOCK_MAC, true);
        await("aceAddressSet true");
        tm2Impl.commitTm2Settings();
        tm2Impl.getTm2AceAddress();
        // The address comes back in lower case.
        await("aceAddress true 18:e2:88:0a:0b:0c true");
        assertEquals(LOCK_MAC, tm2.pairedLockAddress());
        assertArrayEquals(new byte[]{0x11, 0x45, 1, 0, 0x0A, 0x0B, 0x0C}, tm2.manufacturerData());

        // The app reconnects to see the lock's service on the TM2, then talks to the lock.
        ble.disconnect();
        // Waits for the disconnect broadcast before close, so the next connect starts from a
        // closed connection.
        waitUntil(() -> disconnected);
        ble.close();
        ble = null;
        connect(TM2_MAC);
        // After the reconnect the TM2 is expected to relay the lock.
        assertTrue(tm2.isRelayingLock());
        ble.writeAceBytes(new byte[]{0x21, 0x05});
        // EchoLock answers 21 05 with 7E 21 05, which is logged as hex because parseAce is off.
        await("ace |7e|21|05|");
        // ble is a new BleConnection, so its Tm2ApiImpl is given the API version again and
        // authenticates again.
        ble.tm2ApiImpl.tm2Api.setApiVersion(3);
        ble.tm2ApiImpl.tm2Authenticate();
        await("auth true true");
        ble.tm2ApiImpl.getTm2AceRssi();
        // The lock RSSI reported through the TM2 must equal EchoLock's own rssi.
        await("aceRssi true " + lock.rssi);
    }

    @Test
    public void tm2Api1PairsALockInAdminModeThatThenAnswersThroughTheTm2() {
        StandInTm2 tm2 = new StandInTm2(TM2_MAC, 120, 1);
        StandInAceLock lock = new StandInAceLock(LOCK_MAC, 5, "2.4.8", null);
        lock.setAdminMode(true);
        StandInRadio.add(tm2);
        StandInRadio.add(lock);

        connect(TM2_MAC);
        ble.tm2ApiImpl.tm2Api.setApiVersion(1);
        ble.tm2ApiImpl.getTm2AceInfo();
        // At API 1 the TM2 pairs the lock by itself, and aceIsPaired goes from false to true
        // around aceTm2Pair.
        await("aceIsPaired true false");
        ble.tm2ApiImpl.aceTm2Pair();
        await("acePaired true true");
        ble.tm2ApiImpl.getTm2AceInfo();
        await("aceIsPaired true true");
        assertArrayEquals(new byte[]{0x11, 0x40, 1, 0, 0x0A, 0x0B, 0x0C}, tm2.manufacturerData());

        ble.disconnect();
        waitUntil(() -> disconnected);
        ble.close();
        ble = null;
        // From here on ACE notifications go to AceApiImpl's parser, whose callback logs the
        // product id.
        parseAce = true;
        connect(TM2_MAC);
        // Replaces the empty callback that newConnection installed, so onInfoProductId now logs.
        ble.aceApiImpl.bluetoothServiceAceCallback = new AceApiImpl.BluetoothServiceAceCallback() {
            @Override
            public void onInfoProductId(boolean success, byte id) {
                log.add("productId " + success + " " + id);
            }
        };
        ble.aceApiImpl.aceGetProductId();
        await("productId true 5");
    }

    // ------------------------------------------------------------------ helpers

    /** A lock that answers each write with 0x7E and the bytes written; advertises admin mode. */
    static final class EchoLock extends StandInDevice {
        EchoLock(String address) {
            super(address);
        }

        @Override
        public int manufacturerId() {
            return 1105;
        }

        @Override
        public byte[] manufacturerData() {
            // (1 << 6) | 5 is 0x45, the same byte that the paired TM2's manufacturer data carries
            // in tm2PairsALockAndRelaysItsAnswers.
            return new byte[]{0x00, (byte) ((1 << 6) | 5), 0x00};
        }

        @Override
        public Map<UUID, UUID[]> services() {
            // Both ACE characteristics are offered under the ACE service.
            Map<UUID, UUID[]> services = new HashMap<>();
            services.put(UUID.fromString(SampleGattAttributes.ACE_SERVICE), new UUID[]{
                    UUID.fromString(SampleGattAttributes.ACE_CHARACTERISTIC),
                    UUID.fromString(SampleGattAttributes.ACE_AUTH_AND_STREAM_CHARACTERISTIC)});
            return services;
        }

        @Override
        public void onWrite(UUID characteristic, byte[] value) {
            // The reply is one byte longer than the write: 0x7E followed by the written bytes,
            // sent back on the characteristic that was written.
            byte[] reply = new byte[value.length + 1];
            reply[0] = 0x7E;
            System.arraycopy(value, 0, reply, 1, value.length);
            send(characteristic, reply);
        }
    }

    private void newConnection() {
        // The six action names route this connection's broadcasts to the receiver.
        ble = new BleConnection(context, CONNECTED, DISCONNECTED, DISCOVERED, DATA, FAILED, PROGRESS);
        ble.tm2ApiImpl.bluetoothServiceTm2Callback = tm2Recorder();
        // An anonymous class with no overrides, so only the interface's default methods run.
        ble.aceApiImpl.bluetoothServiceAceCallback = new AceApiImpl.BluetoothServiceAceCallback() {
        };
        // The flags are reset after initialize and before connect, so waitUntil sees only this
        // connection's events.
        assertTrue(ble.initialize());
        discovered = false;
        disconnected = false;
    }

    private void connect(String address) {
        newConnection();
        assertTrue(ble.connect(address));
        // Returns once discovery is done and notifications have been requested.
        waitUntil(() -> discovered);
    }

    private void await(String entry) {
        // The entry must match exactly; clearing afterwards lets the same text be awaited again.
        waitUntil(() -> log.contains(entry));
        log.clear();
    }

    private void idle(Runnable onMainLooper) {
        onMainLooper.run();
        // Runs the action, then lets the main looper work through 10 ms of queued tasks so its
        // effects are delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private void waitUntil(BooleanSupplier condition) {
        // A wall-clock limit; each round advances the main looper by 10 ms of its clock and sleeps
        // 5 ms, so other threads get time.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The log is included so that a timeout shows which callbacks did arrive.
                throw new AssertionError("timed out; callbacks so far: " + log);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the test fails.
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    private Tm2ApiImpl.BluetoothServiceTm2Callback tm2Recorder() {
        // Each callback logs its short name and arguments separated by spaces, the exact form that
        // await matches.
        return new Tm2ApiImpl.BluetoothServiceTm2Callback() {
            @Override
            public void onNoResponse(byte[] sent) {
                log.add("noResponse " + hex(sent));
            }

            @Override
            public void onApiVersionReceived(boolean available, String apiVersion) {
                log.add("api " + available + " " + apiVersion);
            }

            @Override
            public void onVersionReceived(boolean available, String version, int number) {
                log.add("version " + available + " " + version + " " + number);
            }

            @Override
            public void onTm2AuthenticateResponse(boolean available, boolean success) {
                log.add("auth " + available + " " + success);
            }

            @Override
            public void onTm2NameReceived(String name) {
                log.add("name " + name);
            }

            @Override
            public void onTx75DomainReceived(boolean available, int domain) {
                log.add("domain " + available + " " + domain);
            }

            @Override
            public void onTx75ResidentIdReceived(boolean available, byte index, int min, int max) {
                log.add("resident " + available + " " + index + " " + min + " " + max);
            }

            @Override
            public void onTx75StaffIdRangeReceived(boolean available, byte index, int min, int max) {
                log.add("staff " + available + " " + index + " " + min + " " + max);
            }

            @Override
            public void onTm2TxPowerReceived(boolean available, int db) {
                log.add("txPower " + available + " " + db);
            }

            @Override
            public void onTx75Pair(boolean available, boolean success) {
                log.add("tx75Pair " + available + " " + success);
            }

            @Override
            public void onAcePaired(boolean available, boolean success) {
                log.add("acePaired " + available + " " + success);
            }

            @Override
            public void onAceIsPaired(boolean available, boolean paired) {
                log.add("aceIsPaired " + available + " " + paired);
            }

            @Override
            public void onAceAddressSet(boolean success) {
                log.add("aceAddressSet " + success);
            }

            @Override
            public void onAceAddressReceived(boolean available, String address, boolean isPublic) {
                log.add("aceAddress " + available + " " + address + " " + isPublic);
            }

            @Override
            public void onTm2AceRssiReceived(boolean available, int rssi) {
                log.add("aceRssi " + available + " " + rssi);
            }
        };
    }

    /**
     * null becomes "|NULL|"; otherwise each byte becomes two lowercase hex digits between bars,
     * e.g. {0x7E, (byte) -1} gives "|7e|ff|".
     */
    private static String hex(byte[] data) {
        if (data == null) {
            return "|NULL|";
        }
        StringBuilder s = new StringBuilder("|");
        for (byte b : data) {
            s.append(String.format("%02x|", b));
        }
        return s.toString();
    }
}
