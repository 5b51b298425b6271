/*
 * Robolectric tests for the news tab of MainActivity: paging, the screen each post type opens, the
 * delete request, and the error notices with their retry actions. openNews builds a fresh
 * MainActivity, selects the news item of the bottom navigation and returns the RecyclerView of the
 * fragment tagged "NEWS". Rows are fetched with row, which first lets the list lay out until the
 * holder at that position is bound. Data comes from the test server started by Host.start; a test
 * can replace posts.json with Screens.serve.
 */
package com.solreto.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import com.solreto.Screens;
import com.solreto.api.ApiClient;
import com.solreto.api.NewsApi;
import com.solreto.ui.MainActivity;
import com.solreto.ui.NewsDetailsActivity;
import com.solreto.ui.NewsDetailsWebActivity;
import com.solreto.ui.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The news tab: paged posts, each type opening its own screen, and its error states. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    /** Opens the news tab and returns its list. */
    private RecyclerView openNews() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.news);
        // The fragment is looked up by its "NEWS" tag after the tab is selected.
        return main.getSupportFragmentManager().findFragmentByTag("NEWS").getView().findViewById(R.id.recycler_view);
    }

    private static View row(RecyclerView list, int position) {
        // The holder exists only once the list has laid out that row, so the test settles until it
        // does before reading itemView.
        Screens.settle(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listLoadsTheNextPageAtItsEnd() throws Exception {
        // 30 default posts in place of the data's own.
        StringBuilder posts = new StringBuilder("[");
        for (int i = 1; i <= 30; i++) {
            posts.append(i > 1 ? "," : "").append("{\"id\": " + i + ", \"type\": \"default\", \"title\": \"Post " + i + "\"}");
        }
        Screens.serve("posts.json", data -> posts.append("]").toString());
        Screens.anonymous();

        RecyclerView list = openNews();
        // The first page brings 27 items; scrolling to the last of them, position 26, loads the
        // next page, bringing the count to 30.
        Host.waitFor(() -> list.getAdapter().getItemCount() == 27);
        list.scrollToPosition(26);
        Host.waitFor(() -> list.getAdapter().getItemCount() == 30);
        // At the end again: page 3 is empty, and the list stays as it is.
        list.scrollToPosition(29);
        // Waits half a second so the request for the next page can answer before the count is
        // checked again.
        long answered = System.currentTimeMillis() + 500;
        Screens.settle(() -> System.currentTimeMillis() > answered);
        assertEquals(30, list.getAdapter().getItemCount());
        assertTrue(Screens.texts(list).contains("Post 30"));
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void postsOpenTheirScreenByType() throws Exception {
        Screens.anonymous();
        RecyclerView list = openNews();
        // Row 2 is an ad row whose ad_view holds a PublisherAdView.
        assertTrue(((ViewGroup) row(list, 2).findViewById(R.id.ad_view)).getChildAt(0) instanceof PublisherAdView);

        // A link post: its link in the web screen.
        row(list, 1).performClick();
        Intent link = Screens.started(WebViewActivity.class);
        assertEquals("https://example.org/summer", link.getStringExtra("URL"));

        // Any other type: the server's page of the post, with the auth parameters.
        row(list, 3).performClick();
        Activity web = Screens.next(NewsDetailsWebActivity.class);
        String url = Screens.page(web.getWindow().getDecorView());
        assertTrue(url, url.startsWith(app.getString(R.string.service_host) + "/api/v4/web/posts/4.html?app_key="));
        assertTrue(Screens.http("GET", url, null).contains("eight pages of photos"));

        // A default post, last (its shared-element exit holds the list's layout): title and text.
        row(list, 0).performClick();
        List<String> details = Screens.texts(Screens.next(NewsDetailsActivity.class).getWindow().getDecorView());
        assertTrue(details.contains("New tram line approved"));
        assertTrue(details.contains("The city council approved the new tram line on Monday.\nWork on the northern section starts in May."));
    }

    @Test
    public void deletingAPostSendsADelete() {
        // Only the method of the built request is checked; the call is never executed, so nothing
        // reaches the server.
        assertEquals("DELETE", ApiClient.create(NewsApi.class).deletePost(7).request().method());
    }

    @Test
    public void offlineAndServerErrorsOfferARetry() throws Exception {
        // A token the server rejects makes the first load end on the server-error notice.
        app.getSharedPreferences("auth", 0).edit().putString("token", "expired").commit();
        openNews();
        View screen = main.getWindow().getDecorView();
        Screens.shows(screen, app.getString(R.string.notification_server_error_title));

        // Retrying with the server stopped turns the notice into the no-connection one.
        Host.stopServer();
        Screens.click(screen, app.getString(R.string.notification_server_error_action));
        Screens.shows(screen, app.getString(R.string.notification_no_connection_title));

        // Host.start brings the server back and returns the application again; with a new
        // anonymous token the retry loads the posts.
        app = Host.start();
        Screens.anonymous();
        Screens.click(screen, app.getString(R.string.notification_no_connection_action));
        Screens.settle(() -> Screens.texts(screen).contains("New tram line approved"));
    }
}
