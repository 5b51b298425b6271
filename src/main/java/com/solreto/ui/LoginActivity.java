/*
 * Collects an email and password, posts them as a token request, and on success stores the
 * returned token and closes, while a ViewFlipper switches between the form, a loading child and an
 * offline notice. onClick routes the form button to attemptLogin, whose enqueued call reports back
 * to LoginCallback; the subscription, OAuth and password-reset controls hand off to dialogs or a
 * web screen instead. The pending call is kept in a field so onDestroy can cancel it. The optional
 * subscription and OAuth rows are shown and wired in onCreate only when their resources enable
 * them.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solreto.api.ApiClient;
import com.solreto.api.AuthApi;
import com.solreto.auth.AuthHelper;
import com.solreto.models.ApiWrapper;
import com.solreto.models.AuthToken;
import com.solreto.models.Login;
import com.solreto.widget.NotificationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText emailField;
    private EditText passwordField;

    /**
     * Holds the latest token request and is replaced on each attempt. Cancelling it in onDestroy
     * makes Retrofit report the call through onFailure, where the isCanceled check drops it.
     */
    private Call<AuthToken> loginCall;

    private ViewFlipper flipper;
    private NotificationView notificationView;

    public static Intent createIntent(Context context) {
        return new Intent(context, LoginActivity.class);
    }

    /**
     * The analytics login event is logged on every press, even when either field is empty and the
     * method returns without any visible change. Only when both fields have text does the flipper
     * show LOADING and the credentials, wrapped first in Login and then in ApiWrapper, get sent
     * asynchronously.
     */
    private void attemptLogin() {
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.LOGIN, new Bundle());
        if (emailField.getText().toString().isEmpty() || passwordField.getText().toString().isEmpty())
            return;

        flipper.setDisplayedChild(DisplayState.LOADING.ordinal());
        loginCall = ApiClient.create(AuthApi.class)
                .createAuthToken(new ApiWrapper(new Login(emailField.getText().toString(),
                        passwordField.getText().toString())));
        loginCall.enqueue(new LoginCallback());
    }

    /**
     * Opens the OAuth page in WebViewActivity and finishes this screen straight away, so going
     * back from the web page does not return to this form.
     */
    private void startOAuthLogin() {
        startActivity(WebViewActivity.createIntentFull(this, getString(R.string.login_oauth),
                getString(R.string.oauth_url), true, true, 0, 2));
        finish();
    }

    private void showSubscriptionDialog() {
        new LoginWithSubscriptionDialog().show(getSupportFragmentManager(), "login_with_subscription");
    }

    private void showPasswordResetDialog() {
        new PasswordResetDialog().show(getSupportFragmentManager(), "password_reset");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_login:
                attemptLogin();
                break;

            case R.id.button_login_subscription:
                showSubscriptionDialog();
                break;

            case R.id.button_login_oauth:
                startOAuthLogin();
                break;

            case R.id.text_view_password_reset:
                showPasswordResetDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.login_title);

        ((Button) findViewById(R.id.button_login)).setOnClickListener(this);

        // The subscription row is made visible and its button wired only when this boolean
        // resource is true.
        if (getResources().getBoolean(R.bool.enable_login_with_subscription)) {
            findViewById(R.id.layout_login_subscription).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.button_login_subscription)).setOnClickListener(this);
        }

        // An empty oauth_url string resource turns OAuth login off, and the row is then neither
        // shown nor wired.
        if (!TextUtils.isEmpty(getResources().getString(R.string.oauth_url))) {
            findViewById(R.id.layout_login_oauth).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.button_login_oauth)).setOnClickListener(this);
        }

        emailField = (EditText) findViewById(R.id.edit_text_email);
        passwordField = (EditText) findViewById(R.id.edit_text_password);

        flipper = (ViewFlipper) findViewById(R.id.view_flipper);
        notificationView = (NotificationView) findViewById(R.id.notification_view);

        findViewById(R.id.text_view_password_reset).setOnClickListener(this);
        flipper.setDisplayedChild(DisplayState.LOGIN.ordinal());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (loginCall != null) {
            loginCall.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close icon set in onCreate arrives here as Home, which finishes the screen; the item
        // is still passed on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Success saves the response body through AuthHelper and closes the screen without setting a
     * result. A non-2xx response returns to the form and shows the parsed error message in a
     * Snackbar. A transport failure shows the offline notice.
     */
    private class LoginCallback implements Callback<AuthToken> {

        @Override
        public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
            if (response.isSuccessful()) {
                AuthHelper.saveToken(LoginActivity.this, response.body());
                finish();
            } else {
                flipper.setDisplayedChild(DisplayState.LOGIN.ordinal());
                Snackbar.make(findViewById(R.id.coordinator_layout),
                        ApiClient.parseApiError(LoginActivity.this, response.errorBody()).getMessage(),
                        Snackbar.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(Call<AuthToken> call, Throwable t) {
            // A cancelled call, as from onDestroy, also arrives here; returning early leaves the
            // views of a finishing screen untouched.
            if (call.isCanceled())
                return;

            t.printStackTrace();

            flipper.setDisplayedChild(DisplayState.NOTIFICATION.ordinal());

            notificationView.setIcon(R.drawable.ic_notification_offline);
            notificationView.setTitle(R.string.notification_no_connection_title);
            notificationView.setDescription(R.string.notification_no_connection_description);
            // The notice's action only flips back to the form, so the user must press login again
            // to resend.
            notificationView.setAction(R.string.notification_no_connection_action, new NotificationView.NotificationActionListener() {
                @Override
                public void onRetry() {
                    flipper.setDisplayedChild(DisplayState.LOGIN.ordinal());
                }
            });
        }
    }

    /**
     * Ordinals double as ViewFlipper child indexes (LOADING 0, LOGIN 1, NOTIFICATION 2), so
     * reordering these constants requires reordering the layout's children too.
     */
    private enum DisplayState {
        LOADING,
        LOGIN,
        NOTIFICATION
    }
}
