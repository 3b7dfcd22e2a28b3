package se.dravavia.carelockconfig;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.Map;
import java.util.UUID;

public class AceInfoActivity extends AppCompatActivity {
    private static AlertDialog alertDialog;
    private static final String ACTION_GATT_DISCONNECTED = AceInfoActivity.INTENT_PREFIX + "ACTION_GATT_DISCONNECTED";
    private String aceAddress;
    private LinearLayout batteryExtraInfoGroup;
    private ImageButton changeFwButton;
    public Map<String, LockSettingsEntry> defaultSettings;
    private BleConnection mBleConnection;
    private Handler mDelayedNotificationHandler;
    private String mDeviceAddress;
    private Handler mHandler;
    private Handler mRssiHandler;
    private QuickConfigDialog quickConfigDialog;
    private AlertDialog setMacAddressDialog;
    private String fakeBleAddress = "";
    private final LoadingSpinner loadingSpinner = new LoadingSpinner(this);
    private final LoadingSpinner2 quickConfigSpinner = new LoadingSpinner2(this);
    private boolean activityHasFocus = true;
    private boolean requestedDfuMode = false;
    private boolean lockTypeChanged = false;
    private int wantToConvertLockTo = -1;
    private byte[] pFixedKey;
    private boolean connectedThroughTm2;
    private AutoFixStatus autoUpdateFw;
    private AutoFixStatus autoUpdateFwCldStatus;
    private boolean lockHasBeenUpdated;
    private AutoFixStatus autoConvertLockType;
    private int autoConvertLockTypeTarget;
    private AutoFixStatus autoConvertLockTypeCldStatus;
    private boolean lockHasBeenConverted;
    private AutoFixStatus autoFixSettings;
    private boolean autoFixInProgress;
    private int aceFwVersionNo;
    private int productId;
    private boolean aceType;
    private boolean gateMiniType;
    private boolean uzType;
    private int intentResultCode;
    private CldAsyncWorker cldAsyncWorker;
    private boolean cldChecked;
    private CldStatus cldStatus;
    private String cldAdditionalInfo;
    public Map<String, LockSettingsEntry> lockSettings;

    public enum AutoFixStatus { NA, QUEUED, FAILED, DONE }

    private enum CldStatus { WORKING, UNREACHABLE, NO_INTERNET, UNKNOWN, REGISTERED, NOT_REGISTERED, REGISTERED_WITH_DIFF }

    private void cldRetry() {
        quickConfigDialog.setCldState(1);
        cldStatus = CldStatus.WORKING;
        cldChecked = false;
        cldAsyncWorker = null;
        cldAsyncWorker = new CldAsyncWorker(AceInfoActivity.this, (fakeBleAddress.isEmpty() ? aceAddress : fakeBleAddress));
    }

