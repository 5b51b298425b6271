/*
 * Robolectric tests of issue downloads: the files MagazineStorage writes to an issue's folder,
 * when a stored copy is reused or fetched again, the downloads tab's list with read and delete,
 * and AutomaticDeleteService removing expired and orphaned folders. Each test starts the server
 * through Host.start() and an anonymous session. Issues are opened through
 * PrepareMagazineActivity, and the tests then check the stored Download records and the
 * app_magazine-<id> folders under the app's data directory.
 */
package com.solreto.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.Screens;
import com.solreto.auth.MagazineStorage;
import com.solreto.auth.Preferences;
import com.solreto.models.Download;
import com.solreto.services.AutomaticDeleteService;
import com.solreto.ui.DownloadingFragment;
import com.solreto.ui.DownloadsFragment;
import com.solreto.ui.MainActivity;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.PurchaseFragment;
import com.solreto.ui.ReaderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

/** Issue downloads: into the issue folder, the stored copy's rules, the downloads tab, auto-delete. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Captured when the test instance is built, before any test changes the default, so tearDown
     * can restore it for later tests.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        Screens.anonymous();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * The fragment in R.id.container: a DownloadingFragment while fetching, a PurchaseFragment for
     * the paid issue, and null when the stored copy opens straight away.
     */
    private static Fragment shown(PrepareMagazineActivity prepare) {
        return prepare.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens the issue as a tap in the kiosk would; returns the screen once the reader is asked for. */
    private PrepareMagazineActivity read(int id) {
        // Waits on Screens.started for the reader intent before returning, so every read() also
        // shows that the issue reached the reader.
        PrepareMagazineActivity prepare = Screens.open(PrepareMagazineActivity.class, PrepareMagazineActivity.createIntent(app, id));
        Screens.started(ReaderActivity.class);
        return prepare;
    }

    /**
     * Downloads issue 101 with the default zone moved off UTC. It then checks that the reader gets
     * the PDF path, that the folder holds exactly the five files, that four buttons load, and that
     * the saved download time lies between start and end.
     */
    @Test
    public void freeIssueDownloadsIntoItsFolderAndOpensReader() {
        // Away from UTC, the download time must come back as it was saved.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
        // Rounded down to whole seconds because a stored record keeps its time to the second, as
        // the JSON in the auto-delete test shows. For example, 1700000000789 becomes
        // 1700000000000, so a time saved in that same second is not earlier than the start.
        long before = System.currentTimeMillis() / 1000 * 1000;
        PrepareMagazineActivity prepare = Screens.open(PrepareMagazineActivity.class, PrepareMagazineActivity.createIntent(app, 101));
        Host.waitFor(() -> shown(prepare) instanceof DownloadingFragment);
        Intent reader = Screens.started(ReaderActivity.class);

        assertEquals(MagazineStorage.getFilePath(app, 101, "magazine.pdf"), reader.getStringExtra("FILE_PATH"));
        // Compared as sets because File.list() gives no fixed order.
        assertEquals(new HashSet<>(Arrays.asList("magazine.json", "magazine.pdf", "buttons.json", "sections.json", "articles.json")),
                new HashSet<>(Arrays.asList(MagazineStorage.getMagazineDir(app, 101).list())));
        assertEquals(4, MagazineStorage.loadButtons(app, 101).size());
        Download download = MagazineStorage.getDownload(app, 101);
        assertEquals("Morning Post, 4 March 2024", download.getName());
        long at = download.getDownloadedAt().getTime();
        assertTrue(at + " not in " + before + ".." + System.currentTimeMillis(), at >= before && at <= System.currentTimeMillis());
    }

    /**
     * Three cases of read(101). A current stored copy opens with no fragment in the container. A
     * record with version 0 triggers a new download that replaces the record. With the server
     * down, the stored copy still opens, while issue 102, never downloaded, shows the error page
     * at flipper child 2.
     */
    @Test
    public void storedCopyOpensWhenCurrentOrOfflineAndDownloadsAgainWhenOutdated() {
        read(101);
        // Current: straight to the reader, no download.
        assertNull(shown(read(101)));

        // Outdated: a copy of an older version is downloaded again.
        MagazineStorage.saveDownload(app, new Download(101, 0, "old", null, null, null));
        assertTrue(shown(read(101)) instanceof DownloadingFragment);
        // The name comes back from the fresh download, proving the stale record was overwritten.
        assertEquals("Morning Post, 4 March 2024", MagazineStorage.getDownload(app, 101).getName());

        // Offline: the stored copy opens; an issue without one shows the error.
        Host.stopServer();
        // Reaches the reader with the server stopped, so the stored copy is used without any
        // request.
        read(101);
        PrepareMagazineActivity prepare = Screens.open(PrepareMagazineActivity.class, PrepareMagazineActivity.createIntent(app, 102));
        ViewFlipper flipper = prepare.findViewById(R.id.view_flipper);
        Host.waitFor(() -> flipper.getDisplayedChild() == 2);
        assertTrue(Screens.texts(flipper).contains("Something went wrong"));
    }

    /**
     * Downloads 101 and 102 and a preview of paid 105. The downloads tab must list only the two
     * free issues, Read must open the row's issue through PrepareMagazineActivity, and a confirmed
     * Delete must drop the record, the folder and the row.
     */
    @Test
    public void downloadsTabListsFreeDownloadsReadsAndDeletes() {
        read(101);
        read(102);
        // A preview of the paid issue is stored with its product, and not listed.
        PrepareMagazineActivity paid = Screens.open(PrepareMagazineActivity.class, PrepareMagazineActivity.createIntent(app, 105));
        Host.waitFor(() -> shown(paid) instanceof PurchaseFragment);
        shown(paid).getView().findViewById(R.id.button_preview).performClick();
        Screens.started(ReaderActivity.class);
        assertTrue(MagazineStorage.getDownload(app, 105).hasProduct());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app)).setup().get();
        main.findViewById(R.id.downloads).performClick();
        // Runs the fragment transaction from the tab click on the main looper before the fragment
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View tab = main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DownloadsFragment).findFirst().get().getView();
        RecyclerView list = tab.findViewById(R.id.recycler_view);
        List<String> texts = Screens.texts(list);
        assertEquals(2, list.getChildCount());
        assertTrue(texts.toString(), texts.contains("Morning Post, 4 March 2024") && texts.contains("Morning Post, 11 March 2024"));

        View row = list.getChildAt(0);
        // Row order is not fixed, so the issue id is taken from the first row's text.
        int id = Screens.texts(row).contains("Morning Post, 4 March 2024") ? 101 : 102;
        row.findViewById(R.id.button_read).performClick();
        assertEquals(id, Screens.started(PrepareMagazineActivity.class).getIntExtra("MAGAZINE_ID", 0));
        row.findViewById(R.id.button_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(MagazineStorage.getDownload(app, id));
        // The folder name app_magazine-<id> under the data directory is the same layout the
        // auto-delete test checks.
        assertFalse(new File(app.getApplicationInfo().dataDir, "app_magazine-" + id).exists());
        assertEquals(1, list.getChildCount());
        assertFalse(Screens.texts(list).contains(id == 101 ? "Morning Post, 4 March 2024" : "Morning Post, 11 March 2024"));
    }

    /**
     * Backdates the record of 102 and leaves a folder for issue 999 with no record. After the main
     * screen starts AutomaticDeleteService, which is then run by hand, 999's folder and 102's
     * record and folder must be gone while 101's PDF stays.
     */
    @Test
    public void automaticDeleteRemovesExpiredAndOrphanedDownloads() throws Exception {
        read(101);
        read(102);
        // 102 was downloaded in 2020; a folder of issue 999 has no download.
        app.getSharedPreferences("downloads", 0).edit().putString("102",
                "{\"id\":102,\"version\":1,\"name\":\"x\",\"downloadedAt\":\"2020-01-01T00:00:00\"}").commit();
        assertTrue(new File(MagazineStorage.getMagazineDir(app, 999), "magazine.pdf").createNewFile());
        // With a 7-day expiry, the 2020 record written straight into the "downloads" preferences,
        // as JSON keyed by the id string, is expired.
        Preferences.setMagazineExpiry(app, 7);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, MainActivity.createIntent(app)).setup().get();
        // Skips the other services the main screen starts until the delete service's intent, which
        // must be among them.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!AutomaticDeleteService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(AutomaticDeleteService.class, started).create().startCommand(0, 1);
        File data = new File(app.getApplicationInfo().dataDir);
        // Deletion can finish after startCommand returns, so the orphan folder's removal is waited
        // for before the other checks.
        Host.waitFor(() -> !new File(data, "app_magazine-999").exists());
        assertNull(MagazineStorage.getDownload(app, 102));
        assertFalse(new File(data, "app_magazine-102").exists());
        assertTrue(new File(data, "app_magazine-101/magazine.pdf").exists());
    }
}
