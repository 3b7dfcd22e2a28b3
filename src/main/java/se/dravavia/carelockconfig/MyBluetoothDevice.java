/*
 * Holds one scanned device's identity, its advertised fields and a smoothed signal strength, and
 * decides when the device should count as gone. Each new reading goes through setRssi, which
 * updates a fast value by the algorithm chosen in the static filter_algorithm, a slow moving
 * average, and this device's smoothed gap between readings. Static fields shared by all instances
 * count readings overall and smooth the global gap in notifyUpdated. setRssi snapshots that count,
 * so longTimeNoSee can judge silence by elapsed time or by how many other readings arrived since.
 * getClone copies the filter baselines and the last-seen time, so a copy keeps filtering from the
 * same state.
 */
package se.dravavia.carelockconfig;

import android.bluetooth.BluetoothDevice;

public class MyBluetoothDevice {
    public static final boolean runOnEmulator = false;
    /**
     * Indexed by ace_type in getAceTypeName, so indices 0 to 9 map to these names.
     */
    private static final String[] aceTypes = {"ACE Home", "ACE S", "ACE Gate S", "ACE Med", "ACE Gate", "ACE Split", "Gate Mini", "Med 2", "KeySafe", "Carelock UZ"};
    /**
     * In CLUSTERING a reading must differ from the previous one by more than 2 to count as a step.
     */
    private final static int stepSize = 2;
    private final static int AVERAGE = 0;
    private final static int AVERAGE_FILTER = 1;
    private final static int CLUSTERING = 2;
    /**
     * setRssi clamps each device's measured gap between readings to 100..2000 ms before smoothing
     * it.
     */
    private final static int maxUpdateInterval = 2000;
    private final static int minUpdateInterval = 100;
    /**
     * The time-based longTimeNoSee limits are this multiple of the expected gap.
     */
    private final static float longTimeNoSeeFactor = 1.5f;
    private final static float bleUpdateFilterFactor = 0.998f;
    /**
     * Used by the count-based longTimeNoSee: the number of multiples of updateGapTime other
     * readings allowed, lowered to 2 when updateGapTime is 1.
     */
    private final static int considerGoneAfterCycles = 3;
    /**
     * Weight of the old value in slow_rssi; at -70 a reading of -60 moves slow_rssi to -69.5.
     */
    private final static float slow_filter_factor = 0.95f;
    private final static float deviceUpdateFilterFactor = 0.95f;
    /**
     * Weight kept from the old value in AVERAGE_FILTER, between 0 and 1; setFilterFactor turns a
     * sample count into it.
     */
    private static float filter_factor = 0.75f;
    private static int filter_algorithm = AVERAGE_FILTER;
    /**
     * Global count of readings across all devices; the per-device snapshots of it measure how many
     * readings arrived since this device's last setRssi.
     */
    private static long currentNumberOfDeviceUpdates = 0;
    private static long lastBleUpdateTime = System.currentTimeMillis();
    /**
     * Starts at the 2000 ms maximum, so early limits are generous until shorter real gaps pull it
     * down.
     */
    private static float timeBetweenBleUpdates = maxUpdateInterval;
    private final BluetoothDevice bluetoothDevice;
    private String aceAddress;
    private String deviceAddress;

    private int advertisingFlags = -1;
    private float rssi;
    private float slow_rssi;
    private String tm2_name;
    private byte[] fixedKey = null;
    private int ace_mode;
    private int ace_type;
    private boolean only_ace;

    private long last_time_seen = 0;

    /**
     * CLUSTERING state: the reporting baseline is the level rssi reports, and the measuring
     * baseline is the reading at which the current level began.
     */
    private int previousStepDirection;
    private float currentMeasuringBaseline;
    private float currentReportingBaseline;
    private float previousRssi;
    private long previousNumberOfDeviceUpdates = 0;
    private long oldPreviousNumberOfDeviceUpdates = 0;

    private DeviceScanActivity.LeDeviceListAdapter.DeviceViewHolder holder = null;

    private long lastUiUpdateTime = 0;
    private float timeBetweenDeviceUpdates = maxUpdateInterval;

