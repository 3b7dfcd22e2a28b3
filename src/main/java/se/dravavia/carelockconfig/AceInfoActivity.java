/*
 * Connects over BLE to one lock, either directly or through a TM2, and reads its identity, status
 * and settings into views and into the lockSettings map; user edits are written back to the lock.
 * GATT events reach mGattUpdateReceiver as broadcasts. Command replies reach the ACE and TM2
 * callbacks installed by setupBleConnectionCallbacks, and every stored value passes through
 * handleConfigUpdate. The normal sequence is onResume, connectToDevice, service discovery, initUI
 * and a firmware read, then startCollectingData, which queues every read and starts statusRunnable
 * polling. Quick config compares lockSettings with per-product defaults. Counts of pending writes
 * gate the spinner and the polling, and finish waits for the write queue to drain before doFinish
 * returns resultIntent.
 */
package se.dravavia.carelockconfig;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import com.google.android.material.snackbar.Snackbar;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Shows and configures a Carelock ACE device, its Bluetooth link and its settings.
 * <p>
 * Shows and edits a lock's information and settings over BLE, either directly to the lock or
 * through a TM2. It keeps per-protocol counts of pending writes to control the loading spinner.
 * <p>
 * Screen for one connected lock: shows its status and settings and sends changes over the BLE
 * connection held in mBleConnection.
 */
public class AceInfoActivity extends AppCompatActivity
{
    private static final String TAG ="MyApp_AceInfo";
    /**
     * Every broadcast action below starts with this class's canonical name and a dot, so these
     * actions cannot collide with actions built the same way in other classes. For example,
     * ACTION_GATT_CONNECTED becomes
     * "se.dravavia.carelockconfig.AceInfoActivity.ACTION_GATT_CONNECTED".
     */
    private static final String INTENT_PREFIX = AceInfoActivity.class.getCanonicalName() + ".";
    /**
     * These action names are passed to the BleConnection constructor in connectToDevice, which
     * broadcasts them. makeGattUpdateIntentFilter registers the first five, so mGattUpdateReceiver
     * can route them. Because of INTENT_PREFIX, the values themselves must not be compared with
     * the unprefixed literals used for the other actions in onReceive.
     */
    private static final String ACTION_GATT_CONNECTED = INTENT_PREFIX + "ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = INTENT_PREFIX + "ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = INTENT_PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = INTENT_PREFIX + "ACTION_DATA_AVAILABLE";
    private static final String ACTION_FAILED_TO_WRITE_DATA = INTENT_PREFIX + "ACTION_FAILED_TO_WRITE_DATA";
    private static final String ACTION_DFU_PROGRESS = INTENT_PREFIX + "ACTION_DFU_PROGRESS";

    /**
     * These public names are shared with other screens, and onReceive and the button handlers
     * match them by their literal text. Changing a value here without changing the matching
     * literal silently stops that action or extra from being recognised.
     */
    public static final String AUTO_UPDATE = "AUTO_UPDATE";
    public static final String AUTO_CONVERT = "AUTO_CONVERT";
    public static final String INFO_DFU_MODE_ENTERED = "INFO_DFU_MODE_ENTERED";
    public static final String INFO_ACE_DFU_SUCCEEDED = "INFO_ACE_DFU_SUCCEEDED";
    public static final String INFO_ACE_DFU_FAILED = "INFO_ACE_DFU_FAILED";

    /**
     * These are keys of lockSettings for identity values rather than settings.
     * updateSettingsInfoText groups them through CONFIG, and handleConfigUpdate, getDisplayValue
     * and getDefaultLockSetting use the same text as literals, so a value here must stay equal to
     * those literals.
     */
    public static final String CONFIG_FW_VERSION = "firmwareNumber";
    public static final String CONFIG_PRODUCT_ID = "productId";
    public static final String CONFIG_MAC_ADDRESS = "CONFIG_MAC_ADDRESS";
    public static final String CONFIG_FACTORY_MAC_ADDRESS = "CONFIG_FACTORY_MAC_ADDRESS";

    /**
     * These are keys of lockSettings and of the per-product defaults maps, one for each setting
     * the lock reports. The callbacks store values under these exact strings and
     * applyDefaultSettings switches on them, so each value must also match the key used in
     * DeviceScanActivity's defaults maps.
     */
    public static final String SETTINGS_UNLOCK_SOUND = "unlockSound";
    public static final String SETTINGS_SILENT_HOURS_START = "silentHoursStart";
    public static final String SETTINGS_SILENT_HOURS_END = "silentHoursEnd";
    public static final String SETTINGS_ACE_LOCK_TYPE = "lockType";
    public static final String SETTINGS_UNLOCK_DIRECTION = "unlockDirection";
    public static final String SETTINGS_BUTTON_ACTION = "buttonAction";
    public static final String SETTINGS_HOLD_TIME = "holdTime";
    public static final String SETTINGS_AUTOLOCK_DELAY = "autolockDelay";
    public static final String SETTINGS_LOW_BATTERY_SOUND_WARNING = "lowBatterySoundWarning";
    public static final String SETTINGS_LOW_BATTERY_LIGHT_WARNING = "lowBatteryLightWarning";
    public static final String SETTINGS_MAGNETIC_SENSOR = "magneticSensor";
    public static final String SETTINGS_FIRE_ALARM_UNLOCK = "fireAlarmUnlock";
    public static final String SETTINGS_FIRE_ALARM_UNLOCK_TIMEOUT = "fireAlarmUnlockTimeout";
    public static final String SETTINGS_NEW_ADVERTISING_FORMAT = "newAdvertisingFormat";
    public static final String SETTINGS_SPLIT_UNLOCK_RETRIES = "splitUnlockRetries";
    public static final String SETTINGS_SPLIT_UNLOCK_RETRY_DELAY = "splitUnlockRetryDelay";
    public static final String SETTINGS_TX_POWER = "txPower";

    /**
     * onNoOperation passes this key to handleConfigUpdate with a null entry. Because noOperation
     * is queued after every read in startCollectingData, its reply sets allSettingsRetrieved and,
     * during quick config, starts the next check.
     */
    public static final String SETTINGS_NOOP = "SETTINGS_NOOP";
    /**
     * This suffix is appended to a setting key to form the tag on that setting's label;
     * getDisplayName and initUI rely on the same text when they look the label up or tag it.
     */
    public static final String SETTINGS_DISPLAY_NAME_SUFFIX = "_DISPLAY_NAME";

    /**
     * This holds the access level from the launching intent and defaults to NO_ACCESS when the
     * extra is missing. For a non-UZ lock that was opened in admin mode, fixUi raises it to
     * NO_RESTRICTIONS. It decides whether the lock, unlock, firmware and convert buttons are
     * enabled.
     */
    private DeviceScanActivity.AccessModes accessMode;

    /**
     * All handlers except mRssiHandler are created on the main thread in onCreate. mRssiHandler is
     * created anew on each ACTION_GATT_CONNECTED, and statusRunnable runs on it. stopHandler
     * clears their posts when the activity finishes or is destroyed.
     */
    private Handler mHandler;
    private Handler mDelayedNotificationHandler;
    private Handler mRssiHandler;
    private Handler mConnectionCheckHandler;
    private Handler mWaitForQueueHandler;
    private Handler mDfuHandler;

    // Periodic RSSI and status polling
    private final Runnable statusRunnable;
    /**
     * After finish, this runnable polls every 500 ms until the write queue and both operation
     * counters are empty, or until waitForQueueTimeOut has passed; then it calls doFinish.
     */
    private final Runnable waitForQueueRunnable;

    private long waitForQueueStartTime;     // Start of the wait for the BLE write queue before finishing
    /**
     * This is set to 2000 ms in the constructor. It is the longest time finish waits for pending
     * writes before releasing the connection anyway.
     */
    private final long waitForQueueTimeOut;
    /**
     * When this is not empty, onInfoFwVersion shows and parses it in place of the version the lock
     * reports. It is empty by default, so the real version is used.
     */
    private String fakedFwString = "";
    /**
     * When this is not -1, getDefaultLockSetting uses it as the default firmware number in place
     * of the value from the defaults map.
     */
    private int fakedTargetFwNumber = -1;
    /**
     * When this is not empty, cldRetry queries CLD with this address instead of aceAddress.
     */
    private String fakeBleAddress = "";
    /**
     * Each polled value has two limits. Once its reply has come back, it is requested again after
     * the MIN gap. If no reply arrives, statusRunnable greys the old value after the MAX gap and
     * requests it again anyway. For example, status is requested 2 s after the previous request
     * when the reply came, and after 5 s when it did not.
     */
    private static final int MAX_TIME_BETWEEN_STATUS_CHECK = 5000;
    private static final int MAX_TIME_BETWEEN_TM2_RSSI_CHECK = 5000;
    private static final int MAX_TIME_BETWEEN_ACE_RSSI_CHECK = 5000;
    private static final int MAX_TIME_BETWEEN_ACE_TIME_CHECK = 61000;
    private static final int MIN_TIME_BETWEEN_STATUS_CHECK = 2000;
    private static final int MIN_TIME_BETWEEN_TM2_RSSI_CHECK = 1000;
    private static final int MIN_TIME_BETWEEN_ACE_RSSI_CHECK = 1000;
    private static final int MIN_TIME_BETWEEN_ACE_TIME_CHECK = 60000;
    /**
     * This is the interval, in ms, between runs of statusRunnable, which re-posts itself at the
     * end of each run.
     */
    private static final int TIME_BETWEEN_AUTONOMOUS_RUNS = 500;
    /**
     * These count ACE and TM2 writes that have started but not ended. onDataStartWrite raises
     * them; onDataEndWrite and onNoResponse lower them, never below zero. The spinner is hidden,
     * polling requests go out and finish completes only while both are zero.
     */
    private int ongoingAceOperations = 0;
    private int ongoingTm2Operations = 0;

    // There is a synchronized object for each api/protocol (ACE and TM2) so that we don't
    // try to "hide spinner" while other code has started an operation
    public static final Object ongoingTm2Operationslock = new Object();
    public static final Object ongoingAceOperationslock = new Object();
    /**
     * There are three spinners: loadingSpinner for connecting and bulk reads, generalSpinner for
     * scanning and address changes, and quickConfigSpinner for quick-config results. Each is built
     * with this activity as its context.
     */
    private final LoadingSpinner loadingSpinner;
    private final LoadingSpinner generalSpinner = new LoadingSpinner(this);
    private final LoadingSpinner2 quickConfigSpinner = new LoadingSpinner2(this);
    /**
     * This is the single dialog shared by showAlertMessage, showConfirmDialog and the secret
     * dialog. Each of them cancels a showing dialog before replacing it, and cancelling runs that
     * dialog's cancel listener.
     */
    private AlertDialog alertDialog;
    private DatePickerDialog datePickerDialog;
    /**
     * This holds the last time read from the lock in onConfigTime. It seeds the date and time
     * pickers; when it is still null, the picker starts from the phone's current time.
     */
    private Calendar lockDateTime;
    private final BroadcastReceiver mGattUpdateReceiver;
    /**
     * This is set in onResume and cleared in onPause; thisActivityHasFocus reads it.
     */
    private boolean activityHasFocus = true;
    /**
     * This holds the characteristics of each discovered service, one inner list per service.
     * iterateThroughServices rebuilds it and iterateThroughChar searches it.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    /**
     * enterDfuMode sets this flag. The next disconnect of an established connection then
     * broadcasts INFO_DFU_MODE_ENTERED instead of leaving the screen, and clears the flag.
     */
    private boolean requestedDfuMode = false;
    /**
     * This flag makes fixUi run once per connection. It is reset when services are discovered, so
     * a reconnect applies the product-specific layout again.
     */
    private boolean uiFixed;
    /**
     * These flags are set just before a disconnect that a new BLE address or a product conversion
     * causes. The disconnect handler then scans for the lock again instead of finishing, and
     * clears both flags.
     */
    private boolean bleMacChanged = false;
    private boolean lockTypeChanged = false;
    /**
     * This holds the product ID waiting for a fixed key before the lock is converted; -1 means
     * none. onRequestFixedKey converts to it when the key arrives and then resets it.
     */
    private int wantToConvertLockTo = -1;
    /**
     * This is the delay before the DFU screen starts from the firmware button. Zero still posts
     * the start to the next turn of mHandler.
     */
    private static final int DELAY_BEFORE_DFU = 0;
    private static final int RETRIEVING_DATA_TIMEOUT = 500;
    /**
     * This has three states. 0 means not known yet. 1 means the lock answered, or the connection
     * goes through a TM2, as onCreate sets. -1 means a login attempt began after the lock gave no
     * reply to the version query, and it keeps that login path from running twice.
     */
    private int aceIsAccessible = 0;
    private boolean aceIsInAdminMode = false;
    private BluetoothLeScanner mBluetoothScanner = null;
    public static final String ERROR_ENTERING_DFU_MODE = "ERROR_ENTERING_DFU_MODE";
    private int debugTest = 0;               // Only for debugging purposes
    private boolean mConnected = false;         // this tells us whether the connection is established or not
    /**
     * This is the connection time-out, in ms, given to loadingSpinner in onResume and when a scan
     * finds the device.
     */
    private static final int CONNECTION_TIMEOUT = 10000;
    /**
     * This is the reconnect state. gattShouldReconnect records whether the last connect call was
     * accepted. reconnectOrFinish retries up to MAX_GATT_RECONNECTION_ATTEMPTS times, waiting
     * GATT_RECONNECTION_DELAY ms before each try, or twice that through a TM2.
     */
    private int gattConnectionAttempts = 0;
    private static final int MAX_GATT_RECONNECTION_ATTEMPTS = 5;
    private static final int GATT_RECONNECTION_DELAY = 1000;
    private boolean gattShouldReconnect = false;
    /**
     * initScanCallback builds a new callback for each scan; startBleScanning and the scan time-out
     * use the same instance to start and stop that scan.
     */
    private ScanCallback mScanCallback;
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    /**
     * This holds the value last read from the lock. The legacy switch shows its inverse, so the
     * listener writes only when the checked state equals this value, which happens when the user
     * has just moved the switch.
     */
    private boolean legacyAdvertisingEnabled;
    /**
     * fixUi waits for this reply together with the product ID and the firmware version, because it
     * sets the legacy switch state. onConfigLegacy sets it even when the read fails.
     */
    private boolean legacyResponseReceived;


    /**
     * These are intent extra keys and product-type values sent to the DFU, convert and CLD
     * screens. The button handlers in initUI use the same text as literals.
     */
    public static final String EXTRAS_CURRENT_FW = "EXTRAS_CURRENT_FW";
    public static final String EXTRAS_PRODUCT_ID = "EXTRAS_PRODUCT_ID";
    public static final String EXTRAS_PRODUCT_TYPE = "EXTRAS_PRODUCT_TYPE";
    public static final String EXTRAS_PRODUCT_IMAGE_RESOURCE = "EXTRAS_PRODUCT_IMAGE_RESOURCE";
    public static final String PRODUCT_TYPE_TM2 = "PRODUCT_TYPE_TM2";
    public static final String PRODUCT_TYPE_CARELOCK_ACE = "PRODUCT_TYPE_CARELOCK_ACE";
    public static final String PRODUCT_TYPE_CARELOCK_UZ = "PRODUCT_TYPE_CARELOCK_UZ";
    public static final String PRODUCT_TYPE_CARELOCK_GATE_MINI = "PRODUCT_TYPE_CARELOCK_GATE_MINI";
    public static final String DEVICE_FIRMWARE_VERSION = "DEVICE_FIRMWARE_VERSION";
    public static final String DEVICE_LOCK_TYPE = "DEVICE_TYPE";
    public static final String DEVICE_SETTINGS = "DEVICE_SETTINGS";
    public static final String CLD_REGISTRATION = "CLD_REGISTRATION";
    public static final String CLD_LOCK_TYPE = "CLD_LOCK_TYPE";
    public static final String CLD_FIRMWARE_VERSION = "CLD_FIRMWARE_VERSION";
    public static final String EXTRAS_BATTERY_STATE = "EXTRAS_BATTERY_STATE";
    public static final String EXTRAS_BATTERY_VOLTAGE_STRING = "EXTRAS_BATTERY_VOLTAGE_STRING";
    public static final String ACTION_GET_NEW_SECRET = "ACTION_GET_NEW_SECRET";
    public static final String ACTION_CHANGE_PRODUCT_ID = "ACTION_CHANGE_PRODUCT_TYPE";
    public static final String ACTION_ENTER_DFU_MODE = "ACTION_ACE_ENTER_DFU_MODE";
    public static final String ACTION_SET_NEW_BLE_ADDRESS = "ACTION_SET_NEW_BLE_ADDRESS";

    /**
     * These constants drive the RSSI display. A reading r in dBm is shifted to r + 94 for the
     * bars. The shown dBm is the smoothed value minus RSSI_MAX_VALUE and RSSI_SPAN, which
     * subtracts 94 again. The number of lit bars is clamped to 0..RSSI_SPAN. For example, -70 dBm
     * lights 24 of 44 bars. Readings at or below BAD_RSSI_LEVEL are shown in red.
     */
    private final static int RSSI_BUFFER_SIZE = 10;
    private final static boolean RSSI_BARS_FIXED_WIDTH = true;
    private final static int RSSI_MAX_VALUE = 50;
    private final static int BAD_RSSI_LEVEL = -85;
    private final static int BAD_RSSI_DEVIATION = 10;
    private final static int RSSI_SPAN = 44;

    /**
     * This comes from the intent. Any value other than -1 makes the master key the first login
     * method tried in onNoResponse.
     */
    private int hasMasterKey;
    /**
     * This is the address actually connected to: the TM2's address when connected through a TM2,
     * and the lock's address otherwise. GATT broadcasts carrying any other address are ignored.
     */
    private String mDeviceAddress;
    /**
     * This is the lock's BLE address. It is replaced when the lock reports its MAC and is used for
     * CLD queries, fixed-key storage, the master-key login and the rescans after an address or
     * type change.
     */
    private String aceAddress;

    // BLE Connection
    private BleConnection mBleConnection;

    /**
     * This is true when the intent carries TM2_ADDRESS. It changes the notifications enabled, the
     * RSSI source, the login path, the reconnect delay and the scan targets.
     */
    private boolean connectedThroughTm2;
    /**
     * These are the quick-config state per task: NA when not requested, QUEUED when still to do,
     * then DONE or FAILED. startQuickConfig sets them, and the DFU broadcasts, changeAceProductId
     * and the CLD replies advance them.
     */
    private AutoFixStatus autoUpdateFw = AutoFixStatus.NA;
    private String autoUpdateFwTarget;
    private AutoFixStatus autoUpdateFwCldStatus = AutoFixStatus.NA;
    /**
     * lockHasBeenUpdated and lockHasBeenConverted mark a change on the lock that has not been read
     * back yet. While either is set, handleAutoFixStatusChange does not report quick config as
     * finished. The SETTINGS_NOOP pass clears both.
     */
    private boolean lockHasBeenUpdated;
    private AutoFixStatus autoConvertLockType = AutoFixStatus.NA;
    private int autoConvertLockTypeTarget = -1;
    private AutoFixStatus autoConvertLockTypeCldStatus = AutoFixStatus.NA;
    private boolean lockHasBeenConverted;
    /**
     * This is set to DONE as soon as the default writes are queued, not when the lock confirms
     * them.
     */
    private AutoFixStatus autoFixSettings = AutoFixStatus.NA;
    /**
     * This is set by the no-op reply that ends each read pass; nothing in this class reads it
     * back.
     */
    private boolean allSettingsRetrieved;
    /**
     * This is true from startQuickConfig until handleAutoFixResult reports. processQuickConfig and
     * handleAutoFixResult do nothing while it is false.
     */
    private boolean autoFixInProgress;
    /**
     * onResume skips starting a connection while a scan is running or a connection attempt from a
     * scan is under way, so returning to the screen does not open a second connection.
     */
    private boolean scanningForDevice;
    private boolean connectionIsOngoing;
    /**
     * This is set before the lock connection is dropped after DFU through a TM2. The next
     * disconnect broadcast then keeps the activity open and only clears mConnected.
     */
    private boolean ignoreNextDisconnectEvent;
    private final boolean enableCheckForTm2Rssi = true;
    /**
     * This can be toggled from the product picture in debug UI mode. While it is false,
     * statusRunnable still redraws but sends no status, time or RSSI requests to the lock.
     */
    private boolean enablePeriodicalStatusUpdate = true;
    /**
     * Each checkFor flag is cleared when its request goes out and set again by the matching reply
     * callback. statusRunnable sends the next request after the MIN gap only while the flag is
     * set; otherwise it waits for the MAX gap.
     */
    private boolean checkForAceRssi = true;
    private boolean checkForAceInfo = true;
    private boolean checkForAceTime = true;
    private boolean checkForTm2Rssi = true;
    /**
     * These record when each polled value was last requested. statusRunnable measures both gaps
     * from them.
     */
    private long lastTimeWeCheckedAceStatus;
    private long lastTimeWeCheckedAceTime;
    private long lastTimeWeCheckedAceRssi;
    private long lastTimeWeCheckedTm2Rssi;
    /**
     * This is phone time minus lock time, in ms, measured in onConfigTime. statusRunnable shows
     * the phone clock minus this value, so the displayed lock time keeps ticking between reads.
     */
    private long aceTimeDifference;
    /**
     * This stays 0 until the TM2 reports; onTm2AceRssiReceived keeps only negative readings, so 0
     * keeps its meaning of no value.
     */
    private int aceRssiDetectedByTm2;
    /**
     * 0 means no valid reading. onInfoRssi stores any value outside -127..-1 as 0, which
     * statusRunnable shows as dashes.
     */
    private int aceRssi;

    /**
     * tm2RssiBuffer holds the last RSSI_BUFFER_SIZE smoothed readings of the connected-device RSSI
     * in dBm, oldest first. During TM2 simulation its minimum and maximum are stored.
     */
    private int[] aceRssiBuffer = new int[RSSI_BUFFER_SIZE];
    private int[] tm2RssiBuffer = new int[RSSI_BUFFER_SIZE];
    /**
     * tm2RssiMinMaxCount runs from 1 to 10 and wraps, so the minimum and maximum are stored on
     * every tenth run during TM2 simulation.
     */
    private int aceRssiMinMaxCount = 1;
    private int tm2RssiMinMaxCount = 1;
    private int aceSettingsVersion;
    /**
     * This comes from the intent or from onRequestFixedKey; null means no key is known. It decides
     * the login method, whether conversion and DFU must request a key first, and how a scanned
     * lock is judged.
     */
    private byte[] pFixedKey;
    /**
     * This is the firmware as one integer built from the dotted version, for example "2.4.8"
     * becomes 248. It is -1 until read and when the version does not parse. Feature thresholds
     * such as 248, 230 and 200 compare against it.
     */
    private int aceFwVersionNo = -1;
    private String aceSerialNumber = "";
    /**
     * This stays empty until the product ID is read. fixUi waits for it to be non-empty.
     */
    private String productIdString = "";
    /**
     * batteryTypeInUse comes from the battery info reply and is -1 when that fails.
     * batteryTypeSetting comes from a successful battery-type GET and decides which radio button
     * the battery dialog checks.
     */
    private int batteryTypeInUse = -1;
    private int batteryTypeSetting = -1;
    /**
     * This is -1 until read. onInfoProductId also treats a reported -1 as an unset ID and handles
     * the lock as ACE.
     */
    private int productId = -1;
    /**
     * onInfoProductId sets these flags together from productId, and every branch assigns all
     * seven, so no flag survives from an earlier read. Several can be true at once: productId 11
     * sets both gateMiniType and gateType.
     */
    private boolean aceType;
    private boolean medType;
    private boolean uzType;
    private boolean gateType;
    private boolean gateMiniType;
    private boolean splitType;
    private boolean canBeConvertedType;
    /**
     * This holds the lock-type setting from onConfigLockType after AceApi.productIdOrFake, or -1
     * when the read fails or is out of range. It drives the fire-unlock and hold-time warnings.
     */
    private int aceLockType = -1;
    /**
     * This comes from the ACE_TYPE intent extra; this class does not use it otherwise.
     */
    private int lockType = -1;
    /**
     * This holds the text shown when the fire-unlock warning label is tapped. fixFireAlarmUnlockUI
     * sets it together with the label's visibility.
     */
    private String fireUnlockWarningMsg = "";
    /**
     * The lock and unlock buttons set this flag so the next action result is shown once;
     * onActionResult clears it before showing.
     */
    private boolean mShowLockResult;
    /**
     * These cache the last lock flags read from the lock. setAceLockFlags always writes both
     * together, so changing the rotation or fire-unlock control sends the cached value of the
     * other.
     */
    private boolean counterClockwiseFlag;
    private boolean fireUnlockFlag;

    //Login key type
    private int loginKeyType;
    /**
     * Each of these stays true while that key type may still be tried. onChallengeResult clears
     * the one that failed and tries the other before giving up.
     */
    private boolean shouldTryToLoginWithFixedKey;
    private boolean shouldTryToLoginWithMasterKey;

    //Results
    private final Intent resultIntent = new Intent();
    /**
     * This stays RESULT_OK unless a connection or authentication failure sets RESULT_CANCELED.
     * doFinish returns it together with resultIntent.
     */
    private int intentResultCode = Activity.RESULT_OK;
    /**
     * This is the result of the last MAC GET or SET reply. When it is false, the address part of
     * the MAC dialog is hidden.
     */
    private boolean uicrApiAvailable;
    /**
     * factoryMacAddress comes from the DFU MAC reply. currentMacAddress holds the custom address,
     * where "FF:FF:FF:FF:FF:FF" means no custom address is set and the factory one is in use.
     */
    private String factoryMacAddress = "";
    private String currentMacAddress = "";
    private boolean simulateTm2;
    /**
     * batteryState and batteryVoltageString come from the last status reply and are passed to the
     * CLD, DFU and convert screens.
     */
    private int batteryState = -1;
    private String batteryVoltageString = "";
    /**
     * This stays zero until the first status reply. While it is zero, a battery info reply opens
     * the extended battery view.
     */
    private int batteryVoltageIntValue;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * This is the phone's current UTC offset in whole hours. Integer division drops the minutes,
     * so +5:30 gives 5 and -3:30 gives -3. Silent hours are converted between local time and UTC
     * with it.
     */
    private int utcOffset = ZonedDateTime.now().getOffset().getTotalSeconds() / 3600;
    /**
     * This mirrors the overlay state, so enableUi acts only when the state actually changes.
     */
    private boolean uiEnabled = true;
    public static Bundle savedInstanceState = new Bundle();



    /**
     * This is set when a scan finds the lock meant to be on a TM2 while it still advertises in the
     * legacy format. The app connects straight to the lock, writes legacy off, restarts it, and
     * stays on screen through the resulting disconnect while the scan goes on looking for the TM2.
     */
    private boolean disableLegacyFormatAndDisconnect;

    /**
     * This is set when DFU was requested but a fixed key must be fetched first. onRequestFixedKey
     * clears it and calls enterDfuMode.
     */
    private boolean startDfuAfterFixedKey;
    /**
     * initDefaultLockSettings chooses this once from the shared maps in DeviceScanActivity. It
     * stays null until the product ID and firmware are known and a map fits.
     */
    public Map<String,LockSettingsEntry> defaultSettings;

    private boolean utcOffsetAvailable;
    private int aceUtcOffset;
    /**
     * cldRetry creates this worker. Its results arrive as CLD_CHECK_RESPONSE broadcasts, and its
     * getters hold the firmware and product type CLD reported.
     */
    private CldAsyncWorker cldAsyncWorker;
    /**
     * This is set by any CLD reply that carries a result. showQuickConfigDialog starts a check
     * when it is false and no worker exists.
     */
    private boolean cldChecked;

    /**
     * This comes from EXTRAS_AUTOFIX. When it is true, startCollectingData opens the quick-config
     * dialog without the CLD gate.
     */
    private boolean showQuickConfig;
    /**
     * This is UNKNOWN until cldRetry sets WORKING; the CLD_CHECK_RESPONSE handler then sets the
     * outcome.
     */
    private CldStatus cldStatus;
    private String cldAdditionalInfo;

    /**
     * WORKING means a check is in flight, UNREACHABLE covers any failure to reach CLD, and
     * NOT_REGISTERED, REGISTERED and REGISTERED_WITH_DIFF report the lock. REGISTERED requires
     * CLD's firmware and product to match the lock. The receiver maps no-internet replies to
     * UNREACHABLE.
     */
    private enum CldStatus {
        WORKING,
        UNREACHABLE,
        NO_INTERNET,
        UNKNOWN,
        REGISTERED,
        NOT_REGISTERED,
        REGISTERED_WITH_DIFF
    }

    /**
     * The quick-config task states, set in startQuickConfig and advanced as each task completes or
     * fails.
     */
    public enum AutoFixStatus {
        NA,
        QUEUED,
        FAILED,
        DONE
    }

    private boolean rssiInfoExpanded;
    private TextView local_time_value;
    private TextView connectedDeviceRssiValue;
    private TextView connectedDeviceRssiLabel;
    private TextView connectedDeviceOutputPowerValue;
    private TextView connectedDeviceOutputPowerLabel;
    private TextView openCircuitVoltageValue;
    private TextView simulatedMotorVoltageValue;
    private TextView voltageWithLoadValue;
    private TextView internalResistanceValue;
    private TextView temperatureValue;
    private TextView connectedDeviceRssiBars;
    private TextView thisDeviceRssiValue;

    private TextView thisDeviceRssiLabel;
    private TextView thisDeviceRssiBars;
    private Group thisDeviceRssiGroup;
    private Group rssiExpandedGroup;
    private Button expandOrCollapseRssiButton;
    private LinearLayout cldButtons;
    private TextView settingsInfoText;
    private TextView cldInfoText;
    /**
     * These hold style resource IDs applied with TextViewCompat.setTextAppearance: grey marks
     * stale or missing values, the value style marks fresh ones, and red marks a weak signal.
     */
    private int infoTextStyle;
    private int valueTextStyle;
    private int redTextStyle;
    private TextView utc_offset_text;
    private TextView utc_offset_value;
    private TextView serialNumberValue;
    private TextView batteryVoltageValue;
    private TextView bleAddressValue;
    private TextView toolbarText;
    private TextView modelTextView;
    private TextView fwTextView;
    private TextView aceOutputPowerValue;
    private ImageButton aceIncreaseOutputPowerButton;
    private ImageButton aceDecreaseOutputPowerButton;
    private Group connectedDeviceOutputPowerGroup;
    private ConstraintLayout connectedDeviceRssiConstraintLayout;
    private String tm2Address;
    private Spinner autolockDelaySpinner;
    private LinearLayout autolockDelayGroup;
    private Spinner holdTimeSpinner;
    private LinearLayout holdTimeGroup;
    private Spinner buttonActionSpinner;
    private LinearLayout buttonActionGroup;
    private Spinner lockTypeSpinner;
    private LinearLayout lockTypeGroup;
    private Spinner lockRotationSpinner;
    private LinearLayout lockRotationGroup;
    private SwitchCompat reedSwitch;
    private LinearLayout reedSwitchGroup;
    private LinearLayout legacySwitchGroup;
    private SwitchCompat fireUnlockSwitch;
    private LinearLayout fireUnlockGroup;
    private Spinner fireAlarmTimeoutSpinner;
    private LinearLayout fireAlarmTimeoutGroup;
    private Spinner silentHoursStartSpinner;
    private Spinner silentHoursEndSpinner;
    private ConstraintLayout silentHoursGroup;
    private TextView fireUnlockWarningLabel;
    private Button adminButton;
    private ImageView productPictureThisDevice;
    private ImageView mainProductPicture;
    private ImageView productPictureConnectedDevice;
    private View inflatedMainView;
    private ImageButton tm2IncreaseOutputPowerButton;
    private ImageButton tm2DecreaseOutputPowerButton;
    private Button lockButton;
    private Button unlockButton;
    private AlertDialog setBatteryTypeDialog;
    private AlertDialog setMacAddressDialog;
    private ImageButton changeBatteryTypeButton;
    private ImageButton changeFwButton;
    private ImageButton changeTimeButton;
    private ImageButton convertLockButton;
    private Button registerInCldButton;
    private LinearLayout quickFixView;
    private Button getFixedKeyButton;
    private Button clearFixedKeyButton;
    private Button fixAllButton;
    private QuickConfigDialog quickConfigDialog;
    private LinearLayout batteryExtraInfoGroup;
    private TextView batteryTypeText;
    private View batteryHideOverlay;
    private View expandedOverlay;
    private View batteryGoodView;
    private View batteryWarnView;
    private View batteryLowView;
    private View batteryBadView;
    private TextView reedSwitchLabel;
    private TextView reedLabel;
    private TextView restrictedModeLabel;
    private TextView holdTimeLabel;
    private TextView autolockDelayLabel;
    private TextView buttonActionLabel;
    private TextView lockTypeLabel;
    private TextView lockRotationLabel;
    private TextView legacyLabel;
    private SwitchCompat legacySwitch;
    private TextView legacySwitchLabel;
    private TextView fireUnlockLabel;
    private TextView fireAlarmTimeoutLabel;
    private TextView unlockSoundLabel;
    private Spinner unlockSoundSpinner;
    private LinearLayout unlockSoundGroup;
    private TextView silentHoursLabel;
    private TextView holdTimeWarningLabel;
    private TextView fireUnlockSwitchLabel;
    private TextView low_battery_sound_label;
    private SwitchCompat low_battery_sound_switch;
    private TextView low_battery_sound_switch_label;
    private LinearLayout low_battery_sound_group;
    private TextView low_battery_light_label;
    private SwitchCompat low_battery_light_switch;
    private TextView low_battery_light_switch_label;
    private LinearLayout low_battery_light_group;

    private View splitRetriesGroup;
    private TextView splitRetriesLabel;
    private Spinner splitRetriesSpinner;
    private View splitRetryDelayGroup;
    private TextView splitRetryDelayLabel;
    private Spinner splitRetryDelaySpinner;

    /**
     * updateSettingsInfoText splits the keys in lockSettings into settings and configuration with
     * these two sets. applyDefaultSettings writes only keys found in SETTINGS. Set.of rejects
     * duplicate elements, so each key can appear only once.
     */
    public static final Set<String> SETTINGS = Set.of(SETTINGS_UNLOCK_SOUND,
            SETTINGS_SILENT_HOURS_START,
            SETTINGS_SILENT_HOURS_END,
            SETTINGS_ACE_LOCK_TYPE,
            SETTINGS_UNLOCK_DIRECTION,
            SETTINGS_BUTTON_ACTION,
            SETTINGS_HOLD_TIME,
            SETTINGS_AUTOLOCK_DELAY,
            SETTINGS_LOW_BATTERY_SOUND_WARNING,
            SETTINGS_LOW_BATTERY_LIGHT_WARNING,
            SETTINGS_MAGNETIC_SENSOR,
            SETTINGS_FIRE_ALARM_UNLOCK,
            SETTINGS_FIRE_ALARM_UNLOCK_TIMEOUT,
            SETTINGS_NEW_ADVERTISING_FORMAT,
            SETTINGS_SPLIT_UNLOCK_RETRIES,
            SETTINGS_SPLIT_UNLOCK_RETRY_DELAY,
            SETTINGS_TX_POWER
    );

