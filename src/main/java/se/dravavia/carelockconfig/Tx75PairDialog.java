/*
 * Shows a progress bar while Tx75 pairing runs and lets the user stop it. The host activity must
 * implement OnCompleteListener and is told through onCancelTx75Pairing both when the dialog is
 * cancelled and when Skip is pressed. A Handler keeps moving the bar until onDestroyView removes
 * its pending callbacks.
 */
package se.dravavia.carelockconfig;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

public class Tx75PairDialog extends DialogFragment {

    public interface OnCompleteListener {
        void onCancelTx75Pairing();
    }

    private OnCompleteListener mListener;

    public Tx75PairDialog() {}

    public static Tx75PairDialog newInstance() {
        return new Tx75PairDialog();
    }

    private ProgressBar mProgress;
    private Handler mHandler;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnCompleteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnCompleteListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Back or a touch outside cancels the dialog, which leads to onCancel and the listener
        // call there.
        setCancelable(true);
        return inflater.inflate(R.layout.activity_tx75, container);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling takes this path; Skip uses dismiss, which does not call onCancel, so each
        // exit path notifies the listener once.
        mListener.onCancelTx75Pairing();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        final Button mSkipButton;

        mProgress = (ProgressBar) view.findViewById(R.id.progressBar);
        // The handler is bound to the thread running onViewCreated, the UI thread, so the runnable
        // can touch the progress bar.
        mHandler = new Handler();
        // Adds 10 to the progress every 10 ms and posts itself again each time, until the view is
        // destroyed.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // ProgressBar clamps values to its maximum, so once full the bar stays full while
                // the loop keeps running.
                mProgress.setProgress(mProgress.getProgress()+10);
                mHandler.postDelayed(this, 10);
            }
        });

        mSkipButton = (Button)view.findViewById(R.id.skip_button);

        mSkipButton.setOnClickListener(v -> {
            // Skip reports the same event as a cancel and then closes the dialog.
            mListener.onCancelTx75Pairing();
            Tx75PairDialog.this.dismiss();
        });
    }

    @Override
    public void onDestroyView() {
        // Removes the repeating runnable before the view goes away, so it no longer updates the
        // destroyed progress bar or re-posts itself.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

}
