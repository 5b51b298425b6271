/*
 * Lets the user type a voucher code and send it to the backend. The dialog uses its own layout
 * buttons instead of AlertDialog buttons, so tapping the positive button does not close the
 * dialog; it starts a request whose reply arrives in onResponse or onFailure. On success the
 * listener is notified and the dialog closes. On error a toast appears and the dialog stays open
 * for another try. Closing the dialog cancels any request still pending.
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solreto.api.ApiClient;
import com.solreto.api.VoucherApi;
import com.solreto.models.ApiError;
import com.solreto.models.ApiWrapper;
import com.solreto.models.Voucher;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VoucherDialog extends DialogFragment implements View.OnClickListener,
        Callback<Void> {

    public interface OnVoucherRedeemedListener {
        void onRedeemed();
    }

    /**
     * Set through setListener, not the arguments, so it is null after recreation unless set again.
     */
    private OnVoucherRedeemedListener listener;

    private Button positiveButton;
    private Button negativeButton;
    private EditText codeField;

    /**
     * The only request kept; redeemVoucher replaces it and onDismiss cancels it.
     */
    private Call<Void> voucherCall;

    /**
     * Every positive tap cancels the call still in flight and starts a new one, so onDismiss
     * cancels the only one left.
     */
    private void redeemVoucher(String voucherCode) {
        // The text is wrapped in a Voucher and then an ApiWrapper; an empty field is sent as an
        // empty code, since nothing checks it here.
        Voucher voucher = new Voucher(voucherCode);
        VoucherApi voucherApi = ApiClient.create(VoucherApi.class);
        if (voucherCall != null) {
            voucherCall.cancel();
        }
        voucherCall = voucherApi.createVoucher(
            new ApiWrapper(voucher)
        );
        voucherCall.enqueue(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated without a parent, because the AlertDialog supplies the container when setView
        // attaches it.
        View view = inflater.inflate(R.layout.dialog_voucher, null);

        codeField = (EditText) view.findViewById(R.id.edit_text_code);

        positiveButton = (Button) view.findViewById(R.id.button_positive);
        positiveButton.setOnClickListener(this);
        negativeButton = (Button) view.findViewById(R.id.button_negative);
        negativeButton.setOnClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.voucher_title);
        builder.setView(view);

        return builder.create();
    }

    public void setListener(OnVoucherRedeemedListener listener) {
        this.listener = listener;
    }

    /**
     * Buttons are told apart by view id; any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_negative: {
                dismiss();
                break;
            }
            case R.id.button_positive: {
                redeemVoucher(codeField.getText().toString());
                break;
            }
        }
    }

    /**
     * Cancelling here makes a late reply land in onFailure with isCanceled() true, where it is
     * dropped.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (voucherCall != null) {
            voucherCall.cancel();
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The listener is notified before dismiss() runs.
        if (response.isSuccessful()) {
            if (listener != null) {
                listener.onRedeemed();
            }
            dismiss();
        } else {
            // The dialog is left open so the user can correct the code and try again.
            ApiError apiError = ApiClient.parseApiError(getActivity(), response.errorBody());
            Toast.makeText(getActivity(), apiError.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFailure(Call call, Throwable t) {
        // Cancelled calls come from onDismiss or from a newer tap in redeemVoucher, and neither
        // should show a toast.
        if (call.isCanceled()) {
            return;
        }
        t.printStackTrace();
        Toast.makeText(getActivity(), R.string.notification_no_connection_description, Toast.LENGTH_LONG).show();
    }
}
