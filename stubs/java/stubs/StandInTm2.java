/*
 * Stand-in, written for this project: the TM2 box (the bridge between a Carelock and a TX75 radio
 * system) as the app meets it under Robolectric. It answers the TM2 protocol the app writes on
 * TM2_CHARACTERISTIC ([group][command][payload], command bytes per API version, a two-byte reply
 * meaning "not available") from its own state, advertises itself (and the lock it is paired
 * with) under manufacturer id 1105, and relays a paired lock: while the app is connected to the
 * TM2, the ACE characteristics it offers are handed to the lock stand-in and the lock's answers
 * come back through the TM2's own link.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import se.dravavia.carelockconfig.AceApi;
import se.dravavia.carelockconfig.SampleGattAttributes;

public class StandInTm2 extends StandInDevice {
    public static final int MANUFACTURER_ID = 1105;
    public static final UUID TM2_SERVICE = UUID.fromString(SampleGattAttributes.TM2_SERVICE);
    public static final UUID TM2_CHARACTERISTIC = UUID.fromString(SampleGattAttributes.TM2_CHARACTERISTIC);
    public static final UUID ACE_SERVICE = UUID.fromString(SampleGattAttributes.ACE_SERVICE);
    public static final UUID ACE_CHARACTERISTIC = UUID.fromString(SampleGattAttributes.ACE_CHARACTERISTIC);
    public static final UUID ACE_AUTH_AND_STREAM_CHARACTERISTIC =
            UUID.fromString(SampleGattAttributes.ACE_AUTH_AND_STREAM_CHARACTERISTIC);

    /** The password an API >= 2 TM2 expects, byte for byte as the app sends it. */
    public static final byte[] AUTH_PASSWORD = "AUTH_PASSWORD_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
    public static final String NO_LOCK = "FF:FF:FF:FF:FF:FF";
    public static final int NAME_MAX_BYTES = 10;
    public static final String DEFAULT_NAME = "TM2";
    /** Output power levels the radio supports, in dBm. */
    static final int[] TX_POWER_LEVELS = {4, 0, -4, -8, -12, -16, -20, -30};
    static final long RELINK_INTERVAL_MS = 1000;
    static final long PAIRING_POLL_MS = 250;

    // Groups
    static final int TM2 = 0, ACE = 1, TX75 = 2, PORT = 3, EXPERT = 4;
    // Port modes (the PORT command bytes double as the mode reported by PORT_INFO)
    static final int PORT_INACTIVE = 1, PORT_OUTPUT = 2, PORT_INPUT_TRIGGER = 3, PORT_INPUT_PIR = 4,
            PORT_INPUT_REED = 5;

    /** What a command byte means to this box; which byte means what depends on the API version. */
    enum Op {
        API_VERSION, VERSION, REVISION, SERIAL, CONFIG_FLAGS, COMMIT, ENTER_DFU, FACTORY_RESET, DESCRIPTION,
        AUTHENTICATE, TX_POWER,
        ACE_PAIR, ACE_CLEAR, ACE_INFO, ACE_HOLD_TIME, ACE_CANCEL_PAIR, ACE_ADDRESS, ACE_KEY, ACE_RSSI,
        TX75_PAIR, TX75_DOMAIN, TX75_POSITION, TX75_HOLDOFF, TX75_RESIDENT_ID, TX75_RESIDENT_RANGE,
        TX75_STAFF_RANGE, TX75_CANCEL_PAIR, TX75_RESIDENT_TYPE, TX75_STAFF_TYPE,
        PORT_INFO, PORT_SET_INACTIVE, PORT_SET_OUTPUT, PORT_SET_INPUT,
        EXPERT_WRITE, EXPERT_READ, EXPERT_APP_ERROR
    }

    // Fixed for the life of the box
    public final int apiVersion;
    public volatile int firmware;
    /** The version string the box reports; the app reads its digits as the firmware number. */
    public volatile String versionString;
    public volatile String revision = "2";
    public volatile String serial;

    // Settings (factory defaults in resetToDefaults)
    private byte[] nameBytes;
    private int configFlags;
    private int txPower;
    private int portMode;
    private int portOutputSeconds;
    private int portInputMode;
    private int tx75Domain;
    private int tx75Position;
    private int tx75HoldoffTime;
    private final int[] residentMin = new int[5];
    private final int[] residentMax = new int[5];
    private final int[] staffMin = new int[5];
    private final int[] staffMax = new int[5];
    private int residentType;
    private int staffType;
    private String aceAddress = NO_LOCK;
    private int aceAddressType;
    private byte[] aceFixedKey;
    private int aceHoldTime;
    /** The lock object given to pair(); used when the lock is not (or no longer) in StandInRadio. */
    private StandInDevice pairedLockObject;
    /** Byte 1 of the paired lock's last advert: (mode << 6) | type. */
    private int lockAdvertInfo;

    // Per-connection state
    private boolean authenticated;
    private boolean learningTx75;
    private boolean pairingAce;
    private Relay relay;
    private int commits;
    private int restarts;

    private final Runnable relinkPoll = new Runnable() {
        @Override
        public void run() {
            synchronized (StandInTm2.this) {
                if (isConnected()) {
                    linkLock();
                    schedule(this, RELINK_INTERVAL_MS);
                }
            }
        }
    };
    private final Runnable acePairingPoll = new Runnable() {
        @Override
        public void run() {
            synchronized (StandInTm2.this) {
                if (pairingAce && !tryPairAdminLock()) {
                    schedule(this, PAIRING_POLL_MS);
                }
            }
        }
    };
    private final Runnable acePairingTimeout = () -> {
        synchronized (StandInTm2.this) {
            if (pairingAce) {
                stopAcePairing();
                send(TM2_CHARACTERISTIC, new byte[]{ACE, cmdByte(ACE, Op.ACE_PAIR), 0});
            }
        }
    };
    private final Runnable tx75LearnTimeout = () -> {
        synchronized (StandInTm2.this) {
            if (learningTx75) {
                learningTx75 = false;
                send(TM2_CHARACTERISTIC, new byte[]{TX75, cmdByte(TX75, Op.TX75_PAIR), 0});
            }
        }
    };

    /** A TM2 with firmware 127 ("1.2.7") and API version 3. */
    public StandInTm2(String address) {
        this(address, 127, 3);
    }

    /**
     * @param firmware   the firmware number, reported as its digits separated by dots (120 ->
     *                   "1.2.0"); below 120 the app calls the firmware unsupported
     * @param apiVersion the protocol version, 0..3
     */
    public StandInTm2(String address, int firmware, int apiVersion) {
        super(address);
        if (apiVersion < 0 || apiVersion > 3) {
            throw new IllegalArgumentException("TM2 API version must be 0..3: " + apiVersion);
        }
        this.apiVersion = apiVersion;
        setFirmware(firmware);
        this.serial = "S" + this.address.replace(":", "").substring(4);
        resetToDefaults();
    }

    // ---------------------------------------------------------------- setters and getters

    public synchronized void setFirmware(int firmware) {
        this.firmware = firmware;
        StringBuilder s = new StringBuilder();
        for (char c : String.valueOf(firmware).toCharArray()) {
            if (s.length() > 0) {
                s.append('.');
            }
            s.append(c);
        }
        versionString = s.toString();
    }

    /** Sets the name as the box stores it: at most 10 UTF-8 bytes. */
    public synchronized void setTm2Name(String name) {
        byte[] bytes = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > NAME_MAX_BYTES) {
            throw new IllegalArgumentException("A TM2 name is at most 10 UTF-8 bytes: " + name);
        }
        nameBytes = bytes;
    }

    public synchronized String tm2Name() {
        return new String(nameBytes, StandardCharsets.UTF_8);
    }

    public synchronized boolean isAuthenticated() {
        return authenticated;
    }

    public synchronized int txPower() {
        return txPower;
    }

    public synchronized void setTxPower(int db) {
        txPower = db;
    }

    public synchronized int tx75Domain() {
        return tx75Domain;
    }

    public synchronized void setTx75Domain(int domain) {
        tx75Domain = domain & 0xFFFF;
    }

    public synchronized int tx75Position() {
        return tx75Position;
    }

    public synchronized void setTx75Position(int position) {
        tx75Position = position & 0xFFFF;
    }

    public synchronized int tx75HoldoffTime() {
        return tx75HoldoffTime;
    }

    /** {min, max} of resident slot index (API 0 keeps a single id: min == max). */
    public synchronized int[] residentIds(int index) {
        return new int[]{residentMin[index], residentMax[index]};
    }

    public synchronized void setResidentIds(int index, int min, int max) {
        residentMin[index] = min & 0xFFFF;
        residentMax[index] = max & 0xFFFF;
    }

    public synchronized int[] staffIds(int index) {
        return new int[]{staffMin[index], staffMax[index]};
    }

    public synchronized void setStaffIds(int index, int min, int max) {
        staffMin[index] = min & 0xFFFF;
        staffMax[index] = max & 0xFFFF;
    }

    public synchronized int residentType() {
        return residentType;
    }

    public synchronized int staffType() {
        return staffType;
    }

    /** The port mode: 1 inactive, 2 output, 3 input trigger, 4 input PIR, 5 input reed. */
    public synchronized int portMode() {
        return portMode;
    }

    public synchronized int portOutputSeconds() {
        return portOutputSeconds;
    }

    /** 0 normally closed, 1 normally open. */
    public synchronized int portInputMode() {
        return portInputMode;
    }

    public synchronized int aceHoldTime() {
        return aceHoldTime;
    }

    public synchronized byte[] aceFixedKey() {
        return aceFixedKey == null ? null : aceFixedKey.clone();
    }

    /** The paired lock's address, or null when no lock is paired. */
    public synchronized String pairedLockAddress() {
        return NO_LOCK.equals(aceAddress) ? null : aceAddress;
    }

    /** How many times the app committed the settings. */
    public synchronized int commits() {
        return commits;
    }

    /** How many times the box restarted (factory reset or application error). */
    public synchronized int restarts() {
        return restarts;
    }

    /** True while the app's link to this TM2 is relaying a lock. */
    public synchronized boolean isRelayingLock() {
        return relay != null;
    }

    /** Pairs the box with lock and its FixedKey, as a finished pairing would. */
    public synchronized void pair(StandInDevice lock, byte[] fixedKey) {
        pairedLockObject = lock;
        aceFixedKey = fixedKey == null ? null : fixedKey.clone();
        setAceAddress(lock.address, lock.address.startsWith("18") ? 0 : 1);
    }

    /** Forgets the paired lock. */
    public synchronized void unpair() {
        setAceAddress(NO_LOCK, 0);
    }

    /**
     * A TX75 transmitter sends: if the box is learning (tx75Tm2Pair), it learns the
     * transmitter's domain and id (resident slot 0) and tells the app. Returns whether it learned.
     */
    public synchronized boolean tx75Transmit(int domain, int id) {
        if (!learningTx75) {
            return false;
        }
        learningTx75 = false;
        cancel(tx75LearnTimeout);
        tx75Domain = domain & 0xFFFF;
        residentMin[0] = id & 0xFFFF;
        residentMax[0] = id & 0xFFFF;
        send(TM2_CHARACTERISTIC, new byte[]{TX75, cmdByte(TX75, Op.TX75_PAIR), 1});
        return true;
    }

    public synchronized boolean isLearningTx75() {
        return learningTx75;
    }

    public synchronized boolean isPairingLock() {
        return pairingAce;
    }

    /** Back to the factory settings (firmware, API version, serial and address stay). */
    public synchronized void resetToDefaults() {
        nameBytes = DEFAULT_NAME.getBytes(StandardCharsets.UTF_8);
        configFlags = 0;
        txPower = 0;
        portMode = PORT_INACTIVE;
        portOutputSeconds = 0;
        portInputMode = 0;
        tx75Domain = 0;
        tx75Position = 0;
        tx75HoldoffTime = 0;
        Arrays.fill(residentMin, 0);
        Arrays.fill(residentMax, 0);
        Arrays.fill(staffMin, 0);
        Arrays.fill(staffMax, 0);
        residentType = 0;
        staffType = 0;
        aceFixedKey = null;
        aceHoldTime = 5;
        setAceAddress(NO_LOCK, 0);
        pairedLockObject = null;
    }

    // ---------------------------------------------------------------- advert and GATT

    @Override
    public int manufacturerId() {
        return MANUFACTURER_ID;
    }

    /**
     * No lock: {0x10, 0, 0}. With a lock: {0x11, (mode << 6) | type, linked ? 1 : 0, 0,
     * mac[3], mac[4], mac[5]} (bytes n+3..n+5 are the last three bytes of the lock's address).
     */
    @Override
    public synchronized byte[] manufacturerData() {
        if (NO_LOCK.equals(aceAddress)) {
            return new byte[]{0x10, 0x00, 0x00};
        }
        StandInDevice lock = pairedLock();
        if (lock != null) {
            refreshLockInfo(lock);
        }
        boolean linked = relay != null || (lock != null && lock.inRange && !lock.isConnected());
        byte[] mac = macBytes(aceAddress);
        return new byte[]{0x11, (byte) lockAdvertInfo, (byte) (linked ? 1 : 0), 0x00, mac[3], mac[4], mac[5]};
    }

    @Override
    public synchronized String name() {
        return tm2Name();
    }

    @Override
    public synchronized Map<UUID, UUID[]> services() {
        Map<UUID, UUID[]> services = new LinkedHashMap<>();
        services.put(TM2_SERVICE, new UUID[]{TM2_CHARACTERISTIC});
        if (!NO_LOCK.equals(aceAddress)) {
            services.put(ACE_SERVICE, new UUID[]{ACE_CHARACTERISTIC, ACE_AUTH_AND_STREAM_CHARACTERISTIC});
        }
        return services;
    }

    @Override
    public synchronized void onConnected() {
        authenticated = false;
        linkLock();
        schedule(relinkPoll, RELINK_INTERVAL_MS);
    }

    @Override
    public synchronized void onDisconnected() {
        authenticated = false;
        stopPairing();
        cancel(relinkPoll);
        unlinkLock();
    }

    @Override
    public void onWrite(UUID characteristic, byte[] value) {
        if (ACE_CHARACTERISTIC.equals(characteristic) || ACE_AUTH_AND_STREAM_CHARACTERISTIC.equals(characteristic)) {
            Relay r;
            synchronized (this) {
                r = relay;
            }
            if (r != null) {
                r.lock.onWrite(characteristic, value);
            }
            return;
        }
        if (!TM2_CHARACTERISTIC.equals(characteristic) || value == null || value.length < 2) {
            return;
        }
        boolean restart, dfu;
        synchronized (this) {
            byte[] reply = answer(value);
            restart = restartPending;
            restartPending = false;
            dfu = dfuPending;
            dfuPending = false;
            if (restart) {
                restarts++;
            }
            if (reply != null) {
                send(TM2_CHARACTERISTIC, reply);
            }
        }
        if (restart) {
            dropLink();
        }
        if (dfu) {
            // In DFU mode the box is its Nordic bootloader at the address + 1 until the new firmware runs.
            dropLink();
            inRange = false;
            StandInRadio.add(new StandInBootloader(address, "TM2", version -> {
                setFirmware(Integer.parseInt(version.replace(".", "")));
                inRange = true;
            }));
        }
    }

    // ---------------------------------------------------------------- the protocol

    private boolean restartPending, dfuPending;

    /** The meaning of command byte cmd in group at this box's API version, or null. */
    Op op(int group, int cmd) {
        int api = apiVersion;
        switch (group) {
            case TM2:
                switch (cmd) {
                    case 0: return Op.API_VERSION;
                    case 1: return Op.VERSION;
                    case 2: return Op.REVISION;
                    case 3: return Op.SERIAL;
                    case 4: return Op.CONFIG_FLAGS;
                    case 5: return Op.COMMIT;
                    case 6: return Op.ENTER_DFU;
                    case 7: return Op.FACTORY_RESET;
                    case 8: return api >= 1 ? Op.DESCRIPTION : null;
                    case 9: return api >= 2 ? Op.AUTHENTICATE : null;
                    case 10: return api >= 3 ? Op.TX_POWER : null;
                    default: return null;
                }
            case ACE:
                if (api >= 2) {
                    switch (cmd) {
                        case 0: return Op.ACE_ADDRESS;
                        case 1: return Op.ACE_KEY;
                        case 2: return Op.ACE_RSSI;
                        default: return null;
                    }
                }
                switch (cmd) {
                    case 0: return Op.ACE_PAIR;
                    case 1: return Op.ACE_CLEAR;
                    case 2: return Op.ACE_INFO;
                    case 3: return api == 0 ? Op.ACE_HOLD_TIME : Op.ACE_CANCEL_PAIR;
                    default: return null;
                }
            case TX75:
                if (api == 0) {
                    switch (cmd) {
                        case 0: return Op.TX75_PAIR;
                        case 1: return Op.TX75_DOMAIN;
                        case 2: return Op.TX75_POSITION;
                        case 3: return Op.TX75_HOLDOFF;
                        case 4: return Op.TX75_RESIDENT_ID;
                        case 5: return Op.TX75_STAFF_RANGE;
                        default: return null;
                    }
                }
                switch (cmd) {
                    case 0: return Op.TX75_PAIR;            // "search" at API 3
                    case 1: return Op.TX75_DOMAIN;
                    case 2: return Op.TX75_POSITION;
                    case 3: return Op.TX75_RESIDENT_RANGE;
                    case 4: return Op.TX75_STAFF_RANGE;
                    case 5: return Op.TX75_CANCEL_PAIR;     // "cancel search" at API 3
                    case 6: return api >= 3 ? Op.TX75_RESIDENT_TYPE : null;
                    case 7: return api >= 3 ? Op.TX75_STAFF_TYPE : null;
                    default: return null;                   // the API 3 blacklist is not modelled
                }
            case PORT:
                switch (cmd) {
                    case 0: return Op.PORT_INFO;
                    case 1: return Op.PORT_SET_INACTIVE;
                    case 2: return Op.PORT_SET_OUTPUT;
                    case 3: case 4: case 5: return Op.PORT_SET_INPUT;
                    default: return null;
                }
            case EXPERT:
                switch (cmd) {
                    case 0: return Op.EXPERT_WRITE;
                    case 1: return Op.EXPERT_READ;
                    case 2: return Op.EXPERT_APP_ERROR;
                    default: return null;
                }
            default:
                return null;
        }
    }

    /** The command byte for op in group at this box's API version. */
    byte cmdByte(int group, Op op) {
        for (int cmd = 0; cmd < 16; cmd++) {
            if (op(group, cmd) == op) {
                return (byte) cmd;
            }
        }
        throw new IllegalStateException(op + " not in group " + group + " at API " + apiVersion);
    }

    /** The reply to frame f, or null for none. */
    synchronized byte[] answer(byte[] f) {
        int group = f[0] & 0xFF;
        int cmd = f[1] & 0xFF;
        Op op = op(group, cmd);
        if (op == null) {
            return notAvailable(f);
        }
        if (apiVersion >= 2 && !authenticated
                && op != Op.API_VERSION && op != Op.VERSION && op != Op.AUTHENTICATE) {
            return notAvailable(f);
        }
        int n = f.length;
        switch (op) {
            // ---- TM2 group
            case API_VERSION:
                return reply(f, apiVersion);
            case VERSION:
                return reply(f, versionString.getBytes(StandardCharsets.US_ASCII));
            case REVISION:
                return reply(f, revision.getBytes(StandardCharsets.US_ASCII));
            case SERIAL:
                return reply(f, serial.getBytes(StandardCharsets.US_ASCII));
            case CONFIG_FLAGS:
                if (n == 3) {
                    configFlags = f[2] & 0xFF;
                }
                return n <= 3 ? reply(f, configFlags) : status(f, false);
            case COMMIT:
                commits++;
                return status(f, true);
            case ENTER_DFU:
                dfuPending = true;
                return status(f, true);
            case FACTORY_RESET:
                resetToDefaults();
                restartPending = true;
                return status(f, true);
            case DESCRIPTION:
                if (n > 2) {
                    int end = n;
                    while (end > 2 && f[end - 1] == 0) {
                        end--;
                    }
                    if (end - 2 <= NAME_MAX_BYTES) {
                        nameBytes = Arrays.copyOfRange(f, 2, end);
                    }
                }
                // Set or get, the box answers with its (new) name, zero-padded to 10 bytes.
                return reply(f, Arrays.copyOf(nameBytes, NAME_MAX_BYTES));
            case AUTHENTICATE:
                authenticated = Arrays.equals(Arrays.copyOfRange(f, 2, n), AUTH_PASSWORD);
                return status(f, authenticated);
            case TX_POWER:
                if (n == 2) {
                    return reply(f, txPower, 0x00);
                }
                if (n == 4 && isTxPowerLevel(f[2])) {
                    txPower = f[2];
                    return status(f, true);
                }
                return status(f, false);

            // ---- ACE group
            case ACE_PAIR:
                if (n != 3) {
                    return status(f, false);
                }
                startAcePairing(f[2] & 0xFF);
                return null;  // the result is sent when a lock is paired or the time is up
            case ACE_CANCEL_PAIR: {
                boolean wasPairing = pairingAce;
                stopAcePairing();
                return status(f, wasPairing);
            }
            case ACE_CLEAR:
                setAceAddress(NO_LOCK, 0);
                return status(f, true);
            case ACE_INFO:
                return status(f, !NO_LOCK.equals(aceAddress));
            case ACE_HOLD_TIME:
                if (n == 2) {
                    return reply(f, aceHoldTime & 0xFF, (aceHoldTime >> 8) & 0xFF);
                }
                if (n == 4) {
                    aceHoldTime = u16(f, 2);
                    return status(f, true);
                }
                return status(f, false);
            case ACE_ADDRESS:
                if (n == 2) {
                    byte[] mac = macBytes(aceAddress);
                    return reply(f, mac[5], mac[4], mac[3], mac[2], mac[1], mac[0], aceAddressType);
                }
                if (n == 9) {
                    String mac = String.format(Locale.ROOT, "%02X:%02X:%02X:%02X:%02X:%02X",
                            f[7] & 0xFF, f[6] & 0xFF, f[5] & 0xFF, f[4] & 0xFF, f[3] & 0xFF, f[2] & 0xFF);
                    setAceAddress(mac, f[8] & 0xFF);
                    return status(f, true);
                }
                return status(f, false);
            case ACE_KEY:
                if (n == 18) {
                    aceFixedKey = Arrays.copyOfRange(f, 2, 18);
                    return status(f, true);
                }
                return status(f, false);      // a key is never read back
            case ACE_RSSI: {
                StandInDevice lock = relay != null ? relay.lock : pairedLock();
                boolean seen = lock != null && lock.inRange;
                return reply(f, seen ? lock.rssi : 0);
            }

            // ---- TX75 group
            case TX75_PAIR:
                if (n != 3) {
                    return status(f, false);
                }
                learningTx75 = true;
                cancel(tx75LearnTimeout);
                schedule(tx75LearnTimeout, (f[2] & 0xFF) * 1000L);
                return null;  // the result is sent when a transmitter is heard or the time is up
            case TX75_CANCEL_PAIR: {
                boolean wasLearning = learningTx75;
                learningTx75 = false;
                cancel(tx75LearnTimeout);
                return status(f, wasLearning);
            }
            case TX75_DOMAIN:
                if (n == 2) {
                    return reply16(f, tx75Domain);
                }
                if (n == 4) {
                    tx75Domain = u16(f, 2);
                    return status(f, true);
                }
                return status(f, false);
            case TX75_POSITION:
                if (n == 2) {
                    return reply16(f, tx75Position);
                }
                if (n == 4) {
                    tx75Position = u16(f, 2);
                    return status(f, true);
                }
                return status(f, false);
            case TX75_HOLDOFF:
                if (n == 2) {
                    return reply16(f, tx75HoldoffTime);
                }
                if (n == 4) {
                    tx75HoldoffTime = u16(f, 2);
                    return status(f, true);
                }
                return status(f, false);
            case TX75_RESIDENT_ID: {
                int i = n >= 3 ? f[2] : -1;
                if (i < 0 || i >= 5) {
                    return status(f, false);
                }
                if (n == 3) {
                    return reply(f, i, residentMin[i] & 0xFF, residentMin[i] >> 8);
                }
                if (n == 5) {
                    residentMin[i] = u16(f, 3);
                    residentMax[i] = residentMin[i];
                    return status(f, true);
                }
                return status(f, false);
            }
            case TX75_RESIDENT_RANGE:
            case TX75_STAFF_RANGE: {
                int[] min = op == Op.TX75_STAFF_RANGE ? staffMin : residentMin;
                int[] max = op == Op.TX75_STAFF_RANGE ? staffMax : residentMax;
                int i = n >= 3 ? f[2] : -1;
                if (i < 0 || i >= 5) {
                    return status(f, false);
                }
                if (n == 3) {
                    return reply(f, i, min[i] & 0xFF, min[i] >> 8, max[i] & 0xFF, max[i] >> 8);
                }
                if (n == 7) {
                    int lo = u16(f, 3);
                    int hi = u16(f, 5);
                    if (hi < lo) {
                        return status(f, false);
                    }
                    min[i] = lo;
                    max[i] = hi;
                    return status(f, true);
                }
                return status(f, false);
            }
            case TX75_RESIDENT_TYPE:
            case TX75_STAFF_TYPE:
                if (n == 2) {
                    return reply(f, op == Op.TX75_STAFF_TYPE ? staffType : residentType, 0);
                }
                if (n == 4 && (f[2] & 0xFF) <= 0x0F) {
                    if (op == Op.TX75_STAFF_TYPE) {
                        staffType = f[2] & 0xFF;
                    } else {
                        residentType = f[2] & 0xFF;
                    }
                    return status(f, true);
                }
                return status(f, false);

            // ---- PORT group
            case PORT_INFO:
                if (portMode == PORT_OUTPUT) {
                    return reply(f, portMode, portOutputSeconds & 0xFF, portOutputSeconds >> 8);
                }
                if (portMode == PORT_INACTIVE) {
                    return reply(f, portMode);
                }
                return reply(f, portMode, portInputMode);
            case PORT_SET_INACTIVE:
                portMode = PORT_INACTIVE;
                return status(f, true);
            case PORT_SET_OUTPUT:
                if (n == 4 && u16(f, 2) <= 3600) {
                    portMode = PORT_OUTPUT;
                    portOutputSeconds = u16(f, 2);
                    return status(f, true);
                }
                return status(f, false);
            case PORT_SET_INPUT:
                if (n == 3 && (f[2] == 0 || f[2] == 1)) {
                    portMode = cmd;
                    portInputMode = f[2];
                    return status(f, true);
                }
                return status(f, false);

            // ---- EXPERT group
            case EXPERT_APP_ERROR:
                // The box's application faults and restarts: no answer, the link drops.
                stopPairing();
                restartPending = true;
                return null;
            case EXPERT_WRITE:
            case EXPERT_READ:
            default:
                // Raw memory access is not modelled; the box reports an error status.
                return status(f, false);
        }
    }

    private static boolean isTxPowerLevel(int db) {
        for (int level : TX_POWER_LEVELS) {
            if (level == db) {
                return true;
            }
        }
        return false;
    }

    private static byte[] notAvailable(byte[] f) {
        return new byte[]{f[0], f[1]};
    }

    private static byte[] status(byte[] f, boolean ok) {
        return new byte[]{f[0], f[1], (byte) (ok ? 1 : 0)};
    }

    private static byte[] reply(byte[] f, byte[] payload) {
        byte[] r = new byte[2 + payload.length];
        r[0] = f[0];
        r[1] = f[1];
        System.arraycopy(payload, 0, r, 2, payload.length);
        return r;
    }

    private static byte[] reply(byte[] f, int... payload) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        r.write(f[0]);
        r.write(f[1]);
        for (int b : payload) {
            r.write(b);
        }
        return r.toByteArray();
    }

    private static byte[] reply16(byte[] f, int value) {
        return reply(f, value & 0xFF, (value >> 8) & 0xFF);
    }

    private static int u16(byte[] f, int at) {
        return (f[at] & 0xFF) | ((f[at + 1] & 0xFF) << 8);
    }

    /** The six bytes of "XX:XX:XX:XX:XX:XX", most significant first. */
    static byte[] macBytes(String mac) {
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) Integer.parseInt(mac.substring(i * 3, i * 3 + 2), 16);
        }
        return b;
    }

    // ---------------------------------------------------------------- pairing and the relay

    private void setAceAddress(String mac, int type) {
        mac = mac.toUpperCase(Locale.ROOT);
        boolean changed = !mac.equals(aceAddress);
        aceAddress = mac;
        aceAddressType = type;
        if (NO_LOCK.equals(mac)) {
            pairedLockObject = null;
            lockAdvertInfo = 0;
        } else if (pairedLockObject != null && !pairedLockObject.address.equals(mac)) {
            pairedLockObject = null;
        }
        if (changed) {
            unlinkLock();
            StandInDevice lock = pairedLock();
            if (lock != null) {
                refreshLockInfo(lock);
            }
            if (isConnected()) {
                linkLock();
            }
        }
    }

    /** The paired lock as a device, or null (none paired, or no such device around). */
    private StandInDevice pairedLock() {
        if (NO_LOCK.equals(aceAddress)) {
            return null;
        }
        StandInDevice d = StandInRadio.get(aceAddress);
        if (d == null && pairedLockObject != null && pairedLockObject.address.equals(aceAddress)) {
            d = pairedLockObject;
        }
        return d == this ? null : d;
    }

    private void refreshLockInfo(StandInDevice lock) {
        byte[] data = lock.manufacturerData();
        if (lock.manufacturerId() == MANUFACTURER_ID && data != null && data.length > 1) {
            lockAdvertInfo = data[1] & 0xFF;
        }
    }

    /** While the app is connected, the box keeps a link to its paired lock when it can reach it. */
    private void linkLock() {
        if (relay != null || !isConnected()) {
            return;
        }
        StandInDevice lock = pairedLock();
        if (lock == null || !lock.inRange || lock.isConnected()) {
            return;
        }
        refreshLockInfo(lock);
        Relay r = new Relay(lock);
        relay = r;
        lock.attach(r);
        // The box logs in to its lock with the lock's FixedKey before it relays anything.
        if (aceFixedKey != null) {
            r.loggingIn = true;
            lock.onWrite(ACE_AUTH_AND_STREAM_CHARACTERISTIC, new byte[]{AceApi.DATA_AUTH, AceApi.AUTH_CHALLENGE_REQUEST, AceApi.FLAG_FIXED_KEY});
        }
    }

    private void unlinkLock() {
        Relay r = relay;
        relay = null;
        if (r != null) {
            r.lock.attach(null);
        }
    }

    /** The TM2's link to its lock: the lock's notifications go on to the app through the TM2. */
    private final class Relay implements Link {
        final StandInDevice lock;
        boolean loggingIn;

        Relay(StandInDevice lock) {
            this.lock = lock;
        }

        @Override
        public void notify(UUID characteristic, byte[] value) {
            synchronized (StandInTm2.this) {
                if (relay != this) {
                    return;
                }
                if (loggingIn && ACE_AUTH_AND_STREAM_CHARACTERISTIC.equals(characteristic) && value.length > 2) {
                    if (value[1] == AceApi.AUTH_CHALLENGE_REQUEST && value.length > 3) {
                        byte[] challenge = Arrays.copyOfRange(value, 3, value.length);
                        byte[] response = StandInAceLock.expectedResponse(aceFixedKey, challenge);
                        byte[] frame = new byte[2 + response.length];
                        frame[0] = AceApi.DATA_AUTH;
                        frame[1] = AceApi.AUTH_CHALLENGE_RESPONSE;
                        System.arraycopy(response, 0, frame, 2, response.length);
                        lock.onWrite(ACE_AUTH_AND_STREAM_CHARACTERISTIC, frame);
                    } else {
                        loggingIn = false;
                    }
                    return;
                }
            }
            send(characteristic, value);
        }

        /** The lock dropped the link (it restarts, say); the box links again when it can. */
        @Override
        public void disconnect() {
            schedule(() -> {
                synchronized (StandInTm2.this) {
                    if (relay == this) {
                        relay = null;
                        lock.attach(null);
                    }
                }
            }, 0);
        }
    }

    private void startAcePairing(int seconds) {
        stopAcePairing();
        pairingAce = true;
        schedule(acePairingTimeout, seconds * 1000L);
        if (!tryPairAdminLock()) {
            schedule(acePairingPoll, PAIRING_POLL_MS);
        }
    }

    private void stopAcePairing() {
        pairingAce = false;
        cancel(acePairingPoll);
        cancel(acePairingTimeout);
    }

    private void stopPairing() {
        stopAcePairing();
        learningTx75 = false;
        cancel(tx75LearnTimeout);
    }

    /**
     * While pairing (API < 2), the box takes the first lone lock in range that advertises
     * Admin-mode (manufacturer data byte 1 has mode 1, or 3 for a UZ, in its two top bits) and
     * tells the app.
     */
    private synchronized boolean tryPairAdminLock() {
        if (!pairingAce) {
            return false;
        }
        for (StandInDevice d : StandInRadio.all()) {
            if (d == this || !d.inRange || d.manufacturerId() != MANUFACTURER_ID) {
                continue;
            }
            byte[] data = d.manufacturerData();
            if (data == null || data.length < 2 || (data[0] & 0xF0) != 0 || (((data[1] & 0xFF) >> 6) & 1) != 1) {
                continue;
            }
            stopAcePairing();
            pair(d, null);
            send(TM2_CHARACTERISTIC, new byte[]{ACE, cmdByte(ACE, Op.ACE_PAIR), 1});
            return true;
        }
        return false;
    }
}
