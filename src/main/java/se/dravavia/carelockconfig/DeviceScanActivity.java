/*
 * Scans Bluetooth LE adverts, turns the recognised ones into MyBluetoothDevice entries in a
 * RecyclerView list, and opens the matching info screen when an entry is tapped or when NFC
 * delivers a lock address. Scan results hop to the main thread, where addScanResult updates
 * mDevices, while a one-second runnable drops silent devices and restarts scanning when it is
 * wanted. Screens opened with REQUEST_DEVICE_SCREEN report back through onActivityResult, either a
 * fixed key to persist or a TM2 waiting to be paired; pairing then runs through a bound
 * Tm2AcePairingService and ends on its broadcast. Static fields hold the settings, fixed keys and
 * default lock settings loaded in onCreate, and so are shared with every other screen in the
 * process.
 */
package se.dravavia.carelockconfig;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The launcher: scans for locks, TM2 boxes and W9 transmitters, lists them, and opens the screen
 * of the one tapped. It also holds the app-wide settings, default lock settings, fixed keys and
 * log helpers that the other screens use.
 */
public class DeviceScanActivity extends AppCompatActivity {
    private static final String TAG = "MyApp_DeviceScan";

    public enum AccessModes {
        NO_ACCESS, NO_UNLOCK, NO_RESTRICTIONS
    }

    public enum AppTypes {
        LIGHT, FULL, MED, SPLIT, KEYSAFE
    }

    // The app type follows the build flavor, e.g. "Light" gives LIGHT.
    public static AppTypes appType = AppTypes.valueOf(BuildConfig.FLAVOR.toUpperCase(Locale.ROOT));
    public static boolean debugMode = BuildConfig.DEBUG;
    public static boolean debugUiMode = false;
    public static boolean overrideAppType = false;
    public static boolean overrideAccessMode = false;
    /**
     * Cleared when permissions or Bluetooth are missing so the list updater does not ask again
     * each second; set again by onResume, a granted permission request or Bluetooth being turned
     * on.
     */
    public static boolean mWantToScan = true;
    /**
     * When true, onPause leaves the scan running, though the list updater is still removed, so no
     * devices are dropped until onResume.
     */
    public static boolean dontStopScanningOnPause = false;

    public static String[] accessRequestEmailAddresses = new String[0];
    /**
     * Fixed keys by lock address, kept in the SharedPreferences "FixedKeys" as Base64.
     */
    public static final Map<String, byte[]> sAceFixedKeys = new HashMap<>();

    // Default settings per lock model, from the app's copy of the remote settings
    public static Map<String, LockSettingsEntry> defaultSettingsAce = new HashMap<>();
    public static Map<String, LockSettingsEntry> defaultSettingsAceGate = new HashMap<>();
    public static Map<String, LockSettingsEntry> defaultSettingsMed = new HashMap<>();
    public static Map<String, LockSettingsEntry> defaultSettingsMed2 = new HashMap<>();
    public static Map<String, LockSettingsEntry> defaultSettingsSplit = new HashMap<>();
    public static Map<String, LockSettingsEntry> defaultSettingsKeysafe = new HashMap<>();
    public static Map<String, LockSettingsEntry> defaultSettingsGateMini = new HashMap<>();
    public static Map<String, LockSettingsEntry> defaultSettingsUz1 = new HashMap<>();
    public static Map<String, LockSettingsEntry> defaultSettingsUz2 = new HashMap<>();

    /**
     * The company identifier whose manufacturer data carries the kind nibble read in
     * addScanResult; the two legacy identifiers below only mark a device as a lone lock with mode
     * 0.
     */
    private static final int MANUFACTURER_ID = 1105;
    private static final int LEGACY_MANUFACTURER_ID_1 = 4617;
    private static final int LEGACY_MANUFACTURER_ID_2 = 9481;
    /**
     * A marker type put on devices found through the W9 service UUID; openDevice and
     * onBindViewHolder test for it before any other case.
     */
    private static final int W9_TYPE = 16;
    /**
     * A device for which longTimeNoSee(5000) is true is taken off on the next list tick, so with
     * ticks every 1000 ms it goes at most about a second after the check first holds.
     */
    private static final long DEVICE_GONE_AFTER_MS = 5000L;
    private static final long LIST_UPDATE_INTERVAL_MS = 1000L;
    /**
     * The three request codes must stay distinct, because onActivityResult and
     * onRequestPermissionsResult tell the replies apart only by them.
     */
    private static final int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    private static final int REQUEST_DEVICE_SCREEN = 3;

