package com.solreto.ui;

import android.content.Context;
import android.content.Intent;

import com.solreto.auth.AuthHelper;
import com.keepinmind.altoadige.R;

/**
 * The server's registration page. openInApp 2 lets WebViewFragment2 take the new account's token
 * from the external_login/success address the page ends on.
 */
public class RegisterActivity extends WebViewActivity {

    public static Intent createIntent(Context context) {
        String url = AuthHelper.appendAuthParams(context, context.getString(R.string.register_url));
        Intent intent = createIntentFull(context, context.getString(R.string.register_title), url, true, true, 0, 2);
        intent.setClass(context, RegisterActivity.class);
        return intent;
    }
}