    private void startQuickConfig() {
        autoUpdateFw = quickConfigDialog.fwVersionState == 0 ? AutoFixStatus.QUEUED : AutoFixStatus.NA;
        autoUpdateFwCldStatus = quickConfigDialog.cldFwVersionState ? AutoFixStatus.NA : AutoFixStatus.QUEUED;
        // The CLD firmware record is only queued on its own when no lock firmware update is
        // queued; the order of these two assignments matters.
        autoUpdateFwCldStatus = autoUpdateFw == AutoFixStatus.QUEUED ? AutoFixStatus.NA : autoUpdateFwCldStatus;
        autoConvertLockTypeTarget = -1;
        if (defaultSettings != null) {
            LockSettingsEntry entry = defaultSettings.get("productId");
            if (entry != null) {
                autoConvertLockTypeTarget = entry.getIntValue();
            }
        }
        autoConvertLockType = quickConfigDialog.productIdState == 0 ? AutoFixStatus.QUEUED : AutoFixStatus.NA;
        // A missing or absent default productId (-1) cancels conversion even if the dialog asked
        // for it.
        autoConvertLockType = autoConvertLockTypeTarget == -1 ? AutoFixStatus.NA : autoConvertLockType;
        // Holds the target only while conversion is queued, so the fixed-key round trip can rerun
        // processQuickConfig and still know where to convert to.
        wantToConvertLockTo = (autoConvertLockType == AutoFixStatus.QUEUED ? autoConvertLockTypeTarget : -1);
        autoConvertLockTypeCldStatus = quickConfigDialog.cldLockTypeState ? AutoFixStatus.NA : AutoFixStatus.QUEUED;
        // As with firmware, the CLD lock-type record is queued alone only when no conversion is
        // queued.
        autoConvertLockTypeCldStatus = autoConvertLockType == AutoFixStatus.QUEUED ? AutoFixStatus.NA : autoConvertLockTypeCldStatus;
        autoFixSettings = quickConfigDialog.defaultSettingsState == 0 ? AutoFixStatus.QUEUED : AutoFixStatus.NA;
        // True if any step is queued; processQuickConfig does nothing while this is false.
        autoFixInProgress = (autoUpdateFw == AutoFixStatus.QUEUED || autoUpdateFwCldStatus == AutoFixStatus.QUEUED ||
                autoConvertLockType == AutoFixStatus.QUEUED || autoConvertLockTypeCldStatus == AutoFixStatus.QUEUED ||
                autoFixSettings == AutoFixStatus.QUEUED);
        DeviceScanActivity.logVerbose("MyApp_AceInfo", "QuickConfig: startQuickConfig()\n" +
                "autoConvertLockType = " + autoConvertLockType + "\n" +
                "autoConvertLockTypeCldStatus = " + autoConvertLockTypeCldStatus + "\n" +
                "autoUpdateFw = " + autoUpdateFw + "\n" +
                "autoUpdateFwCldStatus = " + autoUpdateFwCldStatus + "\n" +
                "autoFixSettings = " + autoFixSettings);
        if (autoFixInProgress)
            processQuickConfig();
    }

    /**
     * Runs one queued step per call, in priority order: lock firmware, lock type, settings, CLD
     * firmware record, CLD lock type. Each branch ends by waiting for an asynchronous result that
     * is expected to call back in.
     */
    private void processQuickConfig() {
        if (!autoFixInProgress)
            return;
        // An unreachable CLD stops the whole run and finishes the activity with result code 0,
        // before any queued step is tried.
        if (cldStatus == CldStatus.UNREACHABLE) {
            quickConfigSpinner.showResult(0,
                    cldAdditionalInfo + "\n\n" + "The action cannot be completed without a connection to CLD.", 0, () -> {
                        intentResultCode = 0;
                        finish();
                    }, 0);
        } else if (autoUpdateFw == AutoFixStatus.QUEUED) {
            DeviceScanActivity.logDebug("MyApp_AceInfo", "QuickConfig: Updating lock FW");
            // Simulate that the FW-button was clicked
            changeFwButton.callOnClick();
            // The rest is triggered by DFU Activity result
        } else if (autoConvertLockType == AutoFixStatus.QUEUED) {
            // Both handlers are stopped before conversion, because the lock restarts and polling
            // would hit a dropped connection.
            stopHandler(mRssiHandler);
            stopHandler(mHandler);
            // Ace locks always need the fixed key fetched first; gate mini locks need it only when
            // none is stored yet. wantToConvertLockTo is kept for the rerun.
            boolean needsFixedKey = aceType || (gateMiniType && pFixedKey == null);
            if (needsFixedKey) {
                // Ensure we have fixed key, then restart the process and
                // actual conversion will run correctly
                mBleConnection.aceApiImpl.getAceFixedKey();
                DeviceScanActivity.logDebug("MyApp_AceInfo", "QuickConfig: Requesting Fixed key before we convert the lock...");
            } else {
                DeviceScanActivity.logDebug("MyApp_AceInfo", "QuickConfig: Converting the lock");
                changeAceProductId(wantToConvertLockTo);
                // Cleared so a later pass cannot convert the lock a second time.
                wantToConvertLockTo = -1;
            }
            // The rest is triggered by ChangeProductId result
        } else if (autoFixSettings == AutoFixStatus.QUEUED) {
            // Apply all default settings
            lockSettings.forEach(this::applyDefaultSettings);
            // Marked done right after the writes are sent; no per-setting success is checked here.
            autoFixSettings = AutoFixStatus.DONE;
            // Refresh so UI reflects our updates
            mBleConnection.aceApiImpl.aceGetFwVersion();
            // The rest is triggered by broadcast handlers
        } else if (autoUpdateFwCldStatus == AutoFixStatus.QUEUED) {
            // cldRetry creates the worker, so the call below never runs on a null worker.
            if (cldAsyncWorker == null)
                cldRetry();
            cldAsyncWorker.updateLockFwVersion(AceDfuActivity.versionStringFromNumber(aceFwVersionNo));
            // The rest is triggered by process WS responses
            quickConfigDialog.setCldState(1);
        } else if (autoConvertLockTypeCldStatus == AutoFixStatus.QUEUED) {
            if (cldAsyncWorker == null)
                cldRetry();
            cldAsyncWorker.updateLockType(productId);
            // The rest is triggered by process WS responses
            quickConfigDialog.setCldState(1);
        }
    }

