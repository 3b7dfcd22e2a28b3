/*
 * Drives the model-conversion screen, opened from the lock screen's change-model button, against a
 * CldServer started per test. Conversions are confirmed through an AlertDialog, after which the
 * test checks both the lock's new product id and what the server recorded. The change-type button
 * only writes the lock's current model to the CLD and leaves the screen open. Results are read
 * from the latest dialog's spinner_status_text, and closeDialog must dismiss one before the next
 * action. Like the CLD screen tests, the app type is captured per instance and restored in
 * tearDown.
 */
package se.dravavia.carelockconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.CldServer;
import stubs.StandInAceLock;
import stubs.StandInRadio;

/**
 * The conversion screen, opened from the lock screen's change-model button with the stand-in
 * lock connected and the CLD stand-in as the gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class ConvertLockActivityTest {
    /** An ACE Home in Admin-mode that hands out its FixedKey, which an ACE needs before converting. */
    private static final String KEYED_LOCK = "18:E2:88:00:00:03";
    /**
     * Stored with seeded records; no assertion here depends on it.
     */
    private static final byte[] SECRET = new byte[16];

    private StandIns standIns;
    private CldServer server;
    /**
     * Holds the app type from before each test so tearDown can undo the switch to FULL or LIGHT.
     */
    private final DeviceScanActivity.AppTypes appType = DeviceScanActivity.appType;

    @Before
    public void setUp() throws IOException {
        standIns = new StandIns();
        server = StandIns.startCld();
    }

    @After
    public void tearDown() {
        DeviceScanActivity.appType = appType;
        StandIns.stopCld(server);
    }

    @Test
    public void convertingToMedRestartsTheLockAsMedAndUpdatesItsCldType() {
        DeviceScanActivity.appType = DeviceScanActivity.AppTypes.FULL;
        StandInAceLock keyedLock = addKeyedLock();
        // Seeding the record with the lock's own product id 5 makes the model row correct before
        // converting.
        server.addLock(KEYED_LOCK, "S88000003", 5, "2.4.8", SECRET);
        ConvertLockActivity convert = openConvert(openLock(KEYED_LOCK));
        assertEquals("This lock is registered in CLD, and the Carelock model is correct.", text(convert, R.id.cld_status_text));
        assertEquals(View.VISIBLE, convert.findViewById(R.id.convert_to_split_button).getVisibility());
        // For this product id 5 lock, converting to split is offered but keysafe is not.
        assertEquals(View.GONE, convert.findViewById(R.id.convert_to_keysafe_button).getVisibility());
        assertTrue(convert.findViewById(R.id.convert_to_med_button).isEnabled());

        convert.findViewById(R.id.convert_to_med_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(StandIns.waitFor(() -> dialogText().equals("Successfully updated CLD with current lock type"), 15000));
        // Worked case: converting to Med changes the lock from product id 5 to 8, and the server
        // record follows.
        assertEquals(8, keyedLock.productId());
        assertEquals(8, server.getLock(KEYED_LOCK).productId);
        closeDialog();
        // A successful conversion closes the screen once its result dialog is dismissed.
        assertTrue(convert.isFinishing());
    }

    @Test
    public void unregisteredLockIsConvertedButTheCldRefusesItsType() {
        DeviceScanActivity.appType = DeviceScanActivity.AppTypes.FULL;
        StandInAceLock keyedLock = addKeyedLock();
        ConvertLockActivity convert = openConvert(openLock(KEYED_LOCK));
        // No addLock here, so the conversion runs without a CLD record.
        assertEquals("This lock is NOT registered in CLD", text(convert, R.id.cld_status_text));

        convert.findViewById(R.id.convert_to_split_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(StandIns.waitFor(() -> dialogText().equals("Failed to update CLD"), 15000));
        // The lock still becomes 10 after the split conversion even though the CLD update failed.
        // The screen stays open after the failure.
        assertEquals(10, keyedLock.productId());
        closeDialog();
        assertFalse(convert.isFinishing());
    }

    @Test
    public void changeTypeButtonWritesTheLocksModelToCld() {
        DeviceScanActivity.appType = DeviceScanActivity.AppTypes.FULL;
        server.addLock(StandIns.LOCK, "S88000001", 8, "2.4.8", SECRET);
        ConvertLockActivity convert = openConvert(openLock(StandIns.LOCK));
        // The record's product id 8 is shown as ACE Med while the lock itself reads 5.
        assertEquals("CLD: ACE Med", text(convert, R.id.cld_carelock_model_value));
        assertTrue(convert.findViewById(R.id.cld_change_type_button).isEnabled());

        convert.findViewById(R.id.cld_change_type_button).performClick();

        assertTrue(StandIns.waitFor(() -> dialogText().equals("Successfully updated CLD with current lock type"), 10000));
        // The button writes the lock's own id, 5, over the record's 8.
        assertEquals(5, server.getLock(StandIns.LOCK).productId);
        assertEquals("This lock is registered in CLD, and the Carelock model is correct.", text(convert, R.id.cld_status_text));
        closeDialog();
        // Unlike a conversion, changing only the CLD type keeps the screen open.
        assertFalse(convert.isFinishing());
    }

    @Test
    public void changeTypeThatFailsOrGetsNoAnswerLeavesTheButtonUsable() throws IOException {
        DeviceScanActivity.appType = DeviceScanActivity.AppTypes.FULL;
        server.addLock(StandIns.LOCK, "S88000001", 8, "2.4.8", SECRET);
        ConvertLockActivity convert = openConvert(openLock(StandIns.LOCK));
        View changeType = convert.findViewById(R.id.cld_change_type_button);
        // A gateway that refuses the update, and then one that does not answer until released.
        CountDownLatch release = new CountDownLatch(1);
        // Starts false so the gateway first refuses the update. Setting it to true later makes the
        // next request hang until the latch is released.
        AtomicBoolean hang = new AtomicBoolean();
        HttpServer gateway = StandIns.failingCld(hang::get, release);
        try {
            changeType.performClick();
            // The refused request must end with the failure dialog and a usable button.
            assertTrue(StandIns.waitFor(() -> dialogText().equals("Failed to update CLD"), 10000));
            closeDialog();
            assertTrue(changeType.isEnabled());

            hang.set(true);
            changeType.performClick();
            // The spinner's time-out passes before the CLD answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11000));
            // After the time-out the same failure text is shown as for a refusal.
            assertEquals("Failed to update CLD", dialogText());
            closeDialog();
            assertTrue(changeType.isEnabled());
        } finally {
            // The latch is released before the gateway is stopped so the held exchange can finish,
            // with a looper run to drain what it posts.
            release.countDown();
            StandIns.run(1000);
            gateway.stop(0);
        }
    }

    @Test
    public void missingInformationIsShownAndClosesTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConvertLockActivity.class);
        intent.putExtra("DEVICE_ADDRESS", StandIns.LOCK);
        intent.putExtra("EXTRAS_CURRENT_FW", 248);
        intent.putExtra("EXTRAS_PRODUCT_ID", 5);
        // The intent carries address, firmware, product id and type, yet the screen still reports
        // missing information and finishes when the error is dismissed.
        intent.putExtra("EXTRAS_PRODUCT_TYPE", "PRODUCT_TYPE_CARELOCK_ACE");

        // Built directly from an intent rather than from a lock screen, so no CLD lookup is set
        // up.
        ConvertLockActivity convert = Robolectric.buildActivity(ConvertLockActivity.class, intent).setup().get();

        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals("Missing information about this lock", ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIns.run(100);
        assertTrue(convert.isFinishing());
    }

    @Test
    public void conversionIsNotOfferedInTheLightApp() {
        DeviceScanActivity.appType = DeviceScanActivity.AppTypes.LIGHT;

        AceInfoActivity lockScreen = openLock(StandIns.LOCK);

        // In the LIGHT app type the lock screen hides the change-model button entirely.
        assertEquals(View.GONE, lockScreen.findViewById(R.id.change_carelock_model_button).getVisibility());
    }

    private StandInAceLock addKeyedLock() {
        // Product id 5 and 2.4.8 match the record seeded by the tests that add it. The key bytes
        // are what the lock hands out.
        StandInAceLock keyedLock = new StandInAceLock(KEYED_LOCK, 5, "2.4.8", "fedcba9876543210".getBytes());
        keyedLock.setAdminMode(true);
        StandInRadio.add(keyedLock);
        return keyedLock;
    }

    /** Taps the lock screen's change-model button and waits for the screen's CLD answer. */
    private static ConvertLockActivity openConvert(AceInfoActivity lockScreen) {
        View button = lockScreen.findViewById(R.id.change_carelock_model_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertTrue(button.isEnabled());
        button.performClick();
        ConvertLockActivity convert = (ConvertLockActivity) StandIns.startNext(lockScreen);
        String checking = convert.getString(R.string.cld_status_checking);
        // The wait's result is not asserted; callers check the status text themselves.
        StandIns.waitFor(() -> !text(convert, R.id.cld_status_text).equals(checking), 15000);
        return convert;
    }

    /** Taps the lock in the launcher's list and waits until its screen has read it. */
    private static AceInfoActivity openLock(String address) {
        AceInfoActivity lockScreen = (AceInfoActivity) StandIns.openFromList(address);
        // A serial starting with "S" marks the lock as read; the extra run lets the screen settle
        // before the change-model button is checked.
        assertTrue(StandIns.waitFor(() -> text(lockScreen, R.id.serial_number_value).startsWith("S"), 20000));
        StandIns.run(2000);
        return lockScreen;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns "" for a missing view so polled lambdas do not throw.
        return view == null ? "" : view.getText().toString();
    }

    /** The message of the screen's spinner or result dialog, if one is showing. */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.spinner_status_text);
        // Returns "" when no showing dialog carries spinner text, so comparisons are safe while a
        // request runs.
        return message == null ? "" : message.getText().toString();
    }

    private static void closeDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so the dismissal and anything it triggers are processed.
        StandIns.run(100);
    }
}
