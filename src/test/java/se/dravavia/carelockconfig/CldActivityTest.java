/*
 * Drives the CLD status screen under Robolectric, starting from a lock screen opened out of the
 * launcher list, against a CldServer started fresh for every test. Each test seeds the server with
 * addLock or registerFirmware, opens the lock with openLock, and taps through to the CLD screen
 * with openCld. It then clicks buttons and polls with StandIns.waitFor until the dialog text or
 * the server's record changes. Results are read from the latest dialog's spinner_status_text, so
 * closeDialog has to dismiss one result before the next click, or dialogText would still return
 * the old message.
 */
package se.dravavia.carelockconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import stubs.CldServer;
import stubs.StandInAceLock;
import stubs.StandInRadio;

/**
 * The CLD status screen, opened from the lock screen's CLD button with the stand-in lock
 * connected and the CLD stand-in as the gateway.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class CldActivityTest {
    private static final String UZ = "18:E2:88:00:00:0E";
    private static final byte[] SECRET = new byte[16];

    private StandIns standIns;
    private CldServer server;
    /**
     * Captured when JUnit builds the instance for each test, so it holds the app type from before
     * the test. tearDown writes it back; without that, a test that switches to FULL would leak
     * admin buttons into later tests.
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
    public void statusScreenComparesTheLockWithItsCldRecord() {
        // The record matches the lock on product id 5 and serial, but its firmware is 2.4.7 while
        // the lock reads 2.4.8. So only the firmware row is flagged not-ok and the status text
        // reports a partial mismatch.
        server.addLock(StandIns.LOCK, "S88000001", 5, "2.4.7", SECRET);

        CldActivity cld = openCld(openLock(StandIns.LOCK));

        assertEquals("This lock is registered in CLD, but some data do not match actual lock data.", text(cld, R.id.cld_status_text));
        assertEquals(View.VISIBLE, cld.findViewById(R.id.carelock_model_cld_status_ok).getVisibility());
        assertEquals(View.VISIBLE, cld.findViewById(R.id.serial_number_cld_status_ok).getVisibility());
        assertEquals(View.VISIBLE, cld.findViewById(R.id.fw_version_cld_status_not_ok).getVisibility());
        assertEquals("2.4.8", text(cld, R.id.fw_version_value));
        assertEquals("CLD: 2.4.7", text(cld, R.id.cld_fw_version_value));
        // The admin actions (secret, firmware versions) are not there in the LIGHT app.
        assertEquals(View.GONE, cld.findViewById(R.id.admin_buttons).getVisibility());
    }

    @Test
    public void registeringAUzLockGivesItTheAddressTheCldAssigned() {
        // Product id 14 and version 1.0.5 are what the registration must copy into the new record,
        // as the assertions after the click check. Admin mode is switched on before the lock is
        // added to StandInRadio, so the scan sees it already in that mode.
        StandInAceLock uz = new StandInAceLock(UZ, 14, "1.0.5", null);
        uz.setAdminMode(true);
        StandInRadio.add(uz);
        AceInfoActivity lockScreen = openLock(UZ);
        CldActivity cld = openCld(lockScreen);
        assertEquals("This lock is NOT registered in CLD", text(cld, R.id.cld_status_text));
        assertTrue(cld.findViewById(R.id.cld_register_button).isEnabled());

        cld.findViewById(R.id.cld_register_button).performClick();

        // Registration changes the address shown, so the wait keys on the status text rather than
        // on the address.
        assertTrue(StandIns.waitFor(() -> text(cld, R.id.cld_status_text).equals("This lock is registered in CLD"), 15000));
        String newAddress = text(cld, R.id.ble_address_value);
        // The screen shows the address the CLD handed back, not the one the lock was scanned
        // under.
        assertNotEquals(UZ, newAddress);
        CldServer.Lock record = server.getLock(newAddress);
        assertEquals("S8800000E", record.serialNumber);
        assertEquals(14, record.productId);
        assertEquals("1.0.5", record.mainVersion);
        // The stored secret must equal, as NO_WRAP Base64, the bytes the app last published
        // through MyNotificationManager's live data. The test therefore compares against whatever
        // value is current after registration, not a fixed one.
        assertEquals(Base64.encodeToString(MyNotificationManager.getLiveByteArrayData().getValue(), Base64.NO_WRAP), record.secret);
        // The lock itself must move to the new address, which can take longer than the screen
        // update.
        assertTrue(StandIns.waitFor(() -> uz.currentAddress().equals(newAddress), 5000));
    }

    @Test
    public void changeButtonsWriteTheLocksModelAndFirmwareToCld() {
        // Product id 8 in the record against the lock's 5 makes the model row not-ok.
        // registerFirmware(5, "2.4.8") is needed so the later firmware update is accepted for that
        // family.
        server.addLock(StandIns.LOCK, "S88000001", 8, "2.4.7", SECRET);
        server.registerFirmware(5, "2.4.8");
        CldActivity cld = openCld(openLock(StandIns.LOCK));
        assertEquals(View.VISIBLE, cld.findViewById(R.id.carelock_model_cld_status_not_ok).getVisibility());

        assertTrue(cld.findViewById(R.id.cld_change_type_button).isEnabled());
        cld.findViewById(R.id.cld_change_type_button).performClick();
        // Checks the server record before the dialog, because the result dialog may lag behind the
        // write.
        assertTrue(StandIns.waitFor(() -> server.getLock(StandIns.LOCK).productId == 5, 10000));
        assertTrue(StandIns.waitFor(() -> dialogText().equals("Successfully updated CLD with current lock type"), 5000));
        // Dismissing the first result keeps dialogText from still matching it after the firmware
        // click.
        closeDialog();

        assertTrue(cld.findViewById(R.id.cld_change_firmware_button).isEnabled());
        cld.findViewById(R.id.cld_change_firmware_button).performClick();
        assertTrue(StandIns.waitFor(() -> dialogText().equals("Successfully updated CLD with current firmware"), 10000));
        assertEquals("2.4.8", server.getLock(StandIns.LOCK).mainVersion);
        // Once both fields are written the record fully matches, so the status drops its mismatch
        // wording and both change buttons are disabled.
        assertEquals("This lock is registered in CLD", text(cld, R.id.cld_status_text));
        assertFalse(cld.findViewById(R.id.cld_change_type_button).isEnabled());
        assertFalse(cld.findViewById(R.id.cld_change_firmware_button).isEnabled());
    }

    @Test
    public void changeSecretSendsTheLocksNewSecretInAnUrlSafeForm() {
        // Admin buttons appear only in the FULL app type; tearDown restores the previous type.
        DeviceScanActivity.appType = DeviceScanActivity.AppTypes.FULL;
        server.addLock(StandIns.LOCK, "S88000001", 5, "2.4.8", SECRET);
        CldActivity cld = openCld(openLock(StandIns.LOCK));
        assertEquals(View.VISIBLE, cld.findViewById(R.id.admin_buttons).getVisibility());

        cld.findViewById(R.id.cld_change_secret_button).performClick();

        assertTrue(StandIns.waitFor(() -> dialogText().equals("Successfully updated CLD with the new secret"), 15000));
        String secret = server.getLock(StandIns.LOCK).secret;
        assertEquals(Base64.encodeToString(MyNotificationManager.getLiveByteArrayData().getValue(), Base64.NO_WRAP), secret);
        // Shows that the secret was actually replaced, not just written back unchanged.
        assertNotEquals(Base64.encodeToString(SECRET, Base64.NO_WRAP), secret);
        // '+' and '/' are the two characters where standard Base64 differs from the URL-safe
        // alphabet, so their absence is what the test name means by URL-safe.
        assertFalse(secret.contains("+") || secret.contains("/"));
    }

    @Test
    public void firmwareVersionRegisteredFromTheDialogIsThenAcceptedForTheLock() {
        DeviceScanActivity.appType = DeviceScanActivity.AppTypes.FULL;
        server.addLock(StandIns.LOCK, "S88000001", 5, "2.4.7", SECRET);
        CldActivity cld = openCld(openLock(StandIns.LOCK));

        // The CLD takes only a firmware version it knows for the lock's family.
        cld.findViewById(R.id.cld_change_firmware_button).performClick();
        // 2.4.8 is not yet known for product 5, so the first attempt fails and the record keeps
        // 2.4.7.
        assertTrue(StandIns.waitFor(() -> dialogText().equals("Failed to update CLD"), 10000));
        assertEquals("2.4.7", server.getLock(StandIns.LOCK).mainVersion);
        closeDialog();

        cld.findViewById(R.id.cld_add_empty_fw_button).performClick();
        Dialog addFw = ShadowDialog.getLatestDialog();
        ((Spinner) addFw.findViewById(R.id.carelock_model_selection_spinner)).setSelection(0);
        ((EditText) addFw.findViewById(R.id.new_fw_version_text)).setText("248");
        // Worked case: the first spinner entry with "248" typed adds version 2.4.8, after which
        // the same firmware button succeeds.
        addFw.findViewById(R.id.add_new_fw_button).performClick();
        assertTrue(StandIns.waitFor(() -> dialogText().equals("Successfully added the new FW version to CLD!"), 10000));
        closeDialog();

        cld.findViewById(R.id.cld_change_firmware_button).performClick();
        assertTrue(StandIns.waitFor(() -> dialogText().equals("Successfully updated CLD with current firmware"), 10000));
        assertEquals("2.4.8", server.getLock(StandIns.LOCK).mainVersion);
    }

    @Test
    public void firmwareVersionTheCldDoesNotAnswerForLeavesTheScreenUsable() throws IOException {
        DeviceScanActivity.appType = DeviceScanActivity.AppTypes.FULL;
        server.addLock(StandIns.LOCK, "S88000001", 5, "2.4.7", SECRET);
        CldActivity cld = openCld(openLock(StandIns.LOCK));
        assertTrue(cld.findViewById(R.id.cld_change_firmware_button).isEnabled());
        // A gateway that does not answer until released.
        CountDownLatch release = new CountDownLatch(1);
        // The supplier always returns true, so every request to this gateway is held until the
        // latch is released.
        HttpServer silent = StandIns.failingCld(() -> true, release);
        try {
            cld.findViewById(R.id.cld_add_empty_fw_button).performClick();
            Dialog addFw = ShadowDialog.getLatestDialog();
            ((Spinner) addFw.findViewById(R.id.carelock_model_selection_spinner)).setSelection(0);
            ((EditText) addFw.findViewById(R.id.new_fw_version_text)).setText("248");
            addFw.findViewById(R.id.add_new_fw_button).performClick();
            // The spinner's time-out passes before the CLD answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11000));

            // After the time-out the firmware button is usable again, and back still finishes the
            // screen.
            assertTrue(cld.findViewById(R.id.cld_change_firmware_button).isEnabled());
            cld.onBackPressed();
            assertTrue(cld.isFinishing());
        } finally {
            // The latch is released first so the held exchange can finish. The looper then runs
            // briefly so anything it posts is drained, and only then is the server stopped.
            release.countDown();
            StandIns.run(1000);
            silent.stop(0);
        }
    }

    @Test
    public void gatewayDownTellsWhetherTheInternetIsThereAndCloses() throws IOException {
        // The lock is opened while the gateway is still up; only after that is the gateway stopped
        // for the CLD screen.
        AceInfoActivity lockScreen = openLock(StandIns.LOCK);
        CldServer internet = new CldServer().start();
        try {
            server.stop();
            System.setProperty("cld.internetCheck", internet.internetCheckUrl());
            CldActivity cld = openCld(lockScreen);
            // With the gateway stopped but the internet check answering, the dialog blames the
            // CLD. Closing it finishes the screen.
            assertEquals("CLD not available!\nThe Central Lock Database is currently unavailable, please try again later.", dialogText());
            closeDialog();
            assertTrue(cld.isFinishing());

            // Stopping the second server makes the internet check fail too, so the same screen now
            // reports no internet.
            internet.stop();
            cld = openCld(lockScreen);
            assertEquals("CLD not available!\nNo internet connection. Please check your internet settings and try again.", dialogText());
        } finally {
            // Stops the second server if an assertion fails before it was stopped above.
            internet.stop();
        }
    }

    @Test
    public void failedLookupOffersRetryAndAnUnregisteredLockOnlyUzMayRegister() throws IOException {
        // A gateway that is up but cannot answer for locks.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            // /status answers 200 so the gateway looks alive, while every lock lookup gets 503; -1
            // means no response body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/status") ? 200 : 503, -1);
            exchange.close();
        });
        failing.start();
        try {
            AceInfoActivity lockScreen = openLock(StandIns.LOCK);
            System.setProperty("cld.gateway", "http://127.0.0.1:" + failing.getAddress().getPort());
            CldActivity cld = openCld(lockScreen);
            // A failed lookup leaves the status unknown and shows the check button for a retry.
            assertEquals("Unknown CLD status", text(cld, R.id.cld_status_text));
            assertEquals(View.VISIBLE, cld.findViewById(R.id.cld_check_button).getVisibility());
            closeDialog();

            // Pointing the gateway back at the working server makes the retry reach a server with
            // no record for this lock.
            System.setProperty("cld.gateway", server.baseUrl());
            cld.findViewById(R.id.cld_check_button).performClick();

            assertTrue(StandIns.waitFor(() -> text(cld, R.id.cld_status_text).equals("This lock is NOT registered in CLD"), 10000));
            assertEquals(View.GONE, cld.findViewById(R.id.cld_check_button).getVisibility());
            // The lock is now known to be unregistered, yet registering stays disabled for it,
            // unlike the UZ lock in the registration test.
            assertFalse(cld.findViewById(R.id.cld_register_button).isEnabled());
        } finally {
            failing.stop(0);
        }
    }

    /**
     * Taps the lock screen's CLD button, shown once the lock has been read, and waits for the CLD
     * screen's first answer.
     */
    private static CldActivity openCld(AceInfoActivity lockScreen) {
        View button = lockScreen.findViewById(R.id.cld_button);
        assertTrue(button.isShown());
        button.performClick();
        CldActivity cld = (CldActivity) StandIns.startNext(lockScreen);
        String checking = cld.getString(R.string.cld_status_checking);
        // The result of this wait is not asserted, so callers check the screen themselves. The
        // second condition ends the wait early when the screen opens with the gateway-down dialog
        // instead of a status.
        StandIns.waitFor(() -> !text(cld, R.id.cld_status_text).equals(checking) || dialogText().startsWith("CLD not available"), 15000);
        return cld;
    }

    /** Taps the lock in the launcher's list and waits until its screen has read it. */
    private static AceInfoActivity openLock(String address) {
        AceInfoActivity lockScreen = (AceInfoActivity) StandIns.openFromList(address);
        // A serial starting with "S" is the sign the lock has been read; the extra run that
        // follows lets the screen finish before callers look for buttons.
        assertTrue(StandIns.waitFor(() -> text(lockScreen, R.id.serial_number_value).startsWith("S"), 20000));
        StandIns.run(2000);
        return lockScreen;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Returns "" for a missing view so the polled lambdas can compare text without a null
        // check.
        return view == null ? "" : view.getText().toString();
    }

    /** The message of the screen's spinner or result dialog, if one is showing. */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns "" when there is no dialog, it is not showing, or it has no spinner text. That
        // keeps equals and startsWith safe while a request is still running.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.spinner_status_text);
        return message == null ? "" : message.getText().toString();
    }

    private static void closeDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so the dismissal is processed before the next click or check.
        StandIns.run(100);
    }
}
