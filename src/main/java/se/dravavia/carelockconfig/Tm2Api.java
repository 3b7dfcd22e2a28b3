/*
 * Maps a versioned command-byte layout for configuration frames and renders frames as readable
 * text for logs. Each configuration group and each command inside a group is held in a mutable
 * byte field, and setApiVersion overwrites all of those fields with the codes of one protocol
 * version. makeDebugString reads the current fields and name arrays to label a frame's first two
 * bytes, so its output depends on which version was last applied. Until setApiVersion is called,
 * the fields keep their declared initial values, and the ACE and TX75 name arrays stay null.
 */
package se.dravavia.carelockconfig;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * One instance holds one version's layout; callers read the package-private byte fields directly,
 * so every read reflects the most recent setApiVersion call.
 */
final public class Tm2Api {

    /**
     * Only the version number is set to -1 here; the command fields keep their declared
     * initializers rather than the -1 layout, which is applied only when setApiVersion(-1) is
     * called explicitly.
     */
    public Tm2Api() { version = -1; }

    /**
     * Highest value setApiVersion accepts, since branches exist for -1 through 3; it is an
     * instance constant, not a static one.
     */
    public final int MAX_VERSION = 3;

    /**
     * Returns whatever setApiVersion last stored, including a value it rejected, or -1 if it was
     * never called.
     */
    int getApiVersion() { return version; }

