/*
 * Shows a dialog where the user picks a whole number from 1 to 3600, starting from a value passed
 * in the arguments bundle, with an optional info line above the picker. The host activity must
 * implement OnCompleteListener; onAttach stores it, and the Set button reports the picked value to
 * it and then closes the dialog. Cancel only closes the dialog.
 */
package se.dravavia.carelockconfig;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class SetNumberDialog extends DialogFragment {

    public interface OnCompleteListener {
        void onNumberSet(int number);
    }

    private OnCompleteListener mListener;

    public SetNumberDialog() {}

    public static SetNumberDialog newInstance() {
        return new SetNumberDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context is the only receiver of the result, so any activity that shows this
            // dialog must implement the interface or attaching fails.
            mListener = (OnCompleteListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnCompleteListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_number_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        final NumberPicker np = (NumberPicker)view.findViewById(R.id.number_picker);
        final TextView tv = (TextView)view.findViewById(R.id.info_text);
        final Button mCancelButton = (Button)view.findViewById(R.id.close_button);
        final Button mSetButton = (Button)view.findViewById(R.id.set_button);
        // The arguments bundle must be set before the dialog is shown; "infoText" may be absent.
        final String infoText = getArguments().getString("infoText");
        // If "currentValue" is missing, the picker starts at 1.
        final int currentValue = getArguments().getInt("currentValue", 1);

        np.setMinValue(1);
        np.setMaxValue(3600);
        np.setWrapSelectorWheel(false);
        // Clamps the start value into 1..3600, so 0 shows 1 and 5000 shows 3600.
        np.setValue(Math.min(Math.max(currentValue, np.getMinValue()), np.getMaxValue()));

        // Without an info string, the text view is removed from the layout entirely.
        if (infoText == null) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(infoText);
        }

        mCancelButton.setOnClickListener(v -> SetNumberDialog.this.dismiss());
        mSetButton.setOnClickListener(v -> {
            mListener.onNumberSet(np.getValue());
            SetNumberDialog.this.dismiss();
        });

    }

}
