/*
 * Shows how a connected lock's data, passed in the launch intent, compares with the record the
 * Central Lock Database (CLD) holds, and lets the user fix that record. It can register the lock,
 * update its type or firmware entry, replace its secret, or add a firmware entry by registering a
 * lock with a fixed serial. Button handlers send requests through CldApi, and the callback built
 * in setupCldApiCallback routes each response back into the UI. Steps on the lock side are started
 * by broadcasting intents, and their answers return through three LiveData observers from
 * MyNotificationManager. The waitingFor field is the shared state machine: each step sets it,
 * setButtonStates reads it to enable buttons, and onBackPressed reads it to block leaving
 * mid-process.
 */
package se.dravavia.carelockconfig;

import static se.dravavia.carelockconfig.AceApi.BATTERY_STATE_BAD;
import static se.dravavia.carelockconfig.AceApi.BATTERY_STATE_GOOD;
import static se.dravavia.carelockconfig.AceApi.BATTERY_STATE_LOW;
import static se.dravavia.carelockconfig.AceApi.BATTERY_STATE_WARN;
import static se.dravavia.carelockconfig.AceApi.productIdName;
import static se.dravavia.carelockconfig.AceDfuActivity.versionNumberFromString;
import static se.dravavia.carelockconfig.AceDfuActivity.versionStringFromNumber;
import static se.dravavia.carelockconfig.DeviceScanActivity.logDebug;
import static se.dravavia.carelockconfig.DeviceScanActivity.logError;
import static se.dravavia.carelockconfig.DeviceScanActivity.logInfo;
import static se.dravavia.carelockconfig.DeviceScanActivity.logVerbose;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Startup runs gateway check, then lock info, with an internet check as fallback; every request
 * shows loadingSpinner until its callback or timeout replaces it.
 */
public class CldActivity extends AppCompatActivity {
    private static final String TAG = "MyApp_CldActivity";

    /**
     * Static, so one reference is shared by every instance of this activity: showAlertMessage
     * overwrites it with the newest dialog, and onDestroy cancels whatever it holds at that
     * moment.
     */
    private static AlertDialog alertDialog;


    private ActionBar actionBar;
    private MySnackbar mySnackbar;

    private ImageView productPicture;
    private LinearLayout adminButtons;
    private TextView deviceNotConnectedOverlay;

    private TextView carelockModelValue;
    private TextView cldCarelockModelValue;
    private ImageView carelockModelCldStatusOk;
    private ImageView carelockModelCldStatusNotOk;

    private TextView fwVersionValue;
    private TextView cldFwVersionValue;
    private ImageView fwVersionCldStatusOk;
    private ImageView fwVersionCldStatusNotOk;

    private TextView serialNumberValue;
    private TextView cldSerialNumberValue;
    private ImageView serialNumberCldStatusOk;
    private ImageView serialNumberCldStatusNotOk;

    private TextView bleAddressValue;

    private View batteryGoodView;
    private View batteryLowView;
    private View batteryWarnView;
    private View batteryBadView;
    private TextView batteryVoltageValue;

    private TextView cldStatusText;
    private ImageView cldStatusShowMore;
    private TextView cldAdditionalStatusText;
    private ImageView cldStatusRegistered;
    private ImageView cldStatusNotRegistered;
    private ImageView cldStatusRegisteredWithDiff;
    private ImageView cldStatusUnknown;
    private Button cldRetryButton;

    private Button cldRegisterButton;

    private Button cldChangeTypeButton;
    private Button cldChangeFirmwareButton;

    private Button cldChangeSecretButton;
    private Button cldChangeSecretTestButton;
    private Button cldAddEmptyFwVersion;

    /**
     * Choose which Base64 form of a fresh secret newSecretObserver accepts while changing an
     * existing secret; each secret button sets exactly one of the two to true before asking the
     * lock.
     */
    boolean forceUrlUnsafeSecret = false;
    boolean forceUrlSafeSecret = false;

    /**
     * Created with the field initialisers, so it is ready before onCreate runs; every request flow
     * reuses this single spinner, and a new show or showResult call replaces what it currently
     * displays.
     */
    private LoadingSpinner loadingSpinner = new LoadingSpinner(this);

    /**
     * Filled from the launch intent in onCreate and stored without colons; after a successful
     * registration newBleMacObserver replaces it with the lock's new address, so later CLD
     * requests use that one.
     */
    private String mDeviceAddress;
    private String mSerialNumber;
    private int productImageResource = -1;
    private String productType = "";
    /**
     * -1 means the intent lacked the extra, and onCreate then closes the screen; it is also
     * compared against the CLD product type id.
     */
    private int productId = -1;
    private String mFirmwareString;
    /**
     * Compared against the AceApi battery constants in updateDeviceInfo to pick which battery bars
     * are visible.
     */
    private int batteryState = -1;
    private String batteryVoltageString = "";
    private CldApi cldApi;

    /**
     * Steps of the multi-stage flows. Registering goes SECRET_FOR_ADDING_NEW_LOCK,
     * CLD_ADD_LOCK_RESPONSE, SET_BLE_MAC_RESPONSE, CLD_GENERAL_UPDATE and back to NOTHING; a
     * secret change goes SECRET_FOR_CHANGING_EXISTING, CLD_GENERAL_UPDATE, NOTHING.
     */
    private enum WaitingFor {
        NOTHING,
        SECRET_FOR_CHANGING_EXISTING,
        SECRET_FOR_ADDING_NEW_LOCK,
        SET_BLE_MAC_RESPONSE,
        CLD_ADD_LOCK_RESPONSE,
        CLD_GENERAL_UPDATE,
    }
    /**
     * Any value other than NOTHING disables every button in setButtonStates; only NOTHING and
     * CLD_GENERAL_UPDATE let the back button work.
     */
    private WaitingFor waitingFor = WaitingFor.NOTHING;

    /**
     * Starts true, so the lock counts as connected until the boolean observer delivers a value; it
     * gates the register and change-secret buttons.
     */
    private boolean lockIsConnected = true;

    /**
     * Overall result of the last CLD lookup; it maps one to one onto the four status icons in
     * setCldStatusUi.
     */
    private enum CldStatus {
        UNKNOWN,
        REGISTERED,
        NOT_REGISTERED,
        REGISTERED_WITH_DIFF,
    }

    /**
     * Written only by setCldStatusUi and read by setButtonStates to decide which CLD actions make
     * sense.
     */
    private CldStatus lockCldStatus = CldStatus.UNKNOWN;

    /**
     * Per-field comparison results written by updateDeviceInfo; UNKNOWN until a LockInfo is
     * available, REGISTERED on a match, REGISTERED_WITH_DIFF on a mismatch.
     */
    CldStatus carelockModelCldStatus = CldStatus.UNKNOWN;
    CldStatus fwVersionCldStatus = CldStatus.UNKNOWN;
    CldStatus serialNumberCldStatus = CldStatus.UNKNOWN;

