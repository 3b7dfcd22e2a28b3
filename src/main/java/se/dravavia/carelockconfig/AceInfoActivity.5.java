package se.dravavia.carelockconfig;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.TextViewCompat;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Screen for one connected lock: shows its status and settings and sends changes over the BLE
 * connection held in mBleConnection.
 */
public class AceInfoActivity extends AppCompatActivity {
    private String aceAddress;
    private BleConnection mBleConnection;
    private Handler mHandler;

    private TextView serialNumberValue, fwTextView, legacyLabel;
    private LinearLayout buttonActionGroup, lockTypeGroup, low_battery_light_group, low_battery_sound_group, reedSwitchGroup, fireUnlockGroup, holdTimeGroup, autolockDelayGroup, lockRotationGroup, unlockSoundGroup, fireAlarmTimeoutGroup, legacySwitchGroup;
    private View splitRetriesGroup, splitRetryDelayGroup;
    private Spinner silentHoursStartSpinner, lockTypeSpinner, buttonActionSpinner, silentHoursEndSpinner, holdTimeSpinner, autolockDelaySpinner, lockRotationSpinner, unlockSoundSpinner, splitRetriesSpinner, splitRetryDelaySpinner, fireAlarmTimeoutSpinner;
    private SwitchCompat low_battery_sound_switch, low_battery_light_switch, reedSwitch, fireUnlockSwitch, legacySwitch;
    private TextView low_battery_sound_label, low_battery_light_label, reedLabel, fireUnlockLabel, openCircuitVoltageValue, bleAddressValue, holdTimeLabel, autolockDelayLabel,
            low_battery_sound_switch_label, low_battery_light_switch_label, reedSwitchLabel, fireUnlockSwitchLabel, lockTypeLabel, buttonActionLabel, silentHoursLabel,
            unlockSoundLabel, lockRotationLabel, splitRetriesLabel, splitRetryDelayLabel, fireUnlockWarningLabel, fireAlarmTimeoutLabel, legacySwitchLabel;
    private int infoTextStyle;

    private View expandedOverlay, batteryGoodView, batteryLowView, batteryWarnView, batteryBadView, batteryHideOverlay;
    private Button unlockButton, adminButton, lockButton, registerInCldButton, clearFixedKeyButton, getFixedKeyButton, fixAllButton;
    private Button expandOrCollapseRssiButton;
    private TextView local_time_value, holdTimeWarningLabel;
    private TextView thisDeviceRssiLabel, connectedDeviceRssiLabel, connectedDeviceOutputPowerLabel;
    private TextView modelTextView, aceOutputPowerValue, connectedDeviceOutputPowerValue;
    private TextView simulatedMotorVoltageValue, internalResistanceValue, batteryVoltageValue;
    private TextView batteryTypeText, temperatureValue, utc_offset_text, utc_offset_value;
    private TextView thisDeviceRssiValue, thisDeviceRssiBars;
    private TextView connectedDeviceRssiValue, connectedDeviceRssiBars;

    private ImageView productPictureThisDevice, mainProductPicture, productPictureConnectedDevice;
    private ConstraintLayout connectedDeviceRssiConstraintLayout, silentHoursGroup;

    private ImageButton changeBatteryTypeButton, changeTimeButton, convertLockButton, changeFwButton;
    private ImageButton aceDecreaseOutputPowerButton, aceIncreaseOutputPowerButton, tm2IncreaseOutputPowerButton, tm2DecreaseOutputPowerButton;
    private DatePickerDialog datePickerDialog;
    private Calendar lockDateTime;

    private AlertDialog setMacAddressDialog, setBatteryTypeDialog;
    private LinearLayout batteryExtraInfoGroup, quickFixView, cldButtons;
    private Group connectedDeviceOutputPowerGroup, rssiExpandedGroup;
    private Group thisDeviceRssiGroup;
    private TextView settingsInfoText, cldInfoText;

    private View inflatedMainView;

    // Inflates the main view (once, unless forced) and wires up its controls
    private void initUI(boolean force) {
        // A second call without force keeps the existing views and listeners untouched; with force
        // the already inflated view is reused and every control is looked up and wired again.
        if (inflatedMainView != null && !force) return;
        if (inflatedMainView == null) {
            // A ViewStub can be inflated only once, so inflation happens only while
            // inflatedMainView is still null.
            ViewStub stub = findViewById(R.id.main_scrollview);
            inflatedMainView = stub.inflate();
        }

        fwTextView = inflatedMainView.findViewById(R.id.fw_version_value);
        legacySwitchLabel = inflatedMainView.findViewById(R.id.legacy_switch_label);
        legacyLabel = inflatedMainView.findViewById(R.id.legacy_label);
        // Label tags hold "<setting>_DISPLAY_NAME" keys, the same setting names passed to
        // initNotDefaultValueUiElement.
        legacyLabel.setTag("newAdvertisingFormat_DISPLAY_NAME");
        legacySwitchGroup = inflatedMainView.findViewById(R.id.legacy_switch_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.legacy_switch_not_default_value), "newAdvertisingFormat");

