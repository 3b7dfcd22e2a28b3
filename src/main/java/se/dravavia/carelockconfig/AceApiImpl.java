/*
 * Builds the ACE command frames, writes them to the lock through BleConnection and turns the
 * lock's replies into listener calls. Most commands go out with writeAceBytes on the ACE
 * characteristic; the challenge request, the challenge response and the firmware image go out with
 * writeAceAuthAndStreamBytes on the Auth and Stream characteristic. parseReceivedAceData and
 * parseReceivedAceAuthData each take a reply together with the frame it answers, check it, and
 * hand it by its group byte to a private parser that calls the matching
 * BluetoothServiceAceCallback method. Two fields are shared across calls: the listener, which must
 * be set before replies arrive, and the upgrade image. prepareAceUpgrade stores the image,
 * startAceUpgrade streams it, and a successful commit reply clears it, so an upgrade has to run
 * prepare, stream, commit in that order.
 */
package se.dravavia.carelockconfig;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * ACE API implementation for BleConnection: builds the command frames described in AceApi,
 * writes them to the lock and turns the lock's replies into BluetoothServiceAceCallback calls.
 */
public class AceApiImpl {
    private static final String TAG = "MyApp_AceApiImpl";

    /** Receives the parsed ACE replies */
    public BluetoothServiceAceCallback bluetoothServiceAceCallback;

    /**
     * Every frame this class builds is written through this connection; the class keeps no send
     * queue or reply state of its own.
     */
    private final BleConnection bluetoothLeService;

    /** The image handed to prepareAceUpgrade, streamed by startAceUpgrade. */
    private byte[] upgradeImage;

    /**
     * Callbacks for parsed ACE replies. All methods default to no-ops, so a listener overrides only
     * what it needs. A "mode" argument is "GET" or "SET" after the frame that was answered, and
     * "result" is false when the lock does not offer the command or refused the value.
     */
    interface BluetoothServiceAceCallback {
        /**
         * Listeners only see these calls; the frame bytes are decoded before any of them is
         * called.
         */
        default void onDataStartWrite() {}
        default void onDataEndWrite() {}
        /**
         * command is the frame that went unanswered, so a listener can tell which request the lock
         * ignored, e.g. the silence of a lock that is not in Admin-mode.
         */
        default void onNoResponse(byte[] command) {}
        default void onNoOperation() {}

        /**
         * challenge is null when the lock sent its reply without the 16 challenge bytes.
         */
        default void onChallengeReceived(byte[] challenge) {}
        default void onChallengeResult(boolean result, byte resultCode) {}

        default void onInfoFwVersion(boolean success, String version) {}
        default void onInfoHwRevision(boolean success, String revision) {}
        default void onInfoModel(boolean success, String model) {}
        default void onInfoSerial(boolean success, String serial) {}
        /**
         * On a short reply this is called with result false, state -1 and zeros; temperature
         * arrives as a signed value.
         */
        default void onInfoStatus(boolean result, int state, int temperature, int simulated_battery_voltage) {}
        default void onInfoBattery(boolean result, byte type, byte charge, int simulated_output_voltage, int unloaded_battery_voltage, int battery_voltage, int battery_resistance) {}
        default void onInfoProductId(boolean success, byte id) {}
        default void onInfoRssi(boolean result, int rssi) {}
        default void onInfoDfuMac(boolean success, String macAddress) {}
        /**
         * Only called when the full ten-byte reply arrived; a lock without the command produces a
         * log line and no call at all.
         */
        default void onUzData(String fwLibVersion, byte cpuModel, byte clexApp, String bootloaderVersion) {}

        default void onConfigHoldTime(String mode, boolean result, int arduinoTimeout) {}
        default void onConfigReed(String mode, boolean result, boolean on_off) {}
        default void onConfigAudioSilentStart(String mode, boolean result, int arduinoValue) {}
        default void onConfigAudioSilentEnd(String mode, boolean result, int arduinoValue) {}
        default void onConfigAudioVolume(String mode, boolean result, int arduinoValue) {}
        default void onConfigBattWarningAction(String mode, boolean result, boolean lightOn, boolean soundOn) {}
        default void onConfigButtonAction(String mode, boolean result, int action) {}
        default void onConfigLockType(String mode, boolean result, int lockType) {}
        default void onConfigLockFlags(String mode, boolean result, boolean counterClockwise, boolean fireUnlock) {}
        default void onConfigTime(String mode, boolean result, Calendar cal) {}
        default void onConfigDataVersion(String mode, boolean result, int version) {}
        default void onConfigBatteryType(String mode, boolean result, int type) {}
        default void onConfigLegacy(String mode, boolean result, boolean legacyAdvertising) {}
        default void onConfigAutoLockDelay(String mode, boolean result, int arduinoTimeout) {}
        default void onConfigSplitRetries(String mode, boolean result, int retries) {}
        default void onConfigRetryWait(String mode, boolean result, int arduinoTimeout) {}
        /**
         * bleMacAdr is the six value bytes as "AA:BB:CC:DD:EE:FF", or "" when the reply carried no
         * value.
         */
        default void onConfigUicr(String mode, boolean result, String bleMacAdr) {}
        default void onConfigFireAlarmTimeout(String mode, boolean result, int arduinoTimeout) {}
        default void onConfigUtcOffset(String mode, boolean result, int hour) {}
        default void onConfigTxPower(String mode, boolean result, int power) {}

        /**
         * result and battery are already text from ACTION_RESULT_STRING and BATTERY_STATE_STRING;
         * the four ints are the raw reply bytes, sign-extended.
         */
        default void onActionResult(String result, String battery, int alarmed, int fire, int polarity, int limit) {}
        default void onActionResultFailed() {}
        default void onEnterAdminMode(boolean result) {}
        default void onEnterBridgeMode() {}
        default void onRequestBridgeAdminMode() {}
        default void onRequestFixedKey(boolean result, byte[] fixedKey) {}
        default void onCustomSecretGenerated(boolean success, byte[] secret) {}
        default void onCustomSecretDeleted() {}

        default void onDfuReadyToStream() {}
        default void onDfuReadyToCommit() {}
        default void onDfuFwReceived() {}
        default void onDfuRebooting() {}
        /**
         * fwResponse is an UPGRADE_RESPONSE_* code, or any other non-zero status byte the lock
         * sent, passed on unchanged.
         */
        default void onDfuFailed(int fwResponse) {}
    }

    /**
     * Until bluetoothServiceAceCallback is assigned, both parse methods log every reply and drop
     * it.
     */
    public AceApiImpl(BleConnection bluetoothLeService) {
        this.bluetoothLeService = bluetoothLeService;
    }