    /**
     * Called once per key of lockSettings. The value is taken from defaultSettings, not from the
     * entry passed in. Keys outside SETTINGS, or with no default, are skipped.
     */
    private void applyDefaultSettings(String key, LockSettingsEntry defaultEntry) {
        if (!SETTINGS.contains(key))
            return; // skip invalid settings (e.g. FW version)
        if (defaultSettings == null || defaultSettings.isEmpty())
            return; // invalid, this should never happen
        DeviceScanActivity.logVerbose("MyApp_QuickConfig", "applyDefaultSettings for " + key );
        LockSettingsEntry entry = defaultSettings.get(key);
        if (entry == null)
            return; // invalid setting key or corrupt List<>
        switch (key) {
            case "autolockDelay": mBleConnection.aceApiImpl.setAutoLockDelay(entry.getIntValue()); break;
            case "fireAlarmUnlockTimeout": mBleConnection.aceApiImpl.setAceFireAlarmTimeout(entry.getIntValue()); break;
            case "holdTime": mBleConnection.aceApiImpl.setAceHoldTime(entry.getIntValue()); break;
            case "magneticSensor": mBleConnection.aceApiImpl.setAceReed(entry.getBooleanValue()); break;
            // The lock stores a legacy flag, so the default value is inverted before it is
            // written.
            case "newAdvertisingFormat": mBleConnection.aceApiImpl.setAceLegacy(!entry.getBooleanValue()); break;
            case "splitUnlockRetryDelay": mBleConnection.aceApiImpl.setAceSplitRetryWait(entry.getIntValue()); break;
            // Narrowed to a byte; values outside -128..127 wrap around, for example 300 becomes
            // 44.
            case "splitUnlockRetries": mBleConnection.aceApiImpl.setAceSplitRetries((byte) entry.getIntValue()); break;
            case "unlockSound": mBleConnection.aceApiImpl.setAceAudioVolume(entry.getIntValue()); break;
            // unlockDirection and fireAlarmUnlock are stored together
            case "unlockDirection":
            // Both keys go to one lock write, so this runs once for each key, twice in all. A
            // value with no default falls back to the lock's current value. Nothing is written
            // unless both values are known.
            case "fireAlarmUnlock": {
                LockSettingsEntry dirEntry = defaultSettings.get("unlockDirection");
                LockSettingsEntry fireEntry = defaultSettings.get("fireAlarmUnlock");
                dirEntry = (dirEntry == null ? lockSettings.get("unlockDirection") : dirEntry);
                fireEntry = (fireEntry == null ? lockSettings.get("fireAlarmUnlock") : fireEntry);
                if (dirEntry != null && fireEntry != null)
                    mBleConnection.aceApiImpl.setAceLockFlags(dirEntry.getIntValue() == 1, fireEntry.getBooleanValue());
                break;
            }
            // Low battery parameters are also stored together
            case "lowBatterySoundWarning":
            // Same pattern as the lock flags: one shared write, with the lock's own value used
            // when no default is given.
            case "lowBatteryLightWarning": {
                LockSettingsEntry soundEntry = defaultSettings.get("lowBatterySoundWarning");
                LockSettingsEntry lightEntry = defaultSettings.get("lowBatteryLightWarning");
                soundEntry = (soundEntry == null ? lockSettings.get("lowBatterySoundWarning") : soundEntry);
                lightEntry = (lightEntry == null ? lockSettings.get("lowBatteryLightWarning") : lightEntry);
                if (soundEntry != null && lightEntry != null)
                    mBleConnection.aceApiImpl.setAceBattWarningAction(soundEntry.getBooleanValue(), lightEntry.getBooleanValue());
                break;
            }
            case "silentHoursEnd": mBleConnection.aceApiImpl.setAceAudioSilentEnd(entry.getIntValue()); break;
            case "silentHoursStart": mBleConnection.aceApiImpl.setAceAudioSilentStart(entry.getIntValue()); break;
            case "txPower": mBleConnection.aceApiImpl.setAceTxPower((byte) entry.getIntValue()); break;
            case "buttonAction": mBleConnection.aceApiImpl.setAceButtonAction((byte) entry.getIntValue()); break;
            case "lockType": mBleConnection.aceApiImpl.setAceLockType(entry.getIntValue()); break;
            default: break;
        }
    }

