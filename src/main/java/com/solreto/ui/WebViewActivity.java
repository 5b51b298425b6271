/*
 * Hosts a web page in one of two fragments under a toolbar, configured wholly by intent extras
 * built by the static factory methods. The TYPE extra picks WebViewFragment, which reports page
 * titles back through onTitleReceived, or WebViewFragment2 for any other value, and VIEW_TYPE
 * picks the theme, back behaviour and toolbar visibility.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.keepinmind.altoadige.R;

public class WebViewActivity extends AppCompatActivity implements WebViewFragment.TitleListener {

    /**
     * Set from VIEW_TYPE 2 in onCreate; while true the back key is ignored.
     */
    private boolean backDisabled = false;

    /**
     * Both short factories pass TYPE 0, so their pages open in WebViewFragment2 with clearCookies
     * and internal false.
     */
    public static Intent createIntent(final Context context, final String title, final String url) {
        return createIntentFull(context, title, url, false, false, 0, 0);
    }

    public static Intent createIntentWithViewType(final Context context, final String title, final String url, final int viewType) {
        return createIntentFull(context, title, url, false, false, viewType, 0);
    }

    public static Intent createIntentFull(final Context context, final String title, final String url, final boolean clearCookies, final boolean internal, final int viewType, final int openInApp) {
        final Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("URL", url);
        intent.putExtra("CLEAR_COOKIES", clearCookies);
        intent.putExtra("INTERNAL", internal);
        intent.putExtra("VIEW_TYPE", viewType);
        intent.putExtra("TYPE", openInApp);
        return intent;
    }
    /**
     * Same extras as createIntentFull plus CLOSE, which reaches only WebViewFragment, so it
     * matters only when openInApp is 1; other factories leave it unset and onCreate reads false.
     */
    public static Intent createIntentWithClose(final Context context, final String title, final String url, final boolean clearCookies, final boolean internal, final int viewType, final int openInApp, final boolean close) {
        final Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("URL", url);
        intent.putExtra("CLEAR_COOKIES", clearCookies);
        intent.putExtra("INTERNAL", internal);
        intent.putExtra("VIEW_TYPE", viewType);
        intent.putExtra("TYPE", openInApp);
        intent.putExtra("CLOSE", close);
        return intent;
    }

    @Override
    public void onBackPressed() {
        if (!backDisabled) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The theme is chosen before super.onCreate and setContentView because a theme set after
        // the views are inflated does not apply to them.
        final int viewType = getIntent().getIntExtra("VIEW_TYPE", 0);
        if(viewType == 1)
            setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        final String title = getIntent().getStringExtra("TITLE");
        final String url = getIntent().getStringExtra("URL");
        final boolean clearCookies = getIntent().getBooleanExtra("CLEAR_COOKIES", false);
        final boolean internal = getIntent().getBooleanExtra("INTERNAL", false);
        final boolean close = getIntent().getBooleanExtra("CLOSE", false);
        final int openInApp = getIntent().getIntExtra("TYPE", 0);

        // VIEW_TYPE 2 both disables back and hides the toolbar, leaving no toolbar close button;
        // any other value keeps both.
        backDisabled = viewType == 2;

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(title);
        if (viewType == 2) getSupportActionBar().hide();

        final Fragment fragment;
        if (openInApp == 1) {
            final WebViewFragment webViewFragment = WebViewFragment.newInstance(url, clearCookies, close);
            webViewFragment.setTitleListener(this);
            fragment = webViewFragment;
        } else {
            fragment = WebViewFragment2.newInstance(url, clearCookies, internal, openInApp);
        }

        // Each onCreate, including after recreation, puts a fresh fragment into the content
        // container, replacing any restored one; allowing state loss lets the commit go through
        // even after state is saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .commitAllowingStateLoss();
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
    public void onTitleReceived(final String title) {
        // Null titles are ignored, leaving the title from the TITLE extra.
        if (getSupportActionBar() != null && title != null) getSupportActionBar().setTitle(title);
    }
}
