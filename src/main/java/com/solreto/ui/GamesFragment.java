/*
 * Shows a games web page inside this fragment, with a ViewFlipper switching between loading,
 * content and notification children. The page URL comes from the arguments given to newInstance.
 * When no URL was given, it comes from a games API request: the answer stores the URL in the url
 * field and runs loadData again. Once url is set, each resume skips the network and replaces the
 * container with a new WebViewFragment2 for that URL, with auth parameters appended. Retry from
 * the error notification runs the same path again.
 */
package com.solreto.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.solreto.api.ApiClient;
import com.solreto.api.GamesApi;
import com.solreto.auth.AuthHelper;
import com.solreto.models.Games;
import com.solreto.widget.NotificationView;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GamesFragment extends Fragment implements Callback<Games>, NotificationView.NotificationActionListener {

	private ViewFlipper viewFlipper;
	private NotificationView notificationView;

	/**
	 * Kept so onDestroyView can cancel it; it is only set when no URL was known.
	 */
	private Call<Games> request;

	private String url;

	/**
	 * A null url leaves the fragment without arguments, so it fetches the URL from the API on its
	 * first resume.
	 */
	public static GamesFragment newInstance(String url) {
		GamesFragment gamesFragment = new GamesFragment();
		if (url != null) {
			Bundle args = new Bundle();
			args.putString("URL", url);
			gamesFragment.setArguments(args);
		}
		return gamesFragment;
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_games, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// Init views
		viewFlipper = view.findViewById(R.id.view_flipper);
		notificationView = view.findViewById(R.id.notification_view);

		// Read here, before onResume runs loadData, so a URL passed in is known by the first load.
		if (getArguments() != null && getArguments().containsKey("URL")) {
			url = getArguments().getString("URL");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		loadData();
	}

	/**
	 * Auth parameters are appended on each call and not stored in url, so the stored value stays
	 * the bare URL.
	 */
	private void loadData() {
		if (url != null) {
			showContent(AuthHelper.appendAuthParams(getContext(), url));
		} else {
			viewFlipper.setDisplayedChild(GamesState.LOADING.ordinal());
			// Request URL
			request = ApiClient.create(GamesApi.class).getGames();
			request.enqueue(this);
		}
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
	public void onResponse(Call<Games> call, Response<Games> response) {
		if (response.isSuccessful()) {
			// Storing the URL lets later resumes and retries reuse it without a new request.
			url = response.body().getUrl();
			loadData();
		} else {
			notificationView.setTitle(R.string.notification_server_error_title);
			notificationView.setDescription(R.string.notification_server_error_description);
			notificationView.setAction(R.string.notification_server_error_action, this);
			notificationView.setIcon(R.drawable.ic_notification_server_error);
			viewFlipper.setDisplayedChild(GamesState.NOTIFICATION.ordinal());
		}
	}

	@Override
	public void onFailure(Call<Games> call, Throwable t) {
		// Ignore cancelled requests
		if (call.isCanceled()) {
			return;
		}
		// Show error notification
		t.printStackTrace();
		notificationView.setTitle(R.string.notification_no_connection_title);
		notificationView.setDescription(R.string.notification_no_connection_description);
		notificationView.setAction(R.string.notification_no_connection_action, this);
		notificationView.setIcon(R.drawable.ic_notification_offline);
		viewFlipper.setDisplayedChild(GamesState.NOTIFICATION.ordinal());
	}

	@Override
	public void onRetry() {
		loadData();
	}

	private void showContent(String url) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.container_games, WebViewFragment2.newInstance(url, false, true));
		// The response can arrive after the state is saved, where commit() would throw.
		transaction.commitAllowingStateLoss();
		viewFlipper.setDisplayedChild(GamesState.MAIN.ordinal());
	}

	/**
	 * The constant order must match the ViewFlipper's child order in fragment_games, since
	 * ordinal() is used as the child index.
	 */
	private enum GamesState {
		LOADING,
		MAIN,
		NOTIFICATION
	}
}
