package se.dravavia.carelockconfig;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Constants and static helpers of the protocol the app speaks with an ACE-family lock (ACE, Gate
 * Mini, UZ) over BLE.
 *
 * Frames. Every command is [group][command][payload], and every reply echoes the two command bytes
 * and then carries its own payload, like the TM2 protocol (Tm2Api). Multi-byte numbers are
 * little-endian. A reply of only the two command bytes means the lock does not offer the command;
 * the no-operation reply, the bridge admin-mode request and the rebooting notice are two bytes by
 * design.
 *
 * Characteristics. Commands and their replies use the ACE characteristic (...3002). The
 * authentication exchange (DATA_AUTH) and the firmware image stream use the Auth and Stream
 * characteristic (...3001), and so does the lock's "image received" report (DATA_UPGRADE,
 * UPGRADE_STREAM).
 *
 * Access. A lock in Admin-mode answers every command. Otherwise it answers nothing on ...3002 until
 * the link has been authenticated: no reply at all, which BleConnection reports after about a
 * second as a reply with no data (onNoResponse). That silence is how the app finds out that a lock
 * is not in Admin-mode.
 *
 * Authentication (on ...3001):
 *   [DATA_AUTH][AUTH_CHALLENGE_REQUEST][FLAG_*]        -> [DATA_AUTH][AUTH_CHALLENGE_REQUEST][FLAG_*][16-byte challenge]
 *                                                         (no challenge when the lock has no such key)
 *   [DATA_AUTH][AUTH_CHALLENGE_RESPONSE][16-byte response] -> [DATA_AUTH][AUTH_CHALLENGE_RESPONSE][AUTH_RESULT_*]
 * The response is the first 16 bytes of HMAC-SHA256(key, challenge). The key is the lock's 16-byte
 * FixedKey (FLAG_FIXED_KEY), or for FLAG_MASTER_KEY the first 16 bytes of
 * HMAC-SHA256(MASTER_KEY_PASSWORD, "18:E2:88:XX:XX:XX") over the lock's address in upper case.
 *
 * Information (DATA_INFO), read only: [DATA_INFO][INFO_*] -> [DATA_INFO][INFO_*][value]
 *   INFO_FW_VERSION, INFO_HW_REVISION, INFO_MODEL, INFO_SERIAL: ASCII text, e.g. "2.5.0"
 *   INFO_STATUS:     [BATTERY_STATE_*][temperature, signed degC][battery voltage mV, 2 bytes]
 *   INFO_BATTERY:    [BATTERY_TYPE_*][BATTERY_STATE_*][simulated motor voltage][open circuit voltage]
 *                    [voltage with load][internal resistance mOhm], 2 bytes each, 0xFFFF = not measured
 *   INFO_PRODUCT_ID: [product id], 0xFF = not set
 *   INFO_RSSI:       [RSSI of the phone as the lock hears it, signed dBm]
 *   INFO_DFU_MAC:    [6 address bytes, first byte first], the lock's factory address
 *   INFO_UZ_DATA:    [CPU model][Clex app][FWLib x][y][z][bootloader x][y][z] (UZ only)
 *
 * Settings (CONFIG_*, one value each, widths in CONFIG_VALUE_LENGTH):
 *   [DATA_CONFIG_GET][CONFIG_*]          -> [DATA_CONFIG_GET][CONFIG_*][value]
 *   [DATA_CONFIG_SET][CONFIG_*][value]   -> [DATA_CONFIG_SET][CONFIG_*][CONFIG_STATUS_*][value now stored]
 *
 * Actions (DATA_ACTION): [DATA_ACTION][ACTION_LOCK|ACTION_UNLOCK][ACTION_FLAG_* bits] ->
 *   [DATA_ACTION][ACTION_*][ACTION_RESULT_*][BATTERY_STATE_*][alarmed][fire][polarity][limit]
 *
 * System (DATA_SYSTEM): [SYSTEM_RESTART_AS][UPGRADE_REBOOT_*] -> [..][status], then the lock drops
 *   the link and restarts; [SYSTEM_ADMIN_MODE] -> [..][status] (the lock enters Admin-mode when the
 *   phone disconnects); [SYSTEM_NO_OPERATION] -> [..] (marks the end of a batch of reads).
 *
 * Bridge, i.e. TM2 simulation (DATA_BRIDGE): [BRIDGE_MODE] -> [..][status];
 *   [BRIDGE_COLOR][colour] -> [..][status]; the lock sends [BRIDGE_REQUEST_ADMIN_MODE] by itself
 *   when it is put in Admin-mode while in bridge mode.
 *
 * Keys: [DATA_FIXED_KEY][FIXED_KEY_REQUEST] -> [..][16-byte FixedKey];
 *   [DATA_SECRET][SECRET_GENERATE] -> [..][16-byte new custom secret] (the FixedKey then changes);
 *   [DATA_SECRET][SECRET_DELETE] -> [..][status].
 *
 * Firmware upgrade, in DFU mode only (after a restart as UPGRADE_REBOOT_DFU):
 *   [DATA_UPGRADE][UPGRADE_PREPARE][image size, 4 bytes][CRC-32 of the image, 4 bytes] -> [..][UPGRADE_RESPONSE_*]
 *   the image itself, in chunks of UPGRADE_CHUNK_SIZE bytes on ...3001, with no reply per chunk;
 *   once all bytes are in, the lock reports [DATA_UPGRADE][UPGRADE_STREAM][UPGRADE_RESPONSE_*] on ...3001
 *   [DATA_UPGRADE][UPGRADE_COMMIT] -> [..][UPGRADE_RESPONSE_*], then [DATA_UPGRADE][UPGRADE_REBOOTING]
 *   and the lock restarts with the new firmware.
 * The image starts with a short text header; its line "version: x.y.z" names the firmware version.
 */
