package se.dravavia.carelockconfig;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.TextViewCompat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Shows and edits a lock's information and settings over BLE, either directly to the lock or
 * through a TM2. It keeps per-protocol counts of pending writes to control the loading spinner.
 */
public class AceInfoActivity extends AppCompatActivity
{
    private static AlertDialog alertDialog;

    // There is a synchronized object for each api/protocol (ACE and TM2) so that we don't
    // try to "hide spinner" while other code has started an operation
    public static final Object ongoingTm2Operationslock = new Object();
    public static final Object ongoingAceOperationslock = new Object();

    private String aceAddress;
    private ImageButton aceDecreaseOutputPowerButton;
    private ImageButton aceIncreaseOutputPowerButton;
    private TextView aceOutputPowerValue;
    private TextView autolockDelayLabel;
    private Spinner autolockDelaySpinner;
    private View batteryBadView;
    private View batteryGoodView;
    private View batteryHideOverlay;
    private View batteryLowView;
    private TextView batteryTypeText;
    private TextView batteryVoltageValue;
    private View batteryWarnView;
    private TextView bleAddressValue;
    private TextView buttonActionLabel;
    private Spinner buttonActionSpinner;
    private ImageButton changeTimeButton;
    private TextView connectedDeviceOutputPowerLabel;
    private TextView connectedDeviceOutputPowerValue;
    private TextView connectedDeviceRssiBars;
    private TextView fireAlarmTimeoutLabel;
    private Spinner fireAlarmTimeoutSpinner;
    private TextView fireUnlockLabel;
    private SwitchCompat fireUnlockSwitch;
    private TextView fireUnlockSwitchLabel;
    private TextView fwTextView;
    private int hasMasterKey;
    private Spinner holdTimeSpinner;
    private int infoTextStyle;
    private TextView internalResistanceValue;
    private TextView legacyLabel;
    private SwitchCompat legacySwitch;
    private TextView legacySwitchLabel;
    private TextView local_time_value;
    private Calendar lockDateTime;
    private TextView lockRotationLabel;
    private Spinner lockRotationSpinner;
    private LinearLayout lockTypeGroup;
    private TextView lockTypeLabel;
    private Spinner lockTypeSpinner;
    private TextView low_battery_light_label;
    private SwitchCompat low_battery_light_switch;
    private TextView low_battery_light_switch_label;
    private TextView low_battery_sound_label;
    private SwitchCompat low_battery_sound_switch;
    private TextView low_battery_sound_switch_label;
    private BleConnection mBleConnection;
    private Handler mConnectionCheckHandler;
    private Handler mHandler;
    private ImageView mainProductPicture;
    private TextView modelTextView;
    private TextView openCircuitVoltageValue;
    private ImageView productPictureThisDevice;
    private int redTextStyle;
    private TextView reedLabel;
    private SwitchCompat reedSwitch;
    private TextView reedSwitchLabel;
    private TextView serialNumberValue;
    private AlertDialog setMacAddressDialog;
    private boolean shouldTryToLoginWithFixedKey;
    private boolean shouldTryToLoginWithMasterKey;
    private Spinner silentHoursEndSpinner;
    private TextView silentHoursLabel;
    private Spinner silentHoursStartSpinner;
    private TextView simulatedMotorVoltageValue;
    private TextView splitRetriesLabel;
    private Spinner splitRetriesSpinner;
    private TextView splitRetryDelayLabel;
    private Spinner splitRetryDelaySpinner;
    private TextView temperatureValue;
    private TextView thisDeviceRssiBars;
    private TextView thisDeviceRssiLabel;
    private TextView thisDeviceRssiValue;
    private ImageButton tm2DecreaseOutputPowerButton;
    private ImageButton tm2IncreaseOutputPowerButton;
    private TextView unlockSoundLabel;
    private Spinner unlockSoundSpinner;
    private TextView utc_offset_text;
    private TextView utc_offset_value;
    private int valueTextStyle;
    private TextView voltageWithLoadValue;
    private String fakedFwString = "";
    private int ongoingAceOperations = 0;
    private int ongoingTm2Operations = 0;
    private final LoadingSpinner generalSpinner = new LoadingSpinner(this);
    private boolean bleMacChanged = false;
    private int wantToConvertLockTo = -1;
    private int aceIsAccessible = 0;
    private boolean uiFixed;
    private boolean legacyAdvertisingEnabled;
    private boolean legacyResponseReceived;
    private byte[] pFixedKey;
    private long lastTimeWeCheckedTm2Rssi;
    private long aceTimeDifference;
    private boolean connectedThroughTm2;
    private boolean checkForAceRssi;
    private boolean checkForAceInfo;
    private boolean checkForAceTime;
    private boolean checkForTm2Rssi;
    private int aceRssiDetectedByTm2;
    private int aceRssi;
    private int aceSettingsVersion;
    private int aceFwVersionNo;
    private String aceSerialNumber;
    private String productIdString;
    private int batteryTypeInUse;
    private int batteryTypeSetting;
    private int productId;
    private boolean aceType;
    private boolean medType;
    private boolean splitType;
    private boolean gateType;
    private boolean gateMiniType;
    private boolean uzType;
    private boolean canBeConvertedType;
    private int aceLockType;
    private boolean mShowLockResult;
    private boolean counterClockwiseFlag;
    private boolean boost_fireUnlockFlag;
    private int loginKeyType;
    private int intentResultCode;

