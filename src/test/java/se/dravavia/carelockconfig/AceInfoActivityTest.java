package se.dravavia.carelockconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.CldServer;
import stubs.StandInAceLock;
import stubs.StandInRadio;

/**
 * The lock screen driven as the user drives it: the launcher lists the stand-ins, a tap on the
 * lock's card opens AceInfoActivity, which connects, logs in and reads the lock; the test then uses
 * the screen's own views and dialogs and checks what the screen shows and what the lock now holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AceInfoActivityTest {
    /**
     * Upper bound in milliseconds for the slow waits: a full read of the lock, a reconnection, a
     * failed login or a dialog to appear. Each is passed to StandIns.waitFor.
     */
    private static final long READ_MS = 60000;
    /**
     * Upper bound in milliseconds for a single round trip: one command and the screen or lock
     * reacting to it.
     */
    private static final long REPLY_MS = 20000;
    private static final byte[] KEY = "fedcba9876543210".getBytes();

    /**
     * Built fresh in setUp for every test. Tests read its default lock and its TM2 through its
     * fields.
     */
    private StandIns standIns;
    /**
     * Set only through startCld, so tearDown stops a server only in the tests that started one.
     */
    private CldServer cld;
    /** The screens a test opened, left as the user leaves them: each closes its Bluetooth link. */
    private final List<Activity> screens = new ArrayList<>();

    /**
     * Runs before each test so no state from an earlier test leaks in.
     */
    @Before
    public void setUp() {
        standIns = new StandIns();
        // The kept keys live in a static map that outlives a single test. keepFixedKey fills it,
        // and a key left over would change how a later screen logs in.
        DeviceScanActivity.sAceFixedKeys.clear();
    }

    @After
    public void tearDown() {
        for (Activity screen : screens) {
            screen.finish();
        }
        // The wait's result is not asserted: tearDown proceeds even if a screen is slow to finish.
        StandIns.waitFor(() -> screens.stream().allMatch(Activity::isFinishing), REPLY_MS);
        // Stops only a server this test started through startCld.
        if (cld != null) {
            StandIns.stopCld(cld);
        }
        // Some tests switch to FULL or turn on the debug UI. The other tests expect LIGHT with the
        // debug UI off, so both are put back here.
        DeviceScanActivity.appType = DeviceScanActivity.AppTypes.LIGHT;
        DeviceScanActivity.debugUiMode = false;
        // A screen may leave its last alert showing: leave none showing for the next test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing are dismissed. ShadowDialog keeps dialogs that were
            // already closed in its list as well.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    // ------------------------------------------------------------------ job 3: connect and log in

    @Test
    public void fixedKeyKeptByTheLauncherLogsIn() {
        // The lock is not in Admin-mode but holds KEY, so the only way in is the key the launcher
        // kept for it.
        StandInAceLock lock = addLock("18:E2:88:00:00:03", 5, "2.4.8", KEY, false);
        // The kept key matches the lock's own key.
        keepFixedKey(lock.address, KEY);

        AceInfoActivity screen = open(lock.address);

        // The serial number is one of the values read during login, so its text proves the login
        // worked.
        awaitRead(screen);
        assertEquals("S88000003", text(screen, R.id.serial_number_value));
        // A refused login would have finished the screen.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void lockWithoutAdminModeOrKeyIsRefused() {
        // The default lock leaves Admin-mode, and setUp cleared all kept keys, so the screen has
        // no way to log in.
        standIns.lock.setAdminMode(false);

        AceInfoActivity screen = open(StandIns.LOCK);

        AlertDialog alert = awaitAlert("You must put the lock in Admin-mode!");
        // The alert's positive button is the only way the test leaves the refusal. It must finish
        // the screen with a cancelled result.
        click(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(StandIns.waitFor(screen::isFinishing, REPLY_MS));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void wrongFixedKeyIsClearedInTheResult() {
        StandInAceLock lock = addLock("18:E2:88:00:00:03", 5, "2.4.8", KEY, false);
        // A kept key that differs from KEY, the key the lock holds.
        keepFixedKey(lock.address, "0000000000000000".getBytes());

        AceInfoActivity screen = open(lock.address);

        // READ_MS rather than REPLY_MS, because the screen first has to try the key and see it
        // fail.
        assertTrue(StandIns.waitFor(screen::isFinishing, READ_MS));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // An empty FIXED_KEY array in the result tells the launcher to drop the wrong key it kept.
        // A missing extra would make getByteArrayExtra return null and fail this check.
        assertArrayEquals(new byte[0], shadowOf(screen).getResultIntent().getByteArrayExtra("FIXED_KEY"));
    }

    @Test
    public void lockBehindATm2IsReadThroughTheTm2() {
        // openCard rather than open, because the TM2's card opens the TM2 screen, not
        // AceInfoActivity.
        Activity tm2Screen = openCard(StandIns.TM2_WITH_LOCK);
        View configAce = tm2Screen.findViewById(R.id.config_ace_button);
        // The TM2 screen shows the button once it has read the TM2.
        assertTrue(StandIns.waitFor(() -> configAce.getVisibility() == View.VISIBLE && configAce.isEnabled(), READ_MS));
        tap(configAce);
        // The TM2 screen starts the lock screen by intent. startNext launches that recorded
        // intent.
        assertTrue(StandIns.waitFor(() -> shadowOf(tm2Screen).peekNextStartedActivity() != null, REPLY_MS));
        AceInfoActivity screen = (AceInfoActivity) StandIns.startNext(tm2Screen);
        // Added by hand so tearDown finishes this screen as well.
        screens.add(screen);

        awaitRead(screen);
        // Model and firmware here are those of the lock paired behind the TM2, not of the default
        // lock.
        assertEquals("Gate Mini", text(screen, R.id.carelock_model_value));
        assertEquals("1.0.5", text(screen, R.id.fw_version_value));
        // Through the TM2 the paired lock is not in Admin-mode: NO_UNLOCK.
        assertFalse(screen.findViewById(R.id.unlock_button).isEnabled());
        // The restricted-mode label goes with the disabled unlock button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.restricted_mode_label).getVisibility());

        // Job 9 through the TM2: the TM2's own output power, under "Show more".
        tap(screen.findViewById(R.id.expand_collapse_rssi_button));
        // The connected-device controls belong to the TM2, unlike the this-device controls used in
        // outputPowerButtonsStepTheLocksTxPower.
        View tm2Decrease = screen.findViewById(R.id.connected_device_decrease_output_power_button);
        assertTrue(StandIns.waitFor(tm2Decrease::isEnabled, REPLY_MS));
        tap(tm2Decrease);
        assertTrue(StandIns.waitFor(() -> "-4 dBm".equals(text(screen, R.id.connected_device_output_power_value)), REPLY_MS));
        assertEquals(-4, standIns.tm2WithLock.txPower());
    }

    // ------------------------------------------------------------------ job 4: show and follow the lock

    @Test
    public void showsWhatTheLockHoldsAndFollowsIt() {
        // The default lock is in Admin-mode, so no key is needed.
        AceInfoActivity screen = open(StandIns.LOCK);

        awaitRead(screen);
        assertEquals("ACE Home", text(screen, R.id.carelock_model_value));
        assertEquals("2.4.8", text(screen, R.id.fw_version_value));
        assertEquals("3.600 V (Good)", text(screen, R.id.battery_voltage_value));
        assertEquals(5, spinner(screen, R.id.hold_time_seconds_spinner).getSelectedItemPosition());
        assertEquals(10, spinner(screen, R.id.autolock_delay_seconds_spinner).getSelectedItemPosition());

        standIns.lock.setBatteryMillivolts(3300);
        // 3300 mV is shown as 3.300 V and rated Low, where 3600 mV was rated Good.
        assertTrue(StandIns.waitFor(() -> "3.300 V (Low)".equals(text(screen, R.id.battery_voltage_value)), REPLY_MS));
    }

    // ------------------------------------------------------------------ job 5: lock and unlock

    @Test
    public void unlockAndLockButtonsMoveTheBolt() {
        AceInfoActivity screen = open(StandIns.LOCK);
        awaitRead(screen);

        tap(screen.findViewById(R.id.unlock_button));
        assertTrue(StandIns.waitFor(() -> !standIns.lock.isLocked(), REPLY_MS));
        tap(screen.findViewById(R.id.lock_button));
        assertTrue(StandIns.waitFor(standIns.lock::isLocked, REPLY_MS));
    }

    // ------------------------------------------------------------------ job 6: settings

    @Test
    public void editedSettingsAreStoredAndMarkedAgainstTheDefaults() {
        AceInfoActivity screen = open(StandIns.LOCK);
        awaitRead(screen);
        // These markers are visible when a setting differs from its default.
        View soundMarker = screen.findViewById(R.id.unlock_sound_not_default_value);
        View reedMarker = screen.findViewById(R.id.reed_switch_not_default_value);
        // The lock's unlock sound 1 is not the default 3; its magnetic sensor is off as by default.
        assertEquals(View.VISIBLE, soundMarker.getVisibility());
        assertEquals(View.INVISIBLE, reedMarker.getVisibility());

        // setSelection acts as if the user had picked spinner position 4.
        spinner(screen, R.id.unlock_sound_spinner).setSelection(4);
        // The tap turns the magnetic sensor on.
        tap(screen.findViewById(R.id.reed_switch));

        assertTrue(StandIns.waitFor(() -> reedMarker.getVisibility() == View.VISIBLE
                && soundMarker.getVisibility() == View.INVISIBLE, REPLY_MS));
        // Spinner position 4 is stored as CONFIG_AUDIO_VOLUME 3, the default, so the sound marker
        // hides. The reed value 1 (on) is not the default, so that marker shows.
        assertEquals(3, standIns.lock.setting(AceApi.CONFIG_AUDIO_VOLUME));
        assertEquals(1, standIns.lock.setting(AceApi.CONFIG_REED));
        // The spinner keeps position 4 after the lock confirms, so the screen has not reselected
        // the old value.
        assertEquals(4, spinner(screen, R.id.unlock_sound_spinner).getSelectedItemPosition());
        assertEquals(screen.getString(R.string.SWITCH_FEATURE_ON), text(screen, R.id.reed_switch_label));
    }

    // ------------------------------------------------------------------ job 7: clock and UTC offset

    @Test
    public void clockAndUtcOffsetAreSetFromThePickersAndSyncedWithThePhone() {
        AceInfoActivity screen = open(StandIns.LOCK);
        awaitRead(screen);
        View changeTime = screen.findViewById(R.id.change_time_button);
        // The button is enabled only once the screen can set the clock.
        assertTrue(StandIns.waitFor(changeTime::isEnabled, REPLY_MS));

        tap(changeTime);
        // Tapping the button shows a date picker first.
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.getDatePicker().updateDate(2030, Calendar.JANUARY, 15);
        // Clicking also idles the main looper, so the time picker is already showing on the next
        // line.
        click(datePicker.getButton(DialogInterface.BUTTON_POSITIVE));
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(10, 30);
        click(timePicker.getButton(DialogInterface.BUTTON_POSITIVE));
        // After the time comes a dialog for the UTC offset.
        AlertDialog offsetDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The NumberPicker is found by its class because the dialog's layout gives the test no id
        // for it.
        NumberPicker offset = (NumberPicker) find(offsetDialog.getWindow().getDecorView(), NumberPicker.class);
        // The picker starts at the lock's current offset, 1.
        assertEquals(1, offset.getValue());
        offset.setValue(2);
        click(offsetDialog.getButton(DialogInterface.BUTTON_POSITIVE));

        // Built in the JVM's default time zone, as the screen's pickers use the phone's local
        // time.
        long picked = new GregorianCalendar(2030, Calendar.JANUARY, 15, 10, 30).getTimeInMillis();
        // A 2-minute margin (120000 ms) allows for the lock's clock running on between the set and
        // the check.
        assertTrue(StandIns.waitFor(() -> Math.abs(standIns.lock.clock() - picked) < 120000, REPLY_MS));
        // The prefix "10:3" accepts any minute from 30 to 39, so the check still holds while the
        // shown clock advances.
        assertTrue(StandIns.waitFor(() -> text(screen, R.id.local_time_value).startsWith("2030-01-15 10:3")
                && "2".equals(text(screen, R.id.utc_offset_value)), REPLY_MS));
        assertEquals(2, standIns.lock.setting(AceApi.CONFIG_UTC_OFFSET));

        tap(changeTime);
        // The date picker's neutral button sets the lock to the phone's time, with no further
        // dialogs.
        click(((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
        assertTrue(StandIns.waitFor(() -> Math.abs(standIns.lock.clock() - System.currentTimeMillis()) < 120000, REPLY_MS));
    }

    // ------------------------------------------------------------------ job 8: battery type

    @Test
    public void batteryTypeIsChosenInItsDialog() {
        AceInfoActivity screen = open(StandIns.LOCK);
        awaitRead(screen);

        // Battery type is changed only through this dialog.
        tap(screen.findViewById(R.id.change_battery_type_button));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioButton autoAa = dialog.findViewById(R.id.battery_type_aa_radio_button);
        // LIGHT offers an ACE the two automatic types only.
        assertEquals(View.GONE, dialog.findViewById(R.id.battery_type_force_aa_radio_button).getVisibility());
        // Checking the radio button stands in for the user's tap on it.
        autoAa.setChecked(true);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));

        assertTrue(StandIns.waitFor(() -> standIns.lock.setting(AceApi.CONFIG_BATTERY_TYPE) == AceApi.NEW_BATTERY_TYPE_AUTO_AA, REPLY_MS));
        assertTrue(StandIns.waitFor(() -> screen.getString(R.string.batteryTypeAlkaline).equals(text(screen, R.id.battery_type_value)), REPLY_MS));
    }

    // ------------------------------------------------------------------ job 9: output power

    @Test
    public void outputPowerButtonsStepTheLocksTxPower() {
        AceInfoActivity screen = open(StandIns.LOCK);
        awaitRead(screen);
        // These controls step the lock's own power, not that of a device behind it.
        View decrease = screen.findViewById(R.id.this_device_decrease_output_power_button);

        tap(decrease);
        assertTrue(StandIns.waitFor(() -> "-4 dBm".equals(text(screen, R.id.this_device_output_power_value)), REPLY_MS));
        assertEquals(-4, (byte) standIns.lock.setting(AceApi.CONFIG_TX_POWER));

        // One increase from -4 dBm goes back to 0 dBm.
        tap(screen.findViewById(R.id.this_device_increase_output_power_button));
        assertTrue(StandIns.waitFor(() -> "0 dBm".equals(text(screen, R.id.this_device_output_power_value)), REPLY_MS));
        assertEquals(0, standIns.lock.setting(AceApi.CONFIG_TX_POWER));
        // Neither change may end the session.
        assertFalse(screen.isFinishing());
    }

    // ------------------------------------------------------------------ job 10: custom MAC and secret

    @Test
    public void customMacAndSecretDialogIsNotOfferedInLight() {
        AceInfoActivity screen = open(StandIns.LOCK);
        awaitRead(screen);
        // The latest dialog before the long click, which may be null. Any new dialog would replace
        // it.
        Dialog before = ShadowDialog.getLatestDialog();

        // performLongClick returns false when no long-click listener handled the press. In LIGHT
        // nothing opens.
        assertFalse(screen.findViewById(R.id.ble_address_value).performLongClick());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void customSecretAndMacAreSetInFull() {
        // Only FULL offers the custom MAC and secret dialog.
        DeviceScanActivity.appType = DeviceScanActivity.AppTypes.FULL;
        AceInfoActivity screen = open(StandIns.LOCK);
        awaitRead(screen);

        // A long click on the BLE address opens the dialog.
        assertTrue(screen.findViewById(R.id.ble_address_value).performLongClick());
        AlertDialog macDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(macDialog.findViewById(R.id.generate_new_secret_button));
        assertTrue(StandIns.waitFor(() -> standIns.lock.customSecret() != null, REPLY_MS));
        AlertDialog secret = awaitAlert("This is the generated custom Secret:\n"
                + java.util.Base64.getEncoder().encodeToString(standIns.lock.customSecret()));
        // Neutral closes the secret alert, so the MAC dialog beneath can be used again.
        click(secret.getButton(DialogInterface.BUTTON_NEUTRAL));

        ((TextView) macDialog.findViewById(R.id.new_mac_address_text)).setText("18:E2:88:AB:CD:EF");
        tap(macDialog.findViewById(R.id.set_mac_address_button));
        assertTrue(StandIns.waitFor(() -> "18:E2:88:AB:CD:EF".equals(standIns.lock.customMac()), REPLY_MS));
        // The lock takes its new address once the phone lets go; the screen finds it again.
        assertTrue(StandIns.waitFor(() -> "18:E2:88:AB:CD:EF".equals(standIns.lock.currentAddress())
                && "18:E2:88:AB:CD:EF".equals(text(screen, R.id.ble_address_value)), READ_MS));
    }

    // ------------------------------------------------------------------ job 11: quick config and "Fix all"

    @Test
    public void fixAllWritesTheDefaultSettingsAndTheFirmwareToTheCld() throws Exception {
        // The newest ACE firmware in the app is 2.5.0; the CLD still has 2.4.9 for the lock.
        StandInAceLock lock = addLock("18:E2:88:00:00:05", 5, "2.5.0", null, true);
        // The local variable hides the field of the same name, and startCld assigns that field
        // too, so tearDown still stops this server.
        CldServer cld = startCld();
        // The CLD holds this lock with firmware 2.4.9, which differs from the 2.5.0 the lock runs.
        cld.addLock(lock.address, "S88000005", 5, "2.4.9", KEY);
        // 2.5.0 is registered for product 5, so it can be recorded as the lock's version.
        cld.registerFirmware(5, "2.5.0");
        AceInfoActivity screen = open(lock.address);
        awaitRead(screen);
        // The lock's sound setting is not the default before the fix.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.unlock_sound_not_default_value).getVisibility());

        View fixAll = awaitQuickConfig(screen);
        // awaitQuickConfig leaves the quick config dialog as the latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("2.5.0", ((TextView) dialog.findViewById(R.id.fw_version_device_value)).getText().toString());
        assertEquals("2.4.9", ((TextView) dialog.findViewById(R.id.fw_version_cld_value)).getText().toString());
        // The dialog sums up the marked settings as "Not default".
        assertEquals("Not default", ((TextView) dialog.findViewById(R.id.default_settings_value)).getText().toString());
        tap(fixAll);

        assertTrue(StandIns.waitFor(() -> lock.setting(AceApi.CONFIG_AUDIO_VOLUME) == 3, REPLY_MS));
        // READ_MS, since the marker follows only after the settings have been read back.
        assertTrue(StandIns.waitFor(() -> screen.findViewById(R.id.unlock_sound_not_default_value).getVisibility() == View.INVISIBLE, READ_MS));
        // The CLD's record moves to the firmware the lock runs.
        assertTrue(StandIns.waitFor(() -> "2.5.0".equals(cld.getLock(lock.address).mainVersion), READ_MS));
        // The fix must leave the lock's product id as it was.
        assertEquals(5, lock.productId());
    }

    @Test
    public void fixAllUpdatesOldFirmwareThroughTheDfuScreen() throws Exception {
        // The lock runs 2.4.8 while the newest ACE firmware is 2.5.0, so Fix all needs an update.
        startCld().addLock(StandIns.LOCK, "S88000001", 5, "2.4.8", KEY);
        AceInfoActivity screen = open(StandIns.LOCK);
        awaitRead(screen);

        tap(awaitQuickConfig(screen));

        assertTrue(StandIns.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, REPLY_MS));
        // getNextStartedActivity removes the intent from the queue, unlike
        // peekNextStartedActivity.
        Intent dfu = shadowOf(screen).getNextStartedActivity();
        assertEquals(AceDfuActivity.class.getName(), dfu.getComponent().getClassName());
        // AUTO_UPDATE tells the DFU screen the update came from Fix all.
        assertTrue(dfu.getBooleanExtra("AUTO_UPDATE", false));
        assertEquals(StandIns.LOCK, dfu.getStringExtra("DEVICE_ADDRESS"));
        // The firmware 2.4.8 travels as the integer 248.
        assertEquals(248, dfu.getIntExtra("EXTRAS_CURRENT_FW", -1));
        assertEquals("PRODUCT_TYPE_CARELOCK_ACE", dfu.getStringExtra("EXTRAS_PRODUCT_TYPE"));
    }

    // ------------------------------------------------------------------ job 12: UZ (and job 3's master key)

    @Test
    public void uzLogsInWithTheMasterKeyAndOffersItsOwnTools() {
        // FULL is needed for the UZ tools used below.
        DeviceScanActivity.appType = DeviceScanActivity.AppTypes.FULL;
        // Product id 14 with no key and not in Admin-mode, so the screen can only log in through
        // the master key named in the test.
        StandInAceLock uz = addLock("18:E2:88:00:00:04", 14, "2.1.0", null, false);
        AceInfoActivity screen = open(uz.address);
        awaitRead(screen);
        assertEquals("Carelock UZ", text(screen, R.id.carelock_model_value));

        // The answer comes as a snackbar, found by its exact text.
        tap(screen.findViewById(R.id.admin_mode_button));
        assertTrue(StandIns.waitFor(() -> snackbar(screen, "The lock will enter Admin-mode when you disconnect the phone."), READ_MS));

        // The long click on the product picture returns true and shows the UZ's version details.
        assertTrue(screen.findViewById(R.id.product_picture).performLongClick());
        awaitAlert("FWLib version: 1.2.0\nCPU model: 52\nClex app: 3\nBootloader version: 2.1.0");

        tap(screen.findViewById(R.id.restart_button));
        assertTrue(StandIns.waitFor(() -> uz.restarts() == 1 && uz.isAdminMode(), REPLY_MS));
        assertTrue(StandIns.waitFor(screen::isFinishing, REPLY_MS));
    }

    // ------------------------------------------------------------------ job 13: TM2 simulation

    @Test
    public void tm2SimulationPutsTheLockInBridgeMode() {
        // The TM2 simulation switch is offered only in FULL.
        DeviceScanActivity.appType = DeviceScanActivity.AppTypes.FULL;
        AceInfoActivity screen = open(StandIns.LOCK);
        awaitRead(screen);

        tap(screen.findViewById(R.id.tm2_simulation_switch));
        assertTrue(StandIns.waitFor(standIns.lock::isBridgeMode, REPLY_MS));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tm2_simulation_buttons).getVisibility());
        // The staff unlock acts through the simulation buttons shown after the switch.
        tap(screen.findViewById(R.id.staff_unlock_button));
        assertTrue(StandIns.waitFor(() -> !standIns.lock.isLocked(), REPLY_MS));

        // A press on the lock puts it in Admin-mode; in bridge mode it tells the app, which lights it orange.
        standIns.lock.setAdminMode(false);
        // Leaving Admin-mode and entering it again stands in for the press on the lock.
        standIns.lock.setAdminMode(true);
        // Both the lock's bridge colour and the screen's snackbar must follow the press.
        assertTrue(StandIns.waitFor(() -> standIns.lock.bridgeColor() == AceApi.BRIDGE_COLOR_ORANGE
                && snackbar(screen, "Carelock entered Admin-mode"), READ_MS));
    }

    // ------------------------------------------------------------------ job 14: FixedKey tools

    @Test
    public void fixedKeyToolsClearAndFetchTheKey() {
        // The FixedKey tools are shown only with the debug UI on.
        DeviceScanActivity.debugUiMode = true;
        // The lock is in Admin-mode and holds KEY, which the get button can fetch again.
        StandInAceLock lock = addLock("18:E2:88:00:00:03", 5, "2.4.8", KEY, true);
        keepFixedKey(lock.address, KEY);
        AceInfoActivity screen = open(lock.address);
        awaitRead(screen);

        // Clearing drops the key from both stores that keepFixedKey wrote, and then disables its
        // own button.
        tap(screen.findViewById(R.id.clear_fixed_key_button));
        assertFalse(DeviceScanActivity.sAceFixedKeys.containsKey(lock.address));
        assertFalse(screen.getSharedPreferences("FixedKeys", Context.MODE_PRIVATE).contains(lock.address));
        assertFalse(screen.findViewById(R.id.clear_fixed_key_button).isEnabled());

        // Fetching stores the key again, and the screen returns it when it finishes.
        tap(screen.findViewById(R.id.get_fixed_key_button));
        // The snackbar tells the key came; the result below is what counts.
        StandIns.waitFor(() -> snackbar(screen, "Got a FixedKey!\nThis FixedKey will be stored in the app."), REPLY_MS);
        // Back: the launcher's child screen finishes.
        screen.finish();
        assertTrue(StandIns.waitFor(screen::isFinishing, REPLY_MS));
        // RESULT_OK together with KEY in FIXED_KEY is what lets the launcher keep the key.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertArrayEquals(KEY, shadowOf(screen).getResultIntent().getByteArrayExtra("FIXED_KEY"));
    }

    // ------------------------------------------------------------------ issue 6: the screens it opens

    @Test
    public void opensDfuConversionAndCldScreensWithTheLocksData() {
        // FULL offers all three buttons used below.
        DeviceScanActivity.appType = DeviceScanActivity.AppTypes.FULL;
        AceInfoActivity screen = open(StandIns.LOCK);
        awaitRead(screen);

        // This local array hides the screens field, so the activities opened in the loop are not
        // in that list. Each is finished at the end of its own pass.
        Class<?>[] screens = {AceDfuActivity.class, ConvertLockActivity.class, CldActivity.class};
        int[] buttons = {R.id.fw_version_change_button, R.id.change_carelock_model_button, R.id.cld_button};
        for (int i = 0; i < screens.length; i++) {
            View button = screen.findViewById(buttons[i]);
            // The CLD button's row is hidden in the present code: the button itself is tapped.
            if (buttons[i] == R.id.cld_button) {
                button.performClick();
            } else {
                tap(button);
            }
            // Each button must start exactly the screen at the same index.
            assertTrue(StandIns.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null, REPLY_MS));
            // Peek leaves the intent queued for startNext below.
            Intent intent = shadowOf(screen).peekNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            assertEquals(StandIns.LOCK, intent.getStringExtra("DEVICE_ADDRESS"));
            // The extras carry the values read from the lock: product id 5, firmware 2.4.8 as 248,
            // and its battery state and serial.
            assertEquals(5, intent.getIntExtra("EXTRAS_PRODUCT_ID", -1));
            assertEquals(248, intent.getIntExtra("EXTRAS_CURRENT_FW", -1));
            assertEquals(AceApi.BATTERY_STATE_GOOD, intent.getIntExtra("EXTRAS_BATTERY_STATE", -1));
            assertEquals("S88000001", intent.getStringExtra("DEVICE_SERIALNUMBER"));
            assertEquals("PRODUCT_TYPE_CARELOCK_ACE", intent.getStringExtra("EXTRAS_PRODUCT_TYPE"));
            assertEquals(R.drawable.ace_home, intent.getIntExtra("EXTRAS_PRODUCT_IMAGE_RESOURCE", -1));

            // Launching the recorded intent checks that the new screen shows what the extras
            // carried.
            Activity opened = StandIns.startNext(screen);
            assertEquals("ACE Home", text(opened, R.id.carelock_model_value));
            // The conversion screen is not checked for firmware, serial or address.
            if (screens[i] != ConvertLockActivity.class) {
                assertEquals("2.4.8", text(opened, R.id.fw_version_value));
                assertEquals("S88000001", text(opened, R.id.serial_number_value));
                assertEquals(StandIns.LOCK, text(opened, R.id.ble_address_value));
            }
            // Finished before the next pass, so the next button's intent is the next one recorded.
            opened.finish();
        }
    }

    // ------------------------------------------------------------------ rules the jobs rest on

    @Test
    public void olderAceFirmwareHidesWhatItLacks() {
        // 2.3.5 is older than 2.4.8, the version the fw_too_old message names.
        StandInAceLock old = addLock("18:E2:88:00:00:06", 5, "2.3.5", null, true);
        AceInfoActivity screen = open(old.address);
        awaitRead(screen);

        // Autolock delay and fire unlock need newer firmware and are hidden from the layout.
        assertEquals(View.GONE, screen.findViewById(R.id.autolock_delay_group).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.fire_unlock_group).getVisibility());
        // "Normal with autolock" needs 2.4.8.
        assertEquals(6, spinner(screen, R.id.lock_type_spinner).getAdapter().getCount());
        // The button stays tappable, but on old firmware it shows an alert instead of the type
        // dialog.
        tap(screen.findViewById(R.id.change_battery_type_button));
        awaitAlert(screen.getString(R.string.fw_too_old, "2.4.8"));
    }

    @Test
    public void lockFallingSilentGreysTheScreenUntilItAnswersAgain() {
        AceInfoActivity screen = open(StandIns.LOCK);
        awaitRead(screen);
        // The overlay greys out the screen while the lock does not answer.
        View overlay = screen.findViewById(R.id.disable_ui_overlay);
        // The overlay must be cleared after the read before the silence can be tested.
        assertTrue(StandIns.waitFor(() -> overlay.getVisibility() == View.INVISIBLE, REPLY_MS));

        // Out of Admin-mode the lock no longer answers the unauthenticated link.
        standIns.lock.setAdminMode(false);
        // The screen notices the silence by itself, with no tap.
        assertTrue(StandIns.waitFor(() -> overlay.getVisibility() == View.VISIBLE, REPLY_MS));
        standIns.lock.setAdminMode(true);
        // It clears once the lock answers again, and the session stays open.
        assertTrue(StandIns.waitFor(() -> overlay.getVisibility() == View.INVISIBLE, REPLY_MS));
        assertFalse(screen.isFinishing());
    }

    // ------------------------------------------------------------------ job 16: a new secret for the CLD screen

    @Test
    public void aScreenReturnedToAnswersTheCldScreensSecretRequestOnce() {
        AceInfoActivity screen = open(StandIns.LOCK);
        awaitRead(screen);
        // The user opens other screens over the lock screen and comes back, twice.
        leaveAndReturn(screen);
        leaveAndReturn(screen);
        List<byte[]> secrets = new ArrayList<>();
        // Stands in for the CLD screen, collecting each secret it is given.
        Observer<byte[]> cldScreen = secrets::add;
        // The LiveData is static, so it may hold a value from an earlier test.
        MyNotificationManager.getLiveByteArrayData().observeForever(cldScreen);
        try {
            // Clears anything the LiveData delivers straight away to a new observer when it
            // already holds a value.
            secrets.clear();
            // As the CLD screen asks the lock screen for a new secret.
            screen.sendBroadcast(new Intent("ACTION_GET_NEW_SECRET"));
            // The broadcast is the only thing that can make the screen post a secret now.
            assertTrue(StandIns.waitFor(() -> !secrets.isEmpty(), REPLY_MS));
            // Two more seconds let any duplicate answer arrive before counting.
            StandIns.run(2000);

            // Exactly one answer despite the two returns.
            assertEquals(1, secrets.size());
            // The secret posted is the one the lock now holds.
            assertArrayEquals(standIns.lock.customSecret(), secrets.get(0));
        } finally {
            // Removed even when an assertion fails, so the observer cannot reach later tests
            // through the static LiveData.
            MyNotificationManager.getLiveByteArrayData().removeObserver(cldScreen);
        }
    }

    // ------------------------------------------------------------------ job 21: the lock comes back after a firmware update

    @Test
    public void cancellingTheAdminModePromptStopsTheSearchForTheLock() {
        // A separate lock in Admin-mode, so the default lock stays untouched.
        StandInAceLock lock = addLock("18:E2:88:00:00:06", 5, "2.4.8", null, true);
        AceInfoActivity screen = open(lock.address);
        awaitRead(screen);
        // Robolectric's shadowed Bluetooth service gives the scanner whose scans are checked.
        BluetoothLeScanner scanner = screen.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner();
        // Connected and read, the screen is not scanning.
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());

        // The update failed and the lock has left Admin-mode: the screen looks for it and asks for
        // Admin-mode; the user gives up.
        lock.setAdminMode(false);
        // The screen treats this broadcast as a failed firmware update.
        screen.sendBroadcast(new Intent("INFO_ACE_DFU_FAILED"));
        // The screen asks in a progress dialog rather than in a plain alert.
        AlertDialog prompt = awaitSpinner("Please put the lock in admin-mode.");
        // The positive button is the user giving up.
        click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));

        assertTrue(StandIns.waitFor(screen::isFinishing, REPLY_MS));
        // Giving up must leave no scan running after the screen finishes.
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
    }

    // ------------------------------------------------------------------ helpers

    /** The user opens another screen over this one, then goes back to it. */
    private static void leaveAndReturn(Activity screen) {
        // Calls the lifecycle callbacks in the order Android uses when another screen covers this
        // one and then closes.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
        StandIns.run(1000);
        system.callActivityOnRestart(screen);
        system.callActivityOnStart(screen);
        system.callActivityOnResume(screen);
        // The same pause lets work started on resume settle.
        StandIns.run(1000);
    }

    /** Waits for the screen's progress dialog with the message. */
    private static AlertDialog awaitSpinner(String message) {
        // A one-element array, because the lambda cannot assign a local variable.
        AlertDialog[] found = new AlertDialog[1];
        assertTrue("no progress dialog: " + message, StandIns.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Only showing dialogs are searched. Dialogs without the status text view give
                // null and are skipped.
                TextView status = dialog.isShowing() ? dialog.findViewById(R.id.spinner_status_text) : null;
                if (status != null && message.equals(status.getText().toString())) {
                    // The matching dialog is kept so the caller can press its buttons.
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        }, READ_MS));
        return found[0];
    }

    /** Starts the CLD stand-in and points the app at it, to be stopped after the test. */
    private CldServer startCld() throws IOException {
        // Assigning the field is what makes tearDown stop this server.
        return cld = StandIns.startCld();
    }

    /** Taps "Fix all" on the screen and returns the dialog's own "Fix all" once it may be used. */
    private static View awaitQuickConfig(AceInfoActivity screen) {
        // The screen's Quick config button, which opens the dialog with the dialog's own Fix all.
        View quickFix = screen.findViewById(R.id.quick_fix_button);
        assertTrue(StandIns.waitFor(quickFix::isEnabled, READ_MS));
        // The screen first checks the CLD; until it has an answer the dialog is not offered.
        View[] fixAll = new View[1];
        assertTrue(StandIns.waitFor(() -> {
            // Clicks again only while there is no dialog or its Fix all is no longer shown. A
            // dialog opened before the CLD answered may be closed again.
            if (fixAll[0] == null || !fixAll[0].isShown()) {
                quickFix.performClick();
                Dialog dialog = ShadowDialog.getLatestDialog();
                fixAll[0] = dialog == null ? null : dialog.findViewById(R.id.fix_all_button);
            }
            // Done only when the dialog's Fix all is both shown and enabled.
            return fixAll[0] != null && fixAll[0].isShown() && fixAll[0].isEnabled();
        }, READ_MS));
        return fixAll[0];
    }

    /** True when a Snackbar with the text is on the screen. */
    private static boolean snackbar(Activity screen, String message) {
        // Searches the coordinator layout, where the screen shows its snackbars, for a snackbar
        // text with exactly this message.
        View text = find(screen.findViewById(R.id.coordinator_layout), com.google.android.material.R.id.snackbar_text, message);
        return text != null;
    }

    /**
     * Depth first, including the root view. It returns the first view with the id, of type
     * TextView, whose text equals the message, or null.
     */
    private static View find(View view, int id, String message) {
        if (view.getId() == id && view instanceof TextView && message.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, message);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private StandInAceLock addLock(String address, int productId, String firmware, byte[] key, boolean adminMode) {
        StandInAceLock lock = new StandInAceLock(address, productId, firmware, key);
        // Admin-mode is set before the radio knows the lock, so the screen never sees it in the
        // other state.
        lock.setAdminMode(adminMode);
        // Only locks added to the radio can be found by the launcher and the screen.
        StandInRadio.add(lock);
        return lock;
    }

    /** As the launcher keeps a lock's FixedKey once a screen has returned it. */
    private static void keepFixedKey(String address, byte[] key) {
        // The screen looks for kept keys in two places: the static map and the FixedKeys
        // preferences.
        DeviceScanActivity.sAceFixedKeys.put(address, key);
        // Stored as Base64 without line breaks. commit writes synchronously, so the key is stored
        // before the screen opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("FixedKeys", Context.MODE_PRIVATE)
                .edit().putString(address, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
    }

    private AceInfoActivity open(String address) {
        // Fails with a ClassCastException if the card opens a different screen, as the TM2's card
        // does.
        return (AceInfoActivity) openCard(address);
    }

    /** Starts the launcher, taps the card of the device and returns the screen it opens. */
    private Activity openCard(String address) {
        // openFromList starts the launcher and taps the card of this address.
        Activity screen = StandIns.openFromList(address);
        // Kept so tearDown finishes it.
        screens.add(screen);
        return screen;
    }

    /** A tap as the user can make it: on a view that is shown and enabled. */
    private static void tap(View view) {
        // Unlike a bare performClick, this fails the test when the user could not reach the view.
        assertTrue("not shown and enabled: " + view, view.isShown() && view.isEnabled());
        view.performClick();
    }

    /** A tap on a dialog button; the dialog handles it on the main looper. */
    private static void click(View button) {
        button.performClick();
        // Idling the main looper runs the dialog's click handling and shows any dialog it opens
        // before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the screen has read the lock: the UTC offset is its last read before the end marker. */
    private static void awaitRead(AceInfoActivity screen) {
        // The null check keeps the poll from throwing while the layout is not yet in place.
        assertTrue("the lock was not read", StandIns.waitFor(
                () -> screen.findViewById(R.id.utc_offset_value) != null
                        && screen.findViewById(R.id.utc_offset_value).getVisibility() == View.VISIBLE, READ_MS));
    }

    private static AlertDialog awaitAlert(String message) {
        // Only the latest dialog is checked. An older alert with the message does not count once
        // another dialog has opened over it.
        BooleanSupplier shown = () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(messageOf((AlertDialog) ShadowDialog.getLatestDialog()));
        assertTrue("no alert: " + message, StandIns.waitFor(shown, READ_MS));
        // Returned so the caller can press its buttons.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String messageOf(AlertDialog dialog) {
        // Null for dialogs with no message view, which then match no expected text.
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static String text(Activity screen, int id) {
        // Fails with a ClassCastException if the id is not a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Spinner spinner(Activity screen, int id) {
        // findViewById's generic return type gives the Spinner with no cast.
        return screen.findViewById(id);
    }

    /**
     * Depth first, including the root view. It returns the first view of the given class, or null
     * if none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
