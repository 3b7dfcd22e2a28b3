/*
 * Checks a lock's record in a remote registry through CldApi and reports each outcome as a
 * broadcast Intent with action CLD_CHECK_RESPONSE and the outcome in the CLD_CHECK_RESULT extra.
 * The constructor starts a chain: a gateway check, then either a lock-info request or an internet
 * check. A successful lock-info reply caches the registry's firmware version and lock type and
 * marks the lock as registered. The two update methods read that cached state, so calling them
 * before a successful lock-info reply yields a NOT_UPDATED broadcast.
 */
package se.dravavia.carelockconfig;

import android.content.Context;
import android.content.Intent;

public class CldAsyncWorker {

    /**
     * Intent action of every broadcast sent here; receivers read the CLD_CHECK_RESULT extra to get
     * one of the CLD_CHECK_RESULT_* values.
     */
    public static final String CLD_CHECK_RESPONSE = "CLD_CHECK_RESPONSE";
    public static final String CLD_CHECK_RESULT = "CLD_CHECK_RESULT";
    public static final String CLD_CHECK_RESULT_CLD_NOT_REACHABLE = "CLD_CHECK_RESULT_CLD_NOT_REACHABLE";
    public static final String CLD_CHECK_RESULT_NO_INTERNET = "CLD_CHECK_RESULT_NO_INTERNET";
    public static final String CLD_CHECK_RESULT_LOCK_REGISTERED = "CLD_CHECK_RESULT_LOCK_REGISTERED";
    public static final String CLD_CHECK_RESULT_LOCK_NOT_REGISTERED = "CLD_CHECK_RESULT_LOCK_NOT_REGISTERED";
    public static final String CLD_CHECK_RESULT_LOCK_REGISTRATION_UNKNOWN = "CLD_CHECK_RESULT_LOCK_REGISTRATION_UNKNOWN";
    public static final String CLD_CHECK_RESULT_LOCK_TYPE_UPDATED = "CLD_CHECK_RESULT_LOCK_TYPE_UPDATED";
    public static final String CLD_CHECK_RESULT_LOCK_TYPE_NOT_UPDATED = "CLD_CHECK_RESULT_LOCK_TYPE_NOT_UPDATED";
    public static final String CLD_CHECK_RESULT_FW_VERSION_UPDATED = "CLD_CHECK_RESULT_FW_VERSION_UPDATED";
    public static final String CLD_CHECK_RESULT_FW_VERSION_NOT_UPDATED = "CLD_CHECK_RESULT_FW_VERSION_NOT_UPDATED";
    /**
     * Extra keys filled only on the LOCK_REGISTERED broadcast, taken from the returned LockInfo.
     */
    public static final String CLD_CHECK_EXTRA_SERIAL_NUMBER = "CLD_CHECK_EXTRA_SERIAL_NUMBER";
    public static final String CLD_CHECK_EXTRA_FW_VERSION = "CLD_CHECK_EXTRA_FW_VERSION";
    public static final String CLD_CHECK_EXTRA_PRODUCT_ID = "CLD_CHECK_EXTRA_PRODUCT_ID";

    private static final String TAG = "MyApp_CldCheck";

    private Context context;
    private CldApi cldApi;
    private String mDeviceAddress;
    private String cldFwVersion;
    /**
     * -1 means no lock type is known yet; updateLockType never treats -1 as a match.
     */
    private int cldLockType = -1;
    /**
     * Set only when the gateway check answers available; stays false otherwise.
     */
    private boolean cldReachable = false;
    private boolean lockExistsInCld = false;

    public CldAsyncWorker(Context context, String deviceAddress) {
        this.context = context;
        mDeviceAddress = deviceAddress;
        // Colons are stripped, so "AA:BB:CC" becomes "AABBCC", the identifier sent in every
        // request; deviceAddress must not be null.
        mDeviceAddress = mDeviceAddress.replace(":", "");
        cldFwVersion = null;
        cldLockType = -1;
        cldApi = new CldApi(setupCldApiCallback());
        // The answer arrives in onCldGatewayAvailableResponse, which drives the rest of the check.
        cldApi.checkIfCldGatewayIsAvailable();
    }

