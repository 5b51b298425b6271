/*
 * Drives the search screen through Robolectric against the host that Host.start brings up. Each
 * test opens SearchActivity from a menu item, types a term and fires the search editor action,
 * then checks the result rows, the started issue intent or the notice that shows. The helpers
 * search and assertResults carry that input-and-check cycle, and openSearch supplies the screen
 * from the main activity. setUp runs Host.start and then Screens.anonymous, and the offline test
 * repeats that pair partway through to reach a working list again.
 */
package com.solreto.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.Screens;
import com.solreto.api.ApiClient;
import com.solreto.models.Publication;
import com.solreto.ui.MainActivity;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.PublicationActivity;
import com.solreto.ui.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Search over all issues or one publication's, with the filter dialog, and its empty and error states. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Replaced by Host.start in setUp and again in the offline test; used to read string resources
     * for the expected texts.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        Screens.anonymous();
    }

    /**
     * Fires IME_ACTION_SEARCH on the field, which is what starts the search here. It does not wait
     * for an answer, so callers follow it with assertResults or Screens.shows.
     */
    private static void search(Activity search, String term) {
        EditText field = search.findViewById(R.id.edit_text_search);
        field.setText(term);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Waits until the result rows show these titles, in this order. */
    private static void assertResults(Activity search, String... titles) {
        RecyclerView list = search.findViewById(R.id.recycler_view);
        List<String> shown = new ArrayList<>();
        // The check is retried, so each pass empties the list and rebuilds it. It stops at the
        // first adapter position with no bound view holder, so only rows laid out are compared, in
        // exactly the order given.
        Screens.settle(() -> {
            shown.clear();
            for (int i = 0; list.findViewHolderForAdapterPosition(i) != null; i++) {
                shown.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text_view_name)).getText().toString());
            }
            return shown.equals(Arrays.asList(titles));
        });
    }

    @Test
    public void searchListsHitsAndOpensTheIssueAtTheTerm() throws Exception {
        Activity search = openSearch();
        // A new search before the last one answers: only the new one's results are listed.
        search(search, "festival");
        search(search, "edelweiss");
        // Only the two edelweiss titles are accepted; the festival rows from the search started
        // first must not appear.
        assertResults(search, "Morning Post, 4 March 2024", "Alpine Monthly, November 2023");
        // Each row shows its own hit count, so the screen's texts must hold both a plural and a
        // singular label.
        assertTrue(Screens.texts(search.getWindow().getDecorView()).containsAll(Arrays.asList("2 hits", "1 hit")));

        ((RecyclerView) search.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // The click above was on the second row, Alpine Monthly, November 2023. It must start
        // PrepareMagazineActivity with that issue's id, 301, and the searched term, so the issue
        // opens at the term.
        Intent issue = Screens.started(PrepareMagazineActivity.class);
        // 0 is returned when the extra is missing, so it cannot match 301 by accident.
        assertEquals(301, issue.getIntExtra("MAGAZINE_ID", 0));
        assertEquals("edelweiss", issue.getStringExtra("SEARCH_TERM"));
    }

    @Test
    public void aChosenFilterChangesTheNextSearch() throws Exception {
        Activity search = openSearch();
        search(search, "festival");
        // These are the rows in the default order, before any filter is chosen.
        assertResults(search, "Morning Post, today", "Alpine Monthly, spring issue", "Evening Courier, 15 March 2024");

        search.findViewById(R.id.button_search_filter).performClick();
        // The filter dialog appears asynchronously, so the test waits for ShadowDialog to report
        // it before casting it.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spinner_order_by)).setSelection(1);
        // Position 1 of the order-by spinner is confirmed. No new search is typed, so the
        // reordered rows, with Evening Courier before Alpine Monthly, come from confirming the
        // dialog alone.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertResults(search, "Morning Post, today", "Evening Courier, 15 March 2024", "Alpine Monthly, spring issue");
    }

    /** The search screen that the main screen's search menu opens. */
    private static Activity openSearch() throws Exception {
        // setup() takes the main activity through create, start and resume before its search menu
        // item is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.search);
        // Screens.next is given the class expected for the activity that the click started.
        return Screens.next(SearchActivity.class);
    }

    @Test
    public void publicationSearchStaysInItsPublicationAndShowsNoResults() throws Exception {
        // A publication with only an id and a name, parsed with the app's own Gson so the field
        // names follow its mapping.
        Publication alpine = ApiClient.getGson().fromJson("{\"id\": 3, \"name\": \"Alpine Monthly\"}", Publication.class);
        Activity publication = Robolectric.buildActivity(PublicationActivity.class, PublicationActivity.createIntent(app, alpine)).setup().get();
        shadowOf(publication).clickMenuItem(R.id.search);
        Activity search = Screens.next(SearchActivity.class);
        // The hint names the publication, which shows the search is scoped to it.
        assertEquals("Search in Alpine Monthly", ((EditText) search.findViewById(R.id.edit_text_search)).getHint().toString());

        search(search, "edelweiss");
        // Only the Alpine Monthly hit remains; the unscoped edelweiss search also lists a Morning
        // Post issue.
        assertResults(search, "Alpine Monthly, November 2023");

        search(search, "lighthouse");
        // A term with no hits in this publication shows the empty title instead of rows.
        Screens.shows(search.getWindow().getDecorView(), app.getString(R.string.search_empty_title));
    }

    @Test
    public void offlineAndServerErrorsOfferARetry() throws Exception {
        Activity search = openSearch();
        View screen = search.getWindow().getDecorView();
        // With the host stopped, the search ends in the no-connection notice.
        Host.stopServer();
        search(search, "edelweiss");
        Screens.shows(screen, app.getString(R.string.notification_no_connection_title));

        // The host runs again, but the retry is answered with the server error notice until
        // Screens.anonymous runs again below.
        app = Host.start();
        Screens.click(screen, app.getString(R.string.notification_no_connection_action));
        Screens.shows(screen, app.getString(R.string.notification_server_error_title));

        Screens.anonymous();
        Screens.click(screen, app.getString(R.string.notification_server_error_action));
        // The server error action repeats the last term, edelweiss, and lists the same two rows as
        // the first test.
        assertResults(search, "Morning Post, 4 March 2024", "Alpine Monthly, November 2023");
    }
}
