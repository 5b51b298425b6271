/*
 * Shows a list of sections supplied by the caller and returns the one the user taps. createIntent
 * puts the list into the intent as a serializable extra, and onCreate reads it back into a
 * SectionAdapter. onItemClick sends the chosen Section back with RESULT_OK and finishes. Closing
 * through the home button finishes without setting a result, so the caller gets the default
 * cancelled result.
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

import com.solreto.adapter.IdentifiableAdapter;
import com.solreto.adapter.OnItemClickListener;
import com.solreto.adapter.SectionAdapter;
import com.solreto.models.Section;
import com.keepinmind.altoadige.R;

import java.util.ArrayList;

public class SectionsActivity extends AppCompatActivity implements OnItemClickListener {
    private RecyclerView sectionsView;

    public static Intent createIntent(Context appContext, ArrayList<Section> sections) {
        Intent intent = new Intent(appContext, SectionsActivity.class);
        // The list travels as a Serializable extra, so Section has to be serializable.
        intent.putExtra("SECTIONS", sections);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sections);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        // Unchecked cast of the extra written by createIntent. If the activity is started without
        // it, sections is null.
        ArrayList<Section> sections = (ArrayList<Section>) getIntent().getSerializableExtra("SECTIONS");
        this.sectionsView = (RecyclerView) findViewById(R.id.recycler_view);
        this.sectionsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        this.sectionsView.setHasFixedSize(true);
        IdentifiableAdapter adapter = new SectionAdapter();
        adapter.setClickListener(this);
        this.sectionsView.setAdapter(adapter);
        adapter.addItems(sections);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    @Override
    public void onItemClick(View view, Object item) {
        // Clicks on anything other than a Section are ignored, and the screen stays open.
        if (item instanceof Section) {
            Section section = (Section) item;
            Intent intent = new Intent();
            intent.putExtra("SECTION", section);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
