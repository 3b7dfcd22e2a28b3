/*
 * Edits a name whose UTF-8 encoding must fit a byte limit taken from the Tm2Api object. Every edit
 * runs checkName, which shows a warning with the shortened name when the text is too long. Set
 * runs the check again and hands the possibly shortened name to the host's OnCompleteListener. The
 * API version is saved in the instance state and restored in onCreate, so a re-created dialog
 * applies the same limit.
 */
package se.dravavia.carelockconfig;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public class SetTm2NameDialog extends DialogFragment {

    public interface OnCompleteListener {
        void onComplete(String tm2Name);
    }

    private OnCompleteListener mListener;
    private EditText editText;
    private LinearLayout error_msg;
    private TextView truncated_name;

    /**
     * The API object supplies TM2_DESCRIPTION_MAX_LENGTH, the byte limit used by checkName.
     */
    public SetTm2NameDialog(Tm2Api tm2Api) {
        this.tm2Api = tm2Api;
    }

    /**
     * Used when the framework re-creates the dialog, e.g. after a rotation; onCreate then gives
     * this API object the version saved by onSaveInstanceState, which sets the byte limit.
     */
    public SetTm2NameDialog() {
        this(new Tm2Api());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved version must be applied before the view is built, because checkName reads the
        // limit from this object.
        if (savedInstanceState != null)
            tm2Api.setApiVersion(savedInstanceState.getInt("ApiVersion"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving only the version is enough to rebuild the API object's limit when the dialog is
        // re-created.
        outState.putInt("ApiVersion", tm2Api.getApiVersion());
    }

    public static SetTm2NameDialog newInstance(Tm2Api tm2Api) {
        SetTm2NameDialog dialog = new SetTm2NameDialog(tm2Api);
        return dialog;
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
        return inflater.inflate(R.layout.activity_edit_tm2_name, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        final Button mCancelButton, mSetButton;

        final String name = this.getArguments().getString("name");

        // These views must be found before setText below, because the watcher's first call to
        // checkName already uses them.
        error_msg = (LinearLayout)view.findViewById(R.id.error_msg);
        truncated_name = (TextView)view.findViewById(R.id.truncated_name);

        editText = (EditText)view.findViewById(R.id.editText);
        // The check runs after every edit, so the warning and the shortened preview stay in step
        // with the text.
        editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    checkName(editable.toString());
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });

        // Setting the initial name fires the watcher, so an initial name that is already too long
        // shows the warning right away.
        editText.setText(name);
        mCancelButton = (Button)view.findViewById(R.id.close_button);
        mSetButton = (Button)view.findViewById(R.id.set_button);

        mCancelButton.setOnClickListener(v -> SetTm2NameDialog.this.dismiss());
        mSetButton.setOnClickListener(v -> {
            // The name is checked again here rather than read from the last preview, so the
            // listener always gets a name that fits the limit.
            String s = checkName(editText.getText().toString());

            mListener.onComplete(s);
            SetTm2NameDialog.this.dismiss();
        });
    }


    public static final Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    private final Tm2Api tm2Api;

    /**
     * Returns s unchanged if its UTF-8 form fits the byte limit. Otherwise it returns the longest
     * prefix that decodes from the first limit bytes, and it also shows or hides the warning
     * views.
     */
    private String checkName(String s) {
        CharsetDecoder utf8_decoder = UTF8_CHARSET.newDecoder();
        // The limit is counted in UTF-8 bytes, not characters, so non-ASCII letters use up more of
        // it.
        byte[] tm2NameUTF8Bytes = s.getBytes(UTF8_CHARSET);

        if (tm2NameUTF8Bytes.length > tm2Api.TM2_DESCRIPTION_MAX_LENGTH) {
            DeviceScanActivity.logError("SetTm2NameDialog", "Name too long...");
            ByteBuffer in = ByteBuffer.wrap(tm2NameUTF8Bytes, 0, tm2Api.TM2_DESCRIPTION_MAX_LENGTH);
            // The decoded text needs at most one char per input byte, so a buffer of limit chars
            // cannot overflow.
            CharBuffer out = CharBuffer.allocate(tm2Api.TM2_DESCRIPTION_MAX_LENGTH);
            // A multi-byte character cut at the limit becomes a malformed tail that is dropped.
            // With a limit of 4, "abcé" is 5 bytes; the first 4 bytes hold "abc" plus half of é,
            // which decodes to "abc".
            utf8_decoder.onMalformedInput(CodingErrorAction.IGNORE);
            utf8_decoder.decode(in, out, true);
            utf8_decoder.flush(out);

            // position() is the number of chars the decoder wrote, so only the decoded prefix
            // becomes the string.
            s = new String(out.array(), 0, out.position());
            error_msg.setVisibility(View.VISIBLE);
            truncated_name.setText(s);
            DeviceScanActivity.logError("SetTm2NameDialog", "... truncated name will be: [" + s + "]");
        }
        else {
            DeviceScanActivity.logError("SetTm2NameDialog", "Name is OK!");
            // INVISIBLE rather than GONE keeps the space for the warning, so the layout does not
            // jump while the user types.
            error_msg.setVisibility(View.INVISIBLE);
        }
        return s;
    }
}
