/*
 * Shows a list of Button.Item passed in the intent as a three-column grid and opens
 * GallerySliderActivity at the item that was tapped. The items arrive as a Serializable extra and
 * are handed to GalleryAdapter once in onCreate. The same list is then forwarded to the slider, so
 * its page indexes line up with the grid positions.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solreto.adapter.GalleryAdapter;
import com.solreto.adapter.OnItemClickListener;
import com.solreto.models.Button;
import com.keepinmind.altoadige.R;

import java.util.ArrayList;

public class GalleryActivity extends AppCompatActivity implements OnItemClickListener {

    private RecyclerView recyclerView;

    private GalleryAdapter adapter;
    private ArrayList<Button.Item> items;

    public static Intent createIntent(Context context, ArrayList<Button.Item> items) {

        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("ITEMS", items);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        recyclerView = findViewById(R.id.recycler_view);
        // An unchecked cast of the Serializable extra written by createIntent.
        // getSerializableExtra returns null when the activity is started without that extra.
        items = (ArrayList<Button.Item>) getIntent().getSerializableExtra("ITEMS");

        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);

        adapter = new GalleryAdapter();
        adapter.setClickListener(this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Removing the item animator turns off RecyclerView's default change animations for the
        // grid.
        recyclerView.setItemAnimator(null);

        adapter.setItems(items);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(View view, Object item) {

        // indexOf compares with equals and returns the first matching position, which becomes the
        // slider's starting page.
        if (items != null && items.size() != 0 && item instanceof Button.Item) {
            startActivity(GallerySliderActivity.createIntent(this, items, items.indexOf(item)));
        }
    }
}