    // ---------------------------------------------------------------------------------------------
    // Replies

    /**
     * Decodes one reply from the ACE characteristic and routes it to the matching callback. A null
     * reply (no answer within BleConnection's time-out) reports the sent frame through
     * onNoResponse; in an upgrade session (AceDfuActivity, upgradeSession = true) a missing answer
     * to an upgrade step is reported as onDfuFailed(UPGRADE_RESPONSE_NO_RESPONSE) instead.
     */
    public void parseReceivedAceData(byte[] receivedPacket, byte[] sentPacket, boolean upgradeSession) {
        // Nothing can be delivered without a listener, so the reply is dropped after a log line.
        if (bluetoothServiceAceCallback == null) {
            DeviceScanActivity.logError(TAG, "bluetoothServiceAceCallback = null!");
            return;
        }

        if (receivedPacket == null) {
            DeviceScanActivity.logError(TAG, "ACE no response received to " + bluetoothLeService.byteArrayToString(sentPacket));
            // Only the group byte of the sent frame is compared, so a missing answer to either
            // UPGRADE_PREPARE or UPGRADE_COMMIT fails the upgrade; outside an upgrade session, or
            // for any other group, the listener gets onNoResponse with the frame.
            if (upgradeSession && BleConnection.startsWithBytes(sentPacket, new byte[]{AceApi.DATA_UPGRADE})) {
                bluetoothServiceAceCallback.onDfuFailed(AceApi.UPGRADE_RESPONSE_NO_RESPONSE);
            } else {
                bluetoothServiceAceCallback.onNoResponse(sentPacket);
            }
            return;
        }

        DeviceScanActivity.logDebug(TAG, "ACE last data sent: " + bluetoothLeService.byteArrayToString(sentPacket));
        DeviceScanActivity.logDebug(TAG, "ACE data received: " + bluetoothLeService.byteArrayToString(receivedPacket));

        // Every reply starts with the group and command it answers.
        if (receivedPacket.length < 2) {
            // All private parsers read rx[1] without checking the length, so this check is what
            // keeps them in bounds.
            DeviceScanActivity.logInfo(TAG, "(Only one byte received)");
            return;
        }

        // DATA_AUTH has no case here: authentication replies arrive on the other characteristic
        // and go through parseReceivedAceAuthData, so an auth frame reaching this method is logged
        // as unknown.
        switch (receivedPacket[0]) {
            case AceApi.DATA_INFO:       parseInfo(receivedPacket); break;
            case AceApi.DATA_CONFIG_GET: parseConfig(receivedPacket, false); break;
            case AceApi.DATA_CONFIG_SET: parseConfig(receivedPacket, true); break;
            case AceApi.DATA_ACTION:     parseAction(receivedPacket); break;
            case AceApi.DATA_SYSTEM:     parseSystem(receivedPacket); break;
            case AceApi.DATA_BRIDGE:     parseBridge(receivedPacket); break;
            case AceApi.DATA_FIXED_KEY:  parseFixedKey(receivedPacket); break;
            case AceApi.DATA_SECRET:     parseSecret(receivedPacket); break;
            case AceApi.DATA_UPGRADE:    parseUpgrade(receivedPacket); break;
            default:
                DeviceScanActivity.logError(TAG, String.format("Unknown ACE reply group 0x%02x", receivedPacket[0]));
        }
    }

    /**
     * Decodes one reply from the Auth and Stream characteristic: the challenge, the result of the
     * challenge response, and the lock's report that the whole firmware image has arrived.
     */
    public void parseReceivedAceAuthData(byte[] receivedPacket, byte[] sentPacket) {
        if (bluetoothServiceAceCallback == null) {
            DeviceScanActivity.logError(TAG, "bluetoothServiceAceCallback = null!");
            return;
        }

        // Unlike the ACE path there is no upgrade-session case here, so a missing auth answer
        // always becomes onNoResponse.
        if (receivedPacket == null) {
            DeviceScanActivity.logError(TAG, "ACE Auth no response received to " + bluetoothLeService.byteArrayToString(sentPacket));
            bluetoothServiceAceCallback.onNoResponse(sentPacket);
            return;
        }

        DeviceScanActivity.logDebug(TAG, "ACE Auth data received: " + bluetoothLeService.byteArrayToString(receivedPacket));

        // A reply shorter than group plus command is ignored without a log line or callback.
        if (receivedPacket.length < 2) {
            return;
        }

        // The lock's image-received report (UPGRADE_STREAM) comes in on this characteristic and
        // shares parseUpgrade with the ACE path, so the status handling of every upgrade step
        // lives in one place.
        if (receivedPacket[0] == AceApi.DATA_UPGRADE) {
            parseUpgrade(receivedPacket);
        }
        else if (receivedPacket[0] == AceApi.DATA_AUTH && receivedPacket[1] == AceApi.AUTH_CHALLENGE_REQUEST) {
            // [DATA_AUTH][AUTH_CHALLENGE_REQUEST][flag][challenge]; without a challenge the lock
            // has no key of the kind asked for, which is passed on as null.
            byte[] challenge = null;
            // At least 19 bytes are needed: group, command, flag and 16 challenge bytes; a
            // three-byte reply gives null, and bytes past the challenge are ignored.
            if (receivedPacket.length >= 3 + AceApi.AUTH_KEY_LENGTH) {
                challenge = Arrays.copyOfRange(receivedPacket, 3, 3 + AceApi.AUTH_KEY_LENGTH);
            }
            bluetoothServiceAceCallback.onChallengeReceived(challenge);
        }
        else if (receivedPacket[0] == AceApi.DATA_AUTH && receivedPacket[1] == AceApi.AUTH_CHALLENGE_RESPONSE) {
            // A reply without a result code counts as failed, with the code 0xFF.
            byte resultCode = receivedPacket.length > 2 ? receivedPacket[2] : (byte) 0xFF;
            DeviceScanActivity.logDebug(TAG, "ACE authentication result: " + resultCode);
            // Only AUTH_RESULT_OK counts as success; e.g. a result byte of 1
            // (AUTH_RESULT_EXPIRED_KEY) calls onChallengeResult(false, 1).
            bluetoothServiceAceCallback.onChallengeResult(resultCode == AceApi.AUTH_RESULT_OK, resultCode);
        }
        else {
            DeviceScanActivity.logError(TAG, "Unknown ACE Auth reply");
        }
    }

