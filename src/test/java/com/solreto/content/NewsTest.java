package com.solreto.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.ui.MainActivity;
import com.solreto.ui.NewsDetailsActivity;
import com.solreto.ui.NewsDetailsWebActivity;
import com.solreto.ui.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The news tab: paged posts, each type opening its own screen, and its error states. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    @After
    public void tearDown() {
        System.clearProperty("solreto.server.data");
    }

    /** Opens the news tab and returns its list. */
    private RecyclerView openNews() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.news);
        return main.getSupportFragmentManager().findFragmentByTag("NEWS").getView().findViewById(R.id.recycler_view);
    }

    private static View row(RecyclerView list, int position) {
        Screens.settle(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listLoadsTheNextPageAtItsEnd() throws Exception {
        // The data folder with 30 default posts in place of its own.
        File dir = Files.createTempDirectory("data").toFile();
        for (File file : new File("stubs/server/data").listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath());
        }
        StringBuilder posts = new StringBuilder("[");
        for (int i = 1; i <= 30; i++) {
            posts.append(i > 1 ? "," : "").append("{\"id\": " + i + ", \"type\": \"default\", \"title\": \"Post " + i + "\"}");
        }
        Files.write(new File(dir, "posts.json").toPath(), posts.append("]").toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("solreto.server.data", dir.getPath());
        app = Host.start();
        Screens.anonymous(app);

        RecyclerView list = openNews();
        Host.waitFor(() -> list.getAdapter().getItemCount() == 27);
        list.scrollToPosition(26);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 30);
        // At the end again: page 3 is empty, and the list stays as it is.
        list.scrollToPosition(29);
        long answered = System.currentTimeMillis() + 500;
        Screens.settle(() -> System.currentTimeMillis() > answered);
        assertEquals(30, list.getAdapter().getItemCount());
        assertTrue(Screens.texts(list).contains("Post 30"));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void postsOpenTheirScreenByType() throws Exception {
        Screens.anonymous(app);
        RecyclerView list = openNews();
        assertTrue(((ViewGroup) row(list, 2).findViewById(R.id.ad_view)).getChildAt(0) instanceof PublisherAdView);

        // A link post: its link in the web screen.
        row(list, 1).performClick();
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), Screens.target(link));
        assertEquals("https://example.org/summer", link.getStringExtra("URL"));

        // Any other type: the server's page of the post, with the auth parameters.
        row(list, 3).performClick();
        Activity web = Screens.next(main);
        assertTrue(web instanceof NewsDetailsWebActivity);
        String url = Screens.page(web.getWindow().getDecorView());
        assertTrue(url, url.startsWith(app.getString(R.string.service_host) + "/api/v4/web/posts/4.html?app_key="));
        assertTrue(Screens.fetch(url).contains("eight pages of photos"));

        // A default post, last (its shared-element exit holds the list's layout): title and text.
        row(list, 0).performClick();
        Activity details = Screens.next(main);
        assertTrue(details instanceof NewsDetailsActivity);
        assertTrue(Screens.texts(details).contains("New tram line approved"));
        assertTrue(Screens.texts(details).contains("The city council approved the new tram line on Monday.\nWork on the northern section starts in May."));
    }

    @Test
    public void offlineAndServerErrorsOfferARetry() throws Exception {
        app.getSharedPreferences("auth", 0).edit().putString("token", "expired").commit();
        openNews();
        Screens.shows(main, R.string.notification_server_error_title);

        Host.stopServer();
        Screens.click(main, R.string.notification_server_error_action);
        Screens.shows(main, R.string.notification_no_connection_title);

        app = Host.start();
        Screens.anonymous(app);
        Screens.click(main, R.string.notification_no_connection_action);
        Screens.settle(() -> Screens.texts(main).contains("New tram line approved"));
    }
}
