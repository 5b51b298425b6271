package com.solreto.content;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.solreto.Host;
import com.solreto.api.ApiClient;
import com.solreto.api.AuthApi;
import com.solreto.auth.AuthHelper;
import com.solreto.models.ApiWrapper;
import com.solreto.models.Login;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the content tests share beyond Host. */
final class Screens {

    private Screens() {
    }

    /** Like Host.waitFor, and lets the clock run on by a frame each time, so that views lay out. */
    static void settle(BooleanSupplier condition) {
        Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return condition.getAsBoolean();
        });
    }

    /** Saves an anonymous token, as the splash does. */
    static void anonymous(Context context) throws IOException {
        AuthHelper.saveToken(context, ApiClient.create(AuthApi.class).fetchAuthToken().execute().body());
    }

    /** Saves a user's token, as the login screen does. */
    static void login(Context context, String email, String password) throws IOException {
        AuthHelper.saveToken(context, ApiClient.create(AuthApi.class)
                .createAuthToken(new ApiWrapper<>(new Login(email, password))).execute().body());
    }

    /** The class that the intent starts. */
    static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Builds and shows the activity that the given one started last. */
    static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return open(intent);
    }

    static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts of the visible views, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Waits until the activity shows the text. */
    static void shows(Activity activity, String text) {
        Host.waitFor(() -> texts(activity).contains(text));
    }

    static void shows(Activity activity, int text) {
        shows(activity, activity.getString(text));
    }

    /** Clicks the visible view of the activity that shows the text. */
    static void click(Activity activity, int text) {
        View found = find(activity.getWindow().getDecorView(), activity.getString(text));
        assertNotNull("nothing shows " + text, found);
        found.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The address that the first web view under the view was asked to load, once it was. */
    static String page(View view) {
        Host.waitFor(() -> loadedUrl(view) != null);
        return loadedUrl(view);
    }

    private static String loadedUrl(View view) {
        if (view instanceof WebView) {
            return shadowOf((WebView) view).getLastLoadedUrl();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String url = loadedUrl(((ViewGroup) view).getChildAt(i));
            if (url != null) {
                return url;
            }
        }
        return null;
    }

    static String fetch(String url) {
        return request("GET", url, null);
    }

    /** The server's answer to a request, as a browser or another client gets it. */
    static String request(String method, String url, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
