/*
 * Robolectric tests of paid issue 105 behind PurchaseFragment: the offer screen, the billing
 * purchase, vouchers, the subscriber free-read form, subscriptions and the one-page preview. setUp
 * opens the issue and waits until the purchase fragment fills R.id.container. Tests press its
 * buttons through click(), drive dialogs looked up by tag through Screens, and finish in
 * assertUnlocked() when the issue should become readable. Test purchases are added to
 * BillingClient and cleared after each test so none carry over.
 */
package com.solreto.magazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.keepinmind.altoadige.R;
import com.solreto.Host;
import com.solreto.Screens;
import com.solreto.pdfreader.PDFReader;
import com.solreto.ui.DownloadingFragment;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.PurchaseFragment;
import com.solreto.ui.ReaderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The paid issue 105 behind PurchaseFragment: billing, voucher, free read, subscriptions, preview. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private Application app;
    /**
     * Opened in setUp; tests that reopen the issue reassign it, so fragment() always reads the
     * current screen.
     */
    private PrepareMagazineActivity prepare;

    @Before
    public void setUp() throws Exception {
        app = Host.start();
        Screens.anonymous();
        prepare = Screens.open(PrepareMagazineActivity.class, PrepareMagazineActivity.createIntent(app, 105));
        // Every test starts from the offer, so setup waits until the issue data has arrived and
        // the purchase fragment is in place.
        Host.waitFor(() -> fragment() instanceof PurchaseFragment);
    }

    @After
    public void tearDown() {
        // Test purchases are held statically by BillingClient, so they are cleared here before the
        // next test sets up.
        BillingClient.clearTestPurchases();
    }

    /**
     * Looked up on every call because the fragment in R.id.container is replaced as the flow moves
     * from purchase to downloading.
     */
    private Fragment fragment() {
        return prepare.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Idling the main looper after the click runs the work it posted before the next assertion.
     */
    private void click(int id) {
        fragment().getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** After a completion: the issue reloads without product, downloads and opens with all pages. */
    private void assertUnlocked() {
        Host.waitFor(() -> fragment() instanceof DownloadingFragment);
        ReaderActivity reader = Screens.next(ReaderActivity.class);
        // Three pages, against one in the preview test, show that the whole issue opened and not
        // the preview.
        assertEquals(3, ((PDFReader) reader.findViewById(R.id.reader)).getPageCount());
    }

    /**
     * Every offer text must appear. Starting a purchase while the billing client holds none leaves
     * the flipper on child 0, keeps the purchase fragment and starts no activity.
     */
    @Test
    public void offersEveryWayAndPurchaseEndsUnpaid() {
        List<String> texts = Screens.texts(fragment().getView());
        for (String text : new String[]{"Buy for 1.99 EUR", "Redeem voucher", "Subscriptions", "Read free as a subscriber",
                "Subscription offers", "Preview", "Log in", "Morning Post, today"}) {
            assertTrue(text + " in " + texts, texts.contains(text));
        }
        click(R.id.button_purchase);
        ViewFlipper flipper = fragment().getView().findViewById(R.id.view_flipper);
        assertEquals(0, flipper.getDisplayedChild());
        assertTrue(fragment() instanceof PurchaseFragment);
        assertNull(shadowOf(prepare).getNextStartedActivity());
    }

    /**
     * The used code brings the server's message as a toast and keeps the offer. A valid code
     * entered afterwards in the same dialog then unlocks the issue, so the dialog stays usable
     * after a refusal.
     */
    @Test
    public void voucherUnlocksIssueAfterBadCodeShowsServerMessage() {
        click(R.id.button_voucher);
        Dialog dialog = Screens.dialog(prepare, "voucher");
        Screens.submit(dialog, R.id.edit_text_code, "GIFT-USED");
        Host.waitFor(() -> "This voucher code has already been used.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(fragment() instanceof PurchaseFragment);

        Screens.submit(dialog, R.id.edit_text_code, "GIFT-105-A");
        assertUnlocked();
    }

    /**
     * A valid code is submitted, the positive button is pressed again and the dialog is cancelled;
     * the offer must still be shown afterwards.
     */
    @Test
    public void voucherTappedTwiceThenCancelledLeavesTheOffer() throws Exception {
        click(R.id.button_voucher);
        Dialog dialog = Screens.dialog(prepare, "voucher");
        Screens.submit(dialog, R.id.edit_text_code, "GIFT-105-A");
        dialog.findViewById(R.id.button_positive).performClick();
        dialog.findViewById(R.id.button_negative).performClick();
        // Time for both answers and a reload, had one of them come through.
        for (int i = 0; i < 10; i++) {
            // Real sleeps let background answers arrive, and each idle runs what they posted; ten
            // steps of 100 ms give one second.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(fragment() instanceof PurchaseFragment);
    }

    @Test
    public void issueAnswerAfterTheScreenIsLeftShowsTheOfferOnReturn() {
        // Built by hand so the lifecycle can be driven step by step, from create through stop,
        // before the issue data arrives.
        ActivityController<PrepareMagazineActivity> controller = Robolectric.buildActivity(PrepareMagazineActivity.class,
                PrepareMagazineActivity.createIntent(app, 105));
        // The user leaves before the issue comes: the state is saved.
        controller.create().start().resume().pause().stop();
        prepare = controller.get();
        // The answer lands while the activity is stopped; the purchase fragment must still be
        // placed and show the price once the activity starts again.
        Host.waitFor(() -> fragment() instanceof PurchaseFragment);
        controller.start().resume();
        Screens.shows(fragment().getView(), "Buy for 1.99 EUR");
    }

    /**
     * The email and phone fields start hidden. The first subscriber number and surname make the
     * form show them, and the second pair then unlocks the issue.
     */
    @Test
    public void freeReadAsksForMissingDataThenUnlocks() {
        click(R.id.button_free_read);
        Dialog dialog = Screens.dialog(prepare, "freeRead");
        View email = dialog.findViewById(R.id.text_input_layout_email);
        assertEquals(View.GONE, email.getVisibility());
        ((EditText) dialog.findViewById(R.id.edit_text_abo)).setText("A-1002");
        Screens.submit(dialog, R.id.edit_text_surname, "Huber");
        Host.waitFor(() -> email.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.text_input_layout_phone).getVisibility());

        ((EditText) dialog.findViewById(R.id.edit_text_abo)).setText("A-1001");
        Screens.submit(dialog, R.id.edit_text_surname, "Berger");
        assertUnlocked();
    }

    @Test
    public void storePurchaseUnlocksOnlyTheIssueOfItsProduct() throws Exception {
        // On billing setup the fragment sends each purchase the store holds under the issue shown.
        String bought = Screens.api("GET", "purchases.json", null);
        // The server's purchase list is read before and after. A held purchase of another product
        // must bring the refusal toast and leave that list unchanged.
        BillingClient.addTestPurchase("inapp", new Purchase("{\"productId\":\"issue_other\",\"purchaseToken\":\"tok-2\"}", "sig"));
        prepare = Screens.open(PrepareMagazineActivity.class, PrepareMagazineActivity.createIntent(app, 105));
        Host.waitFor(() -> "This purchase is not of this issue.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(fragment() instanceof PurchaseFragment);
        assertEquals(bought, Screens.api("GET", "purchases.json", null));

        // Once a purchase whose product matches the issue is held, a tap on Buy unlocks it.
        BillingClient.addTestPurchase("inapp", new Purchase("{\"productId\":\"issue_105\",\"purchaseToken\":\"tok-3\"}", "sig"));
        click(R.id.button_purchase);
        assertUnlocked();
    }

    /**
     * The subscription is held by the billing client before the dialog opens. The list must show
     * both rows, and tapping the first row ends in the unlock.
     */
    @Test
    public void subscriptionBoughtThroughBillingUnlocksIssue() throws Exception {
        BillingClient.addTestPurchase("subs", new Purchase("{\"productId\":\"sub_morning_post_month\",\"purchaseToken\":\"tok-1\","
                + "\"packageName\":\"" + app.getPackageName() + "\",\"autoRenewing\":true}", "sig"));
        click(R.id.button_subscriptions);
        RecyclerView list = Screens.dialog(prepare, "subscriptions").findViewById(R.id.recycler_view);
        Host.waitFor(() -> list.getChildCount() == 2);
        List<String> texts = Screens.texts(list);
        // The price is shown with a decimal comma and the euro sign.
        assertTrue(texts.toString(), texts.contains("Morning Post, one month") && texts.contains("9,99 \u20ac"));
        list.getChildAt(0).performClick();
        assertUnlocked();
    }

    /**
     * The alternative button in the subscriptions dialog opens the subscription_alternative_url
     * string with ACTION_VIEW. Fetched through Screens.http, that page lists the yearly offer.
     */
    @Test
    public void subscriptionsAlternativeOpensThePublishersOffer() {
        click(R.id.button_subscriptions);
        View alternative = Screens.dialog(prepare, "subscriptions").findViewById(R.id.button_alternative);
        assertEquals(View.VISIBLE, alternative.getVisibility());
        alternative.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(app.getString(R.string.subscription_alternative_url), view.getDataString());
        assertTrue(Screens.http("GET", view.getDataString(), null).contains("All publications, one year, 99,99 \u20ac"));
    }

    /**
     * The preview opens a one-page PDF. Reopening the issue still shows the offer, and once a
     * voucher buys it, the full three-page issue replaces the stored preview.
     */
    @Test
    public void previewOpensTheFirstPageOnlyUntilBought() {
        click(R.id.button_preview);
        ReaderActivity reader = Screens.next(ReaderActivity.class);
        assertEquals(1, ((PDFReader) reader.findViewById(R.id.reader)).getPageCount());

        // Bought later: the stored preview gives way to the whole issue.
        prepare = Screens.open(PrepareMagazineActivity.class, PrepareMagazineActivity.createIntent(app, 105));
        Host.waitFor(() -> fragment() instanceof PurchaseFragment);
        click(R.id.button_voucher);
        Screens.submit(Screens.dialog(prepare, "voucher"), R.id.edit_text_code, "GIFT-105-A");
        assertUnlocked();
    }
}
