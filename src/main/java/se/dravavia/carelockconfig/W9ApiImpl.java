/*
 * Builds byte frames for a W9 device and decodes its replies over a BleConnection. Every outgoing
 * frame goes through writeW9Bytes, and parameter frames share one layout: CMD_W9_CONFIG, a read or
 * write opcode, the low and high byte of the 16-bit config ID from element 0 of a W9Api CFG_
 * array, the parameter ID from element 1, and then the value bytes, low byte first. When a reply
 * arrives, parseReceivedW9Data compares the last frame sent with the read requests for TX75 ID,
 * TX75 domain, TX75 type and activated. It reports the decoded value through the callback in the
 * public field, which must be set before replies are parsed.
 */
package se.dravavia.carelockconfig;

/**
 * W9 API implementation for the BleService
 *
 */

public class W9ApiImpl {
    /**
     * Tag passed to DeviceScanActivity's log calls in parseReceivedW9Data.
     */
    private final static String TAG = "Tm2ApiImpl";

    /**
     * Receiver for parsed W9 replies. Inside this class only onDataReceived and the four typed
     * methods are called, all from parseReceivedW9Data; the two write hooks are never invoked
     * here.
     */
    interface BluetoothServiceW9Callback {
        void onDataStartWrite();

        void onDataEndWrite();

        /**
         * Called with the raw reply and the frame it answers, once for every parsed reply, before
         * any typed callback.
         */
        void onDataReceived(byte[] receivedData, byte[] sentData);

        /**
         * When valid is false the value is -1; onTx75DomainReceived and onTx75TypeReceived follow
         * the same rule, and onActivatedReceived gets false instead.
         */
        void onTx75IdReceived(boolean valid, int tx75Id);

        void onTx75DomainReceived(boolean valid, int tx75Domain);

        void onTx75TypeReceived(boolean valid, int tx75Type);

        void onActivatedReceived(boolean valid, boolean activated);
    }

    /**
     * Public and assigned by the caller after construction; while it is null, parseReceivedW9Data
     * logs an error and drops the reply.
     */
    public BluetoothServiceW9Callback bluetoothServiceW9Callback;

    /**
     * BluetoothLeService to access basic BLE communication
     */
    private final BleConnection bluetoothLeService;

    /**
     * Creates a W9ApiImpl supported by {@code bluetoothLeService }
     *
     * @param bluetoothLeService BleConnection to access basic BLE communication
     */
    public W9ApiImpl(BleConnection bluetoothLeService) {
        // This connection is the only channel out: every request below is a writeW9Bytes call on
        // it, and the parser also uses its byteArrayToString for logging.
        this.bluetoothLeService = bluetoothLeService;
    }

