/*
 * Lists archive choices for a publication in two steps of the same activity: with no YEAR extra it
 * lists years from the publication's archive start year to the current one, and tapping a year
 * relaunches this activity with that year so it lists months. Tapping a month opens
 * ArchiveActivity with the publication, year and zero-based month. Each launch also logs a
 * content-selection event to Firebase Analytics.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solreto.adapter.OnItemClickListener;
import com.solreto.adapter.StringAdapter;
import com.solreto.models.Publication;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.keepinmind.altoadige.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StartArchiveActivity extends AppCompatActivity implements OnItemClickListener {

    /**
     * Chosen year, or -1 when the activity is in year-selection mode.
     */
    int year;
    Publication publication;

    public static Intent createIntent(final Context context, final Publication publication) {
        final Intent intent = new Intent(context, StartArchiveActivity.class);
        intent.putExtra("PUBLICATION", publication);
        return intent;
    }

    public static Intent createIntentWithYear(final Context context, final Publication publication, final int year) {
        final Intent intent = new Intent(context, StartArchiveActivity.class);
        intent.putExtra("PUBLICATION", publication);
        intent.putExtra("YEAR", year);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start_archive);

        year = getIntent().getIntExtra("YEAR", -1);
        // The publication extra is dereferenced in every mode by the analytics event, and in year
        // mode for the start year, so it must be present.
        publication = (Publication) getIntent().getSerializableExtra("PUBLICATION");

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title shows the year in month mode and a year prompt otherwise.
        getSupportActionBar().setTitle(year > -1 ? getString(R.string.start_archive_select_month, year) : getString(R.string.start_archive_select_year));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);

        final RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);

        final StringAdapter adapter = new StringAdapter();
        adapter.setClickListener(this);

        recyclerView.setAdapter(adapter);

        final ArrayList<StringAdapter.StringItem> items;
        if (year > -1) {
            int endMonth;
            final Calendar calendar = Calendar.getInstance();
            if (calendar.get(Calendar.YEAR) == year) {
                // Find the latest month available in the current year
                endMonth = calendar.get(Calendar.MONTH);
            } else {
                // Maximum value for Calendar.MONTH is 11, so there are twelve months in total
                endMonth = calendar.getMaximum(Calendar.MONTH);
            }
            // Item ids are zero-based month indexes, and names come from DateFormatSymbols for the
            // default locale; in the current year with Calendar.MONTH at 4, items 0 to 4 give five
            // months.
            items = new ArrayList<>(0 + endMonth + 1);
            for (int i = 0; i <= endMonth; i++) {
                items.add(new StringAdapter.StringItem(i, DateFormatSymbols.getInstance().getMonths()[i]));
            }
            adapter.setFormatResId(R.string.start_archive_prefix_month);
        } else {
            final int startYear = publication.getArchiveStartYear();
            final int endYear = Calendar.getInstance().get(Calendar.YEAR);
            // Years run newest first; a start year three below the current year gives four items.
            // A start year after the current year makes the capacity negative, which ArrayList
            // rejects with IllegalArgumentException.
            items = new ArrayList<>(endYear - startYear + 1);
            for (int i = endYear; i >= startYear; i--) {
                items.add(new StringAdapter.StringItem(i, Integer.toString(i)));
            }
            adapter.setFormatResId(R.string.start_archive_prefix_year);
        }
        adapter.addItems(items);

        // Log Firebase event
        final Bundle bundle = new Bundle();
        // Runs on each onCreate, so a year pick followed by a month pick logs the event twice,
        // once per screen.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(publication.getId()));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, publication.getName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Archive");
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(final View view, final Object item) {
        if (item instanceof StringAdapter.StringItem) {
            final StringAdapter.StringItem stringItem = (StringAdapter.StringItem) item;
            startActivity(year > -1 ?
                    ArchiveActivity.createIntent(this, publication, year, stringItem.getId()) :
                    createIntentWithYear(this, publication, stringItem.getId()));
        }
    }
}
