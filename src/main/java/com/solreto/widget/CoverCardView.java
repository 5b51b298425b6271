package com.solreto.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

/**
 * Card of one cover, whose measured size is multiplied by a scale. A scale of 0 (not sent by
 * the server) leaves the size as it is.
 */
public class CoverCardView extends CardView {

    private float scale = 1f;

    public CoverCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScale(float scale) {
        this.scale = scale;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (scale > 0f && scale != 1f) {
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec(Math.round(getMeasuredWidth() * scale), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(getMeasuredHeight() * scale), MeasureSpec.EXACTLY));
        }
    }
}
