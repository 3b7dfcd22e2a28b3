/*
 * Lets the user pick one string from a list given in the arguments, with the wheel starting on a
 * given current entry. The host activity must implement OnCompleteListener, which onAttach stores.
 * Set returns the chosen string together with the "kind" argument, unchanged, so one host can tell
 * which setting is being changed. Cancel only closes the dialog.
 */
package se.dravavia.carelockconfig;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;
import java.util.List;

public class SetPortDialog extends DialogFragment {


    public interface OnCompleteListener {
        void onComplete(String value, String kind);
    }

    private OnCompleteListener mListener;

    public SetPortDialog() { }

    public static SetPortDialog newInstance() {
        return new SetPortDialog();
    }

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
        return inflater.inflate(R.layout.activity_port, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        final Button mCancelButton, mSetButton;
        final NumberPicker np;

        // The picker's indices 0..n-1 stand for these strings, and the same array turns the picked
        // index back into its string on Set.
        final String[] displayValues = this.getArguments().getStringArray("displayValues");


        np = (NumberPicker)view.findViewById(R.id.port_picker);
        np.setMinValue(0);

        if (displayValues != null) {
            // With three strings, for example, the range is 0..2.
            np.setMaxValue(displayValues.length - 1 );
        }
        np.setWrapSelectorWheel(false);
        np.setDisplayedValues(displayValues);

        final String current = this.getArguments().getString("current");
        List<String> list = Arrays.asList(displayValues);
        // indexOf gives -1 when "current" is not in the list; since wrapping is off, NumberPicker
        // clamps that to the minimum, so the first entry is shown.
        np.setValue( list.indexOf(current));

        mCancelButton = (Button)view.findViewById(R.id.close_button);
        mSetButton = (Button)view.findViewById(R.id.set_button);

        mCancelButton.setOnClickListener(v -> SetPortDialog.this.dismiss());
        mSetButton.setOnClickListener(v -> {
            // Turns the picker index back into the displayed string; this is the value that gets
            // reported.
            final String numberViewText = displayValues[np.getValue()];
            mListener.onComplete(numberViewText, getArguments().getString("kind") );
            SetPortDialog.this.dismiss();

        });
    }

}
