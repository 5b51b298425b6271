/*
 * Lists the user's purchased magazines in an auto-fitting grid, fetched from the server one page
 * at a time as the list scrolls. EndlessScrollListener asks for the next page, and loadPage
 * appends the result through the shared adapter. Page 1 always clears the adapter and resets the
 * listener, so every retry starts over. The ViewFlipper shows loading only while the list is
 * empty, the grid once items exist, and a notification for an empty result, a server error or a
 * lost connection. Tapping a magazine opens PrepareMagazineActivity for it.
 */
package com.solreto.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.solreto.adapter.MagazineAdapter;
import com.solreto.adapter.OnItemClickListener;
import com.solreto.api.ApiClient;
import com.solreto.api.PurchasesApi;
import com.solreto.models.Magazine;
import com.solreto.widget.EndlessScrollListener;
import com.solreto.widget.GridAutoFitLayoutManager;
import com.solreto.widget.NotificationView;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

public class PurchasesActivity extends AppCompatActivity implements OnItemClickListener,
        Callback<ArrayList<Magazine>> {

    /**
     * Ordinals are used as ViewFlipper child indexes, so this order must match the layout.
     */
    private enum PurchasesState {
        LOADING, MAIN, NOTIFICATION
    }

    private NotificationView notificationView;

    private ViewFlipper viewFlipper;

    private RecyclerView recyclerView;

    private MagazineAdapter adapter;

    private EndlessScrollListener scrollListener;

    /**
     * Holds only the most recent page request, which onDestroy cancels.
     */
    private Call<ArrayList<Magazine>> loadCall;

    public static Intent createIntent(Context context) {
        return new Intent(context, PurchasesActivity.class);
    }

    /**
     * Page 1 clears the items and resets the scroll listener so its page count restarts. The
     * loading child appears only when the list is empty, so fetching page 3 keeps the grid
     * visible.
     */
    private void loadPage(int pageToLoad) {
        if (pageToLoad == 1) {
            adapter.clearItems();
            scrollListener.resetState();
        }
        if (adapter.getItemCount() == 0) {
            viewFlipper.setDisplayedChild(PurchasesState.LOADING.ordinal());
        }
        loadCall = ApiClient.create(PurchasesApi.class).getPurchases(pageToLoad);
        loadCall.enqueue(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchases);
        notificationView = (NotificationView) findViewById(R.id.notification_view);
        viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The layout manager is given the magazine_width dimension in pixels.
        GridAutoFitLayoutManager gridLayoutManager = new GridAutoFitLayoutManager(this,
                getResources().getDimensionPixelSize(R.dimen.magazine_width));
        adapter = new MagazineAdapter(false);
        adapter.setClickListener(this);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        // Asks for the page after the listener's currentPage; for example, currentPage 1 loads
        // page 2.
        scrollListener = new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount, RecyclerView view) {
                loadPage(currentPage + 1);
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // Loading starts only after the adapter and scroll listener exist, because loadPage uses
        // both.
        loadPage(1);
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
        // Up finishes the activity; the superclass still runs and supplies the return value.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResponse(Call<ArrayList<Magazine>> call,
                           Response<ArrayList<Magazine>> response) {
        if (response.isSuccessful()) {
            adapter.addItems(response.body());
            if (adapter.getItemCount() > 0) {
                viewFlipper.setDisplayedChild(PurchasesState.MAIN.ordinal());
            } else {
                viewFlipper.setDisplayedChild(PurchasesState.NOTIFICATION.ordinal());
                notificationView.setIcon(R.drawable.ic_notification_magazine_empty);
                notificationView.setTitle(R.string.purchases_empty_title);
                notificationView.setDescription(R.string.purchases_empty_description);
                notificationView.setActions(null, null);
            }
            return;
        }
        // Non-2xx codes reach this point. Even when an error happens on a later page, the whole
        // list is hidden, and retry reloads from page 1, clearing the items already loaded.
        viewFlipper.setDisplayedChild(PurchasesState.NOTIFICATION.ordinal());
        notificationView.setIcon(R.drawable.ic_notification_server_error);
        notificationView.setTitle(R.string.notification_server_error_title);
        notificationView.setDescription(R.string.notification_server_error_description);
        notificationView.setAction(R.string.notification_server_error_action, 
                new NotificationView.NotificationActionListener() {
                    @Override
                    public void onRetry() {
                        loadPage(1);
                    }
                });
    }

    @Override
    public void onFailure(Call<ArrayList<Magazine>> call, Throwable throwable) {
        // Cancelled calls from onDestroy are ignored; other failures show the offline notice with
        // retry from page 1.
        if (call.isCanceled()) return;
        throwable.printStackTrace();
        viewFlipper.setDisplayedChild(PurchasesState.NOTIFICATION.ordinal());
        notificationView.setIcon(R.drawable.ic_notification_offline);
        notificationView.setTitle(R.string.notification_no_connection_title);
        notificationView.setDescription(R.string.notification_no_connection_description);
        notificationView.setAction(R.string.notification_no_connection_action,
                new NotificationView.NotificationActionListener() {
                    @Override
                    public void onRetry() {
                        loadPage(1);
                    }
                });
    }

    @Override
    public void onItemClick(View view, Object item) {
        // Only Magazine items open a screen; any other item type is ignored.
        if (item instanceof Magazine) {
            startActivity(PrepareMagazineActivity.createIntent(this, ((Magazine) item).getId()));
        }
    }
    
}
