/*
 * Hosts a WebView that loads a URL taken from the fragment arguments and decides where in-page
 * navigation goes. newInstance packs the URL and two flags. onViewCreated optionally clears
 * cookies, configures the WebView, and installs a WebChromeClient for new windows and JavaScript
 * dialogs plus a WebViewClient whose handleUrl sends mail, phone, magazine deep links, maps and
 * http links to other activities instead of loading them here. Pause, resume and destroy are
 * passed on to the WebView, and the page title goes to an optional TitleListener when each load
 * finishes. Without a network an offline page is loaded instead.
 */
package com.solreto.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.solreto.auth.AuthHelper;
import com.solreto.auth.LocationHelper;
import com.keepinmind.altoadige.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewFragment extends Fragment {
    private WebView webView;
    private TitleListener titleListener;

    /**
     * A missing ConnectivityManager or no active network counts as offline; otherwise the active
     * network must be both available and connected or connecting.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isAvailable()
                && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * clearCookies wipes cookies before the first load; close makes the host activity finish after
     * an http link has been opened in a new screen.
     */
    public static WebViewFragment newInstance(String url, boolean clearCookies, boolean close) {
        Bundle args = new Bundle();
        args.putString("URL", url);
        args.putBoolean("CLEAR_COOKIES", clearCookies);
        args.putBoolean("CLOSE", close);
        WebViewFragment fragment = new WebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void openMagazine(int magazineId) {
        startActivity(PrepareMagazineActivity.createIntent(this.getContext(), magazineId));
    }

    private boolean isOwnHost(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        String ownHost = getString(R.string.deep_linking_host).toLowerCase(Locale.ROOT);
        host = host.toLowerCase(Locale.ROOT);
        return host.equals(ownHost) || host.endsWith("." + ownHost);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // Lets the WebView pause its own processing while the fragment is paused; webView is
            // null before the view is created and after onDestroy.
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        // Resumed before super.onResume, the mirror image of onPause.
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }

    public void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies exists only from API 21, so older devices use the deprecated call; null
        // means no completion callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        final String url = getArguments().getString("URL");
        boolean clearCookies = getArguments().getBoolean("CLEAR_COOKIES", false);
        final boolean close = getArguments().getBoolean("CLOSE", false);

        // Cleared before any load, so the first request carries no cookies from an earlier
        // session.
        if (clearCookies) {
            clearCookies();
        }

        final ProgressBar progressBar = view.findViewById(R.id.progress_bar);
        webView = view.findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // Needed for onCreateWindow to be called when a page opens a new window.
        webSettings.setSupportMultipleWindows(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The hit test describes what was under the last touch and is used to find the
                // link that opened the window.
                WebView.HitTestResult result = view.getHitTestResult();
                if (result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    // The link target of an image anchor is delivered asynchronously to the handler
                    Handler handler = new UrlHandler(getContext());
                    Message msg = handler.obtainMessage();
                    // The WebView fills the message's data with the href of the focused node,
                    // which UrlHandler.handleMessage reads back.
                    webView.requestFocusNodeHref(msg);
                } else if (result.getExtra() != null) {
                    // Without a link under the touch point there is nothing to open.
                    String url = result.getExtra();
                    Context context = view.getContext();
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                // No new WebView is supplied; the default implementation returns false, so the
                // page's new window is not opened inside this fragment.
                return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
            }

            @Override
            public boolean onJsAlert(WebView view, final String url, String message, final JsResult result) {
                // Shown as a native dialog with the coupons title instead of the WebView's default
                // alert.
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(R.string.coupons_title);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                // The alert is confirmed at once, so the page goes on without waiting for OK; the
                // empty OK listener only closes the dialog.
                result.confirm();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(R.string.coupon_redeem);
                builder.setMessage(message);
                // Dismissal by back or an outside tap counts as cancel, so the page always gets an
                // answer.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                builder.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.cancel();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                // Returning true tells the WebView that the dialog is handled here and the result
                // will come through result.confirm or result.cancel.
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            // Returns true when the URL is taken over or deliberately not loaded, and false to let
            // the WebView load it itself.
            private boolean handleUrl(WebView view, String url, boolean isRedirect) {
                // Once detached there is no context for strings or activities, so the WebView is
                // left to load the URL itself.
                if (getView() == null || !isAdded()) {
                    return false;
                }
                Pattern deepLinking = Pattern.compile(getContext().getString(R.string.deep_linking_parsing_regex));
                Matcher deepLinkingMatcher = deepLinking.matcher(url);
                // Checks run in order and the first match wins, so a URL that matches the
                // deep-link rule is treated as a magazine even if it also contains "maps".
                if (url.startsWith("mailto:")) {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                } else if (url.startsWith("tel:")) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                } else if (deepLinkingMatcher.find() && url.contains(getString(R.string.deep_linking_host))) {
                    int magazineId = Integer.parseInt(deepLinkingMatcher.group(1));
                    openMagazine(magazineId);
                    return true;
                } else if (url.contains("maps")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                } else if (url.startsWith("http")) {
                    boolean isCoupon = url.contains("coupon_uses/");
                    // Server redirects load in place, except coupon redirects, which also open in
                    // a new screen.
                    if (isRedirect && !isCoupon) {
                        return false;
                    }
                    String title = "";
                    // The current page title is passed on unless it contains the host, in which
                    // case an empty title is used.
                    if (!view.getTitle().contains(getString(R.string.deep_linking_host))) {
                        title = view.getTitle();
                    }
                    // Type 2 marks coupon pages for WebViewActivity; other links use 0.
                    int type = 0;
                    if (isCoupon) {
                        type = 2;
                    }
                    // Auth parameters with the locale, and then the location, are added only for
                    // the app's own host and its subdomains.
                    if (isOwnHost(url)) {
                        url = AuthHelper.appendAuthParamsWithLocale(getContext(), url, true);
                        url = LocationHelper.appendLocation(getContext(), url);
                    }
                    startActivity(WebViewActivity.createIntentWithClose(getContext(), title, url, true, false, type, 1, isCoupon));
                    // Coupons always finish this screen; other links finish it only when the close
                    // argument was set.
                    if (close || isCoupon) {
                        getActivity().finish();
                    }
                    return true;
                }
                // URLs that match nothing above, and mailto and tel links once their intent has
                // started, are not loaded in this WebView.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The WebView is made visible on the first finished page, and the progress bar is
                // hidden after every finished load.
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                if (titleListener != null) {
                    titleListener.onTitleReceived(view.getTitle());
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleUrl(view, url, request.isRedirect());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url, false);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (getView() == null || !isAdded()) {
                    return;
                }
                // Errors while online are left to the page; when offline, the offline page
                // replaces it.
                if (!isNetworkAvailable(getContext())) {
                    webView.loadUrl(getString(R.string.webview_offline_location));
                }
            }
        });
        if (isNetworkAvailable(getActivity())) {
            Map<String, String> headers = new HashMap<String, String>();
            // Only the language part of the default locale is sent, for example "de" for the de_IT
            // locale.
            headers.put("Accept-Language", Locale.getDefault().getLanguage());
            if (isAdded()) {
                // The User-Agent is the app key string followed by "-App".
                headers.put("User-Agent", getString(R.string.app_key) + "-App");
            }
            webView.loadUrl(url, headers);
        } else if (isAdded()) {
            webView.loadUrl(getString(R.string.webview_offline_location));
        }
    }

    public void setTitleListener(TitleListener titleListener) {
        this.titleListener = titleListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onDestroy() {
        // Child views are removed before destroy, and the field is cleared so that onPause and
        // onResume skip it afterwards.
        if (webView != null) {
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Static nested class: it keeps only the Context passed in, not a reference to the fragment.
     */
    private static class UrlHandler extends Handler {
        private final Context context;

        public UrlHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            // The href arrives under the "url" key of the message data; nothing happens when it is
            // absent.
            String url = (String) msg.getData().get("url");
            if (url != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }
        }
    }

    /**
     * Receives the page title after each finished load.
     */
    public interface TitleListener {
        void onTitleReceived(String title);
    }
}
