/*
 * Shows one publication in a fragment. The publication either comes directly from the intent or is
 * fetched by id from the server. A ViewFlipper switches among loading, main and notification
 * children in PublicationState order. Server and connection errors show a notification whose
 * action is this activity's onRetry, which reloads. The publication name in the toolbar, together
 * with the id, scopes the search screen.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.solreto.api.ApiClient;
import com.solreto.api.PublicationApi;
import com.solreto.models.Publication;
import com.solreto.widget.NotificationView;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PublicationActivity extends AppCompatActivity
        implements Callback<Publication>, NotificationView.NotificationActionListener {

    /**
     * Cancelled on reload and on destroy; the cancelled call is ignored in onFailure.
     */
    private Call<Publication> loadCall;

    /**
     * Comes from the passed publication or the PUBLICATION_ID extra, and is -1 when neither is
     * present; it is used for both loading and search.
     */
    private int publicationId;

    private NotificationView notificationView;

    private ViewFlipper viewFlipper;

    /**
     * Passing the whole publication lets onCreate skip the network request; onCreate reads it back
     * with getSerializableExtra.
     */
    public static Intent createIntent(Context context, Publication publication) {
        Intent intent = new Intent(context, PublicationActivity.class);
        intent.putExtra("PUBLICATION", publication);
        return intent;
    }

    /**
     * Cancels the previous request so that only the newest response reaches the screen.
     */
    private void loadPublication() {
        if (loadCall != null) {
            loadCall.cancel();
        }
        viewFlipper.setDisplayedChild(PublicationState.LOADING.ordinal());
        loadCall = ApiClient.create(PublicationApi.class).getPublication(publicationId);
        loadCall.enqueue(this);
    }

    private void showPublication(Publication publication) {
        // The title is set here because the search action reads it back from the action bar.
        getSupportActionBar().setTitle(publication.getName());
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content, PublicationFragment.newInstance(publication, null));
        // The response can arrive after the state is saved, where commit() would throw.
        transaction.commitAllowingStateLoss();
        viewFlipper.setDisplayedChild(PublicationState.MAIN.ordinal());
    }

    @Override
    public void onRetry() {
        loadPublication();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The views are looked up before either branch, since both the direct show and the load
        // path switch the flipper.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publication);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        notificationView = (NotificationView) findViewById(R.id.notification_view);
        if (getIntent().getSerializableExtra("PUBLICATION") != null) {
            Publication publication = (Publication) getIntent().getSerializableExtra("PUBLICATION");
            publicationId = publication.getId();
            showPublication(publication);
        } else {
            publicationId = getIntent().getIntExtra("PUBLICATION_ID", -1);
            loadPublication();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_publication, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadCall != null) {
            loadCall.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onSupportNavigateUp();
                return true;
            case R.id.search:
                if(getSupportActionBar() != null) {
                    startActivity(SearchActivity.createIntentFor(this, getSupportActionBar().getTitle().toString(), publicationId));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResponse(Call<Publication> call, Response<Publication> response) {
        // A non-2xx response shows the server error, while onFailure shows the offline notice;
        // both retry through onRetry.
        if (response.isSuccessful()) {
            showPublication(response.body());
        } else {
            notificationView.setTitle(R.string.notification_server_error_title);
            notificationView.setDescription(R.string.notification_server_error_description);
            notificationView.setAction(R.string.notification_server_error_action, this);
            notificationView.setIcon(R.drawable.ic_notification_server_error);
            viewFlipper.setDisplayedChild(PublicationState.NOTIFICATION.ordinal());
        }
    }

    @Override
    public void onFailure(Call<Publication> call, Throwable throwable) {
        if (call.isCanceled()) return;
        throwable.printStackTrace();
        notificationView.setTitle(R.string.notification_no_connection_title);
        notificationView.setDescription(R.string.notification_no_connection_description);
        notificationView.setAction(R.string.notification_no_connection_action, this);
        notificationView.setIcon(R.drawable.ic_notification_offline);
        viewFlipper.setDisplayedChild(PublicationState.NOTIFICATION.ordinal());
    }

    /**
     * Ordinals are used as ViewFlipper child indexes, so this order must match the layout.
     */
    private enum PublicationState {
        LOADING, MAIN, NOTIFICATION
    }

}
