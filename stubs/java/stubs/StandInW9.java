/*
 * Stand-in, written for this project: the W9 transmitter as the app meets it under Robolectric.
 * It advertises the W9 service under the name "W9" while its button has been pressed (a W9 whose
 * button has not been pressed neither advertises nor accepts a connection), and answers the W9
 * protocol the app writes on W9_CHARACTERISTIC from its own configuration: log on with the
 * password, read a parameter, write parameters between a config start and a config complete,
 * leave or end the session.
 */
package stubs;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import se.dravavia.carelockconfig.SampleGattAttributes;

public class StandInW9 extends StandInDevice {
    public static final UUID W9_SERVICE = UUID.fromString(SampleGattAttributes.W9_SERVICE);
    public static final UUID W9_CHARACTERISTIC = UUID.fromString(SampleGattAttributes.W9_CHARACTERISTIC);
    /** The log-on password, byte for byte as the app sends it. */
    public static final byte[] PASSWORD = "AUTH_PASSWORD_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

    // Commands and answers
    static final byte CMD_NONE = 0, CMD_PING = 1, CMD_LOGON = 10, CMD_LEAVE = 11, CMD_W9_CONFIG = 80;
    static final byte CMD_NOT_LOGGED_ON = (byte) 241, CMD_NOT_IMPLEMENTED = (byte) 242, CMD_GEN_DATA = (byte) 243,
            CMD_NAK = (byte) 253, CMD_ACK = (byte) 254;
    // Config sub-commands
    static final byte CONFIG_START = 0, CONFIG_PARAM_WRITE = 1, CONFIG_COMPLETE = 2, CONFIG_PARAM_READ = 3;

    // Parameters: {group, index, size in bytes}
    public static final int[] UNIQUE_ID = {0, 0, 4}, ACTIVATED = {0, 1, 1}, TX_PROTOCOL = {0, 3, 1},
            POSITION_ACTIVE = {0, 4, 1}, BLE_ACTIVE = {0, 7, 1}, TX_ACTIVE = {0, 9, 1}, FW_VERSION = {0, 18, 3},
            SERIAL_NUMBER = {0, 24, 12}, TX75_ID = {4, 0, 2}, TX75_DOMAIN = {4, 1, 1}, TX75_TYPE = {4, 2, 1},
            TX75_KEEP_ALIVE = {4, 3, 4};
    private static final int[][] PARAMETERS = {UNIQUE_ID, ACTIVATED, TX_PROTOCOL, POSITION_ACTIVE, BLE_ACTIVE,
            TX_ACTIVE, FW_VERSION, SERIAL_NUMBER, TX75_ID, TX75_DOMAIN, TX75_TYPE, TX75_KEEP_ALIVE};
    /** Parameters the app may not write. */
    private static final int[][] READ_ONLY = {UNIQUE_ID, FW_VERSION, SERIAL_NUMBER};
    public static final int TX_TYPE_W9 = 19;

    /** The configuration in effect, by key(group, index), each value little-endian in its size. */
    private final Map<Integer, byte[]> config = new HashMap<>();
    /** Writes since config start, applied at config complete. */
    private Map<Integer, byte[]> pending;
    private boolean loggedOn;
    private volatile boolean buttonPressed;

    /** A W9 whose button has been pressed, not activated, domain 0, TX75 id 0, type W9. */
    public StandInW9(String address) {
        this(address, true);
    }

    public StandInW9(String address, boolean buttonPressed) {
        super(address);
        String hex = this.address.replace(":", "");
        setLong(UNIQUE_ID, Long.parseLong(hex.substring(4), 16));
        setLong(ACTIVATED, 0);
        setLong(TX_PROTOCOL, 0);
        setLong(POSITION_ACTIVE, 0);
        setLong(BLE_ACTIVE, 1);
        setLong(TX_ACTIVE, 1);
        set(FW_VERSION, new byte[]{1, 0, 4});
        set(SERIAL_NUMBER, Arrays.copyOf(("W9" + hex.substring(2)).getBytes(StandardCharsets.US_ASCII), 12));
        setLong(TX75_ID, 0);
        setLong(TX75_DOMAIN, 0);
        setLong(TX75_TYPE, TX_TYPE_W9);
        setLong(TX75_KEEP_ALIVE, 0);
        setButtonPressed(buttonPressed);
    }

    // ---------------------------------------------------------------- button and settings

    /**
     * Pressing the button wakes the W9: it advertises and accepts a connection. Until then it is,
     * to the phone, out of range (the app keeps retrying and asks the user to press the button).
     */
    public void setButtonPressed(boolean pressed) {
        buttonPressed = pressed;
        inRange = pressed;
    }

    public void pressButton() {
        setButtonPressed(true);
    }

    public boolean isButtonPressed() {
        return buttonPressed;
    }

    public synchronized boolean isLoggedOn() {
        return loggedOn;
    }

    public synchronized boolean isActivated() {
        return getLong(ACTIVATED) == 1;
    }

    public synchronized void setActivated(boolean activated) {
        setLong(ACTIVATED, activated ? 1 : 0);
    }

    public synchronized int tx75Domain() {
        return (int) getLong(TX75_DOMAIN);
    }

    public synchronized void setTx75Domain(int domain) {
        setLong(TX75_DOMAIN, domain);
    }

    public synchronized int tx75Id() {
        return (int) getLong(TX75_ID);
    }

    public synchronized void setTx75Id(int id) {
        setLong(TX75_ID, id);
    }

