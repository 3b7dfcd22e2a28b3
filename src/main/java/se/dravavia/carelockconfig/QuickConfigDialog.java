/*
 * Shows a dialog that cannot be cancelled by back press or an outside tap. It compares a lock's
 * device-side values (product id, firmware, settings defaults) with values from a remote source
 * called CLD, and sums them up in one status icon. Callers open it with show(), which resets every
 * row to a working or loading state. Results are then pushed in through setDeviceItemState,
 * setCldState and setCldItemState. Each result sets one of four checked flags, and only once all
 * four are set does updateSummaryUi pick the summary icon and decide whether Fix all is enabled.
 * The retry and fix buttons hand control back to the two Runnables given by the caller.
 */
package se.dravavia.carelockconfig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;

public class QuickConfigDialog
{
    private static final String TAG = "MyApp_QuickConfig";

    /**
     * The same object is held both as an Activity, which is cast to AceInfoActivity when settings
     * are evaluated, and as a Context for inflation and drawables.
     */
    private final Activity activity;
    private final Context context;

    /**
     * Created in the constructor; show() creates it again only if it is null.
     */
    private AlertDialog quickConfigAlertDialog = null;

    private View lockTypeCld, fwVersionCld, cldRetrievingData, cldUnreachable;
    private TextView lockTypeCldValue, fwVersionCldValue, lockTypeDeviceValue, fwVersionDeviceValue, defaultSettingsValue, defaultSettingsNote;
    private ImageView lockTypeCldStatus, fwVersionCldStatus, lockTypeDeviceStatus, fwVersionDeviceStatus, defaultSettingsStatus, statusSummary;
    private ProgressBar lockTypeDeviceStatusProgressBar, fwVersionDeviceStatusProgressBar, defaultSettingsStatusProgressBar;
    private LinearLayout lockNotRegistered;
    private Button fixAllButton, closeButton, retryButton;

    /**
     * Supplied by the caller; run when the retry and Fix all buttons are clicked.
     */
    private Runnable cldRetryRunnable, fixAllRunnable;

    /**
     * These gate updateSummaryUi. refresh clears them, and each incoming result sets its own flag.
     * setCldState sets both CLD flags together for the not-registered and unreachable states.
     */
    private boolean cldLockTypeChecked = false, cldLockFwChecked = false, productIdChecked = false, fwVersionChecked = false;
    /**
     * True for any app type other than LIGHT and FULL. Such builds show non-default settings and
     * device warnings as red and count them as problems rather than as orange warnings.
     */
    private final boolean specialAppType;

    public int defaultSettingsState = 2;    // 0 for some settings not default, 1 for all default, 2 for no default values defined for this Carelock model
    public int productIdState = 2;          // 0 for ERROR, 1 for OK, 2 for NA
    public int fwVersionState = 2;          // 0 for ERROR, 1 for OK, 2 for NA
    /**
     * Set false by a failed CLD comparison or by an unreachable or not-registered CLD, but counted
     * as a problem only while cldState is 3.
     */
    public boolean cldLockTypeState = true;
    public boolean cldFwVersionState = true;
    /**
     * setCldState also accepts -1, which every check here treats like 0.
     */
    private int cldState = 1;               // 0 for UNREACHABLE, 1 for LOADING, 2 for NOT_REGISTERED, 3 for INFO

    private enum Icons { GREEN_CHECKMARK, ORANGE_CHECKMARK, RED_CROSSED_OVER_CIRCLE, GRAY_CHECKMARK, WORKING }


    public QuickConfigDialog(Activity activity, Runnable cldRetryRunnable, Runnable fixAllRunnable)
    {
        this.activity = activity;
        this.context = activity;

        this.cldRetryRunnable = cldRetryRunnable;
        this.fixAllRunnable = fixAllRunnable;

        specialAppType = DeviceScanActivity.appType != DeviceScanActivity.AppTypes.LIGHT && DeviceScanActivity.appType != DeviceScanActivity.AppTypes.FULL;

        createDialog();
    }


