/*
 * Lets the user edit TX75 ID settings: a domain, an IDT value, an optional hold-off time, five
 * resident ID slots shown either as single IDs or as start–end ranges, five staff ranges, and,
 * from API version 3, resident and staff TX types. onViewCreated fills the views from the argument
 * bundle and picks which optional fields show. Set runs getAndCheckAllValues, which parses each
 * field into member fields and marks bad ones red. Only if none fail are the values sent to the
 * host activity's OnCompleteListener and the dialog closed. TX types come back from a child
 * SetPortDialog through onComplete(String, String).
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

public class EditTx75IdDialog extends DialogFragment implements SetPortDialog.OnCompleteListener {
    private static final String TAG = Tm2InfoActivity.class.getSimpleName();

    private final Tm2Api tm2Api;
    /**
     * Parsed results of getAndCheckAllValues, one entry per slot. These same array instances are
     * handed to the listener, and an empty field is stored as -1 (see getAndCheckAllValues for the
     * resident end case).
     */
    private final int[] mResidentStartIdValues = new int[5];
    private final int[] mResidentEndIdValues = new int[5];
    private final int[] mStaffStartIdValues = new int[5];
    private final int[] mStaffEndIdValues = new int[5];
    private Button mCancelButton;
    private Button mSetButton;
    private TextView mEditResidentTx75TypeValue;
    private LinearLayout mEditResidentTx75TypeGroup;
    private Button mEditResidentTx75TypeButton;
    private TextView  mEditStaffTx75TypeValue;
    private LinearLayout mEditStaffTx75TypeGroup;
    private Button mEditStaffTx75TypeButton;
    private EditText mHoldoffTimeEdit;
    private TextView mHoldoffTimeText;
    private EditText mDomainEdit;
    private EditText mIdtEdit;
    /**
     * Stays -1 until getAndCheckAllValues runs; stringToIntDefault also yields -1 for text that
     * does not parse, which the range checks then reject.
     */
    private int mDomainValue = -1;
    private int mIdtValue = -1;
    private int mHoldoffTimeValue = -1;
    private final EditText[] mResidentStartIdEdits = new EditText[5];
    private final EditText[] mResidentEndIdEdits = new EditText[5];
    private final TextView[] mResidentIdDelimiterTexts = new TextView[5];
    private final EditText[] mStaffStartIdEdits = new EditText[5];
    private final EditText[] mStaffEndIdEdits = new EditText[5];
    /**
     * Index into tm2Api.TX75_TYPES of the selected type; -1 when the shown text is not in that
     * array, since List.indexOf returns -1 for no match.
     */
    private int mResidentTxType = -1;
    private int mStaffTxType = -1;
    private OnCompleteListener mListener;
    private MySnackbar mySnackbar;
    /**
     * Read from the arguments; NO_RESTRICTIONS is the only mode that lets the IDT value be 0.
     */
    private DeviceScanActivity.AccessModes accessMode;

    // complete interface, container activity must implement this to obtain the data
    public interface OnCompleteListener {
        void onComplete (int holdoffTime, int domain, int idt, int[] residentStartId, int[] residentEndId,
                         int[] staffStartId, int[] staffEndId, int residentTxType, int staffTxType);
    }

    /**
     * Called by the child SetPortDialog with the chosen type text. kind must equal one of the two
     * strings passed by showSetTxTypeDialog, otherwise nothing changes. The text is mapped to its
     * position in TX75_TYPES, so picking the second entry stores 1 and shows that entry's text.
     */
    @Override
    public void onComplete(String value, String kind) {
        int index = Arrays.asList(tm2Api.TX75_TYPES).indexOf(value);

        if (kind.equals("ResidentTxType")) {
            mResidentTxType = index;
            mEditResidentTx75TypeValue.setText(value);
        }
        else if (kind.equals("StaffTxType")) {
            mStaffTxType = index;
            mEditStaffTx75TypeValue.setText(value);
        }
    }

    /**
     * Used by newInstance with the caller's API object; when the framework re-creates the fragment
     * it uses the no-argument constructor below instead.
     */
    public EditTx75IdDialog(Tm2Api tm2Api) {
        this.tm2Api = tm2Api;
    }

    /**
     * Used when the framework re-creates the dialog, e.g. after a rotation; onCreate then gives
     * this API object the version saved by onSaveInstanceState.
     */
    public EditTx75IdDialog() {
        this(new Tm2Api());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored here, before onViewCreated runs, because the view setup reads the version to
        // decide whether the TX type groups are shown.
        if (savedInstanceState != null)
            tm2Api.setApiVersion(savedInstanceState.getInt("ApiVersion"));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that a re-created dialog, whose Tm2Api comes from the no-argument constructor,
        // gets the same version back in onCreate.
        outState.putInt("ApiVersion", tm2Api.getApiVersion());
    }

    public static EditTx75IdDialog newInstance(Tm2Api tm2Api) {
        return new EditTx75IdDialog(tm2Api);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // check that the container activity implements the callback interface
        try {
            // The host activity receives the result, so an activity that does not implement the
            // interface fails here at attach time rather than when Set is pressed.
            mListener = (OnCompleteListener) context;
        } catch (ClassCastException e) {
            // the activity doesn't implement the interface - throw exception
            throw new ClassCastException(context + " must implement OnCompleteListener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Inflate the layout
        return inflater.inflate(R.layout.activity_edit_tx75_id_2, container);
    }

    @Override
    public void onViewCreated(@NonNull final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Clears the window background so only the inflated layout is drawn; getDialog() and its
        // window can both be null, so each is checked.
        Window window = null;

        if (getDialog() != null)
            window = getDialog().getWindow();

        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mySnackbar = new MySnackbar(view.getContext());

        // Arguments must be set before the dialog is shown, because getArguments() is used without
        // a null check. Each ID array, when present, needs at least five entries. A null array
        // leaves its fields empty, a null resident end array switches the resident slots to
        // single-ID mode, and a null hold-off string hides the hold-off field.
        String[] staffStartIdValues = getArguments().getStringArray("StaffStartValues");
        String[] staffEndIdValues = getArguments().getStringArray("StaffEndValues");
        String[] residentStartIdValues = getArguments().getStringArray("ResidentStartValues");
        String[] residentEndIdValues = getArguments().getStringArray("ResidentEndValues");
        String holdoffTimeValue = getArguments().getString("HoldoffTime");
        String domainValue = getArguments().getString("DomainValue");
        String idtValue = getArguments().getString("IdtValue");
        String residentTx75TypeValue = getArguments().getString("ResidentTxTypeValue");
        String staffTx75TypeValue = getArguments().getString("StaffTxTypeValue");
        accessMode = (DeviceScanActivity.AccessModes) getArguments().getSerializable("AccessMode");

        mCancelButton = view.findViewById(R.id.close_button);
        mSetButton = view.findViewById(R.id.set_button);

        mEditResidentTx75TypeValue = view.findViewById(R.id.edit_resident_tx75_type_value);
        mEditResidentTx75TypeValue.setText(residentTx75TypeValue);
        // Seeds the index from the initial text so Set returns the current type even if the picker
        // is never opened; -1 if the text is not a listed type.
        mResidentTxType = Arrays.asList(tm2Api.TX75_TYPES).indexOf(residentTx75TypeValue);
        mEditResidentTx75TypeGroup = view.findViewById(R.id.resident_tx75_type_group);
        mEditResidentTx75TypeButton = view.findViewById(R.id.edit_resident_tx75_type_button);
        mEditResidentTx75TypeButton.setOnClickListener(v -> showSetTxTypeDialog("ResidentTxType", mEditResidentTx75TypeValue.getText().toString()));

        // Hide the TX75 resident type menu if API version is below 3
        if (tm2Api.getApiVersion() >= 3) {
            mEditResidentTx75TypeGroup.setVisibility(View.VISIBLE);
        } else {
            mEditResidentTx75TypeGroup.setVisibility(View.GONE);
        }

        mEditStaffTx75TypeValue = view.findViewById(R.id.edit_staff_tx75_type_value);
        mEditStaffTx75TypeValue.setText(staffTx75TypeValue);
        mStaffTxType = Arrays.asList(tm2Api.TX75_TYPES).indexOf(staffTx75TypeValue);
        mEditStaffTx75TypeGroup = view.findViewById(R.id.staff_tx75_type_group);
        mEditStaffTx75TypeButton = view.findViewById(R.id.edit_staff_tx75_type_button);
        mEditStaffTx75TypeButton.setOnClickListener(v -> showSetTxTypeDialog("StaffTxType", mEditStaffTx75TypeValue.getText().toString()));

        // Hide the TX75 staff type menu if API version is below 3
        if (tm2Api.getApiVersion() >= 3) {
            mEditStaffTx75TypeGroup.setVisibility(View.VISIBLE);
        } else {
            mEditStaffTx75TypeGroup.setVisibility(View.GONE);
        }

        mResidentStartIdEdits[0] = view.findViewById(R.id.resident_start_id_0);
        mResidentStartIdEdits[1] = view.findViewById(R.id.resident_start_id_1);
        mResidentStartIdEdits[2] = view.findViewById(R.id.resident_start_id_2);
        mResidentStartIdEdits[3] = view.findViewById(R.id.resident_start_id_3);
        mResidentStartIdEdits[4] = view.findViewById(R.id.resident_start_id_4);
        mResidentEndIdEdits[0] = view.findViewById(R.id.resident_end_id_0);
        mResidentEndIdEdits[1] = view.findViewById(R.id.resident_end_id_1);
        mResidentEndIdEdits[2] = view.findViewById(R.id.resident_end_id_2);
        mResidentEndIdEdits[3] = view.findViewById(R.id.resident_end_id_3);
        mResidentEndIdEdits[4] = view.findViewById(R.id.resident_end_id_4);
        mResidentIdDelimiterTexts[0] = view.findViewById(R.id.resident_id_delimiter_0);
        mResidentIdDelimiterTexts[1] = view.findViewById(R.id.resident_id_delimiter_1);
        mResidentIdDelimiterTexts[2] = view.findViewById(R.id.resident_id_delimiter_2);
        mResidentIdDelimiterTexts[3] = view.findViewById(R.id.resident_id_delimiter_3);
        mResidentIdDelimiterTexts[4] = view.findViewById(R.id.resident_id_delimiter_4);
        mStaffStartIdEdits[0] = view.findViewById(R.id.staff_start_id_0);
        mStaffStartIdEdits[1] = view.findViewById(R.id.staff_start_id_1);
        mStaffStartIdEdits[2] = view.findViewById(R.id.staff_start_id_2);
        mStaffStartIdEdits[3] = view.findViewById(R.id.staff_start_id_3);
        mStaffStartIdEdits[4] = view.findViewById(R.id.staff_start_id_4);
        mStaffEndIdEdits[0] = view.findViewById(R.id.staff_end_id_0);
        mStaffEndIdEdits[1] = view.findViewById(R.id.staff_end_id_1);
        mStaffEndIdEdits[2] = view.findViewById(R.id.staff_end_id_2);
        mStaffEndIdEdits[3] = view.findViewById(R.id.staff_end_id_3);
        mStaffEndIdEdits[4] = view.findViewById(R.id.staff_end_id_4);
        mHoldoffTimeEdit = view.findViewById(R.id.holdoff_time_value);
        mHoldoffTimeText = view.findViewById(R.id.holdoff_time_text);
        mDomainEdit = view.findViewById(R.id.domain_value);
        mIdtEdit = view.findViewById(R.id.idt_value);

        mDomainEdit.setText(domainValue);
        mIdtEdit.setText(idtValue);

        // Each of the five rows is filled and its focus chain set, so moving focus down walks the
        // fields in reading order.
        for (int i = 0; i < 5; i++) {
            if (residentStartIdValues != null)
                mResidentStartIdEdits[i].setText(residentStartIdValues[i]);
            else
                mResidentStartIdEdits[i].setText("");
            // Range mode: focus goes start i, end i, start i+1, and the last end field ends the
            // chain with NO_ID.
            if (residentEndIdValues != null) {
                mResidentEndIdEdits[i].setVisibility(View.VISIBLE);
                mResidentIdDelimiterTexts[i].setVisibility(View.VISIBLE);
                mResidentEndIdEdits[i].setText(residentEndIdValues[i]);

                if (i < 4)
                    mResidentEndIdEdits[i].setNextFocusDownId(mResidentStartIdEdits[i + 1].getId());
                else
                    mResidentEndIdEdits[i].setNextFocusDownId(View.NO_ID);

                mResidentStartIdEdits[i].setNextFocusDownId(mResidentEndIdEdits[i].getId());
            }
            else {
                // Single-ID mode: the end field and its delimiter are hidden and emptied.
                // getAndCheckAllValues uses that hidden state to check only the start field, and
                // focus goes from start i to start i+1.
                mResidentEndIdEdits[i].setVisibility(View.GONE);
                mResidentIdDelimiterTexts[i].setVisibility(View.GONE);
                mResidentEndIdEdits[i].setText("");

                if (i < 4)
                    mResidentStartIdEdits[i].setNextFocusDownId(mResidentStartIdEdits[i + 1].getId());
                else
                    mResidentStartIdEdits[i].setNextFocusDownId(View.NO_ID);
            }
            // Staff rows always keep both fields visible; a null array only leaves them empty.
            if (staffStartIdValues != null)
                mStaffStartIdEdits[i].setText(staffStartIdValues[i]);
            else
                mStaffStartIdEdits[i].setText("");
            if (staffEndIdValues != null)
                mStaffEndIdEdits[i].setText(staffEndIdValues[i]);
            else
                mStaffEndIdEdits[i].setText("");

            // Staff focus runs start i to end i (set below), end i to start i+1, and the last end
            // field to NO_ID.
            if (i < 4)
                mStaffEndIdEdits[i].setNextFocusDownId(mStaffStartIdEdits[i + 1].getId());
            else
                mStaffEndIdEdits[i].setNextFocusDownId(View.NO_ID);

            mStaffStartIdEdits[i].setNextFocusDownId(mStaffEndIdEdits[i].getId());
        }
        // The hold-off field's visibility is what getAndCheckAllValues later tests to decide
        // whether to validate it.
        if (holdoffTimeValue != null) {
            mHoldoffTimeText.setVisibility(View.VISIBLE);
            mHoldoffTimeEdit.setVisibility(View.VISIBLE);
            mHoldoffTimeEdit.setText(holdoffTimeValue);
        }
        else {
            mHoldoffTimeText.setVisibility(View.GONE);
            mHoldoffTimeEdit.setVisibility(View.GONE);
            mHoldoffTimeEdit.setText("");
        }

        mCancelButton.setOnClickListener(v -> dismiss());

        // getAndCheckAllValues returns true when any field fails. On failure the dialog stays open
        // showing the red marks and a snackbar; otherwise the parsed fields go to the listener and
        // the dialog closes.
        mSetButton.setOnClickListener((v) -> {
            // Check that the numbers are ok
            if (getAndCheckAllValues())
                mySnackbar.showNegative(view.findViewById(R.id.coordinator_layout),
                        "There are errors in one or more fields. Please correct and try again."
                );
            else {
                mListener.onComplete(mHoldoffTimeValue, mDomainValue, mIdtValue, mResidentStartIdValues,
                        mResidentEndIdValues, mStaffStartIdValues, mStaffEndIdValues, mResidentTxType, mStaffTxType);
                dismiss();
            }
        });
    }

    /**
     * Parses every field into the member fields and returns true if at least one is invalid, so
     * the result means error, not success. All fields are checked even after a failure, so every
     * bad field is marked at once. Bounds are inclusive: domain 0 to 4, IDT 1 to 1023 (0 to 1023
     * with no restrictions), hold-off 1 to 1023 when shown, and each non-empty ID 1 to 1023.
     */
    private boolean getAndCheckAllValues() {
        boolean error = false;

        mDomainValue = stringToIntDefault(mDomainEdit.getText().toString(), -1);

        if (outOfRange(mDomainValue, 0, 4)) {
            setEditTextFaulty(mDomainEdit, true);
            if (DeviceScanActivity.debugMode) DeviceScanActivity.logError(TAG, "mDomainValue = " + mDomainValue);
            error = true;
        }
        else
            setEditTextFaulty(mDomainEdit, false);

        mIdtValue = stringToIntDefault(mIdtEdit.getText().toString(), -1);

        // Id 0 is only allowed without access restrictions
        int minRange = 1;

        if (accessMode == DeviceScanActivity.AccessModes.NO_RESTRICTIONS) {
            minRange = 0;
        }
        if (outOfRange(mIdtValue, minRange, 1023)) {
            setEditTextFaulty(mIdtEdit, true);
            if (DeviceScanActivity.debugMode) DeviceScanActivity.logError(TAG, "mIdtValue = " + mIdtValue);
            error = true;
        }
        else
            setEditTextFaulty(mIdtEdit, false);

        // A hidden hold-off field was emptied in onViewCreated, so it parses to -1 and the
        // visibility test skips it; the listener then gets -1.
        mHoldoffTimeValue = stringToIntDefault(mHoldoffTimeEdit.getText().toString(), -1);

        if (mHoldoffTimeEdit.getVisibility() == View.VISIBLE && outOfRange(mHoldoffTimeValue, 1, 1023)) {
            setEditTextFaulty(mHoldoffTimeEdit, true);
            if (DeviceScanActivity.debugMode) DeviceScanActivity.logError(TAG, "mHoldoffTimeValue = " + mHoldoffTimeValue);
            error = true;
        }
        else
            setEditTextFaulty(mHoldoffTimeEdit, false);

        for (int i = 0; i < 5; i++) {
            boolean residentEndVisible;

            if (mResidentEndIdEdits[i].getVisibility() == View.VISIBLE)
                residentEndVisible = true;
            else
                residentEndVisible = false;

            // A visible resident end field is checked as a pair with copying on. A hidden one is
            // checked by passing the start field as both ends with copying off: empty is accepted,
            // otherwise the ID must be 1 to 1023, and start equals end so the order test cannot
            // fail.
            if (residentEndVisible) {
                if (!idRangeIsOk(mResidentStartIdEdits[i], mResidentEndIdEdits[i], true)) {
                    if (DeviceScanActivity.debugMode) DeviceScanActivity.logError(TAG, "Error: mResidentStartIdEdits[" + i + "] = " + mResidentStartIdEdits[i].getText().toString() +
                            " mResidentEndIdEdits[" + i + "] = " + mResidentEndIdEdits[i].getText().toString());
                    error = true;
                }
            }
            else {
                // if resident end id edit is hidden then we only care about the start id edit
                if (!idRangeIsOk(mResidentStartIdEdits[i], mResidentStartIdEdits[i], false))
                    error = true;
            }
            // staff start and end id always present together and need to be checked
            if (!idRangeIsOk(mStaffStartIdEdits[i], mStaffEndIdEdits[i], true))
                error = true;

            // Read after idRangeIsOk, which may have copied one field of a pair into the other, so
            // an entry of start 12 with end empty is stored as 12 and 12. A pair left wholly empty
            // stores -1 for start; a visible resident end then stores 0, and a hidden one stores
            // -1.
            mResidentStartIdValues[i] = stringToIntDefault(mResidentStartIdEdits[i].getText().toString(), -1);
            if (residentEndVisible)
                mResidentEndIdValues[i] = stringToIntDefault(mResidentEndIdEdits[i].getText().toString(), 0);
            else
                mResidentEndIdValues[i] = stringToIntDefault(mResidentEndIdEdits[i].getText().toString(), -1);
            mStaffStartIdValues[i] = stringToIntDefault(mStaffStartIdEdits[i].getText().toString(), -1);
            mStaffEndIdValues[i] = stringToIntDefault(mStaffEndIdEdits[i].getText().toString(), -1);
        }
        return error;
    }

    /**
     * Marks or clears an error by tinting the field's background drawable. The background must
     * exist, since getBackground() is used without a null check.
     */
    private void setEditTextFaulty(EditText editText, boolean faulty) {
        if (faulty)
            editText.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.OVERLAY);
        else
            editText.getBackground().clearColorFilter();
    }

    /**
     * Checks one start–end pair, marks each field red or clear, and returns true when the pair is
     * acceptable. A pair with both fields empty is fine. When one side is empty it takes the
     * other's value, and with copyIdIfEmpty the text is also copied into the empty field.
     * Otherwise each value must be 1 to 1023 and start must not exceed end. Example: start 10, end
     * 3 marks both red and returns false; start 5, end empty becomes 5–5 and passes.
     */
    private boolean idRangeIsOk(final EditText startIdEdit, final EditText endIdEdit, final boolean copyIdIfEmpty) {
        // Text that does not parse becomes -1, which the range tests below reject, so a field
        // holding 12a is marked red.
        int startIdValue = stringToIntDefault(startIdEdit.getText().toString(), -1);
        int endIdValue = stringToIntDefault(endIdEdit.getText().toString(), -1);
        boolean error = false;

        if (isEditTextEmpty(startIdEdit)) {
            // empty edit text should be regarded as OK
            setEditTextFaulty(startIdEdit, false);

            if (copyIdIfEmpty)
                startIdEdit.setText(endIdEdit.getText().toString());

            startIdValue = endIdValue;
        }
        if (isEditTextEmpty(endIdEdit)) {
            // empty edit text should be regarded as OK
            setEditTextFaulty(endIdEdit, false);

            if (copyIdIfEmpty)
                endIdEdit.setText(startIdEdit.getText().toString());

            endIdValue = startIdValue;
        }
        // Holds only when both fields were empty on entry, because any copy above leaves both
        // non-empty and without copying one side still has text.
        if (isEditTextEmpty(startIdEdit) && isEditTextEmpty(endIdEdit)) {
            return true;
        }

        // Start id not empty, check if out of range
        if (outOfRange(startIdValue, 1, 1023) || startIdValue > endIdValue) {
            if (DeviceScanActivity.debugMode) DeviceScanActivity.logError(TAG, "Error: startIdValue = " + startIdValue + " endIdValue = " + endIdValue);
            setEditTextFaulty(startIdEdit, true);
            error = true;
        }
        else
            setEditTextFaulty(startIdEdit, false);

        // End id not empty, check if out of range
        if (outOfRange(endIdValue, 1, 1023) || startIdValue > endIdValue) {
            if (DeviceScanActivity.debugMode) DeviceScanActivity.logError(TAG, "Error: startIdValue = " + startIdValue + " endIdValue = " + endIdValue);
            setEditTextFaulty(endIdEdit, true);
            error = true;
        }
        else
            setEditTextFaulty(endIdEdit, false);

        if (error)
            return false;
        else
            return true;
    }

    /**
     * Opens the type picker as a child fragment listing every TX75_TYPES entry, with the current
     * text as the preset. onComplete compares its kind argument with these same strings to decide
     * which field to update.
     */
    private void showSetTxTypeDialog(String kind, String value) {
        FragmentManager fm = getChildFragmentManager();
        SetPortDialog dialog = SetPortDialog.newInstance();

        Bundle args = new Bundle();
        args.putStringArray("displayValues", tm2Api.TX75_TYPES);
        args.putString("kind", kind);
        args.putString("current", value);
        dialog.setArguments(args);
        dialog.show(fm, "tx75-type_dialog");
    }

    /**
     * Only zero length counts as empty; a field holding spaces is not empty, fails to parse, and
     * is therefore marked red.
     */
    private boolean isEditTextEmpty(final EditText editText) {
        return editText.getText().toString().length() == 0;
    }

    /**
     * Integer.parseInt throws NumberFormatException for empty text, non-digits and values past the
     * int range, all of which yield defaultValue. For example, an empty field gives -1 with the
     * usual default, while 2000 parses and is left to the range checks.
     */
    private int stringToIntDefault(final String string, final int defaultValue) {
        int retVal;

        try {
            retVal = Integer.parseInt(string);
        }
        catch (NumberFormatException e) {
            retVal = defaultValue;
        }
        return retVal;
    }

    /**
     * Both bounds are inclusive: outOfRange(1023, 1, 1023) is false and outOfRange(0, 1, 1023) is
     * true.
     */
    private boolean outOfRange(final int value, final int min, final int max) {
        if ((value < min) || (value > max))
            return true;
        else
            return false;
    }
}
