/*
 * Collects a subscription ID and a name and sends them to the auth API to create a
 * PrintAboSession. On success it opens the returned URL in a WebViewActivity and then closes. The
 * layout's own buttons drive the dialog: the positive one submits, the negative one dismisses, and
 * dismissal cancels any pending call. Server errors and lost connections are reported with toasts
 * while the dialog stays open.
 */
package com.solreto.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.solreto.api.AuthApi;
import com.solreto.models.ApiWrapper;
import com.solreto.models.LoginWithSubscription;
import com.solreto.models.PrintAboSession;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginWithSubscriptionDialog extends DialogFragment implements View.OnClickListener, Callback<PrintAboSession> {

	private EditText subscriptionIdField;
	private EditText nameField;
	private Button positiveButton;
	private Button negativeButton;

	private Call<PrintAboSession> request;

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_login_with_subscription, null);
		// Initialize views
		subscriptionIdField = view.findViewById(R.id.edit_text_subscription_id);
		nameField = view.findViewById(R.id.edit_text_name);
		positiveButton = view.findViewById(R.id.button_positive);
		negativeButton = view.findViewById(R.id.button_negative);
		// Add listeners
		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);
		// Create dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.login_with_subscription_button);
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
				submitLogin();
				break;
			}
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Cancelling here makes the pending call end in onFailure with isCanceled() true, where it
		// is ignored.
		if (request != null) {
			request.cancel();
		}
	}

	private void submitLogin() {
		String subscriptionId = subscriptionIdField.getText().toString();
		String name = nameField.getText().toString();
		// Both fields are required; if either is empty the tap does nothing and shows no message.
		if (TextUtils.isEmpty(subscriptionId) || TextUtils.isEmpty(name)) {
			return;
		}
		ApiWrapper<LoginWithSubscription> apiWrapper = new ApiWrapper<>(new LoginWithSubscription(subscriptionId, name));
		// A call still in flight from an earlier tap is cancelled, so only the latest one answers.
		if (request != null) {
			request.cancel();
		}
		request = ApiClient.create(AuthApi.class).createPrintAboSession(apiWrapper);
		request.enqueue(this);
	}

	@Override
	public void onResponse(Call<PrintAboSession> call, Response<PrintAboSession> response) {
		// A successful status alone is not enough: the body and its URL must also be present, or
		// the error branch runs.
		if (response.isSuccessful() && response.body() != null && !TextUtils.isEmpty(response.body().getUrl())) {
			PrintAboSession session = response.body();
			startActivity(WebViewActivity.createIntentFull(getContext(), getString(R.string.login_with_subscription_button), session.getUrl(), true, true, 0, 0));
			dismiss();
		} else {
			// Any exception thrown while turning the error body into a message falls back to the
			// generic server error text.
			try {
				Toast.makeText(getActivity(), ApiClient.parseApiError(getActivity(), response.errorBody()).getMessage(), Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(getActivity(), R.string.notification_server_error_description, Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onFailure(Call<PrintAboSession> call, Throwable t) {
		// isAdded() keeps the toast from being built once the dialog has left its activity.
		if (!call.isCanceled() && isAdded()) {
			Toast.makeText(getActivity(), R.string.error_no_connection_description, Toast.LENGTH_LONG).show();
		}
	}
}
