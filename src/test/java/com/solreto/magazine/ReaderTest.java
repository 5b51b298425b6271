/*
 * Robolectric tests of ReaderActivity and its PDFReader on downloaded issues. They cover opening
 * at a page from a deep link, a page number or a search term, taps that turn pages or hit in-page
 * buttons, the gallery and slider, navigation by section, and the annex notice posted after
 * reading. Issues are opened through PrepareMagazineActivity, and the reader is taken from the
 * next started activity. setUp empties the IdRegistry list and the SearchTaskResult so that no
 * test sees issues or results left by another.
 */
package com.solreto.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.artifex.mupdf.viewer.SearchTaskResult;
import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.Screens;
import com.solreto.auth.IdRegistry;
import com.solreto.auth.MagazineStorage;
import com.solreto.pdfreader.PageItem;
import com.solreto.pdfreader.PDFReader;
import com.solreto.ui.GalleryActivity;
import com.solreto.ui.GallerySliderActivity;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.ReaderActivity;
import com.solreto.ui.SectionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The reader of a downloaded issue, and the annex notice that opening it schedules. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        // A fresh process: the in-memory registry of seen issues and the search result start empty.
        Field ids = IdRegistry.class.getDeclaredField("ids");
        // The list is private, so it is reached by reflection on the singleton's "ids" field.
        ids.setAccessible(true);
        ((List<?>) ids.get(IdRegistry.getInstance())).clear();
        SearchTaskResult.set(null);
        Screens.anonymous();
    }

    /**
     * Opens the issue as the app does and returns the ReaderActivity it starts, so each test reads
     * a stored issue.
     */
    private static ReaderActivity open(Intent intent) {
        Screens.open(PrepareMagazineActivity.class, intent);
        return Screens.next(ReaderActivity.class);
    }

    /** A finger tap at (x, y); the single tap counts once the double-tap time has passed. */
    private static void tap(View view, float x, float y) {
        // Down and up share downTime t, and the up comes 50 ms later, so the pair counts as one
        // tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The looper clock is moved forward, not just idled, because the single-tap answer waits
        // out the double-tap window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
    }

    /**
     * A link to /magazines/101/pages/2 on the service host opens the reader at page 2 of 3. A tap
     * 5 px from the right edge, halfway down, turns to page 3.
     */
    @Test
    public void deepLinkOpensPageAndRightEdgeTapTurnsIt() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getString(R.string.service_host) + "/magazines/101/pages/2"));
        // resolveActivity finds the activity of this package that handles the link, and
        // setClassName makes the intent explicit for the activity builder.
        link.setClassName(app, app.getPackageManager().resolveActivity(link.setPackage(app.getPackageName()), 0).activityInfo.name);
        PDFReader reader = open(link).findViewById(R.id.reader);
        assertEquals(3, reader.getPageCount());
        assertEquals(2, reader.getCurrentPage());

        tap(reader, reader.getWidth() - 5, reader.getHeight() / 2f);
        assertEquals(3, reader.getCurrentPage());
    }

    /**
     * The term is on page 2, so the reader moves there once the search is done; waitFor covers the
     * search running in the background.
     */
    @Test
    public void searchTermOpensThePageHoldingIt() {
        PDFReader reader = open(PrepareMagazineActivity.createIntentWithSearch(app, 101, "edelweiss")).findViewById(R.id.reader);
        Host.waitFor(() -> reader.getCurrentPage() == 2);
    }

    /**
     * Opens page 2 and taps its gallery button through the reader. The gallery lists two images,
     * and tapping the second opens the slider at index 1 with that image's caption.
     */
    @Test
    public void galleryButtonOpensGalleryAndSlider() {
        ReaderActivity activity = open(PrepareMagazineActivity.createIntentWithPage(app, 101, 2));
        PDFReader reader = activity.findViewById(R.id.reader);
        View page = reader.getChildAt(0);
        // The gallery button of page 2 sits at 50 % / 60 % of the page.
        tap(reader, page.getLeft() + page.getWidth() * 0.5f, page.getTop() + page.getHeight() * 0.6f);

        GalleryActivity gallery = Screens.next(GalleryActivity.class);
        RecyclerView grid = gallery.findViewById(R.id.recycler_view);
        assertEquals(2, grid.getChildCount());
        grid.getChildAt(1).performClick();
        GallerySliderActivity slider = Screens.next(GallerySliderActivity.class);
        ViewPager pager = slider.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(Screens.texts(pager).contains("Rangers at work"));
    }

    /**
     * With no tap listener, a single tap on the gallery button and then two quick taps 100 ms
     * apart at the same point must leave page 2 shown and start no activity.
     */
    @Test
    public void buttonTapsWithoutATapListenerOpenNothing() {
        PDFReader reader = open(PrepareMagazineActivity.createIntentWithPage(app, 101, 2)).findViewById(R.id.reader);
        reader.setOnTapListener(null);
        View page = reader.getChildAt(0);
        float x = page.getLeft() + page.getWidth() * 0.5f;
        float y = page.getTop() + page.getHeight() * 0.6f;
        tap(reader, x, y);
        long t = SystemClock.uptimeMillis();
        for (long down : new long[]{t, t + 100}) {
            reader.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            reader.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, reader.getCurrentPage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Opens 102 first so its PDF is stored, then 101 with a search. After setDocument swaps in
     * 102's file and the search is cleared, the new search must run on 102 and land on its page 2.
     */
    @Test
    public void searchGoesThroughTheDocumentSetLast() {
        open(PrepareMagazineActivity.createIntent(app, 102));
        PDFReader reader = open(PrepareMagazineActivity.createIntentWithSearch(app, 101, "edelweiss")).findViewById(R.id.reader);
        Host.waitFor(() -> reader.getCurrentPage() == 2);
        reader.setDocument(Uri.fromFile(new File(MagazineStorage.getFilePath(app, 102, "magazine.pdf"))).toString(), new ArrayList<PageItem>());
        reader.clearSearch();
        reader.search("snow", PDFReader.Direction.FORWARD);
        Host.waitFor(() -> reader.getCurrentPage() == 2);
    }

    /**
     * The sections menu item starts SectionsActivity for a result. The test builds that activity
     * from the recorded intent, taps the second row and hands the result back, and the reader then
     * shows the section's page, 2.
     */
    @Test
    public void sectionChosenInSectionsActivityIsShown() {
        ReaderActivity activity = open(PrepareMagazineActivity.createIntent(app, 101));
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(shadow.clickMenuItem(R.id.sections));
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        SectionsActivity sections = Robolectric.buildActivity(SectionsActivity.class, request.intent).setup().get();
        View row = ((RecyclerView) sections.findViewById(R.id.recycler_view)).getChildAt(1);
        assertEquals("Nature and sport", ((TextView) row.findViewById(R.id.text_view_title)).getText().toString());
        row.performClick();

        assertTrue(sections.isFinishing());
        // Robolectric does not deliver the result by itself, so it is passed back through
        // receiveResult.
        shadow.receiveResult(request.intent, shadowOf(sections).getResultCode(), shadowOf(sections).getResultIntent());
        assertEquals(2, ((PDFReader) activity.findViewById(R.id.reader)).getCurrentPage());
    }

    /**
     * Opening 101 posts the notice after one minute: there is none at 59 s and one at 60 s, and it
     * leads to issue 104.
     */
    @Test
    public void annexIsNotifiedOnceAMinuteAfterReading() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        open(PrepareMagazineActivity.createIntent(app, 101));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(0, shadowOf(notifications).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.waitFor(() -> shadowOf(notifications).size() == 1);
        // The notification's PendingIntent is unwrapped to the intent it would start, which
        // carries the annex issue id.
        Intent target = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(104, target.getIntExtra("MAGAZINE_ID", 0));

        // 104 is now in the registry: reading 101 again brings no second notice. Background
        // tasks wait in an executor that this test runs, so that their absence shows.
        notifications.cancelAll();
        // Background work is queued and runs only at runAll(), after the clock has moved 61 s, so
        // any notice it could post is in before the count is checked.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        open(PrepareMagazineActivity.createIntent(app, 101));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
    }
}
