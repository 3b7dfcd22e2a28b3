/*
 * Holds either a scanned BluetoothDevice or a bare address string, so code can ask for an address
 * the same way in both cases.
 */
package se.dravavia.carelockconfig;

import android.bluetooth.BluetoothDevice;

public final class BluetoothDeviceWrapper {
    private String mAddress;
    private BluetoothDevice bluetoothDevice = null;

    public BluetoothDeviceWrapper(BluetoothDevice device) { bluetoothDevice = device; }
    public BluetoothDeviceWrapper(String address) {
        mAddress = address;
    }

    public String getAddress() {
        // A set device always wins: the stored address is returned only while no device is set,
        // even after setAddress.
        if (bluetoothDevice != null)
            return bluetoothDevice.getAddress();
        else
            return  mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }
}
