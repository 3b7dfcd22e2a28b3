/*
 * Lets the user choose a bundled firmware image for a lock or TM2 device and flash it over
 * Bluetooth LE, while showing progress, battery state and device details. onCreate picks an asset
 * folder from the product type and the current firmware, and fills a spinner with the images,
 * newest first. Start broadcasts a request for another component to switch the device into DFU
 * mode. The reply starts a BLE scan for the same address, and the first match calls startDfu. UZ
 * and TM2 devices go through the Nordic DfuServiceInitiator and its progress listener; the other
 * types open a BleConnection whose GATT broadcasts come back to myBroadcastReceiver. Both paths
 * feed the shared handleOn* methods, which set dfuInProgress and inDfuMode, call fixUi to resync
 * the controls, and broadcast success or failure.
 */
package se.dravavia.carelockconfig;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import se.dravavia.carelockconfig.DeviceScanActivity.AppTypes;

import static se.dravavia.carelockconfig.AceApi.BATTERY_STATE_BAD;
import static se.dravavia.carelockconfig.AceApi.BATTERY_STATE_GOOD;
import static se.dravavia.carelockconfig.AceApi.BATTERY_STATE_LOW;
import static se.dravavia.carelockconfig.AceApi.BATTERY_STATE_WARN;
import static se.dravavia.carelockconfig.BleConnection.nameFromUUID;
import static se.dravavia.carelockconfig.DeviceScanActivity.appType;
import static se.dravavia.carelockconfig.DeviceScanActivity.logDebug;
import static se.dravavia.carelockconfig.DeviceScanActivity.logError;
import static se.dravavia.carelockconfig.DeviceScanActivity.logVerbose;
import static se.dravavia.carelockconfig.DeviceScanActivity.overrideAppType;
import static se.dravavia.carelockconfig.SampleGattAttributes.ACE_AUTH_AND_STREAM_CHARACTERISTIC;
import static se.dravavia.carelockconfig.SampleGattAttributes.ACE_CHARACTERISTIC;
import static se.dravavia.carelockconfig.SampleGattAttributes.lookup;

/**
 * Activity for upgrading the firmware of a Carelock or TM2 over BLE.
 */
public class AceDfuActivity extends AppCompatActivity {
    private final static String TAG = "MyApp_AceDfuActivity";
    /**
     * Each private action string gets the class's canonical name plus a dot as prefix. This keeps
     * the BleConnection broadcasts apart from the plain actions such as INFO_DFU_MODE_ENTERED that
     * the same receiver also handles.
     */
    private static final String INTENT_PREFIX = AceDfuActivity.class.getCanonicalName() + ".";
    private final static String ACTION_GATT_CONNECTED = INTENT_PREFIX + "ACTION_GATT_CONNECTED";
    private final static String ACTION_GATT_DISCONNECTED = INTENT_PREFIX + "ACTION_GATT_DISCONNECTED";
    private final static String ACTION_GATT_SERVICES_DISCOVERED = INTENT_PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    private final static String ACTION_DATA_AVAILABLE = INTENT_PREFIX + "ACTION_DATA_AVAILABLE";
    private final static String ACTION_FAILED_TO_WRITE_DATA = INTENT_PREFIX + "ACTION_FAILED_TO_WRITE_DATA";
    private final static String ACTION_DFU_PROGRESS = INTENT_PREFIX + "ACTION_DFU_PROGRESS";
    /**
     * Public so that other components can push a new current firmware number. The receiver
     * reformats the number for display and re-checks the warning for the selected image.
     */
    public final static String ACTION_UPDATE_LOCK_INFO = INTENT_PREFIX + "ACTION_UPDATE_LOCK_INFO";

    /**
     * Caps the automatic retries after a disconnect that arrives before services were discovered.
     * With 5, a connect can be tried six times in all: the first call from connectToDevice plus
     * five delayed retries.
     */
    private final static int MAX_GATT_RECONNECTION_ATTEMPTS = 5;

    /**
     * While this stays empty, broadcastDfuSuccess reports the selected file name as the new
     * firmware. Any non-empty value is reported in its place.
     */
    private String fakeFwVersionAfterUpgrade = "";

    /**
     * Static, so it is shared by every instance of the activity. onDestroy cancels it whenever it
     * is set.
     */
    private static AlertDialog alertDialog;
    private LoadingSpinner loadingSpinner = new LoadingSpinner(this);

    private String mDeviceAddress;
    private MySnackbar mySnackbar;
    /**
     * -1 is the missing-extra default. onCreate sets a picture only for values above zero and
     * clears the image otherwise.
     */
    private int productImageResource = -1;
    private String productType = ""; // ACE, TM2, UZ etc.
    /**
     * -1 when the extra is missing. Used only to name the model through AceApi.productIdName for
     * types other than TM2.
     */
    private int productId;
    private String mSerialNumber;
    /**
     * Taken from the AUTO_UPDATE extra. When set, completion, abort and error each finish the
     * activity instead of leaving the result on screen.
     */
    private boolean autoUpdate = false;
    /**
     * Makes onResume press Start only once, so later resumes (for example after a dialog) don't
     * restart the upgrade.
     */
    private boolean autoUpdateStarted = false;
    private ActionBar actionBar;
    private Button dfuStartButton;
    private Button dfuAbortButton;
    private TextView progressInfoText;
    private RelativeLayout lowBatteryInfoText;
    private ProgressBar progressBar;
    private ImageView productPicture;
    /**
     * True while an upgrade runs. It blocks back navigation, hides the up arrow, disables Start
     * and enables Abort through fixUi. The scan timeout also reads it to tell whether startDfu has
     * already begun.
     */
    private boolean dfuInProgress = false;
    /**
     * True when the device is believed to be in bootloader mode. Start then scans for it directly
     * instead of asking it to switch again.
     */
    private boolean inDfuMode = false;
    /**
     * Set when the switch request is broadcast and cleared by either reply. It only changes the
     * overlay text in fixUi.
     */
    private boolean requestedDfuMode = false;
    private Spinner firmwareSelectionSpinner;
    private TextView firmwareSelectionInfoText;
    /**
     * File name of the spinner's current entry, kept up to date by updateFirmwareInfoText. It is
     * joined with assetsRoot both to open the image (ACE path) and to build the zip URI (Nordic
     * path).
     */
    private String selectedFirmware = null;
    /**
     * Version in the same three-digit integer form that versionNumberFromString produces, for
     * example 203 for 2.0.3. 0 when the extra is missing.
     */
    private int currentFw = 0;
    /**
     * Asset subfolder holding the images for this product type. Its file names fill the spinner.
     */
    private String assetsRoot = "";

    private RelativeLayout batteryGroup;
    private View batteryGoodView;
    private View batteryLowView;
    private View batteryWarnView;
    private View batteryBadView;
    /**
     * -1 means unknown and hides the battery group. Other values are compared with the AceApi
     * BATTERY_STATE_* constants, and the bad state also blocks Start.
     */
    private int batteryState = -1;

    private TextView debugView;
    private ScrollView debugScrollView;
    /**
     * Last part number written to the debug log, so handleOnProgressChanged adds a log line only
     * when the part changes and not on every percent step.
     */
    private int currentlyUploadingPart = 0;
    /**
     * Set in handleOnDfuProcessStarting. Read when progress reaches 100 to log the upload time.
     */
    private long startTime = 0;

    private BluetoothLeScanner mBluetoothScanner = null;

    private TextView carelockModelValue;
    private TextView fwVersionValue;
    private TextView serialNumberValue;
    private TextView bleAddressValue;

    /**
     * Scan results can keep arriving after the first match, until stopScan takes effect. This flag
     * makes sure only one of them starts the DFU.
     */
    private boolean dfuDeviceFound = false;
    private ScanCallback mScanCallback;
    private BleConnection mBleConnection;
    private Handler mDelayedNotificationHandler;
    private Handler delayedAlertMessageHandler;
    /**
     * Set by onDfuFwReceived. The next GATT disconnect is then reported as a completed upgrade.
     */
    private boolean aceDfuFwSent;
    /**
     * Set by Abort on the ACE path. On the next disconnect it takes precedence over aceDfuFwSent,
     * so the session is reported as aborted.
     */
    private boolean aceDfuAborted;

