/*
 * Checks that NfcEmulatorService, fed command APDUs directly, accepts a lock address only as the
 * frame right after a SELECT of the Carelock AID, and then routes it by what the app has in front.
 * A resumed device list opens that lock's AceInfoActivity. Another screen of the app gets a
 * CarelockNfcTrigger that asks the user to go back. With no screen in front, the saved NFC action
 * picks either the trigger or the list. Trigger tests register a fresh Tm2AcePairingService binder
 * before each tap, build the trigger from the intent the app started, and then watch the spinner
 * dialog and the locks' admin-mode flag until the trigger finishes.
 */
package se.dravavia.carelockconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandInAceLock;
import stubs.StandInRadio;
import stubs.StandInTm2;

/**
 * An NFC tap (the phone as a card, jobs 32 to 34): the test does the system's part of HCE by
 * handing the reader's APDUs to NfcEmulatorService, and binds Tm2AcePairingService for
 * CarelockNfcTrigger as the system would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class NfcTest {
    /**
     * 13 bytes: class 00, INS A4 (SELECT), P1 04 to select by name, P2 00, Lc 08 and the eight
     * ASCII bytes of the name. Index 12 is the final 'k'.
     */
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x08, 'C', 'a', 'r', 'e', 'l', 'o', 'c', 'k'};
    /**
     * ISO 7816 success status word, the service's answer to an accepted frame.
     */
    private static final byte[] OK = {(byte) 0x90, 0x00};
    /**
     * What the service returns for every frame it does not accept, as the tests below assert.
     */
    private static final byte[] REFUSED = {0x00, 0x00};
    /**
     * Tapped by the admin-mode tests; it differs from every address StandIns registers, so each
     * test adds its own lock here.
     */
    private static final String UZ = "18:E2:88:00:00:0E";

    /**
     * Built fresh per test; its constructor clears the radio and re-adds the default devices, so
     * locks added by one test do not reach the next.
     */
    private StandIns standIns;
    private Application app;
    /**
     * Keeps the selection state between frames, so every frame of a test must go to this one
     * instance; a new one per test starts unselected.
     */
    private NfcEmulatorService nfc;

    @Before
    public void setUp() {
        standIns = new StandIns();
        app = RuntimeEnvironment.getApplication();
        nfc = Robolectric.buildService(NfcEmulatorService.class).create().get();
    }

    /** The reader's address frame: the lock's MAC, last byte first. */
    private static byte[] reversed(String mac) {
        byte[] frame = new byte[6];
        for (int i = 0; i < 6; i++) {
            // Each octet starts at 3*i because of the colons, and octet i goes to slot 5-i:
            // "18:E2:88:00:00:0E" becomes 0E 00 00 88 E2 18. The text must have the 17-character
            // form of six two-digit hex octets.
            frame[5 - i] = (byte) Integer.parseInt(mac.substring(3 * i, 3 * i + 2), 16);
        }
        return frame;
    }

    /** A reader taps: SELECT, then the address. */
    private void tap(String mac) {
        // Both frames must be answered OK; a refusal fails the test here, before any routing is
        // checked.
        assertArrayEquals(OK, nfc.processCommandApdu(SELECT, null));
        assertArrayEquals(OK, nfc.processCommandApdu(reversed(mac), null));
        // Runs the main looper for 100 ms so the work the address sets off is handled before
        // callers look for a started activity.
        StandIns.run(100);
    }

    private static String spinnerText() {
        // Null when no dialog was shown or the latest one is dismissed; a showing dialog must
        // contain spinner_status_text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                ? ((TextView) dialog.findViewById(R.id.spinner_status_text)).getText().toString() : null;
    }

    /** The tap starts CarelockNfcTrigger (nothing of the app in front, NFC action 0), which runs. */
    private CarelockNfcTrigger tapForAdminMode(String mac) {
        // The user opened the app and left it: none of its screens is in front.
        Robolectric.buildActivity(DeviceScanActivity.class).setup().pause().stop().destroy();
        return tapWithNoScreenInFront(mac);
    }

    /** As tapForAdminMode; the system creates the pairing service anew for the trigger that binds it. */
    private CarelockNfcTrigger tapWithNoScreenInFront(String mac) {
        // A new service per trigger; its binder is mapped for bindService before the tap, so the
        // trigger binds this instance.
        Tm2AcePairingService service = Robolectric.buildService(Tm2AcePairingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Tm2AcePairingService.class), service.onBind(null));
        tap(mac);
        // Read from the application, not from an activity, because no screen of the app is open to
        // start it.
        Intent trigger = shadowOf(app).getNextStartedActivity();
        assertEquals(CarelockNfcTrigger.class.getName(), trigger.getComponent().getClassName());
        // setup takes the trigger through create, start and resume, so it is running when
        // returned.
        return Robolectric.buildActivity(CarelockNfcTrigger.class, trigger).setup().get();
    }

    // ------------------------------------------------------------------ job 32

    @Test
    public void tapWithTheListInFrontOpensThatLocksScreen() {
        assertTrue(app instanceof MyApplication);
        DeviceScanActivity list = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        // Gives the scan 1.5 s of looper time to list the default devices before the tap.
        StandIns.run(1500);

        tap(StandIns.LOCK);

        // With the list resumed, the lock's screen is started from the list itself, so the intent
        // is read from the list's shadow.
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(AceInfoActivity.class.getName(), opened.getComponent().getClassName());
        // The address reaches AceInfoActivity in the uppercase colon form StandIns.LOCK uses.
        assertEquals(StandIns.LOCK, opened.getStringExtra("DEVICE_ADDRESS"));
    }

    @Test
    public void tapWithAnotherScreenInFrontAsksToGoBackToTheList() {
        ActivityController<DeviceScanActivity> list = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        StandIns.run(1500);
        // Opening the W9 card and putting its screen in front leaves the list paused behind
        // another screen of the app.
        StandIns.card(list.get(), StandIns.W9).performClick();
        list.pause();
        StandIns.startNext(list.get());

        tap(StandIns.LOCK);

        Intent trigger = shadowOf(app).getNextStartedActivity();
        assertEquals(CarelockNfcTrigger.class.getName(), trigger.getComponent().getClassName());
        // True because a screen of the app is open; the trigger answers it with the message
        // checked below.
        assertTrue(trigger.getBooleanExtra(NfcEmulatorService.CHILD_ACTIVITY_IS_STARTED, false));
        Robolectric.buildActivity(CarelockNfcTrigger.class, trigger).setup();
        assertTrue(spinnerText().startsWith("Please navigate back to the list"));
    }

    // ------------------------------------------------------------------ job 34

    @Test
    public void nfcActionPickedInTheListDecidesWhatATapOutsideTheAppStarts() {
        ActivityController<DeviceScanActivity> list = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        // Stopped but not destroyed: no screen is in front, so the saved NFC action decides where
        // the tap goes.
        list.pause().stop();

        tap(StandIns.LOCK);
        Intent trigger = shadowOf(app).getNextStartedActivity();
        assertEquals(CarelockNfcTrigger.class.getName(), trigger.getComponent().getClassName());
        assertFalse(trigger.getBooleanExtra(NfcEmulatorService.CHILD_ACTIVITY_IS_STARTED, false));
        // The trigger gets the address lowercased, unlike the uppercase form the list hands to
        // AceInfoActivity.
        assertEquals(StandIns.LOCK.toLowerCase(), trigger.getStringExtra(NfcEmulatorService.BLE_ADDRESS));

        // Resumed again so the spinner can be changed; item 1 is the other NFC action.
        list.start().resume();
        ((Spinner) list.get().findViewById(R.id.nfc_action_spinner)).setSelection(1);
        // Runs the looper so the new selection takes effect before the list leaves the front.
        StandIns.run(100);
        list.pause().stop();

        tap(StandIns.LOCK);
        Intent launcher = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), launcher.getComponent().getClassName());
        // With action 1 the list is started with NFC_BLE_ADDRESS_RECEIVED in place of the trigger,
        // carrying the same lowercased address.
        assertEquals(NfcEmulatorService.NFC_BLE_ADDRESS_RECEIVED, launcher.getAction());
        assertEquals(StandIns.LOCK.toLowerCase(), launcher.getStringExtra(NfcEmulatorService.BLE_ADDRESS));
    }

    @Test
    public void addressIsTakenOnlyRightAfterASelectOfCarelock() {
        // With the list destroyed, an accepted address starts a trigger, so the checks at the end
        // can count started activities.
        Robolectric.buildActivity(DeviceScanActivity.class).setup().pause().stop().destroy();
        byte[] address = reversed(StandIns.LOCK);
        byte[] otherAid = SELECT.clone();
        // Same length and Lc, but the last name byte changes, so the SELECT names another
        // application.
        otherAid[12] = 'x';

        // Three refusals: an address with no SELECT, a SELECT of another AID, and an address after
        // that failed SELECT.
        assertArrayEquals(REFUSED, nfc.processCommandApdu(address, null));
        assertArrayEquals(REFUSED, nfc.processCommandApdu(otherAid, null));
        assertArrayEquals(REFUSED, nfc.processCommandApdu(address, null));
        // A frame of another length after the SELECT is refused and ends the selection.
        assertArrayEquals(OK, nfc.processCommandApdu(SELECT, null));
        assertArrayEquals(REFUSED, nfc.processCommandApdu(new byte[5], null));
        assertArrayEquals(REFUSED, nfc.processCommandApdu(address, null));
        // A reader that leaves must select again.
        assertArrayEquals(OK, nfc.processCommandApdu(SELECT, null));
        nfc.onDeactivated(NfcEmulatorService.DEACTIVATION_LINK_LOSS);
        // Link loss clears the selection just as the wrong-length frame did.
        assertArrayEquals(REFUSED, nfc.processCommandApdu(address, null));
        StandIns.run(100);
        // None of the refused frames started anything.
        assertNull(shadowOf(app).getNextStartedActivity());

        // One address per SELECT.
        tap(StandIns.LOCK);
        // A second address after one SELECT is refused, and the tap starts exactly one trigger.
        assertArrayEquals(REFUSED, nfc.processCommandApdu(address, null));
        StandIns.run(100);
        assertEquals(CarelockNfcTrigger.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ------------------------------------------------------------------ job 33

    @Test
    public void tapsOnTwoUzLocksInARowPutEachInAdminMode() {
        // Two locks at consecutive addresses, added straight to the radio so each tap reaches its
        // lock without a TM2.
        StandInAceLock uz = new StandInAceLock(UZ, 14, "1.1.0", null);
        StandInAceLock next = new StandInAceLock("18:E2:88:00:00:0F", 14, "1.1.0", null);
        StandInRadio.add(uz);
        StandInRadio.add(next);

        CarelockNfcTrigger trigger = tapForAdminMode(UZ);
        // Finishing marks the end of the trigger's work; up to 15 s of looper and real time is
        // allowed while the connection runs on other threads.
        assertTrue(StandIns.waitFor(trigger::isFinishing, 15000));
        assertTrue(uz.isAdminMode());
        // No dialog is left on success, unlike the failure case below.
        assertNull(spinnerText());
        // Pause, stop and destroy, so the second tap finds no screen in front.
        standIns.close(trigger);

        // The next lock, right after: the closed trigger is no screen in front.
        CarelockNfcTrigger nextTrigger = tapWithNoScreenInFront(next.address);
        assertTrue(StandIns.waitFor(nextTrigger::isFinishing, 15000));
        assertTrue(next.isAdminMode());
    }

    @Test
    public void tapOnAUzBehindItsTm2PutsItInAdminMode() {
        StandInAceLock uz = new StandInAceLock(UZ, 14, "1.1.0", null);
        StandInTm2 tm2 = new StandInTm2("C4:4F:33:00:00:0E");
        // Only the TM2 goes into the radio, so the UZ can be reached only through it.
        tm2.pair(uz, null);
        StandInRadio.add(tm2);

        CarelockNfcTrigger trigger = tapForAdminMode(UZ);

        assertTrue(StandIns.waitFor(trigger::isFinishing, 15000));
        assertTrue(uz.isAdminMode());
    }

    @Test
    public void backDuringTheSearchLeavesALockFoundLaterAlone() {
        StandInAceLock uz = new StandInAceLock(UZ, 14, "1.1.0", null);
        CarelockNfcTrigger trigger = tapForAdminMode(UZ);
        // Waits for the search phase while the lock is still absent from the radio.
        assertTrue(StandIns.waitFor(() -> "Searching for Carelock".equals(spinnerText()), 5000));

        trigger.onBackPressed();
        standIns.close(trigger);
        // The lock appears only after back and close, so a search still running would find it
        // within the 3 s below.
        StandInRadio.add(uz);
        StandIns.run(3000);

        assertFalse(uz.isAdminMode());
    }

    @Test
    public void triggerWithAnotherNfcActionSavedQuitsWithoutTouchingTheLock() {
        StandInAceLock uz = new StandInAceLock(UZ, 14, "1.1.0", null);
        StandInRadio.add(uz);
        Robolectric.buildActivity(DeviceScanActivity.class).setup().pause().stop().destroy();
        Tm2AcePairingService service = Robolectric.buildService(Tm2AcePairingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, Tm2AcePairingService.class), service.onBind(null));
        // As in tapWithNoScreenInFront, but the trigger is built by hand so the setting can change
        // between the tap and the trigger's start.
        tap(UZ);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The user picks the other NFC action before the trigger comes up.
        app.getSharedPreferences("App settings", Context.MODE_PRIVATE).edit().putInt("NFC action", 1).commit();

        CarelockNfcTrigger trigger = Robolectric.buildActivity(CarelockNfcTrigger.class, intent).setup().get();
        StandIns.run(3000);

        // The setting in force when the trigger starts wins over the one at tap time.
        assertTrue(trigger.isFinishing());
        assertFalse(uz.isAdminMode());
    }

    @Test
    public void adminModeThatCantBeHadIsShownAsFailed() {
        // An ACE Home takes the master key but has no admin-mode command.
        standIns.lock.setAdminMode(false);
        // The default lock with admin mode switched off in the radio.
        CarelockNfcTrigger trigger = tapForAdminMode(StandIns.LOCK);
        assertTrue(StandIns.waitFor(() -> "Failed to enter admin-mode!".equals(spinnerText()), 15000));
        assertFalse(standIns.lock.isAdminMode());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the OK click finish the trigger.
        StandIns.run(100);
        assertTrue(trigger.isFinishing());

        // A TM2 below API 2 can't say which lock it relays.
        StandInAceLock uz = new StandInAceLock(UZ, 14, "1.1.0", null);
        StandInTm2 oldTm2 = new StandInTm2("C4:4F:33:00:00:0E", 127, 1);
        oldTm2.pair(uz, null);
        StandInRadio.add(oldTm2);
        // A second trigger; the first has finished, so no screen is in front.
        tapForAdminMode(UZ);
        assertTrue(StandIns.waitFor(() -> "Failed to enter admin-mode!".equals(spinnerText()), 15000));
        assertFalse(uz.isAdminMode());
    }
}
