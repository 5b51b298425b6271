/*
 * Loads the kiosk's publication groups from the API and shows them in a child fragment, with a
 * ViewFlipper switching between loading, content and notification children. A load starts when the
 * view is created, on pull-to-refresh, on retry from the server-error notification, and when
 * connectivity returns while the fragment is resumed. Each load cancels the previous call, so only
 * the latest answer reaches onResponse. A single publication opens directly and several go to a
 * group list. An empty answer or an error shows the notification with a matching action.
 */
package com.solreto.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solreto.api.ApiClient;
import com.solreto.api.PublicationApi;
import com.solreto.auth.EventBusHelper;
import com.solreto.models.Publication;
import com.solreto.models.PublicationGroup;
import com.solreto.models.PublicationGroup.Collection;
import com.solreto.models.PublicationGroup.Collection.Message;
import com.solreto.widget.NotificationView;
import com.solreto.wrappers.HandleHolder;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;

public class KioskFragment extends Fragment implements Callback<Collection>, NotificationView.NotificationActionListener, SwipeRefreshLayout.OnRefreshListener {

	private ViewFlipper viewFlipper;
	private NotificationView notificationView;
	private SwipeRefreshLayout refreshLayout;

	/**
	 * Registered in onResume and unregistered in onPause, so it only triggers reloads while the
	 * fragment is in the foreground.
	 */
	private BroadcastReceiver connectivityReceiver;
	/**
	 * Starts empty so the first load shows the loading state; each successful answer replaces it.
	 */
	private ArrayList<PublicationGroup> publicationGroups = new ArrayList<>();
	private Call<Collection> request;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_kiosk, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// Init views
		viewFlipper = view.findViewById(R.id.view_flipper);
		notificationView = view.findViewById(R.id.notification_view);
		refreshLayout = view.findViewById(R.id.swipe_refresh_layout);
		// Listen for swipe refresh events
		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);

		// Call data if we are connected
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// CONNECTIVITY_ACTION is sticky, so registering in onResume delivers the current
				// state at once; skipping that delivery keeps each resume from reloading.
				if (isInitialStickyBroadcast()) {
					return;
				}
				ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = manager.getActiveNetworkInfo();
				// Disconnect events are ignored; only a change to a connected or connecting
				// network triggers a reload.
				if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
					return;
				}
				loadPublications();
			}
		};

		loadPublications();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(connectivityReceiver);
	}

	private void loadPublications() {
		// Cancel previous requests
		if (request != null) {
			// A cancelled call reaches onFailure with isCanceled() true and returns there, so it
			// does not touch the screen.
			request.cancel();
		}
		// Request publications
		if (publicationGroups == null || publicationGroups.size() == 0) {
			// Only show loading state on the first request
			viewFlipper.setDisplayedChild(KioskState.LOADING.ordinal());
		}
		request = ApiClient.create(PublicationApi.class).getPublicationGroups();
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
	public void onResponse(Call<Collection> call, Response<Collection> response) {
		// Stops the swipe spinner first, so it ends whatever the outcome.
		refreshLayout.setRefreshing(false);
		if (!response.isSuccessful()) {
			// Show call error, but keep currently loaded data
			notificationView.setTitle(R.string.notification_server_error_title);
			notificationView.setDescription(R.string.notification_server_error_description);
			notificationView.setAction(R.string.notification_server_error_action, this);
			notificationView.setIcon(R.drawable.ic_notification_server_error);
			viewFlipper.setDisplayedChild(KioskState.NOTIFICATION.ordinal());
			return;
		}
		// Update state with new publications
		publicationGroups = response.body().getPublicationGroups();
		Message message = response.body().getMessage();

		if (publicationGroups == null || publicationGroups.size() == 0) {
			// Empty publication groups
			notificationView.setTitle(R.string.publication_empty_title);
			notificationView.setDescription(R.string.publication_empty_description);
			// Unlike the error states, the empty state is given no action listener.
			notificationView.setActions(null, null);
			notificationView.setIcon(R.drawable.ic_notification_magazine_empty);
			viewFlipper.setDisplayedChild(KioskState.NOTIFICATION.ordinal());
		} else if (publicationGroups.size() == 1 && publicationGroups.get(0).getPublications().size() == 1) {
			// Exactly one group holding exactly one publication opens that publication directly,
			// with pull-to-refresh turned off. One group of two, or two groups of one each, go to
			// the group list instead.
			refreshLayout.setEnabled(false);
			Publication publication = publicationGroups.get(0).getPublications().get(0);
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.content, PublicationFragment.newInstance(publication, message));
			// Uses the child fragment manager, so the shown content belongs to this fragment;
			// allowing state loss keeps an answer that arrives after state saving from throwing.
			transaction.commitAllowingStateLoss();
			viewFlipper.setDisplayedChild(KioskState.MAIN.ordinal());
		} else {
			// Turned back on here because an earlier single-publication answer may have disabled
			// it.
			refreshLayout.setEnabled(true);
			FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
			transaction.replace(R.id.content, PublicationGroupsFragment.newInstance(publicationGroups, message));
			transaction.commitAllowingStateLoss();
			viewFlipper.setDisplayedChild(KioskState.MAIN.ordinal());
		}
	}

	@Override
	public void onFailure(Call<Collection> call, Throwable t) {
		// Ignore cancelled requests
		if (call.isCanceled()) {
			return;
		}
		// Show error notification
		t.printStackTrace();
		refreshLayout.setRefreshing(false);
		notificationView.setTitle(R.string.error_no_connection_title);
		notificationView.setDescription(R.string.error_no_connection_description);
		// With no connection the action does not retry; it posts a HandleHolder for the DOWNLOADS
		// tab through the event bus.
		notificationView.setAction(R.string.kiosk_no_connection_action, new NotificationView.NotificationActionListener() {
			@Override
			public void onRetry() {
				// Take user to downloads
				EventBusHelper.post(new HandleHolder(MainActivity.Tab.DOWNLOADS));
			}
		});
		notificationView.setIcon(R.drawable.ic_notification_offline);
		viewFlipper.setDisplayedChild(KioskState.NOTIFICATION.ordinal());
	}

	@Override
	public void onRetry() {
		loadPublications();
	}

	@Override
	public void onRefresh() {
		loadPublications();
	}

	/**
	 * The constant order must match the ViewFlipper's child order in fragment_kiosk, since
	 * ordinals serve as child indices.
	 */
	private enum KioskState {
		LOADING,
		MAIN,
		NOTIFICATION
	}
}
