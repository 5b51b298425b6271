/*
 * Prepares the shared environment before any activity is built and gives tests hooks for the
 * network and the main looper. start must run first in each test, because it replaces the one
 * static server and resets the clock, the device id and Firebase's instances.
 */
package com.solreto;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.solreto.stubs.ApiServer;
import com.keepinmind.altoadige.R;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run, which a phone would do: the API replacement on this machine (the
 * port that service_host names), a device id, the runtime's http.agent, the clock at the time of
 * day (Robolectric's starts in 1970), Firebase's start (Robolectric runs no manifest provider), and
 * time for the network and background threads while the main looper idles. The phone's VM name,
 * which Retrofit reads once, is set in the pom (surefire).
 */
public final class Host {
    /**
     * There is one server for the whole JVM run; start stops the previous one before opening a new
     * one on the same port.
     */
    private static ApiServer server;

    private Host() {
    }

    /** Starts the app's host with a fresh API replacement, so that no test sees another's data. */
    public static Application start() throws IOException {
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        Application app = RuntimeEnvironment.getApplication();
        if (server != null) {
            server.stop();
        }
        // The port is taken from the service_host URL, so the app's own client reaches this server
        // with no change.
        server = ApiServer.start(Uri.parse(app.getString(R.string.service_host)).getPort());
        // Copies the JVM's wall clock into Robolectric's SystemClock.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0d1e2b4a68");
        // firebase-iid keeps its token store in a static field, which would read an earlier test's prefs.
        FirebaseInstanceId.clearInstancesForTest();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(app);
        return app;
    }

    /** Play services' part: the push token that FCM keeps for the app, in firebase-iid's store. */
    public static void pushToken(String token) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The version is read from the package info, so the entry names the version code that the
        // installed app has.
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // commit writes synchronously, so the token is in the store before this method returns.
        app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + app.getString(R.string.gcm_defaultSenderId) + "|*", "{\"token\": \"" + token
                        + "\", \"appVersion\": \"" + version + "\", \"timestamp\": " + System.currentTimeMillis() + "}").commit();
    }

    /** Takes the API replacement off the network, as when the phone is offline. */
    public static void stopServer() {
        server.stop();
        server = null;
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass first runs whatever is queued on the main looper, so callbacks posted by
            // background threads are delivered before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Example: a condition that holds on the third pass returns after about 40 ms of
            // sleep. A condition that never holds fails the test after 10 s.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
