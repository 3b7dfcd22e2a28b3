package se.dravavia.carelockconfig;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.TextViewCompat;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;

public class AceInfoActivity extends AppCompatActivity {

    private static final String ACTION_GATT_CONNECTED = AceInfoActivity.INTENT_PREFIX + "ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = AceInfoActivity.INTENT_PREFIX + "ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = AceInfoActivity.INTENT_PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = AceInfoActivity.INTENT_PREFIX + "ACTION_DATA_AVAILABLE";
    private static final String ACTION_FAILED_TO_WRITE_DATA = AceInfoActivity.INTENT_PREFIX + "ACTION_FAILED_TO_WRITE_DATA";
    private BleConnection mBleConnection;
    private String aceAddress;
    private QuickConfigDialog quickConfigDialog;
    private int infoTextStyle, redTextStyle, valueTextStyle;
    private TextView connectedDeviceRssiLabel;
    private TextView connectedDeviceRssiValue, connectedDeviceRssiBars;
    private TextView thisDeviceRssiValue, thisDeviceRssiBars;
    private TextView temperatureValue;
    private TextView batteryVoltageValue;
    private View batteryHideOverlay;
    private TextView local_time_value;

    private Handler mRssiHandler, mDelayedNotificationHandler;
    private String mDeviceAddress;

    private String fakedFwString = "";
    private int ongoingAceOperations = 0, ongoingTm2Operations = 0;
    private final LoadingSpinner loadingSpinner;
    private boolean requestedDfuMode = false;
    private boolean bleMacChanged = false, lockTypeChanged = false, uiFixed = false, legacyAdvertisingEnabled = false, legacyResponseReceived = false;
    private int wantToConvertLockTo = -1;
    private boolean rssiInfoExpanded = false;
    private Handler mHandler;
    private String fireUnlockWarningMsg = "";
    private int aceIsAccessible = 0;
    private int debugTest = 0;               // Only for debugging purposes
    private byte[] pFixedKey = null;

    private long lastTimeWeCheckedAceStatus = 0, lastTimeWeCheckedAceTime = 0, lastTimeWeCheckedAceRssi = 0, lastTimeWeCheckedTm2Rssi = 0;
    private long aceTimeDifference = 0;
    private boolean connectedThroughTm2 = false;
    private AutoFixStatus autoUpdateFw = AutoFixStatus.NA;
    private String autoUpdateFwTarget = null;
    private AutoFixStatus autoUpdateFwCldStatus = AutoFixStatus.NA;
    private boolean lockHasBeenUpdated = false;
    private AutoFixStatus autoConvertLockType = AutoFixStatus.NA;
    private int autoConvertLockTypeTarget = -1;
    private AutoFixStatus autoConvertLockTypeCldStatus = AutoFixStatus.NA;
    private boolean lockHasBeenConverted = false;
    private AutoFixStatus autoFixSettings = AutoFixStatus.NA;
    private boolean allSettingsRetrieved = false;
    private boolean autoFixInProgress = false;

    private boolean mConnected = false, scanningForDevice = false, connectionIsOngoing = false;
    private boolean ignoreNextDisconnectEvent = false;

    private boolean gattShouldReconnect = false;
    private final boolean enableCheckForTm2Rssi = true;
    private boolean enablePeriodicalStatusUpdate = true;
    private boolean checkForAceRssi = true, checkForAceInfo = true, checkForAceTime = true, checkForTm2Rssi = true;

    private int aceRssiDetectedByTm2 = 0, aceRssi = 0;
    /**
     * Both buffers start as zeros. Until 10 samples have arrived, the min/max computed from them
     * includes those zero entries.
     */
    private int[] aceRssiBuffer = new int[10], tm2RssiBuffer = new int[10];
    private int aceRssiMinMaxCount = 1, tm2RssiMinMaxCount = 1;


    private int aceSettingsVersion = 0, aceFwVersionNo = -1;
    private String aceSerialNumber = "";
    private String productIdString = "";
    private int batteryTypeInUse = -1, batteryTypeSetting = -1;
    private int productId = -1;
    private boolean aceType = false, medType = false, splitType = false, gateType = false, gateMiniType = false, uzType = false, canBeConvertedType = false;
    private int aceLockType = -1;
    private int lockType = -1;
    private boolean mShowLockResult = false, counterClockwiseFlag = false, boost_fireUnlockFlag = false;

    private int loginKeyType = 0;

    private final Intent resultIntent = new Intent();
    private final String LIST_NAME = "NAME", LIST_UUID = "UUID";
    private int intentResultCode = Activity.RESULT_OK;
    private boolean uicrApiAvailable = false;
    private String factoryMacAddress = "";
    private String currentMacAddress = "";
    private boolean simulateTm2 = false;
    private int batteryState = -1;
    private String batteryVoltageString = "";
    private int batteryVoltageIntValue = 0;

    private boolean uiEnabled = true;

    private boolean disableLegacyFormatAndDisconnect = false;

    private long waitForQueueStartTime;

    private Handler mWaitForQueueHandler;


    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * The offset is in whole hours, truncated by integer division: +5:30 gives 5, and -3:30 gives
     * -3.
     */
    private int utcOffset = ZonedDateTime.now().getOffset().getTotalSeconds() / 3600;