    /**
     * Overwrites every group code, command code, length limit, password and name list with one
     * version's values and returns true; returns false for any version other than -1, 0, 1, 2 or
     * 3. The same set of fields is written in each branch, so switching versions never leaves
     * codes from an earlier one behind.
     */
    boolean setApiVersion(int api){
        // The version is stored before it is validated, so an unsupported value is still reported
        // by getApiVersion even though the fields keep the previous layout.
        version = api;
        // Here CONFIG_TM2, TM2_API_VERSION and TM2_VERSION are the only command codes given real
        // values; every other command code becomes 0xFF, which as a Java byte is -1.
        if(api == -1) //unknown api version
        {
            //commands for config
            CONFIG_TM2 = 0x00;
            CONFIG_ACE = (byte) 0xFF;
            CONFIG_TX75 = (byte) 0xFF;
            CONFIG_PORT = (byte) 0xFF;
            CONFIG_EXPERT = (byte) 0xFF;

            //commands for config_tm2
            TM2_API_VERSION = 0x00;
            TM2_VERSION = 0x01;
            TM2_REVISION = (byte) 0xFF;
            TM2_SERIAL = (byte) 0xFF;
            TM2_CONFIG_FLAGS = (byte) 0xFF;
            TM2_COMMIT_SETTINGS = (byte) 0xFF;
            TM2_ENTER_DFU = (byte) 0xFF;
            TM2_FACTORY_RESET = (byte) 0xFF;
            TM2_DESCRIPTION = (byte) 0xFF;
            TM2_AUTHENTICATE = (byte) 0xFF;
            TM2_TX_POWER = (byte) 0xFF;
            // No description length is defined for this layout, so the limit is zero.
            TM2_DESCRIPTION_MAX_LENGTH = 0x00; //unknown
            TM2_AUTHENTICATE_PASSWORD = new byte[] {0x00}; //unknown

            //commands for config_ace
            ACE_PAIR = (byte) 0xFF;
            ACE_ADDRESS = (byte) 0xFF;
            ACE_CLEAR = (byte) 0xFF;
            ACE_KEY = (byte) 0xFF;
            ACE_INFO = (byte) 0xFF;
            ACE_RSSI = (byte) 0xFF;
            ACE_HOLD_TIME = (byte) 0xFF;
            ACE_CANCEL_PAIR = (byte) 0xFF;
            // Same names as in version 0; makeDebugString never resolves them here because
            // CONFIG_ACE is 0xFF.
            CONFIG_ACE_DEBUG_COMMANDS = new String[] { "ACE_PAIR", "ACE_CLEAR", "ACE_INFO", "ACE_HOLD_TIME"};

            //commands for config_tx75
            TX75_PAIR = (byte) 0xFF;
            TX75_SEARCH = (byte) 0xFF;
            TX75_DOMAIN = (byte) 0xFF;
            TX75_POSITION = (byte) 0xFF;
            TX75_HOLDOFF_TIME = (byte) 0xFF;
            TX75_RESIDENT_ID_RANGE = (byte) 0xFF;
            TX75_RESIDENT_ID = (byte) 0xFF;
            TX75_STAFF_ID_RANGE = (byte) 0xFF;
            TX75_CANCEL_PAIR = (byte) 0xFF;
            TX75_CANCEL_SEARCH = (byte) 0xFF;
            TX75_RESIDENT_TYPE = (byte) 0xFF;
            TX75_STAFF_TYPE = (byte) 0xFF;
            TX75_BLACKLIST_ADD = (byte) 0xFF;
            TX75_BLACKLIST_REMOVE = (byte) 0xFF;
            TX75_BLACKLIST_READ = (byte) 0xFF;
            CONFIG_TX75_DEBUG_COMMANDS = new String[] { "TX75_PAIR", "TX75_DOMAIN", "TX75_POSITION", "TX75_HOLDOFF_TIME", "TX75_RESIDENT_ID", "TX75_STAFF_ID_RANGE"};

            TX75_TYPE_PIR = (byte) 0xFF;
            TX75_TYPE_MT_1 = (byte) 0xFF;
            TX75_TYPE_MI = (byte) 0xFF;
            TX75_TYPE_MIP = (byte) 0xFF;
            TX75_TYPE_TX_SF = (byte) 0xFF;
            TX75_TYPE_PS = (byte) 0xFF;
            TX75_TYPE_CALL_ALARM = (byte) 0xFF;
            TX75_TYPE_TX_P = (byte) 0xFF;
            TX75_TYPE_SD = (byte) 0xFF;
            TX75_TYPE_BD = (byte) 0xFF;
            TX75_TYPE_DT = (byte) 0xFF;
            TX75_TYPE_MT_2 = (byte) 0xFF;
            TX75_TYPE_EPI = (byte) 0xFF;
            TX75_TYPE_OS = (byte) 0xFF;
            TX75_TYPE_WN = (byte) 0xFF;
            TX75_TYPE_TEST = (byte) 0xFF;


            //commands for config_port
            PORT_INFO = (byte) 0xFF;
            PORT_INACTIVE = (byte) 0xFF;
            PORT_OUTPUT = (byte) 0xFF;
            PORT_INPUT_TRIGGER = (byte) 0xFF;
            PORT_INPUT_PIR = (byte) 0xFF;
            PORT_INPUT_REED = (byte) 0xFF;
            // Port strings do not vary across versions; every branch assigns the same two arrays.
            PORT_TYPES = new String[] { "?", "Inactive", "Output: pulse", "Input: trigger", "Input: PIR"};

            PORT_INPUT_NC = (byte) 0xFF;
            PORT_INPUT_NO = (byte) 0xFF;
            PORT_MODES= new String[] { "Normally Closed", "Normally Open"};

            // Expert commands are 0xFF here as well, so none of them has a usable code in this
            // layout.
            EXPERT_WRITE = (byte) 0xFF;
            EXPERT_READ = (byte) 0xFF;
            EXPERT_TRIGGER_APP_ERROR = (byte) 0xFF;

            return true;
        }
        else if(api == 0)
        {
            //commands for config
            CONFIG_TM2 = 0x00;
            CONFIG_ACE = 0x01;
            CONFIG_TX75 = 0x02;
            CONFIG_PORT = 0x03;
            CONFIG_EXPERT = 0x04;

            //commands for config_tm2
            TM2_API_VERSION = 0x00;
            TM2_VERSION = 0x01;
            TM2_REVISION = 0x02;
            TM2_SERIAL = 0x03;
            TM2_CONFIG_FLAGS = 0x04;
            TM2_COMMIT_SETTINGS = 0x05;
            TM2_ENTER_DFU = 0x06;
            TM2_FACTORY_RESET = 0x07;
            TM2_DESCRIPTION = (byte) 0xFF;
            TM2_AUTHENTICATE = (byte) 0xFF;
            TM2_TX_POWER = (byte) 0xFF;
            TM2_DESCRIPTION_MAX_LENGTH = 0x00; //unknown
            TM2_AUTHENTICATE_PASSWORD = new byte[] {0x00}; //unknown

            //commands for config_ace
            ACE_PAIR = 0x00;
            ACE_ADDRESS = (byte) 0xFF;
            ACE_CLEAR = 0x01;
            ACE_KEY = (byte) 0xFF;
            ACE_INFO = 0x02;
            ACE_RSSI = (byte) 0xFF;
            ACE_HOLD_TIME = 0x03;
            ACE_CANCEL_PAIR = (byte) 0xFF;
            // Each name sits at the index equal to its code in this version: PAIR 0, CLEAR 1, INFO
            // 2, HOLD_TIME 3.
            CONFIG_ACE_DEBUG_COMMANDS = new String[] { "ACE_PAIR", "ACE_CLEAR", "ACE_INFO", "ACE_HOLD_TIME"};

            //commands for config_tx75
            TX75_PAIR = 0x00;
            TX75_SEARCH = (byte) 0xFF;
            TX75_DOMAIN = 0x01;
            TX75_POSITION = 0x02;
            TX75_HOLDOFF_TIME = 0x03;
            TX75_RESIDENT_ID_RANGE = (byte) 0xFF;
            TX75_RESIDENT_ID = 0x04;
            TX75_STAFF_ID_RANGE = 0x05;
            TX75_CANCEL_PAIR = (byte) 0xFF;
            TX75_CANCEL_SEARCH = (byte) 0xFF;
            TX75_RESIDENT_TYPE = (byte) 0xFF;
            TX75_STAFF_TYPE = (byte) 0xFF;
            TX75_BLACKLIST_ADD = (byte) 0xFF;
            TX75_BLACKLIST_REMOVE = (byte) 0xFF;
            TX75_BLACKLIST_READ = (byte) 0xFF;
            // Index matches code again: PAIR 0, DOMAIN 1, POSITION 2, HOLDOFF_TIME 3, RESIDENT_ID
            // 4, STAFF_ID_RANGE 5.
            CONFIG_TX75_DEBUG_COMMANDS = new String[] { "TX75_PAIR", "TX75_DOMAIN", "TX75_POSITION", "TX75_HOLDOFF_TIME", "TX75_RESIDENT_ID", "TX75_STAFF_ID_RANGE"};

            TX75_TYPE_PIR = (byte) 0xFF;
            TX75_TYPE_MT_1 = (byte) 0xFF;
            TX75_TYPE_MI = (byte) 0xFF;
            TX75_TYPE_MIP = (byte) 0xFF;
            TX75_TYPE_TX_SF = (byte) 0xFF;
            TX75_TYPE_PS = (byte) 0xFF;
            TX75_TYPE_CALL_ALARM = (byte) 0xFF;
            TX75_TYPE_TX_P = (byte) 0xFF;
            TX75_TYPE_SD = (byte) 0xFF;
            TX75_TYPE_BD = (byte) 0xFF;
            TX75_TYPE_DT = (byte) 0xFF;
            TX75_TYPE_MT_2 = (byte) 0xFF;
            TX75_TYPE_EPI = (byte) 0xFF;
            TX75_TYPE_OS = (byte) 0xFF;
            TX75_TYPE_WN = (byte) 0xFF;
            TX75_TYPE_TEST = (byte) 0xFF;


            //commands for config_port
            PORT_INFO = 0x00;
            PORT_INACTIVE = 0x01;
            PORT_OUTPUT = 0x02;
            PORT_INPUT_TRIGGER = 0x03;
            PORT_INPUT_PIR = 0x04;
            PORT_INPUT_REED = 0x05;
            PORT_TYPES = new String[] { "?", "Inactive", "Output: pulse", "Input: trigger", "Input: PIR"};

            PORT_INPUT_NC = 0x00;
            PORT_INPUT_NO = 0x01;
            PORT_MODES= new String[] { "Normally Closed", "Normally Open"};

            EXPERT_WRITE = 0x00;
            EXPERT_READ = 0x01;
            EXPERT_TRIGGER_APP_ERROR = 0x02;

            return true;
        }
        else if(api == 1)
        {
            //commands for config
            CONFIG_TM2 = 0x00;
            CONFIG_ACE = 0x01;
            CONFIG_TX75 = 0x02;
            CONFIG_PORT = 0x03;
            CONFIG_EXPERT = 0x04;

            //commands for config_tm2
            TM2_API_VERSION = 0x00;
            TM2_VERSION = 0x01;
            TM2_REVISION = 0x02;
            TM2_SERIAL = 0x03;
            TM2_CONFIG_FLAGS = 0x04;
            TM2_COMMIT_SETTINGS = 0x05;
            TM2_ENTER_DFU = 0x06;
            TM2_FACTORY_RESET = 0x07;
            TM2_DESCRIPTION = 0x08;
            TM2_AUTHENTICATE = (byte) 0xFF;
            TM2_TX_POWER = (byte) 0xFF;
            // Description length is capped at 10 from this version on, matching the arrival of
            // TM2_DESCRIPTION.
            TM2_DESCRIPTION_MAX_LENGTH = 0x0a; //10
            TM2_AUTHENTICATE_PASSWORD = new byte[] {0x00}; //unknown

            //commands for config_ace
            ACE_PAIR = 0x00;
            ACE_ADDRESS = (byte) 0xFF;
            ACE_CLEAR = 0x01;
            ACE_KEY = (byte) 0xFF;
            ACE_INFO = 0x02;
            ACE_RSSI = (byte) 0xFF;
            ACE_HOLD_TIME = (byte) 0xFF;
            ACE_CANCEL_PAIR = 0x03;
            // The fourth name changes to ACE_CANCEL_PAIR so that index 3 still matches the code.
            CONFIG_ACE_DEBUG_COMMANDS = new String[] { "ACE_PAIR", "ACE_CLEAR", "ACE_INFO", "ACE_CANCEL_PAIR"};

            //commands for config_tx75
            TX75_PAIR = 0x00;
            TX75_SEARCH = (byte) 0xFF;
            TX75_DOMAIN = 0x01;
            TX75_POSITION = 0x02;
            TX75_HOLDOFF_TIME = (byte) 0xFF;
            TX75_RESIDENT_ID_RANGE = 0x03;
            TX75_RESIDENT_ID = (byte) 0xFF;
            TX75_STAFF_ID_RANGE = 0x04;
            TX75_CANCEL_PAIR = 0x05;
            TX75_CANCEL_SEARCH = (byte) 0xFF;
            TX75_RESIDENT_TYPE = (byte) 0xFF;
            TX75_STAFF_TYPE = (byte) 0xFF;
            TX75_BLACKLIST_ADD = (byte) 0xFF;
            TX75_BLACKLIST_REMOVE = (byte) 0xFF;
            TX75_BLACKLIST_READ = (byte) 0xFF;
            // Order follows the version 1 TX75 codes 0 to 5, so the index of each name equals its
            // command byte.
            CONFIG_TX75_DEBUG_COMMANDS = new String[] { "TX75_PAIR", "TX75_DOMAIN", "TX75_POSITION", "TX75_RESIDENT_ID_RANGE", "TX75_STAFF_ID_RANGE", "TX75_CANCEL_PAIR"};

            TX75_TYPE_PIR = (byte) 0xFF;
            TX75_TYPE_MT_1 = (byte) 0xFF;
            TX75_TYPE_MI = (byte) 0xFF;
            TX75_TYPE_MIP = (byte) 0xFF;
            TX75_TYPE_TX_SF = (byte) 0xFF;
            TX75_TYPE_PS = (byte) 0xFF;
            TX75_TYPE_CALL_ALARM = (byte) 0xFF;
            TX75_TYPE_TX_P = (byte) 0xFF;
            TX75_TYPE_SD = (byte) 0xFF;
            TX75_TYPE_BD = (byte) 0xFF;
            TX75_TYPE_DT = (byte) 0xFF;
            TX75_TYPE_MT_2 = (byte) 0xFF;
            TX75_TYPE_EPI = (byte) 0xFF;
            TX75_TYPE_OS = (byte) 0xFF;
            TX75_TYPE_WN = (byte) 0xFF;
            TX75_TYPE_TEST = (byte) 0xFF;


            //commands for config_port
            PORT_INFO = 0x00;
            PORT_INACTIVE = 0x01;
            PORT_OUTPUT = 0x02;
            PORT_INPUT_TRIGGER = 0x03;
            PORT_INPUT_PIR = 0x04;
            PORT_INPUT_REED = 0x05;
            PORT_TYPES = new String[] { "?", "Inactive", "Output: pulse", "Input: trigger", "Input: PIR"};

            PORT_INPUT_NC = 0x00;
            PORT_INPUT_NO = 0x01;
            PORT_MODES= new String[] { "Normally Closed", "Normally Open"};

            EXPERT_WRITE = 0x00;
            EXPERT_READ = 0x01;
            EXPERT_TRIGGER_APP_ERROR = 0x02;

            return true;
        }
        else if(api == 2)
        {
            //commands for config
            CONFIG_TM2 = 0x00;
            CONFIG_ACE = 0x01;
            CONFIG_TX75 = 0x02;
            CONFIG_PORT = 0x03;
            CONFIG_EXPERT = 0x04;

            //commands for config_tm2
            TM2_API_VERSION = 0x00;
            TM2_VERSION = 0x01;
            TM2_REVISION = 0x02;
            TM2_SERIAL = 0x03;
            TM2_CONFIG_FLAGS = 0x04;
            TM2_COMMIT_SETTINGS = 0x05;
            TM2_ENTER_DFU = 0x06;
            TM2_FACTORY_RESET = 0x07;
            TM2_DESCRIPTION = 0x08;
            TM2_AUTHENTICATE = 0x09;
            TM2_TX_POWER = (byte) 0xFF;
            TM2_DESCRIPTION_MAX_LENGTH = 0x0a; //10
            // The password is sent as the UTF-8 bytes of this string, using the shared static
            // charset.
            TM2_AUTHENTICATE_PASSWORD = "AUTH_PASSWORD_PLACEHOLDER".getBytes(UTF8_CHARSET);

            //commands for config_ace
            ACE_PAIR = (byte) 0xFF;
            ACE_ADDRESS = 0x00;
            ACE_CLEAR = (byte) 0xFF;
            ACE_KEY = 0x01;
            ACE_INFO = (byte) 0xFF;
            ACE_RSSI = 0x02;
            ACE_HOLD_TIME = (byte) 0xFF;
            ACE_CANCEL_PAIR = (byte) 0xFF;
            // Only three ACE names exist in this version, so a sub-command byte of 3 or more
            // prints as hex.
            CONFIG_ACE_DEBUG_COMMANDS = new String[] { "ACE_ADDRESS", "ACE_KEY", "ACE_RSSI"};

            //commands for config_tx75
            TX75_PAIR = 0x00;
            TX75_SEARCH = (byte) 0xFF;
            TX75_DOMAIN = 0x01;
            TX75_POSITION = 0x02;
            TX75_HOLDOFF_TIME = (byte) 0xFF;
            TX75_RESIDENT_ID_RANGE = 0x03;
            TX75_RESIDENT_ID = (byte) 0xFF;
            TX75_STAFF_ID_RANGE = 0x04;
            TX75_CANCEL_PAIR = 0x05;
            TX75_CANCEL_SEARCH = (byte) 0xFF;
            TX75_RESIDENT_TYPE = (byte) 0xFF;
            TX75_STAFF_TYPE = (byte) 0xFF;
            TX75_BLACKLIST_ADD = (byte) 0xFF;
            TX75_BLACKLIST_REMOVE = (byte) 0xFF;
            TX75_BLACKLIST_READ = (byte) 0xFF;
            CONFIG_TX75_DEBUG_COMMANDS = new String[] { "TX75_PAIR", "TX75_DOMAIN", "TX75_POSITION", "TX75_RESIDENT_ID_RANGE", "TX75_STAFF_ID_RANGE", "TX75_CANCEL_PAIR"};

            TX75_TYPE_PIR = (byte) 0xFF;
            TX75_TYPE_MT_1 = (byte) 0xFF;
            TX75_TYPE_MI = (byte) 0xFF;
            TX75_TYPE_MIP = (byte) 0xFF;
            TX75_TYPE_TX_SF = (byte) 0xFF;
            TX75_TYPE_PS = (byte) 0xFF;
            TX75_TYPE_CALL_ALARM = (byte) 0xFF;
            TX75_TYPE_TX_P = (byte) 0xFF;
            TX75_TYPE_SD = (byte) 0xFF;
            TX75_TYPE_BD = (byte) 0xFF;
            TX75_TYPE_DT = (byte) 0xFF;
            TX75_TYPE_MT_2 = (byte) 0xFF;
            TX75_TYPE_EPI = (byte) 0xFF;
            TX75_TYPE_OS = (byte) 0xFF;
            TX75_TYPE_WN = (byte) 0xFF;
            TX75_TYPE_TEST = (byte) 0xFF;


            //commands for config_port
            PORT_INFO = 0x00;
            PORT_INACTIVE = 0x01;
            PORT_OUTPUT = 0x02;
            PORT_INPUT_TRIGGER = 0x03;
            PORT_INPUT_PIR = 0x04;
            PORT_INPUT_REED = 0x05;
            PORT_TYPES = new String[] { "?", "Inactive", "Output: pulse", "Input: trigger", "Input: PIR"};

            PORT_INPUT_NC = 0x00;
            PORT_INPUT_NO = 0x01;
            PORT_MODES= new String[] { "Normally Closed", "Normally Open"};

            EXPERT_WRITE = 0x00;
            EXPERT_READ = 0x01;
            EXPERT_TRIGGER_APP_ERROR = 0x02;

            return true;
        }
        else if(api == 3)
        {
            //commands for config
            CONFIG_TM2 = 0x00;
            CONFIG_ACE = 0x01;
            CONFIG_TX75 = 0x02;
            CONFIG_PORT = 0x03;
            CONFIG_EXPERT = 0x04;

            //commands for config_tm2
            TM2_API_VERSION = 0x00;
            TM2_VERSION = 0x01;
            TM2_REVISION = 0x02;
            TM2_SERIAL = 0x03;
            TM2_CONFIG_FLAGS = 0x04;
            TM2_COMMIT_SETTINGS = 0x05;
            TM2_ENTER_DFU = 0x06;
            TM2_FACTORY_RESET = 0x07;
            TM2_DESCRIPTION = 0x08;
            TM2_AUTHENTICATE = 0x09;
            TM2_TX_POWER = 0x0a;
            TM2_DESCRIPTION_MAX_LENGTH = 0x0a; //10
            TM2_AUTHENTICATE_PASSWORD = "AUTH_PASSWORD_PLACEHOLDER".getBytes(UTF8_CHARSET);

            //commands for config_ace
            ACE_PAIR = (byte) 0xFF;
            ACE_ADDRESS = 0x00;
            ACE_CLEAR = (byte) 0xFF;
            ACE_KEY = 0x01;
            ACE_INFO = (byte) 0xFF;
            ACE_RSSI = 0x02;
            ACE_HOLD_TIME = (byte) 0xFF;
            ACE_CANCEL_PAIR = (byte) 0xFF;
            CONFIG_ACE_DEBUG_COMMANDS = new String[] { "ACE_ADDRESS", "ACE_KEY", "ACE_RSSI"};

            //commands for config_tx75
            TX75_PAIR = (byte) 0xFF;
            TX75_SEARCH = 0x00;
            TX75_DOMAIN = 0x01;
            TX75_POSITION = 0x02;
            TX75_HOLDOFF_TIME = (byte) 0xFF;
            TX75_RESIDENT_ID_RANGE = 0x03;
            TX75_RESIDENT_ID = (byte) 0xFF;
            TX75_STAFF_ID_RANGE = 0x04;
            TX75_CANCEL_PAIR = (byte) 0xFF;
            TX75_CANCEL_SEARCH = 0x05;
            TX75_RESIDENT_TYPE = 0x06;
            TX75_STAFF_TYPE = 0x07;
            TX75_BLACKLIST_ADD = 0x08;
            TX75_BLACKLIST_REMOVE = 0x09;
            TX75_BLACKLIST_READ = 0x0a;
            // Eleven names, indexed 0 to 10 in the same order as the TX75 codes just assigned.
            CONFIG_TX75_DEBUG_COMMANDS = new String[] { "TX75_SEARCH", "TX75_DOMAIN", "TX75_POSITION", "TX75_RESIDENT_ID_RANGE", "TX75_STAFF_ID_RANGE", "TX75_CANCEL_SEARCH",
                                                        "TX75_RESIDENT_TYPE", "TX75_STAFF_TYPE", "TX75_BLACKLIST_ADD", "TX75_BLACKLIST_REMOVE", "TX75_BLACKLIST_READ"};

            // Device type codes run 0 to 15, so each one is also its index into TX75_TYPES; for
            // example TX75_TYPE_DT is 0x0a and TX75_TYPES[10] is "DT".
            TX75_TYPE_PIR = 0x00;
            TX75_TYPE_MT_1 = 0x01;
            TX75_TYPE_MI = 0x02;
            TX75_TYPE_MIP = 0x03;
            TX75_TYPE_TX_SF = 0x04;
            TX75_TYPE_PS = 0x05;
            TX75_TYPE_CALL_ALARM = 0x06;
            TX75_TYPE_TX_P = 0x07;
            TX75_TYPE_SD = 0x08;
            TX75_TYPE_BD = 0x09;
            TX75_TYPE_DT = 0x0a;
            TX75_TYPE_MT_2 = 0x0b;
            TX75_TYPE_EPI = 0x0c;
            TX75_TYPE_OS = 0x0d;
            TX75_TYPE_WN = 0x0e;
            TX75_TYPE_TEST = 0x0f;


            //commands for config_port
            PORT_INFO = 0x00;
            PORT_INACTIVE = 0x01;
            PORT_OUTPUT = 0x02;
            PORT_INPUT_TRIGGER = 0x03;
            PORT_INPUT_PIR = 0x04;
            PORT_INPUT_REED = 0x05;
            PORT_TYPES = new String[] { "?", "Inactive", "Output: pulse", "Input: trigger", "Input: PIR"};

            PORT_INPUT_NC = 0x00;
            PORT_INPUT_NO = 0x01;
            PORT_MODES= new String[] { "Normally Closed", "Normally Open"};

            EXPERT_WRITE = 0x00;
            EXPERT_READ = 0x01;
            EXPERT_TRIGGER_APP_ERROR = 0x02;

            return true;
        }

        // Reached for any other version; no field is touched, so the previous layout stays active
        // while version holds the rejected number.
        return false;
    }

