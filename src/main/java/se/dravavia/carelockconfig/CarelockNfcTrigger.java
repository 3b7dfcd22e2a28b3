/*
 * Puts a Carelock lock into admin-mode when started with the lock's BLE address in the
 * "BLE_ADDRESS" extra. The broadcast receiver is registered in onCreate, and onResume checks the
 * intent and settings before binding the pairing service. Only once the service is connected does
 * a BLE scan start. The scan looks for the lock itself, or for a TM2 whose manufacturer data
 * carries the last three bytes of the lock's MAC. On a match, lockFound asks the service to enter
 * admin-mode through the TM2 or directly, and the outcome comes back as a broadcast. The loading
 * spinner shows each step and failure, and the failure messages close through quit.
 */
package se.dravavia.carelockconfig;

import static se.dravavia.carelockconfig.DeviceScanActivity.logDebug;
import static se.dravavia.carelockconfig.DeviceScanActivity.logError;
import static se.dravavia.carelockconfig.DeviceScanActivity.logVerbose;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Objects;

public class CarelockNfcTrigger extends AppCompatActivity {

    private static final String TAG = "MyApp_CarelockNfcTrigger";
    private CldApi cldApi;
    /**
     * The spinner is built here with this activity, so the same spinner shows searching,
     * admin-mode progress and every failure message.
     */
    private LoadingSpinner loadingSpinner = new LoadingSpinner(this);
    private BluetoothLeScanner mBluetoothScanner = null;
    private ScanCallback mScanCallback;
    private String lockMacAddress = null;
    /**
     * Chosen in onResume from the launch flags and read only by quit, which decides whether the
     * whole task goes away.
     */
    private boolean removeTaskOnFinish = true;
    private boolean tesAppIsInstalled = false;
    private MySnackbar mySnackbar;
    /**
     * Read from the "NFC action" setting in onResume; only value 0, admin-mode, is carried out by
     * this activity.
     */
    private int nfcAction = -1;
    private boolean addUnregisteredLockToCld = false;
    private Tm2AcePairingService tm2AcePairingService;

    private final ServiceConnection pairingServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's LocalBinder, which is how the activity gets a
            // direct reference to the service object.
            tm2AcePairingService = ((Tm2AcePairingService.LocalBinder) service).getService();
            // The intent strings are set before initialize, so the service is configured by the
            // time any result is broadcast.
            tm2AcePairingService.setIntentStrings(CarelockNfcTrigger.this);
            if (!tm2AcePairingService.initialize()) {
                logError(TAG, "Unable to initialize pairing service");
                if (DeviceScanActivity.debugMode) {
                    loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Unable to initialize BLE", 0, ()->quit(), 0);
                } else {
                    quit();
                }
                return;
            }

