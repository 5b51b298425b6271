package com.solreto.magazine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solreto.Host;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.SplashActivity;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Steps the tests of this package share: the app's token, starting screens, reading views. */
final class Screens {
    private Screens() {
    }

    /** Lets the splash screen fetch and store the app's anonymous token, as on a first start. */
    static void anonymousToken() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.waitFor(() -> shadowOf(splash).getNextStartedActivity() != null);
    }

    static PrepareMagazineActivity prepare(Intent intent) {
        return Robolectric.buildActivity(PrepareMagazineActivity.class, intent).setup().get();
    }

    /** Waits until the activity starts another one, and checks which. */
    static Intent awaitStarted(Activity from, Class<? extends Activity> type) {
        Intent[] next = new Intent[1];
        Host.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Starts the activity that the given one started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, awaitStarted(from, type)).setup().get();
    }

    /** The texts of the shown TextViews (buttons included) under the view. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                texts.add(((TextView) view).getText().toString());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