    /**
     * These two arrays are assigned only by setApiVersion, so they stay null until it has been
     * called.
     */
    String    []CONFIG_ACE_DEBUG_COMMANDS;
    String    []CONFIG_TX75_DEBUG_COMMANDS;
    /**
     * Indexed directly by the group byte in makeDebugString, so the position of each name must
     * equal its group code; this holds for versions 0 to 3, where the groups run 0 to 4.
     */
    String    []CONFIG_DEBUG_COMMANDS = new String[] { "CONFIG_TM2", "CONFIG_ACE", "CONFIG_TX75",
                                                       "CONFIG_PORT", "CONFIG_EXPERT"};
    /**
     * Not changed by setApiVersion; positions match the TM2 codes 0 to 10 of version 3. Under an
     * earlier version a byte such as 0x08 is still labelled TM2_DESCRIPTION even though that
     * version sets TM2_DESCRIPTION to 0xFF.
     */
    String    []CONFIG_TM2_DEBUG_COMMANDS = new String[] { "TM2_API_VERSION", "TM2_VERSION", "TM2_REVISION",
                                                           "TM2_SERIAL", "TM2_CONFIG_FLAGS", "TM2_COMMIT_SETTINGS",
                                                           "TM2_ENTER_DFU", "TM2_FACTORY_RESET", "TM2_DESCRIPTION",
                                                           "TM2_AUTHENTICATE", "TM2_TX_POWER"};
    /**
     * Positions match the port codes 0 to 5, which are identical in versions 0 to 3.
     */
    String    []CONFIG_PORT_DEBUG_COMMANDS = new String[] { "PORT_INFO", "PORT_INACTIVE", "PORT_OUTPUT",
                                                            "PORT_INPUT_TRIGGER", "PORT_INPUT_PIR", "PORT_INPUT_REED"};

