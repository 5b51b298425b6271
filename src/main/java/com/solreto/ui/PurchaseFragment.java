/*
 * Shows a product with its cover, title and reason text, plus buttons for ways to obtain it: Play
 * purchase, subscription, voucher, free read, login, preview and extra web links. onViewCreated
 * chooses which buttons appear from configuration resources, the login state and whether a preview
 * listener is set, then connects a BillingClient. Every Play purchase goes through verifyPurchase,
 * which consumes it and posts its receipt to the server, whether the purchase was just completed
 * in onPurchasesUpdated or was still owned at connection time. A successful server reply, a
 * redeemed voucher, a free read and a subscription purchase all end in the same
 * PurchaseListener.onPurchaseCompleted call.
 */
package com.solreto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.solreto.api.ApiClient;
import com.solreto.api.PurchaseApi;
import com.solreto.auth.AuthHelper;
import com.solreto.models.ApiError;
import com.solreto.models.Product;
import com.keepinmind.altoadige.R;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PurchaseFragment extends Fragment
        implements View.OnClickListener, Callback<Void>, VoucherDialog.OnVoucherRedeemedListener,
        SubscriptionsDialog.SubscriptionsListener, PurchasesUpdatedListener, FreeReadDialogFragment.FreeReadListener {
    /**
     * Built and connected in onViewCreated, and both startPurchase and verifyPurchase depend on
     * that connection having been started.
     */
    private BillingClient billingClient;
    private ImageView coverImage;
    private View coverCard;
    /**
     * Receives completion and login requests. It may stay null, and those events are then dropped.
     */
    private PurchaseListener purchaseListener;
    /**
     * Holds the latest server verification call, and each verified purchase replaces it.
     */
    private Call<Void> magazineCall;
    private Product product;
    /**
     * Bundle.getInt returns 0 when the key is absent, so a fragment made with newInstance has 0
     * here.
     */
    private int publicationId;
    /**
     * Must be set before onViewCreated for the preview button to appear.
     */
    private PreviewListener previewListener;
    private ViewFlipper viewFlipper;
    private TextView titleView;

    // Consumes the purchase, then sends its receipt to the server.
    private void verifyPurchase(final Purchase purchase) {
        // Consuming an in-app purchase lets the same SKU be bought again. The server call is made
        // inside the consume callback, so the receipt is sent only after the consume call reports
        // back.
        billingClient.consumeAsync(purchase.getPurchaseToken(), new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int i, String s) {
                PurchaseApi api = ApiClient.create(PurchaseApi.class);

                // The loading child hides the buttons while the server call runs, and onResponse
                // and onFailure switch back only on error.
                viewFlipper.setDisplayedChild(PurchaseState.LOADING.ordinal());

                // The receipt is the purchase's original JSON encoded as Base64 with DEFAULT
                // flags, which inserts line breaks. The signature is sent alongside it unchanged.
                String receipt = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.DEFAULT);
                magazineCall = api.createGooglePurchase(String.valueOf(product.getMagazineId()),
                        receipt, purchase.getSignature());
                magazineCall.enqueue(PurchaseFragment.this);
            }
        });
    }

    /**
     * Each ordinal is passed to setDisplayedChild, so the order must match the flipper's children:
     * 0 buttons, 1 loading.
     */
    private enum PurchaseState {

        BUTTONS,
        LOADING
    }

    /**
     * No subscription publication id is stored here, so the subscriptions button stays hidden.
     */
    public static PurchaseFragment newInstance(Product product) {
        Bundle args = new Bundle();
        args.putSerializable("PRODUCT", product);

        PurchaseFragment fragment = new PurchaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds the publication id that the subscriptions dialog needs, and it must be positive for the
     * subscriptions button to show.
     */
    public static PurchaseFragment newInstanceForSubscription(Product product, int publicationId) {
        Bundle args = new Bundle();
        args.putSerializable("PRODUCT", product);
        args.putInt("SUBSCRIPTION_PUBLICATION_ID", publicationId);

        PurchaseFragment fragment = new PurchaseFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The dialog reports a redeemed voucher back through onRedeemed.
     */
    private void showVoucherDialog() {
        VoucherDialog dialog = new VoucherDialog();
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "voucher");
    }

    private void showFreeReadDialog() {
        // The free-read action is not checked for null here, because its button exists only when
        // that action is non-null.
        if (product == null) {
            return;
        }

        Product.Action action = product.getFreeReadAction();
        // Passes the magazine id and the action's title, text and link, and success comes back
        // through onFreeReadSuccess.
        FreeReadDialogFragment dialog = FreeReadDialogFragment.newInstance(
                product.getMagazineId(),action.getTitle(), action.getText(), action.getLink());
        dialog.setListener(this);
        dialog.show(getFragmentManager(), "freeRead");
    }

    private void showSubscriptionsDialog() {
        // Opens the subscription offers for publicationId and this magazine, and a purchase there
        // comes back through onPurchased.
        SubscriptionsDialog dialog = SubscriptionsDialog.newInstance(publicationId, product.getMagazineId());
        dialog.setPurchaseListener(this);
        dialog.show(getFragmentManager(), "subscriptions");
    }

    /**
     * Starts the Play flow for the product's SKU as an in-app item. The outcome goes to
     * onPurchasesUpdated, the listener given to the BillingClient builder.
     */
    private void startPurchase() {
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSku(product.getGooglePlayId());

        builder.setType("inapp");
        BillingFlowParams purchase = builder.build();

        billingClient.launchBillingFlow(getActivity(), purchase);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // When the billing key resource is empty, neither the Play purchase button nor the
        // subscriptions button is shown.
        String publicKey = getString(R.string.billing_public_key);
        product = (Product) getArguments().getSerializable("PRODUCT");
        publicationId = getArguments().getInt("SUBSCRIPTION_PUBLICATION_ID");

        viewFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper);
        titleView = (TextView) view.findViewById(R.id.text_view_title);
        coverCard = view.findViewById(R.id.card_view_cover);
        coverImage = (ImageView) view.findViewById(R.id.image_view_cover);

        TextView reasonView = (TextView) view.findViewById(R.id.text_view_reason);
        reasonView.setText(product.getReason());

        // Subscriptions need a billing key, the enable_subscriptions flag and a positive
        // publicationId, and the 0 left by newInstance keeps this button hidden.
        if (!publicKey.isEmpty() && getResources().getBoolean(R.bool.enable_subscriptions) &&
                publicationId > 0) {
            Button purchaseButton = (Button) view.findViewById(R.id.button_subscriptions);
            purchaseButton.setOnClickListener(this);
            purchaseButton.setVisibility(View.VISIBLE);
        }
        // The login button appears only while the user is logged out and reaches the host through
        // onLoginRequested.
        if (!AuthHelper.isLoggedIn(getActivity())) {
            View loginButton = view.findViewById(R.id.button_login);
            loginButton.setOnClickListener(this);
            loginButton.setVisibility(View.VISIBLE);
        }
        if (getResources().getBoolean(R.bool.enable_vouchers)) {
            Button voucherButton = (Button) view.findViewById(R.id.button_voucher);
            voucherButton.setVisibility(View.VISIBLE);
            voucherButton.setOnClickListener(this);
        }
        if (!publicKey.isEmpty()) {
            Button purchaseButton = (Button) view.findViewById(R.id.button_purchase);
            view.findViewById(R.id.layout_purchase).setVisibility(View.VISIBLE);
            purchaseButton.setOnClickListener(this);
            // The product price is formatted into the purchase label string.
            purchaseButton.setText(String.format(getString(R.string.prepare_magazine_purchase), product.getPrice()));
        }
        // The preview button appears only if setPreviewListener was called before the view was
        // created.
        if (previewListener != null) {
            View previewButton = view.findViewById(R.id.button_preview);
            previewButton.setOnClickListener(this);
            previewButton.setVisibility(View.VISIBLE);
        }

        // Free read has its own button labelled by its action, and the loop below skips free_read
        // actions so that it is not shown twice.
        Product.Action freeReadAction = product.getFreeReadAction();
        if (freeReadAction != null) {
            Button freeReadButton = (Button) view.findViewById(R.id.button_free_read);
            freeReadButton.setText(freeReadAction.getLabel());
            freeReadButton.setOnClickListener(this);
            freeReadButton.setVisibility(View.VISIBLE);
        }

        List<Product.Action> actions = product.getActions();
        if (actions != null && actions.size() > 0) {
            ViewGroup actionsLayout = (ViewGroup) view.findViewById(R.id.layout_actions);

            for (final Product.Action action : actions) {
                if (action.getType().equals("free_read")) {
                    continue;
                }
                // Each remaining action becomes a themed button that opens its link in
                // WebViewActivity, titled with the action label.
                Button button = new Button(new ContextThemeWrapper(getContext(), R.style.AppTheme_Button));
                button.setText(action.getLabel());
                button.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                // The final loop variable lets each listener keep its own action.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = WebViewActivity.createIntent(getContext(),
                                action.getLabel(), action.getLink());
                        PurchaseFragment.this.startActivity(intent);
                    }
                });
                actionsLayout.addView(button);
            }
            actionsLayout.setVisibility(View.VISIBLE);

        }

        // The cover card appears only when there is an image URL, and Picasso loads the image into
        // the view asynchronously.
        if (product.getImageUrl() != null) {
            coverCard.setVisibility(View.VISIBLE);
            Picasso.with(coverImage.getContext())
                    .load(product.getImageUrl())
                    .into(coverImage);
        }
        titleView.setText(product.getTitle());

        BillingClient.Builder builder = BillingClient.newBuilder(getActivity());
        builder.setListener(this);
        billingClient = builder.build();

        // After a successful setup, every purchase still owned is verified at once, so a purchase
        // that was never consumed or sent is tried again each time this screen opens.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                // 0 is the billing library's OK code, and any other setup result or a
                // disconnection is only logged.
                if (billingResponseCode == 0) {
                    Purchase.PurchasesResult request = billingClient.queryPurchases("inapp");
                    List<Purchase> purchases = request.getPurchasesList();
                    for (Purchase purchase : purchases) {
                        verifyPurchase(purchase);
                    }
                } else {
                    Log.d("PurchaseFragment", "onBillingSetupFinished " + Integer.toString(billingResponseCode));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("PurchaseFragment", "onBillingServiceDisconnected");
            }
        });
    }

    public void setPurchaseListener(PurchaseListener listener) {
        purchaseListener = listener;
    }

    public void setPreviewListener(PreviewListener listener) {
        previewListener = listener;
    }

    /**
     * Free read, voucher and subscription each finish the same way as a verified Play purchase, by
     * notifying purchaseListener.
     */
    @Override
    public void onFreeReadSuccess() {
        if (purchaseListener != null) {
            purchaseListener.onPurchaseCompleted();
        }
    }

    @Override
    public void onRedeemed() {
        if (purchaseListener != null) {
            purchaseListener.onPurchaseCompleted();
        }
    }

    @Override
    public void onPurchased() {
       if (purchaseListener != null) {
           purchaseListener.onPurchaseCompleted();
       }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> list) {
        if (responseCode == 0 && list != null) {
            for (Purchase purchase : list) {
                verifyPurchase(purchase);
            }
        }
    }

    /**
     * The host implements this to show a preview, and setting it enables the preview button.
     */
    public interface PreviewListener {
        void onPreview();
    }

    /**
     * Host callbacks for completion by any route and for a sign-in request from the login button.
     */
    public interface PurchaseListener {
        void onPurchaseCompleted();
        void onLoginRequested();
    }

    @Override
    public void onClick(View view) {
        // Each button id maps to one route, and ids not listed do nothing.
        switch (view.getId()) {
            case R.id.button_login:
                if (purchaseListener != null) {
                    purchaseListener.onLoginRequested();
                }
                break;
            case R.id.button_free_read:
                showFreeReadDialog();
                break;
            case R.id.button_voucher:
                showVoucherDialog();
                break;
            case R.id.button_subscriptions:
                showSubscriptionsDialog();
                break;
            case R.id.button_preview:
                if (previewListener != null) {
                    previewListener.onPreview();
                }
                break;
            case R.id.button_purchase:
                startPurchase();
                break;
        }
    }

    @Override
    public void onResponse(Call<Void> call, Response<Void> response) {
        // On success the flipper stays on the loading child, and only the listener is told.
        if (response.isSuccessful()) {
            if (purchaseListener != null) {
               purchaseListener.onPurchaseCompleted();
            }
        } else if (isAdded()) {
            ApiError error = ApiClient.parseApiError(getContext(), response.errorBody());

            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG)
                    .show();

            viewFlipper.setDisplayedChild(PurchaseState.BUTTONS.ordinal());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_purchase, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onFailure(Call<Void> call, Throwable throwable) {
        // Cancelled calls are ignored. Other failures show a no-connection toast and bring the
        // buttons back, but only while the fragment is attached.
        if (!call.isCanceled()) {
            if (isAdded()) {
                Toast.makeText(getActivity(), R.string.error_no_connection_description, Toast.LENGTH_LONG)
                        .show();

                viewFlipper.setDisplayedChild(PurchaseState.BUTTONS.ordinal());
            }
        }
    }
}
