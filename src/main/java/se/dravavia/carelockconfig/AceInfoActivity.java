package se.dravavia.carelockconfig;

import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

/**
 * Shows and configures a Carelock ACE device, its Bluetooth link and its settings.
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
    private static final String ACTION_GATT_CONNECTED = INTENT_PREFIX + "ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = INTENT_PREFIX + "ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = INTENT_PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = INTENT_PREFIX + "ACTION_DATA_AVAILABLE";
    private static final String ACTION_FAILED_TO_WRITE_DATA = INTENT_PREFIX + "ACTION_FAILED_TO_WRITE_DATA";
    private static final String ACTION_DFU_PROGRESS = INTENT_PREFIX + "ACTION_DFU_PROGRESS";

    public static final String AUTO_UPDATE = "AUTO_UPDATE";
    public static final String AUTO_CONVERT = "AUTO_CONVERT";
    public static final String INFO_DFU_MODE_ENTERED = "INFO_DFU_MODE_ENTERED";
    public static final String INFO_ACE_DFU_SUCCEEDED = "INFO_ACE_DFU_SUCCEEDED";
    public static final String INFO_ACE_DFU_FAILED = "INFO_ACE_DFU_FAILED";

    /**
     * The strings are the keys, not the constant names, so any map or intent extra filled under
     * these keys depends on the exact text. Some keys look like their constant names and some do
     * not.
     */
    public static final String CONFIG_FW_VERSION = "firmwareNumber";
    public static final String CONFIG_PRODUCT_ID = "productId";
    public static final String CONFIG_MAC_ADDRESS = "CONFIG_MAC_ADDRESS";
    public static final String CONFIG_FACTORY_MAC_ADDRESS = "CONFIG_FACTORY_MAC_ADDRESS";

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
     * This key is not in SETTINGS, so any check of membership in that set leaves it out.
     */
    public static final String SETTINGS_NOOP = "SETTINGS_NOOP";
    /**
     * A suffix, not a key of its own. Added to a setting key it gives, for example,
     * "holdTime_DISPLAY_NAME".
     */
    public static final String SETTINGS_DISPLAY_NAME_SUFFIX = "_DISPLAY_NAME";

    private DeviceScanActivity.AccessModes accessMode;

    private Handler mHandler;
    private Handler mDelayedNotificationHandler;
    private Handler mRssiHandler;
    private Handler mConnectionCheckHandler;
    private Handler mWaitForQueueHandler;
    private Handler mDfuHandler;
    /**
     * These final fields have no initializer here, so Java requires every constructor to assign
     * them exactly once.
     */
    private final Runnable statusRunnable;
    private final Runnable WaitForQueueRunnable;

    private long waitForQueueStartTime;
    private final long waitForQueueTimeOut;
    private String fakedFwString = "";
    private int fakedTargetFwNumber = -1;
    private String fakeBleAddress = "";
    /**
     * The MIN and MAX values come in pairs per check. Each MIN must stay below its MAX. The ACE
     * time pair leaves a gap of only 1000 (60000 to 61000), while the other pairs leave 3000 or
     * 4000.
     */
    private static final int MAX_TIME_BETWEEN_STATUS_CHECK = 5000;
    private static final int MAX_TIME_BETWEEN_TM2_RSSI_CHECK = 5000;
    private static final int MAX_TIME_BETWEEN_ACE_RSSI_CHECK = 5000;
    private static final int MAX_TIME_BETWEEN_ACE_TIME_CHECK = 61000;
    private static final int MIN_TIME_BETWEEN_STATUS_CHECK = 2000;
    private static final int MIN_TIME_BETWEEN_TM2_RSSI_CHECK = 1000;
    private static final int MIN_TIME_BETWEEN_ACE_RSSI_CHECK = 1000;
    private static final int MIN_TIME_BETWEEN_ACE_TIME_CHECK = 60000;
    private static final int TIME_BETWEEN_AUTONOMOUS_RUNS = 500;
    private int ongoingAceOperations = 0;
    private int ongoingTm2Operations = 0;
    /**
     * These locks are static, so every instance of this activity shares them. The two per-instance
     * counters are guarded by one lock object per class, not one per activity.
     */
    public static final Object ongoingTm2Operationslock = new Object();
    public static final Object ongoingAceOperationslock = new Object();
    /**
     * Only a reference to this activity is passed here, because the field is set up before
     * onCreate runs.
     */
    private final LoadingSpinner loadingSpinner = new LoadingSpinner(this);
    private final LoadingSpinner generalSpinner = new LoadingSpinner(this);
    private final LoadingSpinner2 quickConfigSpinner = new LoadingSpinner2(this);
    private static AlertDialog alertDialog;
    private DatePickerDialog datePickerDialog;
    private Calendar lockDateTime;
    private final BroadcastReceiver mGattUpdateReceiver;
    private boolean activityHasFocus = true;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    private boolean requestedDfuMode = false;
    private boolean uiFixed;
    private boolean bleMacChanged = false;
    private boolean lockTypeChanged = false;
    private int wantToConvertLockTo = -1;
    private static final int DELAY_BEFORE_DFU = 0;
    private static final int RETRIEVING_DATA_TIMEOUT = 500;
    private int aceIsAccessible = 0;
    private boolean aceIsInAdminMode = false;
    private BluetoothLeScanner mBluetoothScanner = null;
    public static final String ERROR_ENTERING_DFU_MODE = "ERROR_ENTERING_DFU_MODE";
    private int debugTest = 0;
    private boolean mConnected = false;
    private static final int CONNECTION_TIMEOUT = 10000;
    private int gattConnectionAttempts = 0;
    private static final int MAX_GATT_RECONNECTION_ATTEMPTS = 5;
    private static final int GATT_RECONNECTION_DELAY = 1000;
    private boolean gattShouldReconnect = false;
    private ScanCallback mScanCallback;
    /**
     * Final with no initializer, so this must be assigned in the constructor, the same as the
     * other final fields above.
     */
    private final String LIST_NAME;
    private final String LIST_UUID;
    private boolean legacyAdvertisingEnabled;
    private boolean legacyResponseReceived;


    public static final String EXTRAS_CURRENT_FW = "EXTRAS_CURRENT_FW";
    public static final String EXTRAS_PRODUCT_ID = "EXTRAS_PRODUCT_ID";
    public static final String EXTRAS_PRODUCT_TYPE = "EXTRAS_PRODUCT_TYPE";
    public static final String EXTRAS_PRODUCT_IMAGE_RESOURCE = "EXTRAS_PRODUCT_IMAGE_RESOURCE";
    public static final String PRODUCT_TYPE_TM2 = "PRODUCT_TYPE_TM2";
    public static final String PRODUCT_TYPE_CARELOCK_ACE = "PRODUCT_TYPE_CARELOCK_ACE";
    public static final String PRODUCT_TYPE_CARELOCK_UZ = "PRODUCT_TYPE_CARELOCK_UZ";
    public static final String PRODUCT_TYPE_CARELOCK_GATE_MINI = "PRODUCT_TYPE_CARELOCK_GATE_MINI";
    public static final String DEVICE_FIRMWARE_VERSION = "DEVICE_FIRMWARE_VERSION";
    /**
     * The stored key is "DEVICE_TYPE", not "DEVICE_LOCK_TYPE".
     */
    public static final String DEVICE_LOCK_TYPE = "DEVICE_TYPE";
    public static final String DEVICE_SETTINGS = "DEVICE_SETTINGS";
    public static final String CLD_REGISTRATION = "CLD_REGISTRATION";
    public static final String CLD_LOCK_TYPE = "CLD_LOCK_TYPE";
    public static final String CLD_FIRMWARE_VERSION = "CLD_FIRMWARE_VERSION";
    public static final String EXTRAS_BATTERY_STATE = "EXTRAS_BATTERY_STATE";
    public static final String EXTRAS_BATTERY_VOLTAGE_STRING = "EXTRAS_BATTERY_VOLTAGE_STRING";
    public static final String ACTION_GET_NEW_SECRET = "ACTION_GET_NEW_SECRET";
    /**
     * The constant name and its string value differ. Anything that matches this action compares
     * the value "ACTION_CHANGE_PRODUCT_TYPE".
     */
    public static final String ACTION_CHANGE_PRODUCT_ID = "ACTION_CHANGE_PRODUCT_TYPE";
    /**
     * The value carries an extra "ACE_" that the constant name does not have. Receivers must match
     * this value.
     */
    public static final String ACTION_ENTER_DFU_MODE = "ACTION_ACE_ENTER_DFU_MODE";
    public static final String ACTION_SET_NEW_BLE_ADDRESS = "ACTION_SET_NEW_BLE_ADDRESS";

    /**
     * Sizes the two int RSSI buffers declared below.
     */
    private final static int RSSI_BUFFER_SIZE = 10;
    private final static boolean RSSI_BARS_FIXED_WIDTH = true;
    private final static int RSSI_MAX_VALUE = 50;
    private final static int BAD_RSSI_LEVEL = -85;
    private final static int BAD_RSSI_DEVIATION = 10;
    private final static int RSSI_SPAN = 44;

    private int hasMasterKey;
    private String mDeviceAddress;
    private String aceAddress;

    private BleConnection mBleConnection;

    private boolean connectedThroughTm2;
    private AutoFixStatus autoUpdateFw;
    private String autoUpdateFwTarget;
    private AutoFixStatus autoUpdateFwCldStatus;
    private boolean lockHasBeenUpdated;
    private AutoFixStatus autoConvertLockType;
    private int autoConvertLockTypeTarget;
    private AutoFixStatus autoConvertLockTypeCldStatus;
    private boolean lockHasBeenConverted;
    private AutoFixStatus autoFixSettings;
    private boolean allSettingsRetrieved;
    private boolean autoFixInProgress;
    private boolean scanningForDevice;
    private boolean connectionIsOngoing;
    private boolean ignoreNextDisconnectEvent;
    private final boolean enableCheckForTm2Rssi;
    private boolean enablePeriodicalStatusUpdate;
    private boolean checkForAceRssi;
    private boolean checkForAceInfo;
    private boolean checkForAceTime;
    private boolean checkForTm2Rssi;
    private long lastTimeWeCheckedAceStatus;
    private long lastTimeWeCheckedAceTime;
    private long lastTimeWeCheckedAceRssi;
    private long lastTimeWeCheckedTm2Rssi;
    private long aceTimeDifference;
    private int aceRssiDetectedByTm2;
    private int aceRssi;
    private int[] aceRssiBuffer;
    private int[] tm2RssiBuffer;
    private int aceRssiMinMaxCount;
    private int tm2RssiMinMaxCount;
    private int aceSettingsVersion;
    private byte[] pFixedKey;
    private int aceFwVersionNo;
    private String aceSerialNumber;
    private String productIdString;
    private int batteryTypeInUse;
    private int batteryTypeSetting;
    private int productId;
    private boolean aceType;
    private boolean medType;
    private boolean uzType;
    private boolean gateType;
    private boolean gateMiniType;
    private boolean splitType;
    private boolean canBeConvertedType;
    private int aceLockType;
    private int lockType;
    private String fireUnlockWarningMsg;
    private boolean mShowLockResult;
    private boolean counterClockwiseFlag;
    private boolean boost_fireUnlockFlag;

    //Login key type
    private int loginKeyType;
    private boolean shouldTryToLoginWithFixedKey;
    private boolean shouldTryToLoginWithMasterKey;

    //Results
    private final Intent resultIntent;
    private int intentResultCode;
    private boolean uicrApiAvailable;
    private String factoryMacAddress;
    private String currentMacAddress;
    private boolean simulateTm2;
    private int batteryState;
    private String batteryVoltageString;
    private int batteryVoltageIntValue;
    private BluetoothAdapter mBluetoothAdapter;

    private int utcOffset;
    private boolean uiEnabled;
    public static Bundle savedInstanceState = new Bundle();



    private boolean disableLegacyFormatAndDisconnect;

    private boolean startDfuAfterFixedKey;
    public Map<String,LockSettingsEntry> defaultSettings;

    private boolean utcOffsetAvailable;
    private int aceUtcOffset;
    private CldAsyncWorker cldAsyncWorker;
    private boolean cldChecked;

    private boolean showQuickConfig;
    private CldStatus cldStatus;
    private String cldAdditionalInfo;

    /**
     * Only this class can see this enum, while AutoFixStatus below is public, so other classes can
     * read and pass those states.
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
     * Set.of builds an immutable set. It throws at class initialization if two of these constants
     * share a value or if one is null, so adding a new setting with a duplicate key makes loading
     * this class fail. It holds the 17 setting keys; SETTINGS_NOOP and the display-name suffix are
     * left out on purpose.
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
     * Like SETTINGS, this set is immutable, and a duplicate or null entry makes class
     * initialization fail. It lists the device configuration keys, which are kept apart from the
     * user settings.
     */
    public static final Set<String> CONFIG = Set.of(CONFIG_FW_VERSION,
            CONFIG_PRODUCT_ID,
            CONFIG_MAC_ADDRESS,
            CONFIG_FACTORY_MAC_ADDRESS);

    public Map<String, LockSettingsEntry> lockSettings;



}
