package se.dravavia.carelockconfig;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the cloud lock database ("CLD"). Every request runs on a background thread and its
 * answer reaches the CldApiCallback on the main thread. The request methods return the longest
 * time in ms an answer can take, which the callers use as their spinner time-out.
 *
 * The addresses are settings, read at request time from the system properties "cld.gateway"
 * (base URL of the CLD gateway) and "cld.internetCheck" (a URL that answers 2xx while the
 * internet is reachable). An unset property counts as not reachable.
 *
 * Gateway REST interface, JSON bodies with the keys of LockInfo ("hlK" is the secret in Base64):
 * GET /status (200 = available), GET /locks/&lt;mac12&gt;, POST /locks (add; the answer carries the
 * 12-character BLE address the CLD assigns in "blId"), PUT /locks/&lt;mac12&gt; with the changed
 * fields ("mainVersion", "prodType": {"Id"}, "hlK"). Lock answers are 200 with the lock record;
 * errors carry {"error": "..."}, 404 meaning the lock is not registered.
 */
public class CldApi {
    private static final String TAG = "MyApp_CldApi";

    private static final String GATEWAY_PROPERTY = "cld.gateway";
    private static final String INTERNET_CHECK_PROPERTY = "cld.internetCheck";

    /**
     * Status handed to the callbacks when no HTTP answer was received (server unreachable, time-out
     * or no gateway address set).
     */
    private static final int STATUS_NO_RESPONSE = -1;

    /** Connect and read time-out of the gateway and internet checks, each. */
    private static final int CHECK_TIMEOUT_MS = 2000;
    /** Connect and read time-out of the lock requests, each. */
    private static final int REQUEST_TIMEOUT_MS = 5000;
    /** Time for the answer to travel through the main looper once the connection is done. */
    private static final int DELIVERY_MARGIN_MS = 500;

    /**
     * Shared by all instances; the daemon threads end by themselves when idle, so a discarded
     * CldApi leaves nothing running.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "CldApi");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Answers of the CLD. Each caller implements only the ones it asks for. lockInfo is null
     * unless httpStatus is 200 and the answer held a lock record; errorMessage is null on success.
     */
    public interface CldApiCallback {
        default void onCldGatewayAvailableResponse(boolean isAvailable) {
        }

        default void onInternetAvailableResponse(boolean isAvailable) {
        }

        default void onLockInfoResponse(int httpStatus, LockInfo lockInfo, String errorMessage) {
        }

        default void onAddLockResponse(int httpStatus, LockInfo lockInfo, String errorMessage) {
        }

        default void onUpdateLockFwVersionResponse(int httpStatus, LockInfo lockInfo, String errorMessage) {
        }

        default void onUpdateLockTypeResponse(int httpStatus, LockInfo lockInfo, String errorMessage) {
        }

        default void onUpdateLockSecretResponse(int httpStatus, LockInfo lockInfo, String errorMessage) {
        }
    }

    /** One of the lock callbacks, chosen by the request that is answered. */
    private interface LockResponse {
        void deliver(int httpStatus, LockInfo lockInfo, String errorMessage);
    }

    private final CldApiCallback callback;
    /**
     * Bound to the main looper whatever thread builds the CldApi, so every answer arrives on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CldApi(CldApiCallback callback) {
        this.callback = callback;
    }

    /**
     * Answers onCldGatewayAvailableResponse: true when the gateway's status resource answers 200.
     */
    public int checkIfCldGatewayIsAvailable() {
        final String gateway = System.getProperty(GATEWAY_PROPERTY);
        executor.execute(() -> {
            boolean available = false;
            if (gateway != null && !gateway.isEmpty()) {
                // Any status but 200, and no answer at all, counts as not available.
                available = answerStatus(gateway + "/status") == HttpURLConnection.HTTP_OK;
            }
            final boolean result = available;
            mainHandler.post(() -> callback.onCldGatewayAvailableResponse(result));
        });
        // Connecting and reading can each use the full time-out, e.g. 2 * 2000 + 500 = 4500 ms.
        return 2 * CHECK_TIMEOUT_MS + DELIVERY_MARGIN_MS;
    }

