/*
 * Shows how CLD records the connected lock and lets the user convert the lock to another Carelock
 * model, keeping CLD in step. onCreate reads the lock details from the launching intent, binds the
 * views and starts a chain of CLD calls: a gateway check, then either a lock-info request or an
 * internet check. Each answer arrives in the CldApiCallback built by setupCldApiCallback.
 * Responses feed updateCldStatus, setCldStatusUi and updateDeviceInfo, which set the two status
 * fields that, together with waitingFor and lockIsConnected, decide in setButtonStates which
 * buttons are enabled. A convert button asks for confirmation, broadcasts the new product ID and
 * sets requestedConvertLock; when the connection observer then sees the lock disconnect,
 * updateCldWithCurrentProductId writes the new type to CLD, and a successful reply closes the
 * activity.
 */
package se.dravavia.carelockconfig;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;

import java.util.Locale;

/**
 * This activity shows the CLD status of the connected Carelock and lets the user convert the lock
 * to another Carelock model.
 *
 * - if the lock is registered in CLD, the product ID is checked and displayed together with the
 *   matching logo. If it differs from the lock's product ID then this is highlighted and the type
 *   in CLD can be updated.
 * - if the lock info cannot be read from CLD, a Retry button is provided.
 */
public class ConvertLockActivity extends AppCompatActivity {
    /**
     * Log tag passed to every DeviceScanActivity log call in this class.
     */
    private static final String TAG = "MyApp_" + ConvertLockActivity.class.getSimpleName();

    /** Number of milliseconds allowed for the response from CLD */
    private static final int CLD_TIMEOUT = 2000;

    /** Timeout of the spinner shown while converting the lock */
    private static final int ACE_BROADCAST_DELAY = 1000;

    /** Dialog shown by showAlertMessage */
    private static AlertDialog alertDialog;

    /**
     * Client for all CLD requests; its callback is the anonymous CldApiCallback from
     * setupCldApiCallback, so every response comes back into this activity.
     */
    private CldApi cldApi;

    private ActionBar actionBar;

    private ImageView productPicture;

    private TextView cldStatusText;

    private Button cldRetryButton, cldChangeTypeButton;
    private Button convertToMedButton, convertToKeysafeButton, convertToSplitButton;

    /**
     * Created at field initialization with this activity; it shows progress for each CLD request
     * and conversion, and the result messages via displayResultMessage.
     */
    private LoadingSpinner loadingSpinner = new LoadingSpinner(this);

    private TextView deviceNotConnectedOverlay;

    private TextView cldCarelockModelValue;
    private ImageView carelockModelCldStatusOk;
    private ImageView carelockModelCldStatusNotOk;

    private MySnackbar mySnackbar;

    /**
     * Set in onCreate from productType; aceType picks the MED target and gates the SPLIT button,
     * gateMiniType gates the Keysafe button.
     */
    private boolean aceType;
    private boolean gateMiniType;

    private TextView carelockModelValue;

    /**
     * CLD status as last shown by setCldStatusUi; any value other than UNKNOWN enables the convert
     * buttons, and REGISTERED_WITH_DIFF is required for the change-type button.
     */
    private CldStatus lockCldStatus = CldStatus.UNKNOWN;

    private String mDeviceAddress;
    private String mSerialNumber;

    private ImageView cldStatusRegistered;
    private ImageView cldStatusNotRegistered;
    private ImageView cldStatusRegisteredWithDiff;
    private ImageView cldStatusUnknown;
    private ImageView cldStatusShowMore;

    private TextView cldAdditionalStatusText;

    /**
     * Drawable resource ID from the intent; only values above zero are loaded into productPicture,
     * anything else clears the image.
     */
    private int productImageResource = -1;

    /**
     * Firmware number from the intent; 0 counts as missing in onCreate, otherwise it only appears,
     * formatted by AceDfuActivity.versionStringFromNumber, in the conversion log entries.
     */
    private int aceFwNumber;

    private String productType = "";

    /**
     * Starts as the product ID from the intent and is overwritten with the target ID after a
     * conversion broadcast, so later CLD comparisons and updateCldWithCurrentProductId use the
     * expected new type.
     */
    private int productId = -1;

    /**
     * Created in onCreate; onDestroy clears any callbacks and messages still pending on it.
     */
    private Handler mDialogShowHandler;

    /**
     * CLD_GENERAL_UPDATE while a CLD request is outstanding; setButtonStates disables every action
     * button until a response handler resets it to NOTHING.
     */
    private WaitingFor waitingFor = WaitingFor.NOTHING;


    /**
     * Mirrors the connection LiveData through newAceConnectedObserver; false shows the
     * not-connected overlay and disables the convert buttons.
     */
    private boolean lockIsConnected = true;

    /**
     * Set when a conversion of the lock has been requested. When the lock then disconnects, CLD is
     * updated with the new product ID, and the activity closes after a successful update.
     */
    private boolean requestedConvertLock = false;