@SuppressWarnings("WeakerAccess")
public final class AceApi {

    /**
     * Only static members, so the class is never instantiated.
     */
    private AceApi() {
    }

    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    /**
     * Debug overrides for the product id and the advertised lock type; -1 (the default) means
     * "use the real value".
     */
    static int fakeProductId = -1;
    /**
     * Both overrides apply only when they are 0 or more, so any negative value leaves the real
     * value in place.
     */
    static int fakeAdvertisingType = -1;

    /**
     * Command groups, byte 0 of every frame.
     */
    public static final byte
            DATA_AUTH = 0x00,
            DATA_INFO = 0x01,
            DATA_CONFIG_GET = 0x02,
            DATA_CONFIG_SET = 0x03,
            DATA_ACTION = 0x04,
            DATA_SYSTEM = 0x05,
            DATA_BRIDGE = 0x06,
            DATA_FIXED_KEY = 0x07,
            DATA_SECRET = 0x08,
            DATA_UPGRADE = 0x09;

    /**
     * Commands of DATA_AUTH.
     */
    public static final byte
            AUTH_CHALLENGE_REQUEST = 0x00,
            AUTH_CHALLENGE_RESPONSE = 0x01;

    /**
     * Which key the challenge is to be answered with.
     */
    public static final byte
            FLAG_MASTER_KEY = 0x01,
            FLAG_FIXED_KEY = 0x02;

    /**
     * Result codes of AUTH_CHALLENGE_RESPONSE.
     */
    public static final byte
            AUTH_RESULT_OK = 0x00,
            AUTH_RESULT_EXPIRED_KEY = 0x01,
            AUTH_RESULT_INVALID_KEY = 0x02,
            AUTH_RESULT_INVALID_GENERATION = 0x03;

    /** Length of a challenge, of a challenge response and of a FixedKey, in bytes. */
    public static final int AUTH_KEY_LENGTH = 16;

    /**
     * Secret that the master key is derived from, together with the lock's address. A placeholder,
     * like the TM2 and W9 passwords.
     */
    static byte[] MASTER_KEY_PASSWORD = "AUTH_PASSWORD_PLACEHOLDER".getBytes(UTF8_CHARSET);

