/*
 * Gathers the shared steps of the UI tests as static helpers that drive Robolectric on the main
 * looper. Most of them wait through Host.waitFor, so a step fails after ten seconds instead of
 * hanging. View helpers walk the tree depth first and skip anything not visible. The helpers for
 * started activities take intents from the application's queue one at a time, so their calls must
 * follow the order in which the app starts screens. Token and request helpers talk to the server
 * that Host.start opened, and serve reopens that server on changed data.
 */
package com.solreto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.keepinmind.altoadige.R;
import com.solreto.api.ApiClient;
import com.solreto.api.AuthApi;
import com.solreto.auth.AuthHelper;
import com.solreto.models.ApiWrapper;
import com.solreto.models.AuthToken;
import com.solreto.models.Login;
import com.solreto.ui.MainActivity;
import com.solreto.ui.SplashActivity;
import com.solreto.ui.TutorialActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import retrofit2.Call;

/**
 * The steps of the tests, as a user or another client takes them: what a screen shows and taps on
 * it, the screens that the app starts, the tokens that the app saves, requests to the API
 * replacement, and the API replacement on changed data.
 */
public final class Screens {

    private Screens() {
    }

    /** The shown text views under the view (the view first) that show a text, in layout order. */
    private static List<TextView> shown(View view) {
        List<TextView> shown = new ArrayList<>();
        // A view that is not VISIBLE is skipped with its whole subtree, so texts inside a hidden
        // container never match.
        if (view.getVisibility() == View.VISIBLE) {
            // length() > 0 leaves out empty fields and labels, so lists hold only texts a user
            // would read.
            if (view instanceof TextView && ((TextView) view).length() > 0) {
                shown.add((TextView) view);
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                shown.addAll(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return shown;
    }

    /** The texts shown under the view, in layout order. */
    public static List<String> texts(View view) {
        // toList returns an unmodifiable list, so compare it with equals or contains and do not
        // change it.
        return shown(view).stream().map(text -> text.getText().toString()).toList();
    }

    /** Waits until the view shows the text. */
    public static void shows(View view, String text) {
        Host.waitFor(() -> texts(view).contains(text));
    }

    /** Clicks the text shown under the view, or the view around it that takes the click. */
    public static void click(View view, String text) {
        // Matches the whole text exactly and takes the first match met in layout order.
        View found = shown(view).stream().filter(shown -> text.contentEquals(shown.getText())).findFirst()
                .orElseThrow(() -> new AssertionError("not shown: " + text + " in " + texts(view)));
        // Climbs from the text to the nearest view with a click listener, for example a label
        // inside a row whose container handles the tap. A text view with its own listener is
        // clicked directly.
        while (!found.hasOnClickListeners()) {
            found = (View) found.getParent();
        }
        found.performClick();
    }

    /** Like Host.waitFor, and lets the clock run on by a frame each time, so that views lay out. */
    public static void settle(BooleanSupplier condition) {
        Host.waitFor(() -> {
            // idleFor moves the clock on by 16 ms and runs what became due, so delayed posts and
            // frame callbacks also run. A plain idle runs only what is due now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            return condition.getAsBoolean();
        });
    }

    /** The address that the first web view under the view was asked to load, once it was. */
    public static String page(View view) {
        String[] url = new String[1];
        // Waits because the web view may be asked to load only after a callback on the main
        // looper.
        Host.waitFor(() -> (url[0] = loaded(view)) != null);
        return url[0];
    }

    private static String loaded(View view) {
        String url = view instanceof WebView ? shadowOf((WebView) view).getLastLoadedUrl() : null;
        // Stops at the first address found, depth first, so later web views are not searched.
        for (int i = 0; url == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            url = loaded(((ViewGroup) view).getChildAt(i));
        }
        return url;
    }

    /** The dialog of the dialog fragment that the activity shows under the tag. */
    public static Dialog dialog(FragmentActivity activity, String tag) {
        // The fragment is found only after its transaction has run on the main looper; getDialog
        // is read after that.
        Host.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Types the text into the field of the dialog and taps its positive button. */
    public static void submit(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        // The button is found by a shared id, so the dialog's layout must contain
        // R.id.button_positive.
        dialog.findViewById(R.id.button_positive).performClick();
    }

    /** Checks that the intent starts the class, and returns it. */
    public static Intent assertStarts(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits for the next activity that the app starts, which must be of the class. */
    public static Intent started(Class<?> type) {
        Intent[] next = new Intent[1];
        // Each call takes the next intent from the queue, so an intent that was already taken is
        // never seen again.
        Host.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return assertStarts(type, next[0]);
    }

    /** Builds and shows the activity that the intent starts, which must be of the class. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, assertStarts(type, intent)).setup().get();
    }

    /** Builds and shows the next activity that the app starts, which must be of the class. */
    public static <T extends Activity> T next(Class<T> type) {
        return open(type, started(type));
    }

    /** The intent of the manifest's launcher activity, as the launcher sends it. */
    public static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The class is resolved from the manifest, so the intent names the launcher activity
        // explicitly, as a launcher's intent does.
        return intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    /** The launcher's start: the splash gets its token and opens the main screen (and the tutorial). */
    public static MainActivity startMain() {
        Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
        // The main screen is started before the tutorial, so taking MainActivity and then
        // TutorialActivity matches the queue. Taking the tutorial's intent here keeps it out of
        // later started calls.
        MainActivity main = next(MainActivity.class);
        started(TutorialActivity.class);
        return main;
    }

    /** Saves an anonymous token as the splash does, and returns it. */
    public static String anonymous() throws IOException {
        return save(ApiClient.create(AuthApi.class).fetchAuthToken());
    }

    /** Saves the user's token as the login screen does, and returns it. */
    public static String login(String email, String password) throws IOException {
        return save(ApiClient.create(AuthApi.class).createAuthToken(new ApiWrapper<>(new Login(email, password))));
    }

    /**
     * execute runs the request on the calling thread. The token is then read back from AuthHelper,
     * so the returned value is the one the app will use.
     */
    private static String save(Call<AuthToken> call) throws IOException {
        AuthHelper.saveToken(RuntimeEnvironment.getApplication(), call.execute().body());
        return AuthHelper.getToken(RuntimeEnvironment.getApplication());
    }

    /** A request as a browser or another client sends it; the answer as "status body". */
    public static String http(String method, String url, String json) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, because getInputStream
            // throws for them. An answer looks like 404 followed by the body.
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return status + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A form as a browser posts it, which does not follow the answer's redirect. */
    public static HttpURLConnection post(String url, String form) throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so the caller sees the 3xx status and its Location header
        // itself. The request goes out when the caller reads the response.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        post.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return post;
    }

    /** An API request with the app's key and saved token; the answer as "status body". */
    public static String api(String method, String path, String json) {
        Application app = RuntimeEnvironment.getApplication();
        // The path must not carry its own query, because the key and token are appended after a
        // question mark.
        return http(method, app.getString(R.string.service_host) + "/api/v4/" + path + "?app_key="
                + app.getString(R.string.app_key) + "&token=" + AuthHelper.getToken(app), json);
    }

    /** The device that the API replacement keeps under the push token (an empty update answers it). */
    public static String device(String pushToken) {
        return api("PUT", "device_settings/" + pushToken + ".json", "{}");
    }

    /** Starts the host again with the API replacement on a copy of its data, the file's text changed. */
    public static void serve(String file, UnaryOperator<String> change) throws IOException {
        File data = new File("stubs/server/data");
        File copy = Files.createTempDirectory("data").toFile();
        // deleteOnExit deletes in reverse order of registration, so the files registered after the
        // directory are removed first and the directory is empty when its turn comes.
        copy.deleteOnExit();
        for (File source : data.listFiles()) {
            new File(copy, source.getName()).deleteOnExit();
            Files.copy(source.toPath(), new File(copy, source.getName()).toPath());
        }
        // The changed text is read from the original file, so only this one file differs from the
        // data directory.
        Files.writeString(new File(copy, file).toPath(), change.apply(Files.readString(new File(data, file).toPath())));
        System.setProperty("solreto.server.data", copy.getPath());
        Host.start();
        // The property is cleared right after the start, so a later Host.start does not find the
        // copy's path.
        System.clearProperty("solreto.server.data");
    }
}