    public AceInfoActivity()
    {
        loadingSpinner = new LoadingSpinner(this);

        startDfuAfterFixedKey = false;
        utcOffsetAvailable = false;
        aceUtcOffset = 0;
        cldAsyncWorker = null;
        cldChecked = false;
        showQuickConfig = false;
        cldStatus = CldStatus.UNKNOWN;
        cldAdditionalInfo = "";
        lockSettings = new HashMap<>();

        statusRunnable = new Runnable() {
            @Override
            public void run()
            {
                runOnUiThread(() -> {
                    if (!quickConfigDialog.isShowing() && cldStatus == CldStatus.UNREACHABLE) {
                        cldRetry();
                    }
                    // Over TM2, the RSSI comes from the TM2 instead of a remote-RSSI read. The
                    // askForRemoteRssi() call is only made for direct connections.
                    if (btServiceReady() && (connectedThroughTm2 || mBleConnection.askForRemoteRssi()))
                    {
                        int remoteRssi = 0;
                        if (connectedThroughTm2)
                        {
                            remoteRssi = aceRssiDetectedByTm2;
                            // A TM2-reported value of 0 means the TM2 gave no signal strength, so
                            // the label says it cannot report one.
                            if (aceRssiDetectedByTm2 == 0)
                                connectedDeviceRssiLabel.setText(R.string.this_tm2_can_t_report_signal_strength);
                            else
                                connectedDeviceRssiLabel.setText(R.string.SIGNAL_STRENGTH_DETECTED_BY_TM2);
                        }
                        else
                        {
                            remoteRssi = mBleConnection.getRemoteRssi();
                            connectedDeviceRssiLabel.setText(getString(R.string.SIGNAL_STRENGTH_DETECTED_BY_PHONE));
                        }

                        // Update local RSSI bars
                        {

                            String rssiString = "";

                            if (remoteRssi != 0)
                            {
                                // Values at or below -85 dBm are shown in the red style as a weak
                                // signal.
                                TextViewCompat.setTextAppearance(connectedDeviceRssiValue, (remoteRssi > -85) ? valueTextStyle : redTextStyle);
                                TextViewCompat.setTextAppearance(connectedDeviceRssiBars, valueTextStyle);

                                // Shifts the RSSI onto a 0..44 bar scale: -94 dBm maps to 0 and
                                // -50 dBm maps to 44. Anything outside that range is clamped
                                // further down. Subtracting 50 + 44 later converts the value back
                                // to dBm.
                                remoteRssi = 94 + remoteRssi; // Shift RSSI to a positive scale

                                double lastRssi;
                                // The tag holds the previous smoothed value on the shifted scale,
                                // stored as a Double. When there is no tag yet, the first sample
                                // seeds the filter and is shown unsmoothed.
                                if (connectedDeviceRssiBars.getTag() != null)
                                    lastRssi = (double) connectedDeviceRssiBars.getTag();
                                else
                                    lastRssi = remoteRssi;

                                // Smooth the value: the larger the jump, the less weight on the previous value
                                double averagingRatio;
                                // The smoothing weight depends on how far the new sample is from
                                // the previous smoothed value. A jump of 3 or less keeps 98 % of
                                // the old value. A jump of 10 or more keeps only 20 %, so large
                                // real changes show up quickly.
                                int maxCommonVariation = 7;
                                {
                                    double difference = Math.abs((double) remoteRssi - lastRssi);
                                    double commonVariation = Math.min(maxCommonVariation,
                                            Math.max(difference, 3) - 3);

                                    // Worked example: a jump of 6.5 gives commonVariation 3.5 and
                                    // a ratio of 0.98 - 0.5 * 0.78 = 0.59. Old value 30, new value
                                    // 36.5 gives 30 * 0.59 + 36.5 * 0.41 ≈ 32.7.
                                    averagingRatio = 0.98 - ((commonVariation / maxCommonVariation) * 0.78);
                                }

                                double rssi = lastRssi * averagingRatio + (double) remoteRssi * (1 - averagingRatio);

                                // The smoothed value is stored before clamping, so the filter
                                // keeps tracking values outside the 0..44 bar range.
                                connectedDeviceRssiBars.setTag(rssi);

                                // Slides the 10-entry history one step left and appends the newest
                                // smoothed value, converted back to dBm. The oldest sample drops
                                // out.
                                System.arraycopy(tm2RssiBuffer, 1, tm2RssiBuffer, 0, tm2RssiBuffer.length - 1);
                                tm2RssiBuffer[tm2RssiBuffer.length - 1] = (int) (rssi - 50 - 44);

                                connectedDeviceRssiValue.setText(String.format("%s dBm", Math.round(rssi - 50 - 44)));


                                // Clamping to 0..44 happens only here, after the dBm text is set,
                                // so the text can show values beyond the bar range.
                                if (rssi < 0)
                                    rssi = 0;

                                if (rssi > 44)
                                    rssi = 44;



                                // The bar is always 44 characters wide, one per step of the
                                // shifted scale. Only the first rssi characters are coloured.
                                for (int i = 0; i < 44; i++)
                                    rssiString += "|";

                                Spannable spanText = new SpannableString(rssiString);

                                for (int i = 0; i < rssiString.length(); i++)
                                {
                                    // Unlit bars get an almost transparent black, so the full bar
                                    // width stays visible.
                                    int hue = Color.argb(32, 0, 0, 0);
                                    if (i < rssi)
                                    {
                                        // Hue runs from 0 (red) at the first bar toward 120
                                        // (green). It reaches 120 at bar 29.3 (44 / 1.5) and is
                                        // capped there, so the top third of the bar is all green.
                                        // Example: bar 11 gives hue 45.
                                        float value =  (float) i * 1.5f / 44f * 120f;
                                        value = Math.min(value, 120);
                                        float[] hsvValues = { value, 1, 0.8f };
                                        hue = Color.HSVToColor(hsvValues);
                                    }
                                    spanText.setSpan(new ForegroundColorSpan(hue), i, i+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                }
                                connectedDeviceRssiBars.setText(spanText);


                                // Update RSSI min/max
                                int Rssimin = 0, Rssimax = 0;
                                // A copy is sorted so the history buffer keeps its time order for
                                // the next shift.
                                int[] tm2RssiSorted = new int[tm2RssiBuffer.length];
                                System.arraycopy(tm2RssiBuffer, 0, tm2RssiSorted, 0, tm2RssiBuffer.length);
                                Arrays.sort(tm2RssiSorted);
                                Rssimax = tm2RssiSorted[tm2RssiSorted.length - 1];
                                Rssimin = tm2RssiSorted[0];

                                if (simulateTm2)
                                {
                                    // Only with simulateTm2 set, min/max is stored once every 10
                                    // ticks. The counter runs 1..10 and wraps back to 1.
                                    if (tm2RssiMinMaxCount == 10)
                                        DeviceScanActivity.storeRssiData(Rssimin, Rssimax);
                                    tm2RssiMinMaxCount++;
                                    if (tm2RssiMinMaxCount > 10)
                                        tm2RssiMinMaxCount = 1;
                                }

                            }
                            else
                            {
                                TextViewCompat.setTextAppearance(connectedDeviceRssiValue, infoTextStyle);
                                TextViewCompat.setTextAppearance(connectedDeviceRssiBars, infoTextStyle);
                                // A zero RSSI is treated as "no reading": placeholder text and the
                                // neutral style are shown instead of bars.
                                connectedDeviceRssiValue.setText(" --- ");
                            }

                        }


                        // Update ACE RSSI bars
                        if (aceRssi != 0)
                        {
                            String rssiString = "";
                            // Same shift, smoothing and bar drawing as the connected-device bars.
                            // The state is kept in this view's own tag, so the two filters never
                            // mix.
                            remoteRssi = 94 + aceRssi; // Shift RSSI to a positive scale

                            double lastRssi;
                            if (thisDeviceRssiBars.getTag() != null)
                                lastRssi = (double) thisDeviceRssiBars.getTag();
                            else
                                lastRssi = remoteRssi;

                            // Smooth the value: the larger the jump, the less weight on the previous value
                            double averagingRatio;
                            int maxCommonVariation = 7;
                            {
                                double difference = Math.abs((double) remoteRssi - lastRssi);
                                double commonVariation = Math.min(maxCommonVariation,
                                        Math.max(difference, 3) - 3);

                                averagingRatio = 0.98 - ((commonVariation / maxCommonVariation) * 0.78);
                            }

                            double rssi = lastRssi * averagingRatio + (double) remoteRssi * (1 - averagingRatio);

                            thisDeviceRssiBars.setTag(rssi);
                            thisDeviceRssiValue.setText(String.format("%s dBm", Math.round(rssi - 50 - 44)));


                            if (rssi < 0)
                                rssi = 0;

                            if (rssi > 44)
                                rssi = 44;


                            for (int i = 0; i < 44; i++)
                                rssiString += "|";

                            Spannable spanText = new SpannableString(rssiString);

                            for (int i = 0; i < rssiString.length(); i++)
                            {
                                int hue = Color.argb(32, 0, 0, 0);
                                if (i < rssi)
                                {
                                    float value =  (float) i * 1.5f / 44f * 120f;
                                    value = Math.min(value, 120);
                                    float[] hsvValues = { value, 1, 0.8f };
                                    hue = Color.HSVToColor(hsvValues);
                                }
                                spanText.setSpan(new ForegroundColorSpan(hue), i, i+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            }
                            thisDeviceRssiBars.setText(spanText);

                        }
                        else
                        {
                            thisDeviceRssiValue.setText(" --- ");
                            TextViewCompat.setTextAppearance(thisDeviceRssiValue, infoTextStyle);
                            TextViewCompat.setTextAppearance(thisDeviceRssiBars, infoTextStyle);
                        }


                        // Update current time
                        Calendar calendar = new GregorianCalendar();
                        // Shows the lock's clock rather than the phone's by removing the measured
                        // offset aceTimeDifference from the current phone time.
                        calendar.setTimeInMillis(calendar.getTimeInMillis()-aceTimeDifference);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String date = dateFormat.format(calendar.getTime());
                        local_time_value.setText(date);

                        // New requests are only issued when no TM2 or ACE operation is
                        // outstanding. Otherwise this tick only logs the queue state, so polling
                        // never interleaves with other commands.
                        if ((ongoingTm2Operations == 0) && (ongoingAceOperations == 0) && !simulateTm2)
                        {
                            long currentTime = System.currentTimeMillis();

                            // Ask TM2 for the ACE RSSI
                            if (connectedThroughTm2 && (mBleConnection.tm2ApiImpl.tm2Api.getApiVersion() >= 2))
                            {
                                // At most one TM2 RSSI request per second. The flag is cleared so
                                // no further normal request goes out until it is set true again.
                                if (((currentTime - lastTimeWeCheckedTm2Rssi) >= 1000) && checkForTm2Rssi)
                                {
                                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "****************** Asking for ACE RSSI through TM2... ***********************");
                                    lastTimeWeCheckedTm2Rssi = currentTime;
                                    mBleConnection.tm2ApiImpl.getTm2AceRssi();
                                    checkForTm2Rssi = false;
                                }

                                // After 5 s with no new request, old values are greyed out and a
                                // request is forced regardless of the flag. Resetting the
                                // timestamp means this fires at most every 5 s.
                                if ((currentTime - lastTimeWeCheckedTm2Rssi) >= 5000)
                                {
                                    DeviceScanActivity.logError("MyApp_AceInfo","---------- No RSSI received from TM2 for a long time, graying out old values in UI." );
                                    TextViewCompat.setTextAppearance(connectedDeviceRssiValue, infoTextStyle);
                                    TextViewCompat.setTextAppearance(connectedDeviceRssiBars, infoTextStyle);

                                    lastTimeWeCheckedTm2Rssi = currentTime;
                                    mBleConnection.tm2ApiImpl.getTm2AceRssi();
                                    checkForTm2Rssi = false;
                                }
                            }

                            if (enablePeriodicalStatusUpdate)
                            {
                                // Update info status (2 s.)
                                if (((currentTime - lastTimeWeCheckedAceStatus) >= 2000) && checkForAceInfo)
                                {
                                    checkForAceInfo = false;
                                    lastTimeWeCheckedAceStatus = currentTime;

                                    mBleConnection.aceApiImpl.aceGetBatteryInfo();
                                    mBleConnection.aceApiImpl.aceGetStatus();
                                }

                                // 5 s without a fresh status poll is treated as stale. The battery
                                // is hidden under the overlay and temperature and voltage are
                                // greyed.
                                if ((currentTime - lastTimeWeCheckedAceStatus) >= 5000)
                                {
                                    DeviceScanActivity.logError("MyApp_AceInfo","---------- No InfoStatus received from ACE for a long time, graying out old values in UI." );

                                    batteryHideOverlay.setVisibility(View.VISIBLE);
                                    TextViewCompat.setTextAppearance(temperatureValue, infoTextStyle);
                                    TextViewCompat.setTextAppearance(batteryVoltageValue, infoTextStyle);

                                    checkForAceInfo = false;
                                    lastTimeWeCheckedAceStatus = currentTime;
                                    mBleConnection.aceApiImpl.aceGetBatteryInfo();
                                    mBleConnection.aceApiImpl.aceGetStatus();
                                }


                                // Update time (60 s.)
                                if (((currentTime - lastTimeWeCheckedAceTime) >= 60000) && checkForAceTime)
                                {
                                    checkForAceTime = false;
                                    lastTimeWeCheckedAceTime = currentTime;
                                    mBleConnection.aceApiImpl.getAceTime();
                                }

                                // The stale check for time is 61 s: one second of grace after the
                                // 60 s poll interval.
                                if ((currentTime - lastTimeWeCheckedAceTime) >= 61000)
                                {
                                    DeviceScanActivity.logError("MyApp_AceInfo","---------- No Time received from ACE for a long time, graying out old values in UI." );

                                    TextViewCompat.setTextAppearance(local_time_value, infoTextStyle);

                                    checkForAceTime = false;
                                    lastTimeWeCheckedAceTime = currentTime;
                                    mBleConnection.aceApiImpl.getAceTime();
                                }


                                // Update RSSI
                                if (((currentTime - lastTimeWeCheckedAceRssi) >= 1000) && checkForAceRssi)
                                {
                                    checkForAceRssi = false;
                                    lastTimeWeCheckedAceRssi = currentTime;
                                    mBleConnection.aceApiImpl.aceGetRssi();
                                }

                                // The lock RSSI is polled every 1 s and treated as stale after 5
                                // s, mirroring the TM2 RSSI logic.
                                if ((currentTime - lastTimeWeCheckedAceRssi) >= 5000)
                                {
                                    DeviceScanActivity.logError("MyApp_AceInfo","---------- No RSSI received from ACE for a long time, graying out old values in UI." );

                                    TextViewCompat.setTextAppearance(thisDeviceRssiValue, infoTextStyle);
                                    TextViewCompat.setTextAppearance(thisDeviceRssiBars, infoTextStyle);

                                    checkForAceRssi = false;
                                    lastTimeWeCheckedAceRssi = currentTime;
                                    mBleConnection.aceApiImpl.aceGetRssi();

                                }
                            }
                        }
                        else
                        {
                            if (!simulateTm2)
                            {
                                DeviceScanActivity.logDebug("MyApp_AceInfo","****************** Waiting for send queue to be empty... ***********************");
                                DeviceScanActivity.logDebug("MyApp_AceInfo","ongoingTm2Operations: " + ongoingTm2Operations);
                                DeviceScanActivity.logDebug("MyApp_AceInfo","TM2 is writing: " + mBleConnection.isTm2Writing());
                                DeviceScanActivity.logDebug("MyApp_AceInfo","ongoingAceOperations: " + ongoingAceOperations);
                                DeviceScanActivity.logDebug("MyApp_AceInfo","ACE is writing: " + mBleConnection.isAceWriting());
                                mBleConnection.isWriteQueueEmpty();
                            }
                        }
                    }

                    // Start timer to get RSSI update again
                    mRssiHandler.removeCallbacksAndMessages(null);
                    mRssiHandler.postDelayed(statusRunnable, 500);

                });
            }
        };

        waitForQueueTimeOut = 2000;

        // Waits until the write queue is empty (or times out) and then finishes
        WaitForQueueRunnable = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    // Re-checks every 500 ms while writes or operations are pending. After 2000 ms
                    // from waitForQueueStartTime it finishes anyway. A null connection finishes
                    // immediately.
                    if (mBleConnection != null && (System.currentTimeMillis() - waitForQueueStartTime) < 2000 && (!mBleConnection.isWriteQueueEmpty() || ongoingTm2Operations > 0 || ongoingAceOperations > 0))
                    {
                        if (DeviceScanActivity.debugMode)
                        {
                            DeviceScanActivity.logDebug("MyApp_AceInfo","****************** Waiting for send queue to be empty so we can finish... ***********************");
                            DeviceScanActivity.logDebug("MyApp_AceInfo","Send queue is empty: " + mBleConnection.isWriteQueueEmpty());
                            DeviceScanActivity.logDebug("MyApp_AceInfo","ongoingTm2Operations: " + ongoingTm2Operations);
                            DeviceScanActivity.logDebug("MyApp_AceInfo","ongoingAceOperations: " + ongoingAceOperations);
                        }

                        mWaitForQueueHandler.removeCallbacksAndMessages(null);
                        mWaitForQueueHandler.postDelayed(WaitForQueueRunnable, 500);
                    }
                    else
                    {
                        doFinish();
                    }
                });
            }
        };


        // Handles various events fired by the Service.
        // ACTION_GATT_CONNECTED: connected to a GATT server.
        // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
        // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();

                DeviceScanActivity.logDebug("MyApp_AceInfo", "***************** Action received: " + action);

                // Bluetooth state changes and the command broadcasts below are handled before the
                // address filter, so they apply whatever address they carry.
                if (Objects.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);

                    // -1 is the default when an extra is missing. Such broadcasts are ignored.
                    if (state >= 0 && previousState >= 0)
                    {
                        boolean isTurnedOn = (state == BluetoothAdapter.STATE_ON);
                        boolean wasTurnedOn = (previousState == BluetoothAdapter.STATE_ON);

                        if (wasTurnedOn && !isTurnedOn)
                        {
                            //If Bluetooth was disabled, disconnect any active devices
                            DeviceScanActivity.logError("MyApp_AceInfo", "Bluetooth has been turned off!");
                            // The synthetic disconnect carries mDeviceAddress, so it passes the
                            // address filter and runs the normal disconnect path.
                            Intent disconnectIntent = new Intent(ACTION_GATT_DISCONNECTED);

                            disconnectIntent.putExtra("com.example.bluetooth.le.EXTRA_BLE_ADDRESS", mDeviceAddress);
                            sendBroadcast(disconnectIntent);

                        }
                        else if (!wasTurnedOn && isTurnedOn)
                        {
                            DeviceScanActivity.logDebug("MyApp_AceInfo", "Bluetooth has been turned on!");

                        }

                    }
                }
                else if ("CLD_CHECK_RESPONSE".equals(action))
                {
                    // A response without a result extra is dropped, so cldChecked stays unchanged.
                    String result = intent.getStringExtra("CLD_CHECK_RESULT");
                    if (result == null) {
                        return;
                    }

                    String cldFwVersion = cldAsyncWorker.getCldFwVersion();
                    int cldLockType = cldAsyncWorker.getCldLockType();
                    // The additional info is cleared on every response. Only the unreachable
                    // results set it again.
                    cldAdditionalInfo = "";

                    switch (result) {
                        case "CLD_CHECK_RESULT_LOCK_REGISTRATION_UNKNOWN":
                            DeviceScanActivity.logDebug("MyApp_AceInfo", "CLD: CLD_CHECK_RESULT_LOCK_REGISTRATION_UNKNOWN");
                            cldStatus = CldStatus.UNREACHABLE;
                            cldAdditionalInfo = "Unknown error, CLD status unknown";
                            break;
                        case "CLD_CHECK_RESULT_CLD_NOT_REACHABLE":
                            DeviceScanActivity.logDebug("MyApp_AceInfo", "CLD: CLD_CHECK_RESULT_CLD_NOT_REACHABLE");
                            cldStatus = CldStatus.UNREACHABLE;
                            cldAdditionalInfo = "Cannot reach CLD, the server is not responding";
                            break;
                        case "CLD_CHECK_RESULT_NO_INTERNET":
                            DeviceScanActivity.logDebug("MyApp_AceInfo", "CLD: CLD_CHECK_RESULT_NO_INTERNET");
                            cldStatus = CldStatus.UNREACHABLE;
                            cldAdditionalInfo = "No internet connection";
                            break;
                        case "CLD_CHECK_RESULT_LOCK_NOT_REGISTERED":
                            DeviceScanActivity.logDebug("MyApp_AceInfo", "CLD: CLD_CHECK_RESULT_LOCK_NOT_REGISTERED");
                            cldStatus = CldStatus.NOT_REGISTERED;
                            break;
                        case "CLD_CHECK_RESULT_FW_VERSION_NOT_UPDATED":
                            DeviceScanActivity.logDebug("MyApp_AceInfo", "CLD: CLD_CHECK_RESULT_FW_VERSION_NOT_UPDATED");
                            autoUpdateFwCldStatus = AutoFixStatus.FAILED;
                            break;
                        case "CLD_CHECK_RESULT_LOCK_TYPE_NOT_UPDATED":
                            DeviceScanActivity.logDebug("MyApp_AceInfo", "CLD: CLD_CHECK_RESULT_LOCK_TYPE_NOT_UPDATED");
                            autoConvertLockTypeCldStatus = AutoFixStatus.FAILED;
                            break;
                        case "CLD_CHECK_RESULT_FW_VERSION_UPDATED":
                            DeviceScanActivity.logDebug("MyApp_AceInfo", "CLD: CLD_CHECK_RESULT_FW_VERSION_UPDATED");
                            autoUpdateFwCldStatus = AutoFixStatus.DONE;
                            break;
                        case "CLD_CHECK_RESULT_LOCK_TYPE_UPDATED":
                            DeviceScanActivity.logDebug("MyApp_AceInfo", "CLD: CLD_CHECK_RESULT_LOCK_TYPE_UPDATED");
                            autoConvertLockTypeCldStatus = AutoFixStatus.DONE;
                            break;
                        case "CLD_CHECK_RESULT_LOCK_REGISTERED":
                            DeviceScanActivity.logDebug("MyApp_AceInfo", "CLD: CLD_CHECK_RESULT_LOCK_REGISTERED");
                            // Registered counts as a full match only when both the lock's firmware
                            // version string and its product ID equal what the CLD reports.
                            // Otherwise it is REGISTERED_WITH_DIFF.
                            boolean matchingSwVersion = Objects.equals(cldFwVersion, AceDfuActivity.versionStringFromNumber(aceFwVersionNo));
                            boolean matchingLockType = cldLockType == productId;
                            if (matchingSwVersion && matchingLockType) {
                                cldStatus = CldStatus.REGISTERED;
                            } else {
                                cldStatus = CldStatus.REGISTERED_WITH_DIFF;
                            }
                            break;
                    }

                    // Set for any non-null result, including ones that match no case, before the
                    // auto-fix state is re-evaluated.
                    cldChecked = true;
                    handleAutoFixStatusChange(false);


                } else if ("ACTION_CHANGE_PRODUCT_TYPE".equals(action)) {
                    // A negative or missing product ID is rejected before anything is stopped.
                    wantToConvertLockTo = intent.getIntExtra("EXTRAS_PRODUCT_ID", -1);
                    if (wantToConvertLockTo < 0)
                    {
                        DeviceScanActivity.logError("MyApp_AceInfo","Received ACTION_CHANGE_PRODUCT_ID, but no product ID to change to. Ignoring broadcast.");
                        return;
                    }
                    DeviceScanActivity.logVerbose("MyApp_AceInfo","---------- ACTION_CHANGE_PRODUCT_ID to " + wantToConvertLockTo);

                    // Polling is stopped first, so status requests don't interleave with the
                    // conversion commands.
                    stopHandler(mRssiHandler);
                    stopHandler(mHandler);

                    // The conversion runs directly only when no fixed key is needed: a non-ACE
                    // lock that is either not a gate-mini or already has its key. Otherwise the
                    // key is fetched first, and wantToConvertLockTo stays set for use once it
                    // arrives.
                    if (!aceType && (!gateMiniType || (pFixedKey != null)))
                    {
                        changeAceProductId(wantToConvertLockTo);
                        wantToConvertLockTo = -1;
                    }
                    else
                    {
                        mBleConnection.aceApiImpl.getAceFixedKey(); // Get the fixed key before converting lock type
                    }

                }
                else if ("ACTION_GET_NEW_SECRET".equals(action)) {
                    DeviceScanActivity.logVerbose("MyApp_AceInfo","---------- ACTION_GET_NEW_SECRET");

                    askForNewSecret();

                }
                else if ("ACTION_SET_NEW_BLE_ADDRESS".equals(action)) {
                    String deviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
                    if (deviceAddress == null)
                    {
                        DeviceScanActivity.logError("MyApp_AceInfo","No BLE address received in intent ACTION_SET_NEW_BLE_ADDRESS!");
                        return;
                    }
                    DeviceScanActivity.logVerbose("MyApp_AceInfo","---------- ACTION_SET_NEW_BLE_ADDRESS: " + deviceAddress);


                    setNewBleAddress(deviceAddress);

                }


                else if ("ACTION_ACE_ENTER_DFU_MODE".equals(action)) {
                    DeviceScanActivity.logVerbose("MyApp_AceInfo","---------- ACTION_ENTER_DFU_MODE");

                    stopHandler(mRssiHandler);
                    stopHandler(mHandler);

                    if (!aceType && (!gateMiniType || (pFixedKey != null)))
                        enterDfuMode();
                    else
                    {
                        // Records that DFU should start once the fixed key has been received.
                        startDfuAfterFixedKey = true;
                        mBleConnection.aceApiImpl.getAceFixedKey(); // Get the fixed key before turning on DFU mode
                    }

                }

                else if ("INFO_ACE_DFU_SUCCEEDED".equals(action) || "INFO_ACE_DFU_FAILED".equals(action)) {

                    if ("INFO_ACE_DFU_SUCCEEDED".equals(action))
                    {
                        DeviceScanActivity.logVerbose("MyApp_AceInfo","QuickConfig: FW updated!");
                        autoUpdateFw = AutoFixStatus.DONE;
                        lockHasBeenUpdated = true;
                        String currentFw = intent.getStringExtra("EXTRAS_CURRENT_FW");

                        // cldRetry() is called here so that a worker exists before it is used on
                        // the next line.
                        if (cldAsyncWorker == null) {
                            cldRetry();
                        }
                        cldAsyncWorker.updateLockFwVersion(currentFw);
                        quickConfigDialog.setCldState(1);

                        // The faked firmware string is only replaced when one is already in use.
                        // An empty string stays empty.
                        if (!fakedFwString.isEmpty())
                            fakedFwString = currentFw;
                    }
                    else
                    {
                        DeviceScanActivity.logVerbose("MyApp_AceInfo","QuickConfig: FW update failed!");
                        autoUpdateFw = AutoFixStatus.FAILED;
                    }

                    if (connectedThroughTm2)
                    {
                        // Over TM2, only the lock link is dropped. The flag makes the next
                        // disconnect event keep the activity open.
                        ignoreNextDisconnectEvent = true; // We just want to disconnect from the Lock, not from TM2!
                        if (mBleConnection != null)
                            mBleConnection.disconnect();
                    }

                    // Start scan immediately
                    String scanAddress;
                    String secondAddress = null;

                    // Over TM2, the scan targets the TM2 address, with the lock address as a
                    // second target.
                    if (connectedThroughTm2)
                    {
                        scanAddress = mDeviceAddress;
                        secondAddress = aceAddress;
                    }
                    else
                    {
                        scanAddress = aceAddress;
                    }

                    // Scans for 30 s for the device to come back after DFU. If scanning cannot
                    // start, the activity closes once the alert is dismissed.
                    if (startBleScanning(scanAddress, secondAddress, 30000))
                    {
                        DeviceScanActivity.logVerbose("MyApp_AceInfo","Scanning started successfully.");
                    }
                    else
                    {
                        DeviceScanActivity.logError("MyApp_AceInfo","Couldn't start scanning, exiting now.");
                        showAlertMessage(getString(R.string.TITLE_ACTIVITY_SETTINGS_ACE), "Couldn't start scanning for Carelock.", () -> {
                            finish();
                        });
                    }
                }


                else if (mDeviceAddress == null || !mDeviceAddress.equals(intent.getStringExtra("com.example.bluetooth.le.EXTRA_BLE_ADDRESS")))
                {
                    // Ignore events for other addresses
                    return;
                }
                else if (ACTION_GATT_CONNECTED.equals(action)) {

                    loadingSpinner.updateProgress(loadingSpinner.getProgress() + 1);

                    DeviceScanActivity.logVerbose("MyApp_AceInfo","---------- ACTION_GATT_CONNECTED");

                    // A fresh handler for the status loop is created on each connect.
                    mRssiHandler = new Handler();
                    ignoreNextDisconnectEvent = false;
                }
                else if (ACTION_GATT_DISCONNECTED.equals(action)) {

                    DeviceScanActivity.logVerbose("MyApp_AceInfo","---------- ACTION_GATT_DISCONNECTED");
                    enableUi(false);

                    // This check comes before the DFU and TM2 handling, so a disconnect after
                    // disabling legacy advertising only marks the link down and keeps the
                    // activity.
                    if (disableLegacyFormatAndDisconnect) {
                        disableLegacyFormatAndDisconnect = false;
                        DeviceScanActivity.logVerbose("MyApp_AceInfo","We have just disabled legacy advertising and the lock is now disconnected. Will not exit the activity...");
                        mConnected = false;
                        return;
                    }

                    // Are we connected through TM2 and the DFU process just finished?
                    if (ignoreNextDisconnectEvent)
                    {
                        ignoreNextDisconnectEvent = false;
                        DeviceScanActivity.logVerbose("MyApp_AceInfo","Carelock DFU finished (connected through TM2). Will stay in the activity while TM2 is restarted.");
                        mConnected = false;
                    }
                    else if (mConnected)
                    {
                        if (simulateTm2)
                            DeviceScanActivity.storeRssiData("Disconnected at " + DeviceScanActivity.currentDateTimeString());

                        mConnected = false;
                        aceIsAccessible = 0;

                        // A disconnect while DFU mode was requested is expected. Polling and the
                        // delayed error notice are cancelled, and DFU-entered is broadcast on the
                        // next main-loop turn.
                        if (requestedDfuMode)
                        {
                            requestedDfuMode = false;

                            // Cancel the scheduled error broadcast
                            stopHandler(mRssiHandler);
                            stopHandler(mHandler);
                            DeviceScanActivity.logVerbose("MyApp_AceInfo","Cancelling the scheduled error broadcast.");
                            stopHandler(mDelayedNotificationHandler);

                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                DeviceScanActivity.logVerbose("MyApp_AceInfo","Broadcasting INFO_DFU_MODE_ENTERED");
                                broadcastUpdate("INFO_DFU_MODE_ENTERED");
                            }, 0);

                            return;
                        }
                        else if (bleMacChanged || lockTypeChanged)
                        {
                            // Scan for the lock again after its address or product type was changed

                            bleMacChanged = false;
                            lockTypeChanged = false;

                            stopHandler(mRssiHandler);
                            stopHandler(mHandler);

                            String scanAddress;
                            String secondAddress = null;
                            int adjustedScanTime;

                            if (connectedThroughTm2)
                            {
                                scanAddress = mDeviceAddress;
                                secondAddress = aceAddress;
                                adjustedScanTime = 40000;
                            }
                            else
                            {
                                scanAddress = aceAddress;
                                adjustedScanTime = 10000; // 10 seconds
                            }

                            if (startBleScanning(scanAddress, secondAddress, adjustedScanTime))
                            {
                                DeviceScanActivity.logVerbose("MyApp_AceInfo","Scanning started successfully.");
                            }
                            else
                            {
                                DeviceScanActivity.logError("MyApp_AceInfo","Couldn't start scanning!");
                                showAlertMessage(getString(R.string.TITLE_ACTIVITY_SETTINGS_ACE), "Couldn't start scanning for Carelock.", () -> {
                                    finish();
                                });
                            }

                            return;

                        }

                        // An unexpected drop of an established link closes the activity.
                        DeviceScanActivity.logError("MyApp_AceInfo","Connection lost, exiting now");
                        finish();
                    }
                    else
                    {
                        // A disconnect before the link was established goes to a reconnect attempt
                        // or finish.
                        reconnectOrFinish();
                    }
                }
                else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

                    // All notification enables are attempted even if one fails, so every failure
                    // is logged.
                    boolean everythingOk = true;

                    if (!setCharacteristicNotification(UUID.fromString(SampleGattAttributes.ACE_CHARACTERISTIC), true))
                    {
                        DeviceScanActivity.logError("MyApp_AceInfo","---------- Couldn't enable notifications on the ACE characteristic.");
                        everythingOk = false;
                    }

                    loadingSpinner.updateProgress(loadingSpinner.getProgress() + 1);

                    if (!setCharacteristicNotification(UUID.fromString(SampleGattAttributes.ACE_AUTH_AND_STREAM_CHARACTERISTIC), true))
                    {
                        DeviceScanActivity.logError("MyApp_AceInfo","---------- Couldn't enable notifications on the ACE Auth and Stream characteristic.");
                        everythingOk = false;
                    }

                    loadingSpinner.updateProgress(loadingSpinner.getProgress() + 1);

                    // The TM2 characteristic is only needed when routed through TM2, and is
                    // skipped while legacy format is being disabled.
                    if (connectedThroughTm2 && !disableLegacyFormatAndDisconnect)
                    {
                        if (!setCharacteristicNotification(UUID.fromString(SampleGattAttributes.TM2_CHARACTERISTIC), true))
                        {
                            DeviceScanActivity.logError("MyApp_AceInfo","---------- Couldn't enable notifications on the TM2 characteristic.");
                            everythingOk = false;
                        }
                    }


                    if (!everythingOk)
                    {
                        // Over TM2, a failure triggers a reconnect attempt. A direct connection is
                        // cancelled.
                        if (connectedThroughTm2)
                            reconnectOrFinish();
                        else
                        {
                            intentResultCode = Activity.RESULT_CANCELED;
                            finish();
                        }
                        return;
                    }

                    // Per-connection state is reset only after all notifications are enabled.
                    lockHasBeenConverted = false;
                    lockHasBeenUpdated = false;
                    gattShouldReconnect = false;
                    mConnected = true;
                    uiFixed = false;

                    initUI(true);


                    DeviceScanActivity.logVerbose("MyApp_AceInfo","All characteristics found and enabled.");
                    loadingSpinner.updateProgress(loadingSpinner.getProgress() + 1);

                    if (btServiceReady())
                    {
                        DeviceScanActivity.logDebug("MyApp_AceInfo","QuickConfig: Start collecting data...");
                        // Data collection starts with the firmware version request.
                        mBleConnection.aceApiImpl.aceGetFwVersion();

                    }
                }
                else if (ACTION_DATA_AVAILABLE.equals(action)) {

                    if (loadingSpinner.isShowing())
                        loadingSpinner.updateProgress(loadingSpinner.getProgress() + 1);

                    debugTest++;

                    String characteristicString = intent.getStringExtra("com.example.bluetooth.le.EXTRA_CHARACTERISTIC");
                    // A missing characteristic becomes an empty string, which matches nothing and
                    // is logged as unknown.
                    if (characteristicString == null)
                        characteristicString = "";

                    // Responses are routed by characteristic UUID, ignoring case. The sent bytes
                    // go along with the received bytes, so the parser can pair a reply with its
                    // request.
                    if (characteristicString.equalsIgnoreCase(SampleGattAttributes.ACE_CHARACTERISTIC))
                        mBleConnection.aceApiImpl.parseReceivedAceData(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_RECEIVED"), intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_SENT"), false);

                    else if (characteristicString.equalsIgnoreCase(SampleGattAttributes.ACE_AUTH_AND_STREAM_CHARACTERISTIC))
                        mBleConnection.aceApiImpl.parseReceivedAceAuthData(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_RECEIVED"), intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_SENT"));

                    else if (characteristicString.equalsIgnoreCase(SampleGattAttributes.TM2_CHARACTERISTIC))
                        mBleConnection.tm2ApiImpl.parseReceivedTm2Data(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_RECEIVED"), intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_SENT"));

                    else
                        DeviceScanActivity.logError("MyApp_AceInfo","---------- Data received from unknown characteristic! Ignoring.");

                    DeviceScanActivity.logVerbose("MyApp_AceInfo","debugTest = " + debugTest);
                }
                else if (ACTION_FAILED_TO_WRITE_DATA.equals(action)) {

                    String characteristicString = intent.getStringExtra("com.example.bluetooth.le.EXTRA_CHARACTERISTIC");

                    DeviceScanActivity.logError("MyApp_AceInfo", "Failed to send data to " + BleConnection.nameFromUUID(UUID.fromString(characteristicString))
                            + ". Tried to send: " + byteArrayToString(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_SENT")));
                }
            }
        };
    }

}
