package se.dravavia.carelockconfig;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;

public class AceInfoActivity extends AppCompatActivity
{
    private final LoadingSpinner loadingSpinner = new LoadingSpinner(this);
    private final LoadingSpinner generalSpinner = new LoadingSpinner(this);
    private BleConnection mBleConnection;
    private byte[] pFixedKey;
    private BluetoothLeScanner mBluetoothScanner = null;
    private ScanCallback mScanCallback;
    private boolean scanningForDevice;
    private Handler mHandler;
    private boolean connectionIsOngoing;
    private boolean disableLegacyFormatAndDisconnect;

    /**
     * Returns false without starting anything when no MAC is given or Bluetooth LE scanning is
     * unavailable. When a connected lock MAC is also passed, deviceMacAddr is the TM2 that lock is
     * attached to.
     */
    private boolean startBleScanning(String deviceMacAddr, String connectedDeviceMacAddr, int timeoutMs)
    {
        if (deviceMacAddr == null)
        {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = manager.getAdapter();
        if (bluetoothAdapter == null)
        {
            return false;
        }
        // This asks the adapter to turn on but does not wait for it. The scanner may still be null
        // right after, in which case scanning is not started.
        bluetoothAdapter.enable();
        mBluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (mBluetoothScanner == null)
        {
            return false;
        }

        initScanCallback(deviceMacAddr, connectedDeviceMacAddr);
        ScanSettings.Builder bScanSettingsBuilder = new ScanSettings.Builder();
        bScanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        bScanSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);

        ScanSettings bScanSettings = bScanSettingsBuilder.build();

        // No filters are set, so every advertisement arrives here and the MAC comparison in the
        // callback does the filtering.
        mBluetoothScanner.startScan(null, bScanSettings, mScanCallback);
        scanningForDevice = true;

        // When the timeout runs out without a match, scanning is stopped and the user is sent back
        // to connect manually.
        generalSpinner.show("Searching for Carelock", timeoutMs, () -> {
            mBluetoothScanner.stopScan(mScanCallback);
            scanningForDevice = false;
            DeviceScanActivity.logError("MyApp_AceInfo", "Giving up scanning after " + timeoutMs + " ms.");
            generalSpinner.showResult(0, "Couldn't find Carelock, please try connecting manually.", 0,
                    AceInfoActivity.this::finish, 0);
        }, 0);
        return true;
    }

