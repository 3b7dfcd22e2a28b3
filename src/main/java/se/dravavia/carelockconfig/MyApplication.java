/*
 * Tracks, per activity class name, whether each activity is currently created, started and
 * resumed, using the lifecycle callbacks that onCreate registers on the application itself. The
 * maps and flags are static, so other classes read them through static methods without holding the
 * application instance. Each callback writes true to its own state and to every earlier state, and
 * the matching teardown callback writes false, so an entry is never removed once an activity has
 * been seen. Whether the scan screen is in front, and which activity resumed last, are kept in
 * separate static fields.
 */
package se.dravavia.carelockconfig;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Keyed by getLocalClassName, so two live instances of the same activity class share one
     * entry, and the first one destroyed marks the class as gone.
     */
    private static final HashMap<String, Boolean> createdActivities = new HashMap<>();
    private static HashMap<String, Boolean> startedActivities = new HashMap<>();
    private static HashMap<String, Boolean> resumedActivities = new HashMap<>();
    private static String lastResumedActivityName;
    private static boolean deviceScanIsInForeground;

    @Override
    public void onCreate() {
        super.onCreate();

        // Registering here, before any activity starts, is what lets the maps see the first
        // activity's onActivityCreated.
        registerActivityLifecycleCallbacks(this);
    }

    public static String getLastResumedActivityName() {
        return lastResumedActivityName;
    }

    public static boolean isDeviceScanInForeground() {
        return deviceScanIsInForeground;
    }

    /**
     * Lists only the created map; the started and resumed maps are not printed.
     */
    public static void debugListAll() {
        for(Map.Entry<String, Boolean> entry : createdActivities.entrySet()) {
            DeviceScanActivity.logDebug("MyApplication", entry.getKey() + ": " + entry.getValue());
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        createdActivities.put(activity.getLocalClassName(), true);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        createdActivities.put(activity.getLocalClassName(), true);

        startedActivities.put(activity.getLocalClassName(), true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        createdActivities.put(activity.getLocalClassName(), true);

        startedActivities.put(activity.getLocalClassName(), true);
        resumedActivities.put(activity.getLocalClassName(), true);

        // Cleared only in onActivityPaused, so the flag is true just between the resume and the
        // pause of a DeviceScanActivity.
        if (activity instanceof DeviceScanActivity) {
            deviceScanIsInForeground = true;
        }

        // Not cleared on pause, so this keeps the name of the last activity resumed even after it
        // leaves the foreground, until it is destroyed.
        lastResumedActivityName = activity.getLocalClassName();
        DeviceScanActivity.logInfo("MyApp", "onActivityResumed:" +
                "\ndeviceScanIsInForeground = " + deviceScanIsInForeground +
                "\nlastResumedActivity = " + lastResumedActivityName);
    }

    /**
     * Answers from the created map only: true from creation until onActivityDestroyed, and false
     * for null, for a class never seen, or after destruction.
     */
    public static boolean activityExists(Activity activity) {
        if (activity == null) {
            return false;
        }

        Boolean b = createdActivities.get(activity.getLocalClassName());
        if (b != null) {
            return b;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedActivities.put(activity.getLocalClassName(), false);

        if (activity instanceof DeviceScanActivity) {
            deviceScanIsInForeground = false;
        }

        DeviceScanActivity.logInfo("MyApp", "onActivityPaused:" +
                "\ndeviceScanIsInForeground = " + deviceScanIsInForeground +
                "\nlastResumedActivity = " + lastResumedActivityName);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        resumedActivities.put(activity.getLocalClassName(), false);
        startedActivities.put(activity.getLocalClassName(), false);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // A destroyed screen is no longer one in front.
        if (activity.getLocalClassName().equals(lastResumedActivityName)) {
            lastResumedActivityName = null;
        }
        resumedActivities.put(activity.getLocalClassName(), false);
        startedActivities.put(activity.getLocalClassName(), false);
        createdActivities.put(activity.getLocalClassName(), false);
    }

    /**
     * Nothing is saved here; all tracking state lives in static fields.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
}
