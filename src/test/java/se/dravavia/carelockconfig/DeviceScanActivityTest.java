/*
 * Tests the launcher's scan list under Robolectric using the devices StandIns puts on
 * StandInRadio. startScanning builds the activity and runs the looper so scan results reach the
 * RecyclerView. Tests then read the rows, the message view, or the intents the activity starts.
 * Results handed back by the started screens are fed in through receiveResult, which checks how
 * fixed keys and TM2 pairing are kept between screens. sAceFixedKeys is static, so setUp clears it
 * before every test.
 */
package se.dravavia.carelockconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import stubs.StandInAceLock;
import stubs.StandInRadio;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class DeviceScanActivityTest {
    private StandIns standIns;

    @Before
    public void setUp() {
        standIns = new StandIns();
        // The map outlives a single activity, so a key stored by one test would otherwise show up
        // in the next.
        DeviceScanActivity.sAceFixedKeys.clear();
    }

    private DeviceScanActivity startScanning() {
        // setup() runs the activity through create, start and resume, so scanning begins. The
        // looper run that follows lets results arrive and be listed.
        ActivityController<DeviceScanActivity> controller = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        StandIns.run(1500);
        return controller.get();
    }

    /** The listed entries: device address (third line starts with it) to the kind shown. */
    private static Map<String, String> listed(DeviceScanActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv);
        Map<String, String> kinds = new HashMap<>();
        // getChildCount counts only the rows RecyclerView has laid out, which the tall screen size
        // in @Config leaves room for.
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            String status = ((TextView) card.findViewById(R.id.ace_status)).getText().toString();
            // Worked case: a status starting "18:E2:88:00:00:0E" yields the 17-character address
            // as the key, since a colon-separated MAC is always 17 characters.
            kinds.put(status.substring(0, 17), ((TextView) card.findViewById(R.id.ace_type_name)).getText().toString());
        }
        return kinds;
    }

    private static View entry(DeviceScanActivity activity, String address) {
        View card = StandIns.card(activity, address);
        if (card == null) {
            // Fails with the missing address rather than a NullPointerException on the click.
            throw new AssertionError(address + " is not listed");
        }
        return card;
    }

    private static String message(DeviceScanActivity activity) {
        TextView message = activity.findViewById(R.id.message_notification_view);
        // null means the message view is hidden, which the tests read as no error shown.
        return message.getVisibility() == View.VISIBLE ? message.getText().toString() : null;
    }

    @Test
    public void scanListsEachStandInWithItsKind() {
        DeviceScanActivity activity = startScanning();

        Map<String, String> kinds = listed(activity);
        // Four devices are expected: a lock, a TM2, a TM2 with a lock, and a W9.
        assertEquals(4, kinds.size());
        assertEquals(activity.getString(R.string.STAND_ALONE_CARELOCK), kinds.get(StandIns.LOCK));
        assertEquals(activity.getString(R.string.STAND_ALONE_TM2), kinds.get(StandIns.TM2));
        assertEquals(activity.getString(R.string.TM2_WITH_CARELOCK), kinds.get(StandIns.TM2_WITH_LOCK));
        assertEquals(activity.getString(R.string.W9_TYPE_NAME), kinds.get(StandIns.W9));
        assertNull(message(activity));
    }

    @Test
    public void deviceOutOfRangeLeavesTheList() {
        DeviceScanActivity activity = startScanning();
        standIns.tm2.inRange = false;
        // The looper runs long enough for the out-of-range TM2 to drop from the list while the
        // other three stay.
        StandIns.run(7000);

        assertFalse(listed(activity).containsKey(StandIns.TM2));
        assertEquals(3, listed(activity).size());
    }

    @Test
    public void bluetoothOffShowsItsMessageInsteadOfDevices() {
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        shadowOf(manager.getAdapter()).setEnabled(false);

        DeviceScanActivity activity = startScanning();

        assertEquals(activity.getString(R.string.ERROR_BLUETOOTH_NOT_ENABLED), message(activity));
        assertTrue(listed(activity).isEmpty());
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Besides the message, the activity asks the system to enable Bluetooth.
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE", request.getAction());
    }

    @Test
    public void refusedPermissionShowsItsMessageInsteadOfDevices() {
        String[] permissions = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);

        DeviceScanActivity activity = startScanning();
        // The denial is delivered directly with request code 1 and both permissions refused, as
        // the system would report it.
        activity.onRequestPermissionsResult(1, permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        StandIns.run(500);

        assertEquals(activity.getString(R.string.ERROR_BLE_PERMISSION_NOT_GRANTED), message(activity));
        assertTrue(listed(activity).isEmpty());
    }

    @Test
    public void tappingAnEntryOpensItsScreenWithWhatItReads() {
        DeviceScanActivity activity = startScanning();

        entry(activity, StandIns.LOCK).performClick();
        Intent lock = shadowOf(activity).getNextStartedActivity();
        assertEquals(AceInfoActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(StandIns.LOCK, lock.getStringExtra("DEVICE_ADDRESS"));
        assertEquals(StandIns.LOCK, lock.getStringExtra("ACE_ADDRESS"));
        assertTrue(lock.getBooleanExtra("ACE_IN_ADMIN_MODE", false));
        // The plain lock is started in admin mode with ACE_TYPE 0 and no restrictions.
        assertEquals(0, lock.getIntExtra("ACE_TYPE", -1));
        assertEquals(DeviceScanActivity.AccessModes.NO_RESTRICTIONS, lock.getSerializableExtra("ACE_ACCESS_MODE"));

        entry(activity, StandIns.TM2_WITH_LOCK).performClick();
        Intent tm2 = shadowOf(activity).getNextStartedActivity();
        assertEquals(Tm2InfoActivity.class.getName(), tm2.getComponent().getClassName());
        assertEquals(StandIns.TM2_WITH_LOCK, tm2.getStringExtra("DEVICE_ADDRESS"));
        // For a TM2 paired with a lock, ACE_ADDRESS carries the paired lock, not the TM2, and the
        // access mode is NO_UNLOCK.
        assertEquals(StandIns.PAIRED_LOCK, tm2.getStringExtra("ACE_ADDRESS"));
        assertEquals(DeviceScanActivity.AccessModes.NO_UNLOCK, tm2.getSerializableExtra("TM2_ACCESS_MODE"));

        entry(activity, StandIns.W9).performClick();
        Intent w9 = shadowOf(activity).getNextStartedActivity();
        assertEquals(W9InfoActivity.class.getName(), w9.getComponent().getClassName());
        assertEquals(StandIns.W9, w9.getStringExtra("DEVICE_ADDRESS"));
    }

    @Test
    public void fixedKeyReturnedByAScreenIsKeptUntilTheLockRefusesIt() {
        DeviceScanActivity activity = startScanning();
        entry(activity, StandIns.LOCK).performClick();
        Intent lock = shadowOf(activity).getNextStartedActivityForResult().intent;
        byte[] key = new byte[16];
        key[0] = 42;

        shadowOf(activity).receiveResult(lock, Activity.RESULT_OK,
                new Intent().putExtra("ACE_ADDRESS", StandIns.LOCK).putExtra("FIXED_KEY", key));
        assertArrayEquals(key, DeviceScanActivity.sAceFixedKeys.get(StandIns.LOCK));
        assertTrue(activity.getSharedPreferences("FixedKeys", Activity.MODE_PRIVATE).contains(StandIns.LOCK));
        // Runs the looper again before the second tap on the same entry.
        StandIns.run(1500);

        entry(activity, StandIns.LOCK).performClick();
        // The kept key is passed to the lock screen on the next tap.
        assertArrayEquals(key, shadowOf(activity).getNextStartedActivity().getByteArrayExtra("FIXED_KEY"));

        shadowOf(activity).receiveResult(lock, Activity.RESULT_CANCELED,
                new Intent().putExtra("ACE_ADDRESS", StandIns.LOCK).putExtra("FIXED_KEY", new byte[0]));
        assertNull(DeviceScanActivity.sAceFixedKeys.get(StandIns.LOCK));
        assertFalse(activity.getSharedPreferences("FixedKeys", Activity.MODE_PRIVATE).contains(StandIns.LOCK));
    }

    @Test
    public void nfcActionChosenInTheListIsKeptInAppSettings() {
        DeviceScanActivity activity = startScanning();
        Spinner nfcAction = activity.findViewById(R.id.nfc_action_spinner);
        assertEquals(0, nfcAction.getSelectedItemPosition());

        nfcAction.setSelection(1);
        StandIns.run(100);

        // getInt's default of 0 means a value that was never written would fail this check.
        assertEquals(1, activity.getSharedPreferences("App settings", Activity.MODE_PRIVATE).getInt("NFC action", 0));
    }

    @Test
    public void lockTappedAfterTheTm2HandsBackThePairingIsPairedWithIt() {
        byte[] key = "fedcba9876543210".getBytes();
        // Product id 5, 2.4.8, and the key the TM2 must end up holding after pairing.
        StandInAceLock lock = new StandInAceLock("18:E2:88:00:00:07", 5, "2.4.8", key);
        lock.setAdminMode(true);
        StandInRadio.add(lock);
        // Robolectric binds a service only when told to: the system's part.
        Tm2AcePairingService service = Robolectric.buildService(Tm2AcePairingService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), Tm2AcePairingService.class), service.onBind(null));
        DeviceScanActivity activity = startScanning();
        entry(activity, StandIns.TM2).performClick();
        Intent tm2 = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(activity).receiveResult(tm2, Activity.RESULT_OK,
                new Intent().putExtra("TM2_ADDRESS", StandIns.TM2).putExtra("ACE_PAIRING", true));
        TextView notification = activity.findViewById(R.id.special_mode_notification_text);
        assertEquals(activity.getString(R.string.pairing_notification_locks_available_text), notification.getText().toString());
        entry(activity, lock.address).performClick();

        // A message appears once pairing finishes. The TM2 must then hold the lock's address and
        // key, and the pairing notification is hidden.
        assertTrue(StandIns.waitFor(() -> message(activity) != null, 20000));
        assertEquals(lock.address, standIns.tm2.pairedLockAddress());
        assertArrayEquals(key, standIns.tm2.aceFixedKey());
        assertEquals(View.GONE, notification.getVisibility());
    }
}
