/*
 * Builds byte commands for a TM2 device and decodes its replies, sending every command through the
 * BleConnection's writeTm2Bytes and reporting decoded replies to the listener held in
 * bluetoothServiceTm2Callback. Each packet starts with a group byte and a sub-command byte taken
 * from the Tm2Api instance, and senders skip the write when a constant they use is -1. Replies
 * arrive in parseReceivedTm2Data together with the packet that was sent, and a reply of only the
 * two header bytes is treated as "command not available". 16-bit numbers travel in both directions
 * low byte first.
 */
package se.dravavia.carelockconfig;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Keeps no reply state between calls: each parse works only on the two packets passed in and each
 * sender builds a fresh array, so the shared state is the listener field and the Tm2Api instance,
 * whose API version steers both parsing and aceTm2Clear.
 */
public class Tm2ApiImpl {
    private static final String TAG = "MyApp_Tm2ApiImpl";

    /**
     * Used both to encode names in setTm2Name and to decode TM2_DESCRIPTION replies, so changing
     * it changes both directions at once.
     */
    public static final Charset TM2_NAME_CHARSET = StandardCharsets.UTF_8;

    /** Receives the parsed TM2 responses */
    public BluetoothServiceTm2Callback bluetoothServiceTm2Callback;

    /**
     * Every sender below ends in its writeTm2Bytes with a freshly built array.
     */
    private final BleConnection bluetoothLeService;
    /**
     * Supplies the group and sub-command byte constants, the name length limit, the authentication
     * bytes and the API version that parsing and aceTm2Clear consult.
     */
    public final Tm2Api tm2Api;

    /**
     * Callbacks for parsed TM2 replies. All methods default to no-ops, so a listener overrides
     * only what it needs. commandAvailable is false when the device answered with just the two
     * command bytes.
     */
    interface BluetoothServiceTm2Callback {
        default void onDataStartWrite() {}
        default void onDataEndWrite() {}
        default void onNoResponse(byte[] dataSent) {}
        default void onAcePaired(boolean commandAvailable, boolean success) {}
        default void onAceCleared(boolean commandAvailable, boolean success) {}
        default void onEnterDFU(boolean commandAvailable, boolean success) {}
        default void onAceFixedKeySet(boolean success) {}
        default void onAceAddressSet(boolean success) {}
        default void onTm2TxPowerReceived(boolean commandAvailable, int db) {}
        default void onTm2NameReceived(String tm2Name) {}
        default void onTm2AuthenticateResponse(boolean commandAvailable, boolean success) {}

        default void onTm2AceRssiReceived(boolean commandAvailable, int rssi) {}
        default void onAceAddressReceived(boolean commandAvailable, String address, boolean publicAddress) {}
        default void onAceIsPaired(boolean commandAvailable, boolean isPaired) {}
        default void onAceCancelPair(boolean commandAvailable, boolean success) {}
        default void onAceHoldTimeReceived(boolean commandAvailable, int holdTime) {}
        default void onApiVersionReceived(boolean commandAvailable, String apiVersion) {}
        default void onVersionReceived(boolean commandAvailable, String version, int versionValue) {}
        default void onRevisionReceived(boolean commandAvailable, String revision) {}
        default void onSerialReceived(boolean commandAvailable, String serial) {}
        default void onPortInputModeReceived(int inputMode) {}
        default void onPortOutputTimeReceived(int outputTime) {}
        default void onPortInfoReceived(boolean commandAvailable, int portInfo) {}
        default void onTx75Pair(boolean commandAvailable, boolean success) {}
        default void onTx75ResidentIdReceived(boolean commandAvailable, byte indexInRange, int minId, int maxId) {}
        default void onTx75ResidentIdReceived(boolean commandAvailable, byte index, int id) {}
        default void onTx75StaffIdRangeReceived(boolean commandAvailable, byte indexInRange, int minId, int maxId) {}
        default void onTx75DomainReceived(boolean commandAvailable, int domain) {}
        default void onTx75PositionReceived(boolean commandAvailable, int ms25) {}
        default void onTx75CancelPair(boolean commandAvailable, boolean success) {}
        default void onTx75HoldOffTimeReceived(boolean commandAvailable, int ms10) {}
        default void onTx75ResidentTypeReceived(boolean commandAvailable, int tm2ResidentType) {}
        default void onTx75StaffTypeReceived(boolean commandAvailable, int tm2StaffType) {}
    }
    /**
     * The Tm2Api is created here rather than passed in, so each Tm2ApiImpl has its own instance.
     */
    public Tm2ApiImpl(BleConnection bluetoothLeService) {
        this.bluetoothLeService = bluetoothLeService;
        this.tm2Api = new Tm2Api();
    }