    private CldApi.CldApiCallback setupCldApiCallback() {
        return new CldApi.CldApiCallback() {

            @Override
            public void onLockInfoResponse(int statusCode, LockInfo lockInfo, String errorMessage) {
                // 200 with a body means registered, 404 means not registered, and anything else,
                // including 200 with a null body, leaves registration unknown.
                if (statusCode == 200 && lockInfo != null) {
                    DeviceScanActivity.logDebug(TAG, "Successful response from onLockInfoResponse:\n" + lockInfo);
                    broadcastResult(CLD_CHECK_RESULT_LOCK_REGISTERED, lockInfo);
                    // These three fields are what allow updateLockFwVersion and updateLockType to
                    // send requests.
                    lockExistsInCld = true;
                    cldFwVersion = lockInfo.mainVersion;
                    cldLockType = lockInfo.productType.id;
                } else if (statusCode == 404) {
                    DeviceScanActivity.logDebug(TAG, "Lock not found response from onLockInfoResponse:\nResponse code: "+ statusCode + "\nError message: " + stringIfNullOrEmpty(errorMessage, "Unknown error"));
                    broadcastResult(CLD_CHECK_RESULT_LOCK_NOT_REGISTERED);
                } else {
                    DeviceScanActivity.logError(TAG, "Error response from onLockInfoResponse:\nResponse code: " + statusCode + "\nError message: " + stringIfNullOrEmpty(errorMessage, "Unknown error"));
                    broadcastResult(CLD_CHECK_RESULT_LOCK_REGISTRATION_UNKNOWN);
                }
            }

            @Override
            public void onUpdateLockFwVersionResponse(int statusCode, LockInfo lockInfo, String errorMessage) {
                if (statusCode == 200 && lockInfo != null) {
                    DeviceScanActivity.logDebug(TAG,"Successful response from onUpdateLockFwVersionResponse:\n" + lockInfo);
                    broadcastResult(CLD_CHECK_RESULT_FW_VERSION_UPDATED);
                    // The registry's reply replaces the cached values, so a repeat call with the
                    // same version short-circuits to UPDATED.
                    cldFwVersion = lockInfo.mainVersion;
                    cldLockType = lockInfo.productType.id;
                } else {
                    DeviceScanActivity.logError(TAG,"Error response from onUpdateLockFwVersionResponse:\nResponse code: "+ statusCode +"\nerror message: "+ stringIfNullOrEmpty(errorMessage, "Unknown error"));
                    broadcastResult(CLD_CHECK_RESULT_FW_VERSION_NOT_UPDATED);
                }
            }

            @Override
            public void onUpdateLockTypeResponse(int statusCode, LockInfo lockInfo, String errorMessage) {
                if (statusCode == 200 && lockInfo != null) {
                    DeviceScanActivity.logDebug(TAG,"Successful response from onUpdateLockTypeResponse:\n" + lockInfo);
                    broadcastResult(CLD_CHECK_RESULT_LOCK_TYPE_UPDATED);
                    cldFwVersion = lockInfo.mainVersion;
                    cldLockType = lockInfo.productType.id;
                } else {
                    DeviceScanActivity.logError(TAG,"Error response from onUpdateLockTypeResponse:\nResponse code: "+ statusCode +"\nerror message: "+ stringIfNullOrEmpty(errorMessage, "Unknown error"));
                    broadcastResult(CLD_CHECK_RESULT_LOCK_TYPE_NOT_UPDATED);
                }
            }

            @Override
            public void onInternetAvailableResponse(boolean isAvailable) {
                if (isAvailable) {
                    // The gateway failed but the internet works, so the registry itself is
                    // reported unreachable.
                    broadcastResult(CLD_CHECK_RESULT_CLD_NOT_REACHABLE);
                } else {
                    broadcastResult(CLD_CHECK_RESULT_NO_INTERNET);
                }
            }

            @Override
            public void onCldGatewayAvailableResponse(boolean isAvailable) {
                // Only a reachable gateway leads to the lock-info request; otherwise the internet
                // check tells the two failure kinds apart.
                if (isAvailable) {
                    cldReachable = true;
                    cldApi.requestLockInfo(mDeviceAddress);
                } else {
                    cldApi.checkIfInternetIsAvailable();
                }
            }
        };
    }

    public String getCldFwVersion() {
        return cldFwVersion;
    }

    public int getCldLockType() {
        return cldLockType;
    }

    public void updateLockFwVersion(String mainFwVersion) {
        // If the registry already holds this version no request is sent: cached "1.2" and argument
        // "1.2" broadcast FW_VERSION_UPDATED at once.
        if (cldFwVersion != null && cldFwVersion.equals(mainFwVersion)) {
            broadcastResult(CLD_CHECK_RESULT_FW_VERSION_UPDATED);
        } else if (cldReachable && lockExistsInCld && mainFwVersion != null) {
            cldApi.requestUpdateLockFwVersion(mDeviceAddress, mainFwVersion);
        } else {
            broadcastResult(CLD_CHECK_RESULT_FW_VERSION_NOT_UPDATED);
        }
    }

    public void updateLockType(int lockType) {
        // The -1 check keeps an unknown type from matching, and only non-negative types are sent
        // to the registry.
        if (cldLockType != -1 && cldLockType == lockType) {
            broadcastResult(CLD_CHECK_RESULT_LOCK_TYPE_UPDATED);
        } else if (cldReachable && lockExistsInCld && lockType >= 0) {
            cldApi.requestUpdateLockType(mDeviceAddress, lockType);
        } else {
            broadcastResult(CLD_CHECK_RESULT_LOCK_TYPE_NOT_UPDATED);
        }
    }

    private void broadcastResult(String checkResult, LockInfo lockInfo) {
        Intent intent = new Intent(CLD_CHECK_RESPONSE);
        intent.putExtra(CLD_CHECK_RESULT, checkResult);
        // Only the LOCK_REGISTERED path passes a LockInfo, so other broadcasts carry just the
        // result extra.
        if (lockInfo != null) {
            intent.putExtra(CLD_CHECK_EXTRA_SERIAL_NUMBER, lockInfo.serialNumber);
            intent.putExtra(CLD_CHECK_EXTRA_FW_VERSION, lockInfo.mainVersion);
            intent.putExtra(CLD_CHECK_EXTRA_PRODUCT_ID, lockInfo.productType.id);
        }
        // Sent through the Context given at construction.
        context.sendBroadcast(intent);
    }

    private void broadcastResult(String checkResult) {
        broadcastResult(checkResult, null);
    }

    /**
     * Keeps log messages readable by replacing null or an empty string with the substitute text.
     */
    private static String stringIfNullOrEmpty(String string, String substitute) {
        if (string == null || string.length() == 0) {
            string = substitute;
        }
        return string;
    }

    /**
     * True only after the gateway check answered available.
     */
    public boolean isCldReachable() {
        return cldReachable;
    }

    /**
     * True only after a successful lock-info reply.
     */
    public boolean isLockInCld() {
        return lockExistsInCld;
    }
}
