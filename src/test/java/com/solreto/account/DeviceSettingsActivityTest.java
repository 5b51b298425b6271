/*
 * Tests the device settings screen on the local server in three cases: push publications,
 * downloads with the connection switch, and recovery from no connection. Each test opens the
 * screen for one settings type, waits for the flipper's child, taps rows and leaves with the home
 * button. It then checks what the server keeps under the push token.
 */
package com.solreto.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.Screens;
import com.solreto.auth.DeviceStore;
import com.solreto.auth.Preferences;
import com.solreto.ui.DeviceSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** DeviceSettingsActivity: publication switches for push and downloads, sent to the server on leaving. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        Screens.anonymous();
        // The push token is stored before the screen opens, so the device it sends is kept under
        // this token and Screens.device can read it back.
        Host.pushToken("fcm-device-1");
    }

    private DeviceSettingsActivity open(DeviceSettingsActivity.SettingsType type) {
        return Robolectric.buildActivity(DeviceSettingsActivity.class, DeviceSettingsActivity.createIntent(app, type)).setup().get();
    }

    private static int shown(DeviceSettingsActivity screen) {
        // The tests wait for child 1 when the publications are shown and for child 2 when the
        // no-connection notification is shown.
        return ((ViewFlipper) screen.findViewById(R.id.view_flipper)).getDisplayedChild();
    }

    @Test
    public void pushPublicationsAreSentOnLeaving() {
        DeviceSettingsActivity screen = open(DeviceSettingsActivity.SettingsType.NOTIFICATIONS_COUPONS);
        Host.waitFor(() -> shown(screen) == 1);
        LinearLayout publications = screen.findViewById(R.id.device_settings_publications);
        assertEquals(Arrays.asList("Morning Post", "Evening Courier", "Alpine Monthly"), Screens.texts(publications));

        // Rows follow the order of the texts checked above, so rows 0 and 2 select the first and
        // third publications, which are expected back as ids 1 and 3.
        publications.getChildAt(0).performClick();
        publications.getChildAt(2).performClick();
        shadowOf(screen).clickMenuItem(android.R.id.home);

        Host.waitFor(() -> Screens.device("fcm-device-1").contains("\"publication_ids\":[1,3]"));
        assertEquals(Arrays.asList(1, 3), DeviceStore.loadDevice(app).getPublicationIds());
    }

    @Test
    public void downloadsStoreWifiOnlyAndTheirPublications() {
        DeviceSettingsActivity screen = open(DeviceSettingsActivity.SettingsType.DOWNLOADS);
        Host.waitFor(() -> shown(screen) == 1);

        screen.findViewById(R.id.data_connection_switch_compat).performClick();
        // The switch is stored at once, before leaving; only the publications wait for the home
        // button.
        assertEquals(1, Preferences.getDataConnectionType(app));
        ((LinearLayout) screen.findViewById(R.id.device_settings_publications)).getChildAt(1).performClick();
        shadowOf(screen).clickMenuItem(android.R.id.home);

        Host.waitFor(() -> Screens.device("fcm-device-1").contains("\"download_publication_ids\":[2]"));
        // Choosing downloads leaves the push publications empty.
        assertTrue(Screens.device("fcm-device-1").contains("\"publication_ids\":[]"));
    }

    @Test
    public void offlineShowsNoConnectionUntilRetried() throws Exception {
        // The server is off before the screen loads, so the screen's first request fails.
        Host.stopServer();
        DeviceSettingsActivity screen = open(DeviceSettingsActivity.SettingsType.NOTIFICATIONS);
        Host.waitFor(() -> shown(screen) == 2);
        assertTrue(Screens.texts(screen.findViewById(R.id.notification_view)).contains(app.getString(R.string.notification_no_connection_title)));

        // The fresh server keeps none of the earlier data, so a new anonymous token is saved
        // before the retry.
        Host.start();
        Screens.anonymous();
        Screens.click(screen.findViewById(R.id.notification_view), app.getString(R.string.notification_no_connection_action));
        Host.waitFor(() -> shown(screen) == 1);
        // Three rows, one per publication, show that the retry loaded the list.
        assertEquals(3, ((LinearLayout) screen.findViewById(R.id.device_settings_publications)).getChildCount());
    }
}
