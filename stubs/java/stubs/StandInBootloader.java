/*
 * Stand-in, written for this project: the Nordic Secure DFU bootloader of a UZ lock or a TM2 as
 * the app's Nordic DFU library meets it under Robolectric. While its device is in DFU mode it
 * advertises at the device's address + 1 (the last octet, as the app computes it) and offers the
 * Secure DFU service: a packet characteristic that takes the init packet and the image, and a
 * control point that answers select, create, packet receipt notification, checksum and execute
 * from what has arrived (the checksums are CRC32s of the bytes received). The init packets of
 * this project's zips are text with "family:", "size:" and "crc32:" lines. Once the last data
 * object is executed and the image matches them, the bootloader answers, then, as a real one that
 * activates the new image and resets, leaves a moment later on the main looper's clock: it drops
 * the link and its device restarts with the version that the image names.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.zip.CRC32;

public class StandInBootloader extends StandInDevice {
    public static final UUID DFU_SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    public static final UUID CONTROL_POINT = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    public static final UUID PACKET = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    static final int MAX_COMMAND_SIZE = 256, MAX_DATA_SIZE = 4096;
    /** How long after its reply to the last execute the bootloader resets. */
    static final long RESET_DELAY_MS = 300;
    // Object types, op codes and results of the control point
    static final int COMMAND = 1, DATA = 2;
    static final int CREATE = 0x01, SET_PRN = 0x02, CHECKSUM = 0x03, EXECUTE = 0x04, SELECT = 0x06, RESPONSE = 0x60;
    static final int SUCCESS = 0x01, OP_CODE_NOT_SUPPORTED = 0x02, INSUFFICIENT_RESOURCES = 0x04,
            UNSUPPORTED_TYPE = 0x07, OPERATION_NOT_PERMITTED = 0x08, EXTENDED_ERROR = 0x0B;
    // Extended errors
    static final int INIT_COMMAND_INVALID = 0x04, HW_VERSION_FAILURE = 0x06, HASH_FAILED = 0x0A;

    private final String family;
    private final Consumer<String> restartWith;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    /** The image the executed init packet announced, null before. */
    private byte[] image;
    private long imageCrc;
    private int received, executed, objectEnd;
    private int selected = COMMAND;
    private int prn, packetsSinceReceipt;

    /**
     * @param deviceAddress the address of the device in DFU mode
     * @param family        the image family the device takes ("UZ", "TM2")
     * @param restartWith   the device restarting with the version the new image names
     */
    public StandInBootloader(String deviceAddress, String family, Consumer<String> restartWith) {
        super(deviceAddress.substring(0, 15)
                + String.format(Locale.ROOT, "%02X", (Integer.parseInt(deviceAddress.substring(15), 16) + 1) & 0xFF));
        this.family = family;
        this.restartWith = restartWith;
    }

    @Override
    public int manufacturerId() {
        return -1;
    }

    @Override
    public byte[] manufacturerData() {
        return null;
    }

    @Override
    public Map<UUID, UUID[]> services() {
        return Collections.singletonMap(DFU_SERVICE, new UUID[]{CONTROL_POINT, PACKET});
    }

    @Override
    public void onWrite(UUID characteristic, byte[] value) {
        if (PACKET.equals(characteristic)) {
            onPacket(value);
        } else if (CONTROL_POINT.equals(characteristic) && value.length > 0) {
            int op = value[0] & 0xFF;
            byte[] reply = answer(op, value);
            send(CONTROL_POINT, reply);
            if (op == EXECUTE && reply[2] == SUCCESS && image != null && executed == image.length) {
                // The new firmware is in place: a moment later the bootloader goes and the device restarts with it.
                String version = StandInAceLock.headerField(image, "version");
                schedule(() -> {
                    dropLink();
                    inRange = false;
                    restartWith.accept(version);
                }, RESET_DELAY_MS);
            }
        }
    }

    private void onPacket(byte[] value) {
        if (selected == COMMAND) {
            command.write(value, 0, value.length);
            return;
        }
        int n = Math.min(value.length, objectEnd - received);
        System.arraycopy(value, 0, image, received, n);
        received += n;
        if (prn > 0 && ++packetsSinceReceipt >= prn) {
            packetsSinceReceipt = 0;
            send(CONTROL_POINT, response(CHECKSUM, SUCCESS, StandInAceLock.le(received, 4), crc(image, received)));
        }
    }

    private byte[] answer(int op, byte[] f) {
        int type = f.length > 1 ? f[1] : 0;
        switch (op) {
            case SELECT:
                if (type == COMMAND) {
                    selected = COMMAND;
                    return response(op, SUCCESS, StandInAceLock.le(MAX_COMMAND_SIZE, 4),
                            StandInAceLock.le(command.size(), 4), crc(command.toByteArray(), command.size()));
                }
                if (type == DATA) {
                    selected = DATA;
                    return response(op, SUCCESS, StandInAceLock.le(MAX_DATA_SIZE, 4),
                            StandInAceLock.le(received, 4), crc(image, received));
                }
                return response(op, UNSUPPORTED_TYPE);
            case CREATE: {
                long size = f.length >= 6 ? StandInAceLock.u32(new byte[]{f[2], f[3], f[4], f[5]}) : -1;
                if (type == COMMAND) {
                    if (size < 0 || size > MAX_COMMAND_SIZE) {
                        return response(op, INSUFFICIENT_RESOURCES);
                    }
                    selected = COMMAND;
                    command.reset();
                    image = null;
                    return response(op, SUCCESS);
                }
                if (type != DATA) {
                    return response(op, UNSUPPORTED_TYPE);
                }
                if (image == null) {
                    return response(op, OPERATION_NOT_PERMITTED);
                }
                if (size < 0 || size > MAX_DATA_SIZE || executed + size > image.length) {
                    return response(op, INSUFFICIENT_RESOURCES);
                }
                // A new data object drops what arrived of one that was not executed.
                selected = DATA;
                received = executed;
                objectEnd = executed + (int) size;
                return response(op, SUCCESS);
            }
            case SET_PRN:
                prn = f.length >= 3 ? (f[1] & 0xFF) | (f[2] & 0xFF) << 8 : 0;
                packetsSinceReceipt = 0;
                return response(op, SUCCESS);
            case CHECKSUM:
                return selected == COMMAND
                        ? response(op, SUCCESS, StandInAceLock.le(command.size(), 4), crc(command.toByteArray(), command.size()))
                        : response(op, SUCCESS, StandInAceLock.le(received, 4), crc(image, received));
            case EXECUTE:
                return selected == COMMAND ? executeInitPacket() : executeData();
            default:
                return response(op, OP_CODE_NOT_SUPPORTED);
        }
    }

    /** Takes the init packet: the image must be of this device's family, with a size and a CRC32. */
    private byte[] executeInitPacket() {
        byte[] init = command.toByteArray();
        String size = StandInAceLock.headerField(init, "size");
        String crc = StandInAceLock.headerField(init, "crc32");
        if (!family.equals(StandInAceLock.headerField(init, "family"))) {
            return response(EXECUTE, EXTENDED_ERROR, HW_VERSION_FAILURE);
        }
        try {
            image = new byte[Integer.parseInt(size)];
            imageCrc = Long.parseLong(crc, 16);
        } catch (RuntimeException e) {
            return response(EXECUTE, EXTENDED_ERROR, INIT_COMMAND_INVALID);
        }
        received = executed = objectEnd = 0;
        return response(EXECUTE, SUCCESS);
    }

    /** Executes a complete data object; the last one is checked against the init packet's CRC32. */
    private byte[] executeData() {
        if (image == null || received < objectEnd || received == executed) {
            return response(EXECUTE, OPERATION_NOT_PERMITTED);
        }
        executed = received;
        if (executed == image.length && StandInAceLock.u32(crc(image, executed)) != imageCrc) {
            image = null;
            return response(EXECUTE, EXTENDED_ERROR, HASH_FAILED);
        }
        return response(EXECUTE, SUCCESS);
    }

    private static byte[] crc(byte[] bytes, int length) {
        CRC32 crc = new CRC32();
        if (bytes != null) {
            crc.update(bytes, 0, length);
        }
        return StandInAceLock.le(crc.getValue(), 4);
    }

    /** [0x60][op][result] and the payload. */
    private static byte[] response(int op, int result, byte[]... payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(RESPONSE);
        out.write(op);
        out.write(result);
        for (byte[] part : payload) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static byte[] response(int op, int result, int extendedError) {
        return new byte[]{RESPONSE, (byte) op, (byte) result, (byte) extendedError};
    }
}