    private void parseInfo(byte[] rx) {
        // A reply of just the two echoed command bytes means the lock does not offer this
        // information, which every case below reports as success false.
        final boolean available = rx.length > 2;
        switch (rx[1]) {
            case AceApi.INFO_FW_VERSION:
                // The four text replies share text(), which yields "" for the two-byte echo.
                bluetoothServiceAceCallback.onInfoFwVersion(available, text(rx));
                break;
            case AceApi.INFO_HW_REVISION:
                bluetoothServiceAceCallback.onInfoHwRevision(available, text(rx));
                break;
            case AceApi.INFO_MODEL:
                bluetoothServiceAceCallback.onInfoModel(available, text(rx));
                break;
            case AceApi.INFO_SERIAL:
                bluetoothServiceAceCallback.onInfoSerial(available, text(rx));
                break;
            case AceApi.INFO_STATUS:
                // [state][temperature][voltage, 2 bytes]
                if (rx.length >= 6) {
                    // rx[2] and rx[3] are signed bytes, so a temperature byte of 0xFB arrives as
                    // -5; the voltage is little-endian, e.g. E4 0B gives 0x0BE4 = 3044 mV.
                    bluetoothServiceAceCallback.onInfoStatus(true, rx[2], rx[3], uint(rx, 4, 2));
                } else {
                    bluetoothServiceAceCallback.onInfoStatus(false, -1, 0, 0);
                }
                break;
            case AceApi.INFO_BATTERY:
                // [type][state] and four 2-byte measurements; 0xFFFF (not measured) becomes -1
                if (rx.length >= 12) {
                    // Twelve bytes are group, command, type, state and four 2-byte measurements at
                    // offsets 4, 6, 8 and 10.
                    bluetoothServiceAceCallback.onInfoBattery(true, rx[2], rx[3],
                            measurement(rx, 4), measurement(rx, 6), measurement(rx, 8), measurement(rx, 10));
                } else {
                    bluetoothServiceAceCallback.onInfoBattery(false, (byte) -1, (byte) -1, -1, -1, -1, -1);
                }
                break;
            // On a two-byte echo the id is also -1, with success false, so the flag is what tells
            // "not offered" from "never set".
            case AceApi.INFO_PRODUCT_ID:
                // 0xFF, i.e. -1, is a lock whose product id was never set.
                bluetoothServiceAceCallback.onInfoProductId(available, available ? rx[2] : (byte) -1);
                break;
            case AceApi.INFO_RSSI:
                // The byte is signed, so 0xC4 arrives as -60 dBm; a lock without the command gives
                // 0 with result false.
                bluetoothServiceAceCallback.onInfoRssi(available, available ? rx[2] : 0);
                break;
            case AceApi.INFO_DFU_MAC:
                // Eight bytes are the two echoed command bytes plus the six address bytes, printed
                // first byte first by macString.
                if (rx.length >= 8) {
                    bluetoothServiceAceCallback.onInfoDfuMac(true, macString(rx, 2));
                } else {
                    bluetoothServiceAceCallback.onInfoDfuMac(false, "");
                }
                break;
            case AceApi.INFO_UZ_DATA:
                // [CPU model][Clex app][FWLib x.y.z][bootloader x.y.z]; other locks do not offer
                // it, which is only logged.
                if (rx.length >= 10) {
                    // Masking with 0xFF keeps version parts above 127 positive, e.g. 0x80 prints
                    // as "128" and not "-128".
                    String fwLib = (rx[4] & 0xFF) + "." + (rx[5] & 0xFF) + "." + (rx[6] & 0xFF);
                    String bootloader = (rx[7] & 0xFF) + "." + (rx[8] & 0xFF) + "." + (rx[9] & 0xFF);
                    // The argument order differs from the frame: the two version strings come
                    // first and last, with CPU model rx[2] and Clex app rx[3] between them.
                    bluetoothServiceAceCallback.onUzData(fwLib, rx[2], rx[3], bootloader);
                } else {
                    DeviceScanActivity.logDebug(TAG, "INFO_UZ_DATA - Command not available");
                }
                break;
            default:
                DeviceScanActivity.logError(TAG, String.format("Unknown DATA_INFO reply 0x%02x", rx[1]));
        }
    }