    /**
     * Answers onInternetAvailableResponse: true when the internet check address answers 2xx.
     */
    public int checkIfInternetIsAvailable() {
        final String checkUrl = System.getProperty(INTERNET_CHECK_PROPERTY);
        executor.execute(() -> {
            boolean available = false;
            if (checkUrl != null && !checkUrl.isEmpty()) {
                int status = answerStatus(checkUrl);
                // STATUS_NO_RESPONSE (-1) lies outside 200..299, so no answer means not available.
                available = status >= 200 && status < 300;
            }
            final boolean result = available;
            mainHandler.post(() -> callback.onInternetAvailableResponse(result));
        });
        return 2 * CHECK_TIMEOUT_MS + DELIVERY_MARGIN_MS;
    }

    /**
     * @param mac12 the lock's BLE address without colons, e.g. "18E288A1B2C3"
     */
    public int requestLockInfo(String mac12) {
        // mac12 is put into the path as given.
        return sendLockRequest("GET", "/locks/" + mac12, null, callback::onLockInfoResponse);
    }

    /**
     * @param fwVersion the version as "x.y.z"
     */
    public int requestUpdateLockFwVersion(String mac12, String fwVersion) {
        JSONObject body = new JSONObject();
        putField(body, "mainVersion", fwVersion);
        // Only the changed field is sent.
        return sendLockRequest("PUT", "/locks/" + mac12, body, callback::onUpdateLockFwVersionResponse);
    }

    public int requestUpdateLockType(String mac12, int productId) {
        JSONObject body = new JSONObject();
        putField(body, "prodType", productTypeObject(productId));
        return sendLockRequest("PUT", "/locks/" + mac12, body, callback::onUpdateLockTypeResponse);
    }

    public int requestUpdateLockSecret(String mac12, byte[] secret) {
        JSONObject body = new JSONObject();
        // NO_WRAP keeps line breaks out of the Base64 text inside the JSON string.
        putField(body, "hlK", Base64.encodeToString(secret, Base64.NO_WRAP));
        return sendLockRequest("PUT", "/locks/" + mac12, body, callback::onUpdateLockSecretResponse);
    }

    /**
     * Registers a lock. The CLD answers the lock record with the BLE address it assigned ("blId",
     * 12 characters), which the caller then writes into the lock.
     */
    public int requestAddLock(byte[] secret, String serialNumber, int productId, String fwVersion) {
        JSONObject body = new JSONObject();
        putField(body, "hlK", Base64.encodeToString(secret, Base64.NO_WRAP));
        putField(body, "sNo", serialNumber);
        putField(body, "prodType", productTypeObject(productId));
        putField(body, "mainVersion", fwVersion);
        return sendLockRequest("POST", "/locks", body, callback::onAddLockResponse);
    }

    private int sendLockRequest(String method, String path, JSONObject body, LockResponse response) {
        // The property is read on the calling thread, so changing it after this call does not
        // affect the request already queued.
        final String gateway = System.getProperty(GATEWAY_PROPERTY);
        executor.execute(() -> {
            int status = STATUS_NO_RESPONSE;
            LockInfo lockInfo = null;
            String errorMessage = null;
            if (gateway == null || gateway.isEmpty()) {
                errorMessage = "No CLD gateway address set (" + GATEWAY_PROPERTY + ")";
            } else {
                try {
                    HttpURLConnection connection = exchange(method, gateway + path, body, REQUEST_TIMEOUT_MS);
                    try {
                        status = connection.getResponseCode();
                        // HttpURLConnection throws from getInputStream on a 4xx or 5xx status, so
                        // those answers are read from the error stream. The error stream can be
                        // null, which readAll turns into an empty answer.
                        String answer = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
                        // Only exactly 200 yields a lock record. Any other status, including other
                        // 2xx codes, yields lockInfo null and an error text.
                        if (status == HttpURLConnection.HTTP_OK) {
                            lockInfo = parseLockInfo(new JSONObject(answer));
                        } else {
                            errorMessage = errorText(answer, connection.getResponseMessage());
                        }
                    } finally {
                        // Runs even when parsing throws, so the connection is always released.
                        connection.disconnect();
                    }
                    DeviceScanActivity.logDebug(TAG, method + " " + path + ": HTTP " + status);
                } catch (IOException e) {
                    errorMessage = "CLD not reachable: " + e;
                    DeviceScanActivity.logError(TAG, method + " " + path + ": " + errorMessage);
                } catch (JSONException e) {
                    errorMessage = "Bad answer from CLD: " + e.getMessage();
                    DeviceScanActivity.logError(TAG, method + " " + path + ": " + errorMessage);
                }
            }
            final int resultStatus = status;
            final LockInfo resultLockInfo = lockInfo;
            final String resultErrorMessage = errorMessage;
            // The values are copied to finals because the lambda needs effectively final
            // variables. The callback runs on the main thread.
            mainHandler.post(() -> response.deliver(resultStatus, resultLockInfo, resultErrorMessage));
        });
        // Connecting and reading can each use the full time-out, e.g. 2 * 5000 + 500 = 10500 ms.
        return 2 * REQUEST_TIMEOUT_MS + DELIVERY_MARGIN_MS;
    }

