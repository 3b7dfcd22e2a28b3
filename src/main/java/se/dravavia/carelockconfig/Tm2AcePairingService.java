package se.dravavia.carelockconfig;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Bound service that puts a lock into admin-mode after an NFC tap (see CarelockNfcTrigger). It
 * connects to the lock, directly or through the TM2 the lock is paired with, logs in with the
 * lock's master key and asks for admin-mode. The outcome is broadcast as
 * RESULT_ENTER_ADMIN_MODE_OK, _UNCERTAIN (the link went down before the lock answered) or _FAILED,
 * with the extra "REASON".
 * <p>
 * It also pairs a lock with a TM2 of API 2 or later, which Tm2InfoActivity hands back to the
 * launcher (ACE_PAIRING): it reads the FixedKey of the lock, which must be in admin-mode, and gives
 * the TM2 the lock's address and key. The outcome is broadcast as RESULT_PAIRING_OK or _FAILED.
 */
public class Tm2AcePairingService extends Service {
    private static final String TAG = "MyApp_PairingService";
    private static final String INTENT_PREFIX = Tm2AcePairingService.class.getCanonicalName() + ".";
    public static final String RESULT_ENTER_ADMIN_MODE_OK = INTENT_PREFIX + "RESULT_ENTER_ADMIN_MODE_OK";
    public static final String RESULT_ENTER_ADMIN_MODE_UNCERTAIN = INTENT_PREFIX + "RESULT_ENTER_ADMIN_MODE_UNCERTAIN";
    public static final String RESULT_ENTER_ADMIN_MODE_FAILED = INTENT_PREFIX + "RESULT_ENTER_ADMIN_MODE_FAILED";
    public static final String RESULT_PAIRING_OK = INTENT_PREFIX + "RESULT_PAIRING_OK";
    public static final String RESULT_PAIRING_FAILED = INTENT_PREFIX + "RESULT_PAIRING_FAILED";

    /**
     * Set by setIntentStrings, which must run before initialize: BleConnection and the receiver
     * filter take these names then.
     */
    private String ACTION_GATT_CONNECTED;
    private String ACTION_GATT_DISCONNECTED;
    private String ACTION_GATT_SERVICES_DISCOVERED;
    private String ACTION_DATA_AVAILABLE;
    private String ACTION_FAILED_TO_WRITE_DATA;
    private String ACTION_DFU_PROGRESS;

    private final IBinder binder = new LocalBinder();
    private BleConnection mBleConnection;
    private boolean receiverRegistered = false;
    private String deviceAddress;
    private String lockAddress;
    private boolean viaTm2;
    private int connectAttemptsLeft;
    private boolean adminModeRequested;
    /**
     * Starts true so that BLE events arriving before enterAdminMode or pairLock are ignored;
     * finish sets it again, so each flow broadcasts exactly one outcome.
     */
    private boolean done = true;
    // Pairing: the TM2 to pair with, and the lock's FixedKey once read (then the TM2 is next)
    private String pairingTm2Address;
    private byte[] pairingFixedKey;
    /**
     * Set just before the commit, so only the write end that follows the commit finishes the
     * pairing, not the ones after the address or key writes.
     */
    private boolean pairingCommitted;

    public class LocalBinder extends Binder {
        public Tm2AcePairingService getService() {
            return Tm2AcePairingService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Drops the link and the receiver when the client unbinds; a flow still under way then ends
     * without a broadcast.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (mBleConnection != null) {
            mBleConnection.disconnect();
        }
        if (receiverRegistered) {
            unregisterReceiver(mGattUpdateReceiver);
            receiverRegistered = false;
        }
        return super.onUnbind(intent);
    }

    /**
     * Names the BLE broadcasts of this service after the client, so that they don't mix with those
     * of a screen that has its own connection.
     */
    public void setIntentStrings(Context context) {
        String prefix = context.getClass().getCanonicalName() + ".PairingService.";
        ACTION_GATT_CONNECTED = prefix + "ACTION_GATT_CONNECTED";
        ACTION_GATT_DISCONNECTED = prefix + "ACTION_GATT_DISCONNECTED";
        ACTION_GATT_SERVICES_DISCOVERED = prefix + "ACTION_GATT_SERVICES_DISCOVERED";
        ACTION_DATA_AVAILABLE = prefix + "ACTION_DATA_AVAILABLE";
        ACTION_FAILED_TO_WRITE_DATA = prefix + "ACTION_FAILED_TO_WRITE_DATA";
        ACTION_DFU_PROGRESS = prefix + "ACTION_DFU_PROGRESS";
    }