    /**
     * These keys are compared with their defaults but are never written by applyDefaultSettings. A
     * mismatch here makes the status line red, where a settings mismatch may only be yellow.
     */
    public static final Set<String> CONFIG = Set.of(CONFIG_FW_VERSION,
            CONFIG_PRODUCT_ID,
            CONFIG_MAC_ADDRESS,
            CONFIG_FACTORY_MAC_ADDRESS);

    /**
     * This holds the last value read from the lock for each key, and handleConfigUpdate is the
     * only place that fills it. Its keys drive the quick-config dialog, the not-default markers
     * and the settings writes.
     */
    public Map<String, LockSettingsEntry> lockSettings;

    /**
     * The runnables and the receiver are built here because they are final fields. They reference
     * views that exist only after initUI and handlers created in onCreate, so they must not run
     * before those steps.
     */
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

        // Once started by startCollectingData, this runs on the UI thread every
        // TIME_BETWEEN_AUTONOMOUS_RUNS ms. Each run redraws both RSSI displays and the lock clock
        // from the latest values. Then, only when no ACE or TM2 write is pending and TM2
        // simulation is off, it requests whatever values are due.
        statusRunnable = new Runnable() {
            @Override
            public void run()
            {
                runOnUiThread(() -> {
                    // This retries CLD while it is unreachable and the dialog is closed, so a CLD
                    // outage recovers without the user doing anything.
                    if (!quickConfigDialog.isShowing() && cldStatus == CldStatus.UNREACHABLE) {
                        cldRetry();
                    }
                    // Through a TM2 the RSSI comes from aceRssiDetectedByTm2. Directly,
                    // askForRemoteRssi must succeed; otherwise the whole update, including new
                    // requests to the lock, is skipped for this run and only the re-post happens.
                    if (btServiceReady() && (connectedThroughTm2 || mBleConnection.askForRemoteRssi()))
                    {
                        int remoteRssi = 0;
                        // remoteRssi is the signal seen by the connected device, either the TM2 or
                        // the phone, as opposed to aceRssi, which the lock itself reports.
                        if (connectedThroughTm2)
                        {
                            remoteRssi = aceRssiDetectedByTm2;
                            // 0 means the TM2 has never reported a value, so the label says it
                            // cannot report one.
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

                            // A remoteRssi of 0 means no reading; the value is then shown as
                            // dashes in grey instead of being drawn.
                            if (remoteRssi != 0)
                            {
                                TextViewCompat.setTextAppearance(connectedDeviceRssiValue, (remoteRssi > BAD_RSSI_LEVEL) ? valueTextStyle : redTextStyle);
                                TextViewCompat.setTextAppearance(connectedDeviceRssiBars, valueTextStyle);

                                // With a reading of -70 dBm this gives 24, which is also the
                                // number of lit bars if the value is not smoothed.
                                remoteRssi = 94 + remoteRssi; // Shift RSSI to a positive scale

                                double lastRssi;
                                // The tag holds the previous smoothed value. onConfigTxPower
                                // clears it when the lock's output power is read, so the first
                                // reading afterwards is taken as it is.
                                if (connectedDeviceRssiBars.getTag() != null)
                                    lastRssi = (double) connectedDeviceRssiBars.getTag();
                                else
                                    lastRssi = remoteRssi;

                                // Smooth the value: the larger the jump, the less weight on the previous value
                                double averagingRatio;
                                // maxCommonVariation is the jump, above the first 3 units, at
                                // which smoothing is weakest.
                                int maxCommonVariation = 7;
                                {
                                    double difference = Math.abs((double) remoteRssi - lastRssi);
                                    double commonVariation = Math.min(maxCommonVariation,
                                            Math.max(difference, 3) - 3);

                                    // The ratio falls from 0.98 to 0.20 as the jump grows from 3
                                    // to 10 units. For example, last 30 and new 36 give a
                                    // difference of 6 and commonVariation 3, so the ratio is 0.98
                                    // - 3/7*0.78 ≈ 0.646 and the result is 30*0.646 + 36*0.354 ≈
                                    // 32.1.
                                    averagingRatio = 0.98 - ((commonVariation / maxCommonVariation) * 0.78);
                                }

                                // This is an exponential moving average weighted by
                                // averagingRatio, so small jitter barely moves the bars while a
                                // large change is followed quickly.
                                double rssi = lastRssi * averagingRatio + (double) remoteRssi * (1 - averagingRatio);

                                // The unclamped smoothed value is stored, so the next run averages
                                // against the real level and not the clamped bar count.
                                connectedDeviceRssiBars.setTag(rssi);

                                // The buffer is shifted left by one and the newest reading is
                                // appended in dBm, so the array keeps the last RSSI_BUFFER_SIZE
                                // values, oldest first.
                                System.arraycopy(tm2RssiBuffer, 1, tm2RssiBuffer, 0, tm2RssiBuffer.length - 1);
                                tm2RssiBuffer[tm2RssiBuffer.length - 1] = (int) (rssi - RSSI_MAX_VALUE - RSSI_SPAN);

                                // The smoothed value is converted back to dBm, for example 24 - 50
                                // - 44 = -70.
                                connectedDeviceRssiValue.setText(String.format("%s dBm", Math.round(rssi - RSSI_MAX_VALUE - RSSI_SPAN)));


                                // The bar count is clamped after the dBm text has been set, so the
                                // text still shows values beyond the bar range.
                                if (rssi < 0)
                                    rssi = 0;

                                if (rssi > RSSI_SPAN)
                                    rssi = RSSI_SPAN;



                                // The same number of bars is always drawn; only their colours say
                                // how many are lit.
                                for (int i = 0; i < RSSI_SPAN; i++)
                                    rssiString += "|";

                                Spannable spanText = new SpannableString(rssiString);

                                for (int i = 0; i < rssiString.length(); i++)
                                {
                                    // An unlit bar is faint black. Lit bar i gets the HSV hue
                                    // i*1.5/44*120, capped at 120, so the colour runs from red at
                                    // bar 0 to green from bar 30 on, where 30*1.5/44*120 ≈ 122.7
                                    // is capped.
                                    int hue = Color.argb(32, 0, 0, 0);
                                    if (i < rssi)
                                    {
                                        float value =  (float) i * 1.5f / RSSI_SPAN * 120f;
                                        value = Math.min(value, 120);
                                        float[] hsvValues = { value, 1, 0.8f };
                                        hue = Color.HSVToColor(hsvValues);
                                    }
                                    spanText.setSpan(new ForegroundColorSpan(hue), i, i+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                                }
                                // The spans colour each bar separately, so one TextView shows a
                                // gradient.
                                connectedDeviceRssiBars.setText(spanText);


                                // Update RSSI min/max
                                int rssiMin = 0, rssiMax = 0;
                                // A copy is sorted so that the buffer keeps its oldest-first order
                                // for the next shift.
                                int[] tm2RssiSorted = new int[tm2RssiBuffer.length];
                                System.arraycopy(tm2RssiBuffer, 0, tm2RssiSorted, 0, tm2RssiBuffer.length);
                                Arrays.sort(tm2RssiSorted);
                                rssiMax = tm2RssiSorted[tm2RssiSorted.length - 1];
                                rssiMin = tm2RssiSorted[0];

                                // During TM2 simulation, every tenth run stores the buffer's
                                // minimum and maximum through DeviceScanActivity.storeRssiData;
                                // the counter then wraps back to 1.
                                if (simulateTm2)
                                {
                                    if (tm2RssiMinMaxCount == 10)
                                        DeviceScanActivity.storeRssiData(rssiMin, rssiMax);
                                    tm2RssiMinMaxCount++;
                                    if (tm2RssiMinMaxCount > 10)
                                        tm2RssiMinMaxCount = 1;
                                }

                            }
                            else
                            {
                                // Without a reading, both views go grey and the bars keep their
                                // last spans, now drawn in the grey style.
                                TextViewCompat.setTextAppearance(connectedDeviceRssiValue, infoTextStyle);
                                TextViewCompat.setTextAppearance(connectedDeviceRssiBars, infoTextStyle);
                                connectedDeviceRssiValue.setText(" --- ");
                            }

                        }


                        // Update ACE RSSI bars
                        if (aceRssi != 0)
                        {
                            // This is the same shift, smoothing and bar drawing as above, applied
                            // to the value the lock reports, with thisDeviceRssiBars holding the
                            // previous smoothed value. These readings are not buffered.
                            String rssiString = "";
                            remoteRssi = 94 + aceRssi; // Shift RSSI to a positive scale

                            // onTm2TxPowerReceived clears this tag when the TM2 output power is
                            // read, so the next lock reading is taken as it is.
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
                            // For example, a smoothed 20.6 gives Math.round(20.6 - 94) = -73 dBm.
                            thisDeviceRssiValue.setText(String.format("%s dBm", Math.round(rssi - RSSI_MAX_VALUE - RSSI_SPAN)));


                            if (rssi < 0)
                                rssi = 0;

                            if (rssi > RSSI_SPAN)
                                rssi = RSSI_SPAN;


                            for (int i = 0; i < RSSI_SPAN; i++)
                                rssiString += "|";

                            Spannable spanText = new SpannableString(rssiString);

                            for (int i = 0; i < rssiString.length(); i++)
                            {
                                int hue = Color.argb(32, 0, 0, 0);
                                if (i < rssi)
                                {
                                    float value =  (float) i * 1.5f / RSSI_SPAN * 120f;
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
                            // With no valid lock reading, the value shows dashes and both views go
                            // grey.
                            thisDeviceRssiValue.setText(" --- ");
                            TextViewCompat.setTextAppearance(thisDeviceRssiValue, infoTextStyle);
                            TextViewCompat.setTextAppearance(thisDeviceRssiBars, infoTextStyle);
                        }


                        // Update current time
                        Calendar calendar = new GregorianCalendar();
                        // The phone time minus aceTimeDifference is shown, so the displayed lock
                        // time advances on every run without asking the lock.
                        calendar.setTimeInMillis(calendar.getTimeInMillis()-aceTimeDifference);
                        // The pattern uses the default locale; only digits and separators are
                        // printed.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String date = dateFormat.format(calendar.getTime());
                        local_time_value.setText(date);

                        // New requests go out only when both write counters are zero, so polling
                        // never adds to a busy queue. In TM2 simulation nothing is polled at all.
                        if ((ongoingTm2Operations == 0) && (ongoingAceOperations == 0) && !simulateTm2)
                        {
                            // One timestamp is used for every gap check in this run, so the checks
                            // agree on the time.
                            long currentTime = System.currentTimeMillis();

                            // Ask TM2 for the ACE RSSI
                            if (connectedThroughTm2 && (mBleConnection.tm2ApiImpl.tm2Api.getApiVersion() >= 2))
                            {
                                // TM2 RSSI polling needs TM2 API version 2 or newer. After the MIN
                                // gap a request goes out only if the previous reply came; after
                                // the MAX gap it is sent regardless and the old value is greyed.
                                if (((currentTime - lastTimeWeCheckedTm2Rssi) >= MIN_TIME_BETWEEN_TM2_RSSI_CHECK) && checkForTm2Rssi)
                                {
                                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "****************** Asking for ACE RSSI through TM2... ***********************");
                                    lastTimeWeCheckedTm2Rssi = currentTime;
                                    mBleConnection.tm2ApiImpl.getTm2AceRssi();
                                    checkForTm2Rssi = false;
                                }

                                // Reaching the MAX gap means the last request got no reply, since
                                // a reply would have reset checkForTm2Rssi and let the MIN check
                                // send earlier.
                                if ((currentTime - lastTimeWeCheckedTm2Rssi) >= MAX_TIME_BETWEEN_TM2_RSSI_CHECK)
                                {
                                    DeviceScanActivity.logError("MyApp_AceInfo","---------- No RSSI received from TM2 for a long time, graying out old values in UI." );
                                    TextViewCompat.setTextAppearance(connectedDeviceRssiValue, infoTextStyle);
                                    TextViewCompat.setTextAppearance(connectedDeviceRssiBars, infoTextStyle);

                                    lastTimeWeCheckedTm2Rssi = currentTime;
                                    mBleConnection.tm2ApiImpl.getTm2AceRssi();
                                    checkForTm2Rssi = false;
                                }
                            }

                            // Status, time and RSSI of the lock are polled only while periodic
                            // updates are enabled; the debug toggle on the product picture can
                            // turn them off.
                            if (enablePeriodicalStatusUpdate)
                            {
                                // Update info status (2 s.)
                                if (((currentTime - lastTimeWeCheckedAceStatus) >= MIN_TIME_BETWEEN_STATUS_CHECK) && checkForAceInfo)
                                {
                                    // Battery info and status are requested together; onInfoStatus
                                    // sets checkForAceInfo again, which allows the next request
                                    // after 2 s.
                                    checkForAceInfo = false;
                                    lastTimeWeCheckedAceStatus = currentTime;

                                    mBleConnection.aceApiImpl.aceGetBatteryInfo();
                                    mBleConnection.aceApiImpl.aceGetStatus();
                                }

                                // After 5 s without a status reply, the battery view is covered
                                // and the temperature and voltage are greyed, then both are
                                // requested again.
                                if ((currentTime - lastTimeWeCheckedAceStatus) >= MAX_TIME_BETWEEN_STATUS_CHECK)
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
                                if (((currentTime - lastTimeWeCheckedAceTime) >= MIN_TIME_BETWEEN_ACE_TIME_CHECK) && checkForAceTime)
                                {
                                    // Time is read every 60 s. The MAX check at 61 s gives the
                                    // reply a one-second margin before the clock is greyed.
                                    checkForAceTime = false;
                                    lastTimeWeCheckedAceTime = currentTime;
                                    mBleConnection.aceApiImpl.getAceTime();
                                }

                                // Greying the clock marks it as stale; onConfigTime restores the
                                // value style when a reply arrives.
                                if ((currentTime - lastTimeWeCheckedAceTime) >= MAX_TIME_BETWEEN_ACE_TIME_CHECK)
                                {
                                    DeviceScanActivity.logError("MyApp_AceInfo","---------- No Time received from ACE for a long time, graying out old values in UI." );

                                    TextViewCompat.setTextAppearance(local_time_value, infoTextStyle);

                                    checkForAceTime = false;
                                    lastTimeWeCheckedAceTime = currentTime;
                                    mBleConnection.aceApiImpl.getAceTime();
                                }


                                // Update RSSI
                                if (((currentTime - lastTimeWeCheckedAceRssi) >= MIN_TIME_BETWEEN_ACE_RSSI_CHECK) && checkForAceRssi)
                                {
                                    // The lock's own RSSI is read every second while replies
                                    // arrive, and again after 5 s when they do not.
                                    checkForAceRssi = false;
                                    lastTimeWeCheckedAceRssi = currentTime;
                                    mBleConnection.aceApiImpl.aceGetRssi();
                                }

                                // The values are greyed here, and onInfoRssi restores their style
                                // on the next valid reply.
                                if ((currentTime - lastTimeWeCheckedAceRssi) >= MAX_TIME_BETWEEN_ACE_RSSI_CHECK)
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
                                // While writes are pending, each run only logs the counters and
                                // the queue state and sends no requests.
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
                    // Any earlier post is cleared before re-posting, so at most one run is queued
                    // even when the runnable has been started more than once.
                    mRssiHandler.postDelayed(statusRunnable, TIME_BETWEEN_AUTONOMOUS_RUNS);

                });
            }
        };

        // This is the upper bound used by waitForQueueRunnable; finish waits no longer than 2 s
        // for pending writes.
        waitForQueueTimeOut = 2000;

        // Waits until the write queue is empty (or times out) and then finishes
        waitForQueueRunnable = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    // Waiting continues while a connection exists, less than waitForQueueTimeOut
                    // has passed since finish, and writes are still pending. With no connection,
                    // or after 2 s, doFinish runs at once.
                    if (mBleConnection != null && (System.currentTimeMillis() - waitForQueueStartTime) < waitForQueueTimeOut && (!mBleConnection.isWriteQueueEmpty() || ongoingTm2Operations > 0 || ongoingAceOperations > 0))
                    {
                        if (DeviceScanActivity.debugMode)
                        {
                            DeviceScanActivity.logDebug("MyApp_AceInfo","****************** Waiting for send queue to be empty so we can finish... ***********************");
                            DeviceScanActivity.logDebug("MyApp_AceInfo","Send queue is empty: " + mBleConnection.isWriteQueueEmpty());
                            DeviceScanActivity.logDebug("MyApp_AceInfo","ongoingTm2Operations: " + ongoingTm2Operations);
                            DeviceScanActivity.logDebug("MyApp_AceInfo","ongoingAceOperations: " + ongoingAceOperations);
                        }

                        // The runnable is re-posted every 500 ms; clearing first keeps only one
                        // poll queued.
                        mWaitForQueueHandler.removeCallbacksAndMessages(null);
                        mWaitForQueueHandler.postDelayed(waitForQueueRunnable, 500);
                    }
                    else
                    {
                        // doFinish releases BLE and returns the result, whether or not the queue
                        // drained.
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
                // Actions that carry no address, such as the Bluetooth state, CLD, DFU and command
                // actions, are handled first. The GATT actions after the address check are handled
                // only when their EXTRA_BLE_ADDRESS equals mDeviceAddress, so broadcasts for
                // another connection are dropped.
                final String action = intent.getAction();

                DeviceScanActivity.logDebug("MyApp_AceInfo", "***************** Action received: " + action);

                // This matches the platform's Bluetooth adapter state broadcast, which the filter
                // registers.
                if (Objects.equals(action, BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    int previousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -1);

                    // Both extras must be present; getIntExtra returns -1 when one is missing.
                    if (state >= 0 && previousState >= 0)
                    {
                        boolean isTurnedOn = (state == BluetoothAdapter.STATE_ON);
                        boolean wasTurnedOn = (previousState == BluetoothAdapter.STATE_ON);

                        // Only a change from on to off acts; turning on is only logged.
                        if (wasTurnedOn && !isTurnedOn)
                        {
                            //If Bluetooth was disabled, disconnect any active devices
                            DeviceScanActivity.logError("MyApp_AceInfo", "Bluetooth has been turned off!");
                            // Bluetooth turning off becomes this activity's own disconnect
                            // broadcast with the connected address, so it passes the address check
                            // and takes the ACTION_GATT_DISCONNECTED path below.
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
                    // A reply without a result is ignored and does not mark CLD as checked.
                    String result = intent.getStringExtra("CLD_CHECK_RESULT");
                    if (result == null) {
                        return;
                    }

                    // These are read before the switch so the registered case can compare them
                    // with the lock's firmware and product.
                    String cldFwVersion = cldAsyncWorker.getCldFwVersion();
                    int cldLockType = cldAsyncWorker.getCldLockType();
                    cldAdditionalInfo = "";

                    // Unknown errors, an unreachable server and no internet all map to
                    // UNREACHABLE, each with its own message. The update results only set the
                    // matching quick-config CLD status and leave cldStatus unchanged.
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
                            // The firmware matches when CLD holds the string that
                            // AceDfuActivity.versionStringFromNumber makes from aceFwVersionNo.
                            // The product matches when CLD's lock type equals productId.
                            boolean matchingSwVersion = Objects.equals(cldFwVersion, AceDfuActivity.versionStringFromNumber(aceFwVersionNo));
                            boolean matchingLockType = cldLockType == productId;
                            if (matchingSwVersion && matchingLockType) {
                                cldStatus = CldStatus.REGISTERED;
                            } else {
                                cldStatus = CldStatus.REGISTERED_WITH_DIFF;
                            }
                            break;
                    }

                    // Any reply with a result marks CLD as checked, including the update replies.
                    // Passing false re-evaluates quick config without starting the next step.
                    cldChecked = true;
                    handleAutoFixStatusChange(false);


                } else if ("ACTION_CHANGE_PRODUCT_TYPE".equals(action)) {
                    // The target product comes in EXTRAS_PRODUCT_ID; a missing or negative value
                    // ends handling here.
                    wantToConvertLockTo = intent.getIntExtra("EXTRAS_PRODUCT_ID", -1);
                    if (wantToConvertLockTo < 0)
                    {
                        DeviceScanActivity.logError("MyApp_AceInfo","Received ACTION_CHANGE_PRODUCT_ID, but no product ID to change to. Ignoring broadcast.");
                        return;
                    }
                    DeviceScanActivity.logVerbose("MyApp_AceInfo","---------- ACTION_CHANGE_PRODUCT_ID to " + wantToConvertLockTo);

                    // Polling is stopped so no status request interleaves with the conversion
                    // commands.
                    stopHandler(mRssiHandler);
                    stopHandler(mHandler);

                    // ACE locks, and Gate Mini locks without a fixed key, request the key first;
                    // onRequestFixedKey then converts to wantToConvertLockTo. Other products
                    // convert at once.
                    if (!aceType && (!gateMiniType || (pFixedKey != null)))
                    {
                        changeAceProductId(wantToConvertLockTo);
                        wantToConvertLockTo = -1;
                    }
                    else
                    {
                        // The key reply, not this call, performs the conversion;
                        // wantToConvertLockTo stays set until then.
                        mBleConnection.aceApiImpl.getAceFixedKey(); // Get the fixed key before converting lock type
                    }

                }
                else if ("ACTION_GET_NEW_SECRET".equals(action)) {
                    DeviceScanActivity.logVerbose("MyApp_AceInfo","---------- ACTION_GET_NEW_SECRET");

                    // The new secret's reply arrives in onCustomSecretGenerated.
                    askForNewSecret();

                }
                else if ("ACTION_SET_NEW_BLE_ADDRESS".equals(action)) {
                    // A missing address is logged and ignored.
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

                    // Polling stops before the restart into DFU so no request reaches the lock as
                    // it reboots.
                    stopHandler(mRssiHandler);
                    stopHandler(mHandler);

                    // This uses the same key rule as conversion. startDfuAfterFixedKey makes
                    // onRequestFixedKey call enterDfuMode once the key arrives.
                    if (!aceType && (!gateMiniType || (pFixedKey != null)))
                        enterDfuMode();
                    else
                    {
                        startDfuAfterFixedKey = true;
                        mBleConnection.aceApiImpl.getAceFixedKey(); // Get the fixed key before turning on DFU mode
                    }

                }

                else if ("INFO_ACE_DFU_SUCCEEDED".equals(action) || "INFO_ACE_DFU_FAILED".equals(action)) {

                    if ("INFO_ACE_DFU_SUCCEEDED".equals(action))
                    {
                        DeviceScanActivity.logVerbose("MyApp_AceInfo","QuickConfig: FW updated!");
                        // DONE together with lockHasBeenUpdated keeps quick config from reporting
                        // until the updated lock has been read again.
                        autoUpdateFw = AutoFixStatus.DONE;
                        lockHasBeenUpdated = true;
                        String currentFw = intent.getStringExtra("EXTRAS_CURRENT_FW");

                        // The CLD worker exists only after a MAC reply or an earlier check, so it
                        // is created here if needed.
                        if (cldAsyncWorker == null) {
                            cldRetry();
                        }
                        // The DFU screen sends the firmware's file name; the CLD takes "x.y.z".
                        int currentFwNumber = AceDfuActivity.versionNumberFromString(currentFw);
                        // A version that does not parse to a positive number is sent as null.
                        cldAsyncWorker.updateLockFwVersion(currentFwNumber > 0 ? AceDfuActivity.versionStringFromNumber(currentFwNumber) : null);
                        // State 1 shows the dialog as waiting for CLD.
                        quickConfigDialog.setCldState(1);

                        // A faked version follows the new firmware only while faking is already
                        // on.
                        if (!fakedFwString.isEmpty())
                            fakedFwString = currentFw;
                    }
                    else
                    {
                        DeviceScanActivity.logVerbose("MyApp_AceInfo","QuickConfig: FW update failed!");
                        autoUpdateFw = AutoFixStatus.FAILED;
                    }

                    // Through a TM2, only the lock connection is dropped; the flag keeps the
                    // disconnect handler from leaving the screen.
                    if (connectedThroughTm2)
                    {
                        ignoreNextDisconnectEvent = true; // We just want to disconnect from the Lock, not from TM2!
                        if (mBleConnection != null)
                            mBleConnection.disconnect();
                    }

                    // Start scan immediately
                    String scanAddress;
                    String secondAddress = null;

                    // Through a TM2 the scan looks for the TM2 advertising this lock; directly it
                    // looks for the lock itself. The scan is limited to 30 s.
                    if (connectedThroughTm2)
                    {
                        scanAddress = mDeviceAddress;
                        secondAddress = aceAddress;
                    }
                    else
                    {
                        scanAddress = aceAddress;
                    }

                    // When the scan cannot start, the alert's OK or cancel ends the screen.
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

                    // Each GATT stage advances the connection spinner by one step.
                    loadingSpinner.updateProgress(loadingSpinner.getProgress() + 1);

                    DeviceScanActivity.logVerbose("MyApp_AceInfo","---------- ACTION_GATT_CONNECTED");

                    // A new handler replaces the earlier one; startCollectingData posts
                    // statusRunnable to it.
                    mRssiHandler = new Handler();
                    // A fresh connection cancels any pending instruction to ignore a disconnect.
                    ignoreNextDisconnectEvent = false;
                }
                else if (ACTION_GATT_DISCONNECTED.equals(action)) {

                    DeviceScanActivity.logVerbose("MyApp_AceInfo","---------- ACTION_GATT_DISCONNECTED");
                    // The overlay blocks input at once; the branches below decide whether to stay,
                    // rescan or leave.
                    enableUi(false);

                    // This is the expected disconnect after the restart that turns legacy
                    // advertising off. The scan started earlier keeps running to find the TM2, so
                    // the screen stays open.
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
                        // This is a drop of an established connection. During TM2 simulation the
                        // time is logged with the RSSI data.
                        if (simulateTm2)
                            DeviceScanActivity.storeRssiData("Disconnected at " + DeviceScanActivity.currentDateTimeString());

                        // aceIsAccessible goes back to 0 so that, after a reconnect, a silent lock
                        // again leads to the login path.
                        mConnected = false;
                        aceIsAccessible = 0;

                        // A restart into DFU was requested and the drop is the expected sign that
                        // it happened. The error broadcast that enterDfuMode scheduled is
                        // cancelled, and INFO_DFU_MODE_ENTERED is broadcast instead.
                        if (requestedDfuMode)
                        {
                            requestedDfuMode = false;

                            // Cancel the scheduled error broadcast
                            stopHandler(mRssiHandler);
                            stopHandler(mHandler);
                            DeviceScanActivity.logVerbose("MyApp_AceInfo","Cancelling the scheduled error broadcast.");
                            stopHandler(mDelayedNotificationHandler);

                            // With zero delay, the broadcast goes out after this receiver call
                            // returns.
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

                            // Polling stops while the lock reboots or changes address; the next
                            // connection restarts it.
                            stopHandler(mRssiHandler);
                            stopHandler(mHandler);

                            String scanAddress;
                            String secondAddress = null;
                            int adjustedScanTime;

                            // Through a TM2 the scan looks for the TM2 carrying the lock and gets
                            // 40 s; directly it looks for the lock and gets 10 s.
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

                            // When the scan cannot start, the alert's OK or cancel ends the
                            // screen.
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

                        // Any other drop of an established connection ends the screen.
                        DeviceScanActivity.logError("MyApp_AceInfo","Connection lost, exiting now");
                        finish();
                    }
                    else
                    {
                        // A drop before services were discovered counts as a failed connect and is
                        // retried.
                        reconnectOrFinish();
                    }
                }
                else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

                    // Notifications are enabled on both ACE characteristics, and also on the TM2
                    // characteristic when connected through one, unless this connection is only
                    // for turning legacy off. Any failure retries through a TM2, or ends the
                    // screen with RESULT_CANCELED when connected directly.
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

                    // During the legacy-off pass the connection goes straight to the lock, so
                    // there is no TM2 characteristic to enable.
                    if (connectedThroughTm2 && !disableLegacyFormatAndDisconnect)
                    {
                        if (!setCharacteristicNotification(UUID.fromString(SampleGattAttributes.TM2_CHARACTERISTIC), true))
                        {
                            DeviceScanActivity.logError("MyApp_AceInfo","---------- Couldn't enable notifications on the TM2 characteristic.");
                            everythingOk = false;
                        }
                    }


                    // Each failed enable has already been logged; here one decision covers all of
                    // them.
                    if (!everythingOk)
                    {
                        if (connectedThroughTm2)
                            reconnectOrFinish();
                        else
                        {
                            intentResultCode = Activity.RESULT_CANCELED;
                            finish();
                        }
                        return;
                    }

                    // A fresh connection clears the converted and updated marks, stops further
                    // reconnect attempts and lets fixUi run again.
                    lockHasBeenConverted = false;
                    lockHasBeenUpdated = false;
                    gattShouldReconnect = false;
                    mConnected = true;
                    uiFixed = false;

                    // With force set, every view and listener is rebound on each service
                    // discovery, while the stub is inflated only the first time.
                    initUI(true);


                    DeviceScanActivity.logVerbose("MyApp_AceInfo","All characteristics found and enabled.");
                    loadingSpinner.updateProgress(loadingSpinner.getProgress() + 1);

                    // The read only starts while the callbacks are installed.
                    if (btServiceReady())
                    {
                        DeviceScanActivity.logDebug("MyApp_AceInfo","QuickConfig: Start collecting data...");
                        // The firmware read doubles as an access check. A reply leads to
                        // startCollectingData; no reply leads to the login path in onNoResponse.
                        mBleConnection.aceApiImpl.aceGetFwVersion();

                    }
                }
                else if (ACTION_DATA_AVAILABLE.equals(action)) {

                    // Each reply advances the spinner while it is showing.
                    if (loadingSpinner.isShowing())
                        loadingSpinner.updateProgress(loadingSpinner.getProgress() + 1);

                    // This counter only feeds the log line below.
                    debugTest++;

                    // A missing characteristic becomes an empty string, so the comparisons below
                    // fall through to the unknown case.
                    String characteristicString = intent.getStringExtra("com.example.bluetooth.le.EXTRA_CHARACTERISTIC");
                    if (characteristicString == null)
                        characteristicString = "";

                    // Received and sent bytes go to the parser for the characteristic they came
                    // from. The parser then calls the matching callback. Case is ignored when
                    // comparing UUID strings.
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

                    // Failed writes are only logged here; nothing is retried.
                    DeviceScanActivity.logError("MyApp_AceInfo", "Failed to send data to " + BleConnection.nameFromUUID(UUID.fromString(characteristicString))
                            + ". Tried to send: " + byteArrayToString(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_SENT")));
                }
            }
        };
    }

    /**
     * Installs the ACE and TM2 callback objects on a newly built BleConnection. connectToDevice
     * calls this before initialize, and btServiceReady treats a missing ACE callback as not ready,
     * so every control stays inert until this has run.
     */
    private void setupBleConnectionCallbacks()
    {
        // Every ACE reply is delivered through this object; the GET branches update views and
        // store values, and the SET branches mostly trigger a read-back.
        mBleConnection.aceApiImpl.bluetoothServiceAceCallback = new AceApiImpl.BluetoothServiceAceCallback()
        {
            @Override
            public void onDataStartWrite()
            {
                DeviceScanActivity.logVerbose("MyApp_AceInfo", "onDataStartWrite (ACE) ongoingAceOperations = " + ongoingAceOperations);

                // The counter changes only under ongoingAceOperationslock, and the same rule holds
                // for every change of this counter.
                synchronized (ongoingAceOperationslock)
                {
                    ongoingAceOperations++;
                }
            }

            @Override
            public void onDataEndWrite()
            {
                // The counter never drops below zero, even if more end events than start events
                // arrive.
                synchronized (ongoingAceOperationslock)
                {
                    ongoingAceOperations--;
                    if (ongoingAceOperations < 0)
                    {
                        ongoingAceOperations = 0;
                    }
                }

                // The check runs 300 ms later on the UI thread, so a write that starts right after
                // this one keeps the spinner up. It also cancels any pending connection check.
                mHandler.postDelayed(() -> AceInfoActivity.this.runOnUiThread(() ->
                {
                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "onDataEndWrite (ACE) ongoingAceOperations = " + ongoingAceOperations);

                    // The spinner hides only when both protocols are idle.
                    if (ongoingAceOperations == 0 && ongoingTm2Operations == 0)
                    {
                        hideSpinner();
                    }

                    if (mConnectionCheckHandler != null)
                    {

                        mConnectionCheckHandler.removeCallbacksAndMessages(null);
                    }
                }), 300);
            }

            @Override
            public void onActionResult(String result, String battery, int alarmed, int fire, int polarity, int limit)
            {
                // Only results of button-driven actions are shown, once each.
                if(mShowLockResult)
                {
                    mShowLockResult = false;
                    // In debug mode the full result and battery text are shown; otherwise only
                    // results starting with ERR produce a snackbar.
                    if (DeviceScanActivity.debugMode)
                    {
                        showNeutralSnackbar("Lock action result:\n" + result + "\n\nBattery:\n" + battery);
                    }
                    else if (result.startsWith("ERR"))
                    {
                        showNegativeSnackbar("Failed");
                    }
                }
            }

            @Override
            public void onActionResultFailed()
            {
            }

            @Override
            public void onEnterBridgeMode()
            {

            }

            @Override
            public void onRequestBridgeAdminMode()
            {
                // A bridge admin request only changes the bridge colour during TM2 simulation.
                if( simulateTm2 )
                {
                    mBleConnection.aceApiImpl.setAceBridgeColor(AceApi.BRIDGE_COLOR_ORANGE);

                    showPositiveSnackbar("Carelock entered Admin-mode");
                }
            }

            @Override
            public void onUzData(String fwLibVersion, byte cpuModel, byte clexApp, String bootloaderVersion)
            {
                // The long press on the product picture requests this data, and the values are
                // shown as they are.
                String message = "FWLib version: " + fwLibVersion
                        + "\nCPU model: " + cpuModel
                        + "\nClex app: " + clexApp
                        + "\nBootloader version: " + bootloaderVersion
                        ;
                showAlertMessage("Lock information", message, () -> {});
            }

            @Override
            public void onInfoProductId(boolean success, byte id)
            {
                // Maps the reported product ID to a display name and type flags. Every branch
                // assigns all seven flags, so nothing survives from an earlier read. An unknown ID
                // clears all flags, which hides most product-specific controls.
                productId = id;

                // Through a TM2 the main picture can differ from the local one, which always uses
                // the direct variant.
                int res = mBleConnection.aceApiImpl.getProductPictureResourceId(productId, connectedThroughTm2);
                int localRes = mBleConnection.aceApiImpl.getProductPictureResourceId(productId, false);

                // The lock reported -1, and it is treated like an ACE that can be converted.
                if( productId == -1 )   // Product ID not set, treat it as an ACE lock
                {
                    productIdString = "ACE";
                    aceType = true;
                    medType = false;
                    uzType = false;
                    splitType = false;
                    gateMiniType = false;
                    gateType = false;
                    canBeConvertedType = true;
                }
                else if( productId == 5 )
                {
                    productIdString = "ACE Home";
                    aceType = true;
                    medType = false;
                    uzType = false;
                    splitType = false;
                    gateMiniType = false;
                    gateType = false;
                    canBeConvertedType =  true;
                }
                else if( productId == 6 )
                {
                    productIdString = "ACE S";
                    aceType = true;
                    medType = false;
                    uzType = false;
                    splitType = false;
                    gateMiniType = false;
                    gateType = false;
                    canBeConvertedType =  true;
                }
                else if( productId == 9 )
                {
                    productIdString = "ACE Gate";
                    aceType = true;
                    medType = false;
                    uzType = false;
                    splitType = false;
                    gateMiniType = false;
                    gateType = true;
                    canBeConvertedType =  false;
                }
                else if( productId == 8 )
                {
                    productIdString = "ACE Med";
                    aceType = true;
                    medType = true;
                    uzType = false;
                    splitType = false;
                    gateMiniType = false;
                    gateType = false;
                    canBeConvertedType =  false;
                }
                else if( productId == 7 )
                {
                    productIdString = "ACE Gate S";
                    aceType = true;
                    medType = false;
                    uzType = false;
                    splitType = false;
                    gateMiniType = false;
                    gateType = true;
                    canBeConvertedType =  false;
                }
                else if( productId == 10 )
                {
                    productIdString = "ACE Split";
                    aceType = true;
                    medType = false;
                    splitType = true;
                    uzType = false;
                    gateMiniType = false;
                    gateType = false;
                    canBeConvertedType =  false;
                }
                else if( productId == 11 )
                {
                    productIdString = "Gate Mini";
                    aceType = false;
                    medType = false;
                    splitType = false;
                    uzType = false;
                    // productId 11 is both gateMiniType and gateType, so it also gets the gate
                    // hold-time rules.
                    gateMiniType = true;
                    gateType = true;
                    canBeConvertedType =  true;
                }
                else if( productId == 12 )
                {
                    productIdString = "KeySafe";
                    aceType = false;
                    medType = false;
                    splitType = false;
                    uzType = false;
                    gateMiniType = true;
                    gateType = true;
                    canBeConvertedType =  false;
                }
                else if( productId == 13 )
                {
                    productIdString = "Med 2";
                    aceType = false;
                    medType = true;
                    // productId 13 sets medType together with the gate flags, which hides the
                    // sound controls in fixUi.
                    gateMiniType = true;
                    gateType = true;
                    uzType = false;
                    splitType = false;
                    canBeConvertedType =  false;
                }
                else if( productId == 14 )
                {
                    productIdString = "Carelock UZ";
                    aceType = false;
                    medType = false;
                    // productId 14 is UZ and also splitType, so it gets the split retry and
                    // hold-time rules as well.
                    uzType = true;
                    splitType = true;
                    gateMiniType = false;
                    gateType = false;
                    canBeConvertedType =  false;
                }
                else
                {
                    // Unknown IDs show their number in the model text.
                    productIdString = "Unknown (" + productId + ")";
                    aceType = false;
                    medType = false;
                    uzType = false;
                    splitType = false;
                    gateMiniType = false;
                    gateType = false;
                    canBeConvertedType =  false;
                }

                // The raw byte is stored so quick config can compare it with the default product
                // ID.
                handleConfigUpdate("productId", new LockSettingsEntry(id, null));

                if( productId == -1 )
                {
                    DeviceScanActivity.logError("MyApp_AceInfo", "Product ID is not set, assuming ACE" );
                }
                else
                {
                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "Product ID is " + productIdString);
                }

                // The model text and pictures update on every product reply.
                modelTextView.setText(productIdString);

                mainProductPicture.setImageDrawable(AppCompatResources.getDrawable(AceInfoActivity.this, res));
                productPictureThisDevice.setImageDrawable(AppCompatResources.getDrawable(AceInfoActivity.this, localRes));

                // fixUi needs the product ID, the firmware and the legacy reply; whichever of the
                // three callbacks arrives last calls it.
                if( !uiFixed && aceFwVersionNo != -1 && legacyResponseReceived)
                {
                    fixUi();
                }
            }

            @Override
            public void onConfigBatteryType(String mode, boolean result, int type)
            {
                // Only a successful GET updates the setting; SET replies are ignored here, and the
                // dialog's OK sends a GET afterwards.
                if (mode.equalsIgnoreCase("GET"))
                {
                    if( result )
                    {
                        batteryTypeSetting = type;
                    }
                }
            }

            @Override
            public void onInfoBattery(boolean result, byte type, byte charge, int simulated_output_voltage, int unloaded_battery_voltage, int battery_voltage, int battery_resistance)
            {
                // Every raw value is logged before conversion, for diagnosis.
                DeviceScanActivity.logDebug("MyApp_AceInfo", "onInfoBattery():"
                        + "\nsuccess: " + result
                        + "\nBattery type: " + type
                        + "\nBattery state: " + charge
                        + "\nSimulated motor voltage: " + simulated_output_voltage
                        + "\nOpen circuit voltage: " + unloaded_battery_voltage
                        + "\nVoltage with load: " + battery_voltage
                        + "\nInternal resistance: " + battery_resistance);

                String batteryTypeString;

                // This is reset first so a failed reply leaves -1.
                batteryTypeInUse = -1;
                if( result )
                {
                    String simulatedMotorVoltageString;
                    String openCircuitVoltageString;
                    String voltageWithLoadString;
                    String internalResistanceString;

                    batteryTypeInUse = type;

                    // UZ locks always show the unknown battery type.
                    if( uzType )
                    {
                        batteryTypeString = getString(R.string.batteryTypeUnknown);
                    }
                    else if (type == AceApi.BATTERY_TYPE_LI_ION)
                    {
                        batteryTypeString = getString(R.string.batteryTypeLiIon);
                    }
                    else if (type == AceApi.BATTERY_TYPE_AA)
                    {
                        batteryTypeString = getString(R.string.batteryTypeAlkaline);
                    }
                    else if (type == AceApi.BATTERY_TYPE_LITHIUM)
                    {
                        batteryTypeString = getString(R.string.batteryTypeLithium);
                    }
                    else
                    {
                        batteryTypeString = getString(R.string.batteryTypeUnknown);
                    }

                    // Negative readings are shown as dashes. Millivolts become volts with three
                    // decimals, for example 3215 becomes "3.215 V".
                    if( simulated_output_voltage < 0 )
                    {
                        simulatedMotorVoltageString = "---";
                    }
                    else
                    {
                        simulatedMotorVoltageString = String.format(Locale.US, "%1$#.3f V", (((float) simulated_output_voltage) / 1000));
                    }
                    if( unloaded_battery_voltage < 0 )
                    {
                        openCircuitVoltageString = "---";
                    }
                    else
                    {
                        openCircuitVoltageString = String.format(Locale.US, "%1$#.3f V", (((float) unloaded_battery_voltage) / 1000));
                    }
                    if( battery_voltage < 0 )
                    {
                        voltageWithLoadString = "---";
                    }
                    else
                    {
                        voltageWithLoadString = String.format(Locale.US, "%1$#.3f V", (((float) battery_voltage) / 1000));
                    }
                    if( battery_resistance < 0 )
                    {
                        internalResistanceString = "---";
                    }
                    else
                    {
                        // Resistance is shown in milliohms as an integer, for example 150 becomes
                        // "150 mΩ".
                        internalResistanceString = String.format(Locale.US, "%d m\u03A9", battery_resistance);
                    }

                    simulatedMotorVoltageValue.setText(simulatedMotorVoltageString);
                    openCircuitVoltageValue.setText(openCircuitVoltageString);
                    voltageWithLoadValue.setText(voltageWithLoadString);
                    internalResistanceValue.setText(internalResistanceString);

                    // batteryVoltageIntValue is zero until the first status reply, so a battery
                    // info reply that arrives before any status opens the extended view.
                    if( batteryVoltageIntValue == 0)  // Zero means not yet collected
                    {
                        toggleBatteryExtendedView(true);
                    }
                }
                else
                {
                    // On failure, UZ shows the unknown type and every other product shows Li-ion
                    // in parentheses.
                    if( uzType )
                    {
                        batteryTypeString = getString(R.string.batteryTypeUnknown);
                    }
                    else
                    {
                        batteryTypeString = "(" + getString(R.string.batteryTypeLiIon) + ")";
                    }
                    simulatedMotorVoltageValue.setText("---");
                    openCircuitVoltageValue.setText("---");
                    voltageWithLoadValue.setText("---");
                    internalResistanceValue.setText("---");
                }

                batteryTypeText.setText(batteryTypeString);
            }

            @Override
            public void onRequestFixedKey(boolean result, byte[] fixedKey)
            {
                // Without debug UI, a failed key request is silent.
                if (!result)
                {
                    if (DeviceScanActivity.debugUiMode)
                    {
                        showNegativeSnackbar("Failed to get a FixedKey!");
                    }
                }
                else
                {
                    // The key is kept for logins, returned to the caller in resultIntent, and
                    // through a TM2 also written to the TM2.
                    pFixedKey = fixedKey;
                    if (DeviceScanActivity.debugUiMode)
                    {
                        showPositiveSnackbar("Got a FixedKey!\nThis FixedKey will be stored in the app.");
                    }

                    // A later invalid-key result can overwrite this extra with an empty array.
                    resultIntent.putExtra("FIXED_KEY", fixedKey);

                    if( connectedThroughTm2 )
                    {
                        mBleConnection.tm2ApiImpl.setTm2AceFixedKey(fixedKey);
                    }

                    // A pending DFU request takes precedence over a pending conversion. Each
                    // pending action is cleared before it runs, so a second key reply does not
                    // repeat it.
                    if( startDfuAfterFixedKey )
                    {
                        startDfuAfterFixedKey = false;
                        enterDfuMode();
                    }
                    else if( wantToConvertLockTo >= 0 )
                    {
                        changeAceProductId(wantToConvertLockTo);
                        wantToConvertLockTo = -1;
                    }
                }
            }

            @Override
            public void onInfoRssi(boolean result, int rssi)
            {
                if (result)
                {
                    // The raw value is stored first and replaced by 0 below if it is out of range.
                    aceRssi = rssi;

                    // Valid readings are -127..-1; statusRunnable shows anything stored as 0 as
                    // dashes.
                    if (aceRssi <= -128 || aceRssi >= 0)
                    {
                        //this is not valid number
                        aceRssi = 0;
                    }
                    // Any valid reply replaces the label that said the lock cannot report a
                    // signal.
                    thisDeviceRssiLabel.setText(R.string.SIGNAL_STRENGTH_DETECTED_BY_LOCK);
                    DeviceScanActivity.logDebug("MyApp_AceInfo", "onInfoRssi result = " + rssi);
                    TextViewCompat.setTextAppearance(thisDeviceRssiValue, aceRssi > BAD_RSSI_LEVEL ? valueTextStyle : redTextStyle);
                    TextViewCompat.setTextAppearance(thisDeviceRssiBars, valueTextStyle);
                    // The flag lets statusRunnable ask again after the MIN gap; after a failed
                    // read it stays off until the MAX gap forces a new request.
                    checkForAceRssi = true;
                }
                else
                {
                    DeviceScanActivity.logDebug("MyApp_AceInfo", "onInfoRssi failed!");
                    checkForAceRssi = false;
                }
            }

            @Override
            public void onInfoDfuMac(boolean success, String macAddress)
            {
                if (success)
                {
                    // The factory address is stored in upper case, which is what the MAC dialog
                    // and the all-FF check use.
                    factoryMacAddress = macAddress.toUpperCase(Locale.ROOT);

                    handleConfigUpdate("CONFIG_FACTORY_MAC_ADDRESS", new LockSettingsEntry(factoryMacAddress, null));

                    // When no custom address is set, the address field shows the factory one.
                    if (currentMacAddress.equalsIgnoreCase("FF:FF:FF:FF:FF:FF"))
                    {
                        // We are using the default ACE BLE address, update the UI
                        bleAddressValue.setText(factoryMacAddress);
                    }
                }
            }

            @Override
            public void onCustomSecretDeleted()
            {
                // Through a TM2, deleting the custom secret is followed by a new fixed-key
                // request, whose reply writes the key to the TM2.
                if( connectedThroughTm2 )
                {
                    mBleConnection.aceApiImpl.getAceFixedKey();
                }
            }

            @Override
            public void onCustomSecretGenerated(boolean success, byte[] secret)
            {
                // The live data is updated on success and on failure, so a listening screen sees
                // the result either way.
                MyNotificationManager.updateLiveByteArrayData(secret);
                if (success)
                {
                    if( connectedThroughTm2 )
                    {
                        mBleConnection.aceApiImpl.getAceFixedKey();
                    }

                    DeviceScanActivity.logDebug("MyApp_AceInfo", "Custom secret generated" );

                    // The secret is shown only while the MAC dialog, which holds the generate
                    // button, is open.
                    if (setMacAddressDialog != null && setMacAddressDialog.isShowing())
                    {
                        // The e-mail button appears only when DeviceScanActivity has addresses
                        // configured.
                        boolean haveEmailAddresses = (DeviceScanActivity.accessRequestEmailAddresses != null && DeviceScanActivity.accessRequestEmailAddresses.length > 0);

                        AlertDialog.Builder builder = new AlertDialog.Builder(AceInfoActivity.this);
                        builder.setTitle(getString(R.string.app_base_name));
                        builder.setMessage("This is the generated custom Secret:\n" + Base64.getEncoder().encodeToString(secret));

                        if (haveEmailAddresses)
                        {
                            builder.setPositiveButton("Send Secret by E-mail", (dialog, id) -> AceInfoActivity.this.composeEmail(DeviceScanActivity.accessRequestEmailAddresses, "Custom Secret", Base64.getEncoder().encodeToString(secret)));
                        }

                        // The clipboard gets the same Base64 text as the message.
                        builder.setNegativeButton("Copy Secret", (dialog, id) ->
                        {
                            ClipboardManager clipboard = AceInfoActivity.this.getSystemService(ClipboardManager.class);
                            ClipData clip = ClipData.newPlainText(null, Base64.getEncoder().encodeToString(secret));
                            clipboard.setPrimaryClip(clip);
                        });

                        builder.setNeutralButton("Dismiss", (dialog, id) ->
                        {
                            // Do nothing, just dismiss
                        });
                        builder.setOnCancelListener(dialog -> {});

                        // alertDialog is shared, so an open one is cancelled before it is
                        // replaced.
                        if (alertDialog!=null && alertDialog.isShowing())
                        {
                            alertDialog.cancel();
                        }
                        alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
                else
                {
                    if (setMacAddressDialog != null && setMacAddressDialog.isShowing())
                    {
                        showNegativeSnackbar("This lock doesn't support custom secret keys");
                    }
                }
            }

            @Override
            public void onInfoFwVersion(boolean success, String version)
            {
                String firmwareString;

                // The version is upper-cased and every V is dropped, for example "v2.4.8" becomes
                // "2.4.8".
                firmwareString = version.toUpperCase(Locale.ROOT).replace("V", "");
                // A faked version replaces the reported one for display, parsing and CLD
                // comparison alike.
                if (!fakedFwString.isEmpty())
                {
                    // Use the faked firmware version if one is set
                    firmwareString = fakedFwString;
                }

                DeviceScanActivity.logVerbose("MyApp_AceInfo", "onInfoFwVersion(): " + firmwareString);

                fwTextView.setText(firmwareString);

                // Starting at 0 lets the loop sum the parts.
                aceFwVersionNo = 0;
                // The version splits into at most three parts, weighted from right to left by
                // powers of ten, so "2.4.8" gives 8 + 4*10 + 2*100 = 248. A non-numeric part,
                // including a fourth part left joined to the third, gives -1.
                String[] versionParts = firmwareString.split("\\.", 3);
                int exp = 0;
                try
                {
                    for (int i = versionParts.length - 1; i >= 0; i--)
                    {
                        aceFwVersionNo += Integer.parseInt(versionParts[i]) * Math.pow(10, exp);
                        exp++;
                    }
                }
                catch (NumberFormatException e)
                {
                    // -1 keeps fixUi and the defaults lookup waiting, since both treat it as
                    // unknown.
                    aceFwVersionNo = -1;
                }

                // The firmware is stored as a number so getItemState can treat newer firmware as
                // acceptable.
                handleConfigUpdate("firmwareNumber", new LockSettingsEntry(aceFwVersionNo, null));

                if (!uiFixed && !productIdString.isEmpty() && legacyResponseReceived)
                {
                    fixUi();
                }

                // A version reply proves the lock is reachable; a value of -1 from a running login
                // stays.
                if( aceIsAccessible == 0 )
                {
                    aceIsAccessible = 1;
                }

                // An open DFU screen is told the current firmware.
                Intent intent = new Intent(AceDfuActivity.ACTION_UPDATE_LOCK_INFO);
                intent.putExtra("EXTRAS_CURRENT_FW", aceFwVersionNo);
                sendBroadcast(intent);

                // Every firmware reply restarts full data collection, which is how the screen
                // refreshes after login and after applying defaults.
                startCollectingData();
            }

            @Override
            public void onInfoHwRevision(boolean success, String revision)
            {

            }

            @Override
            public void onInfoModel(boolean success, String model)
            {

            }

            @Override
            public void onInfoSerial(boolean success, String serial)
            {
                // The serial shows as received but is stored upper-cased for the other screens.
                serialNumberValue.setText(serial);
                aceSerialNumber = serial.toUpperCase(Locale.US);
            }

            @Override
            public void onInfoStatus(boolean result, int state, int temperature, int simulated_battery_voltage)
            {
                // A status reply re-enables the UI, which is disabled on connect, on disconnect
                // and on a missed status reply.
                enableUi(true);
                if (result)
                {
                    // Styles are restored only on visible views, undoing the grey set by
                    // statusRunnable.
                    if( temperatureValue.getVisibility() == View.VISIBLE)
                    {
                        TextViewCompat.setTextAppearance(temperatureValue, valueTextStyle);
                    }

                    if( batteryVoltageValue.getVisibility() == View.VISIBLE)
                    {
                        TextViewCompat.setTextAppearance(batteryVoltageValue, valueTextStyle);
                    }
                    // batteryState keeps the raw value, including negatives, for the other
                    // screens.
                    batteryState = state;
                    String stateString = null;
                    // The state is named only when it indexes AceApi.BATTERY_STATE_STRING; other
                    // values show the voltage alone.
                    if (state >= 0 && state < AceApi.BATTERY_STATE_STRING.length )
                    {
                        stateString = AceApi.BATTERY_STATE_STRING[state];
                    }

                    String temperatureString = temperature + " °C";

                    // For example 3215 mV in state 2 shows "3.215 V" followed by that state's name
                    // in parentheses.
                    if (stateString != null)
                    {
                        batteryVoltageString = String.format(Locale.US, "%1$#.3f V (%2$s)", ((float) simulated_battery_voltage / 1000), stateString);
                    }
                    else
                    {
                        batteryVoltageString = String.format(Locale.US, "%1$#.3f V", ((float) simulated_battery_voltage / 1000));
                    }

                    // Any reply, even one reporting 0 mV, marks the voltage as collected for
                    // onInfoBattery.
                    batteryVoltageIntValue = simulated_battery_voltage;
                    batteryVoltageValue.setText(batteryVoltageString);

                    temperatureValue.setText(temperatureString);

                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "---------- Battery state is " + state);

                    if (state < 0)
                    {
                        state = 4;   // Just to be able to show a sane view
                    }

                    // The cover from a missed status reply is lifted.
                    batteryHideOverlay.setVisibility(View.INVISIBLE);
                    // The good view needs an exact match. Each other view shows when the state is
                    // at or below its AceApi constant, so a lower state lights several views at
                    // once.
                    batteryGoodView.setVisibility(state == AceApi.BATTERY_STATE_GOOD ? View.VISIBLE : View.INVISIBLE);
                    batteryLowView.setVisibility(state <= AceApi.BATTERY_STATE_LOW ? View.VISIBLE : View.INVISIBLE);
                    batteryWarnView.setVisibility(state <= AceApi.BATTERY_STATE_WARN ? View.VISIBLE : View.INVISIBLE);
                    batteryBadView.setVisibility(state <= AceApi.BATTERY_STATE_BAD ? View.VISIBLE : View.INVISIBLE);
                    checkForAceInfo = true;
                }
            }

            @Override
            public void onConfigTime(String mode, boolean result, Calendar cal)
            {
                // Only GET replies with a calendar update the clock; a SET is followed by a
                // separate GET.
                if( mode.equalsIgnoreCase("GET"))
                {
                    if( result )
                    {
                        if (cal != null)
                        {
                            Calendar d = new GregorianCalendar();
                            // Phone minus lock time; positive when the lock is behind the phone.
                            aceTimeDifference = d.getTimeInMillis() - cal.getTimeInMillis();
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String timeString = formatter.format(cal.getTime());
                            local_time_value.setText(timeString);
                            local_time_value.setEnabled(true);
                            TextViewCompat.setTextAppearance(local_time_value, valueTextStyle);
                            changeTimeButton.setEnabled(true);
                            // The picker starts from this value next time.
                            lockDateTime = cal;
                            checkForAceTime = true;
                        }
                    }
                }
            }

            @Override
            public void onConfigUicr(String mode, boolean result, String bleMacAdr)
            {
                // The result also records whether the lock supports the MAC commands, for both GET
                // and SET replies.
                uicrApiAvailable = result;
                String macAdr = null;

                if( result )
                {
                    // NOTE: We store "macAdr" as defined here instead of "bleMacAdr" as returned from the lock:
                    //   * To show the address in upper case
                    //   * To be able to store an actual MAC address instead of the firmware default string "FF:..."
                    if (bleMacAdr.equalsIgnoreCase("FF:FF:FF:FF:FF:FF"))
                    {
                        // When the lock reports all FF and no factory address is known, aceAddress
                        // is left unchanged and the field shows dashes.
                        if( !factoryMacAddress.isEmpty() )
                        {
                            // The lock isn't currently using a custom BLE MAC, use the previously received factory value
                            macAdr = factoryMacAddress.toUpperCase(Locale.ROOT);
                        }
                        else
                        {
                            // The lock isn't currently using a custom BLE MAC, we have NOT received the factory value
                            DeviceScanActivity.logError("MyApp_AceInfo", "The lock isn't using a custom BLE MAC, but we have not received the factory BLE MAC.");
                            if (DeviceScanActivity.debugMode)
                            {
                                showAlertMessage("Error", "The lock isn't using a custom BLE MAC, but we have not received the factory BLE MAC.", null);
                            }

                            bleAddressValue.setText("---");
                        }
                    }
                    else
                    {
                        // The lock is using a custom BLE MAC
                        macAdr = bleMacAdr.toUpperCase(Locale.ROOT);
                    }

                    // Only a known address replaces aceAddress, which the rescans, CLD and
                    // master-key login use.
                    if (macAdr != null)
                    {
                        bleAddressValue.setText(macAdr);

                        // Store the ACE BLE address
                        aceAddress = macAdr;

                        handleConfigUpdate("CONFIG_MAC_ADDRESS", new LockSettingsEntry(aceAddress, null));
                    }
                }


                // currentMacAddress, by contrast, keeps the raw reported value, including all FF.
                if( mode.equalsIgnoreCase("GET"))
                {
                    if( result )
                    {
                        currentMacAddress = bleMacAdr.toUpperCase(Locale.ROOT);    // NOTE: The stored MAC value is not overwritten here
                    }
                    else
                    {
                        DeviceScanActivity.logError("MyApp_AceInfo", "Error reading custom BLE MAC");
                    }

                    // The first MAC reply starts the CLD check, since aceAddress is now known.
                    if( cldAsyncWorker == null)
                    {
                        cldRetry();
                    }
                }
                else if( mode.equalsIgnoreCase("SET"))
                {
                    // The live string is the address without colons, or null on failure.
                    String liveDataString = null;
                    if( result && macAdr != null )
                    {
                        liveDataString = macAdr.replace(":","");
                    }
                    MyNotificationManager.updateLiveStringData(liveDataString);

                    // Through a TM2, the TM2 learns the new address and commits it; directly, the
                    // lock is disconnected and the disconnect handler scans for the new address.
                    if( result )
                    {
                        currentMacAddress = bleMacAdr.toUpperCase(Locale.ROOT);    // NOTE: The stored MAC value is not overwritten here
                        DeviceScanActivity.logVerbose("MyApp_AceInfo", "Successfully set the custom BLE MAC to " + bleMacAdr);

                        if( macAdr != null )
                        {
                            // Through a TM2, the TM2's reply in onAceAddressSet then disconnects
                            // and rescans.
                            if( connectedThroughTm2 )
                            {
                                DeviceScanActivity.logDebug("MyApp_AceInfo", "Setting TM2's ACE address to " + macAdr);
                                boolean fakeNewLock = macAdr.startsWith("18");
                                mBleConnection.tm2ApiImpl.setTm2AceAddress(macAdr, fakeNewLock);
                                mBleConnection.tm2ApiImpl.commitTm2Settings();
                            }
                            else
                            {
                                // We need to disconnect from the lock since we just changed its address
                                bleMacChanged = true;
                                DeviceScanActivity.logDebug("MyApp_AceInfo", "Disconnecting from the lock now...");
                                // The spinner covers the gap until the rescan finds the lock; its
                                // time-out only closes it.
                                generalSpinner.show("Changing Carelock BLE address...", 10000, () -> {}, 0L);
                                mBleConnection.disconnect();
                                enableUi(false);
                            }
                        }
                        else
                        {
                            // A cleared custom address with no known factory address leaves
                            // nothing to rescan for, so the screen ends.
                            DeviceScanActivity.logError("MyApp_AceInfo", "Can't reconnect to the lock since we just restored the factory default address, but we don't know what it is...");
                            AceInfoActivity.this.finish();
                        }
                    }
                    else
                    {
                        DeviceScanActivity.logError("MyApp_AceInfo", "Failed to set the custom BLE MAC");
                    }
                }
            }

            @Override
            public void onNoResponse(byte[] command)
            {
                // A missed reply ends the write it belonged to, so the counter is lowered as on a
                // normal end.
                synchronized (ongoingAceOperationslock)
                {
                    ongoingAceOperations--;
                    if (ongoingAceOperations < 0)
                    {
                        ongoingAceOperations = 0;
                    }
                }

                // Only two-byte commands are inspected, by their two header bytes.
                if (command != null && command.length == 2)
                {
                    // A missing fixed-key reply leaves any pending DFU or conversion waiting.
                    if( command[0] == AceApi.DATA_FIXED_KEY && command[1] == AceApi.FIXED_KEY_REQUEST)
                    {
                        if (DeviceScanActivity.debugMode)
                        {
                            DeviceScanActivity.logError("MyApp_AceInfo", "ACE no response from DATA_FIXED_KEY!");
                        }
                        if (DeviceScanActivity.debugUiMode)
                        {
                            showNegativeSnackbar("Failed to get a FixedKey!");
                        }
                    }
                    else if ( aceIsAccessible == 0 && command[0] == AceApi.DATA_INFO && command[1] == AceApi.INFO_FW_VERSION)
                    {
                        aceIsAccessible = -1;   // Set this to -1 to make sure we only enter here once

                        // Didn't get response from DATA_INFO, INFO_FW_VERSION, and we have not yet been able to read the version from the ACE,
                        // try to authenticate
                        DeviceScanActivity.logInfo("MyApp_AceInfo", "ACE isn't in Admin-mode, we need to authenticate...");

                        // Use MasterKey first if we have one
                        shouldTryToLoginWithMasterKey = hasMasterKey != -1;
                        // The master key comes first when one is present, the fixed key otherwise;
                        // onChallengeResult falls back to the other.
                        shouldTryToLoginWithFixedKey = pFixedKey != null;

                        // With neither key available, the user must put the lock in admin mode,
                        // and the alert ends the screen.
                        if( shouldTryToLoginWithMasterKey )
                        {
                            loginKeyType = AceApi.FLAG_MASTER_KEY;
                            DeviceScanActivity.logInfo("MyApp_AceInfo", "... using MasterKey");
                        }
                        else if( shouldTryToLoginWithFixedKey)
                        {
                            loginKeyType = AceApi.FLAG_FIXED_KEY;
                            DeviceScanActivity.logInfo("MyApp_AceInfo", "... using FixedKey");
                        }
                        else
                        {
                            DeviceScanActivity.logError("MyApp_AceInfo", "... but we don't have any way to authenticate!");

                            // Tell the user that we need the ACE to be in Admin-mode before we can continue
                            showAlertMessage(getString(R.string.TITLE_ACTIVITY_SETTINGS_ACE), "You must put the lock in Admin-mode!", () ->
                            {
                                intentResultCode = RESULT_CANCELED;
                                finish();
                            });

                            return;
                        }

                        // The challenge arrives in onChallengeReceived, which answers with the
                        // chosen key.
                        mBleConnection.aceApiImpl.requestChallenge((byte) loginKeyType);
                    }
                    else if( command[0] == AceApi.DATA_INFO && command[1] == AceApi.INFO_STATUS)
                    {
                        // A missing status reply disables the UI until the next status reply.
                        enableUi(false);
                    }
                }
            }

            @Override
            public void onNoOperation()
            {
                // The no-op is queued last in each read pass, so its reply marks the pass as done.
                handleConfigUpdate("SETTINGS_NOOP", null);
            }

            @Override
            public void onConfigRetryWait(String mode, boolean result, int arduinoTimeout)
            {
                DeviceScanActivity.logDebug("MyApp_AceInfo", "---------- onConfigRetryWait. Operation = " + mode + " waitTimeSeconds = " + arduinoTimeout);
                // In the GET branches below, each spinner's tag is set before setSelection, so the
                // item listener sees tag == position and sends nothing back.
                if( mode.equalsIgnoreCase("GET"))
                {
                    if( !result )
                    {
                        // A failed read selects the placeholder and dims the control.
                        splitRetryDelaySpinner.setTag(0);
                        splitRetryDelaySpinner.setSelection(0, false);
                        if( splitRetryDelaySpinner.isEnabled() )
                        {
                            setSpinnerEnabled(splitRetryDelaySpinner, splitRetryDelayLabel, false);
                        }
                    }
                    else
                    {
                        // The raw value is stored before the index is derived from it.
                        handleConfigUpdate("splitUnlockRetryDelay", new LockSettingsEntry(arduinoTimeout, null));

                        // The spinner index is the value + 1 because index 0 is the placeholder,
                        // for example 3 becomes index 4.
                        splitRetryDelaySpinner.setTag(arduinoTimeout + 1);
                        splitRetryDelaySpinner.setSelection(arduinoTimeout + 1, false);
                        if( !splitRetryDelaySpinner.isEnabled() )
                        {
                            setSpinnerEnabled(splitRetryDelaySpinner, splitRetryDelayLabel, true );
                        }
                    }
                }
            }

            @Override
            public void onConfigAutoLockDelay(String mode, boolean result, int arduinoTimeout)
            {
                if( mode.equalsIgnoreCase("GET"))
                {
                    if( result )
                    {
                        // The lock value is divided by ten. Results 1..9 map to positions 1..9,
                        // and from 10 on to steps of ten, so 300 gives 30 and then 3 + 9 =
                        // position 12.
                        int realTimeoutIndex = arduinoTimeout / 10;
                        // Outside 1..600 after dividing, the placeholder is shown and nothing is
                        // stored.
                        if( realTimeoutIndex > 600 || realTimeoutIndex < 1 )
                        {
                            // A tag of -1 makes the listener skip its restore path.
                            autolockDelaySpinner.setTag(-1);
                            autolockDelaySpinner.setSelection(0);
                            return;
                        }

                        autolockDelaySpinner.setTag(realTimeoutIndex);
                        int selection = 0;
                        if( realTimeoutIndex >= 10 )
                        {
                            selection = ((realTimeoutIndex/10) + 9);
                        }
                        else
                        {
                            selection = realTimeoutIndex;
                        }
                        autolockDelaySpinner.setSelection( selection, false);

                        // The raw lock value is stored, which is the unit applyDefaultSettings
                        // writes back.
                        handleConfigUpdate("autolockDelay", new LockSettingsEntry(arduinoTimeout, null));
                    }
                }
            }

            @Override
            public void onConfigFireAlarmTimeout(String mode, boolean result, int arduinoTimeout)
            {
                if( mode.equalsIgnoreCase("GET"))
                {
                    if (result)
                    {
                        // A successful read enables the control.
                        setSpinnerEnabled(fireAlarmTimeoutSpinner, fireAlarmTimeoutLabel, true);
                        setSpinnerEnabled(fireAlarmTimeoutSpinner, fireAlarmTimeoutLabel, true);

                        // The index is the timeout + 1 because index 0 is the placeholder.
                        fireAlarmTimeoutSpinner.setTag(arduinoTimeout + 1);
                        fireAlarmTimeoutSpinner.setSelection(arduinoTimeout + 1, false);

                        handleConfigUpdate("fireAlarmUnlockTimeout", new LockSettingsEntry(arduinoTimeout, null));
                    }
                    else if (DeviceScanActivity.debugMode)
                    {
                        // Failures are only reported in debug mode.
                        DeviceScanActivity.logError("MyApp_AceInfo", "onConfigFireAlarmTimeout: Received " + arduinoTimeout + " seconds as timeout value.");
                        showNegativeSnackbar("Received " + arduinoTimeout + " seconds as value for the fire alarm timout.");
                    }
                }
            }

            @Override
            public void onConfigUtcOffset(String mode, boolean result, int hour)
            {
                if(mode.equalsIgnoreCase("GET"))
                {
                    // This records whether the lock supports an offset; the time dialog asks for
                    // one only if it does.
                    utcOffsetAvailable = result;

                    // The row and value show only for locks with an offset.
                    if( utcOffsetAvailable )
                    {
                        utc_offset_text.setVisibility(View.VISIBLE);
                        utc_offset_value.setVisibility(View.VISIBLE);

                        // Update the utc offset hour UI string for our user
                        utc_offset_value.setText(String.valueOf(hour));
                        aceUtcOffset = hour;
                    }
                    else
                    {
                        utc_offset_text.setVisibility(View.GONE);
                        utc_offset_value.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onConfigSplitRetries(String mode, boolean result, int retries)
            {
                DeviceScanActivity.logDebug( "MyApp_AceInfo", "---------- onConfigSplitRetries. Operation = " + mode + " Retries = " + retries );
                if( mode.equalsIgnoreCase("GET"))
                {
                    if( !result )
                    {
                        // A failed read selects the placeholder and dims the control.
                        splitRetriesSpinner.setTag(0);
                        splitRetriesSpinner.setSelection(0, false);
                        if(splitRetriesSpinner.isEnabled() )
                        {
                            setSpinnerEnabled( splitRetriesSpinner, splitRetriesLabel, false );
                        }
                    }
                    else
                    {
                        // The index is the retries + 1 because index 0 is the placeholder.
                        splitRetriesSpinner.setTag(retries+1);
                        splitRetriesSpinner.setSelection(retries+1, false);
                        if( !splitRetriesSpinner.isEnabled() )
                        {
                            setSpinnerEnabled( splitRetriesSpinner, splitRetriesLabel, true );
                        }

                        handleConfigUpdate("splitUnlockRetries", new LockSettingsEntry(retries, null));
                    }
                }
            }

            @Override
            public void onConfigTxPower(String mode, boolean result, int power)
            {
                DeviceScanActivity.logDebug( "MyApp_AceInfo", "---------- onConfigTxPower. Operation = " + mode + " Power = " + power + " dBm" );

                // Every SET reply leads to a GET, which is what updates the view.
                if( mode.equalsIgnoreCase("GET"))
                {
                    // The tag holds the current power for the +/- buttons. Each button is enabled
                    // only if a step exists in its direction: at 4 dBm the increase returns 4, so
                    // it is disabled, and for ACE at -30 the decrease returns -30.
                    aceOutputPowerValue.setTag(power);
                    aceOutputPowerValue.setText(power + " dBm");
                    // The decrease floor is -30 for ACE and -20 for other products, as set in
                    // aceDecreaseOutputPower.
                    aceDecreaseOutputPowerButton.setEnabled(aceDecreaseOutputPower(power) < power);
                    aceIncreaseOutputPowerButton.setEnabled(aceIncreaseOutputPower(power) > power);

                    // Clear the view to display the same color next time we try to update
                    connectedDeviceRssiBars.setTag(null);

                    handleConfigUpdate("txPower", new LockSettingsEntry(power, null));
                }
                else
                {
                    // A SET reply triggers a read, and its GET reply updates the view.
                    mBleConnection.aceApiImpl.getAceTxPower();
                }
            }

            @Override
            public void onConfigBattWarningAction(String mode, boolean result, boolean lightOn, boolean soundOn)
            {
                if( mode.equalsIgnoreCase("GET"))
                {
                    if (result)
                    {
                        DeviceScanActivity.logDebug( "MyApp_AceInfo", "onConfigBattWarningAction: Success! lightOn = " + lightOn + " soundOn = " + soundOn );

                        // Each switch's tag is set before setChecked, so its listener sees no
                        // change and sends nothing back.
                        low_battery_light_switch.setTag(lightOn);
                        low_battery_light_switch.setChecked(lightOn);
                        low_battery_light_switch_label.setText( getString(lightOn?R.string.SWITCH_FEATURE_ON:R.string.SWITCH_FEATURE_OFF));
                        // The switches start disabled in initUI and are enabled by the first
                        // successful read.
                        if (!low_battery_light_switch.isEnabled())
                        {
                            setSwitchEnabled(low_battery_light_switch, low_battery_light_switch_label, low_battery_light_label, true);
                        }

                        // The two warnings are stored under separate keys but written together.
                        handleConfigUpdate("lowBatteryLightWarning", new LockSettingsEntry(lightOn, null));


                        low_battery_sound_switch.setTag(soundOn);
                        low_battery_sound_switch.setChecked(soundOn);
                        low_battery_sound_switch_label.setText( getString(soundOn?R.string.SWITCH_FEATURE_ON:R.string.SWITCH_FEATURE_OFF));
                        if (!low_battery_sound_switch.isEnabled())
                        {
                            setSwitchEnabled(low_battery_sound_switch, low_battery_sound_switch_label, low_battery_sound_label, true);
                        }

                        handleConfigUpdate("lowBatterySoundWarning", new LockSettingsEntry(soundOn, null));
                    }
                    else
                    {
                        DeviceScanActivity.logError( "MyApp_AceInfo", "onConfigBattWarningAction: Failed! lightOn = " + lightOn + " soundOn = " + soundOn );

                        // On failure the labels show dashes but the switches are enabled anyway.
                        low_battery_light_switch_label.setText("---");
                        setSwitchEnabled(low_battery_light_switch, low_battery_light_switch_label, low_battery_light_label, true);
                        low_battery_sound_switch_label.setText("---");
                        setSwitchEnabled(low_battery_sound_switch, low_battery_sound_switch_label, low_battery_sound_label, true);
                    }
                }
            }

            @Override
            public void onConfigButtonAction(String mode, boolean result, int action)
            {
                if( mode.equalsIgnoreCase("GET"))
                {
                    if( !result )
                    {
                        // A failed read selects the placeholder and dims the control.
                        buttonActionSpinner.setTag(0);
                        buttonActionSpinner.setSelection(0, false);
                        if( buttonActionSpinner.isEnabled() )
                        {
                            setSpinnerEnabled( buttonActionSpinner, buttonActionLabel, false );
                        }
                    }
                    else
                    {
                        // The index is the action + 1 because index 0 is the placeholder.
                        buttonActionSpinner.setTag(action+1);
                        buttonActionSpinner.setSelection(action+1, false);
                        if( !buttonActionSpinner.isEnabled() )
                        {
                            setSpinnerEnabled( buttonActionSpinner, buttonActionLabel, true );
                        }

                        // The raw action value is stored.
                        handleConfigUpdate("buttonAction", new LockSettingsEntry(action, null));
                    }
                }
            }

            @Override
            public void onConfigReed(String mode, boolean result, boolean on_off)
            {
                if( mode.equalsIgnoreCase("GET"))
                {
                    // The tag is set before setChecked, so the listener sees no change and sends
                    // nothing.
                    reedSwitch.setTag(on_off);
                    reedSwitch.setChecked(on_off);
                    reedSwitchLabel.setText( getString(on_off?R.string.SWITCH_FEATURE_ON:R.string.SWITCH_FEATURE_OFF));
                    // The switch is enabled only if the read succeeded.
                    setSwitchEnabled(reedSwitch, reedLabel, reedSwitchLabel, result);

                    handleConfigUpdate("magneticSensor", new LockSettingsEntry(on_off, null));
                }
            }

            @Override
            public void onConfigLockFlags(String mode, boolean result, boolean counterClockwise, boolean fireUnlock)
            {
                if( mode.equalsIgnoreCase("GET"))
                {
                    // A failed read dims only the rotation control; the fire switch keeps its last
                    // state.
                    if( !result )
                    {
                        lockRotationSpinner.setTag(0);
                        lockRotationSpinner.setSelection(0, false);
                        if( lockRotationSpinner.isEnabled() )
                        {
                            setSpinnerEnabled( lockRotationSpinner, lockRotationLabel, false );
                        }
                    }
                    else
                    {
                        // Both flags are cached because setAceLockFlags always writes them
                        // together.
                        counterClockwiseFlag = counterClockwise;
                        fireUnlockFlag = fireUnlock;

                        // The direction is stored as 1 for counter-clockwise and 0 otherwise,
                        // which matches the == 1 test in applyDefaultSettings.
                        handleConfigUpdate("unlockDirection", new LockSettingsEntry(counterClockwise?1:0, null));
                        handleConfigUpdate("fireAlarmUnlock", new LockSettingsEntry(fireUnlock, null));

                        // Position 1 is clockwise and position 2 counter-clockwise; 0 is the
                        // placeholder.
                        lockRotationSpinner.setTag(counterClockwise?2:1);
                        lockRotationSpinner.setSelection(counterClockwise?2:1, false);
                        if( !lockRotationSpinner.isEnabled() )
                        {
                            setSpinnerEnabled( lockRotationSpinner, lockRotationLabel, true );
                        }

                        // The tag is set before setChecked, so the listener sends nothing.
                        fireUnlockSwitch.setTag(fireUnlock);
                        fireUnlockSwitch.setChecked(fireUnlock);
                        if( !fireUnlockSwitch.isEnabled() )
                        {
                            setSwitchEnabled(fireUnlockSwitch, fireUnlockSwitchLabel, fireUnlockLabel, true);
                        }
                        fireUnlockSwitchLabel.setText( getString(fireUnlock?R.string.SWITCH_FEATURE_ON: R.string.SWITCH_FEATURE_OFF));

                        // The warning is re-evaluated with the new fire flag.
                        fixFireAlarmUnlockUI(aceLockType);
                    }
                }
            }

            @Override
            public void onConfigHoldTime(String mode, boolean result, int arduinoTimeout)
            {
                if( mode.equalsIgnoreCase("GET"))
                {
                    if( result )
                    {
                        // Values above 60 are written back as 60 and read again, so the spinner
                        // never gets an index beyond 60.
                        if( arduinoTimeout > 60 )
                        {
                            // Cap the hold time at 60 seconds and read it back
                            mBleConnection.aceApiImpl.setAceHoldTime(60);
                            mBleConnection.aceApiImpl.getAceHoldTime();
                        }
                        else
                        {
                            // The hold time is itself the spinner index, with no placeholder
                            // offset.
                            holdTimeSpinner.setTag(arduinoTimeout);
                            holdTimeSpinner.setSelection(arduinoTimeout, false);

                            handleConfigUpdate("holdTime", new LockSettingsEntry(arduinoTimeout, null));

                            // Enabling the spinner and the warning depend on the lock type.
                            fixHoldTimeUI(aceLockType);
                       }
                    }
                }
            }

            @Override
            public void onConfigLockType(String mode, boolean result, int lockType)
            {
                if( mode.equalsIgnoreCase("GET"))
                {
                    // A type outside the AceApi range, or a failed read, hides the lock-type group
                    // and clears aceLockType.
                    if( lockType < AceApi.SETTINGS_LOCK_TYPE_NORMAL || lockType > AceApi.SETTINGS_LOCK_TYPE_NORMAL_AUTOLOCK || !result )
                    {
                        lockTypeGroup.setVisibility(View.GONE);
                        aceLockType = -1;
                    }
                    else
                    {
                        // aceLockType holds the result of AceApi.productIdOrFake applied to the
                        // raw type.
                        aceLockType = AceApi.productIdOrFake((byte)lockType);
                        handleConfigUpdate("lockType", new LockSettingsEntry(lockType, null));

                        // The autolock delay is editable only for the autolock type.
                        setSpinnerEnabled(autolockDelaySpinner, autolockDelayLabel, lockType == AceApi.SETTINGS_LOCK_TYPE_NORMAL_AUTOLOCK );

                        // This passes the raw type, while the fire-unlock check below uses
                        // aceLockType.
                        fixHoldTimeUI(lockType);

                        // The fire-unlock warning depends on the autolock type.
                        fixFireAlarmUnlockUI(aceLockType);

                        if( lockType == AceApi.SETTINGS_LOCK_TYPE_NORMAL_AUTOLOCK )
                        {
                            // Turn on the reed switch when autolock has just been selected in the UI
                            if (lockTypeSpinner.getSelectedItemPosition() == lockType+1 &&
                                    ((int)lockTypeSpinner.getTag()) != lockType+1 )
                            {
                                // The condition holds when the spinner already shows the new type
                                // while its tag still holds the old one, which means the reply
                                // follows a user choice and not the initial read. Checking the
                                // switch runs its listener, which writes the reed setting because
                                // that tag still holds the old value.
                                reedSwitch.setChecked(true);
                            }

                        }

                        // The index is the type + 1 because index 0 is the placeholder.
                        lockTypeSpinner.setTag(lockType+1);
                        lockTypeSpinner.setSelection(lockType+1, false);
                        if( !lockTypeSpinner.isEnabled() )
                        {
                            setSpinnerEnabled( lockTypeSpinner, lockTypeLabel, true );
                        }
                    }
                }
            }

            @Override
            public void onConfigAudioSilentEnd(String mode, boolean result, int arduinoValue)
            {
                if( mode.equalsIgnoreCase("GET"))
                {
                    if( !result )
                    {
                        // A failed read selects the placeholder without dimming the control.
                        silentHoursEndSpinner.setTag(0);
                        silentHoursEndSpinner.setSelection(0, false);
                    }
                    else
                    {
                        // The UTC hour from the lock is stored, which is the form
                        // applyDefaultSettings writes.
                        handleConfigUpdate("silentHoursEnd", new LockSettingsEntry(arduinoValue, null));

                        // The lock stores the hour in UTC and the spinner shows local time, so 21
                        // UTC with utcOffset 2 becomes 23, at index 24.
                        int convertedToLocalTime = localHourFromUtc(arduinoValue);
                        silentHoursEndSpinner.setTag(convertedToLocalTime + 1);
                        silentHoursEndSpinner.setSelection(convertedToLocalTime + 1, false);
                        if( !silentHoursEndSpinner.isEnabled() )
                        {
                            setSpinnerEnabled( silentHoursEndSpinner, silentHoursLabel, true );
                        }
                    }
                }
            }

            @Override
            public void onConfigAudioSilentStart(String mode, boolean result, int arduinoValue)
            {
                if( mode.equalsIgnoreCase("GET"))
                {
                    if( !result )
                    {
                        silentHoursStartSpinner.setTag(0);
                        silentHoursStartSpinner.setSelection(0, false);
                    }
                    else
                    {
                        handleConfigUpdate("silentHoursStart", new LockSettingsEntry(arduinoValue, null));

                        // This uses the same UTC-to-local conversion and index offset as the end
                        // hour.
                        int convertedToLocalTime = localHourFromUtc(arduinoValue);
                        silentHoursStartSpinner.setTag(convertedToLocalTime + 1);
                        silentHoursStartSpinner.setSelection(convertedToLocalTime + 1, false);
                        if( !silentHoursStartSpinner.isEnabled() )
                        {
                            setSpinnerEnabled( silentHoursStartSpinner, silentHoursLabel, true );
                        }
                    }
                }
            }

            @Override
            public void onConfigAudioVolume(String mode, boolean result, int arduinoValue)
            {
                if( mode.equalsIgnoreCase("GET"))
                {
                    if( result )
                    {
                        // The index is the volume + 1 because index 0 is the placeholder.
                        unlockSoundSpinner.setTag(arduinoValue + 1);
                        unlockSoundSpinner.setSelection(arduinoValue + 1, false);
                        if( !unlockSoundSpinner.isEnabled() )
                        {
                            setSpinnerEnabled( unlockSoundSpinner, unlockSoundLabel, true );
                        }

                        handleConfigUpdate("unlockSound", new LockSettingsEntry(arduinoValue, null));
                    }
                }
            }

            @Override
            public void onEnterAdminMode(boolean result)
            {
                // Success means the lock will switch over after disconnecting, not at once.
                if( result )
                {
                    showPositiveSnackbar("The lock will enter Admin-mode when you disconnect the phone.");
                }
                else
                {
                    showNegativeSnackbar("This lock doesn't support the Admin-mode command.");
                }
            }

            @Override
            public void onConfigDataVersion(String mode, boolean result, int version)
            {
                // The version is stored whatever the result.
                aceSettingsVersion = version;
            }

            @Override
            public void onConfigLegacy(String mode, boolean result, boolean legacyAdvertising)
            {
                // This is marked even on failure, so a lock without the legacy command does not
                // hold fixUi back.
                legacyResponseReceived = true;

                if( result)
                {
                    // During the legacy-off pass, this reply confirms the write and the lock is
                    // restarted. The UI stays disabled until the expected disconnect.
                    if( disableLegacyFormatAndDisconnect )
                    {
                        mBleConnection.aceApiImpl.setAceRestartAs(AceApi.UPGRADE_REBOOT_NORMAL);

                        enableUi(false);
                        return;
                    }
                    // This records the lock's current state for the switch listener's comparison.
                    legacyAdvertisingEnabled = legacyAdvertising;
                    // The switch and its label show the new format, so both are inverted from the
                    // legacy flag.
                    legacySwitchLabel.setText(getString(legacyAdvertisingEnabled?R.string.SWITCH_FEATURE_OFF:R.string.SWITCH_FEATURE_ON));
                    legacySwitch.setChecked(!legacyAdvertisingEnabled);

                    // The stored key is the inverse of the legacy flag.
                    handleConfigUpdate("newAdvertisingFormat", new LockSettingsEntry(!legacyAdvertising, null));
                }
                else
                {
                    // A failed read dims the legacy controls.
                    setSwitchEnabled(legacySwitch, legacySwitchLabel, legacyLabel, false);
                }

                // fixUi runs here when the product and firmware replies came first.
                if( !uiFixed && aceFwVersionNo != -1 && !productIdString.isEmpty())
                {
                    fixUi();
                }
            }

            @Override
            public void onChallengeReceived(byte[] pChallenge)
            {
                boolean res;

                // The response is built from the key chosen in onNoResponse or onChallengeResult.
                if( loginKeyType == AceApi.FLAG_FIXED_KEY )
                {
                    DeviceScanActivity.logDebug("MyApp_AceInfo", "Trying to authenticate using FixedKey");
                    res = mBleConnection.aceApiImpl.sendChallengeResponse(pFixedKey, pChallenge);
                }

                else if( loginKeyType == AceApi.FLAG_MASTER_KEY )
                {
                    DeviceScanActivity.logDebug("MyApp_AceInfo", "Trying to authenticate using MasterKey");
                    // The master-key login uses the lock address with its first three bytes
                    // replaced, for example AA:BB:CC:DD:EE:FF becomes 18:E2:88:DD:EE:FF;
                    // substring(8) keeps the colon before the fourth byte.
                    String mac = "18:E2:88" + aceAddress.substring(8);
                    res = mBleConnection.aceApiImpl.sendChallengeResponse(mac, pChallenge);
                }
                else
                {
                    res = false;
                }

                // A false result means no response could be sent; the reason is worked out from
                // the inputs.
                if( !res )
                {
                    String errorMessage;

                    // The checks run in order, so the first missing input names the reason.
                    if( pChallenge == null)
                    {
                        errorMessage = "Failed to authenticate:\nNo challenge received";
                    }
                    else if( loginKeyType == AceApi.FLAG_FIXED_KEY && pFixedKey == null)
                    {
                        errorMessage = "Failed to authenticate:\nNo FixedKey";
                    }
                    else if( loginKeyType == AceApi.FLAG_MASTER_KEY && !AceApi.isValidAceAddress(aceAddress))
                    {
                        errorMessage = "Failed to authenticate:\nNo valid BLE address";
                    }
                    else if( loginKeyType == AceApi.FLAG_FIXED_KEY || loginKeyType == AceApi.FLAG_MASTER_KEY )  // Known login type, but the response could not be created
                    {
                        // Both inputs were present, yet sendChallengeResponse returned false.
                        errorMessage = "Failed to authenticate:\nSHA-256 is not implemented";
                    }
                    else
                    {
                        errorMessage = "Failed to authenticate:\n" + String.format("Unknown login type (%02x)", loginKeyType);
                    }

                    // Tell the user that we need the ACE to be in Admin-mode before we can continue and exit the activity
                    if(DeviceScanActivity.debugUiMode){
                        // In debug UI the reason is shown and the screen ends after OK or cancel;
                        // otherwise a snackbar appears and the screen ends at once.
                        showAlertMessage("Carelock ACE Authentication", errorMessage, () ->
                        {
                            intentResultCode = RESULT_CANCELED;
                            DeviceScanActivity.logError("MyApp_AceInfo", "Exiting now, lock is not in admin mode and can't be authenticated.\nError message: " + errorMessage);

                            AceInfoActivity.this.finish();
                        });
                    }
                    else
                    {
                        // In either branch the screen closes with RESULT_CANCELED.
                        showNegativeSnackbar("Carelock must be in Admin-mode!");
                        intentResultCode = RESULT_CANCELED;

                        DeviceScanActivity.logError("MyApp_AceInfo", "Exiting now, lock is not in admin mode and can't be authenticated.\nError message: " + errorMessage);
                        AceInfoActivity.this.finish();
                    }
                }
            }

            @Override
            public void onChallengeResult(boolean result, byte resultCode)
            {
                // Success makes the lock accessible for this session and restarts the flow from
                // the firmware read.
                if(resultCode==AceApi.AUTH_RESULT_OK)
                {
                    aceIsAccessible = 1;
                    mBleConnection.aceApiImpl.aceGetFwVersion();
                }
                else
                {
                    // The key type that just failed is marked, and the other is tried if it is
                    // still untried.
                    if( loginKeyType == AceApi.FLAG_MASTER_KEY)
                    {
                        shouldTryToLoginWithMasterKey = false;
                    }
                    else if( loginKeyType == AceApi.FLAG_FIXED_KEY)
                    {
                        shouldTryToLoginWithFixedKey = false;
                    }

                    // Each fallback sends a new challenge request and returns to wait for it.
                    if( shouldTryToLoginWithMasterKey )
                    {
                        DeviceScanActivity.logError("MyApp_AceInfo", "Failed to authenticate with FixedKey, trying now to authenticate using MasterKey");
                        loginKeyType = AceApi.FLAG_MASTER_KEY;
                        mBleConnection.aceApiImpl.requestChallenge((byte) loginKeyType);
                        return;
                    }
                    else if( shouldTryToLoginWithFixedKey)
                    {
                        DeviceScanActivity.logError("MyApp_AceInfo", "Failed to authenticate with MasterKey, trying now to authenticate using FixedKey");
                        loginKeyType = AceApi.FLAG_FIXED_KEY;
                        mBleConnection.aceApiImpl.requestChallenge((byte) loginKeyType);
                        return;
                    }

                    // The reason is added only for the expired, invalid-key and invalid-generation
                    // codes; other codes get the bare prefix.
                    String failedToAuthenticateText1 = "Failed to authenticate:\n";
                    String failedToAuthenticateText2 = "";

                    if(resultCode==AceApi.AUTH_RESULT_EXPIRED_KEY)
                    {
                        failedToAuthenticateText2 = "Key expired";
                    }
                    else if(resultCode==AceApi.AUTH_RESULT_INVALID_KEY)
                    {
                        // For an invalid key or generation, an empty fixed key is returned to the
                        // caller in place of the stored one.
                        failedToAuthenticateText2 = "Invalid key";
                        resultIntent.putExtra("FIXED_KEY", new byte[0]);
                    }
                    else if(resultCode==AceApi.AUTH_RESULT_INVALID_GENERATION)
                    {
                        failedToAuthenticateText2 = "Invalid generation";
                        resultIntent.putExtra("FIXED_KEY", new byte[0]);
                    }
                    String errorMessage = failedToAuthenticateText1 + failedToAuthenticateText2;

                    // This matches the two exit paths of onChallengeReceived.
                    if(DeviceScanActivity.debugUiMode){
                        showAlertMessage("Carelock ACE Authentication", errorMessage, () ->
                        {
                            intentResultCode = RESULT_CANCELED;
                            DeviceScanActivity.logError("MyApp_AceInfo", "Exiting now, lock is not in admin mode and can't be authenticated.\nError message: " + errorMessage);

                            AceInfoActivity.this.finish();
                        });
                    }
                    else
                    {
                        showNegativeSnackbar("Carelock must be in Admin-mode!");
                        intentResultCode = RESULT_CANCELED;

                        DeviceScanActivity.logError("MyApp_AceInfo", "Exiting now, lock is not in admin mode and can't be authenticated.\nError message: " + errorMessage);
                        AceInfoActivity.this.finish();
                    }

                }
            }
        };

        // Every TM2 reply is delivered through this object. Through a TM2 the flow is: API
        // version, then authenticate, then RSSI and output power.
        mBleConnection.tm2ApiImpl.bluetoothServiceTm2Callback = new Tm2ApiImpl.BluetoothServiceTm2Callback()
        {
            @Override
            public void onApiVersionReceived(boolean result, String apiVersion)
            {
                if( result )
                {
                    // A version string that is not a number becomes -1.
                    int API = stringToIntDefault(apiVersion, -1);
                    // A value above MAX_VERSION is capped, version 2 is raised to 3, and any other
                    // value is kept.
                    if (API > mBleConnection.tm2ApiImpl.tm2Api.MAX_VERSION)
                    {
                        mBleConnection.tm2ApiImpl.tm2Api.setApiVersion(mBleConnection.tm2ApiImpl.tm2Api.MAX_VERSION);
                    }
                    else if (API == 2)
                    {
                        // Version 2 is stored as 3.
                        mBleConnection.tm2ApiImpl.tm2Api.setApiVersion(3);
                    }
                    else
                    {
                        mBleConnection.tm2ApiImpl.tm2Api.setApiVersion(API);
                    }
                    DeviceScanActivity.logDebug("MyApp_AceInfo", "---------- TM2 API Received: " + API);

                    // The callbacks may be missing if the connection is being torn down.
                    if( btServiceReady() )
                    {
                        // Authentication is requested only from version 2 on; its reply starts the
                        // TM2 RSSI and output power reads.
                        if (mBleConnection.tm2ApiImpl.tm2Api.getApiVersion() >= 2 )
                        {
                            mBleConnection.tm2ApiImpl.tm2Authenticate();
                        }
                    }
                }
            }

            @Override
            public void onTm2AuthenticateResponse(boolean result, boolean ok)
            {
                // Only a positive answer starts the reads. Recording the time first makes
                // statusRunnable wait a full MIN gap.
                if( ok )
                {
                    // The time is recorded before the request, as statusRunnable does.
                    lastTimeWeCheckedTm2Rssi = System.currentTimeMillis();
                    mBleConnection.tm2ApiImpl.getTm2AceRssi();
                    checkForTm2Rssi = false;

                    // The power reply enables the TM2 power buttons.
                    mBleConnection.tm2ApiImpl.getTm2TxPower();
                }
            }

            @Override
            public void onTm2TxPowerReceived(boolean result, int power)
            {
                DeviceScanActivity.logVerbose( "MyApp_AceInfo", "---------- onTm2TxPowerReceived");

                // Through a TM2 the connected device is the TM2, so its power row replaces the
                // phone text.
                if( result )
                {
                    connectedDeviceOutputPowerLabel.setText( R.string.output_power_from_tm2 );
                    TextViewCompat.setTextAppearance(connectedDeviceOutputPowerValue, valueTextStyle );
                    // The tag holds the current power for the +/- buttons.
                    connectedDeviceOutputPowerValue.setTag(power);
                    connectedDeviceOutputPowerValue.setText(power + " dBm");
                    // TM2 power steps run from -30 to 4, and the buttons disable at either end.
                    tm2DecreaseOutputPowerButton.setEnabled( power > -30 );
                    tm2IncreaseOutputPowerButton.setEnabled( power < 4 );

                    // Clear the view to display the same color next time we try to update
                    thisDeviceRssiBars.setTag(null);
                }
                else
                {
                    // A failure greys the row and sets the tag to 0, so both buttons stay
                    // disabled.
                    TextViewCompat.setTextAppearance(connectedDeviceOutputPowerValue, infoTextStyle );
                    connectedDeviceOutputPowerValue.setTag(0);
                    connectedDeviceOutputPowerValue.setText("---");
                    tm2DecreaseOutputPowerButton.setEnabled(false);
                    tm2IncreaseOutputPowerButton.setEnabled(false);
                }
            }

            @Override
            public void onTm2AceRssiReceived(boolean result, int rssi)
            {
                if( result)
                {
                    // Only negative readings are kept, so 0 keeps meaning no value.
                    if (rssi < 0)
                    {
                        aceRssiDetectedByTm2 = rssi;
                        checkForTm2Rssi = true;
                    }
                }
            }

            @Override
            public void onAceAddressSet(boolean result)
            {
                DeviceScanActivity.logDebug("MyApp_AceInfo", "Received response from TM2 that we have changed ACE address, disconnecting from TM2 now and will start scanning for the TM2 with our lock connected to it...");

                // The coming disconnect is marked as an address change, so the disconnect handler
                // rescans for the TM2 with the lock on it.
                bleMacChanged = true;
                mBleConnection.disconnect();
                enableUi(false);
                // The spinner's time-out only closes it; the scan has its own limit.
                generalSpinner.show("Waiting for connection...", 10000, () -> {}, 0L);
            }

            @Override
            public void onDataStartWrite()
            {
                DeviceScanActivity.logVerbose("MyApp_AceInfo", "onDataStartWrite (TM2) ongoingTm2Operations = " + ongoingTm2Operations);

                // The counter changes only under ongoingTm2Operationslock.
                synchronized (ongoingTm2Operationslock)
                {
                    ongoingTm2Operations++;
                }
            }

            @Override
            public void onDataEndWrite()
            {
                synchronized (ongoingTm2Operationslock)
                {
                    ongoingTm2Operations--;
                    if (ongoingTm2Operations < 0)
                    {
                        ongoingTm2Operations = 0;
                    }
                }

                // This matches the ACE path but checks on the next handler turn instead of after
                // 300 ms.
                mHandler.postDelayed(() -> AceInfoActivity.this.runOnUiThread(() ->
                {
                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "onDataEndWrite (TM2) ongoingTm2Operations = " + ongoingTm2Operations);

                    if (ongoingAceOperations == 0 && ongoingTm2Operations == 0)
                    {
                        hideSpinner();
                    }

                    if (mConnectionCheckHandler != null)
                    {
                        mConnectionCheckHandler.removeCallbacksAndMessages(null);
                    }
                }), 0);
            }

            @Override
            public void onNoResponse(byte[] command)
            {
                // A missed TM2 reply only lowers the counter; no retry or alert follows.
                synchronized (ongoingTm2Operationslock)
                {
                    ongoingTm2Operations--;
                    if (ongoingTm2Operations < 0)
                    {
                        ongoingTm2Operations = 0;
                    }
                }
            }
        };
    }

    /**
     * Builds and initialises a BleConnection only when none is ready, so reconnects reuse the
     * existing one, and then starts a connect. Returns false when initialise or the connect call
     * fails; true only means the attempt began. mDeviceAddress changes only on success.
     */
    private boolean connectToDevice(String address) {
        // btServiceReady also covers the case where the connection exists but its callbacks were
        // never installed.
        if (!btServiceReady()) {
            mBleConnection = new BleConnection(this, ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED, ACTION_GATT_SERVICES_DISCOVERED, ACTION_DATA_AVAILABLE, ACTION_FAILED_TO_WRITE_DATA, ACTION_DFU_PROGRESS);
            setupBleConnectionCallbacks();
            if (!mBleConnection.initialize()) {
                DeviceScanActivity.logError("MyApp_AceInfo", "Unable to initialize Bluetooth, exiting now.");
                intentResultCode = RESULT_CANCELED;
                finish();
                return false;
            }
        }
        DeviceScanActivity.logVerbose("MyApp_AceInfo", "Connecting after we bonded to the BluetoothLeService to [" + address + "]");
        // Each explicit connect starts a new retry budget for reconnectOrFinish.
        gattConnectionAttempts = 0;
        // A false result here disables later reconnects as well.
        gattShouldReconnect = mBleConnection.connect(address);
        if (!gattShouldReconnect) return false;
        // mDeviceAddress is updated only once the connect call was accepted, so the receiver's
        // address filter matches the new connection.
        mDeviceAddress = address;
        return true;
    }

    //pop up a spinner while we try to reconnect to GATT
    private void reconnectOrFinish() {
        // Retries while the last connect call was accepted and fewer than five attempts were made.
        // The connection is closed and reopened after 1 s directly, or after 2 s through a TM2.
        // When the budget is spent, the failure result cancels and ends the screen.
        if (gattShouldReconnect && gattConnectionAttempts < MAX_GATT_RECONNECTION_ATTEMPTS) {
            gattConnectionAttempts++;
            // Closing before reconnecting releases the failed GATT connection so the new attempt
            // starts fresh.
            if (mBleConnection != null) mBleConnection.close();
            // The spinner progress starts at 4 steps per attempt, for example 12 on the third, so
            // it keeps moving across retries.
            loadingSpinner.show("Connecting to Carelock", 4*gattConnectionAttempts, 20, this::finish, 0);
            // The check for a null connection covers an activity that was destroyed during the
            // wait.
            mHandler.postDelayed(() -> {
                        DeviceScanActivity.logError("MyApp_AceInfo", "---------- Trying to re-connect. Already tried "+gattConnectionAttempts+" time(s)");
                        if (mBleConnection == null) return;
                        gattShouldReconnect = mBleConnection.connect(mDeviceAddress);
                        loadingSpinner.updateProgress(loadingSpinner.getProgress()+1);
                    },
                    (connectedThroughTm2 ? 2 : 1) * GATT_RECONNECTION_DELAY
            );
        } else {
            DeviceScanActivity.logError("MyApp_AceInfo", "Failed to connect after trying "+gattConnectionAttempts+" times.");
            // RESULT_CANCELED is set only when the user acknowledges the failure.
            loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Couldn't connect to Carelock, please try again.", 0, () -> {intentResultCode = RESULT_CANCELED; finish();}, 0);
        }
    }

    /**
     * This broadcasts an action with no extras.
     */
    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Reads the launch intent, prefills resultIntent, creates the handlers and the quick-config
     * dialog, and registers the receiver. Connecting starts later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DeviceScanActivity.logVerbose("MyApp_AceInfo", "---------- OnCreate ----------------");
        // The theme has to be set before super.onCreate to apply to this screen.
        if (DeviceScanActivity.overrideAppType && DeviceScanActivity.appType == DeviceScanActivity.AppTypes.LIGHT) setTheme(R.style.AppTheme_full);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ace_info_start);

        toolbarText = findViewById(R.id.tv_header_title);
        toolbarText.setText(getString(R.string.TITLE_ACTIVITY_SETTINGS_ACE));

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            ActionBar actionbar = getSupportActionBar();
            if (actionbar != null) {
                actionbar.setDisplayHomeAsUpEnabled(true);
                actionbar.setTitle("");
            }

            // The up arrow is tinted with the active-tab colour.
            Drawable upArrow = toolbar.getNavigationIcon();
            if (upArrow != null) {
                int color = getResources().getColor(R.color.colorActiveTab, null);
                upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }

            toolbar.setNavigationOnClickListener(v -> {
                onBackPressed();
            });

            // The theme's primary colour is the default toolbar colour.
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            int colorPrimary = typedValue.data;

            // Debug UI and the access-mode override each get their own toolbar colour.
            if (DeviceScanActivity.debugUiMode) {
                toolbar.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.blue, null));
            } else if (DeviceScanActivity.appType == DeviceScanActivity.AppTypes.LIGHT && DeviceScanActivity.overrideAccessMode && !DeviceScanActivity.overrideAppType) {
                toolbar.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.override_access_mode_toolbar_color, null));
            } else {
                toolbar.setBackgroundColor(colorPrimary);
            }
        }