    /**
     * Positions match the expert codes 0 to 2.
     */
    String    []CONFIG_EXPERT_DEBUG_COMMANDS = new String[] { "EXPERT_WRITE", "EXPERT_READ",
                                                              "EXPERT_TRIGGER_APP_ERROR"};

    /**
     * Static, so it is ready before the instance field initializer that encodes the password
     * below.
     */
    final public static Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    /**
     * Initial group codes, equal to those of versions 0 to 3; setApiVersion overwrites them.
     */
    byte CONFIG_TM2 = 0x00;
    byte CONFIG_ACE = 0x01;
    byte CONFIG_TX75 = 0x02;
    byte CONFIG_PORT = 0x03;
    byte CONFIG_EXPERT = 0x04;

    /**
     * Initial TM2 codes equal the version 3 layout.
     */
    byte TM2_API_VERSION = 0x00;
    byte TM2_VERSION = 0x01;
    byte TM2_REVISION = 0x02;
    byte TM2_SERIAL = 0x03;
    byte TM2_CONFIG_FLAGS = 0x04;
    byte TM2_COMMIT_SETTINGS = 0x05;
    byte TM2_ENTER_DFU = 0x06;
    byte TM2_FACTORY_RESET = 0x07;
    byte TM2_DESCRIPTION = 0x08;
    byte TM2_AUTHENTICATE = 0x09;
    byte TM2_TX_POWER = 0x0a;