    public void show()
    {
        if (quickConfigAlertDialog == null)
            createDialog();

        // The dialog is shown before refresh, so that initUi can get the dialog's OK button from
        // getButton and hide it. Before the dialog is shown, getButton may return null and the
        // button would stay visible.
        quickConfigAlertDialog.show();

        refresh();
    }


    public void refresh()
    {
        // Clearing all four flags keeps updateSummaryUi silent until every result of the new round
        // has arrived.
        cldLockTypeChecked = false;
        cldLockFwChecked = false;
        productIdChecked = false;
        fwVersionChecked = false;

        initUi();
    }


    private void updateDefaultSettingsInfo()
    {
        // Only 0, 1 and 2 are handled; any other value leaves the row unchanged.
        switch (defaultSettingsState)
        {
            case 0:
                defaultSettingsNote.setVisibility(View.VISIBLE);
                defaultSettingsNote.setText("The non-default settings are marked with a yellow bar in the left margin");
                defaultSettingsValue.setText("Not default");
                changeImage(defaultSettingsStatus, defaultSettingsStatusProgressBar, specialAppType ? Icons.RED_CROSSED_OVER_CIRCLE : Icons.ORANGE_CHECKMARK);
                break;

            case 1:
                defaultSettingsNote.setVisibility(View.GONE);
                defaultSettingsValue.setText("All default");
                changeImage(defaultSettingsStatus, defaultSettingsStatusProgressBar, Icons.GREEN_CHECKMARK);
                break;

            case 2:
                defaultSettingsNote.setVisibility(View.VISIBLE);
                defaultSettingsNote.setText("No default settings specified for this Carelock model");
                defaultSettingsValue.setText("---");
                changeImage(defaultSettingsStatus, defaultSettingsStatusProgressBar, Icons.GRAY_CHECKMARK);
                break;
        }
    }


    private void updateDefaultSettings()
    {
        // Recomputed from scratch on each call. Any attribute in SETTINGS with item state 0 makes
        // the result 0, and it stays 0. State 1 only raises 2 to 1, and other states are ignored.
        // For example, item states 1, 0, 1 go 2→1→0→0, which shows "Not default". Keys not in
        // SETTINGS are skipped.
        defaultSettingsState = 2;

        // The host activity must be an AceInfoActivity, otherwise this cast throws
        // ClassCastException.
        for (String attribute : ((AceInfoActivity)activity).lockSettings.keySet())
            if (AceInfoActivity.SETTINGS.contains(attribute))
                switch (((AceInfoActivity)activity).getItemState(attribute))
                {
                    case 0:
                        defaultSettingsState = 0;
                        break;

                    case 1:
                        if (defaultSettingsState == 2)
                            defaultSettingsState = 1;

                        break;
                }

        updateDefaultSettingsInfo();
    }


    private void updateSummaryUi()
    {
        // Does nothing until all four results are in, so partial updates never change the summary
        // or the Fix all button.
        if (cldLockTypeChecked && cldLockFwChecked && productIdChecked && fwVersionChecked)
        {
            DeviceScanActivity.logDebug(TAG, "handleConfigUpdate: Everything checked!");

            int problemCount = 0;
            boolean hasWarning = false;

            // A non-default setting is a counted problem in special app types but only an orange
            // warning in the others.
            if (defaultSettingsState == 0)
                if (specialAppType)
                    problemCount++;
                else
                    hasWarning = true;

            if (productIdState == 0)
                problemCount++;

            if (fwVersionState == 0)
                problemCount++;

            // CLD mismatches count only when CLD delivered item info (state 3). Unreachable or
            // not-registered states add nothing here.
            if (!cldLockTypeState && cldState == 3)
                problemCount++;

            if (!cldFwVersionState && cldState == 3)
                problemCount++;

            // Fix all needs CLD info, because with any other cldState it stays disabled even when
            // problems exist.
            fixAllButton.setEnabled((problemCount > 0 || hasWarning) && cldState == 3);

            Drawable icon;

            // Green requires no counted problems and cldState above 0. For example, not registered
            // (2) with all device checks OK gives green, while unreachable (0 or -1) always gives
            // the red circle, even with no counted problems.
            if (problemCount == 0 && cldState > 0)
                if (hasWarning)
                    icon = AppCompatResources.getDrawable(context, R.drawable.checkmark_orange);
                else
                    icon = AppCompatResources.getDrawable(context, R.drawable.checkmark_green);
            else
                icon = AppCompatResources.getDrawable(context, R.drawable.crossed_over_circle);

            statusSummary.setImageDrawable(icon);
        }
    }


