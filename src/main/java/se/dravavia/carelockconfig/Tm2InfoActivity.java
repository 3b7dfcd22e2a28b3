/*
 * Android screen that connects over Bluetooth LE to one TM2 unit, reads its settings into
 * on-screen fields and writes the user's edits back. Connection progress arrives as broadcasts
 * handled by mGattUpdateReceiver. When services are discovered, notifications are enabled. The
 * firmware and API versions are then read, authentication runs for newer APIs, and
 * startCollectingData queues the reads. Their replies come back through the callbacks installed in
 * setupBleConnectionCallbacks. Each field keeps its last device-confirmed value in its view tag;
 * dialog results are compared against those tags, shown grey until confirmed, then written and
 * read back. A repeating loop draws smoothed signal-strength bars, and the screen ends by
 * returning a result intent to its parent or by handing over to ACE settings or firmware upgrade.
 */
package se.dravavia.carelockconfig;

import android.animation.LayoutTransition;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Implements the completion listeners of several dialogs, so every dialog opened here reports back
 * through the onComplete overloads, onNumberSet and the two cancel-pairing methods further down.
 */
public class Tm2InfoActivity extends AppCompatActivity implements SetNumberDialog.OnCompleteListener, SetPortDialog.OnCompleteListener,
        EditTx75IdDialog.OnCompleteListener, SetTm2NameDialog.OnCompleteListener, AcePairDialog.OnCompleteListener, Tx75PairDialog.OnCompleteListener {

    private static final String TAG = "MyApp_Tm2Info";
    /**
     * Prefix built from the canonical class name, so the private GATT actions below are specific
     * to this class and are matched only by this activity's receiver filter.
     */
    private static final String INTENT_PREFIX=Tm2InfoActivity.class.getCanonicalName() + ".";
    /**
     * These two action names carry no prefix and are matched exactly in the receiver:
     * ACTION_ENTER_DFU_MODE starts enterDfuMode, and INFO_TM2_DFU_DONE reconnects to the same
     * address after an upgrade.
     */
    public static final String INFO_TM2_DFU_DONE = "INFO_TM2_DFU_DONE";

    public static final String ACTION_ENTER_DFU_MODE ="ACTION_TM2_ENTER_DFU_MODE";


    /**
     * Actions handed to BleConnection in connectToDevice. It reports connection state, received
     * data and write failures by broadcasting them, with the device address in an extra that the
     * receiver compares with mDeviceAddress.
     */
    private final static String ACTION_GATT_CONNECTED =
            INTENT_PREFIX + "ACTION_GATT_CONNECTED";
    private final static String ACTION_GATT_DISCONNECTED =
            INTENT_PREFIX + "ACTION_GATT_DISCONNECTED";
    private final static String ACTION_GATT_SERVICES_DISCOVERED =
            INTENT_PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    private final static String ACTION_DATA_AVAILABLE =
            INTENT_PREFIX + "ACTION_DATA_AVAILABLE";
    private final static String ACTION_FAILED_TO_WRITE_DATA =
            INTENT_PREFIX + "ACTION_FAILED_TO_WRITE_DATA";
    private final static String ACTION_DFU_PROGRESS = INTENT_PREFIX + "ACTION_DFU_PROGRESS";

    // Toggle this to enable/disable checking for ACE RSSI.
    private boolean checkForAceRssi = true;
    // Toggle this to enable/disable checking for TM2 RSSI.
    private boolean checkForTm2Rssi = true;
    /**
     * Master switch for ACE RSSI polling in rssiRunnable. checkForAceRssi is the per-request flag:
     * it is cleared when a request goes out and set again by onInfoRssi.
     */
    private boolean enableCheckForAceRssi = true;


    /* BLE communication */
    static private boolean gattReceiverRegistered = false;
    /**
     * Created in connectToDevice, with callbacks installed before initialize. It is set to null
     * after a connect timeout, in onDestroy, and in onResume when the TM2 reports an API below 2,
     * which forces a fresh connection.
     */
    private BleConnection mBleConnection;
    /**
     * True only after notifications were enabled in the services-discovered step. The disconnect
     * handler uses it to tell a dropped working link (hand over, DFU or finish) from a failed
     * attempt (retry).
     */
    private boolean mConnected = false;
    /**
     * Retry counter for reconnectOrFinish, reset by connectToDevice. Retries run while it is below
     * MAX_GATT_RECONNECTION_ATTEMPTS, so at most five retries follow the first connect call, six
     * calls in total.
     */
    private int gattConnectionAttempts = 0;
    private static final int MAX_GATT_RECONNECTION_ATTEMPTS = 5;
    /**
     * Holds the boolean returned by the last connect call. reconnectOrFinish retries only while it
     * is true; stopBLE and a completed setup clear it.
     */
    private boolean gattShouldReconnect = false;
    /**
     * Timeout in milliseconds for both the connecting spinner and the data-loading spinner; when
     * it expires, a failure result finishes the screen.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    private static final int GATT_RECONNECTION_DELAY = 1000;
    /**
     * Number of TM2 writes in flight. It is raised in onDataStartWrite, lowered on end of write or
     * on no response, and clamped at zero. rssiRunnable sends no RSSI requests while it or the ACE
     * count is nonzero.
     */
    private int ongoingTm2Operations = 0;
    /**
     * The two counters are changed only inside synchronized blocks on these static lock objects,
     * in both the TM2 and the ACE callback sets.
     */
    public static final Object ongoingTm2Operationslock = new Object();
    private int ongoingAceOperations = 0;
    public static final Object ongoingAceOperationslock = new Object();
    /**
     * Delay in milliseconds before INFO_DFU_MODE_ENTERED is broadcast once the TM2 drops the link;
     * zero posts it on the next main-loop turn.
     */
    private static final int DELAY_BEFORE_DFU = 0;
    /**
     * Set by enterDfuMode and consumed by the disconnect handler, which then broadcasts
     * INFO_DFU_MODE_ENTERED instead of finishing the screen.
     */
    private boolean requestedDfuMode = false;

    /* Interface */
    private LoadingSpinner loadingSpinner = new LoadingSpinner(this);
    private MySnackbar mySnackbar;
    /**
     * Cleared in onPause and set in onResume; it is read only through thisActivityHasFocus.
     */
    private boolean activityHasFocus = true;
    /**
     * TM2 access level from the launching intent, NO_UNLOCK when absent. NO_RESTRICTIONS enables
     * factory reset, restart, pairing and upgrade. onInfoProductId can raise it when the ACE is in
     * admin mode.
     */
    private DeviceScanActivity.AccessModes accessMode;
    /**
     * Passed on unchanged to AceInfoActivity when the user switches to ACE settings.
     */
    private DeviceScanActivity.AccessModes aceAccessMode = DeviceScanActivity.AccessModes.NO_ACCESS;
    private String mDeviceAddress;
    /**
     * One list of characteristics per GATT service. It is rebuilt by iterateThroughServices and
     * searched by iterateThroughChar.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    /**
     * mHandler carries the short delayed steps of the connection sequence.
     * mDelayedBroadcastHandler holds only the DFU error broadcast, so that broadcast can be
     * cancelled on its own.
     */
    private Handler mHandler;
    private Handler mDelayedBroadcastHandler;

    /**
     * Most recently shown alert or confirm dialog, dismissed in finish and onDestroy. Only the
     * latest one is tracked.
     */
    private AlertDialog alertDialog;

    /* Activity UI */
    private final TextView[] mResidentMinTexts = new TextView[5];
    /**
     * Five ID slots per group, indexed by the slot byte carried in the TM2 ID replies. The
     * resident delimiter and max views are shown only while the TM2 reports resident ranges.
     */
    private final TextView[] mResidentDelimiterTexts = new TextView[5];
    private final TextView[] mResidentMaxTexts = new TextView[5];
    private final TextView[] mStaffMinTexts = new TextView[5];
    private final TextView[] mStaffMaxTexts = new TextView[5];

    private TextView mVersionText;
    private TextView mSerialText;
    private TextView mDomainText;
    private TextView mPositionText;
    /**
     * Set by whichever resident-ID reply arrived last: true for the start-and-end overload, false
     * for the single-ID one. fixResidentUi and showConfigTx75Dialog read it.
     */
    public boolean tx75_resident_is_range = false;
    private TextView mHoldoffText;
    private TextView mHoldoffLabelText;
    private TextView mHoldoffUnitText;
    /**
     * Follows the success flag of the hold-off reply, which is requested only for API version 0.
     * It decides whether the TX75 dialog gets and returns a hold-off value.
     */
    public boolean tx75_holdoff_available = false;

    private TextView mStaffTxTypeText;
    private TextView mResidentTxTypeText;
    private TextView mStaffTxTypeLabelText;
    private TextView mResidentTxTypeLabelText;

    private TextView mPortInfoText;
    private TextView mPortInputModeText;
    private TextView mPortTimeText;
    private TextView mPortTimeUnitText;
    /**
     * Follows the success flag of the ACE hold time reply, which is requested only for API version
     * 0.
     */
    public boolean ace_holdtime_available = false;
    private TextView mAceHoldtimeText;
    private TextView mAceHoldtimeUnitText;
    private TextView mAceHoldtimeLabel;
    private TextView mAcePairedInfoText;
    private TextView mAcePairedInfoLabel;
    private ImageButton mTm2NameButton;
    private ImageButton upgradeTm2Button;
    private TextView mTm2NameText;
    private TextView mTm2NameValue;

    private Button factoryResetButton;
    private Button restartButton;
    private Button mPairButton;
    private Button mClearButton;
    private Button learnButton;
    private ImageButton mConfigAceButton;
    private ImageButton configTx75Button;
    private TextView toolbarText;

    /**
     * Style resources. The grey style marks a value not yet confirmed by the device, InfoValue
     * marks a confirmed value, and the red style marks a weak signal reading.
     */
    private int infoTextStyle;
    private int valueTextStyle;
    private int redTextStyle;
    private Button expandOrCollapseRssiButton;
    private Group rssiExpandedGroup;
    private View expandedOverlay;
    private Group thisDeviceRssiGroup;
    private TextView thisDeviceRssiValue;
    private TextView thisDeviceRssiBars;
    private TextView thisDeviceRssiLabel;
    private Group thisDeviceRssiArrows;
    private ConstraintLayout connectedDeviceRssiConstraintLayout;
    private TextView connectedDeviceRssiValue;
    private TextView connectedDeviceRssiBars;
    private TextView connectedDeviceRssiLabel;
    private Group connectedDeviceOutputPowerGroup;
    private TextView connectedDeviceOutputPowerLabel;
    private TextView connectedDeviceOutputPowerValue;
    private TextView tm2OutputPowerValue;
    private ImageButton tm2DecreaseOutputPowerButton;
    private ImageButton tm2IncreaseOutputPowerButton;
    private TextView thisDeviceOutputPowerLabel;
    private ImageButton aceDecreaseOutputPowerButton;
    private ImageButton aceIncreaseOutputPowerButton;
    /**
     * Last known pairing state, set by the pairing and address replies; onInfoProductId uses it to
     * decide whether the clear button is enabled.
     */
    private boolean aceIsPaired = false;
    private boolean rssiInfoExpanded = false;
    private TextView restrictedModeLabel;

    private ImageView productPictureThisDevice;
    private ImageView productPictureConnectedDevice;

    /**
     * Bar geometry: a reading is shifted by RSSI_MAX_VALUE + RSSI_SPAN into a bar count, so -94
     * dBm gives 0 bars and -50 dBm gives the full 44 bars.
     */
    private static final int RSSI_SPAN = 44;
    private static final int RSSI_MAX_VALUE = 50;
    /**
     * Readings at or below this level draw their dBm text in the red style.
     */
    private static final int BAD_RSSI_LEVEL = -85;
    private static final int TIME_BETWEEN_RSSI_CHECK = 100; // Milliseconds between RSSI checks
    private static final int MAX_TIME_BETWEEN_ACE_RSSI_CHECK = 5000; // Milliseconds we can go without RSSI from ACE before resetting display to N/A values
    private static final int MIN_TIME_BETWEEN_ACE_RSSI_CHECK = 1000; // Milliseconds we should at least wait for RSSI from ACE (Without a confirmed response from ACE, we won't send more requests so we will not go above one request per second)
    private static final int MAX_TIME_BETWEEN_TM2_RSSI_CHECK = 5000; // Milliseconds we can go without RSSI from TM2 before resetting display to N/A values
    private static final int MIN_TIME_BETWEEN_TM2_RSSI_CHECK = 1000; // Milliseconds we should at least wait for RSSI from TM2 (Without a confirmed response from TM2, we won't send more requests so we will not go above one request per second)
    /**
     * Selects the fixed 44-bar width. With false, the shift drops RSSI_SPAN and the bar string
     * becomes 100 characters wide.
     */
    private static final boolean RSSI_BARS_FIXED_WIDTH = true;
    /**
     * Times of the last ACE and TM2 RSSI requests, compared with the MIN and MAX intervals in
     * rssiRunnable.
     */
    private long lastTimeWeCheckedAceRssi = 0;
    private long lastTimeWeCheckedTm2Rssi = 0;
    /**
     * Created on ACTION_GATT_CONNECTED and set to null in finish. startCollectingData posts the
     * first RSSI run to it, so the connected broadcast must arrive before data collection starts.
     */
    private Handler mRssiHandler;
    /**
     * RSSI of the TM2 as measured by the ACE, set from onInfoRssi. Zero means no usable reading,
     * which shows as dashes with the can't-report label.
     */
    private int tm2RssiDetectedByLock = 0;
    /**
     * RSSI of the ACE as measured by the TM2, set from onTm2AceRssiReceived. It stays zero until
     * the first negative reading arrives.
     */
    private int aceRssiDetectedByTm2 = 0;

    private Tx75PairDialog mTx75PairDialog;
    private AcePairDialog mAcePairDialog;

    /**
     * Repeating UI loop, run every TIME_BETWEEN_RSSI_CHECK ms. It redraws both signal panels and,
     * when no writes are in flight, sends throttled RSSI requests whose replies update the two
     * RSSI fields later.
     */
    private final Runnable rssiRunnable = new Runnable() {
        @Override
        public void run() {
            runOnUiThread(() -> {
                // The body runs only when callbacks are installed and a source exists: either a
                // valid ACE address, or a successful phone-side request for the remote RSSI of the
                // TM2 link. The loop is rescheduled either way.
                if (btServiceReady() && (AceApi.isValidAceAddress(ace_address) || mBleConnection.askForRemoteRssi())) {
                    int remoteRssi;
                    // With an ACE, the connected-device panel shows what the ACE measured; without
                    // one, it shows the phone's own reading of the TM2 link.
                    if (AceApi.isValidAceAddress(ace_address)) {
                        remoteRssi = tm2RssiDetectedByLock;
                        if ( tm2RssiDetectedByLock == 0) {
                            connectedDeviceRssiLabel.setText(R.string.this_lock_can_t_report_signal_strength);
                        } else {
                            connectedDeviceRssiLabel.setText(R.string.SIGNAL_STRENGTH_DETECTED_BY_LOCK);
                        }
                    } else {
                        // Clears the pending flag for TM2-reported RSSI, which is requested only
                        // when an ACE address is valid.
                        checkForTm2Rssi = false;
                        remoteRssi = mBleConnection.getRemoteRssi();
                        connectedDeviceRssiLabel.setText(getText(R.string.SIGNAL_STRENGTH_DETECTED_BY_PHONE));
                    }

                    double barLevel;
                    if (remoteRssi !=0){
                        String barsText = "";
                        TextViewCompat.setTextAppearance(connectedDeviceRssiValue, (remoteRssi > BAD_RSSI_LEVEL)?valueTextStyle:redTextStyle);
                        TextViewCompat.setTextAppearance(connectedDeviceRssiBars, valueTextStyle);
                        // Shift into bar units. With the fixed width, a reading of -70 dBm becomes
                        // -70 + 50 + 44 = 24 of 44 bars.
                        int remoteRssiShiftedPositive = remoteRssi + RSSI_MAX_VALUE + ((RSSI_BARS_FIXED_WIDTH)?RSSI_SPAN:0);
                        barLevel = remoteRssiShiftedPositive;
                        // The previous smoothed level is kept as a Double in the view tag. With no
                        // tag (first reading, or after an output power change cleared it), the new
                        // level is used as is, so no smoothing applies.
                        double previousBarLevel = (connectedDeviceRssiBars.getTag()!=null)? Double.parseDouble(connectedDeviceRssiBars.getTag()+""):barLevel;
                        // Distance in dB between the new reading and the value shown last, found
                        // by undoing the shift on the stored level.
                        double oldNewRssiDiff = Math.abs(remoteRssi - (previousBarLevel - RSSI_MAX_VALUE - ((RSSI_BARS_FIXED_WIDTH)?RSSI_SPAN:0)));
                        final double minDiff = 3;
                        final double maxDiff = 7;
                        final double mostOldness = 0.98;
                        final double leastOldness = 0.2;
                        // Weight of the old level. Differences up to 3 dB keep 0.98, and each dB
                        // beyond that lowers it by 0.78/7, down to 0.2 at 10 dB or more. Example:
                        // a difference of 6.5 gives 0.98 - 0.5 * 0.78 = 0.59.
                        double oldness = mostOldness - (Math.min(maxDiff, Math.max(oldNewRssiDiff, minDiff) - minDiff) / maxDiff) * (mostOldness - leastOldness);
                        final double newness = 1 - oldness;

                        // Example: previous level 24 (-70 dBm) and new reading -60 dBm (34 bars)
                        // give a difference of 10 and oldness 0.2, so the level becomes 24 * 0.2 +
                        // 34 * 0.8 = 32, shown as -62 dBm. Jitter of 3 dB or less moves the level
                        // only 2% per tick.
                        barLevel = previousBarLevel * oldness + barLevel * newness;
                        // The unclamped level is stored, so the next smoothing step and the dBm
                        // text use the true value rather than the clamped drawing value.
                        connectedDeviceRssiBars.setTag(barLevel);
                        connectedDeviceRssiValue.setText(Math.round((barLevel - RSSI_MAX_VALUE - ((RSSI_BARS_FIXED_WIDTH)?RSSI_SPAN:0))) + " dBm");
                        // Clamping to 0..44 affects only how many bars are drawn.
                        if (barLevel < 0) {
                            barLevel = 0;
                        }
                        if (barLevel > ((RSSI_BARS_FIXED_WIDTH)?RSSI_SPAN:100)) { // maxBars
                            barLevel = ((RSSI_BARS_FIXED_WIDTH)?RSSI_SPAN:100); // maxBars;
                        }
                        for (int i = 0; i < ((RSSI_BARS_FIXED_WIDTH) ? RSSI_SPAN : 100); i++) {
                            barsText += "|";
                        }
                        // Each bar gets its own colour span. Bars below the level get a hue that
                        // starts at red (0) at index 0 and rises about 4.1 degrees per bar,
                        // reaching green (120) from index 30. The remaining bars are black with
                        // alpha 32.
                        Spannable spannable = new SpannableString(barsText);

                        for (int i = 0; i < barsText.length(); i++) {
                            int thisColor = Color.argb(32,0, 0, 0);
                            // barLevel is a double, so a level of 32.0 colours indices 0 to 31 and
                            // a level of 32.4 colours indices 0 to 32.
                            if (i < barLevel) {
                                thisColor = Color.HSVToColor(new float[]{Math.min(120 * 1.5f/((RSSI_BARS_FIXED_WIDTH)?RSSI_SPAN:100) * i, 120), 1, 0.8f});
                            }
                            ForegroundColorSpan color = new ForegroundColorSpan(thisColor);
                            spannable.setSpan(color, i, (i + 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        connectedDeviceRssiBars.setText(spannable);
                    } else {
                        // A zero reading means nothing to show: dashes in the grey style.
                        TextViewCompat.setTextAppearance(connectedDeviceRssiValue, infoTextStyle);
                        TextViewCompat.setTextAppearance(connectedDeviceRssiBars, infoTextStyle);
                        connectedDeviceRssiValue.setText(" --- ");
                    }
                    // The same smoothing and drawing as above, applied to the ACE RSSI reported by
                    // the TM2, with its state kept in the tag of thisDeviceRssiBars.
                    if (aceRssiDetectedByTm2 !=0){
                        String barsText = "";
                        TextViewCompat.setTextAppearance(thisDeviceRssiValue, (aceRssiDetectedByTm2 > BAD_RSSI_LEVEL)?valueTextStyle:redTextStyle);
                        TextViewCompat.setTextAppearance(thisDeviceRssiBars, valueTextStyle);
                        int remoteRssiShiftedPositive = aceRssiDetectedByTm2 + RSSI_MAX_VALUE + ((RSSI_BARS_FIXED_WIDTH)?RSSI_SPAN:0);
                        barLevel = remoteRssiShiftedPositive;
                        double previousBarLevel = (thisDeviceRssiBars.getTag()!=null)? Double.parseDouble(thisDeviceRssiBars.getTag()+""):barLevel;
                        double oldNewRssiDiff = Math.abs(aceRssiDetectedByTm2 - (previousBarLevel - RSSI_MAX_VALUE - ((RSSI_BARS_FIXED_WIDTH)?RSSI_SPAN:0)));
                        final double minDiff = 3;
                        final double maxDiff = 7;
                        final double mostOldness = 0.98;
                        final double leastOldness = 0.2;
                        double oldness = mostOldness - (Math.min(maxDiff, Math.max(oldNewRssiDiff, minDiff) - minDiff) / maxDiff) * (mostOldness - leastOldness);
                        final double newness = 1 - oldness;

                        barLevel = previousBarLevel * oldness + barLevel * newness;
                        thisDeviceRssiBars.setTag(barLevel);
                        thisDeviceRssiValue.setText(Math.round((barLevel - RSSI_MAX_VALUE - ((RSSI_BARS_FIXED_WIDTH)?RSSI_SPAN:0))) + " dBm");
                        if (barLevel < 0) {
                            barLevel = 0;
                        }
                        if (barLevel > ((RSSI_BARS_FIXED_WIDTH)?RSSI_SPAN:100)) { // maxBars
                            barLevel = ((RSSI_BARS_FIXED_WIDTH)?RSSI_SPAN:100); // maxBars;
                        }
                        for (int i = 0; i < ((RSSI_BARS_FIXED_WIDTH) ? RSSI_SPAN : 100); i++) {
                            barsText += "|";
                        }
                        Spannable spannable = new SpannableString(barsText);

                        for (int i = 0; i < barsText.length(); i++) {
                            int thisColor = Color.argb(32,0, 0, 0);
                            if (i < barLevel) {
                                thisColor = Color.HSVToColor(new float[]{Math.min(120 * 1.5f/((RSSI_BARS_FIXED_WIDTH)?RSSI_SPAN:100) * i, 120), 1, 0.8f});
                            }
                            ForegroundColorSpan color = new ForegroundColorSpan(thisColor);
                            spannable.setSpan(color, i, (i + 1), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        thisDeviceRssiBars.setText(spannable);
                    } else {
                        thisDeviceRssiValue.setText(" --- ");
                        TextViewCompat.setTextAppearance(thisDeviceRssiValue, infoTextStyle);
                        TextViewCompat.setTextAppearance(thisDeviceRssiBars, infoTextStyle);
                    }
                    // No new RSSI requests are queued while TM2 or ACE writes are in flight, so
                    // polling does not pile up behind configuration traffic.
                    if (ongoingTm2Operations != 0 || ongoingAceOperations != 0) {
                        DeviceScanActivity.logDebug(TAG, "****************** Waiting for send queue to be empty... ***********************");
                        DeviceScanActivity.logDebug(TAG, "ongoingTm2Operations: " + ongoingTm2Operations);
                        DeviceScanActivity.logDebug(TAG, "TM2 is writing: " + mBleConnection.isTm2Writing());
                        DeviceScanActivity.logDebug(TAG, "ongoingAceOperations: " + ongoingAceOperations);
                        DeviceScanActivity.logDebug(TAG, "ACE is writing: " + mBleConnection.isAceWriting());
                        mBleConnection.isWriteQueueEmpty();
                    } else {
                        long currentTime = System.currentTimeMillis();
                        // An ACE request goes out once at least 1 s has passed and the previous
                        // request was answered. If 5 s pass without an answer, the panel is greyed
                        // and a request is forced even though the flag is still clear.
                        if (AceApi.isValidAceAddress(ace_address) && enableCheckForAceRssi) {
                            if (currentTime-lastTimeWeCheckedAceRssi >= MIN_TIME_BETWEEN_ACE_RSSI_CHECK && checkForAceRssi) {
                                checkForAceRssi = false; // Will be set to true when we receive the response
                                lastTimeWeCheckedAceRssi = currentTime;
                                mBleConnection.aceApiImpl.aceGetRssi();
                            }
                            if (currentTime-lastTimeWeCheckedAceRssi >= MAX_TIME_BETWEEN_ACE_RSSI_CHECK) {
                                DeviceScanActivity.logError(TAG, "---------- No RSSI received from ACE for a long time, graying out old values in UI.");
                                TextViewCompat.setTextAppearance(connectedDeviceRssiValue, infoTextStyle);
                                TextViewCompat.setTextAppearance(connectedDeviceRssiBars, infoTextStyle);
                                checkForAceRssi = false;
                                lastTimeWeCheckedAceRssi = currentTime;
                                mBleConnection.aceApiImpl.aceGetRssi();
                            }
                        }
                        // The same throttling applies to the ACE RSSI measured by the TM2, which
                        // is answered through onTm2AceRssiReceived.
                        if (AceApi.isValidAceAddress(ace_address)) {
                            if (currentTime-lastTimeWeCheckedTm2Rssi >= MIN_TIME_BETWEEN_TM2_RSSI_CHECK && checkForTm2Rssi) {
                                DeviceScanActivity.logVerbose(TAG, "****************** Asking for ACE RSSI through TM2... ***********************");
                                lastTimeWeCheckedTm2Rssi = currentTime;
                                mBleConnection.tm2ApiImpl.getTm2AceRssi();
                                checkForTm2Rssi = false; // Will be set to true when we receive the response
                            }
                            if (currentTime-lastTimeWeCheckedTm2Rssi >= MAX_TIME_BETWEEN_TM2_RSSI_CHECK) {
                                DeviceScanActivity.logError(TAG, "---------- No RSSI received from TM2 for a long time, graying out old values in UI.");
                                TextViewCompat.setTextAppearance(thisDeviceRssiValue, infoTextStyle);
                                TextViewCompat.setTextAppearance(thisDeviceRssiBars, infoTextStyle);
                                checkForTm2Rssi = false;
                                lastTimeWeCheckedTm2Rssi = currentTime;
                                mBleConnection.tm2ApiImpl.getTm2AceRssi();
                            }
                        }
                    }
                }
                // Removing every pending callback before posting leaves exactly one pending run of
                // the loop, even if it was started more than once.
                stopHandler(mRssiHandler);
                mRssiHandler.postDelayed(rssiRunnable, TIME_BETWEEN_RSSI_CHECK);
            });
        }
    };


    /* Access settings to TM2 */
    private String ace_address = "";
    /**
     * -1 when the intent lacks HAS_MASTER_KEY. The value is passed on unchanged to the result
     * intent and to AceInfoActivity.
     */
    private int ace_has_master_key = -1;
    private byte[] ace_fixed_key = null;
    /**
     * Last ACE address and address type reported by the TM2; they are used only to prefill the
     * debug pairing dialog.
     */
    private String debug_ace_address = null;
    private boolean debug_ace_address_is_public = false;
    private final byte[] debug_ace_fixed_key = null;
    /**
     * Serial reported by the TM2, forwarded to the firmware upgrade activity.
     */
    private String serialNumber;
    /**
     * Firmware number from onVersionReceived. It decides whether the firmware is supported and
     * triggers the special pairing display for number 121.
     */
    private int tm2FwVersionNumber = 0;
    /**
     * Read from the launching intent. When set, onInfoProductId lifts the access mode to
     * NO_RESTRICTIONS unless the ACE product is classified as uzType.
     */
    private boolean aceIsInAdminMode=false;

    /* Activity communication */
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    /**
     * Result returned to the parent in finish and onDestroy, prefilled in onCreate.
     * intentResultCode becomes RESULT_CANCELED on every failure path.
     */
    private final Intent resultIntent = new Intent();
    private int intentResultCode = RESULT_OK;
    /**
     * Set by the ACE settings button before it disconnects; the disconnect handler then starts
     * AceInfoActivity instead of finishing.
     */
    private boolean wantToConnectToAce;
    /**
     * Classification from the ACE product ID. aceType lowers the ACE minimum output power to -30
     * dBm, and uzType blocks the admin-mode lift of the access mode.
     */
    private boolean aceType = false;
    private boolean uzType = false;
    private EditTx75IdDialog mEditTx75IdDialog;

    /* onCreate */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reads the connection parameters from the intent, wires every view and button, and
        // registers the GATT receiver. Connecting starts later in onResume, which runs after this
        // method.
        DeviceScanActivity.logVerbose(TAG, "---------- OnCreate ----------------");

        mySnackbar = new MySnackbar(this);

        // The theme has to be set before super.onCreate and setContentView for it to apply to this
        // layout.
        if (DeviceScanActivity.overrideAppType) {
            setTheme(R.style.AppTheme_full);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tm2_info);
        final Intent intent = getIntent();
        mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
        ace_address = intent.getStringExtra("ACE_ADDRESS");
        ace_fixed_key = intent.getByteArrayExtra("FIXED_KEY");
        ace_has_master_key = intent.getIntExtra("HAS_MASTER_KEY", -1);

        accessMode = (DeviceScanActivity.AccessModes)intent.getSerializableExtra("TM2_ACCESS_MODE");
        aceIsInAdminMode = intent.getBooleanExtra("ACE_IN_ADMIN_MODE", false);
        aceAccessMode = (DeviceScanActivity.AccessModes)intent.getSerializableExtra("ACE_ACCESS_MODE");

        // A missing TM2 or ACE access mode falls back to NO_UNLOCK, which keeps the clear button
        // disabled and limits the TX75 settings button.
        if (accessMode == null) {
            accessMode = DeviceScanActivity.AccessModes.NO_UNLOCK;
        }
        if (aceAccessMode == null) {
            aceAccessMode = DeviceScanActivity.AccessModes.NO_UNLOCK;
        }

        DeviceScanActivity.logInfo(TAG, "---------- Intent data: ----------------");
        DeviceScanActivity.logInfo(TAG, "mDeviceAddress : " + mDeviceAddress);
        DeviceScanActivity.logInfo(TAG, "ace_address : " + ace_address);
        // Only the presence of the fixed key is logged, never its bytes.
        DeviceScanActivity.logInfo(TAG, "ace_fixed_key : " + ((ace_fixed_key != null) ? "<present>" : "|NULL|"));
        DeviceScanActivity.logInfo(TAG, "ace_has_master_key : " + ace_has_master_key);
        DeviceScanActivity.logInfo(TAG, "accIsInAdminMode : " + aceIsInAdminMode);
        DeviceScanActivity.logInfo(TAG, "accessMode : " + accessMode);
        DeviceScanActivity.logInfo(TAG, "aceAccessMode : " + aceAccessMode);

        // Prefilled so that every exit, including an early failure, returns the connection
        // parameters to the parent unchanged.
        resultIntent.putExtra("ACE_ADDRESS", ace_address);
        resultIntent.putExtra("FIXED_KEY", ace_fixed_key);
        resultIntent.putExtra("HAS_MASTER_KEY",ace_has_master_key);
        resultIntent.putExtra("TM2_ADDRESS",mDeviceAddress);
        resultIntent.putExtra("ACE_PAIRING", false);
             // So our parent activity won't think we want to pair unless we're certain.


        if (mDeviceAddress.length() != 17) {
            // A Bluetooth address in text form has 17 characters, six octets joined by colons; any
            // other length cancels the screen.
            intentResultCode = RESULT_CANCELED;
            finish();
        }
        getSupportFragmentManager();

        toolbarText = findViewById(R.id.tv_header_title);
        toolbarText.setText(getText(R.string.TITLE_ACTIVITY_SETTINGS_TM2));

        Toolbar myToolbar = findViewById(R.id.toolbar);
        if (myToolbar != null) {
            setSupportActionBar(myToolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("");
            }

            // Tints the back arrow with the active tab colour; tapping the arrow calls
            // onBackPressed.
            Drawable navigationIcon = myToolbar.getNavigationIcon();
            if (navigationIcon != null) {
                navigationIcon.setColorFilter(getResources().getColor(R.color.colorActiveTab, null), PorterDuff.Mode.SRC_ATOP);
            }
            myToolbar.setNavigationOnClickListener(v -> onBackPressed());
            // The toolbar uses the theme's colorPrimary, except in debug UI mode (blue) and in the
            // LIGHT app with an overridden access mode and no overridden app type, which use a
            // dedicated colour.
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            int color = typedValue.data;
            if (DeviceScanActivity.debugUiMode) {
                myToolbar.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.blue, null));
            } else {
                if (DeviceScanActivity.appType == DeviceScanActivity.AppTypes.LIGHT && DeviceScanActivity.overrideAccessMode && !DeviceScanActivity.overrideAppType) {
                    myToolbar.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.override_access_mode_toolbar_color, null));
                } else {
                    myToolbar.setBackgroundColor(color);
                }
            }
        }

        restrictedModeLabel=findViewById(R.id.restricted_mode_label);
        // The restricted-mode label shows for every access level other than NO_RESTRICTIONS, and
        // tapping it shows an explanation.
        restrictedModeLabel.setVisibility((accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS)?View.GONE:View.VISIBLE);

        restrictedModeLabel.setOnClickListener(v -> showAlertMessage(getString(R.string.TITLE_ACTIVITY_SETTINGS_ACE), getString(R.string.restricted_mode_notification), () -> {
        }));

        infoTextStyle= R.style.GreyText;
        valueTextStyle= R.style.InfoValue;
        redTextStyle=R.style.RedText;

        mVersionText = findViewById(R.id.version_value);
        mSerialText = findViewById(R.id.serialNumber_value);
        mDomainText = findViewById(R.id.domain_value);
        mStaffMinTexts[0]=findViewById(R.id.staff_min_id_0);
        mStaffMinTexts[1]=findViewById(R.id.staff_min_id_1);
        mStaffMinTexts[2]=findViewById(R.id.staff_min_id_2);
        mStaffMinTexts[3]=findViewById(R.id.staff_min_id_3);
        mStaffMinTexts[4]=findViewById(R.id.staff_min_id_4);
        mStaffMaxTexts[0]=findViewById(R.id.staff_max_id_0);
        mStaffMaxTexts[1]=findViewById(R.id.staff_max_id_1);
        mStaffMaxTexts[2]=findViewById(R.id.staff_max_id_2);
        mStaffMaxTexts[3]=findViewById(R.id.staff_max_id_3);
        mStaffMaxTexts[4]=findViewById(R.id.staff_max_id_4);
        mResidentMinTexts[0]=findViewById(R.id.resident_min_id_0);
        mResidentMinTexts[1]=findViewById(R.id.resident_min_id_1);
        mResidentMinTexts[2]=findViewById(R.id.resident_min_id_2);
        mResidentMinTexts[3]=findViewById(R.id.resident_min_id_3);
        mResidentMinTexts[4]=findViewById(R.id.resident_min_id_4);
        mResidentDelimiterTexts[0]=findViewById(R.id.resident_id_range_delimiter_0);
        mResidentDelimiterTexts[1]=findViewById(R.id.resident_id_range_delimiter_1);
        mResidentDelimiterTexts[2]=findViewById(R.id.resident_id_range_delimiter_2);
        mResidentDelimiterTexts[3]=findViewById(R.id.resident_id_range_delimiter_3);
        mResidentDelimiterTexts[4]=findViewById(R.id.resident_id_range_delimiter_4);
        mResidentMaxTexts[0]=findViewById(R.id.resident_max_id_0);
        mResidentMaxTexts[1]=findViewById(R.id.resident_max_id_1);
        mResidentMaxTexts[2]=findViewById(R.id.resident_max_id_2);
        mResidentMaxTexts[3]=findViewById(R.id.resident_max_id_3);
        mResidentMaxTexts[4]=findViewById(R.id.resident_max_id_4);
        mPositionText = findViewById(R.id.position_value);
        mHoldoffText = findViewById(R.id.holdoff_value);
        mHoldoffLabelText = findViewById(R.id.holdoff_text);
        mHoldoffUnitText  = findViewById(R.id.holdoff_unit);
        mPortInfoText = findViewById(R.id.port_info_value);
        mPortInputModeText = findViewById(R.id.port_input_mode_value);
        mPortTimeText = findViewById(R.id.port_time_value);
        mPortTimeUnitText = findViewById(R.id.port_time_unit);
        mAceHoldtimeLabel = findViewById(R.id.holdtime_text);
        mAceHoldtimeText = findViewById(R.id.holdtime_value);
        mAceHoldtimeUnitText = findViewById(R.id.holdtime_unit);
        mAcePairedInfoText = findViewById(R.id.paired_notPaired_Value);
        mAcePairedInfoLabel = findViewById(R.id.paired_status_text);
        mTm2NameText = findViewById(R.id.tm2_name_text);
        mTm2NameValue = findViewById(R.id.tm2_name_value);
        mTm2NameButton = findViewById(R.id.edit_tm2_name_button);
        upgradeTm2Button=findViewById(R.id.upgrade_tm2_button);
        mStaffTxTypeText=findViewById(R.id.staff_tx75_type_value);
        mResidentTxTypeText=findViewById(R.id.resident_tx75_type_value);
        mStaffTxTypeLabelText=findViewById(R.id.staff_tx75_type_text);
        mResidentTxTypeLabelText=findViewById(R.id.resident_tx75_type_text);

        rssiExpandedGroup = findViewById(R.id.rssi_expanded_group);
        expandedOverlay =findViewById(R.id.expanded_overlay);

        thisDeviceRssiGroup = findViewById(R.id.this_device_rssi_group);
        thisDeviceRssiValue = findViewById(R.id.this_device_rssi_value);
        thisDeviceRssiBars = findViewById(R.id.this_device_rssi_bars);
        thisDeviceRssiLabel = findViewById(R.id.this_device_rssi_label);
        // Placeholder texts stay until the TM2 reports RSSI or output power. The connected-device
        // texts depend on whether an ACE address came with the intent.
        thisDeviceRssiLabel.setText(R.string.this_tm2_can_t_report_signal_strength);

        connectedDeviceRssiConstraintLayout = findViewById(R.id.connected_device_rssi_constraint_layout);
        connectedDeviceRssiValue=findViewById(R.id.connected_device_rssi_value);
        connectedDeviceRssiBars=findViewById(R.id.connected_device_rssi_bars);
        connectedDeviceRssiLabel=findViewById(R.id.connected_device_rssi_label);
        connectedDeviceRssiLabel.setText((AceApi.isValidAceAddress(ace_address)) ? R.string.SIGNAL_STRENGTH_DETECTED_BY_LOCK:R.string.SIGNAL_STRENGTH_DETECTED_BY_PHONE);

        connectedDeviceOutputPowerGroup = findViewById(R.id.connected_device_output_power_group);
        connectedDeviceOutputPowerLabel = findViewById(R.id.connected_device_output_power_text);
        connectedDeviceOutputPowerLabel.setText((AceApi.isValidAceAddress(ace_address)) ? R.string.output_power_from_lock:R.string.the_phone_can_t_adjust_output_power);
        connectedDeviceOutputPowerValue = findViewById(R.id.connected_device_output_power_value);
        expandOrCollapseRssiButton = findViewById(R.id.expand_collapse_rssi_button);
        expandOrCollapseRssiButton.setOnClickListener(v -> expandRssiView());
        productPictureThisDevice=findViewById(R.id.product_picture_this_device);
        productPictureConnectedDevice=findViewById(R.id.product_picture_connected_device);
        // The connected-device picture starts as a phone and is replaced by the ACE product
        // picture in onInfoProductId.
        productPictureThisDevice.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.tm2));
        productPictureConnectedDevice.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.phone));

        // The ACE power buttons start disabled. The GET reply in onConfigTxPower enables them and
        // stores the current power as an Integer tag, which these handlers cast back.
        aceDecreaseOutputPowerButton = findViewById(R.id.connected_device_decrease_output_power_button);
        aceDecreaseOutputPowerButton.setEnabled(false);
        aceDecreaseOutputPowerButton.setOnClickListener(v -> {
            if (!btServiceReady()) {
                return;
            }
            int currentOutputPower = (int) connectedDeviceOutputPowerValue.getTag();
            showSpinner("Retrieving data...", 700);
            // Sends the next lower step from aceDecreaseOutputPower. The SET reply triggers a GET,
            // which refreshes the value and both buttons.
            mBleConnection.aceApiImpl.setAceTxPower((byte) aceDecreaseOutputPower(currentOutputPower));
        });
        aceIncreaseOutputPowerButton = findViewById(R.id.connected_device_increase_output_power_button);
        aceIncreaseOutputPowerButton.setEnabled(false);
        aceIncreaseOutputPowerButton.setOnClickListener(v -> {
            if (!btServiceReady()) {
                return;
            }
            int currentOutputPower = (int) connectedDeviceOutputPowerValue.getTag();
            showSpinner("Retrieving data...", 700);
            mBleConnection.aceApiImpl.setAceTxPower((byte) aceIncreaseOutputPower(currentOutputPower));
        });

        thisDeviceOutputPowerLabel = findViewById(R.id.this_device_output_power_text);
        thisDeviceOutputPowerLabel.setText(R.string.this_tm2_can_t_adjust_output_power);
        tm2OutputPowerValue = findViewById(R.id.this_device_output_power_value);
        tm2OutputPowerValue.setTag(99); // Just don't set it to 0 as we'll consider only negative values...
        tm2DecreaseOutputPowerButton = findViewById(R.id.this_device_decrease_output_power_button);
        // The TM2 power buttons stay disabled until onTm2TxPowerReceived stores a real power value
        // in the tag.
        tm2DecreaseOutputPowerButton.setEnabled(false);
        tm2DecreaseOutputPowerButton.setOnClickListener(v -> {
            if (!btServiceReady()) {
                return;
            }
            int currentOutputPower = (int) tm2OutputPowerValue.getTag();
            showSpinner("Retrieving data...", 500);
            // Writes the next lower TM2 power step and reads it back. The value turns grey until
            // onTm2TxPowerReceived restores the value style.
            mBleConnection.tm2ApiImpl.setTm2TxPower((byte) tm2DecreaseOutputPower(currentOutputPower));
            mBleConnection.tm2ApiImpl.getTm2TxPower();
            TextViewCompat.setTextAppearance(tm2OutputPowerValue, infoTextStyle);
        });
        tm2IncreaseOutputPowerButton = findViewById(R.id.this_device_increase_output_power_button);
        tm2IncreaseOutputPowerButton.setEnabled(false);
        tm2IncreaseOutputPowerButton.setOnClickListener(v -> {
            if (!btServiceReady()) {
                return;
            }
            int currentOutputPower = (int) tm2OutputPowerValue.getTag();
            showSpinner("Retrieving data...", 500);
            mBleConnection.tm2ApiImpl.setTm2TxPower((byte) tm2IncreaseOutputPower(currentOutputPower));
            mBleConnection.tm2ApiImpl.getTm2TxPower();
            TextViewCompat.setTextAppearance(tm2OutputPowerValue, infoTextStyle);
        });

        // Each call flips the RSSI panel, so this first call sets it to the opposite of the
        // layout's initial visibility of the expanded group.
        expandRssiView();
        // With the range flag still false, this hides every resident max and delimiter view until
        // a range reply arrives.
        fixResidentUi();

        LinearLayout adminButtonsGroup=findViewById(R.id.admin_buttons_group);
        factoryResetButton =findViewById(R.id.reset_button);
        // Admin actions require NO_RESTRICTIONS. onInfoProductId evaluates them again after the
        // access mode may have been raised.
        factoryResetButton.setEnabled((accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS));
        // factoryReset and restart both make TM2 restart, without waiting for TM2 to confirm; the
        // link it then drops finishes the activity.
        factoryResetButton.setOnClickListener(v -> showConfirmDialog(getString(R.string.TITLE_ACTIVITY_SETTINGS_TM2), "This will reset all settings to factory default and cannot be undone.\n\nDo you want to proceed?", () -> {
            mBleConnection.tm2ApiImpl.tm2FactoryReset();
        }, null));
        restartButton=findViewById(R.id.restart_button);
        restartButton.setEnabled((accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS));
        restartButton.setOnClickListener(v -> {
            mBleConnection.tm2ApiImpl.triggerTm2AppError();
        });

        configTx75Button = findViewById(R.id.config_tx75_button);
        configTx75Button.setOnClickListener(v -> showConfigTx75Dialog());

        mConfigAceButton = findViewById(R.id.config_ace_button);
        mConfigAceButton.setOnClickListener(v -> {
            // Opening ACE settings first disconnects from the TM2; the disconnect broadcast then
            // starts AceInfoActivity because wantToConnectToAce is set. Without a valid ACE
            // address, the button just disables itself.
            if (AceApi.isValidAceAddress(ace_address)) {
                wantToConnectToAce = true;
                if (mBleConnection != null) {
                    DeviceScanActivity.logWarning(TAG, "Longest time we waited for TM2 BLE to be ready: " + mBleConnection.longestBleBusyTime());
                    DeviceScanActivity.logWarning(TAG, "Longest time we waited for TM2 to reply: " + mBleConnection.longestResponseWaitTime());
                    mBleConnection.disconnect();
                }
            } else {
                mConfigAceButton.setEnabled(false);
            }
        });
        mConfigAceButton.setEnabled(AceApi.isValidAceAddress(ace_address));
        // Hidden until startCollectingData (API above 0) or the ACE hold time reply makes it
        // visible.
        mConfigAceButton.setVisibility(View.GONE);

        ImageButton mChangePortButton = findViewById(R.id.change_port_button);
        mChangePortButton.setOnClickListener(v -> {
            showConfigPortTypeDialog();
        });

        mPairButton = findViewById(R.id.pair_button);
        mPairButton.setOnClickListener(v -> {
            // Debug UI mode opens a manual pairing dialog that writes the ACE address and fixed
            // key directly; its OK button commits the TM2 settings.
            if (DeviceScanActivity.debugUiMode) {
                View debugDialogView = LayoutInflater.from(this).inflate(R.layout.debug_dialog, null);
                EditText aceBleAddressText = debugDialogView.findViewById(R.id.ace_ble_address_text);
                SwitchCompat publicAddressSwitch = debugDialogView.findViewById(R.id.public_address_switch);
                Button sendAceBleAddressButton = debugDialogView.findViewById(R.id.send_ble_address_button);
                sendAceBleAddressButton.setOnClickListener(v1 -> mBleConnection.tm2ApiImpl.setTm2AceAddress(aceBleAddressText.getText().toString(), publicAddressSwitch.isChecked()));
                Button clearAceBleAddressButton = debugDialogView.findViewById(R.id.clear_ble_address_button);
                clearAceBleAddressButton.setOnClickListener(v1 -> mBleConnection.tm2ApiImpl.aceTm2Clear());
                EditText aceFixedKeyText = debugDialogView.findViewById(R.id.ace_fixed_key_text);
                Spinner fixedKeysSpinner = debugDialogView.findViewById(R.id.fixed_keys_spinner);
                fixedKeysSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        String fixedKeyString = "";
                        // Entry 0 fills in the TM2-reported ACE address the first time it is
                        // selected, which happens when the adapter is attached, and clears the
                        // field on later selections. The spinner tag marks that first time.
                        if (i == 0) {
                            aceFixedKeyText.setText("");
                            if (fixedKeysSpinner.getTag() == null) {
                                aceBleAddressText.setText(debug_ace_address);
                                publicAddressSwitch.setChecked(debug_ace_address_is_public);
                                fixedKeysSpinner.setTag(1);
                            } else {
                                aceBleAddressText.setText("");
                            }
                        } else {
                            // Other entries put the entry's name into the address field and its
                            // stored key, as lowercase hex, into the key field.
                            String key = fixedKeysSpinner.getSelectedItem().toString();
                            aceBleAddressText.setText(key);
                            byte[] ace_fixed_key = DeviceScanActivity.sAceFixedKeys.get(key);
                            if (ace_fixed_key != null) {
                                for (byte keyByte : ace_fixed_key) {
                                    fixedKeyString += String.format("%02x", keyByte);
                                }
                            }
                            aceFixedKeyText.setText(fixedKeyString);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        DeviceScanActivity.logError(TAG, "Nothing selected");
                    }
                });

                Set<String> keySet = DeviceScanActivity.sAceFixedKeys.keySet();
                List<String> keyList = new ArrayList<>(keySet);
                // A "---" entry is prepended, so position 0 stands for no stored key.
                keyList.add(0, "---");
                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, keyList);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                fixedKeysSpinner.setAdapter(adapter);
                Button sendFixedkeyButton = debugDialogView.findViewById(R.id.send_fixed_key_button);
                sendFixedkeyButton.setOnClickListener(v1 -> {
                    String fixedKeyHex = aceFixedKeyText.getText().toString();
                    // Two hex digits per byte: an odd length is rejected before parsing, and any
                    // pair that isn't base 16 aborts with the same message. Example: "0aff"
                    // becomes 0x0a and 0xff, which is -1 as a Java byte.
                    if (fixedKeyHex.length() % 2 != 0) {
                        mySnackbar.showNegative("The FixedKey must be a valid hex string!");
                        return;
                    }
                    byte[] ace_fixed_key_byte_array = new byte[fixedKeyHex.length() / 2];
                    for (int i = 0; i < ace_fixed_key_byte_array.length; i++) {
                        try {
                            ace_fixed_key_byte_array[i] = (byte) Integer.parseInt(fixedKeyHex.substring(i * 2, i * 2 + 2), 16);
                        } catch (NumberFormatException nfe) {
                            mySnackbar.showNegative("The FixedKey must be a valid hex string!");
                            return;
                        }
                    }


                    mBleConnection.tm2ApiImpl.setTm2AceFixedKey(ace_fixed_key_byte_array);

                });
                new AlertDialog.Builder(this)
                        .setTitle("Manual pairing (Debug mode)")
                        .setView(debugDialogView)
                        .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                            mBleConnection.tm2ApiImpl.commitTm2Settings();
                            dialog.dismiss();
                        })
                        .show();
            } else {
                // From API 2 on, the parent runs the pairing: ACE_PAIRING is set in the result and
                // the screen finishes. The 1 ms post defers that until the click handler has
                // returned.
                if (mBleConnection.tm2ApiImpl.tm2Api.getApiVersion() >= 2) {
                    // Pass control to parent
                    mHandler.postDelayed(() -> {
                        resultIntent.putExtra("ACE_PAIRING", true);
                        finish();
                    }, 1L);
                } else {
                    // Older APIs pair through the TM2 directly and show a cancellable dialog,
                    // which onAcePaired or onAceCancelPair closes.
                    mBleConnection.tm2ApiImpl.aceTm2Pair();
                    showPairAceDialog();
                }
            }
        });
        mPairButton.setEnabled((accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS));
        mClearButton = findViewById(R.id.clear_button);
        mClearButton.setOnClickListener(v -> {
            // Clears the pairing and commits. onAceCleared reports the outcome and reads the
            // pairing info again. ace_address is set to null here, so later ACE address checks see
            // no address.
            mBleConnection.tm2ApiImpl.aceTm2Clear();

            ace_address = null;
            mBleConnection.tm2ApiImpl.commitTm2Settings();
        });
        mClearButton.setEnabled(false);
        learnButton = findViewById(R.id.learn_button);
        learnButton.setOnClickListener(v -> {
            // Learning a TX75 can change the domain, the position and resident slot 0, so those
            // fields turn grey until onTx75Pair or onTx75CancelPair reads them again.
            TextViewCompat.setTextAppearance(mDomainText, infoTextStyle);
            TextViewCompat.setTextAppearance(mPositionText, infoTextStyle);
            TextViewCompat.setTextAppearance(mResidentMinTexts[0], infoTextStyle);
            TextViewCompat.setTextAppearance(mResidentMaxTexts[0], infoTextStyle);
            mBleConnection.tm2ApiImpl.tx75Tm2Pair();
            showTx75LearnDialog();
        });
        mTm2NameButton.setOnClickListener(v -> {
            TextViewCompat.setTextAppearance(mTm2NameValue, infoTextStyle);
            showSetTm2NameDialog();
        });
        upgradeTm2Button.setEnabled((accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS));
        upgradeTm2Button.setOnClickListener(v -> {
            // The DFU target address is the TM2 address with its last octet incremented and
            // wrapped without carry: "0f" becomes "10" and "ff" becomes "00". The result is
            // upper-cased.
            if (mDeviceAddress.length() != 17) {
                return;
            }
            String hex = mDeviceAddress.substring(15, 17);
            int val = Integer.parseInt(hex, 16);
            val = (val+1) & 0xFF;
            hex = String.format("%02x", val);
            String newAddr = mDeviceAddress.substring(0, 15) + hex;
            newAddr = newAddr.toUpperCase(Locale.ENGLISH);
            final String newAddrFinal = newAddr;
            mHandler.postDelayed(() -> {
                final Intent dfuIntent = new Intent(this, AceDfuActivity.class);
                dfuIntent.putExtra("DEVICE_ADDRESS", newAddrFinal);
                dfuIntent.putExtra("EXTRAS_PRODUCT_IMAGE_RESOURCE", R.drawable.tm2);
                dfuIntent.putExtra("EXTRAS_CURRENT_FW", tm2FwVersionNumber);
                dfuIntent.putExtra("EXTRAS_PRODUCT_TYPE", "PRODUCT_TYPE_TM2");
                dfuIntent.putExtra("DEVICE_SERIALNUMBER", serialNumber);
                MyNotificationManager.updateLiveBooleanData(true); // Disable reconnection while doing DFU
                startActivity(dfuIntent);
            }, 0);
        });

        // Created here, at the end of wiring; the click handlers that use these handlers can only
        // run after onCreate has returned.
        mHandler = new Handler();
        mDelayedBroadcastHandler = new Handler();

        // Empty tags let onComplete and the dialog setup call getTag().toString() before any
        // device value has arrived.
        clearAllTags();

        // Register the BroadcastReceiver to hear about Bluetooth connectivity
        if (!gattReceiverRegistered) {
            // Registration is tracked in a static flag shared by every instance. A second instance
            // created while the receiver is registered logs an error and skips registering;
            // stopBLE clears the flag. NOT_EXPORTED limits delivery to broadcasts from this app.
            ContextCompat.registerReceiver(this, mGattUpdateReceiver, makeGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
            gattReceiverRegistered = true;
        } else {
            DeviceScanActivity.logError(TAG, "GATT update receiver already registered!");
        }
    }


    /**
     * Called once the API version is known: directly for APIs below 2, or after successful
     * authentication for API 2 and above. It queues every read needed to fill the screen and
     * starts the RSSI loop.
     */
    private void startCollectingData() {
        DeviceScanActivity.logDebug(TAG, "Start collecting data...");
        // The progress maximum of 19 equals the TM2 reads queued for API 3 and above: name,
        // serial, port, domain, position, ten ID ranges, ACE address, output power and both
        // transmitter types. If the timeout expires first, a failure result finishes the screen.
        loadingSpinner.show("Retrieving data...", 0, 19, CONNECTION_TIMEOUT, () -> loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Couldn't connect to Carelock, please try again.", 0, this::finish, 0L), 0, false);

        // First thing we do is get the name so we can enable and set the corresponding UI-items:
        mBleConnection.tm2ApiImpl.getTm2Name();
        mBleConnection.tm2ApiImpl.getTm2Serial();
        mBleConnection.tm2ApiImpl.getTm2PortInfo();
        // Hold-off and ACE hold time are read only for API version 0; higher versions show the ACE
        // settings button instead.
        if (mBleConnection.tm2ApiImpl.tm2Api.getApiVersion() == 0) {
            mBleConnection.tm2ApiImpl.getTm2Tx75HoldoffTime();
        }
        mBleConnection.tm2ApiImpl.getTm2Domain();
        mBleConnection.tm2ApiImpl.getTm2Position();
        for (byte i = 0; i < 5; i++) {
            mBleConnection.tm2ApiImpl.getTm2ResidentIdRange(i);
            mBleConnection.tm2ApiImpl.getTm2StaffIdRange(i);
        }
        if (mBleConnection.tm2ApiImpl.tm2Api.getApiVersion() == 0) {
            mBleConnection.tm2ApiImpl.getTm2AceHoldTime();
        } else {
            mConfigAceButton.setVisibility(View.VISIBLE);
        }
        DeviceScanActivity.logDebug(TAG, "************* TM2 API is " + mBleConnection.tm2ApiImpl.tm2Api.getApiVersion() + " ****************");
        // Pairing state comes from getTm2AceInfo below API 2 and from getTm2AceAddress from API 2
        // on; the replies arrive in onAceIsPaired and onAceAddressReceived.
        if (mBleConnection.tm2ApiImpl.tm2Api.getApiVersion() < 2) {
            mBleConnection.tm2ApiImpl.getTm2AceInfo();
        } else {
            mBleConnection.tm2ApiImpl.getTm2AceAddress();
        }
        // Output power and transmitter types need API 3; below that, their rows are hidden.
        if (mBleConnection.tm2ApiImpl.tm2Api.getApiVersion() >= 3) {
            mBleConnection.tm2ApiImpl.getTm2TxPower();
            mBleConnection.tm2ApiImpl.getTm2ResidentTxType();
            mBleConnection.tm2ApiImpl.getTm2StaffTxType();
            mStaffTxTypeText.setVisibility(View.VISIBLE);
            mStaffTxTypeLabelText.setVisibility(View.VISIBLE);
            mResidentTxTypeText.setVisibility(View.VISIBLE);
            mResidentTxTypeLabelText.setVisibility(View.VISIBLE);
        } else {
            mStaffTxTypeText.setVisibility(View.GONE);
            mStaffTxTypeLabelText.setVisibility(View.GONE);
            mResidentTxTypeText.setVisibility(View.GONE);
            mResidentTxTypeLabelText.setVisibility(View.GONE);
        }

        // With an ACE, two more replies are expected (product ID and ACE power), so the spinner
        // maximum grows by two.
        if (AceApi.isValidAceAddress(ace_address)) {
            loadingSpinner.updateMaxProgress(loadingSpinner.getMaxProgress() + 2);
            mBleConnection.aceApiImpl.aceGetProductId();
            mBleConnection.aceApiImpl.getAceTxPower();
        }
        DeviceScanActivity.logInfo(TAG, "---------- Starting the RSSI- and status loop...");
        // mRssiHandler must already exist here; the connected broadcast creates it.
        mRssiHandler.postDelayed(rssiRunnable, 10);
    }

    /**
     * Tags hold the last value the device confirmed, as strings. onComplete compares dialog
     * results against them to decide what to write.
     */
    private void clearAllTags() {
        mPortTimeText.setTag("");
        mPortTimeUnitText.setTag("");
        mPortInputModeText.setTag("");
        mPortInfoText.setTag("");
        mVersionText.setTag("");
        mSerialText.setTag("");
        mDomainText.setTag("");
        mPositionText.setTag("");
        mHoldoffLabelText.setTag("");
        mHoldoffUnitText.setTag("");
        mHoldoffText.setTag("");
        mAceHoldtimeText.setTag("");
        mAceHoldtimeUnitText.setTag("");
        mAcePairedInfoText.setTag("");
        mTm2NameText.setTag("");
        mTm2NameValue.setTag("");
        mResidentTxTypeText.setTag("");
        mStaffTxTypeText.setTag("");
        for (int i = 0; i < 5; i++) {
            mResidentMinTexts[i].setTag("");
            mResidentMaxTexts[i].setTag("");
            mStaffMinTexts[i].setTag("");
            mStaffMaxTexts[i].setTag("");
        }
    }

    /**
     * Blanks every field and restarts the read chain at the firmware version. The serial shows
     * "Unknown" until it is read again.
     */
    private void refresh() {
        mPortTimeText.setText("");
        mPortTimeUnitText.setText("");
        mPortInputModeText.setText("");
        mPortInfoText.setText("");
        mVersionText.setText("");
        mSerialText.setText("Unknown");
        mDomainText.setText("");
        mPositionText.setText("");
        mHoldoffLabelText.setText("");
        mHoldoffUnitText.setText("");
        mHoldoffText.setText("");
        mAceHoldtimeText.setText("");
        mAceHoldtimeUnitText.setText("");
        mAcePairedInfoText.setText("");
        mTm2NameText.setText("");
        mTm2NameValue.setText("");
        mResidentTxTypeText.setText("");
        mStaffTxTypeText.setText("");
        for (int i = 0; i < 5; i++) {
            mResidentMinTexts[i].setText("");
            mResidentMaxTexts[i].setText("");
            mStaffMinTexts[i].setText("");
            mStaffMaxTexts[i].setText("");
        }
        mBleConnection.tm2ApiImpl.getTm2Version();
    }

    private boolean thisActivityHasFocus() {
        return activityHasFocus;
    }

    /**
     * Spinner shown while a write is pending, with finish passed as its callback. The end-of-write
     * callbacks hide it once no writes remain.
     */
    private void showSpinner(String text, long delayMillis) {
        loadingSpinner.show(text, 0,  this::finish, delayMillis);
    }

    private void hideSpinner() {
        DeviceScanActivity.logVerbose(TAG, "Hiding spinner");
        loadingSpinner.dismiss("from hideSpinner");
    }
    /**
     * onOk runs on OK and also when the dialog is cancelled, so callers that finish the screen do
     * so however the dialog is closed.
     */
    public void showAlertMessage(String title, String alertMessage, Runnable onOk){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(alertMessage);
        alertDialogBuilder.setPositiveButton("OK",
                (dialog,id) -> onOk.run());
        alertDialogBuilder.setOnCancelListener(dialogInterface -> onOk.run());
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * onOk runs only on the positive button. onCancel runs on the negative button or on cancel,
     * and may be null.
     */
    public void showConfirmDialog(String title, String alertMessage, Runnable onOk, Runnable onCancel){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(alertMessage);
        alertDialogBuilder.setPositiveButton(R.string.OK,
                (dialog,id) -> onOk.run());
        // onCancel may be null when cancelling needs no action
        alertDialogBuilder.setNegativeButton(R.string.CANCEL, (dialog, which) -> {
            if (onCancel != null) {
                onCancel.run();
            }
        });
        alertDialogBuilder.setOnCancelListener(dialog -> {
            if (onCancel != null) {
                onCancel.run();
            }
        });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Connects on every resume unless already connected. A TM2 with a known API below 2 is
     * disconnected and dropped first, so the screen reconnects from scratch. An API of -1 means
     * the version is still unknown, and the link is left alone.
     */
    @Override
    protected void onResume() {
        DeviceScanActivity.logVerbose(TAG, "---------- OnResume ----------------");
        super.onResume();
        activityHasFocus = true;
        if (btServiceReady()) {
            int apiVersion = mBleConnection.tm2ApiImpl.tm2Api.getApiVersion();
            if (apiVersion != -1) {
                if (apiVersion < 2) {
                    mBleConnection.disconnect();
                    mBleConnection.close();
                    mConnected = false;
                    mBleConnection = null;
                }
            }
        }
        if (btServiceReady() && mConnected) {
            DeviceScanActivity.logVerbose(TAG, "Already connected!");
        } else {
            // Spinner progress starts at four per attempt already made, out of 20. On timeout, BLE
            // is stopped, the connection dropped and a failure result finishes the screen.
            loadingSpinner.show("Connecting to TM2", gattConnectionAttempts * 4, 20, CONNECTION_TIMEOUT, () -> {
                stopBLE();
                mBleConnection = null;
                loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Couldn't connect to TM2, please try again.", 0, this::finish, 0);
            }, 0, false);

            if (btServiceReady()) {
                DeviceScanActivity.logDebug(TAG, "Connecting after Resume to [" + mDeviceAddress + "]");
            } else {
                DeviceScanActivity.logDebug(TAG, "Connecting after Start to [" + mDeviceAddress + "]");
            }

            // Creates the connection if needed; the rest of the sequence continues in
            // mGattUpdateReceiver.
            boolean connectRequestOk = connectToDevice(mDeviceAddress);
            loadingSpinner.updateProgress(loadingSpinner.getProgress() + 1);
            DeviceScanActivity.logDebug(TAG, "Connect request result = " + connectRequestOk);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public synchronized void onBackPressed() {
        DeviceScanActivity.logVerbose(TAG, "---------- OnBackPressed ----------------");
        super.onBackPressed();
    }

    /**
     * Tears the link down in order: disconnect, stop retries, unregister the receiver (the
     * exception for a receiver that isn't registered is swallowed), mark disconnected, close. Each
     * step checks for null, so repeated calls are tolerated.
     */
    private void stopBLE() {
        if (mBleConnection != null) {
            DeviceScanActivity.logWarning(TAG, "Longest time we waited for TM2 BLE to be ready: " + mBleConnection.longestBleBusyTime());
            DeviceScanActivity.logWarning(TAG, "Longest time we waited for TM2 to reply: " + mBleConnection.longestResponseWaitTime());
            mBleConnection.disconnect();
        }
        gattShouldReconnect = false;

        try {
            unregisterReceiver(mGattUpdateReceiver);
            gattReceiverRegistered = false;
        } catch (IllegalArgumentException ignored){}

        mConnected = false;
        if (mBleConnection != null) {
            mBleConnection.close();
        }
    }

    /**
     * Sends a plain broadcast carrying only an action; used for the two DFU status actions.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        DeviceScanActivity.logVerbose(TAG, "---------- OnPause ----------------");
        // The spinner is hidden on pause, and the focus flag is cleared for thisActivityHasFocus.
        activityHasFocus = false;
        hideSpinner();
        super.onPause();
    }

    /**
     * Every exit goes through here. The link is torn down and the result set before super.finish,
     * so the parent receives intentResultCode and resultIntent. The handlers are emptied so no
     * posted step runs afterwards.
     */
    @Override
    public void finish() {
        DeviceScanActivity.logVerbose(TAG, "---------- finish ----------------");
        stopBLE();
        setResult(intentResultCode, resultIntent);
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        stopHandler(mRssiHandler);
        stopHandler(mDelayedBroadcastHandler);
        mRssiHandler = null;
        super.finish();
    }

    /**
     * Repeats the cleanup of finish for a destruction without a finish call, and also drops the
     * connection object.
     */
    @Override
    protected void onDestroy() {
        stopBLE();
        DeviceScanActivity.logVerbose(TAG, "---------- OnDestroy ----------------");
        mBleConnection = null;
        setResult(intentResultCode, resultIntent);
        if (alertDialog != null) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        stopHandler(mRssiHandler);
        stopHandler(mDelayedBroadcastHandler);
        super.onDestroy();
    }

    /**
     * Removes every pending callback and message from the handler; a null handler is ignored.
     */
    private void stopHandler(Handler handler) {
        if (handler!=null) {
            handler.removeCallbacksAndMessages(null);
        }
    }
    /**
     * Listens for the private GATT actions, the two unprefixed DFU actions, adapter on/off changes
     * and write failures.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        intentFilter.addAction(ACTION_ENTER_DFU_MODE);
        intentFilter.addAction(INFO_TM2_DFU_DONE);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(ACTION_FAILED_TO_WRITE_DATA);
        return intentFilter;
    }

    /**
     * Caches the characteristics of each service as one list per service and replaces the previous
     * cache. A null list returns before the cache is touched, so the earlier characteristics stay
     * searchable.
     */
    private void iterateThroughServices(List<BluetoothGattService> gattServices) {
        List<Map<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<List<Map<String, String>>> gattCharacteristicGroupData = new ArrayList<>();
        if (gattServices == null) return;
        mGattCharacteristics = new ArrayList<>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            DeviceScanActivity.logVerbose(TAG, "UUID Service: " + gattService.getUuid().toString());
            List<Map<String, String>> gattCharacteristicGroupDataItem=new ArrayList<>();
            Map<String, String> currentServiceData = new HashMap<>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<>();
            currentServiceData.put(LIST_UUID, gattService.getUuid().toString());
            gattServiceData.add(currentServiceData);
            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                DeviceScanActivity.logVerbose(TAG, "UUID Char: " + gattCharacteristic.getUuid().toString());
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                String uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(
                        LIST_NAME, SampleGattAttributes.lookup(uuid, "Unknown Characteristic"));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupDataItem.add(currentCharaData);
            }
            // Lists are appended in service order, and that order decides which match
            // iterateThroughChar returns.
            mGattCharacteristics.add(charas);
            gattCharacteristicGroupData.add(gattCharacteristicGroupDataItem);
        }
    }

        /**
         * Scans the services again on every call, then turns notifications on or off for the
         * characteristic with this UUID. Returns false when no such characteristic exists or
         * BleConnection reports failure.
         */
        private boolean setCharacteristicNotification(UUID uuid, boolean enabled) {
        List<BluetoothGattService> gattServices = mBleConnection.getSupportedGattServices();
        iterateThroughServices(gattServices);

        BluetoothGattCharacteristic characteristic = iterateThroughChar(uuid);
        if (characteristic != null) {
            DeviceScanActivity.logInfo(TAG, "---------- Found our characteristic " + BleConnection.nameFromUUID(uuid));

            return mBleConnection.setCharacteristicNotification(characteristic, enabled);
        } else {
            DeviceScanActivity.logError(TAG, "---------- Couldn't find our characteristic!");
            return false;
        }
    }

    /**
     * The pairing dialogs are kept in fields so the pairing callbacks can dismiss them.
     */
    private void showTx75LearnDialog() {
        FragmentManager fm = getSupportFragmentManager();
        mTx75PairDialog = Tx75PairDialog.newInstance();
        mTx75PairDialog.show(fm, "tx75_cancel_pair");
    }
    private void showPairAceDialog() {
        FragmentManager fm = getSupportFragmentManager();
        mAcePairDialog = AcePairDialog.newInstance();
        mAcePairDialog.show(fm, "ace_cancel_pair");
    }

    /**
     * The hold time picker offers fixed seconds values and preselects the confirmed value from the
     * tag. Its result arrives in onComplete with kind FromAce.
     */
    private void showConfigAceDialog() {
        FragmentManager fm = getSupportFragmentManager();
        SetPortDialog dialogFragment = SetPortDialog.newInstance();
        Bundle args =new Bundle();

        args.putStringArray("displayValues", new String[]{"2","5","10","15","30"});
        args.putString("kind","FromAce");
        // Preselects the confirmed hold time stored by onAceHoldTimeReceived; the tag stays empty
        // until that reply arrives.
        args.putString("current",mAceHoldtimeText.getTag().toString());

        dialogFragment.setArguments(args);
        dialogFragment.setCancelable(false);
        dialogFragment.show(fm, "ace_config_dialog");
    }

    /**
     * Offers every port type except index 0. onComplete looks the chosen name up in the full
     * PORT_TYPES array, so the index sent stays the device's own index.
     */
    private void showConfigPortTypeDialog() {
        FragmentManager fm = getSupportFragmentManager();
        SetPortDialog dialogFragment = SetPortDialog.newInstance();
        Bundle args =new Bundle();

        args.putStringArray("displayValues", Arrays.copyOfRange(mBleConnection.tm2ApiImpl.tm2Api.PORT_TYPES,1, mBleConnection.tm2ApiImpl.tm2Api.PORT_TYPES.length));
        args.putString("kind","FromTM2PortType");
        args.putString("current",mPortInfoText.getTag().toString());

        dialogFragment.setArguments(args);
        dialogFragment.setCancelable(false);
        dialogFragment.show(fm, "port-type_config_dialog");
    }

    /**
     * The chosen port type number travels in the kind string after "FromTM2PortMode-", and
     * onComplete parses it back into a byte.
     */
    private void showConfigPortInputModeDialog(String forPortType) {
        FragmentManager fm = getSupportFragmentManager();
        SetPortDialog dialogFragment = SetPortDialog.newInstance();
        Bundle args =new Bundle();

        args.putStringArray("displayValues", mBleConnection.tm2ApiImpl.tm2Api.PORT_MODES);
        args.putString("kind","FromTM2PortMode-"+forPortType);
        args.putString("current",mPortInputModeText.getTag().toString());

        dialogFragment.setArguments(args);
        dialogFragment.setCancelable(false);
        dialogFragment.show(fm, "port-mode_config_dialog");
    }

    /**
     * Preselects the confirmed time from the tag. It falls back to 1 when the tag is null or not a
     * number, such as the empty tag set by clearAllTags.
     */
    private void showConfigPortTimeDialog() {
        FragmentManager fm = getSupportFragmentManager();
        SetNumberDialog dialogFragment = SetNumberDialog.newInstance();
        Bundle args =new Bundle();

        args.putString("infoText", "Select the number of seconds that the output should be active after an unlock command");
        args.putInt("currentValue", stringToIntDefault(((mPortTimeText.getTag()==null)?"1":mPortTimeText.getTag().toString()), 1));

        dialogFragment.setArguments(args);
        dialogFragment.setCancelable(false);
        dialogFragment.show(fm, "port-time_config_dialog");
    }

    /**
     * Ready means a connection exists and setupBleConnectionCallbacks has installed the TM2
     * callback.
     */
    private boolean btServiceReady() {
        return (mBleConnection != null && mBleConnection.tm2ApiImpl.bluetoothServiceTm2Callback !=null);
    }
    /**
     * Copies the five staff and resident slots into the dialog. Null tags are filled from the text
     * so onComplete can compare against them later. Resident end values and hold-off are passed
     * only when the TM2 reported them.
     */
    private void showConfigTx75Dialog() {
        FragmentManager fm = getSupportFragmentManager();
        mEditTx75IdDialog = EditTx75IdDialog.newInstance(mBleConnection.tm2ApiImpl.tm2Api);
        Bundle args =new Bundle();
        String[] staffMins=new String[5];
        String[] staffMaxs=new String[5];
        String[] residentMins=new String[5];
        String[] residentMaxs=new String[5];
        for (int i = 0; i < 5; i++) {
            staffMins[i] = mStaffMinTexts[i].getText().toString();
            // A 0 marks an empty slot and appears blank in the dialog.
            if (staffMins[i].equals("0")) { staffMins[i] = ""; }
            if (mStaffMinTexts[i].getTag()==null) { mStaffMinTexts[i].setTag(mStaffMinTexts[i].getText());  }
            staffMaxs[i] = mStaffMaxTexts[i].getText().toString();
            if (staffMaxs[i].equals("0")) { staffMaxs[i] = ""; }
            if (mStaffMaxTexts[i].getTag()==null) { mStaffMaxTexts[i].setTag(mStaffMaxTexts[i].getText());  }
            residentMins[i] = mResidentMinTexts[i].getText().toString();
            if (residentMins[i].equals("0")) { residentMins[i] = ""; }
            if (mResidentMinTexts[i].getTag()==null) { mResidentMinTexts[i].setTag(mResidentMinTexts[i].getText());  }
            residentMaxs[i] = mResidentMaxTexts[i].getText().toString();
            if (residentMaxs[i].equals("0")) { residentMaxs[i] = ""; }
            if (mResidentMaxTexts[i].getTag()==null) { mResidentMaxTexts[i].setTag(mResidentMaxTexts[i].getText());  }
        }
        args.putStringArray("StaffStartValues",staffMins);
        args.putStringArray("StaffEndValues",staffMaxs);
        args.putStringArray("ResidentStartValues",residentMins);
        if (tx75_resident_is_range) {
            args.putStringArray("ResidentEndValues", residentMaxs);
        }
        if (tx75_holdoff_available) {
            args.putString("HoldoffTime", mHoldoffText.getText().toString());
        }
        args.putString("DomainValue", mDomainText.getText().toString());
        args.putString("IdtValue", mPositionText.getText().toString());
        args.putString("ResidentTxTypeValue", mResidentTxTypeText.getText().toString());
        args.putString("StaffTxTypeValue", mStaffTxTypeText.getText().toString());
        args.putSerializable("AccessMode", accessMode);

        mEditTx75IdDialog.setArguments(args);
        mEditTx75IdDialog.setCancelable(false);
        mEditTx75IdDialog.show(fm, "tx75_config_dialog");
    }

    /**
     * Prefills the current name; the new name comes back through onComplete(String).
     */
    private void showSetTm2NameDialog() {
        FragmentManager fm = getSupportFragmentManager();
        SetTm2NameDialog dialogFragment = SetTm2NameDialog.newInstance(mBleConnection.tm2ApiImpl.tm2Api);
        Bundle args =new Bundle();

        args.putString("name", mTm2NameValue.getText().toString());

        dialogFragment.setArguments(args);
        dialogFragment.setCancelable(false);
        dialogFragment.show(fm, "port-time_config_dialog");
    }

    /**
     * Linear search through every cached service. The break leaves only the inner loop, so when
     * several services hold the same UUID, the match from the last one is returned.
     */
    private BluetoothGattCharacteristic iterateThroughChar(UUID uuid) {
        BluetoothGattCharacteristic returnChar = null;
        for (ArrayList<BluetoothGattCharacteristic> gattCharacteristics : mGattCharacteristics) {
            for (int i = 0; i < gattCharacteristics.size(); i++) {
                if (gattCharacteristics.get(i).getUuid().equals(uuid)) {
                    returnChar = gattCharacteristics.get(i);
                    break;
                }
            }

        }
        return returnChar;
    }





    /**
     * Single entry point for the picker dialogs, dispatched on the kind string. Each branch shows
     * the choice in grey, writes it, then reads it back so the reply callback restores the value
     * style and the tag.
     */
    @Override
    public void onComplete(String result, String kind) {
        if (kind.equals("FromAce")) {
            // Writes only when the choice differs from the confirmed value in the tag.
            if (!mAceHoldtimeText.getTag().toString().equals(result)) {
                mAceHoldtimeText.setText(result);
                TextViewCompat.setTextAppearance(mAceHoldtimeText, infoTextStyle);
                mBleConnection.tm2ApiImpl.setTm2AceHoldTime(Integer.parseInt(result));  // Might need to do this AFTER HW call with callback
                mBleConnection.tm2ApiImpl.getTm2AceHoldTime();   // Might need to do this AFTER HW call with callback
            }
        } else {
            if (kind.equals("FromTM2PortType")) {
                mPortInfoText.setText(result);
                TextViewCompat.setTextAppearance(mPortInfoText, infoTextStyle);
                // indexOf searches the full PORT_TYPES array, and the index is compared with the
                // device constants to pick the next step.
                int portType = Arrays.asList(mBleConnection.tm2ApiImpl.tm2Api.PORT_TYPES).indexOf(result);
                if (portType == mBleConnection.tm2ApiImpl.tm2Api.PORT_INACTIVE) { // inactive
                    mBleConnection.tm2ApiImpl.setTm2PortInactive();  // Might need to do this AFTER HW call with callback
                    mBleConnection.tm2ApiImpl.getTm2PortInfo(); // Might need to do this AFTER HW call with callback
                } else {
                    // Output ports still need a time and input ports a mode, so a second dialog
                    // follows before anything is written for them.
                    if (portType == mBleConnection.tm2ApiImpl.tm2Api.PORT_OUTPUT) {  // output
                        showConfigPortTimeDialog();
                    } else {
                        showConfigPortInputModeDialog(Integer.toString(portType));
                    }
                }
            } else {
                // FromTM2PortTime needs no handling here, because the time arrives through
                // onNumberSet.
                if (!kind.equals("FromTM2PortTime")) {
                    if (kind.startsWith("FromTM2PortMode-")) {
                        int portMode = Arrays.asList(mBleConnection.tm2ApiImpl.tm2Api.PORT_MODES).indexOf(result);
                        mPortInputModeText.setText(result);
                        TextViewCompat.setTextAppearance(mPortInputModeText, infoTextStyle);
                        // The port type number is parsed from the kind suffix and the mode index
                        // comes from PORT_MODES; both are written as bytes.
                        mBleConnection.tm2ApiImpl.setTm2PortInput(Byte.parseByte(kind.substring("FromTM2PortMode-".length())), (byte) portMode);
                        mBleConnection.tm2ApiImpl.getTm2PortInfo();  // Might need to do this AFTER HW call with callback
                    } else {
                        // Transmitter type picks made inside the TX75 dialog are routed back to
                        // that dialog, found by its fragment tag.
                        if (kind.equals("ResidentTxType") || kind.equals("StaffTxType")) {
                            ((EditTx75IdDialog) getSupportFragmentManager().findFragmentByTag("tx75_config_dialog")).onComplete(result, kind);
                        }

                    }
                }
            }
        }
    }

    /**
     * Port time result: shown grey with a singular or plural unit, written as an output setting,
     * and read back through the port info.
     */
    @Override
    public void onNumberSet(int n) {
        String seconds=" seconds";
        if (n==1) {
            seconds=" second";
        }
        mPortTimeText.setText(String.valueOf(n));
        mPortTimeUnitText.setText(seconds);
        TextViewCompat.setTextAppearance(mPortTimeText, infoTextStyle);
        mBleConnection.tm2ApiImpl.setTm2PortOutput(n);
        mBleConnection.tm2ApiImpl.getTm2PortInfo(); // Might need to do this AFTER HW call with callback
    }

    /**
     * Result of the TX75 dialog. Each field is compared with its tag, and only changed fields are
     * written and read back; unchanged ones keep their confirmed style.
     */
    @Override
    public void onComplete(int holdoffTime, int domain, int idt, int[] residentMins, int[] residentMaxs, int[] staffMins, int[] staffMaxs, int residentTxTypeValue, int staffTxTypeValue) {
        // Transmitter types exist only from API 3 on, and indices outside TX75_TYPES are skipped.
        if (mBleConnection.tm2ApiImpl.tm2Api.getApiVersion()>=3) {
            if (residentTxTypeValue>=0 && residentTxTypeValue<mBleConnection.tm2ApiImpl.tm2Api.TX75_TYPES.length) {
                if (!mResidentTxTypeText.getTag().toString().equals(mBleConnection.tm2ApiImpl.tm2Api.TX75_TYPES[residentTxTypeValue])) {
                    mResidentTxTypeText.setText(mBleConnection.tm2ApiImpl.tm2Api.TX75_TYPES[residentTxTypeValue]);
                    TextViewCompat.setTextAppearance(mResidentTxTypeText, infoTextStyle);
                    mBleConnection.tm2ApiImpl.setTm2ResidentTxType(residentTxTypeValue);// Might need to do this AFTER HW call with callback
                    mBleConnection.tm2ApiImpl.getTm2ResidentTxType();  // Might need to do this AFTER HW call with callback
                }
            }
            if (staffTxTypeValue>=0 && staffTxTypeValue<mBleConnection.tm2ApiImpl.tm2Api.TX75_TYPES.length) {
                if (!mStaffTxTypeText.getTag().toString().equals(mBleConnection.tm2ApiImpl.tm2Api.TX75_TYPES[staffTxTypeValue])) {
                    mStaffTxTypeText.setText(mBleConnection.tm2ApiImpl.tm2Api.TX75_TYPES[staffTxTypeValue]);
                    TextViewCompat.setTextAppearance(mStaffTxTypeText, infoTextStyle);
                    mBleConnection.tm2ApiImpl.setTm2StaffTxType(staffTxTypeValue);// Might need to do this AFTER HW call with callback
                    mBleConnection.tm2ApiImpl.getTm2StaffTxType();  // Might need to do this AFTER HW call with callback
                }
            }
        }

        if (tx75_holdoff_available) {
            if (!mHoldoffText.getTag().toString().equals(intToString(holdoffTime))) {
                mHoldoffText.setText(intToString(holdoffTime));
                TextViewCompat.setTextAppearance(mHoldoffText, infoTextStyle);
                mBleConnection.tm2ApiImpl.setTm2Tx75HoldoffTime(holdoffTime);  // Might need to do this AFTER HW call with callback
                mBleConnection.tm2ApiImpl.getTm2Tx75HoldoffTime(); // Might need to do this AFTER HW call with callback
            }
        }
        // Compared as text, so a domain of 12 against a tag of "12" writes nothing.
        if (!mDomainText.getTag().toString().equals(intToString(domain))) {
            mDomainText.setText(intToString(domain));
            TextViewCompat.setTextAppearance(mDomainText, infoTextStyle);
            mBleConnection.tm2ApiImpl.setTm2Domain(domain);// Might need to do this AFTER HW call with callback
            mBleConnection.tm2ApiImpl.getTm2Domain();  // Might need to do this AFTER HW call with callback
        }
        if (!mPositionText.getTag().toString().equals(intToString(idt))) {
            mPositionText.setText(intToString(idt));
            TextViewCompat.setTextAppearance(mPositionText, infoTextStyle);
            mBleConnection.tm2ApiImpl.setTm2Position(idt);// Might need to do this AFTER HW call with callback
            mBleConnection.tm2ApiImpl.getTm2Position();  // Might need to do this AFTER HW call with callback
        }
        // In each slot, zeros are compared as empty strings, which is how the ID callbacks store
        // them: a cleared slot (0) against tag "" counts as unchanged. A change to either bound
        // writes both bounds of that slot.
        for (int i = 0; i < 5; i++) {
            boolean changedResidentRange = false;
            boolean changedStaffRange = false;
            if (!mStaffMinTexts[i].getTag().toString().equals(intToString(staffMins[i],""))) {
                mStaffMinTexts[i].setText(intToString(staffMins[i],""));
                TextViewCompat.setTextAppearance(mStaffMinTexts[i], infoTextStyle);
                changedStaffRange = true;
            }
            if (!mStaffMaxTexts[i].getTag().toString().equals(intToString(staffMaxs[i],""))) {
                mStaffMaxTexts[i].setText(intToString(staffMaxs[i],""));
                TextViewCompat.setTextAppearance(mStaffMaxTexts[i], infoTextStyle);
                changedStaffRange = true;
            }
            if (!mResidentMinTexts[i].getTag().toString().equals(intToString(residentMins[i],""))) {
                mResidentMinTexts[i].setText(intToString(residentMins[i],""));
                TextViewCompat.setTextAppearance(mResidentMinTexts[i], infoTextStyle);
                changedResidentRange = true;
            }
            if (!mResidentMaxTexts[i].getTag().toString().equals(intToString(residentMaxs[i],""))) {
                mResidentMaxTexts[i].setText(intToString(residentMaxs[i],""));
                TextViewCompat.setTextAppearance(mResidentMaxTexts[i], infoTextStyle);
                changedResidentRange = true;
            }
            if (changedResidentRange) {
                mBleConnection.tm2ApiImpl.setTm2ResidentIdRange((byte) i, residentMins[i], residentMaxs[i]);// Might need to do this AFTER HW call with callback
                mBleConnection.tm2ApiImpl.getTm2ResidentIdRange((byte) i);// Might need to do this AFTER HW call with callback
            }
            if (changedStaffRange) {
                mBleConnection.tm2ApiImpl.setTm2StaffIdRange((byte) i, staffMins[i], staffMaxs[i]);// Might need to do this AFTER HW call with callback
                mBleConnection.tm2ApiImpl.getTm2StaffIdRange((byte) i);// Might need to do this AFTER HW call with callback
            }
        }
    }


    /**
     * Shows the new name in grey and writes it. The name returns to the value style only when a
     * name reply arrives.
     */
    @Override
    public void onComplete(String newName) {
        mTm2NameValue.setText(newName);
        TextViewCompat.setTextAppearance(mTm2NameValue, infoTextStyle);
        mBleConnection.tm2ApiImpl.setTm2Name(newName);
    }


    /**
     * The cancel command is sent only for API versions above 0; for version 0, nothing is sent.
     */
    @Override
    public void onCancelAcePairing() {
        if (mBleConnection.tm2ApiImpl.tm2Api.getApiVersion()>0) {
            mBleConnection.tm2ApiImpl.aceTm2CancelPair();
        }
    }

    @Override
    public void onCancelTx75Pairing() {
        if (mBleConnection.tm2ApiImpl.tm2Api.getApiVersion()>0) {
            mBleConnection.tm2ApiImpl.tx75Tm2CancelPair();
        }
    }

    /**
     * Negative values become empty text: -1 gives "" and 7 gives "7".
     */
    private String intToString(int value) {
        if (value<0){
         return "";
        } {
            return String.valueOf(value);
        }
    }
    /**
     * Like intToString, but zero maps to zeroString. The ID fields pass "", so slot values 0 and
     * -1 both display blank.
     */
    private String intToString(int value, String zeroString) {
        if (value<0){
         return "";
        } else {
            if (value==0) {
                return zeroString;
            } {
             return String.valueOf(value);
            }
        }

    }

    /**
     * Debug formatting: the bytes 0x01 and 0xab give "|01|ab|", and null gives "|NULL|".
     */
    public String byteArrayToString(byte[] array) {
        if (array==null) {
            return "|NULL|";
        }
        String returnValue = "|";
        for (byte b : array) {
            returnValue += String.format("%02x", b) + "|";
        }
        return returnValue;
    }

    /**
     * Shows the resident max and delimiter views for range-capable replies and hides them
     * otherwise, changing only views whose visibility differs.
     */
    private void fixResidentUi() {
        for (byte i = 0; i < 5; i++) {
            if (tx75_resident_is_range) {
                if (mResidentMaxTexts[i].getVisibility() != View.VISIBLE) {
                    mResidentMaxTexts[i].setVisibility(View.VISIBLE);
                }
                if (mResidentDelimiterTexts[i].getVisibility() != View.VISIBLE) {
                    mResidentDelimiterTexts[i].setVisibility(View.VISIBLE);
                }
            } else {
                if (mResidentMaxTexts[i].getVisibility() != View.GONE) {
                    mResidentMaxTexts[i].setVisibility(View.GONE);
                }
                if (mResidentDelimiterTexts[i].getVisibility() != View.GONE) {
                    mResidentDelimiterTexts[i].setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Installs the TM2 and ACE callback objects on the connection. It must run before initialize,
     * because btServiceReady checks the TM2 callback and most screen actions wait for it.
     */
    private void setupBleConnectionCallbacks() {
        mBleConnection.tm2ApiImpl.bluetoothServiceTm2Callback = new Tm2ApiImpl.BluetoothServiceTm2Callback() {
            // First reply after services are discovered. It decides whether the firmware is
            // supported and either pins the API version or leaves it to be read next.
            @Override
            public void onVersionReceived(boolean success, String version, int versionNumber) {

                tm2FwVersionNumber = versionNumber;
                mVersionText.setText(version);
                // Below 120 the firmware is unsupported. With full access the user may start an
                // upgrade; otherwise the screen explains and finishes cancelled. Declining the
                // upgrade also finishes cancelled.
                if (versionNumber <120) {
                    mBleConnection.tm2ApiImpl.tm2Api.setApiVersion(0);
                    if (accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS) {
                        showConfirmDialog(getString(R.string.TITLE_ACTIVITY_SETTINGS_TM2), "The firmware in this TM2 is not supported.\n\nDo you want to upgrade TM2 now?", () -> {
                            // Same DFU address derivation as the upgrade button: the last octet
                            // plus one, wrapped to a byte.
                            String newAddr = mDeviceAddress.substring(0, 15) + String.format("%02x", (Integer.parseInt(mDeviceAddress.substring(15, 17), 16) + 1) & 0xFF);
                            newAddr = newAddr.toUpperCase(Locale.ENGLISH);
                            final Intent intent = new Intent(Tm2InfoActivity.this, AceDfuActivity.class);
                            intent.putExtra("DEVICE_ADDRESS", newAddr);
                            intent.putExtra("EXTRAS_PRODUCT_IMAGE_RESOURCE", R.drawable.tm2);
                            intent.putExtra("EXTRAS_CURRENT_FW", tm2FwVersionNumber);
                            intent.putExtra("EXTRAS_PRODUCT_TYPE", "PRODUCT_TYPE_TM2");
                            intent.putExtra("DEVICE_SERIALNUMBER", "Unknown");
                            MyNotificationManager.updateLiveBooleanData(true);
                            startActivity(intent);
                        }, () -> {
                            DeviceScanActivity.logError(TAG, "User didn't want to upgrade TM2, exiting now.");

                            intentResultCode = RESULT_CANCELED;
                            finish();
                        });
                    } else {
                        showAlertMessage(getString(R.string.TITLE_ACTIVITY_SETTINGS_TM2), "The firmware in this TM2 is not supported, you need to upgrade to a later version\n\nHowever, firmware upgrade is not supported while you have a lock connected to TM2, so you must first disconnect the lock and then try again.", () -> {
                            intentResultCode = RESULT_CANCELED;
                            finish();
                        });
                    }
                } else {
                    // Firmware numbers 123 to 126 are pinned to API 3. Other supported numbers
                    // leave the API at -1, and the reply to getTm2ApiVersion decides it.
                    if (versionNumber==123 || versionNumber==124 || versionNumber==125 || versionNumber==126) {
                        DeviceScanActivity.logVerbose(TAG, "Setting TM2 API version to 3 (current thread: Name = " + Thread.currentThread().getName() + " ID = " + Thread.currentThread().getId());
                        mBleConnection.tm2ApiImpl.tm2Api.setApiVersion(3);
                    }
                    mBleConnection.tm2ApiImpl.getTm2ApiVersion(); // Should always call this after successfully getting the fw version number!
                }
            }

            // Keeps a pinned API version. Otherwise it uses the reported number when it lies
            // between 0 and MAX_VERSION, and MAX_VERSION in every other case. Example: a reply
            // that doesn't parse gives -1, so MAX_VERSION is used.
            @Override
            public void onApiVersionReceived(boolean success, String apiVersion) {
                if (success) {
                    int apiVersionInt = stringToIntDefault(apiVersion, -1);
                    if (mBleConnection.tm2ApiImpl.tm2Api.getApiVersion()==-1) { // Means that the Api version has not been set depending on fw version
                        if (apiVersionInt >=0 && apiVersionInt <= mBleConnection.tm2ApiImpl.tm2Api.MAX_VERSION) {
                            DeviceScanActivity.logVerbose(TAG, "Setting TM2 API version to " + apiVersionInt + " (current thread: Name = " + Thread.currentThread().getName() + " ID = " + Thread.currentThread().getId());
                            mBleConnection.tm2ApiImpl.tm2Api.setApiVersion(apiVersionInt);
                        } else {
                            DeviceScanActivity.logVerbose(TAG, "Setting TM2 API version to " + mBleConnection.tm2ApiImpl.tm2Api.MAX_VERSION + " (current thread: Name = " + Thread.currentThread().getName() + " ID = " + Thread.currentThread().getId());
                            mBleConnection.tm2ApiImpl.tm2Api.setApiVersion(mBleConnection.tm2ApiImpl.tm2Api.MAX_VERSION);
                        }
                    }

                    DeviceScanActivity.logDebug(TAG, "---------- TM2 API Received: " + apiVersionInt + " actual: " + mBleConnection.tm2ApiImpl.tm2Api.getApiVersion());
                    // Below API 2 the TX75 learn button is shown. Below 1 the name row is hidden
                    // and its tag emptied, since no name is read.
                    if (mBleConnection.tm2ApiImpl.tm2Api.getApiVersion() < 2) {
                        learnButton.setVisibility(View.VISIBLE);

                        if (mBleConnection.tm2ApiImpl.tm2Api.getApiVersion() < 1) {
                            mTm2NameText.setVisibility(View.GONE);
                            mTm2NameValue.setVisibility(View.GONE);
                            mTm2NameButton.setVisibility(View.INVISIBLE);
                            mTm2NameValue.setText("");
                            mTm2NameValue.setTag("");
                        }
                    } else {
                        learnButton.setVisibility(View.GONE);
                    }

                    // API 2 and above authenticate first and collect data from
                    // onTm2AuthenticateResponse; older APIs collect right away.
                    if (mBleConnection != null) {
                        if (mBleConnection.tm2ApiImpl.tm2Api.getApiVersion()>=2) {
                            mBleConnection.tm2ApiImpl.tm2Authenticate();
                        } else {
                            startCollectingData();
                        }
                    }
                }
            }

            // The text is set on the UI thread, and serialNumber is kept for the upgrade intent.
            @Override
            public void onSerialReceived(boolean success, String serial) {
                runOnUiThread(() -> mSerialText.setText(serial));
                serialNumber = serial;
            }

            // A name reply shows the name row, which API 0 hides, and confirms the name in the
            // tag.
            @Override
            public void onTm2NameReceived(String name) {
                runOnUiThread(() -> {
                    mTm2NameText.setVisibility(View.VISIBLE);
                    mTm2NameValue.setVisibility(View.VISIBLE);
                    mTm2NameButton.setVisibility(View.VISIBLE);
                    mTm2NameValue.setText(name);
                    mTm2NameValue.setTag(name);
                    TextViewCompat.setTextAppearance(mTm2NameValue, valueTextStyle);

                });
            }

            // Failed authentication finishes the screen cancelled once the alert is closed;
            // success starts data collection.
            @Override
            public void onTm2AuthenticateResponse(boolean commandAvailable, boolean success) {
                if (!success) {
                    showAlertMessage("TM2 Settings", "Failed to authenticate", () -> {
                        intentResultCode = RESULT_CANCELED;
                        finish();
                    });
                } else {
                    startCollectingData();
                }
            }

            // A valid reply stores the power in the tag and enables each button only when a step
            // in that direction exists. It also clears the smoothing tag of the connected-device
            // bars, so a new power level shows at once rather than being averaged in.
            @Override
            public void onTm2TxPowerReceived(boolean valid, int power) {
                DeviceScanActivity.logVerbose(TAG, "---------- onTm2TxPowerReceived");
                if (valid) {
                    thisDeviceOutputPowerLabel.setText(R.string.output_power_from_tm2);
                    TextViewCompat.setTextAppearance(tm2OutputPowerValue, valueTextStyle);
                    tm2OutputPowerValue.setTag(power);
                    tm2OutputPowerValue.setText(power + " dBm");
                    // A step exists when the next value differs from the current one. Example: at
                    // -30 dBm outside the LIGHT app, decreasing gives -30 again, so that button
                    // stays disabled.
                    tm2DecreaseOutputPowerButton.setEnabled(power > tm2DecreaseOutputPower(power));
                    tm2IncreaseOutputPowerButton.setEnabled(power < tm2IncreaseOutputPower(power));
                    connectedDeviceRssiBars.setTag(null); // Mark that we're using a new power level
                } else {
                    TextViewCompat.setTextAppearance(tm2OutputPowerValue, infoTextStyle);
                    // An invalid reply stores 0 and shows dashes; both buttons are disabled, so
                    // that tag value is never stepped from.
                    tm2OutputPowerValue.setTag(0);
                    tm2OutputPowerValue.setText("---");
                    tm2DecreaseOutputPowerButton.setEnabled(false);
                    tm2IncreaseOutputPowerButton.setEnabled(false);
                }
            }

            // A successful DFU entry disconnects. The disconnect handler sees requestedDfuMode and
            // broadcasts INFO_DFU_MODE_ENTERED.
            @Override
            public void onEnterDFU(boolean commandAvailable, boolean success) {
                runOnUiThread(() -> {
                    if (success) {
                        if (mBleConnection != null) {
                            DeviceScanActivity.logInfo(TAG, "TM2 is now in DFU-mode, disconnecting...");
                            mBleConnection.disconnect();
                        }
                    } else {
                        DeviceScanActivity.logError(TAG, "Failed to put TM2 in DFU-mode!");
                        mySnackbar.showNegative("Failed to put TM2 in DFU-mode!");
                    }
                });

            }

            @Override
            public void onDataStartWrite() {
                synchronized (ongoingTm2Operationslock) {
                    ongoingTm2Operations++;
                }
            }

            // Decrements with clamping at zero. The spinner check runs 300 ms later on the UI
            // thread, so a write that starts within that window keeps the spinner up.
            @Override
            public void onDataEndWrite() {
                synchronized (ongoingTm2Operationslock) {
                    ongoingTm2Operations--;
                    if (ongoingTm2Operations < 0) {
                        ongoingTm2Operations = 0;
                    }
                }
                mHandler.postDelayed(() -> runOnUiThread(() -> {
                    DeviceScanActivity.logVerbose(TAG, "onDataEndWrite (TM2) ongoingTm2Operations = " + ongoingTm2Operations);
                    if (mBleConnection != null) {
                        mBleConnection.isWriteQueueEmpty();
                    }
                    if (ongoingTm2Operations == 0) {
                        hideSpinner();
                    }
                }), 300);
            }

            // A request with no reply counts as finished, so the counter does not stay raised and
            // block RSSI polling.
            @Override
            public void onNoResponse(byte[] valueSent) {
                synchronized (ongoingTm2Operationslock) {
                    ongoingTm2Operations--;
                    if (ongoingTm2Operations < 0) {
                        ongoingTm2Operations = 0;
                    }
                }
                DeviceScanActivity.logVerbose(TAG, "onNoResponse (TM2). Data sent: " + byteArrayToString(valueSent) + " (ongoingTm2Operations = " + ongoingTm2Operations + ")");
            }

            // Resets the detail rows and shows the type name; types outside
            // PORT_INACTIVE..PORT_INPUT_PIR show as unknown with an empty tag. Then the time row
            // is revealed for outputs and the mode row for trigger, PIR and reed inputs.
            @Override
            public void onPortInfoReceived(boolean success, int portType) {

                runOnUiThread(() -> {
                    mPortTimeText.setVisibility(View.GONE);
                    mPortTimeUnitText.setVisibility(View.GONE);
                    mPortInputModeText.setVisibility(View.GONE);
                    if ((portType > mBleConnection.tm2ApiImpl.tm2Api.PORT_INPUT_PIR) || (portType < mBleConnection.tm2ApiImpl.tm2Api.PORT_INACTIVE)) {
                        mPortInfoText.setText(getText(R.string.UNKNOWN));
                        mPortInfoText.setTag("");
                    } else {
                        mPortInfoText.setText(mBleConnection.tm2ApiImpl.tm2Api.PORT_TYPES[portType]);
                        mPortInfoText.setTag(mBleConnection.tm2ApiImpl.tm2Api.PORT_TYPES[portType]);
                    }

                    if (portType != mBleConnection.tm2ApiImpl.tm2Api.PORT_INACTIVE) { // Inactive
                        if (portType == mBleConnection.tm2ApiImpl.tm2Api.PORT_OUTPUT) { // Output
                            mPortTimeText.setVisibility(View.VISIBLE);
                            mPortTimeUnitText.setVisibility(View.VISIBLE);
                        } else {
                            if (portType == mBleConnection.tm2ApiImpl.tm2Api.PORT_INPUT_TRIGGER) { // Input trigger
                                mPortInputModeText.setVisibility(View.VISIBLE);
                            } else {
                                if (portType == mBleConnection.tm2ApiImpl.tm2Api.PORT_INPUT_PIR) { // PIR Sensor
                                    mPortInputModeText.setVisibility(View.VISIBLE);
                                } else {
                                    if (portType == mBleConnection.tm2ApiImpl.tm2Api.PORT_INPUT_REED) { // Reed Sensor
                                        mPortInputModeText.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                    }
                    TextViewCompat.setTextAppearance(mPortInfoText, valueTextStyle);
                });
            }

            // Output time reply: the time row replaces the mode row, so 1 reads "1 second" and 5
            // reads "5 seconds".
            @Override
            public void onPortOutputTimeReceived(int outputTime) {
                runOnUiThread(() -> {
                    mPortTimeText.setVisibility(View.VISIBLE);
                    mPortTimeUnitText.setVisibility(View.VISIBLE);
                    mPortInputModeText.setVisibility(View.INVISIBLE);
                    mPortTimeText.setTag(String.valueOf(outputTime));
                    mPortTimeText.setText(String.valueOf(outputTime));
                    TextViewCompat.setTextAppearance(mPortTimeText, valueTextStyle);
                    String seconds = " seconds";
                    if (outputTime == 1) {
                        seconds = " second";
                    }
                    mPortTimeUnitText.setText(seconds);
                });
            }

            // Only modes 0 and 1 index PORT_MODES; any other value shows as unknown with an empty
            // tag.
            @Override
            public void onPortInputModeReceived(int inputMode) {
                runOnUiThread(() -> {
                    mPortTimeText.setVisibility(View.INVISIBLE);
                    mPortTimeUnitText.setVisibility(View.INVISIBLE);
                    mPortInputModeText.setVisibility(View.VISIBLE);
                    if ((inputMode != 0) && (inputMode != 1)) {
                        mPortInputModeText.setText(getText(R.string.UNKNOWN_MODE));
                        mPortInputModeText.setTag("");
                    } else {
                        mPortInputModeText.setText(mBleConnection.tm2ApiImpl.tm2Api.PORT_MODES[inputMode]);
                        mPortInputModeText.setTag(mBleConnection.tm2ApiImpl.tm2Api.PORT_MODES[inputMode]);
                    }
                    TextViewCompat.setTextAppearance(mPortInputModeText, valueTextStyle);
                });
            }

            // Acts only while the legacy pairing dialog is visible: it closes the dialog, reads
            // the pairing info again and reports failure when no ACE was paired.
            @Override
            public void onAcePaired(boolean success, boolean aceWasPaired) {
                runOnUiThread(() -> {
                    if (mAcePairDialog !=null) {
                        if (mAcePairDialog.isVisible()) {
                            mAcePairDialog.dismiss();
                            mBleConnection.tm2ApiImpl.getTm2AceInfo();
                            if (!aceWasPaired) {
                                mySnackbar.showNegative("Ace pair timeout/error");
                            }
                        }
                    }
                });
            }

            // Three states: paired with a valid ACE address from the intent, paired without one,
            // or not paired. Clearing is allowed when paired, unless access is NO_UNLOCK.
            @Override
            public void onAceIsPaired(boolean success, boolean isPaired) {
                aceIsPaired = isPaired;
                runOnUiThread(() -> {
                    if (isPaired) {
                        if (AceApi.isValidAceAddress(ace_address)) {
                            mAcePairedInfoText.setText(getText(R.string.PAIRED_AND_CONNECTED));
                            mClearButton.setEnabled((accessMode!= DeviceScanActivity.AccessModes.NO_UNLOCK));
                        } else {
                            mAcePairedInfoText.setText(getText(R.string.PAIRED_BUT_NOT_CONNECTED));
                            mClearButton.setEnabled((accessMode!= DeviceScanActivity.AccessModes.NO_UNLOCK));
                        }
                    } else {
                        mAcePairedInfoText.setText(getText(R.string.NOT_PAIRED));
                        mClearButton.setEnabled(false);
                    }
                });
            }

            // Firmware 121 is always shown as paired, whatever address it reports. Otherwise a
            // valid reported address means paired, and the reported address is kept for the debug
            // dialog.
            @Override
            public void onAceAddressReceived(boolean success, String address, boolean isPublic) {
                runOnUiThread(() -> {
                    if (tm2FwVersionNumber == 121) {
                        aceIsPaired = true;
                        if (AceApi.isValidAceAddress(Tm2InfoActivity.this.ace_address)) {
                            mAcePairedInfoText.setText(getText(R.string.PAIRED_AND_CONNECTED));
                            mClearButton.setEnabled((accessMode!= DeviceScanActivity.AccessModes.NO_UNLOCK));
                        } else {
                            mAcePairedInfoText.setText(getText(R.string.UNKNOWN_NOT_CONNECTED));
                            mClearButton.setEnabled((accessMode!= DeviceScanActivity.AccessModes.NO_UNLOCK));
                        }
                    } else {
                        if (success) {
                            aceIsPaired = AceApi.isValidAceAddress(address);
                            debug_ace_address = address;       // For debugging
                            debug_ace_address_is_public = isPublic; //  For debugging
                            if (AceApi.isValidAceAddress(address)) {
                                if (AceApi.isValidAceAddress(Tm2InfoActivity.this.ace_address)) {
                                    mAcePairedInfoText.setText(getText(R.string.PAIRED_AND_CONNECTED));
                                } else {
                                    mAcePairedInfoText.setText(getText(R.string.PAIRED_BUT_NOT_CONNECTED));
                                }
                                mClearButton.setEnabled((accessMode!= DeviceScanActivity.AccessModes.NO_UNLOCK));
                            } else {
                                mAcePairedInfoText.setText(getText(R.string.NOT_PAIRED));
                                mClearButton.setEnabled(false);
                            }
                        }
                    }
                });
            }

            // After an address write the address is read back, which updates the pairing label.
            @Override
            public void onAceAddressSet(boolean success) {
                runOnUiThread(() -> mBleConnection.tm2ApiImpl.getTm2AceAddress());
            }

            // In normal mode, a successful key write continues pairing: it writes the ACE address,
            // marked public when it starts with "18", and commits. In debug UI mode the dialog's
            // own buttons perform these steps.
            @Override
            public void onAceFixedKeySet(boolean success) {
                if (!success) {
                    DeviceScanActivity.logError(TAG, "Can't set FixedKey!");
                } else {
                    if (!DeviceScanActivity.debugUiMode) {
                        boolean isPublic = ace_address.startsWith("18");
                        mBleConnection.tm2ApiImpl.setTm2AceAddress(ace_address, isPublic);
                        mBleConnection.tm2ApiImpl.commitTm2Settings();
                    }
                }
            }

            // The outcome is shown, and the pairing info is read again in both cases.
            @Override
            public void onAceCleared(boolean commandAvailable, boolean success) {
                runOnUiThread(() -> {
                    if (success) {
                        mySnackbar.showPositive("Ace clear - OK");
                    } else {
                        mySnackbar.showNegative("Ace clear - Error");
                    }
                    mBleConnection.tm2ApiImpl.getTm2AceInfo();
                });
            }

            // Closes the legacy pairing dialog and reads the pairing info again.
            @Override
            public void onAceCancelPair(boolean commandAvailable, boolean success) {
                runOnUiThread(() -> {
                    mAcePairDialog.dismiss();
                    mySnackbar.showNeutral("Ace pair cancelled");
                    mBleConnection.tm2ApiImpl.getTm2AceInfo();
                });
            }

            // The hold time row shows only after a successful reply. On failure, the ACE button
            // stays enabled only with a valid ACE address. The button becomes visible in both
            // cases.
            @Override
            public void onAceHoldTimeReceived(boolean success, int holdTime) {
                runOnUiThread(() -> {
                    ace_holdtime_available = success;
                    if (success) {
                        mAceHoldtimeLabel.setVisibility(View.VISIBLE);
                        mAceHoldtimeText.setVisibility(View.VISIBLE);
                        mAceHoldtimeUnitText.setVisibility(View.VISIBLE);
                        mAceHoldtimeText.setText(String.valueOf(holdTime));
                        mAceHoldtimeText.setTag(String.valueOf(holdTime));
                        TextViewCompat.setTextAppearance(mAceHoldtimeText, valueTextStyle);
                        mConfigAceButton.setEnabled(true);
                    } else {
                        mAceHoldtimeLabel.setVisibility(View.GONE);
                        mAceHoldtimeText.setVisibility(View.GONE);
                        mAceHoldtimeUnitText.setVisibility(View.GONE);
                        mAceHoldtimeText.setText("");
                        mAceHoldtimeText.setTag("");
                        mConfigAceButton.setEnabled(AceApi.isValidAceAddress(ace_address));
                    }
                    mConfigAceButton.setVisibility(View.VISIBLE);
                });
            }

            // Reads again the fields the learn button greyed out, then closes the learn dialog and
            // reports the result.
            @Override
            public void onTx75Pair(boolean commandAvailable, boolean success) {
                runOnUiThread(() -> {
                    mBleConnection.tm2ApiImpl.getTm2Domain();
                    mBleConnection.tm2ApiImpl.getTm2Position();
                    mBleConnection.tm2ApiImpl.getTm2ResidentIdRange((byte) 0);
                    if (mTx75PairDialog != null) {
                        mTx75PairDialog.dismiss();
                    }
                    if (success) {
                        mySnackbar.showPositive("Tx75 paired");
                    } else {
                        mySnackbar.showNegative("Tx75 pairing timeout/error");
                    }
                });
            }

            // Reads the same fields again as a finished learn does, then closes the dialog.
            @Override
            public void onTx75CancelPair(boolean commandAvailable, boolean success) {
                runOnUiThread(() -> {
                    mBleConnection.tm2ApiImpl.getTm2Domain();
                    mBleConnection.tm2ApiImpl.getTm2Position();
                    mBleConnection.tm2ApiImpl.getTm2ResidentIdRange((byte) 0);
                    if (mTx75PairDialog != null) {
                        mTx75PairDialog.dismiss();
                    }
                    mySnackbar.showNeutral("Tx75 pairing cancelled");
                });
            }

            // Shows and confirms the reported domain regardless of the success flag.
            @Override
            public void onTx75DomainReceived(boolean success, int domain) {
                runOnUiThread(() -> {
                    mDomainText.setText(String.valueOf(domain));
                    mDomainText.setTag(String.valueOf(domain));
                    TextViewCompat.setTextAppearance(mDomainText, valueTextStyle);
                });
            }

            // Only successful replies update the field. The TX75 settings button is enabled unless
            // the position is 0 under NO_UNLOCK.
            @Override
            public void onTx75PositionReceived(boolean success, int position) {
                if (success) {
                    runOnUiThread(() -> {
                        mPositionText.setText(String.valueOf(position));
                        mPositionText.setTag(String.valueOf(position));
                        TextViewCompat.setTextAppearance(mPositionText, valueTextStyle);
                        configTx75Button.setEnabled((position!=0 || accessMode != DeviceScanActivity.AccessModes.NO_UNLOCK));
                    });
                }
            }

            // Valid types fill the row and the tag; a failed reply hides the row.
            @Override
            public void onTx75ResidentTypeReceived(boolean success, int tx75Type) {
                if (success) {
                    runOnUiThread(() -> {
                        if (tx75Type >= 0 && tx75Type < mBleConnection.tm2ApiImpl.tm2Api.TX75_TYPES.length) {
                            mResidentTxTypeText.setVisibility(View.VISIBLE);
                            mResidentTxTypeLabelText.setVisibility(View.VISIBLE);
                            mResidentTxTypeText.setText(mBleConnection.tm2ApiImpl.tm2Api.TX75_TYPES[tx75Type]);
                            mResidentTxTypeText.setTag(mBleConnection.tm2ApiImpl.tm2Api.TX75_TYPES[tx75Type]);
                            TextViewCompat.setTextAppearance(mResidentTxTypeText, valueTextStyle);
                        }
                    });
                } else {
                    runOnUiThread(() -> {
                        mResidentTxTypeText.setVisibility(View.GONE);
                        mResidentTxTypeLabelText.setVisibility(View.GONE);
                    });
                }
            }

            // The same handling as the resident type, applied to the staff row.
            @Override
            public void onTx75StaffTypeReceived(boolean success, int tx75Type) {
                if (success) {
                    runOnUiThread(() -> {
                        if (tx75Type >= 0 && tx75Type < mBleConnection.tm2ApiImpl.tm2Api.TX75_TYPES.length) {
                            mStaffTxTypeText.setVisibility(View.VISIBLE);
                            mStaffTxTypeLabelText.setVisibility(View.VISIBLE);
                            mStaffTxTypeText.setText(mBleConnection.tm2ApiImpl.tm2Api.TX75_TYPES[tx75Type]);
                            mStaffTxTypeText.setTag(mBleConnection.tm2ApiImpl.tm2Api.TX75_TYPES[tx75Type]);
                            TextViewCompat.setTextAppearance(mStaffTxTypeText, valueTextStyle);
                        }
                    });
                } else {
                        runOnUiThread(() -> {
                            mStaffTxTypeText.setVisibility(View.GONE);
                            mStaffTxTypeLabelText.setVisibility(View.GONE);
                        });
                }
            }

            // Hold-off availability follows the reply's success and decides whether the TX75
            // dialog shows the field.
            @Override
            public void onTx75HoldOffTimeReceived(boolean success, int holdoffTime) {
                runOnUiThread(() -> {
                    tx75_holdoff_available = success;
                    if (success) {
                        mHoldoffText.setVisibility(View.VISIBLE);
                        mHoldoffLabelText.setVisibility(View.VISIBLE);
                        mHoldoffUnitText.setVisibility(View.VISIBLE);
                        mHoldoffText.setText(String.valueOf(holdoffTime));
                        mHoldoffText.setTag(String.valueOf(holdoffTime));
                        TextViewCompat.setTextAppearance(mHoldoffText, valueTextStyle);
                    } else {
                        mHoldoffText.setVisibility(View.GONE);
                        mHoldoffLabelText.setVisibility(View.GONE);
                        mHoldoffUnitText.setVisibility(View.GONE);
                        mHoldoffText.setText("");
                        mHoldoffText.setTag("");
                    }
                });
            }

            // Single-ID overload: switches the resident rows of every slot to the single-value
            // layout.
            @Override
            public void onTx75ResidentIdReceived(boolean success, byte idNumber, int start) {
                runOnUiThread(() -> {
                    tx75_resident_is_range = false;
                    mResidentMinTexts[idNumber].setText(intToString(start,""));
                    mResidentMinTexts[idNumber].setTag(intToString(start,""));
                    TextViewCompat.setTextAppearance(mResidentMinTexts[idNumber], valueTextStyle);
                    fixResidentUi();
                });

            }

            // Range overload: switches to the range layout. The last reply decides the layout for
            // all five slots.
            @Override
            public void onTx75ResidentIdReceived(boolean success, byte idNumber, int start, int end) {

                runOnUiThread(() -> {
                    tx75_resident_is_range = true;
                    mResidentMinTexts[idNumber].setText(intToString(start,""));
                    mResidentMaxTexts[idNumber].setText(intToString(end,""));
                    mResidentMinTexts[idNumber].setTag(intToString(start,""));
                    mResidentMaxTexts[idNumber].setTag(intToString(end,""));
                    TextViewCompat.setTextAppearance(mResidentMinTexts[idNumber], valueTextStyle);
                    TextViewCompat.setTextAppearance(mResidentMaxTexts[idNumber], valueTextStyle);
                    fixResidentUi();
                });
            }

            // Staff slots always carry a range; bounds of 0 or below display blank.
            @Override
            public void onTx75StaffIdRangeReceived(boolean success, byte idNumber, int start, int end) {
                runOnUiThread(() -> {
                    mStaffMinTexts[idNumber].setText(intToString(start,""));
                    mStaffMaxTexts[idNumber].setText(intToString(end,""));
                    mStaffMinTexts[idNumber].setTag(intToString(start,""));
                    mStaffMaxTexts[idNumber].setTag(intToString(end,""));
                    TextViewCompat.setTextAppearance(mStaffMinTexts[idNumber], valueTextStyle);
                    TextViewCompat.setTextAppearance(mStaffMaxTexts[idNumber], valueTextStyle);
                });

            }

            // Only negative readings are accepted. The TM2 panel label then switches to the
            // TM2-measured text, and the next request is allowed.
            @Override
            public void onTm2AceRssiReceived(boolean success, int aceRssi) {
                if (success && aceRssi < 0) {
                    aceRssiDetectedByTm2 = aceRssi;
                    thisDeviceRssiLabel.setText(R.string.SIGNAL_STRENGTH_DETECTED_BY_TM2);
                    checkForTm2Rssi = true;
                }
            }
        };


        // ACE-side callbacks; they share mHandler and the spinner with the TM2 side.
        mBleConnection.aceApiImpl.bluetoothServiceAceCallback = new AceApiImpl.BluetoothServiceAceCallback() {
            @Override
            public void onDataStartWrite() {
                DeviceScanActivity.logVerbose(TAG, "onDataStartWrite (ACE) ongoingAceOperations = " + ongoingAceOperations);
                synchronized (ongoingAceOperationslock){
                    ongoingAceOperations++;
                }
            }

            // Same counting as the TM2 side, but the spinner hides only when both the ACE and TM2
            // counts are zero.
            @Override
            public void onDataEndWrite() {
                synchronized (ongoingAceOperationslock) {
                    ongoingAceOperations--;
                    if (ongoingAceOperations < 0) {
                        ongoingAceOperations = 0;
                    }
                }
                mHandler.postDelayed(() -> runOnUiThread(() -> {
                    DeviceScanActivity.logVerbose(TAG, "onDataEndWrite (ACE) ongoingAceOperations = " + ongoingAceOperations);
                    if (ongoingAceOperations == 0 && ongoingTm2Operations == 0) {
                        hideSpinner();
                    }
                }), 300);
            }

            // Product IDs 11 to 13 are not aceType, 14 is uzType, and all others are aceType.
            // Unless the product is uzType, an ACE in admin mode raises access to NO_RESTRICTIONS.
            // The access label and every access-dependent button are then evaluated again.
            @Override
            public void onInfoProductId(boolean success, byte productId) {
                int productPictureResourceId = mBleConnection.aceApiImpl.getProductPictureResourceId(productId, false);
                aceType = true;
                uzType = false;
                switch (productId) {
                    case 11:
                    case 12:
                    case 13:
                        aceType = false;
                        break;
                    case 14:
                        aceType = false;
                        uzType = true;
                        break;
                    default:
                        break;
                }
                if (!uzType) {
                    if (aceIsInAdminMode) {
                        accessMode = DeviceScanActivity.AccessModes.NO_RESTRICTIONS;
                    }
                }
                restrictedModeLabel.setVisibility((accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS) ? View.GONE : View.VISIBLE);
                mClearButton.setEnabled(aceIsPaired && accessMode != DeviceScanActivity.AccessModes.NO_UNLOCK);
                factoryResetButton.setEnabled(accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS);
                restartButton.setEnabled(accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS);
                mPairButton.setEnabled((accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS));
                upgradeTm2Button.setEnabled((accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS));

                productPictureConnectedDevice.setImageDrawable(AppCompatResources.getDrawable(Tm2InfoActivity.this, productPictureResourceId));

            }

            // Accepts -127 to -1 as a reading and stores anything else as 0, shown as dashes. A
            // failed reply leaves the request flag clear, so the next request waits for the 5 s
            // forced path.
            @Override
            public void onInfoRssi(boolean success, int aceRssi) {
                if (success) {
                    tm2RssiDetectedByLock = (aceRssi > -128 && aceRssi < 0) ? aceRssi : 0;
                    DeviceScanActivity.logDebug(TAG, "onInfoRssi result = " + aceRssi);
                    checkForAceRssi = true;
                } else {
                    DeviceScanActivity.logDebug(TAG, "onInfoRssi failed!");
                    checkForAceRssi = false;
                }
            }

            // GET replies update the value, the tag and both buttons; any other operation is
            // followed by a GET. Clearing the smoothing tag of this device's bars makes the new
            // ACE power show at once in what the TM2 measures.
            @Override
            public void onConfigTxPower(String response, boolean success, int aceOutputPower) {
                DeviceScanActivity.logDebug(TAG, "---------- onConfigTxPower. Operation = " + response + " Power = " + aceOutputPower + " dBm");
                if (response.equalsIgnoreCase("GET")) {
                    connectedDeviceOutputPowerValue.setTag(aceOutputPower);
                    connectedDeviceOutputPowerValue.setText(aceOutputPower + " dBm");
                    // Example: -20 dBm on a product that isn't aceType decreases to -20 again, so
                    // the decrease button is disabled.
                    aceDecreaseOutputPowerButton.setEnabled(aceDecreaseOutputPower(aceOutputPower) < aceOutputPower);
                    aceIncreaseOutputPowerButton.setEnabled(aceIncreaseOutputPower(aceOutputPower) > aceOutputPower);
                    thisDeviceRssiBars.setTag(null); // Mark that we're using a new power level
                } else { // Do another GET operation
                    mBleConnection.aceApiImpl.getAceTxPower();
                }
            }

            // Unanswered ACE requests also count as finished.
            @Override
            public void onNoResponse(byte[] valueSent) {
                synchronized (ongoingAceOperationslock) {
                    ongoingAceOperations--;
                    if (ongoingAceOperations < 0) {
                        ongoingAceOperations = 0;
                    }
                }
            }
        };
    }


    /**
     * Retries while the last connect call succeeded and fewer than five retries were made: the old
     * connection is closed and connect is called again after 1 s. Otherwise a failure result
     * finishes cancelled.
     */
    private void reconnectOrFinish() {
        if (gattShouldReconnect && gattConnectionAttempts < MAX_GATT_RECONNECTION_ATTEMPTS) {
            gattConnectionAttempts++;

            if (mBleConnection != null) {
                mBleConnection.close();
            }
            // Progress resumes at four per attempt, for example 12 of 20 on the third retry.
            loadingSpinner.show("Connecting to TM2",  gattConnectionAttempts * 4, 20, this::finish, 0);
            mHandler.postDelayed(() -> {
                if (mBleConnection != null) {
                    DeviceScanActivity.logError(TAG, "---------- Trying to re-connect. Already tried " + gattConnectionAttempts + " time(s)");
                    // The result of connect decides whether the next failed attempt may retry
                    // again.
                    gattShouldReconnect = mBleConnection.connect(mDeviceAddress);
                    loadingSpinner.updateProgress(loadingSpinner.getProgress() + 1);
                }
            }, GATT_RECONNECTION_DELAY);
        } else {
            DeviceScanActivity.logError(TAG, "Failed to connect after trying " + gattConnectionAttempts + " times.");
            loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Couldn't connect to TM2, please try again.", 0, () -> {
                intentResultCode = RESULT_CANCELED;
                finish();
            }, 0);
        }
    }

    /**
     * Drives the connection sequence. Adapter and DFU actions are handled first; device broadcasts
     * are accepted only when their address extra equals mDeviceAddress.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceScanActivity.logVerbose(TAG, "Broadcast received:\nContext: " + context.toString() + "\nIntent: " + intent.toString());
            final String action = intent.getAction();
            if (Objects.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                int oldState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);
                // States are reduced to on (1) or off (0). Only an on-to-off change acts, by
                // sending a disconnect broadcast for this device so the normal disconnect handling
                // runs.
                if (newState >=0 && oldState >=0) {
                    if (newState==BluetoothAdapter.STATE_ON) {
                        newState = 1;
                    } else {
                        newState = 0;
                    }
                    if (oldState==BluetoothAdapter.STATE_ON) {
                        oldState = 1;
                    } else {
                        oldState = 0;
                    }
                    if (oldState==1 && newState==0) {
                        DeviceScanActivity.logError(TAG, "Bluetooth has been turned off!");
                        Intent sendIntent = new Intent(ACTION_GATT_DISCONNECTED);
                        sendIntent.putExtra("com.example.bluetooth.le.EXTRA_BLE_ADDRESS", mDeviceAddress);
                        sendBroadcast(sendIntent);
                    } else {
                        if (oldState==0 && newState==1) {
                            DeviceScanActivity.logDebug(TAG, "Bluetooth has been turned on!");
                        }
                    }
                }
                // Adapter broadcasts carry no device address, so they return before the address
                // filter.
                return;
            }
            if (ACTION_ENTER_DFU_MODE.equals(action)) {
                DeviceScanActivity.logVerbose(TAG, "---------- ACTION_ENTER_DFU_MODE");
                enterDfuMode();
                return;
            }
            // After an upgrade, the same TM2 address is connected again.
            if (INFO_TM2_DFU_DONE.equals(action)) {
                DeviceScanActivity.logVerbose(TAG, "---------- INFO_TM2_DFU_DONE");
                mBleConnection.disconnect();
                connectToDevice(mDeviceAddress);
                return;
            }
            final String receivingDeviceAddress = intent.getStringExtra("com.example.bluetooth.le.EXTRA_BLE_ADDRESS");
            // Broadcasts for any other address are logged and ignored.
            if (mDeviceAddress != null && mDeviceAddress.equals(receivingDeviceAddress)) {
                if (ACTION_GATT_CONNECTED.equals(action)) {
                    loadingSpinner.updateProgress(loadingSpinner.getProgress() + 1);
                    DeviceScanActivity.logInfo(TAG, "---------- ACTION_GATT_CONNECTED");
                    // The RSSI handler is created here, before services are discovered and before
                    // data collection posts to it.
                    mRssiHandler = new Handler();
                } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                    DeviceScanActivity.logError(TAG, "---------- ACTION_GATT_DISCONNECTED");
                    MyNotificationManager.updateLiveBooleanData(false);
                    // A drop after a working session ends in one of three ways: hand over to ACE
                    // settings, report DFU entry, or finish. A drop before setup completed goes to
                    // reconnectOrFinish.
                    if (mConnected) {
                        DeviceScanActivity.logDebug(TAG, "Was connected...");
                        mConnected = false;
                        if (wantToConnectToAce) {
                            wantToConnectToAce = false;
                            stopHandler(mRssiHandler);
                            stopHandler(mHandler);
                            // mHandler was just emptied, so only this handover runs; both address
                            // extras carry the TM2 address.
                            mHandler.postDelayed(() -> {
                                final Intent aceIntent = new Intent(Tm2InfoActivity.this, AceInfoActivity.class);
                                aceIntent.putExtra("DEVICE_ADDRESS",mDeviceAddress);
                                aceIntent.putExtra("TM2_ADDRESS",mDeviceAddress);
                                aceIntent.putExtra("HAS_MASTER_KEY",ace_has_master_key);
                                aceIntent.putExtra("FIXED_KEY",ace_fixed_key);
                                aceIntent.putExtra("ACE_ADDRESS",ace_address);

                                aceIntent.putExtra("ACE_ACCESS_MODE", aceAccessMode);
                                aceIntent.putExtra("ACE_IN_ADMIN_MODE", aceIsInAdminMode);

                                startActivity(aceIntent);
                            }, 1);
                        } else {
                            if (requestedDfuMode) {
                                requestedDfuMode = false;
                                stopHandler(mRssiHandler);
                                stopHandler(mHandler);
                                stopHandler(mDelayedBroadcastHandler);
                                // A fresh main-looper handler is used because every handler of the
                                // activity was emptied just above.
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    broadcastUpdate("INFO_DFU_MODE_ENTERED");
                                }, DELAY_BEFORE_DFU);
                            } else {
                                finish();
                            }
                        }

                    } else {
                        DeviceScanActivity.logDebug(TAG, "Wasn't connected...\ngattShouldReconnect = " + gattShouldReconnect + "\ngattConnectionAttempts = " + gattConnectionAttempts);
                        reconnectOrFinish();
                    }
                } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                    loadingSpinner.updateProgress(loadingSpinner.getProgress() + 1);
                    DeviceScanActivity.logDebug(TAG,  "---------- ACTION_GATT_SERVICES_DISCOVERED");
                    // The setup runs 50 ms later on mHandler. If the connection is null by then,
                    // the screen was torn down and it just finishes.
                    mHandler.postDelayed(() -> {
                        boolean success = true;
                        if (mBleConnection==null) {
                            finish();
                            return;
                        }

                        if (setCharacteristicNotification(UUID.fromString(SampleGattAttributes.TM2_CHARACTERISTIC), true)) {
                            DeviceScanActivity.logInfo(TAG, "---------- Managed to enable notifications on the TM2 characteristic.");
                        } else {
                            DeviceScanActivity.logError(TAG, "---------- Couldn't enable notifications on the TM2 characteristic.");
                            success = false;
                        }
                        // The ACE characteristic is needed only when an ACE address came with the
                        // intent.
                        if (AceApi.isValidAceAddress(ace_address)) {
                            if (!setCharacteristicNotification(UUID.fromString(SampleGattAttributes.ACE_CHARACTERISTIC), true)) {
                                DeviceScanActivity.logError(TAG, "---------- Couldn't enable notifications on the ACE characteristic.");
                                success = false;
                            }
                        }
                        loadingSpinner.updateProgress(loadingSpinner.getProgress() + 1);

                        // Any notification failure goes to the retry path. Success marks the link
                        // connected and stops further retries.
                        if (!success) {
                            reconnectOrFinish();
                        } else {
                            hideSpinner();
                            gattShouldReconnect = false;
                            mConnected = true;
                            MyNotificationManager.updateLiveBooleanData(true);
                            // The API version is reset to -1, so onVersionReceived and
                            // onApiVersionReceived decide it afresh for this link.
                            mHandler.postDelayed(() -> {
                                if (mBleConnection != null) {
                                    DeviceScanActivity.logVerbose(TAG, "Setting TM2 API version to -1 (current thread: Name = " + Thread.currentThread().getName() + " ID = " + Thread.currentThread().getId());
                                    mBleConnection.tm2ApiImpl.tm2Api.setApiVersion(-1);  // In order to force getting it again when we're ready
                                    mBleConnection.tm2ApiImpl.getTm2Version(); // We begin with checking version and if ok we collect data, there's no point if TM2 is too old
                                }
                            }, 1);


                        }
                    }, 50);
                } else if (ACTION_DATA_AVAILABLE.equals(action)) {
                    // Each incoming packet advances the spinner, which counts replies toward the
                    // maximum set in startCollectingData.
                    loadingSpinner.updateProgress(loadingSpinner.getProgress() + 1);
                    String fromCharacteristic = intent.getStringExtra("com.example.bluetooth.le.EXTRA_CHARACTERISTIC");
                    if (fromCharacteristic == null) {
                        fromCharacteristic = "";
                    }
                    DeviceScanActivity.logVerbose(TAG, "---------- ACTION_DATA_AVAILABLE");
                    // Routed by the source characteristic's UUID string, compared without regard
                    // to case; unknown or missing sources are logged and dropped.
                    if (fromCharacteristic.equalsIgnoreCase(SampleGattAttributes.ACE_CHARACTERISTIC)) {
                        mBleConnection.aceApiImpl.parseReceivedAceData(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_RECEIVED"), intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_SENT"), false);
                    } else {
                        if (fromCharacteristic.equalsIgnoreCase(SampleGattAttributes.TM2_CHARACTERISTIC)) {
                            mBleConnection.tm2ApiImpl.parseReceivedTm2Data(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_RECEIVED"), intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_SENT"));
                        } else {
                            DeviceScanActivity.logError(TAG, "---------- Data received from unknown characteristic! Ignoring.");
                        }
                    }
                } else if (ACTION_FAILED_TO_WRITE_DATA.equals(action)) {
                    // Failed writes are only logged here, naming the characteristic and the bytes
                    // that were sent.
                    DeviceScanActivity.logError(TAG, "Failed to send data to " + BleConnection.nameFromUUID(UUID.fromString(intent.getStringExtra("com.example.bluetooth.le.EXTRA_CHARACTERISTIC"))) + ". Tried to send: " + byteArrayToString(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_SENT")));
                } else {
                    DeviceScanActivity.logDebug(TAG, "---------- Unknown broadcast received!");
                }
            } else {
                DeviceScanActivity.logError(TAG, "Broadcast received from an unexpected device:\nReceived from device address: " + receivingDeviceAddress + "\nExpected from device address: " + mDeviceAddress);
            }
        }
    };

    /**
     * Reuses a ready connection, or creates one, installs its callbacks and initializes it; a
     * failed initialize finishes cancelled. Then it resets the retry count and returns whether
     * connect started.
     */
    private boolean connectToDevice(String address) {
        if (!btServiceReady()) {
            mBleConnection = new BleConnection(this,
                    ACTION_GATT_CONNECTED,
                    ACTION_GATT_DISCONNECTED,
                    ACTION_GATT_SERVICES_DISCOVERED,
                    ACTION_DATA_AVAILABLE,
                    ACTION_FAILED_TO_WRITE_DATA,
                    ACTION_DFU_PROGRESS);
            setupBleConnectionCallbacks();
            // Callbacks are installed before initialize, so btServiceReady is already true by the
            // time initialize runs.
            if (!mBleConnection.initialize()) {
                DeviceScanActivity.logError(TAG, "Unable to initialize Bluetooth");

                intentResultCode = RESULT_CANCELED;
                finish();
                return false;
            }
        }
        DeviceScanActivity.logVerbose(TAG, "Connecting after we bonded to the BluetoothLeService to [" + address + "]");
        gattConnectionAttempts = 0;
        gattShouldReconnect = mBleConnection.connect(address);
        return gattShouldReconnect;
    }


    /**
     * Arms a 1 s ERROR_ENTERING_DFU_MODE broadcast, then asks the TM2 to enter DFU. The disconnect
     * handling for a requested DFU empties mDelayedBroadcastHandler, so the error goes out only if
     * no such disconnect comes within that second.
     */
    private void enterDfuMode() {
        if (!btServiceReady()) {
            return;
        }
        DeviceScanActivity.logDebug(TAG, "Entering TM2 DFU mode");
        mDelayedBroadcastHandler.postDelayed(() -> broadcastUpdate("ERROR_ENTERING_DFU_MODE"), 1000);

        // Set after the command, so the disconnect handler can tell this disconnect from any
        // other.
        mBleConnection.tm2ApiImpl.tm2EnterDFU();
        requestedDfuMode = true;
    }

    /**
     * Toggles the RSSI panel: it expands when its group is currently GONE. A layout transition
     * listener scrolls the panel into view when the panel's own transition ends.
     */
    void expandRssiView() {
        rssiInfoExpanded = rssiExpandedGroup.getVisibility() == View.GONE;
        ConstraintLayout rssiInfoView = findViewById(R.id.rssi_constrained_layout);
        boolean[] viewScrolled = new boolean[1];
        // The listener scrolls the panel into view once per transition. A listener is added on
        // every toggle and removes itself once the panel has been scrolled.
        rssiInfoView.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                viewScrolled[0] = false;
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                // requestRectangleOnScreen over the full panel bounds asks the scrolling parent to
                // bring the whole panel into view.
                if (view.equals(rssiInfoView)) {
                    if (!viewScrolled[0]) {
                        viewScrolled[0] = true;
                        Rect rect = new Rect(0, 0, rssiInfoView.getWidth(), rssiInfoView.getHeight());
                        rssiInfoView.requestRectangleOnScreen(rect, false);
                        transition.removeTransitionListener(this);
                    }
                }
            }
        });
        rssiInfoView.getLayoutTransition().setDuration(300); // milliseconds

        expandedOverlay.setVisibility((rssiInfoExpanded) ? View.VISIBLE: View.GONE);
        thisDeviceRssiGroup.setVisibility((rssiInfoExpanded) ? View.VISIBLE: View.GONE);
        expandOrCollapseRssiButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, (rssiInfoExpanded) ? R.drawable.arrow_up:R.drawable.arrow_down,0);
        expandOrCollapseRssiButton.setText((rssiInfoExpanded)?R.string.show_less:R.string.show_more);
        connectedDeviceRssiConstraintLayout.setVisibility((rssiInfoExpanded) ? View.VISIBLE: View.GONE);
        rssiExpandedGroup.setVisibility((rssiInfoExpanded) ? View.VISIBLE: View.GONE);
        connectedDeviceOutputPowerGroup.setVisibility((rssiInfoExpanded) ? View.VISIBLE: View.GONE);
    }

    /**
     * Next lower ACE power on a 4 dB ladder, down to -30 for aceType or -20 otherwise. Examples: 4
     * gives 0, -6 gives -8, and -20 gives the minimum. The caller enables the button only when the
     * result is lower than the input.
     */
    private int aceDecreaseOutputPower(int power) {
        int nominalMin = aceType ? -30 : -20;

        if (power > 0) {
            return 0;
        }
        if (power > -4) {
            return -4;
        }
        if (power > -8) {
            return -8;
        }
        if (power > -12) {
            return -12;
        }
        if (power > -16) {
            return -16;
        }
        if (power > -20) {
            return -20;
        }
        return nominalMin;
    }

    /**
     * Parses a decimal int and returns defaultValue for null or non-numeric text: "12" gives 12,
     * and "" gives the default.
     */
    private int stringToIntDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException nfe){
            return defaultValue;
        }
    }

    /**
     * Next higher ACE power step, capped at 4 dB: -6 gives -4, -30 gives -20, and 0 or above gives
     * 4.
     */
    private int aceIncreaseOutputPower(int power) {
        if (power >= 0) {
            return 4;
        }
        if (power >= -4) {
            return 0;
        }
        if (power >= -8) {
            return -4;
        }
        if (power >= -12) {
            return -8;
        }
        if (power >= -16) {
            return -12;
        }
        if (power >= -20) {
            return -16;
        }
        return -20;
    }



    /**
     * Same ladder as the ACE version, but the minimum is -20 in the LIGHT app and -30 otherwise,
     * so -24 gives -20 or -30 respectively.
     */
    private int tm2DecreaseOutputPower(int power) {
        int nominalMin = (DeviceScanActivity.appType == DeviceScanActivity.AppTypes.LIGHT)?-20:-30;

        if (power > 0) {
            return 0;
        }
        if (power > -4) {
            return -4;
        }
        if (power > -8) {
            return -8;
        }
        if (power > -12) {
            return -12;
        }
        if (power > -16) {
            return -16;
        }
        if (power > -20) {
            return -20;
        }
        return nominalMin;
    }
    /**
     * English ordinal suffix. Values ending in 11 to 19 within each hundred take "th"; others
     * follow the last digit: 1 gives "1st", 12 "12th", 22 "22nd", 103 "103rd", 111 "111th".
     */
    private static String ordinal(int i) {
        // Easy tens edge case
        if (i % 100 < 20 && i % 100 > 10) {
            return i + "th";
        } else {
            return i + (new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"})[i % 10];
        }
    }


    /**
     * TM2 increase ladder, identical to the ACE one: -12 gives -8, and 4 gives 4, which leaves the
     * increase button disabled.
     */
    private int tm2IncreaseOutputPower(int power) {
        if (power >= 0) {
            return 4;
        }
        if (power >= -4) {
            return 0;
        }
        if (power >= -8) {
            return -4;
        }
        if (power >= -12) {
            return -8;
        }
        if (power >= -16) {
            return -12;
        }
        if (power >= -20) {
            return -16;
        }
        return -20;
    }

}
