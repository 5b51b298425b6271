/*
 * Dialog that asks the server for a free read of a magazine. newInstance stores the magazine id,
 * title, description and an optional link, and onCreateDialog reads them back to build an
 * AlertDialog around a custom layout whose own buttons route through onClick. Submitting sends the
 * field values through FreeReadsApi with this fragment as the Retrofit callback. On success the
 * FreeReadListener is notified and the dialog closes; on an error the server's message is shown
 * and extra fields may appear. The pending call is cancelled when the dialog is dismissed.
 */
package com.solreto.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solreto.api.ApiClient;
import com.solreto.api.FreeReadsApi;
import com.solreto.models.ApiWrapper;
import com.solreto.models.FreeRead;
import com.solreto.models.FreeReadError;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FreeReadDialogFragment extends DialogFragment implements View.OnClickListener, Callback<Void> {
    private FreeReadListener listener;
    private int magazineId;
    /**
     * The latest request, kept so that onDismiss can cancel it.
     */
    private Call<Void> call;
    private EditText aboField, surnameField, emailField, personalNumberField, phoneField;
    private View emailLayout, personalNumberLayout, phoneLayout;
    /**
     * May be null; the link view is made visible only when a link is set.
     */
    private String link;

    public static FreeReadDialogFragment newInstance(int magazineId, String title, String description, String link) {
        Bundle args = new Bundle();
        args.putInt("MAGAZINE_ID", magazineId);
        args.putString("TITLE", title);
        args.putString("DESCRIPTION", description);
        args.putString("LINK", link);
        FreeReadDialogFragment fragment = new FreeReadDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void openLink() {
        // Opens the link in whatever app handles ACTION_VIEW for that URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(intent);
    }

    private void submitFreeRead() {
        // Hidden fields are sent too, with whatever text they hold, so the email, personal number
        // and phone values are empty until the server has asked for them and the user fills them
        // in.
        FreeRead freeRead = new FreeRead(
                magazineId,
                aboField.getText().toString(),
                surnameField.getText().toString(),
                emailField.getText().toString(),
                personalNumberField.getText().toString(),
                phoneField.getText().toString()
        );

        // A fresh API client is built for each submission, and the request body is wrapped in
        // ApiWrapper before it is sent.
        FreeReadsApi freeReadsApi = ApiClient.create(FreeReadsApi.class);
        call = freeReadsApi.createFreeRead(new ApiWrapper(freeRead));
        // Asynchronous: the result arrives later in onResponse or onFailure on this fragment.
        call.enqueue(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflated without a parent because the AlertDialog attaches it through setView.
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_free_read, null);
        magazineId = getArguments().getInt("MAGAZINE_ID");
        String title = getArguments().getString("TITLE");
        String description = getArguments().getString("DESCRIPTION");
        link = getArguments().getString("LINK");
        aboField = content.findViewById(R.id.edit_text_abo);
        surnameField = content.findViewById(R.id.edit_text_surname);
        emailField = content.findViewById(R.id.edit_text_email);
        personalNumberField = content.findViewById(R.id.edit_text_personal_number);
        phoneField = content.findViewById(R.id.edit_text_phone);
        emailLayout = content.findViewById(R.id.text_input_layout_email);
        personalNumberLayout = content.findViewById(R.id.text_input_layout_personal_number);
        phoneLayout = content.findViewById(R.id.text_input_layout_phone);

        // The layout's own buttons are used instead of the builder's, so a tap does not close the
        // dialog automatically; it stays open while the request runs and after an error.
        content.findViewById(R.id.button_positive).setOnClickListener(this);
        content.findViewById(R.id.button_negative).setOnClickListener(this);
        TextView descriptionView = content.findViewById(R.id.text_view_description);
        descriptionView.setText(description);
        // With no link, the link view keeps the visibility set in the layout and gets no click
        // listener, so onClick never receives it.
        if (link != null) {
            TextView linkView = content.findViewById(R.id.text_view_link);
            linkView.setOnClickListener(this);
            linkView.setVisibility(View.VISIBLE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setView(content);
        return builder.create();
    }

    public void setListener(FreeReadListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id for the three views that registered this fragment as their click
        // listener.
        switch (v.getId()) {
            case R.id.button_negative:
                dismiss();
                break;
            case R.id.button_positive:
                submitFreeRead();
                break;
            case R.id.text_view_link:
                openLink();
                break;
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // After cancel, a response arriving late is reported to onFailure as cancelled and ignored
        // there.
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        // Any 2xx status counts as success; the body is Void, so nothing is read from it.
        if (response.isSuccessful()) {
            listener.onFreeReadSuccess();
            dismiss();
        } else {
            // The error body is parsed into FreeReadError to get a message for the user and the
            // missing-data flag.
            FreeReadError freeReadError = ApiClient.parseError(getContext(), response.errorBody(), FreeReadError.class);
            Toast.makeText(getActivity(), freeReadError.getMessage(), Toast.LENGTH_LONG).show();

            // The extra user data fields are only shown when the server asks for them
            int visibility = View.GONE;
            if (freeReadError.isMissingUserData()) {
                visibility = View.VISIBLE;
            }
            // Applied on every error, so a later error without the flag hides the fields again.
            emailLayout.setVisibility(visibility);
            personalNumberLayout.setVisibility(visibility);
            phoneLayout.setVisibility(visibility);
        }
    }

    @Override
    public void onFailure(Call<Void> call, Throwable t) {
        // Cancellation from onDismiss ends up here and stays silent, because the dialog is already
        // gone.
        if (call.isCanceled()) {
            return;
        }
        t.printStackTrace();
        // Every other failure, such as no network or a timeout, shows the generic no-connection
        // message.
        Toast.makeText(getActivity(), R.string.notification_no_connection_description, Toast.LENGTH_LONG).show();
    }

    /**
     * Host callback, invoked once the server accepts the request and just before the dialog
     * dismisses itself.
     */
    public interface FreeReadListener {
        void onFreeReadSuccess();
    }
}
