/*
 * Fetches the list of in-app subscriptions from the backend and, when a publication id was given,
 * keeps only those covering it. The list is shown in a RecyclerView inside a ViewFlipper that
 * switches between loading, list and notification children. Tapping a subscription launches the
 * store billing flow, with any auto-renewing subscriptions passed as old SKUs. The store reports
 * results to onPurchasesUpdated, and each purchase is then posted to the backend along with
 * magazineId. PurchaseCallback handles the backend's reply, notifying purchaseListener and closing
 * the dialog on success. The billing connection and the list request are both released in
 * onDestroy.
 */
package com.solreto.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.solreto.adapter.OnItemClickListener;
import com.solreto.adapter.SubscriptionAdapter;
import com.solreto.api.ApiClient;
import com.solreto.api.PurchaseApi;
import com.solreto.models.ApiError;
import com.solreto.models.Subscription;
import com.solreto.widget.NotificationView;
import com.keepinmind.altoadige.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscriptionsDialog extends DialogFragment implements Callback<ArrayList<Subscription>>,
        NotificationView.NotificationActionListener,
        OnItemClickListener,
        PurchasesUpdatedListener,
        View.OnClickListener {

    /**
     * The ordinals are used as ViewFlipper child indexes, so LOADING, MAIN and NOTIFICATION must
     * stay in the same order as the flipper's children in the layout.
     */
    private enum ViewState {
        LOADING, MAIN, NOTIFICATION
    }

    interface SubscriptionsListener {
        void onPurchased();
    }

    /**
     * Set through setPurchaseListener rather than the arguments, so it is null after the fragment
     * is recreated unless the caller sets it again.
     */
    private SubscriptionsListener purchaseListener;

    /**
     * Handles the backend's reply to a store purchase. purchaseListener is notified on success
     * whether or not isAdded() holds. Every toast, dismiss() call and view switch is gated on isAdded().
     */
    private class PurchaseCallback implements Callback<Void> {

        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            if (response.isSuccessful()) {
                if (purchaseListener != null) {
                    purchaseListener.onPurchased();
                }
                if (isAdded()) {
                    dismiss();
                }
            } else {
                // The error body is parsed before the isAdded() check, and its message is used
                // only when the dialog is still attached.
                ApiError error = ApiClient.parseApiError(getActivity(), response.errorBody());
                if (isAdded()) {
                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            if (isAdded()) {
                viewFlipper.setDisplayedChild(ViewState.MAIN.ordinal());
            }
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            if (call.isCanceled()) {
                return;
            }
            if (isAdded()) {
                Toast.makeText(getActivity(), R.string.error_no_connection_description, Toast.LENGTH_LONG).show();
                viewFlipper.setDisplayedChild(ViewState.MAIN.ordinal());
            }
        }
    }

    /**
     * Built and connected in onViewCreated; onDestroy ends the connection.
     */
    private BillingClient billingClient;
    private SubscriptionAdapter subscriptionsAdapter;

    private ViewFlipper viewFlipper;
    private NotificationView notificationView;
    private RecyclerView recyclerView;

    /**
     * Held so that a reload can cancel the previous request and onDestroy can cancel one still in
     * flight.
     */
    private Call<ArrayList<Subscription>> subscriptionsCall;

    /**
     * Read from the arguments in onViewCreated; both may be null. A null publicationId turns off
     * filtering, and magazineId is forwarded as-is to createInAppPurchase.
     */
    private Integer publicationId;
    private Integer magazineId;

    /**
     * Keeps the response order. For example, with publicationId 3, subscriptions covering [3, 7],
     * [8] and [3] leave the first and third.
     */
    private ArrayList<Subscription> filterByPublication(int publicationId, ArrayList<Subscription> subscriptions) {
        ArrayList<Subscription> filteredSubscriptions = new ArrayList<>();
        for (Subscription subscription : subscriptions) {
            if (subscription.getPublicationIds().contains(publicationId)) {
                filteredSubscriptions.add(subscription);
            }
        }
        return filteredSubscriptions;
    }

    /**
     * Collects SKUs of "subs" purchases for which purchase.isAutoRenewing() holds. It returns null instead of
     * an empty list, and the result goes straight to setOldSkus in startPurchase.
     */
    private ArrayList<String> getPurchasedSkus() {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("subs");
        List<Purchase> purchases = purchasesResult.getPurchasesList();
        ArrayList<String> upgradeSkus = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.isAutoRenewing()) {
                upgradeSkus.add(purchase.getSku());
            }
        }
        return upgradeSkus.size() == 0 ? null : upgradeSkus;
    }

    /**
     * Sends the store's SKU, purchase token and package name, plus magazineId, to the backend. The
     * call is not stored in a field; PurchaseCallback's isAdded() checks deal with replies that
     * arrive after the dialog is gone.
     */
    private void verifyPurchase(Purchase purchase) {
        PurchaseApi purchaseApi = ApiClient.create(PurchaseApi.class);
        Call<Void> createPurchaseCall = purchaseApi.createInAppPurchase(
                purchase.getSku(),
                purchase.getPurchaseToken(),
                purchase.getPackageName(),
                magazineId
        );
        createPurchaseCall.enqueue(new PurchaseCallback());
    }

    /**
     * Cancels any earlier request before starting a new one, and shows the loading child until
     * onResponse or onFailure switches the flipper. This needs viewFlipper, so it can only run
     * after onViewCreated has found it.
     */
    private void loadSubscriptions() {
        if (subscriptionsCall != null) {
            subscriptionsCall.cancel();
        }
        viewFlipper.setDisplayedChild(ViewState.LOADING.ordinal());
        PurchaseApi purchaseApi = ApiClient.create(PurchaseApi.class);
        subscriptionsCall = purchaseApi.getInAppSubscriptions();
        subscriptionsCall.enqueue(this);
    }

    /**
     * Delegates with a null magazineId.
     */
    public static SubscriptionsDialog newInstance(Integer publicationId) {
        return SubscriptionsDialog.newInstance(publicationId, null);
    }

    public static SubscriptionsDialog newInstance(Integer publicationId, Integer magazineId) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("PUBLICATION_ID", publicationId);
        bundle.putSerializable("MAGAZINE_ID", magazineId);

        SubscriptionsDialog subscriptionsDialog = new SubscriptionsDialog();
        subscriptionsDialog.setArguments(bundle);
        return subscriptionsDialog;
    }

    /**
     * The subscription identifier is used as the store SKU. The old SKUs let the store treat the
     * purchase as a replacement of the current subscriptions, and null means there is nothing to
     * replace. The outcome arrives in onPurchasesUpdated through the listener registered on
     * billingClient.
     */
    private void startPurchase(Subscription subscription) {
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSku(subscription.getIdentifier());
        builder.setOldSkus(getPurchasedSkus());
        builder.setType("subs");

        billingClient.launchBillingFlow(
            getActivity(),
            builder.build()
        );
    }

    /**
     * Called from the action button that onResponse and onFailure attach to the notification view
     * on errors.
     */
    @Override
    public void onRetry() {
        loadSubscriptions();
    }

    /**
     * Keeps the dialog from the superclass and only sets its title; the content comes from
     * onCreateView.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getString(R.string.subscriptions_title));
        return dialog;
    }

    /**
     * The billing client is built and its connection started before anything else; its setup and
     * disconnect callbacks do nothing. The ids are then read from the arguments and the views are
     * bound. loadSubscriptions comes last because it uses viewFlipper.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        BillingClient.Builder builder = BillingClient.newBuilder(getActivity());
        builder.setListener(this);

        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {

            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
        publicationId = (Integer) getArguments().getSerializable("PUBLICATION_ID");
        magazineId = (Integer) getArguments().getSerializable("MAGAZINE_ID");

        // The alternative button is made visible and wired up only when the URL resource is
        // non-empty; otherwise it keeps its layout visibility.
        if (!TextUtils.isEmpty(getString(R.string.subscription_alternative_url))) {
            View buttonAlternative = view.findViewById(R.id.button_alternative);
            buttonAlternative.setVisibility(View.VISIBLE);
            buttonAlternative.setOnClickListener(this);
        }

        viewFlipper = view.findViewById(R.id.view_flipper);
        notificationView = view.findViewById(R.id.notification_view);

        subscriptionsAdapter = new SubscriptionAdapter();
        subscriptionsAdapter.setClickListener(this);

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(subscriptionsAdapter);

        loadSubscriptions();
    }

    public void setPurchaseListener(SubscriptionsListener listener) {
        purchaseListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_subscriptions, container, false);
    }

    /**
     * Set in onCreate so the style is in place before onCreateDialog builds the dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Dialog);
    }

    /**
     * A successful response with at least one item left after filtering fills the list and shows
     * it. An empty or null result shows an empty notification with no retry action. A non-2xx
     * response shows a server-error notification whose action calls onRetry. For example, with
     * publicationId 3 and no returned subscription covering 3, the empty notification appears.
     */
    @Override
    public void onResponse(Call<ArrayList<Subscription>> call, Response<ArrayList<Subscription>> response) {
        if (response.isSuccessful()) {
            ArrayList<Subscription> items;
            if (publicationId != null) {
                items = filterByPublication(publicationId, response.body());
            } else {
                items = response.body();
            }

            if (items != null && items.size() > 0) {
                subscriptionsAdapter.addItems(items);

                viewFlipper.setDisplayedChild(ViewState.MAIN.ordinal());
            } else {
                notificationView.setTitle(R.string.subscriptions_empty_title);
                notificationView.setDescription(R.string.subscriptions_empty_description);
                notificationView.setIcon(R.drawable.ic_notification_magazine_empty);

                viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
            }
        } else {
            notificationView.setTitle(R.string.notification_server_error_title);
            notificationView.setDescription(R.string.notification_server_error_description);
            notificationView.setAction(R.string.notification_server_error_action, this);
            notificationView.setIcon(R.drawable.ic_notification_server_error);

            viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
        }
    }

    /**
     * Both fields are null-checked because onViewCreated may never have run.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (subscriptionsCall != null) {
            subscriptionsCall.cancel();
        }

        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    /**
     * A cancelled call was either replaced by a newer load or stopped in onDestroy, so the view is left
     * alone.
     */
    @Override
    public void onFailure(Call<ArrayList<Subscription>> call, Throwable t) {
        if (call.isCanceled()) {
            return;
        }
        notificationView.setTitle(R.string.notification_no_connection_title);
        notificationView.setDescription(R.string.notification_no_connection_description);
        notificationView.setAction(R.string.notification_no_connection_action, this);
        notificationView.setIcon(R.drawable.ic_notification_offline);

        viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
    }

    @Override
    public void onItemClick(View view, Object item) {
        if (item instanceof Subscription) {
            startPurchase((Subscription) item);
        }
    }

    /**
     * 0 is the billing library's OK response code. Each purchase in the list gets its own backend
     * call and PurchaseCallback, so two purchases can notify purchaseListener twice.
     */
    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                verifyPurchase(purchase);
            }
        }
    }

    /**
     * Only the alternative button is handled, and it opens the configured URL with ACTION_VIEW.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_alternative: {
                Uri uri = Uri.parse(getString(R.string.subscription_alternative_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
                break;
            }
        }
    }
}
