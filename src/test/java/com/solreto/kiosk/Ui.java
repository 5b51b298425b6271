package com.solreto.kiosk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.stubs.ApiServer;
import com.solreto.ui.MainActivity;
import com.solreto.ui.SplashActivity;
import com.solreto.ui.TutorialActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * What the kiosk tests share: the texts a screen shows, taps on them, the activity a screen
 * started, the start through the launcher, and the API replacement on changed data.
 */
final class Ui {

    private Ui() {
    }

    /** The texts of the shown text views under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Taps the shown text, or the row that holds it. */
    static void click(View root, String text) {
        View view = find(root, text);
        if (view == null) {
            throw new AssertionError("not shown: " + text + " in " + texts(root));
        }
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The title of each issue cell of a grid, in adapter order. */
    static List<String> titles(RecyclerView recyclerView) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                titles.add(((TextView) holder.itemView.findViewById(R.id.text_view_title)).getText().toString());
            }
        }
        return titles;
    }

    /** Waits for the next activity intent that the app starts. */
    static Intent started() {
        Intent[] next = new Intent[1];
        Host.waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the next activity that the app starts, which must be of the given class. */
    static Intent started(Class<?> activity) {
        Intent next = started();
        assertEquals(activity.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The launcher's start: the splash gets its token and opens the main screen (and the tutorial). */
    static MainActivity startMain() {
        Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup().get();
        started(TutorialActivity.class);
        return main;
    }

    /** The manifest's MAIN/LAUNCHER activity. */
    static Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return intent.setClassName(RuntimeEnvironment.getApplication(), name);
    }

    /**
     * Replaces Host's API replacement by one on a copy of its data with one file changed; the
     * caller stops it after the test.
     */
    static ApiServer serve(File folder, String file, JsonElement content) throws IOException {
        File data = new File(System.getProperty("solreto.server.data", "stubs/server/data"));
        for (File source : data.listFiles()) {
            Files.copy(source.toPath(), new File(folder, source.getName()).toPath());
        }
        Files.write(new File(folder, file).toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
        Host.stopServer();
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.service_host)).getPort();
        return ApiServer.start(port, folder);
    }

    /** The data file as the API replacement reads it. */
    static JsonElement data(String file) throws IOException {
        File data = new File(System.getProperty("solreto.server.data", "stubs/server/data"), file);
        return new JsonParser().parse(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
    }
}
