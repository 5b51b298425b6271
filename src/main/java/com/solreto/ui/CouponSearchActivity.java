/*
 * Lets the user search coupons by text and shows the results as a web page inside a fragment. The
 * screen starts on a prompt notification. A search IME action, or a single text edit that inserts
 * more than two characters, calls performSearch. performSearch builds the request URL and passes
 * it to showResults, which replaces the container fragment and flips to the results child.
 */
package com.solreto.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.solreto.auth.AuthHelper;
import com.solreto.auth.LocationHelper;
import com.solreto.widget.NotificationView;
import com.keepinmind.altoadige.R;

public class CouponSearchActivity extends AppCompatActivity implements EditText.OnEditorActionListener, TextWatcher {

    private EditText searchField;
    private NotificationView notificationView;
    private ViewFlipper viewFlipper;

    public static Intent createIntent(Context context) {
        return new Intent(context, CouponSearchActivity.class);
    }

    /**
     * Empty text does nothing. Otherwise the query is URL-encoded into a path on the service host,
     * so "pizza forno" becomes q=pizza%20forno. The URL then passes through AuthHelper and
     * LocationHelper, and each returned string is used as the next URL.
     */
    private void performSearch() {
        String query = searchField.getText().toString();
        if (query.isEmpty()) {
            return;
        }
        String url = String.format("%s/api/v4/web/coupon_filters.html?q=%s",
                getString(R.string.service_host),
                Uri.encode(query));
        url = AuthHelper.appendAuthParams(this, url);
        url = LocationHelper.appendLocation(this, url);
        showResults(url);
    }

    private void showResults(String url) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Each search replaces the previous fragment instead of stacking it.
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved.
        ft.replace(R.id.container, WebViewFragment.newInstance(url, true, false));
        ft.commitAllowingStateLoss();
        viewFlipper.setDisplayedChild(ContentState.MAIN.ordinal());
    }

    private void configureSoftInput() {
        // Asks for the soft keyboard to be shown whenever this window gets focus, so typing can
        // start at once.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
        );
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Fade animations replace the default exit transition, including when the home button
        // calls onBackPressed.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search_coupons);

        notificationView = findViewById(R.id.notification_view);
        viewFlipper = findViewById(R.id.view_flipper);
        searchField = findViewById(R.id.edit_text_search);
        Toolbar toolbar = findViewById(R.id.search_toolbar_coupons);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        searchField.setOnEditorActionListener(this);
        searchField.addTextChangedListener(this);
        searchField.setHint(String.format(getString(R.string.search_hint), getString(R.string.coupons_title)));

        // The prompt notification is the first screen shown and stays until a search runs.
        viewFlipper.setDisplayedChild(ContentState.NOTIFICATION.ordinal());
        notificationView.setIcon(R.drawable.ic_notification_magazine_empty);
        notificationView.setTitle(R.string.coupon_search_title);
        notificationView.setDescription(R.string.coupon_enter_description);

        configureSoftInput();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed. The keyboard is hidden first, and an empty field
        // then leaves the current screen as it is.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

            performSearch();
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // count is how many characters this single edit inserted, not the field length. Pasting
        // three or more characters searches at once. A smaller edit, such as one typed letter or a
        // deletion, flips back to the prompt.
        if (count > 2) {
            performSearch();
        } else {
            viewFlipper.setDisplayedChild(ContentState.NOTIFICATION.ordinal());
        }
    }

    /**
     * Ordinals index the ViewFlipper children in the layout, so this order must match it.
     */
    private enum ContentState {
        LOADING,
        MAIN,
        NOTIFICATION
    }
}
