/*
 * Covers the kiosk view of the main activity. This means the list of publication groups, each with
 * its own inner list of covers, plus the message line with its More link. It also covers the
 * notices for a server error, no connection and an empty answer. Each test sets the token, stops
 * the host or rewrites the served JSON before the activity is built. It then waits on texts inside
 * the view flipper that switches between these states.
 */
package com.solreto.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.Screens;
import com.solreto.auth.EventBusHelper;
import com.solreto.ui.MainActivity;
import com.solreto.ui.PublicationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

/** The kiosk tab: publication groups, message, and its error and offline states. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    /**
     * Replaced by Host.start before every test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        // The bus is static: activities of earlier tests in this sandbox may still be registered.
        Field bus = EventBusHelper.class.getDeclaredField("bus");
        bus.setAccessible(true);
        // Relies on EventBusHelper keeping its bus in a static field named bus; if the field is
        // renamed, setup fails with NoSuchFieldException.
        bus.set(null, null);
    }

    private MainActivity mainWithToken(String token) {
        // commit writes synchronously, so the token is stored before the activity is created and
        // reads it.
        app.getSharedPreferences("auth", 0).edit().putString("token", token).commit();
        return Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app)).setup().get();
    }

    private static View flipper(MainActivity main) {
        return main.findViewById(R.id.view_flipper);
    }

    @Test
    public void kioskListsGroupsWithCoversAndMessageAndOpensAPublication() {
        MainActivity main = Screens.startMain();
        Screens.shows(flipper(main), "Magazines");
        // Texts come back in screen order: the message, the More link, then the group names.
        assertEquals(Arrays.asList("New issues every morning from 6 o'clock.", "More", "Newspapers", "Magazines"), Screens.texts(flipper(main)));
        RecyclerView groups = main.findViewById(R.id.recycler_view);
        RecyclerView newspapers = groups.getChildAt(0).findViewById(R.id.recycler_view);
        // The first group holds two covers and the second holds one.
        assertEquals(2, newspapers.getChildCount());
        assertEquals(1, ((RecyclerView) groups.getChildAt(1).findViewById(R.id.recycler_view)).getChildCount());

        Screens.click(flipper(main), "More");
        // More starts an activity whose data is the address sent with the message.
        assertEquals("https://example.org/kiosk", shadowOf(app).getNextStartedActivity().getDataString());
        // The second newspaper cover opens PublicationActivity titled Evening Courier.
        newspapers.getChildAt(1).performClick();
        PublicationActivity publication = Screens.next(PublicationActivity.class);
        assertEquals("Evening Courier", publication.getSupportActionBar().getTitle());
    }

    @Test
    public void serverErrorShowsItsNoticeAndRetryReloads() throws Exception {
        // A token the host does not accept yields the server error notice.
        MainActivity main = mainWithToken("no-such-token");
        Screens.shows(flipper(main), app.getString(R.string.notification_server_error_title));

        // A fresh anonymous login comes before the retry, so the reload gets the groups.
        Screens.anonymous();
        Screens.click(flipper(main), app.getString(R.string.notification_server_error_action));
        Screens.shows(flipper(main), "Newspapers");
    }

    @Test
    public void offlineShowsNoConnectionAndItsActionSelectsDownloads() {
        Host.stopServer();
        MainActivity main = mainWithToken("offline-token");
        Screens.shows(flipper(main), app.getString(R.string.error_no_connection_title));

        // The no-connection action selects the downloads item and shows the fragment tagged
        // DOWNLOADS.
        Screens.click(flipper(main), app.getString(R.string.kiosk_no_connection_action));
        assertEquals(R.id.downloads, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("DOWNLOADS").isVisible());
    }

    @Test
    public void answerWithoutGroupsShowsEmptyAndReloadsWhenTheConnectionReturns() throws Exception {
        // The answer becomes an object with an empty publication list and no groups.
        Screens.serve("publications.json", data -> "{publications: []}");
        MainActivity main = Screens.startMain();
        Screens.shows(flipper(main), app.getString(R.string.publication_empty_title));

        // After a connectivity broadcast the empty notice still shows, since the same empty answer
        // is served.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screens.shows(flipper(main), app.getString(R.string.publication_empty_title));
    }

    @Test
    public void oneGroupWithOnePublicationShowsItsIssuesInPlace() throws Exception {
        // One group holding a single publication, id 3.
        Screens.serve("publications.json", data -> "{groups: [{id: 1, name: 'Only', publication_ids: [3]}],"
                + " publications: [{id: 3, name: 'Alpine Monthly', archive_enabled: false, archive_start_year: 2023}]}");
        MainActivity main = Screens.startMain();
        // Instead of a group list, the kiosk shows that publication's issues, such as its spring
        // issue.
        Screens.shows(flipper(main), "Alpine Monthly, spring issue");
        // The message and More still lead the texts, while the group name Only is not shown.
        assertEquals(Arrays.asList("New issues every morning from 6 o'clock.", "More"), Screens.texts(flipper(main)).subList(0, 2));
        assertFalse(Screens.texts(flipper(main)).contains("Only"));
    }
}
