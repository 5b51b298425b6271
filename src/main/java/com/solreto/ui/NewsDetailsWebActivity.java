package com.solreto.ui;

import android.content.Context;
import android.content.Intent;

import com.solreto.auth.AuthHelper;
import com.solreto.models.News;
import com.keepinmind.altoadige.R;

/**
 * A post shown as the server's web page, the way the other web screens show pages.
 */
public class NewsDetailsWebActivity extends WebViewActivity {

    public static Intent createIntentForNews(Context context, News news) {
        return createIntentWithTitle(context, news.getId(), news.getTitle());
    }

    public static Intent createIntent(Context context, int id) {
        return createIntentWithTitle(context, id, null);
    }

    /**
     * openInApp 1 selects WebViewFragment, so a missing title follows the page.
     */
    public static Intent createIntentWithTitle(Context context, int id, String title) {
        String url = AuthHelper.appendAuthParams(context, context.getString(R.string.service_host) + "/api/v4/web/posts/" + id + ".html");
        Intent intent = createIntentFull(context, title, url, false, false, 0, 1);
        intent.setClass(context, NewsDetailsWebActivity.class);
        return intent;
    }
}
