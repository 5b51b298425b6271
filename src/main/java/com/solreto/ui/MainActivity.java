/*
 * Hosts bottom-tab navigation: each Tab's ordinal is its fragment position in TabsAdapter, and its
 * lowercase name is looked up as the menu item id, so a selected item maps back to a tab that
 * FragmentNavigator shows. onCreate restores navigator state, starts background services, opens
 * the tutorial once, and loads games and coupons depending on resources and preferences. The games
 * response supplies the Games tab URL and can switch to that tab. The coupons response replaces
 * the registered geofences with up to 99 coupon locations, nearest first when a location is known.
 * Bus events select tabs only while resumed.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.squareup.otto.Subscribe;

import com.solreto.api.ApiClient;
import com.solreto.api.CouponApi;
import com.solreto.api.GamesApi;
import com.solreto.wrappers.HandleHolder;
import com.solreto.auth.AuthHelper;
import com.solreto.auth.EventBusHelper;
import com.solreto.auth.GeofenceManager;
import com.solreto.auth.LocationHelper;
import com.solreto.auth.Preferences;
import com.solreto.models.Coupon;
import com.solreto.models.CouponLocation;
import com.solreto.models.Games;
import com.solreto.services.AutomaticDeleteService;
import com.solreto.services.MigrationService;
import com.solreto.services.RegisterPushTokenService;
import com.solreto.widget.FragmentNavigator;
import com.solreto.widget.TabProvider;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MainActivity extends AppCompatActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener,
        BottomNavigationView.OnNavigationItemReselectedListener {

    /**
     * Order matters twice: the ordinals are the positions createFragment switches on (PUBLICATIONS
     * 0 through COUPONS 5), and the lowercased names are looked up as id resources, e.g. GAMES
     * becomes games.
     */
    public enum Tab {
        PUBLICATIONS, NEWS, DOWNLOADS, HOMEPAGE, GAMES, COUPONS
    }

    /**
     * Resolves an id resource by name at runtime. getIdentifier returns 0 when no such id exists
     * and an exception gives -1, so callers treat any value of 0 or below as absent.
     */
    public int resourceIdOf(String identifier) {
        try {
            return getResources().getIdentifier(identifier, "id", getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    private static final Tab defaultTab = Tab.PUBLICATIONS;

    private FragmentNavigator navigator;

    private BottomNavigationView bottomNavigation;

    private Call<List<Coupon>> couponsCall;
    private Call<Games> gamesCall;
    /**
     * Set only by a successful games response and null until then; createFragment passes whatever
     * value it holds at the moment the Games fragment is built.
     */
    private String gamesUrl = null;

    /**
     * Builds fragments on demand for FragmentNavigator by position; any position outside 0 to 5
     * yields null.
     */
    private class TabsAdapter implements TabProvider {

        @Override
        public String getPageTitle(int position) {
            // Titles are the raw constant names, e.g. position 4 gives GAMES.
            return Tab.values()[position].toString();
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return new KioskFragment();

                case 1:
                    return new NewsFragment();

                case 2:
                    return new DownloadsFragment();

                case 3:
                    return HomeWebFragment.newInstance(MainActivity.this);

                case 4:
                    return GamesFragment.newInstance(AuthHelper.appendAuthParams(MainActivity.this, gamesUrl));

                case 5:
                    // The coupons page URL is the service_host string followed by a fixed path.
                    return CouponsFragment.newInstance(MainActivity.this.getString(R.string.service_host) + "/api/v4/web/coupons.html");

                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return Tab.values().length;
        }
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, MainActivity.class);
    }

    /**
     * Selects the bottom item named after the tab, e.g. GAMES looks up games, and skips both
     * missing ids and a navigation view that onCreate has not yet set. Selecting an item fires
     * onNavigationItemSelected, which opens the screen.
     */
    private void selectNavigationItem(Tab tab) {
        int itemId = resourceIdOf(tab.toString().toLowerCase());
        if (itemId <= 0 || bottomNavigation == null)
            return;

        bottomNavigation.setSelectedItemId(itemId);
    }

    /**
     * Removes every geofence registered under the manager's pending intent, then registers new
     * ones for the given coupons' locations.
     */
    private void registerCouponGeofences(List<Coupon> coupons, final Location userLocation) {
        // Update geofences
        GeofenceManager geofenceManager = GeofenceManager.getInstance(this);

        // Remove old geofences
        geofenceManager.removeGeofences(geofenceManager.getPendingIntent(this));

        List<CouponLocation> couponLocations = new ArrayList<>();
        for (Coupon coupon : coupons) {
            for (CouponLocation couponLocation : coupon.getLocations()) {
                // Each reference id joins the coupon and location ids, e.g. coupon 12 with
                // location 3 gives 12/3, and that string becomes the id passed to buildGeofence.
                couponLocation.setReferenceId(coupon.getId() + "/" + couponLocation.getId());
                couponLocations.add(couponLocation);
            }
        }

        // Sort by distance to user location
        if (userLocation != null) {
            // Sorts nearest first, recomputing both distances on every comparison. Without a user
            // location the server's order is kept.
            Collections.sort(couponLocations, new Comparator<CouponLocation>() {
                @Override
                public int compare(CouponLocation couponLocation1, CouponLocation couponLocation2) {
                    float distance1 = LocationHelper.distanceMeters(couponLocation1.getLatitude(), couponLocation1.getLongitude(), userLocation.getLatitude(), userLocation.getLongitude());
                    float distance2 = LocationHelper.distanceMeters(couponLocation2.getLatitude(), couponLocation2.getLongitude(), userLocation.getLatitude(), userLocation.getLongitude());
                    return Float.compare(distance1, distance2);
                }
            });
        }

        List<Geofence> geofences = new ArrayList<>();
        // At most 99 geofences are registered, below the platform limit of 100 per app. For
        // example, 150 locations keep the first 99 after sorting and drop the other 51.
        for (int i = 0; i < Math.min(99, couponLocations.size()); i++) {
            geofences.add(geofenceManager.buildGeofence(
                    couponLocations.get(i).getReferenceId(),
                    couponLocations.get(i).getLatitude(),
                    couponLocations.get(i).getLongitude()));
        }

        geofenceManager.addGeofences(this, geofences);
    }

    /**
     * Drops expired geofences, then loads coupons with the last known location. A failed lookup
     * passes null, which skips the distance sort; the success callback can also deliver null when
     * no location is cached.
     */
    private void requestLocationForCoupons() {
        GeofenceManager.removeExpiredGeofences(this);

        LocationHelper.getInstance(this).getLastLocationTask()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        loadCoupons(location);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        loadCoupons(null);
                    }
                });
    }

    /**
     * Cancels any earlier games call, so only the latest response can set gamesUrl or switch tabs.
     */
    private void loadGames() {
        if (gamesCall != null) {
            gamesCall.cancel();
        }

        gamesCall = ApiClient.create(GamesApi.class).getGames();
        gamesCall.enqueue(new Callback<Games>() {
            @Override
            public void onResponse(Call<Games> call, Response<Games> response) {
                // A failed or bodiless response leaves gamesUrl as it was.
                if (response.isSuccessful() && response.body() != null) {
                    Games games = response.body();
                    gamesUrl = games.getUrl();
                    // For promoted games the GAMES navigation item is selected, unless this screen
                    // is stopped with its state saved, where the fragment change would throw.
                    if (games.isPromoted() && !getSupportFragmentManager().isStateSaved()) {
                        selectNavigationItem(Tab.GAMES);
                    }
                }
            }

            @Override
            public void onFailure(Call<Games> call, Throwable t) {
                // Ignored
            }
        });
    }

    /**
     * Cancels a pending coupons call first. Only a successful, non-empty list reaches
     * registerCouponGeofences, so an error or an empty list leaves the existing geofences in
     * place.
     */
    private void loadCoupons(final Location location) {
        if (couponsCall != null) {
            couponsCall.cancel();
        }

        couponsCall = ApiClient.create(CouponApi.class).getCoupons();
        couponsCall.enqueue(new Callback<List<Coupon>>() {
            @Override
            public void onResponse(Call<List<Coupon>> call, Response<List<Coupon>> response) {
                if (response.isSuccessful() && response.body() != null && response.body().size() > 0) {
                    List<Coupon> coupons = response.body();
                    registerCouponGeofences(coupons, location);
                }
            }

            @Override
            public void onFailure(Call<List<Coupon>> call, Throwable t) {
                // Ignored
            }
        });
    }

    private void showSubscriptionsDialog() {
        SubscriptionsDialog.newInstance(null).show(getSupportFragmentManager(), "subscriptions");
    }

    /**
     * Only PUBLICATIONS and DOWNLOADS are mapped here, and every other tab is ignored. Selecting
     * an item goes through onNavigationItemSelected to openScreen.
     */
    private void selectTab(Tab tab) {
        switch (tab) {
            case PUBLICATIONS:
                bottomNavigation.setSelectedItemId(R.id.publications);
                break;

            case DOWNLOADS:
                bottomNavigation.setSelectedItemId(R.id.downloads);
                break;

            default:
                break;
        }
    }

    /**
     * The tab's ordinal is the same position that TabsAdapter.createFragment builds.
     */
    private void openScreen(Tab tab, boolean keepPosition) {
        navigator.showFragment(tab.ordinal(), keepPosition);
    }

    /**
     * Matches the item against every tab's id name. An unmatched item returns false, so the bottom
     * view does not mark it as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        for (Tab tab : Tab.values()) {
            if (item.getItemId() == resourceIdOf(tab.toString().toLowerCase())) {
                openScreen(tab, false);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setLogo(R.drawable.ic_logo_header);

        navigator = new FragmentNavigator(getSupportFragmentManager(), new TabsAdapter(), R.id.content);
        // Pairs with saveState in onSaveInstanceState.
        navigator.restoreState(savedInstanceState);

        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(this);
        bottomNavigation.setOnNavigationItemReselectedListener(this);

        // On a fresh start only, the default tab's fragment is shown directly when no homepage URL
        // is configured; in both cases the default tab's bottom item is then selected.
        if (savedInstanceState == null) {
            if (getString(R.string.homepage_url).isEmpty())
                navigator.showInitialFragment(defaultTab.ordinal());
            selectTab(defaultTab);
        }

        // Push token registration & automatic delete on startup
        startService(new Intent(this, RegisterPushTokenService.class));
        // Both services are started on every creation, including a recreation after a
        // configuration change.
        startService(new Intent(this, AutomaticDeleteService.class));

        // Perform app data migration (once)
        if (!Preferences.isMigrationDone(this))
            startService(new Intent(this, MigrationService.class));

        // Show tutorial (once)
        if (!Preferences.isTutorialShown(this)) {
            // The tutorial opens on top of this screen, which still finishes creating and loads
            // its data underneath.
            startActivity(TutorialActivity.createIntent(this));
        }

        // Show integrated games
        if (getResources().getBoolean(R.bool.enable_games)) loadGames();

        // Register geofences for related coupons
        if (getResources().getBoolean(R.bool.enable_coupons) && AuthHelper.isLoggedIn(this)
                && Preferences.isCouponsNotificationsEnabled(this)) {
            // Geofences need all three conditions: the coupons feature resource, a logged-in user
            // and enabled coupon notifications.
            requestLocationForCoupons();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Search depends on the visible fragment. On the coupons tab a logged-out user is sent to
        // login and a logged-in one to coupon search; on any other tab the general search opens.
        // Every branch still falls through to super.
        if (item.getItemId() == R.id.search) {
            if (navigator.getCurrentFragment() instanceof CouponsFragment) {
                // Handle logged in -> coupon search or not logged in -> login screen
                if (!AuthHelper.isLoggedIn(this)) {
                    startActivity(LoginActivity.createIntent(this));
                } else {
                    startActivity(CouponSearchActivity.createIntent(this));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            } else {
                startActivity(SearchActivity.createIntent(this));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        } else if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (item.getItemId() == R.id.subscriptions) {
            showSubscriptionsDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These calls are started only from onCreate, so they run on while another screen (the
        // tutorial, say) covers this one, and end with it.
        if (gamesCall != null) {
            gamesCall.cancel();
        }
        if (couponsCall != null) {
            couponsCall.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so onScreenChangeEvent never runs
        // while the screen is paused.
        EventBusHelper.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the navigator state that onCreate restores.
        navigator.saveState(outState);
    }

    /**
     * A bus event carrying a Tab selects its bottom item through selectTab, which acts only on the
     * publications and downloads tabs.
     */
    @Subscribe
    public void onScreenChangeEvent(HandleHolder handleHolder) {
        selectTab(handleHolder.getTab());
    }

    @Override
    public void onNavigationItemReselected(MenuItem item) {
        // Reselecting Homepage or Games reopens the screen with keepPosition true and Coupons with
        // false; reselecting any other tab does nothing.
        if (item.getItemId() == resourceIdOf("homepage")) {
            openScreen(Tab.HOMEPAGE, true);
        } else if (item.getItemId() == resourceIdOf("games")) {
            openScreen(Tab.GAMES, true);
        } else if (item.getItemId() == resourceIdOf("coupons")) {
            openScreen(Tab.COUPONS, false);
        }
    }
}
