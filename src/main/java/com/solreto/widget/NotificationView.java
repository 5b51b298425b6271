/*
 * Builds a centered vertical column of icon, title, description and button in code, with sizes in
 * dp turned into pixels by the screen density. The AttributeSet constructor lets it be inflated
 * from a layout. Text and icon come from resources, and setAction or setActions decides whether
 * the button shows and which listener a tap reaches.
 */
package com.solreto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

/**
 * Error and empty state of a screen: icon, title, description and one action button. The button
 * stays hidden until setAction shows it.
 */
public class NotificationView extends LinearLayout {

    /**
     * Called when the action button is tapped.
     */
    public interface NotificationActionListener {
        void onRetry();
    }

    private final ImageView iconView;
    private final TextView titleView;
    private final TextView descriptionView;
    private final Button actionButton;
    /**
     * Read at each tap, so the listener from the latest setActions call is the one that is called.
     */
    private NotificationActionListener listener;

    public NotificationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = dp(16);
        setPadding(padding, padding, padding, padding);

        iconView = new ImageView(context);
        addView(iconView);

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setPadding(0, padding, 0, 0);
        addView(titleView);

        descriptionView = new TextView(context);
        descriptionView.setGravity(Gravity.CENTER);
        descriptionView.setPadding(0, dp(8), 0, padding);
        addView(descriptionView);

        actionButton = new Button(context);
        actionButton.setVisibility(GONE);
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRetry();
            }
        });
        // The explicit WRAP_CONTENT keeps the button at its label's width; the default params of a
        // vertical LinearLayout would stretch it across.
        addView(actionButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        // Example: at density 2.625, 16 dp gives Math.round(42.0) = 42 px and 8 dp gives 21 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setTitle(@StringRes int title) {
        titleView.setText(title);
    }

    public void setDescription(@StringRes int description) {
        descriptionView.setText(description);
    }

    public void setIcon(@DrawableRes int icon) {
        iconView.setImageResource(icon);
    }

    /**
     * Shows the action button with the given label.
     */
    public void setAction(@StringRes int label, NotificationActionListener listener) {
        // getString returns the resource's text, so this path always passes a label and always
        // shows the button.
        setActions(getContext().getString(label), listener);
    }

    /**
     * Shows the action button with the given label, or hides it when the label is null.
     */
    public void setActions(String label, NotificationActionListener listener) {
        this.listener = listener;
        actionButton.setText(label);
        // A null label hides the button, but the listener passed in is still stored.
        actionButton.setVisibility(label != null ? VISIBLE : GONE);
    }
}