    public boolean initialize() {
        mBleConnection = new BleConnection(this, ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED,
                ACTION_GATT_SERVICES_DISCOVERED, ACTION_DATA_AVAILABLE, ACTION_FAILED_TO_WRITE_DATA,
                ACTION_DFU_PROGRESS);
        if (!mBleConnection.initialize()) {
            return false;
        }
        setupBleConnectionCallbacks();
        // ACTION_GATT_CONNECTED is left out: service discovery, not the connection itself, starts
        // each step.
        IntentFilter filter = new IntentFilter(ACTION_GATT_DISCONNECTED);
        filter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(ACTION_DATA_AVAILABLE);
        // Not exported, so only this app's BleConnection can drive the flow.
        ContextCompat.registerReceiver(this, mGattUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        receiverRegistered = true;
        return true;
    }

    /**
     * @param macAddress      the lock, or the TM2 it is paired with when viaTm2 is set
     * @param connectAttempts how many times a connection is tried before giving up
     */
    public void enterAdminMode(String macAddress, int connectAttempts, boolean viaTm2) {
        DeviceScanActivity.logDebug(TAG, "Entering admin-mode through " + macAddress + (viaTm2 ? " (TM2)" : ""));
        // NfcEmulatorService hands on the address in lower case; Android takes only upper case.
        deviceAddress = macAddress.toUpperCase();
        // Through a TM2 the lock's address is unknown until the TM2 reports it in
        // onAceAddressReceived.
        lockAddress = viaTm2 ? null : deviceAddress;
        this.viaTm2 = viaTm2;
        // connect counts down before it tries, so 3 gives one try and two retries on disconnect; 0
        // or less still gives one try and no retry.
        connectAttemptsLeft = connectAttempts;
        adminModeRequested = false;
        // Cleared so that fail reports admin-mode results, not pairing results.
        pairingTm2Address = null;
        pairingCommitted = false;
        done = false;
        connect();
    }

    /**
     * Pairs the lock at lockAddress, which must be in admin-mode, with the TM2 at tm2Address.
     */
    public void pairLock(String tm2Address, String lockAddress) {
        DeviceScanActivity.logDebug(TAG, "Pairing " + lockAddress + " with the TM2 " + tm2Address);
        pairingTm2Address = tm2Address;
        pairingFixedKey = null;
        pairingCommitted = false;
        deviceAddress = lockAddress;
        this.lockAddress = lockAddress;
        viaTm2 = false;
        // The first leg goes to the lock for its FixedKey; the TM2 leg is started from the
        // disconnect handler.
        connectAttemptsLeft = 1;
        adminModeRequested = false;
        done = false;
        connect();
    }

    /** The outcome for the flow under way: pairing or admin-mode. */
    private void fail(String reason) {
        // pairingTm2Address is non-null only during a pairing.
        finish(pairingTm2Address != null ? RESULT_PAIRING_FAILED : RESULT_ENTER_ADMIN_MODE_FAILED, reason);
    }

    private void connect() {
        connectAttemptsLeft--;
        if (!mBleConnection.connect(deviceAddress)) {
            fail("Couldn't connect to " + deviceAddress);
        }
    }

    /**
     * Returns without doing anything once an outcome is out, so late callbacks or a second failure
     * add no broadcast.
     */
    private void finish(String result, String reason) {
        if (done) {
            return;
        }
        done = true;
        DeviceScanActivity.logDebug(TAG, result + ": " + reason);
        Intent intent = new Intent(result);
        intent.putExtra("REASON", reason);
        sendBroadcast(intent);
        // Disconnecting after done is set keeps the resulting disconnect event from restarting the
        // flow.
        mBleConnection.disconnect();
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Events after the outcome, or before any flow, are dropped.
            if (done || action == null) {
                return;
            }
            if (action.equals(ACTION_GATT_DISCONNECTED)) {
                // Checked first: after the FixedKey is read, the disconnect is planned and leads
                // to the TM2, not to a retry or a failure.
                if (pairingFixedKey != null && !viaTm2) {
                    // The lock's key is read: on to the TM2.
                    deviceAddress = pairingTm2Address;
                    viaTm2 = true;
                    connectAttemptsLeft = 1;
                    connect();
                } else if (adminModeRequested) {
                    finish(RESULT_ENTER_ADMIN_MODE_UNCERTAIN, "The link went down before the lock answered");
                } else if (connectAttemptsLeft > 0) {
                    connect();
                } else {
                    fail("Couldn't connect to " + deviceAddress);
                }
            } else if (action.equals(ACTION_GATT_SERVICES_DISCOVERED)) {
                // Notifications are switched on before the first command, since every answer
                // arrives as a notification.
                enableNotifications(mBleConnection.getSupportedGattServices());
                if (viaTm2) {
                    // As in AceInfoActivity: the API version is learned anew on every link.
                    mBleConnection.tm2ApiImpl.tm2Api.setApiVersion(-1);
                    mBleConnection.tm2ApiImpl.getTm2ApiVersion();
                } else if (pairingTm2Address != null) {
                    mBleConnection.aceApiImpl.getAceFixedKey();
                } else {
                    // Direct admin-mode: log in with the master key at once, since the lock's
                    // address is already known.
                    mBleConnection.aceApiImpl.requestChallenge(AceApi.FLAG_MASTER_KEY);
                }
            } else if (action.equals(ACTION_DATA_AVAILABLE)) {
                String characteristic = intent.getStringExtra(BleConnection.EXTRA_CHARACTERISTIC_UUID);
                byte[] received = intent.getByteArrayExtra(BleConnection.EXTRA_DATA_RECEIVED);
                byte[] sent = intent.getByteArrayExtra(BleConnection.EXTRA_DATA_SENT);
                // Answers are routed by characteristic UUID, compared without case; unknown
                // characteristics are ignored.
                if (SampleGattAttributes.ACE_CHARACTERISTIC.equalsIgnoreCase(characteristic)) {
                    mBleConnection.aceApiImpl.parseReceivedAceData(received, sent, false);
                } else if (SampleGattAttributes.ACE_AUTH_AND_STREAM_CHARACTERISTIC.equalsIgnoreCase(characteristic)) {
                    mBleConnection.aceApiImpl.parseReceivedAceAuthData(received, sent);
                } else if (SampleGattAttributes.TM2_CHARACTERISTIC.equalsIgnoreCase(characteristic)) {
                    mBleConnection.tm2ApiImpl.parseReceivedTm2Data(received, sent);
                }
            }
        }
    };

