package se.dravavia.carelockconfig;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The service the Nordic DFU library runs to update a Carelock UZ or a TM2 (see
 * AceDfuActivity.startDfu). Its notification leads back to the DFU screen.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return AceDfuActivity.class;
    }

    @Override
    protected boolean isDebug() {
        // The DFU library's logging follows the app's debug mode, read each time the library asks.
        return DeviceScanActivity.debugMode;
    }
}