    /**
     * Static and set only in onCreate, so storeRssiData silently does nothing if called before the
     * first activity is created.
     */
    private static File rssiDataFile;

    /**
     * Bound to the main looper, so mListUpdater runs on the same thread as the scan results posted
     * with runOnUiThread and never touches mDevices concurrently.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Read directly by the adapter's getItemCount and onBindViewHolder, so every change must
     * happen on the main thread and be followed by a matching notify call.
     */
    private final List<MyBluetoothDevice> mDevices = new ArrayList<>();
    private LeDeviceListAdapter mLeDeviceListAdapter;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothScanner;
    private boolean mScanning = false;
    private TextView mMessageView;
    // A lock address received by NFC that is opened as soon as it is listed
    private String mNfcBleAddress;
    // The TM2 that a lock tapped in the list is paired with (Tm2InfoActivity hands pairing back
    // with ACE_PAIRING), and the lock on its way to the pairing service
    private String mPairingTm2Address;
    private String mPairingLockAddress;
    /**
     * Tracks whether bindService succeeded so endPairing only unbinds a connection that exists.
     */
    private boolean mPairingServiceBound = false;

    private final ServiceConnection mPairingServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is bound in-process, so the binder is cast to its LocalBinder to reach
            // the service object directly.
            Tm2AcePairingService pairingService = ((Tm2AcePairingService.LocalBinder) service).getService();
            pairingService.setIntentStrings(DeviceScanActivity.this);
            // Pairing starts only after the service initialises; otherwise the pairing state is
            // cleared and the error shown, as with a failed bind.
            if (pairingService.initialize()) {
                pairingService.pairLock(mPairingTm2Address, mPairingLockAddress);
            } else {
                endPairing(getString(R.string.ERROR_BLUETOOTH_NOT_SUPPORTED));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * These wrappers pass straight to android.util.Log, giving the other screens one place for all
     * log output.
     */
    public static void logVerbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static String currentDateTimeString() {
        // Builds a new formatter on each call, which keeps the method usable from any thread;
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Appends a line to the RSSI log file in the app's files folder.
     */
    public static synchronized void storeRssiData(String line) {
        // rssiDataFile is null until onCreate has run, and then the line is dropped rather than
        // written.
        if (rssiDataFile == null) {
            return;
        }
        // Opened in append mode, so each call adds one line to the existing file; synchronized
        // keeps lines from different threads from interleaving.
        try (FileWriter writer = new FileWriter(rssiDataFile, true)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            logError(TAG, "Couldn't store RSSI data: " + e);
        }
    }

    public static void storeRssiData(int rssiMin, int rssiMax) {
        // For example rssiMin -80 and rssiMax -60 give the line "<timestamp>;-80;-60".
        storeRssiData(currentDateTimeString() + ";" + rssiMin + ";" + rssiMax);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the NFC address, the two pairing results and Bluetooth state changes; the
            // receiver is registered as not exported, so it gets only broadcasts sent within the
            // app.
            if (NfcEmulatorService.NFC_BLE_ADDRESS_RECEIVED.equals(intent.getAction())) {
                openNfcLock(intent.getStringExtra(NfcEmulatorService.BLE_ADDRESS));
            } else if (Tm2AcePairingService.RESULT_PAIRING_OK.equals(intent.getAction())
                    || Tm2AcePairingService.RESULT_PAIRING_FAILED.equals(intent.getAction())) {
                // Both the success and failure results end pairing the same way, showing the
                // REASON extra; a null reason just hides the message view.
                endPairing(intent.getStringExtra("REASON"));
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                showMessage(getString(R.string.INFO_BLUETOOTH_NOW_ENABLED));
                startScanning();
            }
        }
    };

    private final Runnable mListUpdater = new Runnable() {
        @Override
        public void run() {
            // Devices not heard from for a while are taken off the list.
            if (mDevices.removeIf(device -> device.longTimeNoSee(DEVICE_GONE_AFTER_MS))) {
                mLeDeviceListAdapter.notifyDataSetChanged();
            }
            // Retries a scan that stopped or failed, but not while mWantToScan is false, so a
            // denied permission or a disabled adapter is not asked about every second.
            if (mWantToScan && !mScanning) {
                startScanning();
            }
            // While a TM2 waits for a lock to be tapped, the notification text is refreshed each
            // tick because it depends on whether any lone lock is listed.
            if (mPairingTm2Address != null && mPairingLockAddress == null) {
                showPairingNotification();
            }
            // Reposts itself, giving a one-second loop that lasts until onPause removes it.
            mHandler.postDelayed(this, LIST_UPDATE_INTERVAL_MS);
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The callback may arrive off the main thread, so the result is handed to it before
            // mDevices or the adapter are touched.
            runOnUiThread(() -> addScanResult(result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            logError(TAG, "Scanning failed with error code " + errorCode);
            // Clearing the flag lets the next list tick try startScanning again.
            mScanning = false;
            runOnUiThread(() -> showMessage(getString(R.string.ERROR_BLE_CANT_START_SCANNING)));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mMessageView = findViewById(R.id.message_notification_view);

        // The file, fixed keys and default settings are loaded before the list is built and
        // scanning can start, so the first advert already finds its fixed key in sAceFixedKeys.
        rssiDataFile = new File(getFilesDir(), "rssi_data.txt");
        loadFixedKeys();
        loadDefaultSettings();

        RecyclerView recyclerView = findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mLeDeviceListAdapter = new LeDeviceListAdapter();
        recyclerView.setAdapter(mLeDeviceListAdapter);

        // What an NFC tap does (NfcEmulatorService): 0 puts the lock in admin mode, 1 opens it here.
        SharedPreferences appSettings = getSharedPreferences("App settings", MODE_PRIVATE);
        Spinner nfcActionSpinner = findViewById(R.id.nfc_action_spinner);
        // Passing false applies the stored choice without animation; the default is 0 when nothing
        // has been stored.
        nfcActionSpinner.setSelection(appSettings.getInt("NFC action", 0), false);
        nfcActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                appSettings.edit().putInt("NFC action", position).apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        ContextCompat.registerReceiver(this, mReceiver, makeIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The activity may be started directly by an NFC intent, so its address is looked at here
        // as well as in onNewIntent and the broadcast receiver.
        handleNfcIntent(getIntent());

        // Returning here leaves mBluetoothAdapter null, which makes every later startScanning
        // return at once and keeps the error message in view.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            showMessage(getString(R.string.ERROR_BLE_NOT_SUPPORTED));
            return;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = (bluetoothManager == null) ? null : bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            showMessage(getString(R.string.ERROR_BLUETOOTH_NOT_SUPPORTED));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A launch that reuses this activity delivers the NFC intent here instead of through
        // onCreate.
        handleNfcIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the list is taken as a new wish to scan, so a permission or Bluetooth
        // request refused earlier is asked again.
        mWantToScan = true;
        startScanning();
        // The first tick comes one interval after resuming rather than at once.
        mHandler.postDelayed(mListUpdater, LIST_UPDATE_INTERVAL_MS);
    }

    @Override
    protected void onPause() {
        // The updater is removed before the scan stops so it cannot restart scanning while paused.
        mHandler.removeCallbacks(mListUpdater);
        if (!dontStopScanningOnPause) {
            stopScanning();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopScanning();
        // Paired with the registerReceiver call in onCreate, which runs before the early return,
        // so the receiver is always registered here.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    private static IntentFilter makeIntentFilter() {
        IntentFilter filter = new IntentFilter(NfcEmulatorService.NFC_BLE_ADDRESS_RECEIVED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(Tm2AcePairingService.RESULT_PAIRING_OK);
        filter.addAction(Tm2AcePairingService.RESULT_PAIRING_FAILED);
        return filter;
    }

    private void showMessage(String message) {
        mMessageView.setText(message);
        // A null message clears the text and hides the view; any other message shows it.
        mMessageView.setVisibility(message == null ? View.GONE : View.VISIBLE);
    }

    private String[] requiredPermissions() {
        // From Android 12 the scan and connect permissions are needed; older versions need fine
        // location for BLE scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Starts a scan once Bluetooth LE is there, the permissions are granted and the adapter is on;
     * otherwise asks for what is missing and shows why nothing is listed.
     */
    private void startScanning() {
        // mScanning keeps a second startScan from being issued with the same callback, and a null
        // adapter means Bluetooth LE is missing, so nothing is asked for.
        if (mScanning || mBluetoothAdapter == null) {
            return;
        }
        for (String permission : requiredPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                // Clearing mWantToScan stops the list updater from repeating the request while the
                // dialog is open; onRequestPermissionsResult sets it again when granted.
                mWantToScan = false;
                requestPermissions(requiredPermissions(), REQUEST_PERMISSIONS);
                return;
            }
        }
        if (!mBluetoothAdapter.isEnabled()) {
            mWantToScan = false;
            showMessage(getString(R.string.ERROR_BLUETOOTH_NOT_ENABLED));
            // The reply comes to onActivityResult with REQUEST_ENABLE_BT, and the STATE_ON
            // broadcast can also restart the scan.
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            return;
        }
        mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner can give null while the adapter is turning off, so this is shown
        // as a start failure and the next tick retries.
        if (mBluetoothScanner == null) {
            showMessage(getString(R.string.ERROR_BLE_CANT_START_SCANNING));
            return;
        }
        mBluetoothScanner.startScan(mScanCallback);
        mScanning = true;
        mWantToScan = true;
        // A running scan hides any earlier error text.
        showMessage(null);
    }

    private void stopScanning() {
        // mScanning is true only after startScanning saw a non-null adapter, so the adapter can be
        // dereferenced here; stopScan is skipped when the adapter is off.
        if (mScanning && mBluetoothScanner != null && mBluetoothAdapter.isEnabled()) {
            mBluetoothScanner.stopScan(mScanCallback);
        }
        // Cleared in every case, so the next startScanning starts afresh.
        mScanning = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // Any single denial shows the error and leaves mWantToScan false, so scanning waits until
        // the activity resumes.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                showMessage(getString(R.string.ERROR_BLE_PERMISSION_NOT_GRANTED));
                return;
            }
        }
        mWantToScan = true;
        startScanning();
    }

    /**
     * Reads one advert into the list: a lone lock, a TM2 with or without a lock, or a W9.
     */
    private void addScanResult(ScanResult result) {
        // Results without a scan record or device carry nothing to list and are ignored.
        ScanRecord record = result.getScanRecord();
        if (record == null || result.getDevice() == null) {
            return;
        }
        String address = result.getDevice().getAddress();
        String name = record.getDeviceName();
        String aceAddress = null;
        int aceMode = -1;
        int aceType = -1;
        boolean onlyAce = false;
        int advertisingFlags = -1;

        // Manufacturer data under MANUFACTURER_ID is tried first, then the legacy identifiers,
        // then the W9 service UUID; an advert matching none is not listed.
        byte[] data = record.getManufacturerSpecificData(MANUFACTURER_ID);
        if (data != null && data.length > 1) {
            // The top nibble of byte 0 gives the kind: for example 0x12 gives kind 1, a TM2, and
            // its low nibble gives 2 locks.
            int kind = (data[0] & 0xFF) >> 4;
            if (kind == 0) {
                // A lone lock: byte 1 holds the mode in its two top bits and the type below them.
                onlyAce = true;
                advertisingFlags = data[1] & 0xFF;
                // For example flags 0xC5 give mode 3 from the top two bits and type bits 0x05 from
                // the low six.
                aceMode = advertisingFlags >> 6;
                aceType = AceApi.aceAdvertisingTypeOrFake((byte) (advertisingFlags & 0x3f));
            } else if (kind == 1) {
                // A TM2: with n locks, bytes n+3..n+5 are the last three bytes of the paired
                // lock's address, and bytes 1 and 2 the lock's mode and type and whether it is
                // connected.
                int noOfLocks = data[0] & 0x0F;
                // With noOfLocks 2 the data must be at least 8 bytes long and the address comes
                // from bytes 5, 6 and 7; otherwise the TM2 is listed with no lock address and mode
                // and type stay -1.
                if (noOfLocks > 0 && data.length >= noOfLocks + 6) {
                    // The first three address bytes are fixed in the format string and only the
                    // last three come from the advert, printed as upper-case hex to match the
                    // other addresses.
                    aceAddress = String.format("18:E2:88:%02X:%02X:%02X", data[noOfLocks + 3] & 0xFF,
                            data[noOfLocks + 4] & 0xFF, data[noOfLocks + 5] & 0xFF);
                    advertisingFlags = data[1] & 0xFF;
                    aceType = AceApi.aceAdvertisingTypeOrFake((byte) (advertisingFlags & 0x3f));
                    // The mode is kept only when byte 2 is non-zero; a zero there leaves it at -1
                    // while the type is still taken from byte 1.
                    aceMode = (data[2] != 0) ? advertisingFlags >> 6 : -1;
                }
            } else {
                // Kinds other than 0 and 1 under this identifier are dropped rather than falling
                // through to the legacy or W9 checks.
                return;
            }
        } else if (record.getManufacturerSpecificData(LEGACY_MANUFACTURER_ID_1) != null
                || record.getManufacturerSpecificData(LEGACY_MANUFACTURER_ID_2) != null) {
            onlyAce = true;
            aceMode = 0;
        } else if (record.getServiceUuids() != null
                && record.getServiceUuids().contains(ParcelUuid.fromString(SampleGattAttributes.W9_SERVICE))) {
            aceType = W9_TYPE;
        } else {
            return;
        }

        MyBluetoothDevice.notifyUpdated();
        // Devices are keyed by their advertising address, so a repeated advert updates the
        // existing entry in place instead of adding a second one.
        MyBluetoothDevice device = findDevice(address);
        if (device == null) {
            device = new MyBluetoothDevice(result.getDevice(), aceAddress, result.getRssi(), name,
                    aceMode, aceType, onlyAce, advertisingFlags);
            mDevices.add(device);
            // The new device is appended, so its position is the last index of the list.
            mLeDeviceListAdapter.notifyItemInserted(mDevices.size() - 1);
        } else {
            // An existing entry takes every field from the newest advert, so a lock that pairs or
            // leaves a TM2 changes its card on the next advert.
            device.setRssi(result.getRssi(), true);
            device.setAceAddress(aceAddress);
            device.setAceMode(aceMode);
            device.setAceType(aceType);
            device.setIsOnlyAce(onlyAce);
            device.setTm2Name(name);
            mLeDeviceListAdapter.notifyItemChanged(mDevices.indexOf(device));
        }
        // The fixed key is looked up again on each advert by whatever getAceAddress returns, so
        // keys stored or removed later reach the device; a null address gives no key.
        device.setFixedKey(device.getAceAddress() == null ? null : sAceFixedKeys.get(device.getAceAddress()));

        // The pending NFC address is cleared before opening so the lock is opened only once, not
        // again on its next advert.
        if (mNfcBleAddress != null && mNfcBleAddress.equalsIgnoreCase(device.getAceAddress())) {
            mNfcBleAddress = null;
            openDevice(device);
        }
    }

    private MyBluetoothDevice findDevice(String address) {
        for (MyBluetoothDevice device : mDevices) {
            // The match is exact and case-sensitive, unlike the NFC lookups, which ignore case.
            if (device.getDeviceAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }

    private void handleNfcIntent(Intent intent) {
        if (intent != null && NfcEmulatorService.NFC_BLE_ADDRESS_RECEIVED.equals(intent.getAction())) {
            openNfcLock(intent.getStringExtra(NfcEmulatorService.BLE_ADDRESS));
        }
    }

    /**
     * Opens the lock whose address came by NFC, directly or through its TM2, once it is listed.
     */
    private void openNfcLock(String bleAddress) {
        if (bleAddress == null) {
            return;
        }
        // Only the lock address is compared, so a lock reached through a TM2 is opened as that
        // TM2's entry.
        for (MyBluetoothDevice device : mDevices) {
            if (bleAddress.equalsIgnoreCase(device.getAceAddress())) {
                openDevice(device);
                return;
            }
        }
        // When no entry matches yet, the address waits in mNfcBleAddress until addScanResult lists
        // the lock; a newer NFC address replaces an older one.
        mNfcBleAddress = bleAddress;
    }

    /**
     * Opens the screen for the device with the extras that screen reads.
     */
    private void openDevice(MyBluetoothDevice device) {
        // While a TM2 waits to be paired, tapping a lone lock starts pairing instead of opening
        // its screen; tapping any other device still opens it.
        if (mPairingTm2Address != null && device.isOnlyAce()) {
            pairLock(device.getDeviceAddress());
            return;
        }
        Intent intent;
        // The W9 test comes first, since W9 entries are the only ones given W9_TYPE.
        if (device.getAceType() == W9_TYPE) {
            intent = new Intent(this, W9InfoActivity.class);
        } else if (device.isOnlyAce()) {
            intent = new Intent(this, AceInfoActivity.class);
            intent.putExtra("ACE_TYPE", device.getAceType());
            intent.putExtra("EXTRAS_AUTOFIX", false);
        } else {
            intent = new Intent(this, Tm2InfoActivity.class);
            intent.putExtra("TM2_ACCESS_MODE", device.getTm2AccessMode());
        }
        intent.putExtra("DEVICE_ADDRESS", device.getDeviceAddress());
        intent.putExtra("ACE_ADDRESS", device.getAceAddress());
        intent.putExtra("HAS_MASTER_KEY", device.hasMasterKey());
        intent.putExtra("FIXED_KEY", device.getFixedKey());
        intent.putExtra("ACE_IN_ADMIN_MODE", device.aceIsInAdminMode());
        intent.putExtra("ACE_ACCESS_MODE", device.getAceAccessMode());
        // Scanning stops while the other screen is open; onResume starts it again on return.
        stopScanning();
        startActivityForResult(intent, REQUEST_DEVICE_SCREEN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            mWantToScan = true;
            startScanning();
        } else if (requestCode == REQUEST_DEVICE_SCREEN && data != null && data.getBooleanExtra("ACE_PAIRING", false)) {
            // The TM2's screen leaves the pairing to the list: the next lock tapped is paired.
            mPairingTm2Address = data.getStringExtra("TM2_ADDRESS");
            showPairingNotification();
        } else if (requestCode == REQUEST_DEVICE_SCREEN && data != null && data.hasExtra("FIXED_KEY")) {
            // A screen returns the lock's fixed key when it got one, and an empty key when the
            // lock refused the one it was given.
            String aceAddress = data.getStringExtra("ACE_ADDRESS");
            byte[] fixedKey = data.getByteArrayExtra("FIXED_KEY");
            if (aceAddress != null && fixedKey != null) {
                // An empty key becomes null, which removes the stored key; a reply missing the
                // address or key array changes nothing.
                storeFixedKey(aceAddress, fixedKey.length > 0 ? fixedKey : null);
            }
        }
    }

    private void showPairingNotification() {
        boolean locksListed = false;
        for (MyBluetoothDevice device : mDevices) {
            // The result is true once any listed device is a lone lock.
            locksListed |= device.isOnlyAce();
        }
        TextView notification = findViewById(R.id.special_mode_notification_text);
        notification.setText(locksListed ? R.string.pairing_notification_locks_available_text
                : R.string.pairing_notification_no_locks_in_list_text);
        notification.setVisibility(View.VISIBLE);
    }

    /**
     * Pairs the lock (which must be in admin-mode) with the TM2 through Tm2AcePairingService.
     */
    private void pairLock(String lockAddress) {
        // Setting the lock address also stops the list updater from rewriting the notification
        // text, since it does that only while no lock is chosen.
        mPairingLockAddress = lockAddress;
        ((TextView) findViewById(R.id.special_mode_notification_text)).setText(R.string.tm2_pairing);
        // BIND_AUTO_CREATE starts the service if needed; the pairing itself begins in
        // onServiceConnected.
        mPairingServiceBound = bindService(new Intent(this, Tm2AcePairingService.class),
                mPairingServiceConnection, BIND_AUTO_CREATE);
        if (!mPairingServiceBound) {
            endPairing(getString(R.string.ERROR_BLUETOOTH_NOT_SUPPORTED));
        }
    }

    private void endPairing(String message) {
        // Clearing both addresses ends pairing mode, so taps open screens again and the updater
        // stops showing the notification.
        mPairingTm2Address = null;
        mPairingLockAddress = null;
        if (mPairingServiceBound) {
            unbindService(mPairingServiceConnection);
            mPairingServiceBound = false;
        }
        findViewById(R.id.special_mode_notification_text).setVisibility(View.GONE);
        // A null message, as from a result with no reason, just hides the message view.
        showMessage(message);
    }

    private void loadFixedKeys() {
        SharedPreferences pref = getSharedPreferences("FixedKeys", MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
            // Every value is assumed to be a Base64 string, as storeFixedKey writes them, with
            // NO_WRAP matching the encoding used there.
            sAceFixedKeys.put(entry.getKey(), Base64.decode((String) entry.getValue(), Base64.NO_WRAP));
        }
    }

    private void storeFixedKey(String aceAddress, byte[] fixedKey) {
        SharedPreferences.Editor editor = getSharedPreferences("FixedKeys", MODE_PRIVATE).edit();
        // The map in memory and the stored preferences are changed together so they stay the same;
        // apply writes to disk in the background.
        if (fixedKey == null) {
            sAceFixedKeys.remove(aceAddress);
            editor.remove(aceAddress);
        } else {
            sAceFixedKeys.put(aceAddress, fixedKey);
            editor.putString(aceAddress, Base64.encodeToString(fixedKey, Base64.NO_WRAP));
        }
        editor.apply();
    }

    /**
     * Reads the default lock settings of each model from the app's copy of the remote settings,
     * where each model's value is a JSON object of setting name and value.
     */
    private void loadDefaultSettings() {
        // Each key name in the resource maps to one of the static maps, which are filled in place
        // so references held elsewhere see the new entries.
        Map<String, Map<String, LockSettingsEntry>> maps = new HashMap<>();
        maps.put("defaultSettingsAce", defaultSettingsAce);
        maps.put("defaultSettingsAceGate", defaultSettingsAceGate);
        maps.put("defaultSettingsMed", defaultSettingsMed);
        maps.put("defaultSettingsMed2", defaultSettingsMed2);
        maps.put("defaultSettingsSplit", defaultSettingsSplit);
        maps.put("defaultSettingsKeysafe", defaultSettingsKeysafe);
        maps.put("defaultSettingsGateMini", defaultSettingsGateMini);
        maps.put("defaultSettingsUz1", defaultSettingsUz1);
        maps.put("defaultSettingsUz2", defaultSettingsUz2);

        try (XmlResourceParser parser = getResources().getXml(R.xml.remote_config_defaults)) {
            String tag = null, key = null;
            // The parser is a simple state machine: the last start tag decides whether text is a
            // key or a value, and a value is applied to the key seen last.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    // A key is remembered until the next key text, so every value text after it is
                    // applied to that key.
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    String value = parser.getText().trim();
                    if ("accessRequestEmailAddresses".equals(key)) {
                        // A blank value gives zero addresses; split alone would give one empty
                        // string, while a value such as "one,two" gives two entries.
                        accessRequestEmailAddresses = value.isEmpty() ? new String[0] : value.split(",");
                    } else if (maps.containsKey(key)) {
                        Map<String, LockSettingsEntry> settings = maps.get(key);
                        // Clearing first means the map holds only the entries of this resource,
                        // not leftovers from an earlier load.
                        settings.clear();
                        JSONObject json = new JSONObject(value);
                        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                            String name = it.next();
                            // Each JSON member becomes one entry keyed by its name, keeping the
                            // JSON value as it was parsed.
                            settings.put(name, new LockSettingsEntry(json.get(name), null));
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // Resetting the tag at each end tag stops whitespace between elements from
                    // being taken as a key or value.
                    tag = null;
                }
            }
        } catch (Exception e) {
            // Any parse or JSON error ends the whole read; maps already filled keep their entries
            // and later ones stay as they were.
            logError(TAG, "Couldn't read the default settings: " + e);
        }
    }

    /**
     * The list of devices found, one card each.
     */
    public class LeDeviceListAdapter extends RecyclerView.Adapter<LeDeviceListAdapter.DeviceViewHolder> {

        /**
         * Holds the card's views, found once when the card is inflated.
         */
        public class DeviceViewHolder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView typeName;
            final TextView name;
            final TextView status;
            final TextView rssi;

            DeviceViewHolder(View view) {
                super(view);
                image = view.findViewById(R.id.ace_imageview);
                typeName = view.findViewById(R.id.ace_type_name);
                name = view.findViewById(R.id.text_tm2_name);
                status = view.findViewById(R.id.ace_status);
                rssi = view.findViewById(R.id.ace_rssi_text_value);
            }
        }

        @NonNull
        @Override
        public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated without attaching, as RecyclerView attaches the card itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview, parent, false);
            return new DeviceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
            MyBluetoothDevice device = mDevices.get(position);
            // The device keeps a reference to the holder its card is shown in now, which changes
            // as cards are recycled.
            device.setHolder(holder);
            String status;
            // The card type follows the same order as openDevice: W9 first, then lone lock, then
            // lone TM2, then a TM2 with its lock.
            if (device.getAceType() == W9_TYPE) {
                holder.image.setImageResource(R.drawable.ic_w9_vector_silhouette);
                holder.typeName.setText(R.string.W9_TYPE_NAME);
                holder.name.setText(device.getTm2Name());
                status = device.getDeviceAddress();
            } else if (device.isOnlyAce()) {
                holder.image.setImageResource(R.drawable.ic_ace_standalone_vector_silhouette);
                holder.typeName.setText(R.string.STAND_ALONE_CARELOCK);
                holder.name.setText(device.getAceTypeName());
                status = device.getDeviceAddress() + (device.aceIsInAdminMode() ? " (Admin mode)" : "");
            } else if (device.isOnlyTm2()) {
                holder.image.setImageResource(R.drawable.ic_tm2_standalone_vector_silhouette);
                holder.typeName.setText(R.string.STAND_ALONE_TM2);
                holder.name.setText(device.getTm2Name());
                status = device.getDeviceAddress() + ", " + getString(R.string.NOT_PAIRED);
            } else {
                holder.image.setImageResource(R.drawable.ic_tm2_with_ace_vector_silhouette);
                holder.typeName.setText(R.string.TM2_WITH_CARELOCK);
                holder.name.setText(device.getTm2Name() + " + " + device.getAceTypeName());
                status = device.getDeviceAddress() + ", " + getString(device.aceIsConnected()
                        ? R.string.PAIRED_AND_CONNECTED : R.string.PAIRED_BUT_NOT_CONNECTED);
            }
            holder.status.setText(status);
            holder.rssi.setText(device.getRssi() + " dBm");
            // The listener is set again on every bind because recycled cards move to other
            // devices.
            holder.itemView.setOnClickListener(v -> openDevice(device));
        }

        @Override
        public int getItemCount() {
            // Reads mDevices directly, so the count is right only when every change is followed by
            // a notify call.
            return mDevices.size();
        }
    }
}