        Intent intent = getIntent();
        // Through a TM2, DEVICE_ADDRESS is the TM2's address and TM2_ADDRESS marks the route,
        // while ACE_ADDRESS is always the lock's.
        mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
        aceAddress = intent.getStringExtra("ACE_ADDRESS");
        tm2Address = intent.getStringExtra("TM2_ADDRESS");
        // The route is decided only by whether TM2_ADDRESS is present.
        connectedThroughTm2 = (tm2Address != null);
        // -1 means no master key.
        hasMasterKey = intent.getIntExtra("HAS_MASTER_KEY", -1);
        pFixedKey = intent.getByteArrayExtra("FIXED_KEY");
        aceIsInAdminMode = intent.getBooleanExtra("ACE_IN_ADMIN_MODE", false);
        // A missing access mode falls back to the most restricted level.
        accessMode = (DeviceScanActivity.AccessModes) intent.getSerializableExtra("ACE_ACCESS_MODE");
        if (accessMode == null) accessMode = DeviceScanActivity.AccessModes.NO_ACCESS;
        lockType = intent.getIntExtra("ACE_TYPE", -1);
        // EXTRAS_AUTOFIX opens quick config after the first read.
        showQuickConfig = intent.getBooleanExtra("EXTRAS_AUTOFIX", false);
        if (DeviceScanActivity.debugMode) showNeutralSnackbar("Device    : "+mDeviceAddress+"\nCarelock:"+aceAddress);

