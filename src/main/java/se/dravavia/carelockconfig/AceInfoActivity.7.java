package se.dravavia.carelockconfig;

import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import java.util.Map;

public class AceInfoActivity extends AppCompatActivity {
    private Handler mConnectionCheckHandler;
    private Handler mDelayedNotificationHandler;
    private Handler mDfuHandler;
    private Handler mHandler;
    private Handler mWaitForQueueHandler;
    private Handler mRssiHandler;

    private int ongoingAceOperations = 0;
    private int ongoingTm2Operations = 0;

    private String mDeviceAddress;
    private AlertDialog setMacAddressDialog;
    private View inflatedMainView;
    private final LoadingSpinner loadingSpinner = new LoadingSpinner(this);
    private final LoadingSpinner generalSpinner = new LoadingSpinner(this);
    private final LoadingSpinner2 quickConfigSpinner = new LoadingSpinner2(this);
    private boolean activityHasFocus = true;
    private boolean mConnected = false;         // this tells us whether the connection is established or not
    private int gattConnectionAttempts = 0;
    private boolean gattShouldReconnect = false;
    private boolean rssiInfoExpanded;
    private String fireUnlockWarningMsg;
    private boolean connectedThroughTm2;
    private static AlertDialog alertDialog;
    private AutoFixStatus autoUpdateFw, autoConvertLockType, autoFixSettings, autoUpdateFwCldStatus, autoConvertLockTypeCldStatus;
    private boolean autoFixInProgress;
    private boolean scanningForDevice;
    private boolean connectionIsOngoing;
    private int aceFwVersionNo;
    private int productId;
    private boolean splitType, gateType, uzType;
    private final Intent resultIntent;
    private int intentResultCode;

    private CldAsyncWorker cldAsyncWorker;
    private CldStatus cldStatus;
    private TextView cldInfoText;
    private QuickConfigDialog quickConfigDialog;
    public Map<String, LockSettingsEntry> lockSettings;
    private long waitForQueueStartTime;     // Start of the wait for the BLE write queue before finishing

    private Button expandOrCollapseRssiButton;
    private Group thisDeviceRssiGroup, rssiExpandedGroup, connectedDeviceOutputPowerGroup;
    private ConstraintLayout connectedDeviceRssiConstraintLayout;
    private LinearLayout fireUnlockGroup;
    private View expandedOverlay;
    private Spinner holdTimeSpinner;
    private TextView fireUnlockWarningLabel, holdTimeLabel, holdTimeWarningLabel;
    private SwitchCompat fireUnlockSwitch;

    // BLE Connection
    private BleConnection mBleConnection;

    private final Runnable WaitForQueueRunnable;
    private final BroadcastReceiver mGattUpdateReceiver;

    public enum AutoFixStatus { NA, QUEUED, FAILED, DONE }

    private enum CldStatus { WORKING, UNREACHABLE, NO_INTERNET, UNKNOWN, REGISTERED, NOT_REGISTERED, REGISTERED_WITH_DIFF }