    /**
     * GET replies carry the value from byte 2, SET replies a status in byte 2 and the value now
     * stored from byte 3. A missing value gives result = false and -1, false, "" or null.
     */
    private void parseConfig(byte[] rx, boolean set) {
        // mode is the text handed to every listener below, telling GET answers from SET answers.
        final String mode = set ? "SET" : "GET";
        final byte setting = rx[1];
        // setting is a signed byte, so 0x80 to 0xFF are negative and are rejected together with
        // ids past the 21-entry length table; this also keeps the CONFIG_VALUE_LENGTH lookup below
        // in bounds.
        if (setting < 0 || setting >= AceApi.CONFIG_VALUE_LENGTH.length) {
            DeviceScanActivity.logError(TAG, String.format("Unknown setting 0x%02x", setting));
            return;
        }
        final int offset = set ? 3 : 2;
        final int length = AceApi.CONFIG_VALUE_LENGTH[setting];
        // E.g. a SET reply for CONFIG_AUTO_LOCK_DELAY needs 3 + 2 = 5 bytes; the two-byte echo of
        // a lock without the setting fails this check.
        final boolean hasValue = rx.length >= offset + length;
        // A SET with CONFIG_STATUS_INVALID_VALUE still carries the stored value, so listeners get
        // result false together with what the lock kept.
        final boolean result = hasValue && (!set || rx[2] == AceApi.CONFIG_STATUS_OK);
        // Math.min keeps the read within an int; for the 6-byte CONFIG_MAC only the first four
        // bytes form this number, which is just logged, while the address itself is read with
        // macString. A 4-byte value above 0x7FFFFFFF comes out negative here.
        final int value = hasValue ? uint(rx, offset, Math.min(length, 4)) : -1;
        // Signed settings keep their sign, e.g. 0xFC is -4 dBm.
        final int signedValue = hasValue ? rx[offset] : -1;

        DeviceScanActivity.logDebug(TAG, "CONFIG " + mode + " " + setting + ": result = " + result + ", value = " + value);

        switch (setting) {
            case AceApi.CONFIG_HOLD_TIME:
                bluetoothServiceAceCallback.onConfigHoldTime(mode, result, value);
                break;
            case AceApi.CONFIG_HOLD_TIME_STAFF:
                // No listener shows the staff hold time; it is only logged.
                break;
            case AceApi.CONFIG_REED:
                // Any value other than 1, including the -1 of a missing value, reports false.
                bluetoothServiceAceCallback.onConfigReed(mode, result, value == 1);
                break;
            case AceApi.CONFIG_AUDIO_SILENT_START:
                bluetoothServiceAceCallback.onConfigAudioSilentStart(mode, result, value);
                break;
            case AceApi.CONFIG_AUDIO_SILENT_END:
                bluetoothServiceAceCallback.onConfigAudioSilentEnd(mode, result, value);
                break;
            case AceApi.CONFIG_AUDIO_VOLUME:
                bluetoothServiceAceCallback.onConfigAudioVolume(mode, result, value);
                break;
            // hasValue is tested because the missing-value -1 has every bit set and would
            // otherwise read as light and sound both on; CONFIG_LOCK_FLAGS below guards for the
            // same reason.
            case AceApi.CONFIG_BATT_WARNING_ACTION:
                // Bit 0 is the light and bit 1 the sound.
                bluetoothServiceAceCallback.onConfigBattWarningAction(mode, result,
                        hasValue && (value & 0x01) != 0, hasValue && (value & 0x02) != 0);
                break;
            case AceApi.CONFIG_BUTTON_ACTION:
                bluetoothServiceAceCallback.onConfigButtonAction(mode, result, value);
                break;
            case AceApi.CONFIG_LOCK_TYPE:
                bluetoothServiceAceCallback.onConfigLockType(mode, result, value);
                break;
            case AceApi.CONFIG_LOCK_FLAGS:
                // Bit 0 is the counter-clockwise unlock direction and bit 1 the fire-alarm unlock.
                bluetoothServiceAceCallback.onConfigLockFlags(mode, result,
                        hasValue && (value & 0x01) != 0, hasValue && (value & 0x02) != 0);
                break;
            case AceApi.CONFIG_TIME: {
                Calendar cal = null;
                if (hasValue) {
                    // Seconds since 1970 UTC, unsigned
                    cal = new GregorianCalendar();
                    // The mask turns a negative int back into the unsigned seconds count, e.g.
                    // 0x80000000 becomes 2147483648 s and not a date before 1970; the calendar
                    // holds the UTC instant in the phone's default time zone.
                    cal.setTimeInMillis((value & 0xFFFFFFFFL) * 1000L);
                }
                bluetoothServiceAceCallback.onConfigTime(mode, result, cal);
                break;
            }
            case AceApi.CONFIG_DATA_VERSION:
                bluetoothServiceAceCallback.onConfigDataVersion(mode, result, value);
                break;
            case AceApi.CONFIG_BATTERY_TYPE:
                bluetoothServiceAceCallback.onConfigBatteryType(mode, result, value);
                break;
            case AceApi.CONFIG_LEGACY:
                bluetoothServiceAceCallback.onConfigLegacy(mode, result, value == 1);
                break;
            case AceApi.CONFIG_AUTO_LOCK_DELAY:
                bluetoothServiceAceCallback.onConfigAutoLockDelay(mode, result, value);
                break;
            case AceApi.CONFIG_SPLIT_RETRIES:
                bluetoothServiceAceCallback.onConfigSplitRetries(mode, result, value);
                break;
            case AceApi.CONFIG_SPLIT_RETRY_WAIT:
                bluetoothServiceAceCallback.onConfigRetryWait(mode, result, value);
                break;
            case AceApi.CONFIG_MAC:
                // offset is 2 for GET and 3 for SET, so the address is read from after the status
                // byte in a SET reply.
                bluetoothServiceAceCallback.onConfigUicr(mode, result, hasValue ? macString(rx, offset) : "");
                break;
            case AceApi.CONFIG_FIRE_ALARM_TIMEOUT:
                bluetoothServiceAceCallback.onConfigFireAlarmTimeout(mode, result, value);
                break;
            case AceApi.CONFIG_UTC_OFFSET:
                // Only the first value byte is used, sign-extended, so 0xFE gives -2 hours; a
                // missing value also gives -1, which only result tells apart from -1 hour.
                bluetoothServiceAceCallback.onConfigUtcOffset(mode, result, signedValue);
                break;
            case AceApi.CONFIG_TX_POWER:
                bluetoothServiceAceCallback.onConfigTxPower(mode, result, signedValue);
                break;
            default:
                break;
        }
    }

    /**
     * [result][battery state][alarmed][fire][polarity][limit]: polarity is the direction the motor
     * turned (1 = counter-clockwise) and limit is 1 when the bolt reached its end position.
     */
    private void parseAction(byte[] rx) {
        // Eight bytes are group, command, result, battery state and the four status bytes;
        // anything shorter is reported as a failed action.
        if (rx.length < 8) {
            DeviceScanActivity.logError(TAG, "Lock action - no result");
            bluetoothServiceAceCallback.onActionResultFailed();
            return;
        }
        // Masking keeps codes above 127 positive for the lookup; a code past the two-entry table,
        // e.g. 5, becomes "ERR: code 5", which keeps every failure text starting with "ERR".
        int resultCode = rx[2] & 0xFF;
        String result = resultCode < AceApi.ACTION_RESULT_STRING.length ?
                AceApi.ACTION_RESULT_STRING[resultCode] : String.format(Locale.US, "ERR: code %d", resultCode);
        // The state byte is signed, so 0xFF is -1 and shows as "Unknown", as does any value above
        // 3.
        int state = rx[3];
        String battery = (state >= 0 && state < AceApi.BATTERY_STATE_STRING.length) ?
                AceApi.BATTERY_STATE_STRING[state] : "Unknown";
        // Any command byte other than ACTION_LOCK is logged as an unlock.
        DeviceScanActivity.logDebug(TAG, (rx[1] == AceApi.ACTION_LOCK ? "Lock: " : "Unlock: ") + result);
        bluetoothServiceAceCallback.onActionResult(result, battery, rx[4], rx[5], rx[6], rx[7]);
    }

    private void parseSystem(byte[] rx) {
        // ok needs a status byte equal to 0; the two-byte echo of a lock without the command
        // counts as a failure.
        final boolean ok = rx.length > 2 && rx[2] == 0;
        // The restart is only logged; no listener call follows, and the lock drops the link
        // afterwards.
        if (rx[1] == AceApi.SYSTEM_RESTART_AS) {
            DeviceScanActivity.logDebug(TAG, "SYSTEM_RESTART_AS - " + (ok ? "OK, the lock restarts" : "ERROR"));
        }
        else if (rx[1] == AceApi.SYSTEM_ADMIN_MODE) {
            bluetoothServiceAceCallback.onEnterAdminMode(ok);
        }
        else if (rx[1] == AceApi.SYSTEM_NO_OPERATION) {
            // The no-operation reply is two bytes by design, so ok plays no part here.
            bluetoothServiceAceCallback.onNoOperation();
        }
    }