    private void initScanCallback(String deviceMacAddr, String connectedDeviceMacAddr)
    {
        final boolean[] waitingForAdminMode = {false};
        boolean connectedLock = connectedDeviceMacAddr != null;
        if (connectedDeviceMacAddr == null)
        {
            DeviceScanActivity.logDebug("MyApp_AceInfo", "Scanning for a stand-alone lock with MAC " + deviceMacAddr);
        }
        else
        {
            DeviceScanActivity.logDebug("MyApp_AceInfo", "Scanning for a lock with MAC " + connectedDeviceMacAddr + " connected to a TM2 with MAC " + deviceMacAddr);
        }
        mScanCallback = new ScanCallback()
        {

            @Override
            public void onScanFailed(int errorCode)
            {
                DeviceScanActivity.logError("MyApp_AceInfo", "Scanning failed with error code " + errorCode);
                generalSpinner.showResult(0, "Couldn't find Carelock, please try connecting manually.", 0,
                        AceInfoActivity.this::finish, 0);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                boolean isTm2 = false;

                if (result == null)
                {
                    return;
                }
                try
                {
                    ScanRecord record = result.getScanRecord();
                    BluetoothDevice bleDevice = result.getDevice();
                    String currentDeviceMacAddr = null;

                    if ((record == null) || bleDevice == null)
                    {
                        return;
                    }

                    currentDeviceMacAddr = bleDevice.getAddress();
                    if (currentDeviceMacAddr.equalsIgnoreCase(deviceMacAddr)
                            || (currentDeviceMacAddr.equalsIgnoreCase(connectedDeviceMacAddr)))
                    {
                        DeviceScanActivity.logVerbose("MyApp_AceInfo", "Scanning: Found a device with BLE MAC " + currentDeviceMacAddr + ", which is either the TM2 or the lock we're looking for.");
                    }
                    else
                    {
                        DeviceScanActivity.logVerbose("MyApp_AceInfo", "Scanning: BLE device with address " + currentDeviceMacAddr + ", not the device we're looking for.");
                        return;
                    }

                    // 0 if the lock has to be put in admin-mode before we can connect to it
                    int lockValidatesTm2;

                    // Manufacturer specific data in the current advertising format
                    byte[] manufacturerSpecificData = record.getManufacturerSpecificData(1105);

                    // The length must be at least 2 because the code reads both byte 0 and byte 1.
                    // A shorter record falls through to the legacy checks.
                    if (manufacturerSpecificData != null && manufacturerSpecificData.length > 1)
                    {
                        // The high nibble of the first byte tells the device kind: 0 is a
                        // stand-alone lock and 1 is a TM2. Each kind is accepted only when it
                        // matches what is being searched for. A record that matches by MAC but not
                        // by kind is dropped.
                        if (manufacturerSpecificData[0] >> 4 == 0 && !connectedLock)
                        {
                            // It's a stand-alone lock
                            byte advertisingInfo = manufacturerSpecificData[1];
                            // The >>> happens after widening to int, and the byte cast keeps
                            // sign-extended bits. So this is true only when bit 7 is clear and bit
                            // 6 is set, not whenever both top bits are set.
                            boolean upperBitsAreOne = (byte) (advertisingInfo >>> 6) == 1;

                            // Admin mode is required only when the advertised type is not 9, the
                            // "upper bits" flag is clear, and no fixed key is held. Any one of
                            // these makes the lock connectable directly.
                            if (AceApi.aceAdvertisingTypeOrFake((byte) (advertisingInfo & 0x3f)) != 9
                                    && !upperBitsAreOne && pFixedKey == null)
                            {
                                lockValidatesTm2 = 0;
                            }
                            else
                            {
                                lockValidatesTm2 = 1;
                            }
                            DeviceScanActivity.logVerbose("MyApp_AceInfo", "Scanning: This is the lock we're looking for!");
                        }
                        else if (manufacturerSpecificData[0] >> 4 == 1 && connectedLock)
                        {
                            // It's a TM2 with at least one connected lock, we now need to check if the connected lock is the one we're looking for.
                            byte noOfLocks = (byte) (manufacturerSpecificData[0] & 15);

                            // The length check is the guard for the loop below. With noOfLocks = 2
                            // the record needs at least 8 bytes, or the index reaches past the
                            // end.
                            if (manufacturerSpecificData.length < noOfLocks + 6)
                            {
                                DeviceScanActivity.logVerbose("MyApp_AceInfo", "Scanning: - A TM2, but without any lock connected");
                                return;
                            }
                            boolean skipThisScanResult = false;

                            // Compare the three advertised bytes with the last three bytes of the lock's MAC
                            for (int i = noOfLocks + 3, k = 0; i < noOfLocks + 6; i++, k += 3)
                            {
                                // Assumes a colon-separated MAC "XX:XX:XX:XX:XX:XX": k = 0, 3, 6
                                // picks the 4th, 5th and 6th octets (offsets 9, 12, 15). A null or
                                // shorter string throws and is absorbed by the catch below.
                                String connectedDeviceMacAddrSegment = connectedDeviceMacAddr.substring(k + 9, k + 11);

                                int a = manufacturerSpecificData[i] & 255;
                                int b = Integer.parseInt(connectedDeviceMacAddrSegment, 16);
                                if (!(a == b))
                                {
                                    byte[] aArray = new byte[3];
                                    System.arraycopy(manufacturerSpecificData, noOfLocks + 3, aArray, 0, 3);

                                    DeviceScanActivity.logError("MyApp_AceInfo", "Scanning: - Strange... This is the TM2 we're looking for, but the connected lock is not the lock we're looking for!");
                                    DeviceScanActivity.logError("MyApp_AceInfo", "a = " + a + " [" + Integer.toHexString(a)
                                            + "]\nb = " + b + " [" + connectedDeviceMacAddrSegment
                                            + "]\naArray = " + byteArrayToString(aArray)
                                            + "\nmanufacturerSpecificData = " + byteArrayToString(manufacturerSpecificData)
                                            + "\nconnectedDeviceAddress = " + connectedDeviceMacAddr);

                                    skipThisScanResult = true;
                                    break;
                                }
                            }
                            if (skipThisScanResult)
                            {
                                return;
                            }

                            DeviceScanActivity.logVerbose("MyApp_AceInfo", "Scanning: This is the TM2 we're looking for, and it has our lock connected to it!");
                            isTm2 = true;
                            lockValidatesTm2 = 0;
                        }
                        else
                        {
                            DeviceScanActivity.logVerbose("MyApp_AceInfo", "Scanning: - Nope, not what we're looking for...");
                            return;
                        }
                    }
                    else
                    {
                        // Legacy advertising formats
                        if (record.getManufacturerSpecificData(4617) != null)
                        {
                            lockValidatesTm2 = 1;
                        }
                        else if (record.getManufacturerSpecificData(9481) != null)
                        {
                            // In this legacy format, a fixed key is what lets the app connect
                            // without admin mode.
                            lockValidatesTm2 = pFixedKey == null ? 0 : 1;
                        }
                        else
                        {
                            DeviceScanActivity.logError("MyApp_AceInfo", "Scanning: - Strange... This matches our BLE MAC, but it's not any known device!");
                            return;
                        }

                        if (connectedLock)
                        {
                            DeviceScanActivity.logInfo("MyApp_AceInfo", "Scanning: This is the lock we're looking for, but it's using legacy advertising format, so the TM2 will not be able to find it.");
                        }
                        else
                        {
                            DeviceScanActivity.logVerbose("MyApp_AceInfo", "Scanning: This is the lock we're looking for!");
                        }
                    }

                    String deviceToConnectTo = null;

                    // A lock reached through a TM2 is never connected to here. Scanning keeps
                    // running so the admin-mode prompt or the legacy-disable connection can happen
                    // once, while the TM2 advertisement is still awaited.
                    if (!isTm2 && (connectedLock || lockValidatesTm2 == 0))
                    {
                        if (lockValidatesTm2 == 0)
                        {
                            // The boolean array lets the anonymous callback flip this flag. It
                            // keeps repeated scan results from restarting the prompt spinner.
                            if (!waitingForAdminMode[0])
                            {
                                generalSpinner.cancel();
                                DeviceScanActivity.logDebug("MyApp_AceInfo", "Scanning: We can't connect to this lock, it must be in admin-mode. Prompting the user...");
                                waitingForAdminMode[0] = true;
                                generalSpinner.show("Please put the lock in admin-mode.", 0, AceInfoActivity.this::finish, 0);
                            }
                        }
                        else if (!disableLegacyFormatAndDisconnect)
                        {
                            generalSpinner.cancel();
                            disableLegacyFormatAndDisconnect = true;
                            // In this branch the lock itself is connected to, not the TM2, and the
                            // scan stays active.
                            deviceToConnectTo = connectedDeviceMacAddr;
                            DeviceScanActivity.logDebug("MyApp_AceInfo", "Scanning: Will connect and disable legacy mode now...");
                        }
                    }
                    else
                    {
                        // This is the final target: a stand-alone lock that needs no admin mode,
                        // or the TM2 holding our lock. The scan is stopped so no further results
                        // trigger another connection.
                        deviceToConnectTo = deviceMacAddr;
                        generalSpinner.cancel();
                        mBluetoothScanner.stopScan(mScanCallback);
                        scanningForDevice = false;
                        DeviceScanActivity.logDebug("MyApp_AceInfo", "Scanning: Found what we were looking for, will connect now...");
                    }

                    if (deviceToConnectTo != null)
                    {
                        String finalDeviceToConnectTo = deviceToConnectTo;
                        connectionIsOngoing = true;
                        // The connection starts after a one-second delay instead of straight from
                        // the scan callback. This needs mHandler to be set before scanning starts.
                        mHandler.postDelayed(() -> {
                            generalSpinner.dismiss("From found the lock");
                            // If the connection attempt runs out its time limit, the connection
                            // reference is dropped and the activity finishes once the user
                            // acknowledges.
                            loadingSpinner.show("Connecting to Carelock", 0, 25, 10000, () -> {
                                mBleConnection = null;
                                loadingSpinner.showResult(0, "Couldn't connect to Carelock, please try again.", 0,
                                        AceInfoActivity.this::finish, 0);
                            }, 0, false);
                            connectToDevice(finalDeviceToConnectTo);
                        }, 1000L);
                    }

                } catch (Exception e)
                {
                    DeviceScanActivity.logError("MyApp_AceInfo", "Scanning: Exception while processing the scan result:\n" + e);
                }
            }
        };
    }