    public MyBluetoothDevice(BluetoothDevice bluetoothDevice, String aceAddress, int rssi, String tm2_name, int ace_mode, int ace_type,
                             boolean only_ace, int advertisingflags) {
        this.bluetoothDevice = bluetoothDevice;
        // Null and empty both become null, so isOnlyTm2 treats them alike.
        this.aceAddress = (aceAddress == null || aceAddress.length() == 0) ? null : aceAddress;
        this.advertisingFlags = advertisingflags;
        this.rssi = rssi;
        this.slow_rssi = rssi;
        this.last_time_seen = System.currentTimeMillis();
        this.tm2_name = tm2_name;
        this.ace_mode = ace_mode;
        this.ace_type = ace_type;
        this.only_ace = only_ace;

        this.previousRssi = rssi;
        this.currentReportingBaseline = rssi;
        this.currentMeasuringBaseline = rssi;
        this.previousStepDirection = 0;

        // A new device starts with no other readings counted against it.
        this.previousNumberOfDeviceUpdates = currentNumberOfDeviceUpdates;
        this.oldPreviousNumberOfDeviceUpdates = previousNumberOfDeviceUpdates;
    }

    public MyBluetoothDevice(String deviceAddress, String aceAddress, int rssi, String tm2_name, int ace_mode, int ace_type,
                             boolean only_ace, int advertisingFlags) {
        // No BluetoothDevice, so getDeviceAddress falls back to the deviceAddress set on the next
        // line.
        this((BluetoothDevice) null, aceAddress, rssi, tm2_name, ace_mode, ace_type, only_ace, advertisingFlags);
        this.deviceAddress = deviceAddress;
    }

    public MyBluetoothDevice getClone() {
        // The cast truncates rssi toward zero, e.g. -70.6 becomes -70, and the update-count
        // snapshots restart from the current global count rather than being copied.
        MyBluetoothDevice clone = new MyBluetoothDevice(this.bluetoothDevice, this.aceAddress, (int) rssi, tm2_name, ace_mode, ace_type, only_ace, advertisingFlags);
        clone.deviceAddress = this.deviceAddress;
        clone.slow_rssi = this.slow_rssi;
        clone.tm2_name = this.tm2_name;
        clone.fixedKey = this.fixedKey != null ? this.fixedKey.clone() : null;
        clone.last_time_seen = this.last_time_seen;
        clone.previousStepDirection = this.previousStepDirection;
        clone.currentMeasuringBaseline = this.currentMeasuringBaseline;
        clone.currentReportingBaseline = this.currentReportingBaseline;
        clone.previousRssi = this.previousRssi;
        clone.holder = this.holder;
        return clone;
    }

    /**
     * The count of old samples weighed against the newest one, e.g. 0 keeps only the newest
     * sample and 3 gives the old value a weight of 0.75.
     */
    public static void setFilterFactor(int count) {
        filter_factor = (float) count / (count + 1);
    }

    public static float getFilterFactor() {
        return filter_factor;
    }

    public static int getFilterAlgorithm() {
        return filter_algorithm;
    }

    public static void setFilterAlgorithm(int algorithm) {
        filter_algorithm = algorithm;
    }

    public int getRssi() {
        return Math.round(rssi);
    }

    public int getSlowRssi() {
        return Math.round(slow_rssi);
    }


    /**
     * Counts a reading without touching the global gap estimate that notifyUpdated maintains.
     */
    public static void increaseUpdatedCount() {
        currentNumberOfDeviceUpdates += 1;
    }

    public static void notifyUpdated() {
        currentNumberOfDeviceUpdates += 1;

        long now = System.currentTimeMillis();
        long newTimeBetweenBleUpdates = now - lastBleUpdateTime;
        // A gap over 10 s is treated as 0, so after a long pause the estimate drops slightly
        // through the filter instead of jumping up.
        if (newTimeBetweenBleUpdates > 10000) {
            newTimeBetweenBleUpdates = 0;
        }

        // Shorter gaps pull the estimate down by 0.2% of the difference, and longer gaps replace
        // it at once: an estimate of 500 with a gap of 300 gives 499.6, and a gap of 800 gives
        // 800.
        if (timeBetweenBleUpdates > newTimeBetweenBleUpdates) {
            timeBetweenBleUpdates = bleUpdateFilterFactor * timeBetweenBleUpdates +
                    (1.0f - bleUpdateFilterFactor) * newTimeBetweenBleUpdates;
        } else {
            timeBetweenBleUpdates = newTimeBetweenBleUpdates;
        }
        lastBleUpdateTime = now;
    }