    /**
     * Sends a GET and returns its HTTP status, or STATUS_NO_RESPONSE when nothing answered.
     */
    private static int answerStatus(String url) {
        try {
            HttpURLConnection connection = exchange("GET", url, null, CHECK_TIMEOUT_MS);
            try {
                // Only the status is needed; the body is never read.
                return connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            DeviceScanActivity.logDebug(TAG, "No answer from " + url + ": " + e);
            return STATUS_NO_RESPONSE;
        }
    }

    private static HttpURLConnection exchange(String method, String url, JSONObject body, int timeoutMs) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        // Without caching, every check reaches the network instead of reusing an earlier answer.
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (body != null) {
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection.setDoOutput(true);
            // The length must be the byte count of the UTF-8 text, not its character count, and
            // must be set before getOutputStream. It sends a Content-Length header instead of
            // chunking.
            connection.setFixedLengthStreamingMode(bytes.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
        }
        return connection;
    }

    private static String readAll(InputStream in) throws IOException {
        // An empty answer fails JSON parsing in errorText, which then falls back to the reason
        // phrase.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the answer declares.
            return bytes.toString("UTF-8");
        }
    }

    /**
     * The "error" text of an error answer, or else the HTTP reason phrase.
     */
    private static String errorText(String answer, String reasonPhrase) {
        try {
            // An "error" that is missing or empty falls back to the reason phrase, the same as a
            // non-JSON answer.
            String error = new JSONObject(answer).optString("error", "");
            if (!error.isEmpty()) {
                return error;
            }
        } catch (JSONException e) {
            // Not JSON: fall back to the reason phrase
        }
        return reasonPhrase;
    }

    private static LockInfo parseLockInfo(JSONObject json) {
        return new LockInfo(stringOrNull(json, "hlK"), stringOrNull(json, "blId"), stringOrNull(json, "sNo"),
                itemRecordOrNull(json, "swType"), itemRecordOrNull(json, "hwType"),
                itemRecordOrNull(json, "prodType"), stringOrNull(json, "mainVersion"));
    }

    private static String stringOrNull(JSONObject json, String key) {
        // isNull is true both for a missing key and for JSON null, so absent fields become null
        // rather than "". Non-string values are turned into their string form.
        return json.isNull(key) ? null : json.optString(key);
    }

    private static LockInfo.ItemRecord itemRecordOrNull(JSONObject json, String key) {
        JSONObject item = json.optJSONObject(key);
        // A record without "Id" gets -1.
        return item == null ? null : new LockInfo.ItemRecord(item.optInt("Id", -1), stringOrNull(item, "Name"));
    }

    private static JSONObject productTypeObject(int productId) {
        JSONObject productType = new JSONObject();
        putField(productType, "Id", productId);
        return productType;
    }

    /**
     * JSONObject.put only throws for a null key or a non-finite number, neither of which is
     * written here.
     */
    private static void putField(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            // Unchecked, so the request methods need not declare JSONException.
            throw new IllegalArgumentException(e);
        }
    }
}