        // Through a TM2 the lock counts as reachable, so the login path in onNoResponse does not
        // run.
        if (connectedThroughTm2) {
            DeviceScanActivity.logInfo("MyApp_AceInfo", "Connected via TM2");
            aceIsAccessible = 1;
        }

        DeviceScanActivity.logInfo("MyApp_AceInfo", "---------- Intent data: ----------------");
        DeviceScanActivity.logInfo("MyApp_AceInfo", "mDeviceAddress : " + mDeviceAddress);
        DeviceScanActivity.logInfo("MyApp_AceInfo", "aceAddress : " + aceAddress);
        // the key itself is never written to the log
        DeviceScanActivity.logInfo("MyApp_AceInfo", "pFixedKey : " + (pFixedKey != null ? "<" + pFixedKey.length + " bytes>" : "null"));
        DeviceScanActivity.logInfo("MyApp_AceInfo", "hasMasterKey : " + hasMasterKey);
        DeviceScanActivity.logInfo("MyApp_AceInfo", "accIsInAdminMode : " + aceIsInAdminMode);
        DeviceScanActivity.logInfo("MyApp_AceInfo", "accessMode : " + accessMode);
        DeviceScanActivity.logInfo("MyApp_AceInfo", "aceIsAccessible : " + aceIsAccessible);

