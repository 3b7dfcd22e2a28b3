/*
 * Emulates an NFC card through Android host card emulation so that a reader can hand the phone a
 * six-byte Bluetooth LE address. processCommandApdu first waits for the exact SELECT command and
 * records it in aidSelected. It then accepts the very next command only if that command is six
 * bytes long, and turns it into a colon-separated address that goes to handleNfcEvent.
 * handleNfcEvent logs diagnostics, then either broadcasts the address to a visible
 * DeviceScanActivity or starts an activity that carries it. The remaining helpers only build the
 * diagnostic text.
 */
package se.dravavia.carelockconfig;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class NfcEmulatorService extends HostApduService
{

    private static final String TAG = "MyApp_NfcSrvc";

    /**
     * Built from this class's canonical name, so the broadcast action below is namespaced to this
     * class.
     */
    private static final String INTENT_PREFIX = NfcEmulatorService.class.getCanonicalName() + ".";
    /**
     * Extra key under which the formatted address travels in every intent that handleNfcEvent
     * builds, whether broadcast or started.
     */
    public static final String BLE_ADDRESS = "BLE_ADDRESS";
    public static final String NFC_BLE_ADDRESS_RECEIVED = INTENT_PREFIX + "NFC_BLE_ADDRESS_RECEIVED";

    // Passed to CarelockNfcTrigger to tell it that a child activity is started
    public static final String CHILD_ACTIVITY_IS_STARTED = "CHILD_ACTIVITY_IS_STARTED";

    /**
     * Returned for the SELECT command and for an accepted address command.
     */
    private static final byte[] APDU_RESPONSE = new byte[]{(byte) 0x90, (byte) 0x00}; // ISO 7816-4 success response
    /**
     * Returned for every other command, including a six-byte command that does not directly follow
     * SELECT.
     */
    private static final byte[] UNKNOWN_RESPONSE = new byte[]{(byte) 0x00, (byte) 0x00};

    // SELECT command for the AID "Carelock"
    private static final byte[] CARELOCK_APDU = {(byte) 0x00,(byte) 0xA4, (byte) 0x04, (byte) 0x00, (byte) 0x08, (byte) 'C', (byte) 'a', (byte) 'r', (byte) 'e', (byte) 'l', (byte) 'o', (byte) 'c', (byte) 'k'};

    /**
     * True only between a matching SELECT and the next command. Any non-SELECT command clears it,
     * and so does deactivation, so an address is accepted only as the command immediately after
     * SELECT.
     */
    private boolean aidSelected;


    public NfcEmulatorService()
    {
        DeviceScanActivity.logInfo(TAG, "************************* NFC Service started ****************");
    }


    @Override
    public byte[] processCommandApdu(byte[] command, Bundle extras)
    {
        // Stays the reply unless one of the two accepted cases below replaces it.
        byte[] apduReply = UNKNOWN_RESPONSE;

        DeviceScanActivity.logInfo(
            TAG,
            "\nReceived APDU: " + byteArrayToString(command) +
            "\nReceived Extras:" + (extras == null ? "Nothing" : extras.toString()));


        // Did we get the correct APDU?
        if (Arrays.equals(CARELOCK_APDU, command))
        {
            // Arrays.equals demands identical length and bytes, so a SELECT with any extra
            // trailing byte falls to the else branch and is not accepted.
            aidSelected = true;
            apduReply = APDU_RESPONSE;
        }
        else
        {
            // Exactly six bytes are required. A command of any other length after SELECT gets
            // UNKNOWN_RESPONSE and still clears aidSelected below.
            if (aidSelected && command.length == 6)
            {
                // The BLE address is received in reverse byte order and formatted as e.g. d1:ff:13:f1:5a:07

                String bleAddress = "";

                // Walks from the last byte to the first. For received bytes 07 5a f1 13 ff d1, i
                // runs from 5 down to 0 and yields "d1:ff:13:f1:5a:07", with no colon after index
                // 0; %02x prints a negative byte as its two unsigned hex digits.
                for (int i = command.length - 1; i >= 0; --i)
                    bleAddress += String.format("%02x", command[i]) + (i == 0 ? "" : ":");

                apduReply = APDU_RESPONSE;

                // Runs before the reply is returned, so the preference write and the activity
                // launch happen inside this APDU call.
                handleNfcEvent(bleAddress);
            }

            aidSelected = false;
        }

        return apduReply;
    }


    @Override
    public void onDeactivated(int reason)
    {
        // After the field link ends, a new SELECT is needed before another address is accepted.
        aidSelected = false;
        // Only link loss is told apart; any other reason value is logged as deselected.
        DeviceScanActivity.logDebug(TAG, "Deactivated: " + (reason == DEACTIVATION_LINK_LOSS ? "Link lost" : "Deselected"));
    }


    private void handleNfcEvent(String bleMac)
    {
        String childActivityName = MyApplication.getLastResumedActivityName();
        boolean mainActivityIsVisible = MyApplication.isDeviceScanInForeground();
        // True when a last resumed activity is known and its name does not contain
        // "DeviceScanActivity"; a null name counts as no child activity.
        boolean childActivityIsStarted = childActivityName != null && !childActivityName.contains("DeviceScanActivity");
        Intent nfcBleReceivedIntent = new Intent(NFC_BLE_ADDRESS_RECEIVED);
        nfcBleReceivedIntent.putExtra(BLE_ADDRESS, bleMac);

        String debugInfo =
            "\nmainActivityIsVisible = " + mainActivityIsVisible +
            "\nchildActivityIsStarted = " + childActivityIsStarted +
            "\ngetLastResumedActivityName = " + MyApplication.getLastResumedActivityName() +
            "\nTES app installed: " + isTesAppInstalled() +
            "\nCurrent foreground app: " + getForegroundTask(this);

        // Appends a timestamped line to one growing string stored under "Message", which is never
        // trimmed here. commit() writes synchronously before the intent is sent.
        String message = getSharedPreferences("Debug", MODE_PRIVATE).getString("Message", "");
        message += (message.length() > 0 ? "\n" : "") + DeviceScanActivity.currentDateTimeString() + ": " + debugInfo;
        getSharedPreferences("Debug", MODE_PRIVATE).edit().putString("Message", message).commit();

        DeviceScanActivity.logError(TAG, "Received BLE MAC via NFC: " + debugInfo);

        // Routing: if the main screen is visible, the address is only broadcast and no activity
        // starts. Otherwise a running child activity sends it to CarelockNfcTrigger with
        // CHILD_ACTIVITY_IS_STARTED. Failing both, the "NFC action" setting chooses the target.
        if (mainActivityIsVisible)
        {
            sendBroadcast(nfcBleReceivedIntent);
            return;
        }
        else if (childActivityIsStarted)
        {
            nfcBleReceivedIntent.setClass(this, CarelockNfcTrigger.class);
            nfcBleReceivedIntent.putExtra(CHILD_ACTIVITY_IS_STARTED, true);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a Service
            // context rather than from an activity.
            nfcBleReceivedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else
        {
            // A value of 0, which is also the default when the setting was never stored, selects
            // CarelockNfcTrigger; any other value selects DeviceScanActivity.
            int nfcAction = getSharedPreferences("App settings", MODE_PRIVATE).getInt("NFC action", 0);

            if (nfcAction == 0)
            {
                nfcBleReceivedIntent.setClass(this, CarelockNfcTrigger.class);
                nfcBleReceivedIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            else
            {
                nfcBleReceivedIntent.setClass(this, DeviceScanActivity.class);
                nfcBleReceivedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }

        startActivity(nfcBleReceivedIntent);
    }


    /**
     * Returns true if either of two package names has a launch intent. An exception from either
     * lookup is swallowed and counted as not installed.
     */
    private boolean isTesAppInstalled()
    {
        Intent intentTES = null, intentTESdebug = null;

        try
        {
            intentTES = getPackageManager().getLaunchIntentForPackage("se.dravavia.tesapp");
        }
        catch (Exception ignored){}

        try
        {
            intentTESdebug = getPackageManager().getLaunchIntentForPackage("se.dravavia.tesapp.debug");
        }
        catch (Exception ignored){}

        return intentTES != null || intentTESdebug != null;
    }


    /**
     * Returns the package with the latest getLastTimeUsed among the daily usage stats, or "NULL"
     * when the query gives no entries. Entries with equal timestamps overwrite each other in the
     * map, so the later one in the list wins.
     */
    public String getForegroundTask(Context context)
    {
        // Note: This method requires that the user gives permission to CareLockConfig in <Settings> -> <Usage access>

        String currentApp = "NULL";

        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();

        // The window covers the last 1000 * 1000 = 1,000,000 ms, which is about 16.7 minutes.
        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000 * 1000, time);

        if (appList != null && appList.size() > 0)
        {
            SortedMap<Long, UsageStats> mySortedMap = new TreeMap<>();

            for (UsageStats usageStats : appList)
                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);

            if (!mySortedMap.isEmpty())
                currentApp = mySortedMap.get(mySortedMap.lastKey()).getPackageName();
        }

        DeviceScanActivity.logError(TAG, "Current App in foreground is: " + currentApp);

        return currentApp;
    }


    /**
     * Renders each byte as two hex digits between bars. For example, {0x90, 0x00} gives "|90|00|",
     * an empty array gives "|", and null gives "|NULL|".
     */
    public String byteArrayToString(byte[] array)
    {
        if (array == null)
            return "|NULL|";

        String str = "|";

        for (int i = 0; i < array.length; i++)
            str += String.format("%02x", array[i]) + "|";

        return str;
    }
}
