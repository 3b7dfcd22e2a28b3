/*
 * Stand-in, written for this project: a Bluetooth LE device (a lock, a TM2 box or a W9
 * transmitter) as the app meets it under Robolectric. It says what it advertises and which GATT
 * services it offers, and answers each write in the device's own protocol; ShadowStandInGatt
 * joins it to the app's BluetoothGatt and StandInRadio makes the app's scan find it.
 */
package stubs;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.UUID;

public abstract class StandInDevice {
    /** The channel to the app while it is connected; set and cleared by ShadowStandInGatt. */
    public interface Link {
        void notify(UUID characteristic, byte[] value);
        void disconnect();
    }

    public final String address;
    public volatile int rssi = -60;
    /** A device out of range neither advertises nor accepts a connection. */
    public volatile boolean inRange = true;
    /** The phone's Bluetooth stack refuses each write to the device, as on a failing link. */
    public volatile boolean refusesWrites = false;
    private volatile Link link;
    private Handler handler;

    protected StandInDevice(String address) {
        this.address = address.toUpperCase();
    }

    /** Manufacturer id of the advert, or -1 for none. */
    public abstract int manufacturerId();

    /** Manufacturer-specific data of the advert as it is now. */
    public abstract byte[] manufacturerData();

    /** A service UUID the advert carries, or null. */
    public UUID advertisedService() {
        return null;
    }

    /** The advertised device name, or null. */
    public String name() {
        return null;
    }

    /** Service UUID mapped to its characteristic UUIDs. */
    public abstract Map<UUID, UUID[]> services();

    /** The app wrote value to characteristic; answer with send(). Runs on the main looper. */
    public abstract void onWrite(UUID characteristic, byte[] value);

    public void onConnected() {
    }

    public void onDisconnected() {
    }

    public boolean isConnected() {
        return link != null;
    }

    /** Notifies the connected app of value on characteristic. */
    protected void send(UUID characteristic, byte[] value) {
        Link l = link;
        if (l != null) {
            l.notify(characteristic, value);
        }
    }

    /** The device ends the link itself, e.g. when it restarts. */
    protected void dropLink() {
        Link l = link;
        if (l != null) {
            l.disconnect();
        }
    }

    /** Runs r on the main looper after delayMs (the looper the app's Bluetooth callbacks use). */
    protected void schedule(Runnable r, long delayMs) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(r, delayMs);
    }

    protected void cancel(Runnable r) {
        if (handler != null) {
            handler.removeCallbacks(r);
        }
    }

    void attach(Link l) {
        link = l;
        if (l != null) {
            onConnected();
        } else {
            onDisconnected();
        }
    }
}
