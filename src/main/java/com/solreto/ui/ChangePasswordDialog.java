/*
 * Shows a titled dialog with a password field and its own positive and negative buttons from a
 * custom layout, and hands the typed text to a PasswordListener set through setListener. Both
 * buttons route through onClick, which either reports the text and closes the dialog or just
 * closes it.
 */
package com.solreto.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.keepinmind.altoadige.R;

public class ChangePasswordDialog extends DialogFragment implements View.OnClickListener {

    public interface PasswordListener {
        void onPasswordConfirmed(String password);
    }

    private EditText passwordInput;
    private Button positiveButton;
    private Button negativeButton;
    private PasswordListener listener;

    /**
     * The buttons live inside the inflated layout rather than being the AlertDialog's own buttons,
     * so their clicks come to onClick instead of closing the dialog automatically.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_password, null);
        passwordInput = layout.findViewById(R.id.edit_text_password);
        positiveButton = layout.findViewById(R.id.button_positive);
        negativeButton = layout.findViewById(R.id.button_negative);

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.edit_profile_account_change_password);
        builder.setView(layout);
        return builder.create();
    }

    public void setListener(final PasswordListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.button_positive:
                // The listener is called with no null check, so setListener must run before the
                // positive button is tapped; this case has no break and falls through to dismiss,
                // which closes the dialog after reporting.
                listener.onPasswordConfirmed(passwordInput.getText().toString());
            case R.id.button_negative:
                dismiss();
            default:
                break;
        }
    }
}
