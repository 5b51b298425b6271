/*
 * Robolectric tests for the notice shown when the phone enters a coupon's zone. The enter helper
 * builds the geofencing event by hand, with the transition, the marshalled geofences and the
 * location, and sends it through the PendingIntent that GeofenceManager registers, so the app's
 * own handling runs. Geofence ids have the form "coupon/location": "1/11" leads to coupons/1.html
 * with location_id=11, as the asserted URLs show. Each zone notifies at most once in 14 days,
 * using a time per id in the "geofences" preferences, and only for a logged-in user with coupon
 * notices on and a coupon the server knows.
 */
package com.solreto.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.Screens;
import com.solreto.auth.GeofenceManager;
import com.solreto.auth.Preferences;
import com.solreto.ui.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The coupon notice when the phone enters a coupon's zone. */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        notifications = app.getSystemService(NotificationManager.class);
    }

    /**
     * Play services' part: it fills the geofencing event (transition, the triggering geofences
     * marshalled as it marshals them, the location) into the app's PendingIntent and sends it.
     */
    private void enter(String... ids) throws Exception {
        // Each geofence is written to a Parcel and marshalled to bytes, the form the geofence list
        // extra carries; the parcel is recycled after each one.
        ArrayList<byte[]> list = new ArrayList<>();
        for (String id : ids) {
            // All zones share one point, since the app decides by the id; the location below uses
            // the same point.
            Geofence geofence = GeofenceManager.getInstance(app).buildGeofence(id, 46.4983, 11.3548);
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            list.add(parcel.marshall());
            parcel.recycle();
        }
        Location location = new Location("fused");
        location.setLatitude(46.4983);
        location.setLongitude(11.3548);
        Intent event = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
        // Sending through the app's own PendingIntent makes the app handle it as a real event;
        // idling the main looper then runs what was posted to it.
        GeofenceManager.getInstance(app).getPendingIntent(app).send(app, 0, event);
        shadowOf(app.getMainLooper()).idle();
    }

    /** The title of the one notice, once it is there. */
    private String notice() {
        // Waits until exactly one notice exists, so a second notice would make this wait fail
        // rather than pass.
        Host.waitFor(() -> shadowOf(notifications).size() == 1);
        return shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString();
    }

    @Test
    public void enteringACouponZoneNotifiesOnceIn14Days() throws Exception {
        Screens.login("anna@example.com", "secret123");
        enter("1/11");
        assertEquals(app.getString(R.string.coupon_nearby, "10% off at Cafe Central"), notice());
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        // The content intent holds a stack of intents; index 1, the top, opens the coupon's page
        // in WebViewActivity.
        Intent[] opens = shadowOf(notice.contentIntent).getSavedIntents();
        Screens.assertStarts(WebViewActivity.class, opens[1]);
        String url = opens[1].getStringExtra("URL");
        assertTrue(url, url.startsWith(app.getString(R.string.service_host) + "/api/v4/web/coupons/1.html?app_key="));
        assertTrue(url, url.endsWith("&location_id=11"));
        assertTrue(Screens.http("GET", url, null).contains("(you are here)"));

        // Entering 1/11 again within 14 days makes no notice, so once 2/21's notice appears it is
        // the only one there.
        notifications.cancelAll();
        enter("1/11");
        enter("2/21");
        assertEquals(app.getString(R.string.coupon_nearby, "Free hour of bike rental"), notice());

        // After 14 days the zone notifies again.
        notifications.cancelAll();
        // The stored time is in seconds; setting it 15 days back (15 * 24 * 3600 = 1,296,000 s)
        // puts it past the 14-day window.
        app.getSharedPreferences("geofences", 0).edit().putLong("1/11", System.currentTimeMillis() / 1000 - 15 * 24 * 3600).commit();
        enter("1/11");
        assertEquals(app.getString(R.string.coupon_nearby, "10% off at Cafe Central"), notice());
    }

    @Test
    public void twoZonesEnteredTogetherNotifyBoth() throws Exception {
        Screens.login("anna@example.com", "secret123");
        enter("1/12", "2/21");
        // Notices are identified by coupon id, 1 and 2 here, so two zones entered in one event
        // each get their own.
        Host.waitFor(() -> shadowOf(notifications).size() == 2);
        // Each notice has its coupon's id and opens that coupon's page.
        String first = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntents()[1].getStringExtra("URL");
        String second = shadowOf(shadowOf(notifications).getNotification(2).contentIntent).getSavedIntents()[1].getStringExtra("URL");
        assertTrue(first, first.contains("/coupons/1.html?") && first.endsWith("&location_id=12"));
        assertTrue(second, second.contains("/coupons/2.html?") && second.endsWith("&location_id=21"));
    }

    @Test
    public void noNoticeLoggedOutWithNoticesOffOrForAnUnknownCoupon() throws Exception {
        // Three entries that must not notify: logged out, coupon notices off, and coupon 9, which
        // the server does not know.
        Screens.anonymous();
        enter("1/11");
        Screens.login("anna@example.com", "secret123");
        Preferences.setCouponsNotificationsEnabled(app, false);
        enter("1/12");
        Preferences.setCouponsNotificationsEnabled(app, true);
        enter("9/91");
        // The known coupon last: once its notice is there, the others had their chance.
        enter("2/21");
        assertEquals(app.getString(R.string.coupon_nearby, "Free hour of bike rental"), notice());
    }
}
