package com.solreto.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonParser;
import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.api.ApiClient;
import com.solreto.api.AuthApi;
import com.solreto.auth.AuthHelper;
import com.solreto.auth.EventBusHelper;
import com.solreto.stubs.ApiServer;
import com.solreto.ui.MainActivity;
import com.solreto.ui.PublicationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The kiosk tab: publication groups, message, and its error and offline states. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        // The bus is static: activities of earlier tests in this sandbox may still be registered.
        Field bus = EventBusHelper.class.getDeclaredField("bus");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private MainActivity mainWithToken(String token) {
        app.getSharedPreferences("auth", 0).edit().putString("token", token).commit();
        return Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app)).setup().get();
    }

    private List<String> shown(MainActivity main) {
        return Ui.texts(main.findViewById(R.id.view_flipper));
    }

    @Test
    public void kioskListsGroupsWithCoversAndMessageAndOpensAPublication() {
        MainActivity main = Ui.startMain();
        Host.waitFor(() -> shown(main).contains("Magazines"));
        assertEquals(Arrays.asList("New issues every morning from 6 o'clock.", "More", "Newspapers", "Magazines"), shown(main));
        RecyclerView groups = main.findViewById(R.id.recycler_view);
        RecyclerView newspapers = groups.getChildAt(0).findViewById(R.id.recycler_view);
        assertEquals(2, newspapers.getChildCount());
        assertEquals(1, ((RecyclerView) groups.getChildAt(1).findViewById(R.id.recycler_view)).getChildCount());

        Ui.click(main.findViewById(R.id.view_flipper), "More");
        assertEquals("https://example.org/kiosk", Ui.started().getDataString());
        newspapers.getChildAt(1).performClick();
        PublicationActivity publication = Robolectric.buildActivity(PublicationActivity.class, Ui.started(PublicationActivity.class)).setup().get();
        assertEquals("Evening Courier", publication.getSupportActionBar().getTitle());
    }

    @Test
    public void serverErrorShowsItsNoticeAndRetryReloads() throws Exception {
        MainActivity main = mainWithToken("no-such-token");
        Host.waitFor(() -> shown(main).contains(app.getString(R.string.notification_server_error_title)));

        AuthHelper.saveToken(app, ApiClient.create(AuthApi.class).fetchAuthToken().execute().body());
        Ui.click(main.findViewById(R.id.view_flipper), app.getString(R.string.notification_server_error_action));
        Host.waitFor(() -> shown(main).contains("Newspapers"));
    }

    @Test
    public void offlineShowsNoConnectionAndItsActionSelectsDownloads() {
        Host.stopServer();
        MainActivity main = mainWithToken("offline-token");
        Host.waitFor(() -> shown(main).contains(app.getString(R.string.error_no_connection_title)));

        Ui.click(main.findViewById(R.id.view_flipper), app.getString(R.string.kiosk_no_connection_action));
        assertEquals(R.id.downloads, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("DOWNLOADS").isVisible());
    }

    @Test
    public void oneGroupWithOnePublicationShowsItsIssuesInPlace() throws Exception {
        server = Ui.serve(folder.getRoot(), "publications.json", new JsonParser().parse(
                "{groups: [{id: 1, name: 'Only', publication_ids: [3]}], publications: [{id: 3, name: 'Alpine Monthly',"
                        + " archive_enabled: false, archive_start_year: 2023}]}"));
        MainActivity main = Ui.startMain();
        Host.waitFor(() -> shown(main).contains("Alpine Monthly, spring issue"));
        assertEquals(Arrays.asList("New issues every morning from 6 o'clock.", "More"), shown(main).subList(0, 2));
        assertFalse(shown(main).contains("Only"));
    }
}
