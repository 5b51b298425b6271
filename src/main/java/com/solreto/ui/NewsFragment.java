/*
 * Shows a paged news feed in a staggered grid, loading 27 items per page from the news API and
 * appending each page as the user scrolls. Page 1 is a fresh start: it empties the adapter and
 * resets the endless-scroll listener. Page 1 is used for the first load, pull-to-refresh and
 * retry. Each load cancels the call before it, so a stale page is not appended after a newer
 * request. A ViewFlipper switches between loading, list and notification children, and taps open a
 * detail screen chosen by the news type.
 */
package com.solreto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solreto.adapter.NewsAdapter;
import com.solreto.adapter.OnItemClickListener;
import com.solreto.api.ApiClient;
import com.solreto.api.NewsApi;
import com.solreto.models.News;
import com.solreto.widget.EndlessScrollListener;
import com.solreto.widget.NotificationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

public class NewsFragment extends Fragment implements Callback<ArrayList<News>>, NotificationView.NotificationActionListener, OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	private ViewFlipper viewFlipper;
	private RecyclerView recyclerView;
	private NotificationView notificationView;
	private SwipeRefreshLayout refreshLayout;
	private NewsAdapter newsAdapter;
	private EndlessScrollListener scrollListener;

	private Call<ArrayList<News>> request;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_news, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// Init views
		viewFlipper = view.findViewById(R.id.view_flipper);
		recyclerView = view.findViewById(R.id.recycler_view);
		notificationView = view.findViewById(R.id.notification_view);
		// Setup pull-to-refresh
		refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);
		// Setup adapter
		newsAdapter = new NewsAdapter();
		newsAdapter.setClickListener(this);
		// Setup layout manager
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);
		// The column count is the screen width in dp divided by 300, with at least 1. For example,
		// 1080 px at density 3.0 is 360 dp and gives 1 column, and 1600 px at density 2.0 is 800
		// dp and gives 2. At 900 px and density 3.5 the width is about 257 dp, which gives 0 and
		// is raised to 1.
		float dpWidth = displayMetrics.widthPixels / getResources().getDisplayMetrics().density;
		int minimumColumnWidth = 300;
		// The cast applies to dpWidth before the division, so this is integer division that rounds
		// down.
		int maxSpanCount = (int) dpWidth / minimumColumnWidth;
		int allowedSpanCount = Math.max(1, maxSpanCount);
		StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(allowedSpanCount, StaggeredGridLayoutManager.VERTICAL);
		// Setup recycler view
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(newsAdapter);
		// Views of item type 1 are never kept in the shared pool, so each one is inflated fresh.
		recyclerView.getRecycledViewPool().setMaxRecycledViews(1, 0);
		recyclerView.setHasFixedSize(false);
		// Setup scroll listener
		scrollListener = new EndlessScrollListener(layoutManager) {
			@Override
			public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
				loadNews(page + 1);
			}
		};
		recyclerView.addOnScrollListener(scrollListener);

		// This also runs the page-1 reset, which needs scrollListener to be set above.
		loadNews(1);
	}

	@Override
	public void onResume() {
		super.onResume();
		Bundle firebaseParams = new Bundle();
		firebaseParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "News");
		FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, firebaseParams);
	}

	private void loadNews(int page) {
		if (page == 1) {
			// Clear all data when loading fresh
			newsAdapter.clearItems();
			scrollListener.resetState();
		}
		// Cancel last request
		if (request != null) {
			request.cancel();
		}
		// Show loading while there are no items
		if (newsAdapter.getItemCount() == 0) {
			// Later pages keep the current list visible while they load; only an empty adapter
			// switches to the spinner.
			viewFlipper.setDisplayedChild(NewsState.LOADING.ordinal());
		}
		// Make request
		request = ApiClient.create(NewsApi.class).getNewsPage(page, 27);
		request.enqueue(this);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancel any enqueued request
		if (request != null) {
			request.cancel();
		}
	}

	@Override
	public void onResponse(Call<ArrayList<News>> call, Response<ArrayList<News>> response) {
		// Stops the pull-to-refresh spinner before any branch, since both success and error end
		// the load.
		refreshLayout.setRefreshing(false);

		if (response.isSuccessful()) {
			// Items are appended, so a page-1 load relies on loadNews having cleared the adapter;
			// an empty later page leaves the count above zero and the list stays shown.
			newsAdapter.addItems(response.body());
			if (newsAdapter.getItemCount() > 0) {
				viewFlipper.setDisplayedChild(NewsState.MAIN.ordinal());
			} else {
				notificationView.setTitle(R.string.news_empty_title);
				notificationView.setDescription(R.string.news_empty_description);
				notificationView.setActions(null, null);
				notificationView.setIcon(R.drawable.ic_notification_news_empty);
				viewFlipper.setDisplayedChild(NewsState.NOTIFICATION.ordinal());
			}
		} else {
			// A server error on any page, later ones included, swaps the list for the
			// notification, whose retry reloads from page 1.
			notificationView.setTitle(R.string.notification_server_error_title);
			notificationView.setDescription(R.string.notification_server_error_description);
			notificationView.setAction(R.string.notification_server_error_action, this);
			notificationView.setIcon(R.drawable.ic_notification_server_error);
			viewFlipper.setDisplayedChild(NewsState.NOTIFICATION.ordinal());
		}
	}

	@Override
	public void onFailure(Call<ArrayList<News>> call, Throwable t) {
		// Ignore cancelled requests
		if (call.isCanceled()) {
			return;
		}
		// Show error notification
		t.printStackTrace();
		refreshLayout.setRefreshing(false);
		notificationView.setTitle(R.string.notification_no_connection_title);
		notificationView.setDescription(R.string.notification_no_connection_description);
		notificationView.setAction(R.string.notification_no_connection_action, this);
		notificationView.setIcon(R.drawable.ic_notification_offline);
		viewFlipper.setDisplayedChild(NewsState.NOTIFICATION.ordinal());
	}

	@Override
	public void onRetry() {
		loadNews(1);
	}

	@Override
	public void onRefresh() {
		loadNews(1);
	}

	@Override
	public void onItemClick(View view, Object object) {
		if (object instanceof News) {
			News news = (News) object;
			Intent intent;
			// DEFAULT items open the native detail screen with a shared-element transition on the
			// tapped item's image_view, named image.
			if (news.getType() == News.Type.DEFAULT) {
				// Default news
				intent = NewsDetailsActivity.createNewsIntent(getActivity(), news);
				ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), view.findViewById(R.id.image_view), "image");
				startActivity(intent, optionsCompat.toBundle());
			} else {
				// Web news
				if (news.getType() == News.Type.LINK && news.getLink() != null) {
					// Simple link news
					intent = WebViewActivity.createIntentWithViewType(getActivity(), news.getTitle(), news.getLink(), 1);
				} else {
					// Regular web news
					intent = NewsDetailsWebActivity.createIntentForNews(getActivity(), news);
				}
				// Reached for every non-default type; a LINK item without a link is opened by the
				// web detail screen, not the plain WebViewActivity.
				startActivity(intent);
			}
		}
	}

	/**
	 * The constant order must match the ViewFlipper's child order in fragment_news, since ordinals
	 * serve as child indices.
	 */
	private enum NewsState {
		LOADING,
		MAIN,
		NOTIFICATION
	}
}
