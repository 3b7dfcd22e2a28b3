/*
 * Stand-in, written for this project: an ACE-family lock (ACE, Gate Mini, UZ) as the app meets it
 * under Robolectric. It answers the app's ACE protocol (frames as AceApi describes them) on the
 * ACE service from its own state: settings written are read back, its clock runs, it reports
 * battery and status, it checks a challenge response against its keys, locks and unlocks,
 * restarts (as another product when converted, or into DFU mode: a UZ's is the Nordic bootloader
 * of StandInBootloader), takes a new firmware image and takes a custom BLE address. Outside
 * Admin-mode it answers no command on the ACE characteristic until the link has been
 * authenticated. It advertises under manufacturer id 1105: byte 0 = 0x00 (a lone lock), byte 1 =
 * (mode << 6) | (product id - 5), mode 1 = Admin-mode, 3 = a UZ in Admin-mode.
 *
 * A lock that has taken a new address answers under it through a second StandInAceLock object
 * that shares this one's state (StandInRadio keys devices by address); the object of the address
 * no longer used is out of range.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import se.dravavia.carelockconfig.AceApi;
import se.dravavia.carelockconfig.SampleGattAttributes;

public class StandInAceLock extends StandInDevice {
    public static final int MANUFACTURER_ID = 1105;
    public static final UUID ACE_SERVICE = UUID.fromString(SampleGattAttributes.ACE_SERVICE);
    public static final UUID ACE_CHARACTERISTIC = UUID.fromString(SampleGattAttributes.ACE_CHARACTERISTIC);
    public static final UUID ACE_AUTH_AND_STREAM_CHARACTERISTIC =
            UUID.fromString(SampleGattAttributes.ACE_AUTH_AND_STREAM_CHARACTERISTIC);

    /** The secret the master key is derived from, with the lock's address (a placeholder). */
    static final byte[] MASTER_KEY_PASSWORD = "AUTH_PASSWORD_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
    static final String NO_CUSTOM_MAC = "FF:FF:FF:FF:FF:FF";
    static final int KEY_LENGTH = 16;
    static final int MAX_IMAGE_SIZE = 256 * 1024;
    /** The settings layout this firmware keeps (CONFIG_DATA_VERSION). */
    static final int SETTINGS_DATA_VERSION = 3;
    /** What a UZ reports about itself (INFO_UZ_DATA): CPU model, Clex app, FWLib and bootloader. */
    static final byte[] UZ_DATA = {52, 3, 1, 2, 0, 2, 1, 0};

    /** Everything the lock is; shared by the objects of its addresses. */
    private static final class State {
        final String factoryAddress;
        final byte[] factoryFixedKey;
        final Map<String, StandInAceLock> instances = new HashMap<>();
        final Map<Byte, byte[]> settings = new LinkedHashMap<>();
        String activeAddress;
        int productId;
        String firmware;
        byte[] fixedKey;
        /** The key before the custom secret last changed it (AUTH_RESULT_INVALID_GENERATION). */
        byte[] previousFixedKey;
        byte[] customSecret;
        /** The custom BLE address, or null; taken into use when the phone disconnects. */
        String customMac;
        boolean adminMode;
        boolean adminModeAfterDisconnect;
        boolean bridgeMode;
        int bridgeColor;
        int restarts;
        boolean dfuMode;
        boolean locked = true;
        int batteryMillivolts = 3600;
        int temperature = 21;
        /** The lock's clock (UTC) minus the real clock. */
        long clockOffsetMillis;

        // The link now open
        boolean authenticated;
        byte[] challenge;
        byte challengeFlag;

        // The upgrade under way
        int upgradeSize = -1;
        long upgradeCrc;
        ByteArrayOutputStream upgradeData;
        String upgradeVersion;

        State(String factoryAddress, int productId, String firmware, byte[] fixedKey) {
            this.factoryAddress = factoryAddress;
            this.activeAddress = factoryAddress;
            this.productId = productId;
            this.firmware = firmware;
            this.factoryFixedKey = fixedKey == null ? null : fixedKey.clone();
            this.fixedKey = this.factoryFixedKey;
        }
    }

    private final State s;

    /**
     * @param address   "18:E2:88:XX:XX:XX", the factory address
     * @param productId 5 Home .. 14 UZ
     * @param firmware  e.g. "2.4.8"
     * @param fixedKey  16 bytes, or null for a lock without a FixedKey
     */
    public StandInAceLock(String address, int productId, String firmware, byte[] fixedKey) {
        super(address);
        s = new State(this.address, productId, firmware, fixedKey);
        s.instances.put(this.address, this);
        put(AceApi.CONFIG_HOLD_TIME, 5);
        put(AceApi.CONFIG_HOLD_TIME_STAFF, 10);
        put(AceApi.CONFIG_REED, 0);
        put(AceApi.CONFIG_AUDIO_SILENT_START, 22);
        put(AceApi.CONFIG_AUDIO_SILENT_END, 6);
        put(AceApi.CONFIG_AUDIO_VOLUME, 1);
        put(AceApi.CONFIG_BATT_WARNING_ACTION, 0x03);
        put(AceApi.CONFIG_BUTTON_ACTION, 0);
        put(AceApi.CONFIG_LOCK_TYPE, AceApi.SETTINGS_LOCK_TYPE_NORMAL);
        put(AceApi.CONFIG_LOCK_FLAGS, 0);
        put(AceApi.CONFIG_BATTERY_TYPE, AceApi.NEW_BATTERY_TYPE_NORMAL);
        put(AceApi.CONFIG_LEGACY, 0);
        put(AceApi.CONFIG_AUTO_LOCK_DELAY, 100);
        put(AceApi.CONFIG_SPLIT_RETRIES, 3);
        put(AceApi.CONFIG_SPLIT_RETRY_WAIT, 5);
        put(AceApi.CONFIG_FIRE_ALARM_TIMEOUT, 3);
        put(AceApi.CONFIG_UTC_OFFSET, 1);
        put(AceApi.CONFIG_TX_POWER, 0);
    }

    /** The same lock under another address. */
    private StandInAceLock(String address, State state) {
        super(address);
        s = state;
    }

    private void put(byte setting, long value) {
        s.settings.put(setting, le(value, AceApi.CONFIG_VALUE_LENGTH[setting]));
    }

    // ------------------------------------------------------------------ state for tests and runs

    /** Admin-mode on or off, as a press on the lock would do it. */
    public void setAdminMode(boolean on) {
        boolean tellBridge;
        synchronized (s) {
            tellBridge = on && !s.adminMode && s.bridgeMode;
            s.adminMode = on;
        }
        if (tellBridge) {
            // In bridge mode the lock asks the app to show that it is now in Admin-mode.
            current().send(ACE_CHARACTERISTIC, new byte[]{AceApi.DATA_BRIDGE, AceApi.BRIDGE_REQUEST_ADMIN_MODE});
        }
    }

    public boolean isAdminMode() {
        synchronized (s) {
            return s.adminMode;
        }
    }

    public void setBatteryMillivolts(int millivolts) {
        synchronized (s) {
            s.batteryMillivolts = millivolts;
        }
    }

    public boolean isLocked() {
        synchronized (s) {
            return s.locked;
        }
    }

    public int productId() {
        synchronized (s) {
            return s.productId;
        }
    }

    public String firmware() {
        synchronized (s) {
            return s.firmware;
        }
    }

    public boolean inDfuMode() {
        synchronized (s) {
            return s.dfuMode;
        }
    }

    /** A stored setting (AceApi.CONFIG_*), its bytes read as an unsigned little-endian number. */
    public long setting(byte setting) {
        synchronized (s) {
            return u(s.settings.get(setting));
        }
    }

    /** The lock's clock, ms since 1970 UTC. */
    public long clock() {
        synchronized (s) {
            return clockMillis();
        }
    }

    /** The custom BLE address taken, or null. */
    public String customMac() {
        synchronized (s) {
            return s.customMac;
        }
    }

    public byte[] customSecret() {
        synchronized (s) {
            return s.customSecret == null ? null : s.customSecret.clone();
        }
    }

    public boolean isBridgeMode() {
        synchronized (s) {
            return s.bridgeMode;
        }
    }

    public int bridgeColor() {
        synchronized (s) {
            return s.bridgeColor;
        }
    }

    /** How often the lock has restarted as itself (UPGRADE_REBOOT_NORMAL). */
    public int restarts() {
        synchronized (s) {
            return s.restarts;
        }
    }

    /** The address the lock advertises and accepts connections under now. */
    public String currentAddress() {
        synchronized (s) {
            return s.activeAddress;
        }
    }

    private StandInAceLock current() {
        synchronized (s) {
            return s.instances.get(s.activeAddress);
        }
    }

    // ------------------------------------------------------------------ advert and GATT

    @Override
    public int manufacturerId() {
        return MANUFACTURER_ID;
    }

    @Override
    public byte[] manufacturerData() {
        synchronized (s) {
            int mode = s.adminMode ? (s.productId == 14 ? 3 : 1) : 0;
            // The advertised type is the lock's own numbering, in which KeySafe (12) comes after
            // Med 2 (13).
            int type = s.productId == 12 ? 8 : s.productId == 13 ? 7 : s.productId >= 5 ? (s.productId - 5) & 0x3F : 0x3F;
            return new byte[]{0x00, (byte) ((mode << 6) | type)};
        }
    }

    @Override
    public Map<UUID, UUID[]> services() {
        Map<UUID, UUID[]> services = new LinkedHashMap<>();
        services.put(ACE_SERVICE, new UUID[]{ACE_CHARACTERISTIC, ACE_AUTH_AND_STREAM_CHARACTERISTIC});
        return services;
    }

    @Override
    public void onConnected() {
        synchronized (s) {
            s.authenticated = false;
            s.challenge = null;
            s.upgradeSize = -1;
            s.upgradeData = null;
        }
    }

    /** Changes that wait for the phone to go: Admin-mode (UZ) and a new address. */
    @Override
    public void onDisconnected() {
        synchronized (s) {
            s.authenticated = false;
            s.challenge = null;
            if (s.adminModeAfterDisconnect) {
                s.adminModeAfterDisconnect = false;
                s.adminMode = true;
            }
            String target = s.customMac != null ? s.customMac : s.factoryAddress;
            if (!target.equals(s.activeAddress)) {
                StandInAceLock next = s.instances.get(target);
                if (next == null) {
                    next = new StandInAceLock(target, s);
                    s.instances.put(target, next);
                }
                next.rssi = rssi;
                for (StandInAceLock instance : s.instances.values()) {
                    instance.inRange = instance == next;
                }
                s.activeAddress = target;
                StandInRadio.add(next);
            }
        }
    }

    @Override
    public void onWrite(UUID characteristic, byte[] value) {
        if (value == null) {
            return;
        }
        Runnable after;
        synchronized (s) {
            if (ACE_AUTH_AND_STREAM_CHARACTERISTIC.equals(characteristic)) {
                byte[] reply = onAuthOrStream(value);
                if (reply != null) {
                    send(ACE_AUTH_AND_STREAM_CHARACTERISTIC, reply);
                }
                return;
            }
            if (!ACE_CHARACTERISTIC.equals(characteristic) || value.length < 2) {
                return;
            }
            // Outside Admin-mode an unauthenticated link gets no answer at all.
            if (!s.dfuMode && !s.adminMode && !s.authenticated) {
                return;
            }
            after = null;
            byte[] reply;
            if (value[0] == AceApi.DATA_UPGRADE) {
                reply = upgrade(value);
                if (reply.length > 2 && reply[1] == AceApi.UPGRADE_COMMIT && reply[2] == AceApi.UPGRADE_RESPONSE_OK) {
                    after = this::finishUpgrade;
                }
            } else if (s.dfuMode) {
                // In DFU mode only the upgrade commands are there.
                reply = notAvailable(value);
            } else if (value[0] == AceApi.DATA_SYSTEM && value[1] == AceApi.SYSTEM_RESTART_AS && value.length > 2) {
                reply = restartAs(value);
                if (reply[2] == 0) {
                    after = s.dfuMode && s.productId == 14 ? this::startBootloader : this::dropLink;
                }
            } else {
                reply = answer(value);
            }
            send(ACE_CHARACTERISTIC, reply);
        }
        if (after != null) {
            after.run();
        }
    }

    // ------------------------------------------------------------------ commands

    private byte[] answer(byte[] f) {
        switch (f[0]) {
            case AceApi.DATA_INFO:       return info(f);
            case AceApi.DATA_CONFIG_GET: return getSetting(f);
            case AceApi.DATA_CONFIG_SET: return setSetting(f);
            case AceApi.DATA_ACTION:     return action(f);
            case AceApi.DATA_SYSTEM:
                if (f[1] == AceApi.SYSTEM_ADMIN_MODE && s.productId == 14) {
                    // A UZ enters Admin-mode once the phone has disconnected.
                    s.adminModeAfterDisconnect = true;
                    return reply(f, 0);
                }
                if (f[1] == AceApi.SYSTEM_NO_OPERATION) {
                    return reply(f);
                }
                return notAvailable(f);
            case AceApi.DATA_BRIDGE:
                if (f[1] == AceApi.BRIDGE_MODE) {
                    s.bridgeMode = true;
                    return reply(f, 0);
                }
                if (f[1] == AceApi.BRIDGE_COLOR && f.length > 2) {
                    if (!s.bridgeMode) {
                        return reply(f, 1);
                    }
                    s.bridgeColor = f[2];
                    return reply(f, 0);
                }
                return notAvailable(f);
            case AceApi.DATA_FIXED_KEY:
                if (f[1] == AceApi.FIXED_KEY_REQUEST && s.fixedKey != null) {
                    return concat(new byte[]{f[0], f[1]}, s.fixedKey);
                }
                return notAvailable(f);
            case AceApi.DATA_SECRET:
                return secret(f);
            default:
                return notAvailable(f);
        }
    }

    private byte[] info(byte[] f) {
        switch (f[1]) {
            case AceApi.INFO_FW_VERSION:
                return concat(new byte[]{f[0], f[1]}, s.firmware.getBytes(StandardCharsets.US_ASCII));
            case AceApi.INFO_HW_REVISION:
                return concat(new byte[]{f[0], f[1]}, "R2".getBytes(StandardCharsets.US_ASCII));
            case AceApi.INFO_MODEL:
                return concat(new byte[]{f[0], f[1]}, AceApi.productIdName(s.productId).getBytes(StandardCharsets.US_ASCII));
            case AceApi.INFO_SERIAL:
                return concat(new byte[]{f[0], f[1]}, serial().getBytes(StandardCharsets.US_ASCII));
            case AceApi.INFO_STATUS:
                return concat(new byte[]{f[0], f[1], (byte) batteryState(), (byte) s.temperature},
                        le(s.batteryMillivolts, 2));
            case AceApi.INFO_BATTERY: {
                // Under the motor's load the voltage sags; the internal resistance says how much.
                int resistance = 150;
                return concat(new byte[]{f[0], f[1], batteryTypeInUse(), (byte) batteryState()},
                        le(s.batteryMillivolts - 300, 2), le(s.batteryMillivolts, 2),
                        le(s.batteryMillivolts - 200, 2), le(resistance, 2));
            }
            case AceApi.INFO_PRODUCT_ID:
                return reply(f, s.productId);
            case AceApi.INFO_RSSI:
                return reply(f, current().rssi);
            case AceApi.INFO_DFU_MAC:
                return concat(new byte[]{f[0], f[1]}, macBytes(s.factoryAddress));
            case AceApi.INFO_UZ_DATA:
                return s.productId == 14 ? concat(new byte[]{f[0], f[1]}, UZ_DATA) : notAvailable(f);
            default:
                return notAvailable(f);
        }
    }

    private byte[] getSetting(byte[] f) {
        byte setting = f[1];
        if (setting == AceApi.CONFIG_TIME) {
            return concat(new byte[]{f[0], setting}, le(clockMillis() / 1000L, 4));
        }
        if (setting == AceApi.CONFIG_DATA_VERSION) {
            return reply(f, SETTINGS_DATA_VERSION);
        }
        if (setting == AceApi.CONFIG_MAC) {
            return concat(new byte[]{f[0], setting}, macBytes(s.customMac == null ? NO_CUSTOM_MAC : s.customMac));
        }
        byte[] value = s.settings.get(setting);
        return value == null ? notAvailable(f) : concat(new byte[]{f[0], setting}, value);
    }

    /** [DATA_CONFIG_SET][setting][value] -> [..][status][value now stored] */
    private byte[] setSetting(byte[] f) {
        byte setting = f[1];
        if (setting < 0 || setting >= AceApi.CONFIG_VALUE_LENGTH.length
                || f.length != 2 + AceApi.CONFIG_VALUE_LENGTH[setting]
                || setting == AceApi.CONFIG_DATA_VERSION) {
            return notAvailable(f);
        }
        byte[] value = Arrays.copyOfRange(f, 2, f.length);
        boolean valid = valid(setting, value);
        if (valid) {
            if (setting == AceApi.CONFIG_TIME) {
                s.clockOffsetMillis = (u32(value) * 1000L) - System.currentTimeMillis();
            } else if (setting == AceApi.CONFIG_MAC) {
                String mac = macString(value);
                s.customMac = NO_CUSTOM_MAC.equals(mac) ? null : mac;
            } else {
                s.settings.put(setting, value);
            }
        }
        byte[] stored = getSetting(new byte[]{AceApi.DATA_CONFIG_GET, setting});
        byte status = valid ? AceApi.CONFIG_STATUS_OK : AceApi.CONFIG_STATUS_INVALID_VALUE;
        return concat(new byte[]{f[0], setting, status}, Arrays.copyOfRange(stored, 2, stored.length));
    }

    private boolean valid(byte setting, byte[] value) {
        int v = value[0] & 0xFF;
        switch (setting) {
            case AceApi.CONFIG_HOLD_TIME_STAFF:
                return false;   // read only
            case AceApi.CONFIG_REED:
            case AceApi.CONFIG_LEGACY:
                return v <= 1;
            case AceApi.CONFIG_AUDIO_SILENT_START:
            case AceApi.CONFIG_AUDIO_SILENT_END:
                return v <= 23;
            case AceApi.CONFIG_BATT_WARNING_ACTION:
            case AceApi.CONFIG_LOCK_FLAGS:
                return v <= 3;
            case AceApi.CONFIG_LOCK_TYPE:
                return v <= AceApi.SETTINGS_LOCK_TYPE_NORMAL_AUTOLOCK;
            case AceApi.CONFIG_BATTERY_TYPE:
                // 4 x AA is for the Gate Mini family only.
                return v < AceApi.NEW_BATTERY_TYPE_4XAA
                        || (v == AceApi.NEW_BATTERY_TYPE_4XAA && s.productId >= 11 && s.productId <= 13);
            case AceApi.CONFIG_UTC_OFFSET:
                return value[0] >= -24 && value[0] <= 24;
            case AceApi.CONFIG_TX_POWER:
                return value[0] >= -40 && value[0] <= 8;
            case AceApi.CONFIG_MAC: {
                String mac = macString(value);
                return NO_CUSTOM_MAC.equals(mac) || mac.startsWith("18:E2:88:");
            }
            default:
                return true;
        }
    }

    /** Lock or unlock; with a bad battery the motor does not run. */
    private byte[] action(byte[] f) {
        if (f[1] != AceApi.ACTION_LOCK && f[1] != AceApi.ACTION_UNLOCK) {
            return notAvailable(f);
        }
        int state = batteryState();
        if (state == AceApi.BATTERY_STATE_BAD) {
            return reply(f, AceApi.ACTION_RESULT_LOW_BATTERY, state, 0, 0, 0, 0);
        }
        boolean unlock = f[1] == AceApi.ACTION_UNLOCK;
        s.locked = !unlock;
        boolean counterClockwise = (s.settings.get(AceApi.CONFIG_LOCK_FLAGS)[0] & 0x01) != 0;
        // The motor turns the unlock direction to unlock and the other way to lock.
        int polarity = (unlock == counterClockwise) ? 1 : 0;
        return reply(f, AceApi.ACTION_RESULT_OK, state, 0, 0, polarity, 1);
    }

    private byte[] secret(byte[] f) {
        if (f[1] == AceApi.SECRET_GENERATE) {
            byte[] secret = new byte[KEY_LENGTH];
            new SecureRandom().nextBytes(secret);
            s.customSecret = secret;
            // The FixedKey follows the custom secret: a new generation of the key.
            s.previousFixedKey = s.fixedKey;
            s.fixedKey = Arrays.copyOf(sha256(secret), KEY_LENGTH);
            return concat(new byte[]{f[0], f[1]}, secret);
        }
        if (f[1] == AceApi.SECRET_DELETE) {
            if (s.customSecret != null) {
                s.customSecret = null;
                s.previousFixedKey = s.fixedKey;
                s.fixedKey = s.factoryFixedKey;
            }
            return reply(f, 0);
        }
        return notAvailable(f);
    }

    /** The product the lock becomes, and the restart. */
    private byte[] restartAs(byte[] f) {
        switch (f[2]) {
            case AceApi.UPGRADE_REBOOT_NORMAL:
                s.restarts++;
                break;
            case AceApi.UPGRADE_REBOOT_DFU:
                s.dfuMode = true;
                break;
            case AceApi.UPGRADE_REBOOT_MEDLOCK:
                s.productId = (s.productId >= 11 && s.productId <= 13) ? 13 : 8;
                break;
            case AceApi.UPGRADE_REBOOT_SPLIT:
                s.productId = 10;
                break;
            case AceApi.UPGRADE_REBOOT_KEYSAFE:
                s.productId = 12;
                break;
            default:
                return reply(f, 1);
        }
        return reply(f, 0);
    }

    // ------------------------------------------------------------------ authentication and upgrade

    private byte[] onAuthOrStream(byte[] f) {
        if (s.upgradeData != null) {
            return stream(f);
        }
        if (f.length < 2) {
            return null;
        }
        if (s.dfuMode || f[0] != AceApi.DATA_AUTH) {
            return notAvailable(f);
        }
        if (f[1] == AceApi.AUTH_CHALLENGE_REQUEST && f.length > 2) {
            byte flag = f[2];
            s.challenge = null;
            if (key(flag) == null) {
                // No key of that kind: no challenge.
                return new byte[]{f[0], f[1], flag};
            }
            s.challenge = new byte[KEY_LENGTH];
            new SecureRandom().nextBytes(s.challenge);
            s.challengeFlag = flag;
            return concat(new byte[]{f[0], f[1], flag}, s.challenge);
        }
        if (f[1] == AceApi.AUTH_CHALLENGE_RESPONSE) {
            byte[] challenge = s.challenge;
            s.challenge = null;
            byte[] response = Arrays.copyOfRange(f, 2, f.length);
            byte result = AceApi.AUTH_RESULT_INVALID_KEY;
            if (challenge != null) {
                if (Arrays.equals(response, expectedResponse(key(s.challengeFlag), challenge))) {
                    result = AceApi.AUTH_RESULT_OK;
                    s.authenticated = true;
                } else if (s.challengeFlag == AceApi.FLAG_FIXED_KEY && s.previousFixedKey != null
                        && Arrays.equals(response, expectedResponse(s.previousFixedKey, challenge))) {
                    result = AceApi.AUTH_RESULT_INVALID_GENERATION;
                }
            }
            return new byte[]{f[0], f[1], result};
        }
        return notAvailable(f);
    }

    private byte[] key(byte flag) {
        if (flag == AceApi.FLAG_FIXED_KEY) {
            return s.fixedKey;
        }
        if (flag == AceApi.FLAG_MASTER_KEY) {
            String mac = "18:E2:88" + s.activeAddress.substring(8);
            return Arrays.copyOf(hmac(MASTER_KEY_PASSWORD, mac.toUpperCase(Locale.ROOT)
                    .getBytes(StandardCharsets.US_ASCII)), KEY_LENGTH);
        }
        return null;
    }

    static byte[] expectedResponse(byte[] key, byte[] challenge) {
        return Arrays.copyOf(hmac(key, challenge), KEY_LENGTH);
    }

    /** Upgrade commands; outside DFU mode the lock does not take them. */
    private byte[] upgrade(byte[] f) {
        if (!s.dfuMode) {
            return reply(f, AceApi.UPGRADE_RESPONSE_NOT_IN_DFU_MODE);
        }
        if (f[1] == AceApi.UPGRADE_PREPARE && f.length >= 10) {
            s.upgradeVersion = null;
            s.upgradeData = null;
            if (batteryState() == AceApi.BATTERY_STATE_BAD) {
                return reply(f, AceApi.UPGRADE_RESPONSE_LOW_BATTERY);
            }
            long size = u32(Arrays.copyOfRange(f, 2, 6));
            if (size <= 0 || size > MAX_IMAGE_SIZE) {
                return reply(f, AceApi.UPGRADE_RESPONSE_INVALID_SIZE);
            }
            s.upgradeSize = (int) size;
            s.upgradeCrc = u32(Arrays.copyOfRange(f, 6, 10));
            s.upgradeData = new ByteArrayOutputStream();
            return reply(f, AceApi.UPGRADE_RESPONSE_OK);
        }
        if (f[1] == AceApi.UPGRADE_COMMIT) {
            return reply(f, s.upgradeVersion != null ? AceApi.UPGRADE_RESPONSE_OK : AceApi.UPGRADE_RESPONSE_NOT_PREPARED);
        }
        return notAvailable(f);
    }

    /** A piece of the image; the last one is answered with the verdict on the whole image. */
    private byte[] stream(byte[] chunk) {
        s.upgradeData.write(chunk, 0, chunk.length);
        if (s.upgradeData.size() < s.upgradeSize) {
            return null;
        }
        byte[] image = s.upgradeData.toByteArray();
        s.upgradeData = null;
        int status;
        CRC32 crc = new CRC32();
        crc.update(image);
        String family = headerField(image, "family");
        String version = headerField(image, "version");
        if (image.length != s.upgradeSize) {
            status = AceApi.UPGRADE_RESPONSE_INVALID_SIZE;
        } else if (crc.getValue() != s.upgradeCrc) {
            status = AceApi.UPGRADE_RESPONSE_CHECKSUM_ERROR;
        } else if (version == null || family == null || !family.equals(family())) {
            status = AceApi.UPGRADE_RESPONSE_WRONG_PRODUCT;
        } else {
            status = AceApi.UPGRADE_RESPONSE_OK;
            s.upgradeVersion = version;
        }
        return new byte[]{AceApi.DATA_UPGRADE, AceApi.UPGRADE_STREAM, (byte) status};
    }

    /** A UZ in DFU mode is its Nordic bootloader at the factory address + 1 until the new firmware runs. */
    private void startBootloader() {
        dropLink();
        inRange = false;
        StandInRadio.add(new StandInBootloader(s.factoryAddress, family(), version -> {
            synchronized (s) {
                s.firmware = version;
                s.dfuMode = false;
            }
            current().inRange = true;
        }));
    }

    /** After the commit: say so, restart with the new firmware. */
    private void finishUpgrade() {
        synchronized (s) {
            s.firmware = s.upgradeVersion;
            s.upgradeVersion = null;
            s.dfuMode = false;
            send(ACE_CHARACTERISTIC, new byte[]{AceApi.DATA_UPGRADE, AceApi.UPGRADE_REBOOTING});
        }
        dropLink();
    }

    /** The image family this lock takes: "ACE" for ACE locks, "MINI" for the Gate Mini family. */
    private String family() {
        if (s.productId >= 11 && s.productId <= 13) {
            return "MINI";
        }
        return s.productId == 14 ? "UZ" : "ACE";
    }

    /** The value of a "name: value" line of the image's text header, or null. */
    static String headerField(byte[] image, String name) {
        String text = new String(image, StandardCharsets.US_ASCII);
        for (String line : text.split("\n")) {
            if (line.startsWith(name + ":")) {
                return line.substring(name.length() + 1).trim();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ helpers

    private int batteryState() {
        int mv = s.batteryMillivolts;
        if (mv >= 3400) return AceApi.BATTERY_STATE_GOOD;
        if (mv >= 3200) return AceApi.BATTERY_STATE_LOW;
        if (mv >= 3000) return AceApi.BATTERY_STATE_WARN;
        return AceApi.BATTERY_STATE_BAD;
    }

    private byte batteryTypeInUse() {
        switch (s.settings.get(AceApi.CONFIG_BATTERY_TYPE)[0]) {
            case AceApi.NEW_BATTERY_TYPE_MNO2:
            case AceApi.NEW_BATTERY_TYPE_AUTO_MNO2:
                return AceApi.BATTERY_TYPE_LITHIUM;
            case AceApi.NEW_BATTERY_TYPE_AA:
            case AceApi.NEW_BATTERY_TYPE_AUTO_AA:
            case AceApi.NEW_BATTERY_TYPE_4XAA:
                return AceApi.BATTERY_TYPE_AA;
            default:
                return AceApi.BATTERY_TYPE_LI_ION;
        }
    }

    private long clockMillis() {
        return System.currentTimeMillis() + s.clockOffsetMillis;
    }

    private String serial() {
        return "S" + s.factoryAddress.replace(":", "").substring(4);
    }

    /** The two command bytes and the given payload bytes. */
    private static byte[] reply(byte[] f, int... payload) {
        byte[] r = new byte[2 + payload.length];
        r[0] = f[0];
        r[1] = f[1];
        for (int i = 0; i < payload.length; i++) {
            r[2 + i] = (byte) payload[i];
        }
        return r;
    }

    /** Only the two command bytes: the lock does not offer the command. */
    private static byte[] notAvailable(byte[] f) {
        return f.length >= 2 ? new byte[]{f[0], f[1]} : f.clone();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    static byte[] le(long value, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (value >> (8 * i));
        }
        return b;
    }

    private static long u(byte[] b) {
        long v = 0;
        for (int i = b.length - 1; i >= 0; i--) {
            v = (v << 8) | (b[i] & 0xFF);
        }
        return v;
    }

    static long u32(byte[] b) {
        long v = 0;
        for (int i = 3; i >= 0; i--) {
            v = (v << 8) | (b[i] & 0xFF);
        }
        return v;
    }

    private static byte[] macBytes(String mac) {
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) Integer.parseInt(mac.substring(3 * i, 3 * i + 2), 16);
        }
        return b;
    }

    private static String macString(byte[] b) {
        StringBuilder mac = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) mac.append(':');
            mac.append(String.format("%02X", b[i]));
        }
        return mac.toString();
    }

    private static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
