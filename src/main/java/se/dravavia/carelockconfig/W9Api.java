package se.dravavia.carelockconfig;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

@SuppressWarnings("WeakerAccess")
public class W9Api {

    private static int version = 0;

    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;
    public static final int MAX_VERSION;

    static {
        // Note: setApiVersion must always return true for version = 0 so that we can find
        // how many version there is.
        while(setApiVersion(version)) version++;
        // Assumes the probing loop stops at the first version that setApiVersion rejects, so the
        // highest accepted one is one lower.
        MAX_VERSION =(version - 1);
        // The probe left the rejected version behind; the highest accepted one is put back.
        setApiVersion(MAX_VERSION);
    }

    static int getApiVersion() {
        return version;
    }

    static boolean setApiVersion(int version) {
        W9Api.version = version;
        return version == 0;
    }

    /**
     * Command codes for the device protocol; values above 127 need a byte cast and are stored as
     * negative bytes.
     */
    static byte
            CMD_NONE = 0,
            CMD_PING = 1,
            CMD_LOGON = 10,
            CMD_LEAVE = 11,
            CMD_CONFIG_WRITE = 12,
            CMD_CONFIG_READ = 13,
            CMD_RESET = 14,
            CMD_RADIO_TEST_MODE = 15,
            CMD_STATUS_READ = 16,

            CMD_STT_ALARM_PARAM1 = 42,
            CMD_STT_ALARM_TYPE1 = 51,
            CMD_STT_ALARM_TYPE2 = 52,
            CMD_VIVAGO_PIGGYBACK_FRAME = 53,

            CMD_READ_RADIO_COUNTERS = 70,
            CMD_TX_RADIO_TEST_MODE = 71,
            CMD_BLE_RADIO_TEST_MODE = 72,
            CMD_ENTER_TEST_MODE = 73,
            CMD_CONFIG_WRITE_DMT_GW = 74,
            CMD_CONFIG_READ_DMT_GW = 75,
            CMD_READ_869_RSSI = 76,
            CMD_TEST_32K = 77,

            CMD_W9_CONFIG = 80,
            CMD_W9_STATISTICS = 81,
            CMD_W9_TEST = 82,
            CMD_W9_ACTIVITY = 83,

            CMD_TEST_FRAME = (byte)200,
            CMD_DFU_REQUEST = (byte)201,
            CMD_NOT_LOGGED_ON=(byte)241,
            CMD_NOT_IMPLEMENTED=(byte)242,
            CMD_GEN_DATA=(byte)243,
            CMD_GEN_ERROR=(byte)244,
            CMD_GATEWAY_TIMEOUT=(byte)245,
            CMD_NAK=(byte)253,
            CMD_ACK=(byte)254;


    /**
     * Sub-commands used inside configuration exchanges.
     */
    static byte
            CONFIG_START = 0,
            CONFIG_PARAM_WRITE = 1,
            CONFIG_COMPLETE = 2,
            CONFIG_PARAM_READ = 3,
            CONFIG_ZONE_WRITE = 4,
            CONFIG_POSITION_READ = 5;

    static byte[] AUTHENTICATE_PASSWORD = "AUTH_PASSWORD_PLACEHOLDER".getBytes(UTF8_CHARSET);

    /**
     * Configuration fields given as three numbers each: a group, an index in that group, and a
     * size, which matches the number of bytes a value needs, e.g. 4 for the unique id and 12 for
     * the serial number.
     */
    static int[]
      CFG_UNIQUE_ID = {0, 0, 4},
      CFG_ACTIVATED = {0, 1, 1},
      CFG_TX_PROTOCOL = {0, 3, 1},
      CFG_POSITION_ACTIVE = {0, 4, 1},
      CFG_BLE_ACTIVE = {0, 7, 1},
      CFG_TX_ACTIVE = {0, 9, 1},
      CFG_FW_VERSION = {0, 18, 3},
      CFG_SERIAL_NUMBER = {0, 24, 12};

    /**
     * Fields in group 4, which describes the paired TX75 transmitter.
     */
    static int[]
            CFG_TX75_ID = {4, 0, 2},
            CFG_TX75_DOMAIN = {4, 1, 1},
            CFG_TX75_TYPE = {4, 2, 1},
            CFG_TX75_KEEP_ALIVE = {4, 3, 4};



    /**
     * Transmitter type codes; each value is also the index of its display name in TX_TYPES.
     */
    static byte
        TX_TYPE_PIR = 0,				// Passive Infra Red
        TX_TYPE_MT73 = 1,				// Magnet Transmitter
        TX_TYPE_MI73 = 2,				// Microphone Transmitter
        TX_TYPE_MIP73 = 3,				// Microphone Transmitter
        TX_TYPE_TX73SF = 4,				// PIR Transmitter short range
        TX_TYPE_PS73 = 5,				// Pull Cord
        TX_TYPE_CALL_ALARM = 6,			// Call alarm transmitter
        TX_TYPE_TX73P = 7,				// Water Heat Transmitter
        TX_TYPE_SD73 = 8,				// Smoke Detector
        TX_TYPE_BD73 = 9,				// Method to identify Bed. Resembles MT73 or MIP73
        TX_TYPE_DT73 = 10,				// Duress transmitter
        TX_TYPE_MTP73 = 11,				// Magnet Transmitter with piggyback sensor
        TX_TYPE_EPI = 12,				// Door Bell transmitter
        TX_TYPE_OS = 13,				// Blindtransmitter
        TX_TYPE_MIP_WUNSTDORF = 14,		// Mic Transmitter with Phase steps PCB
        TX_TYPE_TEST = 15,				// Test Tx
        TX_TYPE_RPS73 = 16,				// Rope sensor
        TX_TYPE_PS1 = 17,				// Pull Cord Receiving
        TX_TYPE_ID4M = 18,				// Transmitter ID4M RF Key

        TX_TYPE_W9 = 19;				// W9


    // All names used for Rf transmitters
    static String[] TX_TYPES = {
            "PIR",			//TX_TYPE_PIR = 0,
            "MT73",			//TX_TYPE_MT73 = 1,
            "MI73",			//TX_TYPE_MI73 = 2,
            "MIP73",		//TX_TYPE_MIP73 = 3,
            "TX73SF",		//TX_TYPE_TX73SF = 4,
            "PS73",			//TX_TYPE_PS73 = 5, // Pull Cord
            "Call alarm",	//TX_TYPE_CALL_ALARM = 6,
            "TX73P",		//TX_TYPE_TX73P = 7,
            "SD73",			//TX_TYPE_SD73 = 8,
            "BD73",			//TX_TYPE_BD73 = 9,
            "DT73",			//TX_TYPE_DT73 = 10,
            "MTP73",		//TX_TYPE_MTP73 = 11, // MTP73 with Piggyback sensor
            "EPI",			//TX_TYPE_EPI = 12,
            "OS",			//TX_TYPE_OS = 13,
            "MIP WUNSTDORF",//TX_TYPE_MIP_WUNSTDORF = 14,
            "Test",			//TX_TYPE_TEST = 15, // Test Tx
            "RPS73",		//TX_TYPE_RPS73 = 16, // Rope sensor
            "PS1",			//TX_TYPE_PS1 = 17, // Pull Cord Receiving
            "ID4M",			//TX_TYPE_ID4M = 18 // Transmitter ID4M RF Key
            "W9"			//TX_TYPE_W9 = 19 //W9
    };


}