    /**
     * Each of the four states has its own status picture in setCldStatusUi, and exactly one is
     * shown at a time.
     */
    private enum CldStatus {
        UNKNOWN,
        REGISTERED,
        NOT_REGISTERED,
        REGISTERED_WITH_DIFF
    }
    /**
     * Result of comparing CLD's product ID with productId, set only by updateDeviceInfo; it drives
     * the model-row icons and keeps the change-type button off when the IDs already match.
     */
    CldStatus carelockModelCldStatus = CldStatus.UNKNOWN;

    private enum WaitingFor {
        NOTHING,
        CLD_GENERAL_UPDATE
    }

    /**
     * Latest convert confirmation dialog, kept so onDestroy can dismiss it.
     */
    private AlertDialog confirmationDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mySnackbar = new MySnackbar(this);

        setContentView(R.layout.activity_convert_lock);
        mDialogShowHandler = new Handler();

        Intent intent = getIntent();
        mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
        mSerialNumber = intent.getStringExtra("DEVICE_SERIALNUMBER");
        productImageResource = intent.getIntExtra("EXTRAS_PRODUCT_IMAGE_RESOURCE", -1);
        aceFwNumber = intent.getIntExtra("EXTRAS_CURRENT_FW", 0);
        productType = intent.getStringExtra("EXTRAS_PRODUCT_TYPE");
        productId = intent.getIntExtra("EXTRAS_PRODUCT_ID", -1);

        // An aceFwNumber of 0 and a productId of -1 are the intent defaults, so they count as
        // missing. The early return leaves the views unbound, which onResume checks. The dialog
        // finishes the activity whether it is confirmed or cancelled.
        if (mDeviceAddress == null || mSerialNumber == null || aceFwNumber == 0 ||
                productType == null || productId == -1) {
            showAlertMessage("Error", "Missing information about this lock", () -> finish() );
            return;
        }

        // Remove the colons from the BLE address
        mDeviceAddress = mDeviceAddress.replace(":", "");

        // An exact string match on the product type decides the conversion targets; any other type
        // leaves both flags false, so only the MED button can appear.
        aceType = productType.equals("PRODUCT_TYPE_CARELOCK_ACE");
        gateMiniType = productType.equals("PRODUCT_TYPE_CARELOCK_GATE_MINI");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (toolbar != null && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // setDisplayOptions(options, mask) changes only the bits in the mask: the first call
            // sets DISPLAY_SHOW_HOME and the second clears DISPLAY_SHOW_TITLE, so the toolbar
            // shows the up icon without a title.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
            Drawable upArrow = toolbar.getNavigationIcon();
            if (upArrow != null) {
                // SRC_ATOP tints the up arrow with the active-tab color while keeping the arrow's
                // shape.
                upArrow.setColorFilter(getResources().getColor(R.color.colorActiveTab, null), PorterDuff.Mode.SRC_ATOP);
            }
        }

        // Must exist before the CLD request at the end of onCreate and before the retry button can
        // be pressed.
        cldApi = new CldApi(setupCldApiCallback());

        productPicture = findViewById(R.id.product_picture);
        if (productImageResource > 0) {
            productPicture.setImageDrawable(AppCompatResources.getDrawable(this, productImageResource));
        } else {
            productPicture.setImageDrawable(null);
        }

        deviceNotConnectedOverlay = findViewById(R.id.device_not_connected_overlay);
        deviceNotConnectedOverlay.setVisibility(View.GONE);

        carelockModelValue = findViewById(R.id.carelock_model_value);
        cldCarelockModelValue = findViewById(R.id.cld_carelock_model_value);
        carelockModelCldStatusOk = findViewById(R.id.carelock_model_cld_status_ok);
        carelockModelCldStatusNotOk = findViewById(R.id.carelock_model_cld_status_not_ok);

        cldStatusText = findViewById(R.id.cld_status_text);

        cldStatusShowMore = findViewById(R.id.cld_status_show_more);
        // The lambda reads cldAdditionalStatusText only when clicked, by which time it has been
        // bound; setCldStatusUi resets both views each time the status changes.
        cldStatusShowMore.setOnClickListener(v -> {
            cldAdditionalStatusText.setVisibility(View.VISIBLE);
            cldStatusShowMore.setVisibility(View.GONE);
        });
        cldAdditionalStatusText = findViewById(R.id.cld_additional_status_text);

        cldStatusRegistered = findViewById(R.id.cld_status_registered);
        cldStatusNotRegistered = findViewById(R.id.cld_status_not_registered);
        cldStatusRegisteredWithDiff = findViewById(R.id.cld_status_registered_with_diff);
        cldStatusUnknown = findViewById(R.id.cld_status_unknown);

