/*
 * Shows one magazine's cover, name, publication date and description, taken from the Magazine
 * carried in the launching Intent, and opens the preparation screen for reading when the read
 * button is pressed. createIntent stores the object under the MAGAZINE key, which onCreate reads
 * back before logging an analytics selection event and binding the views. The id kept in
 * magazineId is the only value that openReader forwards.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.squareup.picasso.Picasso;

import com.solreto.models.Magazine;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.keepinmind.altoadige.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MagazineDetailsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * onCreate reads this MAGAZINE extra and calls getId() on it with no null check, so the screen
     * must be launched with an Intent built here or one carrying the same key.
     */
    public static Intent createIntent(Context context, Magazine magazine) {
        Intent intent = new Intent(context, MagazineDetailsActivity.class);
        intent.putExtra("MAGAZINE", magazine);
        return intent;
    }

    private ImageView imageCover;
    private TextView titleView;
    private TextView publishedOnView;
    private TextView descriptionView;

    private Integer magazineId;

    /**
     * Does nothing while no id is set; otherwise it hands the id to PrepareMagazineActivity and
     * finishes, so going back from that screen skips this page.
     */
    private void openReader() {
        if (magazineId == null)
            return;

        startActivity(PrepareMagazineActivity.createIntent(this, magazineId));
        finish();
    }

    /**
     * A null or empty description is replaced by a placeholder string, and the view's current
     * typeface is switched to italic.
     */
    private void bindMagazine(Magazine magazine) {
        titleView.setText(magazine.getName());
        if (magazine.getDescription() != null && !magazine.getDescription().isEmpty()) {
            descriptionView.setText(magazine.getDescription());
        } else {
            descriptionView.setText(R.string.magazine_details_no_description);
            descriptionView.setTypeface(descriptionView.getTypeface(), Typeface.ITALIC);
        }

        Picasso.with(imageCover.getContext()).load(magazine.getImageUrl()).into(imageCover);

        // The date pattern is itself a string resource, so each translation chooses its own
        // format. Plain words inside it must be single-quoted, because SimpleDateFormat reads
        // unquoted letters as pattern fields and rejects letters that are not pattern letters.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(getString(R.string.magazine_details_published_on),
                Locale.getDefault());
        publishedOnView.setText(simpleDateFormat.format(magazine.getPublishedOn()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_read:
                openReader();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magazine_details);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageCover = (ImageView) findViewById(R.id.image_view_cover);
        titleView = (TextView) findViewById(R.id.text_view_title);
        publishedOnView = (TextView) findViewById(R.id.text_view_published_on);
        descriptionView = (TextView) findViewById(R.id.text_view_description);

        findViewById(R.id.button_read).setOnClickListener(this);

        Magazine magazine = (Magazine) getIntent().getSerializableExtra("MAGAZINE");
        magazineId = magazine.getId();

        // Each opening of this page is recorded as a SELECT_CONTENT event carrying the magazine's
        // name and its id as text.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Magazine preview");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, magazine.getName());
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(magazine.getId()));
        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        bindMagazine(magazine);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