    /**
     * A null attribute is ignored. "productId" and "firmwareNumber" fill their rows from state and
     * value. Any other attribute triggers updateDefaultSettings, which reads item states from the
     * host activity and ignores the state and value passed here.
     */
    public void setDeviceItemState(String attribute, int state, String value)
    {
        if (attribute == null)
            return;

        DeviceScanActivity.logVerbose(TAG, "item: " + attribute + "\nstate: " + state + "\nvalue: " + (value == null ? "null" : value));

        // State 0 maps to red or orange depending on specialAppType, and 1 maps to green. Any
        // other state, including 2, keeps the gray checkmark.
        Icons icon = Icons.GRAY_CHECKMARK;

        switch (state)  // 0 for WARNING, 1 for OK, 2 for NA
        {
            case 0: // WARNING
                if (specialAppType)
                    icon = Icons.RED_CROSSED_OVER_CIRCLE;
                else
                    icon = Icons.ORANGE_CHECKMARK;

                break;
            case 1: // OK
                icon = Icons.GREEN_CHECKMARK;
                break;
        }

        switch (attribute)
        {
            case "productId":
                lockTypeDeviceValue.setText(value);
                changeImage(lockTypeDeviceStatus, lockTypeDeviceStatusProgressBar, icon);
                // The raw state is stored, so a 0 here becomes a counted problem in the summary.
                productIdState = state;
                productIdChecked = true;
                break;

            case "firmwareNumber":
                fwVersionDeviceValue.setText(value);
                changeImage(fwVersionDeviceStatus, fwVersionDeviceStatusProgressBar, icon);
                fwVersionState = state;
                fwVersionChecked = true;
                break;

            default:
                updateDefaultSettings();
                break;
        }

        updateSummaryUi();
    }


    public void setCldState(int state)  // 0 for UNREACHABLE, 1 for LOADING, 2 for NOT_REGISTERED, 3 for INFO
    {
        // Values outside -1..3 are silently ignored. Both 0 and -1 show the unreachable panel.
        if (state < -1 || state > 3)
            return;

        cldUnreachable.setVisibility(state <= 0 ? View.VISIBLE : View.GONE);
        cldRetrievingData.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        lockNotRegistered.setVisibility(state == 2 ? View.VISIBLE : View.GONE);

        if (state != 3)
            fixAllButton.setEnabled(false);

        // Unreachable and not-registered states have no per-item results. So both comparisons are
        // marked failed and checked here, which lets the summary complete. States 1 and 3 leave
        // the flags and cldState untouched.
        if (state == 2 || state <= 0)
        {
            cldLockTypeState = false;
            cldFwVersionState = false;

            cldState = state;

            cldLockTypeChecked = true;
            cldLockFwChecked = true;

            updateSummaryUi();
        }

        // Both CLD rows are hidden for every accepted state, so state 3 alone shows no rows until
        // setCldItemState arrives.
        fwVersionCld.setVisibility(View.GONE);
        lockTypeCld.setVisibility(View.GONE);
    }