            // Start scanning for the lock once the service is ready.
            logDebug(TAG, "Pairing service connected.");
            // Scanning waits until here because lockFound calls the service, and the service is
            // only usable after a successful initialize. The 5000 passed in has no effect.
            if (!startBleScanning(lockMacAddress, 5000)) {
                loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE,"Couldn't find Carelock.", 0, ()->quit(), 0);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            logDebug(TAG, "Disconnected from pairing service!");
            // Outside debug mode a lost connection is only logged, and the screen stays as it was.
            if (DeviceScanActivity.debugMode) {
                loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Disconnected from pairing service!", 0, null, 0);
            }
        }
    };

    /**
     * Receives the three admin-mode results from the pairing service. Success and the uncertain
     * result both close the spinner and quit, while failure shows a message first.
     */
    private final BroadcastReceiver pairingServiceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts that arrive before the service is bound, or that carry no action, are
            // ignored.
            if (tm2AcePairingService == null || action == null) { return; }
            // The reason extra is read but no branch below uses it.
            final String reason = intent.getStringExtra("REASON");
            if (Objects.equals(action, Tm2AcePairingService.RESULT_ENTER_ADMIN_MODE_OK)) {
                loadingSpinner.dismiss("From CarelockNfcTrigger; Admin-mode entered");
                quit();
            }
            else if (Objects.equals(action, Tm2AcePairingService.RESULT_ENTER_ADMIN_MODE_FAILED)) {
                loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Failed to enter admin-mode!", 0, ()->quit(), 0);
            }
            else if (Objects.equals(action, Tm2AcePairingService.RESULT_ENTER_ADMIN_MODE_UNCERTAIN)) {
                loadingSpinner.dismiss("From CarelockNfcTrigger; Admin-mode MAYBE entered");
                quit();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mySnackbar = new MySnackbar(this);
        logDebug(TAG, "OnCreate()");
        // The receiver is registered once per activity instance here and unregistered in
        // onDestroy, so results can arrive while the activity is paused.
        registerReceiver(pairingServiceBroadcastReceiver, makePairingServiceResultIntentFilter());
    }

    @Override
    protected void onResume() {
        super.onResume();
        logDebug(TAG, "OnResume()");
        // onResume runs again for every new intent or return to the screen, so the address is
        // cleared first. Otherwise a value from an earlier intent could survive when the new
        // intent has none.
        lockMacAddress = null; // to ensure that we have correct default value later

        Intent intent = getIntent();

        if (intent == null) {
            logError(TAG, "intent is null!");
            quit();
            return;
        }

        // With FLAG_ACTIVITY_MULTIPLE_TASK set, the activity runs in its own task, and quit
        // removes that task rather than just finishing.
        removeTaskOnFinish = (intent.getFlags() & Intent.FLAG_ACTIVITY_MULTIPLE_TASK) != 0;

        SharedPreferences prefs = this.getSharedPreferences("App settings", Activity.MODE_PRIVATE);
        nfcAction = prefs.getInt("NFC action", 0);
        /* add unregistered locks to CLD? */
        SharedPreferences sharedPref = this.getSharedPreferences("App settings", Context.MODE_PRIVATE);
        addUnregisteredLockToCld = sharedPref.getBoolean("Add unregistered locks to CLD", true);

        // Without this extra there is nothing to scan for, so the null check below quits straight
        // away.
        lockMacAddress = intent.getStringExtra("BLE_ADDRESS");
        // When the caller reports that another screen of the app is in front, pairing is refused
        // and the user is told where to go. The message depends on nfcAction.
        boolean childActivityIsStarted = intent.getBooleanExtra("CHILD_ACTIVITY_IS_STARTED", false);
        logDebug(TAG, "Intent action = " + intent.getAction());

        if (lockMacAddress == null) {
            logError(TAG, "No BLE MAC received in the intent!");
            quit();
            return;
        }
        if (childActivityIsStarted) {
            // if the other activity is in front, it can't be finished.
            // so we ask the user to navigate to it.
            String message;
            if (nfcAction == 0) {
                message = "Please navigate back to the list of available devices before trying to put this lock into admin-mode.";
            } else {
                message = "Please navigate back to the list of available devices before trying to connect to this lock.";
            }
            loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, message, 0, this::quit, 0);
            return;
        }
        // Only nfcAction 0 (admin-mode) is handled here.
        if (nfcAction != 0) {
            if (DeviceScanActivity.debugMode) {
                loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Oops! We should never see this...", 0, this::quit, 0);
            } else {
                quit();
            }
            return;
        }

        // connect to the service which will pair
        if (!bindService(new Intent(this, Tm2AcePairingService.class), pairingServiceConnection, BIND_AUTO_CREATE)) {
            logError(TAG, "Failed to bind to pairing service!");
            // Show the loadingSpinner even in release mode, although we really should upload a log
            String message;
            if (DeviceScanActivity.debugMode) {
                message = "Failed to bind to pairing service!";
            } else {
                message = "Couldn't find Carelock.";
            }
            // The user sees a failure message in both modes; only its wording differs between
            // debug and release.
            loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, message, 0, this::quit, 0);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logDebug(TAG, "OnNewIntent()");
        // setIntent makes the new intent the one that the following onResume reads.
        setIntent(intent);

        if (intent != null) {
            logDebug(TAG, "Intent action = " + intent.getAction());

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        logDebug(TAG, "onPause()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        logDebug(TAG, "onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logDebug(TAG, "onDestroy()");
        // A search still running must not find the lock for a screen that is gone.
        if (mBluetoothScanner != null && mScanCallback != null) {
            mBluetoothScanner.stopScan(mScanCallback);
        }
		// unbindService throws IllegalArgumentException when onResume returned before binding, so
		// that case is caught here.
		try {
            unbindService(pairingServiceConnection);
        } catch (IllegalArgumentException e) {
            // thrown exception if not bound
        }
        // This pairs with the registration in onCreate; it must not run twice for the same
        // instance.
        unregisterReceiver(pairingServiceBroadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        logDebug(TAG, "onBackPressed()");

        // quit runs after the default back handling, so the task is also removed when it was
        // launched as a separate task.
        quit();
    }


    // Regardless of what state we're in, it's time to quit.
    private void quit() {

        if (removeTaskOnFinish) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * Only the three admin-mode results are filtered, and the receiver's branches handle exactly
     * these actions.
     */
    private static IntentFilter makePairingServiceResultIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Tm2AcePairingService.RESULT_ENTER_ADMIN_MODE_OK);
        intentFilter.addAction(Tm2AcePairingService.RESULT_ENTER_ADMIN_MODE_UNCERTAIN);
        intentFilter.addAction(Tm2AcePairingService.RESULT_ENTER_ADMIN_MODE_FAILED);
        return intentFilter;
    }

    /**
     * Called when the lock we're looking for has been found, either directly
     * or through a TM2 it is connected to, and asks the pairing service to
     * put it into admin-mode.
     *
     * @param mac The MAC of the lock we're looking for
     * @param connectedTm2Mac Mac of the TM2 that the lock is paired with, nullable
     */
    private void lockFound(String mac, String connectedTm2Mac) {

        logDebug(TAG, "Found the lock! It's " + (connectedTm2Mac != null ? "connected to a TM2 with MAC " + connectedTm2Mac : "not connected to a TM2."));
        loadingSpinner.show(getText(R.string.TRYING_TO_ENTER_ADMIN_MODE).toString(), 0, this::quit,0);
        // The admin-mode request goes to whichever device was found. That is the TM2's MAC,
        // flagged true, when the lock was found through a TM2, or otherwise the lock's own MAC,
        // flagged false.
        if (connectedTm2Mac != null) {
            tm2AcePairingService.enterAdminMode(connectedTm2Mac, 1, true);
        } else {
            tm2AcePairingService.enterAdminMode(mac, 1, false);
        }
    }

    /**
     * Returns false when there is no address, adapter or LE scanner. The scan runs until a match
     * is found or the user cancels the spinner; timeoutMs is not used.
     */
    private boolean startBleScanning(String mac, int timeoutMs) {
        if (mac == null) {
            return false;
        }

        // Returns false only for a missing address, adapter or LE scanner. The caller then shows
        // "Couldn't find Carelock."
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null)
        {
            return false;
        }

        // Bluetooth is switched on first, because getBluetoothLeScanner gives no scanner while the
        // adapter is off.
        adapter.enable();
        mBluetoothScanner = adapter.getBluetoothLeScanner();
        if (mBluetoothScanner == null)
        {
            return false;
        }
        // The callback must exist before startScan below, which hands it to the scanner, and
        // before the cancel action of the spinner, which stops the scan with it.
        initScanCallback(mac);

        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        scanSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);

        ScanSettings scanSettings = scanSettingsBuilder.build();

        // No filters are passed, so every advertisement in range reaches onScanResult, which does
        // all the matching itself. Low latency and aggressive match mode favour finding the lock
        // fast.
        mBluetoothScanner.startScan(null, scanSettings, mScanCallback);
        // Cancelling the spinner is the only way this scan ends without a match or a scan failure.
        // Cancelling stops the scan and then shows the failure message.
        loadingSpinner.show("Searching for Carelock", 0, () -> {
            mBluetoothScanner.stopScan(mScanCallback);
            logError(TAG, "Scanning canceled by user");
            loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Couldn't find Carelock.", 0, ()->quit(), 0);
        },0);
        return true;
    }

    private void initScanCallback(String lockMac) {

        logDebug(TAG,"Scanning for a Carelock UZ with MAC " + lockMac);
        // A one-element array lets the anonymous callback change a flag captured from this method.
        // Once it is true, results that still arrive after stopScan are ignored, so lockFound runs
        // only once.
        final boolean lockHasBeenFound[] = {false};
        mScanCallback = new ScanCallback() {
            public void onScanFailed(int errorCode) {
                logError(TAG, "Scanning failed with error code " + errorCode);
                // Show the loadingSpinner even in release mode, although we really should upload a log
                loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Couldn't find Carelock.", 0, ()->quit(), 0);
            }

            public void onScanResult(int callbackType, ScanResult result) {
                try {
                    if (result == null || lockHasBeenFound[0]) {
                        // No result, or the lock has already been found
                        return;
                    }
                    ScanRecord scanRecord = result.getScanRecord();
                    if (scanRecord == null || result.getDevice() == null) {
                        return;
                    }

                    // The scanner reports addresses in a fixed letter case, and the lock MAC may
                    // not match it, so equalsIgnoreCase is used.
                    final String remoteDeviceMac = result.getDevice().getAddress();

                    if (remoteDeviceMac.equalsIgnoreCase(lockMac)) {
                        logVerbose(TAG,"Scanning: - Found our lock!");
                        lockHasBeenFound[0] = true;
                        mBluetoothScanner.stopScan(mScanCallback);
                        // Scan callbacks can arrive off the UI thread, so lockFound, which shows
                        // the spinner, is posted to the UI thread.
                        runOnUiThread(() -> lockFound(lockMac, null));
                        return;
                    }

                    // Check whether the remote device is a TM2 advertising the MAC of our lock.
                    // 1105 (0x451) is the manufacturer ID of the advertised data.
                    byte[] manufacturerSpecificData = scanRecord.getManufacturerSpecificData(1105);
                    // At least two bytes are needed before the header byte and the MAC bytes are
                    // read. Devices without this manufacturer data are not TM2s and are skipped.
                    if (manufacturerSpecificData != null && manufacturerSpecificData.length > 1) {
                        byte idAndOffsetByte = manufacturerSpecificData[0];
                        // The high four bits of the first byte are the ID, and the low four bits,
                        // read below, are the offset. For example 0x12 gives ID 1 and offset 2. A
                        // first byte with its top bit set shifts to a negative value and never
                        // equals 1.
                        byte WPC_ID = (byte) (idAndOffsetByte >> 4);

                        if (WPC_ID == 1)
                        {
                            // Offset of the lock's MAC bytes within the advertised data.
                            byte macAdr4LSbytesOffset = (byte) (idAndOffsetByte & 0x0F);

                            final int TM2MacIterator = 6;
                            // With offset 2, tm2MacEndAdr is 8, so the loop reads indices 5, 6 and
                            // 7, and the length check below requires at least 8 bytes.
                            int tm2MacEndAdr = TM2MacIterator + macAdr4LSbytesOffset;
                            if (manufacturerSpecificData.length >= tm2MacEndAdr) {
                                // Three bytes are compared, starting three past the offset, and
                                // each is matched against one pair of hex digits of the lock MAC.
                                int macStartAdrIterator = macAdr4LSbytesOffset + 3;
                                // The lock MAC is expected as "AA:BB:CC:DD:EE:FF". Index 9 is
                                // where "DD" starts, and each further pair starts 3 characters
                                // later, so "EE" starts at 12 and "FF" at 15.
                                int macAdrCharIterator = 9;
                                for (int i = macStartAdrIterator; i < tm2MacEndAdr; i++) {

                                    // A shorter MAC string makes substring or parseInt throw. The
                                    // catch below logs that, and the scan goes on.
                                    String macCharacterFromAdr = lockMac.substring(macAdrCharIterator, macAdrCharIterator + 2);
                                    int macCharFromMemLsB = Integer.parseInt(macCharacterFromAdr, 16);

                                    // Masking with 0xFF turns the signed byte into 0 to 255, so a
                                    // byte like 0xDD compares equal to the parsed 221.
                                    int macByte = (manufacturerSpecificData[i]) & 0xFF;
                                    if (macCharFromMemLsB != macByte) {
                                        // TM2 doesn't have this lock registered
                                        return;
                                    }
                                    macAdrCharIterator = macAdrCharIterator + 3;
                                }
                            }
                            else {
                                return;
                            }

                        } else {
                            return;
                        }
                    }
                    else {
                        // We didn't find our lock, but it's not a TM2 either
                        return;
                    }

                    // We found the mac of the TM2 which is connected to the Carelock we're looking for
                    lockHasBeenFound[0] = true;
                    // Only a TM2 whose three bytes all matched gets here. Its own address, not the
                    // lock's, is passed on as the device to talk to.
                    mBluetoothScanner.stopScan(mScanCallback);
                    runOnUiThread(() -> lockFound(lockMac, remoteDeviceMac));
                } catch (Exception e) {
                    // An exception here drops only the current result. The scan keeps running and
                    // later results are still checked.
                    logError(TAG, "Scanning: Exception while processing the scan result:\n" + e);
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Returns true when a launch intent exists for either the release or the debug package name. A
     * lookup that throws counts as not installed.
     */
    private boolean isTesAppInstalled() {
        Intent intentTES   = null;
        Intent intentTESdebug   = null;
        try {
            intentTES = getPackageManager().getLaunchIntentForPackage("se.dravavia.tesapp");
        } catch (Exception e) { }
        try {
            intentTESdebug = getPackageManager().getLaunchIntentForPackage("se.dravavia.tesapp.debug");
        } catch (Exception e) { }

        return (intentTES != null || intentTESdebug != null);
    }

}