    /**
     * One inner list per discovered GATT service. iterateThroughServices rebuilds it on every
     * setCharacteristicNotification call, and iterateThroughChar searches it.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics =
            new ArrayList<>();
    /**
     * Holds the image only between reading the asset and handing it to prepareAceUpgrade.
     * Afterwards the field is nulled.
     */
    private byte[] aceFwFile;
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";
    /**
     * Becomes true once services are discovered. A disconnect then counts as the end of a session;
     * without it, the disconnect counts as a failed connect.
     */
    private boolean mConnected = false;
    /**
     * Number of delayed reconnects since the last connectToDevice call, which resets it to zero.
     */
    private int gattConnectionAttempts = 0;
    /**
     * Holds the result of the latest connect call. Cleared once services are discovered, so later
     * disconnects are never retried.
     */
    private boolean gattShouldReconnect = false;

    /**
     * Set only on the Nordic path in startDfu. Abort uses it to cancel UZ and TM2 upgrades.
     */
    private DfuServiceController controller;
    /**
     * Main-thread handler that delays reconnect attempts by 1000 ms. onDestroy clears it so that
     * no retry runs after the activity is gone.
     */
    private Handler mHandler;
    private CldApi cldApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra theme style is applied before setContentView, so the inflated layout already
        // uses its attributes.
        if (overrideAppType) {
            getTheme().applyStyle(R.style.AppTheme_full, true);
        }

        setContentView(R.layout.activity_dfu);

        mHandler = new Handler();
        cldApi = new CldApi(setupCldApiCallback());

        // Watch out for possible nullpointers below...
        mySnackbar = new MySnackbar(AceDfuActivity.this);