    public enum AutoFixStatus
    {
        NA,
        QUEUED,
        FAILED,
        DONE
    }

    private enum CldStatus
    {
        WORKING,
        UNREACHABLE,
        NO_INTERNET,
        UNKNOWN,
        REGISTERED,
        NOT_REGISTERED,
        REGISTERED_WITH_DIFF
    }

    /**
     * Steps to the next 4 dB level up, capped at 4. For example, -6 gives -4 and 4 gives 4.
     * Anything below -20 gives -20.
     */
    private int aceIncreaseOutputPower(int outputPower)
    {
        if (outputPower >= 0)
        {
            return 4;
        }
        if (outputPower >= -4)
        {
            return 0;
        }
        if (outputPower >= -8)
        {
            return -4;
        }
        if (outputPower >= -12)
        {
            return -8;
        }
        if (outputPower >= -16)
        {
            return -12;
        }
        if (outputPower >= -20)
        {
            return -16;
        }
        return -20;
    }

    /**
     * Steps strictly down to the next level. For example, -4 gives -8 and 3 gives 0. At -20 or
     * below it drops to -30.
     */
    private int tm2DecreaseOutputPower(int currentPowerSettingInDb)
    {
        if (currentPowerSettingInDb > 0)
        {
            return 0;
        }
        if (currentPowerSettingInDb > -4)
        {
            return -4;
        }
        if (currentPowerSettingInDb > -8)
        {
            return -8;
        }
        if (currentPowerSettingInDb > -12)
        {
            return -12;
        }
        if (currentPowerSettingInDb > -16)
        {
            return -16;
        }
        if (currentPowerSettingInDb > -20)
        {
            return -20;
        }
        return -30;
    }

    /**
     * This is the same step table as aceIncreaseOutputPower. For example, -16 gives -12.
     */
    private int tm2IncreaseOutputPower(int currentPowerSettingInDb)
    {
        if (currentPowerSettingInDb >= 0)
        {
            return 4;
        }
        if (currentPowerSettingInDb >= -4)
        {
            return 0;
        }
        if (currentPowerSettingInDb >= -8)
        {
            return -4;
        }
        if (currentPowerSettingInDb >= -12)
        {
            return -8;
        }
        if (currentPowerSettingInDb >= -16)
        {
            return -12;
        }
        if (currentPowerSettingInDb >= -20)
        {
            return -16;
        }
        return -20;
    }
}