    /**
     * Commands of DATA_INFO.
     */
    public static final byte
            INFO_FW_VERSION = 0x00,
            INFO_HW_REVISION = 0x01,
            INFO_MODEL = 0x02,
            INFO_SERIAL = 0x03,
            INFO_STATUS = 0x04,
            INFO_BATTERY = 0x05,
            INFO_PRODUCT_ID = 0x06,
            INFO_RSSI = 0x07,
            INFO_DFU_MAC = 0x08,
            INFO_UZ_DATA = 0x09;

    /**
     * Settings, byte 1 of DATA_CONFIG_GET and DATA_CONFIG_SET frames. Each value is
     * CONFIG_VALUE_LENGTH[setting] bytes long.
     */
    public static final byte
            CONFIG_HOLD_TIME = 0x00,            // seconds
            CONFIG_HOLD_TIME_STAFF = 0x01,      // seconds, read only
            CONFIG_REED = 0x02,                 // 0/1
            CONFIG_AUDIO_SILENT_START = 0x03,   // hour 0..23, UTC
            CONFIG_AUDIO_SILENT_END = 0x04,     // hour 0..23, UTC
            CONFIG_AUDIO_VOLUME = 0x05,         // unlock sound
            CONFIG_BATT_WARNING_ACTION = 0x06,  // bit 0 light, bit 1 sound
            CONFIG_BUTTON_ACTION = 0x07,
            CONFIG_LOCK_TYPE = 0x08,            // SETTINGS_LOCK_TYPE_*
            CONFIG_LOCK_FLAGS = 0x09,           // bit 0 counter-clockwise, bit 1 fire-alarm unlock
            CONFIG_TIME = 0x0a,                 // seconds since 1970-01-01 UTC, 4 bytes
            CONFIG_DATA_VERSION = 0x0b,         // settings layout version, read only
            CONFIG_BATTERY_TYPE = 0x0c,         // NEW_BATTERY_TYPE_*
            CONFIG_LEGACY = 0x0d,               // 1 = legacy advertising format
            CONFIG_AUTO_LOCK_DELAY = 0x0e,      // 2 bytes
            CONFIG_SPLIT_RETRIES = 0x0f,
            CONFIG_SPLIT_RETRY_WAIT = 0x10,     // seconds
            CONFIG_MAC = 0x11,                  // custom BLE address, 6 bytes, FF:FF:FF:FF:FF:FF = none
            CONFIG_FIRE_ALARM_TIMEOUT = 0x12,   // seconds
            CONFIG_UTC_OFFSET = 0x13,           // whole hours, signed
            CONFIG_TX_POWER = 0x14;             // dBm, signed

    /** Value length in bytes of each CONFIG_* setting, indexed by the setting. */
    public static final int[] CONFIG_VALUE_LENGTH = {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 4, 1, 1, 1, 2, 1, 1, 6, 1, 1, 1};

    /**
     * Status byte of a DATA_CONFIG_SET reply.
     */
    public static final byte
            CONFIG_STATUS_OK = 0x00,
            CONFIG_STATUS_INVALID_VALUE = 0x01;

    /**
     * Commands of DATA_ACTION and the bits of their flag byte.
     */
    public static final byte
            ACTION_LOCK = 0x00,
            ACTION_UNLOCK = 0x01;

    /**
     * Each flag is its own bit and they are ORed into one byte, e.g. silent and staff give 0x0A.
     */
    public static final byte
            ACTION_FLAG_RESIDENT = 0x01,
            ACTION_FLAG_SILENT = 0x02,
            ACTION_FLAG_KEEP_OPEN = 0x04,
            ACTION_FLAG_STAFF = 0x08;

    /**
     * Result codes of a lock action, indexes into ACTION_RESULT_STRING. Every failure starts with
     * "ERR".
     */
    public static final byte
            ACTION_RESULT_OK = 0x00,
            ACTION_RESULT_LOW_BATTERY = 0x01;

