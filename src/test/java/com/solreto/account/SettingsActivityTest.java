/*
 * Robolectric tests for the settings screen: login state, logout, registration and OAuth sign-in
 * through web pages, the automatic-delete choice, the entries that open other screens, vouchers
 * and the purchases list. open() builds the activity through a kept controller, so a test can
 * pause and resume it to make the screen show a login that happened in another activity. Web flows
 * are played by posting the page's form with Screens.post and handing the redirect's Location to
 * the WebView's client, as a browser would. Login state is checked on the view_flipper_profile
 * child, on AuthHelper and on what the server returns for the stored token.
 */
package com.solreto.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.Screens;
import com.solreto.adapter.MagazineAdapter;
import com.solreto.auth.AuthHelper;
import com.solreto.auth.Preferences;
import com.solreto.models.Magazine;
import com.solreto.ui.DeviceSettingsActivity;
import com.solreto.ui.LoginActivity;
import com.solreto.ui.PurchasesActivity;
import com.solreto.ui.RegisterActivity;
import com.solreto.ui.SettingsActivity;
import com.solreto.ui.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** SettingsActivity: account state, logout, registration, voucher, purchases and the other entries. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    /**
     * Kept beside the activity so tests can call pause().resume() after a login made in another
     * screen.
     */
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    /** Opens the settings as MainActivity's menu does. */
    private void open() {
        controller = Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup();
        settings = controller.get();
    }

    /**
     * Displayed child of the profile flipper: 0 while logged out, 1 while logged in, as the tests
     * use it.
     */
    private int account() {
        return ((ViewFlipper) settings.findViewById(R.id.view_flipper_profile)).getDisplayedChild();
    }

    /**
     * Clicks the button and returns the intent that Screens.started gives for the expected
     * activity type, so callers can read its extras.
     */
    private Intent tap(int button, Class<?> type) {
        settings.findViewById(button).performClick();
        return Screens.started(type);
    }

    @Test
    public void logoutFetchesAnAnonymousToken() throws Exception {
        String userToken = Screens.login("anna@example.com", "secret123");
        open();
        assertEquals(1, account());

        // Logout needs the server: offline, it shows the no-connection toast and the account part
        // keeps showing the user.
        Host.stopServer();
        settings.findViewById(R.id.button_logout).performClick();
        Host.waitFor(() -> app.getString(R.string.notification_no_connection_description).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, account());

        // Once the server is back, logout replaces the user's token with a new anonymous one,
        // which may still read publications (200) but not user.json (401).
        Host.start();
        settings.findViewById(R.id.button_logout).performClick();
        Host.waitFor(() -> account() == 0);
        assertEquals(app.getString(R.string.settings_account_logout_confirmation), ShadowToast.getTextOfLatestToast());
        assertFalse(AuthHelper.isLoggedIn(app));
        assertNotEquals(userToken, AuthHelper.getToken(app));
        assertTrue(Screens.api("GET", "publications.json", null).startsWith("200"));
        assertTrue(Screens.api("GET", "user.json", null).startsWith("401"));
    }

    @Test
    public void registrationPageLogsInTheNewUser() throws Exception {
        String token = Screens.anonymous();
        open();
        assertEquals(0, account());
        // While logged out the login button starts LoginActivity; the registration entry is
        // clicked on the settings screen itself.
        tap(R.id.button_login, LoginActivity.class);

        settings.findViewById(R.id.button_registration).performClick();
        RegisterActivity register = Screens.next(RegisterActivity.class);
        WebView webView = register.findViewById(R.id.web_view);
        String url = Screens.page(webView);
        // The register URL carries the app key and the current anonymous token as its query, and
        // the test server answers it with the registration form.
        assertTrue(url, url.startsWith(app.getString(R.string.register_url) + "?app_key=" + app.getString(R.string.app_key) + "&token=" + token));
        assertTrue(Screens.http("GET", url, null).contains("<form method=\"post\" action=\"/api/v4/web/register.html\">"));

        // The browser posts the form and is sent on to the login result, which the app captures.
        HttpURLConnection post = Screens.post(app.getString(R.string.service_host) + "/api/v4/web/register.html",
                Uri.parse(url).getEncodedQuery() + "&first_name=Clara&last_name=Moser&email=clara%40example.com&password=edelweiss8");
        assertEquals(302, post.getResponseCode());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A login result from another host is not taken.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://example.org/api/v4/external_login/success?token=x"));
        assertFalse(register.isFinishing());

        // The redirect's Location is the success URL on the service host; the client takes it,
        // stores the new user's token and finishes the register screen.
        assertTrue(client.shouldOverrideUrlLoading(webView, post.getHeaderField("Location")));
        assertTrue(register.isFinishing());
        assertTrue(AuthHelper.isLoggedIn(app));
        assertTrue(Screens.api("GET", "user.json", null).contains("\"email\":\"clara@example.com\""));
        // The settings screen was left behind during registration; pausing and resuming it
        // refreshes the account part to the logged-in view.
        controller.pause().resume();
        assertEquals(1, account());
    }

    @Test
    public void oauthSignInLogsInAKnownUserOnly() throws Exception {
        Screens.anonymous();
        open();
        // Screens.open launches the LoginActivity from the intent settings started, so its OAuth
        // button can be tapped.
        LoginActivity login = Screens.open(LoginActivity.class, tap(R.id.button_login, LoginActivity.class));
        assertEquals(View.VISIBLE, login.findViewById(R.id.layout_login_oauth).getVisibility());
        login.findViewById(R.id.button_login_oauth).performClick();
        WebViewActivity web = Screens.next(WebViewActivity.class);
        WebView webView = web.findViewById(R.id.web_view);
        String url = Screens.page(webView);
        assertEquals(app.getString(R.string.oauth_url), url);
        assertTrue(Screens.http("GET", url, null).contains("<form method=\"post\" action=\"/api/v4/web/sign_in.html\">"));

        // Wrong credentials get a 401 with the message in the error stream, and the app stays
        // logged out.
        HttpURLConnection wrong = Screens.post(url, "email=anna%40example.com&password=wrong");
        assertEquals(401, wrong.getResponseCode());
        assertTrue(new String(wrong.getErrorStream().readAllBytes(), StandardCharsets.UTF_8).contains("Wrong e-mail address or password."));
        assertFalse(AuthHelper.isLoggedIn(app));

        HttpURLConnection right = Screens.post(url, "email=anna%40example.com&password=secret123");
        // The correct sign-in redirects to a URL the client takes, closing the web screen and
        // storing anna's token.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, right.getHeaderField("Location")));
        assertTrue(web.isFinishing());
        assertTrue(Screens.api("GET", "user.json", null).contains("\"email\":\"anna@example.com\""));
        controller.pause().resume();
        assertEquals(1, account());
    }

    @Test
    public void automaticDeleteChoiceIsStored() {
        open();
        Spinner spinner = settings.findViewById(R.id.spinner_automatic_delete);
        assertEquals(2, spinner.getSelectedItemPosition()); // the default, 14 days

        // Position 3 stands for 30 days; the choice reaches Preferences, and a newly opened
        // settings screen shows it selected again.
        spinner.setSelection(3);
        Host.waitFor(() -> Preferences.getMagazineExpiry(app) == 30);
        open();
        assertEquals(3, ((Spinner) settings.findViewById(R.id.spinner_automatic_delete)).getSelectedItemPosition());
    }

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        open();
        tap(R.id.button_purchases, PurchasesActivity.class);
        // Both entries open DeviceSettingsActivity; only the "TYPE" extra decides which list it
        // shows.
        Intent push = tap(R.id.button_push, DeviceSettingsActivity.class);
        assertEquals(DeviceSettingsActivity.SettingsType.NOTIFICATIONS_COUPONS, push.getSerializableExtra("TYPE"));
        assertEquals(DeviceSettingsActivity.SettingsType.DOWNLOADS, tap(R.id.button_downloads, DeviceSettingsActivity.class).getSerializableExtra("TYPE"));

        // Each row holds the button to click, the expected title string and the expected URL
        // string.
        int[][] pages = {{R.id.button_imprint, R.string.settings_about_imprint, R.string.imprint_url},
                {R.id.button_agb, R.string.settings_about_agb, R.string.agb_url}};
        for (int[] page : pages) {
            settings.findViewById(page[0]).performClick();
            WebViewActivity web = Screens.next(WebViewActivity.class);
            assertEquals(app.getString(page[1]), web.getSupportActionBar().getTitle());
            String url = Screens.page(web.findViewById(R.id.web_view));
            assertEquals(app.getString(page[2]), url);
            // The same URL is also fetched from the test server, which must answer 200.
            assertTrue(Screens.http("GET", url, null).startsWith("200"));
        }
    }

    @Test
    public void voucherBuysTheIssueThatPurchasesThenList() throws Exception {
        Screens.anonymous();
        open();
        settings.findViewById(R.id.button_voucher).performClick();
        Dialog dialog = Screens.dialog(settings, "voucher");

        // An already used code brings the server's message and leaves the dialog open.
        Screens.submit(dialog, R.id.edit_text_code, "GIFT-USED");
        Host.waitFor(() -> "This voucher code has already been used.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());

        // A valid code closes the dialog once the server accepts it; the issue is then owned by
        // this install's token.
        Screens.submit(dialog, R.id.edit_text_code, "GIFT-105-A");
        Host.waitFor(() -> !dialog.isShowing());

        settings.findViewById(R.id.button_purchases).performClick();
        PurchasesActivity purchases = Screens.next(PurchasesActivity.class);
        // Child 1 is the list; the bought issue is the only item, with id 105.
        Host.waitFor(() -> ((ViewFlipper) purchases.findViewById(R.id.view_flipper)).getDisplayedChild() == 1);
        MagazineAdapter adapter = (MagazineAdapter) ((androidx.recyclerview.widget.RecyclerView) purchases.findViewById(R.id.recycler_view)).getAdapter();
        assertEquals(1, adapter.getItemCount());
        assertEquals(105, ((Magazine) adapter.getItems().get(0)).getId());
    }

    @Test
    public void purchasesShowEmptyAndErrorStates() throws Exception {
        Screens.anonymous();
        // With no purchases the notice is the empty one and offers no retry action.
        List<String> empty = purchasesNotice();
        assertTrue(empty.contains(app.getString(R.string.purchases_empty_title)));
        assertFalse(empty.contains(app.getString(R.string.notification_server_error_action)));

        // A token the server does not accept turns the same screen into the server-error notice.
        app.getSharedPreferences("auth", 0).edit().putString("token", "not-a-token").commit();
        assertTrue(purchasesNotice().contains(app.getString(R.string.notification_server_error_title)));

        // Offline, the notice turns into the no-connection one.
        Host.stopServer();
        assertTrue(purchasesNotice().contains(app.getString(R.string.notification_no_connection_title)));
    }

    /** Opens the purchases and returns the texts of the notice it ends on. */
    private List<String> purchasesNotice() {
        // Child 2 is the notice view, so this waits for any of the three notices the test checks.
        PurchasesActivity purchases = Robolectric.buildActivity(PurchasesActivity.class, PurchasesActivity.createIntent(app)).setup().get();
        Host.waitFor(() -> ((ViewFlipper) purchases.findViewById(R.id.view_flipper)).getDisplayedChild() == 2);
        return Screens.texts(purchases.findViewById(R.id.notification_view));
    }
}
