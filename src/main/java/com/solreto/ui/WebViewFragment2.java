/*
 * Hosts a WebView that loads the URL from its arguments, sending the device language and an
 * app-specific User-Agent, or a bundled offline page when there is no network. Its WebViewClient
 * sends mailto, tel, magazine deep links, external-login results and outside links to other
 * handlers instead of loading them. Depending on the INTERNAL flag, http(s) pages either open
 * externally or stay in the view. onPause and onResume forward to the WebView, and onDestroy tears
 * it down and clears the field. Load errors switch to the offline page only while the network is
 * down.
 */
package com.solreto.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.solreto.auth.AuthHelper;
import com.solreto.models.AuthToken;
import com.keepinmind.altoadige.R;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewFragment2 extends Fragment {

    private WebView webView;

    /**
     * Requires a non-null ConnectivityManager and an active network that is both available and
     * connected or connecting; any missing piece gives false.
     */
    private boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        } else {
            return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isAvailable() && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting();
        }
    }

    /**
     * getActivity().finish() runs whether or not a token could be parsed from the URL.
     */
    private void handleExternalLogin(String url) {
        AuthToken token = AuthHelper.parseAuthToken(url);
        if (token != null) {
            AuthHelper.saveToken(getActivity(), token);
        }
        getActivity().finish();
    }

    /**
     * Without TYPE in the arguments, onViewCreated reads it as -1, which turns off external-login
     * handling.
     */
    public static WebViewFragment2 newInstance(String url, boolean clearCookies, boolean internal) {
        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        bundle.putBoolean("CLEAR_COOKIES", clearCookies);
        bundle.putBoolean("INTERNAL", internal);
        WebViewFragment2 webViewFragment = new WebViewFragment2();
        webViewFragment.setArguments(bundle);
        return webViewFragment;
    }

    /**
     * TYPE 2 enables the external-login check in handleUrl.
     */
    public static WebViewFragment2 newInstance(String url, boolean clearCookies, boolean internal, int type) {
        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        bundle.putBoolean("CLEAR_COOKIES", clearCookies);
        bundle.putBoolean("INTERNAL", internal);
        bundle.putInt("TYPE", type);
        WebViewFragment2 webViewFragment = new WebViewFragment2();
        webViewFragment.setArguments(bundle);
        return webViewFragment;
    }

    /**
     * Hands the numeric id parsed from a deep link to PrepareMagazineActivity.
     */
    private void openMagazine(int magazineId) {
        startActivity(PrepareMagazineActivity.createIntent(getContext(), magazineId));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * The WebView resumes before super here, the reverse of onPause, where super runs first.
     */
    @Override
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }

    /**
     * From API 21 the asynchronous removeAllCookies is used with no callback; older versions use
     * the synchronous removeAllCookie.
     */
    public void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // loginHost is the host of the starting URL. handleUrl later requires a login-success URL
        // to have that same host.
        final String url = getArguments().getString("URL");
        boolean clearCookies = getArguments().getBoolean("CLEAR_COOKIES", false);
        final boolean internal = getArguments().getBoolean("INTERNAL", false);
        final int type = getArguments().getInt("TYPE", -1);
        final String loginHost = url != null ? Uri.parse(url).getHost() : null;
        // Cookies are cleared before the first load, so that load runs without earlier cookies.
        if (clearCookies) {
            clearCookies();
        }
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        this.webView = (WebView) view.findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            // The request-based overload is called on API 24 and later, and the String one on
            // older versions; both reach the same handleUrl.
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                return handleUrl(webView, request.getUrl().toString());
            }

            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return handleUrl(webView, url);
            }

            // Returning true stops the WebView from loading the URL itself. The checks run in this
            // order: mailto goes to SENDTO, tel to DIAL, then deep links, then type 2 login
            // success, then non-http schemes are swallowed. http(s) links open externally unless
            // internal is set. When internal is set, close_window=true finishes getActivity() and anything
            // else loads in place. While getView() is null or isAdded() is false, everything loads normally.
            private boolean handleUrl(WebView webView, String url) {
                if (WebViewFragment2.this.getView() == null || !WebViewFragment2.this.isAdded()) {
                    return false;
                }
                Intent intent;
                // The pattern comes from a string resource and is compiled on every call. Group 1
                // must capture digits, because it is passed to Integer.parseInt.
                Pattern pattern = Pattern.compile(WebViewFragment2.this.getContext().getString(R.string.deep_linking_parsing_regex));
                Matcher matcher = pattern.matcher(url);
                if (!url.startsWith("mailto:")) {
                    if (!url.startsWith("tel:")) {
                        // Needs both a regex match and the configured deep-link host somewhere in
                        // the URL.
                        if (matcher.find() && url.contains(WebViewFragment2.this.getString(R.string.deep_linking_host))) {
                            WebViewFragment2.this.openMagazine(Integer.parseInt(matcher.group(1)));
                            return true;
                        } else if (type == 2 && url.contains("external_login/success")
                                && loginHost != null && loginHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
                            WebViewFragment2.this.handleExternalLogin(url);
                            return true;
                        } else if (!url.startsWith("http")) {
                            return true;
                        } else {
                            if (!internal) {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            } else if (!url.contains("close_window=true")) {
                                return false;
                            } else {
                                WebViewFragment2.this.getActivity().finish();
                                return true;
                            }
                        }
                    } else {
                        intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    }
                } else {
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                }
                WebViewFragment2.this.startActivity(intent);
                return true;
            }

            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

            // An error while the network is up leaves the page as it is; only an error while
            // offline replaces it with the offline page.
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                if (WebViewFragment2.this.getView() != null && WebViewFragment2.this.isAdded() && !WebViewFragment2.this.isNetworkAvailable(WebViewFragment2.this.getContext())) {
                    WebViewFragment2.this.webView.loadUrl(WebViewFragment2.this.getString(R.string.webview_offline_location));
                }
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            // Each finished page scrolls back to the top and shows the WebView, and the progress
            // bar is hidden until the next onPageStarted.
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.scrollTo(0, 0);
                WebViewFragment2.this.webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Requests to the consent manager host get an empty page
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || !"quantcast.mgr.consensu.org".equals(request.getUrl().getHost())) {
                    return super.shouldInterceptRequest(view, request);
                }
                Log.d("shouldInterceptRequest", request.getUrl().toString());
                // A zero-length HTML body stands in for the intercepted response.
                return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
        });
        // Accept-Language carries just the language code of the default locale. The User-Agent is
        // added only while the fragment is attached, because getString needs a context. Offline,
        // the bundled page loads instead, again only when attached.
        if (isNetworkAvailable(getActivity())) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Accept-Language", Locale.getDefault().getLanguage());
            if (isAdded()) {
                String userAgent = getString(R.string.app_key) + "-App";
                headers.put("User-Agent", userAgent);
            }
            webView.loadUrl(url, headers);
        } else if (isAdded()) {
            webView.loadUrl(getString(R.string.webview_offline_location));
        }
    }

    /**
     * The view ids used in onViewCreated, progress_bar and web_view, come from this layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    /**
     * removeAllViews runs before destroy. The field is then nulled so that the null checks in onPause
     * and onResume skip the destroyed view.
     */
    @Override
    public void onDestroy() {
        if (this.webView != null) {
            this.webView.removeAllViews();
            this.webView.destroy();
            this.webView = null;
        }
        super.onDestroy();
    }
}
