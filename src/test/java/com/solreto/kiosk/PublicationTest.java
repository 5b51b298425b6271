/*
 * Exercises the screen for one publication's issues and the archive screens it leads to.
 * publicationIntent fetches a publication through the app's own API client and wraps it in the
 * intent that PublicationActivity expects. openPublication starts the activity and waits until the
 * adapter holds the expected number of issues and something is laid out. titles reads the cells
 * back in adapter order. Tests then click, long click or scroll cells and check the started
 * activity, its extras and the texts shown, some after rewriting the served JSON with
 * Screens.serve.
 */
package com.solreto.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.Screens;
import com.solreto.api.ApiClient;
import com.solreto.api.PublicationApi;
import com.solreto.ui.ArchiveActivity;
import com.solreto.ui.MagazineDetailsActivity;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.PublicationActivity;
import com.solreto.ui.StartArchiveActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** One publication's issues: grid, paging, details, and the archive by year and month. */
@RunWith(RobolectricTestRunner.class)
public class PublicationTest {
    /**
     * Replaced by Host.start before every test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    /** The intent of a tapped kiosk cover, with a new token in the app. */
    private Intent publicationIntent(int id) throws Exception {
        Screens.anonymous();
        // execute runs the call on this thread, so the publication body is in hand before the
        // intent is built.
        return PublicationActivity.createIntent(app, ApiClient.create(PublicationApi.class).getPublication(id).execute().body());
    }

    private RecyclerView openPublication(Intent intent, int issues) {
        PublicationActivity activity = Robolectric.buildActivity(PublicationActivity.class, intent).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // Waits for both the expected count and at least one laid out child, since the adapter can
        // be filled before layout.
        Host.waitFor(() -> grid.getAdapter().getItemCount() == issues && grid.getChildCount() > 0);
        return grid;
    }

