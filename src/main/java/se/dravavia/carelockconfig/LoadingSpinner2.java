package se.dravavia.carelockconfig;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * Wraps one AlertDialog that shows progress (determinate bar or indeterminate circle) or a
 * success/failure result. The dialog is only inflated when not already showing, so the view fields
 * always refer to the most recently created dialog. All handlers post to the main looper so
 * delayed calls touch views on the UI thread.
 */
public class LoadingSpinner2 {

    private static final String TAG = "MyApp_LoadingSpinner";

    private final Activity activity;
    private final Context context;

    private AlertDialog loadingSpinnerAlertDialog = null;
    private int maxProgress = 0;
    private int progress = 0;
    private boolean progressUpdateIsHandledInternally = false;
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private final Handler delayHandler = new Handler(Looper.getMainLooper());
    private CountDownTimer timeoutTimer;
    private boolean showButton = true;
    private int id = 0;

    public static final int RESULT_FAILURE = 0;
    public static final int RESULT_SUCCESS = 1;

    // Layout elements
    TextView statusText;
    TextView extraInfoText;
    ImageView showMoreIcon;
    ProgressBar determinateProgressBar;
    ProgressBar indeterminateProgressBar;
    ImageView positiveIcon;
    ImageView negativeIcon;

    /**
     * Constructor with only activity needed
     * @param activity
     */
    public LoadingSpinner2(Activity activity) {
        // Runs before activity is assigned, so callingActivity() catches the null dereference and
        // logs the fallback name.
        DeviceScanActivity.logVerbose(TAG, "Creating a new LoadingSpinner. Calling activity = " + callingActivity());
        this.activity = activity;
        this.context = activity;
    }

    /**
     * Constructor with activity and id. A spinner with a non-zero id is never reported as
     * showing and ignores cancel() and dismiss() calls without a matching id.
     * @param activity
     * @param id
     */
    public LoadingSpinner2(Activity activity, int id) {
        this(activity);
        this.id = id;
    }

    /**
     * Simple method for getting the name of the activity that called a certain method.
     * Only used for debugging purposes.
     * @return
     */
    private String callingActivity() {
        try {
            return activity.getLocalClassName();
        } catch (NullPointerException e) {
            return "Unknown activity";
        }
    }

    /**
     * Set it to use display using horizontal progress bar
     */
    private void setProgressTypeDeterminate() {

        DeviceScanActivity.logVerbose(TAG, "setProgressTypeDeterminate()");

        if (loadingSpinnerAlertDialog == null) {
            DeviceScanActivity.logError(TAG, "The AlertDialog is null, exiting.");
            return;
        }

        determinateProgressBar.setMax(maxProgress);
        determinateProgressBar.setProgress(progress);

        indeterminateProgressBar.setVisibility(View.GONE);
        statusText.setGravity(Gravity.CENTER_HORIZONTAL);
        extraInfoText.setGravity(Gravity.CENTER_HORIZONTAL);
        determinateProgressBar.setVisibility(View.VISIBLE);
        positiveIcon.setVisibility(View.GONE);
        negativeIcon.setVisibility(View.GONE);
    }

    private void setProgressTypeIndeterminate() {
        DeviceScanActivity.logVerbose(TAG, "setProgressTypeIndeterminate()");

        if (loadingSpinnerAlertDialog == null) {
            DeviceScanActivity.logError(TAG, "The AlertDialog is null, exiting.");
            return;
        }

        determinateProgressBar.setVisibility(View.GONE);
        statusText.setGravity(Gravity.START);
        extraInfoText.setGravity(Gravity.START);
        indeterminateProgressBar.setVisibility(View.VISIBLE);
        positiveIcon.setVisibility(View.GONE);
        negativeIcon.setVisibility(View.GONE);
    }

    private void setDialogType(int resultType) {
        switch (resultType) {
            case RESULT_FAILURE:
                DeviceScanActivity.logVerbose(TAG, "setDialogType(RESULT_FAILURE)");
                break;
            case RESULT_SUCCESS:
                DeviceScanActivity.logVerbose(TAG, "setDialogType(RESULT_SUCCESS)");
                break;
            default:
                return;
        }

        if (loadingSpinnerAlertDialog == null) {
            DeviceScanActivity.logError(TAG, "The AlertDialog is null, exiting.");
            return;
        }

        determinateProgressBar.setVisibility(View.GONE);
        statusText.setGravity(Gravity.START);
        extraInfoText.setGravity(Gravity.START);
        indeterminateProgressBar.setVisibility(View.GONE);
        // Only the icon matching the result is shown; both progress bars are hidden.
        positiveIcon.setVisibility(resultType == RESULT_SUCCESS ? View.VISIBLE : View.GONE);
        negativeIcon.setVisibility(resultType == RESULT_FAILURE ? View.VISIBLE : View.GONE);
    }