    /**
     * Milliseconds passed to loadingSpinner as the wait limit for the lock to send a new secret
     * and to report its new BLE address.
     */
    private static final int TIMEOUT_MS_NEW_SECRET = 3000;
    private static final int TIMEOUT_MS_NEW_BLE_MAC = 2000;

    /**
     * Created in onCreate; onDestroy clears any pending callbacks on it through stopHandler.
     */
    private Handler mDialogShowHandler;

    /**
     * True only between the add-firmware dialog's request and its onAddLockResponse, so that
     * callback can tell this firmware-only registration from a real one and skip the BLE address
     * step.
     */
    private boolean addedFakeLock = false;

    /**
     * Receives a new secret from the lock and carries the flow on to the matching CLD request,
     * depending on whether the lock is being added or already registered.
     */
    private final Observer<byte[]> newSecretObserver = new Observer<byte[]>() {
        @Override
        public void onChanged(byte[] newValue) {
            // An empty array is ignored, so only real secrets advance the flow.
            if (newValue.length == 0) {
                return;
            }

            logDebug(TAG, "Lock custom secret changed");

            // In this branch the secret is sent straight to the CLD together with the intent's
            // serial, product id and firmware string.
            if (waitingFor == WaitingFor.SECRET_FOR_ADDING_NEW_LOCK) {
                waitingFor = WaitingFor.CLD_ADD_LOCK_RESPONSE;
                logDebug(TAG, "waitingFor is set to CLD_ADD_LOCK_RESPONSE");
                setButtonStates();

                // The value returned by requestAddLock goes into the same slot other calls fill
                // with a timeout in milliseconds; on timeout the failure message's close action
                // resets the state.
                loadingSpinner.show("Adding lock to CLD...",
                        cldApi.requestAddLock(newValue, mSerialNumber, productId, mFirmwareString),
                        () -> {
                            // Response timeout
                            loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE,
                                    "Failed to add this lock to the CLD.\nReason: No response from CLD.",
                                    0, () -> {
                                        waitingFor = WaitingFor.NOTHING;
                                        logDebug(TAG, "waitingFor is set to NOTHING");
                                        setButtonStates();
                                    }, 0L);
                        }, 0L);
                // Logs only identifying data under the SecurityInfo tag; the secret bytes
                // themselves are not logged.
                logInfo("SecurityInfo", "Adding lock to CLD:" +
                        "\nOld BLE MAC = " + mDeviceAddress +
                        "\nSerial number = " + mSerialNumber +
                        "\nProduct ID = " + productId +
                        "\nFirmware = " + mFirmwareString);
            } else if (waitingFor == WaitingFor.SECRET_FOR_CHANGING_EXISTING) {
                // NO_WRAP keeps the encoding on one line, so the + and / checks below see the
                // whole key.
                String base64EncodedKey = Base64.encodeToString(newValue, Base64.NO_WRAP);
                // Needs both characters: "ab+c/d" qualifies, while "ab+cd" fits neither test below
                // and is retried in either mode.
                boolean keyContainsPlusAndSlash = base64EncodedKey.contains("+") && base64EncodedKey.contains("/");
                boolean keyIsUrlSafe = (!base64EncodedKey.contains("+") && !base64EncodedKey.contains("/"));
                // If the secret lacks the wanted form, the else branch asks the lock for another
                // one. This repeats until a secret matches or the spinner timeout set by the
                // button runs out.
                if ((forceUrlSafeSecret && keyIsUrlSafe) ||
                        (forceUrlUnsafeSecret && keyContainsPlusAndSlash)) {

                    // Only the test button sets this flag, so this log line marks a successful
                    // search for a URL-unsafe key.
                    if (forceUrlUnsafeSecret) {
                        logInfo (TAG, "Got an URL unsafe secret");
                    }

                    // CLD_GENERAL_UPDATE still lets the back button work, because the lock has
                    // already handed over its secret.
                    waitingFor = WaitingFor.CLD_GENERAL_UPDATE;
                    logDebug(TAG, "waitingFor is set to CLD_GENERAL_UPDATE");
                    setButtonStates();

                    loadingSpinner.show("Updating CLD...",
                            cldApi.requestUpdateLockSecret(mDeviceAddress, newValue),
                            () -> {
                                // Response timeout
                                loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE,
                                        "Failed to update CLD with the new secret.\nReason: No response from CLD.",
                                        0, () -> {
                                            waitingFor = WaitingFor.NOTHING;
                                            logDebug(TAG, "waitingFor is set to NOTHING");
                                            setButtonStates();
                                        }, 0L);
                            }, 0L);
                    logInfo("SecurityInfo", "Changing Secret in CLD:" +
                            "\nBLE MAC = " + mDeviceAddress +
                            "\nSerial number = " + mSerialNumber +
                            "\nProduct ID = " + productId +
                            "\nFirmware = " + mFirmwareString);
                } else {
                    broadcastGetNewSecret();
                }
            }
        }
    };

    /**
     * Receives the lock's BLE address after the CLD has assigned a new one, and finishes the
     * registration flow.
     */
    private final Observer<String> newBleMacObserver = new Observer<String>() {
        @Override
        public void onChanged(String newValue) {
            // Empty strings are ignored, like empty secrets in the secret observer.
            if (newValue.length() == 0) {
                return;
            }

            logDebug(TAG, "Lock BLE MAC changed to " + newValue);

            if (waitingFor == WaitingFor.SET_BLE_MAC_RESPONSE) {
                // Twelve characters is a MAC address written without colons; any other length is
                // logged and waitingFor stays SET_BLE_MAC_RESPONSE until the spinner timeout
                // resets it.
                if (newValue.length() == 12) {
                    // From here on every CLD request and the displayed address use the new MAC.
                    mDeviceAddress = newValue;
                    logInfo("SecurityInfo", "Changed BLE MAC in lock:" +
                        "\nNew BLE MAC = " + mDeviceAddress);
                    waitingFor = WaitingFor.CLD_GENERAL_UPDATE;
                    logDebug(TAG, "waitingFor is set to CLD_GENERAL_UPDATE");
                    setButtonStates();

                    // Re-reads the CLD record under the new address; its response sets waitingFor
                    // back to NOTHING and refreshes both status areas.
                    cldApi.requestLockInfo(mDeviceAddress);

                    // TIMEOUT_MS_NEW_BLE_MAC fills the same time argument here that
                    // onAddLockResponse used when it waited for the address.
                    loadingSpinner.showResult(LoadingSpinner.RESULT_SUCCESS, "Successfully added this lock to the CLD.",
                            TIMEOUT_MS_NEW_BLE_MAC, null, 0L);
                } else {
                    logError("SecurityInfo", "Failed to change BLE MAC in lock");
                }
            }
        }
    };

    /**
     * Keeps the not-connected overlay and the button states in step with the lock's connection;
     * the Boolean is unboxed, so the LiveData must not deliver null.
     */
    private final Observer<Boolean> newAceConnectedObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean newValue) {
            logDebug(TAG, "Lock connection status changed to " + (newValue ? "Connected" : "Not connected"));
            lockIsConnected = newValue;
            // The overlay appears only while the lock is disconnected; onCreate starts it hidden.
            deviceNotConnectedOverlay.setVisibility(lockIsConnected ? View.GONE : View.VISIBLE);
            setButtonStates();
        }
    };

    /**
     * Turns a CLD record into the overall status and its message; a null record changes nothing,
     * so callers handle not-found and error cases themselves.
     */
    private void updateCldStatus(LockInfo currentLockInfo) {
        if (currentLockInfo != null) {
            List<String> mismatchList = new ArrayList<>();
            // A missing product type counts as a mismatch, just like a different id.
            if (currentLockInfo.productType == null || currentLockInfo.productType.id != productId) {
                mismatchList.add("Carelock model");
            }
            // String.equalsIgnoreCase returns false for a null argument, so a missing CLD value
            // also counts as a mismatch.
            if (!mFirmwareString.equalsIgnoreCase(currentLockInfo.mainVersion)) {
                mismatchList.add("Firmware version");
            }
            if (!mSerialNumber.equalsIgnoreCase(currentLockInfo.serialNumber)) {
                mismatchList.add("Serial number");
            }

            CldStatus newStatus;
            String shortMessage;
            StringBuilder detailMessageBuilder = new StringBuilder();

            // Joins the names in English style: one gives "Carelock model ", two give "Carelock
            // model and Firmware version ", three give "Carelock model, Firmware version, and
            // Serial number ".
            for (int i = 0 ; i < mismatchList.size() ; i++) {
                String separator = " ";
                if (mismatchList.size() > 2 && i < mismatchList.size() - 1) {
                    separator = ", ";
                }
                if (i == mismatchList.size() - 2) {
                    separator += getString(R.string.and) + " ";
                }
                detailMessageBuilder.append(mismatchList.get(i)).append(separator);
            }


            if (mismatchList.size() > 0) {
                // The resource array supplies the closing phrase by mismatch count; min clamps the
                // index, so an array shorter than the count reuses its last entry.
                String[] noMatchTextArray = getResources().getStringArray(R.array.item_no_match_with_lock_data);
                detailMessageBuilder.append(noMatchTextArray[Math.min(noMatchTextArray.length - 1, mismatchList.size() - 1)]);
            }

            if (mismatchList.size() > 0) {
                newStatus = CldStatus.REGISTERED_WITH_DIFF;
                shortMessage = "This lock is registered in CLD, but some data " +
                        "do not match actual lock data.";
            } else {
                newStatus = CldStatus.REGISTERED;
                shortMessage = "This lock is registered in CLD";
            }
            // The detail text is empty when everything matches, which hides the show-more icon in
            // setCldStatusUi.
            setCldStatusUi(newStatus, shortMessage, detailMessageBuilder.toString());
        }
    }

    /**
     * Builds the object CldApi calls with each response; every handler clears or advances
     * waitingFor and then refreshes the UI through the status and button methods.
     */
    private CldApi.CldApiCallback setupCldApiCallback() {
        return new CldApi.CldApiCallback() {
            @Override
            public void onLockInfoResponse(int responseCode, LockInfo lockInfo, String errorMessage) {
                logVerbose(TAG, "onLockInfoResponse");

                waitingFor = WaitingFor.NOTHING;
                logDebug(TAG, "waitingFor is set to NOTHING");
                setButtonStates();

                loadingSpinner.dismiss("From onLockInfoResponse()");
                // 200 needs a record, 404 means not registered, and anything else, including 200
                // without a record, gives UNKNOWN and shows the retry button.
                if (responseCode == 200 && lockInfo != null) {
                    logDebug(TAG, "Successful response from onLockInfoResponse:\n" + lockInfo);
                    updateCldStatus(lockInfo);
                } else if (responseCode == 404) {
                    logDebug(TAG, "Lock not found response from onLockInfoResponse:\nResponse code: " + responseCode +
                            "\nError message: " + stringIfNullOrEmpty(errorMessage, "Unknown error"));
                    setCldStatusUi(CldStatus.NOT_REGISTERED, "This lock is NOT registered in CLD", "");
                } else {
                    logError(TAG, "Error response from onLockInfoResponse:\nResponse code: " + responseCode +
                            "\nError message: " + stringIfNullOrEmpty(errorMessage, "Unknown error"));
                    setCldStatusUi(CldStatus.UNKNOWN, "Unknown CLD status",
                            "CLD error message:\n" + stringIfNullOrEmpty(errorMessage, "Unknown error") +
                                    "\n(HTTP error " + responseCode + ")");
                    displayResultMessage(LoadingSpinner.RESULT_FAILURE, "Failed to retrieve data from CLD", "Reason: timeout.", null);
                }
                // Runs for every outcome; with a null record all per-field statuses reset to
                // UNKNOWN and their icons are hidden.
                updateDeviceInfo(lockInfo);
            }

            @Override
            public void onAddLockResponse(int responseCode, LockInfo lockInfo, String errorMessage) {
                logVerbose(TAG, "onAddLockResponse");

                // Success also needs a 12-character BLE address in the record, because a real
                // registration next writes that address into the lock.
                if (responseCode == 200 && lockInfo != null && lockInfo.bleAddress.length() == 12) {
                    logDebug("SecurityInfo", "Successfully added lock to CLD!");
                    // Firmware-only registrations have no lock to update, so the flow ends here
                    // with a success message.
                    if (addedFakeLock) {
                        waitingFor = WaitingFor.NOTHING;
                        logDebug(TAG, "waitingFor is set to NOTHING");
                        loadingSpinner.showResult(LoadingSpinner.RESULT_SUCCESS, "Successfully added the new FW version to CLD!",
                                TIMEOUT_MS_NEW_SECRET, null, 0L);
                    } else {
                        // Waits for the lock to confirm the address; newBleMacObserver checks this
                        // exact state before acting on a value.
                        waitingFor = WaitingFor.SET_BLE_MAC_RESPONSE;
                        logDebug(TAG, "waitingFor is set to SET_BLE_MAC_RESPONSE");
                        // The spinner is shown before the broadcast, so the timeout is already
                        // running when the lock starts to answer.
                        loadingSpinner.show("Setting new BLE address in the lock...",
                                TIMEOUT_MS_NEW_BLE_MAC,
                                () -> {
                                    loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE,
                                            "Failed to add this lock to the CLD." +
                                                    "\nReason: Couldn't set the new BLE address in the lock (timed out).",
                                            0, () -> {
                                                waitingFor = WaitingFor.NOTHING;
                                                logDebug(TAG, "waitingFor is set to NOTHING");
                                                setButtonStates();
                                            }, 0L);
                                }, 0L);
                        broadcastSetNewBleAddress(lockInfo.bleAddress);
                    }
                    setButtonStates();
                } else {
                    String newMessage = errorMessage;
                    // A 200 response with a wrong-length address ends up here, and its message
                    // replaces the server's error text.
                    if (lockInfo != null && lockInfo.bleAddress.length() != 12) {
                        newMessage = "Bad BLE MAC received from CLD";
                    }
                    logError("SecurityInfo", "Failed to add lock to CLD:" +
                            "\nResponse code: " + responseCode +
                            "\nerror message: " +
                            stringIfNullOrEmpty(newMessage, "Unknown error"));
                    waitingFor = WaitingFor.NOTHING;
                    logDebug(TAG, "waitingFor is set to NOTHING");
                    setButtonStates();
                    // The failure text names whichever operation addedFakeLock says was requested.
                    String description = addedFakeLock ? "Failed to add new FW to the CLD." :
                            "Failed to add this lock to the CLD.";
                    displayResultMessage(LoadingSpinner.RESULT_FAILURE, description,
                            "Reason: " + stringIfNullOrEmpty(newMessage, "Unknown error") +
                                    "\n(HTTP error " + responseCode + ")", () -> {});
                }
                // Cleared after either outcome, so the next add-lock response is treated as a real
                // registration unless the dialog sets the flag again.
                addedFakeLock = false;
            }

            @Override
            public void onUpdateLockFwVersionResponse(int responseCode, LockInfo lockInfo, String errorMessage) {
                logVerbose(TAG, "onUpdateLockFwVersionResponse");

                waitingFor = WaitingFor.NOTHING;
                setButtonStates();

                if (responseCode == 200 && lockInfo != null) {
                    logDebug(TAG, "Successful response from onUpdateLockFwVersionResponse:\n" + lockInfo);
                    displayResultMessage(LoadingSpinner.RESULT_SUCCESS, "Successfully updated CLD with current firmware", "", null);
                    updateCldStatus(lockInfo);
                    updateDeviceInfo(lockInfo);
                } else {
                    logError(TAG, "Error response from onUpdateLockFwVersionResponse:\nResponse code: " + responseCode +
                            "\nerror message: " + stringIfNullOrEmpty(errorMessage, "Unknown error"));
                    displayResultMessage(LoadingSpinner.RESULT_FAILURE, "Failed to update CLD",
                            "Reason: " + stringIfNullOrEmpty(errorMessage, "Unknown error") +
                                    "\n(HTTP error " + responseCode + ")", null);
                }
            }

            @Override
            public void onUpdateLockSecretResponse(int responseCode, LockInfo lockInfo, String errorMessage) {
                logVerbose(TAG, "onUpdateLockSecretResponse");

                waitingFor = WaitingFor.NOTHING;
                setButtonStates();

                if (responseCode == 200 && lockInfo != null) {
                    logDebug(TAG, "Successful response from onUpdateLockSecretResponse:\n" + lockInfo);
                    displayResultMessage(LoadingSpinner.RESULT_SUCCESS, "Successfully updated CLD with the new secret", "", null);

                } else {
                    logError(TAG, "Error response from onUpdateLockSecretResponse:\nResponse code: " + responseCode +
                            "\nerror message: " + stringIfNullOrEmpty(errorMessage, "Unknown error"));

                    // The close action resets waitingFor a second time; by then it is already
                    // NOTHING unless another flow has started.
                    displayResultMessage(LoadingSpinner.RESULT_FAILURE, "Failed to update CLD",
                            "Reason: " + stringIfNullOrEmpty(errorMessage, "Unknown error") +
                                    "\n(HTTP error " + responseCode + ")", () -> {
                                waitingFor = WaitingFor.NOTHING;
                                logDebug(TAG, "waitingFor is set to NOTHING");
                                setButtonStates();
                            });

                }
            }

            @Override
            public void onUpdateLockTypeResponse(int responseCode, LockInfo lockInfo, String errorMessage) {
                waitingFor = WaitingFor.NOTHING;
                setButtonStates();
                logVerbose(TAG, "onUpdateLockTypeResponse");

                if (responseCode == 200 && lockInfo != null) {
                    logDebug(TAG, "Successful response from onUpdateLockTypeResponse:\n" + lockInfo);
                    displayResultMessage(LoadingSpinner.RESULT_SUCCESS, "Successfully updated CLD with current lock type", "", null);
                    updateCldStatus(lockInfo);
                    updateDeviceInfo(lockInfo);

                } else {
                    logError(TAG, "Error response from onUpdateLockTypeResponse:\nResponse code: " + responseCode +
                            "\nerror message: " + stringIfNullOrEmpty(errorMessage, "Unknown error"));
                    displayResultMessage(LoadingSpinner.RESULT_FAILURE, "Failed to update CLD",
                            "Reason: " + stringIfNullOrEmpty(errorMessage, "Unknown error") +
                                    "\n(HTTP error " + responseCode + ")", null);
                }
            }

            @Override
            public void onInternetAvailableResponse(boolean internetIsAvailable) {
                logVerbose(TAG, "onInternetAvailableResponse");

                String internetAvailableText = "";
                if (internetIsAvailable) {
                    internetAvailableText = "The Central Lock Database is currently unavailable, please try again later.";
                } else {
                    internetAvailableText = "No internet connection. Please check your internet settings and try again.";
                }

                // Closing the result message calls finish, so the screen cannot be used without
                // the CLD.
                loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE, "CLD not available!\n" + internetAvailableText, 0, () -> finish(), 0L);
            }

            @Override
            public void onCldGatewayAvailableResponse(boolean cldGatewayIsAvailable) {
                logVerbose(TAG, "onCldGatewayAvailableResponse");

                // CLD_GENERAL_UPDATE keeps the action buttons disabled until onLockInfoResponse
                // sets NOTHING.
                if (cldGatewayIsAvailable) {
                    waitingFor = WaitingFor.CLD_GENERAL_UPDATE;
                    setButtonStates();
                    loadingSpinner.show("Retrieving data from CLD...",
                            cldApi.requestLockInfo(mDeviceAddress),
                            () -> {
                                // Response timeout
                            }, 0L);
                } else {
                    loadingSpinner.show("Checking internet connection...",
                            cldApi.checkIfInternetIsAvailable(),
                            () -> {
                                // Response timeout
                            }, 0L);
                }
            }
        };
    }

    /**
     * Shows a result with a detailed text; the zero arguments match how the other showResult calls
     * in this class are made.
     */
    private void displayResultMessage(int result, String message, String detailedMessage,
                                      Runnable actionOnClose) {
        loadingSpinner.showResult(result, message, detailedMessage, 0, actionOnClose, 0L);
    }

    /**
     * Falls back to defaultText for both null and "", so log and dialog texts never show a blank
     * reason.
     */
    private static String stringIfNullOrEmpty(String text, String defaultText) {
        if (text == null || text.length() == 0) {
            return defaultText;
        } else {
            return text;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mySnackbar = new MySnackbar(this);

        if (DeviceScanActivity.overrideAppType) {
            // The theme must be applied before setContentView, otherwise the inflated views keep
            // the old style.
            getTheme().applyStyle(R.style.AppTheme_full, true);
        }
        setContentView(R.layout.activity_cld);

        // Built on the main thread without a Looper argument, so it is bound to the main thread's
        // looper.
        mDialogShowHandler = new Handler();

        ////// Get data from calling activity
        final Intent intent = getIntent();
        mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
        mSerialNumber = intent.getStringExtra("DEVICE_SERIALNUMBER");
        productImageResource = intent.getIntExtra("EXTRAS_PRODUCT_IMAGE_RESOURCE", -1);
        // -1 is kept when the extra is missing, and updateDeviceInfo compares it against the
        // battery constants as is.
        batteryState = intent.getIntExtra("EXTRAS_BATTERY_STATE", -1);
        batteryVoltageString = intent.getStringExtra("EXTRAS_BATTERY_VOLTAGE_STRING");
        // 0 doubles as the missing marker; the check below rejects it.
        int firmwareValue = intent.getIntExtra("EXTRAS_CURRENT_FW", 0);
        productType =  intent.getStringExtra("EXTRAS_PRODUCT_TYPE");
        productId =  intent.getIntExtra("EXTRAS_PRODUCT_ID", -1);

        // Any missing item shows an error dialog whose close action finishes the activity;
        // returning here leaves views unbound and no requests sent.
        if (mDeviceAddress == null || mSerialNumber == null ||
                firmwareValue == 0 || productType == null || productId == -1) {
            showAlertMessage("Error", "Missing information about this lock", () -> finish());
            return;
        }

        // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", the 12-character form the observers and the
        // CLD responses use.
        mDeviceAddress = mDeviceAddress.replace(":", "");
        // Make a string from the firmware integer
        mFirmwareString = ("00" + firmwareValue).substring(("00" + firmwareValue).length() - 3);
        // Padding and keeping the last three characters gives exactly three digits (7 gives "007",
        // 1234 gives "234"), and \B matches between two word characters, so "007" becomes "0.0.7".
        mFirmwareString = mFirmwareString.replaceAll("\\B", ".");
        ////// End of "get data from calling activity"

        // Attach observers for lock data changes
        MyNotificationManager.getLiveByteArrayData().observe(this, newSecretObserver);
        // Registered with this activity as lifecycle owner; onDestroy also removes all three
        // observers explicitly.
        MyNotificationManager.getLiveStringData().observe(this, newBleMacObserver);
        MyNotificationManager.getLiveBooleanData().observe(this, newAceConnectedObserver);

        // Setup the action bar (add a left pointing arrow which works like "back" button)
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (toolbar != null && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The first call sets the show-home bit, and the second clears the show-title bit
            // while leaving the other options unchanged.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);
            actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);

            Drawable arrow = toolbar.getNavigationIcon();
            if (arrow != null) {
                // Tints the back arrow with the colorActiveTab colour; SRC_ATOP keeps the arrow's
                // shape and replaces its colour.
                arrow.setColorFilter(getResources().getColor(R.color.colorActiveTab, null),
                        PorterDuff.Mode.SRC_ATOP);
            }
        }

        // Must exist before the button listeners and the startup request below, since they all
        // call it.
        cldApi = new CldApi(setupCldApiCallback());

        ////// Find all widgets and assign them to variables
        // Picture of the lock
        productPicture = findViewById(R.id.product_picture);
        // Resource ids from the intent are positive; the -1 default clears the picture.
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

        fwVersionValue = findViewById(R.id.fw_version_value);
        cldFwVersionValue = findViewById(R.id.cld_fw_version_value);
        fwVersionCldStatusOk = findViewById(R.id.fw_version_cld_status_ok);
        fwVersionCldStatusNotOk = findViewById(R.id.fw_version_cld_status_not_ok);

        serialNumberValue = findViewById(R.id.serial_number_value);
        cldSerialNumberValue = findViewById(R.id.cld_serial_number_value);
        serialNumberCldStatusOk = findViewById(R.id.serial_number_cld_status_ok);
        serialNumberCldStatusNotOk = findViewById(R.id.serial_number_cld_status_not_ok);

        bleAddressValue = findViewById(R.id.ble_address_value);

        batteryGoodView = findViewById(R.id.battery_good);
        batteryLowView = findViewById(R.id.battery_low);
        batteryWarnView = findViewById(R.id.battery_warn);
        batteryBadView = findViewById(R.id.battery_bad);
        batteryVoltageValue = findViewById(R.id.battery_voltage_value);

        cldStatusText = findViewById(R.id.cld_status_text);
        cldStatusShowMore = findViewById(R.id.cld_status_show_more);
        // The detailed status text stays hidden until this icon is tapped, and the icon then hides
        // itself.
        cldStatusShowMore.setOnClickListener(view -> {
            cldAdditionalStatusText.setVisibility(View.VISIBLE);
            cldStatusShowMore.setVisibility(View.GONE);
        });

        cldAdditionalStatusText = findViewById(R.id.cld_additional_status_text);
        cldStatusRegistered = findViewById(R.id.cld_status_registered);
        cldStatusNotRegistered = findViewById(R.id.cld_status_not_registered);
        cldStatusRegisteredWithDiff = findViewById(R.id.cld_status_registered_with_diff);
        cldStatusUnknown = findViewById(R.id.cld_status_unknown);

        cldRetryButton = findViewById(R.id.cld_check_button);
        // Shown only when the status is UNKNOWN; it repeats the lock lookup with the current
        // address.
        cldRetryButton.setOnClickListener(view -> {
            waitingFor = WaitingFor.CLD_GENERAL_UPDATE;
            setButtonStates();
            loadingSpinner.show("Retrieving data from CLD...",
                    cldApi.requestLockInfo(mDeviceAddress),
                    () -> {
                        // Response timeout
                    }, 0L);
        });
        cldRetryButton.setVisibility(View.GONE);

        cldRegisterButton = findViewById(R.id.cld_register_button);
        // Starts registration. The lock is asked for a new secret, and newSecretObserver continues
        // once it arrives within TIMEOUT_MS_NEW_SECRET.
        cldRegisterButton.setOnClickListener(view -> {
            waitingFor = WaitingFor.SECRET_FOR_ADDING_NEW_LOCK;
            logDebug(TAG, "waitingFor is set to SECRET_FOR_ADDING_NEW_LOCK");
            setButtonStates();
            loadingSpinner.show("Retrieving data from Carelock...",
                    TIMEOUT_MS_NEW_SECRET,
                    () -> {
                        loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE,
                                "Failed to add this lock to the CLD.\nReason: Failed to get a new secret key from the lock",
                                0, () -> {
                                    waitingFor = WaitingFor.NOTHING;
                                    logDebug(TAG, "waitingFor is set to NOTHING");
                                    setButtonStates();
                                }, 0L);
                    }, 0L);
            // Sent after the spinner is shown and the state is set, so a fast reply from the lock
            // already finds SECRET_FOR_ADDING_NEW_LOCK.
            broadcastGetNewSecret();
        });

        cldChangeTypeButton = findViewById(R.id.cld_change_type_button);
        // Sends the lock's own product id to the CLD; enabled only when that field differs.
        cldChangeTypeButton.setOnClickListener(view -> {
            waitingFor = WaitingFor.CLD_GENERAL_UPDATE;
            setButtonStates();
            loadingSpinner.show("Updating CLD...",
                    cldApi.requestUpdateLockType(mDeviceAddress, productId),
                    () -> {
                        // Response timeout
                        waitingFor = WaitingFor.NOTHING;
                        setButtonStates();
                    }, 0L);
        });

        cldChangeFirmwareButton = findViewById(R.id.cld_change_firmware_button);
        // Sends the three-digit firmware string built in onCreate, for example "0.0.7".
        cldChangeFirmwareButton.setOnClickListener(view -> {
            waitingFor = WaitingFor.CLD_GENERAL_UPDATE;
            setButtonStates();
            loadingSpinner.show("Updating CLD...",
                    cldApi.requestUpdateLockFwVersion(mDeviceAddress, mFirmwareString),
                    () -> {
                        // Response timeout
                        waitingFor = WaitingFor.NOTHING;
                        setButtonStates();
                    }, 0L);
        });

        adminButtons = findViewById(R.id.admin_buttons);
        // The admin row, with secret and firmware tools, is visible only in the FULL app type.
        adminButtons.setVisibility(DeviceScanActivity.appType == DeviceScanActivity.AppTypes.FULL ? View.VISIBLE : View.GONE);

        cldChangeSecretButton = findViewById(R.id.cld_change_secret_button);
        // Asks for a secret with neither + nor / in its Base64 form; newSecretObserver asks again
        // until one fits or the spinner times out.
        cldChangeSecretButton.setOnClickListener(view -> {
            forceUrlUnsafeSecret = false;
            forceUrlSafeSecret = true;
            waitingFor = WaitingFor.SECRET_FOR_CHANGING_EXISTING;
            logDebug(TAG, "waitingFor is set to SECRET_FOR_CHANGING_EXISTING");
            setButtonStates();
            loadingSpinner.show("Retrieving data from Carelock...",
                    TIMEOUT_MS_NEW_SECRET,
                    () -> {
                        loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE,
                                "Failed to get a new secret key from the lock",
                                0, () -> {
                            waitingFor = WaitingFor.NOTHING;
                            logDebug(TAG, "waitingFor is set to NOTHING");
                            setButtonStates();
                                }, 0L);
                    }, 0L);
            broadcastGetNewSecret();
        });

        cldChangeSecretTestButton = findViewById(R.id.cld_change_secret_test_button);
        // Debug-only variant that hunts for a secret with both + and / in it, with a 10 s limit
        // because such keys take more tries.
        cldChangeSecretTestButton.setOnClickListener(view -> {
            forceUrlUnsafeSecret = true;
            forceUrlSafeSecret = false;
            waitingFor = WaitingFor.SECRET_FOR_CHANGING_EXISTING;
            logDebug(TAG, "waitingFor is set to SECRET_FOR_CHANGING_EXISTING");
            setButtonStates();
            loadingSpinner.show("Waiting for an URL unsafe secret to be generated (max 10 seconds)",
                    10000,
                    () -> {
                        loadingSpinner.showResult(LoadingSpinner.RESULT_FAILURE,
                                "Failed to get an URL unsafe secret from the lock",
                                0, () -> {
                                    waitingFor = WaitingFor.NOTHING;
                                    logDebug(TAG, "waitingFor is set to NOTHING");
                                    setButtonStates();
                                }, 0L);
                    }, 0L);
            broadcastGetNewSecret();
        });
        // Visible only in debug mode.
        cldChangeSecretTestButton.setVisibility(DeviceScanActivity.debugMode ? View.VISIBLE : View.GONE);

        cldAddEmptyFwVersion = findViewById(R.id.cld_add_empty_fw_button);
        // Opens a dialog that registers a firmware version with the CLD by adding a lock record
        // with an empty secret and the fixed serial "S00000000".
        cldAddEmptyFwVersion.setOnClickListener(view -> {
            // Add FW manually
            View viewInflated = LayoutInflater.from(this).inflate(R.layout.add_cld_fw_dialog, null);
            viewInflated.findViewById(R.id.add_new_fw_button).setOnClickListener(addButtonView -> {
                String newFwVersionStr = ((EditText) viewInflated.findViewById(R.id.new_fw_version_text)).getText().toString();
                // A negative result means the text did not parse, and the dialog stays open with
                // an explanation.
                int newFwVersionValue = versionNumberFromString(newFwVersionStr);
                logDebug(TAG, "newFwVersionStr = " + newFwVersionStr +
                        "\nnewFwVersionValue = " + newFwVersionValue);
                if (newFwVersionValue < 0) {
                    showAlertMessage("Add new FW", "The provided FW \"" + newFwVersionStr +
                            "\" is not a valid FW string" +
                            "\nThe format should be \"nnn\", where n is a digit 0..9.",
                            () -> {});
                    return;
                }
                byte[] secret = new byte[0];
                int tempProductId = -1;
                Spinner carelockModelSelectionSpinner = viewInflated.findViewById(R.id.carelock_model_selection_spinner);
                // The selected item id 0, 1 or 2 becomes product id 5, 11 or 14; any other id
                // throws and ends the click.
                switch ((int)carelockModelSelectionSpinner.getSelectedItemId()) {
                    case 0:
                        tempProductId = 5;
                        break;
                    case 1:
                        tempProductId = 11;
                        break;
                    case 2:
                        tempProductId = 14;
                        break;
                    default:
                        throw new RuntimeException("Selected Carelock model is not within the list of acceptable models!");
                }

                // The adding state blocks the back button and disables the buttons until
                // onAddLockResponse or the timeout clears it.
                waitingFor = WaitingFor.SECRET_FOR_ADDING_NEW_LOCK;
                logDebug(TAG, "waitingFor is set to SECRET_FOR_ADDING_NEW_LOCK");
                setButtonStates();
                loadingSpinner.show("Adding new FW to CLD...",
                        cldApi.requestAddLock(secret, "S00000000", tempProductId,
                                versionStringFromNumber(newFwVersionValue)),
                        () -> {
                            // Response timeout
                            waitingFor = WaitingFor.NOTHING;
                            logDebug(TAG, "waitingFor is set to NOTHING");
                            setButtonStates();
                        }, 0L);
                logInfo("SecurityInfo", "Adding FW to CLD (by requesting to add a new faked lock):" +
                        "\nSerial number = " + "S00000000" +
                        "\nProduct ID = " + tempProductId +
                        "\nFirmware = " + versionStringFromNumber(newFwVersionValue));
                // Set after the request call and read when onAddLockResponse arrives, which also
                // clears it.
                addedFakeLock = true;
            });
            // The dialog stays open after each add, so several versions can be entered before
            // "Done" closes it.
            new AlertDialog.Builder(this)
                    .setTitle ( null )
                    .setView(viewInflated)
                    .setNegativeButton ( "Done", (dialogInterface, i) -> dialogInterface.dismiss() )
                    .show();
        });

        // Fills the lock's own values and hides every per-field icon, since no CLD record exists
        // yet.
        updateDeviceInfo(null);

        // First startup step; onCldGatewayAvailableResponse decides what happens next.
        waitingFor = WaitingFor.CLD_GENERAL_UPDATE;
        setButtonStates();
        loadingSpinner.show("Connecting to CLD...",
                cldApi.checkIfCldGatewayIsAvailable(),
                () -> {
                    // Response timeout
                }, 0L);
    }

    @Override
    public void onBackPressed() {
        // Block the back button if we're in the middle of a process
        if (waitingFor == WaitingFor.NOTHING || waitingFor == WaitingFor.CLD_GENERAL_UPDATE) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar arrow goes through the same check as the hardware back button.
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The spinner is dismissed when the screen goes to the background.
        loadingSpinner.dismiss("");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels the dialog stored in the static field, which may be one shown by another
        // instance.
        if (alertDialog != null) {
            alertDialog.cancel();
        }

        loadingSpinner.dismiss("From onDestroy");

        // Stop handlers
        stopHandler(mDialogShowHandler);

        // Removal matches the observe calls in onCreate.
        MyNotificationManager.getLiveByteArrayData().removeObserver(newSecretObserver);
        MyNotificationManager.getLiveStringData().removeObserver(newBleMacObserver);
        MyNotificationManager.getLiveBooleanData().removeObserver(newAceConnectedObserver);
        super.onDestroy();
    }

    /**
     * Rebuilds the per-field comparison and the lock's own values; a null record resets all three
     * field statuses to UNKNOWN and shows only local data.
     */
    private void updateDeviceInfo(LockInfo currentLockInfo) {
        //////// Set status for Carelock model
        carelockModelCldStatus = CldStatus.UNKNOWN;
        // All three statuses start at UNKNOWN, so a null record hides both icons of each field
        // below.
        fwVersionCldStatus = CldStatus.UNKNOWN;
        serialNumberCldStatus = CldStatus.UNKNOWN;

        if (currentLockInfo != null) {
            if (currentLockInfo.productType != null && currentLockInfo.productType.id == productId) {
                // The Carelock model value matches CLD
                carelockModelCldStatus = CldStatus.REGISTERED;
                cldCarelockModelValue.setVisibility(View.GONE);
            } else {
                // The Carelock model value does NOT matches CLD
                carelockModelCldStatus = CldStatus.REGISTERED_WITH_DIFF;
                // Show the value from CLD
                cldCarelockModelValue.setVisibility(View.VISIBLE);
                // A missing CLD product type is shown as "CLD: ---" rather than a name.
                if (currentLockInfo.productType != null) {
                    cldCarelockModelValue.setText(String.format("CLD: %s", productIdName(currentLockInfo.productType.id)));
                } else {
                    cldCarelockModelValue.setText("CLD: ---");
                }
            }

            //////// Set status for Carelock FW version
            if (mFirmwareString.equalsIgnoreCase(currentLockInfo.mainVersion)) {
                // The firmware value matches CLD
                fwVersionCldStatus = CldStatus.REGISTERED;
                cldFwVersionValue.setVisibility(View.GONE);
            } else {
                // The firmware value does NOT matches CLD
                fwVersionCldStatus = CldStatus.REGISTERED_WITH_DIFF;
                // Show the value from CLD
                cldFwVersionValue.setVisibility(View.VISIBLE);
                // The CLD value is shown under the lock's value only on a mismatch.
                cldFwVersionValue.setText(String.format("CLD: %s", currentLockInfo.mainVersion));
            }

            //////// Set status for Carelock serial number
            if (mSerialNumber.equalsIgnoreCase(currentLockInfo.serialNumber)) {
                // The serial number value matches CLD
                serialNumberCldStatus = CldStatus.REGISTERED;
                cldSerialNumberValue.setVisibility(View.GONE);
            } else {
                // The serial number value does NOT matches CLD
                serialNumberCldStatus = CldStatus.REGISTERED_WITH_DIFF;
                // Show the value from CLD
                cldSerialNumberValue.setVisibility(View.VISIBLE);
                cldSerialNumberValue.setText(String.format("CLD: %s", currentLockInfo.serialNumber));
            }
        }
        // OK and not-OK icons are both hidden for UNKNOWN, so at most one of each pair shows.
        carelockModelCldStatusOk.setVisibility((carelockModelCldStatus == CldStatus.REGISTERED) ? View.VISIBLE : View.GONE);
        carelockModelCldStatusNotOk.setVisibility((carelockModelCldStatus == CldStatus.REGISTERED_WITH_DIFF) ? View.VISIBLE : View.GONE);
        fwVersionCldStatusOk.setVisibility((fwVersionCldStatus == CldStatus.REGISTERED) ? View.VISIBLE : View.GONE);
        fwVersionCldStatusNotOk.setVisibility((fwVersionCldStatus == CldStatus.REGISTERED_WITH_DIFF) ? View.VISIBLE : View.GONE);
        serialNumberCldStatusOk.setVisibility((serialNumberCldStatus == CldStatus.REGISTERED) ? View.VISIBLE : View.GONE);
        serialNumberCldStatusNotOk.setVisibility((serialNumberCldStatus == CldStatus.REGISTERED_WITH_DIFF) ? View.VISIBLE : View.GONE);

        carelockModelValue.setText(productIdName(productId));
        fwVersionValue.setText(mFirmwareString);
        serialNumberValue.setText(mSerialNumber);
        // The address is stored without colons and formatted back for display.
        bleAddressValue.setText(macWithColons(mDeviceAddress));

        // The good bar needs an exact match, and the others use <=, so each lower state lights
        // every bar whose constant is at least that state.
        batteryGoodView.setVisibility(batteryState == BATTERY_STATE_GOOD ? View.VISIBLE : View.INVISIBLE);
        batteryLowView.setVisibility(batteryState <= BATTERY_STATE_LOW ? View.VISIBLE : View.INVISIBLE);
        batteryWarnView.setVisibility(batteryState <= BATTERY_STATE_WARN ? View.VISIBLE : View.INVISIBLE);
        batteryBadView.setVisibility(batteryState <= BATTERY_STATE_BAD ? View.VISIBLE : View.INVISIBLE);
        batteryVoltageValue.setText(batteryVoltageString);

        // Ends with a button refresh, because the per-field statuses feed the type and firmware
        // buttons.
        setButtonStates();
    }

    /**
     * Applies an overall status: one icon, the short text, a hidden detail text, and the retry
     * button for UNKNOWN only.
     */
    private void setCldStatusUi(CldStatus status, String shortMessage, String additionalMessage) {
        cldStatusRegistered.setVisibility((status == CldStatus.REGISTERED) ? View.VISIBLE : View.GONE);
        cldStatusRegisteredWithDiff.setVisibility((status == CldStatus.REGISTERED_WITH_DIFF) ? View.VISIBLE : View.GONE);
        cldStatusNotRegistered.setVisibility((status == CldStatus.NOT_REGISTERED) ? View.VISIBLE : View.GONE);
        cldStatusUnknown.setVisibility((status == CldStatus.UNKNOWN) ? View.VISIBLE : View.GONE);
        cldStatusText.setText(shortMessage);
        cldAdditionalStatusText.setText(additionalMessage);
        // INVISIBLE rather than GONE keeps the detail text's space in the layout when show-more
        // reveals it.
        cldAdditionalStatusText.setVisibility(View.INVISIBLE);
        // The show-more icon appears only when there is detail text to reveal.
        cldStatusShowMore.setVisibility((additionalMessage.length() > 0) ? View.VISIBLE : View.GONE);
        cldRetryButton.setVisibility(status == CldStatus.UNKNOWN ? View.VISIBLE : View.GONE);

        lockCldStatus = status;

        logDebug(TAG, "CLD status set to " + cldStatusToString(status));

        setButtonStates();
    }

    /**
     * Gives the constant's name for log lines, with "" for any value outside the switch.
     */
    private String cldStatusToString(CldStatus value) {
        switch (value) {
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
     * Same mapping for WaitingFor, used in the setButtonStates log.
     */
    private String waitingForToString(WaitingFor value) {
        switch (value) {
            case NOTHING:
                return "NOTHING";
            case SECRET_FOR_CHANGING_EXISTING:
                return "SECRET_FOR_CHANGING_EXISTING";
            case SECRET_FOR_ADDING_NEW_LOCK:
                return "SECRET_FOR_ADDING_NEW_LOCK";
            case SET_BLE_MAC_RESPONSE:
                return "SET_BLE_MAC_RESPONSE";
            case CLD_ADD_LOCK_RESPONSE:
                return "CLD_ADD_LOCK_RESPONSE";
            case CLD_GENERAL_UPDATE:
                return "CLD_GENERAL_UPDATE";
            default:
                return "";
        }
    }

    /**
     * Recomputes the enabled state of the four CLD action buttons from the shared fields; it is
     * called after every change to them, and it leaves the retry and add-firmware buttons alone.
     */
    private void setButtonStates() {
        logDebug(TAG, "setButtonStates():" +
                "\nwaitingFor = " + waitingForToString(waitingFor) +
                "\nlockCldStatus = " + lockCldStatus +
                "\nlockIsConnected = " + lockIsConnected +
                "\nproductId = " + productId +
                "\ncarelockModelCldStatus = " + carelockModelCldStatus +
                "\nfwVersionCldStatus = " + fwVersionCldStatus);

        // Registration needs an idle screen, a lock not in the CLD, a live connection, and the
        // product type string "PRODUCT_TYPE_CARELOCK_UZ" from the intent.
        cldRegisterButton.setEnabled(waitingFor == WaitingFor.NOTHING &&
                lockCldStatus == CldStatus.NOT_REGISTERED &&
                lockIsConnected &&
                Objects.equals(productType, "PRODUCT_TYPE_CARELOCK_UZ"));

        // Offered only when the CLD record exists but its model differs; UNKNOWN counts as not
        // REGISTERED here.
        cldChangeTypeButton.setEnabled(waitingFor == WaitingFor.NOTHING &&
                lockCldStatus == CldStatus.REGISTERED_WITH_DIFF &&
                carelockModelCldStatus != CldStatus.REGISTERED);

        cldChangeFirmwareButton.setEnabled(waitingFor == WaitingFor.NOTHING &&
                lockCldStatus == CldStatus.REGISTERED_WITH_DIFF &&
                fwVersionCldStatus != CldStatus.REGISTERED);

        // The lock must be connected, since a new secret comes from the lock itself.
        cldChangeSecretButton.setEnabled(waitingFor == WaitingFor.NOTHING &&
                (lockCldStatus == CldStatus.REGISTERED ||
                lockCldStatus == CldStatus.REGISTERED_WITH_DIFF) &&
                lockIsConnected);

    }

    /**
     * Sent with no extras; the answer comes back through the byte-array LiveData watched by
     * newSecretObserver.
     */
    private void broadcastGetNewSecret() {
        Intent intent = new Intent("ACTION_GET_NEW_SECRET");
        sendBroadcast(intent);
    }

    /**
     * The address is sent in the 12-character form the CLD returned, and the lock's answer arrives
     * in newBleMacObserver.
     */
    private void broadcastSetNewBleAddress(String newBleAddress) {
        Intent intent = new Intent("ACTION_SET_NEW_BLE_ADDRESS");
        intent.putExtra("DEVICE_ADDRESS", newBleAddress);  // Same key as the device address extra
        sendBroadcast(intent);
    }

    /**
     * Passing null removes every pending callback and message on the handler.
     */
    private void stopHandler(Handler handler) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Runs actionOnClose for both OK and cancel, so callers such as the missing-data check in
     * onCreate get the same follow-up either way.
     */
    public void showAlertMessage(String title, String message, Runnable actionOnClose) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(R.string.OK, (dialogInterface, i) -> {
            if (actionOnClose != null) {
                actionOnClose.run();
            }
        });
        alertDialogBuilder.setOnCancelListener(dialogInterface -> {
            if (actionOnClose != null) {
                actionOnClose.run();
            }
        });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Formats each byte as two lowercase hex digits between bars, for example {1, -1} becomes
     * "|01|ff|", and null becomes "|NULL|".
     */
    private String byteArrayToString(byte[] array) {
        if (array == null) {
            return "|NULL|";
        }

        StringBuilder arrayString = new StringBuilder("|");
        for (byte b : array) {
            arrayString.append(String.format("%02x", b)).append("|");
        }
        return arrayString.toString();
    }

    /**
     * Input that already has colons is only upper-cased; otherwise colons are inserted after every
     * two characters.
     */
    private String macWithColons(String mac) {
        if (mac.contains(":")) {
            return mac.toUpperCase(Locale.ROOT);
        }

        // "aabbccddeeff" becomes "aa:bb:cc:dd:ee:ff:", and the next line drops the trailing colon.
        String newMac = mac.replaceAll("..", "$0:");
        newMac = newMac.substring(0, newMac.length() - 1);
        return newMac.toUpperCase(Locale.ROOT);
    }

    /**
     * Returns the input unchanged when it has no colons; otherwise every colon is removed.
     */
    private String macWithoutColons(String mac) {
        if (!mac.contains(":")) {
            return mac;
        }

        return mac.replaceAll(":", "");
    }
}
