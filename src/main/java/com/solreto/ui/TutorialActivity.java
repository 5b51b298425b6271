/*
 * Runs a swipeable tutorial whose pages come from three parallel resource arrays of titles,
 * descriptions and icons. A ViewFlipper under the pager switches between a page indicator and a
 * done button as pages are selected, and the done button records in Preferences that the tutorial
 * was shown before closing the activity.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solreto.auth.Preferences;
import com.solreto.widget.CircleIndicator;
import com.solreto.widget.TutorialPageView;
import com.keepinmind.altoadige.R;

public class TutorialActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Ordinals are ViewFlipper child indexes, so the layout must hold the indicator first and the
     * button second.
     */
    private enum NavigationMode {
        INDICATOR, BUTTON;
    }

    public static Intent createIntent(final Context context) {
        return new Intent(context, TutorialActivity.class);
    }

    private ViewFlipper viewFlipper;
    private ViewPager viewPager;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        viewFlipper = findViewById(R.id.view_flipper_navigation);
        final CircleIndicator circleIndicator = findViewById(R.id.circle_indicator);
        viewPager = findViewById(R.id.view_pager_intro);
        final Button doneButton = findViewById(R.id.intro_done);
        doneButton.setOnClickListener(this);

        final TutorialPagerAdapter adapter = new TutorialPagerAdapter();
        viewPager.setAdapter(adapter);
        circleIndicator.setViewPager(viewPager);

        viewPager.addOnPageChangeListener(this);
        // The page-change listener does not fire for the initial page, so this call sets the
        // navigation for page 0; with a single page the done button shows at once.
        onPageSelected(0);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    // Shows the done button on the last page, the indicator otherwise
    @Override
    public void onPageSelected(final int position) {
        if (position == viewPager.getAdapter().getCount() - 1) {
            viewFlipper.setDisplayedChild(NavigationMode.BUTTON.ordinal());
        } else if (viewFlipper.getDisplayedChild() != NavigationMode.INDICATOR.ordinal()) {
            viewFlipper.setDisplayedChild(NavigationMode.INDICATOR.ordinal());
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.intro_done:
                finishTutorial();
                break;
            default:
                break;
        }
    }

    private void finishTutorial() {
        Preferences.setTutorialShown(this);
        finish();
    }

    /**
     * Each page is a TutorialPageView built from the entries at the same index in the three
     * arrays, so descriptions and icons need at least as many entries as titles, whose length sets
     * the page count.
     */
    private class TutorialPagerAdapter extends PagerAdapter {

        private final TypedArray titles;
        private final TypedArray descriptions;
        private final TypedArray icons;

        TutorialPagerAdapter() {
            super();
            titles = getResources().obtainTypedArray(R.array.tutorial_titles);
            descriptions = getResources().obtainTypedArray(R.array.tutorial_descriptions);
            icons = getResources().obtainTypedArray(R.array.tutorial_icons);
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public int getCount() {
            return titles.length();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final TutorialPageView pageView = new TutorialPageView(getApplicationContext());

            pageView.setTitle(titles.getString(position));
            pageView.setDescription(descriptions.getString(position));
            // An entry that is not a resource yields 0 from getResourceId.
            pageView.setImage(icons.getResourceId(position, 0));

            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            // Removing the view pairs with addView in instantiateItem, so pages that scroll out of
            // range are dropped from the pager.
            container.removeView((View) object);
        }
    }
}
