/*
 * Starts the app the way the launcher would and prints the text of the main screen. Both the
 * launcher activity and the activity it starts next are found at run time from intents, so the
 * test names no screen class. It idles the main looper until each step is done and then walks the
 * view tree.
 */
package com.solreto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app on its host, Robolectric, as a phone's launcher would (App is created
 * first), with the API replacement on this machine, and prints what the main screen shows.
 * Run with {@code mvn -q test -Dtest=AppHost}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Application app = Host.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        // The resolved name is set on the intent, so the built activity gets the same explicit
        // intent that a launcher sends.
        launcher.setClassName(app, info.activityInfo.name);
        Activity splash = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

        // The splash fetches its token and starts the main screen.
        Intent[] next = new Intent[1];
        Host.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        Activity main = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
        // The id is looked up by name, so the wait ends once the main layout contains a view with
        // that id.
        Host.waitFor(() -> main.findViewById(app.getResources().getIdentifier("recycler_view", "id", app.getPackageName())) != null);

        // getNextStartedActivity takes the next queued intent from main, which here is the
        // tutorial it starts.
        System.out.println(main.getClass().getSimpleName() + ", tutorial started: " + shadowOf(main).getNextStartedActivity().getComponent().getShortClassName());
        print(main.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Views that are invisible or gone are skipped along with all their children, so only what
        // the screen shows is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
