/*
 * Robolectric tests for push handling, the push token and the start-up migration. The push helper
 * builds an FCM data message from key and value pairs and hands it straight to
 * NotificationReceiveService, and opens reads the stack of intents held by a notice's content
 * intent. Services are run through run, which creates them and gives one start command. Results
 * are checked on the notifications, on files under MagazineStorage and Preferences, and on the
 * device record the server keeps for a push token, read through Screens.device.
 */
package com.solreto.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.view.View;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.Screens;
import com.solreto.auth.DeviceStore;
import com.solreto.auth.MagazineStorage;
import com.solreto.auth.Preferences;
import com.solreto.models.Device;
import com.solreto.services.AutomaticDownloadJobService;
import com.solreto.services.MigrationService;
import com.solreto.services.NotificationReceiveService;
import com.solreto.services.RegisterPushTokenService;
import com.solreto.ui.MainActivity;
import com.solreto.ui.NewsDetailsActivity;
import com.solreto.ui.NewsDetailsWebActivity;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Push messages of each type, the push token, and the start-up migration. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        Screens.anonymous();
        notifications = app.getSystemService(NotificationManager.class);
    }

    /** FCM's part: a data message into the real service. */
    private void push(String... data) {
        // Arguments come in key, value pairs; an odd count would make data[i + 1] throw an
        // ArrayIndexOutOfBoundsException.
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // The service is created by Robolectric and gets the message directly, so the notice
        // exists when push returns.
        Robolectric.buildService(NotificationReceiveService.class).create().get().onMessageReceived(message.build());
    }

    /** The screens that the notice with the id opens, the last one on top. */
    private Intent[] opens(int id) {
        return shadowOf(shadowOf(notifications).getNotification(id).contentIntent).getSavedIntents();
    }

    /**
     * Creates the service and gives it one start command with flags 0 and start id 1.
     */
    private static <T extends Service> T run(Class<T> type, Intent intent) {
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void newMagazinePushNotifiesAndDownloadsTheIssue() throws Exception {
        // The notice takes item_id 101 as its id; it opens MainActivity with
        // PrepareMagazineActivity for issue 101 on top.
        push("type", "new_magazine", "item_id", "101", "title", "New issue", "automatic_download", "true");
        assertEquals("New issue", shadowOf(shadowOf(notifications).getNotification(101)).getContentTitle());
        Intent[] opens = opens(101);
        Screens.assertStarts(MainActivity.class, opens[0]);
        Screens.assertStarts(PrepareMagazineActivity.class, opens[1]);
        assertEquals(101, opens[1].getIntExtra("MAGAZINE_ID", 0));

        // automatic_download true makes the app start AutomaticDownloadJobService; running it
        // downloads the issue's PDF and buttons.json, and the service then stops itself.
        Intent job = shadowOf(app).getNextStartedService();
        Screens.assertStarts(AutomaticDownloadJobService.class, job);
        AutomaticDownloadJobService download = run(AutomaticDownloadJobService.class, job);
        Host.waitFor(() -> MagazineStorage.getDownload(app, 101) != null);
        assertTrue(shadowOf(download).isStoppedBySelf()); // the job is finished
        assertTrue(new File(MagazineStorage.getFilePath(app, 101, "magazine.pdf")).length() > 0);
        assertTrue(new File(MagazineStorage.getFilePath(app, 101, "buttons.json")).length() > 0);
    }

    @Test
    public void eachPushTypeOpensItsScreen() throws Exception {
        push("type", "new_content", "item_id", "1", "title", "News");
        // new_content opens the post in NewsDetailsActivity and new_post opens the server's page
        // of it; both notices take the item_id as their id.
        NewsDetailsActivity post = Screens.open(NewsDetailsActivity.class, opens(1)[1]);
        Screens.shows(post.getWindow().getDecorView(), "New tram line approved");

        push("type", "new_post", "item_id", "4", "title", "Tomorrow");
        NewsDetailsWebActivity web = Screens.open(NewsDetailsWebActivity.class, opens(4)[1]);
        assertTrue(Screens.http("GET", Screens.page(web.getWindow().getDecorView()), null).contains("eight pages of photos"));

        // new_url has no item_id, so its notice has id 0 and opens the URL in WebViewActivity.
        push("type", "new_url", "title", "Offer", "url", "https://example.org/offer");
        Intent page = opens(0)[1];
        Screens.assertStarts(WebViewActivity.class, page);
        assertEquals("https://example.org/offer", page.getStringExtra("URL"));

        notifications.cancelAll();
        // A new_url message without a title makes no notice at all.
        push("type", "new_url", "url", "https://example.org/no-title");
        assertNull(shadowOf(notifications).getNotification(0));
        // A type the app does not know still notifies, but opens only MainActivity.
        push("type", "greeting", "title", "Hello");
        assertEquals(1, opens(0).length);
        Screens.assertStarts(MainActivity.class, opens(0)[0]);
    }

    @Test
    public void postByIdShowsErrorsWithARetry() throws Exception {
        // Post 99 is unknown to the server and ends on the server-error notice.
        push("type", "new_content", "item_id", "99");
        Activity unknown = Screens.open(NewsDetailsActivity.class, opens(99)[1]);
        Screens.shows(unknown.getWindow().getDecorView(), app.getString(R.string.notification_server_error_title));

        // Post 6 is opened with the server stopped; the no-connection notice's action loads it
        // after the server is back.
        push("type", "new_content", "item_id", "6");
        Host.stopServer();
        View post = Screens.open(NewsDetailsActivity.class, opens(6)[1]).getWindow().getDecorView();
        Screens.shows(post, app.getString(R.string.notification_no_connection_title));
        app = Host.start();
        Screens.anonymous();
        Screens.click(post, app.getString(R.string.notification_no_connection_action));
        Screens.shows(post, "Spring market opens");
    }

    @Test
    public void pushTokensRegisterTheDevice() throws Exception {
        // The stored device lists publication 2 and the push token is set before MainActivity
        // starts, which then starts RegisterPushTokenService.
        Device device = new Device();
        device.setPublicationIds(new ArrayList<>(Arrays.asList(2)));
        DeviceStore.saveDevice(app, device);
        Host.pushToken("push-token-1");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent register = shadowOf(main).getNextStartedService();
        Screens.assertStarts(RegisterPushTokenService.class, register);
        run(RegisterPushTokenService.class, register);
        // The server's record for the token must carry the device's publication ids.
        Host.waitFor(() -> Screens.device("push-token-1").contains("\"publication_ids\":[2]"));

        // FCM hands a new token to the one service that resolves for MESSAGING_EVENT, on its own thread.
        ServiceInfo info = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).serviceInfo;
        Intent newToken = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "push-token-2");
        FirebaseMessagingService fcmService = (FirebaseMessagingService) Robolectric.buildService(
                Class.forName(info.name).asSubclass(Service.class), newToken).create().get();
        // handleIntent runs on its own thread as with FCM; join makes the server check below
        // happen after it returns.
        Thread fcm = new Thread(() -> fcmService.handleIntent(newToken));
        fcm.start();
        fcm.join();
        assertTrue(Screens.device("push-token-2"), Screens.device("push-token-2").contains("\"publication_ids\":[2]"));
    }

    @Test
    public void migrationDeletesTheLegacyIssuesOnce() throws Exception {
        // An old issue under files/magazines, the folder the migration must remove.
        File legacy = new File(app.getFilesDir(), "magazines/1234");
        assertTrue(legacy.mkdirs());
        assertTrue(new File(legacy, "magazine.pdf").createNewFile());

        // MainActivity starts MigrationService on its first launch; running it deletes the whole
        // magazines folder and marks the migration done.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(MigrationService.class, started(main, MigrationService.class));
        Host.waitFor(() -> Preferences.isMigrationDone(app));
        assertFalse(new File(app.getFilesDir(), "magazines").exists());

        // Started services are cleared so the check after a second launch sees only what that
        // launch started, and it starts no migration.
        shadowOf(main).clearStartedServices();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(started(main, MigrationService.class));
    }

    /**
     * Returns the first started service intent whose component class matches, or null when none
     * does.
     */
    private static Intent started(Activity from, Class<?> type) {
        for (Intent intent : shadowOf(from).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }
}
