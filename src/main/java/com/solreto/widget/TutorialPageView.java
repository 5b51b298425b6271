/*
 * Lays out one page in code as a centered vertical column, with the image, title and description
 * filled in through the setters. Having only a Context constructor, it is created in code rather
 * than inflated from a layout.
 */
package com.solreto.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

/**
 * One tutorial page: an image above a title and a description.
 */
public class TutorialPageView extends LinearLayout {

    private final ImageView imageView;
    private final TextView titleView;
    private final TextView descriptionView;

    public TutorialPageView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 32 dp in pixels, rounded. At density 2 this is 64 px, used around the page and above the
        // title, with half of it (32 px) below the title.
        int padding = Math.round(32 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);

        imageView = new ImageView(context);
        addView(imageView);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        titleView.setPadding(0, padding, 0, padding / 2);
        addView(titleView);

        descriptionView = new TextView(context);
        descriptionView.setGravity(Gravity.CENTER);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(descriptionView);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setDescription(String description) {
        descriptionView.setText(description);
    }

    /**
     * 0 shows no image.
     */
    public void setImage(@DrawableRes int image) {
        imageView.setImageResource(image);
    }
}
