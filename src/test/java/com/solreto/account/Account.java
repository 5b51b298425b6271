package com.solreto.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.api.ApiClient;
import com.solreto.api.AuthApi;
import com.solreto.auth.AuthHelper;
import com.solreto.models.ApiWrapper;
import com.solreto.models.Login;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Test steps of the account tests: a token as the splash or LoginActivity saves it (through the
 * app's AuthApi), the phone's push token, calls to the API replacement as a browser or client
 * would make them, and the texts a screen shows.
 */
final class Account {
    static final String PUSH_TOKEN = "fcm-device-1";

    private Account() {
    }

    /** The anonymous token the splash fetches and saves. */
    static String anonymous(Context app) throws IOException {
        AuthHelper.saveToken(app, ApiClient.create(AuthApi.class).fetchAuthToken().execute().body());
        return AuthHelper.getToken(app);
    }

    /** A user's token, saved as LoginActivity saves it. */
    static String logIn(Context app, String email, String password) throws IOException {
        AuthHelper.saveToken(app, ApiClient.create(AuthApi.class)
                .createAuthToken(new ApiWrapper<>(new Login(email, password))).execute().body());
        return AuthHelper.getToken(app);
    }

    /** An API call with app_key and token: "status body". */
    static String api(Context app, String method, String path, String token, String json) throws IOException {
        return http(method, app.getString(R.string.service_host) + "/api/v4/" + path + "?app_key="
                + app.getString(R.string.app_key) + "&token=" + token, json);
    }

    /** A request as a browser or client sends it: "status body". */
    static String http(String method, String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (json != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Builds and shows the activity that the screen started last. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The dialog of the dialog fragment that the screen shows under the tag. */
    static Dialog dialog(FragmentActivity activity, String tag) {
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types into the field of the dialog and taps its positive button. */
    static void submit(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.findViewById(R.id.button_positive).performClick();
    }

    /** Taps the visible button under root that shows the text. */
    static void tap(View root, String text) {
        if (root instanceof Button && root.getVisibility() == View.VISIBLE && text.contentEquals(((Button) root).getText())) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                tap(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /** The texts of the visible views under view, one a line. */
    static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts.toString();
    }
}