    public static int getTimeBetweenUpdates() {
        return Math.round(timeBetweenBleUpdates);
    }

    public static long getTimeForLastUpdate() {
        return lastBleUpdateTime;
    }

    public void setRssi(int newRssi, boolean updateLastSeen) {
        // Shifts the snapshots so getUpdatesForOtherDevices counts from the setRssi before this
        // one.
        oldPreviousNumberOfDeviceUpdates = previousNumberOfDeviceUpdates;
        previousNumberOfDeviceUpdates = currentNumberOfDeviceUpdates;

        long now = System.currentTimeMillis();
        // Measured from the last stored last_time_seen, so after a call with updateLastSeen false
        // the next gap still counts from the older time.
        long newTimeSinceLastSeen = now - last_time_seen;
        if (newTimeSinceLastSeen > maxUpdateInterval) {
            newTimeSinceLastSeen = maxUpdateInterval;
        }
        if (newTimeSinceLastSeen < minUpdateInterval) {
            newTimeSinceLastSeen = minUpdateInterval;
        }

        // Same asymmetric rule as notifyUpdated but with 0.95: an estimate of 1000 with a gap of
        // 200 gives 960.
        if (timeBetweenDeviceUpdates > newTimeSinceLastSeen) {
            timeBetweenDeviceUpdates = deviceUpdateFilterFactor * timeBetweenDeviceUpdates +
                    (1.0f - deviceUpdateFilterFactor) * newTimeSinceLastSeen;
        } else {
            timeBetweenDeviceUpdates = newTimeSinceLastSeen;
        }

        if (updateLastSeen) {
            last_time_seen = now;
        }

        slow_rssi = slow_filter_factor * slow_rssi + (1.0f - slow_filter_factor) * (float) newRssi;

        if (filter_algorithm == AVERAGE) {
            rssi = (float) newRssi;
        } else if (filter_algorithm == AVERAGE_FILTER) {
            // With filter_factor 0.75, an rssi of -70 and a reading of -62 give -68.
            rssi = filter_factor * rssi + (1.0f - filter_factor) * (float) newRssi;
        } else if (filter_algorithm == CLUSTERING) {
            // The direction is +1 or -1 only when the reading moves more than stepSize from the
            // previous one: after -70, a reading of -67 is up and -72 is flat.
            int rssiDirection = (newRssi > previousRssi + stepSize) ? 1 : ((newRssi < previousRssi - stepSize) ? -1 : 0);

            float rssiToAdd = 0.0f;

            // On a flat reading, rssi is the reporting baseline plus the offset from the measuring
            // baseline; on a step, rssiToAdd stays 0.
            if (rssiDirection == 0) {                                   // Same level as before
                rssiToAdd = newRssi - currentMeasuringBaseline;
            } else {
                // A step right after a flat reading only moves the measuring baseline, so rssi
                // keeps its level: with both baselines at -70, a reading of -60 still reports -70,
                // and a further -60 is flat and reports -70 + 0.
                if (previousStepDirection == 0) {
                    currentMeasuringBaseline = newRssi;
                } else {
                    // Two steps in a row move the reporting level to the reading before this one:
                    // -70, -60, -50 reports -60 at the third reading.
                    currentReportingBaseline = previousRssi;
                    currentMeasuringBaseline = newRssi;
                }
            }

            rssi = currentReportingBaseline + rssiToAdd;
            previousRssi = newRssi;
            previousStepDirection = rssiDirection;
        }
    }

    public boolean longTimeNoSee() {          // Variable time
        long currentTimeNoSee = (System.currentTimeMillis() - last_time_seen);
        // The limit sums the global and per-device expected gaps and multiplies by 1.5: 500 and
        // 1000 ms give 2250 ms.
        int limit = Math.round((timeBetweenBleUpdates + timeBetweenDeviceUpdates) * longTimeNoSeeFactor);

        if (currentTimeNoSee > limit) {
            DeviceScanActivity.logVerbose("MyApp", "Long time no see: BLE address = " + getDeviceAddress() + " RSSI = " + getSlowRssi());
            DeviceScanActivity.logVerbose("MyApp", "Time since last seen: " + currentTimeNoSee + " ms");
            DeviceScanActivity.logVerbose("MyApp", "And the limit is " + limit + " ms.");
        }

        return (currentTimeNoSee > limit);
    }

