/*
 * Runs one modal progress or result dialog for an activity. show() builds or reuses the dialog
 * through createOrUpdateDialog() and then picks one of three displays: an indeterminate spinner, a
 * bar fed from outside through updateProgress(), or a bar filled by a CountDownTimer. showResult()
 * swaps that display for a success or failure icon, optional hidden extra details, and either an
 * OK button or an auto-dismiss delay. Either call can be deferred through delayHandler, and each
 * installs a dismiss listener that runs the caller's Runnable when the dialog closes. The view
 * fields are bound only when a dialog is built, so the progress and message setters must follow a
 * show call.
 */
package se.dravavia.carelockconfig;

import static se.dravavia.carelockconfig.DeviceScanActivity.logError;
import static se.dravavia.carelockconfig.DeviceScanActivity.logVerbose;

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

public class LoadingSpinner {

    /**
     * Accepted result types for showResult() and setDialogType(); any other value makes both
     * return without changing the dialog.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILURE = 0;

    private static final String TAG = "MyApp_LoadingSpinner";
    private final Activity activity;
    private final Context context;

    private AlertDialog loadingSpinnerAlertDialog = null;
    private CountDownTimer timeoutTimer;

    /**
     * Zero means no known end, which updateMaxProgress() turns into the indeterminate spinner.
     */
    private int maxProgress = 0;
    private int progress = 0;

    /**
     * True when the CountDownTimer, rather than outside calls, advances the bar; it is set only in
     * the determinate branch of show().
     */
    private boolean progressUpdateIsHandledInternally = false;
    /**
     * Posts the auto-dismiss of showResult(); cancel(), dismiss() and that dialog's dismiss
     * listener clear it.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds deferred show() and showResult() calls, so cancel() or dismiss() can drop them before
     * they run.
     */
    private final Handler delayHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by createOrUpdateDialog() and read after the dialog is shown, because only then does the
     * positive button exist and can be hidden.
     */
    private boolean showButton = true;
    /**
     * Zero for the single-argument constructor; a nonzero id makes cancel(), dismiss() and
     * isShowing() return early.
     */
    private int spinnerId = 0;

    TextView statusText;
    TextView extraInfoText;
    ImageView showMoreIcon;
    ProgressBar indeterminateProgressBar;
    ProgressBar determinateProgressBar;
    ImageView positiveIcon;
    ImageView negativeIcon;

    public LoadingSpinner(Activity inputActivity) {
        // The activity field is still null here, so callingActivity() takes its fallback branch
        // for this message.
        logVerbose(TAG, "Creating a new LoadingSpinner. Calling activity = " + callingActivity());
        activity = inputActivity;
        context = activity;
    }

    public LoadingSpinner(Activity inputActivity, int inputSpinnerId) {
        this(inputActivity);
        spinnerId = inputSpinnerId;
    }

    /**
     * Catches the NullPointerException thrown while activity is unset, so log messages never fail.
     */
    private String callingActivity() {
        try {
            return activity.getLocalClassName();
        } catch (NullPointerException e) {
            return "Unknown activity";
        }
    }

    /**
     * Centres the text and shows only the bar, with its max and position taken from the fields;
     * the views must already be bound by createOrUpdateDialog().
     */
    private void setProgressTypeDeterminate() {
        logVerbose(TAG, "setProgressTypeDeterminate()");
        if (loadingSpinnerAlertDialog == null) logError(TAG, "The AlertDialog is null, exiting.");
        determinateProgressBar.setMax(maxProgress);
        determinateProgressBar.setProgress(progress);
        indeterminateProgressBar.setVisibility(View.GONE);
        statusText.setGravity(Gravity.CENTER_HORIZONTAL);
        extraInfoText.setGravity(Gravity.CENTER_HORIZONTAL);
        determinateProgressBar.setVisibility(View.VISIBLE);
        positiveIcon.setVisibility(View.GONE);
        negativeIcon.setVisibility(View.GONE);
    }

