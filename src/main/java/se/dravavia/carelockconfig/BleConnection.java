/*
 * Manages one Android GATT client connection to a Bluetooth LE device. It covers setup
 * (initialize, connect), a service-discovery watchdog, enabling notifications, and a single
 * serialized queue for all characteristic writes. The write methods put data into BleWriteQueue,
 * and a BleWriteThread repeatedly calls processNextItem(). That call blocks in getNextData() until
 * the previous write has been confirmed through onCharacteristicWrite() → writeIsComplete(), and,
 * if a reply was requested, until onCharacteristicChanged() → responseReceived() or a timeout.
 * Connection, data, failure and progress events go out as Intents, using the action strings passed
 * to the constructor. initialize() must succeed before connect(), and the write methods drop data
 * unless the GATT callback has reported a connection.
 */
package se.dravavia.carelockconfig;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

/**
 * Manages the connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BleConnection {
    /**
     * Default tag for every log helper; the queue's log lines append "- Queue -" and, where known,
     * the target's tag suffix.
     */
    private final String TAG = "MyApp_BtSvc";

    // Request high connection priority once the services have been discovered.
    private static final boolean useHighConnectionPriority = true;

    /**
     * Intent action names supplied by the creator, one per event kind. Every broadcast from this
     * class uses one of them, so receivers register for whatever values the creator chose.
     */
    private final String ACTION_GATT_CONNECTED;
    private final String ACTION_GATT_DISCONNECTED;
    private final String ACTION_GATT_SERVICES_DISCOVERED;
    private final String ACTION_DATA_AVAILABLE;
    private final String ACTION_FAILED_TO_WRITE_DATA;
    /**
     * Action for upload progress broadcasts. These are sent from writeIsComplete() only after
     * startReportingDataSentProgress() has set a positive byte total.
     */
    private final String ACTION_DFU_PROGRESS;
    /**
     * Used both to obtain the BluetoothManager in initialize() and as the sender of every
     * broadcast.
     */
    private final Context mContext;

    // Set when onServicesDiscovered() has reported a successful service discovery
    private boolean serviceDiscovered = false;

    /**
     * Outer connection state. connect() sets it to STATE_CONNECTING, and onConnectionStateChange()
     * sets it to connected or disconnected. The write methods silently return unless it is
     * STATE_CONNECTED. The queue keeps its own separate copy in BleWriteQueue.connectionState.
     */
    private int mConnectionState = STATE_DISCONNECTED;
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private static final boolean USE_DELAYED_SEND_FEEDBACK = true;

    /**
     * Extra keys used by all broadcasts: received bytes, the bytes last written to the same
     * characteristic (in progress broadcasts this key holds an int percentage instead), the
     * characteristic UUID as a string, and the device address.
     */
    public static final String EXTRA_DATA_RECEIVED = "com.example.bluetooth.le.EXTRA_DATA_RECEIVED";
    public static final String EXTRA_DATA_SENT = "com.example.bluetooth.le.EXTRA_DATA_SENT";
    public static final String EXTRA_CHARACTERISTIC_UUID = "com.example.bluetooth.le.EXTRA_CHARACTERISTIC";
    public static final String EXTRA_BLE_ADDRESS = "com.example.bluetooth.le.EXTRA_BLE_ADDRESS";

    /**
     * Watchdog delay after discoverServices(). If onServicesDiscovered() has not reported success
     * by then, the connection is dropped.
     */
    private static final long RETRY_SERVICE_DISCOVERY_DELAY = 1500;
    /**
     * Pause between the connected callback and starting service discovery. It is posted on the
     * main looper, not run inside the callback.
     */
    private static final long DELAY_AFTER_CONNECTION = 100;
    private static final int SEND_QUEUE_RETRIES = 3;                            // We will try to send data max 4 times (original + 3 retries)
    private static final int SEND_QUEUE_RETRY_WAIT = 100;                        // Wait 100 ms after a failed attempt to send data
    private static final int SEND_QUEUE_WAIT_AFTER_EACH_PACKET = 7;            // Wait at least 7 ms before sending another packet
    /**
     * Measured from time_for_last_ble_successful_write_request, which is stamped when a write is
     * handed to the stack, not when the data was queued.
     */
    private static final int SEND_QUEUE_TIMEOUT_WAITING_FOR_SUCCESSFUL_WRITE = 5007; // Wait max 5 seconds for a reply from the Bluetooth LE stack that the send request succeeded
    /**
     * Measured from time_for_last_ble_write_success, which writeIsComplete() stamps when the stack
     * confirms a write.
     */
    private static final int SEND_QUEUE_TIMEOUT_WAITING_FOR_RESPONSE = 1007;        // Wait max about 1 second for a response from the device after we did a successful write to the Bluetooth Stack

    /**
     * Address of the current device. connect() sets it and the disconnected callback clears it.
     * Every broadcast carries it as EXTRA_BLE_ADDRESS, and connect() compares against it to decide
     * whether the existing GATT object can be reused.
     */
    private String mBluetoothDeviceAddress ;
    /**
     * Static, so it is shared by every BleConnection instance. initialize() creates the manager
     * only once but re-reads the adapter on every call.
     */
    private static BluetoothManager mBluetoothManager;
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Non-null from a successful connectGatt() until close(). Most public methods return early or
     * fail when it is null.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * RSSI value and the time it arrived, both written by onReadRemoteRssi(). getRemoteRssi()
     * treats a value older than 2 s as absent.
     */
    private int remoteRssi = 0;
    private long remoteRssiTime = 0;
    /**
     * Counts failed completions of the item at the head of the queue. writeIsComplete() increments
     * it on each retried failure and resets it on success or when the item is dropped;
     * setConnectionState(STATE_CONNECTED) also resets it.
     */
    private int sendRetryCount = 0;

    /**
     * These tables are only cleared in the constructor. The progress counters that
     * writeIsComplete() updates are the same-named int fields inside BleWriteQueue, which hide
     * these names there.
     */
    private final Hashtable<UUID, Integer> totalDataToBeSent = new Hashtable<UUID, Integer>();
    private final Hashtable<UUID, Integer> dataAlreadySent = new Hashtable<UUID, Integer>();

    // Byte sizes
    private int tm2QueueSize;
    /**
     * Per-target byte counts of queued data, guarded by the queue's monitor. add() raises them and
     * decreaseQueueSizeCount() lowers them. A rise from 0 fires the target's onDataStartWrite(); a
     * fall back to 0, a disconnect, or the writer thread ending fires onDataEndWrite().
     */
    private int aceQueueSize;
    private int w9QueueSize;

    /**
     * Each API object gets a back-reference to this connection. Its callback object receives the
     * start and end write notifications for its target.
     */
    public final AceApiImpl aceApiImpl;
    public final Tm2ApiImpl tm2ApiImpl;
    public final W9ApiImpl w9ApiImpl;

    /**
     * Only stores configuration; it touches no Bluetooth API. The API objects receive this
     * instance before mContext and the action strings are assigned. initialize() and then
     * connect() must follow before anything can be sent.
     */
    public BleConnection(Context context, String actionGattConnected, String actionGattDisconnected,
                         String actionGattServicesDiscovered, String actionDataAvailable,
                         String actionFailedToWriteData, String actionDfuProgress)
    {
        aceApiImpl = new AceApiImpl(this);
        tm2ApiImpl = new Tm2ApiImpl(this);
        w9ApiImpl = new W9ApiImpl(this);

        mContext = context;
        ACTION_GATT_CONNECTED = actionGattConnected;
        ACTION_GATT_DISCONNECTED = actionGattDisconnected;
        ACTION_GATT_SERVICES_DISCOVERED = actionGattServicesDiscovered;
        ACTION_DATA_AVAILABLE = actionDataAvailable;
        ACTION_FAILED_TO_WRITE_DATA = actionFailedToWriteData;
        ACTION_DFU_PROGRESS = actionDfuProgress;

        totalDataToBeSent.clear();
        dataAlreadySent.clear();
    }

    /**
     * The UUID is not kept by the queue. Progress then counts bytes from every successful write on
     * any characteristic until the given total is reached.
     */
    public synchronized void startReportingDataSentProgress(UUID serviceUuid, int bytesToSend)
    {
        bleWriteQueue.startReportingDataSentProgress(serviceUuid, bytesToSend);
    }

    /**
     * True from the first non-empty TM2 add() until completions, drops or a disconnect bring the
     * TM2 byte count back to 0.
     */
    public boolean isTm2Writing()
    {
        logDebug(TAG, "TM2 write queue: " + tm2QueueSize);
        return bleWriteQueue.isTm2Writing();
    }

    public boolean isAceWriting()
    {
        logDebug(TAG, "ACE write queue: " + aceQueueSize);
        return bleWriteQueue.isAceWriting();
    }

    public boolean isW9Writing()
    {
        return bleWriteQueue.isW9Writing();
    }

    /**
     * Parses the UUID string on every call and compares it; a null UUID gives false.
     */
    private boolean isTm2Characteristic(UUID charactUuid)
    {
        return ((charactUuid != null) && (charactUuid.equals(UUID.fromString(SampleGattAttributes.TM2_CHARACTERISTIC))));
    }

    /**
     * Both ACE characteristics match here, so they share aceQueueSize and the ACE start and end
     * callbacks.
     */
    private boolean isAceCharacteristic(UUID charactUuid)
    {
        return ((charactUuid != null) &&
                ((charactUuid.equals(UUID.fromString(SampleGattAttributes.ACE_CHARACTERISTIC))) ||
                        (charactUuid.equals(UUID.fromString(SampleGattAttributes.ACE_AUTH_AND_STREAM_CHARACTERISTIC)))));
    }

    private boolean isW9Characteristic(UUID charactUuid)
    {
        return ((charactUuid != null) && (charactUuid.equals(UUID.fromString(SampleGattAttributes.W9_CHARACTERISTIC))));
    }

    /**
     * The head item stays in the queue while its write is in flight, so this returns false until
     * that write completes or is dropped. The call also logs the queue contents.
     */
    public boolean isWriteQueueEmpty()
    {
        return bleWriteQueue.isEmpty();
    }

    /**
     * Returns false without a GATT client; otherwise it returns whether the stack accepted the
     * request.
     */
    public boolean changeConnectionPriority(int connectionPriority)
    {
        if (mBluetoothGatt == null)
            return false;

        return mBluetoothGatt.requestConnectionPriority(connectionPriority);
    }

    /**
     * Only starts an asynchronous read; the value arrives later in onReadRemoteRssi() and is
     * fetched with getRemoteRssi(). When the adapter or GATT is missing, the first block only logs
     * unless the address is empty. The null-GATT check after it is what stops the call.
     */
    public boolean askForRemoteRssi()
    {
        if (mConnectionState != STATE_CONNECTED)
            return false;

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            logError("BluetoothAdapter not initialized in askForRemoteRssi()");
            if (mBluetoothDeviceAddress == null || mBluetoothDeviceAddress.length() == 0) {
                logError("The Bluetooth address is empty!");
                return false;
            }
        }
        if (mBluetoothGatt == null)
            return false;
        return mBluetoothGatt.readRemoteRssi();
    }

    /**
     * Returns 0 both before any reading (the timestamp is 0) and for stale readings. Example: at
     * now = 10000 with remoteRssiTime = 7500, 7500 < 8000 holds, so the result is 0.
     */
    public int getRemoteRssi()
    {
        if (remoteRssiTime < (System.currentTimeMillis() - 2000))
            return 0;
        else
            return remoteRssi;
    }

    /**
     * Returning true only means the stack accepted the request. The result arrives in
     * onServicesDiscovered(), which sets serviceDiscovered.
     */
    public boolean startServiceDiscovery() {
        if ((mConnectionState != STATE_CONNECTED) || (mBluetoothGatt == null)) {
            logError("Not connected to any device in startServiceDiscovery, exiting!");
            return false;
        }

        logVerbose("Attempting to start service discovery on "
                + mBluetoothGatt.getDevice().getAddress() + "...");

        // Cleared before the request so that the watchdog below only sees the outcome of this
        // attempt, not an earlier discovery.
        serviceDiscovered = false;
        if (!mBluetoothGatt.discoverServices()) {
            logError("BluetoothGatt#discoverServices() returned false!");
            return false;
        }
        // The watchdog is posted on the main looper, so it fires whichever thread called this
        // method.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(() -> {
            if (!serviceDiscovered) {
                logError("onServicesDiscovered() callback wasn't called "
                        + "within "+ RETRY_SERVICE_DISCOVERY_DELAY +" ms, disconnecting...");
                // This disconnect also stops and clears the write queue, and the later
                // disconnected callback closes the GATT client.
                disconnect(); // onConnectionStateChange(gatt, status, newState) will be called
            }
        }, RETRY_SERVICE_DISCOVERY_DELAY);
        return true;
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Only newState is examined; status is not checked. A connection schedules discovery after
        // DELAY_AFTER_CONNECTION ms. A disconnection tears down the queue and the GATT client.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            long start = System.currentTimeMillis();
            logVerbose(TAG, "onConnectionStateChange enter");

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                logDebug("Connected to GATT server, will soon start Service Discovery...");

                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(() -> {
                    // close() may have run during the delay and nulled the client; in that case
                    // discovery is skipped.
                    if (mBluetoothGatt == null) return;
                    if (startServiceDiscovery()) {
                        logDebug("Successfully started Service Discovery");
                        // ACTION_GATT_CONNECTED is only broadcast once discovery has started. The
                        // queue is switched to connected at the same point, and
                        // setConnectionState(STATE_CONNECTED) clears any data queued before this
                        // moment.
                        broadcastUpdate(ACTION_GATT_CONNECTED);
                        bleWriteQueue.setConnectionState(STATE_CONNECTED);
                    } else {
                        logError("Failed to start Service Discovery, disconnecting now.");
                        disconnect(); // onConnectionStateChange(gatt, status, newState) will be called
                    }
                }, DELAY_AFTER_CONNECTION);

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The queue is switched first so that it drops queued data and fires end-of-write
                // callbacks before listeners hear about the disconnect.
                mConnectionState = STATE_DISCONNECTED;
                bleWriteQueue.setConnectionState(STATE_DISCONNECTED);
                logDebug("Disconnected from GATT server.");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
                // With the address forgotten, the next connect() to the same device creates a new
                // GATT client instead of reusing one; close() releases the current client here.
                mBluetoothDeviceAddress = null;
                close();
            }
            logVerbose(TAG, "onConnectionStateChange exit after "
                    + (System.currentTimeMillis() - start) + " ms");
        }

        // On success it requests a connection priority, broadcasts, and only then sets
        // serviceDiscovered for the watchdog. On a failed status the flag stays false, so the
        // watchdog disconnects when its delay runs out.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            long start = System.currentTimeMillis();
            logVerbose(TAG, "onServicesDiscovered enter");

            if (status == BluetoothGatt.GATT_SUCCESS) {
            	if (mBluetoothGatt != null)
                {
                	// Optimize the connection for speed instead of energy
                	if (useHighConnectionPriority)
                        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                	else
                		mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
                }
            	
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
                serviceDiscovered = true;
            } else {
                logError("onServicesDiscovered received: " + status);
            }

            logVerbose(TAG, "onServicesDiscovered exit after "
                    + (System.currentTimeMillis() - start) + " ms");
        }

        // Read results are only logged; they are neither broadcast nor passed to the queue.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

        	String name = nameFromCharacteristic(characteristic);
            logVerbose( name + ": onCharacteristicRead: "
                    + byteArrayToString(characteristic.getValue())
                    + "\nStatus = " + status);
        }

        // The completion is keyed by the characteristic UUID, but writeIsComplete() acts on the
        // head of the queue, since that is the item whose write is in flight.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status)
        {
            long start = System.currentTimeMillis();
            logVerbose(TAG, "onCharacteristicWrite enter");
            super.onCharacteristicWrite(gatt, characteristic, status);

            String name = nameFromCharacteristic(characteristic);
            logVerbose(name + ": onCharacteristicWrite: "
                    + byteArrayToString(characteristic.getValue()));

            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                logVerbose(name + ": onCharacteristicWrite: Successfully wrote "
                        + byteArrayToString(
                           bleWriteQueue.getLastDataWritten(characteristic.getUuid())));

                bleWriteQueue.writeIsComplete((characteristic.getUuid()), true);
            }
            else
            {
                logError(name + ": onCharacteristicWrite: Failed to write "
                        + byteArrayToString(
                           bleWriteQueue.getLastDataWritten(characteristic.getUuid())));

                bleWriteQueue.writeIsComplete((characteristic.getUuid()), false);
            }

            logVerbose(TAG, "onCharacteristicWrite exit after "
                    + (System.currentTimeMillis() - start) + " ms");
        }

        // Received data is broadcast first, paired with the last bytes written to that
        // characteristic. The queue is then released: responseReceived() clears the awaited reply
        // whichever characteristic sent the notification.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
        		BluetoothGattCharacteristic characteristic)
        {
            long start = System.currentTimeMillis();
            logVerbose(TAG, "onCharacteristicChanged enter");

            String name = nameFromCharacteristic(characteristic);
            logVerbose(name + ": onCharacteristicChanged: "
                    + byteArrayToString(characteristic.getValue()));

            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);

            bleWriteQueue.responseReceived();

            logVerbose(TAG, "onCharacteristicChanged exit after "
                    + (System.currentTimeMillis() - start) + " ms");
        }

        // A failed read leaves the previous value and timestamp unchanged, so that value simply
        // ages out after 2 s.
        @Override
        public void onReadRemoteRssi (BluetoothGatt gatt, int rssi, int status)
        {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                remoteRssiTime = System.currentTimeMillis();
                remoteRssi = rssi;
            }
        }
    };

    private String nameFromCharacteristic(BluetoothGattCharacteristic characteristic) {
        return nameFromUUID(characteristic.getUuid());
    }

    /**
     * Compares the string form case-insensitively, since UUID.toString() gives lowercase hex while
     * the attribute constants may use any case. Used only for log text; a null UUID gives "Unknown
     * (null)".
     */
    public static String nameFromUUID(UUID charactUuid)
    {
        String name = "";
        if (charactUuid == null) {
            name = "Unknown (null)";
        } else if (charactUuid.toString().equalsIgnoreCase(
                SampleGattAttributes.TM2_CHARACTERISTIC)) {
            name = "TM2";
        } else if (charactUuid.toString().equalsIgnoreCase(
                SampleGattAttributes.ACE_CHARACTERISTIC)) {
            name = "ACE";
        } else if (charactUuid.toString().equalsIgnoreCase(
                SampleGattAttributes.ACE_AUTH_AND_STREAM_CHARACTERISTIC)) {
            name = "ACE Auth&Stream";
        } else if (charactUuid.toString().equalsIgnoreCase(
                SampleGattAttributes.W9_CHARACTERISTIC)) {
            name = "W9";
        } else {
            name = "Unknown";
        }
        return name;
    }

    /**
     * One pending write: its target, the bytes, and whether the queue must wait for a notification
     * before sending the next item. tagSuffix is computed once for log lines.
     */
    private class QueueData {
        public final UUID serviceUuid;
        public final UUID charactUuid;
        public byte[] data;
        public final boolean wait_for_response;
        public boolean sent;
        public final String tagSuffix;

        public QueueData(UUID serviceUuid, UUID charactUuid, byte[] data, boolean wait_for_response)
        {
            this.serviceUuid = serviceUuid;
            this.charactUuid = charactUuid;
            this.data = data;
            this.wait_for_response = wait_for_response;
            this.sent = false;

            // Checked in the same order as elsewhere, with ACE first; UUIDs matching none of the
            // targets get the unknown tag.
            if (isAceCharacteristic(charactUuid))
                tagSuffix = " - ACE -";
            else if (isTm2Characteristic(charactUuid))
                tagSuffix = " - TM2 -";
            else if (isW9Characteristic(charactUuid))
                tagSuffix = " - W9 -";
            else
                tagSuffix = " - Unknown target -";
        }
    }

    /**
     * Runs the write queue on its own thread, because getNextData() and processNextItem() block while
     * waiting for the stack and the device.
     */
    private class BleWriteThread implements Runnable {
        private final BleWriteQueue bleWriteQueue;
        /**
         * Only the loop itself sets this flag, so the thread ends only after processNextItem()
         * returns false.
         */
        private boolean stop_sending_data = false;

        public BleWriteThread(BleWriteQueue queue)
        {
            bleWriteQueue = queue;
        }

        @Override
        public void run() {
            while (stop_sending_data == false) {
                if (bleWriteQueue != null)
                {
                    // The thread runs until processNextItem() returns false: the queue was stopped, the
                    // connection was lost, or there is no GATT object. Any byte counters still
                    // above zero then get a final onDataEndWrite(), so listeners never stay in a
                    // writing state.
                    stop_sending_data = (bleWriteQueue.processNextItem() == false);
                    if (stop_sending_data) {
                        logVerbose(TAG + "- Queue -", "************* We want to stop processing the write queue, quitting.");
                        // The counters are guarded by the queue's monitor, as in add().
                        synchronized (bleWriteQueue) {
                            if (tm2QueueSize > 0) {
                                tm2ApiImpl.bluetoothServiceTm2Callback.onDataEndWrite();
                                tm2QueueSize = 0;
                            }
                            if (aceQueueSize > 0) {
                                aceApiImpl.bluetoothServiceAceCallback.onDataEndWrite();
                                aceQueueSize = 0;
                            }
                            if (w9QueueSize > 0) {
                                w9ApiImpl.bluetoothServiceW9Callback.onDataEndWrite();
                                w9QueueSize = 0;
                            }
                        }
                    }
                }
            }
            // These maxima are kept by the queue and never reset, so the values cover every thread
            // run since this connection object was built.
            logWarning(TAG,"Longest time we waited for the BLE stack to be ready: "+bleWriteQueue.longestTimeWeWaitedForBusyBle);
            logWarning(TAG,"Longest time we waited for remote device to reply: "+bleWriteQueue.longestTimeWeWaitedForResponse);
        }
    }

    /**
     * One queue per connection, shared by the writer thread, the GATT callback thread and the
     * callers of the write methods. Its entry points are synchronized on it, and
     * wait()/notifyAll() use that same monitor.
     */
    private final BleWriteQueue bleWriteQueue = new BleWriteQueue();
    /**
     * The write methods recreate this thread whenever it is not alive, because it ends each time
     * processNextItem() returns false, for example after a disconnect.
     */
    private Thread bleWriteThread = null;

    /**
     * FIFO of pending writes in which only one write is in flight at a time. The head item is
     * peeked, not removed, when its write is issued. It is removed on a confirmed write, on a
     * final failure, on a busy timeout, or when its service or characteristic cannot be found. The
     * flags ble_busy and waiting_for_response_from_characteristic hold back the next item.
     */
    private class BleWriteQueue {
        private final Queue<QueueData> sendQueue = new LinkedList<QueueData>();
        /**
         * Stamped just before each write call, before its outcome is known; the busy timeout in
         * getNextData() is measured from it.
         */
        private long time_for_last_ble_successful_write_request = 0;
        private long time_for_last_ble_initiated_write_request = 0;
        /**
         * Zero means no confirmed write is waiting for a reply. writeIsComplete() stamps it on
         * success; a new write, a timeout or a dropped item sets it back to 0.
         */
        private long time_for_last_ble_write_success = 0;
        /**
         * True from issuing a write until writeIsComplete() runs, or until getNextData() gives up
         * after the write timeout.
         */
        private boolean ble_busy = false;
        /**
         * processNextItem() clears this on entry. A stop therefore takes effect when the writer is
         * already waiting inside getNextData() or in the post-write pause. A stop set between
         * calls is overwritten by the next call.
         */
        private boolean stop_processing = false;
        /**
         * getNextData() returns null whenever this is not STATE_CONNECTED, which ends the writer
         * thread.
         */
        private int connectionState = STATE_DISCONNECTED;
        /**
         * Bytes most recently issued per characteristic. Broadcasts use them as EXTRA_DATA_SENT,
         * and progress counting uses their length.
         */
        private final Hashtable<UUID, byte[]> last_data_written = new Hashtable<UUID, byte[]>();
        /**
         * UUID of the characteristic whose reply is awaited, or null. Any notification clears it
         * through responseReceived().
         */
        private UUID waiting_for_response_from_characteristic = null;
        /**
         * Upload size in bytes for progress broadcasts; 0 switches progress reporting off.
         */
        private int totalDataToBeSent;
        private int dataAlreadySent;
        private long longestTimeWeWaitedForBusyBle = 0;
        private long longestTimeWeWaitedForResponse = 0;

        public BleWriteQueue() { }

        public long longestBleBusyTime()
        {
            return longestTimeWeWaitedForBusyBle;
        }

        public long longestResponseWaitTime()
        {
            return longestTimeWeWaitedForResponse;
        }

        public long now()
        {
            return System.currentTimeMillis();
        }

        /**
         * Starts a new progress run from zero; the UUID is ignored.
         */
        public synchronized void startReportingDataSentProgress(UUID charactUuid, int bytesToBeSent)
        {
            totalDataToBeSent = bytesToBeSent;
            dataAlreadySent = 0;
        }

        /**
         * Blocks until the queue has data, no write is in flight, and no reply is awaited. Each
         * pass waits only as long as the relevant timeout allows: the rest of the write timeout
         * while busy, or the rest of the response timeout after a confirmed write. After waking it
         * returns null on stop or disconnect, and otherwise drops timed-out writes or replies
         * before looping. Returns the head item without removing it.
         */
        synchronized QueueData getNextData()
        {
            // Captured once, from the characteristic awaited at entry. Log lines inside the loop
            // keep describing that item even after the state changes.
            String name = nameFromUUID(waiting_for_response_from_characteristic);
            byte[] lastData = getLastDataWritten(waiting_for_response_from_characteristic);
            while ((sendQueue.isEmpty()) ||
                    ble_busy ||
                    (waiting_for_response_from_characteristic != null))
            {
                long timeElapsedSinceLastSend =
                        (now() - time_for_last_ble_successful_write_request);
                long timeElapsedSinceSuccessfulWrite =
                        (now() - time_for_last_ble_write_success);
                // If none of the cases below applies, wait stays 0. With an empty queue the pass
                // then uses an untimed wait(0) until some notifyAll(); with data queued it
                // re-checks at once.
                long wait = 0;
                String waitingFor = "the write queue to get some data";
                String debugData = "sendQueue.size = " + sendQueue.size() + ", ";
                if ((waiting_for_response_from_characteristic != null) && (ble_busy == true))
                {
                    logVerbose(TAG + "- Queue (" + name + ")",
                        "Waiting for a write confirmation and will be waiting for response to " +
                        byteArrayToString(lastData) + " (" + debugData + ")" );

                    // Example: the write was issued 4000 ms ago, so wait = 5007 − 4000 = 1007 ms.
                    // The floor of 1 matters because wait(0) would block without a time limit once
                    // the timeout has already passed.
                    wait = (SEND_QUEUE_TIMEOUT_WAITING_FOR_SUCCESSFUL_WRITE -
                            timeElapsedSinceLastSend);
                    waitingFor = "a write confirmation";
                    if (wait < 1)
                        wait = 1;
                }
                else if ((time_for_last_ble_write_success != 0) &&
                          (waiting_for_response_from_characteristic != null))
                {
                    logVerbose(TAG + "- Queue (" + name + ")",
                            "Got a write confirmation and are now waiting for response to " +
                            byteArrayToString(lastData) + " (" + debugData + ")" );

                    // Example: the write was confirmed 300 ms ago, so wait = 1007 − 300 = 707 ms
                    // before the reply is given up.
                    wait = (SEND_QUEUE_TIMEOUT_WAITING_FOR_RESPONSE -
                            timeElapsedSinceSuccessfulWrite);
                    waitingFor = "a response from the remote device";
                    if (wait < 1)
                        wait = 1;
                }
                else if (ble_busy == true)
                {
                    logVerbose(TAG + "- Queue (" + name + ")",
                             "Waiting for a write confirmation (will not be waiting for any response) (" + debugData + ")");

                    wait = (SEND_QUEUE_TIMEOUT_WAITING_FOR_SUCCESSFUL_WRITE -
                            timeElapsedSinceLastSend);
                    waitingFor = "a write confirmation";
                    if (wait < 1) {
                        wait = 1;
                    }
                }

                // Waits with a time limit whenever a timeout applies, and without one only when
                // the queue is empty and nothing else is pending.
                if (((wait == 0) && sendQueue.isEmpty()) || (wait > 0))
                {
                    long start_time_waiting = now();
                    logVerbose(TAG + "- Queue (" + name + ")",
                               "Will wait for at most " + wait + " ms for " + waitingFor + "...");
                    try
                    {
                        // wait() releases the monitor, so add(), writeIsComplete(),
                        // responseReceived() and setConnectionState() can run and notify. An early
                        // wake-up just goes round the loop again, and interrupts are ignored.
                        wait(wait);
                    } catch (InterruptedException e) { }
                    logVerbose(TAG + "- Queue (" + name + ")",
                                "...Woke up after " + (now() - start_time_waiting) + " ms! " + debugData);
                }
                else
                    logVerbose(TAG + "- Queue (" + name + ")", "Nothing to wait for, continue with serving the next data to be sent.");

                // Recomputed because the wait may have lasted anywhere from almost nothing to the
                // full timeout.
                timeElapsedSinceLastSend =
                        (now() - time_for_last_ble_successful_write_request);
                timeElapsedSinceSuccessfulWrite =
                        (now() - time_for_last_ble_write_success);
                if ((waiting_for_response_from_characteristic != null) && (ble_busy == true))
                    debugData = "BLE is busy, waiting for response to " + byteArrayToString(lastData);
                else if (waiting_for_response_from_characteristic != null)
                    debugData = "BLE is NOT busy, waiting for response to " + byteArrayToString(lastData);
                else if (ble_busy == true)
                    debugData = "BLE is busy, not waiting for any response";
                debugData += " (sendQueue.size = "+sendQueue.size()+")";
                logVerbose(TAG + "- Queue (" + name + ")", debugData);

                // Something happened during wait:
                if (stop_processing || (connectionState != STATE_CONNECTED))
                {
                    logDebug ( TAG + "- Queue (" + name + ")", "************* Stop waiting for data to send... " +
                                "Connection status: " + connectionState + " " +
                                "stop_processing = " + stop_processing);
                    // The head item stays queued. A later connect clears it through
                    // setConnectionState(STATE_CONNECTED).
                    return null;
                }

                // Check that we haven't waited for too long time for the queue to become available again
                if ((ble_busy == true))
                {
                    // Tracks the longest busy wait; the writer thread reports it when it ends.
                    if (longestTimeWeWaitedForBusyBle < timeElapsedSinceLastSend)
                        longestTimeWeWaitedForBusyBle = timeElapsedSinceLastSend;

                    // Example: write issued at t = 0 and checked at t = 5008 gives 5008 > 5007.
                    // The stack is then treated as free and the head item is dropped along with
                    // its byte count. Listeners are told no reply came if one was expected.
                    if (timeElapsedSinceLastSend > SEND_QUEUE_TIMEOUT_WAITING_FOR_SUCCESSFUL_WRITE) {
                        ble_busy = false;
                        decreaseQueueSizeCount(sendQueue.poll()); // Remove the offending data from the queue
                        if (waiting_for_response_from_characteristic != null) {
                            logError(TAG + "- Queue (" + name + ")","************* Ignoring that the BLE stack " +
                                    "is busy, requested the data (" + byteArrayToString(lastData) + ") to be written " +
                                    timeElapsedSinceLastSend + " ms ago.");

                            logVerbose("Broadcasting no data received...");
                            // A data broadcast with null received bytes lets listeners tell a
                            // timeout apart from a real reply.
                            broadcastNoDataReceived(waiting_for_response_from_characteristic);
                            waiting_for_response_from_characteristic = null;
                        }
                        else {
                            logError(TAG + "- Queue (" + name + ")","************* Ignoring that the BLE stack " +
                                    "is busy, requested data to be written " +
                                    timeElapsedSinceLastSend + " ms ago.");
                        }
                        time_for_last_ble_write_success = 0;
                    }
                }

                // Check that we haven't waited for too long time for any response after successfully sending last data
                if ((time_for_last_ble_write_success != 0) && (waiting_for_response_from_characteristic != null))
                {
                    // Tracks the longest reply wait; the writer thread reports it when it ends.
                    if (longestTimeWeWaitedForResponse < timeElapsedSinceSuccessfulWrite)
                        longestTimeWeWaitedForResponse = timeElapsedSinceSuccessfulWrite;

                    // Example: confirmed at t = 1000 and checked at t = 2008 gives 1008 > 1007, so
                    // the reply is given up. The item was already removed when its write
                    // succeeded, so only the waiting state is cleared here.
                    if (timeElapsedSinceSuccessfulWrite > SEND_QUEUE_TIMEOUT_WAITING_FOR_RESPONSE) {
                        logError(TAG + "- Queue (" + name + ")","************* Ignoring that we should wait for a response " +
                                "to the data (" + byteArrayToString(lastData) + ") that was successfully written " +
                                timeElapsedSinceSuccessfulWrite + " ms ago.");
                        logVerbose("Broadcasting no data received...");
                        broadcastNoDataReceived(waiting_for_response_from_characteristic);
                        waiting_for_response_from_characteristic = null;
                        time_for_last_ble_write_success = 0;
                    }
                }
            }
            // peek() rather than poll(): the item stays at the head so a failed write can be
            // re-issued and a completion can remove it.
            QueueData data = sendQueue.peek();
            name = (data == null) ? "" : data.tagSuffix;
            lastData = (data == null) ? null : data.data;
            logVerbose(TAG + "- Queue -" + name, "************* Queue: Retrieving data from queue: " + byteArrayToString(lastData));
            return data;
        }

        /**
         * Same action as a real reply but with null received bytes. charactUuid must be non-null
         * because its string form is sent.
         */
        public synchronized void broadcastNoDataReceived(UUID charactUuid)
        {
            final Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            intent.putExtra(EXTRA_DATA_RECEIVED, (byte[]) null);
            intent.putExtra(EXTRA_DATA_SENT, last_data_written.get(charactUuid));
            intent.putExtra(EXTRA_CHARACTERISTIC_UUID, charactUuid.toString());
            intent.putExtra(EXTRA_BLE_ADDRESS, mBluetoothDeviceAddress);
            mContext.sendBroadcast(intent);
        }

        /**
         * Progress travels under EXTRA_DATA_SENT as an int percentage, so receivers must read that
         * key according to the action.
         */
        public synchronized void broadcastDataSentProgress(UUID charactUuid, int progress)
        {
            final Intent intent = new Intent(ACTION_DFU_PROGRESS);
            intent.putExtra(EXTRA_DATA_SENT, progress);
            intent.putExtra(EXTRA_CHARACTERISTIC_UUID, charactUuid.toString());
            intent.putExtra(EXTRA_BLE_ADDRESS, mBluetoothDeviceAddress);
            mContext.sendBroadcast(intent);
        }

        /**
         * Reports the bytes last issued to that characteristic, which is the item whose retries
         * ran out.
         */
        public synchronized void broadcastFailedToSendData(UUID charactUuid)
        {
            final Intent intent = new Intent(ACTION_FAILED_TO_WRITE_DATA);
            intent.putExtra(EXTRA_DATA_SENT, last_data_written.get(charactUuid));
            intent.putExtra(EXTRA_CHARACTERISTIC_UUID, charactUuid.toString());
            intent.putExtra(EXTRA_BLE_ADDRESS, mBluetoothDeviceAddress);
            mContext.sendBroadcast(intent);
        }

        /**
         * data must be non-null, since its length is read. The target's counter is raised first,
         * and onDataStartWrite() fires only on a rise from 0 with non-empty data; empty arrays are
         * queued without firing it. Characteristics outside the three targets are queued with no
         * counter. The callbacks run while this monitor is held.
         */
        public synchronized void add(UUID serviceUuid, UUID charactUuid, byte[] data, boolean wait_for_response) {
        	
        	if(isTm2Characteristic(charactUuid))
        	{
                // Example: with the TM2 count at 0, adding 20 bytes fires start and makes the
                // count 20. Adding 20 more gives 40 with no second start.
                if ((tm2QueueSize == 0) && (data.length > 0)) {
                    tm2ApiImpl.bluetoothServiceTm2Callback.onDataStartWrite();
                }
                tm2QueueSize += data.length;
        	}
        	else if(isAceCharacteristic(charactUuid))
        	{
                if ((aceQueueSize == 0) && (data.length > 0))
                    aceApiImpl.bluetoothServiceAceCallback.onDataStartWrite();
            	aceQueueSize += data.length; 
        	}
        	else if(isW9Characteristic(charactUuid))
        	{
                if ((w9QueueSize == 0) && (data.length > 0))
                    w9ApiImpl.bluetoothServiceW9Callback.onDataStartWrite();
	        	w9QueueSize += data.length;
        	}
        	
            QueueData qData = new QueueData(serviceUuid, charactUuid, data, wait_for_response);	                    

            logVerbose(TAG + "- Queue -" + qData.tagSuffix, "************* Queue: Adding data to queue: " + byteArrayToString(data));        	
        	if(isTm2Characteristic(charactUuid))
        		logVerbose(TAG + "- Queue -" + qData.tagSuffix,  "************* Queue: Size is now " + tm2QueueSize + " bytes");
        	else if(isAceCharacteristic(charactUuid))
        		logVerbose(TAG + "- Queue -" + qData.tagSuffix,  "************* Queue: Size is now " + aceQueueSize + " bytes");
        	else if(isW9Characteristic(charactUuid))
        		logVerbose(TAG + "- Queue -" + qData.tagSuffix,  "************* Queue: Size is now " + w9QueueSize + " bytes");

            sendQueue.offer(qData);
            // Wakes a writer waiting on an empty queue inside getNextData().
            notifyAll();
        }

        /**
         * Defaults to waiting for a reply after this write.
         */
        public synchronized void add(UUID serviceUuid, UUID charactUuid, byte[] data) {
            add(serviceUuid, charactUuid, data, true);
        }

        /**
         * Issues the head item with its own synchronous retry loop through doWriteBytes().
         * Attempts repeat while retries ≤ SEND_QUEUE_RETRIES, so at most four, 100 ms apart, until
         * the stack accepts one or a stop is requested. The item is not removed here; that is left
         * to writeIsComplete().
         */
        public synchronized boolean process() {
            stop_processing = false;
            QueueData data = getNextData();
            if (data != null)
            {
                logVerbose(TAG + "- Queue -" + data.tagSuffix, "************* Writing data: " + byteArrayToString(data.data));
                int retries = 0;
                ble_busy = false;
                time_for_last_ble_initiated_write_request = 0;
                while ((ble_busy == false) &&
                       (retries <= SEND_QUEUE_RETRIES) &&
                       (stop_processing == false))
                {
                    time_for_last_ble_successful_write_request = now();
                    time_for_last_ble_write_success = 0;
                    if (time_for_last_ble_initiated_write_request == 0)
                        time_for_last_ble_initiated_write_request = now();
                    // True only when the stack accepted the write, which also ends the retry loop.
                    ble_busy = doWriteBytes(data.data, data.serviceUuid, data.charactUuid);

                    waiting_for_response_from_characteristic =
                                   (data.wait_for_response) ?
                                    data.charactUuid : null;

                    if (ble_busy == false)
                    {
                        try
                        {
                            // Thread.sleep() keeps the queue's monitor, so other queue calls wait
                            // out these 100 ms.
                            Thread.sleep(SEND_QUEUE_RETRY_WAIT);
                        } catch (InterruptedException e) { }
                    }
                    retries++;
                }
                // After an accepted write, the bytes are recorded and the writer pauses
                // SEND_QUEUE_WAIT_AFTER_EACH_PACKET ms before returning.
                if (ble_busy == true) {
                    data.sent = true;
                    last_data_written.put(data.charactUuid, data.data);
                    if (retries == 1)
                        logVerbose(TAG + "- Queue -" + data.tagSuffix,  "************* Writing data SUCCESS on 1:st try!");
                    else
                        logDebug(TAG + "- Queue -" + data.tagSuffix,  "************* Writing data SUCCESS after " + retries + " times");
                    logDebug(TAG + "- Queue -" + data.tagSuffix,  "Will sleep now for " + SEND_QUEUE_WAIT_AFTER_EACH_PACKET + " ms...");
                    try
                    {
                        Thread.sleep(SEND_QUEUE_WAIT_AFTER_EACH_PACKET);
                    } catch (InterruptedException e) { }
                    logDebug(TAG + "- Queue -" + data.tagSuffix,  "Woke up after my sleep :)");
                }
                else
                {
                    data.sent = false;
                    last_data_written.put(data.charactUuid, data.data);
                    if (retries == 1)
                        logError(TAG + "- Queue -" + data.tagSuffix,  "************* Writing data FAILED after 1 try");
                    else
                        logError(TAG + "- Queue -" + data.tagSuffix,  "************* Writing data FAILED after " + retries + " tries");
                    if ((stop_processing) && DeviceScanActivity.debugMode)
                        logVerbose(TAG + "- Queue -" + data.tagSuffix,  "************* Failed to write because we want to stop processing the write queue.");
                    // No write is in flight, so no reply can come; clearing this stops
                    // getNextData() from waiting for one.
                    waiting_for_response_from_characteristic = null;
                }
                notifyAll();
                return (!stop_processing);
            }
            else {
                notifyAll();
                return false ;
            }
        }

        /**
         * Caller must hold the queue's monitor; every caller here is synchronized. A null from
         * poll() on an empty queue is ignored. Counts are floored at 0, and reaching 0 fires
         * onDataEndWrite(). Example: ACE count 30, removing a 30-byte item gives 0, so end fires
         * once and the count stays 0.
         */
        private void decreaseQueueSizeCount(QueueData data)
        {
            if (data == null)
                return;

            if (isTm2Characteristic(data.charactUuid)) {
                tm2QueueSize -= data.data.length;
                if (tm2QueueSize <= 0) {
                    tm2ApiImpl.bluetoothServiceTm2Callback.onDataEndWrite();
                    tm2QueueSize = 0;
                }
            }
            else if(isAceCharacteristic(data.charactUuid)) {
                aceQueueSize -= data.data.length;
                if (aceQueueSize <= 0) {
                    aceApiImpl.bluetoothServiceAceCallback.onDataEndWrite();
                    aceQueueSize = 0;
                }
            }
            else if(isW9Characteristic(data.charactUuid)) {
                w9QueueSize -= data.data.length;
                if (w9QueueSize <= 0) {
                    w9ApiImpl.bluetoothServiceW9Callback.onDataEndWrite();
                    w9QueueSize = 0;
                }
            }
        }

        /**
         * The writer thread's step. It waits for the next item, issues one write, marks the stack
         * busy, records whether a reply is awaited, and pauses at least 7 ms. A failed write is
         * not retried in a loop here: writeIsComplete() leaves the item at the head, so the next
         * call re-issues it. Returns false on stop, disconnect or a missing GATT client.
         */
        public synchronized boolean processNextItem() {
            stop_processing = false;
            QueueData data = getNextData();
            if (data != null)
            {
                // Recorded before the write, so the completion callback, retries and broadcasts
                // can look up these bytes.
                last_data_written.put(data.charactUuid, data.data);
                logVerbose(TAG + "- Queue -" + data.tagSuffix, "************* Writing data: " + byteArrayToString(data.data));

                // Returning false here makes the writer thread stop and end any ongoing write
                // notifications. The item stays in the queue. Data for a service or
                // characteristic the device lacks is dropped, so the items after it are still
                // sent.
                if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                    logError("BluetoothAdapter not initialized in process()");
                    return false;
                }
                // Looks the service up among those found by discovery; without discovery the
                // lookup finds nothing and the item is dropped.
                BluetoothGattService customBleService = mBluetoothGatt.getService(data.serviceUuid);
                if (customBleService == null) {
                    logDebug("Custom BLE Service not found (" + data.tagSuffix + ")");
                    decreaseQueueSizeCount(sendQueue.poll());
                    return (!stop_processing);
                }
                BluetoothGattCharacteristic writeBleCharacteristic = customBleService.getCharacteristic(data.charactUuid);
                if (writeBleCharacteristic == null) {
                    logDebug("Found no characteristic with the UUID " + data.charactUuid.toString());
                    decreaseQueueSizeCount(sendQueue.poll());
                    return (!stop_processing);
                }
                String name = nameFromUUID(data.charactUuid);

                // Set before the write call. The completion callback needs this monitor, so it can
                // only run once the pause below releases it, and it then finds these values in
                // place.
                ble_busy = true;
                time_for_last_ble_successful_write_request = now();
                time_for_last_ble_write_success = 0;
                writeBleCharacteristic.setValue(data.data);
                // A write the stack rejects outright gets no onCharacteristicWrite() callback, so
                // it is reported as a failed completion here. That drives the same retry and drop
                // logic as a failed callback, including the no-data broadcast for an awaited reply.
                if (mBluetoothGatt.writeCharacteristic(writeBleCharacteristic) == false)
                {
                    logError(name + ": Failed writing to Characteristic "+ byteArrayToString(data.data));
                    waiting_for_response_from_characteristic =
                            (data.wait_for_response) ?
                                    data.charactUuid : null;
                    writeIsComplete(data.charactUuid, false);
                }
                else
                {
                    logVerbose(name + ": Wrote to Characteristic: "+ byteArrayToString(data.data));
                    // The reply target is set while the monitor is still held, so an early
                    // notification cannot clear it before it exists.
                    waiting_for_response_from_characteristic =
                            (data.wait_for_response) ?
                                    data.charactUuid : null;
                }

                long wait_start = now();
                logVerbose(name + ": Waiting for "+ SEND_QUEUE_WAIT_AFTER_EACH_PACKET + " ms after sending data...");

                // Paces writes at least 7 ms apart. wait() is used instead of sleep so callbacks
                // can take the monitor meanwhile. It loops because a notify can end the wait
                // early. Example: woken after 3 ms, it waits again for max(1, 7 − 3) = 4 ms.
                while (now() - wait_start < SEND_QUEUE_WAIT_AFTER_EACH_PACKET) {
                        try {
                            wait(Math.max(1, SEND_QUEUE_WAIT_AFTER_EACH_PACKET - (now() - wait_start)));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                logVerbose(name + ": Waited for "+ (now() - wait_start) + " ms after sending data.");

                return (!stop_processing);
            }
            else
            {
                // getNextData() only returns null on stop or disconnect, so the writer thread
                // ends.
                notifyAll();
                return false;
            }
        }

        public synchronized boolean isTm2Writing() {return (tm2QueueSize > 0);}

        public synchronized boolean isAceWriting() {return (aceQueueSize > 0);}

        public synchronized boolean isW9Writing() {return (w9QueueSize > 0); }

        /**
         * Recounts bytes per target directly from the queue as a consistency check against the
         * running counters. The item currently being written still counts as queued.
         */
        public synchronized boolean isEmpty() {
            // Display the contents of the queue:
            if (sendQueue.isEmpty() == false) {
                int tm2QueuedBytesAnalyzed = 0;
                int aceQueuedBytesAnalyzed = 0;
                int w9QueuedBytesAnalyzed = 0;

                for (QueueData q : sendQueue) {
                    if (isTm2Characteristic(q.charactUuid))
                        tm2QueuedBytesAnalyzed += q.data.length;
                    else if (isAceCharacteristic(q.charactUuid))
                        aceQueuedBytesAnalyzed += q.data.length;
                    else if (isW9Characteristic(q.charactUuid))
                        w9QueuedBytesAnalyzed += q.data.length;
                }

                // Print queue if something looks fishy (bytes calculated from the queue isn't the
                // same as what we've calculated)
                logVerbose(TAG + "- Queue -", "sendQueue data:");
                for (QueueData q : sendQueue) {
                    // If a target's recount differs from its counter, every item of that target is
                    // logged at error level; the others are logged verbosely.
                    if ((isTm2Characteristic(q.charactUuid) && (tm2QueueSize != tm2QueuedBytesAnalyzed)) ||
                            (isAceCharacteristic(q.charactUuid) && (aceQueueSize != aceQueuedBytesAnalyzed)) ||
                            (isW9Characteristic(q.charactUuid) && (w9QueueSize != w9QueuedBytesAnalyzed))) {
                        logError(TAG + "- Queue -", "suffix: " + q.tagSuffix);
                        logError(TAG + "- Queue -", "wait for response: " + q.wait_for_response);
                        logError(TAG + "- Queue -", "data: " + byteArrayToString(q.data));
                    } else {
                        logVerbose(TAG + "- Queue -", "suffix: " + q.tagSuffix);
                        logVerbose(TAG + "- Queue -", "wait for response: " + q.wait_for_response);
                        logVerbose(TAG + "- Queue -", "data: " + byteArrayToString(q.data));
                    }
                }
            }
            else
                logVerbose(TAG + "- Queue -", "sendQueue is empty");

            return sendQueue.isEmpty();
        }

        /**
         * The null check is needed because Hashtable rejects null keys with an exception;
         * getNextData() passes null whenever no reply is awaited.
         */
        public synchronized byte[] getLastDataWritten(UUID charactUuid) {
            if (charactUuid == null)
                return null;
            else
                return last_data_written.get(charactUuid);
        }

        /**
         * Called from onCharacteristicWrite() and from processNextItem() when the stack rejects a
         * write outright. It always clears busy. On failure the head item stays for another
         * attempt until the retries run out, then it is dropped and reported. On success the item
         * is removed and the reply timer starts. Finally it updates the upload progress.
         */
        public synchronized void writeIsComplete(UUID charactUuid, boolean successful) {
            ble_busy = false;
            if (successful == false) {
                // Trace: failures while the count is 0, 1 and 2 are retried, raising it to 3. The
                // fourth failure finds 3 < 3 false and drops the item.
                if (sendRetryCount < SEND_QUEUE_RETRIES) {
                    logError(TAG + "- Queue -",  "Failed to send the data " + byteArrayToString(getLastDataWritten(charactUuid))+ ", trying again...");
                    // charactUuid must be non-null here. Any awaited reply for it is cancelled,
                    // because the write is re-issued and processNextItem() sets the wait again.
                    if (charactUuid.equals(waiting_for_response_from_characteristic)) {
                        waiting_for_response_from_characteristic = null;
                        time_for_last_ble_write_success = 0;
                    }
                    sendRetryCount++;
                    notifyAll();
                    return;
                }
                else {
                    // The retries are used up, so the item is dropped and listeners are told that
                    // the write failed. If a response was expected, they also get a broadcast with
                    // no received data, which lets them tell a timeout or failure apart from a
                    // real reply.
                    decreaseQueueSizeCount(sendQueue.poll());

                    sendRetryCount = 0;
                    logError(TAG + "- Queue -",  "************* Done writing (failed)");
                    broadcastFailedToSendData(charactUuid);
                    if (charactUuid.equals(waiting_for_response_from_characteristic))
                    {
                        logVerbose("Broadcasting no data received...");
                        broadcastNoDataReceived(waiting_for_response_from_characteristic);
                        waiting_for_response_from_characteristic = null;
                        time_for_last_ble_write_success = 0;
                    }
                }
            }
            else {
                // The item was in flight at the head, so poll() removes exactly that item and
                // lowers its target's byte count.
                decreaseQueueSizeCount(sendQueue.poll());
                sendRetryCount = 0;
                // Starts the reply timeout that getNextData() checks when a response is awaited.
                time_for_last_ble_write_success = now();
                logVerbose(TAG + "- Queue -",  "************* Done writing (success)");
            }
            // Wakes the writer so it can send the next item or re-issue the head item.
            notifyAll();

            // Check if we should broadcast feedback about how much data we have sent (for DFU)
            if (charactUuid != null)
            {
                // No progress run is active unless startReportingDataSentProgress() set a positive
                // total.
                if (totalDataToBeSent <= 0)
                {
                    return;
                }
                if (successful) {

                    // Example: total 1000, 180 bytes sent before, and a 20-byte write gives
                    // sentNow 200. Progress moves from 18% to 20%, so 20 is broadcast. An
                    // overshooting final write is capped at the total, so 100% is reached and the
                    // counters reset.
                    int total = totalDataToBeSent;
                    int sentBefore = dataAlreadySent;
                    // Uses the length of the bytes recorded for this characteristic when its write
                    // was issued.
                    int sentNow = sentBefore + getLastDataWritten(charactUuid).length;
                    if (sentNow > total)
                        sentNow = total;
                    dataAlreadySent = sentNow;
                    int progressBefore = (sentBefore * 100) / total;
                    int progressNow = (sentNow * 100) / total;

                    // Broadcast if the progress has changed:
                    if (progressNow != progressBefore) {
                        broadcastDataSentProgress(charactUuid, progressNow);
                    }

                    // Reset the counters when the upload is completed:
                    if (sentNow == total) {
                        dataAlreadySent = 0;
                    	totalDataToBeSent = 0;
                    }

                    logInfo(TAG, "Broadcasting data sent: "+sentNow+" of "+total+" bytes sent.");
                }
                else
                    logError(TAG, "Should be broadcasting data sent progress, but failed to write data!");
            }
            
        }

        // Called when data is received from the remote device
        public synchronized void responseReceived() {
            // Clears the wait whichever characteristic notified, and wakes the writer.
            waiting_for_response_from_characteristic = null;
            logVerbose(TAG + "- Queue -",  "************* Queue: Received response");
            notifyAll();
        }

        /**
         * Sets the current connection state.
         * Setting it to STATE_CONNECTED clears the write send queue and all states.
         * Going from STATE_CONNECTED to STATE_DISCONNECTED clears the write send queue
         * and ends any ongoing write.
         * @param state the new connection state
         */
        public synchronized void setConnectionState(int state) {
            // On connect the counters are zeroed without end callbacks, and every piece of queue
            // state is reset, including any data added before this call.
            if (state == STATE_CONNECTED) {
            	tm2QueueSize = 0;
            	aceQueueSize = 0;
            	w9QueueSize = 0;
            	
                waiting_for_response_from_characteristic =  null;
                ble_busy = false;
                last_data_written.clear();
                sendRetryCount = 0;
                sendQueue.clear();
            }
            
            // Only the connected-to-disconnected transition clears the queue and fires end
            // callbacks. disconnect(), the disconnected callback and close() can all set this
            // state, yet the callbacks fire once. ble_busy and last_data_written are left as they
            // are until the next connect.
            if ((connectionState == STATE_CONNECTED) && (state == STATE_DISCONNECTED)) {
            	
            	waiting_for_response_from_characteristic =  null;
            	sendQueue.clear();
            	
        		if (tm2QueueSize > 0) {
                    tm2ApiImpl.bluetoothServiceTm2Callback.onDataEndWrite();
                    tm2QueueSize = 0;
                }
        		
        		if (aceQueueSize > 0) {
                    aceApiImpl.bluetoothServiceAceCallback.onDataEndWrite();
                    aceQueueSize = 0;
                }
        		
        		if (w9QueueSize > 0) {
                    w9ApiImpl.bluetoothServiceW9Callback.onDataEndWrite();
                    w9QueueSize = 0;
                }
            }
            
            connectionState = state;
            logVerbose(TAG + "- Queue -",  "************* Queue: Setting connection state to " + state);
            // Wakes a writer blocked in getNextData() so it can see the new state; when not
            // connected it returns null.
            notifyAll();
        }
 
        /**
         * Makes processNextItem() return false and wakes any waiting writer, so getNextData() can return
         * null and the thread ends.
         */
        public synchronized void stopProcessing()
        {
            // notifyAll() lets a writer waiting in getNextData() or in the post-write pause see
            // the flag.
            stop_processing = true;
            notifyAll();
        }
    }

    /**
     * The manager is fetched once and then kept in the static field; the adapter is re-read on
     * each call. Returns false on a device without the Bluetooth service or adapter, and connect()
     * then refuses to run.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                logError("Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            logError("Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Returning true only means a connection attempt started. The outcome arrives in
     * onConnectionStateChange(). The existing GATT client is reused only for the same address.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null) {
            logError("BluetoothAdapter not initialized in connect()");
            return false;
        }

        if (address == null) {
            logError("Unspecified address!");
            return false;
        }

        // Previously connected device. Try to reconnect.
        if (address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            logDebug("Trying to use an existing mBluetoothGatt for connection.");
            // Asks the existing client to reconnect; on refusal it is disconnected and replaced
            // below.
            if (mBluetoothGatt.connect()) {
                mConnectionState = STATE_CONNECTING;
                logDebug("Connected!");
                return true;
            } else {
                logError("Couldn't connect. Trying to create a new connection...");
                mBluetoothGatt.disconnect();
            }
        }

        // For a malformed address this call throws rather than returning null.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            logError("Device not found. Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the
        // autoConnect parameter to false.
        logDebug("Trying to create a new connection to " + address);

        // autoConnect is false and the LE transport is forced, so this is a direct LE connection
        // attempt. A GATT client still held is released first.
        if (mBluetoothGatt != null) mBluetoothGatt.close();
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback,
                BluetoothDevice.TRANSPORT_LE);

        if (mBluetoothGatt == null) {
            logError("Failed to make a new connection!.");
            return false;
        }

        // Stored only after connectGatt() returned a client, so the reuse check above only matches
        // a live client.
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    /**
     * Stops the writer and clears the queue before the GATT disconnect, so no further write is
     * issued during teardown. The GATT client itself is closed later, in the disconnected
     * callback. Without a client only the queue is reset.
     */
    public void disconnect() {
        logVerbose ( "------------------ disconnect()");
        bleWriteQueue.stopProcessing();
        bleWriteQueue.setConnectionState(STATE_DISCONNECTED);

        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            logDebug("BluetoothAdapter not initialized in disconnect()");
            return;
        }
        mBluetoothGatt.disconnect();
    }

    /**
     * Nulls the client so the posted discovery task and other methods return early. The repeated
     * setConnectionState() fires nothing if the queue already left the connected state.
     */
    public void close() {
        bleWriteQueue.stopProcessing();

        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        bleWriteQueue.setConnectionState(STATE_DISCONNECTED);
    }

    /**
     * The stack delivers the value to onCharacteristicRead(), which only logs it.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            logError("BluetoothAdapter not initialized in readCharacteristic()");
            return;
        }
        mBluetoothGatt.readCharacteristic(characteristic);
    }
    
    public long longestBleBusyTime() {
    	if(bleWriteQueue != null)
    		return bleWriteQueue.longestBleBusyTime();
    	else
    		return 0;
    }
    
    public long longestResponseWaitTime() {
    	if(bleWriteQueue != null)
    		return bleWriteQueue.longestResponseWaitTime();
    	else
    		return 0;
    }

    /**
     * Drops data unless connected. Starts a writer thread if none is alive, then queues the data
     * with a reply expected; add() notifies the thread whether or not it has reached its wait yet.
     */
    public void writeTm2Bytes(byte[] data)
    {
        if (mConnectionState != STATE_CONNECTED) {
            return;
        }
        // If the thread isn't running, create one and start it:
        if ((bleWriteThread == null) || (bleWriteThread.isAlive() == false))
        {
            Thread thread = new Thread (new BleWriteThread(bleWriteQueue));
            bleWriteThread = thread;
            try {
                thread.start();
            } catch (IllegalThreadStateException e) {
                e.printStackTrace();
            }
        }

        bleWriteQueue.add(UUID.fromString(SampleGattAttributes.TM2_SERVICE),
                UUID.fromString(SampleGattAttributes.TM2_CHARACTERISTIC),
                data);
    }

    /**
     * Same flow as writeTm2Bytes() but for the main ACE characteristic; a reply is expected after
     * each write.
     */
    public void writeAceBytes(byte[] data){
        if(mConnectionState != STATE_CONNECTED) {
            return;
        }

        if ((bleWriteThread == null) || (bleWriteThread.isAlive() == false))
        {
            Thread thread = new Thread (new BleWriteThread(bleWriteQueue));
            bleWriteThread = thread;
            try {
                thread.start();
            } catch (IllegalThreadStateException e) {
                e.printStackTrace();
            }
        }

        bleWriteQueue.add(UUID.fromString(SampleGattAttributes.ACE_SERVICE),
                UUID.fromString(SampleGattAttributes.ACE_CHARACTERISTIC),
                data);
    }

    /**
     * Defaults to not waiting for a reply.
     */
    public void writeAceAuthAndStreamBytes(byte[] data) {
        writeAceAuthAndStreamBytes(data, false);
    }

    /**
     * Shares the ACE service and the ACE byte count with writeAceBytes(), so both drive the same
     * start and end callbacks.
     */
    public void writeAceAuthAndStreamBytes(byte[] data, boolean waitForResponse){
        if(mConnectionState != STATE_CONNECTED) {
            return;
        }

        if ((bleWriteThread == null) || (bleWriteThread.isAlive() == false))
        {
            Thread thread = new Thread (new BleWriteThread(bleWriteQueue));
            bleWriteThread = thread;
            try {
                thread.start();
            } catch (IllegalThreadStateException e) {
                e.printStackTrace();
            }
        }

        bleWriteQueue.add(UUID.fromString(SampleGattAttributes.ACE_SERVICE),
                UUID.fromString(SampleGattAttributes.ACE_AUTH_AND_STREAM_CHARACTERISTIC),
                data,
                waitForResponse);
    }

    /**
     * The caller decides whether the queue holds back later writes until a reply notification
     * arrives.
     */
    public void writeW9Bytes(byte[] data, boolean with_response){
        if(mConnectionState != STATE_CONNECTED) {
            return;
        }

        if ((bleWriteThread == null) || (bleWriteThread.isAlive() == false))
        {
            Thread thread = new Thread (new BleWriteThread(bleWriteQueue));
            bleWriteThread = thread;
            try {
                thread.start();
            } catch (IllegalThreadStateException e) {
                e.printStackTrace();
            }
        }

        bleWriteQueue.add(UUID.fromString(SampleGattAttributes.W9_SERVICE),
                UUID.fromString(SampleGattAttributes.W9_CHARACTERISTIC),
                data,
                with_response);
    }

    /**
     * A single synchronous write attempt used by process(). True means the stack accepted the
     * request, not that it completed. It does not touch the queue state.
     */
    public boolean doWriteBytes(byte[] data, UUID serviceUUID, UUID charactUuid){
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            logDebug("BluetoothAdapter not initialized in doWriteBytes");
            return false;
        }

        BluetoothGattService customBleService = mBluetoothGatt.getService(serviceUUID);
        if (customBleService == null) {
            logDebug("Custom BLE Service not found");
            return false;
        }
        BluetoothGattCharacteristic writeBleCharacteristic = customBleService.getCharacteristic(charactUuid);
        if (writeBleCharacteristic == null) {
            logDebug("Found no characteristic with the UUID " + charactUuid.toString());
            return false;
        }
        writeBleCharacteristic.setValue(data);
        String name = nameFromUUID(charactUuid);
        boolean status = mBluetoothGatt.writeCharacteristic(writeBleCharacteristic);

        if (status == false) {
            logError(name + ": Failed to process characteristic while trying to send "+ byteArrayToString(data));
            return false;
        }
        logVerbose(name + ": Writing Characteristic: "+ byteArrayToString(data));
        return true;
    }

    /**
     *Enable Characteristic notifying
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                               boolean enabled) {
        String name = nameFromCharacteristic(characteristic);
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            logError("BluetoothAdapter not initialized in setCharacteristicNotification()");
            return false;
        }

        // W9 and ACE Auth&Stream are written without response (Write Command),
        // all other characteristics use the default write type (Write Request).
        if (characteristic.getUuid().toString().equalsIgnoreCase(SampleGattAttributes.W9_CHARACTERISTIC)) {
            logVerbose ("********************* Setting Write Type to WRITE_TYPE_NO_RESPONSE (Write Command)");
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        else if (characteristic.getUuid().toString().equalsIgnoreCase(SampleGattAttributes.ACE_AUTH_AND_STREAM_CHARACTERISTIC)) {
            logVerbose ("********************* Setting Write Type to WRITE_TYPE_NO_RESPONSE (Write Command)");
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        else {
            logVerbose ("********************* Setting Write Type to WRITE_TYPE_DEFAULT (Write Request)");
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        }

        // Disabling only changes local notification state; no descriptor is written.
        if (enabled == false) {
            return mBluetoothGatt.setCharacteristicNotification(characteristic, false);
        }

        String failureMsg = "";
        boolean success = false;
        int attemptCount = 0;
        while ((mBluetoothGatt != null) && (success == false)) {
            success = mBluetoothGatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = null;
            if (success) {
                // Use the last descriptor of the characteristic
                for (BluetoothGattDescriptor desc : characteristic.getDescriptors()) {
                    descriptor = desc;
                }
                if (descriptor == null) {
                    success = false;
                    failureMsg = "Failed to get GATT Descriptor";
                }
            } else {
                failureMsg = "Failed to set Characteristic Notification";
            }

            if (success) {
                success = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                if (success) {
                    // writeDescriptor() only queues the write; true does not mean the device has
                    // enabled notifications.
                    success = mBluetoothGatt.writeDescriptor(descriptor);
                }
                if (success == false) {
                    failureMsg = "Failed to write GATT Descriptor";
                }
            }

            if (success == false) {
                logError(name + ": " + failureMsg + " " + attemptCount + " time(s). Trying again...");
                attemptCount++;
            }

            // attemptCount rises once per failed attempt, so the loop breaks after the sixth
            // failure.
            if (attemptCount > 5) {
                break;
            }

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (success) {
            logDebug(name + ": Managed to set Characteristic Notification after " + (attemptCount+1) + " time(s).");
            return true;
        } else {
            logError(name + ": Failed to set Characteristic Notification after " + (attemptCount+1) + " time(s).");
            return false;
        }
    }

    /**
     * Null without a GATT client; otherwise the services found by the last discovery.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    /*** Helper methods ***/
    private void broadcastUpdate(final String action) {
        // Event broadcasts carry only the device address.
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_BLE_ADDRESS, mBluetoothDeviceAddress);
        mContext.sendBroadcast(intent);
    }

    /**
     * Pairs the received bytes with the bytes last written to the same characteristic, so
     * receivers can match a reply to its request. A null value is logged and not broadcast.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {

        final Intent intent = new Intent(action);
        byte[] btByte = characteristic.getValue();
        byte[] lastdata = bleWriteQueue.getLastDataWritten(characteristic.getUuid());
        UUID charactUuid = characteristic.getUuid();

        if (btByte != null) {
            intent.putExtra(EXTRA_DATA_RECEIVED, btByte);
            intent.putExtra(EXTRA_DATA_SENT, lastdata);
            intent.putExtra(EXTRA_CHARACTERISTIC_UUID, charactUuid.toString());
            intent.putExtra(EXTRA_BLE_ADDRESS, mBluetoothDeviceAddress);
            mContext.sendBroadcast(intent);
        }
        else {
            logError("******************* Received null data! **********************");
        }
    }

    /*** Helper methods (for byte arrays) ***/
    public static boolean startsWithBytes(byte[] array, byte[] dataToCheckFor) {
        // Null inputs give false, and an empty prefix gives true. Example: {1,2,3} with prefix
        // {1,2} gives true; with prefix {1,3} it fails at index 1.
        if (array == null || dataToCheckFor == null)
            return false;

        if (array.length < dataToCheckFor.length)
            return false;

        for ( int i = 0 ; i < dataToCheckFor.length ; i++ ) {
            if (array[i] != dataToCheckFor[i])
                return false;
        }
        return true;
    }

    public String byteArrayToString ( final byte[] data )
    {
        // Bytes become two lowercase hex digits each, with negative values shown unsigned, between
        // bars. Example: {0x0A, (byte)0xFF} gives "|0a|ff|", and an empty array gives "|".
        if (data == null)
            return "|NULL|";
        String s = "|";
        for ( int i = 0; i < data.length; i++)
        {
            s += String.format("%02x", data[i]);
            s += "|";
        }
        return s;
    }


    /*** Helper methods for logging ***/

    private void logVerbose(final String message) {
        logVerbose(TAG, message);
    }
    private void logVerbose(final String tag, final String message) {
        // Every log level forwards to the matching static logger in DeviceScanActivity; the
        // one-argument forms use TAG.
        DeviceScanActivity.logVerbose(tag, message);
    }
    private void logDebug(final String message) {
        logDebug(TAG, message);
    }
    private void logDebug(final String tag, final String message) {
        DeviceScanActivity.logDebug(tag, message);
    }
    private void logInfo(final String message) {
        logInfo(TAG, message);
    }
    private void logInfo(final String tag, final String message) {
        DeviceScanActivity.logInfo(tag, message);
    }
    private void logWarning(final String message) {
        logWarning(TAG, message);
    }
    private void logWarning(final String tag, final String message) {
        DeviceScanActivity.logWarning(tag, message);
    }
    private void logError(final String message) {
        logError(TAG, message);
    }
    private void logError(final String tag, final String message) {
        DeviceScanActivity.logError(tag, message);
    }
}