    public void setCldItemState(String item, boolean state, String value)
    {
        // Each known item shows its row, records its result, marks itself checked and sets
        // cldState to 3. An unknown item returns early, without a summary update and without
        // hiding the status panels.
        switch (item)
        {
            case "CLD_LOCK_TYPE":
                lockTypeCld.setVisibility(View.VISIBLE);
                lockTypeCldValue.setText(value);
                cldLockTypeState = state;
                cldLockTypeChecked = true;
                cldState = 3;

                if (state)
                    changeImage(lockTypeCldStatus, null, Icons.GREEN_CHECKMARK);
                else
                    changeImage(lockTypeCldStatus, null, Icons.RED_CROSSED_OVER_CIRCLE);

                break;

            case "CLD_FIRMWARE_VERSION":
                fwVersionCld.setVisibility(View.VISIBLE);
                fwVersionCldValue.setText(value);
                cldFwVersionState = state;
                cldLockFwChecked = true;
                cldState = 3;

                if (state)
                    changeImage(fwVersionCldStatus, null, Icons.GREEN_CHECKMARK);
                else
                    changeImage(fwVersionCldStatus, null, Icons.RED_CROSSED_OVER_CIRCLE);

                break;

            default:
                return;
        }

        updateSummaryUi();

        // The loading, unreachable and not-registered panels are hidden only after a known item
        // arrives.
        cldRetrievingData.setVisibility(View.GONE);
        cldUnreachable.setVisibility(View.GONE);
        lockNotRegistered.setVisibility(View.GONE);
    }


    /**
     * For WORKING, the drawable is cleared, the image is hidden and the progress bar is shown. For
     * any other icon, the image is shown with the icon as its tag and the progress bar is hidden.
     * CLD rows pass a null progress bar because they have none.
     */
    private void changeImage(ImageView view, ProgressBar progressBar, Icons icon)
    {
        Drawable drawableToSet = null;
        boolean setProgress = false;

        switch (icon)
        {
            case GREEN_CHECKMARK:
                drawableToSet = AppCompatResources.getDrawable(context, R.drawable.checkmark_green);
                break;

            case ORANGE_CHECKMARK:
                drawableToSet = AppCompatResources.getDrawable(context, R.drawable.checkmark_orange);
                break;

            case RED_CROSSED_OVER_CIRCLE:
                drawableToSet = AppCompatResources.getDrawable(context, R.drawable.crossed_over_circle);
                break;

            case GRAY_CHECKMARK:
                drawableToSet = AppCompatResources.getDrawable(context, R.drawable.checkmark_gray);
                break;

            case WORKING:
                setProgress = true;
                break;

            default:
                return;
        }

        view.setImageDrawable(drawableToSet);

        // While working, the image is hidden and the progress bar is shown instead
        view.setTag(setProgress ? null : icon);
        view.setVisibility(setProgress ? View.GONE : View.VISIBLE);

        if (progressBar != null)
            progressBar.setVisibility(setProgress ? View.VISIBLE : View.GONE);
    }


    /**
     * Returns the CLD section to loading and assumes both comparisons match until told otherwise.
     * The checked flags are left as they are.
     */
    private void resetCldUi()
    {
        cldLockTypeState = true;
        cldFwVersionState = true;
        cldState = 1;

        lockTypeCld.setVisibility(View.GONE);
        fwVersionCld.setVisibility(View.GONE);
        cldRetrievingData.setVisibility(View.VISIBLE);
        cldUnreachable.setVisibility(View.GONE);
        lockNotRegistered.setVisibility(View.GONE);
    }


