/*
 * Robolectric tests of app start-up: the splash screen that fetches an auth token before opening
 * the main screen, the main screen's start-up services and its one-time tutorial, and switching
 * between bottom-navigation tabs. Each test begins from the Application returned by Host.start().
 * The helpers read that Application's shared preferences and its Robolectric shadow's record of
 * started activities and services. Tabs are checked by which visible fragment fills R.id.content.
 */
package com.solreto.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.Screens;
import com.solreto.services.AutomaticDeleteService;
import com.solreto.services.MigrationService;
import com.solreto.services.RegisterPushTokenService;
import com.solreto.ui.CouponsFragment;
import com.solreto.ui.DownloadsFragment;
import com.solreto.ui.GamesFragment;
import com.solreto.ui.KioskFragment;
import com.solreto.ui.MainActivity;
import com.solreto.ui.NewsFragment;
import com.solreto.ui.SplashActivity;
import com.solreto.ui.TutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launcher's splash, the main screen's start work and tabs, and the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Set in setUp; the helpers read its preferences and its shadow, so each test sees the
     * instance of its own start.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The offline test calls Host.start() a second time after Host.stopServer(), so that its
        // retry can reach the server again.
        app = Host.start();
    }

    /**
     * Reads the private "auth" preferences (mode 0); null means no token has been stored, which
     * the offline test relies on before its retry.
     */
    private String token() {
        return app.getSharedPreferences("auth", 0).getString("token", null);
    }

    /**
     * Drains the shadow's queue of started service intents, so each call returns only the services
     * started since the previous call; the main-screen test compares a first and a second start
     * this way.
     */
    private List<String> startedServices() {
        List<String> services = new ArrayList<>();
        // getNextStartedService() removes the intent it returns and gives null once the queue is
        // empty, which ends the loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(intent.getComponent().getClassName());
        }
        return services;
    }

    /**
     * Returns the visible fragment placed in R.id.content, or null when none is visible.
     */
    private Fragment shownTab(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            // Matching the container id alone is not enough when several tab fragments stay in the
            // manager; games keeps its instance across reselects, so only the visible one is the
            // tab on screen.
            if (fragment.getId() == R.id.content && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * Taps the bottom-navigation item with the given id, lets Host.waitFor run pending work with a
     * condition that is true at once, then returns the tab now shown.
     */
    private Fragment selectTab(MainActivity main, int itemId) {
        main.findViewById(R.id.bottom_navigation).findViewById(itemId).performClick();
        Host.waitFor(() -> true);
        return shownTab(main);
    }

    /**
     * First launch: the launcher intent resolves to the splash, which fetches and stores a token
     * and then opens the main screen. A second splash, with the token already stored, forwards to
     * the main screen and finishes.
     */
    @Test
    public void splashGetsTokenAndOpensMainAtOnceWhenItHasOne() {
        Intent launcher = Screens.launcher();
        Screens.assertStarts(SplashActivity.class, launcher);
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Screens.started(MainActivity.class);
        assertNotNull(token());

        // Only create() is driven here, so the main screen must be started and finish() called
        // during onCreate when a token exists.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, launcher).create().get();
        Screens.assertStarts(MainActivity.class, shadowOf(app).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }

    /**
     * With the server stopped the splash flips to child 1, the no-connection page, and stores no
     * token. Its retry action, pressed after the server is back, fetches the token and opens the
     * main screen.
     */
    @Test
    public void splashOfflineShowsNoConnectionAndItsRetryFetchesTheToken() throws Exception {
        Host.stopServer();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, Screens.launcher()).setup().get();
        ViewFlipper flipper = splash.findViewById(R.id.view_flipper);
        Host.waitFor(() -> flipper.getDisplayedChild() == 1);
        assertTrue(Screens.texts(flipper).contains(app.getString(R.string.notification_no_connection_title)));
        assertNull(token());

        // The server is restarted before the retry so that the token fetch can succeed.
        Host.start();
        Screens.click(flipper, app.getString(R.string.notification_no_connection_action));
        Screens.started(MainActivity.class);
        assertNotNull(token());
    }

    /**
     * First start of the main screen: three services start in this order, and the tutorial opens
     * because neither the migration nor the tutorial is marked done yet.
     */
    @Test
    public void mainStartsItsServicesAndTheTutorialUntilEachIsDone() {
        Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app)).setup();
        List<String> services = startedServices();
        assertEquals(Arrays.asList(RegisterPushTokenService.class.getName(), AutomaticDeleteService.class.getName(),
                MigrationService.class.getName()), services);
        // Robolectric only records started services, so the migration service is built and run by
        // hand; the later wait on the "migration" preference flag depends on this run.
        Robolectric.buildService(MigrationService.class, new Intent(app, MigrationService.class)).create().startCommand(0, 1);

        // The tutorial: one page per array item; the last one shows the Done button instead of the dots.
        TutorialActivity tutorial = Screens.next(TutorialActivity.class);
        // The title array's length is the page count; index length - 1 is the last page, where the
        // navigation flipper switches from child 0 to child 1.
        String[] titles = app.getResources().getStringArray(R.array.tutorial_titles);
        ViewPager pager = tutorial.findViewById(R.id.view_pager_intro);
        ViewFlipper navigation = tutorial.findViewById(R.id.view_flipper_navigation);
        assertEquals(titles.length, pager.getAdapter().getCount());
        assertTrue(Screens.texts(pager).containsAll(Arrays.asList(titles[0], app.getResources().getStringArray(R.array.tutorial_descriptions)[0])));
        assertEquals(0, navigation.getDisplayedChild());
        pager.setCurrentItem(titles.length - 1);
        Screens.shows(pager, titles[titles.length - 1]);
        assertEquals(1, navigation.getDisplayedChild());
        Screens.click(navigation, app.getString(R.string.button_done));
        assertTrue(tutorial.isFinishing());

        // Once the migration has run and the tutorial is done, the next start opens neither.
        Host.waitFor(() -> app.getSharedPreferences("preferences", 0).getBoolean("migration", false));
        // Second start: only the first two services of the first run are expected, so
        // MigrationService starts only while the flag is unset, and no tutorial activity is
        // queued.
        Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app)).setup();
        assertEquals(services.subList(0, 2), startedServices());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Each bottom-navigation item shows its own fragment type. Reselecting games returns the same
     * instance, while reselecting coupons builds a new one. The publications item shows the
     * KioskFragment that is also the first tab.
     */
    @Test
    public void eachTabShowsItsScreenAndReselectKeepsGamesButRenewsCoupons() {
        MainActivity main = Screens.startMain();
        assertTrue(shownTab(main) instanceof KioskFragment);
        assertTrue(selectTab(main, R.id.news) instanceof NewsFragment);
        assertTrue(selectTab(main, R.id.downloads) instanceof DownloadsFragment);
        Fragment games = selectTab(main, R.id.games);
        assertTrue(games instanceof GamesFragment);
        assertSame(games, selectTab(main, R.id.games));
        Fragment coupons = selectTab(main, R.id.coupons);
        assertTrue(coupons instanceof CouponsFragment);
        Fragment renewed = selectTab(main, R.id.coupons);
        assertTrue(renewed instanceof CouponsFragment);
        assertNotSame(coupons, renewed);
        assertTrue(selectTab(main, R.id.publications) instanceof KioskFragment);
    }
}
