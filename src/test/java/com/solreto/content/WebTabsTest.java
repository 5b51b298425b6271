/*
 * Checks the main activity's tabs and the screens that load server pages into web views. Each test
 * selects a bottom navigation item or starts an activity, then reads the loaded address with
 * Screens.page. It compares that address with the path built by web and the query built by auth,
 * and fetches it with Screens.http to check the content. The login state comes from
 * Screens.anonymous or Screens.login before the activity is built, so the token that auth reads is
 * the one the activity used.
 */
package com.solreto.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.Screens;
import com.solreto.ui.CouponSearchActivity;
import com.solreto.ui.LoginActivity;
import com.solreto.ui.MainActivity;
import com.solreto.ui.ScannerActivity;
import com.solreto.ui.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The games and coupons tabs, the coupon search and the QR scanner: server pages in web views. */
@RunWith(RobolectricTestRunner.class)
public class WebTabsTest {
    /**
     * Replaced by Host.start before every test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
    }

    /**
     * The activity is fully set up first; only then is the tab selected through the bottom
     * navigation view.
     */
    private static MainActivity mainOnTab(int item) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        return main;
    }

    /** The auth parameters as the app appends them. */
    private String auth() {
        // Reads the token from the auth preferences at call time, so it must run after the login
        // step; a missing token is concatenated as the text null. Nothing follows device=, and
        // callers compare with startsWith, so any value the app appends there is ignored.
        return "app_key=" + app.getString(R.string.app_key) + "&token=" + app.getSharedPreferences("auth", 0).getString("token", null) + "&device=";
    }

    private String web(String page) {
        // Builds a web page address under the service host from the app's resources. For example,
        // web("games.html?") is the service host followed by /api/v4/web/games.html?.
        return app.getString(R.string.service_host) + "/api/v4/web/" + page;
    }

    @Test
    public void gamesTabShowsTheGamesPage() throws Exception {
        Screens.anonymous();
        MainActivity main = mainOnTab(R.id.games);
        String url = Screens.page(main.findViewById(R.id.container_games));
        // The URL doubles as the assertion message, so a mismatch prints it.
        assertTrue(url, url.startsWith(web("games.html?" + auth())));
        // Fetching the same address directly must return the games page.
        assertTrue(Screens.http("GET", url, null).contains("Sudoku"));
    }

    @Test
    public void gamesAnswerAfterTheScreenIsLeftShowsOnReturn() throws Exception {
        Screens.anonymous();
        // Shown without idling, so that no answer comes in between (setup's visible() idles).
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        ((BottomNavigationView) controller.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.games);
        // The user leaves before the games' address comes: the state is saved.
        controller.pause().stop();
        // Host.waitFor lets the pending answer be handled while the activity is stopped, until the
        // games fragment exists in its container.
        Host.waitFor(() -> controller.get().getSupportFragmentManager().findFragmentById(R.id.container_games) != null);
        controller.start().resume();
        // After resuming, the games page shows from the answer that came while the activity was
        // stopped.
        assertTrue(Screens.page(controller.get().findViewById(R.id.container_games)).startsWith(web("games.html?")));
    }

    @Test
    public void promotedGamesAreSelectedThoughTheTutorialCoversTheMainScreen() throws Exception {
        // The served games answer is rewritten so that every promoted flag is true.
        Screens.serve("games.json", data -> data.replace("\"promoted\": false", "\"promoted\": true"));
        Screens.anonymous();
        // The tutorial covers the main screen before the answers come.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().pause();
        BottomNavigationView navigation = controller.get().findViewById(R.id.bottom_navigation);
        // The activity was paused before any answer was handled, yet the games item must still end
        // up selected.
        Host.waitFor(() -> navigation.getSelectedItemId() == R.id.games);
    }

    @Test
    public void couponsAskForLoginWhenLoggedOut() throws Exception {
        Screens.anonymous();
        MainActivity main = mainOnTab(R.id.coupons);
        // Logged out, the coupons tab shows the not-logged-in notice, and its action starts
        // LoginActivity.
        Screens.shows(main.getWindow().getDecorView(), app.getString(R.string.notification_not_logged_in_title));
        Screens.click(main.getWindow().getDecorView(), app.getString(R.string.notification_not_logged_in_action));
        Screens.started(LoginActivity.class);

        // The search menu on this tab also leads to login rather than to the coupon search.
        shadowOf(main).clickMenuItem(R.id.search);
        Screens.started(LoginActivity.class);
    }

    @Test
    public void couponsPageAndCouponSearchWhenLoggedIn() throws Exception {
        Screens.login("anna@example.com", "secret123");
        MainActivity main = mainOnTab(R.id.coupons);
        String url = Screens.page(main.findViewById(R.id.container_coupons));
        assertTrue(url, url.startsWith(web("coupons.html?" + auth())));
        // The coupons address also carries a locale parameter, en here.
        assertTrue(url, url.contains("&locale=en"));
        assertTrue(Screens.http("GET", url, null).contains("10% off at Cafe Central"));

        // A page script opens a window with no link under the touch point: nothing opens.
        WebView web = main.findViewById(R.id.container_coupons).findViewById(R.id.web_view);
        // The hit test result is an unknown type with no extra, so the new window has no link to
        // follow.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        // Cleared first, so the null read below proves that onCreateWindow started nothing.
        shadowOf(app).clearNextStartedActivities();
        // false tells the WebView that no new window was created.
        assertFalse(shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, null));
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(main).clickMenuItem(R.id.search);
        Activity search = Screens.next(CouponSearchActivity.class);
        EditText field = search.findViewById(R.id.edit_text_search);
        field.setText("bike");
        // IME_ACTION_SEARCH on the field starts the coupon search.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        String results = Screens.page(search.findViewById(R.id.container));
        // The query parameter comes first, before the auth parameters.
        assertTrue(results, results.startsWith(web("coupon_filters.html?q=bike&" + auth())));
        String html = Screens.http("GET", results, null);
        assertTrue(html.contains("Free hour of bike rental"));
        // The filtered page holds the bike coupon but not the cafe coupon that the coupons page
        // lists.
        assertFalse(html.contains("Cafe Central"));
    }

    @Test
    public void scannedCouponCodeOpensItsPage() throws Exception {
        Screens.login("anna@example.com", "secret123");
        // Both the camera permission and the camera feature are set before the tab is built and
        // the QR button is awaited.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        MainActivity main = mainOnTab(R.id.coupons);
        // Both presence and visibility are checked, since the button may be absent or hidden when
        // the tab first shows.
        Host.waitFor(() -> main.findViewById(R.id.fab_qr) != null && main.findViewById(R.id.fab_qr).isShown());
        main.findViewById(R.id.fab_qr).performClick();
        ScannerActivity scanner = Screens.next(ScannerActivity.class);

        shadowOf(scanner).clearNextStartedActivities();
        // An address without the qr_url* prefix starts nothing.
        scanner.onQRCodeRead("https://example.org/not-ours", null);
        assertNull(shadowOf(scanner).getNextStartedActivity());
        // With the prefix, a code on the service host opens WebViewActivity with the auth
        // parameters appended after its own query, and the scanner finishes.
        scanner.onQRCodeRead("qr_url*" + web("coupons.html?id=7"), null);
        Intent opened = Screens.started(WebViewActivity.class);
        assertTrue(opened.getStringExtra("URL"), opened.getStringExtra("URL").startsWith(web("coupons.html?id=7&" + auth())));
        assertTrue(scanner.isFinishing());

        // Another host's code opens without the user's token or location.
        scanner = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // The same prefix with another host opens the address unchanged, with nothing appended.
        scanner.onQRCodeRead("qr_url*https://example.org/offer?id=7", null);
        assertEquals("https://example.org/offer?id=7", Screens.started(WebViewActivity.class).getStringExtra("URL"));
    }
}