    /**
     * Entry n is the text of result code n, so a new ACTION_RESULT_* needs its entry at that
     * index, and a failure text must start with "ERR". parseAction formats a code past the end as
     * "ERR: code n".
     */
    public static final String[] ACTION_RESULT_STRING = {"OK", "ERR: battery too low"};

    /**
     * Commands of DATA_SYSTEM.
     */
    public static final byte
            SYSTEM_RESTART_AS = 0x00,
            SYSTEM_ADMIN_MODE = 0x01,
            SYSTEM_NO_OPERATION = 0x02;

    /**
     * What the lock restarts as (payload of SYSTEM_RESTART_AS). MEDLOCK makes an ACE an ACE Med (8)
     * and a Gate Mini-family lock a Med 2 (13); SPLIT gives an ACE Split (10), KEYSAFE a KeySafe
     * (12); DFU restarts into DFU mode for a firmware upgrade.
     */
    public static final byte
            UPGRADE_REBOOT_NORMAL = 0x00,
            UPGRADE_REBOOT_DFU = 0x01,
            UPGRADE_REBOOT_MEDLOCK = 0x02,
            UPGRADE_REBOOT_SPLIT = 0x03,
            UPGRADE_REBOOT_KEYSAFE = 0x04;

    /**
     * Commands of DATA_BRIDGE and the LED colour of BRIDGE_COLOR.
     */
    public static final byte
            BRIDGE_MODE = 0x00,
            BRIDGE_COLOR = 0x01,
            BRIDGE_REQUEST_ADMIN_MODE = 0x02;

    /**
     * Payload byte of BRIDGE_COLOR.
     */
    public static final byte BRIDGE_COLOR_ORANGE = 0x01;

    /**
     * Commands of DATA_FIXED_KEY and DATA_SECRET.
     */
    public static final byte FIXED_KEY_REQUEST = 0x00;

    /**
     * Commands of DATA_SECRET. SECRET_GENERATE changes the FixedKey, so a key read earlier no
     * longer authenticates.
     */
    public static final byte
            SECRET_GENERATE = 0x00,
            SECRET_DELETE = 0x01;

    /**
     * Commands of DATA_UPGRADE.
     */
    public static final byte
            UPGRADE_PREPARE = 0x00,
            UPGRADE_STREAM = 0x01,
            UPGRADE_COMMIT = 0x02,
            UPGRADE_REBOOTING = 0x03;

    /** Bytes of the image per write on the stream characteristic (the default ATT payload). */
    public static final int UPGRADE_CHUNK_SIZE = 20;

    /**
     * Status of an upgrade step, indexes into ACE_FW_UPGRADE_RESPONSES. NO_RESPONSE is the app's
     * own: the lock did not answer a step.
     */
    public static final int
            UPGRADE_RESPONSE_OK = 0,
            UPGRADE_RESPONSE_INVALID_SIZE = 1,
            UPGRADE_RESPONSE_CHECKSUM_ERROR = 2,
            UPGRADE_RESPONSE_WRONG_PRODUCT = 3,
            UPGRADE_RESPONSE_NOT_IN_DFU_MODE = 4,
            UPGRADE_RESPONSE_NOT_PREPARED = 5,
            UPGRADE_RESPONSE_LOW_BATTERY = 6,
            UPGRADE_RESPONSE_NO_RESPONSE = 7;

    /**
     * Entry n is the text of UPGRADE_RESPONSE_* value n, so the order must follow those constants,
     * 0 through 7.
     */
    public static final String[] ACE_FW_UPGRADE_RESPONSES = {
            "OK",
            "The firmware image has an invalid size",
            "The firmware image is corrupt (checksum error)",
            "The firmware image is for another product",
            "The lock is not in DFU mode",
            "The lock did not expect this step of the upgrade",
            "The battery is too low for an upgrade",
            "No response from the lock"};

    /**
     * Battery states, lowest value best. The UI shows one bar per state at or above the current
     * one, so GOOD lights all four and BAD one.
     */
    public static final int
            BATTERY_STATE_GOOD = 0,
            BATTERY_STATE_LOW = 1,
            BATTERY_STATE_WARN = 2,
            BATTERY_STATE_BAD = 3;

