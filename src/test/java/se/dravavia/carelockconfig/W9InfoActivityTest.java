package se.dravavia.carelockconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubs.StandInW9;

/**
 * The W9 screen as the user drives it: tap the W9 in the list (pressing its button when asked),
 * let the screen log on and read, then edit the TX75 settings; checked against what the screen
 * shows and what the W9 stand-in then holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class W9InfoActivityTest {
    private StandIns standIns;

    @Before
    public void setUp() {
        standIns = new StandIns();
    }

    @After
    public void tearDown() {
        // Closes the screens the test opened, including every device list that scan() records.
        standIns.closeScreens();
    }

    @Test
    public void connectsOnceTheButtonIsPressedActivatesAndEditsTheTx75Settings() {
        StandInW9 w9 = standIns.w9;
        w9.setTx75Domain(1);
        w9.setTx75Id(5);
        DeviceScanActivity scan = scan();
        w9.setButtonPressed(false);                      // the W9 has gone back to sleep
        W9InfoActivity screen = open(scan);

        // Press the button only once the screen is showing the prompt, so the press lands while
        // the screen is waiting for it.
        assertTrue(StandIns.waitFor(() -> spinnerText().contains("press the button on W9"), 8000));
        w9.pressButton();
        // Not activated yet: the screen activates it and ends the session, and the W9 lets go.
        assertTrue(StandIns.waitFor(screen::isFinishing, 15000));
        assertTrue(w9.isActivated());
        standIns.close(screen);

        // A new device list and a new session, because the first screen finished.
        W9InfoActivity again = open(scan());
        // Wait for both values: "Deactivate" shows the W9 was read as activated, and the TX75 id
        // shows the read has finished before the domain is checked.
        assertTrue(StandIns.waitFor(() -> "Deactivate".equals(text(again, R.id.test_send_button))
                && "5".equals(text(again, R.id.tx75_id_value)), 8000));
        assertTrue(w9.isLoggedOn());
        assertEquals("1", text(again, R.id.domain_value));

        click(again, R.id.config_tx75_button);
        View dialog = dialogView(again.getSupportFragmentManager(), "w9_config_dialog");
        Fragment edit = again.getSupportFragmentManager().findFragmentByTag("w9_config_dialog");
        click(dialog, R.id.edit_tx75_type_button);
        // The type picker is shown by the edit dialog, so it is found in that dialog's child
        // fragment manager. SD73 is expected to reach the W9 as type 8.
        pick(dialogView(edit.getChildFragmentManager(), "tx75-type_dialog"), R.id.port_picker, "SD73");
        type(dialog, R.id.domain_value, "4");            // W9 domains are 0-3: refused
        type(dialog, R.id.tx75_id_value, "700");
        click(dialog, R.id.set_button);
        // A refused set leaves the dialog open. The id typed above, 700, stays in place while only
        // the domain is corrected.
        assertTrue(edit.isAdded());
        type(dialog, R.id.domain_value, "2");
        click(dialog, R.id.set_button);

        assertTrue(StandIns.waitFor(() -> w9.tx75Id() == 700, 8000));   // written last
        assertEquals(2, w9.tx75Domain());
        assertEquals(8, w9.tx75Type());
        assertTrue(w9.isActivated());
        assertEquals("2", text(again, R.id.domain_value));
        assertEquals("700", text(again, R.id.tx75_id_value));
        assertEquals("SD73", text(again, R.id.tx75_type_value));
    }

    @Test
    public void aShortPauseOrAnEarlyExitLeavesTheLinkInOrder() {
        StandInW9 w9 = standIns.w9;
        // Already activated, so the screen reads the W9 instead of activating it.
        w9.setActivated(true);
        W9InfoActivity screen = open(scan());
        assertTrue(StandIns.waitFor(() -> "0".equals(text(screen, R.id.tx75_id_value)), 8000));
        w9.setTx75Id(42);                                // changed while the phone was away
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(screen);              // e.g. the notification shade, pulled and let go
        system.callActivityOnResume(screen);
        // Resuming makes the screen read again, so the value changed on the W9 shows up.
        assertTrue(StandIns.waitFor(() -> "42".equals(text(screen, R.id.tx75_id_value)), 8000));

        // The user leaves a second screen as soon as it has found the W9's services.
        standIns.close(screen);
        boolean[] discovered = new boolean[1];
        BroadcastReceiver services = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                discovered[0] = true;
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        // The W9 screen's discovery broadcast is listened for under AceInfoActivity's action name.
        // It is not exported, so it stays inside the app.
        ContextCompat.registerReceiver(app, services, new IntentFilter(AceInfoActivity.class.getCanonicalName()
                + ".ACTION_GATT_SERVICES_DISCOVERED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        W9InfoActivity again = open(scan());
        assertTrue(StandIns.waitFor(() -> discovered[0], 8000));
        app.unregisterReceiver(services);
        // Torn down right after discovery, without going through close().
        system.callActivityOnPause(again);
        system.callActivityOnStop(again);
        system.callActivityOnDestroy(again);
        StandIns.run(200);
        // Every GATT ever opened to the W9, including the first screen's, must be closed by now.
        for (BluetoothGatt gatt : shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(StandIns.W9)).getBluetoothGatts()) {
            assertTrue(shadowOf(gatt).isClosed());
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The device list, once it lists the W9. */
    private DeviceScanActivity scan() {
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        standIns.screens.add(scan);
        assertTrue("W9 listed", StandIns.waitFor(() -> StandIns.card(scan, StandIns.W9) != null, 5000));
        return scan;
    }

    /** Taps the W9 in the list and returns the screen that opens. */
    private W9InfoActivity open(DeviceScanActivity scan) {
        StandIns.card(scan, StandIns.W9).performClick();
        return (W9InfoActivity) standIns.startInFront(scan);
    }

    private static String spinnerText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Empty text when no dialog is showing, so the caller's contains() fails instead of
        // throwing.
        TextView status = dialog != null && dialog.isShowing() ? dialog.findViewById(R.id.spinner_status_text) : null;
        return status == null ? "" : status.getText().toString();
    }

    /** The view of the dialog fragment shown under tag, once it is shown. */
    private static View dialogView(FragmentManager fragments, String tag) {
        Fragment[] found = new Fragment[1];
        assertTrue(tag, StandIns.waitFor(() -> {
            found[0] = fragments.findFragmentByTag(tag);
            // A fragment can be found before its view exists. Wait for both.
            return found[0] != null && found[0].getView() != null;
        }, 3000));
        return found[0].getView();
    }

    private static void click(Activity screen, int id) {
        click(screen.findViewById(android.R.id.content), id);
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        // Lets the work posted by the click run before the next step.
        StandIns.run(100);
    }

    private static void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    /** Picks the entry with the given text in a SetPortDialog and confirms it. */
    private static void pick(View dialog, int pickerId, String entry) {
        NumberPicker picker = dialog.findViewById(pickerId);
        // The entry must be one of the picker's displayed values.
        picker.setValue(Arrays.asList(picker.getDisplayedValues()).indexOf(entry));
        click(dialog, R.id.set_button);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