    /**
     * Left-aligns the text and shows only the spinning bar; the maxProgress and progress fields
     * are left unchanged.
     */
    private void setProgressTypeIndeterminate() {
        logVerbose(TAG, "setProgressTypeIndeterminate()");
        if (loadingSpinnerAlertDialog == null) logError(TAG, "The AlertDialog is null, exiting.");
        determinateProgressBar.setVisibility(View.GONE);
        statusText.setGravity(Gravity.START);
        extraInfoText.setGravity(Gravity.START);
        indeterminateProgressBar.setVisibility(View.VISIBLE);
        positiveIcon.setVisibility(View.GONE);
        negativeIcon.setVisibility(View.GONE);
    }

    /**
     * Hides both bars and shows exactly one result icon: RESULT_SUCCESS shows the positive icon
     * and RESULT_FAILURE the negative one.
     */
    private void setDialogType(int resultType) {
        boolean resultSuccess;
        switch (resultType) {
            case RESULT_FAILURE:
                logVerbose(TAG, "setDialogType(RESULT_FAILURE)");
                resultSuccess = false;
                break;
            case RESULT_SUCCESS:
                logVerbose(TAG, "setDialogType(RESULT_SUCCESS)");
                resultSuccess = true;
                break;
            default:
                return;
        }

        if (loadingSpinnerAlertDialog == null) logError(TAG, "The AlertDialog is null, exiting.");
        determinateProgressBar.setVisibility(View.GONE);
        statusText.setGravity(Gravity.START);
        extraInfoText.setGravity(Gravity.START);
        indeterminateProgressBar.setVisibility(View.GONE);
        final int successIconVisibility = resultSuccess ? View.VISIBLE : View.GONE;
        final int failureIconVisibility = resultSuccess ? View.GONE : View.VISIBLE;
        positiveIcon.setVisibility(successIconVisibility);
        negativeIcon.setVisibility(failureIconVisibility);
    }

    /**
     * Negative values are ignored. A lower max pulls progress down with it: max 10 with progress
     * 15 leaves progress at 10. A max of 0 turns the dialog back to the spinner.
     */
    public void updateMaxProgress(int newMax) {
        logVerbose(TAG, "updateMaxProgress to " + newMax);
        if (newMax < 0) return;
        maxProgress = newMax;
        if (maxProgress < progress) progress = maxProgress;

        if (maxProgress == 0) {
            setProgressTypeIndeterminate();
        } else {
            setProgressTypeDeterminate();
        }
    }

    public int getMaxProgress() {
        return maxProgress;
    }

    /**
     * Negative values are ignored, and a value past the end raises the end: progress 120 against
     * max 100 sets both to 120. Every accepted call forces the determinate bar.
     */
    public void updateProgress(int newProgress) {
        logVerbose(TAG, "updateProgress to " + newProgress + " (Called from " + callingActivity() + ")");

        if (newProgress < 0) return;
        progress = newProgress;
        if (progress > maxProgress) maxProgress = newProgress;
        setProgressTypeDeterminate();
    }

    public int getProgress() {
        return progress;
    }

    /**
     * A null message leaves both texts unchanged, while the extra info is written as given.
     */
    public void updateMessage(String newMessage, String newExtraInfo) {
        logVerbose(TAG, "updateMessage(" + newMessage + ")");
        if (newMessage == null) return;
        if (loadingSpinnerAlertDialog == null) logError(TAG, "The AlertDialog is null, exiting.");
        statusText.setText(newMessage);
        extraInfoText.setText(newExtraInfo);
    }

    @SuppressWarnings("unused")
    public void cancel() {
        if (spinnerId != 0) return;
        delayHandler.removeCallbacksAndMessages(null);
        timeoutHandler.removeCallbacksAndMessages(null);
        if (timeoutTimer != null) timeoutTimer.cancel();
    }

    @SuppressWarnings("unused")
    public void cancel(int inId) {
        if (spinnerId != inId) return;
        cancel();
    }