        //insert preinitialization of result intent
        resultIntent.putExtra("ACE_ADDRESS", aceAddress);
        resultIntent.putExtra("FIXED_KEY", pFixedKey);
        resultIntent.putExtra("HAS_MASTER_KEY", hasMasterKey);
        resultIntent.putExtra("TM2_ADDRESS", tm2Address);

        restrictedModeLabel = findViewById(R.id.restricted_mode_label);
        // The label shows unless access is unrestricted; tapping it explains the restriction.
        restrictedModeLabel.setVisibility(accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS ? View.GONE : View.VISIBLE);
        restrictedModeLabel.setOnClickListener(v -> showAlertMessage(getString(R.string.TITLE_ACTIVITY_SETTINGS_ACE), getString(R.string.restricted_mode_notification), () -> {}));

        DeviceScanActivity.logInfo("", "**************************** AceInfoActivity *************************************");
        // These are style resources, applied later with TextViewCompat.setTextAppearance.
        infoTextStyle = R.style.GreyText;
        valueTextStyle = R.style.InfoValue;
        redTextStyle = R.style.RedText;

        // Each handler binds to the main thread's looper because onCreate runs there.
        mWaitForQueueHandler = new Handler();
        mHandler = new Handler();
        mDfuHandler = new Handler();
        mDelayedNotificationHandler = new Handler();
        mConnectionCheckHandler = new Handler();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // The dialog exists before any connection because callbacks and statusRunnable query it.
        createQuickConfigDialog();
        quickConfigDialog.setCldState(1);
        // Registered once, before the first connection attempt, so that early GATT broadcasts are
        // not missed; stopBLE unregisters it when the activity finishes.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * Finds a setting's label through its tag, key + "_DISPLAY_NAME"; both silent-hour keys share
     * the start label. Returns null when no TextView carries the tag. initUI must have run first.
     */
    public String getDisplayName(String key) {
        // Silent hours have one label for both start and end.
        if ("silentHoursEnd".equals(key)) key = "silentHoursStart";
        View view = inflatedMainView.findViewWithTag(key + "_DISPLAY_NAME");
        return (view instanceof TextView) ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Picks the defaults map once, by product ID, and for some products by app type or firmware.
     * Returns false while the product ID or firmware is unknown or no map fits. On the first
     * success, lockSettings is replayed so every stored value is compared with the new defaults.
     */
    private boolean initDefaultLockSettings() {
        // Once chosen, the map is never changed for this activity.
        if (defaultSettings != null) return true;
        // Both values are needed, since productId 14 picks its map by firmware.
        if (productId == -1 || aceFwVersionNo == -1) return false;
        switch(productId) {
            case 5:
            case 6:
                if (DeviceScanActivity.appType == DeviceScanActivity.AppTypes.MED) defaultSettings = DeviceScanActivity.defaultSettingsMed;
                else if (DeviceScanActivity.appType == DeviceScanActivity.AppTypes.SPLIT) defaultSettings = DeviceScanActivity.defaultSettingsSplit;
                else defaultSettings = DeviceScanActivity.defaultSettingsAce;
                break;
            case 7, 9:
                defaultSettings = DeviceScanActivity.defaultSettingsAceGate;
                break;
            case 8: defaultSettings = DeviceScanActivity.defaultSettingsMed; break;
            case 10: defaultSettings = DeviceScanActivity.defaultSettingsSplit; break;
            case 11:
                if (DeviceScanActivity.appType == DeviceScanActivity.AppTypes.KEYSAFE) defaultSettings = DeviceScanActivity.defaultSettingsKeysafe;
                else if (DeviceScanActivity.appType == DeviceScanActivity.AppTypes.MED) defaultSettings = DeviceScanActivity.defaultSettingsMed2;
                else defaultSettings = DeviceScanActivity.defaultSettingsGateMini;
                break;
            case 12: defaultSettings = DeviceScanActivity.defaultSettingsKeysafe; break;
            case 13: defaultSettings = DeviceScanActivity.defaultSettingsMed2; break;
            // UZ firmware below 200 uses the first map and 200 or above the second.
            case 14:
                if (aceFwVersionNo<200) defaultSettings = DeviceScanActivity.defaultSettingsUz1;
                else defaultSettings = DeviceScanActivity.defaultSettingsUz2;
                break;
            default: break;
        }
        // Unlisted product IDs have no defaults.
        if (defaultSettings == null) return false;
        // The replay recomputes every marker and the dialog state.
        lockSettings.forEach(this::handleConfigUpdate);
        return true;
    }

    /**
     * The firmware default 0 means the newest bundled firmware, found by getLatestFwNo, and a
     * faked target replaces the map's value. For example, a default of 0 with bundled files up to
     * 251 gives 251. Other keys return the map's entry as it is.
     */
    private LockSettingsEntry getDefaultLockSetting(String key) {
        if (!initDefaultLockSettings()) return null;

        LockSettingsEntry entry = defaultSettings.get(key);
        if (entry == null) return null;

        int value;
        // New entries are built for firmware, so the shared defaults map is never changed.
        if ("firmwareNumber".equals(key)) {
            value = (fakedTargetFwNumber != -1) ? fakedTargetFwNumber : entry.getIntValue();
            if (value == 0) {
                value = getLatestFwNo();
                entry = new LockSettingsEntry(value, null);
            } else if (fakedTargetFwNumber != -1) {
                entry = new LockSettingsEntry(value, null);
            }
        }

        return entry;
    }

    /**
     * Returns the stored value as text, with firmware shown as a version string and the product ID
     * as its name.
     */
    private String getDisplayValue(String key) {
        if (key == null) return null;
        LockSettingsEntry entry = lockSettings.get(key);
        if (entry == null) return null;
        String value = entry.getStringValue();
        // A firmware number such as 248 is shown through AceDfuActivity.versionStringFromNumber.
        if ("firmwareNumber".equals(key)) value = AceDfuActivity.versionStringFromNumber(entry.getIntValue());
        else if ("productId".equals(key)) value = AceApi.productIdName(entry.getIntValue());
        return value;
    }

    // 0 = not default, 1 = ok, 2 = no data
    public int getItemState(String key) {
        // A missing default or value gives 2. Equality is decided by LockSettingsEntry.equals.
        LockSettingsEntry defaultValue = getDefaultLockSetting(key);
        LockSettingsEntry actualValue = lockSettings.get(key);
        if (defaultValue == null || actualValue == null) return 2;
        if (actualValue.equals(defaultValue)) return 1;
        // Newer firmware than the default also counts as ok, for example 251 against 248. Any
        // other difference gives 0.
        if ("firmwareNumber".equals(key)) {
            int actualFw = actualValue.getIntValue(), defaultFw = defaultValue.getIntValue();
            if (actualFw > defaultFw) {
                DeviceScanActivity.logVerbose("MyApp_AceInfo", "QuickConfig: Actual FW = " + actualFw + " Default FW = " + defaultFw);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Combines the state of every stored key and the CLD mismatch into one status line and frame
     * colour. It is red when CLD disagrees or configuration differs, yellow or red by app type
     * when only settings differ, and green when everything matches; a fallback covers unknown
     * defaults. fixAllButton is enabled only in the first two cases.
     */
    private void updateSettingsInfoText() {
        settingsInfoText.setTag(null);
        boolean defaultsPresent = defaultSettings != null && !defaultSettings.isEmpty();
        boolean allSettingsAreDefault = true;
        boolean allConfigIsDefault = true;

        // Without defaults, both flags stay true and the last branch is used.
        if (defaultsPresent) {
            for (String key : lockSettings.keySet()) {
                if (SETTINGS.contains(key) && getItemState(key) == 0) allSettingsAreDefault = false;
                if (CONFIG.contains(key) && getItemState(key) == 0) allConfigIsDefault = false;
            }
        }

        boolean fixAllButtonEnabled;
        String settingsInfoText;
        int settingsInfoTextColor;

        this.settingsInfoText.setText("");
        // refreshQuickConfigDialog sets this tag to 0 when CLD is unreachable, reports the lock as
        // unregistered, or disagrees on firmware or product.
        Object tag = cldInfoText.getTag();

        // A CLD mismatch or a configuration mismatch always shows red.
        if (tag != null || !allConfigIsDefault) {
            settingsInfoText = "Additional configuration is required";
            settingsInfoTextColor = ResourcesCompat.getColor(getResources(), R.color.deep_red, null);
            fixAllButtonEnabled = true;
        } else if (!allSettingsAreDefault) {
            settingsInfoText = "Additional configuration is required";
            if (DeviceScanActivity.appType == DeviceScanActivity.AppTypes.FULL || DeviceScanActivity.appType == DeviceScanActivity.AppTypes.LIGHT) {
                settingsInfoTextColor = ResourcesCompat.getColor(getResources(), R.color.warm_yellow, null);
                settingsInfoText = "The lock is correctly registered in CLD, but some settings are not default";
            } else {
                settingsInfoTextColor = ResourcesCompat.getColor(getResources(), R.color.deep_red, null);
            }
            fixAllButtonEnabled = true;
        } else if (defaultsPresent) {
            settingsInfoText = "No additional configuration is required";
            if (DeviceScanActivity.appType == DeviceScanActivity.AppTypes.FULL || DeviceScanActivity.appType == DeviceScanActivity.AppTypes.LIGHT) {
                settingsInfoText = "The lock is correctly registered in CLD";
            }
            settingsInfoTextColor = ResourcesCompat.getColor(getResources(), R.color.green, null);
            fixAllButtonEnabled = false;
        } else {
            // Missing defaults show red except in FULL and LIGHT apps.
            settingsInfoText = "Missing default settings from server, please make sure everything is configured as it should.";
            if (DeviceScanActivity.appType == DeviceScanActivity.AppTypes.FULL || DeviceScanActivity.appType == DeviceScanActivity.AppTypes.LIGHT) {
                settingsInfoText = "The lock is correctly registered in CLD";
                settingsInfoTextColor = ResourcesCompat.getColor(getResources(), R.color.green, null);
            } else {
                settingsInfoTextColor = ResourcesCompat.getColor(getResources(), R.color.deep_red, null);
            }
            fixAllButtonEnabled = false;
        }

        this.settingsInfoText.setText(settingsInfoText);
        fixAllButton.setEnabled(fixAllButtonEnabled);
        // The frame around the quick-fix view carries the same colour as the status.
        GradientDrawable background = new GradientDrawable();
        // For an opaque colour this keeps the RGB and sets alpha to 0x20, about 12%.
        background.setColor(0x20ffffff & settingsInfoTextColor);   // faint fill in the same colour
        background.setCornerRadius(dpToPixel(10));
        background.setStroke(dpToPixel(2), settingsInfoTextColor);
        quickFixView.setBackground(background);
    }

    /**
     * Converts as dp × densityDpi / 160, rounded, so 10 dp at 480 dpi gives 30 px.
     */
    private int dpToPixel(float dp) {
        return Math.round(dp * (getResources().getDisplayMetrics().densityDpi / 160f));
    }

    /**
     * Central sink for every value read from the lock. It stores the value, refreshes the status
     * line, passes the item state to an open quick-config dialog, and shows the not-default marker
     * only when the state is 0. The SETTINGS_NOOP key marks the end of a read pass and, during
     * quick config, starts the next check.
     */
    private void handleConfigUpdate(String key, LockSettingsEntry entry) {
        DeviceScanActivity.logDebug("MyApp_AceInfo", "handleConfigUpdate: "+key);
        if (key == null) return;
        // The no-op carries no entry, so it is handled before the null check.
        if (key.equals("SETTINGS_NOOP")) {
            allSettingsRetrieved = true;
            if (autoFixInProgress) {
                // A full read after a conversion or update means the lock has been read again, so
                // both marks are cleared before re-evaluating.
                lockHasBeenConverted = lockHasBeenUpdated = false;
                handleAutoFixStatusChange(true);
            }
            return;
        }
        // Null entries other than the no-op are dropped without being stored.
        if (entry == null) return;
        lockSettings.put(key, entry);
        updateSettingsInfoText();
        String value = getDisplayValue(key);
        int state = getItemState(key);
        // The dialog is updated only while it is visible; showQuickConfigDialog replays every
        // value when it opens.
        if (quickConfigDialog != null && quickConfigDialog.isShowing()) {
            DeviceScanActivity.logVerbose("MyApp_AceInfo", "Quick");
            quickConfigDialog.setDeviceItemState(key, state, value);
        }
        // The marker is the view whose tag equals the key, as set by initNotDefaultValueUiElement.
        View view = inflatedMainView.findViewWithTag(key);
        // State 2, no data, hides the marker just like state 1.
        if (view != null) view.setVisibility((state != 0) ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Only the FULL app shows this. Silent hours appear as start - end, and nothing appears when
     * no default exists.
     */
    private void showDefaultSettingAlertBox(String key) {
        if (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.FULL) return;
        String str;
        switch (key) {
            // Either silent-hour key shows both ends together.
            case "silentHoursStart", "silentHoursEnd":
                LockSettingsEntry startEntry = getDefaultLockSetting("silentHoursStart");
                LockSettingsEntry endEntry = getDefaultLockSetting("silentHoursEnd");
                String start = (startEntry != null) ? startEntry.getStringValue() : "";
                String end = (endEntry != null) ? endEntry.getStringValue() : "";
                if (start.isEmpty() && end.isEmpty()) return;
                str = start + " - " + end;
                break;
            default:
                LockSettingsEntry entry = getDefaultLockSetting(key);
                if (entry == null) return;
                str = entry.getStringValue();
                break;
        }
        showAlertMessage("Default value", str, () -> {});
    }

    /**
     * The overlay covers the main view to block input. Returning early keeps the live data from
     * being sent again without a change.
     */
    private void enableUi(boolean enabled) {
        if (uiEnabled == enabled) return;
        // The overlay toggles between visible and invisible, never gone, so the layout does not
        // shift.
        findViewById(R.id.disable_ui_overlay).setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        uiEnabled = enabled;
        // Another screen can follow the enabled state through the live data.
        MyNotificationManager.updateLiveBooleanData(enabled);
        DeviceScanActivity.logDebug("MyApp_AceInfo", "Setting UI to " + ((enabled) ? "Enabled" : "Disabled"));
    }

    /**
     * Tags the marker view with the key so handleConfigUpdate can find it, and shows the default
     * value when it is tapped.
     */
    private void initNotDefaultValueUiElement(View view, String key) {
        view.setTag(key);
        view.setOnClickListener(v -> {
            showDefaultSettingAlertBox(key);
        });
    }

    // Inflates the main view (once, unless forced) and wires up its controls
    private void initUI(boolean force) {
        // Every call with force rebinds views and listeners, so listeners always capture current
        // fields. A ViewStub inflates only once, hence the null check.
        if (inflatedMainView != null && !force) return;
        // After the first inflate, inflatedMainView already holds the content.
        if (inflatedMainView == null) {
            ViewStub stub = findViewById(R.id.main_scrollview);
            inflatedMainView = stub.inflate();
        }

        fwTextView = inflatedMainView.findViewById(R.id.fw_version_value);
        legacySwitchLabel = inflatedMainView.findViewById(R.id.legacy_switch_label);
        legacyLabel = inflatedMainView.findViewById(R.id.legacy_label);
        // Label tags follow key + "_DISPLAY_NAME" for getDisplayName.
        legacyLabel.setTag("newAdvertisingFormat_DISPLAY_NAME");
        legacySwitchGroup = inflatedMainView.findViewById(R.id.legacy_switch_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.legacy_switch_not_default_value), "newAdvertisingFormat");

        silentHoursGroup = inflatedMainView.findViewById(R.id.silent_hours_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.silent_hours_not_default_value), "silentHoursStart");
        silentHoursLabel = inflatedMainView.findViewById(R.id.silent_hours_label);
        silentHoursLabel.setTag("silentHoursStart_DISPLAY_NAME");
        silentHoursStartSpinner = inflatedMainView.findViewById(R.id.silent_hours_start_spinner);
        // Each spinner's tag holds the index last confirmed by the lock, starting at 0 for the
        // placeholder. The listener ignores a selection equal to the tag, so a setSelection from a
        // read reply sends nothing. Choosing the placeholder restores the tag's index on the next
        // turn.
        silentHoursStartSpinner.setTag(0);

        silentHoursStartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Listeners are inert until the BLE callbacks are installed.
                if (!btServiceReady()) return;

                // The restore is posted so it runs after the spinner finishes handling the current
                // selection.
                if (position == 0 && (int)silentHoursStartSpinner.getTag() != 0) {
                    mHandler.postDelayed(() -> AceInfoActivity.this.runOnUiThread(() -> {
                        // Restore the last known selection
                        silentHoursStartSpinner.setSelection((int)silentHoursStartSpinner.getTag(), false);
                    }), 1);
                    return;
                }

                // An equal tag means the selection came from a read reply.
                if ((int)silentHoursStartSpinner.getTag() == position) return;

                // Position 1 is hour 0. The chosen local hour is sent in UTC and then read back;
                // for example, position 23 with utcOffset 2 sends 22 - 2 = 20.
                mBleConnection.aceApiImpl.setAceAudioSilentStart(localHourToUtc(position - 1));
                mBleConnection.aceApiImpl.getAceAudioSilentStart();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showNegativeSnackbar("Nothing selected");
            }
        });
        silentHoursEndSpinner = inflatedMainView.findViewById(R.id.silent_hours_end_spinner);
        silentHoursEndSpinner.setTag(0);

        silentHoursEndSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!btServiceReady()) return;

                if (position == 0 && (int)silentHoursEndSpinner.getTag() != 0) {
                    mHandler.postDelayed(() -> AceInfoActivity.this.runOnUiThread(() -> {
                        // Restore the last known selection
                        silentHoursEndSpinner.setSelection((int)silentHoursEndSpinner.getTag(), false);
                    }), 1);
                    return;
                }

                if ((int)silentHoursEndSpinner.getTag() == position) return;

                mBleConnection.aceApiImpl.setAceAudioSilentEnd(localHourToUtc(position - 1));
                mBleConnection.aceApiImpl.getAceAudioSilentEnd();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showNegativeSnackbar("Nothing selected");
            }
        });

        productPictureThisDevice = inflatedMainView.findViewById(R.id.product_picture_this_device);
        productPictureConnectedDevice = inflatedMainView.findViewById(R.id.product_picture_connected_device);
        // The second picture shows the device the connection goes through.
        int connectedDevicePicture;
        if (connectedThroughTm2)
            connectedDevicePicture = R.drawable.tm2;
        else
            connectedDevicePicture = R.drawable.phone;

        productPictureConnectedDevice.setImageDrawable(AppCompatResources.getDrawable(this, connectedDevicePicture));

        mainProductPicture = inflatedMainView.findViewById(R.id.product_picture);
        // A tap does something only in debug UI mode.
        mainProductPicture.setOnClickListener(view -> {
            if (DeviceScanActivity.debugUiMode) {
                // In FULL apps each tap toggles polling; in other apps it stays on.
                enablePeriodicalStatusUpdate = (!enablePeriodicalStatusUpdate || DeviceScanActivity.appType != DeviceScanActivity.AppTypes.FULL);
                if (!enablePeriodicalStatusUpdate) {
                    batteryHideOverlay.setVisibility(View.VISIBLE);
                    TextViewCompat.setTextAppearance(temperatureValue, infoTextStyle);
                    TextViewCompat.setTextAppearance(batteryVoltageValue, infoTextStyle);
                    TextViewCompat.setTextAppearance(local_time_value, infoTextStyle);
                    TextViewCompat.setTextAppearance(thisDeviceRssiValue, infoTextStyle);
                    TextViewCompat.setTextAppearance(thisDeviceRssiBars, infoTextStyle);
                }
            }
        });
        // A long press reads UZ data; the reply shows in an alert.
        mainProductPicture.setOnLongClickListener(view -> {
            if (!btServiceReady()) return false;

            mBleConnection.aceApiImpl.getUzData();
            return true;
        });

        legacySwitch = inflatedMainView.findViewById(R.id.legacy_switch);
        // The listener also fires for setChecked calls made by onConfigLegacy and fixUi.
        legacySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!btServiceReady()) return;

            // If the switch state doesn't match the configuration, it probably means that it was just pressed
            if (isChecked == legacyAdvertisingEnabled) {
                // The inverse of the checked state is written, because checked means the new
                // format.
                mBleConnection.aceApiImpl.setAceLegacy(!isChecked);
            }
        });

        modelTextView = inflatedMainView.findViewById(R.id.carelock_model_value);

        aceOutputPowerValue = inflatedMainView.findViewById(R.id.this_device_output_power_value);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.this_device_output_power_not_default_value), "txPower");
        findViewById(R.id.this_device_output_power_text).setTag("txPower_DISPLAY_NAME");

        batteryVoltageValue = inflatedMainView.findViewById(R.id.battery_voltage_value);
        temperatureValue = inflatedMainView.findViewById(R.id.temperature_value);
        serialNumberValue = inflatedMainView.findViewById(R.id.serial_number_value);

        bleAddressValue = inflatedMainView.findViewById(R.id.ble_address_value);
        // The address from the intent shows until the lock reports its own.
        bleAddressValue.setText(aceAddress);

        batteryGoodView = inflatedMainView.findViewById(R.id.battery_good);
        batteryLowView = inflatedMainView.findViewById(R.id.battery_low);
        batteryWarnView = inflatedMainView.findViewById(R.id.battery_warn);
        batteryBadView = inflatedMainView.findViewById(R.id.battery_bad);
        batteryTypeText = inflatedMainView.findViewById(R.id.battery_type_value);

        batteryHideOverlay = inflatedMainView.findViewById(R.id.battery_hide_overlay);
        batteryExtraInfoGroup = inflatedMainView.findViewById(R.id.battery_extra_info_group);

        voltageWithLoadValue = inflatedMainView.findViewById(R.id.voltage_with_load_value);
        simulatedMotorVoltageValue = inflatedMainView.findViewById(R.id.simulated_motor_voltage_value);
        openCircuitVoltageValue = inflatedMainView.findViewById(R.id.open_circuit_voltage_value);
        internalResistanceValue = inflatedMainView.findViewById(R.id.internal_resistance_value);

        // A tap on the voltage toggles the extended battery view.
        batteryVoltageValue.setOnClickListener(view -> toggleBatteryExtendedView(false));

        // An initial tag replaced by the first power read; both buttons start disabled.
        aceOutputPowerValue.setTag(99);
        aceDecreaseOutputPowerButton = inflatedMainView.findViewById(R.id.this_device_decrease_output_power_button);
        aceDecreaseOutputPowerButton.setEnabled(false);
        // Each press writes one step, and the SET reply triggers a read that updates the tag and
        // the buttons.
        aceDecreaseOutputPowerButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            // The tag holds the last power read, for example -6; decreasing sends -8.
            int currentOutputPower = (int) aceOutputPowerValue.getTag();
            loadingSpinner.show("Retrieving data...", RETRIEVING_DATA_TIMEOUT, () -> loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Couldn't connect to Carelock, please try again.", 0, AceInfoActivity.this::finish, 0), 0);
            // The step comes from aceDecreaseOutputPower, whose floor depends on the product.
            mBleConnection.aceApiImpl.setAceTxPower((byte)aceDecreaseOutputPower(currentOutputPower));
        });
        aceIncreaseOutputPowerButton = inflatedMainView.findViewById(R.id.this_device_increase_output_power_button);
        aceIncreaseOutputPowerButton.setEnabled(false);
        aceIncreaseOutputPowerButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            int currentOutputPower = (int) aceOutputPowerValue.getTag();
            loadingSpinner.show("Retrieving data...", RETRIEVING_DATA_TIMEOUT, () -> loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Couldn't connect to Carelock, please try again.", 0, AceInfoActivity.this::finish, 0), 0);
            mBleConnection.aceApiImpl.setAceTxPower((byte)aceIncreaseOutputPower(currentOutputPower));
        });

        connectedDeviceOutputPowerValue = findViewById(R.id.connected_device_output_power_value);
        connectedDeviceOutputPowerValue.setTag(99);
        tm2DecreaseOutputPowerButton = findViewById(R.id.connected_device_decrease_output_power_button);
        tm2DecreaseOutputPowerButton.setEnabled(false);
        // Unlike the lock, the TM2 is read back here at once; the value greys until the reply.
        tm2DecreaseOutputPowerButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            int currentOutputPower = (int)connectedDeviceOutputPowerValue.getTag();
            loadingSpinner.show("Retrieving data...", RETRIEVING_DATA_TIMEOUT, () -> loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Couldn't connect to Carelock, please try again.", 0, AceInfoActivity.this::finish, 0), 0);
            // The step comes from tm2DecreaseOutputPower, whose floor is -30.
            mBleConnection.tm2ApiImpl.setTm2TxPower((byte)tm2DecreaseOutputPower(currentOutputPower));

            // The read-back is queued right after the write.
            mBleConnection.tm2ApiImpl.getTm2TxPower();
            TextViewCompat.setTextAppearance(connectedDeviceOutputPowerValue, infoTextStyle);
        });
        tm2IncreaseOutputPowerButton = findViewById(R.id.connected_device_increase_output_power_button);
        tm2IncreaseOutputPowerButton.setEnabled(false);
        tm2IncreaseOutputPowerButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            int currentOutputPower = (int)connectedDeviceOutputPowerValue.getTag();
            loadingSpinner.show("Retrieving data...", RETRIEVING_DATA_TIMEOUT, () -> loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Couldn't connect to Carelock, please try again.", 0, AceInfoActivity.this::finish, 0), 0);
            mBleConnection.tm2ApiImpl.setTm2TxPower((byte)tm2IncreaseOutputPower(currentOutputPower));

            mBleConnection.tm2ApiImpl.getTm2TxPower();
            TextViewCompat.setTextAppearance(connectedDeviceOutputPowerValue, infoTextStyle);
        });

        lockButton = inflatedMainView.findViewById(R.id.lock_button);
        // The lock and unlock buttons are enabled by fixUi only with full access.
        lockButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            // The flag makes onActionResult report this action.
            mShowLockResult = true;
            mBleConnection.aceApiImpl.aceActionLock(false, false, false, false);
        });

        unlockButton = inflatedMainView.findViewById(R.id.unlock_button);
        unlockButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            mShowLockResult = true;
            mBleConnection.aceApiImpl.aceActionUnlock(true, false, false, false);
        });

        View tm2SimulationGroup = inflatedMainView.findViewById(R.id.tm2_simulation_group);
        // TM2 simulation is available only in the FULL app.
        tm2SimulationGroup.setVisibility((DeviceScanActivity.appType != DeviceScanActivity.AppTypes.FULL) ? View.GONE : View.VISIBLE);

        SwitchCompat tm2SimulationSwitch = inflatedMainView.findViewById(R.id.tm2_simulation_switch);
        // Turning the switch on puts the lock into bridge mode, locks the switch on, shows the
        // simulation buttons and raises connection priority. simulateTm2 then stops polling and
        // starts RSSI logging.
        tm2SimulationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!btServiceReady()) return;

            if (isChecked) {
                mBleConnection.aceApiImpl.setAceBridgeMode();
                buttonView.setEnabled(false);
                inflatedMainView.findViewById(R.id.tm2_simulation_buttons).setVisibility(View.VISIBLE);
            }

            // simulateTm2 also follows a switch-off, although the switch is disabled once it is
            // on.
            simulateTm2 = isChecked;

            if (isChecked) {
                DeviceScanActivity.storeRssiData("Started at " + DeviceScanActivity.currentDateTimeString());
                // Priority value 2 is passed to BleConnection.changeConnectionPriority as it is.
                mBleConnection.changeConnectionPriority(2);
            }
        });

        View staffUnlockButton = inflatedMainView.findViewById(R.id.staff_unlock_button);
        // Staff and resident unlocks differ only in the flags passed to aceActionUnlock.
        staffUnlockButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            mShowLockResult = true;
            mBleConnection.aceApiImpl.aceActionUnlock(false, false, false, true);
        });

        View residentUnlockButton = inflatedMainView.findViewById(R.id.resident_unlock_button);
        residentUnlockButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            mShowLockResult = true;
            mBleConnection.aceApiImpl.aceActionUnlock(true, false, false, false);
        });

        splitRetriesGroup = inflatedMainView.findViewById(R.id.split_retries_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.split_retries_not_default_value), "splitUnlockRetries");
        // The split groups start hidden; fixUi shows them for split locks and for older UZ
        // firmware.
        splitRetriesGroup.setVisibility(View.GONE);
        splitRetriesSpinner = inflatedMainView.findViewById(R.id.split_retries_spinner);
        splitRetriesSpinner.setTag(0);

        splitRetriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!btServiceReady()) return;

                if (position == 0 && (int)splitRetriesSpinner.getTag() != 0) {
                    mHandler.postDelayed(() -> AceInfoActivity.this.runOnUiThread(() -> {
                        // Restore the last known selection
                        splitRetriesSpinner.setSelection((int)splitRetriesSpinner.getTag(), false);
                    }), 1);
                    return;
                }

                if ((int)splitRetriesSpinner.getTag() == position) return;

                // The retries are sent as position - 1 and then read back.
                mBleConnection.aceApiImpl.setAceSplitRetries((byte)(position - 1));
                mBleConnection.aceApiImpl.getAceSplitRetries();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showNegativeSnackbar("Nothing selected");
            }
        });
        splitRetriesLabel = inflatedMainView.findViewById(R.id.split_retries_label);
        splitRetriesLabel.setTag("splitUnlockRetries_DISPLAY_NAME");

        splitRetryDelayGroup = inflatedMainView.findViewById(R.id.split_retry_delay_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.split_retry_delay_not_default_value), "splitUnlockRetryDelay");
        // This row is hidden until fixUi shows it.
        splitRetryDelayGroup.setVisibility(View.GONE);
        splitRetryDelaySpinner = inflatedMainView.findViewById(R.id.split_retry_delay_spinner);
        splitRetryDelaySpinner.setTag(0);

        splitRetryDelaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!btServiceReady()) return;

                if (position == 0 && (int)splitRetryDelaySpinner.getTag() != 0) {
                    mHandler.postDelayed(() -> AceInfoActivity.this.runOnUiThread(() -> {
                        // Restore the last known selection
                        splitRetryDelaySpinner.setSelection((int)splitRetryDelaySpinner.getTag(), false);
                    }), 1);
                    return;
                }

                if ((int)splitRetryDelaySpinner.getTag() == position) return;

                // The delay is sent as position - 1 and then read back.
                mBleConnection.aceApiImpl.setAceSplitRetryWait(position - 1);
                mBleConnection.aceApiImpl.getAceSplitRetryWait();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showNegativeSnackbar("Nothing selected");
            }
        });
        splitRetryDelayLabel = inflatedMainView.findViewById(R.id.split_retry_delay_label);
        splitRetryDelayLabel.setTag("splitUnlockRetryDelay_DISPLAY_NAME");

        cldButtons = inflatedMainView.findViewById(R.id.cld_buttons);
        // The CLD row starts hidden; fixUi shows it once the lock has been read. The button itself
        // is enabled, but it only acts while BLE is ready.
        cldButtons.setVisibility(View.GONE);
        registerInCldButton = inflatedMainView.findViewById(R.id.cld_button);
        registerInCldButton.setEnabled(true);
        // Starts CldActivity with the lock's data. Products that are none of ACE, Gate Mini or UZ
        // start nothing. The live values are reset first so the next screen does not see old
        // results.
        registerInCldButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            final Intent i = new Intent(AceInfoActivity.this, CldActivity.class);
            i.putExtra("DEVICE_ADDRESS", aceAddress);
            i.putExtra("EXTRAS_PRODUCT_IMAGE_RESOURCE", mBleConnection.aceApiImpl.getProductPictureResourceId(productId, connectedThroughTm2));
            i.putExtra("EXTRAS_BATTERY_STATE", batteryState);
            i.putExtra("EXTRAS_BATTERY_VOLTAGE_STRING", batteryVoltageString);
            i.putExtra("EXTRAS_CURRENT_FW", aceFwVersionNo);
            i.putExtra("EXTRAS_PRODUCT_ID", productId);
            i.putExtra("DEVICE_SERIALNUMBER", aceSerialNumber);
            // The product type is chosen in the order ACE, Gate Mini, UZ.
            if (aceType)
                i.putExtra("EXTRAS_PRODUCT_TYPE", "PRODUCT_TYPE_CARELOCK_ACE");
            else if (gateMiniType)
                i.putExtra("EXTRAS_PRODUCT_TYPE", "PRODUCT_TYPE_CARELOCK_GATE_MINI");
            else if (uzType)
                i.putExtra("EXTRAS_PRODUCT_TYPE", "PRODUCT_TYPE_CARELOCK_UZ");
            else
                return;
            // The live data is reset before the CLD screen starts.
            MyNotificationManager.updateLiveStringData("");
            MyNotificationManager.updateLiveBooleanData(true);
            MyNotificationManager.updateLiveByteArrayData(new byte[]{});
            startActivity(i);
        });

        // The admin and restart buttons appear only in the FULL app.
        View adminButtons = inflatedMainView.findViewById(R.id.admin_buttons);
        adminButtons.setVisibility((DeviceScanActivity.appType != DeviceScanActivity.AppTypes.FULL) ? View.GONE : View.VISIBLE);

        View restartButton = inflatedMainView.findViewById(R.id.restart_button);
        restartButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            // The spinner's 5 s time-out covers the reboot; the disconnect handler then decides
            // what follows.
            showSpinner("Restarting...", 0);
            mBleConnection.aceApiImpl.setAceRestartAs(AceApi.UPGRADE_REBOOT_NORMAL);
        });

        adminButton = inflatedMainView.findViewById(R.id.admin_mode_button);
        adminButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            // The admin-mode command is sent only for UZ, and its reply is reported in
            // onEnterAdminMode.
            if (uzType) {
                mBleConnection.aceApiImpl.setAceAdminMode();
            }
        });

        getFixedKeyButton = findViewById(R.id.get_fixed_key_button);
        // This button appears only in debug UI; the key reply is handled in onRequestFixedKey.
        getFixedKeyButton.setOnClickListener(view -> mBleConnection.aceApiImpl.getAceFixedKey());
        getFixedKeyButton.setVisibility(DeviceScanActivity.debugUiMode ? View.VISIBLE : View.GONE);

        clearFixedKeyButton = findViewById(R.id.clear_fixed_key_button);
        // Removes the key from memory, from the result and from the FixedKeys preferences, then
        // sets the button from the in-memory map.
        clearFixedKeyButton.setOnClickListener(view -> {
            DeviceScanActivity.sAceFixedKeys.remove(aceAddress);
            pFixedKey = null;
            resultIntent.removeExtra("FIXED_KEY");
            SharedPreferences pref = getSharedPreferences("FixedKeys", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(aceAddress);
            editor.apply();
            // The button stays enabled only if the in-memory map still holds a key for this
            // address.
            clearFixedKeyButton.setEnabled(DeviceScanActivity.sAceFixedKeys.containsKey(aceAddress));
            showPositiveSnackbar("The FixedKey for ACE address [" + aceAddress + "] is now removed from the app.");
        });
        clearFixedKeyButton.setVisibility(DeviceScanActivity.debugUiMode ? View.VISIBLE : View.GONE);
        clearFixedKeyButton.setEnabled(DeviceScanActivity.sAceFixedKeys.containsKey(aceAddress));

        rssiExpandedGroup = inflatedMainView.findViewById(R.id.rssi_expanded_group);
        expandedOverlay = inflatedMainView.findViewById(R.id.expanded_overlay);

        thisDeviceRssiGroup = findViewById(R.id.this_device_rssi_group);
        thisDeviceRssiValue = inflatedMainView.findViewById(R.id.this_device_rssi_value);
        thisDeviceRssiBars = inflatedMainView.findViewById(R.id.this_device_rssi_bars);
        thisDeviceRssiLabel = inflatedMainView.findViewById(R.id.this_device_rssi_label);
        // This text shows until the first valid RSSI reply replaces it.
        thisDeviceRssiLabel.setText(R.string.this_lock_can_t_report_signal_strength);

        connectedDeviceRssiConstraintLayout = inflatedMainView.findViewById(R.id.connected_device_rssi_constraint_layout);
        connectedDeviceRssiValue = inflatedMainView.findViewById(R.id.connected_device_rssi_value);
        connectedDeviceRssiBars = inflatedMainView.findViewById(R.id.connected_device_rssi_bars);
        connectedDeviceRssiLabel = inflatedMainView.findViewById(R.id.connected_device_rssi_label);
        // The connected-device label depends on the route.
        connectedDeviceRssiLabel.setText(connectedThroughTm2 ? R.string.SIGNAL_STRENGTH_DETECTED_BY_TM2 : R.string.SIGNAL_STRENGTH_DETECTED_BY_PHONE);

        connectedDeviceOutputPowerGroup = inflatedMainView.findViewById(R.id.connected_device_output_power_group);
        connectedDeviceOutputPowerLabel = inflatedMainView.findViewById(R.id.connected_device_output_power_text);
        // The power text starts as not adjustable; a TM2 power reply replaces it.
        connectedDeviceOutputPowerLabel.setText(connectedThroughTm2 ? R.string.this_tm2_can_t_adjust_output_power : R.string.the_phone_can_t_adjust_output_power);
        connectedDeviceOutputPowerValue = findViewById(R.id.connected_device_output_power_value);

        expandOrCollapseRssiButton = inflatedMainView.findViewById(R.id.expand_collapse_rssi_button);
        expandOrCollapseRssiButton.setOnClickListener(view -> {
            toggleRssiExpandedView();
        });

        changeFwButton = inflatedMainView.findViewById(R.id.fw_version_change_button);
        // For UZ, DFU targets the factory address with its last byte plus one, wrapping at 0xFF:
        // ...:1A becomes ...:1B and ...:FF becomes ...:00. Other products use aceAddress.
        changeFwButton.setOnClickListener(v -> {
            if (!btServiceReady()) return;

            String targetAddress;
            // A UZ factory address that is not 17 characters long stops here.
            if (uzType) {
                if (factoryMacAddress.length() != 17)
                    return;

                String macPrefix = factoryMacAddress.substring(0, 15);
                String macSuffix = factoryMacAddress.substring(15, 17);
                // Only the last byte changes, masked with 0xFF so it wraps.
                targetAddress = macPrefix + String.format("%02x", ((Integer.parseInt(macSuffix, 16) + 1) & 0xFF));
                // Device address should be uppercase
                targetAddress = targetAddress.toUpperCase(Locale.ENGLISH);
            } else {
                // In the case of ACE and Gate Mini, we can just use the connected address
                targetAddress = aceAddress;
            }

            final String address = targetAddress;
            // The DFU start is posted, with DELAY_BEFORE_DFU as the delay.
            mHandler.postDelayed(() -> {
                Intent i = new Intent(AceInfoActivity.this, AceDfuActivity.class);
                i.putExtra("DEVICE_ADDRESS", address);
                i.putExtra("EXTRAS_PRODUCT_IMAGE_RESOURCE", mBleConnection.aceApiImpl.getProductPictureResourceId(productId, connectedThroughTm2));
                i.putExtra("EXTRAS_BATTERY_STATE", batteryState);
                i.putExtra("EXTRAS_CURRENT_FW", aceFwVersionNo);
                i.putExtra("EXTRAS_PRODUCT_ID", productId);
                i.putExtra("DEVICE_SERIALNUMBER", aceSerialNumber);
                if (aceType)
                    i.putExtra("EXTRAS_PRODUCT_TYPE", "PRODUCT_TYPE_CARELOCK_ACE");
                else if (gateMiniType)
                    i.putExtra("EXTRAS_PRODUCT_TYPE", "PRODUCT_TYPE_CARELOCK_GATE_MINI");
                else if (uzType)
                    i.putExtra("EXTRAS_PRODUCT_TYPE", "PRODUCT_TYPE_CARELOCK_UZ");
                else
                    return;
                // AUTO_UPDATE is passed when quick config queued the firmware update.
                if (autoUpdateFw == AutoFixStatus.QUEUED) {
                    i.putExtra("AUTO_UPDATE", true);
                }
                MyNotificationManager.updateLiveBooleanData(true);
                startActivity(i);
            }, DELAY_BEFORE_DFU);
        });

        convertLockButton = inflatedMainView.findViewById(R.id.change_carelock_model_button);
        // Only ACE and Gate Mini open the convert screen; fixUi decides whether the button is
        // enabled.
        convertLockButton.setOnClickListener(v -> {
            if (!btServiceReady()) return;

            final Intent i = new Intent(AceInfoActivity.this, ConvertLockActivity.class);
            i.putExtra("DEVICE_ADDRESS", aceAddress);
            i.putExtra("EXTRAS_PRODUCT_IMAGE_RESOURCE", mBleConnection.aceApiImpl.getProductPictureResourceId(productId, connectedThroughTm2));
            i.putExtra("EXTRAS_BATTERY_STATE", batteryState);
            i.putExtra("EXTRAS_BATTERY_VOLTAGE_STRING", batteryVoltageString);
            i.putExtra("EXTRAS_CURRENT_FW", aceFwVersionNo);
            i.putExtra("EXTRAS_PRODUCT_ID", productId);
            i.putExtra("DEVICE_SERIALNUMBER", aceSerialNumber);
            // UZ is not offered here, unlike the CLD and DFU screens.
            if (aceType)
                i.putExtra("EXTRAS_PRODUCT_TYPE", "PRODUCT_TYPE_CARELOCK_ACE");
            else if (gateMiniType)
                i.putExtra("EXTRAS_PRODUCT_TYPE", "PRODUCT_TYPE_CARELOCK_GATE_MINI");
            else
                return;
            MyNotificationManager.updateLiveBooleanData(true);
            startActivity(i);
        });
        // The button starts disabled until fixUi has judged the product and access.
        convertLockButton.setEnabled(false);

        changeBatteryTypeButton = inflatedMainView.findViewById(R.id.change_battery_type_button);
        // This dialog is available without a ready connection check; OK writes only when a type is
        // chosen.
        changeBatteryTypeButton.setOnClickListener(view -> {
            View dialogView = LayoutInflater.from(AceInfoActivity.this).inflate(R.layout.change_battery_type_dialog, null);

            TextView batteryTypeInfoAce, batteryTypeInfoGateMini;

            batteryTypeInfoAce = dialogView.findViewById(R.id.battery_type_info_ace);
            batteryTypeInfoGateMini = dialogView.findViewById(R.id.battery_type_info_gate_mini);
            TextView currentBatteryType = dialogView.findViewById(R.id.current_battery_type);
            RadioButton batteryNewAutoLithium = dialogView.findViewById(R.id.battery_type_lithium_radio_button);
            RadioButton batteryNewAutoAA = dialogView.findViewById(R.id.battery_type_aa_radio_button);
            RadioButton batteryNewLithium = dialogView.findViewById(R.id.battery_type_li_ion_radio_button);
            RadioButton batteryOldLithium = dialogView.findViewById(R.id.battery_type_force_lithium_radio_button);
            RadioButton batteryOldAA = dialogView.findViewById(R.id.battery_type_force_aa_radio_button);
            RadioButton batteryGateMini4xAA = dialogView.findViewById(R.id.battery_type_4xaa_radio_button);

            // ACE needs firmware 248 or newer; products other than ACE and Gate Mini open nothing.
            if (aceType) {
                if (aceFwVersionNo < 248) {
                    showAlertMessage(getString(R.string.TITLE_ACTIVITY_SETTINGS_ACE), getString(R.string.fw_too_old, "2.4.8"), () -> {});
                    return;
                }
            } else if (!gateMiniType) {
                return;
            }

            // The intro text matches the product family.
            batteryTypeInfoAce.setVisibility(aceType ? View.VISIBLE : View.GONE);
            batteryTypeInfoGateMini.setVisibility(gateMiniType ? View.VISIBLE : View.GONE);
            currentBatteryType.setText(batteryTypeText.getText());

            batteryNewAutoLithium.setVisibility(gateMiniType ? View.GONE : View.VISIBLE);
            batteryNewAutoAA.setVisibility(gateMiniType ? View.GONE : View.VISIBLE);
            // The forced and plain types appear for Gate Mini or in the FULL app.
            batteryNewLithium.setVisibility(!gateMiniType && (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.FULL) ? View.GONE : View.VISIBLE);
            batteryOldLithium.setVisibility(!gateMiniType && (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.FULL) ? View.GONE : View.VISIBLE);
            batteryOldAA.setVisibility(!gateMiniType && (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.FULL) ? View.GONE : View.VISIBLE);

            boolean showNewGateMiniBatteryType = false;
            // The 4xAA option is for Gate Mini from firmware 103.
            if (gateMiniType && (aceFwVersionNo >= 103)) {
                showNewGateMiniBatteryType = true;
            }
            batteryGateMini4xAA.setVisibility(showNewGateMiniBatteryType ? View.VISIBLE : View.GONE);

            // The radio matching the last GET reply is checked, so the dialog shows the lock's
            // setting.
            batteryNewAutoLithium.setChecked(batteryTypeSetting == AceApi.NEW_BATTERY_TYPE_AUTO_MNO2);
            batteryNewAutoAA.setChecked(batteryTypeSetting == AceApi.NEW_BATTERY_TYPE_AUTO_AA);
            batteryNewLithium.setChecked(batteryTypeSetting == AceApi.NEW_BATTERY_TYPE_NORMAL);
            batteryOldLithium.setChecked(batteryTypeSetting == AceApi.NEW_BATTERY_TYPE_MNO2);
            batteryOldAA.setChecked(batteryTypeSetting == AceApi.NEW_BATTERY_TYPE_AA);
            batteryGateMini4xAA.setChecked(batteryTypeSetting == AceApi.NEW_BATTERY_TYPE_4XAA);

            // An open dialog is cancelled so only one exists.
            if (setBatteryTypeDialog != null && setBatteryTypeDialog.isShowing()) {
                setBatteryTypeDialog.cancel();
            }
            setBatteryTypeDialog = new AlertDialog.Builder(AceInfoActivity.this).setTitle(null).setView(dialogView)
                    .setNegativeButton(getString(R.string.CANCEL), (dialog, id) -> dialog.dismiss())
                    .setPositiveButton(getString(R.string.OK), (dialog, id) -> {
                        int newBatteryType = -1;

                        if (batteryNewAutoLithium.isChecked())
                            newBatteryType = AceApi.NEW_BATTERY_TYPE_AUTO_MNO2;
                        else if (batteryNewAutoAA.isChecked())
                            newBatteryType = AceApi.NEW_BATTERY_TYPE_AUTO_AA;
                        else if (batteryNewLithium.isChecked())
                            newBatteryType = AceApi.NEW_BATTERY_TYPE_NORMAL;
                        else if (batteryOldLithium.isChecked())
                            newBatteryType = AceApi.NEW_BATTERY_TYPE_MNO2;
                        else if (batteryOldAA.isChecked())
                            newBatteryType = AceApi.NEW_BATTERY_TYPE_AA;
                        else if (batteryGateMini4xAA.isChecked())
                            newBatteryType = AceApi.NEW_BATTERY_TYPE_4XAA;

                        // The type is written and then read back, which updates
                        // batteryTypeSetting.
                        if (newBatteryType != -1) {
                            mBleConnection.aceApiImpl.setAceBatteryType(newBatteryType);
                            mBleConnection.aceApiImpl.getAceBatteryType();
                        }
                    })
                    .show();

        });

        changeTimeButton = inflatedMainView.findViewById(R.id.change_time_button);
        // The time is chosen in three steps: date, time, and the UTC offset when the lock supports
        // one. Each step sets fields on a copy of lockDateTime, and the time is written only at
        // the end.
        changeTimeButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            // Before the first time read, the pickers start from the phone's time.
            if (lockDateTime == null)
                lockDateTime = new GregorianCalendar();

            // Create temp calendar that we can update with chosen date and time
            final Calendar calendar = (Calendar)lockDateTime.clone();

            // The anonymous subclass adds nothing to DatePickerDialog.
            datePickerDialog = new DatePickerDialog(AceInfoActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // Only the date fields change; the time keeps the lock's value until the time
                    // picker.
                    calendar.set(year, month, dayOfMonth);
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "Date set: " + dateFormat.format(calendar.getTime()));

                    TimePickerDialog timePicker;
                    timePicker = new TimePickerDialog(AceInfoActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            // Seconds keep the lock's value.
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            DeviceScanActivity.logVerbose("MyApp_AceInfo", "Time set: " + dateFormat.format(calendar.getTime()));

                            // Only locks that reported an offset get the offset step.
                            if (utcOffsetAvailable) {
                                // Ask for the UTC offset
                                AlertDialog.Builder builder = new AlertDialog.Builder(AceInfoActivity.this);
                                builder.setTitle("UTC offset");
                                NumberPicker picker = new NumberPicker(AceInfoActivity.this);
                                // The picker allows 0..24 and starts at the lock's last offset.
                                picker.setMinValue(0);
                                picker.setMaxValue(24);
                                picker.setWrapSelectorWheel(true);
                                picker.setValue(aceUtcOffset);
                                builder.setView(picker);
                                // This handler is replaced below, so it never runs.
                                builder.setPositiveButton(getString(R.string.OK), (dialog, id) -> {
                                    TextViewCompat.setTextAppearance(local_time_value, infoTextStyle);
                                    mBleConnection.aceApiImpl.setAceTime(calendar);
                                    mBleConnection.aceApiImpl.getAceTime();
                                });
                                builder.setNegativeButton(getString(R.string.CANCEL), (dialog, id) -> {
                                });

                                AlertDialog dialogUtc = builder.show();

                                // Button listener in order to avoid automatic dismissal on button press
                                Button okButton = dialogUtc.getButton(AlertDialog.BUTTON_POSITIVE);
                                okButton.setOnClickListener(view1 -> {
                                    // Send the new offset to the Carelock
                                    int newOffset = picker.getValue();
                                    // The offset is written and read back before the time.
                                    mBleConnection.aceApiImpl.setAceUtcOffset(newOffset);
                                    mBleConnection.aceApiImpl.getAceUtcOffset();
                                    TextViewCompat.setTextAppearance(local_time_value, infoTextStyle);
                                    mBleConnection.aceApiImpl.setAceTime(calendar);
                                    mBleConnection.aceApiImpl.getAceTime();
                                    dialogUtc.dismiss();
                                });
                            } else {
                                TextViewCompat.setTextAppearance(local_time_value, infoTextStyle);
                                mBleConnection.aceApiImpl.setAceTime(calendar);
                                mBleConnection.aceApiImpl.getAceTime();
                            }
                        }
                    }, lockDateTime.get(Calendar.HOUR_OF_DAY), lockDateTime.get(Calendar.MINUTE), true) {
                    };
                    // Sync here sets only hour and minute from the phone and keeps the chosen
                    // date.
                    timePicker.setButton(AlertDialog.BUTTON_NEUTRAL, "Sync with phone", (dialog, id) -> {
                        Calendar phoneCalendar = new GregorianCalendar();
                        calendar.set(Calendar.HOUR_OF_DAY, phoneCalendar.get(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE, phoneCalendar.get(Calendar.MINUTE));
                        TextViewCompat.setTextAppearance(local_time_value, infoTextStyle);
                        mBleConnection.aceApiImpl.setAceTime(calendar);
                        mBleConnection.aceApiImpl.getAceTime();
                    });
                    timePicker.show();
                }
            }, lockDateTime.get(Calendar.YEAR), lockDateTime.get(Calendar.MONTH), lockDateTime.get(Calendar.DAY_OF_MONTH)) {
            };

            // Sync on the date step writes the phone's full current time at once.
            datePickerDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Sync with phone", (dialog, id) -> {
                calendar.setTimeInMillis(System.currentTimeMillis());
                mBleConnection.aceApiImpl.setAceTime(calendar);
                mBleConnection.aceApiImpl.getAceTime();
            });

            datePickerDialog.show();
            // The button texts can be changed only after show has created the buttons.
            datePickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getString(R.string.OK));
            datePickerDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(getString(R.string.CANCEL));
        });
        // The button is enabled by the first time reply.
        changeTimeButton.setEnabled(false);

        utc_offset_text = inflatedMainView.findViewById(R.id.utc_offset_text);
        // The offset row is hidden until onConfigUtcOffset reports support.
        utc_offset_text.setVisibility(View.GONE);
        utc_offset_value = inflatedMainView.findViewById(R.id.utc_offset_value);
        utc_offset_value.setVisibility(View.GONE);
        local_time_value = inflatedMainView.findViewById(R.id.local_time_value);
        local_time_value.setEnabled(false);
        // This is cleared so a reconnect waits for a fresh read.
        lockDateTime = null;

        low_battery_sound_group = inflatedMainView.findViewById(R.id.low_battery_sound_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.low_battery_sound_not_default_value), "lowBatterySoundWarning");
        low_battery_sound_switch = inflatedMainView.findViewById(R.id.low_battery_sound_switch);
        low_battery_sound_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!btServiceReady()) return;

            // Skip when the state already matches the tag, so programmatic updates send no commands
            if ((boolean)low_battery_sound_switch.getTag() == isChecked) return;

            // Both warnings are written together, taking the other one from its switch.
            mBleConnection.aceApiImpl.setAceBattWarningAction(isChecked, low_battery_light_switch.isChecked());
            mBleConnection.aceApiImpl.getAceBattWarningAction();
        });
        low_battery_sound_switch_label = inflatedMainView.findViewById(R.id.low_battery_sound_switch_label);
        low_battery_sound_label = inflatedMainView.findViewById(R.id.low_battery_sound_label);
        low_battery_sound_label.setTag("lowBatterySoundWarning_DISPLAY_NAME");
        // The switch starts disabled and is enabled by the first successful read.
        setSwitchEnabled(low_battery_sound_switch, low_battery_sound_switch_label, low_battery_sound_label, false);
        // A false tag means a first read of false sends nothing.
        low_battery_sound_switch.setTag(false);

        low_battery_light_group = inflatedMainView.findViewById(R.id.low_battery_light_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.low_battery_light_not_default_value), "lowBatteryLightWarning");
        low_battery_light_switch = inflatedMainView.findViewById(R.id.low_battery_light_switch);
        low_battery_light_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!btServiceReady()) return;

            // Skip when the state already matches the tag, so programmatic updates send no commands
            if ((boolean)low_battery_light_switch.getTag() == isChecked) return;

            mBleConnection.aceApiImpl.setAceBattWarningAction(low_battery_sound_switch.isChecked(), isChecked);
            mBleConnection.aceApiImpl.getAceBattWarningAction();
        });
        low_battery_light_switch_label = inflatedMainView.findViewById(R.id.low_battery_light_switch_label);
        low_battery_light_label = inflatedMainView.findViewById(R.id.low_battery_light_label);
        low_battery_light_label.setTag("lowBatteryLightWarning_DISPLAY_NAME");
        low_battery_light_switch.setTag(false);
        setSwitchEnabled(low_battery_light_switch, low_battery_light_switch_label, low_battery_light_label, false);

        reedSwitchGroup = inflatedMainView.findViewById(R.id.reed_switch_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.reed_switch_not_default_value), "magneticSensor");
        reedSwitch = inflatedMainView.findViewById(R.id.reed_switch);
        reedSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!btServiceReady()) return;

            // Skip when the state already matches the tag, so programmatic updates send no commands
            if ((boolean)reedSwitch.getTag() == isChecked) return;

            // The reed setting is written and then read back.
            mBleConnection.aceApiImpl.setAceReed(isChecked);
            mBleConnection.aceApiImpl.getAceReed();
        });
        reedSwitchLabel = inflatedMainView.findViewById(R.id.reed_switch_label);
        reedLabel = inflatedMainView.findViewById(R.id.reed_label);
        reedLabel.setTag("magneticSensor_DISPLAY_NAME");
        // The reed switch is enabled by its read reply only when that read succeeds.
        setSwitchEnabled(reedSwitch, reedLabel, reedSwitchLabel, false);
        reedSwitch.setTag(false);

        fireUnlockGroup = inflatedMainView.findViewById(R.id.fire_unlock_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.fire_unlock_not_default_value), "fireAlarmUnlock");
        fireUnlockSwitch = inflatedMainView.findViewById(R.id.fire_unlock_switch);
        fireUnlockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!btServiceReady()) return;

            // Skip when the state already matches the tag, so programmatic updates send no commands
            if ((boolean)fireUnlockSwitch.getTag() == isChecked) return;

            // The cached direction is written with the new fire flag.
            mBleConnection.aceApiImpl.setAceLockFlags(counterClockwiseFlag, isChecked);
            mBleConnection.aceApiImpl.getAceLockFlags();

            // The warning updates at once from the switch state.
            fixFireAlarmUnlockUI(aceLockType);
        });

        fireUnlockSwitchLabel = inflatedMainView.findViewById(R.id.fire_unlock_switch_label);
        fireUnlockSwitch.setTag(false);

        fireUnlockLabel = inflatedMainView.findViewById(R.id.fire_unlock_label);
        fireUnlockLabel.setTag("fireAlarmUnlock_DISPLAY_NAME");

        fireUnlockWarningLabel = inflatedMainView.findViewById(R.id.fire_unlock_warning_label);
        // The label opens the text that fixFireAlarmUnlockUI set.
        fireUnlockWarningLabel.setOnClickListener(view -> showAlertMessage(getString(R.string.TITLE_ACTIVITY_SETTINGS_ACE), fireUnlockWarningMsg, () -> {}));

        setSwitchEnabled(fireUnlockSwitch, fireUnlockLabel, fireUnlockSwitchLabel, false);

        holdTimeGroup = inflatedMainView.findViewById(R.id.hold_time_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.hold_time_not_default_value), "holdTime");
        holdTimeWarningLabel = inflatedMainView.findViewById(R.id.hold_time_warning_label);
        holdTimeWarningLabel.setOnClickListener(view -> showAlertMessage(getString(R.string.TITLE_ACTIVITY_SETTINGS_ACE), getString(R.string.hold_time_warning_text), () -> {}));
        holdTimeSpinner = inflatedMainView.findViewById(R.id.hold_time_seconds_spinner);
        // -1 marks the hold time as unknown; the listener sends nothing until the first read sets
        // the real index.
        holdTimeSpinner.setTag(-1);

        holdTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!btServiceReady()) return;

                // Spinner positions are never -1, so this reset branch never runs.
                if (position == -1 && (int)holdTimeSpinner.getTag() != 0) {
                    mHandler.postDelayed(() -> AceInfoActivity.this.runOnUiThread(() -> {
                        // Restore the last known selection
                        holdTimeSpinner.setSelection((int)holdTimeSpinner.getTag(), false);
                    }), 1);
                    return;
                }

                // Nothing is sent before the lock has reported its hold time (tag -1).
                if ((int)holdTimeSpinner.getTag() == position || (int)holdTimeSpinner.getTag() == -1) return;

                // The position is the hold time itself.
                mBleConnection.aceApiImpl.setAceHoldTime(position);
                mBleConnection.aceApiImpl.getAceHoldTime();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showNegativeSnackbar("Nothing selected");
            }
        });
        holdTimeLabel = inflatedMainView.findViewById(R.id.hold_time_label);
        holdTimeLabel.setTag("holdTime_DISPLAY_NAME");
        // fixHoldTimeUI enables the spinner once the lock type is known.
        setSpinnerEnabled(holdTimeSpinner, holdTimeLabel, false);

        autolockDelayGroup = inflatedMainView.findViewById(R.id.autolock_delay_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.autolock_delay_not_default_value), "autolockDelay");
        autolockDelayLabel = inflatedMainView.findViewById(R.id.autolock_delay_label);
        autolockDelayLabel.setTag("autolockDelay_DISPLAY_NAME");
        autolockDelaySpinner = inflatedMainView.findViewById(R.id.autolock_delay_seconds_spinner);
        // -1 marks the delay as unknown; position 0 is the placeholder.
        autolockDelaySpinner.setTag(-1);

        autolockDelaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!btServiceReady()) return;

                // From position 10 on, the entries step in tens
                if (position >= 10) {
                    // This maps a position to the delay index, so position 12 becomes 30, which is
                    // sent as 300.
                    position -= 9;
                    position *= 10;
                }

                // The tag holds the index, not the spinner position.
                int spinnerTag = (int)autolockDelaySpinner.getTag();

                // Choosing the placeholder puts back the stored delay's position.
                if (position == 0 && spinnerTag != -1) {
                    mHandler.postDelayed(() -> AceInfoActivity.this.runOnUiThread(() -> {
                        // Map the stored value back to its spinner position
                        autolockDelaySpinner.setSelection((spinnerTag >= 10 ? spinnerTag / 10 + 9 : spinnerTag), false);
                    }), 1);
                    return;
                }

                // Position 0 is the placeholder, never a delay to send.
                if (spinnerTag == position || position == 0) return;

                // The lock value is the index times ten, as onConfigAutoLockDelay divides it.
                mBleConnection.aceApiImpl.setAutoLockDelay(position * 10);
                mBleConnection.aceApiImpl.getAutoLockDelay();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showNegativeSnackbar("Nothing selected");
            }
        });
        // onConfigLockType enables this only for the autolock type.
        setSpinnerEnabled(autolockDelaySpinner, autolockDelayLabel, false);

        unlockSoundGroup = inflatedMainView.findViewById(R.id.unlock_sound_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.unlock_sound_not_default_value), "unlockSound");
        unlockSoundLabel = inflatedMainView.findViewById(R.id.unlock_sound_label);
        unlockSoundLabel.setTag("unlockSound_DISPLAY_NAME");
        unlockSoundSpinner = inflatedMainView.findViewById(R.id.unlock_sound_spinner);
        unlockSoundSpinner.setTag(0);

        unlockSoundSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!btServiceReady()) return;

                if (position == 0 && (int)unlockSoundSpinner.getTag() != 0) {
                    mHandler.postDelayed(() -> AceInfoActivity.this.runOnUiThread(() -> {
                        // Restore the last known selection
                        unlockSoundSpinner.setSelection((int)unlockSoundSpinner.getTag(), false);
                    }), 1);
                    return;
                }

                if ((int)unlockSoundSpinner.getTag() == position) return;

                // The volume is sent as position - 1 and then read back.
                mBleConnection.aceApiImpl.setAceAudioVolume(position - 1);
                mBleConnection.aceApiImpl.getAceAudioVolume();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showNegativeSnackbar("Nothing selected");
            }
        });
        setSpinnerEnabled(unlockSoundSpinner, unlockSoundLabel, false);

        lockTypeGroup = inflatedMainView.findViewById(R.id.lock_type_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.lock_type_not_default_value), "lockType");
        lockTypeLabel = inflatedMainView.findViewById(R.id.lock_type_label);
        lockTypeLabel.setTag("lockType_DISPLAY_NAME");
        lockTypeSpinner = inflatedMainView.findViewById(R.id.lock_type_spinner);
        lockTypeSpinner.setTag(0);

        lockTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The tag is read before the ready check, and the restore lambda captures it.
                int tag = (int)lockTypeSpinner.getTag();
                if (!btServiceReady()) return;

                if (position == 0 && tag != 0) {
                    mHandler.postDelayed(() -> AceInfoActivity.this.runOnUiThread(() -> {
                        // Restore the last known selection
                        lockTypeSpinner.setSelection(tag, false);
                    }), 1);
                    return;
                }

                if (tag == position) return;

                // Lock types are sent as position - 1; the reply may also turn on the reed switch.
                mBleConnection.aceApiImpl.setAceLockType(position - 1);
                mBleConnection.aceApiImpl.getAceLockType();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showNegativeSnackbar("Nothing selected");
            }
        });
        setSpinnerEnabled(lockTypeSpinner, lockTypeLabel, false);

        lockRotationGroup = inflatedMainView.findViewById(R.id.lock_rotation_direction_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.lock_rotation_direction_not_default_value), "unlockDirection");
        lockRotationLabel = inflatedMainView.findViewById(R.id.lock_rotation_direction_label);
        lockRotationLabel.setTag("unlockDirection_DISPLAY_NAME");
        lockRotationSpinner = inflatedMainView.findViewById(R.id.lock_rotation_spinner);
        lockRotationSpinner.setTag(0);

        lockRotationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!btServiceReady()) return;

                if (position == 0 && (int)lockRotationSpinner.getTag() != 0) {
                    mHandler.postDelayed(() -> AceInfoActivity.this.runOnUiThread(() -> {
                        // Restore the last known selection
                        lockRotationSpinner.setSelection((int)lockRotationSpinner.getTag(), false);
                    }), 1);
                    return;
                }

                if ((int)lockRotationSpinner.getTag() == position) return;

                // Position 2 means counter-clockwise, written together with the cached fire flag.
                mBleConnection.aceApiImpl.setAceLockFlags(position == 2, fireUnlockFlag);
                mBleConnection.aceApiImpl.getAceLockFlags();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showNegativeSnackbar("Nothing selected");
            }
        });
        setSpinnerEnabled(lockRotationSpinner, lockRotationLabel, false);

        buttonActionGroup = inflatedMainView.findViewById(R.id.button_action_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.button_action_not_default_value), "buttonAction");
        buttonActionSpinner = inflatedMainView.findViewById(R.id.button_action_spinner);
        buttonActionSpinner.setTag(0);

        buttonActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!btServiceReady()) return;

                if (position == 0 && (int)buttonActionSpinner.getTag() != 0) {
                    mHandler.postDelayed(() -> AceInfoActivity.this.runOnUiThread(() -> {
                        // Restore the last known selection
                        buttonActionSpinner.setSelection((int)buttonActionSpinner.getTag(), false);
                    }), 1);
                    return;
                }

                if ((int)buttonActionSpinner.getTag() == position) return;

                // The action is sent as position - 1, cast to a byte.
                mBleConnection.aceApiImpl.setAceButtonAction((byte)(position - 1));
                mBleConnection.aceApiImpl.getAceButtonAction();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showNegativeSnackbar("Nothing selected");
            }
        });
        buttonActionLabel = inflatedMainView.findViewById(R.id.button_action_label);
        buttonActionLabel.setTag("buttonAction_DISPLAY_NAME");
        setSpinnerEnabled(buttonActionSpinner, buttonActionLabel, false);

        fireAlarmTimeoutGroup = inflatedMainView.findViewById(R.id.fire_unlock_time_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.fire_unlock_time_not_default_value), "fireAlarmUnlockTimeout");
        // This row is hidden until fixUi shows it, which it does for UZ.
        fireAlarmTimeoutGroup.setVisibility(View.GONE);
        fireAlarmTimeoutLabel = inflatedMainView.findViewById(R.id.fire_unlock_time_label);
        fireAlarmTimeoutLabel.setTag("fireAlarmUnlockTimeout_DISPLAY_NAME");
        fireAlarmTimeoutSpinner = inflatedMainView.findViewById(R.id.fire_unlock_time_spinner);
        fireAlarmTimeoutSpinner.setTag(0);

        fireAlarmTimeoutSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!btServiceReady()) return;

                if (position == 0 && (int)fireAlarmTimeoutSpinner.getTag() != 0) {
                    mHandler.postDelayed(() -> AceInfoActivity.this.runOnUiThread(() -> {
                        // Restore the last known selection
                        fireAlarmTimeoutSpinner.setSelection((int)fireAlarmTimeoutSpinner.getTag(), false);
                    }), 1);
                    return;
                }

                if ((int)fireAlarmTimeoutSpinner.getTag() == position) return;

                // The timeout is sent as position - 1 and then read back.
                mBleConnection.aceApiImpl.setAceFireAlarmTimeout(position - 1);
                mBleConnection.aceApiImpl.getAceFireAlarmTimeout();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showNegativeSnackbar("Nothing selected");
            }
        });

        setSpinnerEnabled(fireAlarmTimeoutSpinner, fireAlarmTimeoutLabel, false);

        // Not in the LIGHT app. After a 100 ms vibration this opens the MAC and secret dialog,
        // whose buttons act only while BLE is ready.
        bleAddressValue.setOnLongClickListener(view -> {
            // Returning false in LIGHT lets the long press fall through.
            if (DeviceScanActivity.appType == DeviceScanActivity.AppTypes.LIGHT) {
                return false;
            }

            if (!btServiceReady()) return false;

            // Amplitude -1 is the platform's default amplitude.
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(100, -1);
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(vibrationEffect);
            View dialogView = LayoutInflater.from(AceInfoActivity.this).inflate(R.layout.change_mac_dialog, null);

            // The address controls show only if the lock answered the MAC commands.
            dialogView.findViewById(R.id.change_mac_address_view).setVisibility(!uicrApiAvailable ? View.GONE : View.VISIBLE);

            TextView factoryMacTextView = dialogView.findViewById(R.id.factory_mac_address_text);
            factoryMacTextView.setText(factoryMacAddress);

            String currentMacAddressString;

            // With a custom address set, the field is prefilled with it; otherwise it gets the
            // prefix alone.
            if (!currentMacAddress.equalsIgnoreCase("FF:FF:FF:FF:FF:FF")) {
                currentMacAddressString = currentMacAddress.toUpperCase(Locale.ROOT);
                EditText newMacAddressEditText = dialogView.findViewById(R.id.new_mac_address_text);
                newMacAddressEditText.setText(currentMacAddressString);
            } else {
                // The prefix alone is a starting point for typing the rest of the address.
                EditText newMacAddressEditText = dialogView.findViewById(R.id.new_mac_address_text);
                newMacAddressEditText.setText("18:E2:88:");
                currentMacAddressString = "Not set";
            }

            TextView currentMacTextView = dialogView.findViewById(R.id.current_mac_address_text);
            currentMacTextView.setText(currentMacAddressString);

            Button clearMacAddressButton = dialogView.findViewById(R.id.clear_mac_address_button);
            clearMacAddressButton.setOnClickListener(v -> {
                if (!btServiceReady()) return;

                // The button disables itself at once so it cannot be pressed twice.
                v.setEnabled(false);
                TextView macTextView = dialogView.findViewById(R.id.current_mac_address_text);
                macTextView.setText("Not set");
                // All FF is what the lock reports when no custom address is set; the reply in
                // onConfigUicr then disconnects or updates the TM2.
                mBleConnection.aceApiImpl.setAceMac("FF:FF:FF:FF:FF:FF");
            });
            // Clearing is offered only while a custom address is set.
            clearMacAddressButton.setEnabled(!currentMacAddress.equalsIgnoreCase("FF:FF:FF:FF:FF:FF"));

            Button setMacAddressButton = dialogView.findViewById(R.id.set_mac_address_button);
            setMacAddressButton.setOnClickListener(v -> {
                if (!btServiceReady()) return;

                EditText newMacAddressText = dialogView.findViewById(R.id.new_mac_address_text);
                // The text is lower-cased and parsed as hex by AceApiImpl.hexStringToByteArray.
                String newBleMacAddress = newMacAddressText.getText().toString().toLowerCase(Locale.ROOT);
                byte[] bleAddressBytes = AceApiImpl.hexStringToByteArray(newBleMacAddress);
                // The address is valid only when it parses to six bytes starting 18 E2 88, which
                // matches the prefill.
                boolean macAddressOk = (bleAddressBytes.length == 6) & BleConnection.startsWithBytes(bleAddressBytes, new byte[]{(byte) 0x18, (byte) 0xe2, (byte) 0x88});
                if (macAddressOk) {
                    TextView macTextView = dialogView.findViewById(R.id.current_mac_address_text);
                    macTextView.setText(newBleMacAddress);
                    mBleConnection.aceApiImpl.setAceMac(newBleMacAddress);
                    clearMacAddressButton.setEnabled(true);
                } else {
                    showAlertMessage("Setting new BLE MAC address", "The provided BLE MAC address is not a valid MAC address\n" +
                            "The format should be \"18:E2:88:xx:xx:xx\", with or without colons [:].", () -> {
                    });
                }
            });

            Button generateNewSecretButton = dialogView.findViewById(R.id.generate_new_secret_button);
            generateNewSecretButton.setOnClickListener(v -> {
                if (!btServiceReady()) return;

                // The reply opens the secret dialog only while this dialog is showing.
                mBleConnection.aceApiImpl.generateCustomSecret();
            });

            Button clearSecretButton = dialogView.findViewById(R.id.clear_secret_button);
            clearSecretButton.setOnClickListener(v -> {
                if (!btServiceReady()) return;

                // Through a TM2, the delete reply requests a new fixed key.
                mBleConnection.aceApiImpl.deleteCustomSecret();
            });

            // An open dialog is cancelled so only one exists.
            if (setMacAddressDialog != null && setMacAddressDialog.isShowing()) {
                setMacAddressDialog.cancel();
            }
            setMacAddressDialog = new AlertDialog.Builder(AceInfoActivity.this).setTitle(null).setView(dialogView)
                    .setNegativeButton("Done", (dialog, id) -> dialog.dismiss())
                    .show();
            return true;
        });

        quickFixView = inflatedMainView.findViewById(R.id.quick_fix_view);
        cldInfoText = inflatedMainView.findViewById(R.id.cld_info_text);
        settingsInfoText = inflatedMainView.findViewById(R.id.settings_info_text);
        fixAllButton = inflatedMainView.findViewById(R.id.quick_fix_button);
        // The button opens quick config through the CLD check.
        fixAllButton.setOnClickListener(view -> {
            showQuickConfigDialog(false);
        });

        // The view starts collapsed; the listener added here scrolls it into view after the layout
        // transition.
        setRssiViewExpanded(false);
    }

    /**
     * Starts a new CLD check for the lock, or for fakeBleAddress, and marks it as in progress. The
     * result arrives as a CLD_CHECK_RESPONSE broadcast.
     */
    private void cldRetry() {
        quickConfigDialog.setCldState(1);
        cldStatus = CldStatus.WORKING;
        cldChecked = false;
        // The previous worker reference is dropped before a new one is made.
        cldAsyncWorker = null;
        // The worker is built with this activity as its context.
        cldAsyncWorker = new CldAsyncWorker(AceInfoActivity.this, (fakeBleAddress.isEmpty() ? aceAddress : fakeBleAddress));
    }

    /**
     * Turns the dialog's item states into the task queue. The firmware update is queued when its
     * state is 0, and the CLD firmware update only when no lock update is queued, since DFU
     * success updates CLD itself. The same rule applies to conversion and the CLD type. Settings
     * are queued when the defaults state is 0.
     */
    private void startQuickConfig() {
        // State 0 means the lock's firmware is not acceptable.
        autoUpdateFw = quickConfigDialog.fwVersionState == 0 ? AutoFixStatus.QUEUED : AutoFixStatus.NA;
        // A false CLD firmware state means CLD holds a different version.
        autoUpdateFwCldStatus = quickConfigDialog.cldFwVersionState ? AutoFixStatus.NA : AutoFixStatus.QUEUED;
        // A queued lock update already sends the new version to CLD on success.
        autoUpdateFwCldStatus = autoUpdateFw == AutoFixStatus.QUEUED ? AutoFixStatus.NA : autoUpdateFwCldStatus;
        // The conversion needs a default product ID; without one it stays NA.
        autoConvertLockTypeTarget = -1;
        if (defaultSettings != null) {
            LockSettingsEntry entry = defaultSettings.get("productId");
            if (entry != null) {
                autoConvertLockTypeTarget = entry.getIntValue();
            }
        }
        // State 0 means the product differs from the default.
        autoConvertLockType = quickConfigDialog.productIdState == 0 ? AutoFixStatus.QUEUED : AutoFixStatus.NA;
        // Without a target, no conversion is queued.
        autoConvertLockType = autoConvertLockTypeTarget == -1 ? AutoFixStatus.NA : autoConvertLockType;
        // The target is kept where onRequestFixedKey finds it.
        wantToConvertLockTo = (autoConvertLockType == AutoFixStatus.QUEUED ? autoConvertLockTypeTarget : -1);
        autoConvertLockTypeCldStatus = quickConfigDialog.cldLockTypeState ? AutoFixStatus.NA : AutoFixStatus.QUEUED;
        // A queued conversion already updates CLD in changeAceProductId.
        autoConvertLockTypeCldStatus = autoConvertLockType == AutoFixStatus.QUEUED ? AutoFixStatus.NA : autoConvertLockTypeCldStatus;
        // State 0 means at least one setting differs.
        autoFixSettings = quickConfigDialog.defaultSettingsState == 0 ? AutoFixStatus.QUEUED : AutoFixStatus.NA;
        // Only a queued task starts processing; otherwise the dialog just closes.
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
     * Runs one queued step in a fixed order: firmware, conversion, settings, CLD firmware, CLD
     * type. Each step's completion, whether a DFU broadcast, a reconnect and reread, a settings
     * reread or a CLD reply, leads back through handleAutoFixStatusChange, which calls this again
     * for the next step. With CLD unreachable, nothing runs and the screen ends.
     */
    private void processQuickConfig() {
        if (!autoFixInProgress)
            return;
        // Every task needs CLD, so an unreachable CLD ends the whole run.
        if (cldStatus == CldStatus.UNREACHABLE) {
            quickConfigSpinner.showResult(LoadingSpinner2.RESULT_FAILURE,
                    cldAdditionalInfo + "\n\n" + "The action cannot be completed without a connection to CLD.", 0, () -> {
                        // 0 is RESULT_CANCELED.
                        intentResultCode = 0;
                        finish();
                    }, 0);
        } else if (autoUpdateFw == AutoFixStatus.QUEUED) {
            DeviceScanActivity.logDebug("MyApp_AceInfo", "QuickConfig: Updating lock FW");
            // Simulate that the FW-button was clicked
            changeFwButton.callOnClick();
            // The rest is triggered by DFU Activity result
        } else if (autoConvertLockType == AutoFixStatus.QUEUED) {
            stopHandler(mRssiHandler);
            stopHandler(mHandler);
            // ACE, and Gate Mini without a key, need the key first; onRequestFixedKey converts to
            // wantToConvertLockTo when it arrives.
            boolean needsFixedKey = aceType || (gateMiniType && pFixedKey == null);
            if (needsFixedKey) {
                // Ensure we have fixed key, then restart the process and
                // actual conversion will run correctly
                mBleConnection.aceApiImpl.getAceFixedKey();
                DeviceScanActivity.logDebug("MyApp_AceInfo", "QuickConfig: Requesting Fixed key before we convert the lock...");
            } else {
                DeviceScanActivity.logDebug("MyApp_AceInfo", "QuickConfig: Converting the lock");
                changeAceProductId(wantToConvertLockTo);
                wantToConvertLockTo = -1;
            }
            // The rest is triggered by ChangeProductId result
        } else if (autoFixSettings == AutoFixStatus.QUEUED) {
            // Apply all default settings
            lockSettings.forEach(this::applyDefaultSettings);
            // This is marked DONE before the writes are confirmed; the reread shows what took
            // effect.
            autoFixSettings = AutoFixStatus.DONE;
            // Refresh so UI reflects our updates
            mBleConnection.aceApiImpl.aceGetFwVersion();
            // The rest is triggered by broadcast handlers
        } else if (autoUpdateFwCldStatus == AutoFixStatus.QUEUED) {
            // The CLD worker is created on demand before its use.
            if (cldAsyncWorker == null)
                cldRetry();
            // The lock's current firmware is sent as a version string.
            cldAsyncWorker.updateLockFwVersion(AceDfuActivity.versionStringFromNumber(aceFwVersionNo));
            // The rest is triggered by process WS responses
            quickConfigDialog.setCldState(1);
        } else if (autoConvertLockTypeCldStatus == AutoFixStatus.QUEUED) {
            if (cldAsyncWorker == null)
                cldRetry();
            // The lock's current product ID is sent.
            cldAsyncWorker.updateLockType(productId);
            // The rest is triggered by process WS responses
            quickConfigDialog.setCldState(1);
        }
    }

    /**
     * Writes one default to the lock. It is called for each stored key, so a paired value is
     * written once for each key of its pair, taking the partner from the defaults or, if missing
     * there, from the lock's value.
     */
    private void applyDefaultSettings(String key, LockSettingsEntry currentEntry) {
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
            // The stored value means new format, so legacy gets its inverse.
            case "newAdvertisingFormat": mBleConnection.aceApiImpl.setAceLegacy(!entry.getBooleanValue()); break;
            case "splitUnlockRetryDelay": mBleConnection.aceApiImpl.setAceSplitRetryWait(entry.getIntValue()); break;
            case "splitUnlockRetries": mBleConnection.aceApiImpl.setAceSplitRetries((byte) entry.getIntValue()); break;
            case "unlockSound": mBleConnection.aceApiImpl.setAceAudioVolume(entry.getIntValue()); break;
            // unlockDirection and fireAlarmUnlock are stored together
            case "unlockDirection":
            case "fireAlarmUnlock": {
                // The direction and fire flag share one write, so both are needed.
                LockSettingsEntry dirEntry = defaultSettings.get("unlockDirection");
                LockSettingsEntry fireEntry = defaultSettings.get("fireAlarmUnlock");
                // A missing default falls back to the value read from the lock.
                dirEntry = (dirEntry == null ? lockSettings.get("unlockDirection") : dirEntry);
                fireEntry = (fireEntry == null ? lockSettings.get("fireAlarmUnlock") : fireEntry);
                // Direction 1 means counter-clockwise, as stored by onConfigLockFlags.
                if (dirEntry != null && fireEntry != null)
                    mBleConnection.aceApiImpl.setAceLockFlags(dirEntry.getIntValue() == 1, fireEntry.getBooleanValue());
                break;
            }
            // Low battery parameters are also stored together
            case "lowBatterySoundWarning":
            case "lowBatteryLightWarning": {
                LockSettingsEntry soundEntry = defaultSettings.get("lowBatterySoundWarning");
                LockSettingsEntry lightEntry = defaultSettings.get("lowBatteryLightWarning");
                soundEntry = (soundEntry == null ? lockSettings.get("lowBatterySoundWarning") : soundEntry);
                lightEntry = (lightEntry == null ? lockSettings.get("lowBatteryLightWarning") : lightEntry);
                if (soundEntry != null && lightEntry != null)
                    mBleConnection.aceApiImpl.setAceBattWarningAction(soundEntry.getBooleanValue(), lightEntry.getBooleanValue());
                break;
            }
            // Silent hours are sent as stored, in UTC, with no local conversion.
            case "silentHoursEnd": mBleConnection.aceApiImpl.setAceAudioSilentEnd(entry.getIntValue()); break;
            case "silentHoursStart": mBleConnection.aceApiImpl.setAceAudioSilentStart(entry.getIntValue()); break;
            case "txPower": mBleConnection.aceApiImpl.setAceTxPower((byte) entry.getIntValue()); break;
            case "buttonAction": mBleConnection.aceApiImpl.setAceButtonAction((byte) entry.getIntValue()); break;
            case "lockType": mBleConnection.aceApiImpl.setAceLockType(entry.getIntValue()); break;
            default: break;
        }
    }

    /**
     * Creates the dialog once; its two callbacks retry CLD and start quick config.
     */
    private void createQuickConfigDialog() {
        if (quickConfigDialog == null) {
            // The dialog calls back into cldRetry and startQuickConfig.
            quickConfigDialog = new QuickConfigDialog(AceInfoActivity.this, this::cldRetry, this::startQuickConfig);
        }
    }

    /**
     * Without cldConfigured, the dialog stays closed while CLD is working, unknown, unreachable,
     * or reports the lock as not registered, and the reason is shown instead. Before the dialog
     * shows, every stored value is replayed into it and CLD is checked again.
     */
    private void showQuickConfigDialog(boolean cldConfigured) {
        if (!cldConfigured) {
            // The first request starts a check, so a later tap can pass the gate.
            if (!cldChecked && cldAsyncWorker == null)
                cldRetry();
            String cldState = null;
            // The statuses not listed leave cldState null and let the dialog open.
            switch (cldStatus) {
                case WORKING: cldState = "Waiting for a connection to CLD.\nPlease try again later."; break;
                case UNREACHABLE: cldState = cldAdditionalInfo + "\n\nCannot configure this lock because CLD is not reachable.\nPlease try again later."; break;
                case UNKNOWN: cldState = "Waiting for a connection to CLD.\nPlease try again later."; break;
                case NOT_REGISTERED: cldState = "Cannot configure this lock because it is not registered in CLD."; break;
            }
            // The result spinner explains why the dialog did not open.
            if (cldState != null) {
                quickConfigSpinner.showResult(LoadingSpinner2.RESULT_FAILURE, cldState, 0,
                        () -> {}, 0);
                return;
            }
        }
        createQuickConfigDialog();
        quickConfigDialog.show();
        // The replay fills the dialog's item states.
        lockSettings.forEach(this::handleConfigUpdate);
        // A fresh check updates the dialog's CLD state.
        cldRetry();
    }

    /**
     * enable set to true always shows the view; false toggles it. UZ never shows it.
     */
    private void toggleBatteryExtendedView(boolean enable) {
        if (uzType)
            return;
        if (batteryExtraInfoGroup.getVisibility() == View.VISIBLE && !enable)
            batteryExtraInfoGroup.setVisibility(View.GONE);
        else
            batteryExtraInfoGroup.setVisibility(View.VISIBLE);
    }

    /**
     * The ACE callback is installed by setupBleConnectionCallbacks right after the connection is
     * built.
     */
    public boolean btServiceReady() {
        return (mBleConnection != null && mBleConnection.aceApiImpl.bluetoothServiceAceCallback != null);
    }

    /**
     * Rescans the service list on each call and returns false when the UUID is absent.
     */
    private boolean setCharacteristicNotification(UUID characteristicUuid, boolean enable) {
        // The characteristics map is rebuilt from the current services before the search.
        iterateThroughServices(mBleConnection.getSupportedGattServices());
        BluetoothGattCharacteristic characteristic = iterateThroughChar(characteristicUuid);
        if (characteristic != null) {
            DeviceScanActivity.logVerbose("MyApp_AceInfo", "---------- Found our characteristic " + BleConnection.nameFromUUID(characteristicUuid));
            return mBleConnection.setCharacteristicNotification(characteristic, enable);
        } else {
            DeviceScanActivity.logError("MyApp_AceInfo", "---------- Couldn't find our characteristic!");
            return false;
        }
    }

    /**
     * The spinner uses a fixed 5 s time-out, and its time-out action does nothing.
     */
    private void showSpinner(String message, long delay) {
        loadingSpinner.show(message, 5000, () -> {}, delay);
    }

    /**
     * A single dismiss call covers whatever loadingSpinner is showing.
     */
    private void hideSpinner() {
        loadingSpinner.dismiss("from hideSpinner");
    }

    /**
     * runnable runs on OK or on cancel; null means nothing runs.
     */
    public void showAlertMessage(String title, String message, Runnable runnable) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(R.string.OK, (dialog, which) -> {
            if (runnable != null) {
                runnable.run();
            }
        });
        // Cancel also runs the runnable, so the back key counts as OK.
        alertDialogBuilder.setOnCancelListener(dialog -> {
            if (runnable != null)
                runnable.run();
        });
        // alertDialog is shared, so a showing dialog is cancelled first. Cancel fires its cancel
        // listener, which runs its runnable.
        if (alertDialog != null && alertDialog.isShowing())
            alertDialog.cancel();
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * onYesRunnable runs only on OK, after the dialog is dismissed.
     */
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

    /**
     * With checkAlerts, an open MAC dialog or a showing shared alert also counts as no focus.
     */
    private boolean thisActivityHasFocus(boolean checkAlerts) {
        if (checkAlerts) {
            return !(setMacAddressDialog != null && setMacAddressDialog.isShowing()) &&
                    !(alertDialog != null && alertDialog.isShowing()) &&
                    activityHasFocus;
        } else
            return activityHasFocus;
    }

    /**
     * Asks the lock to restart into DFU mode. Through a TM2, a disconnect broadcast is sent at
     * once and takes the requestedDfuMode branch. Directly, an error broadcast is posted for 1 s
     * later and cancelled by that branch when the lock drops.
     */
    private void enterDfuMode() {
        if (!btServiceReady())
            return;
        // The flag must be set before the restart so the disconnect is read correctly.
        requestedDfuMode = true;
        // "Restart As DFU" command will force it to disconnect
        mBleConnection.aceApiImpl.setAceRestartAs(AceApi.UPGRADE_REBOOT_DFU);
        if (connectedThroughTm2) {
            // We need a broadcast to trigger the receiver before disconnect
            Intent intent = new Intent(AceInfoActivity.ACTION_GATT_DISCONNECTED);
            intent.putExtra("com.example.bluetooth.le.EXTRA_BLE_ADDRESS", mDeviceAddress);
            AceInfoActivity.this.sendBroadcast(intent);
        } else {
            // We can't broadcast the error until the lock disconnects.
            // Set a reminder here that will be cancelled when we reconnect
            DeviceScanActivity.logVerbose("MyApp_AceInfo", "Scheduling an error broadcast that will be cancelled once the lock disconnects...");
            // If the lock has not dropped within 1 s, the error broadcast goes out.
            mDelayedNotificationHandler.postDelayed(() -> {
                broadcastUpdate("ERROR_ENTERING_DFU_MODE");
            }, 1000);
        }
    }

    /**
     * The reply arrives in onCustomSecretGenerated.
     */
    private void askForNewSecret() {
        if (!btServiceReady())
            return;
        mBleConnection.aceApiImpl.generateCustomSecret();
    }

    /**
     * Returns false when not ready, otherwise the result of setAceMac.
     */
    private boolean setNewBleAddress(String newMac) {
        if (!btServiceReady())
            return false;
        return mBleConnection.aceApiImpl.setAceMac(newMac);
    }

    /**
     * Restarts the lock as the target product. Only 8, 10, 12 and 13 are accepted, and 8 and 13
     * use the same restart mode. On success, lockTypeChanged makes the disconnect rescan, a TM2 is
     * notified, and during quick config CLD gets the new type.
     */
    private void changeAceProductId(int newProductId) {
        // The flag is set first and cleared by any refusal below.
        lockTypeChanged = true;
        if (btServiceReady()) {
            // Any other target is logged and refused.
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
        // Only a sent restart counts as a conversion.
        if (lockTypeChanged) {
            DeviceScanActivity.logVerbose("SecurityInfo", "Lock is now being converted from " + AceApi.productIdName(productId) + " to " + AceApi.productIdName(newProductId));
            // Through a TM2, triggerTm2AppError is sent alongside the restart.
            if (connectedThroughTm2)
                mBleConnection.tm2ApiImpl.triggerTm2AppError();
            // ... and try to update CLD
            if (autoConvertLockType == AutoFixStatus.QUEUED) {
                // CLD is told the target type right away, before the lock is read again.
                autoConvertLockType = AutoFixStatus.DONE;
                if (cldAsyncWorker == null)
                    cldRetry();
                cldAsyncWorker.updateLockType(newProductId);
                quickConfigDialog.setCldState(1);
                DeviceScanActivity.logDebug("MyApp_AceInfo", "QuickConfig: Successfully converted the lock!");
            }
            // The mark holds off the final report until the reread.
            lockHasBeenConverted = true;
        } else if (autoConvertLockType == AutoFixStatus.QUEUED) {
            autoConvertLockType = AutoFixStatus.FAILED;
            DeviceScanActivity.logDebug("MyApp_AceInfo", "QuickConfig: Failed to convert the lock!");
        }
    }

    /**
     * Decides whether quick config is over. When nothing is queued and no change waits for a
     * reread, or any task failed, or the CLD check failed, is unreachable or says not registered,
     * the result is shown. Otherwise, on a recheck pass, the next step runs; a CLD reply passes
     * false, so it only reports.
     */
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
        // A converted lock still waits for its reread before counting as done.
        readyToConvertType &= !(autoConvertLockTypeCldStatus == AutoFixStatus.QUEUED || lockHasBeenConverted);
        boolean fwUpToDate = autoUpdateFw != AutoFixStatus.QUEUED;
        // An updated lock likewise waits for its reread.
        fwUpToDate &= !(autoUpdateFwCldStatus == AutoFixStatus.QUEUED || lockHasBeenUpdated);
        boolean settingsUpToDate = autoFixSettings != AutoFixStatus.QUEUED;

        // A failure either on the lock or in CLD fails the task.
        boolean fwUpdateFailed = autoUpdateFw == AutoFixStatus.FAILED || autoUpdateFwCldStatus == AutoFixStatus.FAILED;
        boolean convertLockFailed = autoConvertLockType == AutoFixStatus.FAILED || autoConvertLockTypeCldStatus == AutoFixStatus.FAILED;
        boolean settingsFailed = autoFixSettings == AutoFixStatus.FAILED;
        // These CLD conditions count only after a reply arrived.
        boolean failedCldCheck = cldChecked && cldStatus == CldStatus.UNKNOWN;
        boolean cldUnreachable = cldChecked && cldStatus == CldStatus.UNREACHABLE;
        boolean shouldAskToRegister = cldChecked && cldStatus == CldStatus.NOT_REGISTERED;

        // The dialog and status line are refreshed before deciding.
        refreshQuickConfigDialog();

        // Any end condition shows the result; handleAutoFixResult ignores calls when no run is
        // active.
        if ((fwUpToDate && readyToConvertType && settingsUpToDate) || fwUpdateFailed || convertLockFailed
                || settingsFailed || failedCldCheck || cldUnreachable || shouldAskToRegister) {
            handleAutoFixResult();
        } else if (reCheckPass)
            processQuickConfig();
    }

    /*
    Refresh the quick config dialog and the CLD state shown in it
     */
    private void refreshQuickConfigDialog()
    {
        // A showing dialog gets a refresh and a replay of every stored value.
        if(quickConfigDialog.isShowing()) {
            DeviceScanActivity.logVerbose("MyApp_AceInfo", "QuickConfig: Refreshing the dialog...");
            quickConfigDialog.refresh(); // in case there are new settings
            // The replay pushes each key's state into the dialog.
            lockSettings.forEach((k, v) -> handleConfigUpdate(k, v));    // CLD has a response, give the quickConfigDialog information so it can show it
        }

        // These are read once for the status switch below.
        String cldFwVersion = cldAsyncWorker.getCldFwVersion();
        int cldProductId = cldAsyncWorker.getCldLockType();

        // The cldInfoText tag is the CLD mismatch flag read by updateSettingsInfoText: 0 when CLD
        // is unreachable, reports the lock as unregistered, or differs on firmware or product, and
        // null otherwise.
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
                    // Dialog state codes: 1 waiting, 0 unreachable, -1 no internet, 2 not
                    // registered, 3 answered.
                    quickConfigDialog.setCldState(cldStatus == CldStatus.UNREACHABLE ? 0 : -1); // No connection to CLD
                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "QuickConfig: setting CLD state to 0 (No connection)");
                }
                // An unreachable CLD forces the red status.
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
            // Both registered states land here; the item checks decide the tag.
            default:
                // set quickConfigDialog status (FW + type) using cldFwVersion
                quickConfigDialog.setCldState(3);

                DeviceScanActivity.logVerbose("MyApp_AceInfo", "QuickConfig: \n" +
                        "cldFwVersion = " + cldFwVersion +
                        "\ncldProductId = " + cldProductId);
                cldInfoText.setTag(null);

                // A null version means CLD did not report one, and the firmware check is skipped.
                if(cldFwVersion != null)
                {
                    // The lock's firmware is compared as a version string.
                    boolean fwVersionOK = cldFwVersion.equals(AceDfuActivity.versionStringFromNumber(aceFwVersionNo));
                    if(quickConfigDialog.isShowing())
                        quickConfigDialog.setCldItemState("CLD_FIRMWARE_VERSION", fwVersionOK, cldFwVersion);
                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "QuickConfig: setting CLD FW state to " + fwVersionOK + " (" + cldFwVersion + ")");
                    // A firmware mismatch sets the tag; a match clears it.
                    cldInfoText.setTag(fwVersionOK? null : 0);
                }

                // -1 means CLD did not report a type.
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
        // The status line is updated with the new tag.
        updateSettingsInfoText();
    }

    /**
     * Joins with newLines + 1 line breaks; a null or empty text returns only the addition, so
     * ("a", "b", 1) gives "a\n\nb".
     */
    private String addToSeparateLine(String text, String textToAdd, int newLines)
    {
        // The builder starts with one break, and the loop adds the rest.
        StringBuilder newLinesStr = new StringBuilder("\n");
        for(int i = 0; i < newLines; i++)
            newLinesStr.append("\n");
        if (text == null || text.isEmpty())
            return textToAdd;
        return text + newLinesStr + textToAdd;
    }

    /**
     * Lists every failed task, or success, in the result spinner once, then ends the run. A
     * failure also asks for manual changes after the result closes.
     */
    private void handleAutoFixResult()
    {
        // Without an active run, nothing is reported.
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

            // Success only when no task failed.
            if(resultText == null)
            {
                resultText = "Operation finished successfully";
                resultType = LoadingSpinner2.RESULT_SUCCESS;
            }
            else
            {
                resultType = LoadingSpinner2.RESULT_FAILURE;
            }

            // The follow-up alert appears only after a failure, once the result closes.
            quickConfigSpinner.showResult(resultType, resultText, 0, () -> {
                if(resultType == LoadingSpinner2.RESULT_FAILURE)
                    showAlertMessage(getString(R.string.TITLE_ACTIVITY_SETTINGS_ACE), "Please try to make the required changes manually, or try again later.", null);
            }, 0);
            // Ending the run stops later calls from reporting again.
            autoFixInProgress = false;
    }

    // These methods run in the main UI thread

    @Override
    protected void onResume()
    {
        // Disables the UI and shows the connection spinner, whose time-out drops the connection
        // and ends the screen. No new connection is started while a scan or a scan-started
        // connection is running.
        DeviceScanActivity.logVerbose("MyApp_AceInfo", "---------- OnResume ----------------");
        super.onResume();
        // The UI stays disabled until a status reply arrives.
        enableUi(false);
        activityHasFocus = true;

        // A scan or a connection attempt that is already running must not be started twice.
        // Without these checks, each return to the foreground would open a parallel connection.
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
        // The progress starts at five steps per earlier attempt.
        loadingSpinner.show("Connecting to Carelock",gattConnectionAttempts * 5, 25, CONNECTION_TIMEOUT,
                () -> {
                    stopBLE();
                    mBleConnection = null;
                    loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Couldn't connect to Carelock, please try again.", 0, this::finish, 0); },
                0, false);

        // Already connected, startBleConnection only dismisses the spinner.
        startBleConnection();
    }

    /**
     * When already connected, for example after returning from another screen, this only dismisses
     * the spinner. Otherwise it connects, and ends the screen if the attempt cannot start.
     */
    private void startBleConnection() {
        // A ready service alone is not enough; mConnected must also be set by service discovery.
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
            loadingSpinner.updateProgress(loadingSpinner.getProgress() + 1);
        }
    }

    /**
     * Flips the RSSI section based on the current visibility of its expanded group.
     */
    void toggleRssiExpandedView() {
        // The expanded group's visibility is the source of truth for the current state.
        rssiInfoExpanded = rssiExpandedGroup.getVisibility() == View.VISIBLE;
        setRssiViewExpanded(!rssiInfoExpanded);
    }

    /**
     * Shows or hides the extra RSSI and power rows, swaps the button arrow and text, and scrolls
     * the section into view after the animation.
     */
    void setRssiViewExpanded(boolean shouldBeExpanded)
    {
        ConstraintLayout rssiInfoView = inflatedMainView.findViewById(R.id.rssi_constrained_layout);
        boolean[] viewScrolled = new boolean[1];
        // A new listener is added on every call; it removes itself once it has scrolled, so
        // listeners do not pile up on the same LayoutTransition. The flag shared through the
        // one-element array makes each listener scroll at most once per transition.
        rssiInfoView.getLayoutTransition().addTransitionListener(new LayoutTransition.TransitionListener() {
            @Override
            public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                viewScrolled[0] = false;
            }

            @Override
            public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
                if(view.equals(rssiInfoView) && !viewScrolled[0]) {
                    viewScrolled[0] = true;
                    Rect rect = new Rect(0, 0, rssiInfoView.getWidth(), rssiInfoView.getHeight());
                    rssiInfoView.requestRectangleOnScreen(rect, false);
                    transition.removeTransitionListener(this);
                }

            }
        });
        // Visibility changes below animate over 300 ms through the layout's LayoutTransition.
        rssiInfoView.getLayoutTransition().setDuration(300);
        // The overlay and rows follow the same flag.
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

    /**
     * Stops timers and spinners at once but delays the real finish until pending writes end, at
     * most 2 s, so settings just written reach the lock. Without a connection, it finishes now.
     */
    @Override
    public void finish() {
        // The status loop stops first so no new requests join the queue.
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
            // The wait is measured from here.
            waitForQueueStartTime = System.currentTimeMillis();
            mWaitForQueueHandler.postDelayed(waitForQueueRunnable, 1);
        }
        else
            doFinish();
    }

    /**
     * Logs whether writes were left, cancels the shared dialog, releases BLE, sets the result and
     * finishes. Cancelling runs the dialog's runnable.
     */
    public void doFinish() {

        if (mBleConnection != null) {
            if (mBleConnection.isWriteQueueEmpty() && ongoingTm2Operations <= 0 && ongoingAceOperations <= 0)
                DeviceScanActivity.logDebug("MyApp_AceInfo", "Finishing and BLE is done!");
            else
                DeviceScanActivity.logError("MyApp_AceInfo", "Finishing but BLE is not done!");
        } else
            DeviceScanActivity.logDebug("MyApp_AceInfo", "Finishing and mBleConnection was null!");

        // Cancelling the shared dialog runs its cancel listener and therefore its runnable.
        if (alertDialog != null) {
            alertDialog.cancel();
        }
        // BLE is released before the result is set.
        stopBLE();
        // The result code and the extras gathered during the session go back to the caller.
        setResult(intentResultCode, resultIntent);

        super.finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        DeviceScanActivity.logVerbose("MyApp_AceInfo", "---------- OnStop ----------------");
    }

    /**
     * Disconnects, unregisters the receiver and closes the connection. Afterwards the activity
     * gets no more broadcasts, so this is called only when leaving or on a connection time-out.
     */
    private void stopBLE()
    {
        if(mBleConnection != null) {
            DeviceScanActivity.logWarning("MyApp_AceInfo", "Longest time we waited for ACE BLE to be ready: " + mBleConnection.longestBleBusyTime());
            DeviceScanActivity.logWarning("MyApp_AceInfo", "Longest time we waited for ACE to reply: " + mBleConnection.longestResponseWaitTime());
            // Disconnect is called before close, so the connection can end cleanly before it is
            // released.
            mBleConnection.disconnect();
        }
        if (mConnectionCheckHandler != null)
            mConnectionCheckHandler.removeCallbacksAndMessages(null);
        // This stops reconnectOrFinish from retrying.
        gattShouldReconnect = false;
        // The receiver may not be registered here, for example when a connection time-out has
        // already run stopBLE before finish. In that case unregisterReceiver throws
        // IllegalArgumentException, which is ignored.
        try {
            unregisterReceiver(mGattUpdateReceiver);
        }
        catch (IllegalArgumentException irrelevant) {}
        // With mConnected cleared, startBleConnection will connect anew.
        mConnected = false;
        if(mBleConnection != null)
            mBleConnection.close();
    }

    /**
     * Loss of focus hides the spinner; onResume shows a new one.
     */
    @Override
    protected void onPause() {
        DeviceScanActivity.logVerbose("MyApp_AceInfo", "---------- OnPause ----------------");
        // The flag feeds thisActivityHasFocus.
        activityHasFocus = false;
        hideSpinner();
        super.onPause();
    }

    /**
     * Clears every handler and drops the connection reference; stopBLE unregisters the receiver
     * earlier, when the activity finishes.
     */
    @Override
    protected void onDestroy() {
        DeviceScanActivity.logVerbose("MyApp_AceInfo", "---------- OnDestroy ----------------");
        stopHandler(mHandler);
        stopHandler(mDfuHandler);
        stopHandler(mDelayedNotificationHandler);
        stopHandler(mConnectionCheckHandler);
        stopHandler(mRssiHandler);
        stopHandler(mWaitForQueueHandler);
        // Only the reference is dropped here; disconnecting happens in stopBLE.
        mBleConnection = null;
        super.onDestroy();
    }

    /**
     * A null handler, such as mRssiHandler before connecting, is skipped.
     */
    private void stopHandler(Handler handler) {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    // Shows a warning when the fire alarm unlock setting doesn't match the lock type/connection
    private void fixFireAlarmUnlockUI(int lockTypeAceValue)
    {
        // A hidden group needs no warning.
        if(fireUnlockGroup.getVisibility() != View.VISIBLE) return;    // not visible

        // Fire-down is expected for split locks, for the autolock type and on a TM2 link.
        boolean requireFireDown = splitType ||
                lockTypeAceValue == AceApi.SETTINGS_LOCK_TYPE_NORMAL_AUTOLOCK || connectedThroughTm2;

        // A mismatch in either direction shows the warning label with a matching text.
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

    /**
     * Hold time is editable for the latch types, autolock, split, gate and UZ. For UZ, split,
     * autolock or a TM2 link, a selection below index 8 shows a warning.
     */
    private void fixHoldTimeUI(int lockTypeAceValue)
    {
        // Any of these types enables the spinner.
        if( lockTypeAceValue == AceApi.SETTINGS_LOCK_TYPE_LATCH || lockTypeAceValue == AceApi.SETTINGS_LOCK_TYPE_LATCH_NL ||
            lockTypeAceValue == AceApi.SETTINGS_LOCK_TYPE_NORMAL_AUTOLOCK || splitType || gateType || uzType)
        {
            setSpinnerEnabled(holdTimeSpinner, holdTimeLabel, true);
            // These cases warn about short hold times.
            if( uzType || splitType || lockTypeAceValue == AceApi.SETTINGS_LOCK_TYPE_NORMAL_AUTOLOCK || connectedThroughTm2)
            {
                // Index 8 and above hide the warning.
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

    /**
     * Applies the product- and firmware-specific layout once per connection, after productId,
     * aceFwVersionNo and the legacy reply are known. Admin mode grants full access for non-UZ
     * locks.
     */
    private void fixUi() {
        if (uiFixed) {
            return;
        } else {
            uiFixed = true;
        }

        // UZ locks never gain full access from admin mode.
        if (!uzType) {
            if (aceIsInAdminMode) {
                accessMode = DeviceScanActivity.AccessModes.NO_RESTRICTIONS;
            }
        }

        // The restricted label follows the access level, which may have just changed.
        restrictedModeLabel.setVisibility(accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS ? View.GONE : View.VISIBLE);
        // Hold time is hidden only for locks that are both ACE and Med.
        holdTimeGroup.setVisibility(aceType && medType ? View.GONE : View.VISIBLE);
        // Only convertible ACE locks show the lock type.
        if (aceType && canBeConvertedType) {
            lockTypeGroup.setVisibility(View.VISIBLE);
        } else {
            lockTypeGroup.setVisibility(View.GONE);
        }

        // The button action is shown for ACE and Gate Mini.
        buttonActionGroup.setVisibility(aceType || gateMiniType ? View.VISIBLE : View.GONE);
        lockRotationGroup.setVisibility(aceType && !splitType && !gateType ? View.VISIBLE : View.GONE);
        reedSwitchGroup.setVisibility(uzType ? View.GONE : View.VISIBLE);
        low_battery_sound_group.setVisibility(gateType || gateMiniType ? View.GONE : View.VISIBLE);
        low_battery_light_group.setVisibility(View.VISIBLE);
        // Sound controls are hidden for gate, Gate Mini, UZ and Med.
        unlockSoundGroup.setVisibility(gateType || gateMiniType || uzType || medType ? View.GONE : View.VISIBLE);
        // Silent hours follow the sound group.
        silentHoursGroup.setVisibility(unlockSoundGroup.getVisibility());
        // Autolock delay and fire unlock need ACE firmware 248 or newer.
        if (aceType && aceFwVersionNo >= 248) {
            autolockDelayGroup.setVisibility(View.VISIBLE);
            fireUnlockGroup.setVisibility(View.VISIBLE);
        } else {
            autolockDelayGroup.setVisibility(View.GONE);
            fireUnlockGroup.setVisibility(View.GONE);
        }
        // Legacy switch: ACE below 230 is forced off and marked legacy; ACE up to 238, Gate Mini
        // and UZ are forced on. Otherwise the switch is editable, except for split locks already
        // on the new format.
        if (aceType && aceFwVersionNo < 230) {
            legacySwitch.setChecked(false);
            legacySwitchLabel.setText(getString(R.string.SWITCH_FEATURE_OFF));
            setSwitchEnabled(legacySwitch, legacySwitchLabel, legacyLabel, false);
            legacyAdvertisingEnabled = true;
        } else if ((aceType && aceFwVersionNo <= 238) || gateMiniType || uzType) {
            legacySwitch.setChecked(true);
            legacySwitchLabel.setText(getString(R.string.SWITCH_FEATURE_ON));
            setSwitchEnabled(legacySwitch, legacySwitchLabel, legacyLabel, false);
            legacyAdvertisingEnabled = false;
        } else if (!splitType || legacyAdvertisingEnabled) {
            setSwitchEnabled(legacySwitch, legacySwitchLabel, legacyLabel, true);
        } else {
            setSwitchEnabled(legacySwitch, legacySwitchLabel, legacyLabel, false);
        }

        // The legacy row shows only for ACE, outside NO_UNLOCK access and outside the MED, SPLIT,
        // KEYSAFE and LIGHT apps.
        if ((accessMode != DeviceScanActivity.AccessModes.NO_UNLOCK) &&
                (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.MED) &&
                (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.SPLIT) &&
                (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.KEYSAFE) &&
                (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.LIGHT)) {
            if (aceType) {
                legacySwitchGroup.setVisibility(View.VISIBLE);
            } else {
                legacySwitchGroup.setVisibility(View.GONE);
            }
        } else {
            legacySwitchGroup.setVisibility(View.GONE);
        }


        // The convert button is visible only in the FULL, MED, SPLIT and KEYSAFE apps.
        if ((DeviceScanActivity.appType != DeviceScanActivity.AppTypes.FULL) &&
                (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.MED) &&
                (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.SPLIT) &&
                (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.KEYSAFE)) {
            convertLockButton.setVisibility(View.GONE);
        } else {
            convertLockButton.setVisibility(View.VISIBLE);
        }

        // Enabling requires full access, a convertible product (or productId 12 in the KEYSAFE
        // app), and an app and product pair that allows conversion.
        convertLockButton.setEnabled(accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS &&
            (canBeConvertedType || (productId == 0xc && DeviceScanActivity.appType == DeviceScanActivity.AppTypes.KEYSAFE)) &&
                (gateMiniType && DeviceScanActivity.appType == DeviceScanActivity.AppTypes.KEYSAFE ||
                        aceType && DeviceScanActivity.appType == DeviceScanActivity.AppTypes.SPLIT ||
                        DeviceScanActivity.appType == DeviceScanActivity.AppTypes.MED ||
                        DeviceScanActivity.appType == DeviceScanActivity.AppTypes.FULL));

        // The firmware button needs full access.
        changeFwButton.setVisibility(View.VISIBLE);
        changeFwButton.setEnabled(accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS);
        cldButtons.setVisibility(View.VISIBLE);

        // The admin button is for UZ only.
        adminButton.setVisibility(uzType ? View.VISIBLE : View.GONE);

        // Split locks relabel the lock and unlock buttons.
        if (splitType) {
            unlockButton.setText(getString(R.string.ENGAGE));
        } else {
            unlockButton.setText(getString(R.string.unlock_button_text));
        }
        // Unlock
        unlockButton.setEnabled(accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS);
        if (splitType) {
            lockButton.setText(getString(R.string.DISENGAGE));
        } else {
            lockButton.setText(getString(R.string.lock_button_text));
        }
        // Lock
        lockButton.setEnabled(accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS);

        // Retry settings for split locks and older UZ firmware
        if ((aceType && splitType) || (uzType && aceFwVersionNo < 200)) {
            splitRetriesGroup.setVisibility(View.VISIBLE);
            splitRetryDelayGroup.setVisibility(View.VISIBLE);
        }

        // The fire-alarm timeout is for UZ only.
        fireAlarmTimeoutGroup.setVisibility(uzType ? View.VISIBLE : View.GONE);
    }

    /**
     * Queues one read for every value shown, and the replies arrive through the callbacks.
     * noOperation is queued after all reads, so its reply ends the pass through SETTINGS_NOOP. It
     * also starts statusRunnable and rebuilds the lock-type list for the firmware.
     */
    private void startCollectingData() {
        // The legacy-off pass only writes legacy off and reads nothing else.
        if (disableLegacyFormatAndDisconnect) {
            mBleConnection.aceApiImpl.setAceLegacy(false);
            return;
        }

        // The dialog opens without the CLD gate.
        if (showQuickConfig) {
            showQuickConfigDialog(true);
        }

        // The spinner has a 10 s time-out; 19 steps of progress are expected from the replies.
        loadingSpinner.show("Retrieving data...", 0, 19, 10000, () ->
                loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE,
                "Couldn't connect to Carelock, please try again.",
                0, AceInfoActivity.this::finish, 0L), 0L, false);

        // The product ID is read first, since fixUi and the defaults depend on it.
        mBleConnection.aceApiImpl.aceGetProductId();
        mBleConnection.aceApiImpl.getAceTxPower();
        // Status, time and RSSI are requested here, so their timers start now and the flags stay
        // off until replies arrive.
        checkForAceInfo = false;
        lastTimeWeCheckedAceStatus = System.currentTimeMillis();
        mBleConnection.aceApiImpl.aceGetStatus();
        mBleConnection.aceApiImpl.aceGetSerial();
        mBleConnection.aceApiImpl.aceGetHwRevision();
        mBleConnection.aceApiImpl.aceGetModel();
        mBleConnection.aceApiImpl.getAceHoldTime();
        mBleConnection.aceApiImpl.getAceHoldTimeStaff();
        mBleConnection.aceApiImpl.getAceReed();
        mBleConnection.aceApiImpl.getAceAudioSilentStart();
        mBleConnection.aceApiImpl.getAceAudioSilentEnd();
        mBleConnection.aceApiImpl.getAceAudioVolume();
        mBleConnection.aceApiImpl.getAceBattWarningAction();
        mBleConnection.aceApiImpl.getAceButtonAction();
        mBleConnection.aceApiImpl.getAceLockType();
        mBleConnection.aceApiImpl.getAceLockFlags();
        // The time check uses the same scheme.
        checkForAceTime = false;
        lastTimeWeCheckedAceTime = System.currentTimeMillis();
        mBleConnection.aceApiImpl.getAceTime();
        mBleConnection.aceApiImpl.getAceDataVersion();
        mBleConnection.aceApiImpl.getAceBatteryType();
        mBleConnection.aceApiImpl.aceGetBatteryInfo();
        mBleConnection.aceApiImpl.getAceLegacy();
        mBleConnection.aceApiImpl.getAutoLockDelay();
        mBleConnection.aceApiImpl.getAceSplitRetries();
        mBleConnection.aceApiImpl.getAceSplitRetryWait();
        mBleConnection.aceApiImpl.aceGetDfuMac();
        mBleConnection.aceApiImpl.getAceMac();
        mBleConnection.aceApiImpl.getAceFireAlarmTimeout();
        mBleConnection.aceApiImpl.getAceUtcOffset();
        // The no-op is last so its reply follows the reads.
        mBleConnection.aceApiImpl.noOperation();

        // The RSSI check uses the same scheme.
        checkForAceRssi = false;
        lastTimeWeCheckedAceRssi = System.currentTimeMillis();
        mBleConnection.aceApiImpl.aceGetRssi();


        // The TM2 API version is reset; it is read anew through a TM2 and stays -1 directly, which
        // keeps TM2 polling off.
        mBleConnection.tm2ApiImpl.tm2Api.setApiVersion(-1);
        // The spinner expects one more step for the TM2 version reply.
        if (connectedThroughTm2) {
            loadingSpinner.updateMaxProgress(loadingSpinner.getMaxProgress() + 1);
            mBleConnection.tm2ApiImpl.getTm2ApiVersion();
        }

        DeviceScanActivity.logVerbose("MyApp_AceInfo", "---------- Starting the RSSI- and status loop...");
        // mRssiHandler exists only after ACTION_GATT_CONNECTED; without it, polling does not
        // start.
        if (mRssiHandler != null) {
            mRssiHandler.postDelayed(statusRunnable, 10L);
        }
        // The list is copied into an ArrayList so an entry can be removed.
        List<String> list = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.lock_types)));
        // Firmware below 248 drops the seventh lock-type entry.
        if (aceFwVersionNo < 248) list.remove(6);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        // specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // apply the adapter to the spinner
        lockTypeSpinner.setAdapter(adapter);
    }

    /**
     * Lists every action that onReceive handles; an action missing here never arrives.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        intentFilter.addAction(ACTION_FAILED_TO_WRITE_DATA);
        intentFilter.addAction("ACTION_ACE_ENTER_DFU_MODE");
        intentFilter.addAction("ACTION_GET_NEW_SECRET");
        intentFilter.addAction("ACTION_SET_NEW_BLE_ADDRESS");
        intentFilter.addAction("INFO_ACE_DFU_SUCCEEDED");
        intentFilter.addAction("INFO_ACE_DFU_FAILED");
        intentFilter.addAction("ACTION_CHANGE_PRODUCT_TYPE");
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction("CLD_CHECK_RESPONSE");
        return intentFilter;
    }

    /**
     * Rebuilds mGattCharacteristics from the service list, one inner list per service in the given
     * order. A null list leaves the previous characteristics in place.
     */
    private void iterateThroughServices(List<BluetoothGattService> gattServices) {
        String uuid;
        String charName;

        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        // The null check comes after the local lists are made but before the field is replaced.
        if (gattServices == null) return;

        // The field is replaced, not appended to, so old services drop out.
        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        for (BluetoothGattService gattService : gattServices) {
            DeviceScanActivity.logVerbose("MyApp_AceInfo", "UUID Service: " + gattService.getUuid().toString());
            ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<HashMap<String, String>>();
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();
            currentServiceData.put("UUID", gattService.getUuid().toString());
            gattServiceData.add(currentServiceData);

            // Each service adds one inner list, in the order the services are given.
            // iterateThroughChar searches in that order.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                DeviceScanActivity.logVerbose("MyApp_AceInfo", "UUID Char: " + gattCharacteristic.getUuid().toString());
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                charName = SampleGattAttributes.lookup(uuid, "Unknown Characteristic");
                currentCharaData.put("NAME", charName);
                currentCharaData.put("UUID", uuid);
                gattCharacteristicGroupData.add(currentCharaData);
            }
            // A service with no characteristics still adds an empty list.
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }
    /**
     * Converts a local hour to UTC by subtracting utcOffset, so 22 with offset 2 gives 20.
     */
    private int localHourToUtc(int localHour) {
        return localHour - utcOffset;
    }
    /**
     * Converts a UTC hour to local time by adding utcOffset, so 21 with offset 2 gives 23.
     */
    private int localHourFromUtc(int utcHour) {
        return utcHour + utcOffset;
    }

    /**
     * Searches every service's list and returns null when the UUID is absent.
     */
    private BluetoothGattCharacteristic iterateThroughChar(UUID uuid) {
        BluetoothGattCharacteristic characteristic = null;
        // The outer loop always finishes, so a match in a later service replaces an earlier one.
        for (final ArrayList<BluetoothGattCharacteristic> characteristics : mGattCharacteristics) {
            for (int i = 0; i < characteristics.size(); i++) {
                if (characteristics.get(i).getUuid().equals(uuid)) {
                    characteristic = characteristics.get(i);
                    break;
                }
            }
        }
        return characteristic;
    }

    /**
     * A disabled control and its label are dimmed to 30%.
     */
    private void setSpinnerEnabled(Spinner spinner, TextView textView, boolean enabled) {
        spinner.setEnabled(enabled);
        if (enabled) {
            spinner.setAlpha(1.0f);
            textView.setAlpha(1.0f);
        } else {
            spinner.setAlpha(0.3f);
            textView.setAlpha(0.3f);
        }
    }

    /**
     * The switch and both labels dim together.
     */
    private void setSwitchEnabled(SwitchCompat switchCompat, TextView textView1, TextView textView2,
                                  boolean enabled) {
        switchCompat.setEnabled(enabled);
        if (enabled) {
            switchCompat.setAlpha(1.0f);
            textView1.setAlpha(1.0f);
            textView2.setAlpha(1.0f);
        } else {
            switchCompat.setAlpha(0.3f);
            textView1.setAlpha(0.3f);
            textView2.setAlpha(0.3f);
        }
    }

    /**
     * Gives the English ordinal: 11 to 13 take "th" whatever the last digit, so 12 gives 12th and
     * 22 gives 22nd.
     */
    private static String ordinal(int i) {
        String[] suffixes = new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
        // Numbers ending in 111 to 113 also take "th", since only the last two digits are checked.
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                return i + "th";
            default:
                return i + suffixes[i % 10];
        }
    }

    /**
     * Negative numbers become empty text.
     */
    private String intToString(int number) {
        if (number < 0) {
            return "";
        } else {
            return String.valueOf(number);
        }
    }

    /**
     * Negative numbers become empty text and zero becomes nullString.
     */
    private String intToString(int number, String nullString) {
        if (number < 0) {
            return ("");
        }
        if (number == 0) {
            return (nullString);
        }
        return String.valueOf(number);
    }

    /**
     * Returns defaultValue for null or non-numeric text, since Integer.parseInt throws
     * NumberFormatException for both.
     */
    private int stringToIntDefault(String string, int defaultValue) {
        int number;
        try {
            number = Integer.parseInt(string);
        } catch (NumberFormatException e) {
            number = defaultValue;
        }
        return number;
    }

    /**
     * Returns each byte as two hex digits between bars, so {0x0A, 0xFF} gives "|0a|ff|", and null
     * gives "|NULL|".
     */
    private String byteArrayToString(byte[] array) {
        if (array == null) {
            return ("|NULL|");
        }
        String printString = "|";
        for (byte c : array) {
            printString = printString.concat(String.format("%02x", c) + "|");
        }
        return (printString);
    }

    /**
     * Steps down to the next level in 4, 0, -4, -8, -12, -16, -20, then the floor. For example, 4
     * gives 0, -6 gives -8, and -20 gives -30 for ACE or -20 for other products.
     */
    private int aceDecreaseOutputPower(int currentPower) {
        // The floor depends on aceType.
        int minimumPower = aceType? -30: -20;

        if (currentPower > 0) {
            return (0);
        }
        if (currentPower > -4) {
            return (-4);
        }
        if (currentPower > -8) {
            return (-8);
        }
        if (currentPower > -12) {
            return (-12);
        }
        if (currentPower > -16) {
            return (-16);
        }
        if (currentPower > -20) {
            return (-20);
        }
        return (minimumPower);
    }

    //  A snackbar is lean and gives just basic information and short descriptions.
    private void showNeutralSnackbar(String message) {
        showNeutralSnackbar(message, false);
    }
    /**
     * Neutral snackbars carry no icon.
     */
    private void showNeutralSnackbar(String message, boolean isLong) {
        showSnackbar(message, null, (isLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT));
    }
    private void showPositiveSnackbar(String message) {
        showPositiveSnackbar(message, false);
    }
    private void showPositiveSnackbar(String message, boolean isLong) {
        int duration = isLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT;
        showSnackbar(message, AppCompatResources.getDrawable(this, R.drawable.checkmark_green),
                duration);
    }
    private void showNegativeSnackbar(String message) {
        showNegativeSnackbar(message, false);
    }
    private void showNegativeSnackbar(String message, boolean isLong) {
        int duration = isLong ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT;
        showSnackbar(message, AppCompatResources.getDrawable(this, R.drawable.crossed_over_circle),
                duration);
    }

    /**
     * Shows a snackbar of up to ten lines, with an optional icon sized from the dimens and placed
     * at the start of the text.
     */
    private void showSnackbar(String message, Drawable icon, int duration) {
        int iconSize = getResources().getDimensionPixelSize(R.dimen.snackbar_icon_size);
        int iconPadding = getResources().getDimensionPixelSize(R.dimen.snackbar_icon_padding);
        // The coordinator layout anchors the snackbar.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator_layout), message, duration);
        snackbar.setTextMaxLines(10);
        // An icon is added only when given, and the text is centred against it.
        if (icon != null) {
            TextView tv = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            icon.setBounds(0, 0, iconSize, iconSize);
            tv.setCompoundDrawablesRelative(icon, null, null, null);
            tv.setCompoundDrawablePadding(iconPadding);
            tv.setGravity(Gravity.CENTER_VERTICAL);
        }
        snackbar.show();
    }

    /**
     * Opens a mail app with the addresses, subject and text; a snackbar reports a device with no
     * mail app.
     */
    private void composeEmail(String[] addresses, String subject, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The mailto: data with no address limits the chooser to mail apps.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, (CharSequence) message);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showNegativeSnackbar("Can't start any E-mail client!", true);
        }
    }

    /**
     * Lists the bundled firmware files for the product family and returns the highest version
     * parsed from a file name. Returns -1 when the family is unknown, the UZ firmware is unknown,
     * or no files exist. UZ picks v1 or v2 by whether the firmware is at least 200.
     */
    private int getLatestFwNo() {
        String assetDir;
        // UZ also needs a known firmware to choose its folder.
        if (uzType) {
            if (aceFwVersionNo >= 200) {
                assetDir = "Carelock UZ v2";
            } else if (aceFwVersionNo > 0) {
                assetDir = "Carelock UZ v1";
            } else {
                return -1;
            }
        } else if (aceType) {
            assetDir = "ACE";
        } else if (gateMiniType) {
            assetDir = "MINI";
        } else {
            return -1;
        }

        String[] fileNames;
        try {
            fileNames = this.getAssets().list(assetDir);
        } catch (IOException e) {
            return -1;
        }
        if (fileNames == null || fileNames.length == 0) {
            return -1;
        }

        // Sorted in descending order of parsed version, so the first file is the newest.
        Arrays.sort(fileNames, (firstFileName, secondFileName) ->
                Integer.compare(
                        AceDfuActivity.versionNumberFromString(secondFileName),
                        AceDfuActivity.versionNumberFromString(firstFileName)));

        // The newest version number, as parsed from its file name.
        return AceDfuActivity.versionNumberFromString(fileNames[0]);
    }

    /**
     * Starts an unfiltered low-latency scan whose callback matches addresses, with a spinner that
     * stops the scan and ends the screen after timeoutMs. Returns false without a target, an
     * adapter or a scanner.
     */
    private boolean startBleScanning(String deviceMacAddr, String connectedDeviceMacAddr, int timeoutMs)
    {
        if (deviceMacAddr == null)
        {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();
        if (bluetoothAdapter == null)
        {
            return false;
        }
        // enable() asks the platform to turn Bluetooth on if it is off.
        bluetoothAdapter.enable();
        mBluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (mBluetoothScanner == null)
        {
            return false;
        }

        // The callback is rebuilt for these targets before scanning.
        initScanCallback(deviceMacAddr, connectedDeviceMacAddr);
        ScanSettings.Builder bScanSettingsBuilder = new ScanSettings.Builder();
        // Low latency and sticky matching favour finding the device quickly.
        bScanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        bScanSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);

        ScanSettings bScanSettings = bScanSettingsBuilder.build();

        // No filter is passed, so the callback checks every result.
        mBluetoothScanner.startScan(null, bScanSettings, mScanCallback);
        scanningForDevice = true;

        // The spinner's time-out stops the scan and ends the screen; a found device cancels it.
        generalSpinner.show("Searching for Carelock", timeoutMs, () -> {
            mBluetoothScanner.stopScan(mScanCallback);
            scanningForDevice = false;
            DeviceScanActivity.logError("MyApp_AceInfo", "Giving up scanning after " + timeoutMs + " ms.");
            generalSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Couldn't find Carelock, please try connecting manually.", 0,
                    AceInfoActivity.this::finish, 0);
        }, 0);
        return true;
    }

    /**
     * Builds the scan callback for one search. deviceMacAddr is the device to connect to: the
     * lock, or the TM2 when connectedDeviceMacAddr names the lock on it. A result is used when its
     * address matches either, and its manufacturer data decides whether to connect, wait for admin
     * mode, or first turn legacy off.
     */
    private void initScanCallback(String deviceMacAddr, String connectedDeviceMacAddr)
    {
        // A one-element array lets the callback change it; it makes the admin-mode prompt show
        // only once.
        final boolean[] waitingForAdminMode = {false};
        // connectedLock means the lock is expected on a TM2.
        boolean connectedLock = connectedDeviceMacAddr != null;
        if (connectedDeviceMacAddr == null)
        {
            DeviceScanActivity.logDebug("MyApp_AceInfo", "Scanning for a stand-alone lock with MAC " + deviceMacAddr);
        }
        else
        {
            DeviceScanActivity.logDebug("MyApp_AceInfo", "Scanning for a lock with MAC " + connectedDeviceMacAddr + " connected to a TM2 with MAC " + deviceMacAddr);
        }
        // The callback is stored so the scan can be stopped with the same instance.
        mScanCallback = new ScanCallback()
        {

            @Override
            public void onScanFailed(int errorCode)
            {
                // A failed scan shows the failure; closing it ends the screen.
                DeviceScanActivity.logError("MyApp_AceInfo", "Scanning failed with error code " + errorCode);
                generalSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Couldn't find Carelock, please try connecting manually.", 0,
                        AceInfoActivity.this::finish, 0);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                boolean isTm2 = false;

                // Null results, records and devices are skipped.
                if (result == null)
                {
                    return;
                }
                try
                {
                    ScanRecord record = result.getScanRecord();
                    BluetoothDevice bleDevice = result.getDevice();
                    String currentDeviceMacAddr = null;

                    if ((record == null) || bleDevice == null)
                    {
                        return;
                    }

                    currentDeviceMacAddr = bleDevice.getAddress();
                    // Either address counts; the data below tells which one it is.
                    if (currentDeviceMacAddr.equalsIgnoreCase(deviceMacAddr)
                            || (currentDeviceMacAddr.equalsIgnoreCase(connectedDeviceMacAddr)))
                    {
                        DeviceScanActivity.logVerbose("MyApp_AceInfo", "Scanning: Found a device with BLE MAC " + currentDeviceMacAddr + ", which is either the TM2 or the lock we're looking for.");
                    }
                    else
                    {
                        DeviceScanActivity.logVerbose("MyApp_AceInfo", "Scanning: BLE device with address " + currentDeviceMacAddr + ", not the device we're looking for.");
                        return;
                    }

                    // 0 if the lock has to be put in admin-mode before we can connect to it
                    int lockValidatesTm2;

                    // Manufacturer specific data in the current advertising format
                    byte[] manufacturerSpecificData = record.getManufacturerSpecificData(1105);

                    // In the current format, the high nibble of the first byte is 0 for a
                    // stand-alone lock and 1 for a TM2, whose low nibble is its lock count.
                    if (manufacturerSpecificData != null && manufacturerSpecificData.length > 1)
                    {
                        // A stand-alone result is used only when no TM2 is expected.
                        if (manufacturerSpecificData[0] >> 4 == 0 && !connectedLock)
                        {
                            // It's a stand-alone lock
                            byte advertisingInfo = manufacturerSpecificData[1];
                            // This is true only when the two top bits are 01: >>> works on the
                            // sign-extended int, and only a 01xxxxxx byte casts back to 1.
                            boolean upperBitsAreOne = (byte) (advertisingInfo >>> 6) == 1;

                            // The lock needs admin mode only when the low six bits do not give
                            // type 9, the top bits are not 01, and no fixed key is known.
                            if (AceApi.aceAdvertisingTypeOrFake((byte) (advertisingInfo & 0x3f)) != 9
                                    && !upperBitsAreOne && pFixedKey == null)
                            {
                                lockValidatesTm2 = 0;
                            }
                            else
                            {
                                lockValidatesTm2 = 1;
                            }
                            DeviceScanActivity.logVerbose("MyApp_AceInfo", "Scanning: This is the lock we're looking for!");
                        }
                        else if (manufacturerSpecificData[0] >> 4 == 1 && connectedLock)
                        {
                            // It's a TM2 with at least one connected lock, we now need to check if the connected lock is the one we're looking for.
                            byte noOfLocks = (byte) (manufacturerSpecificData[0] & 15);

                            // At least noOfLocks + 6 bytes are needed. The three bytes from index
                            // noOfLocks + 3 are compared with the last three bytes of the lock
                            // address; for "AA:BB:CC:DD:EE:FF", k = 0, 3 and 6 pick DD, EE and FF.
                            if (manufacturerSpecificData.length < noOfLocks + 6)
                            {
                                DeviceScanActivity.logVerbose("MyApp_AceInfo", "Scanning: - A TM2, but without any lock connected");
                                return;
                            }
                            boolean skipThisScanResult = false;

                            // Compare the three advertised bytes with the last three bytes of the lock's MAC
                            for (int i = noOfLocks + 3, k = 0; i < noOfLocks + 6; i++, k += 3)
                            {
                                // Offsets 9, 12 and 15 are the last three byte pairs of a
                                // colon-separated address.
                                String connectedDeviceMacAddrSegment = connectedDeviceMacAddr.substring(k + 9, k + 11);

                                // The advertised byte is masked to 0..255 to compare with the
                                // parsed hex.
                                int a = manufacturerSpecificData[i] & 255;
                                int b = Integer.parseInt(connectedDeviceMacAddrSegment, 16);
                                if (!(a == b))
                                {
                                    byte[] aArray = new byte[3];
                                    System.arraycopy(manufacturerSpecificData, noOfLocks + 3, aArray, 0, 3);

                                    DeviceScanActivity.logError("MyApp_AceInfo", "Scanning: - Strange... This is the TM2 we're looking for, but the connected lock is not the lock we're looking for!");
                                    DeviceScanActivity.logError("MyApp_AceInfo", "a = " + a + " [" + Integer.toHexString(a)
                                            + "]\nb = " + b + " [" + connectedDeviceMacAddrSegment
                                            + "]\naArray = " + byteArrayToString(aArray)
                                            + "\nmanufacturerSpecificData = " + byteArrayToString(manufacturerSpecificData)
                                            + "\nconnectedDeviceAddress = " + connectedDeviceMacAddr);

                                    skipThisScanResult = true;
                                    break;
                                }
                            }
                            if (skipThisScanResult)
                            {
                                return;
                            }

                            DeviceScanActivity.logVerbose("MyApp_AceInfo", "Scanning: This is the TM2 we're looking for, and it has our lock connected to it!");
                            isTm2 = true;
                            // A matching TM2 is connected to directly.
                            lockValidatesTm2 = 0;
                        }
                        else
                        {
                            DeviceScanActivity.logVerbose("MyApp_AceInfo", "Scanning: - Nope, not what we're looking for...");
                            return;
                        }
                    }
                    else
                    {
                        // Legacy advertising formats
                        if (record.getManufacturerSpecificData(4617) != null)
                        {
                            // This legacy ID never needs admin mode; the next one needs it only
                            // when no fixed key is known.
                            lockValidatesTm2 = 1;
                        }
                        else if (record.getManufacturerSpecificData(9481) != null)
                        {
                            // Only a known fixed key lets this legacy lock connect without admin
                            // mode.
                            lockValidatesTm2 = pFixedKey == null ? 0 : 1;
                        }
                        else
                        {
                            DeviceScanActivity.logError("MyApp_AceInfo", "Scanning: - Strange... This matches our BLE MAC, but it's not any known device!");
                            return;
                        }

                        // A legacy lock expected on a TM2 is handled below by turning legacy off.
                        if (connectedLock)
                        {
                            DeviceScanActivity.logInfo("MyApp_AceInfo", "Scanning: This is the lock we're looking for, but it's using legacy advertising format, so the TM2 will not be able to find it.");
                        }
                        else
                        {
                            DeviceScanActivity.logVerbose("MyApp_AceInfo", "Scanning: This is the lock we're looking for!");
                        }
                    }

                    String deviceToConnectTo = null;

                    // A lock needing admin mode waits with a prompt while the scan goes on. A
                    // legacy lock expected on a TM2 is connected directly once to turn legacy off,
                    // and the scan keeps running to find the TM2. Everything else connects to
                    // deviceMacAddr and stops the scan.
                    if (!isTm2 && (connectedLock || lockValidatesTm2 == 0))
                    {
                        if (lockValidatesTm2 == 0)
                        {
                            // Later results from a lock that is now in admin mode reach the
                            // connect branch.
                            if (!waitingForAdminMode[0])
                            {
                                generalSpinner.cancel();
                                DeviceScanActivity.logDebug("MyApp_AceInfo", "Scanning: We can't connect to this lock, it must be in admin-mode. Prompting the user...");
                                waitingForAdminMode[0] = true;
                                generalSpinner.show("Please put the lock in admin-mode.", 0, () -> {
                                    // The scan time-out was cancelled above, so the scan is stopped here.
                                    mBluetoothScanner.stopScan(mScanCallback);
                                    scanningForDevice = false;
                                    AceInfoActivity.this.finish();
                                }, 0);
                            }
                        }
                        else if (!disableLegacyFormatAndDisconnect)
                        {
                            // The flag keeps later results from repeating this connect.
                            generalSpinner.cancel();
                            disableLegacyFormatAndDisconnect = true;
                            deviceToConnectTo = connectedDeviceMacAddr;
                            DeviceScanActivity.logDebug("MyApp_AceInfo", "Scanning: Will connect and disable legacy mode now...");
                        }
                    }
                    else
                    {
                        // The found device ends the scan.
                        deviceToConnectTo = deviceMacAddr;
                        generalSpinner.cancel();
                        mBluetoothScanner.stopScan(mScanCallback);
                        scanningForDevice = false;
                        DeviceScanActivity.logDebug("MyApp_AceInfo", "Scanning: Found what we were looking for, will connect now...");
                    }

                    if (deviceToConnectTo != null)
                    {
                        String finalDeviceToConnectTo = deviceToConnectTo;
                        // The flag keeps onResume from starting a second connection.
                        connectionIsOngoing = true;
                        // The connect is posted 1 s later, after the scan result handling has
                        // ended.
                        mHandler.postDelayed(() -> {
                            generalSpinner.dismiss("From found the lock");
                            // If the connection attempt runs out its time limit, the connection
                            // is closed and dropped and the activity finishes once the user
                            // acknowledges.
                            loadingSpinner.show("Connecting to Carelock", 0, 25, CONNECTION_TIMEOUT, () -> {
                                stopBLE();
                                mBleConnection = null;
                                loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Couldn't connect to Carelock, please try again.", 0,
                                        AceInfoActivity.this::finish, 0);
                            }, 0, false);
                            connectToDevice(finalDeviceToConnectTo);
                        }, 1000L);
                    }

                } catch (Exception e)
                {
                    DeviceScanActivity.logError("MyApp_AceInfo", "Scanning: Exception while processing the scan result:\n" + e);
                }
            }
        };
    }

    /**
     * Steps up to the next level: anything below -20 gives -20, then -16 up to 4. For example, -6
     * gives -4, 0 gives 4, and 4 stays 4, which disables the button.
     */
    private int aceIncreaseOutputPower(int outputPower)
    {
        if (outputPower >= 0)
        {
            return 4;
        }
        if (outputPower >= -4)
        {
            return 0;
        }
        if (outputPower >= -8)
        {
            return -4;
        }
        if (outputPower >= -12)
        {
            return -8;
        }
        if (outputPower >= -16)
        {
            return -12;
        }
        if (outputPower >= -20)
        {
            return -16;
        }
        return -20;
    }

    /**
     * Same steps as the ACE decrease, but the floor is always -30, so -20 gives -30.
     */
    private int tm2DecreaseOutputPower(int currentPowerSettingInDb)
    {
        if (currentPowerSettingInDb > 0)
        {
            return 0;
        }
        if (currentPowerSettingInDb > -4)
        {
            return -4;
        }
        if (currentPowerSettingInDb > -8)
        {
            return -8;
        }
        if (currentPowerSettingInDb > -12)
        {
            return -12;
        }
        if (currentPowerSettingInDb > -16)
        {
            return -16;
        }
        if (currentPowerSettingInDb > -20)
        {
            return -20;
        }
        return -30;
    }

    /**
     * Same steps as the ACE increase, topping out at 4.
     */
    private int tm2IncreaseOutputPower(int currentPowerSettingInDb)
    {
        if (currentPowerSettingInDb >= 0)
        {
            return 4;
        }
        if (currentPowerSettingInDb >= -4)
        {
            return 0;
        }
        if (currentPowerSettingInDb >= -8)
        {
            return -4;
        }
        if (currentPowerSettingInDb >= -12)
        {
            return -8;
        }
        if (currentPowerSettingInDb >= -16)
        {
            return -12;
        }
        if (currentPowerSettingInDb >= -20)
        {
            return -16;
        }
        return -20;
    }
}