    private void createQuickConfigDialog() {
        if (quickConfigDialog == null) {
            quickConfigDialog = new QuickConfigDialog(AceInfoActivity.this, this::cldRetry, this::startQuickConfig);
        }
    }

    /**
     * When CLD is not configured, the dialog opens only for the REGISTERED states or NO_INTERNET;
     * other states show a message instead. A null cldStatus would throw in the switch.
     */
    private void showQuickConfigDialog(boolean cldConfigured) {
        if (!cldConfigured) {
            // Starts a CLD lookup only once, so the next tap can see its result.
            if (!cldChecked && cldAsyncWorker == null)
                cldRetry();
            String cldState = null;
            switch (cldStatus) {
                case WORKING: cldState = "Waiting for a connection to CLD.\nPlease try again later."; break;
                case UNREACHABLE: cldState = cldAdditionalInfo + "\n\nCannot configure this lock because CLD is not reachable.\nPlease try again later."; break;
                case UNKNOWN: cldState = "Waiting for a connection to CLD.\nPlease try again later."; break;
                case NOT_REGISTERED: cldState = "Cannot configure this lock because it is not registered in CLD."; break;
            }
            if (cldState != null) {
                quickConfigSpinner.showResult(0, cldState, 0,
                        () -> {}, 0);
                return;
            }
        }
        createQuickConfigDialog();
        quickConfigDialog.show();
        // Fills the dialog with the current lock values before the CLD check below is restarted.
        lockSettings.forEach(this::handleConfigUpdate);
        cldRetry();
    }

    /**
     * Closes the group only when it is visible and enable is false; every other case shows it.
     * uz-type locks never change it.
     */
    private void toggleBatteryExtendedView(boolean enable) {
        if (uzType)
            return;
        if (batteryExtraInfoGroup.getVisibility() == View.VISIBLE && !enable)
            batteryExtraInfoGroup.setVisibility(View.GONE);
        else
            batteryExtraInfoGroup.setVisibility(View.VISIBLE);
    }

    public boolean btServiceReady() {
        return (mBleConnection != null && mBleConnection.aceApiImpl.bluetoothServiceAceCallback != null);
    }

    private boolean setCharacteristicNotification(UUID characChar, boolean enable) {
        IterateThroughServices(mBleConnection.getSupportedGattServices());
        BluetoothGattCharacteristic characteristic = IterateThroughChar(characChar);
        if (characteristic != null) {
            DeviceScanActivity.logVerbose("MyApp_AceInfo", "---------- Found our characteristic " + BleConnection.nameFromUUID(characChar));
            return mBleConnection.setCharacteristicNotification(characteristic, enable);
        } else {
            DeviceScanActivity.logError("MyApp_AceInfo", "---------- Couldn't find our characteristic!");
            return false;
        }
    }

    private void showSpinner(String message, long delay) {
        // Spinner timeout is fixed at 5000 ms, whatever delay is given.
        loadingSpinner.show(message, 5000, () -> {}, delay);
    }

    private void hideSpinner() {
        loadingSpinner.dismiss("from hideSpinner");
    }