    /**
     * Byte 0 of the reply selects the group (TM2, ACE, TX75, PORT, EXPERT) and byte 1 the
     * sub-command; the matching branch reads the payload from byte 2 on and calls the listener.
     * sentPacket is used only for logging, for onNoResponse and to tell an ACE address set from a
     * get. A reply whose group or sub-command matches no branch is logged and otherwise ignored.
     */
    public void parseReceivedTm2Data(byte[] receivedPacket, byte[] sentPacket) {

        // Without a listener nothing is decoded, not even the no-response case, so the listener
        // must be set before the first reply is parsed.
        if(bluetoothServiceTm2Callback == null) {
            DeviceScanActivity.logError(TAG, "bluetoothServiceTm2Callback = null!");
            return;
        }

        // A null reply means no answer came; the sent packet is handed back so the listener can
        // tell which command went unanswered.
        if(receivedPacket == null) {
            bluetoothServiceTm2Callback.onNoResponse(sentPacket);
            DeviceScanActivity.logError(TAG, "TM2 no response received!");
            return;
        }

        // A negative API version counts as not yet known; in that state only API-version and
        // version replies pass the check below, so other replies are dropped until getApiVersion()
        // returns 0 or more.
        final boolean currentFirmware = tm2Api.getApiVersion() >= 0;

        DeviceScanActivity.logInfo(TAG, "TM2 API = " + tm2Api.getApiVersion());
        DeviceScanActivity.logInfo(TAG, "Data sent    : " + tm2Api.makeDebugString(sentPacket));
        DeviceScanActivity.logInfo(TAG, "Data received: " + tm2Api.makeDebugString(receivedPacket));

        // A one-byte reply carries no sub-command, so it is dropped; an empty array also ends
        // here.
        if (receivedPacket.length < 2) {
            DeviceScanActivity.logInfo(TAG, "(Only one byte received)");
            return; // Only one byte received...Nothing to do.
        } else if (receivedPacket.length == 2) {
            DeviceScanActivity.logInfo(TAG, "(Command not available)");
            // Command not available
        }

        // Because shorter replies returned above, commandAvailable being true guarantees at least
        // three bytes, which is why many branches read index 2 after checking only this flag.
        final boolean commandAvailable = receivedPacket.length != 2;

        // Compares the first two bytes against the API-version and version headers; any other
        // reply throws in debug mode and is otherwise silently dropped.
        if (!currentFirmware) {
            if(!startsWithBytes(receivedPacket, new byte[]{tm2Api.CONFIG_TM2, tm2Api.TM2_API_VERSION}) &&
                !startsWithBytes(receivedPacket, new byte[]{tm2Api.CONFIG_TM2, tm2Api.TM2_VERSION}))
            {
                if(DeviceScanActivity.debugMode) throw new RuntimeException("Wrong TM2 API");
                return;
            }
        }

        // An unknown group byte matches none of the branches, so only the log lines above remain.
        if(receivedPacket[0] == tm2Api.CONFIG_TM2) {

            if (receivedPacket[1] == tm2Api.TM2_API_VERSION) {

                String apiVersion = "";
                // The API version is the third byte as a signed decimal, so 0x02 gives "2"; a
                // two-byte reply leaves the empty string.
                if (receivedPacket.length > 2) apiVersion = String.valueOf(receivedPacket[2]);

                DeviceScanActivity.logDebug(TAG, "TM2_API_VERSION: [" + apiVersion + "]");
                bluetoothServiceTm2Callback.onApiVersionReceived(commandAvailable, apiVersion);
            }

            else if (receivedPacket[1] == tm2Api.TM2_VERSION) {
                String version = " - ";
                int number = 0;
                // The payload after the header is read as ASCII, and its digits are packed into
                // one number by walking right to left with rising powers of ten and skipping every
                // non-digit: "v1.2.10" gives 0 + 10 + 200 + 1000 = 1210. With no payload the text
                // stays " - " and the number 0.
                if (receivedPacket.length > 2) {
                    byte[] strBytes = Arrays.copyOfRange(receivedPacket, 2, receivedPacket.length);
                    version = new String(strBytes, StandardCharsets.US_ASCII);
                    for (int i = version.length()-1, e = 0; i >= 0 ; i--) {
                        if (!Character.isDigit(version.charAt(i))) continue;
                        number += Character.getNumericValue(version.charAt(i))*Math.pow(10, e++);
                    }
                }

                DeviceScanActivity.logDebug(TAG, "TM2_VERSION: " + version + " (" + number + ")");
                bluetoothServiceTm2Callback.onVersionReceived(commandAvailable, version, number);
            }

            else if (receivedPacket[1] == tm2Api.TM2_REVISION) {
                // Revision and serial are the raw ASCII payload; a two-byte reply keeps the " - "
                // placeholder and still reaches the listener.
                String revision = " - ";
                if (receivedPacket.length > 2) {
                    byte[] strBytes = Arrays.copyOfRange(receivedPacket, 2, receivedPacket.length);
                    revision = new String(strBytes, StandardCharsets.US_ASCII);
                }

                DeviceScanActivity.logDebug(TAG, "TM2_REVISION: " + revision);
                bluetoothServiceTm2Callback.onRevisionReceived(commandAvailable, revision);
            }

            else if (receivedPacket[1] == tm2Api.TM2_SERIAL) {
                String serial = " - ";
                if (receivedPacket.length > 2) {
                    byte[] strBytes = Arrays.copyOfRange(receivedPacket, 2, receivedPacket.length);
                    serial = new String(strBytes, StandardCharsets.US_ASCII);
                }

                DeviceScanActivity.logDebug(TAG, "TM2_SERIAL: " + serial);
                bluetoothServiceTm2Callback.onSerialReceived(commandAvailable, serial);
            }

            else if (receivedPacket[1] == tm2Api.TM2_ENTER_DFU) {
                // In this and the other status branches only a status byte of exactly 1 counts as
                // success; any other value, or a missing byte, reports failure.
                boolean status = false;
                if (receivedPacket.length > 2) {
                    status = (receivedPacket[2] == 1);
                }

                if(commandAvailable) {
                    if (status) DeviceScanActivity.logDebug(TAG, "TM2_ENTER_DFU - OK");
                    else        DeviceScanActivity.logDebug(TAG, "TM2_ENTER_DFU - ERROR");
                }
                else {
                    DeviceScanActivity.logDebug(TAG, "TM2_ENTER_DFU - Command not available");
                }

                bluetoothServiceTm2Callback.onEnterDFU(commandAvailable, status);
            }

            else if (receivedPacket[1] == tm2Api.TM2_CONFIG_FLAGS) {
                // flags is read as a signed byte and only logged; this branch and the
                // commit-settings branch below never call the listener.
                int flags = 0;
                if (receivedPacket.length > 2) {
                    flags = receivedPacket[2];
                }

                if(!commandAvailable) {
                    DeviceScanActivity.logDebug(TAG, "---------- TM2 Config Flags - Command not available ----------");
                }
                else {
                    DeviceScanActivity.logDebug(TAG, "TM2_CONFIG_FLAGS: " + flags);
                }
            }

            else if (receivedPacket[1] == tm2Api.TM2_COMMIT_SETTINGS) {
                boolean status = false;
                if (receivedPacket.length > 2)  status = (receivedPacket[2] == 1);

                if(commandAvailable) {
                    if (status) DeviceScanActivity.logDebug(TAG, "TM2_COMMIT_SETTINGS - OK");
                    else        DeviceScanActivity.logDebug(TAG, "TM2_COMMIT_SETTINGS - ERROR");
                }
                else {
                    DeviceScanActivity.logDebug(TAG, "TM2_COMMIT_SETTINGS - Command not available");
                }
            }

            else if (receivedPacket[1] == tm2Api.TM2_DESCRIPTION) {
                // An unsupported name reply still reaches onTm2NameReceived, with an empty string.
                String name = "";
                if (receivedPacket.length > 2) {
                    byte[] tmp = Arrays.copyOfRange(receivedPacket, 2, receivedPacket.length);
                    // Decoded with the same charset setTm2Name encodes with; setTm2Name pads the
                    // fixed-length field with zero bytes.
                    name = new String(tmp, TM2_NAME_CHARSET);
                    name = name.replaceAll("[\0]", ""); // Strip the zero padding
                }

                DeviceScanActivity.logDebug(TAG, "TM2_DESCRIPTION: " + name);
                bluetoothServiceTm2Callback.onTm2NameReceived(name);

            }

            else if (receivedPacket[1] == tm2Api.TM2_AUTHENTICATE) {
                boolean status = false;
                if (receivedPacket.length > 2) {
                    status = (receivedPacket[2] == 1);
                }

                if(commandAvailable) {
                    if (status) DeviceScanActivity.logDebug(TAG, "TM2_AUTHENTICATE - OK");
                    else        DeviceScanActivity.logDebug(TAG, "TM2_AUTHENTICATE - ERROR");
                }
                else {
                    DeviceScanActivity.logDebug(TAG, "TM2_AUTHENTICATE - Command not available");
                }

                bluetoothServiceTm2Callback.onTm2AuthenticateResponse(commandAvailable, status);
            }

            else if (receivedPacket[1] == tm2Api.TM2_TX_POWER) {  // TX Power
                int txPower =0;
                String responseKind;

                // Only a four-byte reply counts as a GET carrying the power level; any other
                // length, including an unsupported two-byte reply, is treated as SET and is not
                // reported to the listener.
                if (receivedPacket.length == 4) {
                    responseKind = "GET";
                    txPower = receivedPacket[2] | (receivedPacket[3] << 8);
                }
                else {
                    responseKind = "SET";
                }

                if(commandAvailable) {
                    if (responseKind.equals("GET")) DeviceScanActivity.logDebug(TAG, "TM2_TX_POWER - GET");
                    else                            DeviceScanActivity.logDebug(TAG, "TM2_TX_POWER - SET");
                }
                else {
                    DeviceScanActivity.logDebug(TAG, "TM2_TX_POWER - Command not available");
                }

                if(responseKind.equals("GET")) bluetoothServiceTm2Callback.onTm2TxPowerReceived(commandAvailable, txPower);

            }
        }

        else if (receivedPacket[0] == tm2Api.CONFIG_ACE) {  // CONFIG_ACE
            // The ACE pair, clear, info and cancel-pair branches call the listener even when the
            // command is unsupported, with commandAvailable false and status false.
            if (receivedPacket[1] == tm2Api.ACE_PAIR) {
                boolean status = false;
                if (receivedPacket.length > 2) status = (receivedPacket[2] == 1);
                if(commandAvailable) {
                    if (status) DeviceScanActivity.logDebug(TAG, "ACE_PAIR - OK");
                    else        DeviceScanActivity.logDebug(TAG, "ACE_PAIR - TIMEOUT/ERROR");
                }
                else {
                    DeviceScanActivity.logDebug(TAG, "---------- ACE Pair - Command not available ----------");
                }
                bluetoothServiceTm2Callback.onAcePaired(commandAvailable, status);
            }

            else if (receivedPacket[1] == tm2Api.ACE_CLEAR) {
                boolean status = false;
                if (receivedPacket.length > 2)  status = (receivedPacket[2] == 1);

                if(commandAvailable) {
                    if (status) DeviceScanActivity.logDebug(TAG, "ACE_CLEAR - OK");
                    else        DeviceScanActivity.logDebug(TAG, "ACE_CLEAR - ERROR");
                }
                else {
                    DeviceScanActivity.logDebug(TAG, "---------- ACE Pair - Command not available ----------");
                }

                bluetoothServiceTm2Callback.onAceCleared(commandAvailable, status);
            }

            else if (receivedPacket[1] == tm2Api.ACE_INFO) {
                boolean status = false;

                if (receivedPacket.length > 2)  status = (receivedPacket[2] == 1);

                if(commandAvailable) {
                    if (status) DeviceScanActivity.logDebug(TAG, "ACE Info: ACE is paired");
                    else        DeviceScanActivity.logDebug(TAG, "ACE Info: ACE is not paired");
                }
                else {
                    DeviceScanActivity.logDebug(TAG, "---------- ACE Info - Command not available ----------");
                }

                bluetoothServiceTm2Callback.onAceIsPaired(commandAvailable, status);
            }

            else if (receivedPacket[1] == tm2Api.ACE_CANCEL_PAIR) {
                boolean status = false;
                if (receivedPacket.length > 2)  status = (receivedPacket[2] == 1);

                if(commandAvailable) {
                    if (status) DeviceScanActivity.logDebug(TAG, "ACE_CANCEL_PAIR - OK");
                    else        DeviceScanActivity.logDebug(TAG, "ACE_CANCEL_PAIR - ERROR");
                }
                else {
                    DeviceScanActivity.logDebug(TAG, "---------- ACE Cancel Pairing - Command not available ----------");
                }

                bluetoothServiceTm2Callback.onAceCancelPair(commandAvailable, status);
            }

            else if (receivedPacket[1] == tm2Api.ACE_HOLD_TIME) {
                // An unsupported hold-time command reports -1; a supported reply reaches the
                // listener only when it is four bytes long, so a three-byte reply produces no
                // callback.
                if (!commandAvailable) {
                    DeviceScanActivity.logDebug(TAG, "---------- ACE Hold-Time Error ----------");
                    bluetoothServiceTm2Callback.onAceHoldTimeReceived(commandAvailable, -1);
                }
                else {
                    if (receivedPacket.length == 3) {
                        byte status = receivedPacket[2];
                    }
                    else if (receivedPacket.length == 4) {
                        // Low byte at index 2, high byte at index 3; masking with 0xff keeps a
                        // byte such as 0x90 from sign-extending to -112. Bytes 0x2C, 0x01 give
                        // 0x012C = 300.
                        int holdTime = ((receivedPacket[3] & 0xff) << 8) | (receivedPacket[2] & 0xff);
                        bluetoothServiceTm2Callback.onAceHoldTimeReceived(commandAvailable, holdTime);
                    }
                }
            }

            else if (receivedPacket[1] == tm2Api.ACE_RSSI) {
                if (!commandAvailable) {
                    DeviceScanActivity.logDebug(TAG, "---------- ACE RSSI Error ----------");
                    bluetoothServiceTm2Callback.onTm2AceRssiReceived(commandAvailable, -1);
                }
                else {
                    // The RSSI byte is passed on signed, so 0xC4 arrives as -60; supported replies
                    // of any length other than three produce no callback.
                    if (receivedPacket.length == 3) {
                        byte rssi = receivedPacket[2];
                        bluetoothServiceTm2Callback.onTm2AceRssiReceived(commandAvailable, rssi);
                    }
                }
            }

            else if (receivedPacket[1] == tm2Api.ACE_ADDRESS) {
                if (!commandAvailable) {
                    DeviceScanActivity.logDebug(TAG, "---------- ACE Address command not supported ----------");
                    // A two-byte reply cannot say whether the failed command was a set or a get,
                    // so the sent packet decides: anything but a bare two-byte query was a set and
                    // is reported through onAceAddressSet(false), while a null or two-byte sent
                    // packet is reported as a failed read.
                    if(sentPacket != null && sentPacket.length != 2)
                        bluetoothServiceTm2Callback.onAceAddressSet(false);
                    else
                        bluetoothServiceTm2Callback.onAceAddressReceived(false, "", false);
                }
                else {
                    // A nine-byte reply holds six address bytes at indices 2 to 7, least
                    // significant first, then an address-type byte at index 8; any other length is
                    // read as a set result with 1 meaning success.
                    if (receivedPacket.length == 9) {
                        String macAddress = "";
                        boolean publicAddress;
                        String addressKind;
                        // Walks indices 7 down to 2 so the most significant byte prints first,
                        // each as two lower-case hex digits with colons between: bytes 06 05 04 03
                        // 02 01 at indices 2 to 7 become "01:02:03:04:05:06", undoing the reversal
                        // in setTm2AceAddress.
                        for (int i = 7; i > 1; i--) {
                            macAddress += String.format("%02x", receivedPacket[i]);
                            if(i > 2) macAddress += ":";
                        }
                        // Type byte 0 means public and any other value random, the same encoding
                        // setTm2AceAddress writes.
                        if(receivedPacket[8] == 0) {
                            publicAddress = true;
                            addressKind = " (Public address)";
                        }
                        else {
                            publicAddress = false;
                            addressKind = " (Random address)";
                        }

                        DeviceScanActivity.logDebug(TAG, "ACE_ADDRESS: " + macAddress + addressKind);

                        bluetoothServiceTm2Callback.onAceAddressReceived(commandAvailable, macAddress, publicAddress);
                    }
                    else {
                        if (receivedPacket[2] == 1) {
                            bluetoothServiceTm2Callback.onAceAddressSet(true);
                            DeviceScanActivity.logDebug(TAG, "ACE_ADDRESS - Set");
                        } else {
                            bluetoothServiceTm2Callback.onAceAddressSet(false);
                            DeviceScanActivity.logDebug(TAG, "ACE_ADDRESS - Failed to set");
                        }
                    }
                }
            }

            else if (receivedPacket[1] == tm2Api.ACE_KEY) {
                // Only success or failure is reported; an unsupported command counts as failure,
                // and no key is read back.
                if(!commandAvailable) {
                    DeviceScanActivity.logDebug(TAG, "---------- ACE FixedKey command not supported ----------");
                    bluetoothServiceTm2Callback.onAceFixedKeySet(false);
                }
                else {
                    if (receivedPacket[2] == 1) {
                        bluetoothServiceTm2Callback.onAceFixedKeySet(true);
                        DeviceScanActivity.logDebug(TAG, "ACE FixedKey - Set");
                    } else {
                        bluetoothServiceTm2Callback.onAceFixedKeySet(false);
                        DeviceScanActivity.logDebug(TAG, "ACE FixedKey - Failed to set");
                    }
                }
            }

        }

        else if (receivedPacket[0] == tm2Api.CONFIG_TX75) {
            // Unlike the ACE branches, an unsupported TX75 pair, cancel-pair, resident-ID or
            // staff-ID command is only logged and the listener is not called.
            if (receivedPacket[1] == tm2Api.TX75_PAIR) {
                if(!commandAvailable) {
                    DeviceScanActivity.logDebug(TAG, "---------- Tx75 Pairing Error ----------");
                }
                else {
                    // commandAvailable guarantees index 2 exists; 1 is success and any other value
                    // failure.
                    if (receivedPacket[2] == 1) {
                        bluetoothServiceTm2Callback.onTx75Pair(commandAvailable, true);
                        DeviceScanActivity.logDebug(TAG, "TX75_PAIR - OK");
                    } else {
                        bluetoothServiceTm2Callback.onTx75Pair(commandAvailable, false);
                        DeviceScanActivity.logDebug(TAG, "TX75_PAIR - TIMEOUT/ERROR");
                    }
                }
            }
            else if (receivedPacket[1] == tm2Api.TX75_DOMAIN) {
                // Domain, position and hold-off time are 16-bit values decoded low byte first; an
                // unsupported command reports -1, and a supported reply of any length other than
                // four is ignored.
                if (commandAvailable) {
                    if (receivedPacket.length == 4) {
                        int domain = ((receivedPacket[3] & 0xff) << 8) | (receivedPacket[2] & 0xff);
                        DeviceScanActivity.logDebug(TAG, "TX_75 Domain: " + domain);
                        bluetoothServiceTm2Callback.onTx75DomainReceived(commandAvailable, domain);
                    }
                } else {
                    DeviceScanActivity.logDebug(TAG, "---------- Tx75 Domain - Command not available ----------");
                    bluetoothServiceTm2Callback.onTx75DomainReceived(commandAvailable, -1);
                }
            }
            else if (receivedPacket[1] == tm2Api.TX75_POSITION) {
                if (commandAvailable) {
                    if (receivedPacket.length == 4) {
                        int ms25 = ((receivedPacket[3] & 0xff) << 8) | (receivedPacket[2] & 0xff);
                        DeviceScanActivity.logDebug(TAG, "TX_75 Position: " + ms25);
                        bluetoothServiceTm2Callback.onTx75PositionReceived(commandAvailable, ms25);
                    }
                } else {
                    DeviceScanActivity.logDebug(TAG, "---------- Tx75 Position - Command not available ----------");
                    bluetoothServiceTm2Callback.onTx75PositionReceived(commandAvailable, -1);
                }
            }
            else if (receivedPacket[1] == tm2Api.TX75_RESIDENT_TYPE) {
                if (commandAvailable) {
                    if (receivedPacket.length == 4) {
                        // Only byte 2 is used as the type, unsigned 0 to 255; byte 3 is ignored,
                        // matching the 0 that the type setters send there.
                        int tm2ResidentType = (receivedPacket[2] & 0xff);
                        DeviceScanActivity.logDebug(TAG, "TX75_RESIDENT_TYPE: " + tm2ResidentType);
                        bluetoothServiceTm2Callback.onTx75ResidentTypeReceived(commandAvailable, tm2ResidentType);
                    }
                } else {
                    DeviceScanActivity.logDebug(TAG, "---------- TX75_RESIDENT_TYPE - Command not available ----------");
                    bluetoothServiceTm2Callback.onTx75ResidentTypeReceived(commandAvailable, -1);
                }
            }
            else if (receivedPacket[1] == tm2Api.TX75_STAFF_TYPE) {
                if (commandAvailable) {
                    if (receivedPacket.length == 4) {
                        int tm2StaffType = (receivedPacket[2] & 0xff);
                        DeviceScanActivity.logDebug(TAG, "TX75_STAFF_TYPE: " + tm2StaffType);
                        bluetoothServiceTm2Callback.onTx75StaffTypeReceived(commandAvailable, tm2StaffType);
                    }
                } else {
                    DeviceScanActivity.logDebug(TAG, "---------- TX75_STAFF_TYPE - Command not available ----------");
                    bluetoothServiceTm2Callback.onTx75StaffTypeReceived(commandAvailable, -1);
                }
            }
            else if (receivedPacket[1] == tm2Api.TX75_HOLDOFF_TIME) {
                if (!commandAvailable) {
                    DeviceScanActivity.logDebug(TAG, "---------- Tx75 Holdoff-time Error ----------");
                    bluetoothServiceTm2Callback.onTx75HoldOffTimeReceived(false, -1);
                }
                else {
                    if (receivedPacket.length == 3) {
                        byte status = receivedPacket[2];
                    }
                    else if (receivedPacket.length == 4) {
                        int holdOffTime = ((receivedPacket[3] & 0xff) << 8) | (receivedPacket[2] & 0xff);
                        DeviceScanActivity.logDebug(TAG, "TX_75 Holdoff time: " + holdOffTime);
                        bluetoothServiceTm2Callback.onTx75HoldOffTimeReceived(commandAvailable, holdOffTime);
                    }
                }
            }
            else if (receivedPacket[1] == tm2Api.TX75_RESIDENT_ID || receivedPacket[1] == tm2Api.TX75_RESIDENT_ID_RANGE) {
                // Both sub-commands share this branch and the reply length decides the shape:
                // seven bytes are an index at 2 plus min and max IDs, five bytes an index plus one
                // ID, each ID low byte first; other lengths are ignored. The index byte is passed
                // on signed.
                if(!commandAvailable) {
                    DeviceScanActivity.logDebug(TAG, "---------- Tx75 Resident ID Error ----------");
                }
                else {
                    if (receivedPacket.length == 7) {
                        int minId = ((receivedPacket[4] & 0xff) << 8) | (receivedPacket[3] & 0xff);
                        int maxId = ((receivedPacket[6] & 0xff) << 8) | (receivedPacket[5] & 0xff);
                        DeviceScanActivity.logDebug(TAG, "TX_75 Resident id for index " + receivedPacket[2] + ": min_id: " + minId + " max_id: " + maxId);
                        bluetoothServiceTm2Callback.onTx75ResidentIdReceived(commandAvailable, receivedPacket[2], minId, maxId);
                    }
                    else if (receivedPacket.length == 5) {
                        int id = ((receivedPacket[4] & 0xff) << 8) | (receivedPacket[3] & 0xff);
                        DeviceScanActivity.logDebug(TAG, "TX_75 Resident id for index " + receivedPacket[2] + ": id: " + id);
                        bluetoothServiceTm2Callback.onTx75ResidentIdReceived(commandAvailable, receivedPacket[2], id);
                    }
                }
            }
            else if (receivedPacket[1] == tm2Api.TX75_STAFF_ID_RANGE) {
                if (!commandAvailable) {
                    DeviceScanActivity.logDebug(TAG, "---------- Tx75 Staff ID Error ----------");
                } else {
                    // Staff IDs come back only as ranges, in the same seven-byte layout as the
                    // resident range.
                    if (receivedPacket.length == 7) {
                        int minId = ((receivedPacket[4] & 0xff) << 8) | (receivedPacket[3] & 0xff);
                        int maxId = ((receivedPacket[6] & 0xff) << 8) | (receivedPacket[5] & 0xff);
                        DeviceScanActivity.logDebug(TAG, "TX_75 Staff id for index " + receivedPacket[2] + ": min_id: " + minId + " max_id: " + maxId);
                        bluetoothServiceTm2Callback.onTx75StaffIdRangeReceived(commandAvailable, receivedPacket[2], minId, maxId);
                    }
                }
            }
            else if (receivedPacket[1] == tm2Api.TX75_CANCEL_PAIR) {
                if (!commandAvailable) {
                    DeviceScanActivity.logDebug(TAG, "---------- Tx75 Cancel Pair Error ----------");
                } else {
                    if (receivedPacket[2] == 1) {
                        bluetoothServiceTm2Callback.onTx75CancelPair(commandAvailable, true);
                        DeviceScanActivity.logDebug(TAG, "Tx75 Cancel Pair - OK");
                    } else {
                        bluetoothServiceTm2Callback.onTx75CancelPair(commandAvailable, false);
                        DeviceScanActivity.logDebug(TAG, "Tx75 Cancel Pair - ERROR");
                    }
                }
            }
        }

        else if (receivedPacket[0] == tm2Api.CONFIG_PORT) {
            // Byte 2 is the port mode. In output mode a five-byte reply adds the output time, low
            // byte first; in any mode other than inactive or output a four-byte reply adds the
            // input mode at index 3. onPortInfoReceived follows these for every supported reply,
            // with the mode widened to a signed int.
            if (receivedPacket[1] == tm2Api.PORT_INFO) {
                if(!commandAvailable) {
                    DeviceScanActivity.logDebug(TAG, "---------- Config Port Error ----------");
                }
                else {
                    if (receivedPacket[2] == tm2Api.PORT_OUTPUT) {
                        if (receivedPacket.length == 5) {
                            int outputTime = ((receivedPacket[4] & 0xff) << 8) | (receivedPacket[3] & 0xff);
                            bluetoothServiceTm2Callback.onPortOutputTimeReceived(outputTime);
                        }
                    } else if (receivedPacket[2] != tm2Api.PORT_INACTIVE) {
                        if (receivedPacket.length == 4) {
                            bluetoothServiceTm2Callback.onPortInputModeReceived(receivedPacket[3]);
                        }
                    }
                    bluetoothServiceTm2Callback.onPortInfoReceived(commandAvailable, receivedPacket[2]);
                }
            }
            else if (receivedPacket[1] == tm2Api.PORT_INACTIVE) {
                // The commandAvailable test short-circuits, so index 2 is read only when it exists
                // and a two-byte reply logs ERROR; these port set results are only logged.
                if(commandAvailable && (receivedPacket[2] == 1))
                    DeviceScanActivity.logDebug(TAG, "PORT_INACTIVE - OK");
                else
                    DeviceScanActivity.logDebug(TAG, "PORT_INACTIVE - ERROR");
            }
            else if (receivedPacket[1] == tm2Api.PORT_OUTPUT) {
                if(commandAvailable && (receivedPacket[2] == 1))
                    DeviceScanActivity.logDebug(TAG, "PORT_OUTPUT - OK");
                else
                    DeviceScanActivity.logDebug(TAG, "PORT_OUTPUT - ERROR");
            }
            else if (receivedPacket[1] == tm2Api.PORT_INPUT_TRIGGER) {
                if(commandAvailable && (receivedPacket[2] == 1))
                    DeviceScanActivity.logDebug(TAG, "PORT_INPUT_TRIGGER - OK");
                else
                    DeviceScanActivity.logDebug(TAG, "PORT_INPUT_TRIGGER - ERROR");
            }
            else if (receivedPacket[1] == tm2Api.PORT_INPUT_PIR) {
                if(commandAvailable && (receivedPacket[2] == 1))
                    DeviceScanActivity.logDebug(TAG, "PORT_INPUT_PIR - OK");
                else
                    DeviceScanActivity.logDebug(TAG, "PORT_INPUT_PIR - ERROR");
            }
            else if (receivedPacket[1] == tm2Api.PORT_INPUT_REED) {
                if(commandAvailable && (receivedPacket[2] == 1))
                    DeviceScanActivity.logDebug(TAG, "PORT_INPUT_REED - OK");
                else
                    DeviceScanActivity.logDebug(TAG, "PORT_INPUT_REED - ERROR");
            }
        }

        else if (receivedPacket[0] == tm2Api.CONFIG_EXPERT) {
            // Replies in the expert group are only logged; no listener method is called from this
            // group.
            if (receivedPacket[1] == tm2Api.EXPERT_WRITE) {
                if (receivedPacket[2] == 1) {
                    DeviceScanActivity.logDebug(TAG, "EXPERT_WRITE - OK");
                }
                else {
                    DeviceScanActivity.logDebug(TAG, "EXPERT_WRITE - ERROR");
                }
            }
            else if (receivedPacket[1] == tm2Api.EXPERT_READ) {
                if (receivedPacket.length == 4) {
                    byte status = receivedPacket[2];
                    byte id = receivedPacket[3];
                }
            }
        }
    }