    /**
     * Puts device rows back to spinners and "---", resets the three device states to 2 (not
     * available), puts CLD back to loading, disables Fix all and clears the summary icon.
     */
    private void initUi()
    {
        DeviceScanActivity.logVerbose(TAG, "initUi");

        // The built-in OK button is hidden, so the close button is the way to dismiss the dialog.
        Button b = quickConfigAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (b != null)
            b.setVisibility(View.GONE);

        changeImage(lockTypeDeviceStatus, lockTypeDeviceStatusProgressBar, Icons.WORKING);
        changeImage(fwVersionDeviceStatus, fwVersionDeviceStatusProgressBar, Icons.WORKING);
        changeImage(defaultSettingsStatus, defaultSettingsStatusProgressBar, Icons.WORKING);

        lockTypeDeviceValue.setText("---");
        fwVersionDeviceValue.setText("---");
        defaultSettingsValue.setText("---");
        defaultSettingsNote.setVisibility(View.GONE);

        defaultSettingsState = 2;
        productIdState = 2;
        fwVersionState = 2;

        resetCldUi();

        fixAllButton.setEnabled(false);

        statusSummary.setImageDrawable(null);
    }


    public boolean isShowing()
    {
        return quickConfigAlertDialog != null && quickConfigAlertDialog.isShowing();
    }


    private void createDialog()
    {
        // Inflated with a null parent because the view is handed to the dialog builder below.
        @SuppressLint("InflateParams") View v = LayoutInflater.from(context).inflate(R.layout.fragment_quick_config, null);

        lockTypeCld = v.findViewById(R.id.lock_type_cld);
        lockTypeCldStatus = v.findViewById(R.id.lock_type_cld_status);
        lockTypeCldValue = v.findViewById(R.id.lock_type_cld_value);

        fwVersionCld = v.findViewById(R.id.fw_version_cld);
        fwVersionCldStatus = v.findViewById(R.id.fw_version_cld_status);
        fwVersionCldValue = v.findViewById(R.id.fw_version_cld_value);

        cldRetrievingData = v.findViewById(R.id.cld_retrieving_data);
        cldUnreachable = v.findViewById(R.id.cld_unreachable);

        lockTypeDeviceStatus = v.findViewById(R.id.lock_type_device_status);
        lockTypeDeviceStatusProgressBar = v.findViewById(R.id.lock_type_device_status_progress_bar);
        lockTypeDeviceValue = v.findViewById(R.id.lock_type_device_value);

        fwVersionDeviceStatus = v.findViewById(R.id.fw_version_device_status);
        fwVersionDeviceStatusProgressBar = v.findViewById(R.id.fw_version_device_status_progress_bar);
        fwVersionDeviceValue = v.findViewById(R.id.fw_version_device_value);

        defaultSettingsStatus = v.findViewById(R.id.default_settings_status);
        defaultSettingsStatusProgressBar = v.findViewById(R.id.default_settings_status_progress_bar);
        defaultSettingsValue = v.findViewById(R.id.default_settings_value);
        defaultSettingsNote = v.findViewById(R.id.default_settings_note);

        lockNotRegistered = v.findViewById(R.id.cld_lock_not_registered);

        fixAllButton = v.findViewById(R.id.fix_all_button);
        closeButton = v.findViewById(R.id.close_button);
        retryButton = v.findViewById(R.id.retry_button);

        statusSummary = v.findViewById(R.id.status_summary);

        // The lambda reads the field when clicked, so it dismisses whichever dialog is current at
        // that moment.
        closeButton.setOnClickListener(v1 -> quickConfigAlertDialog.dismiss());
        // Disabled before the Runnable runs so a second tap cannot start it twice; only
        // updateSummaryUi enables it again.
        fixAllButton.setOnClickListener(v1 -> { fixAllButton.setEnabled(false); fixAllRunnable.run(); });
        // The CLD section shows loading again before the caller's retry starts.
        retryButton.setOnClickListener(v1 -> { resetCldUi(); cldRetryRunnable.run(); });

        // A dialog already showing is cancelled before the field is replaced, so the old dialog is
        // not left on screen.
        if (isShowing())
            quickConfigAlertDialog.cancel();

        // The positive button gets a null listener and is later hidden by initUi.
        // setCancelable(false) means back press and outside taps do not close it.
        quickConfigAlertDialog = new AlertDialog.Builder(context)
            .setTitle(null)
            .setView(v)
            .setPositiveButton("OK", null)
            .setCancelable(false)
            .create();
    }
}