    /**
     * A plain elapsed-time check that logs nothing.
     */
    public boolean longTimeNoSee(long limit_ms) {          // Fixed time limit
        return ((System.currentTimeMillis() - last_time_seen) > limit_ms);
    }

    public boolean longTimeNoSee(int relativeTimeLimit) {          // Variable time
        long currentTimeNoSee = (System.currentTimeMillis() - last_time_seen);
        // relativeTimeLimit multiples of the global gap: 400 ms × 5 × 1.5 gives 3000 ms.
        int limit = Math.round(timeBetweenBleUpdates * relativeTimeLimit * longTimeNoSeeFactor);

        if (currentTimeNoSee > limit) {
            DeviceScanActivity.logVerbose("MyApp", "Long time no see: BLE address = " + getDeviceAddress() + " RSSI = " + getSlowRssi());
            DeviceScanActivity.logVerbose("MyApp", "Time since last seen: " + currentTimeNoSee + " ms");
            DeviceScanActivity.logVerbose("MyApp", "And the limit is " + limit + " ms.");
        }

        return (currentTimeNoSee > limit);
    }

    /**
     * Checks a hard limit in ms first. A device seen less than 100 ms ago is never gone. Otherwise
     * it is gone when more than updateGapTime × 3 other readings (× 2 when updateGapTime is 1)
     * arrived since its last setRssi, so updateGapTime 4 allows 12.
     */
    public boolean longTimeNoSee(int updateGapTime, int timeLimit) {          // Fixed time limit
        long currentTimeNoSee = (System.currentTimeMillis() - last_time_seen);
        if (currentTimeNoSee > timeLimit) {
            DeviceScanActivity.logVerbose("MyApp", "Long time no see: BLE address = " + getDeviceAddress() + " RSSI = " + getSlowRssi());
            DeviceScanActivity.logVerbose("MyApp", "Last updated " + (System.currentTimeMillis() - last_time_seen) + " ms ago");
            DeviceScanActivity.logVerbose("MyApp", "And the limit is " + timeLimit + " ms.");
            return true;
        }
        if (currentTimeNoSee < minUpdateInterval) {
            return false;
        }

        // Number of updates from other devices since this device was last updated
        long errorValue = (currentNumberOfDeviceUpdates - previousNumberOfDeviceUpdates);

        int relative_limit = considerGoneAfterCycles;
        if (updateGapTime == 1) {
            relative_limit = 2;
        }
        if (errorValue > (long) updateGapTime * relative_limit) {
            DeviceScanActivity.logVerbose("MyApp", "other updates since this device was updated: " + errorValue + " updates");
            DeviceScanActivity.logVerbose("MyApp", "And the limit is " + (updateGapTime * relative_limit) + " updates.");
        }

        return (errorValue > (long) updateGapTime * relative_limit);
    }

    public long getTimeSinceLastSeen() {
        return System.currentTimeMillis() - last_time_seen;
    }

    public void setTimeSinceLastSeen(long time) {
        this.last_time_seen = time;
    }

    // The time between updates for this particular device, NOT the BLE as a whole
    public long getPreviousTimeSinceLastSeen() {
        return Math.round(timeBetweenDeviceUpdates);
    }

    /**
     * Counts global readings since the snapshot taken at the setRssi call before the latest one.
     */
    public long getUpdatesForOtherDevices() {
        return currentNumberOfDeviceUpdates - oldPreviousNumberOfDeviceUpdates;
    }

    public BluetoothDevice getBluetoothDevice() {
        return this.bluetoothDevice;
    }

    /**
     * With only_ace set, the BLE address itself serves as the ACE address.
     */
    public String getAceAddress() {
        if (this.only_ace) {
            return getDeviceAddress();
        } else {
            return this.aceAddress;
        }
    }

    public int getAdvertisingFlags() {
        return this.advertisingFlags;
    }

    public void setAceAddress(String aceAddress) {
        this.aceAddress = (aceAddress == null || aceAddress.length() == 0) ? null : aceAddress;
    }

    public String getDeviceAddress() {
        if (bluetoothDevice != null) {
            return bluetoothDevice.getAddress();
        } else {
            return deviceAddress;
        }
    }

