/*
 * Runs a paged search, either across all content or within one publication, and shows the hits in
 * an auto-fitting grid. A search always starts as page 1, from the keyboard's search action, a
 * changed filter or a retry. Page 1 captures the query, clears the adapter, resets the scroll
 * listener and logs an analytics event. The EndlessScrollListener then requests further pages as
 * the user scrolls. Every Retrofit call reports back through onResponse and onFailure, which
 * switch the ViewFlipper between loading, list and notification, and tapping a hit opens
 * PrepareMagazineActivity with the result id and the query.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.solreto.adapter.OnItemClickListener;
import com.solreto.adapter.SearchResultAdapter;
import com.solreto.api.ApiClient;
import com.solreto.api.SearchApi;
import com.solreto.models.SearchResult;
import com.solreto.models.SearchResults;
import com.solreto.widget.EndlessScrollListener;
import com.solreto.widget.GridAutoFitLayoutManager;
import com.solreto.widget.NotificationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SearchActivity extends AppCompatActivity implements OnItemClickListener, TextView.OnEditorActionListener, Callback<SearchResults>, View.OnClickListener, SearchFilterDialog.OnFilterDismissListener {
    /**
     * A named null meaning "no date chosen". The request code checks for it before formatDate is
     * called.
     */
    private static final Date NO_DATE = null;
    private Call<SearchResults> searchCall;
    private EndlessScrollListener endlessScrollListener;
    private View filterButton;
    private Date filterDate = NO_DATE;
    /**
     * Sort field sent with every page and handed to the filter dialog. The pair "published_at"
     * with no date is the default state that dims the filter button.
     */
    private String sortField = "published_at";
    /**
     * Null until the first search. The filter and item-click handlers check it before using it.
     */
    private String query;
    private SearchResultAdapter resultsAdapter;
    private NotificationView searchNotificationView;
    private RecyclerView searchResults;
    private EditText searchText;
    private ViewFlipper searchViewFlipper;
    /**
     * A positive id limits the search to that publication. onCreate stores -1 when the extra is
     * missing, which selects the global search.
     */
    private int publicationId;
    private String title;

    /**
     * The order must match the ViewFlipper's children, because ordinal() is used as the child
     * index: 0 loading, 1 list, 2 notification.
     */
    private enum ViewState {
        LOADING,
        MAIN,
        NOTIFICATION
    }

    public static Intent createIntent(Context appContext) {
        return new Intent(appContext, SearchActivity.class);
    }

    /**
     * Intent for a search within one publication. The title is inserted into the search field's
     * hint.
     */
    public static Intent createIntentFor(Context appContext, String title, int publicationId) {
        Intent intent = createIntent(appContext);
        intent.putExtra("TITLE", title);
        intent.putExtra("PUBLICATION_ID", publicationId);
        return intent;
    }

    /**
     * Gives the yyyy-MM-dd form that the API's date filter receives. The fixed locale keeps the
     * output independent of the device setting.
     */
    private static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date);
    }

    /**
     * Page 1 starts a new search, and higher pages append to the current list. All pages share the
     * searchCall field, so each request replaces the reference to the previous one.
     */
    private void loadResults(int page) {
        // Later pages keep the query of the first, even when the text has been edited since.
        if (page == 1) {
            this.query = this.searchText.getText().toString();
            // A new search cancels the one still in flight, so that only its results are listed.
            if (this.searchCall != null) {
                this.searchCall.cancel();
            }
            this.resultsAdapter.clearItems();
            this.endlessScrollListener.resetState();
            Bundle bundle = new Bundle();
            bundle.putString("query", this.query);
            bundle.putString("view", this.publicationId > 0 ? "Publication" : "Kiosk");
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
        }
        // An empty query sends no request. After page 1 has already cleared the list, the flipper
        // is left as it was.
        if (!this.query.isEmpty()) {
            // The loading child appears only while the list is empty. Later pages load while the
            // current hits stay visible.
            if (this.resultsAdapter.getItemCount() == 0) {
                this.searchViewFlipper.setDisplayedChild(ViewState.LOADING.ordinal());
            }
            SearchApi search = ApiClient.create(SearchApi.class);
            if (this.publicationId > 0) {
                // Results are always sorted descending on the chosen field. The date filter is
                // sent as null when no date is set.
                this.searchCall = search.searchPublicationPages(this.publicationId, page, this.query, this.sortField, "desc", this.filterDate != null ? formatDate(this.filterDate) : null);
            } else {
                this.searchCall = search.searchPages(page, this.query, this.sortField, "desc", this.filterDate != null ? formatDate(this.filterDate) : null);
            }
            this.searchCall.enqueue(this);
        }
    }

    /**
     * The dialog opens with the current sort field and date. The user's choices come back through
     * onFilterDismissed.
     */
    private void showFilterDialog() {
        SearchFilterDialog.newInstance(this.sortField, this.filterDate).show(getSupportFragmentManager(), "search_filter");
    }

    // The keyboard is kept visible.
    private void configureSoftInput() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_search_filter) {
            showFilterDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        this.publicationId = getIntent().getIntExtra("PUBLICATION_ID", -1);
        this.title = getIntent().getStringExtra("TITLE");
        // Falls back to the app name, so the hint format always has a value to insert.
        if (this.title == null) {
            this.title = getString(R.string.app_name);
        }
        this.searchNotificationView = (NotificationView) findViewById(R.id.notification_view);
        this.searchViewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        this.searchText = (EditText) findViewById(R.id.edit_text_search);
        this.searchResults = (RecyclerView) findViewById(R.id.recycler_view);
        this.filterButton = findViewById(R.id.button_search_filter);
        this.filterButton.setOnClickListener(this);
        setSupportActionBar((Toolbar) findViewById(R.id.search_toolbar));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.searchText.setOnEditorActionListener(this);
        this.searchText.setHint(String.format(getString(R.string.search_hint), this.title));
        this.resultsAdapter = new SearchResultAdapter();
        this.resultsAdapter.setClickListener(this);
        GridAutoFitLayoutManager glm = new GridAutoFitLayoutManager(this, getResources().getDimensionPixelSize(R.dimen.search_width));
        this.searchResults.setLayoutManager(glm);
        this.searchResults.setAdapter(this.resultsAdapter);
        // The listener's page number is raised by one before requesting, because page 1 has
        // already been loaded by loadResults(1) when the search started.
        this.endlessScrollListener = new EndlessScrollListener(glm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                SearchActivity.this.loadResults(page + 1);
            }
        };
        this.searchResults.addOnScrollListener(this.endlessScrollListener);
        // Opens on the notification child with a prompt to enter a term, since nothing has been
        // searched yet.
        this.searchViewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
        this.searchNotificationView.setIcon(R.drawable.ic_notification_magazine_empty);
        this.searchNotificationView.setTitle(R.string.search_enter_term_title);
        this.searchNotificationView.setDescription(R.string.search_enter_term_description);
        configureSoftInput();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.searchCall != null) {
            this.searchCall.cancel();
        }
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        // Other editor actions return false, so the default handling applies.
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.searchText.getWindowToken(), 0);
        // The keyboard is hidden first so the results are not covered.
        loadResults(1);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Home goes through onBackPressed, so the same fade transition applies.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onFilterDismissed(DialogFragment dialog) {
        SearchFilterDialog filterDialog = (SearchFilterDialog) dialog;
        this.filterDate = filterDialog.getSelectedDate();
        this.sortField = filterDialog.getSelectedOrderBy();
        // The button is dimmed to half opacity only when the filter is at its defaults: sorted by
        // published_at and no date.
        this.filterButton.setAlpha(this.sortField.equals("published_at") && this.filterDate == NO_DATE ? 0.5f : 1.0f);
        // Reruns the current search from page 1 with the new filter. If nothing has been searched
        // yet, no request is made.
        if (this.query != null && !this.query.isEmpty()) {
            loadResults(1);
        }
    }

    @Override
    public void onResponse(Call<SearchResults> call, Response<SearchResults> response) {
        if (response.isSuccessful()) {
            // Adds rather than replaces, because the pages build a single list. For a new search,
            // page 1 already cleared the list in loadResults.
            this.resultsAdapter.addItems(response.body().getResults());
            // The total after adding decides the view: an empty first page shows the no-results
            // notice. setActions(null, null) removes a retry button left from an earlier error.
            if (this.resultsAdapter.getItemCount() > 0) {
                this.searchViewFlipper.setDisplayedChild(ViewState.MAIN.ordinal());
            } else {
                this.searchViewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
                this.searchNotificationView.setIcon(R.drawable.ic_notification_magazine_empty);
                this.searchNotificationView.setTitle(R.string.search_empty_title);
                this.searchNotificationView.setDescription(R.string.search_empty_description);
                this.searchNotificationView.setActions(null, null);
            }
        } else {
            // Non-success reply. Retry restarts from page 1, so results already loaded are
            // discarded.
            this.searchViewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
            this.searchNotificationView.setIcon(R.drawable.ic_notification_server_error);
            this.searchNotificationView.setTitle(R.string.notification_server_error_title);
            this.searchNotificationView.setDescription(R.string.notification_server_error_description);
            this.searchNotificationView.setAction(R.string.notification_server_error_action, new NotificationView.NotificationActionListener() {
                @Override
                public void onRetry() {
                    SearchActivity.this.loadResults(1);
                }
            });
        }
    }

    @Override
    public void onFailure(Call<SearchResults> call, Throwable error) {
        // A cancelled call, from a new search or onDestroy, also lands here. It is ignored so that
        // no offline notice appears.
        if (!call.isCanceled()) {
            error.printStackTrace();
            this.searchViewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
            this.searchNotificationView.setIcon(R.drawable.ic_notification_offline);
            this.searchNotificationView.setTitle(R.string.notification_no_connection_title);
            this.searchNotificationView.setDescription(R.string.notification_no_connection_description);
            this.searchNotificationView.setAction(R.string.notification_no_connection_action, new NotificationView.NotificationActionListener() {
                @Override
                public void onRetry() {
                    SearchActivity.this.loadResults(1);
                }
            });
        }
    }

    @Override
    public void onItemClick(View view, Object item) {
        // Opens a result only after a search has run, because the query is passed along with the
        // result id.
        if (item != null && this.query != null && !this.query.isEmpty()) {
            SearchResult searchResult = (SearchResult) item;
            startActivity(PrepareMagazineActivity.createIntentWithSearch(this, searchResult.getId(), this.query));
        }
    }
}
