/*
 * Shows one publication's magazines in a grid that is fetched page by page from the magazine API
 * and appended to a single adapter. Every fetch goes through loadPage, which cancels any request
 * in flight, resets the adapter and scroll listener on page 1, and enqueues a call that completes
 * in onResponse or onFailure. Those two callbacks choose which ViewFlipper child is visible, using
 * the PublicationState ordinals. The first view creation, pull-to-refresh and the notification's
 * retry action all restart from page 1, and the endless scroll listener asks for the next page
 * only after full pages.
 */
package com.solreto.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewFlipper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solreto.adapter.MagazineAdapter;
import com.solreto.adapter.OnItemClickListener;
import com.solreto.adapter.OnItemLongClickListener;
import com.solreto.api.ApiClient;
import com.solreto.api.MagazineApi;
import com.solreto.models.Magazine;
import com.solreto.models.Publication;
import com.solreto.models.PublicationGroup;
import com.solreto.widget.EndlessScrollListener;
import com.solreto.widget.GridAutoFitLayoutManager;
import com.solreto.widget.NotificationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

public class PublicationFragment extends Fragment
        implements Callback<ArrayList<Magazine>>, NotificationView.NotificationActionListener, OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, OnItemLongClickListener, View.OnClickListener {
    private RecyclerView recyclerView;
    private EndlessScrollListener endlessScrollListener;
    private MagazineAdapter magazineAdapter;
    /**
     * Holds the latest request so that a new page load or onDestroy can cancel it, which makes
     * onFailure ignore it.
     */
    private Call<ArrayList<Magazine>> magazinesCall;
    /**
     * Read from the arguments in onViewCreated, which the lifecycle runs before onResume and
     * loadPage use it.
     */
    private Publication publication;
    private NotificationView notificationView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ViewFlipper viewFlipper;

    /**
     * Cancelling first means a superseded request ends in onFailure and is skipped there. Page 1
     * empties the adapter and resets the scroll listener so its page count starts over. The
     * loading child is shown only when nothing is in the adapter, so later pages load beneath the
     * grid that is already visible.
     */
    private void loadPage(int page) {
        if (magazinesCall != null) {
            magazinesCall.cancel();
        }

        if (page == 1 ) {
            magazineAdapter.clearItems();
            endlessScrollListener.resetState();
        }
        if (magazineAdapter.getItemCount() == 0) {
            viewFlipper.setDisplayedChild(PublicationState.LOADING.ordinal());
        }

        // The first page fetches 25 items, later pages 24.
        MagazineApi magazineApi = ApiClient.create(MagazineApi.class);
        // The last argument is 0 for the first page and 1 for every later page, and the counts
        // requested here match the page-size check in onLoadMore.
        magazinesCall = magazineApi.getPublicationMagazines(publication.getId(), page,
                page == 1 ? 25 : 24, page == 1 ? 0 : 1);
        magazinesCall.enqueue(this);
    }

    /**
     * Each ordinal is passed to setDisplayedChild, so the constant order must match the flipper's
     * children: 0 loading, 1 grid, 2 notification.
     */
    private enum PublicationState {

        LOADING,
        MAIN,
        NOTIFICATION
    }

    /**
     * Both values go into the argument bundle under the keys that onViewCreated reads back.
     */
    public static PublicationFragment newInstance(Publication publication, PublicationGroup.Collection.Message message) {
        Bundle args = new Bundle();
        args.putSerializable("PUBLICATION", publication);
        args.putSerializable("MESSAGE", message);

        PublicationFragment fragment = new PublicationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads from page 1 and clears the grid first.
        loadPage(1);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a SELECT_CONTENT analytics event on every resume, with this publication's id, its
        // name and the content type Publication.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(publication.getId()));
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, publication.getName());
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Publication");

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        publication = (Publication) getArguments().getSerializable("PUBLICATION");
        PublicationGroup.Collection.Message message =
                (PublicationGroup.Collection.Message) getArguments().getSerializable("MESSAGE");

        viewFlipper = (ViewFlipper) view.findViewById(R.id.view_flipper);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        notificationView = (NotificationView) view.findViewById(R.id.notification_view);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

        // The archive button is shown and wired only when the publication enables the archive, and
        // otherwise it keeps its layout visibility.
        Button archiveButton = (Button) view.findViewById(R.id.button_archive);
        if (publication.isArchiveEnabled()) {
            archiveButton.setVisibility(View.VISIBLE);
            archiveButton.setOnClickListener(this);
        }

        magazineAdapter = new MagazineAdapter();
        magazineAdapter.setMessage(message);
        magazineAdapter.setClickListener(this);
        magazineAdapter.setLongClickListener(this);

        // Declared final because the span lookup below reads its span count.
        final GridAutoFitLayoutManager layoutManager = new GridAutoFitLayoutManager(getActivity(), getActivity().getResources().getDimensionPixelSize(R.dimen.magazine_width));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int fitSize = 1;

                // The message and the first magazine take a whole row.
                int offset = magazineAdapter.hasMessage() ? 1 : 0;
                // Example with a message and a span count of 3: position 0 (the message) and
                // position 1 (the first magazine) each take 3 spans, and position 2 onward take 1.
                // Without a message the offset is 0, so position 0 fills the row only when the
                // item list has more than one entry.
                if ((magazineAdapter.hasMessage() && position == 0) ||
                        (magazineAdapter.getItems().size() > 1 && position == offset)) {
                    fitSize = layoutManager.getSpanCount();
                }

                return fitSize;
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(magazineAdapter);

        EndlessScrollListener endlessScrollListener = new EndlessScrollListener(layoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Only go on while the pages so far came back full.
                int pageSize = (page == 1 ? 1 : 0) + 24;
                // Example: for page 1 the page size is 25, and 25 items give 25 < 25, which is
                // false, so page 2 loads. For page 2 the size is 24 and a full load gives 49 items
                // against 48, so page 3 loads. A short first page of 20 items stops paging.
                if (totalItemsCount < pageSize * page) {
                    return;
                }
                loadPage(page + 1);
            }
        };

        // The field must be assigned before loadPage(1) below, which calls resetState() on it.
        this.endlessScrollListener = endlessScrollListener;
        recyclerView.addOnScrollListener(endlessScrollListener);

        // Runs after the adapter, the layout manager and the listener field exist, because
        // loadPage uses all of them.
        loadPage(1);
    }

    @Override
    public void onRetry() {
        // This is the retry action that onResponse and onFailure attach to the notification, and
        // it reloads from page 1.
        loadPage(1);
    }

    @Override
    public void onItemLongClick(View view, Object object) {
        // Only magazine rows respond. A long press opens the details screen and passes the whole
        // Magazine object.
        if (object instanceof Magazine) {
            Magazine magazine = (Magazine) object;

            startActivity(MagazineDetailsActivity.createIntent(getActivity(), magazine));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_archive) {
            startActivity(StartArchiveActivity.createIntent(getActivity(), publication));
        }
    }

    @Override
    public void onResponse(Call<ArrayList<Magazine>> call, Response<ArrayList<Magazine>> response) {
        // Runs for every delivered page, so the refresh spinner is stopped here. The body is
        // appended rather than replacing the items, because page 1 already cleared the adapter in
        // loadPage.
        swipeRefreshLayout.setRefreshing(false);

        PublicationState state;

        if (response.isSuccessful()) {
            magazineAdapter.addItems(response.body());

            // The empty notice appears only when the adapter is still empty after appending, so an
            // empty later page keeps the grid. Its actions are null, unlike the error notices,
            // which attach a retry.
            if (magazineAdapter.getItemCount() > 0) {
                state = PublicationState.MAIN;
            } else {
                notificationView.setTitle(R.string.publication_empty_title);
                notificationView.setDescription(R.string.publication_empty_description);
                notificationView.setActions(null, null);
                notificationView.setIcon(R.drawable.ic_notification_magazine_empty);
                state = PublicationState.NOTIFICATION;
            }
        } else {
            // Any non-2xx reply shows the server error notice, whose action leads to onRetry.
            notificationView.setTitle(R.string.notification_server_error_title);
            notificationView.setDescription(R.string.notification_server_error_description);
            notificationView.setAction(R.string.notification_server_error_action, this);
            notificationView.setIcon(R.drawable.ic_notification_server_error);
            state = PublicationState.NOTIFICATION;
        }

        viewFlipper.setDisplayedChild(state.ordinal());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_publication, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the outstanding request means its failure callback is skipped in onFailure.
        if (magazinesCall != null) {
            magazinesCall.cancel();
        }
    }

    @Override
    public void onFailure(Call<ArrayList<Magazine>> call, Throwable throwable) {
        // Cancelled calls come from loadPage replacing a request or from onDestroy, and are
        // dropped without touching the view. Any other failure shows the offline notice with a
        // retry.
        if (call.isCanceled()) {
            return;
        }
        throwable.printStackTrace();
        swipeRefreshLayout.setRefreshing(false);

        notificationView.setTitle(R.string.notification_no_connection_title);
        notificationView.setDescription(R.string.notification_no_connection_description);
        notificationView.setAction(R.string.notification_no_connection_action, this);
        notificationView.setIcon(R.drawable.ic_notification_offline);
        viewFlipper.setDisplayedChild(PublicationState.NOTIFICATION.ordinal());
    }

    @Override
    public void onItemClick(View view, Object object) {
        if (object instanceof Magazine) {
            Magazine magazine = (Magazine) object;
            // A tap opens PrepareMagazineActivity with only the magazine id, and rows that are not
            // Magazine instances are ignored.
            startActivity(PrepareMagazineActivity.createIntent(getActivity(), magazine.getId()));
        }
    }
}
