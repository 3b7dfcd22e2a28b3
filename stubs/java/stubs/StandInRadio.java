/*
 * Stand-in, written for this project: the air between the phone and the stand-in devices under
 * Robolectric. It keeps the devices by address, turns the phone's Bluetooth on, and hands each
 * device's advert to every scan the app has running, a few times a second, as a real radio would.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StandInRadio {
    public static final long ADVERTISING_INTERVAL_MS = 250;

    private static final Map<String, StandInDevice> devices = new LinkedHashMap<>();
    private static Handler handler;
    private static Runnable advertiser;

    private StandInRadio() {
    }

    public static synchronized void add(StandInDevice device) {
        devices.put(device.address, device);
    }

    public static synchronized StandInDevice get(String address) {
        return address == null ? null : devices.get(address.toUpperCase());
    }

    public static synchronized List<StandInDevice> all() {
        return new ArrayList<>(devices.values());
    }

    /** Forgets every device and stops advertising. */
    public static synchronized void clear() {
        devices.clear();
        if (handler != null) {
            handler.removeCallbacks(advertiser);
        }
        handler = null;
    }

    /** Turns the phone's Bluetooth on and starts advertising the devices. */
    public static void start(Context context) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        synchronized (StandInRadio.class) {
            if (handler == null) {
                handler = new Handler(Looper.getMainLooper());
                advertiser = new Runnable() {
                    @Override
                    public void run() {
                        advertiseOnce(adapter);
                        handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
                    }
                };
                handler.post(advertiser);
            }
        }
    }

    /** Delivers one advert of each device in range to each running scan whose filters match. */
    public static void advertiseOnce(BluetoothAdapter adapter) {
        BluetoothLeScanner scanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return;
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
            ScanCallback callback = scan.scanCallback();
            if (callback == null) {
                continue;
            }
            for (StandInDevice device : all()) {
                if (!device.inRange) {
                    continue;
                }
                ScanResult result = scanResult(adapter, device);
                List<ScanFilter> filters = scan.scanFilters();
                if (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result))) {
                    // Every match is reported as CALLBACK_TYPE_ALL_MATCHES, whatever the scan's
                    // settings asked for, unlike Android, which honours first-match and match-lost
                    // callback types.
                    callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
        }
    }

    static ScanResult scanResult(BluetoothAdapter adapter, StandInDevice device) {
        ByteArrayOutputStream advert = new ByteArrayOutputStream();
        advert.write(2);
        advert.write(0x01);            // flags
        advert.write(0x06);            // LE general discoverable, no BR/EDR
        byte[] data = device.manufacturerData();
        if (device.manufacturerId() >= 0 && data != null) {
            advert.write(data.length + 3);
            advert.write(0xFF);        // manufacturer specific data
            advert.write(device.manufacturerId() & 0xFF);
            advert.write((device.manufacturerId() >> 8) & 0xFF);
            advert.write(data, 0, data.length);
        }
        UUID service = device.advertisedService();
        if (service != null) {
            advert.write(17);
            advert.write(0x07);        // complete list of 128-bit service UUIDs, little endian
            for (int i = 0; i < 8; i++) {
                advert.write((int) (service.getLeastSignificantBits() >>> (8 * i)) & 0xFF);
            }
            for (int i = 0; i < 8; i++) {
                advert.write((int) (service.getMostSignificantBits() >>> (8 * i)) & 0xFF);
            }
        }
        String name = device.name();
        if (name != null) {
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            advert.write(bytes.length + 1);
            advert.write(0x09);        // complete local name
            advert.write(bytes, 0, bytes.length);
        }
        ScanRecord record = ScanRecord.parseFromBytes(advert.toByteArray());
        return new ScanResult(adapter.getRemoteDevice(device.address), record, device.rssi,
                SystemClock.elapsedRealtimeNanos());
    }
}
