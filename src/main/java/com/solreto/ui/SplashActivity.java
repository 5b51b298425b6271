/*
 * First screen of the app; it makes sure an auth token is stored before MainActivity opens. With a
 * stored token it forwards at once, without setting a layout. Without a token it shows a loading
 * view and requests one, then saves the token and forwards on success. Errors switch to a
 * notification whose retry action calls requestToken again through onRetry.
 */
package com.solreto.ui;

import android.os.Bundle;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.solreto.api.ApiClient;
import com.solreto.api.AuthApi;
import com.solreto.auth.AuthHelper;
import com.solreto.models.AuthToken;
import com.solreto.widget.NotificationView;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity implements Callback<AuthToken>, NotificationView.NotificationActionListener {
    private Call<AuthToken> authCall;
    private ViewFlipper splashView;
    private NotificationView statusNotificationView;

    /**
     * The order must match the ViewFlipper's children: 0 loading, 1 notification.
     */
    private enum SplashState {
        LOADING,
        NOTIFICATION
    }

    private void openMain() {
        startActivity(MainActivity.createIntent(this));
        // finish removes the splash screen, so Back from MainActivity does not return to it.
        finish();
    }

    /**
     * Cancels any earlier request so that only one callback acts. On a retry it shows the loading
     * child again.
     */
    private void requestToken() {
        if (this.authCall != null) {
            this.authCall.cancel();
        }
        this.splashView.setDisplayedChild(SplashState.LOADING.ordinal());
        this.authCall = ApiClient.create(AuthApi.class).fetchAuthToken();
        this.authCall.enqueue(this);
    }

    @Override
    public void onRetry() {
        requestToken();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and its views exist only on this path. The callbacks can use them because
        // requestToken runs only from here or from the retry action on this layout.
        if (AuthHelper.getToken(this) == null) {
            setContentView(R.layout.activity_splash);
            this.splashView = (ViewFlipper) findViewById(R.id.view_flipper);
            this.statusNotificationView = (NotificationView) findViewById(R.id.notification_view);
            requestToken();
            return;
        }
        openMain();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.authCall != null) {
            this.authCall.cancel();
        }
    }

    @Override
    public void onResponse(Call<AuthToken> call, Response<AuthToken> response) {
        if (response.isSuccessful()) {
            AuthHelper.saveToken(this, response.body());
            openMain();
            return;
        }
        // Non-success reply: shows the server-error notice with a retry action.
        this.statusNotificationView.setTitle(R.string.notification_server_error_title);
        this.statusNotificationView.setDescription(R.string.notification_server_error_description);
        this.statusNotificationView.setAction(R.string.notification_server_error_action, this);
        this.statusNotificationView.setIcon(R.drawable.ic_notification_server_error);
        this.splashView.setDisplayedChild(SplashState.NOTIFICATION.ordinal());
    }

    @Override
    public void onFailure(Call<AuthToken> call, Throwable error) {
        // A cancelled call, from onDestroy or from a newer request, leaves the view unchanged.
        if (!call.isCanceled()) {
            error.printStackTrace();
            this.statusNotificationView.setTitle(R.string.notification_no_connection_title);
            this.statusNotificationView.setDescription(R.string.notification_no_connection_description);
            this.statusNotificationView.setAction(R.string.notification_no_connection_action, this);
            this.statusNotificationView.setIcon(R.drawable.ic_notification_offline);
            this.splashView.setDisplayedChild(SplashState.NOTIFICATION.ordinal());
        }
    }
}