    /**
     * Parses data receives from W9
     *
     * @param receivedData given data from W9
     * @param sentData last sent data to W9
     */
    public void parseReceivedW9Data(byte[] receivedData, byte[] sentData) {
        boolean valid;

        // The check runs before logging, so a reply that arrives with no callback set is not
        // logged either, only reported as an error.
        if (null == bluetoothServiceW9Callback) {
            DeviceScanActivity.logError(TAG, "bluetoothServiceW9Callback = null!");
            return;
        }

        // Both arrays are logged through the connection's string conversion before any matching,
        // so every reply that gets past the null check is logged whatever its content.
        DeviceScanActivity.logDebug(TAG, "W9 last data sent: " + bluetoothLeService.byteArrayToString(sentData));
        DeviceScanActivity.logDebug(TAG, "W9 data received: " + bluetoothLeService.byteArrayToString(receivedData));
        // onDataReceived fires for every reply. If sentData matches none of the four read requests
        // below, this is the only callback made, which is the case for firmware version, unique
        // ID, serial number and all write replies.
        bluetoothServiceW9Callback.onDataReceived(receivedData, sentData);

        // Rebuilds the five-byte prefix that w9GetTx75Id sends, so the reply can be tied to that
        // request. For example, a config ID of 0x0123 gives low byte 0x23 and high byte 0x01.
        byte LSByteConfigID = (byte)(W9Api.CFG_TX75_ID[0] & 0xFF);
        byte MSByteConfigID = (byte)((W9Api.CFG_TX75_ID[0] >> 8) & 0xFF);
        byte ParamID = (byte)(W9Api.CFG_TX75_ID[1] & 0xFF);

        // The else-if chain means the first request prefix that matches wins, and at most one
        // typed callback fires per reply.
        if (BleConnection.startsWithBytes(sentData, new byte[]{W9Api.CMD_W9_CONFIG, W9Api.CONFIG_PARAM_READ, LSByteConfigID, MSByteConfigID, ParamID})) { // TX75 ID
            // A good reply starts with CMD_GEN_DATA then CMD_NONE and must reach index 3, because
            // the ID is read from bytes 2 and 3.
            valid = BleConnection.startsWithBytes(receivedData, new byte[]{W9Api.CMD_GEN_DATA, W9Api.CMD_NONE}) && receivedData.length >= 4;
            if (!valid) {
                bluetoothServiceW9Callback.onTx75IdReceived(valid, -1);
            } else {
                // Assembles the ID low byte first. Byte 2 of 0xFF and byte 3 of 0x03 give (0x03 <<
                // 8) | 0xFF = 1023. Both bytes are masked with 0xFF so negative Java bytes do not
                // spread sign bits.
                bluetoothServiceW9Callback.onTx75IdReceived(valid, ((receivedData[3] & 0xFF) << 8) | (receivedData[2] & 0xFF));
            }
        } else {
            // These local variables are reused for each config ID tried.
            LSByteConfigID = (byte) (W9Api.CFG_TX75_DOMAIN[0] & 0xFF);
            // The domain request is tested only after the TX75 ID prefix has failed to match.
            MSByteConfigID = (byte) ((W9Api.CFG_TX75_DOMAIN[0] >> 8) & 0xFF);
            ParamID = (byte) (W9Api.CFG_TX75_DOMAIN[1] & 0xFF);
            if (BleConnection.startsWithBytes(sentData, new byte[]{W9Api.CMD_W9_CONFIG, W9Api.CONFIG_PARAM_READ, LSByteConfigID, MSByteConfigID, ParamID})) { // TX75 Domain
                // Domain, type and activated replies need only three bytes, since only byte 2
                // holds the value.
                valid = BleConnection.startsWithBytes(receivedData, new byte[]{W9Api.CMD_GEN_DATA, W9Api.CMD_NONE}) && receivedData.length >= 3;
                if (!valid) {
                    bluetoothServiceW9Callback.onTx75DomainReceived(valid, -1);
                } else {
                    // Byte 2 is passed as the domain value with no 0xFF mask, unlike the two-byte
                    // ID above.
                    bluetoothServiceW9Callback.onTx75DomainReceived(valid, receivedData[2]);
                }
            } else {
                LSByteConfigID = (byte) (W9Api.CFG_TX75_TYPE[0] & 0xFF);
                MSByteConfigID = (byte) ((W9Api.CFG_TX75_TYPE[0] >> 8) & 0xFF);
                ParamID = (byte) (W9Api.CFG_TX75_TYPE[1] & 0xFF);
                // Same prefix test, now against the frame that w9GetTx75Type builds.
                if (BleConnection.startsWithBytes(sentData, new byte[]{W9Api.CMD_W9_CONFIG, W9Api.CONFIG_PARAM_READ, LSByteConfigID, MSByteConfigID, ParamID})) { // TX75 Type
                    valid = BleConnection.startsWithBytes(receivedData, new byte[]{W9Api.CMD_GEN_DATA, W9Api.CMD_NONE}) && receivedData.length >= 3;
                    if (!valid) {
                        bluetoothServiceW9Callback.onTx75TypeReceived(valid, -1);
                    } else {
                        bluetoothServiceW9Callback.onTx75TypeReceived(valid, receivedData[2]);
                    }
                } else {
                    // Last candidate. If the activated prefix does not match either, the method
                    // ends with no typed callback.
                    LSByteConfigID = (byte) (W9Api.CFG_ACTIVATED[0] & 0xFF);
                    MSByteConfigID = (byte) ((W9Api.CFG_ACTIVATED[0] >> 8) & 0xFF);
                    ParamID = (byte) (W9Api.CFG_ACTIVATED[1] & 0xFF);
                    if (BleConnection.startsWithBytes(sentData, new byte[]{W9Api.CMD_W9_CONFIG, W9Api.CONFIG_PARAM_READ, LSByteConfigID, MSByteConfigID, ParamID})) { // Activated
                        // The activated check uses the same header and minimum length of three as
                        // the domain and type checks.
                        valid = BleConnection.startsWithBytes(receivedData, new byte[]{W9Api.CMD_GEN_DATA, W9Api.CMD_NONE}) && receivedData.length >= 3;
                        if (!valid) {
                            bluetoothServiceW9Callback.onActivatedReceived(valid, false);
                        } else {
                            // Only a value byte of exactly 1 counts as activated; 0, 2 or any
                            // other value gives false.
                            bluetoothServiceW9Callback.onActivatedReceived(valid, receivedData[2] == 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes data to W9
     *
     * @param data byte array containing data for W9
     */
    public void w9WriteData(byte[] data) {
        // Sends the caller's bytes unchanged, so the caller must build the whole frame, command
        // byte included.
        bluetoothLeService.writeW9Bytes(data, true);
    }

    /**
     * Authenticates the phone towards W9
     */
    public void w9Authenticate() {
        // The logon frame is one byte longer than the stored password: CMD_LOGON at index 0, then
        // the password.
        byte[] authenticate = new byte[W9Api.AUTHENTICATE_PASSWORD.length + 1];
        authenticate[0] = W9Api.CMD_LOGON;
        // Copies password byte i-1 into frame position i, shifting the whole password one place
        // right to make room for the command byte.
        for (int i = 1; i < authenticate.length; i++) {
            authenticate[i] = W9Api.AUTHENTICATE_PASSWORD[i - 1];
        }
        bluetoothLeService.writeW9Bytes(authenticate, true);
    }

    /**
     * Disconnects correctly from W9
     */
    public void w9Disconnect() {
        byte[] disconnect = new byte[1];
        disconnect[0] = W9Api.CMD_NONE;
        // Unlike every other request in this class, this sends a one-byte CMD_NONE frame with
        // false as the second argument.
        bluetoothLeService.writeW9Bytes(disconnect, false);
        // The same frame is written a second time on purpose, with the same flag.
        bluetoothLeService.writeW9Bytes(disconnect, false);
    }

    /**
     * Sends the leave command to W9
     */
    public void w9Leave() {
        byte[] leave = new byte[1];
        // A one-byte frame that holds only the leave command.
        leave[0] = W9Api.CMD_LEAVE;
        bluetoothLeService.writeW9Bytes(leave, true);
    }


    public void w9StartConfig() {
        // A two-byte frame: the config command and the CONFIG_START subcommand, with no config ID
        // or value.
        byte[] startConfig = new byte[2];
        startConfig[0] = W9Api.CMD_W9_CONFIG;
        startConfig[1] = W9Api.CONFIG_START;
        bluetoothLeService.writeW9Bytes(startConfig, true);
    }

    /**
     * Same two-byte form as w9StartConfig, with CONFIG_COMPLETE as the subcommand.
     */
    public void w9CompleteConfig() {
        byte[] completeConfig = new byte[2];
        completeConfig[0] = W9Api.CMD_W9_CONFIG;
        completeConfig[1] = W9Api.CONFIG_COMPLETE;
        bluetoothLeService.writeW9Bytes(completeConfig, true);
    }

    public void w9GetFwVersion() {
        // The config ID is split into a low and a high byte, and the parameter ID is masked to one
        // byte, giving the shared five-byte read prefix.
        byte LSByteConfigIDFWVersion = (byte) (W9Api.CFG_FW_VERSION[0] & 0xFF);
        byte MSByteConfigIDFWVersion = (byte) ((W9Api.CFG_FW_VERSION[0] >> 8) & 0xFF);
        byte ParamIDFWVersion = (byte) (W9Api.CFG_FW_VERSION[1] & 0xFF);
        // A read request carries no value bytes, so it is exactly the five-byte prefix. The parser
        // compares replies against this same layout.
        byte[] getIDOut = new byte[5];
        getIDOut[0] = W9Api.CMD_W9_CONFIG;
        getIDOut[1] = W9Api.CONFIG_PARAM_READ;
        getIDOut[2] = LSByteConfigIDFWVersion;
        getIDOut[3] = MSByteConfigIDFWVersion;
        getIDOut[4] = ParamIDFWVersion;
        bluetoothLeService.writeW9Bytes(getIDOut, true);
    }

    /**
     * The unique-ID read uses the same five-byte layout; its reply is reported only through
     * onDataReceived.
     */
    public void w9GetUniqueId() {
        byte LSByteConfigIDUniqueId = (byte) (W9Api.CFG_UNIQUE_ID[0] & 0xFF);
        byte MSByteConfigIDUniqueId = (byte) ((W9Api.CFG_UNIQUE_ID[0] >> 8) & 0xFF);
        byte ParamIDUniqueId = (byte) (W9Api.CFG_UNIQUE_ID[1] & 0xFF);
        byte[] getIDOut = new byte[5];
        getIDOut[0] = W9Api.CMD_W9_CONFIG;
        getIDOut[1] = W9Api.CONFIG_PARAM_READ;
        getIDOut[2] = LSByteConfigIDUniqueId;
        getIDOut[3] = MSByteConfigIDUniqueId;
        getIDOut[4] = ParamIDUniqueId;
        bluetoothLeService.writeW9Bytes(getIDOut, true);
    }

    /**
     * Its frame equals the prefix the parser matches for activated, so the reply reaches
     * onActivatedReceived.
     */
    public void w9GetActivated() {
        byte LSByteConfigIDActivated = (byte) (W9Api.CFG_ACTIVATED[0] & 0xFF);
        byte MSByteConfigIDActivated = (byte) ((W9Api.CFG_ACTIVATED[0] >> 8) & 0xFF);
        byte ParamIDActivated = (byte) (W9Api.CFG_ACTIVATED[1] & 0xFF);
        byte[] getIDOut = new byte[5];
        getIDOut[0] = W9Api.CMD_W9_CONFIG;
        getIDOut[1] = W9Api.CONFIG_PARAM_READ;
        getIDOut[2] = LSByteConfigIDActivated;
        getIDOut[3] = MSByteConfigIDActivated;
        getIDOut[4] = ParamIDActivated;
        bluetoothLeService.writeW9Bytes(getIDOut, true);
    }

    /**
     * Writes use CONFIG_PARAM_WRITE and add value bytes after the five-byte prefix.
     */
    public void w9SetActivated(boolean activated) {
        byte LSByteConfigIDActivated = (byte) (W9Api.CFG_ACTIVATED[0] & 0xFF);
        byte MSByteConfigIDActivated = (byte) ((W9Api.CFG_ACTIVATED[0] >> 8) & 0xFF);
        byte ParamIDActivated = (byte) (W9Api.CFG_ACTIVATED[1] & 0xFF);
        byte[] setIDOut = new byte[6];
        setIDOut[0] = W9Api.CMD_W9_CONFIG;
        setIDOut[1] = W9Api.CONFIG_PARAM_WRITE;
        setIDOut[2] = LSByteConfigIDActivated;
        setIDOut[3] = MSByteConfigIDActivated;
        setIDOut[4] = ParamIDActivated;
        // The one value byte is 0x01 for true and 0x00 for false, matching the parser, which
        // treats exactly 1 as activated.
        setIDOut[5] = activated ? (byte) 0x01 : (byte) 0x00;
        bluetoothLeService.writeW9Bytes(setIDOut, true);
    }

    /**
     * The serial-number read uses the standard five-byte read frame.
     */
    public void w9GetSerialNumber() {
        byte LSByteConfigIDSerialNumber = (byte) (W9Api.CFG_SERIAL_NUMBER[0] & 0xFF);
        byte MSByteConfigIDSerialNumber = (byte) ((W9Api.CFG_SERIAL_NUMBER[0] >> 8) & 0xFF);
        byte ParamIDSerialNumber = (byte) (W9Api.CFG_SERIAL_NUMBER[1] & 0xFF);
        byte[] getIDOut = new byte[5];
        getIDOut[0] = W9Api.CMD_W9_CONFIG;
        getIDOut[1] = W9Api.CONFIG_PARAM_READ;
        getIDOut[2] = LSByteConfigIDSerialNumber;
        getIDOut[3] = MSByteConfigIDSerialNumber;
        getIDOut[4] = ParamIDSerialNumber;
        bluetoothLeService.writeW9Bytes(getIDOut, true);
    }

    /**
     * The transmit-protocol read follows the same read layout.
     */
    public void w9GetTxProtocol() {
        byte LSByteConfigIDTxProtocol = (byte) (W9Api.CFG_TX_PROTOCOL[0] & 0xFF);
        byte MSByteConfigIDTxProtocol = (byte) ((W9Api.CFG_TX_PROTOCOL[0] >> 8) & 0xFF);
        byte ParamIDTxProtocol = (byte) (W9Api.CFG_TX_PROTOCOL[1] & 0xFF);
        byte[] getIDOut = new byte[5];
        getIDOut[0] = W9Api.CMD_W9_CONFIG;
        getIDOut[1] = W9Api.CONFIG_PARAM_READ;
        getIDOut[2] = LSByteConfigIDTxProtocol;
        getIDOut[3] = MSByteConfigIDTxProtocol;
        getIDOut[4] = ParamIDTxProtocol;
        bluetoothLeService.writeW9Bytes(getIDOut, true);
    }

    public void w9SetTxProtocol(int txProtocol) {
        // Clamps the value to 0 or 1 before it goes into the frame, so 5 is sent as 1 and -3 as 0.
        if (txProtocol < 0) {
            txProtocol = 0;
        }
        if (txProtocol > 1) {
            txProtocol = 1;
        }
        byte LSByteConfigIDTxProtocol = (byte) (W9Api.CFG_TX_PROTOCOL[0] & 0xFF);
        byte MSByteConfigIDTxProtocol = (byte) ((W9Api.CFG_TX_PROTOCOL[0] >> 8) & 0xFF);
        byte ParamIDTxProtocol = (byte) (W9Api.CFG_TX_PROTOCOL[1] & 0xFF);
        byte[] setIDOut = new byte[6];
        setIDOut[0] = W9Api.CMD_W9_CONFIG;
        setIDOut[1] = W9Api.CONFIG_PARAM_WRITE;
        setIDOut[2] = LSByteConfigIDTxProtocol;
        setIDOut[3] = MSByteConfigIDTxProtocol;
        setIDOut[4] = ParamIDTxProtocol;
        // A single value byte; after the clamp only 0 or 1 can land here.
        setIDOut[5] = (byte) (txProtocol & 0xFF);
        bluetoothLeService.writeW9Bytes(setIDOut, true);
    }

    /**
     * The position-active read follows the same read layout.
     */
    public void w9GetPositionActive() {
        byte LSByteConfigIDPositionActive = (byte) (W9Api.CFG_POSITION_ACTIVE[0] & 0xFF);
        byte MSByteConfigIDPositionActive = (byte) ((W9Api.CFG_POSITION_ACTIVE[0] >> 8) & 0xFF);
        byte ParamIDPositionActive = (byte) (W9Api.CFG_POSITION_ACTIVE[1] & 0xFF);
        byte[] getIDOut = new byte[5];
        getIDOut[0] = W9Api.CMD_W9_CONFIG;
        getIDOut[1] = W9Api.CONFIG_PARAM_READ;
        getIDOut[2] = LSByteConfigIDPositionActive;
        getIDOut[3] = MSByteConfigIDPositionActive;
        getIDOut[4] = ParamIDPositionActive;
        bluetoothLeService.writeW9Bytes(getIDOut, true);
    }

    /**
     * Both flags are packed into one value byte instead of separate parameters.
     */
    public void w9SetPositionActive(boolean posGPS, boolean posProx) {
        byte LSByteConfigIDPositionActive = (byte) (W9Api.CFG_POSITION_ACTIVE[0] & 0xFF);
        byte MSByteConfigIDPositionActive = (byte) ((W9Api.CFG_POSITION_ACTIVE[0] >> 8) & 0xFF);
        byte ParamIDPositionActive = (byte) (W9Api.CFG_POSITION_ACTIVE[1] & 0xFF);
        byte[] setIDOut = new byte[6];
        setIDOut[0] = W9Api.CMD_W9_CONFIG;
        setIDOut[1] = W9Api.CONFIG_PARAM_WRITE;
        setIDOut[2] = LSByteConfigIDPositionActive;
        setIDOut[3] = MSByteConfigIDPositionActive;
        setIDOut[4] = ParamIDPositionActive;
        // GPS sets bit 0 and proximity sets bit 1: both true gives 0x03, only proximity gives
        // 0x02, neither gives 0x00.
        setIDOut[5] = (byte) ((posGPS ? (byte) (0x01) : (byte) (0x00)) | (posProx ? (byte) (0x02) : (byte) (0x00)));
        bluetoothLeService.writeW9Bytes(setIDOut, true);
    }

    /**
     * The BLE-active read follows the same read layout.
     */
    public void w9GetBleActive() {
        byte LSByteConfigIDBleActive = (byte) (W9Api.CFG_BLE_ACTIVE[0] & 0xFF);
        byte MSByteConfigIDBleActive = (byte) ((W9Api.CFG_BLE_ACTIVE[0] >> 8) & 0xFF);
        byte ParamIDBleActive = (byte) (W9Api.CFG_BLE_ACTIVE[1] & 0xFF);
        byte[] getIDOut = new byte[5];
        getIDOut[0] = W9Api.CMD_W9_CONFIG;
        getIDOut[1] = W9Api.CONFIG_PARAM_READ;
        getIDOut[2] = LSByteConfigIDBleActive;
        getIDOut[3] = MSByteConfigIDBleActive;
        getIDOut[4] = ParamIDBleActive;
        bluetoothLeService.writeW9Bytes(getIDOut, true);
    }

    /**
     * Writes one value byte for the BLE-active flag.
     */
    public void w9SetBleActive(boolean bleActive) {
        byte LSByteConfigIDBleActive = (byte) (W9Api.CFG_BLE_ACTIVE[0] & 0xFF);
        byte MSByteConfigIDBleActive = (byte) ((W9Api.CFG_BLE_ACTIVE[0] >> 8) & 0xFF);
        byte ParamIDBleActive = (byte) (W9Api.CFG_BLE_ACTIVE[1] & 0xFF);
        byte[] setIDOut = new byte[6];
        setIDOut[0] = W9Api.CMD_W9_CONFIG;
        setIDOut[1] = W9Api.CONFIG_PARAM_WRITE;
        setIDOut[2] = LSByteConfigIDBleActive;
        setIDOut[3] = MSByteConfigIDBleActive;
        setIDOut[4] = ParamIDBleActive;
        // Because & binds tighter than ?:, the expression is bleActive ? 0x01 : (0x00 & 0xFF),
        // which yields 1 or 0.
        setIDOut[5] = (byte) (bleActive ? 0x01 : 0x00 & 0xFF);
        bluetoothLeService.writeW9Bytes(setIDOut, true);
    }

    /**
     * The TX-active read follows the same read layout.
     */
    public void w9GetTxActive() {
        byte LSByteConfigIDTxActive = (byte) (W9Api.CFG_TX_ACTIVE[0] & 0xFF);
        byte MSByteConfigIDTxActive = (byte) ((W9Api.CFG_TX_ACTIVE[0] >> 8) & 0xFF);
        byte ParamIDTxActive = (byte) (W9Api.CFG_TX_ACTIVE[1] & 0xFF);
        byte[] getIDOut = new byte[5];
        getIDOut[0] = W9Api.CMD_W9_CONFIG;
        getIDOut[1] = W9Api.CONFIG_PARAM_READ;
        getIDOut[2] = LSByteConfigIDTxActive;
        getIDOut[3] = MSByteConfigIDTxActive;
        getIDOut[4] = ParamIDTxActive;
        bluetoothLeService.writeW9Bytes(getIDOut, true);
    }

    /**
     * Writes one value byte for the TX-active flag, built like w9SetBleActive.
     */
    public void w9SetTxActive(boolean txActive) {
        byte LSByteConfigIDTxActive = (byte) (W9Api.CFG_TX_ACTIVE[0] & 0xFF);
        byte MSByteConfigIDTxActive = (byte) ((W9Api.CFG_TX_ACTIVE[0] >> 8) & 0xFF);
        byte ParamIDTxActive = (byte) (W9Api.CFG_TX_ACTIVE[1] & 0xFF);
        byte[] setIDOut = new byte[6];
        setIDOut[0] = W9Api.CMD_W9_CONFIG;
        setIDOut[1] = W9Api.CONFIG_PARAM_WRITE;
        setIDOut[2] = LSByteConfigIDTxActive;
        setIDOut[3] = MSByteConfigIDTxActive;
        setIDOut[4] = ParamIDTxActive;
        // As in w9SetBleActive, this evaluates to 1 for true and 0 for false.
        setIDOut[5] = (byte) (txActive ? 0x01 : 0x00 & 0xFF);
        bluetoothLeService.writeW9Bytes(setIDOut, true);
    }

    /**
     * Its frame is the prefix the parser tests first, so the reply reaches onTx75IdReceived.
     */
    public void w9GetTx75Id() {
        byte LSByteConfigIDTX75Id = (byte) (W9Api.CFG_TX75_ID[0] & 0xFF);
        byte MSByteConfigIDTX75Id = (byte) ((W9Api.CFG_TX75_ID[0] >> 8) & 0xFF);
        byte ParamIDTX75Id = (byte) (W9Api.CFG_TX75_ID[1] & 0xFF);
        byte[] getIDOut = new byte[5];
        getIDOut[0] = W9Api.CMD_W9_CONFIG;
        getIDOut[1] = W9Api.CONFIG_PARAM_READ;
        getIDOut[2] = LSByteConfigIDTX75Id;
        getIDOut[3] = MSByteConfigIDTX75Id;
        getIDOut[4] = ParamIDTX75Id;
        bluetoothLeService.writeW9Bytes(getIDOut, true);
    }

    public void w9SetTx75Id(int tx75Id) {
        // Clamps to 0..1023, a value that fits in two bytes. For example, 2000 is sent as 1023.
        if (tx75Id > 1023) {
            tx75Id = 1023;
        }
        if (tx75Id < 0) {
            tx75Id = 0;
        }
        byte LSByteConfigIDTX75Id = (byte) (W9Api.CFG_TX75_ID[0] & 0xFF);
        byte MSByteConfigIDTX75Id = (byte) ((W9Api.CFG_TX75_ID[0] >> 8) & 0xFF);
        byte ParamIDTX75Id = (byte) (W9Api.CFG_TX75_ID[1] & 0xFF);
        // Seven bytes: the five-byte prefix plus a two-byte value.
        byte[] setIDOut = new byte[7];
        setIDOut[0] = W9Api.CMD_W9_CONFIG;
        setIDOut[1] = W9Api.CONFIG_PARAM_WRITE;
        setIDOut[2] = LSByteConfigIDTX75Id;
        setIDOut[3] = MSByteConfigIDTX75Id;
        setIDOut[4] = ParamIDTX75Id;
        // Low byte first: 1023 goes out as 0xFF then 0x03, the same order the parser reads back
        // from reply bytes 2 and 3.
        setIDOut[5] = (byte) (tx75Id & 0xFF);
        setIDOut[6] = (byte) ((tx75Id >> 8) & 0xFF);
        bluetoothLeService.writeW9Bytes(setIDOut, true);
    }

    /**
     * The parser matches this frame's prefix to report onTx75DomainReceived.
     */
    public void w9GetTx75Domain() {
        byte LSByteConfigIDTX75Domain = (byte) (W9Api.CFG_TX75_DOMAIN[0] & 0xFF);
        byte MSByteConfigIDTX75Domain = (byte) ((W9Api.CFG_TX75_DOMAIN[0] >> 8) & 0xFF);
        byte ParamIDTX75Domain = (byte) (W9Api.CFG_TX75_DOMAIN[1] & 0xFF);
        byte[] getIDOut = new byte[5];
        getIDOut[0] = W9Api.CMD_W9_CONFIG;
        getIDOut[1] = W9Api.CONFIG_PARAM_READ;
        getIDOut[2] = LSByteConfigIDTX75Domain;
        getIDOut[3] = MSByteConfigIDTX75Domain;
        getIDOut[4] = ParamIDTX75Domain;
        bluetoothLeService.writeW9Bytes(getIDOut, true);
    }

    public void w9SetTx75Domain(int tx75Domain) {
        // Clamps to 0..3.
        if (tx75Domain > 3) {
            tx75Domain = 3;
        }
        if (tx75Domain < 0) {
            tx75Domain = 0;
        }
        byte LSByteConfigIDTX75Domain = (byte) (W9Api.CFG_TX75_DOMAIN[0] & 0xFF);
        byte MSByteConfigIDTX75Domain = (byte) ((W9Api.CFG_TX75_DOMAIN[0] >> 8) & 0xFF);
        byte ParamIDTX75Domain = (byte) (W9Api.CFG_TX75_DOMAIN[1] & 0xFF);
        // The domain is sent as two bytes although only the low one can be nonzero after the
        // clamp; for example, 2 goes out as 0x02, 0x00.
        byte[] setIDOut = new byte[7];
        setIDOut[0] = W9Api.CMD_W9_CONFIG;
        setIDOut[1] = W9Api.CONFIG_PARAM_WRITE;
        setIDOut[2] = LSByteConfigIDTX75Domain;
        setIDOut[3] = MSByteConfigIDTX75Domain;
        setIDOut[4] = ParamIDTX75Domain;
        setIDOut[5] = (byte) (tx75Domain & 0xFF);
        setIDOut[6] = (byte) ((tx75Domain >> 8) & 0xFF);
        bluetoothLeService.writeW9Bytes(setIDOut, true);
    }

    /**
     * The parser matches this frame's prefix to report onTx75TypeReceived.
     */
    public void w9GetTx75Type() {
        byte LSByteConfigIDTX75Type = (byte) (W9Api.CFG_TX75_TYPE[0] & 0xFF);
        byte MSByteConfigIDTX75Type = (byte) ((W9Api.CFG_TX75_TYPE[0] >> 8) & 0xFF);
        byte ParamIDTX75Type = (byte) (W9Api.CFG_TX75_TYPE[1] & 0xFF);
        byte[] getIDOut = new byte[5];
        getIDOut[0] = W9Api.CMD_W9_CONFIG;
        getIDOut[1] = W9Api.CONFIG_PARAM_READ;
        getIDOut[2] = LSByteConfigIDTX75Type;
        getIDOut[3] = MSByteConfigIDTX75Type;
        getIDOut[4] = ParamIDTX75Type;
        bluetoothLeService.writeW9Bytes(getIDOut, true);
    }

    public void w9SetTx75Type(int tx75Type) {
        // Caps the value at TX_TYPE_TEST first, then raises it to at least TX_TYPE_PIR, so the
        // lower bound is applied last.
        if (tx75Type > W9Api.TX_TYPE_TEST) {
            tx75Type = W9Api.TX_TYPE_TEST;
        }
        if (tx75Type < W9Api.TX_TYPE_PIR) {
            tx75Type = W9Api.TX_TYPE_PIR;
        }
        byte LSByteConfigIDTX75Type = (byte) (W9Api.CFG_TX75_TYPE[0] & 0xFF);
        byte MSByteConfigIDTX75Type = (byte) ((W9Api.CFG_TX75_TYPE[0] >> 8) & 0xFF);
        byte ParamIDTX75Type = (byte) (W9Api.CFG_TX75_TYPE[1] & 0xFF);
        byte[] setIDOut = new byte[7];
        setIDOut[0] = W9Api.CMD_W9_CONFIG;
        setIDOut[1] = W9Api.CONFIG_PARAM_WRITE;
        setIDOut[2] = LSByteConfigIDTX75Type;
        setIDOut[3] = MSByteConfigIDTX75Type;
        setIDOut[4] = ParamIDTX75Type;
        // Like the domain, the type goes out as two bytes, low first.
        setIDOut[5] = (byte) (tx75Type & 0xFF);
        setIDOut[6] = (byte) ((tx75Type >> 8) & 0xFF);
        bluetoothLeService.writeW9Bytes(setIDOut, true);
    }

    /**
     * The keep-alive read follows the same read layout; its reply is reported only through
     * onDataReceived.
     */
    public void w9GetTx75KeepAlive() {
        byte LSByteConfigIDTX75KeepAlive = (byte) (W9Api.CFG_TX75_KEEP_ALIVE[0] & 0xFF);
        byte MSByteConfigIDTX75KeepAlive = (byte) ((W9Api.CFG_TX75_KEEP_ALIVE[0] >> 8) & 0xFF);
        byte ParamIDTX75KeepAlive = (byte) (W9Api.CFG_TX75_KEEP_ALIVE[1] & 0xFF);
        byte[] getIDOut = new byte[5];
        getIDOut[0] = W9Api.CMD_W9_CONFIG;
        getIDOut[1] = W9Api.CONFIG_PARAM_READ;
        getIDOut[2] = LSByteConfigIDTX75KeepAlive;
        getIDOut[3] = MSByteConfigIDTX75KeepAlive;
        getIDOut[4] = ParamIDTX75KeepAlive;
        bluetoothLeService.writeW9Bytes(getIDOut, true);
    }

    /**
     * The keep-alive value is clamped to the range 0 to 1209600 and placed in the frame as the
     * parameter's four bytes.
     */
    public void w9SetTx75KeepAlive(long tx75KeepAlive) {
        // Clamping happens before the long is split, so the four bytes always hold a value from 0
        // to 1209600.
        if (tx75KeepAlive > 1209600) {
            tx75KeepAlive = 1209600;
        }
        if (tx75KeepAlive < 0) {
            tx75KeepAlive = 0;
        }
        byte LSByteConfigIDTX75KeepAlive = (byte) (W9Api.CFG_TX75_KEEP_ALIVE[0] & 0xFF);
        byte MSByteConfigIDTX75KeepAlive = (byte) ((W9Api.CFG_TX75_KEEP_ALIVE[0] >> 8) & 0xFF);
        byte ParamIDTX75KeepAlive = (byte) (W9Api.CFG_TX75_KEEP_ALIVE[1] & 0xFF);
        // Nine bytes: the five-byte prefix plus four value bytes.
        byte[] setIDOut = new byte[9];
        setIDOut[0] = W9Api.CMD_W9_CONFIG;
        setIDOut[1] = W9Api.CONFIG_PARAM_WRITE;
        setIDOut[2] = LSByteConfigIDTX75KeepAlive;
        setIDOut[3] = MSByteConfigIDTX75KeepAlive;
        setIDOut[4] = ParamIDTX75KeepAlive;
        // The four value bytes go low byte first.
        setIDOut[5] = (byte) (tx75KeepAlive & 0xFF);
        // Each shift moves the next byte down. 1209600 is 0x00127500, so it goes out as 0x00,
        // 0x75, 0x12, 0x00.
        setIDOut[6] = (byte) ((tx75KeepAlive >> 8) & 0xFF);
        setIDOut[7] = (byte) ((tx75KeepAlive >> 16) & 0xFF);
        setIDOut[8] = (byte) ((tx75KeepAlive >> 24) & 0xFF);
        // Sent with the same flag as the other config writes.
        bluetoothLeService.writeW9Bytes(setIDOut, true);
    }
}