    /**
     * Bounds for a transmit power value; setApiVersion never changes them.
     */
    int TX_POWER_MAXVAL = 4;
    int TX_POWER_MINVAL = -30;

    /**
     * Starts at zero, unlike the limit of 10 used by versions 1 to 3, until setApiVersion runs.
     */
    byte TM2_DESCRIPTION_MAX_LENGTH = 0x00;
    byte[] TM2_AUTHENTICATE_PASSWORD = "AUTH_PASSWORD_PLACEHOLDER".getBytes(UTF8_CHARSET);
    /**
     * Initial values put names from different versions on the same code, such as ACE_PAIR and
     * ACE_ADDRESS both at 0, so before setApiVersion these fields do not describe any single
     * version.
     */
    byte ACE_PAIR = 0x00;
    byte ACE_ADDRESS = 0x00;
    byte ACE_CLEAR = 0x01;
    byte ACE_KEY = 0x01;
    byte ACE_INFO = 0x02;
    byte ACE_RSSI = 0x02;
    byte ACE_HOLD_TIME = 0x03;
    byte ACE_CANCEL_PAIR = 0x03;
    /**
     * Same sharing of codes as above: TX75_PAIR and TX75_SEARCH are both 0, TX75_CANCEL_PAIR and
     * TX75_CANCEL_SEARCH are both 5.
     */
    byte TX75_PAIR = 0x00;
    byte TX75_SEARCH = 0x00;
    byte TX75_DOMAIN = 0x01;
    byte TX75_POSITION = 0x02;
    byte TX75_HOLDOFF_TIME = 0x03;
    byte TX75_RESIDENT_ID_RANGE = 0x03;
    byte TX75_RESIDENT_ID = 0x04;
    byte TX75_STAFF_ID_RANGE = 0x04;
    byte TX75_CANCEL_PAIR = 0x05;
    byte TX75_CANCEL_SEARCH = 0x05;
    byte TX75_RESIDENT_TYPE = 0x06;
    byte TX75_STAFF_TYPE = 0x07;
    byte TX75_BLACKLIST_ADD = 0x08;
    byte TX75_BLACKLIST_REMOVE = 0x09;
    byte TX75_BLACKLIST_READ = 0x0a;

