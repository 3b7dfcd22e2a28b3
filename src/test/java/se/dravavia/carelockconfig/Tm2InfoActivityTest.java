/*
 * Drives Tm2InfoActivity end to end under Robolectric. Each test opens the device list, taps the
 * TM2's card and waits for the screen to connect and fill in its fields. It then clicks buttons
 * and types into dialog fragments, and checks both the screen's TextViews and what the StandInTm2
 * or lock now holds. One StandIns instance per test holds the devices and collects the activities
 * that are built, and tearDown hands them to closeScreens. The helpers share one pattern: each
 * click helper runs StandIns.run(100) afterwards so posted work can happen, and dialogs are found
 * by fragment tag, polling until their view exists.
 */
package se.dravavia.carelockconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import stubs.StandInRadio;
import stubs.StandInTm2;

/**
 * The TM2 screen as the user drives it: tap the TM2 in the list, let the screen connect and read,
 * then use its buttons and dialogs; checked against what the screen shows and what the TM2
 * stand-in then holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class Tm2InfoActivityTest {
    /** A TM2 with old firmware (API version 1): learns TX75 transmitters and pairs locks itself. */
    private static final String OLD_TM2 = "C4:4F:33:00:00:03";
    /**
     * Rebuilt before each test so that device state set by one test cannot carry into the next;
     * tests add each activity they build to its screens list.
     */
    private StandIns standIns;

    @Before
    public void setUp() {
        standIns = new StandIns();
        // sAceFixedKeys is a static on DeviceScanActivity, so it outlives any one activity; it is
        // emptied here so keys gathered in one test do not reach the next.
        DeviceScanActivity.sAceFixedKeys.clear();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the screens added to standIns are always handed to
        // closeScreens before the next test.
        standIns.closeScreens();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void connectsAuthenticatesAndShowsWhatTheTm2Holds() {
        // Set before the screen opens so that the RSSI it later shows can be matched as "-70 dBm".
        standIns.tm2.rssi = -70;
        Tm2InfoActivity screen = openAndRead(standIns.tm2);

        assertTrue(standIns.tm2.isAuthenticated());
        assertEquals("1.2.7", text(screen, R.id.version_value));
        assertEquals(standIns.tm2.serial, text(screen, R.id.serialNumber_value));
        assertEquals("Hall TM2", text(screen, R.id.tm2_name_value));
        // The default tm2 hides the learn button, while the API 1 TM2 in
        // learnsATx75TransmitterOrSkips shows it.
        assertEquals(View.GONE, screen.findViewById(R.id.learn_button).getVisibility());
        // The RSSI is waited for rather than checked at once, because it is not among the fields
        // that waitUntilRead waits for.
        assertTrue(StandIns.waitFor(() -> "-70 dBm".equals(text(screen, R.id.connected_device_rssi_value)), 3000));
        assertEquals(screen.getString(R.string.SIGNAL_STRENGTH_DETECTED_BY_PHONE), text(screen, R.id.connected_device_rssi_label));
    }

    @Test
    public void tx75DialogWritesOnlyTheValuesTheUserChanged() {
        StandInTm2 tm2 = standIns.tm2;
        // The screen reads position 5, and the later change to 9 is not seen by it; if the dialog
        // wrote every field, the TM2 would end back at 5.
        tm2.setTx75Position(5);
        Tm2InfoActivity screen = openAndRead(tm2);
        assertEquals("5", text(screen, R.id.position_value));
        tm2.setTx75Position(9);           // changed on the box behind the screen's back

        click(screen, R.id.config_tx75_button);
        View dialog = dialogView(screen.getSupportFragmentManager(), "tx75_config_dialog");
        type(dialog, R.id.domain_value, "2");
        type(dialog, R.id.staff_start_id_1, "200");
        type(dialog, R.id.staff_end_id_1, "250");
        click(dialog, R.id.set_button);

        // Waits for the last values written, domain 2 and staff max 250, before the other values
        // are checked.
        assertTrue(StandIns.waitFor(() -> tm2.tx75Domain() == 2 && tm2.staffIds(1)[1] == 250, 5000));
        assertArrayEquals(new int[]{200, 250}, tm2.staffIds(1));
        assertEquals(9, tm2.tx75Position());   // the position was not changed, so not written
        assertEquals("2", text(screen, R.id.domain_value));
        assertEquals("250", text(screen, R.id.staff_max_id_1));
    }

    @Test
    public void learnsATx75TransmitterOrSkips() {
        // API version 1 firmware makes the screen show the learn button and use the TM2's own TX75
        // learning.
        StandInTm2 tm2 = addOldTm2();
        Tm2InfoActivity screen = openAndRead(tm2);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.learn_button).getVisibility());

        click(screen, R.id.learn_button);
        // Tapping learn opens the tx75_cancel_pair dialog; its view must exist before the TM2 is
        // checked for learning.
        dialogView(screen.getSupportFragmentManager(), "tx75_cancel_pair");
        assertTrue(StandIns.waitFor(tm2::isLearningTx75, 3000));
        // Sends a transmitter in domain 3 with id 321; the screen is expected to take both into
        // resident slot 0 and to close the dialog.
        assertTrue(tm2.tx75Transmit(3, 321));
        assertTrue(StandIns.waitFor(() -> "321".equals(text(screen, R.id.resident_min_id_0)), 5000));
        assertEquals("3", text(screen, R.id.domain_value));
        // A successful learn removes the dialog fragment.
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("tx75_cancel_pair"));

        click(screen, R.id.learn_button);
        View learning = dialogView(screen.getSupportFragmentManager(), "tx75_cancel_pair");
        assertTrue(StandIns.waitFor(tm2::isLearningTx75, 3000));
        ProgressBar progress = learning.findViewById(R.id.progressBar);
        click(learning, R.id.skip_button);
        assertTrue(StandIns.waitFor(() -> !tm2.isLearningTx75(), 3000));
        // Progress is reset by hand after the skip; if the dismissed dialog's progress kept
        // running, 100 ms of main-looper work would move it off 0.
        progress.setProgress(0);
        StandIns.run(100);
        assertEquals(0, progress.getProgress());   // the dismissed dialog's progress runnable has stopped
        // After the skip the TM2 is no longer learning, so a transmission is refused and resident
        // slot 0 keeps 321.
        assertFalse(tm2.tx75Transmit(1, 7));
        assertEquals("321", text(screen, R.id.resident_min_id_0));
    }

    @Test
    public void tx75AndNameDialogsOutliveARotation() {
        StandInTm2 tm2 = standIns.tm2;
        // Built by hand instead of through open(), because the test needs the ActivityController
        // in order to recreate the screen.
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        standIns.screens.add(scan);
        assertTrue(StandIns.waitFor(() -> StandIns.card(scan, tm2.address) != null, 5000));
        StandIns.card(scan, tm2.address).performClick();
        // The screen is built from the intent the list started, so the controller can later
        // recreate it as a rotation would.
        ActivityController<Tm2InfoActivity> phone = Robolectric.buildActivity(Tm2InfoActivity.class,
                shadowOf(scan).getNextStartedActivity()).setup();
        waitUntilRead(phone.get(), tm2);

        click(phone.get(), R.id.config_tx75_button);
        dialogView(phone.get().getSupportFragmentManager(), "tx75_config_dialog");
        Tm2InfoActivity screen = phone.recreate().get();   // the phone is turned with the dialog open
        standIns.screens.add(screen);
        // The recreated screen connects and reads again; waitUntilRead only requires that no plain
        // dialog is showing, so the restored dialog fragment may stay.
        waitUntilRead(screen, tm2);
        FragmentManager fragments = screen.getSupportFragmentManager();
        View dialog = dialogView(fragments, "tx75_config_dialog");
        click(dialog, R.id.edit_staff_tx75_type_button);
        // The type picker is a child of the TX75 dialog, so it is looked up in that dialog's child
        // FragmentManager.
        pick(dialogView(fragments.findFragmentByTag("tx75_config_dialog").getChildFragmentManager(), "tx75-type_dialog"),
                R.id.port_picker, "MI");
        type(dialog, R.id.domain_value, "2");
        click(dialog, R.id.set_button);
        // Picking "MI" is expected to store staff type 2, and domain 2 comes from the field of the
        // restored dialog.
        assertTrue(StandIns.waitFor(() -> tm2.tx75Domain() == 2 && tm2.staffType() == 2, 5000));

        click(screen, R.id.edit_tm2_name_button);
        // The name dialog uses the port-time_config_dialog tag.
        dialogView(fragments, "port-time_config_dialog");
        screen = phone.recreate().get();
        standIns.screens.add(screen);
        waitUntilRead(screen, tm2);
        View name = dialogView(screen.getSupportFragmentManager(), "port-time_config_dialog");
        type(name, R.id.editText, "Entrance TM2");
        click(name, R.id.set_button);
        // The TM2 keeps only ten bytes of the name: "Entrance TM2" is 12 ASCII bytes, so "M2" is
        // cut.
        assertTrue(StandIns.waitFor(() -> "Entrance T".equals(tm2.tm2Name()), 5000));
    }

    @Test
    public void oldTm2ScreenConnectsAgainAfterAPause() {
        // Uses an API 1 TM2 to check that its screen reads again after a resume instead of
        // finishing.
        StandInTm2 tm2 = addOldTm2();
        Tm2InfoActivity screen = openAndRead(tm2);
        tm2.setTx75Domain(3);                   // changed on the box while the phone was away

        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Pauses and then resumes through Instrumentation, as the system does when the user leaves
        // and comes back.
        system.callActivityOnPause(screen);
        system.callActivityOnResume(screen);
        // Domain 3 was set only after the first read, so it can appear only through a new read
        // after the resume.
        assertTrue(StandIns.waitFor(() -> "3".equals(text(screen, R.id.domain_value)), 15000));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void portBecomesATimedOutputOrAnInput() {
        StandInTm2 tm2 = standIns.tm2;
        Tm2InfoActivity screen = openAndRead(tm2);
        // The default TM2 port starts as "Inactive".
        assertEquals("Inactive", text(screen, R.id.port_info_value));

        click(screen, R.id.change_port_button);
        // Choosing a pulse output opens a second dialog, under port-time_config_dialog, for the
        // seconds.
        pick(dialogView(screen.getSupportFragmentManager(), "port-type_config_dialog"), R.id.port_picker, "Output: pulse");
        View seconds = dialogView(screen.getSupportFragmentManager(), "port-time_config_dialog");
        ((NumberPicker) seconds.findViewById(R.id.number_picker)).setValue(30);
        click(seconds, R.id.set_button);
        // A pulse output is expected as port mode 2, with 30 s as its output time.
        assertTrue(StandIns.waitFor(() -> tm2.portMode() == 2 && "Output: pulse".equals(text(screen, R.id.port_info_value)), 5000));
        assertEquals(30, tm2.portOutputSeconds());
        assertEquals("30", text(screen, R.id.port_time_value));

        click(screen, R.id.change_port_button);
        // An input choice is followed by a mode dialog; "Normally Open" is expected as input mode
        // 1 with port mode 3.
        pick(dialogView(screen.getSupportFragmentManager(), "port-type_config_dialog"), R.id.port_picker, "Input: trigger");
        pick(dialogView(screen.getSupportFragmentManager(), "port-mode_config_dialog"), R.id.port_picker, "Normally Open");
        assertTrue(StandIns.waitFor(() -> tm2.portMode() == 3 && "Input: trigger".equals(text(screen, R.id.port_info_value)), 5000));
        assertEquals(1, tm2.portInputMode());
        assertEquals("Normally Open", text(screen, R.id.port_input_mode_value));
    }

    @Test
    public void renameKeepsTheFirstTenUtf8Bytes() {
        StandInTm2 tm2 = standIns.tm2;
        Tm2InfoActivity screen = openAndRead(tm2);

        click(screen, R.id.edit_tm2_name_button);
        View dialog = dialogView(screen.getSupportFragmentManager(), "port-time_config_dialog");
        // "Kök TM2 nr 1" is 13 UTF-8 bytes because ö takes two, so the error message already shows
        // while typing.
        type(dialog, R.id.editText, "Kök TM2 nr 1");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.error_msg).getVisibility());
        click(dialog, R.id.set_button);

        // Ten bytes end just after "n": K, two for ö, k, space, T, M, 2, space and n.
        assertTrue(StandIns.waitFor(() -> "Kök TM2 n".equals(tm2.tm2Name()), 5000));
        assertEquals("Kök TM2 n", tm2.name());   // what it advertises
        assertEquals("Kök TM2 n", text(screen, R.id.tm2_name_value));
    }

    @Test
    public void pairButtonHandsPairingBackToTheListAtApi2AndLater() {
        Tm2InfoActivity screen = openAndRead(standIns.tm2);

        // At API 2 and later the screen does not pair by itself; it finishes and returns a result.
        click(screen, R.id.pair_button);
        StandIns.run(100);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // ACE_PAIRING set to true and TM2_ADDRESS carry the pairing request back in the result
        // intent.
        assertTrue(result.getBooleanExtra("ACE_PAIRING", false));
        assertEquals(StandIns.TM2, result.getStringExtra("TM2_ADDRESS"));
    }

    @Test
    public void oldTm2PairsALockInAdminModeAndClearsIt() {
        StandInTm2 tm2 = addOldTm2();
        // No lock is in admin mode, so the first pairing attempt cannot find one.
        standIns.lock.setAdminMode(false);
        Tm2InfoActivity screen = openAndRead(tm2);
        assertEquals(screen.getString(R.string.NOT_PAIRED), text(screen, R.id.paired_notPaired_Value));

        click(screen, R.id.pair_button);                 // no lock in Admin-mode: the user gives up
        View pairing = dialogView(screen.getSupportFragmentManager(), "ace_cancel_pair");
        assertTrue(StandIns.waitFor(tm2::isPairingLock, 3000));
        // Closing the dialog must end the TM2's pairing state.
        click(pairing, R.id.close_button);
        assertTrue(StandIns.waitFor(() -> !tm2.isPairingLock(), 3000));

        // With admin mode on, the second attempt pairs: the TM2 holds the lock's address, and the
        // screen shows paired but not connected.
        standIns.lock.setAdminMode(true);
        click(screen, R.id.pair_button);
        assertTrue(StandIns.waitFor(() -> screen.getString(R.string.PAIRED_BUT_NOT_CONNECTED)
                .equals(text(screen, R.id.paired_notPaired_Value)), 5000));
        assertEquals(StandIns.LOCK, tm2.pairedLockAddress());
        assertTrue(screen.findViewById(R.id.clear_button).isEnabled());

        // Clearing must commit the TM2's settings exactly once.
        int commits = tm2.commits();
        click(screen, R.id.clear_button);
        assertTrue(StandIns.waitFor(() -> screen.getString(R.string.NOT_PAIRED)
                .equals(text(screen, R.id.paired_notPaired_Value)), 5000));
        assertNull(tm2.pairedLockAddress());
        assertEquals(commits + 1, tm2.commits());
    }

    @Test
    public void closedPairingDialogStopsItsProgressTimer() {
        StandInTm2 tm2 = addOldTm2();
        standIns.lock.setAdminMode(false);
        Tm2InfoActivity screen = openAndRead(tm2);

        click(screen, R.id.pair_button);
        View pairing = dialogView(screen.getSupportFragmentManager(), "ace_cancel_pair");
        // Expects that, while the dialog is open, some work is due within 10 ms at every check for
        // 500 ms.
        assertFalse(StandIns.waitFor(Tm2InfoActivityTest::mainLooperIdleForMoreThan10Ms, 500));
        click(pairing, R.id.close_button);

        // The dialog's progress steps every 10 ms only while it is open.
        assertTrue(StandIns.waitFor(Tm2InfoActivityTest::mainLooperIdleForMoreThan10Ms, 3000));
    }

    @Test
    public void configureLockOpensTheLockScreenThroughTheTm2() {
        // tm2WithLock already has a paired lock, which makes the configure-lock button visible.
        Tm2InfoActivity screen = openAndRead(standIns.tm2WithLock);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.config_ace_button).getVisibility());

        click(screen, R.id.config_ace_button);
        // The started intent is polled for rather than read right after the click.
        assertTrue(StandIns.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, 3000));

        Intent lock = shadowOf(screen).peekNextStartedActivity();
        assertEquals(AceInfoActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(StandIns.TM2_WITH_LOCK, lock.getStringExtra("DEVICE_ADDRESS"));
        assertEquals(StandIns.TM2_WITH_LOCK, lock.getStringExtra("TM2_ADDRESS"));
        // The lock screen gets the TM2's address as both the device address and the TM2 address,
        // together with the paired lock's address.
        assertEquals(StandIns.PAIRED_LOCK, lock.getStringExtra("ACE_ADDRESS"));
        assertTrue(standIns.startInFront(screen) instanceof AceInfoActivity);
    }

    @Test
    public void restartAndFactoryResetReachTheTm2() {
        StandInTm2 tm2 = standIns.tm2;
        // A non-zero domain shows later that the factory reset has set it back to 0.
        tm2.setTx75Domain(2);
        Tm2InfoActivity screen = openAndRead(tm2);

        click(screen, R.id.restart_button);
        assertTrue(StandIns.waitFor(screen::isFinishing, 3000));   // the TM2 restarts and drops the link
        assertEquals(1, tm2.restarts());
        // A restart keeps the name; only the factory reset below restores DEFAULT_NAME.
        assertEquals("Hall TM2", tm2.tm2Name());

        Tm2InfoActivity again = openAndRead(tm2);
        click(again, R.id.reset_button);
        // The reset asks for confirmation in an AlertDialog, and its positive button is pressed.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(StandIns.waitFor(again::isFinishing, 3000));
        assertEquals(2, tm2.restarts());
        assertEquals(StandInTm2.DEFAULT_NAME, tm2.tm2Name());
        assertEquals(0, tm2.tx75Domain());
    }

    @Test
    public void upgradeButtonUpdatesTheTm2ThroughItsBootloader() {
        Tm2InfoActivity screen = openAndRead(standIns.tm2);

        click(screen, R.id.upgrade_tm2_button);
        StandIns.run(100);
        // The upgrade button brings AceDfuActivity to the front for the TM2's bootloader.
        AceDfuActivity dfu = (AceDfuActivity) standIns.startInFront(screen);
        // The TM2's bootloader answers at its address + 1.
        assertEquals("TM2 1.2.7 C4:4F:33:00:00:02 TM2_1.2.8", text(dfu, R.id.carelock_model_value) + " "
                + text(dfu, R.id.fw_version_value) + " " + text(dfu, R.id.ble_address_value) + " "
                + ((Spinner) dfu.findViewById(R.id.firmware_selection_spinner)).getSelectedItem());

        click(dfu, R.id.dfu_start_button);
        // The DFU start must request a service within 10 s before the completion text is awaited.
        assertTrue(StandIns.startRequestedService(10000));
        String done = dfu.getString(R.string.dfu_status_completed);
        assertTrue(StandIns.waitFor(() -> done.equals(text(dfu, R.id.dfu_progress_info)), 20000));
        // The TM2 screen connects again and reads the new version.
        assertTrue(StandIns.waitFor(() -> "1.2.8".equals(text(screen, R.id.version_value)), 20000));
        // 128 is the firmware number shown as 1.2.8, just as 127 shows as 1.2.7 and 119 as 1.1.9.
        assertEquals(128, standIns.tm2.firmware);
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void firmwareBelow120IsNotSupportedAndTheUpgradeIsOffered() {
        // Firmware 119 with API 0; open() is used because no full read follows.
        StandInTm2 tm2 = new StandInTm2(OLD_TM2, 119, 0);
        StandInRadio.add(tm2);
        Tm2InfoActivity screen = open(tm2);

        // An alert whose message contains "not supported" is waited for, and its positive button
        // starts the upgrade.
        assertTrue(StandIns.waitFor(() -> dialogMessage().contains("not supported"), 8000));
        assertEquals("1.1.9", text(screen, R.id.version_value));
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);

        Intent dfu = shadowOf(screen).peekNextStartedActivity();
        assertEquals(AceDfuActivity.class.getName(), dfu.getComponent().getClassName());
        assertEquals("C4:4F:33:00:00:04", dfu.getStringExtra("DEVICE_ADDRESS"));   // the TM2's address + 1
        assertEquals(119, dfu.getIntExtra("EXTRAS_CURRENT_FW", -1));
        assertFalse(tm2.serial.equals(text(screen, R.id.serialNumber_value)));   // nothing more is read
    }

    @Test
    public void aConnectedLockRestrictsTheTm2ScreenAndReportsItsSignal() {
        // Set on the paired lock, so the RSSI shown is the lock's as the TM2 detects it.
        standIns.pairedLock.rssi = -75;
        Tm2InfoActivity screen = openAndRead(standIns.tm2WithLock);

        assertEquals(View.VISIBLE, screen.findViewById(R.id.restricted_mode_label).getVisibility());
        // Each restricted button is checked with its resource name as the message, so a failure
        // names the button.
        for (int id : new int[]{R.id.pair_button, R.id.reset_button, R.id.restart_button, R.id.upgrade_tm2_button, R.id.clear_button}) {
            assertFalse(screen.getResources().getResourceEntryName(id), screen.findViewById(id).isEnabled());
        }
        assertEquals(screen.getString(R.string.PAIRED_AND_CONNECTED), text(screen, R.id.paired_notPaired_Value));
        assertTrue(StandIns.waitFor(() -> "-75 dBm".equals(text(screen, R.id.this_device_rssi_value)), 5000));
        assertEquals(screen.getString(R.string.SIGNAL_STRENGTH_DETECTED_BY_TM2), text(screen, R.id.this_device_rssi_label));
    }

    @Test
    public void clearingAtApi2AndLaterWritesTheEmptyAddress() {
        standIns.pairedLock.inRange = false;   // a lock out of reach leaves the TM2 unrestricted
        StandInTm2 tm2 = standIns.tm2WithLock;
        Tm2InfoActivity screen = openAndRead(tm2);
        assertTrue(screen.findViewById(R.id.clear_button).isEnabled());

        click(screen, R.id.clear_button);
        assertTrue(StandIns.waitFor(() -> screen.getString(R.string.NOT_PAIRED)
                .equals(text(screen, R.id.paired_notPaired_Value)), 8000));
        assertNull(tm2.pairedLockAddress());
        // Exactly one commit is expected, and it comes from the clear.
        assertEquals(1, tm2.commits());
    }

    @Test
    public void api0EditsHoldoffTimeAndSingleResidentIds() {
        // API 0 firmware at 120: no rename, a holdoff time field, and a single id per resident
        // slot instead of a range.
        StandInTm2 tm2 = new StandInTm2(OLD_TM2, 120, 0);
        StandInRadio.add(tm2);
        Tm2InfoActivity screen = openAndRead(tm2);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.edit_tm2_name_button).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.holdoff_value).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.resident_max_id_0).getVisibility());

        click(screen, R.id.config_tx75_button);
        View dialog = dialogView(screen.getSupportFragmentManager(), "tx75_config_dialog");
        type(dialog, R.id.holdoff_time_value, "12");
        type(dialog, R.id.resident_start_id_2, "44");
        click(dialog, R.id.set_button);

        assertTrue(StandIns.waitFor(() -> tm2.tx75HoldoffTime() == 12 && tm2.residentIds(2)[0] == 44, 5000));
        // Resident slot 2 is stored with start and end both 44, because only the start field is
        // edited at API 0.
        assertArrayEquals(new int[]{44, 44}, tm2.residentIds(2));
        assertEquals("12", text(screen, R.id.holdoff_value));
        assertEquals("44", text(screen, R.id.resident_min_id_2));
    }

    // ------------------------------------------------------------------ helpers

    private StandInTm2 addOldTm2() {
        // Firmware 120, the lowest version the rule tests accept, with API version 1.
        StandInTm2 tm2 = new StandInTm2(OLD_TM2, 120, 1);
        StandInRadio.add(tm2);
        return tm2;
    }

    /** Taps the TM2 in a freshly scanned list and returns the screen that opens. */
    private Tm2InfoActivity open(StandInTm2 tm2) {
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        standIns.screens.add(scan);
        // The card is waited for because the list fills in from scanning.
        assertTrue(tm2.address + " listed", StandIns.waitFor(() -> StandIns.card(scan, tm2.address) != null, 5000));
        StandIns.card(scan, tm2.address).performClick();
        // startInFront returns the activity that the list started, cast to the TM2 screen.
        return (Tm2InfoActivity) standIns.startInFront(scan);
    }

    /** Waits until the screen has connected and read the TM2 (a dialog fragment may stay open). */
    private static void waitUntilRead(Tm2InfoActivity screen, StandInTm2 tm2) {
        // Reading counts as done once the serial is shown and no plain dialog is showing; 15 s
        // covers connecting as well as reading.
        assertTrue("read", StandIns.waitFor(() -> tm2.serial.equals(text(screen, R.id.serialNumber_value))
                && !showing(ShadowDialog.getLatestDialog()), 15000));
    }

    /** Opens the TM2's screen and waits until it has connected and read the TM2. */
    private Tm2InfoActivity openAndRead(StandInTm2 tm2) {
        Tm2InfoActivity screen = open(tm2);
        waitUntilRead(screen, tm2);
        return screen;
    }

    private static boolean showing(Dialog dialog) {
        // Accepts null, so callers can pass getLatestDialog when no dialog was ever shown.
        return dialog != null && dialog.isShowing();
    }

    /** The message of the alert dialog on screen, or "". */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives "" when no dialog is showing or the dialog has no message view.
        TextView message = showing(dialog) ? dialog.findViewById(android.R.id.message) : null;
        return message == null ? "" : message.getText().toString();
    }

    private static void clickLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the work posted by the dialog button run before the test goes on.
        StandIns.run(100);
    }

    /** The view of the dialog fragment shown under tag, once it is shown. */
    private static View dialogView(FragmentManager fragments, String tag) {
        // The one-element array lets the lambda hand the found fragment back out.
        Fragment[] found = new Fragment[1];
        assertTrue(tag, StandIns.waitFor(() -> {
            found[0] = fragments.findFragmentByTag(tag);
            // A fragment can be found by its tag before it has created its view, so both
            // conditions are required.
            return found[0] != null && found[0].getView() != null;
        }, 3000));
        return found[0].getView();
    }

    /** True when nothing is due on the main looper within the next 10 ms. */
    private static boolean mainLooperIdleForMoreThan10Ms() {
        // getNextScheduledTaskTime is zero when nothing is queued; otherwise it is compared with
        // the uptime, e.g. a task at 1025 ms with an uptime of 1010 gives 15 and counts as idle.
        Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
        return next.isZero() || next.toMillis() - SystemClock.uptimeMillis() > 10;
    }

    private static void click(Activity screen, int id) {
        // Searches the activity's content view, so both overloads share the enabled check.
        click(screen.findViewById(android.R.id.content), id);
    }

    private static void click(View parent, int id) {
        View button = parent.findViewById(id);
        // Fails the test if the button is disabled, so no test passes by pressing a button the
        // user could not press.
        assertTrue(button.isEnabled());
        button.performClick();
        StandIns.run(100);
    }

    private static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    /** Picks the entry with the given text in a SetPortDialog and confirms it. */
    private static void pick(View dialog, int pickerId, String entry) {
        NumberPicker picker = dialog.findViewById(pickerId);
        // The picker's value is set to the index of the entry's text among its displayed values.
        picker.setValue(Arrays.asList(picker.getDisplayedValues()).indexOf(entry));
        click(dialog, R.id.set_button);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