        silentHoursGroup = inflatedMainView.findViewById(R.id.silent_hours_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.silent_hours_not_default_value), "silentHoursStart");
        silentHoursLabel = inflatedMainView.findViewById(R.id.silent_hours_label);
        silentHoursLabel.setTag("silentHoursStart_DISPLAY_NAME");
        silentHoursStartSpinner = inflatedMainView.findViewById(R.id.silent_hours_start_spinner);
        // The tag holds the last spinner position confirmed by the lock; 0 means nothing known
        // yet. Listeners compare against it to tell user picks from programmatic updates.
        silentHoursStartSpinner.setTag(0);

        silentHoursStartSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selections made before the BLE service is ready send nothing, including the one
                // Android delivers when the listener is attached.
                if (!btServiceReady()) return;

                // Position 0 is not a real hour. Once a real value is known, picking 0 is undone
                // by reselecting the tagged position instead of sending it.
                if (position == 0 && (int)silentHoursStartSpinner.getTag() != 0) {
                    // Posting the reset, even 1 ms later, moves it out of this selection callback.
                    // Passing false to setSelection skips the animation.
                    mHandler.postDelayed(() -> AceInfoActivity.this.runOnUiThread(() -> {
                        // Restore the last known selection
                        silentHoursStartSpinner.setSelection((int)silentHoursStartSpinner.getTag(), false);
                    }), 1);
                    return;
                }

                // Re-selecting the confirmed value sends nothing, so programmatic setSelection
                // calls that match the tag don't echo back to the lock.
                if ((int)silentHoursStartSpinner.getTag() == position) return;

                // Spinner entries start at position 1, so position 1 means local hour 0. The hour
                // is converted to UTC before sending, and the read-back afterwards refreshes the
                // shown value.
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

                // Same mapping as the start hour: position minus one is the local hour, sent as
                // UTC, then read back.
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
        int productPictureTm2;
        // The connected-device picture shows a TM2 or a phone, depending on the path to the lock.
        if (connectedThroughTm2)
            productPictureTm2 = R.drawable.tm2;
        else
            productPictureTm2 = R.drawable.phone;

        productPictureConnectedDevice.setImageDrawable(AppCompatResources.getDrawable(this, productPictureTm2));

        mainProductPicture = inflatedMainView.findViewById(R.id.product_picture);
        mainProductPicture.setOnClickListener(view -> {
            // Only in debug UI mode does a tap toggle periodic status updates. Outside the FULL
            // app type the expression always gives true, so there they can't be switched off.
            if (DeviceScanActivity.debugUiMode) {
                enablePeriodicalStatusUpdate = (!enablePeriodicalStatusUpdate || DeviceScanActivity.appType != DeviceScanActivity.AppTypes.FULL);
                // With updates off, the battery overlay hides stale battery data and the live
                // values drop back to the plain info style.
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
        mainProductPicture.setOnLongClickListener(view -> {
            if (!btServiceReady()) return false;

            // A long press sends a UZ data request. It is consumed only while the BLE service is
            // ready.
            mBleConnection.aceApiImpl.getUzData();
            return true;
        });

        legacySwitch = inflatedMainView.findViewById(R.id.legacy_switch);
        legacySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!btServiceReady()) return;

            // If the switch state doesn't match the configuration, it probably means that it was just pressed
            if (isChecked == legacyAdvertisingEnabled) {
                mBleConnection.aceApiImpl.setAceLegacy(!isChecked);
            }
        });

        modelTextView = inflatedMainView.findViewById(R.id.carelock_model_value);

        aceOutputPowerValue = inflatedMainView.findViewById(R.id.this_device_output_power_value);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.this_device_output_power_not_default_value), "txPower");
        // This label is looked up on the activity rather than inside the inflated view.
        findViewById(R.id.this_device_output_power_text).setTag("txPower_DISPLAY_NAME");

        batteryVoltageValue = inflatedMainView.findViewById(R.id.battery_voltage_value);
        temperatureValue = inflatedMainView.findViewById(R.id.temperature_value);
        serialNumberValue = inflatedMainView.findViewById(R.id.serial_number_value);

        bleAddressValue = inflatedMainView.findViewById(R.id.ble_address_value);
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

        batteryVoltageValue.setOnClickListener(view -> toggleBatteryExtendedView(false));

        // 99 is a placeholder until the lock reports its real output power. The +/- buttons stay
        // disabled until then.
        aceOutputPowerValue.setTag(99);
        aceDecreaseOutputPowerButton = inflatedMainView.findViewById(R.id.this_device_decrease_output_power_button);
        aceDecreaseOutputPowerButton.setEnabled(false);
        aceDecreaseOutputPowerButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            // The step is taken from the last value reported by the lock (the tag), not from the
            // displayed text.
            int currentOutputPower = (int) aceOutputPowerValue.getTag();
            // If no answer arrives within 500 ms, the spinner shows a connection error and then
            // closes the activity.
            loadingSpinner.show("Retrieving data...", 500, () -> loadingSpinner.showResult(0, "Couldn't connect to Carelock, please try again.", 0, AceInfoActivity.this::finish, 0), 0);
            mBleConnection.aceApiImpl.setAceTxPower((byte)aceDecreaseOutputPower(currentOutputPower));
        });
        aceIncreaseOutputPowerButton = inflatedMainView.findViewById(R.id.this_device_increase_output_power_button);
        aceIncreaseOutputPowerButton.setEnabled(false);
        aceIncreaseOutputPowerButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            int currentOutputPower = (int) aceOutputPowerValue.getTag();
            loadingSpinner.show("Retrieving data...", 500, () -> loadingSpinner.showResult(0, "Couldn't connect to Carelock, please try again.", 0, AceInfoActivity.this::finish, 0), 0);
            mBleConnection.aceApiImpl.setAceTxPower((byte)aceIncreaseOutputPower(currentOutputPower));
        });

        // The connected-device output power views are found on the activity, not in the inflated
        // view. This value is looked up again further down.
        connectedDeviceOutputPowerValue = findViewById(R.id.connected_device_output_power_value);
        connectedDeviceOutputPowerValue.setTag(99);
        tm2DecreaseOutputPowerButton = findViewById(R.id.connected_device_decrease_output_power_button);
        tm2DecreaseOutputPowerButton.setEnabled(false);
        tm2DecreaseOutputPowerButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            int currentOutputPower = (int)connectedDeviceOutputPowerValue.getTag();
            loadingSpinner.show("Retrieving data...", 500, () -> loadingSpinner.showResult(0, "Couldn't connect to Carelock, please try again.", 0, AceInfoActivity.this::finish, 0), 0);
            // The TM2 value is read back at once. Its text falls back to the plain style until the
            // new value arrives.
            mBleConnection.tm2ApiImpl.setTm2TxPower((byte)tm2DecreaseOutputPower(currentOutputPower));

            mBleConnection.tm2ApiImpl.getTm2TxPower();
            TextViewCompat.setTextAppearance(connectedDeviceOutputPowerValue, infoTextStyle);
        });
        tm2IncreaseOutputPowerButton = findViewById(R.id.connected_device_increase_output_power_button);
        tm2IncreaseOutputPowerButton.setEnabled(false);
        tm2IncreaseOutputPowerButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            int currentOutputPower = (int)connectedDeviceOutputPowerValue.getTag();
            loadingSpinner.show("Retrieving data...", 500, () -> loadingSpinner.showResult(0, "Couldn't connect to Carelock, please try again.", 0, AceInfoActivity.this::finish, 0), 0);
            mBleConnection.tm2ApiImpl.setTm2TxPower((byte)tm2IncreaseOutputPower(currentOutputPower));

            mBleConnection.tm2ApiImpl.getTm2TxPower();
            TextViewCompat.setTextAppearance(connectedDeviceOutputPowerValue, infoTextStyle);
        });

        lockButton = inflatedMainView.findViewById(R.id.lock_button);
        lockButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            // The flag marks the coming lock/unlock response as user-triggered so its result is
            // shown.
            mShowLockResult = true;
            mBleConnection.aceApiImpl.aceActionLock(false, false, false, false);
        });

        unlockButton = inflatedMainView.findViewById(R.id.unlock_button);
        unlockButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            mShowLockResult = true;
            // The unlock button and the resident unlock button send the same flags. Staff unlock
            // sets only the fourth flag instead.
            mBleConnection.aceApiImpl.aceActionUnlock(true, false, false, false);
        });

        View tm2SimulationGroup = inflatedMainView.findViewById(R.id.tm2_simulation_group);
        // The simulation controls appear only in the FULL app type.
        tm2SimulationGroup.setVisibility((DeviceScanActivity.appType != DeviceScanActivity.AppTypes.FULL) ? View.GONE : View.VISIBLE);

        SwitchCompat tm2SimulationSwitch = inflatedMainView.findViewById(R.id.tm2_simulation_switch);
        tm2SimulationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!btServiceReady()) return;

            // Bridge mode is entered once: the switch is then disabled, so simulation can't be
            // turned off from here.
            if (isChecked) {
                mBleConnection.aceApiImpl.setAceBridgeMode();
                buttonView.setEnabled(false);
                inflatedMainView.findViewById(R.id.tm2_simulation_buttons).setVisibility(View.VISIBLE);
            }

            simulateTm2 = isChecked;

            if (isChecked) {
                // RSSI logging gets a start marker, and connection priority 2 is requested while
                // simulating.
                DeviceScanActivity.storeRssiData("Started at " + DeviceScanActivity.currentDateTimeString());
                mBleConnection.changeConnectionPriority(2);
            }
        });

        View staffUnlockButton = inflatedMainView.findViewById(R.id.staff_unlock_button);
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
        // The split-retry rows start hidden and are shown only when the lock supports them.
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

                // Position minus one is the retry count, sent as one byte.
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

                // Position minus one is the delay value sent to the lock.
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
        // The CLD row starts hidden. The button itself is enabled, but it only acts while BLE is
        // ready.
        cldButtons.setVisibility(View.GONE);
        registerInCldButton = inflatedMainView.findViewById(R.id.cld_button);
        registerInCldButton.setEnabled(true);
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
            // Only ACE, Gate Mini and UZ locks can go to CLD. For any other type the click does
            // nothing.
            if (aceType)
                i.putExtra("EXTRAS_PRODUCT_TYPE", "PRODUCT_TYPE_CARELOCK_ACE");
            else if (gateMiniType)
                i.putExtra("EXTRAS_PRODUCT_TYPE", "PRODUCT_TYPE_CARELOCK_GATE_MINI");
            else if (uzType)
                i.putExtra("EXTRAS_PRODUCT_TYPE", "PRODUCT_TYPE_CARELOCK_UZ");
            else
                return;
            // Live notification data is cleared before the next activity starts, so it doesn't see
            // values left from this screen.
            MyNotificationManager.updateLiveStringData("");
            MyNotificationManager.updateLiveBooleanData(true);
            MyNotificationManager.updateLiveByteArrayData(new byte[]{});
            startActivity(i);
        });

        View adminButtons = inflatedMainView.findViewById(R.id.admin_buttons);
        // Admin buttons are shown only in the FULL app type.
        adminButtons.setVisibility((DeviceScanActivity.appType != DeviceScanActivity.AppTypes.FULL) ? View.GONE : View.VISIBLE);

        View restartButton = inflatedMainView.findViewById(R.id.restart_button);
        restartButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            showSpinner("Restarting...", 0);
            mBleConnection.aceApiImpl.setAceRestartAs(AceApi.UPGRADE_REBOOT_NORMAL);
        });

        adminButton = inflatedMainView.findViewById(R.id.admin_mode_button);
        adminButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            // Admin mode is sent only for UZ locks. For other types the button does nothing.
            if (uzType) {
                mBleConnection.aceApiImpl.setAceAdminMode();
            }
        });

        getFixedKeyButton = findViewById(R.id.get_fixed_key_button);
        // This button doesn't check that the BLE service is ready. It is shown only in debug UI
        // mode.
        getFixedKeyButton.setOnClickListener(view -> mBleConnection.aceApiImpl.getAceFixedKey());
        getFixedKeyButton.setVisibility(DeviceScanActivity.debugUiMode ? View.VISIBLE : View.GONE);

        clearFixedKeyButton = findViewById(R.id.clear_fixed_key_button);
        clearFixedKeyButton.setOnClickListener(view -> {
            // The fixed key is removed from the in-memory map, this screen's copy, the result
            // intent and the "FixedKeys" preferences. All four must be cleared, or the key comes
            // back on the next screen.
            DeviceScanActivity.sAceFixedKeys.remove(aceAddress);
            pFixedKey = null;
            resultIntent.removeExtra("FIXED_KEY");
            SharedPreferences pref = getSharedPreferences("FixedKeys", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(aceAddress);
            editor.apply();
            // Afterwards the button is enabled again only if the map still has a key for this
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
        // This default text stays until the lock reports RSSI.
        thisDeviceRssiLabel.setText(R.string.this_lock_can_t_report_signal_strength);

        connectedDeviceRssiConstraintLayout = inflatedMainView.findViewById(R.id.connected_device_rssi_constraint_layout);
        connectedDeviceRssiValue = inflatedMainView.findViewById(R.id.connected_device_rssi_value);
        connectedDeviceRssiBars = inflatedMainView.findViewById(R.id.connected_device_rssi_bars);
        connectedDeviceRssiLabel = inflatedMainView.findViewById(R.id.connected_device_rssi_label);
        connectedDeviceRssiLabel.setText(connectedThroughTm2 ? R.string.SIGNAL_STRENGTH_DETECTED_BY_TM2 : R.string.SIGNAL_STRENGTH_DETECTED_BY_PHONE);

        connectedDeviceOutputPowerGroup = inflatedMainView.findViewById(R.id.connected_device_output_power_group);
        connectedDeviceOutputPowerLabel = inflatedMainView.findViewById(R.id.connected_device_output_power_text);
        connectedDeviceOutputPowerLabel.setText(connectedThroughTm2 ? R.string.this_tm2_can_t_adjust_output_power : R.string.the_phone_can_t_adjust_output_power);
        connectedDeviceOutputPowerValue = findViewById(R.id.connected_device_output_power_value);

        expandOrCollapseRssiButton = inflatedMainView.findViewById(R.id.expand_collapse_rssi_button);
        expandOrCollapseRssiButton.setOnClickListener(view -> {
            toggleRssiExpandedView();
        });

        changeFwButton = inflatedMainView.findViewById(R.id.fw_version_change_button);
        changeFwButton.setOnClickListener(v -> {
            if (!btServiceReady()) return;

            String targetAddress;
            if (uzType) {
                // UZ firmware is updated on a different address: the factory MAC with its last
                // byte plus one, wrapping at 0xFF. Example: "AA:BB:CC:DD:EE:FF" becomes
                // "AA:BB:CC:DD:EE:00". Anything but a 17-character "XX:XX:..." string is ignored.
                if (factoryMacAddress.length() != 17)
                    return;

                String macPrefix = factoryMacAddress.substring(0, 15);
                String macSuffix = factoryMacAddress.substring(15, 17);
                targetAddress = macPrefix + String.format("%02x", ((Integer.parseInt(macSuffix, 16) + 1) & 0xFF));
                // Device address should be uppercase
                targetAddress = targetAddress.toUpperCase(Locale.ENGLISH);
            } else {
                // In the case of ACE and Gate Mini, we can just use the connected address
                targetAddress = aceAddress;
            }

            final String address = targetAddress;
            // The DFU screen is started from a posted task, not inside the click handler.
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
                // The auto-update flag is passed on only while an automatic firmware update is
                // queued.
                if (autoUpdateFw == AutoFixStatus.QUEUED) {
                    i.putExtra("AUTO_UPDATE", true);
                }
                MyNotificationManager.updateLiveBooleanData(true);
                startActivity(i);
            }, 0);
        });

        convertLockButton = inflatedMainView.findViewById(R.id.change_carelock_model_button);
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
            // Conversion exists only for ACE and Gate Mini. The button stays disabled until
            // enabled elsewhere.
            if (aceType)
                i.putExtra("EXTRAS_PRODUCT_TYPE", "PRODUCT_TYPE_CARELOCK_ACE");
            else if (gateMiniType)
                i.putExtra("EXTRAS_PRODUCT_TYPE", "PRODUCT_TYPE_CARELOCK_GATE_MINI");
            else
                return;
            MyNotificationManager.updateLiveBooleanData(true);
            startActivity(i);
        });
        convertLockButton.setEnabled(false);

        changeBatteryTypeButton = inflatedMainView.findViewById(R.id.change_battery_type_button);
        changeBatteryTypeButton.setOnClickListener(view -> {
            // This handler doesn't check BLE readiness until OK is pressed.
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

            if (aceType) {
                // ACE firmware below 248 (2.4.8) can't change battery type, so the dialog isn't
                // shown.
                if (aceFwVersionNo < 248) {
                    showAlertMessage(getString(R.string.TITLE_ACTIVITY_SETTINGS_ACE), getString(R.string.fw_too_old, "2.4.8"), () -> {});
                    return;
                }
            } else if (!gateMiniType) {
                return;
            }

            batteryTypeInfoAce.setVisibility(aceType ? View.VISIBLE : View.GONE);
            batteryTypeInfoGateMini.setVisibility(gateMiniType ? View.VISIBLE : View.GONE);
            currentBatteryType.setText(batteryTypeText.getText());

            batteryNewAutoLithium.setVisibility(gateMiniType ? View.GONE : View.VISIBLE);
            batteryNewAutoAA.setVisibility(gateMiniType ? View.GONE : View.VISIBLE);
            // Outside the FULL app type, ACE shows only the two auto types. Gate Mini always shows
            // the fixed types.
            batteryNewLithium.setVisibility(!gateMiniType && (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.FULL) ? View.GONE : View.VISIBLE);
            batteryOldLithium.setVisibility(!gateMiniType && (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.FULL) ? View.GONE : View.VISIBLE);
            batteryOldAA.setVisibility(!gateMiniType && (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.FULL) ? View.GONE : View.VISIBLE);

            boolean showNewGateMiniBatteryType = false;
            // The 4xAA choice needs Gate Mini firmware 103 or newer.
            if (gateMiniType && (aceFwVersionNo >= 103)) {
                showNewGateMiniBatteryType = true;
            }
            batteryGateMini4xAA.setVisibility(showNewGateMiniBatteryType ? View.VISIBLE : View.GONE);

            batteryNewAutoLithium.setChecked(batteryTypeSetting == AceApi.NEW_BATTERY_TYPE_AUTO_MNO2);
            batteryNewAutoAA.setChecked(batteryTypeSetting == AceApi.NEW_BATTERY_TYPE_AUTO_AA);
            batteryNewLithium.setChecked(batteryTypeSetting == AceApi.NEW_BATTERY_TYPE_NORMAL);
            batteryOldLithium.setChecked(batteryTypeSetting == AceApi.NEW_BATTERY_TYPE_MNO2);
            batteryOldAA.setChecked(batteryTypeSetting == AceApi.NEW_BATTERY_TYPE_AA);
            batteryGateMini4xAA.setChecked(batteryTypeSetting == AceApi.NEW_BATTERY_TYPE_4XAA);

            // Any battery dialog still open is closed so only one is ever showing.
            if (setBatteryTypeDialog != null && setBatteryTypeDialog.isShowing()) {
                setBatteryTypeDialog.cancel();
            }
            setBatteryTypeDialog = new AlertDialog.Builder(AceInfoActivity.this).setTitle(null).setView(dialogView)
                    .setNegativeButton(getString(R.string.CANCEL), (dialog, id) -> dialog.dismiss())
                    .setPositiveButton(getString(R.string.OK), (dialog, id) -> {
                        // -1 means no radio button is checked, and then nothing is sent.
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

                        if (newBatteryType != -1) {
                            mBleConnection.aceApiImpl.setAceBatteryType(newBatteryType);
                            mBleConnection.aceApiImpl.getAceBatteryType();
                        }
                    })
                    .show();

        });

        changeTimeButton = inflatedMainView.findViewById(R.id.change_time_button);
        changeTimeButton.setOnClickListener(view -> {
            if (!btServiceReady()) return;

            // With no time read from the lock yet, the pickers start at the phone's current time.
            if (lockDateTime == null)
                lockDateTime = new GregorianCalendar();

            // Create temp calendar that we can update with chosen date and time
            final Calendar calendar = (Calendar)lockDateTime.clone();

            datePickerDialog = new DatePickerDialog(AceInfoActivity.this, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    calendar.set(year, month, dayOfMonth);
                    // This format is used only for the log lines below.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "Date set: " + dateFormat.format(calendar.getTime()));

                    TimePickerDialog timePicker;
                    timePicker = new TimePickerDialog(AceInfoActivity.this, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            DeviceScanActivity.logVerbose("MyApp_AceInfo", "Time set: " + dateFormat.format(calendar.getTime()));

                            // On locks with a UTC offset, the time is sent only from the offset
                            // dialog; choosing Cancel there sends nothing.
                            if (utcOffsetAvailable) {
                                // Ask for the UTC offset
                                AlertDialog.Builder builder = new AlertDialog.Builder(AceInfoActivity.this);
                                builder.setTitle("UTC offset");
                                NumberPicker picker = new NumberPicker(AceInfoActivity.this);
                                picker.setMinValue(0);
                                // The offset picker covers 0 to 24 and wraps around.
                                picker.setMaxValue(24);
                                picker.setWrapSelectorWheel(true);
                                picker.setValue(aceUtcOffset);
                                builder.setView(picker);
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
                                // Replacing the OK listener after show() stops the automatic
                                // dismiss and the builder's handler. This click sends both the
                                // offset and the time, then closes the dialog itself.
                                okButton.setOnClickListener(view1 -> {
                                    // Send the new offset to the Carelock
                                    int newOffset = picker.getValue();
                                    mBleConnection.aceApiImpl.setAceUtcOffset(newOffset);
                                    mBleConnection.aceApiImpl.getAceUtcOffset();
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
                    // Syncs only the hour and minute from the phone. The date stays as picked, and
                    // no offset dialog is shown.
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

            // Syncs the full date and time from the phone at once, skipping both pickers and the
            // offset dialog.
            datePickerDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Sync with phone", (dialog, id) -> {
                calendar.setTimeInMillis(System.currentTimeMillis());
                mBleConnection.aceApiImpl.setAceTime(calendar);
                mBleConnection.aceApiImpl.getAceTime();
            });

            datePickerDialog.show();
            // The button text can be changed only after show(), because that is when the buttons
            // exist.
            datePickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setText(getString(R.string.OK));
            datePickerDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText(getString(R.string.CANCEL));
        });
        changeTimeButton.setEnabled(false);

        utc_offset_text = inflatedMainView.findViewById(R.id.utc_offset_text);
        utc_offset_text.setVisibility(View.GONE);
        utc_offset_value = inflatedMainView.findViewById(R.id.utc_offset_value);
        utc_offset_value.setVisibility(View.GONE);
        local_time_value = inflatedMainView.findViewById(R.id.local_time_value);
        local_time_value.setEnabled(false);
        // The lock's time is dropped, so the next picker starts from the phone's time until the
        // lock reports again.
        lockDateTime = null;

        low_battery_sound_group = inflatedMainView.findViewById(R.id.low_battery_sound_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.low_battery_sound_not_default_value), "lowBatterySoundWarning");
        low_battery_sound_switch = inflatedMainView.findViewById(R.id.low_battery_sound_switch);
        low_battery_sound_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!btServiceReady()) return;

            // Skip when the state already matches the tag, so programmatic updates send no commands
            if ((boolean)low_battery_sound_switch.getTag() == isChecked) return;

            // Sound and light are written together, so the other switch's current state is sent
            // along unchanged.
            mBleConnection.aceApiImpl.setAceBattWarningAction(isChecked, low_battery_light_switch.isChecked());
            mBleConnection.aceApiImpl.getAceBattWarningAction();
        });
        low_battery_sound_switch_label = inflatedMainView.findViewById(R.id.low_battery_sound_switch_label);
        low_battery_sound_label = inflatedMainView.findViewById(R.id.low_battery_sound_label);
        low_battery_sound_label.setTag("lowBatterySoundWarning_DISPLAY_NAME");
        setSwitchEnabled(low_battery_sound_switch, low_battery_sound_switch_label, low_battery_sound_label, false);
        // The tag must be set before any programmatic check, because the listener casts it to
        // boolean.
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

            mBleConnection.aceApiImpl.setAceReed(isChecked);
            mBleConnection.aceApiImpl.getAceReed();
        });
        reedSwitchLabel = inflatedMainView.findViewById(R.id.reed_switch_label);
        reedLabel = inflatedMainView.findViewById(R.id.reed_label);
        reedLabel.setTag("magneticSensor_DISPLAY_NAME");
        setSwitchEnabled(reedSwitch, reedLabel, reedSwitchLabel, false);
        reedSwitch.setTag(false);

        fireUnlockGroup = inflatedMainView.findViewById(R.id.fire_unlock_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.fire_unlock_not_default_value), "fireAlarmUnlock");
        fireUnlockSwitch = inflatedMainView.findViewById(R.id.fire_unlock_switch);
        fireUnlockSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (!btServiceReady()) return;

            // Skip when the state already matches the tag, so programmatic updates send no commands
            if ((boolean)fireUnlockSwitch.getTag() == isChecked) return;

            // The direction flag is kept as it is, and the new fire-unlock state is sent with it.
            mBleConnection.aceApiImpl.setAceLockFlags(counterClockwiseFlag, isChecked);
            mBleConnection.aceApiImpl.getAceLockFlags();

            fixFireAlarmUnlockUI(aceLockType);
        });

        fireUnlockSwitchLabel = inflatedMainView.findViewById(R.id.fire_unlock_switch_label);
        fireUnlockSwitch.setTag(false);

        fireUnlockLabel = inflatedMainView.findViewById(R.id.fire_unlock_label);
        fireUnlockLabel.setTag("fireAlarmUnlock_DISPLAY_NAME");

        fireUnlockWarningLabel = inflatedMainView.findViewById(R.id.fire_unlock_warning_label);
        fireUnlockWarningLabel.setOnClickListener(view -> showAlertMessage(getString(R.string.TITLE_ACTIVITY_SETTINGS_ACE), fireUnlockWarningMsg, () -> {}));

        setSwitchEnabled(fireUnlockSwitch, fireUnlockLabel, fireUnlockSwitchLabel, false);

        holdTimeGroup = inflatedMainView.findViewById(R.id.hold_time_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.hold_time_not_default_value), "holdTime");
        holdTimeWarningLabel = inflatedMainView.findViewById(R.id.hold_time_warning_label);
        holdTimeWarningLabel.setOnClickListener(view -> showAlertMessage(getString(R.string.TITLE_ACTIVITY_SETTINGS_ACE), getString(R.string.hold_time_warning_text), () -> {}));
        holdTimeSpinner = inflatedMainView.findViewById(R.id.hold_time_seconds_spinner);
        // -1 means no hold time has been confirmed by the lock yet.
        holdTimeSpinner.setTag(-1);

        holdTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!btServiceReady()) return;

                // Spinner positions are never -1, so this reset branch never runs. Whatever
                // position is picked is sent as the hold time.
                if (position == -1 && (int)holdTimeSpinner.getTag() != 0) {
                    mHandler.postDelayed(() -> AceInfoActivity.this.runOnUiThread(() -> {
                        // Restore the last known selection
                        holdTimeSpinner.setSelection((int)holdTimeSpinner.getTag(), false);
                    }), 1);
                    return;
                }

                if ((int)holdTimeSpinner.getTag() == position) return;

                // The spinner position is the hold-time value itself, with no offset.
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
        setSpinnerEnabled(holdTimeSpinner, holdTimeLabel, false);

        autolockDelayGroup = inflatedMainView.findViewById(R.id.autolock_delay_group);
        initNotDefaultValueUiElement(inflatedMainView.findViewById(R.id.autolock_delay_not_default_value), "autolockDelay");
        autolockDelayLabel = inflatedMainView.findViewById(R.id.autolock_delay_label);
        autolockDelayLabel.setTag("autolockDelay_DISPLAY_NAME");
        autolockDelaySpinner = inflatedMainView.findViewById(R.id.autolock_delay_seconds_spinner);
        // The tag stores the confirmed delay value, not the spinner position. -1 means unknown.
        autolockDelaySpinner.setTag(-1);

        autolockDelaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!btServiceReady()) return;

                // From position 10 on, the entries step in tens
                if (position >= 10) {
                    position -= 9;
                    position *= 10;
                }

                int spinnerTag = (int)autolockDelaySpinner.getTag();

                if (position == 0 && spinnerTag != -1) {
                    mHandler.postDelayed(() -> AceInfoActivity.this.runOnUiThread(() -> {
                        // Map the stored value back to its spinner position
                        autolockDelaySpinner.setSelection((spinnerTag >= 10 ? spinnerTag / 10 + 9 : spinnerTag), false);
                    }), 1);
                    return;
                }

                if (spinnerTag == position) return;

                // The mapped value is multiplied by 10 again before sending. Example: position 3
                // sends 30, and position 10 sends 100.
                mBleConnection.aceApiImpl.setAutoLockDelay(position * 10);
                mBleConnection.aceApiImpl.getAutoLockDelay();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showNegativeSnackbar("Nothing selected");
            }
        });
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

                // Position minus one is the volume sent to the lock.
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
                // The tag is read before the ready check so the reset lambda captures the
                // confirmed position.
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

                // Position minus one is the lock type.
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

                // Position 2 selects the second direction. The fire-unlock flag is resent
                // unchanged with it.
                mBleConnection.aceApiImpl.setAceLockFlags(position == 2, boost_fireUnlockFlag);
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

                // Position minus one is the button action, sent as one byte.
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
        // The fire-alarm timeout row starts hidden until it applies.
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

                mBleConnection.aceApiImpl.setAceFireAlarmTimeout(position - 1);
                mBleConnection.aceApiImpl.getAceFireAlarmTimeout();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showNegativeSnackbar("Nothing selected");
            }
        });

        setSpinnerEnabled(fireAlarmTimeoutSpinner, fireAlarmTimeoutLabel, false);

        bleAddressValue.setOnLongClickListener(view -> {
            // The LIGHT app type never opens the MAC and secret dialog.
            if (DeviceScanActivity.appType == DeviceScanActivity.AppTypes.LIGHT) {
                return false;
            }

            if (!btServiceReady()) return false;

            // A 100 ms vibration with the default amplitude confirms the long press.
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(100, -1);
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(vibrationEffect);
            View dialogView = LayoutInflater.from(AceInfoActivity.this).inflate(R.layout.change_mac_dialog, null);

            // The MAC editing section appears only when the UICR API is available.
            dialogView.findViewById(R.id.change_mac_address_view).setVisibility(!uicrApiAvailable ? View.GONE : View.VISIBLE);

            TextView factoryMacTextView = dialogView.findViewById(R.id.factory_mac_address_text);
            factoryMacTextView.setText(factoryMacAddress);

            String currentMacAddressString;

            // "FF:FF:FF:FF:FF:FF" marks no custom MAC. In that case the field is prefilled with
            // the required prefix.
            if (!currentMacAddress.equalsIgnoreCase("FF:FF:FF:FF:FF:FF")) {
                currentMacAddressString = currentMacAddress.toUpperCase(Locale.ROOT);
                EditText newMacAddressEditText = dialogView.findViewById(R.id.new_mac_address_text);
                newMacAddressEditText.setText(currentMacAddressString);
            } else {
                EditText newMacAddressEditText = dialogView.findViewById(R.id.new_mac_address_text);
                newMacAddressEditText.setText("18:E2:88:");
                currentMacAddressString = "Not set";
            }

            TextView currentMacTextView = dialogView.findViewById(R.id.current_mac_address_text);
            currentMacTextView.setText(currentMacAddressString);

            Button clearMacAddressButton = dialogView.findViewById(R.id.clear_mac_address_button);
            clearMacAddressButton.setOnClickListener(v -> {
                if (!btServiceReady()) return;

                v.setEnabled(false);
                TextView macTextView = dialogView.findViewById(R.id.current_mac_address_text);
                macTextView.setText("Not set");
                mBleConnection.aceApiImpl.setAceMac("FF:FF:FF:FF:FF:FF");
            });
            clearMacAddressButton.setEnabled(!currentMacAddress.equalsIgnoreCase("FF:FF:FF:FF:FF:FF"));

            Button setMacAddressButton = dialogView.findViewById(R.id.set_mac_address_button);
            setMacAddressButton.setOnClickListener(v -> {
                if (!btServiceReady()) return;

                EditText newMacAddressText = dialogView.findViewById(R.id.new_mac_address_text);
                String newBleMacAddress = newMacAddressText.getText().toString().toLowerCase(Locale.ROOT);
                byte[] bleAddressBytes = AceApiImpl.hexStringToByteArray(newBleMacAddress);
                // The address must be exactly 6 bytes and start with 18:E2:88. The
                // non-short-circuit & makes both checks run.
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

                mBleConnection.aceApiImpl.generateCustomSecret();
            });

            Button clearSecretButton = dialogView.findViewById(R.id.clear_secret_button);
            clearSecretButton.setOnClickListener(v -> {
                if (!btServiceReady()) return;

                mBleConnection.aceApiImpl.deleteCustomSecret();
            });

            // Any MAC dialog still open is closed so only one is ever showing.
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
        fixAllButton.setOnClickListener(view -> {
            showQuickConfigDialog(false);
        });

        // The RSSI section always starts collapsed after init.
        setRssiViewExpanded(false);
    }
}