    /**
     * Initial device type codes equal version 3's, where each code is the matching index into
     * TX75_TYPES.
     */
    byte TX75_TYPE_PIR = 0x00;
    byte TX75_TYPE_MT_1 = 0x01;
    byte TX75_TYPE_MI = 0x02;
    byte TX75_TYPE_MIP = 0x03;
    byte TX75_TYPE_TX_SF = 0x04;
    byte TX75_TYPE_PS = 0x05;
    byte TX75_TYPE_CALL_ALARM = 0x06;
    byte TX75_TYPE_TX_P = 0x07;
    byte TX75_TYPE_SD = 0x08;
    byte TX75_TYPE_BD = 0x09;
    byte TX75_TYPE_DT = 0x0a;
    byte TX75_TYPE_MT_2 = 0x0b;
    byte TX75_TYPE_EPI = 0x0c;
    byte TX75_TYPE_OS = 0x0d;
    byte TX75_TYPE_WN = 0x0e;
    byte TX75_TYPE_TEST = 0x0f;

    /**
     * Sixteen display names, one for each TX75 device type code 0 to 15; this array is not changed
     * by setApiVersion.
     */
    String TX75_TYPES[] = new String[] { "PIR", "MT 1", "MI", "MIP", "TX SE", "PS", "CALL ALARM",
                                         "TX P", "SD", "BD", "DT", "MT 2", "EPI", "OS", "WN", "TEST"};