    /**
     * A -1 in either byte blocks the command: in debug mode it throws with the API version in the
     * message, otherwise it returns false and the caller writes nothing.
     */
    private boolean checkTm2ApiBytes(byte group, byte subCommand) {
        if (group == -1 || subCommand == -1) {
            if(DeviceScanActivity.debugMode) throw new RuntimeException("Wrong TM2 API (" + tm2Api.getApiVersion() + ")");
            return false;
        }
        return true;
    }

    /**
     * The 0 passed as sub-command can never be -1, so only the group is tested; setTm2PortInput
     * uses this because its sub-command comes from its caller.
     */
    private boolean checkTm2ApiBytes(byte group) {
        return checkTm2ApiBytes(group, (byte) 0);
    }

    /**
     * Queries are just the two header bytes; the reply is accepted even while getApiVersion() is
     * negative and reaches onVersionReceived.
     */
    public void getTm2Version() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TM2, tm2Api.TM2_VERSION)) return;

        byte[] version = {tm2Api.CONFIG_TM2, tm2Api.TM2_VERSION};
        bluetoothLeService.writeTm2Bytes(version);
    }

    /**
     * The API-version reply is the other one accepted before the version is known, and it reaches
     * onApiVersionReceived as a decimal string.
     */
    public void getTm2ApiVersion() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TM2, tm2Api.TM2_API_VERSION)) return;

        byte[] version = {tm2Api.CONFIG_TM2, tm2Api.TM2_API_VERSION};
        bluetoothLeService.writeTm2Bytes(version);
    }

    public void getTm2Serial() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TM2, tm2Api.TM2_SERIAL)) return;
        if(tm2Api.TM2_SERIAL == -1) return;

        byte[] command = {tm2Api.CONFIG_TM2, tm2Api.TM2_SERIAL};
        bluetoothLeService.writeTm2Bytes(command);
    }

    public void getTm2Revision() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TM2, tm2Api.TM2_REVISION)) return;
        if(tm2Api.TM2_REVISION == -1) return;

        byte[] command = {tm2Api.CONFIG_TM2, tm2Api.TM2_REVISION};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * The result comes back through onEnterDFU, with status 1 as success.
     */
    public void tm2EnterDFU() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TM2, tm2Api.TM2_ENTER_DFU)) return;

        byte[] command = {tm2Api.CONFIG_TM2, tm2Api.TM2_ENTER_DFU};
        bluetoothLeService.writeTm2Bytes(command);
    }

    public void tm2FactoryReset() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TM2, tm2Api.TM2_FACTORY_RESET)) return;

        byte[] command = {tm2Api.CONFIG_TM2, tm2Api.TM2_FACTORY_RESET};
        bluetoothLeService.writeTm2Bytes(command);
    }

    public void getTm2Name() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TM2, tm2Api.TM2_DESCRIPTION)) return;

        byte[] command = {tm2Api.CONFIG_TM2, tm2Api.TM2_DESCRIPTION};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * Sends a fixed-size packet: two header bytes then exactly TM2_DESCRIPTION_MAX_LENGTH name
     * bytes, so a shorter name leaves the remaining bytes at the array's default 0.
     */
    public void setTm2Name(String name) {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TM2, tm2Api.TM2_DESCRIPTION)) return;

        byte[] tm2Name = new byte[2 + tm2Api.TM2_DESCRIPTION_MAX_LENGTH];

        tm2Name[0] = tm2Api.CONFIG_TM2;
        tm2Name[1] = tm2Api.TM2_DESCRIPTION;

        // A null name is treated like an empty one, so the name field goes out as all zero bytes.
        if (name == null) name = "";

        CharsetDecoder charsetDecoder = TM2_NAME_CHARSET.newDecoder();

        byte[] nameBytes = name.getBytes(TM2_NAME_CHARSET);

        // Truncate without cutting a multi-byte character in half
        if (nameBytes.length > tm2Api.TM2_DESCRIPTION_MAX_LENGTH) {
            // Only the first TM2_DESCRIPTION_MAX_LENGTH bytes are decoded back to characters; a
            // multi-byte character cut at the end is malformed input, which IGNORE drops. With a
            // limit of 4, "abcé" encodes to 5 bytes, the first 4 end inside é, and the name
            // becomes "abc". The char buffer is big enough because every character needs at least
            // one byte.
            ByteBuffer bB = ByteBuffer.wrap(nameBytes, 0, tm2Api.TM2_DESCRIPTION_MAX_LENGTH);
            CharBuffer cB = CharBuffer.allocate(tm2Api.TM2_DESCRIPTION_MAX_LENGTH);
            charsetDecoder.onMalformedInput(CodingErrorAction.IGNORE);
            charsetDecoder.decode(bB, cB, true);
            charsetDecoder.flush(cB);

            name = new String(cB.array(), 0, cB.position());
            // Re-encoding the trimmed prefix yields at most the limit in bytes, so nothing is cut
            // mid-character by the copy below.
            nameBytes = name.getBytes(TM2_NAME_CHARSET);
        }

        // Bounded by the packet length, so the copy cannot run past the name field; bytes beyond
        // the name stay zero.
        for (int i = 2; i < tm2Name.length; i++) {
            final int nameBytesIndex = i - 2;
            if (nameBytesIndex < nameBytes.length) {
                tm2Name[i] = nameBytes[nameBytesIndex];
            }
        }

        bluetoothLeService.writeTm2Bytes(tm2Name);
    }

    /**
     * The packet is the two header bytes followed by every byte of TM2_AUTHENTICATE_PASSWORD in
     * order; the result comes back through onTm2AuthenticateResponse.
     */
    public void tm2Authenticate() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TM2, tm2Api.TM2_AUTHENTICATE)) return;

        byte[] command = new byte[2 + tm2Api.TM2_AUTHENTICATE_PASSWORD.length];

        command[0] = tm2Api.CONFIG_TM2;
        command[1] = tm2Api.TM2_AUTHENTICATE;

        for (int i = 2; i < command.length; i++) {
            final int arrayIndex = i - 2;
            if (arrayIndex < tm2Api.TM2_AUTHENTICATE_PASSWORD.length) {
                command[i] = tm2Api.TM2_AUTHENTICATE_PASSWORD[arrayIndex];
            }
        }

        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * Only a four-byte reply is reported, through onTm2TxPowerReceived.
     */
    public void getTm2TxPower() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TM2, tm2Api.TM2_TX_POWER)) return;

        byte[] buffer = {tm2Api.CONFIG_TM2, tm2Api.TM2_TX_POWER};
        bluetoothLeService.writeTm2Bytes(buffer);
    }

    /**
     * The level is sent as a signed byte: 0x04 is +4, 0xFC is -4, 0xF8 is -8, and so on to 0xEC at
     * -20, while anything below -20 becomes 0xE2, which is -30. For example -5 is below -4 but not
     * below -8, so it sends 0xF8.
     */
    public void setTm2TxPower(byte db) {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TM2, tm2Api.TM2_TX_POWER)) return;

        int setting = 0;

        // Round down to the nearest supported level
        if      (db >= 4)   setting = 0x04;
        else if (db >= 0)   setting = 0x00;
        else if (db >= -4)  setting = 0xFC;
        else if (db >= -8)  setting = 0xF8;
        else if (db >= -12) setting = 0xF4;
        else if (db >= -16) setting = 0xF0;
        else if (db >= -20) setting = 0xEC;
        else                setting = 0xE2;

        // The trailing 0x00 is the high byte, giving the same four-byte shape that the TX power
        // reply branch treats as a GET.
        byte[] buffer = {tm2Api.CONFIG_TM2, tm2Api.TM2_TX_POWER, (byte)setting, 0x00};
        bluetoothLeService.writeTm2Bytes(buffer);
    }

    public void getTm2PortInfo() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_PORT, tm2Api.PORT_INFO)) return;

        byte[] command = {tm2Api.CONFIG_PORT, tm2Api.PORT_INFO};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * Sends the bare sub-command with no payload; the parser only logs the result.
     */
    public void setTm2PortInactive() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_PORT, tm2Api.PORT_INACTIVE)) return;

        byte[] command = {tm2Api.CONFIG_PORT, tm2Api.PORT_INACTIVE};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * Only 0 to 3600 is sent and anything else returns without writing; the value goes out low
     * byte first, so 3600 = 0x0E10 is sent as 0x10, 0x0E.
     */
    public void setTm2PortOutput(int outputTime) {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_PORT, tm2Api.PORT_OUTPUT)) return;

        if (outputTime > 3600 || outputTime < 0) return;

        byte[] command = {tm2Api.CONFIG_PORT, tm2Api.PORT_OUTPUT, (byte)(outputTime & 0xFF), (byte)((outputTime >> 8) & 0xFF)};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * portInput is itself the sub-command byte and must lie numerically between PORT_INPUT_TRIGGER
     * and PORT_INPUT_REED inclusive, so any byte in that range is accepted; inputValue must be 0
     * or 1. Out-of-range values return without writing.
     */
    public void setTm2PortInput(byte portInput, byte inputValue) {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_PORT)) return;

        if (portInput < tm2Api.PORT_INPUT_TRIGGER || portInput > tm2Api.PORT_INPUT_REED)    return;
        if (inputValue < 0 || inputValue > 1)                                               return;

        byte[] command = {tm2Api.CONFIG_PORT, portInput, (inputValue)};
        bluetoothLeService.writeTm2Bytes(command);
    }

    public void getTm2Domain() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TX75, tm2Api.TX75_DOMAIN)) return;

        byte[] command = {tm2Api.CONFIG_TX75, tm2Api.TX75_DOMAIN};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * There is no range check: the int is cut to its low 16 bits and sent low byte first, so 70000
     * (0x11170) goes out as 0x70, 0x11 and reads back as 4464. setTm2Position and
     * setTm2Tx75HoldoffTime use the same encoding.
     */
    public void setTm2Domain(int domain) {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TX75, tm2Api.TX75_DOMAIN)) return;

        byte[] command = {tm2Api.CONFIG_TX75, tm2Api.TX75_DOMAIN, (byte)(domain & 0xFF), (byte)((domain >> 8) & 0xFF)};
        bluetoothLeService.writeTm2Bytes(command);
    }

    public void getTm2Position() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TX75, tm2Api.TX75_POSITION)) return;

        byte[] command = {tm2Api.CONFIG_TX75, tm2Api.TX75_POSITION};
        bluetoothLeService.writeTm2Bytes(command);
    }

    public void setTm2Position(int position) {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TX75, tm2Api.TX75_POSITION)) return;

        byte[] command = {tm2Api.CONFIG_TX75, tm2Api.TX75_POSITION, (byte)(position & 0xFF), (byte)((position >> 8) & 0xFF)};
        bluetoothLeService.writeTm2Bytes(command);
    }

    public void getTm2Tx75HoldoffTime() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TX75, tm2Api.TX75_HOLDOFF_TIME)) return;

        byte[] command = {tm2Api.CONFIG_TX75, tm2Api.TX75_HOLDOFF_TIME};
        bluetoothLeService.writeTm2Bytes(command);
    }

    public void setTm2Tx75HoldoffTime(int holdoffTime) {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TX75, tm2Api.TX75_HOLDOFF_TIME)) return;

        byte[] command = {tm2Api.CONFIG_TX75, tm2Api.TX75_HOLDOFF_TIME, (byte)(holdoffTime & 0xFF), (byte)((holdoffTime >> 8) & 0xFF)};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * Prefers TX75_RESIDENT_ID and falls back to TX75_RESIDENT_ID_RANGE when it is -1; only when
     * both are -1 is the request refused. The reply is decoded as five or seven bytes depending on
     * which form comes back.
     */
    public void getTm2ResidentIdRange(byte index) {
        if(tm2Api.TX75_RESIDENT_ID == -1 && tm2Api.TX75_RESIDENT_ID_RANGE == -1) {
            if(DeviceScanActivity.debugMode) throw new RuntimeException("Wrong TM2 API");
            return;
        }

        byte subCommand = tm2Api.TX75_RESIDENT_ID == -1 ?  tm2Api.TX75_RESIDENT_ID_RANGE : tm2Api.TX75_RESIDENT_ID;
        
        byte[] command = {tm2Api.CONFIG_TX75, subCommand, index};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * Each branch checks only its own sub-command, so either form works when only that one is
     * defined. The ID values follow the index byte, low byte first.
     */
    public void setTm2ResidentIdRange(byte index, int minId, int maxId) {
        // A negative maxId sets a single id instead of a range
        if (maxId < 0) {
            if(!checkTm2ApiBytes(tm2Api.CONFIG_TX75, tm2Api.TX75_RESIDENT_ID)) return;
            if (minId < 0) minId = 0;

            byte[] command = {tm2Api.CONFIG_TX75, tm2Api.TX75_RESIDENT_ID, index,
                    (byte)(minId & 0xFF), (byte)((minId >> 8) & 0xFF)};

            bluetoothLeService.writeTm2Bytes(command);
        }
        else {
            if(!checkTm2ApiBytes(tm2Api.CONFIG_TX75, tm2Api.TX75_RESIDENT_ID_RANGE)) return;
            // A negative minId becomes 0 and a maxId below minId is raised to it, so min 50 and
            // max 10 send 50..50.
            if (minId < 0) minId = 0;
            if (maxId < minId) maxId = minId;

            byte[] command = {tm2Api.CONFIG_TX75, tm2Api.TX75_RESIDENT_ID_RANGE, index,
                    (byte)(minId & 0xFF), (byte)((minId >> 8) & 0xFF),
                    (byte)(maxId & 0xFF), (byte)((maxId >> 8) & 0xFF)};

            bluetoothLeService.writeTm2Bytes(command);
        }
    }

    public void getTm2StaffIdRange(byte index) {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TX75, tm2Api.TX75_STAFF_ID_RANGE)) return;

        byte[] command = {tm2Api.CONFIG_TX75, tm2Api.TX75_STAFF_ID_RANGE, index};
        bluetoothLeService.writeTm2Bytes(command);
    }
    /**
     * Clamps both IDs to at least 0 and then lifts maxId to minId, so min -5, max -3 sends 0..0
     * and min 20, max 7 sends 20..20. Unlike the resident setter there is no single-ID form.
     */
    public void setTm2StaffIdRange(byte index, int minId, int maxId) {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TX75, tm2Api.TX75_STAFF_ID_RANGE)) return;

        if (minId < 0) minId = 0;
        if (maxId < 0) maxId = 0;
        if (maxId < minId) maxId = minId;

        byte[] command = {tm2Api.CONFIG_TX75, tm2Api.TX75_STAFF_ID_RANGE, index,
                (byte)(minId & 0xFF), (byte)((minId >> 8) & 0xFF),
                (byte)(maxId & 0xFF), (byte)((maxId >> 8) & 0xFF)};

        bluetoothLeService.writeTm2Bytes(command);
    }

    public void getTm2StaffTxType() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TX75, tm2Api.TX75_STAFF_TYPE)) return;

        byte[] command = {tm2Api.CONFIG_TX75, tm2Api.TX75_STAFF_TYPE};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * Clamps the type into TX75_TYPE_PIR..TX75_TYPE_TEST and sends it as one byte followed by a 0;
     * the reply branch reads only that first byte back.
     */
    public void setTm2StaffTxType(int tm2StaffType) {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TX75, tm2Api.TX75_STAFF_TYPE)) return;

        if (tm2StaffType < tm2Api.TX75_TYPE_PIR)        tm2StaffType = tm2Api.TX75_TYPE_PIR;
        if (tm2StaffType > tm2Api.TX75_TYPE_TEST)       tm2StaffType = tm2Api.TX75_TYPE_TEST;

        byte[] command = {tm2Api.CONFIG_TX75, tm2Api.TX75_STAFF_TYPE, (byte)(tm2StaffType & 0xFF), 0};
        bluetoothLeService.writeTm2Bytes(command);
    }

    public void getTm2ResidentTxType() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TX75, tm2Api.TX75_RESIDENT_TYPE)) return;

        byte[] command = {tm2Api.CONFIG_TX75, tm2Api.TX75_RESIDENT_TYPE};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * Same clamping and four-byte layout as setTm2StaffTxType, using the resident sub-command.
     */
    public void setTm2ResidentTxType(int tm2ResidentType) {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TX75, tm2Api.TX75_RESIDENT_TYPE)) return;

        if (tm2ResidentType < tm2Api.TX75_TYPE_PIR)        tm2ResidentType = tm2Api.TX75_TYPE_PIR;
        if (tm2ResidentType > tm2Api.TX75_TYPE_TEST)       tm2ResidentType = tm2Api.TX75_TYPE_TEST;

        byte[] command = {tm2Api.CONFIG_TX75, tm2Api.TX75_RESIDENT_TYPE, (byte)(tm2ResidentType & 0xFF), 0};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * Sends a third byte after the header; the outcome reaches onTx75Pair only when the device
     * supports the command.
     */
    public void tx75Tm2Pair() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TX75, tm2Api.TX75_PAIR)) return;

        byte[] command = {tm2Api.CONFIG_TX75, tm2Api.TX75_PAIR, 10};
        bluetoothLeService.writeTm2Bytes(command);
    }

    public void tx75Tm2CancelPair() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TX75, tm2Api.TX75_CANCEL_PAIR)) return;

        byte[] command = {tm2Api.CONFIG_TX75, tm2Api.TX75_CANCEL_PAIR};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * The reply reaches onTm2AceRssiReceived, or -1 when the command is unsupported.
     */
    public void getTm2AceRssi() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_ACE, tm2Api.ACE_RSSI)) return;

        byte[] command = {tm2Api.CONFIG_ACE, tm2Api.ACE_RSSI};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * Only a non-null 16-byte key is sent, as an 18-byte packet of header plus key; any other
     * input returns without writing or notifying the listener.
     */
    public void setTm2AceFixedKey(byte[] fixedKey) {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_ACE, tm2Api.ACE_KEY)) return;

        if (fixedKey == null || fixedKey.length != 16) return;

        byte[] command = new byte[18];
        command[0] = tm2Api.CONFIG_ACE;
        command[1] = tm2Api.ACE_KEY;
        System.arraycopy(fixedKey, 0, command,2, fixedKey.length);
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * Expects 17 characters in colon-separated form. Pairs are read from the last (index 15) back
     * to the first (index 0), three characters apart, so the least significant byte goes out
     * first: "01:02:03:04:05:06" becomes 06 05 04 03 02 01 at indices 2 to 7.
     */
    public void setTm2AceAddress(String macAddress, boolean publicAddress) {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_ACE, tm2Api.ACE_ADDRESS)) return;

        // 01:02:03:04:06:07
        if (macAddress == null || macAddress.length() != 17) return;

        if(publicAddress)
            DeviceScanActivity.logDebug(TAG, "********************* Setting ACE Public address: " + macAddress);
        else
            DeviceScanActivity.logDebug(TAG, "********************* Setting ACE Private address: " + macAddress);

        byte[] command = new byte[9];
        command[0] = tm2Api.CONFIG_ACE;
        command[1] = tm2Api.ACE_ADDRESS;
        int cmdIndex = 2;

        // Address bytes are sent in reverse order
        for(int i = 15; i >= 0; i -= 3)
        {
            // Each pair becomes one byte, the first digit shifted into the high nibble, so "A5"
            // gives 0xA0 + 0x05 = 0xA5; digits may be upper or lower case.
            int h1 = Character.digit(macAddress.charAt(i), 16) << 4;
            int h2 = Character.digit(macAddress.charAt(i + 1), 16);
            command[cmdIndex++] = (byte)(h1 + h2);
        }

        // The address-type byte is 0 for public and 1 otherwise, read back the same way by the
        // ACE_ADDRESS reply branch.
        command[8] = (byte) (publicAddress ? 0 : 1);

        bluetoothLeService.writeTm2Bytes(command);
    }

    public void getTm2AceAddress() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_ACE, tm2Api.ACE_ADDRESS)) return;

        byte[] command = {tm2Api.CONFIG_ACE, tm2Api.ACE_ADDRESS};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * Sends a third byte after the header; the result reaches onAcePaired, which also fires with
     * false when the command is unsupported.
     */
    public void aceTm2Pair() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_ACE, tm2Api.ACE_PAIR)) return;

        byte[] command = {tm2Api.CONFIG_ACE, tm2Api.ACE_PAIR, 10};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * From API version 2 on, clearing writes the address FF:FF:FF:FF:FF:FF as public, so the reply
     * arrives through the ACE_ADDRESS branch as onAceAddressSet rather than onAceCleared; older
     * versions send ACE_CLEAR and get onAceCleared.
     */
    public void aceTm2Clear() {
        if(tm2Api.getApiVersion() >= 2) {
            setTm2AceAddress("FF:FF:FF:FF:FF:FF", true);
            return;
        }

        if(!checkTm2ApiBytes(tm2Api.CONFIG_ACE, tm2Api.ACE_CLEAR)) return;

        byte[] command = {tm2Api.CONFIG_ACE, tm2Api.ACE_CLEAR};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * The commit reply is only logged by the parser; no listener method reports it.
     */
    public void commitTm2Settings() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_TM2, tm2Api.TM2_COMMIT_SETTINGS)) return;  // Commit settings

        byte[] command = {tm2Api.CONFIG_TM2, tm2Api.TM2_COMMIT_SETTINGS};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * A status byte of 1 in the reply means paired and is reported through onAceIsPaired.
     */
    public void getTm2AceInfo() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_ACE, tm2Api.ACE_INFO)) return;

        byte[] command = {tm2Api.CONFIG_ACE, tm2Api.ACE_INFO};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * Same low-byte-first 16-bit encoding as setTm2Domain, with no range check; getTm2AceHoldTime
     * reads the value back through onAceHoldTimeReceived.
     */
    public void setTm2AceHoldTime(int holdTime) {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_ACE, tm2Api.ACE_HOLD_TIME)) return;

        byte[] command = {tm2Api.CONFIG_ACE, tm2Api.ACE_HOLD_TIME, (byte)(holdTime & 0xFF), (byte)((holdTime >> 8) & 0xFF)};
        bluetoothLeService.writeTm2Bytes(command);
    }

    public void aceTm2CancelPair() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_ACE, tm2Api.ACE_CANCEL_PAIR)) return;

        byte[] command = {tm2Api.CONFIG_ACE, tm2Api.ACE_CANCEL_PAIR};
        bluetoothLeService.writeTm2Bytes(command);
    }

    public void getTm2AceHoldTime() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_ACE, tm2Api.ACE_HOLD_TIME)) return;

        byte[] command = {tm2Api.CONFIG_ACE, tm2Api.ACE_HOLD_TIME};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * Sends the bare two-byte expert command; no listener callback follows it.
     */
    public void triggerTm2AppError() {
        if(!checkTm2ApiBytes(tm2Api.CONFIG_EXPERT, tm2Api.EXPERT_TRIGGER_APP_ERROR)) return;

        byte[] command = {tm2Api.CONFIG_EXPERT, tm2Api.EXPERT_TRIGGER_APP_ERROR};
        bluetoothLeService.writeTm2Bytes(command);
    }

    /**
     * Used on replies before the API version is known. A null argument or a packet shorter than
     * the prefix gives false, and an empty prefix matches any non-null packet.
     */
    private boolean startsWithBytes(byte[] packet, byte[] cmd) {
        if(packet == null || cmd == null) return false;
        if(packet.length < cmd.length)    return false;

        for(int i = 0; i < cmd.length; i++) {
            if(packet[i] != cmd[i])
                return false;
        }

        return true;
    }
}