    public void setDeviceAddress(String address) {
        this.deviceAddress = address;
    }

    public void setAceMode(int aceMode) {
        this.ace_mode = aceMode;
    }

    public void setAceType(int type) {
        this.ace_type = type;
    }

    public int getAceType() {
        return this.ace_type;
    }

    /**
     * Indices 0 to 9 use the table and 16 is named separately; anything else, negatives included,
     * gives "Unknown type".
     */
    public static String getAceTypeName(int type) {
        String name;

        if (type >= 0 && type < aceTypes.length) {
            name = aceTypes[type];
        } else if (type == 16) {
            name = "W9";
        } else {
            name = "Unknown type";
        }

        return name;
    }

    public String getAceTypeName() {
        return getAceTypeName(this.ace_type);
    }

    public boolean isOnlyAce() {
        return this.only_ace;
    }

    public boolean isOnlyTm2() {
        return this.aceAddress == null;
    }

    public void setIsOnlyAce(boolean only_ace) {
        this.only_ace = only_ace;
    }

    public int getAceMode() {
        return this.ace_mode;
    }

    public boolean aceIsConnected() {
        return (ace_mode != -1);
    }

    public boolean aceIsInAdminMode() {
        return ace_mode == 1;
    }

    public boolean aceIsInUZAdminMode() {
        return ace_mode == 3;
    }

    public void setTm2Name(String name) {
        tm2_name = name;
    }

    public String getTm2Name() {
        return tm2_name;
    }

    public void setFixedKey(byte[] fixedKey) {
        if (fixedKey == null) {
            this.fixedKey = null;
        } else {
            // Reuses the existing array when the length matches; either way the caller's bytes are
            // copied, so later changes to the caller's array don't reach this device.
            if (this.fixedKey == null || this.fixedKey.length != fixedKey.length) {
                this.fixedKey = new byte[fixedKey.length];
            }
            System.arraycopy(fixedKey, 0, this.fixedKey, 0, fixedKey.length);
        }
    }

    /**
     * Returns the internal array itself, so writes by the caller change this device's key.
     */
    public byte[] getFixedKey() {
        return this.fixedKey;
    }

    public boolean hasFixedKey() {
        return this.fixedKey != null;
    }

    /**
     * Returns 0 only for a connected ACE of type 5 that is not only_ace; otherwise type 9 gives 1.
     */
    public int hasMasterKey() { // -1 = nothing, 0 = from BLE, 1 = from UZ ACC
        return (aceIsConnected() && !isOnlyAce() && this.ace_type == 5) ? 0 : (this.ace_type == 9 ? 1 : -1);
    }

    public DeviceScanActivity.LeDeviceListAdapter.DeviceViewHolder getHolder() {
        return holder;
    }

    public void setHolder(DeviceScanActivity.LeDeviceListAdapter.DeviceViewHolder holder) {
        this.holder = holder;
    }


    /**
     * In the LIGHT app type, a device with a connected ACE that is not only_ace gets NO_UNLOCK;
     * every other case gets NO_RESTRICTIONS.
     */
    public DeviceScanActivity.AccessModes getTm2AccessMode() {
        if (DeviceScanActivity.appType == DeviceScanActivity.AppTypes.LIGHT) {
            return this.isOnlyAce() ? DeviceScanActivity.AccessModes.NO_RESTRICTIONS : (aceIsConnected() ? DeviceScanActivity.AccessModes.NO_UNLOCK : DeviceScanActivity.AccessModes.NO_RESTRICTIONS);
        } else {
            return DeviceScanActivity.AccessModes.NO_RESTRICTIONS;
        }
    }

    public DeviceScanActivity.AccessModes getAceAccessMode() {
        return this.isOnlyAce() ? (this.aceIsInAdminMode() || this.hasFixedKey() || this.hasMasterKey() != -1 ? getTm2AccessMode() : getTm2AccessMode()) : getTm2AccessMode();
    }

    public long getId() {
        // Hashes the concatenated addresses into an int widened to long; a null part enters the
        // string as "null".
        return (getDeviceAddress() + getAceAddress()).hashCode();
    }

    public long getLastUiUpdateTime() {
        return lastUiUpdateTime;
    }

    public void setLastUiUpdateTime(long timeMs) {
        lastUiUpdateTime = timeMs;
    }
}
