/*
 * Shows Gallery items full screen in a swipeable pager with zoomable images, starting at a chosen
 * index. createIntent packs the list as a Serializable extra and the starting index as INDEX.
 * onCreate reads both, with the index defaulting to 0, and hands the list to an inner
 * PagerAdapter. Each page is inflated on demand and holds a zoomable PhotoView that Picasso fills
 * from the item's URL, plus a description line that appears only when the text is non-empty.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.solreto.models.Gallery;
import com.solreto.widget.ZoomableViewPager;
import uk.co.senab.photoview.PhotoView;
import com.keepinmind.altoadige.R;

import java.util.ArrayList;

public class GallerySliderActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    /**
     * Accepts a list of any Gallery subtype, such as the Button.Item list from GalleryActivity;
     * selected is the first page shown.
     */
    public static Intent createIntent(Context context, ArrayList<? extends Gallery> items, int selected) {

        Intent intent = new Intent(context, GallerySliderActivity.class);
        intent.putExtra("ITEMS", items);
        intent.putExtra("INDEX", selected);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gallery_slider);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);

        // A single space keeps the toolbar from showing the activity label over the images.
        setTitle(" ");

        ArrayList<? extends Gallery> items = (ArrayList<? extends Gallery>) getIntent().getSerializableExtra("ITEMS");
        int selected = getIntent().getIntExtra("INDEX", 0);

        ZoomableViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new GalleryPagerAdapter(this, items));
        // Called after the adapter is set, so the pager already knows the page count when it jumps
        // to the selected index.
        viewPager.setCurrentItem(selected);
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
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    /**
     * Pages are not recycled. Each one is inflated in instantiateItem and removed in destroyItem,
     * and the view itself is the key object the pager tracks.
     */
    private class GalleryPagerAdapter extends PagerAdapter {

        private ArrayList<? extends Gallery> items;
        private LayoutInflater inflater;

        public GalleryPagerAdapter(Context context, ArrayList<? extends Gallery> items) {
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view = inflater.inflate(R.layout.item_gallery_slider, container, false);

            PhotoView imageView = view.findViewById(R.id.image_view);
            TextView textView = view.findViewById(R.id.text_view_description);

            imageView.setZoomable(true);

            // Picasso shows the placeholder until the image at the item's URL loads into this
            // PhotoView.
            RequestCreator request = Picasso.with(imageView.getContext()).load(items.get(position).getUrl());
            request.placeholder(R.drawable.placeholder);
            request.into(imageView);

            // The description view is only ever switched to visible. Because each page is freshly
            // inflated, items without text keep the visibility the layout starts with.
            if (items.get(position).getDescription() != null && !items.get(position).getDescription().isEmpty()) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(items.get(position).getDescription());
            }

            container.addView(view);

            return view;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Comparing by identity works because instantiateItem returns the page view itself as
            // its key.
            return view == object;
        }
    }
}
