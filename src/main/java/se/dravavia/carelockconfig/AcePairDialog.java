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

/**
 * Dialog with a progress bar and a close button; cancelling or closing reports back to the hosting
 * activity through OnCompleteListener.
 */
public class AcePairDialog extends DialogFragment {
    private ProgressBar mProgress;
    private Handler mHandler;
    private OnCompleteListener mListener;

    public interface OnCompleteListener {
        void onCancelAcePairing();
    }

    public static AcePairDialog newInstance() {
        return new AcePairDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the OnCompleteListener so we can send events to the host
            mListener = (OnCompleteListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context + " must implement OnCompleteListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setCancelable(true);
        return inflater.inflate(R.layout.activity_ace, container);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back-press or outside-touch cancels land here, so the host hears about every cancel, not
        // just the close button.
        mListener.onCancelAcePairing();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgress = view.findViewById(R.id.progressBar);
        mHandler = new Handler();

        // Adds 10 to the progress every 10 ms and reposts itself until the view is destroyed; the
        // bar saturates at its max.
        final Runnable r = new Runnable() {
            public void run() {
                int progress = mProgress.getProgress();
                mProgress.setProgress(progress + 10);
                mHandler.postDelayed(this, 10);
            }
        };

        mHandler.post(r);

        // Wire the close button
        Button button = view.findViewById(R.id.close_button);
        // The close button does not go through onCancel, so it calls the listener itself before
        // dismissing.
        button.setOnClickListener(view1 -> {
            mListener.onCancelAcePairing();
            dismiss();
        });
    }

    @Override
    public void onDestroyView() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