    /**
     * Entry n is the text of BATTERY_STATE_* value n; parseAction shows "Unknown" for any state
     * outside 0..3.
     */
    public static final String[] BATTERY_STATE_STRING = {"Good", "Low", "Warning", "Bad"};

    /**
     * Battery type in use, as INFO_BATTERY reports it.
     */
    public static final byte
            BATTERY_TYPE_LI_ION = 0x00,
            BATTERY_TYPE_AA = 0x01,
            BATTERY_TYPE_LITHIUM = 0x02;

    /**
     * Battery type setting (CONFIG_BATTERY_TYPE). The AUTO types let the lock detect the chemistry;
     * 4XAA is for Gate Mini-family locks only.
     */
    public static final int
            NEW_BATTERY_TYPE_NORMAL = 0,
            NEW_BATTERY_TYPE_MNO2 = 1,
            NEW_BATTERY_TYPE_AA = 2,
            NEW_BATTERY_TYPE_AUTO_MNO2 = 3,
            NEW_BATTERY_TYPE_AUTO_AA = 4,
            NEW_BATTERY_TYPE_4XAA = 5;

    /**
     * Lock types (CONFIG_LOCK_TYPE); NORMAL_AUTOLOCK is the highest value.
     */
    public static final int
            SETTINGS_LOCK_TYPE_NORMAL = 0,
            SETTINGS_LOCK_TYPE_LATCH = 1,
            SETTINGS_LOCK_TYPE_LATCH_NL = 2,
            SETTINGS_LOCK_TYPE_NORMAL_AUTOLOCK = 5;

    /**
     * The model name shown for a product id, the same names the lock screen shows. -1 is a lock
     * whose product id was never set, which is treated as an ACE.
     */
    public static String productIdName(int productId) {
        // A product id byte of 0xFF arrives here as -1, because productIdOrFake widens it with its
        // sign.
        switch (productId) {
            case -1: return "ACE";
            case 5: return "ACE Home";
            case 6: return "ACE S";
            case 7: return "ACE Gate S";
            case 8: return "ACE Med";
            case 9: return "ACE Gate";
            case 10: return "ACE Split";
            case 11: return "Gate Mini";
            case 12: return "KeySafe";
            case 13: return "Med 2";
            case 14: return "Carelock UZ";
            // Any id without a case, including an unset override value, is shown with its number.
            default: return "Unknown (" + productId + ")";
        }
    }

    /**
     * The value given, or fakeProductId when that debug override is set.
     */
    public static int productIdOrFake(byte productId) {
        // The byte is widened with its sign, so 0xFF becomes -1 and productIdName shows it as
        // "ACE".
        return fakeProductId >= 0 ? fakeProductId : productId;
    }

    /**
     * The advertised lock type given (product id - 5), or fakeAdvertisingType when that debug
     * override is set.
     */
    public static int aceAdvertisingTypeOrFake(byte advertisingType) {
        // Widened with sign like productIdOrFake, so values from 0x80 up come out negative.
        return fakeAdvertisingType >= 0 ? fakeAdvertisingType : advertisingType;
    }

    /**
     * True for an address written "XX:XX:XX:XX:XX:XX" in hex, either case. An empty, null or
     * malformed string is not an address, and neither are FF:FF:FF:FF:FF:FF (the cleared pairing of
     * a TM2, or no custom address) and 00:00:00:00:00:00.
     */
    public static boolean isValidAceAddress(String address) {
        // matches() needs the whole string to fit, so the text must be exactly 17 characters with
        // colons as separators. "18E288010203" is rejected.
        if (address == null || !address.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            return false;
        }
        // FF is compared without case so "ff:ff:…" is rejected too; the all-zero form has no
        // letters.
        return !address.equalsIgnoreCase("FF:FF:FF:FF:FF:FF") && !address.equals("00:00:00:00:00:00");
    }
}