    private void parseBridge(byte[] rx) {
        final boolean ok = rx.length > 2 && rx[2] == 0;
        if (rx[1] == AceApi.BRIDGE_MODE) {
            // Only success reaches the listener; a refusal is logged and the listener hears
            // nothing.
            if (ok) bluetoothServiceAceCallback.onEnterBridgeMode();
            else    DeviceScanActivity.logDebug(TAG, "BRIDGE_MODE - ERROR");
        }
        else if (rx[1] == AceApi.BRIDGE_COLOR) {
            DeviceScanActivity.logDebug(TAG, "BRIDGE_COLOR - " + (ok ? "OK" : "ERROR"));
        }
        else if (rx[1] == AceApi.BRIDGE_REQUEST_ADMIN_MODE) {
            // This frame is not an answer to anything sent; the lock sends it by itself.
            bluetoothServiceAceCallback.onRequestBridgeAdminMode();
        }
    }

    private void parseFixedKey(byte[] rx) {
        // Any other command byte in this group is ignored.
        if (rx[1] != AceApi.FIXED_KEY_REQUEST) return;
        // Needs group, command and 16 key bytes; a short reply such as the two-byte echo gives
        // false and null, and bytes past the key are not copied.
        if (rx.length >= 2 + AceApi.AUTH_KEY_LENGTH) {
            bluetoothServiceAceCallback.onRequestFixedKey(true, Arrays.copyOfRange(rx, 2, 2 + AceApi.AUTH_KEY_LENGTH));
        } else {
            bluetoothServiceAceCallback.onRequestFixedKey(false, null);
        }
    }

    private void parseSecret(byte[] rx) {
        if (rx[1] == AceApi.SECRET_GENERATE) {
            // A failure passes an empty secret, which the listeners of the new secret ignore.
            if (rx.length > 2) {
                // Every byte after the header is copied, so the secret's length follows the
                // reply's length and is not cut to AUTH_KEY_LENGTH.
                bluetoothServiceAceCallback.onCustomSecretGenerated(true, Arrays.copyOfRange(rx, 2, rx.length));
            } else {
                bluetoothServiceAceCallback.onCustomSecretGenerated(false, new byte[0]);
            }
        }
        else if (rx[1] == AceApi.SECRET_DELETE) {
            // Only status 0 reaches the listener; any other status or a missing one is logged
            // only.
            if (rx.length > 2 && rx[2] == 0) bluetoothServiceAceCallback.onCustomSecretDeleted();
            else                             DeviceScanActivity.logDebug(TAG, "SECRET_DELETE - ERROR");
        }
    }

    private void parseUpgrade(byte[] rx) {
        // Without a status byte the lock does not take upgrade commands, i.e. it is not in DFU mode.
        final int status = rx.length > 2 ? (rx[2] & 0xFF) : AceApi.UPGRADE_RESPONSE_NOT_IN_DFU_MODE;
        // REBOOTING is checked before the status because the lock sends it as two bytes, which the
        // line above would read as NOT_IN_DFU_MODE.
        if (rx[1] == AceApi.UPGRADE_REBOOTING) {
            bluetoothServiceAceCallback.onDfuRebooting();
            return;
        }
        // Any non-zero status fails the step, and codes above 7 are passed on unchanged to
        // onDfuFailed.
        if (status != AceApi.UPGRADE_RESPONSE_OK) {
            DeviceScanActivity.logError(TAG, "Upgrade step " + rx[1] + " failed: " + status);
            bluetoothServiceAceCallback.onDfuFailed(status);
            return;
        }
        if (rx[1] == AceApi.UPGRADE_PREPARE) {
            bluetoothServiceAceCallback.onDfuReadyToStream();
        }
        else if (rx[1] == AceApi.UPGRADE_STREAM) {
            // This status arrives through parseReceivedAceAuthData, after the last image byte has
            // been written.
            bluetoothServiceAceCallback.onDfuReadyToCommit();
        }
        else if (rx[1] == AceApi.UPGRADE_COMMIT) {
            // Clearing the image means a later startAceUpgrade without a new prepareAceUpgrade
            // reports UPGRADE_RESPONSE_NOT_PREPARED.
            upgradeImage = null;
            bluetoothServiceAceCallback.onDfuFwReceived();
        }
    }

    /** The payload from byte 2 as text, or "" when there is none. */
    private static String text(byte[] rx) {
        // Bytes above 127 are not ASCII and decode to the replacement character.
        return rx.length > 2 ? new String(rx, 2, rx.length - 2, StandardCharsets.US_ASCII) : "";
    }