    /**
     * Installs the ACE and TM2 callbacks on mBleConnection. Each GET reply updates its view and
     * its tag, and forwards the value through handleConfigUpdate.
     */
    private void setupBleConnectionCallbacks()
    {
        mBleConnection.aceApiImpl.bluetoothServiceAceCallback = new AceApiImpl.BluetoothServiceAceCallback()
        {
            @Override
            public void onDataStartWrite()
            {
                DeviceScanActivity.logVerbose("MyApp_AceInfo", "onDataStartWrite (ACE) ongoingAceOperations = " + ongoingAceOperations);

                synchronized (ongoingAceOperationslock)
                {
                    ongoingAceOperations++;
                }
            }

            @Override
            public void onDataEndWrite()
            {
                synchronized (ongoingAceOperationslock)
                {
                    // The count is clamped at zero because both this callback and onNoResponse
                    // decrement it for the same write.
                    ongoingAceOperations--;
                    if (ongoingAceOperations < 0)
                    {
                        ongoingAceOperations = 0;
                    }
                }

                // The 300 ms delay lets a following write start and raise the count again before
                // the check, so the spinner is not hidden between chained ACE commands. The TM2
                // path uses no delay.
                mHandler.postDelayed(() -> AceInfoActivity.this.runOnUiThread(() ->
                {
                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "onDataEndWrite (ACE) ongoingAceOperations = " + ongoingAceOperations);

                    // The spinner hides only when neither protocol has an operation pending. The
                    // counters are read here without their locks.
                    if (ongoingAceOperations == 0 && ongoingTm2Operations == 0)
                    {
                        hideSpinner();
                    }

                    if (mConnectionCheckHandler != null)
                    {

                        // A completed write also cancels every pending connection check.
                        mConnectionCheckHandler.removeCallbacksAndMessages(null);
                    }
                }), 300);
            }

            @Override
            public void onActionResult(String bolt_error, String name, int alarmed, int fire, int polarity, int limit)
            {
                if(mShowLockResult)
                {
                    mShowLockResult = false;
                    if (DeviceScanActivity.debugMode)
                    {
                        showNeutralSnackbar("Lock action result:\n" + bolt_error + "\n\nBattery:\n" + name);
                    }
                    else if (bolt_error.startsWith("ERR"))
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
                if( simulateTm2 )
                {
                    mBleConnection.aceApiImpl.setAceBridgeColor(AceApi.BRIDGE_COLOR_ORANGE);

                    showPositiveSnackbar("Carelock entered Admin-mode");
                }
            }

            @Override
            public void onUzData(String major, byte minor, byte build, String release)
            {
                String message = "FWLib version: " + major
                        + "\nCPU model: " + minor
                        + "\nClex app: " + build
                        + "\nBootloader version: " + release
                        ;
                showAlertMessage("Lock information", message, () -> {});
            }

            @Override
            public void onInfoProductId(boolean success, byte id)
            {
                productId = id;

                // The main picture depends on whether the lock is reached through a TM2. The local
                // picture is always taken as for a direct connection.
                int res = mBleConnection.aceApiImpl.getProductPictureResourceId(productId, connectedThroughTm2);
                int localRes = mBleConnection.aceApiImpl.getProductPictureResourceId(productId, false);

                // Every branch sets all seven type flags, so a product id received again fully
                // replaces the earlier classification. Unknown ids clear them all.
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
                    // Gate Mini, KeySafe and Med 2 set both gateMiniType and gateType. Carelock UZ
                    // sets splitType as well as uzType.
                    productIdString = "Gate Mini";
                    aceType = false;
                    medType = false;
                    splitType = false;
                    uzType = false;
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
                    uzType = true;
                    splitType = true;
                    gateMiniType = false;
                    gateType = false;
                    canBeConvertedType =  false;
                }
                else
                {
                    productIdString = "Unknown (" + productId + ")";
                    aceType = false;
                    medType = false;
                    uzType = false;
                    splitType = false;
                    gateMiniType = false;
                    gateType = false;
                    canBeConvertedType =  false;
                }

                handleConfigUpdate("productId", new LockSettingsEntry(id, null));

                if( productId == -1 )
                {
                    DeviceScanActivity.logError("MyApp_AceInfo", "Product ID is not set, assuming ACE" );
                }
                else
                {
                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "Product ID is " + productIdString);
                }

                modelTextView.setText(productIdString);

                mainProductPicture.setImageDrawable(AppCompatResources.getDrawable(AceInfoActivity.this, res));
                productPictureThisDevice.setImageDrawable(AppCompatResources.getDrawable(AceInfoActivity.this, localRes));

                // fixUi() needs the product id, a parsed firmware version and the legacy reply.
                // Each of the three callbacks checks the other two, so whichever arrives last runs
                // it, and uiFixed stops it running twice.
                if( !uiFixed && aceFwVersionNo != -1 && legacyResponseReceived)
                {
                    fixUi();
                }
            }

