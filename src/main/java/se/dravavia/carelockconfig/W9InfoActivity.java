/*
 * Connects over Bluetooth LE to the W9 at the DEVICE_ADDRESS extra, reads its activation state and
 * its Tx75 domain, id and type, and writes values the user edits. BleConnection reports link
 * events and data as broadcasts that use the action strings passed to its constructor.
 * mGattUpdateReceiver retries dropped links, enables notifications on the W9 characteristic,
 * queues reads through w9ApiImpl, and installs a callback that fills the text views and their
 * tags. Tags hold the last values the device reported, so onComplete writes only fields that
 * differ. The receiver is registered in onResume, and a delayed task from onPause closes the
 * connection.
 */
package se.dravavia.carelockconfig;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class W9InfoActivity extends AppCompatActivity implements SetPortDialog.OnCompleteListener, EditW9Tx75IdDialog.OnCompleteListener {

    private final static String TAG = W9InfoActivity.class.getSimpleName();

    private LoadingSpinner loadingSpinner = new LoadingSpinner(this);

    /**
     * connectToDevice hands the action strings below to BleConnection, and
     * makeGattUpdateIntentFilter registers the same constants. The receiver therefore sees only
     * broadcasts whose action equals one of them exactly.
     */
    private static final String INTENT_PREFIX = AceInfoActivity.class.getCanonicalName() + ".";

    private static final String ACTION_GATT_CONNECTED = INTENT_PREFIX + "ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = INTENT_PREFIX + "ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = INTENT_PREFIX + "ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = INTENT_PREFIX + "ACTION_DATA_AVAILABLE";
    private static final String ACTION_FAILED_TO_WRITE_DATA = INTENT_PREFIX + "ACTION_FAILED_TO_WRITE_DATA";
    /**
     * This action is passed to BleConnection but is not added to the intent filter, so the
     * receiver never gets broadcasts carrying it.
     */
    private static final String ACTION_DFU_PROGRESS  = INTENT_PREFIX + "ACTION_DFU_PROGRESS";

    /**
     * Runs on each matching broadcast. It first branches on the action, then, whatever the action
     * was, installs a fresh BluetoothServiceW9Callback on w9ApiImpl, which carries decoded values
     * into the views.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_GATT_CONNECTED.equals(action)) {

                if (DeviceScanActivity.debugMode)
                    DeviceScanActivity.logError(TAG, "---------- ACTION_GATT_CONNECTED");

                // Clearing the flag here means that once a link has come up, the next disconnect
                // takes the finish branch below instead of retrying, since a retry needs this flag
                // set.
                gattShouldReconnect = false;
                mConnected = true;
                invalidateOptionsMenu();
            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {

                if (DeviceScanActivity.debugMode)
                    DeviceScanActivity.logError(TAG, "---------- ACTION_GATT_DISCONNECTED");

                mConnected = false;
                invalidateOptionsMenu();

                // Retries only while the last connect request was accepted and fewer than
                // MAX_GATT_CONNECTION_ATTEMPTS retries have run. With the limit of 10 and the
                // counter starting at 0 from connectToDevice, the tenth retry leaves the counter
                // at 10, and the next drop finishes the activity.
                if (gattShouldReconnect && gattConnectionAttempts < MAX_GATT_CONNECTION_ATTEMPTS) {
                    showSpinner("Connecting...\n\nPlease press the button on W9");
                    gattConnectionAttempts++;
                    // Closes the dropped link now. The connect 100 ms later reuses the same
                    // BleConnection object, and its result again decides whether a further drop
                    // retries.
                    if (mBleConnection != null)
                        mBleConnection.close();
                    mHandler.postDelayed(() -> {
                        if (DeviceScanActivity.debugMode)
                            DeviceScanActivity.logError(TAG, "---------- Trying to re-connect. Already tried " + gattConnectionAttempts + " time(s)");
                        if (mBleConnection != null)
                            gattShouldReconnect = mBleConnection.connect(mDeviceAddress);
                    }, 100);
                } else {
                    // Reached on a drop after a successful connection, after a rejected connect
                    // request, or once the retry limit is hit.
                    finish();
                }
            } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Waits 50 ms before reading the discovered services, then 1 ms more before
                // queuing requests. The null checks cover onDestroy clearing mBleConnection while
                // a task waits.
                mHandler.postDelayed(() -> {
                    if (mBleConnection == null) return;
                    iterateThroughServices(mBleConnection.getSupportedGattServices());

                    // Looks up the W9 characteristic among the lists just rebuilt. If it is
                    // absent, notifications stay off, but the requests below are still queued.
                    UUID cUUID = UUID.fromString(SampleGattAttributes.W9_CHARACTERISTIC);
                    BluetoothGattCharacteristic characteristic = iterateThroughChar(cUUID);
                    if (characteristic != null) {
                        if (DeviceScanActivity.debugMode)
                            DeviceScanActivity.logError(TAG, "---------- Found the characteristic we're looking for!");
                        mBleConnection.setCharacteristicNotification(characteristic, true);
                    } else {
                        if (DeviceScanActivity.debugMode)
                            DeviceScanActivity.logError(TAG, "---------- Couldn't find the characteristic we're looking for!");
                    }

                    mHandler.postDelayed(() -> {

                        if (mBleConnection != null) {

                            // Authentication is queued first, then the activation, domain and id
                            // reads. The spinner shown here is hidden by onDataEndWrite.
                            showSpinner("Reading data");
                            mBleConnection.w9ApiImpl.w9Authenticate();
                            mBleConnection.w9ApiImpl.w9GetActivated();
                            mBleConnection.w9ApiImpl.w9GetTx75Domain();
                            mBleConnection.w9ApiImpl.w9GetTx75Id();
                        }
                    }, 1);
                }, 50);

            } else if (ACTION_DATA_AVAILABLE.equals(action)) {
                // Hands the raw reply and the bytes that produced it, taken from the two extras,
                // to w9ApiImpl for decoding. The callback installed by an earlier broadcast is the
                // one in effect during this call, because the new one is assigned afterwards.
                mBleConnection.w9ApiImpl.parseReceivedW9Data(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_RECEIVED"),
                                               intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_SENT"));
            }
            else if (ACTION_FAILED_TO_WRITE_DATA.equals(action)) {
                // Only logs the failure, naming the characteristic from its UUID and printing the
                // attempted bytes in byteArrayToString's hex form. This branch retries nothing.
                UUID failedCharacteristic = UUID.fromString(intent.getStringExtra("com.example.bluetooth.le.EXTRA_CHARACTERISTIC"));
                DeviceScanActivity.logError(TAG, "Failed to send data to " +
                        BleConnection.nameFromUUID(failedCharacteristic) + ". Tried to send: " +
                        byteArrayToString(intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA_SENT")));
            }

            // Reassigned on every broadcast, whatever its action, including
            // ACTION_GATT_DISCONNECTED.
            mBleConnection.w9ApiImpl.bluetoothServiceW9Callback = new W9ApiImpl.BluetoothServiceW9Callback()
            {
                @Override
                public void onDataStartWrite()
                {
                    runOnUiThread(() -> {
                        if (DeviceScanActivity.debugMode) {
                            DeviceScanActivity.logInfo(TAG, "onDataStartWrite");
                        }
                    });
                }

                // Each end of a write restarts a 300 ms timer, because any hide still queued on
                // mDialogHandler is dropped first. During a burst of writes, the spinner is
                // therefore hidden only 300 ms after the last one ends.
                @Override
                public void onDataEndWrite()
                {
                    runOnUiThread(() -> {
                        if (DeviceScanActivity.debugMode) {
                            DeviceScanActivity.logVerbose(TAG, "onDataEndWrite");
                        }
                    });

                    // Remove callbacks to cancel queued hideSpinner-calls.
                    mDialogHandler.removeCallbacksAndMessages(null);

                    // Wait a short while before we hide the spinner
                    mDialogHandler.postDelayed(() -> runOnUiThread(W9InfoActivity.this::hideSpinner), 300);
                }

                // Appends one Sent/Received pair, each in byteArrayToString's bar-separated hex
                // form, to the test panel's log. The clear button empties this log.
                @Override
                public void onDataReceived(byte[] receivedData, byte[] sentData)
                {
                    // Display sent data and response
                    mTestResultEdit.setText(mTestResultEdit.getText()+
                            "Sent:    " + byteArrayToString(sentData) + "\n" +
                            "Received:" + byteArrayToString(receivedData) + "\n");
                }

                // A valid id is shown and also stored as the tag, which onComplete later compares
                // against. The value style marks it as read from the device. An invalid reply
                // blanks both the text and the tag.
                @Override
                public void onTx75IdReceived(boolean valid, int tx75Id)
                {
                    if (valid)
                    {
                        runOnUiThread(() -> {
                            mTx75IdText.setText(String.valueOf(tx75Id));
                            mTx75IdText.setTag(String.valueOf(tx75Id));
                            TextViewCompat.setTextAppearance(mTx75IdText, valueTextStyle);
                        });
                    } else {
                        runOnUiThread(() -> {
                            mTx75IdText.setText("");
                            mTx75IdText.setTag("");
                        });
                    }
                }

                // Handled the same way as the id: the tag and text follow the device's value, or
                // both become empty when the reply is invalid.
                @Override
                public void onTx75DomainReceived(boolean valid, int domain)
                {
                    if (valid)
                    {
                        runOnUiThread(() -> {
                            mDomainText.setText(String.valueOf(domain));
                            mDomainText.setTag(String.valueOf(domain));
                            TextViewCompat.setTextAppearance(mDomainText, valueTextStyle);
                        });
                    } else {
                        runOnUiThread(() -> {
                            mDomainText.setText("");
                            mDomainText.setTag("");
                        });
                    }
                }

                // The type arrives as an index into W9Api.TX_TYPES, and its name, not the number,
                // is shown and tagged. An out-of-range index such as -1 or TX_TYPES.length leaves
                // both text and tag unchanged.
                @Override
                public void onTx75TypeReceived(boolean valid, int txType)
                {
                    if (valid)
                    {
                        runOnUiThread(() -> {
                            if (txType >= 0 && txType < W9Api.TX_TYPES.length)
                            {
                                mTx75TypeText.setText(W9Api.TX_TYPES[txType]);
                                mTx75TypeText.setTag(W9Api.TX_TYPES[txType]);
                                TextViewCompat.setTextAppearance(mTx75TypeText, valueTextStyle);
                            }
                        });
                    } else {
                        runOnUiThread(() -> {
                            mTx75TypeText.setText("");
                            mTx75TypeText.setTag("");
                        });
                    }
                }

                // Invalid replies are ignored. When the device reports inactive, the activity at
                // once writes activated = true inside a start/complete config pair and then sends
                // w9Disconnect. When it is active, only the send button label changes, to
                // Deactivate, matching its click handler, which writes activated = false.
                @Override
                public void onActivatedReceived(boolean valid, boolean activated)
                {
                    if (!valid)
                        return;

                    if (!activated)
                    {
                        runOnUiThread(() -> {

                            mTestSendButton.setText("Activate");

                            if (DeviceScanActivity.debugMode) {
                                DeviceScanActivity.logInfo(TAG, "W9 is not activated, activating now...");
                            }
                            showSpinner("Not activated, activating now...");
                            mBleConnection.w9ApiImpl.w9StartConfig();
                            mBleConnection.w9ApiImpl.w9SetActivated(true);
                            mBleConnection.w9ApiImpl.w9CompleteConfig();
                            mBleConnection.w9ApiImpl.w9Disconnect();

                        });
                    } else {
                        if (DeviceScanActivity.debugMode) {
                            DeviceScanActivity.logInfo(TAG, "W9 is activated.");
                        }
                        runOnUiThread(() -> mTestSendButton.setText("Deactivate"));
                    }
                }
            };

        }
    };

    /**
     * infoTextStyle marks a value typed in the dialog but not yet read back, and valueTextStyle
     * marks one reported by the device. Both hold style resource ids set in onCreate.
     */
    private int infoTextStyle;
    private int valueTextStyle;

    /**
     * Debug test panel, looked up and shown only when DEBUG_TEST is true. mTestResultEdit collects
     * the Sent/Received log written by onDataReceived.
     */
    private LinearLayout mTestLayout;
    private EditText mTestByte1Edit;
    private EditText mTestByte2Edit;
    private EditText mTestByte3Edit;
    private EditText mTestByte4Edit;
    private EditText mTestByte5Edit;
    private EditText mTestByte6Edit;
    private EditText mTestByte7Edit;
    private EditText mTestByte8Edit;
    private TextView  mTestResultEdit;
    private Button mTestClearButton;
    private Button mTestSendButton;

    /**
     * Set by the connect broadcast and cleared by the disconnect broadcast and by the pending
     * close.
     */
    private boolean mConnected = false;
    /**
     * gattConnectionAttempts counts retries since connectToDevice reset it. gattShouldReconnect
     * holds the result of the latest connect call and is cleared once a connection is reported or
     * the pending close runs.
     */
    private static final int MAX_GATT_CONNECTION_ATTEMPTS = 10;
    private int gattConnectionAttempts = 0;
    private boolean gattShouldReconnect = false;
    /**
     * Runs the reconnect, the service-discovery follow-up and the close queued by onPause, all on
     * the thread that created it in onCreate.
     */
    private Handler mHandler;
    /** The close that onPause queued on mHandler, until it has run. */
    private Runnable mPendingClose;
    private BleConnection mBleConnection;
    private String mDeviceAddress;

    /**
     * One inner list per GATT service, filled by iterateThroughServices and searched by
     * iterateThroughChar. It stays empty until services are discovered, so a search before then
     * returns null.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    private TextView toolbarText;
    private TextView mDomainText;
    private TextView mTx75IdText;
    private TextView mTx75TypeText;

    /**
     * Set each time showConfigTx75Dialog opens the dialog. The forwarding onComplete finds the
     * dialog by its fragment tag instead of through this field.
     */
    private EditW9Tx75IdDialog mEditW9Tx75IdDialog;
    /**
     * When true, onCreate shows the test panel and wires its buttons.
     */
    private static final boolean DEBUG_TEST = true;
    /**
     * Kept separate from mHandler because onDataEndWrite removes every message on this handler. A
     * shared handler would also cancel a queued reconnect, service setup or pending close.
     */
    private Handler mDialogHandler;

    /**
     * Builds a new BleConnection with this activity's action strings and starts a connection. If
     * initialize fails, the activity finishes and no connect is attempted. The attempt counter is
     * reset here, so each new connection gets the full retry budget.
     */
    private void connectToDevice(String address) {
        mBleConnection = new BleConnection(this, ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED,
                ACTION_GATT_SERVICES_DISCOVERED, ACTION_DATA_AVAILABLE, ACTION_FAILED_TO_WRITE_DATA, ACTION_DFU_PROGRESS);
        if (!mBleConnection.initialize()) {
            if (DeviceScanActivity.debugMode)
                DeviceScanActivity.logError(TAG, "Unable to initialize Bluetooth");
            finish();
            return;
        }
        // Automatically connects to the device upon successful start-up initialization.

        if (DeviceScanActivity.debugMode)
            DeviceScanActivity.logVerbose(TAG, "Connecting after we bonded to the BluetoothLeService to [" + address + "]");
        gattConnectionAttempts = 0;
        gattShouldReconnect = mBleConnection.connect(address);
    }

    /**
     * Reads the device address extra, wires the views and buttons, empties the tags, then shows
     * the spinner and connects. The receiver is not registered yet: onResume, which runs after
     * this, registers it and repeats the connect request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (DeviceScanActivity.debugMode)
            DeviceScanActivity.logDebug(TAG, "---------- OnCreate ----------------");

        super.onCreate(savedInstanceState);

        if (DeviceScanActivity.overrideAppType)
            getTheme().applyStyle(R.style.AppTheme_full, true);

        setContentView(R.layout.activity_w9_info);

        final Intent intent = getIntent();
        mDeviceAddress = intent.getStringExtra("DEVICE_ADDRESS");

        toolbarText = findViewById(R.id.tv_header_title);
        toolbarText.setText(getText(R.string.W9_ACTIVITY_HEADER));

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");

            toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.colorActiveTab), PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }

        mDomainText = findViewById(R.id.domain_value);
        mTx75IdText = findViewById(R.id.tx75_id_value);
        mTx75IdText = findViewById(R.id.tx75_id_value);
        mTx75TypeText = findViewById(R.id.tx75_type_value);

        if (DEBUG_TEST)
        {
            mTestLayout = findViewById(R.id.test_layout);
            mTestLayout.setVisibility(View.VISIBLE);
            mTestByte1Edit = findViewById(R.id.test_byte_1_value);
            mTestByte2Edit = findViewById(R.id.test_byte_2_value);
            mTestByte3Edit = findViewById(R.id.test_byte_3_value);
            mTestByte4Edit = findViewById(R.id.test_byte_4_value);
            mTestByte5Edit = findViewById(R.id.test_byte_5_value);
            mTestByte6Edit = findViewById(R.id.test_byte_6_value);
            mTestByte7Edit = findViewById(R.id.test_byte_7_value);
            mTestByte8Edit = findViewById(R.id.test_byte_8_value);
            mTestResultEdit = findViewById(R.id.test_result_text);
            mTestClearButton = findViewById(R.id.test_clear_button);
            mTestClearButton.setOnClickListener(v ->
            {
                mTestByte1Edit.setText("");
                mTestByte2Edit.setText("");
                mTestByte3Edit.setText("");
                mTestByte4Edit.setText("");
                mTestByte5Edit.setText("");
                mTestByte6Edit.setText("");
                mTestByte7Edit.setText("");
                mTestByte8Edit.setText("");
                mTestResultEdit.setText("");
            });
            mTestSendButton = findViewById(R.id.test_send_button);
            // The send button always writes activated = false, bracketed by start and complete
            // config.
            mTestSendButton.setOnClickListener(v ->
            {
                showSpinner("Writing data");
                mBleConnection.w9ApiImpl.w9StartConfig();
                mBleConnection.w9ApiImpl.w9SetActivated(false);
                mBleConnection.w9ApiImpl.w9CompleteConfig();
            });
        }

        findViewById(R.id.config_tx75_button).setOnClickListener(v -> showConfigTx75Dialog());

        infoTextStyle = R.style.GreyText;
        valueTextStyle = R.style.InfoValue;

        mHandler = new Handler();
        mDialogHandler = new Handler();

        // Tags must be non-null before onComplete runs, because it calls getTag().toString().
        // Starting at "" means any non-negative dialog value counts as changed and is written
        // until the device reports its values.
        clearAllTags();

        showSpinner("Connecting");
        connectToDevice(mDeviceAddress);
    }

    private void clearAllTags()
    {
        mDomainText.setTag("");
        mTx75IdText.setTag("");
        mTx75TypeText.setTag("");
    }

    /**
     * Blanks the displayed values but leaves the tags, so onComplete still compares against the
     * last device values.
     */
    private void refresh()
    {
        mDomainText.setText("");
        mTx75IdText.setText("");
        mTx75TypeText.setText("");
    }

    private void hideSpinner() { loadingSpinner.dismiss("from hideSpinner"); }

    /**
     * Passes finish as the spinner's callback, so whatever the spinner invokes it for ends this
     * activity.
     */
    private void showSpinner(String text) {
        loadingSpinner.show(text, 0, W9InfoActivity.this::finish, 0);
    }

    @Override
    protected void onResume() {
        if (DeviceScanActivity.debugMode)
            DeviceScanActivity.logDebug(TAG, "---------- OnResume ----------------");

        super.onResume();

        DeviceScanActivity.dontStopScanningOnPause = false;
        DeviceScanActivity.mWantToScan = false;

        // The receiver is registered here and unregistered in the delayed task queued by onPause,
        // so registrations and removals stay paired across pause and resume. A task still waiting
        // from a short pause runs now, before the new registration and connect.
        runPendingClose();
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        if (mBleConnection != null) {
            if (DeviceScanActivity.debugMode)
                DeviceScanActivity.logDebug(TAG, "Connecting after Resume to [" + mDeviceAddress + "]");
            // Right after onCreate, this is a second connect to the same address. After a pause,
            // it reopens the link the pending close shut, and its result again arms the retry
            // logic.
            boolean result = mBleConnection.connect(mDeviceAddress);
            gattShouldReconnect = result;

            if (DeviceScanActivity.debugMode)
                DeviceScanActivity.logDebug(TAG, "Connect request result = " + result);
        }
    }

    @Override
    public synchronized void onBackPressed() {
        if (DeviceScanActivity.debugMode)
            DeviceScanActivity.logDebug(TAG, "---------- OnBackPressed ----------------");

        super.onBackPressed();
    }

    /**
     * Dismisses the spinner and sends w9Disconnect at once, but defers unregistering and closing
     * by 100 ms through mPendingClose. If the activity resumes or is destroyed first,
     * runPendingClose runs that task immediately instead.
     */
    @Override
    protected void onPause() {
        if (DeviceScanActivity.debugMode)
            DeviceScanActivity.logDebug(TAG, "---------- OnPause ----------------");

        loadingSpinner.dismiss("");

        DeviceScanActivity.mWantToScan = false;
        invalidateOptionsMenu();
        if (mBleConnection != null)
        {
            mBleConnection.w9ApiImpl.w9Disconnect();
        }

        // Assigning mPendingClose inside the postDelayed call lets runPendingClose find and cancel
        // this exact Runnable. The task clears the field first, so a later runPendingClose does
        // not run it again.
        mHandler.postDelayed(mPendingClose = () -> {
            mPendingClose = null;
            gattShouldReconnect = false;
            unregisterReceiver(mGattUpdateReceiver);
            mConnected = false;
            if (mBleConnection != null) {
                mBleConnection.close();
            }
        }, 100);

        super.onPause();
    }

    /**
     * The pending close must run before mBleConnection is cleared. Otherwise its null check would
     * skip close and leave the connection open.
     */
    @Override
    protected void onDestroy() {
        if (DeviceScanActivity.debugMode)
            DeviceScanActivity.logDebug(TAG, "---------- OnDestroy ----------------");
        runPendingClose();
        mBleConnection = null;
        super.onDestroy();
    }

    /** Runs at once the close that onPause queued, if it is still waiting. */
    private void runPendingClose() {
        if (mPendingClose != null) {
            // Removing the task from mHandler first keeps the delayed copy from running a second
            // time, since unregisterReceiver throws for a receiver that is no longer registered.
            mHandler.removeCallbacks(mPendingClose);
            mPendingClose.run();
        }
    }

    /**
     * These five actions are the only ones registered. The receiver handles only the broadcasts
     * that match them.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        intentFilter.addAction(ACTION_FAILED_TO_WRITE_DATA);
        return intentFilter;
    }

    /**
     * This rebuilds mGattCharacteristics with one list per service, in discovery order.
     * iterateThroughChar searches these lists. A null list leaves the previous contents in place.
     */
    private void iterateThroughServices(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;

        String uuidCharacteristic = null;
        String uuidService = null;

        ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available Services and Characteristics.
        for (BluetoothGattService gattService : gattServices) {
            if (DeviceScanActivity.debugMode)
                DeviceScanActivity.logDebug(TAG, "UUID Service: " + gattService.getUuid().toString());

            uuidService = gattService.getUuid().toString();

            final ArrayList<HashMap<String, String>> gattCharacteristicGroupData =
                    new ArrayList<>();

            final HashMap<String, String> currentServiceData = new HashMap<>();

            ArrayList<BluetoothGattCharacteristic> charas =
                    new ArrayList<BluetoothGattCharacteristic>();

            final List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            currentServiceData.put(LIST_UUID, uuidService);
            gattServiceData.add(currentServiceData);

            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (DeviceScanActivity.debugMode)
                    DeviceScanActivity.logDebug(TAG, "UUID Char: " + gattCharacteristic.getUuid().toString());
                charas.add(gattCharacteristic);
                final HashMap<String, String> currentCharaData = new HashMap<>();

                uuidCharacteristic = gattCharacteristic.getUuid().toString();
                // UUIDs that lookup does not recognise get the name "Unknown Characteristic" from
                // its default argument.
                currentCharaData.put(
                        LIST_NAME, SampleGattAttributes.lookup(uuidCharacteristic, "Unknown Characteristic"));
                currentCharaData.put(LIST_UUID, uuidCharacteristic);
                gattCharacteristicGroupData.add(currentCharaData);
            }
            mGattCharacteristics.add(charas);

            gattCharacteristicData.add(gattCharacteristicGroupData);
        }
    }

    /**
     * Map keys for the per-service and per-characteristic entries built in iterateThroughServices.
     */
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";

    public FragmentManager getMyFragmentManager()
    {
        return (getSupportFragmentManager());
    }

    /**
     * Passes the currently displayed domain, id and type name as strings. The dialog is shown
     * under the tag w9_config_dialog, which the forwarding onComplete uses to find it again.
     */
    private void showConfigTx75Dialog() {
        FragmentManager fm = getSupportFragmentManager();
        mEditW9Tx75IdDialog = EditW9Tx75IdDialog.newInstance();

        Bundle args = new Bundle();

        args.putString("DomainValue", mDomainText.getText().toString());
        args.putString("Tx75IdValue", mTx75IdText.getText().toString());
        args.putString("TxTypeValue", mTx75TypeText.getText().toString());
        mEditW9Tx75IdDialog.setArguments(args);

        mEditW9Tx75IdDialog.show(fm, "w9_config_dialog");
    }

    /**
     * Within one service, the break keeps the first match, but the search goes on through later
     * services. If services A and B both hold the UUID, B's characteristic is returned. Returns
     * null when no list contains it.
     */
    private BluetoothGattCharacteristic iterateThroughChar(UUID cUUID) {
        BluetoothGattCharacteristic retValue = null;

        // Loops through available Services and Characteristics; a later match overrides an earlier one.
        for (ArrayList<BluetoothGattCharacteristic> listOfCharacteristics : mGattCharacteristics) {
            for (int i = 0; i < listOfCharacteristics.size(); i++) {

                if (listOfCharacteristics.get(i).getUuid().equals(cUUID)) {

                    retValue = listOfCharacteristics.get(i);
                    break;
                }
            }

        }

        return retValue;
    }

    /**
     * Handles only the W9TxType field, passing it on to the open Tx75 dialog, which is found by
     * its fragment tag. Any other field name is ignored.
     */
    @Override
    public void onComplete(String data, String fieldName) {
        if (fieldName.equals("W9TxType"))
        {
            //
            // Sent from the fragment Activity, but we then forward it to the dialog.
            //
            ((EditW9Tx75IdDialog) getSupportFragmentManager().findFragmentByTag("w9_config_dialog")).onComplete(data, fieldName);
        }
    }

    /**
     * Receives the dialog's final values and writes only those that differ from the tags, i.e.
     * from the last device reports. Each write shows the new value in info style, runs
     * start/set/complete config, then reads the field back so the device callback restores value
     * style and updates the tag. Example: tag "12" and domain 15 give "15", which differs, so 15
     * is written and read back. With tag "" and domain -1, intToString gives "", so nothing is
     * sent.
     */
    @Override
    public void onComplete(int domain, int tx75Id, int txType) {
        // The type is compared by name, since the tag holds TX_TYPES[index] from the device. Index
        // 2 is written only if TX_TYPES[2] differs from the tag, and an out-of-range index skips
        // the type entirely.
        if (txType >= 0 && txType < W9Api.TX_TYPES.length) {
            if (!mTx75TypeText.getTag().toString().equals(W9Api.TX_TYPES[txType])) {
                mTx75TypeText.setText(W9Api.TX_TYPES[txType]);
                TextViewCompat.setTextAppearance(mTx75TypeText, infoTextStyle);
                showSpinner("Writing data");
                mBleConnection.w9ApiImpl.w9StartConfig();
                mBleConnection.w9ApiImpl.w9SetTx75Type(txType);
                mBleConnection.w9ApiImpl.w9CompleteConfig();
                mBleConnection.w9ApiImpl.w9GetTx75Type();
            }
        }

        if (!mDomainText.getTag().toString().equals(intToString(domain))) {
            mDomainText.setText(intToString(domain));
            TextViewCompat.setTextAppearance(mDomainText, infoTextStyle);
            showSpinner("Writing data");
            mBleConnection.w9ApiImpl.w9StartConfig();
            mBleConnection.w9ApiImpl.w9SetTx75Domain(domain);
            mBleConnection.w9ApiImpl.w9CompleteConfig();
            mBleConnection.w9ApiImpl.w9GetTx75Domain();
        }

        if (!mTx75IdText.getTag().toString().equals(intToString(tx75Id))) {
            mTx75IdText.setText(intToString(tx75Id));
            TextViewCompat.setTextAppearance(mTx75IdText, infoTextStyle);
            showSpinner("Writing data");
            mBleConnection.w9ApiImpl.w9StartConfig();
            mBleConnection.w9ApiImpl.w9SetTx75Id(tx75Id);
            mBleConnection.w9ApiImpl.w9CompleteConfig();
            mBleConnection.w9ApiImpl.w9GetTx75Id();
        }
    }

    /**
     * Renders bytes as two-digit lowercase hex between bars. {0x0A, -1} gives "|0a|ff|", an empty
     * array gives "|", and null gives "|NULL|".
     */
    private String byteArrayToString(byte[] data)
    {
        String dataAsString = "";

        if (data == null)
            return "|NULL|";

        dataAsString += "|";

        for (int i=0; i<data.length; i++)
        {
            dataAsString += String.format("%02x",data[i]) + "|";
        }

        return dataAsString;
    }

    /**
     * Negative values map to "", which matches the empty tag left by an invalid device reply, so a
     * negative dialog value then counts as unchanged.
     */
    private String intToString(int val)
    {
        if (val < 0)
            return "";

        return String.valueOf(val);
    }

    /**
     * Like intToString(int), but returns defaultIfZero for 0. For example, (0, "n/a") gives "n/a"
     * and (5, "n/a") gives "5".
     */
    private String intToString(int val, String defaultIfZero)
    {
        if (val < 0)
            return "";

        if (val == 0)
            return defaultIfZero;

        return String.valueOf(val);
    }

    /**
     * Returns val when str does not parse, because "abc", "" and null all make parseInt throw
     * NumberFormatException, which is caught here. Example: ("42", 7) gives 42, and ("x", 7) gives
     * 7.
     */
    private int stringToIntDefault(String str, int val)
    {
        int returnVal = val;

        try {
            returnVal = Integer.parseInt(str);
        }
        catch (NumberFormatException e)
        {
        }

        return returnVal;
    }
}