    /** length bytes from offset as an unsigned little-endian number. */
    private static int uint(byte[] rx, int offset, int length) {
        int value = 0;
        // Reads from the last byte down, so bytes 34 12 give 0x12 and then 0x1234 = 4660; a 4-byte
        // value with its top bit set wraps to a negative int.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (rx[offset + i] & 0xFF);
        }
        return value;
    }

    private static int measurement(byte[] rx, int offset) {
        int value = uint(rx, offset, 2);
        // FF FF means not measured and becomes -1, so a real reading of 65535 cannot be told apart
        // from it.
        return value == 0xFFFF ? -1 : value;
    }

    /** Six bytes from offset, first byte first, as "AA:BB:CC:DD:EE:FF". */
    private static String macString(byte[] rx, int offset) {
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) mac.append(':');
            // The formatter prints a negative byte in its unsigned form, e.g. (byte) 0xE2 as "E2".
            mac.append(String.format("%02X", rx[offset + i]));
        }
        return mac.toString();
    }

    // ---------------------------------------------------------------------------------------------
    // Authentication

    public void requestChallenge(byte keyFlag) {
        // keyFlag is FLAG_MASTER_KEY or FLAG_FIXED_KEY and is echoed in the reply, whose challenge
        // parseReceivedAceAuthData passes to onChallengeReceived.
        byte[] command = {AceApi.DATA_AUTH, AceApi.AUTH_CHALLENGE_REQUEST, keyFlag};
        // The queue waits for the challenge, so a silent lock ends in onNoResponse.
        bluetoothLeService.writeAceAuthAndStreamBytes(command, true);
    }

    /**
     * Answers a challenge with the 16-byte FixedKey. False, with nothing sent, when the challenge
     * or the key is missing or has the wrong length, or HMAC-SHA256 is not available.
     */
    public boolean sendChallengeResponse(byte[] fixedKey, byte[] challenge) {
        // The key length is checked here and the challenge in sendResponse, so either check
        // failing sends nothing.
        if (fixedKey == null || fixedKey.length != AceApi.AUTH_KEY_LENGTH) return false;
        return sendResponse(fixedKey, challenge);
    }

    /**
     * Answers a challenge with the master key, which is derived from the lock's address
     * "18:E2:88:XX:XX:XX". False, with nothing sent, for an invalid address or challenge.
     */
    public boolean sendChallengeResponse(String masterKeyAddress, byte[] challenge) {
        // Malformed text and the all-FF and all-zero addresses are refused before any key is
        // derived.
        if (!AceApi.isValidAceAddress(masterKeyAddress)) return false;
        // The address is upper-cased first, so "18:e2:..." and "18:E2:..." derive the same key.
        byte[] masterKey = hmac(AceApi.MASTER_KEY_PASSWORD,
                masterKeyAddress.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII));
        if (masterKey == null) return false;
        // HMAC-SHA256 gives 32 bytes; only the first 16 become the master key.
        return sendResponse(Arrays.copyOf(masterKey, AceApi.AUTH_KEY_LENGTH), challenge);
    }

    private boolean sendResponse(byte[] key, byte[] challenge) {
        // A lock without the requested key yields a null challenge, which ends here with false and
        // nothing written.
        if (challenge == null || challenge.length != AceApi.AUTH_KEY_LENGTH) return false;
        byte[] response = hmac(key, challenge);
        if (response == null) return false;

        byte[] command = new byte[2 + AceApi.AUTH_KEY_LENGTH];
        command[0] = AceApi.DATA_AUTH;
        command[1] = AceApi.AUTH_CHALLENGE_RESPONSE;
        // Only the first 16 of the 32 HMAC bytes go into the frame, making an 18-byte command.
        System.arraycopy(response, 0, command, 2, AceApi.AUTH_KEY_LENGTH);
        // Written the same waiting way as requestChallenge, so either onChallengeResult or
        // onNoResponse follows.
        bluetoothLeService.writeAceAuthAndStreamBytes(command, true);
        return true;
    }

    /** HMAC-SHA256 of data, or null when the platform lacks it. */
    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            // A new Mac is created on every call, so no keyed instance is shared between calls.
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            DeviceScanActivity.logError(TAG, "HmacSHA256 is not available: " + e);
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Information

    private void getInfo(byte info) {
        // Two-byte request on the ACE characteristic; the reply comes back through parseInfo.
        byte[] command = {AceApi.DATA_INFO, info};
        bluetoothLeService.writeAceBytes(command);
    }

    public void aceGetFwVersion()    { getInfo(AceApi.INFO_FW_VERSION); }
    public void aceGetHwRevision()   { getInfo(AceApi.INFO_HW_REVISION); }
    public void aceGetModel()        { getInfo(AceApi.INFO_MODEL); }
    public void aceGetSerial()       { getInfo(AceApi.INFO_SERIAL); }
    public void aceGetStatus()       { getInfo(AceApi.INFO_STATUS); }
    public void aceGetBatteryInfo()  { getInfo(AceApi.INFO_BATTERY); }
    public void aceGetProductId()    { getInfo(AceApi.INFO_PRODUCT_ID); }
    public void aceGetRssi()         { getInfo(AceApi.INFO_RSSI); }
    public void aceGetDfuMac()       { getInfo(AceApi.INFO_DFU_MAC); }
    /**
     * Locks other than the UZ answer with a two-byte echo, which parseInfo only logs, so no
     * listener call follows.
     */
    public void getUzData()          { getInfo(AceApi.INFO_UZ_DATA); }

    // ---------------------------------------------------------------------------------------------
    // Settings

    private void getConfig(byte setting) {
        // The reply's value width comes from CONFIG_VALUE_LENGTH in parseConfig.
        byte[] command = {AceApi.DATA_CONFIG_GET, setting};
        bluetoothLeService.writeAceBytes(command);
    }

    /**
     * Writes value as the setting's CONFIG_VALUE_LENGTH bytes, little-endian; higher bits are
     * dropped, so a negative value is sent in two's complement.
     */
    private void setConfig(byte setting, long value) {
        // setting indexes the length table directly, so it must be a CONFIG_* value from 0x00 to
        // 0x14.
        int length = AceApi.CONFIG_VALUE_LENGTH[setting];
        byte[] command = new byte[2 + length];
        command[0] = AceApi.DATA_CONFIG_SET;
        command[1] = setting;
        for (int i = 0; i < length; i++) {
            // Low bytes first; e.g. 300 (0x12C) in a 1-byte setting would go out as 0x2C, which is
            // why setAceHoldTime clamps first, and -2 in CONFIG_UTC_OFFSET goes out as 0xFE.
            command[2 + i] = (byte) ((value >> (8 * i)) & 0xFF);
        }
        bluetoothLeService.writeAceBytes(command);
    }

    public void getAceHoldTime()              { getConfig(AceApi.CONFIG_HOLD_TIME); }
    /**
     * Clamped to 0..255 so an out-of-range time is not cut to its low byte.
     */
    public void setAceHoldTime(int seconds)   { setConfig(AceApi.CONFIG_HOLD_TIME, Math.max(0, Math.min(255, seconds))); }

    public void getAceHoldTimeStaff()         { getConfig(AceApi.CONFIG_HOLD_TIME_STAFF); }

    public void getAceReed()                  { getConfig(AceApi.CONFIG_REED); }
    public void setAceReed(boolean on)        { setConfig(AceApi.CONFIG_REED, on ? 1 : 0); }

    public void getAceAudioSilentStart()          { getConfig(AceApi.CONFIG_AUDIO_SILENT_START); }
    /**
     * The hour is sent as its low byte without a range check; the reply's CONFIG_STATUS_* says
     * whether the lock took it.
     */
    public void setAceAudioSilentStart(int hour)  { setConfig(AceApi.CONFIG_AUDIO_SILENT_START, hour); }

    public void getAceAudioSilentEnd()            { getConfig(AceApi.CONFIG_AUDIO_SILENT_END); }
    public void setAceAudioSilentEnd(int hour)    { setConfig(AceApi.CONFIG_AUDIO_SILENT_END, hour); }

    public void getAceAudioVolume()               { getConfig(AceApi.CONFIG_AUDIO_VOLUME); }
    public void setAceAudioVolume(int volume)     { setConfig(AceApi.CONFIG_AUDIO_VOLUME, volume); }

    public void getAceBattWarningAction()         { getConfig(AceApi.CONFIG_BATT_WARNING_ACTION); }

    /**
     * Note the order: sound first here, while onConfigBattWarningAction reports the light first.
     */
    public void setAceBattWarningAction(boolean soundOn, boolean lightOn) {
        // E.g. light on and sound off sends 0x01, both on 0x03.
        setConfig(AceApi.CONFIG_BATT_WARNING_ACTION, (lightOn ? 0x01 : 0) | (soundOn ? 0x02 : 0));
    }

    public void getAceButtonAction()              { getConfig(AceApi.CONFIG_BUTTON_ACTION); }
    /**
     * A negative byte widens to a negative long, but only its low byte is sent, so the bits arrive
     * unchanged.
     */
    public void setAceButtonAction(byte action)   { setConfig(AceApi.CONFIG_BUTTON_ACTION, action); }

    public void getAceLockType()                  { getConfig(AceApi.CONFIG_LOCK_TYPE); }
    public void setAceLockType(int lockType)      { setConfig(AceApi.CONFIG_LOCK_TYPE, lockType); }

    public void getAceLockFlags()                 { getConfig(AceApi.CONFIG_LOCK_FLAGS); }
    public void setAceLockFlags(boolean counterClockwise, boolean fireUnlock) {
        setConfig(AceApi.CONFIG_LOCK_FLAGS, (counterClockwise ? 0x01 : 0) | (fireUnlock ? 0x02 : 0));
    }

    public void getAceTime()                      { getConfig(AceApi.CONFIG_TIME); }

    /** The lock keeps UTC: the calendar's instant is sent as seconds since 1970. */
    public void setAceTime(Calendar calendar) {
        // Milliseconds are cut to whole seconds, and only the low four bytes of the count are
        // sent.
        setConfig(AceApi.CONFIG_TIME, calendar.getTimeInMillis() / 1000L);
    }

    public void getAceDataVersion()               { getConfig(AceApi.CONFIG_DATA_VERSION); }

    public void getAceBatteryType()               { getConfig(AceApi.CONFIG_BATTERY_TYPE); }
    public void setAceBatteryType(int batteryType) { setConfig(AceApi.CONFIG_BATTERY_TYPE, batteryType); }

    public void getAceLegacy()                    { getConfig(AceApi.CONFIG_LEGACY); }
    public void setAceLegacy(boolean legacyAdvertising) { setConfig(AceApi.CONFIG_LEGACY, legacyAdvertising ? 1 : 0); }

    public void getAutoLockDelay()                { getConfig(AceApi.CONFIG_AUTO_LOCK_DELAY); }
    /**
     * Clamped to 0..65535, the range of the 2-byte value.
     */
    public void setAutoLockDelay(int delay)       { setConfig(AceApi.CONFIG_AUTO_LOCK_DELAY, Math.max(0, Math.min(0xFFFF, delay))); }

    public void getAceSplitRetries()              { getConfig(AceApi.CONFIG_SPLIT_RETRIES); }
    public void setAceSplitRetries(byte retries)  { setConfig(AceApi.CONFIG_SPLIT_RETRIES, retries); }

    public void getAceSplitRetryWait()            { getConfig(AceApi.CONFIG_SPLIT_RETRY_WAIT); }
    public void setAceSplitRetryWait(int seconds) { setConfig(AceApi.CONFIG_SPLIT_RETRY_WAIT, seconds); }

    public void getAceFireAlarmTimeout()          { getConfig(AceApi.CONFIG_FIRE_ALARM_TIMEOUT); }
    public void setAceFireAlarmTimeout(int seconds) { setConfig(AceApi.CONFIG_FIRE_ALARM_TIMEOUT, seconds); }

    public void getAceUtcOffset()                 { getConfig(AceApi.CONFIG_UTC_OFFSET); }
    public void setAceUtcOffset(int hours)        { setConfig(AceApi.CONFIG_UTC_OFFSET, hours); }

    public void getAceTxPower()                   { getConfig(AceApi.CONFIG_TX_POWER); }
    public void setAceTxPower(byte dbm)           { setConfig(AceApi.CONFIG_TX_POWER, dbm); }

    public void getAceMac()                       { getConfig(AceApi.CONFIG_MAC); }

    /**
     * Sets the lock's custom BLE address, "18:E2:88:xx:xx:xx" with or without colons;
     * FF:FF:FF:FF:FF:FF removes it. The lock takes the new address when the phone disconnects.
     * Returns false, with nothing sent, when the text is not six hex bytes.
     */
    public boolean setAceMac(String macAddress) {
        // The frame is built here rather than with setConfig, which would write a number
        // little-endian and so reverse the address; the bytes go out first byte first, the order
        // macString reads them back.
        byte[] address = hexStringToByteArray(macAddress);
        if (address.length != 6) {
            DeviceScanActivity.logError(TAG, "Invalid BLE address: " + macAddress);
            return false;
        }
        byte[] command = new byte[2 + 6];
        command[0] = AceApi.DATA_CONFIG_SET;
        command[1] = AceApi.CONFIG_MAC;
        System.arraycopy(address, 0, command, 2, 6);
        bluetoothLeService.writeAceBytes(command);
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // Actions and system commands

    public void aceActionLock(boolean resident, boolean silent, boolean keepOpen, boolean staff) {
        // The four booleans map to ACTION_FLAG_* bits in action(); the reply arrives through
        // parseAction.
        action(AceApi.ACTION_LOCK, resident, silent, keepOpen, staff);
    }

    public void aceActionUnlock(boolean resident, boolean silent, boolean keepOpen, boolean staff) {
        action(AceApi.ACTION_UNLOCK, resident, silent, keepOpen, staff);
    }

    private void action(byte action, boolean resident, boolean silent, boolean keepOpen, boolean staff) {
        // E.g. resident and staff give 0x01 | 0x08 = 0x09.
        byte flags = (byte) ((resident ? AceApi.ACTION_FLAG_RESIDENT : 0) | (silent ? AceApi.ACTION_FLAG_SILENT : 0)
                | (keepOpen ? AceApi.ACTION_FLAG_KEEP_OPEN : 0) | (staff ? AceApi.ACTION_FLAG_STAFF : 0));
        byte[] command = {AceApi.DATA_ACTION, action, flags};
        bluetoothLeService.writeAceBytes(command);
    }

    /** Restarts the lock as one of UPGRADE_REBOOT_*; the lock drops the link. */
    public void setAceRestartAs(byte restartAs) {
        // restartAs is one of UPGRADE_REBOOT_*; the reply is only logged by parseSystem.
        byte[] command = {AceApi.DATA_SYSTEM, AceApi.SYSTEM_RESTART_AS, restartAs};
        bluetoothLeService.writeAceBytes(command);
    }

    public void setAceAdminMode() {
        // The reply's status reaches onEnterAdminMode.
        byte[] command = {AceApi.DATA_SYSTEM, AceApi.SYSTEM_ADMIN_MODE};
        bluetoothLeService.writeAceBytes(command);
    }

    public void noOperation() {
        // Its reply is two bytes and leads to onNoOperation.
        byte[] command = {AceApi.DATA_SYSTEM, AceApi.SYSTEM_NO_OPERATION};
        bluetoothLeService.writeAceBytes(command);
    }

    public void setAceBridgeMode() {
        // Only a success status leads to onEnterBridgeMode.
        byte[] command = {AceApi.DATA_BRIDGE, AceApi.BRIDGE_MODE};
        bluetoothLeService.writeAceBytes(command);
    }

    public void setAceBridgeColor(byte color) {
        // E.g. BRIDGE_COLOR_ORANGE; the reply is only logged.
        byte[] command = {AceApi.DATA_BRIDGE, AceApi.BRIDGE_COLOR, color};
        bluetoothLeService.writeAceBytes(command);
    }

    public void getAceFixedKey() {
        // The reply leads to onRequestFixedKey with the 16-byte key, or false and null.
        byte[] command = {AceApi.DATA_FIXED_KEY, AceApi.FIXED_KEY_REQUEST};
        bluetoothLeService.writeAceBytes(command);
    }

    public void generateCustomSecret() {
        // The lock answers with the new secret, which reaches onCustomSecretGenerated.
        byte[] command = {AceApi.DATA_SECRET, AceApi.SECRET_GENERATE};
        bluetoothLeService.writeAceBytes(command);
    }

    public void deleteCustomSecret() {
        // Only a zero status leads to onCustomSecretDeleted.
        byte[] command = {AceApi.DATA_SECRET, AceApi.SECRET_DELETE};
        bluetoothLeService.writeAceBytes(command);
    }

    // ---------------------------------------------------------------------------------------------
    // Firmware upgrade: prepare -> onDfuReadyToStream -> start -> onDfuReadyToCommit -> commit ->
    // onDfuFwReceived

    /** Announces the image (size and CRC-32) to a lock in DFU mode and keeps it for the stream. */
    public void prepareAceUpgrade(byte[] image) {
        // Kept so that startAceUpgrade, called after onDfuReadyToStream, streams the same bytes
        // whose size and CRC were announced.
        upgradeImage = image;
        CRC32 crc = new CRC32();
        crc.update(image);
        // Both numbers go out little-endian; e.g. a 1000-byte image gives size bytes E8 03 00 00.
        long size = image.length;
        // CRC32.getValue returns the unsigned 32-bit checksum in a long, so the four low bytes
        // hold it entirely.
        long checksum = crc.getValue();
        // Group, command, 4 size bytes and 4 CRC bytes.
        byte[] command = new byte[10];
        command[0] = AceApi.DATA_UPGRADE;
        command[1] = AceApi.UPGRADE_PREPARE;
        for (int i = 0; i < 4; i++) {
            command[2 + i] = (byte) ((size >> (8 * i)) & 0xFF);
            command[6 + i] = (byte) ((checksum >> (8 * i)) & 0xFF);
        }
        bluetoothLeService.writeAceBytes(command);
    }

    /**
     * Streams the prepared image in UPGRADE_CHUNK_SIZE pieces on the Auth and Stream
     * characteristic; BleConnection reports the progress in percent (ACTION_DFU_PROGRESS).
     */
    public void startAceUpgrade() {
        // Covers a missing prepareAceUpgrade and an image already cleared by a successful commit.
        if (upgradeImage == null) {
            if (bluetoothServiceAceCallback != null) {
                bluetoothServiceAceCallback.onDfuFailed(AceApi.UPGRADE_RESPONSE_NOT_PREPARED);
            }
            return;
        }
        // Progress reporting starts with the total byte count before any chunk is queued.
        bluetoothLeService.startReportingDataSentProgress(
                UUID.fromString(SampleGattAttributes.ACE_AUTH_AND_STREAM_CHARACTERISTIC), upgradeImage.length);
        // E.g. a 45-byte image goes out as chunks of 20, 20 and 5 bytes; these writes take no wait
        // flag, and the lock sends its UPGRADE_STREAM report only after the last one.
        for (int offset = 0; offset < upgradeImage.length; offset += AceApi.UPGRADE_CHUNK_SIZE) {
            bluetoothLeService.writeAceAuthAndStreamBytes(Arrays.copyOfRange(upgradeImage, offset,
                    Math.min(upgradeImage.length, offset + AceApi.UPGRADE_CHUNK_SIZE)));
        }
    }

    public void commitAceUpgrade() {
        // An OK reply clears the image and calls onDfuFwReceived; the lock then sends
        // UPGRADE_REBOOTING, which leads to onDfuRebooting.
        byte[] command = {AceApi.DATA_UPGRADE, AceApi.UPGRADE_COMMIT};
        bluetoothLeService.writeAceBytes(command);
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    /**
     * The picture of a product, in its TM2 variant when the lock is reached through a TM2.
     */
    public int getProductPictureResourceId(int productId, boolean viaTm2) {
        // Products that look alike share a picture, e.g. ids 8 and 13 both use the Med one; -1 and
        // any id not listed get the generic lock, although productIdName calls -1 an ACE.
        switch (productId) {
            case 5:
            case 6:  return viaTm2 ? R.drawable.ace_home_tm2 : R.drawable.ace_home;
            case 7:
            case 9:  return viaTm2 ? R.drawable.ace_gate_tm2 : R.drawable.ace_gate;
            case 8:
            case 13: return viaTm2 ? R.drawable.ace_med_tm2 : R.drawable.ace_med;
            case 10: return viaTm2 ? R.drawable.ace_split_tm2 : R.drawable.ace_split;
            case 11: return viaTm2 ? R.drawable.gate_mini_tm2 : R.drawable.gate_mini;
            case 12: return viaTm2 ? R.drawable.keysafe_tm2 : R.drawable.keysafe;
            case 14: return viaTm2 ? R.drawable.uz_tm2 : R.drawable.uz;
            default: return R.drawable.generic_lock;
        }
    }

    /**
     * Hex text to bytes, with or without colons, e.g. "18:e2:88:01:02:03" or "18E288010203". Text
     * with an odd number of digits or any other character gives an empty array.
     */
    public static byte[] hexStringToByteArray(String hex) {
        // Every rejected input, null included, gives an empty array, which callers such as
        // setAceMac detect by its length.
        if (hex == null) return new byte[0];
        // Only colons are removed; any other separator, e.g. a dash, fails the digit check below.
        String digits = hex.replace(":", "");
        // An odd digit count cannot form whole bytes, e.g. "18E" is refused.
        if (digits.length() % 2 != 0) return new byte[0];
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for a character that is not a hex digit, which rejects
            // the whole text.
            if (high < 0 || low < 0) return new byte[0];
            // E.g. "e2" gives high 14 and low 2, so (14 << 4) | 2 = 0xE2.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
