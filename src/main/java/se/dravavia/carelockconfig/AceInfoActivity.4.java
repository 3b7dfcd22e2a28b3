package se.dravavia.carelockconfig;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import java.util.Map;
import java.util.Set;

public class AceInfoActivity extends AppCompatActivity {
    private static final String ACTION_GATT_CONNECTED = INTENT_PREFIX + "ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = INTENT_PREFIX + "ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = INTENT_PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = INTENT_PREFIX + "ACTION_DATA_AVAILABLE";
    private static final String ACTION_FAILED_TO_WRITE_DATA = INTENT_PREFIX + "ACTION_FAILED_TO_WRITE_DATA";
    private static final String ACTION_DFU_PROGRESS = INTENT_PREFIX + "ACTION_DFU_PROGRESS";
    public static final Set<String> CONFIG = Set.of("firmwareNumber", "productId", "CONFIG_MAC_ADDRESS", "CONFIG_FACTORY_MAC_ADDRESS");
    private final Intent resultIntent;
    private int intentResultCode;
    private BleConnection mBleConnection;
    private Handler mHandler, mDelayedNotificationHandler, mDfuHandler, mConnectionCheckHandler, mWaitForQueueHandler;
    private String mDeviceAddress;
    private String aceAddress;
    private String tm2Address;
    private TextView toolbarText, cldInfoText, settingsInfoText, restrictedModeLabel;
    private int infoTextStyle, valueTextStyle, redTextStyle;
    private byte[] pFixedKey;
    private int fakedTargetFwNumber = -1;
    private int hasMasterKey;
    private boolean connectedThroughTm2, lockHasBeenUpdated, lockHasBeenConverted, allSettingsRetrieved, autoFixInProgress;
    private int productId, lockType, aceFwVersionNo;
    private QuickConfigDialog quickConfigDialog;
    private final LoadingSpinner loadingSpinner = new LoadingSpinner(this);
    private int aceIsAccessible = 0;
    private boolean aceIsInAdminMode = false;
    private boolean showQuickConfig, uiEnabled;
    private int gattConnectionAttempts = 0;
    private boolean gattShouldReconnect = false;
    private LinearLayout quickFixView;
    private DeviceScanActivity.AccessModes accessMode;
    public Map<String, LockSettingsEntry> lockSettings, defaultSettings;
    private View inflatedMainView;
    private BluetoothAdapter mBluetoothAdapter;
    private Button fixAllButton;

    private boolean connectToDevice(String address) {
        // An existing connection is reused. A new one is built and initialized only when the
        // service is not ready.
        if (!btServiceReady()) {
            mBleConnection = new BleConnection(this, ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED, ACTION_GATT_SERVICES_DISCOVERED, ACTION_DATA_AVAILABLE, ACTION_FAILED_TO_WRITE_DATA, ACTION_DFU_PROGRESS);
            setupBleConnectionCallbacks();
            // If Bluetooth cannot be initialized the activity closes with RESULT_CANCELED rather
            // than waiting for callbacks.
            if (!mBleConnection.initialize()) {
                DeviceScanActivity.logError("MyApp_AceInfo", "Unable to initialize Bluetooth, exiting now.");
                intentResultCode = RESULT_CANCELED;
                finish();
                return false;
            }
        }
        DeviceScanActivity.logVerbose("MyApp_AceInfo", "Connecting after we bonded to the BluetoothLeService to [" + address + "]");
        // A fresh connect starts the retry count from zero, so earlier failures do not use up the
        // five attempts.
        gattConnectionAttempts = 0;
        gattShouldReconnect = mBleConnection.connect(address);
        if (!gattShouldReconnect) return false;
        mDeviceAddress = address;
        return true;
    }

