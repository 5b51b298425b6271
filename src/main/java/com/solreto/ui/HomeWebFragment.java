/*
 * Opens the homepage URL from resources in a WebViewFragment2, with the URL, CLEAR_COOKIES set to
 * false and INTERNAL set to true as arguments. Each time it resumes, it logs a select-content
 * analytics event tagged Home Web.
 */
package com.solreto.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.keepinmind.altoadige.R;

public class HomeWebFragment extends WebViewFragment2 {

	public static HomeWebFragment newInstance(@NonNull Context context) {
		Bundle args = new Bundle();
		args.putString("URL", context.getString(R.string.homepage_url));
		args.putBoolean("CLEAR_COOKIES", false);
		args.putBoolean("INTERNAL", true);
		HomeWebFragment homeWebFragment = new HomeWebFragment();
		homeWebFragment.setArguments(args);
		return homeWebFragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		Bundle firebaseParams = new Bundle();
		firebaseParams.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Home Web");
		FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, firebaseParams);
	}
}
