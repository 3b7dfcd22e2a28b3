package se.dravavia.carelockconfig;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class AceInfoActivity extends AppCompatActivity {
    private final static String ACTION_GATT_CONNECTED = INTENT_PREFIX + "ACTION_GATT_CONNECTED";
    private final static String ACTION_GATT_DISCONNECTED = INTENT_PREFIX + "ACTION_GATT_DISCONNECTED";
    private final static String ACTION_GATT_SERVICES_DISCOVERED = INTENT_PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    private final static String ACTION_DATA_AVAILABLE = INTENT_PREFIX + "ACTION_DATA_AVAILABLE";

    private ImageButton changeFwButton;
    private ImageButton convertLockButton;
    private Button lockButton;
    private Button unlockButton;
    private Button adminButton;

    private Spinner lockTypeSpinner;

    private LinearLayout holdTimeGroup;
    private LinearLayout lockTypeGroup;
    private LinearLayout buttonActionGroup;
    private LinearLayout lockRotationGroup;
    private LinearLayout reedSwitchGroup;
    private LinearLayout low_battery_sound_group;
    private LinearLayout low_battery_light_group;
    private LinearLayout unlockSoundGroup;
    private ConstraintLayout silentHoursGroup;
    private LinearLayout autolockDelayGroup;
    private LinearLayout fireUnlockGroup;
    private View splitRetriesGroup;
    private View splitRetryDelayGroup;
    private LinearLayout legacySwitchGroup;
    private LinearLayout fireAlarmTimeoutGroup;
    private TextView restrictedModeLabel;
    private TextView legacyLabel;
    private TextView legacySwitchLabel;
    private SwitchCompat legacySwitch;

    private DeviceScanActivity.AccessModes accessMode;

    private BleConnection mBleConnection;

    private final LoadingSpinner loadingSpinner = new LoadingSpinner(this);
    private boolean showQuickConfig;

    private Handler mRssiHandler;
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
            new ArrayList<>();

    private boolean aceIsInAdminMode = false;
    private boolean uiFixed;
    private boolean disableLegacyFormatAndDisconnect;

    private boolean legacyAdvertisingEnabled;

    private int aceFwVersionNo;
    private boolean aceType;
    private boolean medType;
    private boolean splitType;
    private boolean gateType;
    private boolean gateMiniType;
    private boolean uzType;
    private boolean canBeConvertedType;
    private int productId;
    private boolean connectedThroughTm2;

    private long lastTimeWeCheckedAceStatus;
    private boolean checkForAceInfo;
    private long lastTimeWeCheckedAceTime;
    private boolean checkForAceTime;
    private int utcOffset;
    private long lastTimeWeCheckedAceRssi;
    private boolean checkForAceRssi;

    // Periodic RSSI and status polling
    private final Runnable statusRunnable;

    /**
     * Runs only once per instance: later calls return at once, so every type flag, the firmware
     * number and the access mode must be set before the first call or the layout keeps the values
     * seen then.
     */
    private void fixUi() {
        if (uiFixed) {
            return;
        } else {
            uiFixed = true;
        }

        // Outside UZ, a lock reporting admin mode lifts the access mode to NO_RESTRICTIONS before
        // any control below reads it, so this must stay ahead of the visibility and enable logic.
        if (!uzType) {
            if (aceIsInAdminMode) {
                accessMode = DeviceScanActivity.AccessModes.NO_RESTRICTIONS;
            }
        }

        restrictedModeLabel.setVisibility(accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS ? View.GONE : View.VISIBLE);
        holdTimeGroup.setVisibility(aceType && medType ? View.GONE : View.VISIBLE);
        if (aceType && canBeConvertedType) {
            lockTypeGroup.setVisibility(View.VISIBLE);
        } else {
            lockTypeGroup.setVisibility(View.GONE);
        }

        buttonActionGroup.setVisibility(aceType || gateMiniType ? View.VISIBLE : View.GONE);
        lockRotationGroup.setVisibility(aceType && !splitType && !gateType ? View.VISIBLE : View.GONE);
        reedSwitchGroup.setVisibility(uzType ? View.GONE : View.VISIBLE);
        low_battery_sound_group.setVisibility(gateType || gateMiniType ? View.GONE : View.VISIBLE);
        low_battery_light_group.setVisibility(View.VISIBLE);
        unlockSoundGroup.setVisibility(gateType || gateMiniType || uzType || medType ? View.GONE : View.VISIBLE);
        // Copies the visibility just set on unlockSoundGroup, so it must stay after that line or
        // it would copy the layout default.
        silentHoursGroup.setVisibility(unlockSoundGroup.getVisibility());
        if (aceType && aceFwVersionNo >= 248) {
            autolockDelayGroup.setVisibility(View.VISIBLE);
            fireUnlockGroup.setVisibility(View.VISIBLE);
        } else {
            autolockDelayGroup.setVisibility(View.GONE);
            fireUnlockGroup.setVisibility(View.GONE);
        }
        // The branches go in order: below 230 the legacy switch is shown off, from 230 to 238 (and
        // for mini or UZ) it is shown on, and both are locked. Only newer firmware gets an
        // editable switch, and a split lock gets one only when legacy advertising is already
        // enabled.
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


        if ((DeviceScanActivity.appType != DeviceScanActivity.AppTypes.FULL) &&
                (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.MED) &&
                (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.SPLIT) &&
                (DeviceScanActivity.appType != DeviceScanActivity.AppTypes.KEYSAFE)) {
            convertLockButton.setVisibility(View.GONE);
        } else {
            convertLockButton.setVisibility(View.VISIBLE);
        }

        // Needs full access, a convertible lock (or product 0xc under the KEYSAFE app) and an app
        // type that accepts this lock type. A visible button can still be disabled.
        convertLockButton.setEnabled(accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS &&
            (canBeConvertedType || (productId == 0xc && DeviceScanActivity.appType == DeviceScanActivity.AppTypes.KEYSAFE)) &&
                (gateMiniType && DeviceScanActivity.appType == DeviceScanActivity.AppTypes.KEYSAFE ||
                        aceType && DeviceScanActivity.appType == DeviceScanActivity.AppTypes.SPLIT ||
                        DeviceScanActivity.appType == DeviceScanActivity.AppTypes.MED ||
                        DeviceScanActivity.appType == DeviceScanActivity.AppTypes.FULL));

        changeFwButton.setVisibility(View.VISIBLE);
        changeFwButton.setEnabled(accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS);

        adminButton.setVisibility(uzType ? View.VISIBLE : View.GONE);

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

        fireAlarmTimeoutGroup.setVisibility(uzType ? View.VISIBLE : View.GONE);
    }

    private void startCollectingData() {
        // In this mode no reads are queued and the spinner and polling loop are never started;
        // only the legacy flag is written.
        if (disableLegacyFormatAndDisconnect) {
            mBleConnection.aceApiImpl.setAceLegacy(false);
            return;
        }

        if (showQuickConfig) {
            showQuickConfigDialog(true);
        }

        loadingSpinner.show("Retrieving data...", 0, 19, 10000, () ->
                loadingSpinner.showResult(0,
                "Couldn't connect to Carelock, please try again.",
                0, AceInfoActivity.this::finish, 0L), 0L, false);

        mBleConnection.aceApiImpl.aceGetProductId();
        mBleConnection.aceApiImpl.getAceTxPower();
        // Each flag and timestamp is reset just before its request goes out, so the polling loop
        // measures waiting time from the moment of sending.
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
        mBleConnection.aceApiImpl.noOperation();

        checkForAceRssi = false;
        lastTimeWeCheckedAceRssi = System.currentTimeMillis();
        mBleConnection.aceApiImpl.aceGetRssi();


        // The TM2 API version is reset on every start. When connected through TM2, one more reply
        // is awaited, so the spinner's maximum progress grows by one before the request is sent.
        mBleConnection.tm2ApiImpl.tm2Api.setApiVersion(-1);
        if (connectedThroughTm2) {
            loadingSpinner.updateMaxProgress(loadingSpinner.getMaxProgress() + 1);
            mBleConnection.tm2ApiImpl.getTm2ApiVersion();
        }

        DeviceScanActivity.logVerbose("MyApp_AceInfo", "---------- Starting the RSSI- and status loop...");
        // The loop only starts when a handler exists; with none, RSSI and status are read once
        // here.
        if (mRssiHandler != null) {
            mRssiHandler.postDelayed(statusRunnable, 10L);
        }
        List<String> list = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.lock_types)));
        // Removes the seventh lock type (index 6) for firmware below 248. This assumes the string
        // array has at least seven entries, or it throws.
        if (aceFwVersionNo < 248) list.remove(6);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
        // specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // apply the adapter to the spinner
        lockTypeSpinner.setAdapter(adapter);
    }

    /**
     * The custom actions are plain strings and match only broadcasts sent with exactly the same
     * text.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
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
     * A null list returns before mGattCharacteristics is replaced, so the previous characteristics
     * stay in use. The name and UUID maps built here are only logged and then dropped.
     */
    private void IterateThroughServices(List<BluetoothGattService> gattServices) {
        String uuid;
        String charName;

        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData
                = new ArrayList<ArrayList<HashMap<String, String>>>();
        if (gattServices == null) return;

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
            // IterateThroughChar searches in that order.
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
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }
    /**
     * No wrap to 0..23: local hour 1 with an offset of 2 gives -1, and hour 23 with an offset of
     * -2 gives 25.
     */
    private int localHourToUtc(int localHour) {
        return localHour - utcOffset;
    }
    private int localHourFromUtc(int utcHour) {
        return utcHour + utcOffset;
    }

    /**
     * The break leaves only the inner loop, so when several services share a UUID, the match in
     * the last service wins. Returns null when nothing matches or discovery has not run.
     */
    private BluetoothGattCharacteristic IterateThroughChar(UUID uuid) {
        BluetoothGattCharacteristic characteristic = null;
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
     * Disabled controls are dimmed to 30% opacity along with their label, so they still show but
     * read as unavailable.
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
     * 11, 12 and 13 (and 111, 112 and so on) take "th"; otherwise the last digit decides, so 1
     * gives 1st, 22 gives 22nd and 103 gives 103rd. A negative i gives a negative index and
     * throws.
     */
    private static String ordinal(int i) {
        String[] sufixes = new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"};
        switch (i % 100) {
            case 11:
            case 12:
            case 13:
                return i + "th";
            default:
                return i + sufixes[i % 10];
        }
    }

    /**
     * Negative values mean "no value" and show as an empty field.
     */
    private String intToString(int number) {
        if (number < 0) {
            return "";
        } else {
            return String.valueOf(number);
        }
    }

    /**
     * Zero shows as nullString and negatives show as empty, so -1 gives "", 0 gives nullString and
     * 5 gives "5".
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
     * Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, so all of
     * these return defaultValue.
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
     * Each byte becomes two lowercase hex digits between bars: {0x0a, (byte)0xff} gives "|0a|ff|".
     * The %02x format prints bytes without sign extension.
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
     * Steps down to the next power level in steps of 4: 3 gives 0, 0 gives -4, -5 gives -8 and -17
     * gives -20. At -20 or below it returns the floor, which is -30 for ACE and -20 otherwise, so
     * other locks stop at -20.
     */
    private int aceDecreaseOutputPower(int currentPower) {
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
     * The layout must contain coordinator_layout, or Snackbar.make has no view to attach to.
     */
    private void showSnackbar(String message, Drawable icon, int duration) {
        int iconSize = getResources().getDimensionPixelSize(R.dimen.snackbar_icon_size);
        int iconPadding = getResources().getDimensionPixelSize(R.dimen.snackbar_icon_padding);
        Snackbar snackbar = Snackbar.make(findViewById(R.id.coordinator_layout), message, duration);
        snackbar.setTextMaxLines(10);
        if (icon != null) {
            TextView tv = (TextView) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
            // setCompoundDrawablesRelative uses the drawable's current bounds, so the bounds must
            // be set first or the icon does not show.
            icon.setBounds(0, 0, iconSize, iconSize);
            tv.setCompoundDrawablesRelative(icon, null, null, null);
            tv.setCompoundDrawablePadding(iconPadding);
            tv.setGravity(Gravity.CENTER_VERTICAL);
        }
        snackbar.show();
    }

    private void composeEmail(String[] addresses, String subject, String message) {
        // ACTION_SENDTO with a bare mailto URI lets only email apps handle the intent.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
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
     * Returns -1 when the lock type has no firmware folder, UZ firmware is 0 or below, or the
     * folder cannot be listed or is empty.
     */
    private int getLatestFwNo() {
        String assetDir;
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

        // Sorts by version number from highest to lowest, so the first entry holds the newest
        // firmware.
        Arrays.sort(fileNames, (firstFileName, secondFileName) ->
                Integer.compare(
                        AceDfuActivity.versionNumberFromString(secondFileName),
                        AceDfuActivity.versionNumberFromString(firstFileName)));

        return AceDfuActivity.versionNumberFromString(fileNames[0]);
    }
}