    public void showAlertMessage(String title, String message, Runnable runnable) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(R.string.OK, (dialog, which) -> {
            if (runnable != null) {
                runnable.run();
            }
        });
        alertDialogBuilder.setOnCancelListener(dialog -> {
            if (runnable != null)
                runnable.run();
        });
        // alertDialog is static and shared, so a showing dialog is cancelled first. Cancel fires
        // its cancel listener, which runs its runnable.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.cancel();
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void showConfirmDialog(String title, String message, Runnable onYesRunnable) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(R.string.OK, (dialog, which) -> {
            if (onYesRunnable == null)
                dialog.dismiss();
            else {
                dialog.dismiss();
                onYesRunnable.run();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.CANCEL, (dialog, which) -> dialog.dismiss());
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.cancel();
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private boolean thisActivityHasFocus(boolean checkAlerts) {
        if (checkAlerts) {
            // With checkAlerts set, an open MAC or alert dialog counts as lost focus.
            return !(setMacAddressDialog != null && setMacAddressDialog.isShowing()) &&
                    !(alertDialog != null && alertDialog.isShowing()) &&
                    activityHasFocus;
        } else
            return activityHasFocus;
    }

    private void enterDfuMode() {
        if (!btServiceReady())
            return;
        // Set before the restart command, so the disconnect it causes can be recognised as
        // intended.
        requestedDfuMode = true;
        // "Restart As DFU" command will force it to disconnect
        mBleConnection.aceApiImpl.setAceRestartAs(AceApi.UPGRADE_REBOOT_DFU);
        // Over TM2 the disconnect is broadcast at once with the lock address. Otherwise an error
        // is posted after 1000 ms and must be cancelled when the disconnect arrives.
        if (connectedThroughTm2) {
            // We need a broadcast to trigger the receiver before disconnect
            Intent intent = new Intent(AceInfoActivity.ACTION_GATT_DISCONNECTED);
            intent.putExtra("com.example.bluetooth.le.EXTRA_BLE_ADDRESS", mDeviceAddress);
            AceInfoActivity.this.sendBroadcast(intent);
        } else {
            // We can't broadcast the error until the lock disconnects.
            // Set a reminder here that will be cancelled when we reconnect
            DeviceScanActivity.logVerbose("MyApp_AceInfo", "Scheduling an error broadcast that will be cancelled once the lock disconnects...");
            mDelayedNotificationHandler.postDelayed(() -> {
                broadcastUpdate("ERROR_ENTERING_DFU_MODE");
            }, 1000);
        }
    }

    private void askForNewSecret() {
        if (!btServiceReady())
            return;
        mBleConnection.aceApiImpl.generateCustomSecret();
    }

    private boolean setNewBleAddress(String newMac) {
        if (!btServiceReady())
            return false;
        return mBleConnection.aceApiImpl.setAceMac(newMac);
    }

    /**
     * Only product IDs 8, 10, 12 and 13 are handled; 8 and 13 share the same restart target. Any
     * other ID, or no BLE service, clears lockTypeChanged, and a queued conversion becomes FAILED.
     */
    private void changeAceProductId(int newProductId) {
        lockTypeChanged = true;
        if (btServiceReady()) {
            switch(newProductId) {
                case 12: mBleConnection.aceApiImpl.setAceRestartAs(AceApi.UPGRADE_REBOOT_KEYSAFE); break;
                case 10: mBleConnection.aceApiImpl.setAceRestartAs(AceApi.UPGRADE_REBOOT_SPLIT); break;
                case 8:
                case 13: mBleConnection.aceApiImpl.setAceRestartAs(AceApi.UPGRADE_REBOOT_MEDLOCK); break;
                default:
                    DeviceScanActivity.logError("MyApp_AceInfo", "Received faulty product ID: " + newProductId);
                    lockTypeChanged = false;
            }
        } else {
            DeviceScanActivity.logError("MyApp_AceInfo", "Can't convert the lock, no BLE connection.");
            lockTypeChanged = false;
        }
        if (lockTypeChanged) {
            DeviceScanActivity.logVerbose("SecurityInfo", "Lock is now being converted from " + AceApi.productIdName(productId) + " to " + AceApi.productIdName(newProductId));
            // Over TM2 the TM2 app is told of an error, since the lock restarts under a new type.
            if (connectedThroughTm2)
                mBleConnection.tm2ApiImpl.triggerTm2AppError();
            // ... and try to update CLD
            if (autoConvertLockType == AutoFixStatus.QUEUED) {
                // Marked DONE once the restart command is sent; the CLD lock type update is
                // started straight away with the new ID.
                autoConvertLockType = AutoFixStatus.DONE;
                if (cldAsyncWorker == null)
                    cldRetry();
                cldAsyncWorker.updateLockType(newProductId);
                quickConfigDialog.setCldState(1);
                DeviceScanActivity.logDebug("MyApp_AceInfo", "QuickConfig: Successfully converted the lock!");
            }
            // This keeps readyToConvertType false in handleAutoFixStatusChange, so the run is not
            // reported complete.
            lockHasBeenConverted = true;
        } else if (autoConvertLockType == AutoFixStatus.QUEUED) {
            autoConvertLockType = AutoFixStatus.FAILED;
            DeviceScanActivity.logDebug("MyApp_AceInfo", "QuickConfig: Failed to convert the lock!");
        }
    }

    private void handleAutoFixStatusChange(boolean reCheckPass) {
        DeviceScanActivity.logVerbose("MyApp_AceInfo", "QuickConfig: handleAutoFixStatusChange(" + reCheckPass + ")");
        DeviceScanActivity.logVerbose("MyApp_AceInfo", "QuickConfig:\n" +
                "autoConvertLockType = " + autoConvertLockType + "\n" +
                "autoConvertLockTypeCldStatus = " + autoConvertLockTypeCldStatus + "\n" +
                "autoUpdateFw = " + autoUpdateFw + "\n" +
                "autoUpdateFwCldStatus = " + autoUpdateFwCldStatus + "\n" +
                "autoFixSettings = " + autoFixSettings + "\n" +
                "cldChecked = " + cldChecked + "\n" +
                "cldStatus = " + cldStatus
        );
        // Nothing is left queued (a converted or updated lock still counts as pending)
        boolean readyToConvertType = autoConvertLockType != AutoFixStatus.QUEUED;
        // A lock converted in this session holds the result back, as the restart must be seen
        // first.
        readyToConvertType &= !(autoConvertLockTypeCldStatus == AutoFixStatus.QUEUED || lockHasBeenConverted);
        boolean fwUpToDate = autoUpdateFw != AutoFixStatus.QUEUED;
        // The same rule applies to firmware: an updated lock blocks completion.
        fwUpToDate &= !(autoUpdateFwCldStatus == AutoFixStatus.QUEUED || lockHasBeenUpdated);
        boolean settingsUpToDate = autoFixSettings != AutoFixStatus.QUEUED;

        boolean fwUpdateFailed = autoUpdateFw == AutoFixStatus.FAILED || autoUpdateFwCldStatus == AutoFixStatus.FAILED;
        boolean convertLockFailed = autoConvertLockType == AutoFixStatus.FAILED || autoConvertLockTypeCldStatus == AutoFixStatus.FAILED;
        boolean settingsFailed = autoFixSettings == AutoFixStatus.FAILED;
        // These CLD outcomes count only after a check has finished, so a lookup still in progress
        // does not end the run.
        boolean failedCldCheck = cldChecked && cldStatus == CldStatus.UNKNOWN;
        boolean cldUnreachable = cldChecked && cldStatus == CldStatus.UNREACHABLE;
        boolean shouldAskToRegister = cldChecked && cldStatus == CldStatus.NOT_REGISTERED;

        refreshQuickConfigDialog();

        // The result is shown when everything is settled, or on any failure or blocking CLD state.
        // Otherwise a recheck pass moves on to the next queued step.
        if ((fwUpToDate && readyToConvertType && settingsUpToDate) || fwUpdateFailed || convertLockFailed
                || settingsFailed || failedCldCheck || cldUnreachable || shouldAskToRegister) {
            handleAutoFixResult();
        } else if (reCheckPass)
            processQuickConfig();
    }
}