    public synchronized int tx75Type() {
        return (int) getLong(TX75_TYPE);
    }

    public synchronized void setTx75Type(int type) {
        setLong(TX75_TYPE, type);
    }

    /** The value of a parameter ({group, index, size}) as an unsigned little-endian number. */
    public synchronized long getLong(int[] parameter) {
        byte[] v = config.get(key(parameter[0], parameter[1]));
        long value = 0;
        for (int i = v.length - 1; i >= 0; i--) {
            value = (value << 8) | (v[i] & 0xFF);
        }
        return value;
    }

    public synchronized void setLong(int[] parameter, long value) {
        byte[] v = new byte[parameter[2]];
        for (int i = 0; i < v.length; i++) {
            v[i] = (byte) (value >> (8 * i));
        }
        config.put(key(parameter[0], parameter[1]), v);
    }

    public synchronized void set(int[] parameter, byte[] value) {
        config.put(key(parameter[0], parameter[1]), Arrays.copyOf(value, parameter[2]));
    }

    // ---------------------------------------------------------------- advert and GATT

    @Override
    public int manufacturerId() {
        return -1;
    }

    @Override
    public byte[] manufacturerData() {
        return null;
    }

    @Override
    public UUID advertisedService() {
        return W9_SERVICE;
    }

    @Override
    public String name() {
        return "W9";
    }

    @Override
    public Map<UUID, UUID[]> services() {
        Map<UUID, UUID[]> services = new LinkedHashMap<>();
        services.put(W9_SERVICE, new UUID[]{W9_CHARACTERISTIC});
        return services;
    }

    @Override
    public synchronized void onConnected() {
        loggedOn = false;
        pending = null;
    }

    @Override
    public synchronized void onDisconnected() {
        loggedOn = false;
        pending = null;
    }

    @Override
    public void onWrite(UUID characteristic, byte[] value) {
        if (!W9_CHARACTERISTIC.equals(characteristic) || value == null || value.length == 0) {
            return;
        }
        if (value[0] == CMD_NONE) {
            // The app ends the session: the W9 logs off and closes the link.
            synchronized (this) {
                loggedOn = false;
                pending = null;
            }
            dropLink();
            return;
        }
        byte[] reply = answer(value);
        if (reply != null) {
            send(W9_CHARACTERISTIC, reply);
        }
    }

    // ---------------------------------------------------------------- the protocol

    synchronized byte[] answer(byte[] f) {
        byte cmd = f[0];
        if (cmd == CMD_LOGON) {
            loggedOn = Arrays.equals(Arrays.copyOfRange(f, 1, f.length), PASSWORD);
            return code(loggedOn ? CMD_ACK : CMD_NAK);
        }
        if (cmd == CMD_PING) {
            return code(CMD_ACK);
        }
        if (cmd != CMD_LEAVE && cmd != CMD_W9_CONFIG) {
            return code(CMD_NOT_IMPLEMENTED);
        }
        if (!loggedOn) {
            return code(CMD_NOT_LOGGED_ON);
        }
        if (cmd == CMD_LEAVE) {
            loggedOn = false;
            pending = null;
            return code(CMD_ACK);
        }
        if (f.length < 2) {
            return code(CMD_NAK);
        }
        switch (f[1]) {
            case CONFIG_START:
                pending = new LinkedHashMap<>();
                return code(CMD_ACK);
            case CONFIG_COMPLETE:
                if (pending == null) {
                    return code(CMD_NAK);
                }
                config.putAll(pending);
                pending = null;
                return code(CMD_ACK);
            case CONFIG_PARAM_READ: {
                int[] p = parameter(f);
                if (p == null || f.length != 5) {
                    return code(CMD_NAK);
                }
                byte[] v = config.get(key(p[0], p[1]));
                byte[] r = new byte[2 + v.length];
                r[0] = CMD_GEN_DATA;
                r[1] = CMD_NONE;
                System.arraycopy(v, 0, r, 2, v.length);
                return r;
            }
            case CONFIG_PARAM_WRITE: {
                int[] p = parameter(f);
                if (p == null || f.length < 6 || pending == null || isReadOnly(p)) {
                    return code(CMD_NAK);
                }
                // The value comes little-endian; it may be sent in more bytes than the parameter
                // has, as long as the extra (high) bytes are zero.
                byte[] v = new byte[p[2]];
                for (int i = 5; i < f.length; i++) {
                    int at = i - 5;
                    if (at < v.length) {
                        v[at] = f[i];
                    } else if (f[i] != 0) {
                        return code(CMD_NAK);
                    }
                }
                pending.put(key(p[0], p[1]), v);
                return code(CMD_ACK);
            }
            default:
                return code(CMD_NOT_IMPLEMENTED);
        }
    }

    /** The parameter addressed by bytes 2..4 (group low, group high, index), or null. */
    private static int[] parameter(byte[] f) {
        if (f.length < 5) {
            return null;
        }
        int group = (f[2] & 0xFF) | ((f[3] & 0xFF) << 8);
        int index = f[4] & 0xFF;
        for (int[] p : PARAMETERS) {
            if (p[0] == group && p[1] == index) {
                return p;
            }
        }
        return null;
    }

    private static boolean isReadOnly(int[] p) {
        for (int[] r : READ_ONLY) {
            if (r == p) {
                return true;
            }
        }
        return false;
    }

    private static int key(int group, int index) {
        return (group << 8) | index;
    }

    private static byte[] code(byte c) {
        return new byte[]{c, CMD_NONE};
    }
}