    private void enableNotifications(List<BluetoothGattService> services) {
        // No services means nothing is enabled, and the next command gets no answer.
        if (services == null) {
            return;
        }
        for (BluetoothGattService service : services) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                String uuid = characteristic.getUuid().toString();
                if (uuid.equalsIgnoreCase(SampleGattAttributes.ACE_CHARACTERISTIC)
                        || uuid.equalsIgnoreCase(SampleGattAttributes.ACE_AUTH_AND_STREAM_CHARACTERISTIC)
                        || uuid.equalsIgnoreCase(SampleGattAttributes.TM2_CHARACTERISTIC)) {
                    mBleConnection.setCharacteristicNotification(characteristic, true);
                }
            }
        }
    }

    private void setupBleConnectionCallbacks() {
        mBleConnection.tm2ApiImpl.bluetoothServiceTm2Callback = new Tm2ApiImpl.BluetoothServiceTm2Callback() {
            @Override
            public void onNoResponse(byte[] dataSent) {
                fail("No answer from the TM2");
            }

            @Override
            public void onApiVersionReceived(boolean commandAvailable, String apiVersion) {
                // As in Tm2InfoActivity: a version out of range is taken as the highest known.
                Tm2Api tm2Api = mBleConnection.tm2ApiImpl.tm2Api;
                int api;
                try {
                    api = Integer.parseInt(apiVersion);
                } catch (NumberFormatException e) {
                    // Parse errors become -1, which the range check below turns into MAX_VERSION;
                    // so "abc" and negative numbers count as the highest version.
                    api = -1;
                }
                tm2Api.setApiVersion(api >= 0 && api <= tm2Api.MAX_VERSION ? api : tm2Api.MAX_VERSION);
                // From API 2 on, the TM2 relays the lock only after it has been authenticated;
                // below it, it has no command that tells the paired lock's address.
                if (tm2Api.getApiVersion() >= 2) {
                    mBleConnection.tm2ApiImpl.tm2Authenticate();
                } else {
                    fail("The TM2 can't tell which lock it is paired with");
                }
            }

            @Override
            public void onTm2AuthenticateResponse(boolean commandAvailable, boolean success) {
                if (!success) {
                    fail("The TM2 refused the authentication");
                } else if (pairingTm2Address != null) {
                    mBleConnection.tm2ApiImpl.setTm2AceAddress(lockAddress, lockAddress.startsWith("18"));
                } else {
                    // Admin-mode through the TM2: ask which lock it is paired with.
                    mBleConnection.tm2ApiImpl.getTm2AceAddress();
                }
            }

            @Override
            public void onDataEndWrite() {
                if (pairingCommitted) {
                    finish(RESULT_PAIRING_OK, "The lock is paired with the TM2");
                }
            }

            @Override
            public void onAceAddressSet(boolean success) {
                if (success) {
                    mBleConnection.tm2ApiImpl.setTm2AceFixedKey(pairingFixedKey);
                } else {
                    fail("The TM2 refused the lock's address");
                }
            }

            @Override
            public void onAceFixedKeySet(boolean success) {
                if (success) {
                    // Done once the commit has been written (onDataEndWrite).
                    pairingCommitted = true;
                    mBleConnection.tm2ApiImpl.commitTm2Settings();
                } else {
                    fail("The TM2 refused the lock's FixedKey");
                }
            }

            @Override
            public void onAceAddressReceived(boolean commandAvailable, String address, boolean publicAddress) {
                if (!AceApi.isValidAceAddress(address)) {
                    finish(RESULT_ENTER_ADMIN_MODE_FAILED, "The TM2 has no lock paired");
                    return;
                }
                lockAddress = address;
                // The challenge goes out over the TM2 link, which relays it to the lock.
                mBleConnection.aceApiImpl.requestChallenge(AceApi.FLAG_MASTER_KEY);
            }
        };

        mBleConnection.aceApiImpl.bluetoothServiceAceCallback = new AceApiImpl.BluetoothServiceAceCallback() {
            @Override
            public void onNoResponse(byte[] command) {
                if (adminModeRequested) {
                    finish(RESULT_ENTER_ADMIN_MODE_UNCERTAIN, "No answer to the admin-mode request");
                } else {
                    fail("No answer from the lock");
                }
            }

            @Override
            public void onRequestFixedKey(boolean result, byte[] fixedKey) {
                if (result && fixedKey != null) {
                    pairingFixedKey = fixedKey;
                    // The key is held in pairingFixedKey; the disconnect event then moves on to
                    // the TM2.
                    mBleConnection.disconnect();
                } else {
                    fail("The lock gave no FixedKey: it must be in admin-mode");
                }
            }

            @Override
            public void onChallengeReceived(byte[] challenge) {
                // The master key is made from the lock's address, as in AceInfoActivity.
                mBleConnection.aceApiImpl.sendChallengeResponse("18:E2:88" + lockAddress.substring(8), challenge);
            }

            @Override
            public void onChallengeResult(boolean result, byte resultCode) {
                if (result) {
                    // Set before the request goes out, so that a lost answer or link from here on
                    // reports UNCERTAIN.
                    adminModeRequested = true;
                    mBleConnection.aceApiImpl.setAceAdminMode();
                } else {
                    finish(RESULT_ENTER_ADMIN_MODE_FAILED, "The lock refused the master key (" + resultCode + ")");
                }
            }

            @Override
            public void onEnterAdminMode(boolean result) {
                if (result) {
                    finish(RESULT_ENTER_ADMIN_MODE_OK, "The lock is in admin-mode");
                } else {
                    finish(RESULT_ENTER_ADMIN_MODE_FAILED, "The lock refused admin-mode");
                }
            }
        };
    }
}