            @Override
            public void onConfigBatteryType(String mode, boolean result, int type)
            {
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
                DeviceScanActivity.logDebug("MyApp_AceInfo", "onInfoBattery():"
                        + "\nsuccess: " + result
                        + "\nBattery type: " + type
                        + "\nBattery state: " + charge
                        + "\nSimulated motor voltage: " + simulated_output_voltage
                        + "\nOpen circuit voltage: " + unloaded_battery_voltage
                        + "\nVoltage with load: " + battery_voltage
                        + "\nInternal resistance: " + battery_resistance);

                String batteryTypeString;

                // -1 marks the type as unknown whenever the battery read fails.
                batteryTypeInUse = -1;
                if( result )
                {
                    String simulatedMotorVoltageString;
                    String openCircuitVoltageString;
                    String voltageWithLoadString;
                    String internalResistanceString;

                    batteryTypeInUse = type;

                    // UZ locks always show the unknown battery type, whatever code they report.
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

                    if( simulated_output_voltage < 0 )
                    {
                        simulatedMotorVoltageString = "---";
                    }
                    else
                    {
                        // Values arrive in millivolts and are shown with three decimals, e.g. 3712
                        // gives "3.712 V". A negative value means not measured and shows "---".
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
                        // The resistance is shown as received, in milliohms, e.g. 150 gives "150
                        // mΩ".
                        internalResistanceString = String.format(Locale.US, "%d m\u03A9", battery_resistance);
                    }

                    simulatedMotorVoltageValue.setText(simulatedMotorVoltageString);
                    openCircuitVoltageValue.setText(openCircuitVoltageString);
                    voltageWithLoadValue.setText(voltageWithLoadString);
                    internalResistanceValue.setText(internalResistanceString);

                    // The extended battery view opens only while no status voltage has been
                    // collected yet.
                    if( batteryVoltageIntValue == 0)  // Zero means not yet collected
                    {
                        toggleBatteryExtendedView(true);
                    }
                }
                else
                {
                    if( uzType )
                    {
                        batteryTypeString = getString(R.string.batteryTypeUnknown);
                    }
                    else
                    {
                        // On failure a non-UZ lock shows Li-ion in parentheses as a presumed type.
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
                if (!result)
                {
                    if (DeviceScanActivity.debugUiMode)
                    {
                        showNegativeSnackbar("Failed to get a FixedKey!");
                    }
                }
                else
                {
                    pFixedKey = fixedKey;
                    if (DeviceScanActivity.debugUiMode)
                    {
                        showPositiveSnackbar("Got a FixedKey!\nThis FixedKey will be stored in the app.");
                    }

                    // The key goes into the result intent on every successful fetch, whatever the
                    // debug mode.
                    resultIntent.putExtra("FIXED_KEY", fixedKey);

                    if( connectedThroughTm2 )
                    {
                        mBleConnection.tm2ApiImpl.setTm2AceFixedKey(fixedKey);
                    }

                    // A pending DFU request takes precedence over a pending conversion. Each
                    // request is cleared before or after it runs, so it runs only once.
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
                    aceRssi = rssi;

                    // Only -127..-1 dBm is taken as a real reading. Anything else is stored as 0,
                    // which then counts as above the -85 threshold.
                    if (aceRssi <= -128 || aceRssi >= 0)
                    {
                        //this is not valid number
                        aceRssi = 0;
                    }
                    thisDeviceRssiLabel.setText(R.string.SIGNAL_STRENGTH_DETECTED_BY_LOCK);
                    DeviceScanActivity.logDebug("MyApp_AceInfo", "onInfoRssi result = " + rssi);
                    // Readings stronger than -85 dBm use the normal style, and weaker ones are
                    // shown in red.
                    TextViewCompat.setTextAppearance(thisDeviceRssiValue, aceRssi > -85 ? valueTextStyle : redTextStyle);
                    TextViewCompat.setTextAppearance(thisDeviceRssiBars, valueTextStyle);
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
                    factoryMacAddress = macAddress.toUpperCase(Locale.ROOT);

                    handleConfigUpdate("CONFIG_FACTORY_MAC_ADDRESS", new LockSettingsEntry(factoryMacAddress, null));

                    // FF:FF:FF:FF:FF:FF means the lock uses its default address, so the factory
                    // MAC is what it advertises.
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
                // Through a TM2 the FixedKey is fetched again after the secret changes so the TM2
                // copy stays current.
                if( connectedThroughTm2 )
                {
                    mBleConnection.aceApiImpl.getAceFixedKey();
                }
            }

            @Override
            public void onCustomSecretGenerated(boolean success, byte[] secret)
            {
                MyNotificationManager.updateLiveByteArrayData(secret);
                if (success)
                {
                    if( connectedThroughTm2 )
                    {
                        mBleConnection.aceApiImpl.getAceFixedKey();
                    }

                    DeviceScanActivity.logDebug("MyApp_AceInfo", "Custom secret generated" );

                    // The secret is only offered while the MAC address dialog is open. Otherwise
                    // it is only passed to the notification manager.
                    if (setMacAddressDialog != null && setMacAddressDialog.isShowing())
                    {
                        boolean haveEmailAdreesses = (DeviceScanActivity.accessRequestEmailAddresses != null && DeviceScanActivity.accessRequestEmailAddresses.length > 0);

                        AlertDialog.Builder builder = new AlertDialog.Builder(AceInfoActivity.this);
                        builder.setTitle(getString(R.string.app_base_name));
                        builder.setMessage("This is the generated custom Secret:\n" + Base64.getEncoder().encodeToString(secret));

                        if (haveEmailAdreesses)
                        {
                            // The e-mail option appears only when at least one recipient address
                            // is configured.
                            builder.setPositiveButton("Send Secret by E-mail", (dialog, id) -> AceInfoActivity.this.composeEmail(DeviceScanActivity.accessRequestEmailAddresses, "Custom Secret", Base64.getEncoder().encodeToString(secret)));
                        }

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

                        // alertDialog is static and shared, so an open one is cancelled before it
                        // is replaced.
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

                // Upper-casing first lets a lower-case "v" prefix be stripped too, e.g. "v1.2.3"
                // becomes "1.2.3".
                firmwareString = version.toUpperCase(Locale.ROOT).replace("V", "");
                // A non-empty faked version replaces the lock's value before parsing, so the
                // numeric version and the broadcast both follow the faked string.
                if (!fakedFwString.isEmpty())
                {
                    // Use the faked firmware version if one is set
                    firmwareString = fakedFwString;
                }

                DeviceScanActivity.logVerbose("MyApp_AceInfo", "onInfoFwVersion(): " + firmwareString);

                fwTextView.setText(firmwareString);

                aceFwVersionNo = 0;
                String[] test = firmwareString.split("\\.", 3);
                int exp = 0;
                try
                {
                    // Any part that is not a plain integer, including an empty version string,
                    // ends in the catch and sets the number to -1, which also keeps fixUi() from
                    // running through the product-id and legacy callbacks.
                    for (int i = test.length - 1; i >= 0; i--)
                    {
                        aceFwVersionNo += Integer.parseInt(test[i]) * Math.pow(10, exp);
                        exp++;
                    }
                }
                catch (NumberFormatException e)
                {
                    aceFwVersionNo = -1;
                }

                handleConfigUpdate("firmwareNumber", new LockSettingsEntry(aceFwVersionNo, null));

                // productIdString must be non-empty, i.e. onInfoProductId has already run.
                if (!uiFixed && !productIdString.isEmpty() && legacyResponseReceived)
                {
                    fixUi();
                }

                if( aceIsAccessible == 0 )
                {
                    aceIsAccessible = 1;
                }

                Intent intent = new Intent(AceDfuActivity.ACTION_UPDATE_LOCK_INFO);
                intent.putExtra("EXTRAS_CURRENT_FW", aceFwVersionNo);
                sendBroadcast(intent);

                startCollectingData();
            }

            @Override
            public void onInfoHwRevision(boolean success, String revision)
            {

            }

            @Override
            public void onInfoModel(boolean success, String version)
            {

            }

            @Override
            public void onInfoSerial(boolean success, String serial)
            {
                serialNumberValue.setText(serial);
                aceSerialNumber = serial.toUpperCase(Locale.US);
            }

            @Override
            public void onInfoStatus(boolean result, int state, int temperature, int simulated_battery_voltage)
            {
                enableUi(true);
                if (result)
                {
                    if( temperatureValue.getVisibility() == View.VISIBLE)
                    {
                        TextViewCompat.setTextAppearance(temperatureValue, valueTextStyle);
                    }

                    if( batteryVoltageValue.getVisibility() == View.VISIBLE)
                    {
                        TextViewCompat.setTextAppearance(batteryVoltageValue, valueTextStyle);
                    }
                    batteryState = state;
                    String stateString = null;
                    // Out-of-range states get no label text, and only the voltage is shown.
                    if (state >= 0 && state < AceApi.BATTERY_STATE_STRING.length )
                    {
                        stateString = AceApi.BATTERY_STATE_STRING[state];
                    }

                    String temperatureValueTemp = temperature + " °C";

                    if (stateString != null)
                    {
                        // Millivolts to volts, e.g. 3600 with a label gives "3.600 V (label)".
                        batteryVoltageString = String.format(Locale.US, "%1$#.3f V (%2$s)", ((float) simulated_battery_voltage / 1000), stateString);
                    }
                    else
                    {
                        batteryVoltageString = String.format(Locale.US, "%1$#.3f V", ((float) simulated_battery_voltage / 1000));
                    }

                    batteryVoltageIntValue = simulated_battery_voltage;
                    batteryVoltageValue.setText(batteryVoltageString);

                    temperatureValue.setText(temperatureValueTemp);

                    DeviceScanActivity.logVerbose("MyApp_AceInfo", "---------- Battery state is " + state);

                    // A negative state is redrawn as state 4. The original value is still what
                    // batteryState holds.
                    if (state < 0)
                    {
                        state = 4;   // Just to be able to show a sane view
                    }

                    batteryHideOverlay.setVisibility(View.INVISIBLE);
                    // The indicator views are cumulative: every view whose threshold is at or
                    // above the state is shown, so a lower state lights more of them. Only the
                    // good view needs an exact match.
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
                if( mode.equalsIgnoreCase("GET"))
                {
                    if( result )
                    {
                        if (cal != null)
                        {
                            Calendar d = new GregorianCalendar();
                            // The difference is positive when the phone clock is ahead of the
                            // lock, e.g. 5000 when the phone is five seconds later.
                            aceTimeDifference = d.getTimeInMillis() - cal.getTimeInMillis();
                            // The format has no zone and uses the default time zone.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String timeString = formatter.format(cal.getTime());
                            local_time_value.setText(timeString);
                            local_time_value.setEnabled(true);
                            TextViewCompat.setTextAppearance(local_time_value, valueTextStyle);
                            changeTimeButton.setEnabled(true);
                            lockDateTime = cal;
                            checkForAceTime = true;
                        }
                    }
                }
            }

            @Override
            public void onConfigUicr(String mode, boolean result, String bleMacAdr)
            {
                uicrApiAvailable = result;
                String macAdr = null;

                if( result )
                {
                    // NOTE: We store "macAdr" as defined here instead of "bleMacAdr" as returned from the lock:
                    //   * To show the address in upper case
                    //   * To be able to store an actual MAC address instead of the firmware default string "FF:..."
                    if (bleMacAdr.equalsIgnoreCase("FF:FF:FF:FF:FF:FF"))
                    {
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

                    if (macAdr != null)
                    {
                        bleAddressValue.setText(macAdr);

                        // Store the ACE BLE address
                        aceAddress = macAdr;

                        handleConfigUpdate("CONFIG_MAC_ADDRESS", new LockSettingsEntry(aceAddress, null));
                    }
                }


                if( mode.equalsIgnoreCase("GET"))
                {
                    if( result )
                    {
                        // Only currentMacAddress reflects the raw lock value, including the all-FF
                        // default. aceAddress keeps the resolved one.
                        currentMacAddress = bleMacAdr.toUpperCase(Locale.ROOT);    // NOTE: The stored MAC value is not overwritten here
                    }
                    else
                    {
                        DeviceScanActivity.logError("MyApp_AceInfo", "Error reading custom BLE MAC");
                    }

                    // The read starts the async worker only if none exists yet.
                    if( cldAsyncWorker == null)
                    {
                        cldRetry();
                    }
                }
                else if( mode.equalsIgnoreCase("SET"))
                {
                    String liveDataString = null;
                    // The live data is the address without colons, e.g. "AA:BB:CC:DD:EE:FF" gives
                    // "AABBCCDDEEFF". It is null when the set failed or the address could not be
                    // resolved.
                    if( result && macAdr != null )
                    {
                        liveDataString = macAdr.replace(":","");
                    }
                    MyNotificationManager.updateLiveStringData(liveDataString);

                    if( result )
                    {
                        currentMacAddress = bleMacAdr.toUpperCase(Locale.ROOT);    // NOTE: The stored MAC value is not overwritten here
                        DeviceScanActivity.logVerbose("MyApp_AceInfo", "Successfully set the custom BLE MAC to " + bleMacAdr);

                        if( macAdr != null )
                        {
                            // Through a TM2 the new address is written and committed on the TM2.
                            // The disconnect happens later, in onAceAddressSet.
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
                                generalSpinner.show("Changing Carelock BLE address...", 10000, () -> {}, 0L);
                                mBleConnection.disconnect();
                                enableUi(false);
                            }
                        }
                        else
                        {
                            // Restoring the default without a known factory MAC leaves no address
                            // to reconnect to, so the activity closes.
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
                // A missing reply still counts as the end of an operation. Without this decrement
                // the spinner would never hide, and the clamp keeps a late onDataEndWrite from
                // driving the count negative.
                synchronized (ongoingAceOperationslock)
                {
                    ongoingAceOperations--;
                    if (ongoingAceOperations < 0)
                    {
                        ongoingAceOperations = 0;
                    }
                }

                // Only two-byte commands are matched, as category and sub-command pairs. Anything
                // else only adjusts the operation count.
                if (command != null && command.length == 2)
                {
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
                        // aceIsAccessible is 0 before anything is known, 1 once the firmware
                        // version has been read or login succeeded, and -1 once login has been
                        // started. Only state 0 leads here, so a second missing firmware reply
                        // cannot restart authentication.
                        aceIsAccessible = -1;   // Set this to -1 to make sure we only enter here once

                        // Didn't get response from DATA_INFO, INFO_FW_VERSION, and we have not yet been able to read the version from the ACE,
                        // try to authenticate
                        DeviceScanActivity.logInfo("MyApp_AceInfo", "ACE isn't in Admin-mode, we need to authenticate...");

                        // Use MasterKey first if we have one
                        shouldTryToLoginWithMasterKey = hasMasterKey != -1;
                        shouldTryToLoginWithFixedKey = pFixedKey != null;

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

                            // Returning here skips requestChallenge. The activity closes with
                            // RESULT_CANCELED once the user dismisses the alert.
                            return;
                        }

                        mBleConnection.aceApiImpl.requestChallenge((byte) loginKeyType);
                    }
                    else if( command[0] == AceApi.DATA_INFO && command[1] == AceApi.INFO_STATUS)
                    {
                        // A missing status reply disables the UI. onInfoStatus enables it again on
                        // its next call.
                        enableUi(false);
                    }
                }
            }

            @Override
            public void onNoOperation()
            {
                // A no-op reply is forwarded with a null entry.
                handleConfigUpdate("SETTINGS_NOOP", null);
            }

            @Override
            public void onConfigRetryWait(String mode, boolean result, int arduinoTimeout)
            {
                DeviceScanActivity.logDebug("MyApp_AceInfo", "---------- onConfigRetryWait. Operation = " + mode + " waitTimeSeconds = " + arduinoTimeout);
                if( mode.equalsIgnoreCase("GET"))
                {
                    if( !result )
                    {
                        splitRetryDelaySpinner.setTag(0);
                        splitRetryDelaySpinner.setSelection(0, false);
                        if( splitRetryDelaySpinner.isEnabled() )
                        {
                            setSpinnerEnabled(splitRetryDelaySpinner, splitRetryDelayLabel, false);
                        }
                    }
                    else
                    {
                        handleConfigUpdate("splitUnlockRetryDelay", new LockSettingsEntry(arduinoTimeout, null));

                        // Spinner positions are offset by one because position 0 is the
                        // placeholder used on failure, e.g. a delay of 3 is position 4. The tag
                        // holds the same position so a user change can be told apart from this
                        // update.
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
                        // The lock reports the delay in units ten times finer than the spinner
                        // index, e.g. 250 becomes index 25. Indexes outside 1..600, i.e. raw
                        // values below 10 or above 6009, are treated as unknown.
                        int realTimeoutIndex = arduinoTimeout / 10;
                        if( realTimeoutIndex > 600 || realTimeoutIndex < 1 )
                        {
                            // Tag -1 marks an out-of-range delay. Selecting position 0 fires the
                            // listener normally here, unlike the other setSelection calls that
                            // pass false.
                            autolockDelaySpinner.setTag(-1);
                            autolockDelaySpinner.setSelection(0);
                            return;
                        }

                        // The tag keeps the index and not the spinner position, so for values of
                        // 10 and up the two differ.
                        autolockDelaySpinner.setTag(realTimeoutIndex);
                        int selection = 0;
                        if( realTimeoutIndex >= 10 )
                        {
                            // Indexes 1..9 map one-to-one to positions. From 10 upward the spinner
                            // steps by ten, so 25 gives position 25/10 + 9 = 11 and 600 gives
                            // position 69. Values between the steps are rounded down.
                            selection = ((realTimeoutIndex/10) + 9);
                        }
                        else
                        {
                            selection = realTimeoutIndex;
                        }
                        autolockDelaySpinner.setSelection( selection, false);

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
                        setSpinnerEnabled(fireAlarmTimeoutSpinner, fireAlarmTimeoutLabel, true);
                        setSpinnerEnabled(fireAlarmTimeoutSpinner, fireAlarmTimeoutLabel, true);

                        // The same +1 offset applies. On failure the spinner is left untouched,
                        // and the value is only reported in debug mode.
                        fireAlarmTimeoutSpinner.setTag(arduinoTimeout + 1);
                        fireAlarmTimeoutSpinner.setSelection(arduinoTimeout + 1, false);

                        handleConfigUpdate("fireAlarmUnlockTimeout", new LockSettingsEntry(arduinoTimeout, null));
                    }
                    else if (DeviceScanActivity.debugMode)
                    {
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
                    utcOffsetAvailable = result;

                    if( utcOffsetAvailable )
                    {
                        utc_offset_text.setVisibility(View.VISIBLE);
                        utc_offset_value.setVisibility(View.VISIBLE);

                        // Update the utc offset hour UI string for our user
                        utc_offset_value.setText(String.valueOf(hour));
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
                        splitRetriesSpinner.setTag(0);
                        splitRetriesSpinner.setSelection(0, false);
                        if(splitRetriesSpinner.isEnabled() )
                        {
                            setSpinnerEnabled( splitRetriesSpinner, splitRetriesLabel, false );
                        }
                    }
                    else
                    {
                        // Retries 0 map to position 1. Position 0 and tag 0 mean unavailable.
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

                if( mode.equalsIgnoreCase("GET"))
                {
                    // The tag holds the current power in dBm. Each button is enabled only when the
                    // step function would actually change the value, which disables it at the ends
                    // of the range.
                    aceOutputPowerValue.setTag(power);
                    aceOutputPowerValue.setText(power + " dBm");
                    aceDecreaseOutputPowerButton.setEnabled(aceDecreaseOutputPower(power) < power);
                    aceIncreaseOutputPowerButton.setEnabled(aceIncreaseOutputPower(power) > power);

                    // Clear the view to display the same color next time we try to update
                    connectedDeviceRssiBars.setTag(null);

                    handleConfigUpdate("txPower", new LockSettingsEntry(power, null));
                }
                else
                {
                    // A SET result is not trusted directly. The power is read back so the UI shows
                    // what the lock holds.
                    mBleConnection.aceApiImpl.getAceTxPower();
                }
            }

            @Override
            public void onConfigBattWarningAction(String mode, boolean result, boolean argA, boolean argB)
            {
                if( mode.equalsIgnoreCase("GET"))
                {
                    if (result)
                    {
                        DeviceScanActivity.logDebug( "MyApp_AceInfo", "onConfigBattWarningAction: Success! lightOn = " + argA + " soundOn = " + argB );

                        low_battery_light_switch.setTag(argA);
                        low_battery_light_switch.setChecked(argA);
                        low_battery_light_switch_label.setText( getString(argA?R.string.SWITCH_FEATURE_ON:R.string.SWITCH_FEATURE_OFF));
                        if (!low_battery_light_switch.isEnabled())
                        {
                            setSwitchEnabled(low_battery_light_switch, low_battery_light_switch_label, low_battery_light_label, true);
                        }

                        handleConfigUpdate("lowBatteryLightWarning", new LockSettingsEntry(argA, null));


                        low_battery_sound_switch.setTag(argB);
                        low_battery_sound_switch.setChecked(argB);
                        low_battery_sound_switch_label.setText( getString(argB?R.string.SWITCH_FEATURE_ON:R.string.SWITCH_FEATURE_OFF));
                        if (!low_battery_sound_switch.isEnabled())
                        {
                            setSwitchEnabled(low_battery_sound_switch, low_battery_sound_switch_label, low_battery_sound_label, true);
                        }

                        handleConfigUpdate("lowBatterySoundWarning", new LockSettingsEntry(argB, null));
                    }
                    else
                    {
                        DeviceScanActivity.logError( "MyApp_AceInfo", "onConfigBattWarningAction: Failed! lightOn = " + argA + " soundOn = " + argB );

                        // On failure the switches are still enabled, showing "---" instead of a
                        // state.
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
                        buttonActionSpinner.setTag(0);
                        buttonActionSpinner.setSelection(0, false);
                        if( buttonActionSpinner.isEnabled() )
                        {
                            setSpinnerEnabled( buttonActionSpinner, buttonActionLabel, false );
                        }
                    }
                    else
                    {
                        buttonActionSpinner.setTag((int)action+1);
                        buttonActionSpinner.setSelection((int)action+1, false);
                        if( !buttonActionSpinner.isEnabled() )
                        {
                            setSpinnerEnabled( buttonActionSpinner, buttonActionLabel, true );
                        }

                        handleConfigUpdate("buttonAction", new LockSettingsEntry(action, null));
                    }
                }
            }

            @Override
            public void onConfigReed(String mode, boolean result, boolean on_off)
            {
                if( mode.equalsIgnoreCase("GET"))
                {
                    reedSwitch.setTag(on_off);
                    reedSwitch.setChecked(on_off);
                    reedSwitchLabel.setText( getString(on_off?R.string.SWITCH_FEATURE_ON:R.string.SWITCH_FEATURE_OFF));
                    // The switch is enabled or disabled by the read result, but the value is
                    // stored even when the read failed.
                    setSwitchEnabled(reedSwitch, reedLabel, reedSwitchLabel, result);

                    handleConfigUpdate("magneticSensor", new LockSettingsEntry(on_off, null));
                }
            }

            @Override
            public void onConfigLockFlags(String mode, boolean result, boolean counterClockwise, boolean fireUnlock)
            {
                if( mode.equalsIgnoreCase("GET"))
                {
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
                        counterClockwiseFlag = counterClockwise;
                        boost_fireUnlockFlag = fireUnlock;

                        handleConfigUpdate("unlockDirection", new LockSettingsEntry(counterClockwise?1:0, null));
                        handleConfigUpdate("fireAlarmUnlock", new LockSettingsEntry(fireUnlock, null));

                        // Position 1 is clockwise and position 2 is counter-clockwise. Position 0
                        // is the placeholder.
                        lockRotationSpinner.setTag(counterClockwise?2:1);
                        lockRotationSpinner.setSelection(counterClockwise?2:1, false);
                        if( !lockRotationSpinner.isEnabled() )
                        {
                            setSpinnerEnabled( lockRotationSpinner, lockRotationLabel, true );
                        }

                        fireUnlockSwitch.setTag(fireUnlock);
                        fireUnlockSwitch.setChecked(fireUnlock);
                        if( !fireUnlockSwitch.isEnabled() )
                        {
                            setSwitchEnabled(fireUnlockSwitch, fireUnlockSwitchLabel, fireUnlockLabel, true);
                        }
                        fireUnlockSwitchLabel.setText( getString(fireUnlock?R.string.SWITCH_FEATURE_ON: R.string.SWITCH_FEATURE_OFF));

                        // The fire-unlock UI uses the lock type held before this read, which stays
                        // -1 until onConfigLockType succeeds.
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
                        // Values above 60 are written back as 60 and read again. The UI updates
                        // only on the follow-up read, which then takes the else branch.
                        if( arduinoTimeout > 60 )
                        {
                            // Cap the hold time at 60 seconds and read it back
                            mBleConnection.aceApiImpl.setAceHoldTime(60);
                            mBleConnection.aceApiImpl.getAceHoldTime();
                        }
                        else
                        {
                            holdTimeSpinner.setTag(arduinoTimeout);
                            holdTimeSpinner.setSelection(arduinoTimeout, false);

                            handleConfigUpdate("holdTime", new LockSettingsEntry(arduinoTimeout, null));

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
                    // Lock types outside NORMAL..NORMAL_AUTOLOCK, or a failed read, hide the whole
                    // group and set aceLockType to -1.
                    if( lockType < AceApi.SETTINGS_LOCK_TYPE_NORMAL || lockType > AceApi.SETTINGS_LOCK_TYPE_NORMAL_AUTOLOCK || !result )
                    {
                        lockTypeGroup.setVisibility(View.GONE);
                        aceLockType = -1;
                    }
                    else
                    {
                        aceLockType = AceApi.productIdOrFake((byte)lockType);
                        handleConfigUpdate("lockType", new LockSettingsEntry(lockType, null));

                        // The autolock delay can only be edited when the lock type is
                        // NORMAL_AUTOLOCK.
                        setSpinnerEnabled(autolockDelaySpinner, autolockDelayLabel, lockType == AceApi.SETTINGS_LOCK_TYPE_NORMAL_AUTOLOCK );

                        // The hold-time UI receives the raw lock type here, while the fire-alarm
                        // UI receives the converted aceLockType.
                        fixHoldTimeUI(lockType);

                        fixFireAlarmUnlockUI(aceLockType);

                        if( lockType == AceApi.SETTINGS_LOCK_TYPE_NORMAL_AUTOLOCK )
                        {
                            // Turn on the reed switch when autolock has just been selected in the UI
                            if (lockTypeSpinner.getSelectedItemPosition() == lockType+1 &&
                                    ((int)lockTypeSpinner.getTag()) != lockType+1 )
                            {
                                reedSwitch.setChecked(true);
                            }

                        }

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
                        silentHoursEndSpinner.setTag(0);
                        silentHoursEndSpinner.setSelection(0, false);
                    }
                    else
                    {
                        handleConfigUpdate("silentHoursEnd", new LockSettingsEntry(arduinoValue, null));

                        // The lock stores silent hours in UTC. The spinner shows the local hour,
                        // plus one for the placeholder position.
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
                        // Volume positions use the same +1 offset. On failure the spinner keeps
                        // its state.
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
                // The version is stored whatever the mode and result.
                aceSettingsVersion = version;
            }

            @Override
            public void onConfigLegacy(String mode, boolean result, boolean legacyAdvertising)
            {
                // The flag is set even when the read fails, so a lock without the legacy setting
                // still lets fixUi() run.
                legacyResponseReceived = true;

                if( result)
                {
                    // When the format change was requested, the lock is restarted normally and the
                    // UI stays disabled. The switch and the stored setting are then not updated.
                    if( disableLegacyFormatAndDisconnect )
                    {
                        mBleConnection.aceApiImpl.setAceRestartAs(AceApi.UPGRADE_REBOOT_NORMAL);

                        enableUi(false);
                        return;
                    }
                    legacyAdvertisingEnabled = legacyAdvertising;
                    // The switch shows the new advertising format, so it is on when legacy
                    // advertising is off. The label and the stored value are inverted the same
                    // way.
                    legacySwitchLabel.setText(getString(legacyAdvertisingEnabled?R.string.SWITCH_FEATURE_OFF:R.string.SWITCH_FEATURE_ON));
                    legacySwitch.setChecked(!legacyAdvertisingEnabled);

                    handleConfigUpdate("newAdvertisingFormat", new LockSettingsEntry(!legacyAdvertising, null));
                }
                else
                {
                    setSwitchEnabled(legacySwitch, legacySwitchLabel, legacyLabel, false);
                }

                // This is the third gate of the fixUi() trio. A firmware version of -1 blocks it
                // until a parsable version arrives.
                if( !uiFixed && aceFwVersionNo != -1 && !productIdString.isEmpty())
                {
                    fixUi();
                }
            }

            @Override
            public void onChallengeReceived(byte[] pChallenge)
            {
                boolean res;

                // loginKeyType was chosen in onNoResponse or onChallengeResult. Any other value
                // falls through to res = false and the unknown-login-type message.
                if( loginKeyType == AceApi.FLAG_FIXED_KEY )
                {
                    DeviceScanActivity.logDebug("MyApp_AceInfo", "Trying to authenticate using FixedKey");
                    res = mBleConnection.aceApiImpl.sendChallengeResponse(pFixedKey, pChallenge);
                }

                else if( loginKeyType == AceApi.FLAG_MASTER_KEY )
                {
                    DeviceScanActivity.logDebug("MyApp_AceInfo", "Trying to authenticate using MasterKey");
                    // The first eight characters of the stored address, i.e. the first three
                    // octets and their colons, are replaced by a fixed prefix. substring(8) keeps
                    // the leading colon, e.g. "AA:BB:CC:DD:EE:FF" gives "18:E2:88:DD:EE:FF".
                    // aceAddress must have been set by onConfigUicr before this point.
                    String mac = "18:E2:88" + aceAddress.substring(8);
                    res = mBleConnection.aceApiImpl.sendChallengeResponse(mac, pChallenge);
                }
                else
                {
                    res = false;
                }

                if( !res )
                {
                    String errorMessage;

                    // The error checks run in priority order. A missing challenge is reported
                    // before a missing key or an invalid address.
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
                        errorMessage = "Failed to authenticate:\nSHA-256 is not implemented";
                    }
                    else
                    {
                        errorMessage = "Failed to authenticate:\n" + String.format("Unknown login type (%02x)", loginKeyType);
                    }

                    // Tell the user that we need the ACE to be in Admin-mode before we can continue and exit the activity
                    if(DeviceScanActivity.debugUiMode){
                        String finalErrorMessage = errorMessage;
                        showAlertMessage("Carelock ACE Authentication", errorMessage, () ->
                        {
                            intentResultCode = RESULT_CANCELED;
                            DeviceScanActivity.logError("MyApp_AceInfo", "Exiting now, lock is not in admin mode and can't be authenticated.\nError message: " + finalErrorMessage);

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

            @Override
            public void onChallengeResult(boolean result, byte resultCode)
            {
                // Success marks the lock accessible and re-reads the firmware version. That read
                // is what drives fixUi() and the start of data collection.
                if(resultCode==AceApi.AUTH_RESULT_OK)
                {
                    aceIsAccessible = 1;
                    mBleConnection.aceApiImpl.aceGetFwVersion();
                }
                else
                {
                    if( loginKeyType == AceApi.FLAG_MASTER_KEY)
                    {
                        shouldTryToLoginWithMasterKey = false;
                    }
                    else if( loginKeyType == AceApi.FLAG_FIXED_KEY)
                    {
                        shouldTryToLoginWithFixedKey = false;
                    }

                    // After a failure the type that failed is cleared, so each key type is tried
                    // at most once. MasterKey is tried first, then FixedKey, and then the activity
                    // exits.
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

                    String failedToAuthenticateText1 = "Failed to authenticate:\n";
                    String failedToAuthenticateText2 = "";

                    // Only an invalid key or an invalid generation clears the stored FixedKey in
                    // the result intent, by sending an empty array. An expired key keeps it, and
                    // any other code leaves the reason text empty.
                    if(resultCode==AceApi.AUTH_RESULT_EXPIRED_KEY)
                    {
                        failedToAuthenticateText2 = "Key expired";
                    }
                    else if(resultCode==AceApi.AUTH_RESULT_INVALID_KEY)
                    {
                        failedToAuthenticateText2 = "Invalid key";
                        resultIntent.putExtra("FIXED_KEY", new byte[0]);
                    }
                    else if(resultCode==AceApi.AUTH_RESULT_INVALID_GENERATION)
                    {
                        failedToAuthenticateText2 = "Invalid generation";
                        resultIntent.putExtra("FIXED_KEY", new byte[0]);
                    }
                    String errorMessage = failedToAuthenticateText1 + failedToAuthenticateText2;

                    if(DeviceScanActivity.debugUiMode){
                        String finalErrorMessage = errorMessage;
                        showAlertMessage("Carelock ACE Authentication", errorMessage, () ->
                        {
                            intentResultCode = RESULT_CANCELED;
                            DeviceScanActivity.logError("MyApp_AceInfo", "Exiting now, lock is not in admin mode and can't be authenticated.\nError message: " + finalErrorMessage);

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

        mBleConnection.tm2ApiImpl.bluetoothServiceTm2Callback = new Tm2ApiImpl.BluetoothServiceTm2Callback()
        {
            @Override
            public void onApiVersionReceived(boolean result, String apiVersion)
            {
                if( result )
                {
                    // A version that does not parse becomes -1. Versions above the maximum are
                    // clamped, and version 2 is treated as 3.
                    int API = stringToIntDefault(apiVersion, -1);
                    if (API > mBleConnection.tm2ApiImpl.tm2Api.MAX_VERSION)
                    {
                        mBleConnection.tm2ApiImpl.tm2Api.setApiVersion(mBleConnection.tm2ApiImpl.tm2Api.MAX_VERSION);
                    }
                    else if (API == 2)
                    {
                        mBleConnection.tm2ApiImpl.tm2Api.setApiVersion(3);
                    }
                    else
                    {
                        mBleConnection.tm2ApiImpl.tm2Api.setApiVersion(API);
                    }
                    DeviceScanActivity.logDebug("MyApp_AceInfo", "---------- TM2 API Received: " + API);

                    if( btServiceReady() )
                    {
                        // Authentication runs only for API 2 and up, once the Bluetooth service is
                        // ready.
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
                if( ok )
                {
                    // The check time and flag are reset before the RSSI request.
                    // onTm2AceRssiReceived sets the flag again when a valid value arrives.
                    lastTimeWeCheckedTm2Rssi = System.currentTimeMillis();
                    mBleConnection.tm2ApiImpl.getTm2AceRssi();
                    checkForTm2Rssi = false;

                    mBleConnection.tm2ApiImpl.getTm2TxPower();
                }
            }

            @Override
            public void onTm2TxPowerReceived(boolean result, int power)
            {
                DeviceScanActivity.logVerbose( "MyApp_AceInfo", "---------- onTm2TxPowerReceived");

                if( result )
                {
                    connectedDeviceOutputPowerLabel.setText( R.string.output_power_from_tm2 );
                    TextViewCompat.setTextAppearance(connectedDeviceOutputPowerValue, valueTextStyle );
                    connectedDeviceOutputPowerValue.setTag(power);
                    connectedDeviceOutputPowerValue.setText(power + " dBm");
                    // The TM2 power can be stepped only within -30..4 dBm. The buttons stop at
                    // those limits.
                    tm2DecreaseOutputPowerButton.setEnabled( power > -30 );
                    tm2IncreaseOutputPowerButton.setEnabled( power < 4 );

                    // Clear the view to display the same color next time we try to update
                    thisDeviceRssiBars.setTag(null);
                }
                else
                {
                    TextViewCompat.setTextAppearance(connectedDeviceOutputPowerValue, infoTextStyle );
                    // Tag 0 and "---" mark an unknown TM2 power.
                    connectedDeviceOutputPowerValue.setTag(0);
                    connectedDeviceOutputPowerValue.setText("---");
                    tm2DecreaseOutputPowerButton.setEnabled(false);
                    tm2IncreaseOutputPowerButton.setEnabled(false);
                }
            }

            // Only negative readings are stored, so a zero or positive RSSI from the TM2 leaves
            // the previous value and the check flag as they were.
            @Override
            public void onTm2AceRssiReceived(boolean result, int rssi)
            {
                if( result)
                {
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

                // bleMacChanged marks this disconnect as intended, after which the app scans for
                // the TM2 with the new lock address.
                bleMacChanged = true;
                mBleConnection.disconnect();
                enableUi(false);
                generalSpinner.show("Waiting for connection...", 10000, () -> {}, 0L);
            }

            @Override
            public void onDataStartWrite()
            {
                DeviceScanActivity.logVerbose("MyApp_AceInfo", "onDataStartWrite (TM2) ongoingTm2Operations = " + ongoingTm2Operations);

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

                // Same as the ACE path but posted with zero delay, so the check runs on the next
                // handler turn.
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
                synchronized (ongoingTm2Operationslock)
                {
                    // As on the ACE side, a missing reply ends the operation, and the clamp stops
                    // the count going below zero.
                    ongoingTm2Operations--;
                    if (ongoingTm2Operations < 0)
                    {
                        ongoingTm2Operations = 0;
                    }
                }
            }
        };
    }
}