    /*
    Refresh the quick config dialog and the CLD state shown in it
     */
    private void refreshQuickConfigDialog()
    {
        if(quickConfigDialog.isShowing()) {
            DeviceScanActivity.logVerbose("MyApp_AceInfo", "QuickConfig: Refreshing the dialog...");
            quickConfigDialog.refresh(); // in case there are new settings
            // Every known setting is replayed into the refreshed dialog so it can show the CLD
            // response next to each one.
            lockSettings.forEach((k, v) -> handleConfigUpdate(k, v));    // CLD has a response, give the quickConfigDialog information so it can show it
        }

        String cldFwVersion = cldAsyncWorker.getCldFwVersion();
        int cldProductId = cldAsyncWorker.getCldLockType();

        // The tag on cldInfoText is 0 when a CLD problem should be flagged and null otherwise. In
        // the default case, the lock-type check can overwrite a null tag left by the firmware
        // check, but never clear a 0.
        switch(cldStatus) {
            case WORKING:
                if(quickConfigDialog.isShowing())
                {
                    quickConfigDialog.setCldState(1); // Retrieving data...
                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "QuickConfig: setting CLD state to 1 (Retrieving data)");
                }
                cldInfoText.setTag(null);
                break;
            case UNREACHABLE:
            case NO_INTERNET:
                if(quickConfigDialog.isShowing())
                {
                    // UNREACHABLE maps to state 0 and NO_INTERNET maps to -1. The log line still
                    // says 0 for both.
                    quickConfigDialog.setCldState(cldStatus == CldStatus.UNREACHABLE ? 0 : -1); // No connection to CLD
                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "QuickConfig: setting CLD state to 0 (No connection)");
                }
                cldInfoText.setTag(0);
                break;
            case NOT_REGISTERED:
                if(quickConfigDialog.isShowing())
                {
                    quickConfigDialog.setCldState(2); // CLD doesn't know about this lock
                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "QuickConfig: setting CLD state to 2 (Not registered)");
                }
                cldInfoText.setTag(0);
                break;
            default:
                // set quickConfigDialog status (FW + type) using cldFwVersion
                quickConfigDialog.setCldState(3);

                DeviceScanActivity.logVerbose("MyApp_AceInfo", "QuickConfig: \n" +
                        "cldFwVersion = " + cldFwVersion +
                        "\ncldProductId = " + cldProductId);
                cldInfoText.setTag(null);

                // A null firmware version or a product ID of -1 means CLD gave no value, and that
                // comparison is skipped. The firmware is considered OK only when it exactly
                // matches the version string built from aceFwVersionNo.
                if(cldFwVersion != null)
                {
                    boolean fwVersionOK = cldFwVersion.equals(AceDfuActivity.versionStringFromNumber(aceFwVersionNo));
                    if(quickConfigDialog.isShowing())
                        quickConfigDialog.setCldItemState("CLD_FIRMWARE_VERSION", fwVersionOK, cldFwVersion);
                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "QuickConfig: setting CLD FW state to " + fwVersionOK + " (" + cldFwVersion + ")");
                    cldInfoText.setTag(fwVersionOK? null : 0);
                }

                if(cldProductId != -1) {
                    boolean cldLockTypeOK = cldProductId == productId;
                    if(quickConfigDialog.isShowing())
                        quickConfigDialog.setCldItemState("CLD_LOCK_TYPE", cldLockTypeOK, AceApi.productIdName(cldProductId));
                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "QuickConfig: setting CLD LockType state to " + cldLockTypeOK + " ( CLD product ID = " + cldProductId + " (= " + AceApi.productIdName(cldProductId) + "), actual productId = " + productId + ")");
                    if(!cldLockTypeOK)
                        cldInfoText.setTag(0);
                }
                break;
        }
        updateSettingsInfoText();
    }

    /**
     * The separator is newLines + 1 line breaks. For example, newLines = 1 puts one blank line
     * between entries. A null or empty text returns textToAdd alone, with no leading break.
     */
    private String addToSeparateLine(String text, String textToAdd, int newLines)
    {
        StringBuilder newLinesStr = new StringBuilder("\n");
        for(int i = 0; i < newLines; i++)
            newLinesStr.append("\n");
        if (text == null || text.isEmpty())
            return textToAdd;
        return text + newLinesStr + textToAdd;
    }

    private void handleAutoFixResult()
    {
        // This runs only once per auto-fix, because the flag is cleared at the end. Result type 1
        // means success and 0 means failure. With no FAILED step, the text stays null and counts
        // as success. Only on failure does closing the result show the advice to make the changes
        // manually.
        if(!autoFixInProgress) return;
            String resultText = null;
            int resultType;

            if(autoUpdateFw == AutoFixStatus.FAILED)
                resultText = addToSeparateLine(resultText, "Failed to update the firmware", 1);
            if(autoConvertLockType == AutoFixStatus.FAILED)
                resultText = addToSeparateLine(resultText, "Failed to convert the lock", 1);
            if(autoFixSettings == AutoFixStatus.FAILED)
                resultText = addToSeparateLine(resultText, "Failed to apply default settings", 1);
            if(autoUpdateFwCldStatus == AutoFixStatus.FAILED)
                resultText = addToSeparateLine(resultText, "Failed to update CLD with current firmware version", 1);
            if(autoConvertLockTypeCldStatus == AutoFixStatus.FAILED)
                resultText = addToSeparateLine(resultText, "Failed to update CLD with current Carelock model", 1);

            if(resultText == null)
            {
                resultText = "Operation finished successfully";
                resultType = 1;     // success
            }
            else
            {
                resultType = 0;     // failure
            }

            int finalResultType = resultType;
            quickConfigSpinner.showResult(resultType, resultText, 0, () -> {
                if(finalResultType == 0)
                    showAlertMessage(getString(R.string.TITLE_ACTIVITY_SETTINGS_ACE), "Please try to make the required changes manually, or try again later.", null);
            }, 0);
            autoFixInProgress = false;
    }

    // These methods run in the main UI thread

    @Override
    protected void onResume()
    {
        DeviceScanActivity.logVerbose("MyApp_AceInfo", "---------- OnResume ----------------");
        super.onResume();
        enableUi(false);
        activityHasFocus = true;

        // A scan or a connection attempt that is already running must not be started twice.
        // Without these checks, each return to the foreground would register the receiver again
        // and open a parallel connection.
        if(scanningForDevice)
        {
            DeviceScanActivity.logVerbose("MyApp_AceInfo", "Will not try to connect since we are already scanning for the device.");
            return;
        }
        if(connectionIsOngoing)
        {
            DeviceScanActivity.logVerbose("MyApp_AceInfo", "Will not try to connect since we are already trying to connect to the device.");
            return;
        }
        generalSpinner.dismiss("From onResume()");
        // The starting progress grows with earlier attempts (attempts × 5, e.g. 2 attempts start
        // at 10 of 25). After 10000 ms without dismissal, the connection is dropped and the
        // activity finishes with an error message.
        loadingSpinner.show("Connecting to Carelock",gattConnectionAttempts * 5, 25, 10000,
                () -> {
                    mBleConnection = null;
                    loadingSpinner.showResult(0, "Couldn't connect to Carelock, please try again.", 0, this::finish, 0); },
                0, false);

        startBleConnection();
    }

    private void startBleConnection() {
        // The receiver is registered before the connection attempt starts, so that early GATT
        // broadcasts are not missed.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        if (btServiceReady() && mConnected) {
            DeviceScanActivity.logDebug("MyApp_AceInfo", "Already connected to [" + mDeviceAddress + "]");
            loadingSpinner.dismiss("From startBleConnection (), already connected");
        } else {
            DeviceScanActivity.logDebug("MyApp_AceInfo", "Connecting to [" + mDeviceAddress + "]...");
            boolean result = connectToDevice(mDeviceAddress);
            if (!result) {
                DeviceScanActivity.logError("MyApp_AceInfo", "Couldn't connect!");
                finish();
                return;
            }
            DeviceScanActivity.logDebug("MyApp_AceInfo", "Connected!");
            // Progress is only bumped by one here. The spinner itself is dismissed elsewhere, once
            // the connection is confirmed.
            loadingSpinner.updateProgress(loadingSpinner.getProgress() + 1);
        }
    }

    void toggleRssiExpandedView() {
        // The current state is read from the visibility of rssiExpandedGroup rather than trusting
        // rssiInfoExpanded. This keeps the toggle correct even if the flag goes out of sync.
        rssiInfoExpanded = rssiExpandedGroup.getVisibility() == View.VISIBLE;
        setRssiViewExpanded(!rssiInfoExpanded);
    }

    void setRssiViewExpanded(boolean shouldBeExpanded)
    {
        ConstraintLayout rssiInfoView = inflatedMainView.findViewById(R.id.rssi_constrained_layout);
        boolean[] viewScrolled = new boolean[1];
        // A new listener is added on every call and none are removed, so listeners pile up on the
        // same LayoutTransition. The flag shared through the one-element array makes each listener
        // scroll at most once per transition.
        rssiInfoView.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                viewScrolled[0] = false;
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                // Once the container's own transition ends, the whole RSSI block is scrolled into
                // view, so newly expanded rows are not left off-screen.
                if(view.equals(rssiInfoView) && !viewScrolled[0]) {
                    viewScrolled[0] = true;
                    Rect rect = new Rect(0, 0, rssiInfoView.getWidth(), rssiInfoView.getHeight());
                    rssiInfoView.requestRectangleOnScreen(rect, false);
                }

            }
        });
        rssiInfoView.getLayoutTransition().setDuration(300);
        expandedOverlay.setVisibility(shouldBeExpanded? View.VISIBLE : View.GONE);
        thisDeviceRssiGroup.setVisibility(shouldBeExpanded? View.VISIBLE : View.GONE);

        expandOrCollapseRssiButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, shouldBeExpanded ? R.drawable.arrow_up : R.drawable.arrow_down, 0);
        expandOrCollapseRssiButton.setText(shouldBeExpanded ? R.string.show_less : R.string.show_more);

        connectedDeviceRssiConstraintLayout.setVisibility(shouldBeExpanded? View.VISIBLE : View.GONE);
        rssiExpandedGroup.setVisibility(shouldBeExpanded? View.VISIBLE : View.GONE);
        connectedDeviceOutputPowerGroup.setVisibility(shouldBeExpanded? View.VISIBLE : View.GONE);
    }

    @Override
    public synchronized void onBackPressed() {
        DeviceScanActivity.logVerbose("MyApp_AceInfo", "---------- OnBackPressed ----------------");
        super.onBackPressed();
    }

    @Override
    public void finish() {
        stopHandler(mRssiHandler);
        mRssiHandler = null;

        if(setMacAddressDialog != null  && setMacAddressDialog.isShowing())
            setMacAddressDialog.dismiss();
        hideSpinner();
        loadingSpinner.dismiss("From finish()");
        generalSpinner.dismiss("From finish()");

        stopHandler(mDelayedNotificationHandler);
        stopHandler(mHandler);
        stopHandler(mDfuHandler);

        // WRITE queue - wait for it to finish, and then actually finish the Activity
        if (mBleConnection != null) {
            waitForQueueStartTime = System.currentTimeMillis();
            mWaitForQueueHandler.postDelayed(WaitForQueueRunnable, 1);
        }
        else
            doFinish();
    }

    public void doFinish() {

        if (mBleConnection != null) {
            // Finishing continues even when the write queue or TM2/ACE operations are not done;
            // this only decides whether a debug or an error line is logged. A count below zero is
            // treated as done.
            if (mBleConnection.isWriteQueueEmpty() && ongoingTm2Operations <= 0 && ongoingAceOperations <= 0)
                DeviceScanActivity.logDebug("MyApp_AceInfo", "Finishing and BLE is done!");
            else
                DeviceScanActivity.logError("MyApp_AceInfo", "Finishing but BLE is not done!");
        } else
            DeviceScanActivity.logDebug("MyApp_AceInfo", "Finishing and mBleConnection was null!");

        if (alertDialog != null) {
            alertDialog.cancel();
        }
        stopBLE();
        setResult(intentResultCode, resultIntent);

        // The super.finish() call is only reached through doFinish(), after stopBLE() has
        // disconnected and the result has been set. The overridden finish() only starts that
        // sequence.
        super.finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DeviceScanActivity.logVerbose("MyApp_AceInfo", "---------- OnStop ----------------");
    }

    private void stopBLE()
    {
        if(mBleConnection != null) {
            DeviceScanActivity.logWarning("MyApp_AceInfo", "Longest time we waited for ACE BLE to be ready: " + mBleConnection.longestBleBusyTime());
            DeviceScanActivity.logWarning("MyApp_AceInfo", "Longest time we waited for ACE to reply: " + mBleConnection.longestResponseWaitTime());
            // The disconnect runs before the connection-check callbacks are cleared and
            // gattShouldReconnect is reset, and close() runs last. The longest-wait statistics are
            // logged first, while the connection object can still report them.
            mBleConnection.disconnect();
        }
        if (mConnectionCheckHandler != null)
            mConnectionCheckHandler.removeCallbacksAndMessages(null);
        gattShouldReconnect = false;
        // The receiver may not be registered here, for example when finish runs before onResume
        // reached startBleConnection. In that case unregisterReceiver throws
        // IllegalArgumentException, which is ignored.
        try {
            unregisterReceiver(mGattUpdateReceiver);
        }
        catch (IllegalArgumentException irrelevant) {}
        mConnected = false;
        if(mBleConnection != null)
            mBleConnection.close();
    }

    @Override
    protected void onPause() {
        DeviceScanActivity.logVerbose("MyApp_AceInfo", "---------- OnPause ----------------");
        activityHasFocus = false;
        hideSpinner();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        DeviceScanActivity.logVerbose("MyApp_AceInfo", "---------- OnDestroy ----------------");
        stopHandler(mHandler);
        stopHandler(mDfuHandler);
        stopHandler(mDelayedNotificationHandler);
        // Every handler's callbacks are cleared, and the connection reference is dropped, so no
        // delayed runnable can touch the destroyed activity.
        stopHandler(mConnectionCheckHandler);
        stopHandler(mRssiHandler);
        stopHandler(mWaitForQueueHandler);
        mBleConnection = null;
        super.onDestroy();
    }

    private void stopHandler(Handler handler) {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    // Shows a warning when the fire alarm unlock setting doesn't match the lock type/connection
    private void fixFireAlarmUnlockUI(int autoUnlockSettingAceValue)
    {
        // Nothing is updated while the group is hidden, so the warning state may be stale when it
        // becomes visible again.
        if(fireUnlockGroup.getVisibility() != View.VISIBLE) return;    // not visible

        // Fire-alarm unlock is expected to be on for split locks, normal-autolock, or a TM2
        // connection. A warning appears when the switch disagrees with that, and an empty message
        // clears it.
        boolean requireFireDown = splitType ||
                autoUnlockSettingAceValue == AceApi.SETTINGS_LOCK_TYPE_NORMAL_AUTOLOCK || connectedThroughTm2;

        if(fireUnlockSwitch.isChecked() && !requireFireDown)
        {
            fireUnlockWarningMsg = "With this setting, the lock will unlock itself automatically 10 seconds after a BLE connection is lost.\n" +
                    "This functionality is intended as a security feature when connected to a TM2 (fire alarm unlock), " +
                    "and will cause a very strange behaviour if not connected to a TM2.";
            fireUnlockWarningLabel.setVisibility(View.VISIBLE);
        }
        else if(!fireUnlockSwitch.isChecked() && requireFireDown)
        {
            fireUnlockWarningMsg = "With this setting, the lock will never unlock itself automatically when a BLE connection is lost.\n" +
                    "i.e., the TM2 fire alarm unlock feature will not work";
            fireUnlockWarningLabel.setVisibility(View.VISIBLE);
        }
        else
        {
            fireUnlockWarningMsg = "";
            fireUnlockWarningLabel.setVisibility(View.GONE);
        }
    }

    private void fixHoldTimeUI(int lockTypeAceValue)
    {
        if( lockTypeAceValue == AceApi.SETTINGS_LOCK_TYPE_LATCH || lockTypeAceValue == AceApi.SETTINGS_LOCK_TYPE_LATCH_NL ||
            lockTypeAceValue == AceApi.SETTINGS_LOCK_TYPE_NORMAL_AUTOLOCK || splitType || gateType || uzType)
        {
            setSpinnerEnabled(holdTimeSpinner, holdTimeLabel, true);
            // For these lock types, or over TM2, a hold-time choice below spinner position 8 shows
            // a warning. Lock types outside the first list disable the spinner entirely.
            if( uzType || splitType || lockTypeAceValue == AceApi.SETTINGS_LOCK_TYPE_NORMAL_AUTOLOCK || connectedThroughTm2)
            {
                if(holdTimeSpinner.getSelectedItemPosition() < 8)
                    holdTimeWarningLabel.setVisibility(View.VISIBLE);
                else
                    holdTimeWarningLabel.setVisibility(View.GONE);
            }
            else
                holdTimeWarningLabel.setVisibility(View.GONE);
        }
        else
        {
            setSpinnerEnabled(holdTimeSpinner, holdTimeLabel, false);
            holdTimeWarningLabel.setVisibility(View.GONE);
        }
    }
}