        cldRetryButton = findViewById(R.id.cld_check_button);
        // Retry repeats only the lock-info request, not the gateway check. The spinner timeout is
        // the value from requestLockInfo plus CLD_TIMEOUT (2000 ms), and the empty timeout action
        // leaves waitingFor set until onLockInfoResponse arrives.
        cldRetryButton.setOnClickListener(v -> {
            waitingFor = WaitingFor.CLD_GENERAL_UPDATE;
            setButtonStates();
            loadingSpinner.show("Retrieving data from CLD...",
                    cldApi.requestLockInfo(mDeviceAddress) + CLD_TIMEOUT, () -> {}, 0);
        });
        // Hidden until setCldStatusUi reports UNKNOWN.
        cldRetryButton.setVisibility(View.GONE);

        cldChangeTypeButton = findViewById(R.id.cld_change_type_button);
        // Writes the lock's own productId to CLD, for the case where CLD holds a different model.
        cldChangeTypeButton.setOnClickListener(v -> updateCldWithCurrentProductId());

        convertToMedButton = findViewById(R.id.convert_to_med_button);
        convertToMedButton.setOnClickListener(v -> {
            // Cleared first so that a conversion cancelled in the dialog leaves no pending CLD
            // update; broadcastChangeProductId sets it again once the user confirms.
            requestedConvertLock = false;
            final String targetTypeName = aceType ? "Carelock ACE MED" : "Carelock MED 2";
            // aceType picks the name and ID as a pair: an ACE lock gets "Carelock ACE MED" with 8,
            // any other lock "Carelock MED 2" with 13.
            final int targetProductId = aceType ? 8 : 13;
            wrapInConfirmationDialog(getString(R.string.convert_lock_confirmation_prompt, targetTypeName),
                    AppCompatResources.getDrawable(this, R.drawable.ace_med), () -> {
                // The spinner runs for ACE_BROADCAST_DELAY (1000 ms); if it expires, the timeout
                // action shows "Failed to convert the lock" with a timeout reason.
                loadingSpinner.show("Converting to " + targetTypeName + "...",
                        ACE_BROADCAST_DELAY,
                        () -> displayResultMessage(LoadingSpinner.RESULT_FAILURE, "Failed to convert the lock", "Reason: timeout.", null), 0);
                // Logs the old product ID, which is overwritten two statements later.
                DeviceScanActivity.logInfo("SecurityInfo", "Converting to " + targetTypeName + "..." +
                        "\nBLE MAC = " + mDeviceAddress + "\nSerial Number = " + mSerialNumber +
                        "\nOld Product ID = "	+ productId + "\nFirmware = " + AceDfuActivity.versionStringFromNumber(aceFwNumber));
                // The CLD write does not happen here; it waits until the lock disconnects, see
                // newAceConnectedObserver.
                broadcastChangeProductId(targetProductId);
                // Product ID the lock is expected to have after the conversion
                productId = targetProductId;
            });
        });

        convertToSplitButton = findViewById(R.id.convert_to_split_button);
        convertToSplitButton.setOnClickListener(v -> {
            requestedConvertLock = false;
            wrapInConfirmationDialog(getString(R.string.convert_lock_confirmation_prompt, "SplitLock"),
                    AppCompatResources.getDrawable(this, R.drawable.ace_split), () -> {
                // Same sequence as the MED conversion, with the fixed target product ID 10.
                loadingSpinner.show("Converting to SPLIT...",
                        ACE_BROADCAST_DELAY,
                        () -> displayResultMessage(LoadingSpinner.RESULT_FAILURE, "Failed to convert the lock", "Reason: timeout.", null), 0);
                DeviceScanActivity.logInfo("SecurityInfo", "Converting to SPLIT:" +
                        "\nBLE MAC = " + mDeviceAddress + "\nSerial Number = " + mSerialNumber +
                        "\nOld Product ID = " + productId + "\nFirmware = " + AceDfuActivity.versionStringFromNumber(aceFwNumber));
                broadcastChangeProductId(10);
                // Product ID the lock is expected to have after the conversion
                productId = 10;
            });
        });

        convertToKeysafeButton = findViewById(R.id.convert_to_keysafe_button);
        convertToKeysafeButton.setOnClickListener(v -> {
            requestedConvertLock = false;
            wrapInConfirmationDialog(getString(R.string.convert_lock_confirmation_prompt, "Keysafe"),
                    AppCompatResources.getDrawable(this, R.drawable.keysafe), () -> {
                // Same sequence as the MED conversion, with the fixed target product ID 12.
                loadingSpinner.show("Converting to KEYSAFE...",
                        ACE_BROADCAST_DELAY,
                        () -> displayResultMessage(LoadingSpinner.RESULT_FAILURE, "Failed to convert the lock", "Reason: timeout.", null), 0);
                DeviceScanActivity.logInfo("SecurityInfo", "Converting to KEYSAFE:" +
                        "\nBLE MAC = " + mDeviceAddress + "\nSerial Number = " + mSerialNumber +
                        "\nOld Product ID = " + productId + "\nFirmware = " + AceDfuActivity.versionStringFromNumber(aceFwNumber));
                broadcastChangeProductId(12);
                // Product ID the lock is expected to have after the conversion
                productId = 12;
            });
        });

