/*
 * Runs the firmware update screen under Robolectric against simulated devices added to
 * StandInRadio and a CldServer that is started before each test and stopped after it. Two ways in
 * are used: the end-to-end tests open the lock's info screen from the list, wait until it has
 * finished reading the lock, tap its firmware button and take the screen it starts; the rule tests
 * build the update screen straight from an intent with the extras its starters pass. Waiting is
 * done by polling StandIns.waitFor with a timeout in milliseconds, and the checks then read screen
 * text, the dialog text and the simulated lock's firmware and DFU state.
 */
package se.dravavia.carelockconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;

import stubs.CldServer;
import stubs.StandInAceLock;
import stubs.StandInRadio;

/**
 * The firmware update screen: an ACE lock over the app's own protocol (job 21), a UZ lock and a TM2
 * through the Nordic DFU library (job 22), and the rules both rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp")
public class AceDfuActivityTest {
    /**
     * Built anew for each test; the rule tests that need a lock to answer use its lock, which
     * reports firmware 2.4.8.
     */
    private StandIns standIns;
    private CldServer cld;

    @Before
    public void setUp() throws IOException {
        standIns = new StandIns();
        // sAceFixedKeys is static and outlives a single test, so it is emptied to keep a key read
        // in one test from being found in the next.
        DeviceScanActivity.sAceFixedKeys.clear();
        cld = StandIns.startCld();
    }

    @After
    public void tearDown() {
        // @After runs whether the test passed or failed, so the server started in setUp is always
        // stopped.
        StandIns.stopCld(cld);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The text of the screen's progress/result dialog (LoadingSpinner) now showing, or null. */
    private static String dialogText(Activity screen) {
        String shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // A dialog's context can be wrapped, for example in a theme wrapper, so it is
            // unwrapped until it is this screen or no longer a wrapper; only dialogs owned by this
            // screen count.
            while (context instanceof ContextWrapper && context != screen) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // getShownDialogs also keeps dialogs already dismissed, so isShowing filters them out;
            // if several qualify, the last one wins, and null means no dialog is up.
            if (context == screen && dialog.isShowing()) {
                shown = ((TextView) dialog.findViewById(R.id.spinner_status_text)).getText().toString();
            }
        }
        return shown;
    }

    /** The lock's screen, connected and done reading, opens the update screen with its firmware button. */
    private static AceDfuActivity openUpdateScreenOfLock(String address, String firmware) {
        AceInfoActivity info = (AceInfoActivity) StandIns.openFromList(address);
        // The info screen counts as done reading only when the button exists and is enabled, the
        // firmware shown matches and its own dialog is gone; up to 20 s is allowed.
        assertTrue(StandIns.waitFor(() -> info.findViewById(R.id.fw_version_change_button) != null
                && info.findViewById(R.id.fw_version_change_button).isEnabled()
                && firmware.equals(text(info, R.id.fw_version_value)) && dialogText(info) == null, 20000));
        info.findViewById(R.id.fw_version_change_button).performClick();
        // Gives the click 100 ms so the update screen has been requested before startNext picks it
        // up.
        StandIns.run(100);
        return (AceDfuActivity) StandIns.startNext(info);
    }

    /** The update screen as its starters open it, for the rules below. */
    private static ActivityController<AceDfuActivity> updateScreen(String address, String productType, int productId, int currentFw, int batteryState) {
        MyNotificationManager.updateLiveBooleanData(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AceDfuActivity.class)
                .putExtra("DEVICE_ADDRESS", address)
                .putExtra("EXTRAS_PRODUCT_TYPE", productType)
                .putExtra("EXTRAS_PRODUCT_ID", productId)
                .putExtra("EXTRAS_CURRENT_FW", currentFw)
                .putExtra("EXTRAS_BATTERY_STATE", batteryState)
                .putExtra("DEVICE_SERIALNUMBER", "S00000009");
        // setup() takes the activity through create, start and resume, so each returned screen is
        // already in the foreground.
        return Robolectric.buildActivity(AceDfuActivity.class, intent).setup();
    }

    @Test
    public void aceLockIsUpdatedOverItsOwnProtocol() {
        // An ACE hands out its FixedKey before it restarts for the update.
        StandInAceLock lock = new StandInAceLock(StandIns.LOCK, 5, "2.4.8", "fedcba9876543210".getBytes());
        lock.setAdminMode(true);
        StandInRadio.add(lock);
        cld.addLock(StandIns.LOCK, "S00000001", 5, "2.4.8", new byte[16]);
        cld.registerFirmware(5, "2.5.0");
        AceDfuActivity dfu = openUpdateScreenOfLock(StandIns.LOCK, "2.4.8");

        // With 2.5.0 on offer for product 5, the spinner preselects ACE_2.5.0.
        assertEquals("ACE_2.5.0", ((Spinner) dfu.findViewById(R.id.firmware_selection_spinner)).getSelectedItem().toString());
        dfu.findViewById(R.id.dfu_start_button).performClick();

        TextView overlay = dfu.findViewById(R.id.device_not_connected_overlay);
        // The overlay must say the lock is in DFU mode while it has restarted for the update,
        // within 5 s of the tap.
        assertTrue(StandIns.waitFor(() -> lock.inDfuMode() && overlay.getVisibility() == View.VISIBLE, 5000));
        assertEquals(dfu.getString(R.string.in_dfu_mode), overlay.getText().toString());
        String done = dfu.getString(R.string.dfu_status_completed);
        assertTrue(StandIns.waitFor(() -> done.equals(text(dfu, R.id.dfu_progress_info)), 20000));
        assertEquals("Successfully upgraded the firmware!", dialogText(dfu));
        assertEquals("2.5.0", lock.firmware());
        assertFalse(lock.inDfuMode());
        String log = text(dfu, R.id.debug_textview);
        // The log must show the upload of part 1 of 1 and the validation step.
        assertTrue(log, log.contains(dfu.getString(R.string.dfu_status_uploading_part, 1, 1))
                && log.contains(dfu.getString(R.string.dfu_status_validating)));
        // After the update the new version must reach the server's record of the lock, within 10
        // s.
        assertTrue(StandIns.waitFor(() -> "2.5.0".equals(cld.getLock(StandIns.LOCK).mainVersion), 10000));
    }

    @Test
    public void uzLockIsUpdatedThroughTheNordicLibrary() {
        // Product id 14 takes the Nordic library path, which needs no FixedKey, so none is given.
        StandInAceLock uz = new StandInAceLock("18:E2:88:00:00:0A", 14, "2.0.5", null);
        uz.setAdminMode(true);
        StandInRadio.add(uz);
        AceDfuActivity dfu = openUpdateScreenOfLock(uz.address, "2.0.5");
        // In DFU mode a UZ is its Nordic bootloader, at its address + 1.
        assertEquals("18:E2:88:00:00:0B", text(dfu, R.id.ble_address_value));
        assertEquals("UZ_2.1.0", ((Spinner) dfu.findViewById(R.id.firmware_selection_spinner)).getSelectedItem().toString());

        dfu.findViewById(R.id.dfu_start_button).performClick();
        // The update runs in a started service (DfuService), which the helper must see requested
        // within 10 s.
        assertTrue(StandIns.startRequestedService(10000));
        String done = dfu.getString(R.string.dfu_status_completed);
        assertTrue(StandIns.waitFor(() -> done.equals(text(dfu, R.id.dfu_progress_info)), 20000));
        assertEquals("Successfully upgraded the firmware!", dialogText(dfu));
        assertEquals("2.1.0", uz.firmware());
        assertFalse(uz.inDfuMode());
    }

    @Test
    public void versionNumbersAsTheAssetNamesCarryThem() {
        // Worked examples: "ACE_2.5.0.bin" gives 2, 5, 0 and so 250; "TM2_1.2.8.zip" gives 128; a
        // bare "248" stays 248; "1.10.0" has a two-digit part and, like a name without a version,
        // gives -1.
        assertEquals(250, AceDfuActivity.versionNumberFromString("ACE_2.5.0.bin"));
        assertEquals(128, AceDfuActivity.versionNumberFromString("TM2_1.2.8.zip"));
        assertEquals(248, AceDfuActivity.versionNumberFromString("248"));
        assertEquals(-1, AceDfuActivity.versionNumberFromString("ACE_1.10.0.bin"));
        assertEquals(-1, AceDfuActivity.versionNumberFromString("ACE.bin"));
        // The inverse pads with zeros: 250 becomes "2.5.0" and 5 becomes "0.0.5".
        assertEquals("2.5.0", AceDfuActivity.versionStringFromNumber(250));
        assertEquals("0.0.5", AceDfuActivity.versionStringFromNumber(5));
    }

    @Test
    public void firmwareListFollowsTheProductAndMarksOlderOrSameFirmware() {
        // Current firmware 105 is 1.0.5, equal to the offered MINI_1.0.5, so the note about the
        // same version shows.
        AceDfuActivity mini = updateScreen(StandIns.PAIRED_LOCK, "PRODUCT_TYPE_CARELOCK_GATE_MINI", 11, 105, 0).get();
        assertEquals("MINI_1.0.5", ((Spinner) mini.findViewById(R.id.firmware_selection_spinner)).getSelectedItem().toString());
        assertEquals(mini.getString(R.string.same_firmware_version), text(mini, R.id.firmware_selection_info_text));

        // A UZ at 185 (1.8.5) is offered UZ_1.9.0, which is newer, so no note shows at all.
        AceDfuActivity uzV1 = updateScreen("18:E2:88:00:00:0B", "PRODUCT_TYPE_CARELOCK_UZ", 14, 185, 0).get();
        assertEquals("UZ_1.9.0", ((Spinner) uzV1.findViewById(R.id.firmware_selection_spinner)).getSelectedItem().toString());
        assertEquals(View.GONE, uzV1.findViewById(R.id.firmware_selection_info_text).getVisibility());

        // An ACE at 251 (2.5.1) is above the offered 2.5.0, so the note about a lower version
        // shows.
        AceDfuActivity ace = updateScreen(StandIns.LOCK, "PRODUCT_TYPE_CARELOCK_ACE", 5, 251, 0).get();
        assertEquals(ace.getString(R.string.lower_firmware_version), text(ace, R.id.firmware_selection_info_text));
    }

    @Test
    public void badBatteryBlocksTheUpdate() {
        // A bad battery shows the warning and disables the start button; a battery in the warn
        // state does neither.
        AceDfuActivity bad = updateScreen(StandIns.LOCK, "PRODUCT_TYPE_CARELOCK_ACE", 5, 248, AceApi.BATTERY_STATE_BAD).get();
        assertEquals(View.VISIBLE, bad.findViewById(R.id.low_battery_info_text).getVisibility());
        assertFalse(bad.findViewById(R.id.dfu_start_button).isEnabled());

        AceDfuActivity warn = updateScreen(StandIns.LOCK, "PRODUCT_TYPE_CARELOCK_ACE", 5, 248, AceApi.BATTERY_STATE_WARN).get();
        assertEquals(View.GONE, warn.findViewById(R.id.low_battery_info_text).getVisibility());
        assertTrue(warn.findViewById(R.id.dfu_start_button).isEnabled());
    }

    @Test
    public void updateStopsWhenTheLockRefusesItOrIsNotFoundInDfuMode() {
        // The lock's screen reports DFU mode, but the lock did not restart: it refuses the image.
        ActivityController<AceDfuActivity> screen = updateScreen(StandIns.LOCK, "PRODUCT_TYPE_CARELOCK_ACE", 5, 248, 0);
        AceDfuActivity refused = screen.get();
        // The broadcast says DFU mode was entered although the lock never restarted, so the lock
        // answers that it is not in DFU mode.
        refused.sendBroadcast(new Intent("INFO_DFU_MODE_ENTERED"));
        String notInDfuMode = refused.getString(R.string.dfu_status_error) + ": "
                + AceApi.ACE_FW_UPGRADE_RESPONSES[AceApi.UPGRADE_RESPONSE_NOT_IN_DFU_MODE];
        // The wait's result is not checked here; the assertion on the next line fails with the
        // text actually shown.
        StandIns.waitFor(() -> notInDfuMode.equals(text(refused, R.id.dfu_progress_info)), 10000);
        assertEquals(notInDfuMode, text(refused, R.id.dfu_progress_info));
        assertEquals("2.4.8", standIns.lock.firmware());
        // The first screen is destroyed before the second is built so that its connection to the
        // lock is released first.
        screen.pause().stop().destroy();

        // No device answers at the address in DFU mode.
        AceDfuActivity missing = updateScreen("18:E2:88:00:00:09", "PRODUCT_TYPE_CARELOCK_ACE", 5, 248, 0).get();
        missing.sendBroadcast(new Intent("INFO_DFU_MODE_ENTERED"));
        // The main looper's clock is moved by hand: no dialog at 4.9 s, the not-found dialog by
        // 5.1 s, which pins the search timeout between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(null, dialogText(missing));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Couldn't find a device in DFU mode.", dialogText(missing));
    }

    @Test
    public void autoUpdateStartsOnceThoughTheScreenGoesDarkOnTheWay() {
        StandInAceLock lock = new StandInAceLock(StandIns.LOCK, 5, "2.4.8", "fedcba9876543210".getBytes());
        lock.setAdminMode(true);
        StandInRadio.add(lock);
        AceInfoActivity info = (AceInfoActivity) StandIns.openFromList(StandIns.LOCK);
        assertTrue(StandIns.waitFor(() -> info.findViewById(R.id.fw_version_change_button) != null
                && info.findViewById(R.id.fw_version_change_button).isEnabled()
                && "2.4.8".equals(text(info, R.id.fw_version_value)) && dialogText(info) == null, 20000));
        info.findViewById(R.id.fw_version_change_button).performClick();
        StandIns.run(100);
        // The lock's screen asks for AUTO_UPDATE when "Fix all" queues the firmware.
        Intent intent = shadowOf(info).getNextStartedActivity().putExtra("AUTO_UPDATE", true);
        ActivityController<AceDfuActivity> screen = Robolectric.buildActivity(AceDfuActivity.class, intent).setup();
        AceDfuActivity dfu = screen.get();

        // The phone's screen goes off and on while the image is on its way.
        assertTrue(StandIns.waitFor(() -> dfu.findViewById(R.id.dfu_abort_button).isEnabled(), 20000));
        // Pausing and resuming stands for the phone's screen going off and on in the middle of the
        // transfer.
        screen.pause().resume();
        // In auto mode the screen closes itself once the lock runs 2.5.0.
        assertTrue(StandIns.waitFor(() -> "2.5.0".equals(lock.firmware()) && dfu.isFinishing(), 20000));
        String log = text(dfu, R.id.debug_textview);
        // The log must begin with the switch to DFU mode.
        assertTrue(log, log.startsWith(dfu.getString(R.string.dfu_status_switching_to_dfu)));
    }

    @Test
    public void failedWritesDuringTheUpdateAreReportedAndDropTheLink() {
        StandInAceLock lock = new StandInAceLock(StandIns.LOCK, 5, "2.4.8", "fedcba9876543210".getBytes());
        lock.setAdminMode(true);
        StandInRadio.add(lock);
        AceDfuActivity dfu = openUpdateScreenOfLock(StandIns.LOCK, "2.4.8");
        dfu.findViewById(R.id.dfu_start_button).performClick();
        // Once the lock has restarted for the update, the phone's stack refuses every write to it.
        assertTrue(StandIns.waitFor(lock::inDfuMode, 5000));
        // Writes are refused only from here, so the switch into DFU mode itself still goes
        // through.
        lock.refusesWrites = true;

        String failed = dfu.getString(R.string.dfu_status_error) + ": Error sending data";
        String noResponse = dfu.getString(R.string.dfu_status_error) + ": "
                + AceApi.ACE_FW_UPGRADE_RESPONSES[AceApi.UPGRADE_RESPONSE_NO_RESPONSE];
        // Both the failed write and the missing answer must be logged and the link dropped within
        // 15 s, and the firmware must stay at 2.4.8.
        assertTrue(StandIns.waitFor(() -> text(dfu, R.id.debug_textview).contains(failed)
                && text(dfu, R.id.debug_textview).contains(noResponse) && !lock.isConnected(), 15000));
        assertEquals("2.4.8", lock.firmware());
    }

    @Test
    public void leavingTheUpdateScreenLetsGoOfTheLockAndTheScan() {
        // The lock refuses the image; the user then leaves the screen.
        ActivityController<AceDfuActivity> refused = updateScreen(StandIns.LOCK, "PRODUCT_TYPE_CARELOCK_ACE", 5, 248, 0);
        refused.get().sendBroadcast(new Intent("INFO_DFU_MODE_ENTERED"));
        assertTrue(StandIns.waitFor(() -> text(refused.get(), R.id.dfu_progress_info).contains(
                AceApi.ACE_FW_UPGRADE_RESPONSES[AceApi.UPGRADE_RESPONSE_NOT_IN_DFU_MODE]), 10000));
        // The lock stays connected while the screen that showed the refusal is open.
        assertTrue(standIns.lock.isConnected());
        refused.pause().stop().destroy();
        // Allows 200 ms after destroy for the link to be closed.
        StandIns.run(200);
        assertFalse(standIns.lock.isConnected());

        // The user leaves while the screen still looks for the device in DFU mode.
        ActivityController<AceDfuActivity> scanning = updateScreen("18:E2:88:00:00:09", "PRODUCT_TYPE_CARELOCK_ACE", 5, 248, 0);
        scanning.get().sendBroadcast(new Intent("INFO_DFU_MODE_ENTERED"));
        StandIns.run(1000);
        BluetoothManager bluetooth = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        // One second after the broadcast, exactly one BLE scan must be running: the search for the
        // device in DFU mode.
        assertEquals(1, shadowOf(bluetooth.getAdapter().getBluetoothLeScanner()).getActiveScans().size());
        scanning.pause().stop().destroy();
        StandIns.run(200);
        // Destroying the screen must leave no scan running.
        assertTrue(shadowOf(bluetooth.getAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }
}
