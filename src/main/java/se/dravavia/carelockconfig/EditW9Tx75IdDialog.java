/*
 * Lets the user edit a domain, one TX75 ID and a TX type chosen from W9Api.TX_TYPES. onViewCreated
 * fills the fields from the argument bundle, and the type is chosen in a child SetPortDialog that
 * calls back onComplete(String, String). On Set, getAndCheckAllValues parses and range-checks both
 * numbers and marks bad fields red. Only when both pass are the values handed to the host
 * activity's OnCompleteListener and the dialog closed.
 */
package se.dravavia.carelockconfig;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;
import java.util.List;

public class EditW9Tx75IdDialog extends DialogFragment implements SetPortDialog.OnCompleteListener {
    private static final String TAG = Tm2InfoActivity.class.getSimpleName();

    private Button mCancelButton;
    private Button mSetButton;
    private LinearLayout mEditTx75TypeGroup;
    private Button mEditTx75TypeButton;
    private TextView mEditTx75TypeValue;
    private EditText mDomainEdit;
    private EditText mTx75IdEdit;
    private int mDomainValue = -1;
    private int mTx75IdValue = -1;
    private int mTxType = -1;
    private OnCompleteListener mListener;
    private MySnackbar mySnackbar;

    // complete interface, container activity must implement this to obtain the data
    public interface OnCompleteListener {
        void onComplete (int domain, int tx75Id, int txType);
    }

    /**
     * The kind argument is ignored, since this dialog has a single type. The chosen text is looked
     * up in the full W9Api.TX_TYPES; the picker shows a prefix of that same array, so positions
     * match. Text that is not found gives -1.
     */
    @Override
    public void onComplete(String value, String kind) {
        List<String> txTypes = Arrays.asList(W9Api.TX_TYPES);
        int index = txTypes.indexOf(value);

        mTxType = index;
        mEditTx75TypeValue.setText(value);
    }

    /**
     * No arguments are set here. The caller must supply DomainValue, Tx75IdValue and TxTypeValue
     * before showing, since onViewCreated reads getArguments() without a null check.
     */
    public static EditW9Tx75IdDialog newInstance() {
        //noinspection UnnecessaryLocalVariable
        EditW9Tx75IdDialog dialog = new EditW9Tx75IdDialog();
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // check that the container activity implements the callback interface
        try {
            // Casting the host activity here makes a host without the interface fail as soon as
            // the dialog attaches.
            mListener = (OnCompleteListener) context;
        } catch (ClassCastException e) {
            // the activity doesn't implement the interface - throw exception
            throw new ClassCastException(context + " must implement OnCompleteListener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the layout
        //noinspection UnnecessaryLocalVariable
        View rootView = inflater.inflate(R.layout.activity_edit_w9_tx75_id, container);

        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Window window = null;

        if (getDialog() != null)
            window = getDialog().getWindow();

        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mySnackbar = new MySnackbar(view.getContext());

        String domainValue = getArguments().getString("DomainValue");
        String tx75IdValue = getArguments().getString("Tx75IdValue");
        String txType = getArguments().getString("TxTypeValue");

        mEditTx75TypeValue = view.findViewById(R.id.edit_tx75_type_value);
        mEditTx75TypeValue.setText(txType);
        // Seeds the type index from the initial text so Set returns it unchanged if the picker is
        // never used; -1 when the text is not listed.
        mTxType = Arrays.asList(W9Api.TX_TYPES).indexOf(txType);
        mEditTx75TypeGroup = view.findViewById(R.id.tx75_type_group);
        mEditTx75TypeButton = view.findViewById(R.id.edit_tx75_type_button);
        mEditTx75TypeButton.setOnClickListener(v -> showSetTxTypeDialog("W9TxType", mEditTx75TypeValue.getText().toString()));
        mCancelButton = view.findViewById(R.id.close_button);
        mSetButton = view.findViewById(R.id.set_button);
        mDomainEdit = view.findViewById(R.id.domain_value);
        mTx75IdEdit = view.findViewById(R.id.tx75_id_value);

        mDomainEdit.setText(domainValue);
        mTx75IdEdit.setText(tx75IdValue);

        mCancelButton.setOnClickListener(v -> dismiss());

        // getAndCheckAllValues returns true on error; in that case a snackbar is shown and the
        // dialog stays open for correction.
        mSetButton.setOnClickListener((v) -> {
            // Check that the numbers are ok
            if (getAndCheckAllValues())
                mySnackbar.showNegative(view.findViewById(R.id.coordinator_layout),
                        "There are errors in one or more fields. Please correct and try again."
                );
            else {
                mListener.onComplete(mDomainValue, mTx75IdValue, mTxType);
                dismiss();
            }
        });
    }

    /**
     * Returns true if any field is invalid. Both fields are always parsed and checked, so each bad
     * one is marked. Bounds are inclusive: domain 0 to 3 and TX75 ID 0 to 1023, so a domain of 4
     * or an ID of 1024 is rejected. Empty or non-numeric text parses to -1 and also fails.
     */
    private boolean getAndCheckAllValues() {
        boolean error = false;

        mDomainValue = stringToIntDefault(mDomainEdit.getText().toString(), -1);

        if (outOfRange(mDomainValue, 0, 3)) {
            setEditTextFaulty(mDomainEdit, true);
            if (DeviceScanActivity.debugMode) DeviceScanActivity.logError(TAG, "mDomainValue = " + mDomainValue);
            error = true;
        }
        else
            setEditTextFaulty(mDomainEdit, false);

        mTx75IdValue = stringToIntDefault(mTx75IdEdit.getText().toString(), -1);

        if (outOfRange(mTx75IdValue, 0, 1023)) {
            setEditTextFaulty(mTx75IdEdit, true);
            if (DeviceScanActivity.debugMode) DeviceScanActivity.logError(TAG, "mTx75IdValue = " + mTx75IdValue);
            error = true;
        }
        else
            setEditTextFaulty(mTx75IdEdit, false);

        return error;
    }

    /**
     * A red overlay on the background drawable marks an error; clearing the filter removes it once
     * a later entry is valid.
     */
    private void setEditTextFaulty(EditText editText, boolean faulty) {
        if (faulty)
            editText.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.OVERLAY);
        else
            editText.getBackground().clearColorFilter();
    }

    /**
     * Opens the type picker as a child fragment with the current text preset. The list is cut with
     * Arrays.copyOf, so its length is the test type's index plus one, and any types after that
     * index cannot be picked.
     */
    private void showSetTxTypeDialog(String kind, String value) {
        FragmentManager fm = getChildFragmentManager();
        SetPortDialog dialog = SetPortDialog.newInstance();

        Bundle args = new Bundle();
        // show the types up to and including the test type
        args.putStringArray("displayValues", Arrays.copyOf(W9Api.TX_TYPES, W9Api.TX_TYPE_TEST + 1));
        args.putString("kind", kind);
        args.putString("current", value);
        dialog.setArguments(args);
        dialog.show(fm, "tx75-type_dialog");
    }

    /**
     * Any NumberFormatException from Integer.parseInt, such as for empty text or a value beyond
     * the int range, yields def instead.
     */
    private int stringToIntDefault(String str, int def) {
        int ret;

        try {
            ret = Integer.parseInt(str);
        }
        catch (NumberFormatException e) {
            ret = def;
        }
        return ret;
    }

    /**
     * Inclusive bounds: outOfRange(3, 0, 3) is false and outOfRange(4, 0, 3) is true.
     */
    private boolean outOfRange(int value, int min, int max) {
        if ((value < min) || (value > max))
            return true;
        else
            return false;
    }
}