        // Called with null so the model row shows productId's name and both CLD match icons start
        // hidden before any CLD answer.
        updateDeviceInfo(null);

        // Check CLD to get current info about the lock
        waitingFor = WaitingFor.CLD_GENERAL_UPDATE;
        setButtonStates();
        // Begins the CLD chain with a gateway check; the value returned by
        // checkIfCldGatewayIsAvailable becomes the spinner timeout, and
        // onCldGatewayAvailableResponse continues the chain.
        loadingSpinner.show("Connecting to CLD...", cldApi.checkIfCldGatewayIsAvailable(), () -> {}, 0);
    }

    /**
     * Sends productId to CLD as the lock type; called from the change-type button and, after a
     * conversion, from the disconnect observer. The answer arrives in onUpdateLockTypeResponse.
     */
    private void updateCldWithCurrentProductId() {
        waitingFor = WaitingFor.CLD_GENERAL_UPDATE;
        setButtonStates();
        // The spinner timeout is the value returned by requestUpdateLockType. On timeout the wait
        // ends and the button states are refreshed.
        loadingSpinner.show("Updating CLD...", cldApi.requestUpdateLockType(mDeviceAddress, productId),
                () -> {
                    waitingFor = WaitingFor.NOTHING;
                    displayResultMessage(LoadingSpinner.RESULT_FAILURE, "Failed to update CLD", "Reason: timeout.", this::setButtonStates);
                }, 0);
    }

    /**
     * Builds the callback that receives every CldApi response. The gateway and internet checks
     * chain into each other, and each lock response handler first resets waitingFor to NOTHING and
     * refreshes the buttons before updating the status views.
     */
    private CldApi.CldApiCallback setupCldApiCallback() {
        return new CldApi.CldApiCallback() {
            @Override
            public void onCldGatewayAvailableResponse(boolean available) {
                // true continues with the lock-info request; false runs an internet check so the
                // failure message can say whether CLD or the connection is at fault.
                if (available) {
                    // Retrieve general lock info from CLD
                    waitingFor = WaitingFor.CLD_GENERAL_UPDATE;
                    setButtonStates();
                    loadingSpinner.show("Retrieving data from CLD...",
                            cldApi.requestLockInfo(mDeviceAddress) + CLD_TIMEOUT,
                            () -> {}, 0);
                } else {
                    // waitingFor stays CLD_GENERAL_UPDATE here, since both outcomes of the
                    // internet check end by finishing the activity.
                    loadingSpinner.show("Checking internet connection...",
                            cldApi.checkIfInternetIsAvailable(), () -> {}, 0);
                }
            }

            @Override
            public void onLockInfoResponse(int responseCode, LockInfo lockInfo, String errorMessage) {
                // Reset before branching so that any answer, successful or not, re-enables the
                // buttons.
                waitingFor = WaitingFor.NOTHING;
                DeviceScanActivity.logDebug(TAG, "waitingFor is set to NOTHING");
                setButtonStates();
                loadingSpinner.dismiss("From onLockInfoResponse()");
                // A 200 with null lockInfo counts as an error; since it is not 404, it reaches the
                // UNKNOWN branch with "HTTP error 200".
                if (responseCode == 200 && lockInfo != null) {
                    // Log and show the CLD status
                    DeviceScanActivity.logDebug(TAG, "Successful response from onLockInfoResponse:\n" + lockInfo);
                    updateCldStatus(lockInfo);
                } else {
                    // 404 means CLD has no entry for the lock. NOT_REGISTERED is a known status,
                    // so the convert buttons stay usable and no retry button appears.
                    if (responseCode == 404) {
                        DeviceScanActivity.logDebug(TAG, "Lock not found response from onLockInfoResponse:\nResponse code: " + responseCode +
                                "\nError message: " + stringIfNullOrEmpty(errorMessage, "Unknown error"));
                        setCldStatusUi(CldStatus.NOT_REGISTERED, "This lock is NOT registered in CLD", "");
                    } else {
                        // Log and show an error message and offer a retry
                        DeviceScanActivity.logError(TAG, "Error response from onLockInfoResponse:\nResponse code: " + responseCode +
                                "\nError message: " + stringIfNullOrEmpty(errorMessage, "Unknown error"));
                        // Any other code gives UNKNOWN, which shows the retry button, puts the
                        // error in the expandable text and disables the convert buttons.
                        setCldStatusUi(CldStatus.UNKNOWN, "Unknown CLD status", "CLD error:\n" +
                                stringIfNullOrEmpty(errorMessage, "Unknown error") + "\n(HTTP error " + responseCode + ")");
                        displayResultMessage(LoadingSpinner.RESULT_FAILURE, "Failed to retrieve data from CLD", "CLD error:\n" +
                                stringIfNullOrEmpty(errorMessage, "Unknown error") + "\n(HTTP error " + responseCode + ")", null);
                    }
                }
                // Update the UI with received info (or null if unsuccessful)
                updateDeviceInfo(lockInfo);
            }

            @Override
            public void onUpdateLockFwVersionResponse(int responseCode, LockInfo lockInfo, String errorMessage) {
                // Follows the same pattern for firmware-version update replies; on success both
                // the CLD status and the device rows are refreshed from the returned info.
                waitingFor = WaitingFor.NOTHING;
                setButtonStates();
                if (responseCode == 200 && lockInfo != null) {
                    // Log and show a message that the update was successful
                    DeviceScanActivity.logDebug(TAG, "Successful response from onUpdateLockFwVersionResponse:\n" + lockInfo);
                    displayResultMessage(LoadingSpinner.RESULT_SUCCESS, "Successfully updated CLD with current firmware", "", null);
                    updateCldStatus(lockInfo);
                    updateDeviceInfo(lockInfo);
                } else {
                    // Log and show an error message
                    DeviceScanActivity.logError(TAG, "Error response from onUpdateLockFwVersionResponse:\n" +
                            "Response code: " + responseCode + "\n" +
                            "error message: " + stringIfNullOrEmpty(errorMessage, "Unknown error"));
                    displayResultMessage(LoadingSpinner.RESULT_FAILURE, "Failed to update CLD",
                            "Reason: " + stringIfNullOrEmpty(errorMessage, "Unknown error") +
                            "\n(HTTP error " + responseCode + ")", null);
                }
            }

            @Override
            public void onUpdateLockTypeResponse(int responseCode, LockInfo lockInfo, String errorMessage) {
                waitingFor = WaitingFor.NOTHING;
                setButtonStates();
                if (responseCode == 200 && lockInfo != null) {
                    // Log and show a message that the update was successful
                    DeviceScanActivity.logDebug(TAG, "Successful response from onUpdateLockTypeResponse:\n" + lockInfo);
                    // The runnable finishes the activity only when this update followed a
                    // conversion; a plain change-type update keeps the activity open.
                    displayResultMessage(LoadingSpinner.RESULT_SUCCESS, "Successfully updated CLD with current lock type", "",
                            () -> {
                                if (requestedConvertLock) { finish(); }
                    });
                    updateCldStatus(lockInfo);
                    updateDeviceInfo(lockInfo);
                } else {
                    // Log and show an error message
                    DeviceScanActivity.logError(TAG, "Error response from onUpdateLockTypeResponse:\n" +
                            "Response code: " + responseCode + "\n" +
                            "error message: " + stringIfNullOrEmpty(errorMessage, "Unknown error"));
                    // The runnable passed with the failure result clears requestedConvertLock, so
                    // later disconnect events stop resending the update.
                    displayResultMessage(LoadingSpinner.RESULT_FAILURE, "Failed to update CLD", "Reason: " +
                            stringIfNullOrEmpty(errorMessage, "Unknown error") + "\n(HTTP error " + responseCode + ")",
                            () -> requestedConvertLock = false);
                }
            }

            @Override
            public void onInternetAvailableResponse(boolean available) {
                // true here means the internet works, so CLD itself is reported as unavailable;
                // false reports no internet. Either way the result's runnable finishes the
                // activity.
                String errorMessage = available ? "The Central Lock Database is currently unavailable, please try again later." :
                        "No internet connection. Please check your internet settings and try again.";
                loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "CLD not available!\n" + errorMessage, 0,
                        () -> finish(), 0);
            }
        };
    }

    /**
     * Compares CLD's product ID with productId: for productId 12, a CLD id of 10 gives
     * REGISTERED_WITH_DIFF and 12 gives REGISTERED, while null info or a null productType gives
     * UNKNOWN. Unlike updateDeviceInfo, a missing productType counts as UNKNOWN rather than as a
     * difference.
     */
    private void updateCldStatus(LockInfo lockInfo) {
        CldStatus cldStatus = CldStatus.UNKNOWN;
        String statusText = "";
        if (lockInfo == null || lockInfo.productType == null) {
            // Unknown CLD status
            cldStatus = CldStatus.UNKNOWN;
            statusText = "";
        } else if (lockInfo.productType.id != productId) {
            // Lock is registered in CLD, but with a different product ID
            cldStatus = CldStatus.REGISTERED_WITH_DIFF;
            statusText = "This lock is registered in CLD, but as a different Carelock model.";
        } else {
            // The lock is registered in CLD with the same product ID as the lock
            cldStatus = CldStatus.REGISTERED;
            statusText = "This lock is registered in CLD, and the Carelock model is correct.";
        }
        // The additional text is empty, so the show-more icon stays hidden.
        setCldStatusUi(cldStatus, statusText, "");
    }

    /**
     * Thin wrapper over showResult that passes zero for both numeric arguments; runnable may be
     * null.
     */
    private void displayResultMessage(int resultCode, String mainMessage, String additionalMessage, Runnable runnable) {
        loadingSpinner.showResult(resultCode, mainMessage, additionalMessage, 0,
                runnable, 0);
    }

    /**
     * Example: null or "" returns defaultString, such as "Unknown error", while "Timeout" is
     * returned unchanged.
     */
    private static String stringIfNullOrEmpty(String s, String defaultString) {
        if (s == null || s.length() == 0) {
            return defaultString;
        } else {
            return s;
        }
    }

    // ActionBar's "back" button handling (the usual one and the alternative)
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar up arrow through onBackPressed so both paths behave the same.
        onBackPressed();
        return true;
    }

    // Lifecycle callbacks
    @Override
    protected void onResume() {
        // The observer is added in onResume and removed in onPause, so connection changes are
        // handled only while the activity is in front; LiveData hands its latest value to a newly
        // added observer, which refreshes lockIsConnected on each resume.
        super.onResume();
        // The views are unbound when onCreate returned early for missing information.
        if (convertToMedButton == null) {
            return;
        }
        // Observe the connection status of the lock
        MyNotificationManager.getLiveBooleanData().observe(this, newAceConnectedObserver);

        // Visibility is rechecked on every resume from DeviceScanActivity.appType and the lock
        // family: MED for FULL or MED; SPLIT for FULL or SPLIT on an ACE lock; Keysafe for FULL or
        // KEYSAFE on a Gate Mini.
        final View productConvertDivider = findViewById(R.id.convert_lock_divider);
        if (DeviceScanActivity.appType == DeviceScanActivity.AppTypes.FULL
                || DeviceScanActivity.appType == DeviceScanActivity.AppTypes.MED) {
            convertToMedButton.setVisibility(View.VISIBLE);
        } else {
            convertToMedButton.setVisibility(View.GONE);
        }

        if ((DeviceScanActivity.appType == DeviceScanActivity.AppTypes.FULL
                || DeviceScanActivity.appType == DeviceScanActivity.AppTypes.SPLIT) && aceType) {
            convertToSplitButton.setVisibility(View.VISIBLE);
        } else {
            convertToSplitButton.setVisibility(View.GONE);
        }

        if ((DeviceScanActivity.appType == DeviceScanActivity.AppTypes.FULL
                || DeviceScanActivity.appType == DeviceScanActivity.AppTypes.KEYSAFE) && gateMiniType) {
            convertToKeysafeButton.setVisibility(View.VISIBLE);
        } else {
            convertToKeysafeButton.setVisibility(View.GONE);
        }

        // Display the divider only when the MED button and another convert button are displayed
        if ((convertToMedButton.getVisibility() == View.VISIBLE) &&
                ((convertToKeysafeButton.getVisibility() == View.VISIBLE) ||
                        (convertToSplitButton.getVisibility() == View.VISIBLE))){
            // Example: a FULL app with an ACE lock shows MED and SPLIT, so the divider appears; a
            // MED app shows only MED, so it is hidden.
            productConvertDivider.setVisibility(View.VISIBLE);
        } else {
            productConvertDivider.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        // Dismisses the spinner and stops connection updates while paused; onResume registers the
        // observer again.
        loadingSpinner.dismiss("");
        MyNotificationManager.getLiveBooleanData().removeObserver(newAceConnectedObserver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismiss any open alert
        if (alertDialog != null) {
            // alertDialog is static, so it refers to the last dialog from showAlertMessage;
            // cancel() also fires the cancel listener set there, which runs its runnable.
            alertDialog.cancel();
        }
        if (confirmationDialog != null) {
            confirmationDialog.dismiss();
        }
        loadingSpinner.dismiss("From onDestroy");
        // removeCallbacksAndMessages(null) drops every item still pending on the handler.
        stopHandler(mDialogShowHandler);
        super.onDestroy();
    }

    /**
     * Updates visual elements of the activity
     * @param lockInfo info about the lock
     */
    private void updateDeviceInfo(LockInfo lockInfo) {
        // Reset first so that a null lockInfo hides both match icons. For non-null info, a
        // matching ID gives REGISTERED and hides the CLD model line; anything else gives
        // REGISTERED_WITH_DIFF and shows CLD's model name, or "CLD: ---" when CLD has no
        // productType.
        carelockModelCldStatus = CldStatus.UNKNOWN;
        if (lockInfo != null) {
            if (lockInfo.productType != null && lockInfo.productType.id == productId) {
                carelockModelCldStatus = CldStatus.REGISTERED;
                cldCarelockModelValue.setVisibility(View.GONE);
            } else { // Product IDs do not match
                carelockModelCldStatus = CldStatus.REGISTERED_WITH_DIFF;
                cldCarelockModelValue.setVisibility(View.VISIBLE);
                if (lockInfo.productType != null) {
                    cldCarelockModelValue.setText(String.format("CLD: %s", AceApi.productIdName(lockInfo.productType.id)));
                } else {
                    cldCarelockModelValue.setText("CLD: ---");
                }
            }
        }
        carelockModelCldStatusOk.setVisibility(carelockModelCldStatus == CldStatus.REGISTERED ? View.VISIBLE : View.GONE);
        carelockModelCldStatusNotOk.setVisibility(carelockModelCldStatus == CldStatus.REGISTERED_WITH_DIFF ? View.VISIBLE : View.GONE);
        // Always shows the lock's own model name from productId, independent of the CLD answer.
        carelockModelValue.setText(AceApi.productIdName(productId));

        setButtonStates();
    }

    /**
     * Single place that shows a CLD status: one of the four pictures, the main and additional
     * texts, the retry button for UNKNOWN, and the stored lockCldStatus read by setButtonStates.
     * additionalStatusText must be non-null, because length() is called on it.
     */
    private void setCldStatusUi(CldStatus cldStatus, String statusText, String additionalStatusText) {
        // Show the relevant CLD status picture
        cldStatusRegistered.setVisibility(cldStatus == CldStatus.REGISTERED ? View.VISIBLE : View.GONE);
        cldStatusRegisteredWithDiff.setVisibility(cldStatus == CldStatus.REGISTERED_WITH_DIFF ? View.VISIBLE : View.GONE);
        cldStatusNotRegistered.setVisibility(cldStatus == CldStatus.NOT_REGISTERED ? View.VISIBLE : View.GONE);
        cldStatusUnknown.setVisibility(cldStatus == CldStatus.UNKNOWN ? View.VISIBLE : View.GONE);

        // Also show the relevant CLD status text
        cldStatusText.setText(statusText);
        cldAdditionalStatusText.setText(additionalStatusText);
        // INVISIBLE keeps the text's layout space, unlike GONE; the show-more icon appears only
        // when the text is non-empty.
        cldAdditionalStatusText.setVisibility(View.INVISIBLE);
        cldStatusShowMore.setVisibility(additionalStatusText.length() > 0 ? View.VISIBLE : View.GONE);

        cldRetryButton.setVisibility(cldStatus == CldStatus.UNKNOWN ? View.VISIBLE : View.GONE);

        lockCldStatus = cldStatus;
        DeviceScanActivity.logDebug(TAG, "CLD status set to " + cldStatusToString(lockCldStatus));
        setButtonStates();
    }

    /**
     * Returns the constant's name for logging; the default branch returns an empty string for any
     * value not listed.
     */
    private String cldStatusToString(CldStatus cldStatus) {
        switch (cldStatus) {
            case UNKNOWN:
                return "UNKNOWN";
            case REGISTERED:
                return "REGISTERED";
            case NOT_REGISTERED:
                return "NOT_REGISTERED";
            case REGISTERED_WITH_DIFF:
                return "REGISTERED_WITH_DIFF";
            default:
                return "";
        }
    }

    /**
     * Same pattern as cldStatusToString, for WaitingFor values in the setButtonStates log.
     */
    private String waitingForToString(WaitingFor waitingFor) {
        switch (waitingFor) {
            case NOTHING:
                return "NOTHING";
            case CLD_GENERAL_UPDATE:
                return "CLD_GENERAL_UPDATE";
            default:
                return "";
        }
    }

    /**
     * Recomputes enabled states from waitingFor, lockCldStatus, lockIsConnected and
     * carelockModelCldStatus, and is called after each change to any of them. Example: not
     * waiting, lockCldStatus REGISTERED_WITH_DIFF and carelockModelCldStatus REGISTERED_WITH_DIFF
     * enables change-type; if updateDeviceInfo found matching IDs it stays disabled. The
     * change-type button ignores the connection state.
     */
    private void setButtonStates() {
        DeviceScanActivity.logDebug(TAG, "setButtonStates():" +
                "\nwaitingFor = " + waitingForToString(waitingFor) +
                "\nlockCldStatus = " + lockCldStatus +
                "\nlockIsConnected = " + lockIsConnected +
                "\nproductId = " + productId +
                "\ncarelockModelCldStatus = " + carelockModelCldStatus);
        cldChangeTypeButton.setEnabled(waitingFor == WaitingFor.NOTHING &&
                (lockCldStatus == CldStatus.REGISTERED_WITH_DIFF) && carelockModelCldStatus != CldStatus.REGISTERED);
        // All convert buttons are enabled if the lock (a) has a known CLD status and (b) is connected
        convertToMedButton.setEnabled(waitingFor == WaitingFor.NOTHING && lockIsConnected &&
                (lockCldStatus != CldStatus.UNKNOWN));
        convertToSplitButton.setEnabled(waitingFor == WaitingFor.NOTHING && lockIsConnected &&
                (lockCldStatus != CldStatus.UNKNOWN));
        convertToKeysafeButton.setEnabled(waitingFor == WaitingFor.NOTHING && lockIsConnected &&
                (lockCldStatus != CldStatus.UNKNOWN));
    }

    /**
     * Accepts null; otherwise removes every pending callback and message from the handler.
     */
    private void stopHandler(Handler handler) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Shows a confirmation dialog with a prompt and a product picture, and runs the given runnable
     * when the user confirms.
     */
    private void wrapInConfirmationDialog(String promptText, Drawable productIcon, Runnable runnable) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating with a null root is what the lint suppression covers; the dialog supplies the
        // parent once setView adds the view.
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.convert_lock_confirmation_dialog, null);
        TextView promptTextView = dialogView.findViewById(R.id.confirmation_prompt);
        ImageView productPicture = dialogView.findViewById(R.id.product_picture);
        promptTextView.setText(promptText);
        productPicture.setImageDrawable(productIcon);
        // Only OK runs the runnable; Cancel, back or an outside tap just close the dialog.
        confirmationDialog = new AlertDialog.Builder(this)
            .setTitle(null)
            .setView(dialogView)
            .setCancelable(true)
            .setPositiveButton(getString(R.string.OK), (dialog, which) -> runnable.run())
            .setNegativeButton(getString(R.string.CANCEL), null)
            .show();
    }

    /**
     * Broadcasts ACTION_CHANGE_PRODUCT_TYPE with the target ID in EXTRAS_PRODUCT_ID. No reply is
     * handled here; the follow-up depends on the lock disconnecting.
     */
    private void broadcastChangeProductId(int newProductId) {
        Intent intent = new Intent("ACTION_CHANGE_PRODUCT_TYPE");
        intent.putExtra("EXTRAS_PRODUCT_ID", newProductId);
        sendBroadcast(intent);

        // Mark that a conversion was requested, so CLD is updated when the lock disconnects
        requestedConvertLock = true;
    }

    /**
     * The runnable runs on OK and also on cancel through back or an outside tap, so the caller's
     * action happens either way; a null runnable just closes the dialog.
     */
    public void showAlertMessage(final String title, final String message, final Runnable runnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.OK, (dialog, which) -> {
            if (runnable != null) {
                runnable.run();
            }
        });
        builder.setOnCancelListener(dialog -> {
            if (runnable != null) {
                runnable.run();
            }
        });
        // Stored in the static field so onDestroy can cancel it; each call replaces the previous
        // reference.
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Adds ':' between every two consecutive characters to a MAC address (if it doesn't have them)
     * and transforms to upper-case.
     *
     * @param mac a MAC address as string
     * @return the upper-case string with colons if missing
     */
    private String macWithColons(String mac) {
        // Example: "a1b2c3" has no colon, becomes "a1:b2:c3:", and dropping the last character
        // gives "A1:B2:C3". Input that already has colons is only upper-cased. The input must be
        // non-null and non-empty, since an empty string makes substring throw
        // StringIndexOutOfBoundsException.
        if (mac.contains(":")) {
            return mac.toUpperCase(Locale.ROOT);
        } else {
            String macWithColons = mac.replaceAll("..", "$0:");
            return macWithColons.substring(0, macWithColons.length() - 1).toUpperCase(Locale.ROOT);
        }
    }

    /**
     * Removes ':' from a MAC address (if any)
     *
     * @param mac a MAC address as string
     * @return the string without colons
     */
    private String macWithoutColons(String mac) {
        // Example: "A1:B2:C3" becomes "A1B2C3"; input without colons is returned as is. ":" has no
        // special meaning as a regex, so replaceAll removes every colon.
        if (!mac.contains(":")) {
            return mac;
        } else {
            return mac.replaceAll(":", "");
        }
    }

    /**
     * Handles connection changes from MyNotificationManager's LiveData; the value is unboxed, so
     * it must be non-null. A disconnect while requestedConvertLock is set triggers the CLD update,
     * and because the flag stays set until a failed update clears it or a successful one finishes
     * the activity, each further disconnect event before then sends the update again.
     */
    private final Observer<Boolean> newAceConnectedObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean connected) {
            DeviceScanActivity.logDebug(TAG, "Lock connection status changed to " + (connected ? "Connected" : "Not connected"));
            lockIsConnected = connected;
            // The overlay covers the screen whenever the lock is not connected.
            deviceNotConnectedOverlay.setVisibility(lockIsConnected ? View.GONE : View.VISIBLE);
            setButtonStates();

            if (!connected && requestedConvertLock) {
                // A conversion was requested and the lock disconnected: update CLD with the current product ID
                updateCldWithCurrentProductId();
            }
        }
    };
}
