/*
 * Holds one shared instance each of byte-array, string and boolean live data, created once when
 * the class loads. Any code can post a value through the static update methods, and observers
 * reached through the getters see it.
 */
package se.dravavia.carelockconfig;

public class MyNotificationManager {
    private final static LiveByteArrayData liveByteArrayData = new LiveByteArrayData();
    private final static LiveStringData liveStringData = new LiveStringData();
    private final static LiveBooleanData liveBooleanData = new LiveBooleanData();

    public static void updateLiveByteArrayData(byte[] value) {
        liveByteArrayData.setByteArrayData(value);
    }

    public static void updateLiveStringData(String value) {
        liveStringData.setStringData(value);
    }

    public static void updateLiveBooleanData(Boolean value) {
        DeviceScanActivity.logVerbose("LiveData", "Update boolean value to " + value);
        liveBooleanData.setBooleanData(value);
    }


    public static LiveByteArrayData getLiveByteArrayData() {
        return liveByteArrayData;
    }

    public static LiveStringData getLiveStringData() {
        return liveStringData;
    }

    public static LiveBooleanData getLiveBooleanData() {
        return liveBooleanData;
    }
}