    //pop up a spinner while we try to reconnect to GATT
    private void reconnectOrFinish() {
        // At most five retries, and only while the last connect call reported success. Each retry
        // restarts the spinner further along its 20 steps: the third attempt starts at 12 of 20.
        if (gattShouldReconnect && gattConnectionAttempts < 5) {
            gattConnectionAttempts++;
            // The old GATT connection is closed before a new connect so two connections never stay
            // open at once.
            if (mBleConnection != null) mBleConnection.close();
            loadingSpinner.show("Connecting to Carelock", 4*gattConnectionAttempts, 20, this::finish, 0);
            // Going through TM2 waits 2 s before reconnecting; a direct connection waits 1 s.
            mHandler.postDelayed(() -> {
                        DeviceScanActivity.logError("MyApp_AceInfo", "---------- Trying to re-connect. Already tried "+gattConnectionAttempts+" time(s)");
                        // The connection may have been released while the delay was pending; then
                        // the retry is dropped.
                        if (mBleConnection == null) return;
                        // The result feeds the next reconnectOrFinish call, so a refused connect
                        // ends the retries.
                        gattShouldReconnect = mBleConnection.connect(mDeviceAddress);
                        loadingSpinner.updateProgress(loadingSpinner.getProgress()+1);
                    },
                    (connectedThroughTm2 ? 2 : 1) * 1000
            );
        } else {
            DeviceScanActivity.logError("MyApp_AceInfo", "Failed to connect after trying "+gattConnectionAttempts+" times.");
            // The user only sees this after every retry failed. Dismissing it returns
            // RESULT_CANCELED to the caller.
            loadingSpinner.showResult(0, "Couldn't connect to Carelock, please try again.", 0, () -> {intentResultCode = RESULT_CANCELED; finish();}, 0);
        }
    }

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DeviceScanActivity.logVerbose("MyApp_AceInfo", "---------- OnCreate ----------------");
        // The theme must be set before super.onCreate, or it would not apply to the views being
        // inflated.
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

            Drawable upArrow = toolbar.getNavigationIcon();
            if (upArrow != null) {
                int color = getResources().getColor(R.color.colorActiveTab, null);
                upArrow.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }

            toolbar.setNavigationOnClickListener(v -> {
                onBackPressed();
            });

            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
            int colorPrimary = typedValue.data;