    /** The title of each issue cell of a grid, in adapter order. */
    private static List<String> titles(RecyclerView recyclerView) {
        List<String> titles = new ArrayList<>();
        // Positions without a laid out holder are skipped, so the list can be shorter than the
        // adapter count; callers scroll first when they need the end.
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                titles.add(((TextView) holder.itemView.findViewById(R.id.text_view_title)).getText().toString());
            }
        }
        return titles;
    }

    private static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertOpensIssue(int id) {
        // -1 is returned when the extra is absent, so no real issue id can match by accident.
        assertEquals(id, Screens.started(PrepareMagazineActivity.class).getIntExtra("MAGAZINE_ID", -1));
    }

    @Test
    public void gridShowsLatestFullWidthThenNewestFirstAndOpensIssuesAndDetails() throws Exception {
        RecyclerView grid = openPublication(publicationIntent(1), 5);
        // Newest first: today's issue, then 2 April, then 11 March 2024.
        assertEquals(Arrays.asList("Morning Post, today", "Morning Post, 2 April 2024", "Morning Post, 11 March 2024"),
                titles(grid).subList(0, 3));
        // The latest issue spans the full grid width, while the next cell is narrower.
        assertEquals(grid.getWidth(), grid.getChildAt(0).getWidth());
        assertTrue(grid.getChildAt(1).getWidth() < grid.getWidth());

        // The read button in the first cell opens issue 105, and tapping the second cell opens
        // issue 103.
        Screens.click(grid.getChildAt(0), app.getString(R.string.button_read));
        assertOpensIssue(105);
        grid.getChildAt(1).performClick();
        assertOpensIssue(103);

        // A long click opens the details of the third cell's issue.
        grid.getChildAt(2).performLongClick();
        MagazineDetailsActivity details = Screens.next(MagazineDetailsActivity.class);
        assertEquals("Morning Post, 11 March 2024", text(details, R.id.text_view_title));
        // The expected day is the instant formatted as dd.MM.yyyy in the default time zone, for
        // example 11.03.2024 under UTC.
        String day = new SimpleDateFormat("dd.MM.yyyy").format(Date.from(Instant.parse("2024-03-11T06:00:00Z")));
        assertTrue(text(details, R.id.text_view_published_on).endsWith(" " + day));
        assertEquals("Spring market and weather.", text(details, R.id.text_view_description));
        // Reading from the details screen opens issue 102 and finishes that screen.
        Screens.click(details.findViewById(android.R.id.content), app.getString(R.string.button_read));
        assertOpensIssue(102);
        assertTrue(details.isFinishing());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        // Appends 28 issues to the served list, with ids 1001 to 1028, dated 1 to 28 January 2023,
        // and no pages.
        Screens.serve("magazines.json", data -> {
            JsonArray issues = new JsonParser().parse(data).getAsJsonArray();
            for (int day = 1; day <= 28; day++) {
                JsonObject issue = new JsonObject();
                issue.addProperty("id", 1000 + day);
                issue.addProperty("publication_id", 2);
                issue.addProperty("name", "Evening Courier no. " + day);
                issue.addProperty("published_on", String.format("2023-01-%02dT17:00:00", day));
                issue.add("pages", new JsonArray());
                issues.add(issue);
            }
            return issues.toString();
        });
        // The first page holds 25 issues.
        RecyclerView grid = openPublication(publicationIntent(2), 25);

        // Reaching the last loaded position requests the next page, which brings the count to 30.
        grid.scrollToPosition(24);
        Host.waitFor(() -> grid.getAdapter().getItemCount() == 30);
        grid.scrollToPosition(29);
        Host.waitFor(() -> grid.findViewHolderForAdapterPosition(29) != null);
        List<String> titles = titles(grid);
        // The oldest issues come last: no. 1 of 1 January 2023 ends the list, with no. 2 just
        // before it.
        assertEquals("Evening Courier no. 1", titles.get(titles.size() - 1));
        assertEquals("Evening Courier no. 2", titles.get(titles.size() - 2));
    }

    @Test
    public void archiveListsYearsThenMonthsThenThatMonthsIssuesWithSearch() throws Exception {
        RecyclerView grid = openPublication(publicationIntent(1), 5);
        ((TextView) grid.getRootView().findViewById(R.id.button_archive)).performClick();
        StartArchiveActivity years = Screens.next(StartArchiveActivity.class);
        List<String> expected = new ArrayList<>();
        // One row per year, newest first, from the current year down to 2023.
        for (int year = Calendar.getInstance().get(Calendar.YEAR); year >= 2023; year--) {
            expected.add(app.getString(R.string.start_archive_prefix_year, String.valueOf(year)));
        }
        RecyclerView yearList = years.findViewById(R.id.recycler_view);
        assertEquals(expected, Screens.texts(yearList));

        Screens.click(yearList, app.getString(R.string.start_archive_prefix_year, "2024"));
        StartArchiveActivity months = Screens.next(StartArchiveActivity.class);
        // The months screen is titled with the chosen year and lists all twelve months.
        assertEquals(app.getString(R.string.start_archive_select_month, 2024), months.getSupportActionBar().getTitle());
        assertEquals(12, ((RecyclerView) months.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // Index 2 of getMonths is March in the default locale.
        Screens.click(months.findViewById(R.id.recycler_view), DateFormatSymbols.getInstance().getMonths()[2]);

        ArchiveActivity archive = Screens.next(ArchiveActivity.class);
        RecyclerView list = archive.findViewById(R.id.recycler_view);
        // The three March 2024 issues, newest first.
        Host.waitFor(() -> list.getChildCount() == 3);
        assertEquals(Arrays.asList("Morning Post, 11 March 2024", "Morning Post, 4 March 2024",
                "Morning Post Supplement, 4 March 2024"), titles(list));

        shadowOf(archive).clickMenuItem(R.id.search);
        // The search menu switches the toolbar to its second child, the one holding the search
        // field.
        assertEquals(1, ((ViewSwitcher) archive.findViewById(R.id.view_switcher_toolbar)).getDisplayedChild());
        EditText search = archive.findViewById(R.id.edit_text_search);
        search.setText("hiking");
        // Here IME_ACTION_DONE, not SEARCH, starts the archive search.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.waitFor(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("Morning Post Supplement, 4 March 2024"), titles(list));

        search.setText("nothing like this");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ViewFlipper flipper = archive.findViewById(R.id.view_flipper);
        // With no hit, the flipper moves to child 2, which holds the empty title.
        Host.waitFor(() -> flipper.getDisplayedChild() == 2);
        assertTrue(Screens.texts(flipper).contains(app.getString(R.string.publication_empty_title)));
    }

    @Test
    public void publicationLoadedByIdAfterTheScreenIsLeftShowsOnReturn() throws Exception {
        Screens.anonymous();
        // Only PUBLICATION_ID is given, so the activity loads the publication itself.
        ActivityController<PublicationActivity> controller = Robolectric.buildActivity(PublicationActivity.class,
                new Intent(app, PublicationActivity.class).putExtra("PUBLICATION_ID", 1));
        // The user leaves before the publication comes: the state is saved.
        controller.create().start().resume().pause().stop();
        // The title arriving while the activity is stopped shows the publication was loaded in
        // that state.
        Host.waitFor(() -> "Morning Post".equals(controller.get().getSupportActionBar().getTitle()));
        controller.start().resume();
        RecyclerView grid = controller.get().findViewById(R.id.recycler_view);
        // After resuming, the issues load as well.
        Host.waitFor(() -> grid.getAdapter().getItemCount() == 5);
    }

    @Test
    public void offlineAndServerErrorShowTheirNoticesAndRetryReloads() throws Exception {
        // The intent is built while the host runs, before it is stopped.
        Intent intent = publicationIntent(1);
        Host.stopServer();
        PublicationActivity activity = Robolectric.buildActivity(PublicationActivity.class, intent).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        ViewFlipper flipper = (ViewFlipper) grid.getParent();
        Screens.shows(flipper, app.getString(R.string.notification_no_connection_title));

        // With the host back, the retry reaches it and gets the server error notice.
        Host.start();
        Screens.click(flipper, app.getString(R.string.notification_no_connection_action));
        Screens.shows(flipper, app.getString(R.string.notification_server_error_title));

        // Called only for its anonymous login, with the intent discarded. The retry then loads
        // five issues and the flipper shows child 1, the grid.
        publicationIntent(1);
        Screens.click(flipper, app.getString(R.string.notification_server_error_action));
        Host.waitFor(() -> grid.getAdapter().getItemCount() == 5 && flipper.getDisplayedChild() == 1);
    }
}
