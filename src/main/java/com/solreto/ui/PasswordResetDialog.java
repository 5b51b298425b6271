/*
 * Asks for an email address and sends it, wrapped in an ApiWrapper, to the password-reset API. The
 * layout's own buttons submit or dismiss. Success shows a confirmation toast and closes the
 * dialog; failures show a toast while it stays open. Dismissing cancels any pending call, and a
 * new submit cancels the previous one.
 */
package com.solreto.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solreto.api.ApiClient;
import com.solreto.api.PasswordResetApi;
import com.solreto.models.ApiWrapper;
import com.solreto.models.PasswordReset;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PasswordResetDialog extends DialogFragment implements View.OnClickListener, Callback<Void> {

	private EditText emailField;
	private Button positiveButton;
	private Button negativeButton;

	private Call<Void> request;


	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_password_reset, null);
		// Initialize views
		emailField = view.findViewById(R.id.edit_text_email);
		positiveButton = view.findViewById(R.id.button_positive);
		negativeButton = view.findViewById(R.id.button_negative);
		// Add listeners
		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
		// Create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.password_reset_title);
		builder.setView(view);
		return builder.create();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.button_negative: {
				dismiss();
				break;
			}
			case R.id.button_positive: {
				// The text is sent as typed; no format or empty check happens before the request.
				String email = emailField.getText().toString();
				requestReset(email);
				break;
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (request != null) {
			request.cancel();
		}
	}

	private void requestReset(String email) {
		PasswordReset passwordReset = new PasswordReset(email);
		ApiWrapper<PasswordReset> apiWrapper = new ApiWrapper<>(passwordReset);
		// Cancelling an earlier call still in flight means a double tap yields one answer; the
		// cancelled call ends in onFailure and is ignored.
		if (request != null) {
			request.cancel();
		}
		request = ApiClient.create(PasswordResetApi.class).resetPassword(apiWrapper);
		request.enqueue(this);
	}

	@Override
	public void onResponse(Call<Void> call, Response<Void> response) {
		// Check if current context can show the toast
		if (getActivity() == null) {
			return;
		}
		if (response.isSuccessful()) {
			Toast.makeText(getActivity(), getString(R.string.password_reset_confirmation), Toast.LENGTH_LONG).show();
			dismiss();
		} else {
			// If turning the error body into a message throws, the generic server error text is
			// shown instead.
			try {
				Toast.makeText(getActivity(), ApiClient.parseApiError(getActivity(), response.errorBody()).getMessage(), Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(getActivity(), R.string.notification_server_error_description, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Cancelled calls come only from dismissal or a newer submit, so they end here without a
	 * toast.
	 */
	@Override
	public void onFailure(Call<Void> call, Throwable t) {
		// Check if current context can show the toast
		if (call.isCanceled() || getActivity() == null) {
			return;
		}
		t.printStackTrace();
		Toast.makeText(getActivity(), R.string.notification_no_connection_description, Toast.LENGTH_LONG).show();
	}
}