    /**
     * Initial port codes, the same values every version assigns.
     */
    byte PORT_INFO = 0x00;
    byte PORT_INACTIVE = 0x01;
    byte PORT_OUTPUT = 0x02;
    byte PORT_INPUT_TRIGGER = 0x03;
    byte PORT_INPUT_PIR = 0x04;
    byte PORT_INPUT_REED = 0x05;
    /**
     * Index 0 holds "?", and indexes 1 to 4 name the port type codes PORT_INACTIVE through
     * PORT_INPUT_PIR.
     */
    String    []PORT_TYPES = new String[] { "?", "Inactive", "Output: pulse", "Input: trigger", "Input: PIR"};
    byte PORT_INPUT_NC = 0x00;
    byte PORT_INPUT_NO = 0x01;
    /**
     * Indexed by PORT_INPUT_NC (0) and PORT_INPUT_NO (1).
     */
    String    []PORT_MODES = new String[] { "Normally Closed", "Normally Open"};

    /**
     * Initial expert codes, the same values versions 0 to 3 assign.
     */
    byte EXPERT_WRITE = 0x00;
    byte EXPERT_READ = 0x01;
    byte EXPERT_TRIGGER_APP_ERROR = 0x02;


    /**
     * Builds one bracketed token per frame byte: byte 0 becomes a group name, byte 1 becomes a
     * command name from that group's list under the current layout, and every later byte is
     * printed as two hex digits. An empty array yields an empty string, while null yields "[]".
     */
    String makeDebugString(byte[] frame) {

        // Null is shown as an empty bracket pair so it can be told apart from a real frame.
        if(frame == null)
            return "[]";

        // Stays empty when the frame has no bytes, since the loop body never runs.
        String message = "";

        for(int i=0;i<frame.length; i++) {

            // Bytes are signed, so 0x80 to 0xFF are negative and fail the lower bound of the group
            // range check; they fall through to hex.
            if (i == 0){

                    //coomand = configuration group
                    if(frame[i] >= CONFIG_TM2 && frame[i] <= CONFIG_EXPERT) {
                        // Indexing with the byte itself relies on CONFIG_TM2 being 0 and
                        // CONFIG_EXPERT being 4. Under version -1 CONFIG_EXPERT is (byte)0xFF,
                        // which is -1, so no byte passes the check and every group prints as hex.
                        message += "[" + CONFIG_DEBUG_COMMANDS[frame[i]] + "]";
                    }
                    else {
                        // The formatter prints a negative byte as its unsigned value, so
                        // (byte)0xFF becomes "[0xff]" rather than a sign and eight digits.
                        message += String.format("[0x%02x]", frame[i]);
                    }
                }
            else if(i == 1) {
                //sub command = command within the confoguration group
                String []command_list = new String[0];

                // The first group field equal to byte 0 selects the list; if none matches, the
                // empty list makes the bounds check fail and byte 1 prints as hex.
                if(frame[0] == CONFIG_TM2)
                    command_list = CONFIG_TM2_DEBUG_COMMANDS;
                else if(frame[0] == CONFIG_ACE)
                    command_list = CONFIG_ACE_DEBUG_COMMANDS;
                else if(frame[0] == CONFIG_TX75)
                    command_list = CONFIG_TX75_DEBUG_COMMANDS;
                else if(frame[0] == CONFIG_PORT)
                    command_list = CONFIG_PORT_DEBUG_COMMANDS;
                else if(frame[0] == CONFIG_EXPERT)
                    command_list = CONFIG_EXPERT_DEBUG_COMMANDS;

                // The lower bound rejects negative bytes and the upper bound rejects codes past
                // the end of the list, for example byte 3 under the three-name ACE list of
                // versions 2 and 3.
                if(frame[i] >= 0 && frame[i] < command_list.length) {
                    message += "[" + command_list[frame[i]] + "]";
                }
                else {
                    // Unknown sub-commands keep their raw value so the log still shows what was
                    // sent.
                    message += String.format("[0x%02x]", frame[i]);
                }
            }
            else
            {
                //the rest of the command is read/write access
                message += String.format("[0x%02x]", frame[i]);
            }
        }

        // Example under version 3: {0x02, 0x01, 0x10} gives "[CONFIG_TX75][TX75_DOMAIN][0x10]",
        // since group 2 picks the TX75 list, index 1 of that list is TX75_DOMAIN, and later bytes
        // are hex.
        return message;
    }

    /**
     * Written only by the constructor and setApiVersion; it holds the last requested version,
     * which may be one that was rejected.
     */
    private int version;
}
