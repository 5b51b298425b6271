/*
 * Works out which magazine to open, from intent extras or a deep link, then fetches its metadata
 * from the server and routes to one of three outcomes. A magazine with a product gets a purchase
 * screen. One with no stored download, or a download that needs an update, gets a download screen.
 * Otherwise the stored PDF goes straight to the reader and this activity finishes. The fields
 * magazine and download are shared by the network callbacks and the fragment listener callbacks,
 * so a load must set magazine before the purchase, preview or download events arrive. When the
 * request fails, a stored copy opens if a download record exists; otherwise a retryable server
 * error is shown.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solreto.api.ApiClient;
import com.solreto.api.MagazineApi;
import com.solreto.auth.IdRegistry;
import com.solreto.auth.MagazineStorage;
import com.solreto.auth.NotificationHelper;
import com.solreto.models.Download;
import com.solreto.models.Magazine;
import com.solreto.widget.NotificationView;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves as the Retrofit callback for its own metadata request and as the listener for purchase,
 * preview, login and download-state events from the fragment placed in R.id.container.
 */
public class PrepareMagazineActivity extends AppCompatActivity implements
        Callback<Magazine>, PurchaseFragment.PurchaseListener,
        DownloadingFragment.StateListener, PurchaseFragment.PreviewListener {

    /**
     * A result with this request code reloads the metadata; any other request code is forwarded to
     * the fragment in the container.
     */
    private static int LOGIN_REQUEST_CODE = 2;

    /**
     * Each ordinal is used as a ViewFlipper child index, so the order must match the children in
     * the layout: LOADING 0, CONTENT 1, NOTIFICATION 2.
     */
    private enum ViewState {
        LOADING, CONTENT, NOTIFICATION
    }

    /**
     * Comes from the MAGAZINE_ID extra or the deep link; stays 0 if neither supplies it.
     */
    private int magazineId;

    private String searchTerm;

    /**
     * Defaults to 1 and is replaced by the INITIAL_PAGE extra or by the page group of the deep
     * link.
     */
    private int initialPage = 1;

    private ViewFlipper viewFlipper;

    private NotificationView notificationView;

    /**
     * Null until a successful response or a local load sets it; openReader and the fragment
     * callbacks all read this field.
     */
    private Magazine magazine;

    /**
     * Read once in onCreate. Null means nothing is stored, which forces the download screen and
     * rules out the offline fallback.
     */
    private Download download;

    /**
     * Kept so that a reload or onDestroy can cancel the request still in flight.
     */
    private Call<Magazine> loadCall;

    /**
     * All three factories put the id under MAGAZINE_ID, which onCreate checks to choose between
     * reading extras and parsing a deep link.
     */
    public static Intent createIntent(Context context, int magazineId) {
        Intent intent = new Intent(context, PrepareMagazineActivity.class);
        intent.putExtra("MAGAZINE_ID", magazineId);
        return intent;
    }

    /**
     * With INITIAL_PAGE set, the reader opens at that page instead of page 1.
     */
    public static Intent createIntentWithPage(Context context, int magazineId, int page) {
        Intent intent = new Intent(context, PrepareMagazineActivity.class);
        intent.putExtra("MAGAZINE_ID", magazineId);
        intent.putExtra("INITIAL_PAGE", page);
        return intent;
    }

    /**
     * SEARCH_TERM is read with a null default, and openReader forwards it only when it is
     * non-null.
     */
    public static Intent createIntentWithSearch(Context context, int magazineId, String searchTerm) {
        Intent intent = new Intent(context, PrepareMagazineActivity.class);
        intent.putExtra("MAGAZINE_ID", magazineId);
        intent.putExtra("SEARCH_TERM", searchTerm);
        return intent;
    }

    /**
     * Finishes at once unless a DownloadingFragment is in the container. In that case it asks
     * first: the positive button cancels the download and then finishes, and the negative button
     * only closes the dialog.
     */
    private void showExitConfirmation() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (!(fragment instanceof DownloadingFragment)) {
            finish();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.prepare_magazine_exit_confirmation_title);
        builder.setMessage(R.string.prepare_magazine_exit_confirmation_description);
        builder.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((DownloadingFragment) fragment).cancelDownload();
                        finish();
                    }
                });
        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    /**
     * Fallback for failed or non-2xx requests. With a download record it reads the stored magazine
     * into the shared field and opens the reader. A missing file is logged and falls through to
     * the server error, as does having no record.
     */
    private void loadLocalOrShowError() {
        if (download != null) {
            try {
                magazine = MagazineStorage.loadMagazine(this, magazineId);
                openReader(magazine);
                return;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        showServerError();
    }

    /**
     * Cancels the previous request before starting a new one, so only the newest result drives the
     * screen; the cancelled call reaches onFailure, which returns early.
     */
    private void loadMagazine() {
        if (loadCall != null) {
            loadCall.cancel();
        }
        viewFlipper.setDisplayedChild(ViewState.LOADING.ordinal());
        loadCall = ApiClient.create(MagazineApi.class).getMagazine(magazineId);
        // The outcome arrives in onResponse or onFailure of this activity.
        loadCall.enqueue(this);
    }

    /**
     * scheduleAnnexNotification reads the field magazine rather than this parameter; both callers
     * pass the field. The reader gets the stored magazine.pdf path, title, product flag, start
     * page and optional search term, and finish() takes this screen off the back stack.
     */
    private void openReader(Magazine magazine) {
        scheduleAnnexNotification();
        // Once this id is in IdRegistry, a pending AnnexNotifier for the same magazine will skip
        // its notification.
        IdRegistry.getInstance().addId(magazine.getId());
        ReaderActivity.ReaderIntentBuilder builder = new ReaderActivity.ReaderIntentBuilder(this, magazine.getId());
        builder.setFilePath(MagazineStorage.getFilePath(this, magazine.getId(), "magazine.pdf"));
        builder.setTitle(magazine.getName());
        builder.setHasProduct(magazine.hasProduct());
        builder.setInitialPage(initialPage);
        if (searchTerm != null) {
            builder.setSearchTerm(searchTerm);
        }
        startActivity(builder.build());
        finish();
    }

    // Group 1 of the deep link regex is the magazine id, the optional group 2 the page.
    private void parseDeepLink() {
        String patternString = getString(R.string.deep_linking_parsing_regex);
        Uri uri = getIntent().getData();
        // With no data URI, magazineId keeps 0 and initialPage keeps 1.
        if (uri == null) return;
        String url = uri.toString();
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(url);
        // find() takes the first match anywhere in the URL; if nothing matches, the defaults stay.
        // parseInt needs each captured group to be digits only.
        if(matcher.find()) {
            magazineId = Integer.parseInt(matcher.group(1));
            if(matcher.group(2) != null) {
                initialPage = Integer.parseInt(matcher.group(2));
            }
        }
    }

    private void showServerError() {
        notificationView.setTitle(R.string.notification_server_error_title);
        notificationView.setDescription(R.string.notification_server_error_description);
        // Retry repeats the full network load, not only the local fallback.
        notificationView.setAction(R.string.notification_server_error_action,
                new NotificationView.NotificationActionListener() {
                    @Override
                    public void onRetry() {
                        loadMagazine();
                    }
                });
        notificationView.setIcon(R.drawable.ic_notification_server_error);
        viewFlipper.setDisplayedChild(ViewState.NOTIFICATION.ordinal());
    }

    private void showProductFragment(Magazine magazine) {
        PurchaseFragment fragment;
        // DateUtils.isToday compares against the current day in the device's time zone. A magazine
        // published today gets the subscription variant, which also carries the publication id;
        // older issues get the single-product purchase.
        if (DateUtils.isToday(magazine.getPublishedOn().getTime())) {
            fragment = PurchaseFragment.newInstanceForSubscription(magazine.getProduct(), magazine.getPublicationId());
        } else {
            fragment = PurchaseFragment.newInstance(magazine.getProduct());
        }
        // Both listeners point back here, so purchase completion and preview come back to
        // onPurchaseCompleted and onPreview.
        fragment.setPurchaseListener(this);
        fragment.setPreviewListener(this);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        // The response can arrive after the state is saved, where commit() would throw.
        transaction.commitAllowingStateLoss();
    }

    // Notifies about the first annex one minute later, unless it was already handled.
    private void scheduleAnnexNotification() {
        if (magazine.getAnnexes() == null || magazine.getAnnexes().size() == 0) {return;}
        Magazine annexMagazine = magazine.getAnnexes().get(0);
        // openReader and AnnexNotifier both add ids, so a hit here means the annex was already
        // opened or already notified.
        if(IdRegistry.getInstance().contains(annexMagazine.getId())) {return;}
        // The Handler posts on the current thread's looper. The runnable holds only the
        // application context, so it can still run after this activity finishes; 60000 ms is one
        // minute.
        new Handler().postDelayed(new AnnexNotifier(getApplicationContext(), annexMagazine), 60000L);
    }

    private void showDownloadFragment(Magazine magazine) {
        DownloadingFragment fragment = DownloadingFragment.newInstance(magazine);
        // The download result comes back through onDownloadState.
        fragment.setStateListener(this);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment);
        // The response can arrive after the state is saved, where commit() would throw.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onPurchaseCompleted() {
        loadMagazine();
    }

    @Override
    public void onPreview() {
        if (download == null || download.requiresUpdate(magazine)) {
            showDownloadFragment(magazine);
        } else {
            openReader(magazine);
        }
    }

    @Override
    public void onDownloadState(boolean ok) {
        // On success, a download record built from the current magazine is saved before the reader
        // opens, so a later visit can skip downloading. On failure, the record for this id is
        // deleted and the server error is shown.
        if (ok) {
            MagazineStorage.saveDownload(this, MagazineStorage.toDownload(magazine));
            openReader(magazine);
        } else {
            MagazineStorage.deleteDownload(this, magazineId);
            showServerError();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login result is handled here; other results go to the fragment currently in the
        // container.
        if(requestCode == LOGIN_REQUEST_CODE) {
            loadMagazine();
        } else {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        showExitConfirmation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prepare_magazine);
        // Extras take precedence over the data URI; without MAGAZINE_ID, the deep link is the only
        // source of the id.
        if (getIntent().hasExtra("MAGAZINE_ID")) {
            magazineId = getIntent().getIntExtra("MAGAZINE_ID", 0);
            // getExtras() is non-null here because hasExtra has just succeeded.
            searchTerm = getIntent().getExtras().getString("SEARCH_TERM", null);
            initialPage = getIntent().getIntExtra("INITIAL_PAGE", 1);
        } else {
            parseDeepLink();
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        download = MagazineStorage.getDownload(getApplication(), magazineId);
        notificationView = (NotificationView) findViewById(R.id.notification_view);
        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        loadMagazine();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops a late response from touching views after destroy; the cancelled call
        // is ignored in onFailure.
        super.onDestroy();
        if (loadCall != null) {
            loadCall.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow goes through the same exit confirmation as back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResponse(Call<Magazine> call, Response<Magazine> response) {
        // On a 2xx response the body sets the shared magazine and the title, then routes to
        // purchase, download or reader. The reader branch returns before switching the flipper
        // because that activity finishes. Non-2xx codes fall back to the stored copy.
        if (response.isSuccessful()) {
            magazine = response.body();
            setTitle(magazine.getName());
            if (magazine.hasProduct()) {
                showProductFragment(magazine);
            } else if (download == null || download.requiresUpdate(magazine)) {
                showDownloadFragment(magazine);
            } else {
                openReader(magazine);
                return;
            }
            viewFlipper.setDisplayedChild(ViewState.CONTENT.ordinal());
        } else {
            loadLocalOrShowError();
        }
    }

    @Override
    public void onLoginRequested() {
        // Started for a result so that the login outcome returns to onActivityResult under
        // LOGIN_REQUEST_CODE.
        startActivityForResult(LoginActivity.createIntent(this), LOGIN_REQUEST_CODE);
    }

    @Override
    public void onFailure(Call<Magazine> call, Throwable throwable) {
        // Cancellations from reloads or onDestroy are ignored; real failures try the stored copy.
        if (call.isCanceled()) return;
        loadLocalOrShowError();
    }

    /**
     * Delayed runnable that posts a local notification for one annex, holding only the application
     * context and the annex magazine.
     */
    private static class AnnexNotifier implements Runnable {

        private Context context;

        private Magazine magazine;

        private AnnexNotifier(Context context, Magazine magazine) {
            this.context = context;
            this.magazine = magazine;
        }

        @Override
        public void run() {
            // IdRegistry is checked again at run time because the annex may have been opened
            // during the delay. The id is added before posting, so later checks skip it.
            if (IdRegistry.getInstance().contains(magazine.getId())) {
                return;
            }
            IdRegistry.getInstance().addId(magazine.getId());

            HashMap<String, String> data = new HashMap<>();
            data.put("item_id", String.valueOf(magazine.getId()));
            data.put("image_url", magazine.getImageUrl());
            // annexes_content is used as a format pattern, with the annex name as its argument.
            data.put("message", String.format(context.getString(R.string.annexes_content), magazine.getName()));

            // doInBackground runs off the main thread; the intent passed along reopens this
            // activity for the annex id.
            AnnexPushTask task = new AnnexPushTask();
            task.execute(data);
        }

        private class AnnexPushTask extends AsyncTask<HashMap<String, String>, Void, Void> {
            @Override
            protected Void doInBackground(HashMap<String, String>... params) {
                // Exactly one map is passed to execute, so this loop runs once.
                for(HashMap<String, String> data : params) {
                    NotificationHelper.showPushNotification(context, data, createIntent(context, magazine.getId()), false);
                }
                return null;
            }
        }

    }

}
