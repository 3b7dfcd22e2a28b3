/*
 * Stand-in, written for this project: joins the app's BluetoothGatt to the stand-in device with
 * the same address (listed in robolectric.properties as a shadow). Connecting, service discovery,
 * notifications, writes and RSSI reads reach the device, and its answers come back through the
 * app's BluetoothGattCallback on the main looper, as the Bluetooth stack delivers them.
 */
package stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(BluetoothGatt.class)
public class ShadowStandInGatt extends ShadowBluetoothGatt {
    /** Client characteristic configuration descriptor. */
    public static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** How long the stack tries to reach a device that does not answer before it gives up. */
    public static final long CONNECT_TIMEOUT_MS = 2000;
    private static final int GATT_ERROR = 133;

    @RealObject
    private BluetoothGatt gatt;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new CopyOnWriteArrayList<>();
    private volatile StandInDevice device;
    private volatile StandInDevice.Link link;

    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (callback != null) {
            openLink();
        }
    }

    private void openLink() {
        StandInDevice found = StandInRadio.get(gatt.getDevice().getAddress());
        if (found == null || !found.inRange || found.isConnected()) {
            main.postDelayed(() -> callback(cb -> cb.onConnectionStateChange(gatt, GATT_ERROR,
                    BluetoothProfile.STATE_DISCONNECTED)), CONNECT_TIMEOUT_MS);
            return;
        }
        StandInDevice.Link newLink = new StandInDevice.Link() {
            @Override
            public void notify(UUID characteristic, byte[] value) {
                main.post(() -> {
                    if (link != this) {
                        return;
                    }
                    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(characteristic,
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                    c.setValue(value.clone());
                    callback(cb -> cb.onCharacteristicChanged(gatt, c));
                });
            }

            @Override
            public void disconnect() {
                main.post(() -> closeLink(this, true));
            }
        };
        link = newLink;
        device = found;
        main.post(() -> {
            if (link == newLink) {
                found.attach(newLink);
                callback(cb -> cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                        BluetoothProfile.STATE_CONNECTED));
            }
        });
    }

    private void closeLink(StandInDevice.Link which, boolean report) {
        if (which == null || link != which) {
            return;
        }
        link = null;
        StandInDevice d = device;
        device = null;
        services.clear();
        if (d != null) {
            d.attach(null);
        }
        if (report) {
            callback(cb -> cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    private interface Call {
        void on(BluetoothGattCallback callback);
    }

    private void callback(Call call) {
        BluetoothGattCallback cb = getGattCallback();
        if (cb != null) {
            call.on(cb);
        }
    }

    @Implementation
    @Override
    protected boolean connect() {
        if (link == null && getGattCallback() != null) {
            openLink();
        }
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        StandInDevice.Link which = link;
        main.post(() -> closeLink(which, true));
    }

    @Implementation
    @Override
    protected void close() {
        closeLink(link, false);
        super.close();
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        StandInDevice d = device;
        if (d == null) {
            return false;
        }
        services.clear();
        for (Map.Entry<UUID, UUID[]> entry : d.services().entrySet()) {
            BluetoothGattService service = new BluetoothGattService(entry.getKey(),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID uuid : entry.getValue()) {
                // Every characteristic gets the same write, write-without-response and notify
                // properties plus a CCC descriptor, whatever the device offers; on Android these
                // come from the remote device's attribute table.
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                c.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR,
                        BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(c);
            }
            services.add(service);
        }
        main.post(() -> callback(cb -> cb.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS)));
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return services;
    }

    @Implementation
    @Override
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : services) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Both arguments are ignored, so enabling or disabling changes nothing here; the result
        // only says whether a device is linked.
        return device != null;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (device == null) {
            return false;
        }
        main.post(() -> callback(cb -> cb.onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS)));
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInDevice d = device;
        byte[] value = characteristic.getValue();
        if (d == null || value == null || d.refusesWrites) {
            return false;
        }
        byte[] written = value.clone();
        UUID uuid = characteristic.getUuid();
        StandInDevice.Link which = link;
        main.post(() -> {
            if (link != which) {
                return;
            }
            callback(cb -> cb.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
            d.onWrite(uuid, written);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean readRemoteRssi() {
        StandInDevice d = device;
        if (d == null) {
            return false;
        }
        main.post(() -> callback(cb -> cb.onReadRemoteRssi(gatt, d.rssi, BluetoothGatt.GATT_SUCCESS)));
        return true;
    }

    @Implementation
    @Override
    protected boolean requestConnectionPriority(int priority) {
        super.requestConnectionPriority(priority);
        return device != null;
    }
}
