/*
 * Shows the magazines of one publication for a given year and month in a grid, with an optional
 * text search. The intent built by createIntent supplies the publication, year and month. onCreate
 * reads them, wires the toolbars, search field and adapter, then calls loadMagazines. Each load
 * cancels any call in flight, shows the loading child and enqueues an archive request with this
 * activity as its Retrofit callback. onResponse and onFailure then switch the ViewFlipper to the
 * grid or to a notification. Tapping an item opens it for reading, and a long press opens its
 * details.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.solreto.adapter.MagazineAdapter;
import com.solreto.adapter.OnItemClickListener;
import com.solreto.adapter.OnItemLongClickListener;
import com.solreto.api.ApiClient;
import com.solreto.api.MagazineApi;
import com.solreto.models.Magazine;
import com.solreto.models.Publication;
import com.solreto.widget.GridAutoFitLayoutManager;
import com.solreto.widget.NotificationView;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

public class ArchiveActivity extends AppCompatActivity implements Callback<ArrayList<Magazine>>, NotificationView.NotificationActionListener, OnItemClickListener, OnItemLongClickListener {

    /**
     * year and month come from the intent and default to -1 when the extras are absent; query is
     * null outside search mode.
     */
    int year;
    int month;
    String query;
    Publication publication;
    private ViewFlipper viewFlipper;
    private NotificationView notificationView;
    private MagazineAdapter adapter;
    private Call<ArrayList<Magazine>> magazinesCall;
    private Toolbar searchToolbar;
    private ViewSwitcher toolbarSwitcher;
    private EditText searchField;
    private RecyclerView recyclerView;

    /**
     * These extra keys are the ones onCreate reads back, so both places must change together.
     * Publication is read back with getSerializableExtra, so it travels as a Serializable.
     */
    public static Intent createIntent(Context context, Publication publication, int year, int month) {
        Intent intent = new Intent(context, ArchiveActivity.class);
        intent.putExtra("PUBLICATION", publication);
        intent.putExtra("YEAR", year);
        intent.putExtra("MONTH", month);
        return intent;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }

    private void loadMagazines() {
        // Cancelling the previous call stops a slower, earlier response from replacing newer
        // results; that call's onFailure then sees isCanceled and returns quietly.
        if (magazinesCall != null) {
            magazinesCall.cancel();
        }
        // ContentState ordinals index the ViewFlipper children, so the enum order must match the
        // child order in the layout.
        viewFlipper.setDisplayedChild(ContentState.LOADING.ordinal());
        // month is sent plus one: a stored 0 goes out as 1, and the default -1 goes out as 0.
        magazinesCall = ApiClient.create(MagazineApi.class).searchArchive(publication.getId(), year, month + 1, query);
        magazinesCall.enqueue(this);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(searchField, 0);
        }
    }

    @Override
    public void onRetry() {
        loadMagazines();
    }

    @Override
    public void onItemLongClick(View view, Object item) {
        if (item instanceof Magazine) {
            startActivity(MagazineDetailsActivity.createIntent(this, (Magazine) item));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);
        // The extras must be read before the toolbar setup because publication.getName() is used
        // for the title and the search hint. Without a PUBLICATION extra, publication is null and
        // those calls cannot run.
        year = getIntent().getIntExtra("YEAR", -1);
        month = getIntent().getIntExtra("MONTH", -1);
        publication = (Publication) getIntent().getSerializableExtra("PUBLICATION");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(publication.getName());

        searchToolbar = findViewById(R.id.toolbar_search);
        searchToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving search mode switches back to the main toolbar and reloads with query set
                // to null, which gives the unfiltered archive.
                toolbarSwitcher.setDisplayedChild(SearchMode.MAIN.ordinal());
                hideKeyboard();
                query = null;
                loadMagazines();
            }
        });

        viewFlipper = findViewById(R.id.view_flipper);
        notificationView = findViewById(R.id.notification_view);
        toolbarSwitcher = findViewById(R.id.view_switcher_toolbar);
        searchField = findViewById(R.id.edit_text_search);
        recyclerView = findViewById(R.id.recycler_view);

        searchField.setHint(String.format(getString(R.string.search_hint), publication.getName()));
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The IME Done action and a hardware Enter key run the same search; returning
                // false leaves the default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    query = searchField.getText().toString();
                    loadMagazines();
                    hideKeyboard();
                }
                return false;
            }
        });

        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is matched, so one Enter press triggers a single load rather
                // than one for the down event and one for the up event.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    query = searchField.getText().toString();
                    loadMagazines();
                    hideKeyboard();
                }
                return false;
            }
        });

        // The adapter reports taps and long taps back to this activity through onItemClick and
        // onItemLongClick.
        adapter = new MagazineAdapter(false);
        adapter.setClickListener(this);
        adapter.setLongClickListener(this);
        GridAutoFitLayoutManager layoutManager = new GridAutoFitLayoutManager(
                this, getResources().getDimensionPixelSize(R.dimen.magazine_width));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        loadMagazines();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_archive, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (magazinesCall != null) {
            magazinesCall.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.search:
                // Entering search mode clears and focuses the field before showing the keyboard.
                // The current results stay on screen until a query is submitted.
                toolbarSwitcher.setDisplayedChild(SearchMode.SEARCH.ordinal());
                searchField.requestFocus();
                searchField.setText("");
                showKeyboard();
                return super.onOptionsItemSelected(item);
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResponse(Call<ArrayList<Magazine>> call, Response<ArrayList<Magazine>> response) {
        // A successful response with an empty list shows the empty notification with no action. A
        // non-2xx status shows the server error with a retry action that calls onRetry.
        if (response.isSuccessful()) {
            adapter.setItems(response.body());
            if (adapter.getItemCount() > 0) {
                viewFlipper.setDisplayedChild(ContentState.MAIN.ordinal());
            } else {
                notificationView.setTitle(R.string.publication_empty_title);
                notificationView.setDescription(R.string.publication_empty_description);
                notificationView.setActions(null, null);
                notificationView.setIcon(R.drawable.ic_notification_magazine_empty);
                viewFlipper.setDisplayedChild(ContentState.NOTIFICATION.ordinal());
            }
        } else {
            notificationView.setTitle(R.string.notification_server_error_title);
            notificationView.setDescription(R.string.notification_server_error_description);
            notificationView.setAction(R.string.notification_server_error_action, this);
            notificationView.setIcon(R.drawable.ic_notification_server_error);
            viewFlipper.setDisplayedChild(ContentState.NOTIFICATION.ordinal());
        }
    }

    @Override
    public void onFailure(Call<ArrayList<Magazine>> call, Throwable t) {
        // Cancelled calls come from loadMagazines replacing a request or from onDestroy, and must
        // not show the offline screen.
        if (call.isCanceled()) {
            return;
        }
        t.printStackTrace();
        notificationView.setTitle(R.string.notification_no_connection_title);
        notificationView.setDescription(R.string.notification_no_connection_description);
        notificationView.setAction(R.string.notification_no_connection_action, this);
        notificationView.setIcon(R.drawable.ic_notification_offline);
        viewFlipper.setDisplayedChild(ContentState.NOTIFICATION.ordinal());
    }

    @Override
    public void onItemClick(View view, Object item) {
        // A tap opens PrepareMagazineActivity with only the magazine id, while a long press passes
        // the whole Magazine to the details screen.
        if (item instanceof Magazine) {
            startActivity(PrepareMagazineActivity.createIntent(this, ((Magazine) item).getId()));
        }
    }

    private enum ContentState {
        LOADING,
        MAIN,
        NOTIFICATION
    }

    /**
     * SearchMode ordinals index the children of toolbarSwitcher: MAIN is the normal toolbar and
     * SEARCH is the search toolbar.
     */
    private enum SearchMode {
        MAIN,
        SEARCH
    }

}