            if (DeviceScanActivity.debugUiMode) {
                toolbar.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.blue, null));
            } else if (DeviceScanActivity.appType == DeviceScanActivity.AppTypes.LIGHT && DeviceScanActivity.overrideAccessMode && !DeviceScanActivity.overrideAppType) {
                toolbar.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.override_access_mode_toolbar_color, null));
            } else {
                toolbar.setBackgroundColor(colorPrimary);
            }
        }

        Intent intent = getIntent();
        mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
        aceAddress = intent.getStringExtra("ACE_ADDRESS");
        tm2Address = intent.getStringExtra("TM2_ADDRESS");
        // A TM2 address in the intent alone marks the connection as going through TM2. Such a lock
        // is taken as accessible from the start.
        connectedThroughTm2 = (tm2Address != null);
        hasMasterKey = intent.getIntExtra("HAS_MASTER_KEY", -1);
        pFixedKey = intent.getByteArrayExtra("FIXED_KEY");
        aceIsInAdminMode = intent.getBooleanExtra("ACE_IN_ADMIN_MODE", false);
        accessMode = (DeviceScanActivity.AccessModes) intent.getSerializableExtra("ACE_ACCESS_MODE");
        // A missing access mode falls back to the most restricted one.
        if (accessMode == null) accessMode = DeviceScanActivity.AccessModes.NO_ACCESS;
        lockType = intent.getIntExtra("ACE_TYPE", -1);
        showQuickConfig = intent.getBooleanExtra("EXTRAS_AUTOFIX", false);
        if (DeviceScanActivity.debugMode) showNeutralSnackbar("Device    : "+mDeviceAddress+"\nCarelock:"+aceAddress);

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
        // The restricted mode label is hidden only for NO_RESTRICTIONS; every other access mode
        // shows it.
        restrictedModeLabel.setVisibility(accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS ? View.GONE : View.VISIBLE);
        restrictedModeLabel.setOnClickListener(v -> showAlertMessage(getString(R.string.TITLE_ACTIVITY_SETTINGS_ACE), getString(R.string.restricted_mode_notification), () -> {}));

        DeviceScanActivity.logInfo("", "**************************** AceInfoActivity *************************************");
        infoTextStyle = R.style.GreyText;
        valueTextStyle = R.style.InfoValue;
        redTextStyle = R.style.RedText;

        mWaitForQueueHandler = new Handler();
        mHandler = new Handler();
        mDfuHandler = new Handler();
        mDelayedNotificationHandler = new Handler();
        mConnectionCheckHandler = new Handler();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        createQuickConfigDialog();
        quickConfigDialog.setCldState(1);
    }

    public String getDisplayName(String key) {
        // The silent hours end shares the display name row of the start, so both keys give one
        // label.
        if ("silentHoursEnd".equals(key)) key = "silentHoursStart";
        View view = inflatedMainView.findViewWithTag(key + "_DISPLAY_NAME");
        return (view instanceof TextView) ? ((TextView) view).getText().toString() : null;
    }

    private boolean initDefaultLockSettings() {
        // Defaults are picked once and then kept for the life of the activity.
        if (defaultSettings != null) return true;
        // Both the product id and the firmware number must be known first, because firmware
        // decides the set for product 14.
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
            case 14:
                // Product 14 firmware below 200 uses the first Uz set; 200 and above uses the
                // second.
                if (aceFwVersionNo<200) defaultSettings = DeviceScanActivity.defaultSettingsUz1;
                else defaultSettings = DeviceScanActivity.defaultSettingsUz2;
                break;
            default: break;
        }
        // An unknown product id leaves no defaults, and every item then reports state 2.
        if (defaultSettings == null) return false;
        // Settings that arrived before the defaults were known are run through again, so their
        // states are checked against the defaults now present.
        lockSettings.forEach(this::handleConfigUpdate);
        return true;
    }

    private LockSettingsEntry getDefaultLockSetting(String key) {
        if (!initDefaultLockSettings()) return null;

        LockSettingsEntry entry = defaultSettings.get(key);
        if (entry == null) return null;

        int value;
        if ("firmwareNumber".equals(key)) {
            // A faked target firmware number replaces the firmware number stored in the defaults.
            value = (fakedTargetFwNumber != -1) ? fakedTargetFwNumber : entry.getIntValue();
            // A default firmware of 0 means the latest available firmware is the target.
            if (value == 0) {
                value = getLatestFwNo();
                entry = new LockSettingsEntry(value, null);
            } else if (fakedTargetFwNumber != -1) {
                entry = new LockSettingsEntry(value, null);
            }
        }

        return entry;
    }

    private String getDisplayValue(String key) {
        if (key == null) return null;
        LockSettingsEntry entry = lockSettings.get(key);
        if (entry == null) return null;
        String value = entry.getStringValue();
        if ("firmwareNumber".equals(key)) value = AceDfuActivity.versionStringFromNumber(entry.getIntValue());
        else if ("productId".equals(key)) value = AceApi.productIdName(entry.getIntValue());
        return value;
    }

    // 0 = not default, 1 = ok, 2 = no data
    public int getItemState(String key) {
        LockSettingsEntry defaultValue = getDefaultLockSetting(key);
        LockSettingsEntry actualValue = lockSettings.get(key);
        // A key missing on either side gives 2, not 0, so missing data never shows as a wrong
        // value.
        if (defaultValue == null || actualValue == null) return 2;
        if (actualValue.equals(defaultValue)) return 1;
        if ("firmwareNumber".equals(key)) {
            int actualFw = actualValue.getIntValue(), defaultFw = defaultValue.getIntValue();
            if (actualFw > defaultFw) {
                DeviceScanActivity.logVerbose("MyApp_AceInfo", "QuickConfig: Actual FW = " + actualFw + " Default FW = " + defaultFw);
                return 1;
            }
        }
        return 0;
    }

    private void updateSettingsInfoText() {
        settingsInfoText.setTag(null);
        boolean defaultsPresent = defaultSettings != null && !defaultSettings.isEmpty();
        boolean allSettingsAreDefault = true;
        boolean allConfigIsDefault = true;

        if (defaultsPresent) {
            for (String key : lockSettings.keySet()) {
                // Only keys already read from the lock are checked. A key missing from the lock
                // does not make the result not-default.
                if (SETTINGS.contains(key) && getItemState(key) == 0) allSettingsAreDefault = false;
                if (CONFIG.contains(key) && getItemState(key) == 0) allConfigIsDefault = false;
            }
        }

        boolean fixAllButtonEnabled;
        String settingsInfoText;
        int settingsInfoTextColor;

        this.settingsInfoText.setText("");
        Object tag = cldInfoText.getTag();

        // A tag on the CLD info text or any config item that is not default comes first. It is
        // always red, whatever the app type.
        if (tag != null || !allConfigIsDefault) {
            settingsInfoText = "Additional configuration is required";
            settingsInfoTextColor = ResourcesCompat.getColor(getResources(), R.color.deep_red, null);
            fixAllButtonEnabled = true;
        } else if (!allSettingsAreDefault) {
            settingsInfoText = "Additional configuration is required";
            // In the FULL and LIGHT apps, settings that are not default only give a yellow
            // warning. Other app types show them in red.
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
            // With no defaults from the server, FULL and LIGHT still report success. Other app
            // types show a red warning and keep the fix button off.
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
        GradientDrawable background = new GradientDrawable();
        // The mask keeps the colour's RGB and caps its alpha at 0x20; an opaque colour 0xFFC00000
        // becomes 0x20C00000, about 12% opacity, so the fill stays faint whatever colour is
        // chosen.
        background.setColor(0x20ffffff & settingsInfoTextColor);   // faint fill in the same colour
        background.setCornerRadius(dpToPixel(10));
        background.setStroke(dpToPixel(2), settingsInfoTextColor);
        quickFixView.setBackground(background);
    }

    private int dpToPixel(float f) {
        // Android's baseline density is 160 dpi, so 10 dp at 480 dpi gives round(10 * 3.0) = 30
        // px, and at 160 dpi 10 dp stays 10 px.
        return Math.round(f * (getResources().getDisplayMetrics().densityDpi / 160f));
    }

    private void handleConfigUpdate(String key, LockSettingsEntry entry) {
        DeviceScanActivity.logDebug("MyApp_AceInfo", "handleConfigUpdate: "+key);
        if (key == null) return;
        // SETTINGS_NOOP marks the end of the settings read-out. It carries no value and is never
        // stored.
        if (key.equals("SETTINGS_NOOP")) {
            allSettingsRetrieved = true;
            if (autoFixInProgress) {
                // Both flags are cleared before the auto-fix status handler runs, so it sees a
                // fresh read-out.
                lockHasBeenConverted = lockHasBeenUpdated = false;
                handleAutoFixStatusChange(true);
            }
            return;
        }
        if (entry == null) return;
        // The entry is stored before the summary text is rebuilt, because that rebuild reads
        // lockSettings.
        lockSettings.put(key, entry);
        updateSettingsInfoText();
        String value = getDisplayValue(key);
        int state = getItemState(key);
        if (quickConfigDialog != null && quickConfigDialog.isShowing()) {
            DeviceScanActivity.logVerbose("MyApp_AceInfo", "Quick");
            quickConfigDialog.setDeviceItemState(key, state, value);
        }
        View view = inflatedMainView.findViewWithTag(key);
        // The marker next to a setting is visible only when its value is not default. Ok and
        // no-data both hide it.
        if (view != null) view.setVisibility((state != 0) ? View.INVISIBLE : View.VISIBLE);
    }

    private void showDefaultSettingAlertBox(String key) {
        // Only the FULL app shows default values when a marker is tapped.
        if (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.FULL) return;
        String str;
        switch (key) {
            case "silentHoursStart", "silentHoursEnd":
                LockSettingsEntry startEntry = getDefaultLockSetting("silentHoursStart");
                LockSettingsEntry endEntry = getDefaultLockSetting("silentHoursEnd");
                String start = (startEntry != null) ? startEntry.getStringValue() : "";
                String end = (endEntry != null) ? endEntry.getStringValue() : "";
                // With neither end of the silent hours known, no alert is shown. With one end
                // known, the other shows as empty.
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

    private void enableUi(boolean enabled) {
        // Repeated calls with the same state do nothing, so the overlay and the live notification
        // value only change on a real switch.
        if (uiEnabled == enabled) return;
        findViewById(R.id.disable_ui_overlay).setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        uiEnabled = enabled;
        MyNotificationManager.updateLiveBooleanData(enabled);
        DeviceScanActivity.logDebug("MyApp_AceInfo", "Setting UI to " + ((enabled) ? "Enabled" : "Disabled"));
    }

    private void initNotDefaultValueUiElement(View view, String key) {
        // The tag is the settings key. handleConfigUpdate finds this view by that tag to show or
        // hide it.
        view.setTag(key);
        view.setOnClickListener(v -> {
            showDefaultSettingAlertBox(key);
        });
    }
}