    /**
     * Clears the dismiss listener before closing, so the Runnable given to show() or showResult()
     * does not run on this path, unlike a close by button, timer or cancel. The timers and
     * deferred calls are stopped first so none can reopen or dismiss the dialog afterwards.
     */
    public void dismiss(String callerDebugString) {
        if (spinnerId != 0) return;
        if (timeoutTimer != null) timeoutTimer.cancel();
        delayHandler.removeCallbacksAndMessages(null);
        timeoutHandler.removeCallbacksAndMessages(null);
        if (isShowing()) {
            logVerbose(TAG, "Dismissing the dialog. debugString = " + callerDebugString + " Calling activity = " + callingActivity());
            loadingSpinnerAlertDialog.setOnDismissListener(null);
            loadingSpinnerAlertDialog.dismiss();
        } else {
            final String reason = (loadingSpinnerAlertDialog == null) ?
                    "AlertDialog is null" :
                    "AlertDialog is not showing";
            logVerbose(TAG, "Can't dismiss, " + reason + " debugString = " + callerDebugString + " Calling activity = " + callingActivity());
        }
    }

    /**
     * True only when a dialog has been built and is currently on screen.
     */
    public boolean isShowing() {
        if (spinnerId != 0) return false;
        return ((loadingSpinnerAlertDialog != null) && loadingSpinnerAlertDialog.isShowing());
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isOkToShow() {
        // Delegates to the application's check on the activity, so no dialog is shown for an
        // activity it does not report.
        return MyApplication.activityExists(activity);
    }

    @SuppressWarnings("SameParameterValue")
    public void show(String inMessage, int start, int end, int timeout, final Runnable runnable, long inPreDismissDelay, boolean inIndeterminate) {
        logVerbose(TAG, "show(" + inMessage + ", " + start + ", " + end + ", " + timeout + ", Runnable, " + inPreDismissDelay +
                ", " + inIndeterminate + ") Calling activity = " + callingActivity());

        if (inPreDismissDelay > 0) {
            delayHandler.postDelayed(() -> show(inMessage, start, end, timeout, runnable, 0, inIndeterminate), inPreDismissDelay);
        } else {
            cancel();
            final String buttonText = (timeout == 0) ? activity.getString(R.string.CANCEL) : null;
            createOrUpdateDialog(buttonText, false);
            statusText.setText(inMessage);

            // Examples: end 0 with timeout 0 gives the spinner. end 0 with timeout 5000 gives a
            // timer-driven bar with max 5000. end 100 with start -3 gives an externally fed bar at
            // 0 of 100.
            if ((end <= 0) && ((timeout <= 0) || inIndeterminate)) {
                // Neither positive 'end' parameter nor timeout > 0 (but indeterminate is explicitly ok),
                // set the progress bar to indeterminate.
                setProgressTypeIndeterminate();
            } else {
                // Determinate progress, updated either by external code or by the timeout timer.
                if (end > 0) {
                    progressUpdateIsHandledInternally = false;
                    maxProgress = end;
                    progress = Math.max(start, 0);
                } else {
                    progressUpdateIsHandledInternally = true;
                    maxProgress = timeout;
                }
                setProgressTypeDeterminate();
            }

            // Runs on any close except dismiss(), and it replaces the listener from an earlier
            // show on a reused dialog.
            loadingSpinnerAlertDialog.setOnDismissListener(dialog -> {
                logVerbose(TAG, "Executing OnDismissListener set in show()...");
                if (timeoutTimer != null) timeoutTimer.cancel();
                runnable.run();
            });

            // Timeout
            if (timeout > 0) {
                // Ticks about every 500 ms. With 3500 ms left of a 5000 ms timeout, the bar is set
                // to 1500 of 5000.
                timeoutTimer = new CountDownTimer(timeout, 500) {
                    public void onTick(long millisUntilFinished) {
                        if (progressUpdateIsHandledInternally) {
                            updateProgress(timeout - (int)millisUntilFinished);
                        }
                    }

                    // Dismissing here fires the listener above, so the caller's Runnable also runs
                    // when the timeout expires.
                    public void onFinish() {
                        if ((loadingSpinnerAlertDialog != null) && loadingSpinnerAlertDialog.isShowing()) {
                            logVerbose(TAG, "Dismissing the dialog from the CountDownTimer");
                            loadingSpinnerAlertDialog.dismiss();
                        }
                    }
                }.start();
            }

            // A dialog that is already up is updated in place and not shown again; a dialog for an
            // activity that the application check does not report is never shown.
            if (!isShowing() && isOkToShow()) loadingSpinnerAlertDialog.show();
            if (!showButton && loadingSpinnerAlertDialog.isShowing()) {
                // The button exists only after show(), so hiding it must come after that call,
                // and there is none when the dialog was not shown.
                Button positiveButton = loadingSpinnerAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setVisibility(View.GONE);
            }
        }
    }

    @SuppressWarnings("unused")
    public void show(String inMessage, int start, int end, final Runnable runnable, long inPreDismissDelay) {
        logVerbose(TAG, "show(" + inMessage + ", " + start + ", " + end + ", " + inPreDismissDelay);
        show(inMessage, start, end, 0, runnable, inPreDismissDelay, false);
    }

    /**
     * Passes start and end as 0, so a positive timeout fills the bar over that time, and a timeout
     * of 0 gives a spinner with a Cancel button.
     */
    public void show(String inMessage, int timeout, final Runnable runnable, long inPreDismissDelay) {
        logVerbose(TAG, "show(" + inMessage + ", " + timeout + ", Runnable, " + inPreDismissDelay);
        show(inMessage, 0, 0, timeout, runnable, inPreDismissDelay, false);
    }

    @SuppressWarnings("SameParameterValue")
    public void showResult(int resultType, String inMessage, String extraInfo, int inPreDismissDelay, final Runnable runnable, long inAdditionalDelay) {
        logVerbose(TAG, "showResult(" + inMessage + ", " + extraInfo + ", " + inPreDismissDelay + ", Runnable, " + inAdditionalDelay +
                ") Calling activity = " + callingActivity());

        // Rejects unknown result types before any deferral, so a bad type changes nothing now or
        // later.
        if ((resultType != RESULT_SUCCESS) && (resultType != RESULT_FAILURE)) return;

        if (inAdditionalDelay > 0) {
            delayHandler.postDelayed(() -> showResult(
                    resultType, inMessage, extraInfo, inPreDismissDelay, runnable, 0), inAdditionalDelay);
        } else {
            // Closing the progress dialog first drops its listener, so its Runnable does not run.
            // The following createOrUpdateDialog() then builds a fresh dialog because none is
            // showing.
            dismiss("from showResult()");
            // With no auto-dismiss delay, the user must press OK and cannot cancel. With a delay,
            // there is no button, the dialog can be cancelled, and it closes by itself after the
            // delay.
            final String buttonText = (inPreDismissDelay == 0) ? activity.getString(R.string.OK) : null;
            final boolean cancellable = (inPreDismissDelay != 0);
            createOrUpdateDialog(buttonText, cancellable);
            setDialogType(resultType);
            statusText.setText(inMessage);

            // Extra details start hidden; the show-more icon appears only for non-null, non-empty
            // text and reveals them when tapped.
            final boolean showExtraExtraInfo =
                    (extraInfo != null) &&
                    extraInfo.length() > 0;
            extraInfoText.setText(extraInfo);
            extraInfoText.setVisibility(View.GONE);
            final int extraInfoIconVisibility = showExtraExtraInfo ? View.VISIBLE : View.GONE;
            showMoreIcon.setVisibility(extraInfoIconVisibility);

            // Drops a pending auto-dismiss once the dialog closes by any means, then runs the
            // Runnable if one was given.
            loadingSpinnerAlertDialog.setOnDismissListener(dialog -> {
                logVerbose(TAG, "Executing OnDismissListener set in showResult()...");
                timeoutHandler.removeCallbacksAndMessages(null);
                if (runnable != null) runnable.run();
            });
            // Timeout
            if (inPreDismissDelay > 0) {
                timeoutHandler.postDelayed(() -> {
                    if ((loadingSpinnerAlertDialog != null) && loadingSpinnerAlertDialog.isShowing()) {
                        logVerbose(TAG, "Dismissing the dialog from timeoutHandler");
                        loadingSpinnerAlertDialog.dismiss();
                    }
                }, (long) inPreDismissDelay);
            }

            if (isOkToShow()) loadingSpinnerAlertDialog.show();
            // As in show(), the button exists only after the dialog is shown, so it is hidden
            // afterwards.
            if (!showButton && loadingSpinnerAlertDialog.isShowing()) {
                Button positiveButton = loadingSpinnerAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Passes an empty extra-info string, so the show-more icon stays hidden.
     */
    public void showResult(int resultType, String inMessage, int inPreDismissDelay, final Runnable runnable, long inAdditionalDelay) {
        showResult(resultType, inMessage, "", inPreDismissDelay, runnable, inAdditionalDelay);
    }

    /**
     * A null label means no button. The placeholder label still goes to the builder so a positive
     * button always exists, and the callers hide it after showing.
     */
    private void createOrUpdateDialog(String inButtonText, boolean cancellable) {
        String buttonText = "OK";
        showButton = true;
        if (inButtonText == null) {
            showButton = false;
        } else {
            buttonText = inButtonText;
        }

        // An open dialog keeps its views and content; only the button and cancelability change.
        if (isShowing()) {
            logVerbose(TAG, "createOrUpdateDialog(): Already showing. buttonText = '" + buttonText + "' Cancelable = " + cancellable);
            Button uiButton = loadingSpinnerAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (showButton) {
                uiButton.setVisibility(View.VISIBLE);
                uiButton.setText(buttonText);
            } else {
                uiButton.setVisibility(View.GONE);
            }
            loadingSpinnerAlertDialog.setCancelable(cancellable);
        } else {
            logVerbose(TAG, "createOrUpdateDialog(): Not showing. buttonText = '" + buttonText + "' Cancelable = " + cancellable);
            // Building a new dialog rebinds every view field to a freshly inflated layout and
            // replaces the previous dialog reference.
            LayoutInflater inflater = LayoutInflater.from(context);
            View view;
            view = inflater.inflate(R.layout.spinner_dialog, null);
            statusText = view.findViewById(R.id.spinner_status_text);
            extraInfoText = view.findViewById(R.id.spinner_extra_info_text);
            showMoreIcon = view.findViewById(R.id.show_more);
            showMoreIcon.setOnClickListener((View v) -> {
                // Show extra error detail.
                extraInfoText.setVisibility(View.VISIBLE);
                showMoreIcon.setVisibility(View.GONE);
            });
            indeterminateProgressBar = view.findViewById(R.id.spinner_indeterminate_progress_bar);
            determinateProgressBar = view.findViewById(R.id.spinner_determinate_progress_bar);
            positiveIcon = view.findViewById(R.id.spinner_positive_icon);
            negativeIcon = view.findViewById(R.id.spinner_negative_icon);

            loadingSpinnerAlertDialog = new AlertDialog.Builder(context)
                    .setTitle(null)
                    .setView(view)
                    .setCancelable(cancellable)
                    .setPositiveButton(buttonText, (DialogInterface dialog, int which) -> {
                        if ((loadingSpinnerAlertDialog != null) && loadingSpinnerAlertDialog.isShowing()) {
                            logVerbose(TAG, "Dismissing the dialog from button press");
                            loadingSpinnerAlertDialog.dismiss();
                        }
                    }).create();
        }
    }
}