        // Store values from intent.
        final Intent intent = getIntent();
        // Missing extras fall back to the given defaults. String extras come back null when
        // absent.
        mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
        productImageResource = intent.getIntExtra("EXTRAS_PRODUCT_IMAGE_RESOURCE", -1);
        batteryState = intent.getIntExtra("EXTRAS_BATTERY_STATE", -1);
        currentFw = intent.getIntExtra("EXTRAS_CURRENT_FW", 0);
        productType = intent.getStringExtra("EXTRAS_PRODUCT_TYPE");
        // Replacing null with an empty string matters because the switch below would throw on a
        // null string, and later equals calls run on productType.
        if (productType == null) productType = "";
        productId = intent.getIntExtra("EXTRAS_PRODUCT_ID", -1);
        mSerialNumber = intent.getStringExtra("DEVICE_SERIALNUMBER");
        autoUpdate = intent.getBooleanExtra("AUTO_UPDATE", false);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = this.getSupportActionBar();
        if (toolbar != null && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // setDisplayOptions(value, mask) changes only the bits in the mask. This call turns
            // SHOW_HOME on, and the next one turns SHOW_TITLE off without touching other options.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
            final Drawable upArrow = toolbar.getNavigationIcon();
            if (upArrow != null) {
                upArrow.setColorFilter(getResources().getColor(R.color.colorActiveTab, null),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }

        mDelayedNotificationHandler = new Handler();
        delayedAlertMessageHandler = new Handler();

        firmwareSelectionSpinner = findViewById(R.id.firmware_selection_spinner);
        firmwareSelectionInfoText = findViewById(R.id.firmware_selection_info_text);

        String[] fwFiles = null;

        // The product type decides the asset folder, and so which images the user can choose.
        switch (productType) {
            case "PRODUCT_TYPE_TM2":
                assetsRoot = "TM2";
                break;

            case "PRODUCT_TYPE_CARELOCK_ACE":
                assetsRoot = "ACE";
                break;

            case "PRODUCT_TYPE_CARELOCK_GATE_MINI":
                assetsRoot = "MINI";
                break;

            case "PRODUCT_TYPE_CARELOCK_UZ":
                // Firmware 2.0.0 and later use the v2 files
                if (currentFw >= 200) assetsRoot = "Carelock UZ v2";
                else assetsRoot = "Carelock UZ v1";
                break;

            default:
                // An unrecognised type leaves assetsRoot empty and queues a failure message whose
                // action closes the activity.
                loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Oops! Something went wrong, this activity was called with faulty parameters!", 0, () -> finish(), 0);
                break;
        }

        // A failed listing leaves fwFiles null, which the check below treats the same as an empty
        // folder.
        try { fwFiles = getAssets().list(assetsRoot); } catch (IOException ignored) { }

        // Without any image, none of the buttons, views, receiver or observer below are set up.
        // That is why onResume and onDestroy test dfuStartButton for null before using it.
        if (fwFiles == null || fwFiles.length == 0) {
            loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Can't find any firmware file for this device.", 0, () -> finish(), 0);
        } else {
            // Grey out firmware versions lower than current.
            int textColor;
            List entries = new ArrayList();
            for (String firmwareFileName : fwFiles) {
                textColor = Color.BLACK;
                // versionNumberFromString returns -1 for names it can't parse, so those are greyed
                // whenever currentFw is zero or more. Example: with currentFw 203, a name parsing
                // to 105 is grey, and one parsing to 210 stays black.
                if (versionNumberFromString(firmwareFileName) < currentFw) {
                    textColor = Color.GRAY;
                }
                entries.add(new AssetEntry(firmwareFileName, textColor));
            }

            // Sort the entries, newest firmware first.
            entries.sort((o1, o2) -> Integer.compare(versionNumberFromString(o2.toString()), versionNumberFromString(o1.toString())));

            // Set up and populate the firmware selection spinner.
            ArrayAdapter<AssetEntry> arrayAdapter = new ArrayAdapter<>(AceDfuActivity.this, android.R.layout.simple_spinner_item, entries);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            firmwareSelectionSpinner.setAdapter(arrayAdapter);

            // Every selection change re-reads the file name into selectedFirmware and refreshes
            // the lower/same/newer note.
            firmwareSelectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    updateFirmwareInfoText();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Set up buttons
            dfuStartButton = findViewById(R.id.dfu_start_button);
            // Both debug panes are cleared on every press, so each attempt starts with an empty
            // log.
            dfuStartButton.setOnClickListener(v -> {
                debugView.setText("");
                progressInfoText.setText("");

                // If a previous attempt left the device in bootloader mode, the switch request is
                // skipped and the scan starts at once.
                if (inDfuMode) {
                    startDfuScanning();
                } else {
                    addDebugTextLine(getString(R.string.dfu_status_switching_to_dfu), Color.BLACK);

                    if (productType.equals("PRODUCT_TYPE_CARELOCK_UZ") || productType.equals("PRODUCT_TYPE_CARELOCK_ACE") || productType.equals("PRODUCT_TYPE_CARELOCK_GATE_MINI")) {
                        // The Carelock gives no direct response to this command...
                        // Either we get INFO_DFU_MODE_ENTERED or ERROR_ENTERING_DFU_MODE - or nothing.
                        logDebug(TAG, "Broadcasting ACTION_ENTER_DFU_MODE (ACE)");
                        // The failure message is queued before the request goes out. The
                        // INFO_DFU_MODE_ENTERED and ERROR_ENTERING_DFU_MODE handlers dismiss or
                        // replace it. Its action reports INFO_ACE_DFU_FAILED and closes the
                        // activity.
                        loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Something went wrong, no response from Carelock", 0, () -> {
                            broadcastUpdate("INFO_ACE_DFU_FAILED");
                            finish();
                        }, 2000);

                        // Only another component answers this broadcast. The answer comes back as
                        // INFO_DFU_MODE_ENTERED or ERROR_ENTERING_DFU_MODE through
                        // myBroadcastReceiver.
                        broadcastUpdate("ACTION_ACE_ENTER_DFU_MODE");
                        requestedDfuMode = true;

                        // The abort and sent flags matter only on the BleConnection path, where
                        // the GATT disconnect handler reads them. UZ goes through the Nordic
                        // service, so its flags are left alone.
                        if (!productType.equals("PRODUCT_TYPE_CARELOCK_UZ")) {
                            aceDfuFwSent = false;
                            aceDfuAborted = false;
                        }

                    } else if (productType.equals("PRODUCT_TYPE_TM2")) {
                        logDebug(TAG, "Broadcasting ACTION_ENTER_DFU_MODE (TM2)");
                        // Same pattern as above, but this action only closes the activity and
                        // sends no failure broadcast.
                        loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Something went wrong, no response from TM2", 0, () -> {
                            finish();
                        }, 2000);

                        broadcastUpdate("ACTION_TM2_ENTER_DFU_MODE");
                        requestedDfuMode = true;
                    }
                }
            });

            dfuAbortButton = findViewById(R.id.dfu_abort_button);
            dfuAbortButton.setOnClickListener(v -> {
                // UZ and TM2 abort through the Nordic controller, whose listener then reports
                // onDfuAborted. The other types mark the abort, update the UI and drop the GATT
                // link, so the disconnect broadcast is routed to handleOnDfuAborted.
                if (productType.equals("PRODUCT_TYPE_CARELOCK_UZ") || productType.equals("PRODUCT_TYPE_TM2")) {
                    controller.abort();
                } else {
                    // Must be set before disconnect so that the disconnect handler picks the
                    // aborted branch over the completed one.
                    aceDfuAborted = true;
                    handleOnDeviceDisconnecting(mDeviceAddress);
                    mBleConnection.disconnect();
                }
            });

            progressInfoText = findViewById(R.id.dfu_progress_info);
            progressBar = findViewById(R.id.dfu_progress_bar);
            lowBatteryInfoText = findViewById(R.id.low_battery_info_text);
            productPicture = findViewById(R.id.product_picture);
            debugView = findViewById(R.id.debug_textview);
            debugScrollView = findViewById(R.id.debug_scrollview);
            dfuInProgress = false;

            if (productImageResource > 0) {
                productPicture.setImageDrawable(AppCompatResources.getDrawable(this, productImageResource));
            } else {
                // No image resource given, clear the image.
                productPicture.setImageDrawable(null);
            }

            // Handle the battery UI
            batteryGroup = findViewById(R.id.battery_group);
            batteryGoodView = findViewById(R.id.battery_good);
            batteryLowView = findViewById(R.id.battery_low);
            batteryWarnView = findViewById(R.id.battery_warn);
            batteryBadView = findViewById(R.id.battery_bad);

            // A negative value means no state was passed in.
            if (batteryState < 0) {
                // The battery state is unknown
                batteryGroup.setVisibility(View.GONE);
            } else {
                // The battery state is known
                batteryGroup.setVisibility(View.VISIBLE);
                batteryGoodView.setVisibility(batteryState == BATTERY_STATE_GOOD ? View.VISIBLE : View.INVISIBLE);
                // BATTERY_STATE_GOOD is matched exactly, while each of the three lower views shows
                // when the state is at or below its own constant. One state can therefore light
                // several views at once.
                batteryLowView.setVisibility(batteryState <= BATTERY_STATE_LOW ? View.VISIBLE : View.INVISIBLE);
                batteryWarnView.setVisibility(batteryState <= BATTERY_STATE_WARN ? View.VISIBLE : View.INVISIBLE);
                batteryBadView.setVisibility(batteryState <= BATTERY_STATE_BAD ? View.VISIBLE : View.INVISIBLE);
            }

            carelockModelValue = findViewById(R.id.carelock_model_value);
            // TM2 gets a fixed label. Every other type is named from the numeric product id.
            carelockModelValue.setText(productType.equalsIgnoreCase("PRODUCT_TYPE_TM2") ?
                    "TM2" :
                    AceApi.productIdName(productId));

            fwVersionValue = findViewById(R.id.fw_version_value);
            // Pads with two zeros, keeps the last three characters, then puts a dot at every
            // position between two digits. Example: 203 becomes "00203", then "203", then "2.0.3";
            // 5 becomes "005", then "0.0.5".
            final String buildRevision = (("00" + currentFw).substring(("00" + currentFw).length() - 3)).replaceAll("\\B", ".");
            fwVersionValue.setText(buildRevision);

            serialNumberValue = findViewById(R.id.serial_number_value);
            serialNumberValue.setText(mSerialNumber);

            bleAddressValue = findViewById(R.id.ble_address_value);
            // An address that already has a colon is shown unchanged. Otherwise a colon is
            // appended after every two characters.
            bleAddressValue.setText(mDeviceAddress.contains(":") ? mDeviceAddress : mDeviceAddress.replaceAll("..", "$0:"));

            deviceNotConnectedOverlay = findViewById(R.id.device_not_connected_overlay);
            // Hidden at first. fixUi then shows it whenever lockIsConnected is false.
            deviceNotConnectedOverlay.setVisibility(View.GONE);

            // Registered only when firmware files exist, so onDestroy unregisters it only then.
            ContextCompat.registerReceiver(this, myBroadcastReceiver, makeUpdateIntentFilter(),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            // The observer is bound to this activity's lifecycle, so it receives connection
            // changes only while the activity is active.
            MyNotificationManager.getLiveBooleanData().observe(this, newAceConnectedObserver);

            // Syncs the buttons with the initial flags. It must run only in this branch, because
            // fixUi uses views that are looked up only here.
            fixUi();
        }
    }

    /**
     * Builds the callback for the CLD firmware-version update sent after an ACE or Gate Mini
     * upgrade. Only code 200 with a non-null LockInfo counts as success; anything else logs the
     * code and message and shows a negative snackbar.
     */
    private CldApi.CldApiCallback setupCldApiCallback() {
        return new CldApi.CldApiCallback() {
            @Override
            public void onUpdateLockFwVersionResponse(int code, LockInfo lockInfo, String message) {
                if (code == 200 && lockInfo != null) {
                    logDebug(TAG, "Successful response from onUpdateLockFwVersionResponse:\n" + lockInfo);
                    mySnackbar.showPositive("CLD updated!");
                } else {
                    logError(TAG, "Error response from onUpdateLockFwVersionResponse:\n" +
                            "Response code: " + code +
                            "\nerror message: " + (message == null ? "Unknown error" : message));
                    mySnackbar.showNegative("Couldn't update CLD, FW not registered");
                }
            }
        };
    }

    /**
     * Update the text shown under the spinner: A newer firmware version, same or older.
     */
    private void updateFirmwareInfoText() {
        // Reads the current entry straight from the spinner, so this must run only after the
        // adapter is set. It is called by the selection listener and after
        // ACTION_UPDATE_LOCK_INFO.
        selectedFirmware = ((AssetEntry) firmwareSelectionSpinner.getSelectedItem()).fileName;

        // Example with currentFw 203: a file parsing to 105 shows the lower-version note, 203
        // shows the same-version note, and 210 hides the note.
        if (versionNumberFromString(selectedFirmware) < currentFw) {
            // This is an old firmware, show info to the user.
            firmwareSelectionInfoText.setText(R.string.lower_firmware_version);
            firmwareSelectionInfoText.setVisibility(View.VISIBLE);
        } else if (versionNumberFromString(selectedFirmware) == currentFw) {
            // Seems to be same as existing firmware, show info to the user.
            firmwareSelectionInfoText.setText(R.string.same_firmware_version);
            firmwareSelectionInfoText.setVisibility(View.VISIBLE);
        } else {
            // Newer firmware version, don't show any warnings.
            firmwareSelectionInfoText.setText(null);
            firmwareSelectionInfoText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while an upgrade runs, so the activity can't close in the middle of a
        // flash.
        if (!dfuInProgress) super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar arrow through the same in-progress check as the hardware back key.
        onBackPressed();
        return true;
    }

    private TextView deviceNotConnectedOverlay;
    /**
     * Starts true, so the not-connected overlay stays hidden until the observer reports otherwise.
     */
    private boolean lockIsConnected = true;

    /**
     * Reacts to the shared lock-connection LiveData and resyncs the overlay and the Start button.
     */
    private final Observer<Boolean> newAceConnectedObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean status) {
            logDebug(TAG, "Lock connection status changed to " + (status ? "Connected" : "Not connected"));
            lockIsConnected = status;
            // A lock connecting in normal mode is no longer in bootloader mode. Clearing the flag
            // makes the next Start send the switch request again.
            if (status) inDfuMode = false;
            fixUi();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        logVerbose(TAG, "Registering broadcast receiver");

        // The Nordic progress listener is needed only for types that use the DFU service. It is
        // registered here and removed in onPause, so events are not delivered while paused.
        if (productType.equals("PRODUCT_TYPE_CARELOCK_UZ") || productType.equals("PRODUCT_TYPE_TM2")) {
            DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);
        }

        // Auto update presses Start on the first resume only, and only when there is firmware.
        if (autoUpdate && dfuStartButton != null && !autoUpdateStarted) {
            autoUpdateStarted = true;
            // callOnClick runs the same handler as a user tap, including the switch request.
            dfuStartButton.callOnClick();
        }
    }

    @Override
    protected void onPause() {
        // Any pending spinner or result dialog is dismissed before pausing.
        loadingSpinner.dismiss("");
        super.onPause();

        if (productType.equals("PRODUCT_TYPE_CARELOCK_UZ") || productType.equals("PRODUCT_TYPE_TM2")) {
            DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
        }
    }

    @Override
    protected void onDestroy() {
        if (alertDialog != null) alertDialog.cancel();

        // Dropping every pending runnable stops the scan timeout and queued reconnect attempts
        // from touching views after destruction.
        stopHandler(mDelayedNotificationHandler);
        stopHandler(delayedAlertMessageHandler);
        stopHandler(mHandler);
        // The scan's own timeout was removed above, so the scan is stopped here.
        if (mBluetoothScanner != null && mScanCallback != null) mBluetoothScanner.stopScan(mScanCallback);
        // Releases any GATT connection opened on the ACE path.
        if (mBleConnection != null) mBleConnection.close();

        if (dfuStartButton != null) unregisterReceiver(myBroadcastReceiver);
        MyNotificationManager.getLiveBooleanData().removeObserver(newAceConnectedObserver);

        super.onDestroy();
    }

    /**
     * A null token makes removeCallbacksAndMessages drop every pending callback and message on
     * that handler.
     */
    private void stopHandler(Handler handler) {
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends a bare broadcast with only the action. Other components act on it, for example to
     * enter DFU mode or to learn the outcome.
     */
    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastDfuSuccess(final String action, String fw) {
        final Intent intent = new Intent(action);
        // The extra carries a string here, normally the selected file name, while
        // ACTION_UPDATE_LOCK_INFO carries this key as an int.
        intent.putExtra("EXTRAS_CURRENT_FW", fakeFwVersionAfterUpgrade.length() > 0 ? fakeFwVersionAfterUpgrade : fw);
        sendBroadcast(intent);
    }

    /**
     * Handles various events fired by the Service.
     * ACTION_GATT_CONNECTED: connected to a GATT server.
     * ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
     * ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
     * ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read
     *                        or notification operations.
     */
    private final BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One receiver serves both groups: the plain-string DFU-mode replies and the prefixed
            // actions sent by BleConnection.
            final String action = intent.getAction();
            // Only the GATT and data branches need this extra, and each of them returns early when
            // it is missing.
            final String address = intent.getStringExtra("com.example.bluetooth.le.EXTRA_BLE_ADDRESS");

            if (ACTION_UPDATE_LOCK_INFO.equals(action)) {
                // Defaults to 0 when the extra is absent. The display and the lower/same note are
                // then refreshed from the new value.
                currentFw = intent.getIntExtra("EXTRAS_CURRENT_FW", 0);

                final String formatted = (("00" + currentFw).substring(("00" + currentFw).length() - 3)).replaceAll("\\B", ".");
                fwVersionValue.setText(formatted);

                updateFirmwareInfoText();

            } else if ("INFO_DFU_MODE_ENTERED".equals(action)) {
                logVerbose(TAG, "Received broadcast: INFO_DFU_MODE_ENTERED");
                // The pending "no response" failure is dismissed before scanning, so its finishing
                // action never runs.
                hideSpinner();
                inDfuMode = true;
                requestedDfuMode = false;
                startDfuScanning();

            } else if ("ERROR_ENTERING_DFU_MODE".equals(action)) {
                logError(TAG, "Received broadcast: ERROR_ENTERING_DFU_MODE");
                // Both flags are cleared, so the overlay shows not-connected text and a later
                // Start sends the request again.
                inDfuMode = false;
                requestedDfuMode = false;
                hideSpinner();
                addDebugTextLine("Failed to enter DFU mode.", Color.RED);
                progressInfoText.setText("Failed to enter DFU mode");
                String failText = "";

                if (productType.equals("PRODUCT_TYPE_CARELOCK_UZ") || productType.equals("PRODUCT_TYPE_CARELOCK_ACE") ||
                        productType.equals("PRODUCT_TYPE_CARELOCK_GATE_MINI")) {
                    failText = "The lock is busy right now, please wait until the ongoing lock operation is finished and try again.";
                } else if (productType.equals("PRODUCT_TYPE_TM2")) {
                    failText = "Failed to enter DFU-mode. Please try again.";
                }

                // The action clears the in-progress flag and resyncs the controls. The activity
                // stays open for another try.
                loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, failText, 0, () -> {
                    dfuInProgress = false;
                    fixUi();
                }, 0);

            } else if (ACTION_GATT_CONNECTED.equals(action)) {
                // Connecting only marks progress here. Notifications are enabled later, once
                // services are discovered.
                if (address == null) return;
                logVerbose(TAG, "---------- ACTION_GATT_CONNECTED");
                handleOnDeviceConnected(address);
                loadingSpinner.dismiss("From DFU activity, on connected");

            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                if (address == null) return;

                logVerbose(TAG, "---------- ACTION_GATT_DISCONNECTED");
                // mConnected is true only after services were discovered, so this is the end of a
                // real session rather than a failed connect.
                if (mConnected) {
                    mConnected = false;

                    // Send status back
                    if (aceDfuAborted) {
                        // Abort is checked first, so an abort after the image was received is
                        // still reported as aborted. With neither flag set, only the disconnect is
                        // handled.
                        handleOnDfuAborted(address);
                    } else if (aceDfuFwSent) {
                        handleOnDfuCompleted(address);
                    }

                    handleOnDeviceDisconnected(address);

                } else {
                    // A disconnect before discovery is treated as a failed connect. Example: on
                    // the first failure attempts goes from 0 to 1 and the spinner reads "2nd
                    // attempt". After the fifth retry fails, attempts equals 5 and the next
                    // disconnect reports "Failed to connect".
                    if (gattShouldReconnect && gattConnectionAttempts < MAX_GATT_RECONNECTION_ATTEMPTS) {
                        gattConnectionAttempts++;
                        // The old link is closed before the 1000 ms delay, and the same
                        // BleConnection object then reconnects to the stored address.
                        if (mBleConnection != null) mBleConnection.close();
                        mHandler.postDelayed(() -> {
                            logError(TAG, "---------- Trying again to connect. Already tried " + gattConnectionAttempts + " time(s)");
                            if (mBleConnection != null) {
                                // If no connection is made within the spinner's 5000 ms, its
                                // action reports "Failed to connect".
                                loadingSpinner.show("Connecting to Carelock\n(" + ordinal(gattConnectionAttempts + 1) + " attempt)", 5000, () -> {
                                    handleOnError(address, 0, 0, "Failed to connect");
                                }, 0);
                                // Storing the result means that a connect call which fails to
                                // start also stops any further retries.
                                gattShouldReconnect = mBleConnection.connect(mDeviceAddress);
                            }
                        }, 1000);
                    } else {
                        handleOnError(address, 0, 0, "Failed to connect");
                    }
                }

            } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                if (address == null) return;

                // Service discovery confirms the link, so later disconnects mean the session ended
                // and are not retried.
                gattShouldReconnect = false;
                mConnected = true;

                // Then enable notifications. Start with the ACE interface
                if (!setCharacteristicNotification(UUID.fromString(ACE_CHARACTERISTIC), true)) {
                    logError(TAG, "---------- Couldn't enable notifications on the ACE characteristic, exiting.");
                    handleOnError(address, 0, 0, "Failed to start DFU process, didn't find the Data characteristic");
                    return;
                }

                // Then with the ACE Auth And Stream characteristic
                if (!setCharacteristicNotification(UUID.fromString(ACE_AUTH_AND_STREAM_CHARACTERISTIC), true)) {
                    logError(TAG, "---------- Couldn't enable notifications on the ACE Auth and Stream characteristic, exiting.");
                    handleOnError(address, 0, 0, "Failed to start DFU process, didn't find the Authentication- and Stream characteristic");
                    return;
                }

                loadingSpinner.dismiss("From DFU activity, when all characteristics have been set.");

                // True only when a BleConnection exists with the ACE callbacks installed. Those
                // callbacks drive every step after prepareAceUpgrade.
                if (btServiceReady()) {
                    handleOnDfuProcessStarting(mDeviceAddress);

                    try {
                        // The buffer is sized from available() and filled with a single read
                        // before the stream is closed.
                        InputStream istr = getAssets().open(assetsRoot + "/" + selectedFirmware);
                        int size = istr.available();
                        aceFwFile = new byte[size];
                        istr.read(aceFwFile);
                        istr.close();
                    } catch (IOException ex) {
                        handleOnError(mDeviceAddress, 0, 0, "Can't read the firmware file " + selectedFirmware);
                        return;
                    }
                    // From here AceApiImpl drives the upgrade and reports back through the
                    // callbacks: ready-to-stream starts the upload, ready-to-commit commits, and
                    // fw-received sets aceDfuFwSent.
                    mBleConnection.aceApiImpl.prepareAceUpgrade(aceFwFile);
                    // Nulled right after the handoff, so the activity holds no copy of the image.
                    aceFwFile = null;
                }
            } else if (ACTION_DATA_AVAILABLE.equals(action)) {
                if (address == null) return;

                // Notifications are routed by a case-insensitive match of the characteristic UUID
                // string against the two constants. Any other characteristic is only logged.
                if (intent.getStringExtra("com.example.bluetooth.le.EXTRA_CHARACTERISTIC").equalsIgnoreCase(ACE_CHARACTERISTIC)) {
                    mBleConnection.aceApiImpl.parseReceivedAceData(
                            intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_RECEIVED"),
                            intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_SENT"),
                            true);
                } else if (intent.getStringExtra("com.example.bluetooth.le.EXTRA_CHARACTERISTIC").equalsIgnoreCase(ACE_AUTH_AND_STREAM_CHARACTERISTIC)) {
                    // Auth and DFU data coming in
                    mBleConnection.aceApiImpl.parseReceivedAceAuthData(
                            intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_RECEIVED"),
                            intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_SENT"));
                } else {
                    logError(TAG, "---------- Data received from unknown characteristic! Ignoring.");
                }
            } else if (ACTION_DFU_PROGRESS.equals(action)) {
                if (address == null) return;

                // The percentage arrives under the EXTRA_DATA_SENT key. It is shown as part 1 of
                // 1, since the ACE path uploads a single image.
                int progress = intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA_SENT", 0);
                handleOnProgressChanged(mDeviceAddress, progress, 0, 0, 1, 1);
                // At 100 percent the UI moves to the validating state, while the device confirms
                // through later callbacks.
                if (progress == 100) {
                    handleOnFirmwareValidating(mDeviceAddress);
                }
            } else if (ACTION_FAILED_TO_WRITE_DATA.equals(action)) {
                if (address == null) return;

                // The characteristic UUID is named in the log together with the bytes that failed
                // to send, and the error is then reported.
                UUID characteristicUuid = UUID.fromString(intent.getStringExtra("com.example.bluetooth.le.EXTRA_CHARACTERISTIC"));
                logError(TAG, "Failed to send data to " + nameFromUUID(characteristicUuid) +
                        ". Tried to send: " + byteArrayToString(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_SENT")));
                handleOnError(address, 0, 0, "Error sending data");

                // The disconnecting state is set before the link is dropped, so Start stays
                // disabled while the disconnect broadcast is pending.
                handleOnDeviceDisconnecting(mDeviceAddress);
                mBleConnection.disconnect();
            }
        }
    };

    private void startDfuScanning() {
        // Reset for every scan, so that the first result matching the stored address can start the
        // upgrade.
        dfuDeviceFound = false;

        if (startBleScanning()) {
            // Cleared here so that the timeout below can tell whether startDfu ran during the
            // scan, because startDfu sets it back to true.
            dfuInProgress = false;

            addDebugTextLine("Scanning for device in DFU-mode....", Color.BLACK);

            // Gives the scan 5000 ms. onScanResult cancels this runnable when it finds the device,
            // and the dfuInProgress check covers a match that arrives just as the timeout fires.
            mDelayedNotificationHandler.postDelayed(() -> {
                // The DFU has already started, nothing to do
                if (dfuInProgress) return;

                // Clearing the flag means the next Start asks for DFU mode again instead of
                // scanning straight away.
                inDfuMode = false;
                mBluetoothScanner.stopScan(mScanCallback);
                loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "Couldn't find a device in DFU mode.", 0, () -> {
                    fixUi();
                }, 0);
            }, 5000);

        } else {
            addDebugTextLine("Couldn't start BLE Scanning.", Color.RED);
        }
    }

    private void startDfu() {
        // Give the intent the needed info about the device which is to be updated.
        dfuInProgress = true;
        if (productType.equals("PRODUCT_TYPE_CARELOCK_UZ") || productType.equals("PRODUCT_TYPE_TM2")) {
            // Nordic path: the initiator targets the stored address, and setDisableNotification
            // together with setForeground(false) keeps the service from posting its own progress
            // notification.
            final DfuServiceInitiator starter = new DfuServiceInitiator(mDeviceAddress)
                    .setDeviceName("Device to upgrade");

            starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
            starter.setPrepareDataObjectDelay(300L);
            starter.setForeground(false);
            starter.setDisableNotification(true);
            starter.setPrepareDataObjectDelay(300L);

            starter.setZip(Uri.parse("file:///android_asset/" + assetsRoot + "/" + selectedFirmware), null);
            // Kept so that Abort can cancel this upgrade.
            controller = starter.start(this, DfuService.class);
        } else {
            // ACE FW has its own event listeners, no need to use the DFU service
            handleOnDeviceConnecting(mDeviceAddress);
            // ACE path: shows the connecting state and opens GATT. Every later step arrives as a
            // broadcast in myBroadcastReceiver.
            if (!connectToDevice(mDeviceAddress)) {
                handleOnError(mDeviceAddress, 0, 0, "Failed to connect");
            }
        }
    }

    /**
     * Sync the button states and texts etc with the current status.
     */
    private void fixUi() {
        // The overlay says the device is in DFU mode while a switch is requested or active, and
        // not-connected otherwise.
        deviceNotConnectedOverlay.setText(getString(requestedDfuMode || inDfuMode ? R.string.in_dfu_mode : R.string.not_connected));
        // The overlay is visible only while the shared LiveData reports the lock as not connected.
        deviceNotConnectedOverlay.setVisibility(lockIsConnected ? View.GONE : View.VISIBLE);

        if (!dfuInProgress) {
            progressBar.setIndeterminate(false);
            progressBar.setProgress(0);
        }
        dfuAbortButton.setEnabled(dfuInProgress);
        // Start is enabled only when no upgrade runs, the battery is not bad, and the lock is
        // connected or already in bootloader mode. Example: a bad battery keeps Start disabled
        // whatever the other flags say.
        dfuStartButton.setEnabled(!dfuInProgress && batteryState != BATTERY_STATE_BAD && (lockIsConnected || inDfuMode));

        if (dfuInProgress) {
            // During an upgrade the up arrow and home icon are hidden, matching the back-key block
            // in onBackPressed.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);
        }

        // The low-battery note is shown only in the state that disables Start.
        lowBatteryInfoText.setVisibility(batteryState == BATTERY_STATE_BAD ? View.VISIBLE : View.GONE);
    }

    /**
     * The broadcasts the receiver handles.
     */
    private static IntentFilter makeUpdateIntentFilter() {
        // Plain-string actions come from other components, and the prefixed ones from
        // BleConnection. Because the receiver is registered as not exported, it gets only
        // broadcasts sent from inside this app.
        final IntentFilter intentFilter = new IntentFilter();

        // These are broadcast from the activity
        intentFilter.addAction("ERROR_ENTERING_DFU_MODE");
        intentFilter.addAction("INFO_DFU_MODE_ENTERED");
        intentFilter.addAction(ACTION_UPDATE_LOCK_INFO);

        // These are sent when we use the ACE FW upgrade function set
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        intentFilter.addAction(ACTION_FAILED_TO_WRITE_DATA);
        intentFilter.addAction(ACTION_DFU_PROGRESS);

        return intentFilter;
    }

    // -------------------------------------------------------------------------------------------

    private final DfuProgressListener dfuProgressListener = new DfuProgressListenerAdapter() {
        // Each Nordic callback forwards its arguments unchanged to the matching handleOn* method.
        // Those are the same methods the ACE path calls, so both upgrade paths drive one set of UI
        // state.
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            handleOnDeviceConnecting(deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            handleOnDfuProcessStarting(deviceAddress);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            handleOnDfuProcessStarted(deviceAddress);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            handleOnEnablingDfuMode(deviceAddress);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            handleOnProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            handleOnFirmwareValidating(deviceAddress);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            handleOnDeviceDisconnecting(deviceAddress);
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            handleOnDeviceDisconnected(deviceAddress);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            handleOnDfuCompleted(deviceAddress);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            handleOnDfuAborted(deviceAddress);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            handleOnError(deviceAddress, error, errorType, message);
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            handleOnDeviceConnected(deviceAddress);
        }
    };

    /**
     * Handles events from the DfuProgressListener and the ACE DFU.
     *
     * @see DfuProgressListener
     */
    private void handleOnDeviceConnecting(String deviceAddress) {
        logVerbose(TAG, "onDeviceConnecting");
        // Connecting counts as in progress and in bootloader mode, which disables Start and
        // enables Abort.
        progressBar.setIndeterminate(true);
        dfuInProgress = true;
        inDfuMode = true;
        fixUi();
    }

    /**
     * Same here, handles received events from the DfuProgressListener
     *
     * @see DfuProgressListener
     */
    public void handleOnDfuProcessStarting(String deviceAddress) {
        logVerbose(TAG, "onDfuProcessStarting");
        progressBar.setIndeterminate(true);
        progressInfoText.setText(R.string.dfu_status_starting);
        addDebugTextLine(getString(R.string.dfu_status_starting), Color.BLACK);
        dfuInProgress = true;
        inDfuMode = true;
        // Marks the start time that handleOnProgressChanged uses to log the total upload time.
        startTime = System.currentTimeMillis();
        fixUi();
    }

    public void handleOnDfuProcessStarted(String deviceAddress) {
        logVerbose(TAG, "onDfuProcessStarted");
        progressBar.setIndeterminate(true);
        progressInfoText.setText("DFU process started...");
        addDebugTextLine("DFU process started...", Color.BLACK);
        dfuInProgress = true;
        inDfuMode = true;
        fixUi();
    }

    public void handleOnEnablingDfuMode(String deviceAddress) {
        logVerbose(TAG, "onEnablingDfuMode");
        progressBar.setIndeterminate(true);
        progressInfoText.setText(R.string.dfu_status_switching_to_dfu);
        addDebugTextLine(getString(R.string.dfu_status_switching_to_dfu), Color.BLACK);
        dfuInProgress = true;
        inDfuMode = true;
        fixUi();
    }

    public void handleOnProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
        logVerbose(TAG, "onProgressChanged");
        // The maximum is set to 100 on every update because percent is always on a 0 to 100 scale.
        // fixUi is not called, since the button flags don't change during upload.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(percent);
        progressBar.setMax(100);
        inDfuMode = true;

        String percentString = " " + percent + " %";
        String progressString = getString(R.string.dfu_status_uploading_part, currentPart, partsTotal) + percentString;
        progressInfoText.setText(progressString);

        // With several parts, for example 2 of 2, one line is logged each time a new part begins.
        if (currentlyUploadingPart != currentPart) {
            currentlyUploadingPart = currentPart;
            addDebugTextLine(getString(R.string.dfu_status_uploading_part, currentPart, partsTotal), Color.BLACK);
        }

        if (percent == 100) {
            long elapsed = System.currentTimeMillis() - startTime;
            // Integer division truncates before rounding, so an elapsed time of 12 345 ms is
            // logged as 12 seconds.
            int time = Math.round(elapsed / 1000);
            addDebugTextLine("Upload completed after " + time + " seconds.", Color.BLACK);
        }
    }

    public void handleOnFirmwareValidating(String deviceAddress) {
        logVerbose(TAG, "onFirmwareValidating");
        progressBar.setIndeterminate(true);
        progressInfoText.setText(R.string.dfu_status_validating);
        addDebugTextLine(getString(R.string.dfu_status_validating), Color.BLACK);
        dfuInProgress = true;
        inDfuMode = true;
        fixUi();
    }

    public void handleOnDeviceDisconnecting(String deviceAddress) {
        logVerbose(TAG, "onDeviceDisconnecting");
        progressBar.setIndeterminate(true);
        dfuInProgress = false;
        inDfuMode = false;
        fixUi();
        // fixUi may just have enabled Start, because the device counts as neither in progress nor
        // in DFU mode. This overrides it, so Start stays off until the next state change.
        dfuStartButton.setEnabled(false);
    }

    public void handleOnDeviceDisconnected(String deviceAddress) {
        logVerbose(TAG, "onDeviceDisconnected");
        progressBar.setIndeterminate(true);
        dfuInProgress = false;
        inDfuMode = false;
        fixUi();
        // Same override as in handleOnDeviceDisconnecting: Start stays disabled after fixUi until
        // a later event enables it.
        dfuStartButton.setEnabled(false);
    }

    public void handleOnDfuCompleted(String deviceAddress) {
        logVerbose(TAG, "onDfuCompleted");
        progressBar.setIndeterminate(true);
        progressInfoText.setText(R.string.dfu_status_completed);
        addDebugTextLine(getString(R.string.dfu_status_completed), Color.BLACK);
        dfuInProgress = false;
        inDfuMode = false;
        fixUi();
        dfuStartButton.setEnabled(false);

        // Tell everyone!
        if (productType.equals("PRODUCT_TYPE_TM2")) {
            // TM2 and all other types report success under different actions. Both carry the
            // selected file name, or fakeFwVersionAfterUpgrade when that is set.
            broadcastDfuSuccess("INFO_TM2_DFU_DONE", selectedFirmware);
        } else {
            broadcastDfuSuccess("INFO_ACE_DFU_SUCCEEDED", selectedFirmware);
        }

        // In auto-update mode the activity closes right away, so the CLD update below runs only
        // for a manually started upgrade.
        if (autoUpdate) {
            finish();
            return;
        } else {
            loadingSpinner.showResult(LoadingSpinner.RESULT_SUCCESS, "Successfully upgraded the firmware!", 2000, () -> {}, 0);
        }

        // If this is an ACE or Gate, we need to do something extra
        if (productType.equals("PRODUCT_TYPE_CARELOCK_ACE") || productType.equals("PRODUCT_TYPE_CARELOCK_GATE_MINI")) {
            logDebug(TAG, "This is an ACE or Gate Mini, so we should update CLD...");

            // The version comes from the file name, for example 105, which is sent as "1.0.5" with
            // the colon-free MAC. A name that doesn't parse gives -1, and the request is skipped.
            int fwVersion = versionNumberFromString(selectedFirmware);
            if (fwVersion > 0) {
                logDebug(TAG, "Requesting to update CLD.\nBLE MAC = " + deviceAddress.replace(":", "") + "\nFW = " + versionStringFromNumber(fwVersion));
                cldApi.requestUpdateLockFwVersion(deviceAddress.replace(":", ""), versionStringFromNumber(fwVersion));
            } else {
                logDebug(TAG, "Couldn't get a valid FW string, didn't update CLD.\nSelected FW = " + selectedFirmware);
            }
        }
    }

    public void handleOnDfuAborted(String deviceAddress) {
        logVerbose(TAG, "onDfuAborted");
        progressBar.setIndeterminate(true);
        progressInfoText.setText(R.string.dfu_status_aborted);
        addDebugTextLine(getString(R.string.dfu_status_aborted), Color.RED);

        // Only these app types write the abort to the SecurityInfo log, and only for automatic
        // upgrades.
        if (appType == AppTypes.KEYSAFE || appType == AppTypes.MED) {
            if (autoUpdate) {
                logError("SecurityInfo", "FW upgrade aborted.");
            }
        }

        dfuInProgress = false;
        // The device is assumed to still be in bootloader mode, so the next Start scans straight
        // away instead of asking it to switch.
        inDfuMode = true;

        if (productType.equals("PRODUCT_TYPE_CARELOCK_UZ") || productType.equals("PRODUCT_TYPE_TM2")) {
            // Intentionally empty
        }

        fixUi();

        // Tell everyone!
        if (productType.equals("PRODUCT_TYPE_TM2")) {
            // TM2 reports INFO_TM2_DFU_DONE even on abort, while the other types report
            // INFO_ACE_DFU_FAILED.
            broadcastUpdate("INFO_TM2_DFU_DONE");
        } else {
            broadcastUpdate("INFO_ACE_DFU_FAILED");
        }

        if (autoUpdate) {
            finish();
        }
    }

    /**
     * Handles errors from both the ACE DFU and the DfuProgressListener.
     *
     * @see DfuProgressListener
     */
    public void handleOnError(String deviceAddress, int error, int errorType, String message) {
        logVerbose(TAG, "onError");
        progressBar.setIndeterminate(true);
        // The library error code and type don't appear in the text; only the message follows the
        // localised error prefix.
        String errorText = getString(R.string.dfu_status_error) + ": " + message;
        progressInfoText.setText(errorText);
        addDebugTextLine(errorText, Color.RED);

        if (appType == AppTypes.KEYSAFE || appType == AppTypes.MED) {
            if (autoUpdate) {
                logError("SecurityInfo", errorText);
            }
        }

        // inDfuMode is left as it was, so a later Start either scans or asks for DFU mode again,
        // depending on the state before the error.
        dfuInProgress = false;

        fixUi();

        // Tell everyone!
        if (productType.equals("PRODUCT_TYPE_TM2")) {
            broadcastUpdate("INFO_TM2_DFU_DONE");
        } else {
            broadcastUpdate("INFO_ACE_DFU_FAILED");
        }

        if (autoUpdate) {
            finish();
        }
    }

    /**
     * Handles the device connected event.
     *
     * @see DfuProgressListener
     */
    public void handleOnDeviceConnected(String deviceAddress) {
        logVerbose(TAG, "onDeviceConnected");
        progressBar.setIndeterminate(true);
        // Only the in-progress flag changes here. inDfuMode keeps whatever an earlier event set.
        dfuInProgress = true;
        fixUi();
    }

    private void addDebugTextLine(String text, int color) {
        logVerbose(TAG, "addDebugTextLine(" + text + ")");
        // A newline is added only when the log already has text, so the first line has no blank
        // line above it. The colour span covers the whole inserted text, newline included.
        final int prefixLength = debugView.getText().length();
        Spannable spannable = new SpannableString((prefixLength == 0 ? "" : "\n") + text);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        spannable.setSpan(colorSpan, 0, spannable.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        debugView.append(spannable);

        // Scrolling is posted so that it runs after the new text has been laid out and the bottom
        // position includes it.
        debugScrollView.post(new Runnable() {
            @Override
            public void run() {
                debugScrollView.smoothScrollTo(0, debugView.getBottom());
            }
        });
    }

    // -------------------------------------------------------------------------------------------

    public boolean btServiceReady() {
        // connectToDevice uses this to decide whether an existing BleConnection can be reused or a
        // new one must be built.
        return (mBleConnection != null && mBleConnection.aceApiImpl.bluetoothServiceAceCallback != null);
    }

    private void setupBleConnectionCallbacks() {
        // Wires the AceApiImpl upgrade steps to the UI. onDfuRebooting needs no action, because
        // completion is reported by the following GATT disconnect.
        mBleConnection.aceApiImpl.bluetoothServiceAceCallback = new AceApiImpl.BluetoothServiceAceCallback() {
            @Override
            public void onDfuFailed(int fwResponse) {
                String statusText = "Unknown error";

                // Codes are looked up only when they fall inside the response table. Example: -1,
                // or any value at or past its length, is reported as "Unknown error".
                if (fwResponse >= 0 && fwResponse < AceApi.ACE_FW_UPGRADE_RESPONSES.length) {
                    statusText = AceApi.ACE_FW_UPGRADE_RESPONSES[fwResponse];
                }

                handleOnError(mDeviceAddress, fwResponse, 0, statusText);
            }

            @Override
            public void onDfuReadyToCommit() {
                // The lock has signalled that it is ready, so the upgrade is committed without any
                // user step.
                mBleConnection.aceApiImpl.commitAceUpgrade();
            }

            @Override
            public void onDfuReadyToStream() {
                handleOnDfuProcessStarted(mDeviceAddress);
                // The UI switches to the started state before the upload begins streaming.
                mBleConnection.aceApiImpl.startAceUpgrade();
            }

            @Override
            public void onDfuFwReceived() {
                // FW received by the lock, it just needs to reboot now.
                aceDfuFwSent = true;
            }

            @Override
            public void onDfuRebooting() {
                // Nothing to do.
            }
        };
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     * The result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean connectToDevice(String address) {
        // Check if we already have the bluetooth service running.
        // The initialize check determines if there's a valid bluetooth adapter in the device or not
        if (!btServiceReady()) {
            // The BleConnection is given this class's action strings, so its broadcasts reach
            // myBroadcastReceiver through the filter in makeUpdateIntentFilter.
            mBleConnection = new BleConnection(AceDfuActivity.this, ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED,
                    ACTION_GATT_SERVICES_DISCOVERED, ACTION_DATA_AVAILABLE, ACTION_FAILED_TO_WRITE_DATA,
                    ACTION_DFU_PROGRESS);

            setupBleConnectionCallbacks();
            // Without a usable Bluetooth adapter the activity closes and false is returned.
            if (!mBleConnection.initialize()) {
                logError(TAG, "Unable to initialize Bluetooth");
                finish();
                return false;
            }
        }

        // Connect to the selected device.
        logVerbose(TAG, "Connecting after we bonded to the BluetoothLeService to [" + address + "]");
        // Each fresh connect restarts the retry count, and its result arms or disarms reconnecting
        // in the disconnect handler.
        gattConnectionAttempts = 0;
        return (gattShouldReconnect = mBleConnection.connect(address));
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristicUuid Characteristic to act on.
     * @param enabled            If true, enable notification.  False otherwise.
     */
    private boolean setCharacteristicNotification(UUID characteristicUuid, boolean enabled) {
        // The characteristic list is rebuilt from the current services before every lookup, so it
        // reflects the latest discovery.
        iterateThroughServices(mBleConnection.getSupportedGattServices());

        // Find our characteristics
        BluetoothGattCharacteristic aceChar = iterateThroughChar(characteristicUuid);
        if (aceChar != null) {
            logVerbose(TAG, "---------- Found our characteristic " + BleConnection.nameFromUUID(characteristicUuid));
            // We found one matching characteristic, return true.
            return mBleConnection.setCharacteristicNotification(aceChar, enabled);

        } else {
            logError(TAG, "---------- Couldn't find our characteristic!");
            return false;
        }
    }

    private void iterateThroughServices(List<BluetoothGattService> gattServices) {
        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<>();

        // A null list returns before mGattCharacteristics is replaced, so the previous list stays
        // in place for the lookup.
        if (gattServices == null) return;

        String uuid;
        // One inner list is added per service, in the order the services are reported.
        mGattCharacteristics = new ArrayList<>();

        // Loops through available GATT Gatt_Services.
        for (BluetoothGattService gattService : gattServices) {
            logVerbose(TAG, "UUID Service: " + gattService.getUuid().toString());

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<>();
            HashMap<String, String> currentServiceData = new HashMap<>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<>();

            uuid = gattService.getUuid().toString();
            currentServiceData.put(LIST_UUID, uuid);
            gattServiceData.add(currentServiceData);

            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                logVerbose(TAG, "UUID Char: " + gattCharacteristic.getUuid().toString());
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(LIST_NAME, lookup(uuid, "Unknown Characteristic"));
                currentCharaData.put(LIST_UUID, uuid);
                gattCharacteristicGroupData.add(currentCharaData);
            }
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    private BluetoothGattCharacteristic iterateThroughChar(UUID aceUUID) {
        // Returns null when no service has a characteristic with this UUID.
        BluetoothGattCharacteristic wantedBle = null;

        // break leaves only the inner loop. If several services hold the same UUID, the match from
        // the last service wins.
        for (ArrayList<BluetoothGattCharacteristic> charas : mGattCharacteristics) {
            for (int i = 0; i < charas.size(); i++) {
                if (charas.get(i).getUuid().equals(aceUUID)) {
                    wantedBle = charas.get(i);
                    break;
                }
            }
        }
        return wantedBle;
    }

    /**
     * Function takes in an integer and formats it into an English position (1st, 2nd, 3rd etc)
     * @param i integer
     * @return ordinal digit
     */
    private static String ordinal(int i) {
        // Indexed by the last digit. Examples: 1 gives "1st", 2 gives "2nd", 23 gives "23rd", 4
        // gives "4th".
        String[] suffixes = new String[] { "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };
        // Endings of 11, 12 and 13 always take "th": 11 gives "11th" and 112 gives "112th", while
        // 21 gives "21st".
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
     * Function takes in a byte array and formats it into easy-to-read hexadecimal string with | as separator.
     * @param a byte array
     * @return string representation
     */
    private String byteArrayToString(byte[] a)
    {
        // A null array is shown as a marker instead of failing, so log lines still print when no
        // data came with the broadcast.
        if (a==null) return "|NULL|";
        StringBuilder result = new StringBuilder();
        result.append("|");
        // Each byte is printed as two lowercase hex digits followed by a bar. Example: bytes 0x01
        // and 0xAB give "|01|ab|".
        for ( byte b: a)
            result.append( String.format("%02x", b)).append("|");
        return  result.toString();
    }

    private void hideSpinner() {
        loadingSpinner.dismiss("from hideSpinner");
    }

    private boolean startBleScanning() {
        final BluetoothAdapter mBluetoothAdapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Without an adapter the device has no Bluetooth, so scanning is reported as unavailable.
        if (mBluetoothAdapter == null) {
            addDebugTextLine("BT not supported.", Color.RED);
            return false;
        }

        // Asks the system to switch Bluetooth on. If the scanner is still unavailable right after,
        // the check below returns false.
        mBluetoothAdapter.enable();

        mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // getBluetoothLeScanner returns null while Bluetooth is off, so no scan is started.
        if (mBluetoothScanner == null) return false;

        initScanCallback();

        ScanSettings.Builder builder = new ScanSettings.Builder();
        // Low latency and aggressive matching report the device as soon as possible within the
        // 5000 ms window.
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);

        ScanSettings scanSettings = builder.build();

        // No filters are passed, so every advertiser is reported, and onScanResult matches on the
        // stored address.
        mBluetoothScanner.startScan(null, scanSettings, mScanCallback);
        return true;
    }

    /**
     * This callback will trigger when the device to upgrade has been found during BLE scanning
     */
    private void initScanCallback() {
        // A new callback is built for each scan, and the stopScan calls in the timeout and in
        // onScanResult use that same instance.
        mScanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                runOnUiThread(() -> {
                    addDebugTextLine("Scanning failed with code " + errorCode, Color.RED);
                });
            }

            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                // Drops results once a match has been taken, so only one startDfu call happens per
                // scan.
                if (result == null || dfuDeviceFound) return;

                try {
                    // The match compares the stored address case-insensitively and also requires a
                    // scan record.
                    if (result.getScanRecord() != null &&
                            result.getDevice().getAddress().equalsIgnoreCase(mDeviceAddress)) {

                        dfuDeviceFound = true;

                        runOnUiThread(() -> {
                            // Cancels the pending 5000 ms timeout before the scan is stopped and
                            // the upgrade starts.
                            stopHandler(mDelayedNotificationHandler);
                            addDebugTextLine("Device found.", Color.BLACK);
                            mBluetoothScanner.stopScan(mScanCallback);
                            startDfu();
                        });
                    }
                } catch (NullPointerException ignored) {}
            }
        };
    }

    // ---

    public static int versionNumberFromString(String fwFileName) {
        // Returns -1 for anything it can't parse, and callers treat -1 as an unknown version.
        if (fwFileName == null) {
            return -1;
        }

        // Clean up app specific info from the name if this is a long version string.
        int ret = -1;
        // Dotted names longer than four characters are searched for the first d.d.d group.
        // Example: "fw_1.2.3.zip" gives "1.2.3", then "123", then 123.
        if (fwFileName.length() > 4 && fwFileName.contains(".")) {
            // Might be a XX.YY.ZZ format
            final String replacement = "$1";
            final String original = fwFileName + " ";
            // The appended space makes a non-matching name come back unchanged with that space.
            // The next line then turns it into an empty string, which fails the length check and
            // returns -1.
            fwFileName = original.replaceAll(".*?(\\d+\\.\\d+\\.\\d+).*", replacement);
            // Only a name that didn't match the pattern still equals the padded original, so only
            // such names are emptied here.
            fwFileName = fwFileName.replace(original, "");
            // Removing the dots must leave exactly three digits. For example "1.10.2" becomes
            // "1102" and returns -1.
            fwFileName = fwFileName.replace(".", "");

            // This should render a 3-digit number. If not, something is wrong
            if (fwFileName.length() != 3) return -1;

            try {
                ret = Integer.parseInt(fwFileName);
            } catch (NumberFormatException ignored) {}

        } else if (fwFileName.length() == 3 && !fwFileName.contains(".")) {
            // Might be a XYZ format
            try {
                // Three-character names without dots are read directly, for example "205" as 205.
                // Non-numeric ones such as "abc" leave -1.
                ret = Integer.parseInt(fwFileName);
            } catch (NumberFormatException ignored) {}
        }

        return ret;
    }

    public static String versionStringFromNumber(int version) {
        // Inverse of versionNumberFromString for three-digit values. Example: 105 gives "1.0.5",
        // and 7 is padded to "007" and gives "0.0.7".
        return (("00" + version).substring(("00" + version).length() - 3)).replaceAll("\\B", ".");
    }
}