    /**
     * Update the maximum progress to the given new value and switch to display using horizontal
     * bar. If the new value is max == 0, switch to display using just circle (indeterminate).
     * @param maxProgress
     */
    public void updateMaxProgress(int maxProgress) {

        DeviceScanActivity.logVerbose(TAG, "updateMaxProgress to " + maxProgress);

        // Negative values are ignored. Lowering the max below current progress clamps progress,
        // e.g. max 5 with progress 8 leaves progress 5.
        if (maxProgress < 0)
            return;

        this.maxProgress = maxProgress;

        if (maxProgress < progress)
            progress = maxProgress;

        if (maxProgress == 0)
            setProgressTypeIndeterminate();
        else
            setProgressTypeDeterminate();
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    /**
     * Update the progress to the given new value.
     * @param progress
     */
    public void updateProgress(int progress) {

        DeviceScanActivity.logVerbose(TAG, "updateProgress to " + progress + " (Called from " + callingActivity() + ")");

        if (progress < 0)
            return;

        this.progress = progress;

        // Progress above the max raises the max, so the bar shows full rather than overflowing.
        if (progress > maxProgress)
            maxProgress = progress;

        setProgressTypeDeterminate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Update the text displayed in the dialog window.
     * @param newStatus
     */
    public void updateMessage(String newStatus, String newExtraInfo) {
        // A null status leaves both texts unchanged, even if extra info was given.
        DeviceScanActivity.logVerbose(TAG, "updateMessage(" + newStatus + ")");
        if (newStatus == null)
            return;

        if (loadingSpinnerAlertDialog == null) {
            DeviceScanActivity.logError(TAG, "The AlertDialog is null, exiting.");
            return;
        }

        statusText.setText(newStatus);
        extraInfoText.setText(newExtraInfo);
    }

    /**
     * Cancel any pending timers and handlers that have not started yet.
     */
    public void cancel() {

        // A spinner with a non-zero id only reacts to cancel(int) with the same id.
        if (id != 0)
            return;

        // We might have a delayed handler running, remove it
        delayHandler.removeCallbacksAndMessages(null);

        // Cancel any timeout runnables
        timeoutHandler.removeCallbacksAndMessages(null);

        // Cancel any countdown timers
        if (timeoutTimer != null)
            timeoutTimer.cancel();
    }

    /**
     * Cancel any pending timers and handlers that have not started yet.
     */
    public void cancel(int id) {
        if (this.id != id)
            return;

        // We might have a delayed handler running, remove it
        delayHandler.removeCallbacksAndMessages(null);

        // Cancel any timeout runnables
        timeoutHandler.removeCallbacksAndMessages(null);

        // Cancel any countdown timers
        if (timeoutTimer != null)
            timeoutTimer.cancel();
    }

    /**
     * Dismiss the LoadingSpinner Dialog, if showing.
     */
    public void dismiss(String debugString) {
        // A non-zero id makes dismiss a no-op, so such a spinner can only be closed by its timer,
        // button or the dialog itself.
        if (id != 0)
            return;

        // Cancel any timeout timers
        if (timeoutTimer != null)
            timeoutTimer.cancel();

        // Handler-timers based on delay
        delayHandler.removeCallbacksAndMessages(null);

        // Handler-timers based on timeout Runnables, remove
        timeoutHandler.removeCallbacksAndMessages(null);

        // Dismiss the dialog
        if (isShowing()) {
            DeviceScanActivity.logVerbose(TAG, "Dismissing the dialog. debugString = " + debugString + " Calling activity = " + callingActivity());
            // Clearing the listener first means a dismiss through this method never runs the
            // runnable given to show() or showResult().
            loadingSpinnerAlertDialog.setOnDismissListener(null);
            loadingSpinnerAlertDialog.dismiss();
        }
        else
            DeviceScanActivity.logVerbose(TAG, "Can't dismiss, " + (loadingSpinnerAlertDialog == null ? "AlertDialog is null" : "AlertDialog is not showing") + " debugString = " + debugString + " Calling activity = " + callingActivity());
    }

    /**
     * Returns whether or not the AlertDialog is showing.
     * @return
     */
    public boolean isShowing() {

        if (id != 0)
            return false;

        return loadingSpinnerAlertDialog != null && loadingSpinnerAlertDialog.isShowing();
    }

    public boolean isOkToShow() {
        return MyApplication.activityExists(activity);
    }


    /**
     * Show the LoadingSpinner. Optional delay, optional timeout.
     * To set the maximum progress and update the current progress later, set maxProgress to 0. To
     * make the progress-bar progress itself at a fixed rate, set timeoutMillis to some number > 0
     * and maxProgress to 0.
     * To make the progress be shown as a fixed and non-changing circle (=indeterminate), set
     * timeoutMillis and maxProgress to 0.
     * @param statusMessage
     * @param initialProgress
     * @param maxProgress
     * @param timeoutMillis
     * @param runnable
     * @param delayInMillis
     * @param cancelable
     */
    public void show(final String statusMessage, final int initialProgress, final int maxProgress, final int timeoutMillis, final Runnable runnable, long delayInMillis, final boolean cancelable) {
        DeviceScanActivity.logVerbose(TAG, "show("
                + statusMessage + ", "
                + initialProgress + ", "
                + maxProgress + ", "
                + timeoutMillis + ", Runnable, "
                + delayInMillis + ", "
                + cancelable + ") "
                + "Calling activity = "
                + callingActivity());

        if (delayInMillis > 0) {
            // A delayed show re-enters with delay 0, so the real work happens later on the main
            // looper. A later undelayed show() calls cancel(), which removes this pending call.
            delayHandler.postDelayed(() -> show(statusMessage, initialProgress, maxProgress, timeoutMillis, runnable, 0L, cancelable), delayInMillis);
            return;
        }

        // Cancel any timers in case we were previously invoked, and then called with no delay
        // to override a delayed invocation.
        cancel(id);

        // With no timeout the user needs a way out, so a Cancel button is shown; with a timeout
        // the button is hidden and the timer ends the dialog.
        final String buttonTextIfUsed = timeoutMillis == 0 ? activity.getString(R.string.CANCEL) : null;

        createOrUpdateDialog(buttonTextIfUsed, false);
        statusText.setText(statusMessage);

        // Progressbar init
        if (maxProgress > 0 || (timeoutMillis > 0 && !cancelable)) {

            if (maxProgress > 0) {
                // Named maxProgress and initialProgress
                progressUpdateIsHandledInternally = false;
                this.maxProgress = maxProgress;
                progress = Math.max(initialProgress, 0);
            }
            else {
                // To ease reading of timeoutTimer code, we're re-using the
                // maxProgress variable.
                progressUpdateIsHandledInternally = true;
                // The bar is measured in milliseconds here: with timeoutMillis 3000 the max is
                // 3000 and each 500 ms tick moves progress by about 500.
                this.maxProgress = timeoutMillis;
            }

            setProgressTypeDeterminate();
        } else {
            setProgressTypeIndeterminate();
        }

        // This listener replaces any earlier one. The runnable is called without a null check, so
        // show() callers must pass a non-null runnable.
        loadingSpinnerAlertDialog.setOnDismissListener((dialog) -> {

            DeviceScanActivity.logVerbose(TAG, "Executing OnDismissListener set in show()...");

            // Cancel the countdown timer if it hasn't finished yet
            if (timeoutTimer != null)
                timeoutTimer.cancel();

            // Run the optional runnable
            runnable.run();
        });

        if (timeoutMillis > 0) {

            // Progress is measured in 500ms increments
            int countDownTimerInterval = 500;

            timeoutTimer = new CountDownTimer(timeoutMillis, countDownTimerInterval) {

                @Override
                public void onTick(long millisUntilFinished) {
                    if (progressUpdateIsHandledInternally) {
                        // If maxProgress==0, we should still use the timeoutMillis to show
                        // a progress-bar that finishes after the specified time.
                        int progressInMillis = timeoutMillis - (int) millisUntilFinished;
                        updateProgress(progressInMillis);
                    }
                }

                @Override
                public void onFinish() {
                    // Dismissing triggers the OnDismissListener, so the runnable runs when the
                    // timeout expires as well as on a button press.
                    if (loadingSpinnerAlertDialog != null && loadingSpinnerAlertDialog.isShowing()) {
                        DeviceScanActivity.logVerbose(TAG, "Dismissing the dialog from the CountDownTimer");
                        loadingSpinnerAlertDialog.dismiss();
                    }
                }
            };
            timeoutTimer.start();
        }

        // Already showing means the existing dialog was updated in place by createOrUpdateDialog,
        // so showing again is not needed.
        if (!isShowing()) {
            if (isOkToShow())
                loadingSpinnerAlertDialog.show();
        }

        // getButton only returns a button once the dialog has been shown, so a dialog that
        // isOkToShow() kept hidden has none to hide.
        if (!showButton && loadingSpinnerAlertDialog.isShowing()) {
            loadingSpinnerAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
    }

    /**
     * use this if the user need to decide when to launch the handler and callback action
     * @param statusMessage
     * @param initialProgress
     * @param maxProgress
     * @param runnable
     * @param delayInMillis
     */
    public void show(final String statusMessage, final int initialProgress, final int maxProgress, Runnable runnable, long delayInMillis) {
        DeviceScanActivity.logVerbose(TAG, "show("
                + statusMessage + ", "
                + initialProgress + ", "
                + maxProgress + ", "
                + delayInMillis);
        show(statusMessage, initialProgress, maxProgress, 0, runnable, delayInMillis, false);
    }

    /**
     * use this if the user want the handler to be launched automaticly
     * @param statusMessage
     * @param timeoutMillis
     * @param runnable
     * @param delayInMillis
     */
    public void show(final String statusMessage, final int timeoutMillis, final Runnable runnable, long delayInMillis) {
        DeviceScanActivity.logVerbose(TAG, "show("
                + statusMessage + ", "
                + timeoutMillis + ", Runnable, "
                + delayInMillis);
        show(statusMessage, 0, 0, timeoutMillis, runnable, delayInMillis, false);
    }

    /**
     * Show a result (fail/success) and instructions on how to recover for the user.
     * @param resultType Result type. Supported types: RESULT_FAILURE, RESULT_SUCCESS
     * @param message Message to display to user
     * @param extraInfo Extra info
     * @param autoCloseTimeout Timeout in milliseconds, after which the dialog will be dismissed. Set to 0 to disable
     * @param runnable Optional runnable to run after the dialog has been dismissed
     * @param delayInMillis
     */
    public void showResult(final int resultType, String message, String extraInfo, final int autoCloseTimeout, final Runnable runnable, long delayInMillis) {
        DeviceScanActivity.logVerbose(TAG, "showResult("
                + message + ", "
                + extraInfo + ", "
                + autoCloseTimeout + ", Runnable, "
                + delayInMillis + ") "
                + "Calling activity = "
                + callingActivity());

        switch (resultType) {
            case RESULT_FAILURE:
            case RESULT_SUCCESS:
                break;
            default:
                return;
        }

        if (delayInMillis > 0) {
            delayHandler.postDelayed(() -> showResult(resultType, message, extraInfo, autoCloseTimeout, runnable, 0L), delayInMillis);
            return;
        }

        // dismiss() clears the old OnDismissListener first, so the previous show()'s runnable does
        // not run when switching to a result. A spinner with a non-zero id keeps its dialog, whose
        // earlier timers are cancelled here.
        dismiss("from showResult()");
        cancel(id);

        final String buttonTextIfUsed = autoCloseTimeout == 0 ? activity.getString(R.string.OK) : null;

        // Create the dialog with or without "OK" button. If autoCloseTimeout is supplied, we should display without a button.
        createOrUpdateDialog(buttonTextIfUsed, autoCloseTimeout != 0);

        setDialogType(resultType);

        statusText.setText(message);

        // Extra info starts hidden behind the show-more icon, which only appears when there is
        // text to reveal.
        boolean showMoreButton = extraInfo != null && extraInfo.length() > 0;

        extraInfoText.setText(extraInfo);
        extraInfoText.setVisibility(View.GONE);
        showMoreIcon.setVisibility(showMoreButton ? View.VISIBLE : View.GONE);

        loadingSpinnerAlertDialog.setOnDismissListener((dialog) -> {
            DeviceScanActivity.logVerbose(TAG, "Executing OnDismissListener set in showResult()...");
            // Remove any pending auto-dismiss
            timeoutHandler.removeCallbacksAndMessages(null);
            if (runnable != null)
                runnable.run();
        });

        if (autoCloseTimeout > 0) {
            timeoutHandler.postDelayed(() -> {
                if (loadingSpinnerAlertDialog != null && loadingSpinnerAlertDialog.isShowing()) {
                    DeviceScanActivity.logVerbose(TAG, "Dismissing the dialog from timeoutHandler");
                    loadingSpinnerAlertDialog.dismiss();
                }
            }, autoCloseTimeout);
        }

        if (isOkToShow())
            loadingSpinnerAlertDialog.show();

        if (!showButton && loadingSpinnerAlertDialog.isShowing()) {
            loadingSpinnerAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        }
    }

    /**
     * Show a result (fail/success) and optional instructions on how to recover for the user.
     * @param resultType Result type. Supported types: RESULT_FAILURE, RESULT_SUCCESS
     * @param message Message to display to user
     * @param autoCloseTimeout Timeout in milliseconds, after which the dialog will be dismissed. Set to 0 to disable
     * @param runnable Optional runnable to run after the dialog has been dismissed
     * @param delayInMillis
     */
    public void showResult(final int resultType, String message, final int autoCloseTimeout, final Runnable runnable, long delayInMillis) {
        showResult(resultType, message, "", autoCloseTimeout, runnable, delayInMillis);
    }

    private void createOrUpdateDialog(String buttonText, boolean cancelable) {

        // showButton is reset on every call so the caller's later getButton hide step reflects
        // this call only.
        showButton = true;

        if (buttonText == null) {
            showButton = false;
            // The builder needs some text to create the positive button at all; it is hidden
            // afterwards when no button is wanted.
            buttonText = "OK";
        }

        // Reusing the showing dialog keeps the same views, avoiding a flicker of dismiss and
        // re-show. The dialog itself is asked, as isShowing() answers false for a non-zero id.
        if (loadingSpinnerAlertDialog != null && loadingSpinnerAlertDialog.isShowing()) {

            DeviceScanActivity.logVerbose(TAG, "createOrUpdateDialog(): Already showing. buttonText = '" + buttonText + "' Cancelable = " + cancelable);

            Button positiveButton = loadingSpinnerAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);

            if (showButton) {
                positiveButton.setVisibility(View.VISIBLE);
                positiveButton.setText(buttonText);
            }
            else {
                positiveButton.setVisibility(View.GONE);
            }

            loadingSpinnerAlertDialog.setCancelable(cancelable);

        } else {
            DeviceScanActivity.logVerbose(TAG, "createOrUpdateDialog(): Not showing. buttonText = '" + buttonText + "' Cancelable = " + cancelable);

            View layout = LayoutInflater.from(context).inflate(R.layout.spinner_dialog, null);

            statusText = layout.findViewById(R.id.spinner_status_text);
            extraInfoText = layout.findViewById(R.id.spinner_extra_info_text);
            showMoreIcon = layout.findViewById(R.id.show_more);
            showMoreIcon.setOnClickListener((View v) -> {
                extraInfoText.setVisibility(View.VISIBLE);
                showMoreIcon.setVisibility(View.GONE);
            });

            indeterminateProgressBar = layout.findViewById(R.id.spinner_indeterminate_progress_bar);
            determinateProgressBar = layout.findViewById(R.id.spinner_determinate_progress_bar);
            positiveIcon = layout.findViewById(R.id.spinner_positive_icon);
            negativeIcon = layout.findViewById(R.id.spinner_negative_icon);

            loadingSpinnerAlertDialog = new AlertDialog.Builder(context)
                    .setTitle(null)
                    .setView(layout)
                    .setCancelable(cancelable)
                    .setPositiveButton(buttonText, (DialogInterface dialog, int which) -> {
                        // The click handler reads the field, so it acts on whichever dialog is
                        // current when pressed.
                        if (loadingSpinnerAlertDialog != null && loadingSpinnerAlertDialog.isShowing()) {
                            DeviceScanActivity.logVerbose(TAG, "Dismissing the dialog from button press");
                            loadingSpinnerAlertDialog.dismiss();
                        }
                    })
                    .create();
        }
    }

}
