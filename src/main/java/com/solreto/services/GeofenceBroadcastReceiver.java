/*
 * Turns geofence entry events into coupon notifications. For a logged-in user with coupon
 * notifications on, onReceive first removes expired geofences. Each triggering geofence not yet
 * marked registered is then marked, and it starts a CouponLookupTask. That task fetches the coupon
 * named in the geofence request id and shows a notification that opens the coupon's web page.
 * goAsync keeps the broadcast alive, and a shared counter of outstanding work lets the last
 * finisher call finish. Events with errors or a logged-out user do nothing; other transitions only
 * log an error.
 */
package com.solreto.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.solreto.api.ApiClient;
import com.solreto.api.CouponApi;
import com.solreto.auth.AuthHelper;
import com.solreto.auth.GeofenceManager;
import com.solreto.auth.NotificationHelper;
import com.solreto.auth.Preferences;
import com.solreto.models.Coupon;
import com.solreto.ui.WebViewActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.keepinmind.altoadige.R;

import retrofit2.Call;
import retrofit2.Response;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    private void handleCouponLookup(Context context, PendingResult pendingResult, AtomicInteger lookups, Geofence geofence) {
        new CouponLookupTask(pendingResult, lookups, context, geofence.getRequestId()).execute();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        if (!event.hasError()) {
            if (AuthHelper.isLoggedIn(context) && Preferences.isCouponsNotificationsEnabled(context)) {
                if (event.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER) {

                    // Remove expired geofences..
                    GeofenceManager.removeExpiredGeofences(context);

                    List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
                    // goAsync keeps the broadcast alive after onReceive returns, until the last
                    // lookup ends. The count holds one for onReceive itself, so no lookup can
                    // finish the result before all are started.
                    PendingResult pendingResult = goAsync();
                    AtomicInteger lookups = new AtomicInteger(1);

                    for (Geofence geofence : triggeringGeofences) {
                        if (GeofenceManager.isNotRegistered(context, geofence.getRequestId())) {
                            // The mark is set before the lookup runs and stays whether or not the
                            // lookup succeeds.
                            GeofenceManager.markRegistered(context, geofence.getRequestId());

                            // The count is raised before the task starts, so the task's release
                            // cannot bring it to zero early.
                            lookups.incrementAndGet();
                            handleCouponLookup(context, pendingResult, lookups, geofence);
                        }
                    }
                    // Drops onReceive's own count. If no lookup was started, the count goes from 1
                    // to 0 and the broadcast finishes here.
                    CouponLookupTask.release(pendingResult, lookups);

                } else {
                    // Log the error.
                    Log.e("GEOFENCE", "error");
                }
            }
        }
    }

    private static class CouponLookupTask extends AsyncTask<String, Void, Boolean> {
	    private final PendingResult pendingResult;
	    private final AtomicInteger lookups;
	    private String geofenceId;
	    private Context context;

	    private CouponLookupTask(PendingResult pendingResult, AtomicInteger lookups, Context context, String geofenceId) {
		    this.pendingResult = pendingResult;
		    this.lookups = lookups;
		    this.context = context;
		    this.geofenceId = geofenceId;
	    }

	    /**
	     * The query is "couponId/locationId"; "12/7" fetches coupon 12 and adds location_id=7 to
	     * its URL. Any parse failure, missing part, network error or other exception is caught and
	     * yields false.
	     */
	    private boolean fetchCoupon(String query) {
		    try {
			    int couponId = Integer.parseInt(query.split("/")[0]);
			    int locationId = Integer.parseInt(query.split("/")[1]);

			    Call<Coupon> call = ApiClient.create(CouponApi.class).getCoupon(couponId);

			    // This is a blocking Retrofit call, made from doInBackground on the AsyncTask's
			    // background thread.
			    Response<Coupon> response = call.execute();
			    if (response.isSuccessful()) {
				    Coupon coupon = response.body();

				    HashMap<String, String> pushData = new HashMap<>();
				    pushData.put("title", context.getString(R.string.coupon_nearby, coupon.getTitle()));
				    pushData.put("message", coupon.getDescription());
				    pushData.put("image_url", coupon.getSmallUrl());
				    pushData.put("item_id", String.valueOf(coupon.getId()));

				    String couponUrl = coupon.getWebUrl(context);
				    // Auth parameters are added first, then location_id is appended to the
				    // resulting URL.
				    String urlWithAuth = AuthHelper.appendAuthParams(context, couponUrl);
				    Uri uri = Uri.parse(urlWithAuth).buildUpon()
						    .appendQueryParameter("location_id", String.valueOf(locationId))
						    .build();

				    Intent intent = WebViewActivity
						    .createIntentFull(context, coupon.getTitle(), uri.toString(),
								    false, false, 0, 1);

				    NotificationHelper.showPushNotification(context, pushData, intent, true);

				    return true;
			    } else {
				    return false;
			    }

		    } catch (Exception e) {
			    e.printStackTrace();
			    return false;
		    }
	    }

	    @Override
	    protected Boolean doInBackground(String... noArgs) {
		    return fetchCoupon(geofenceId);
	    }

	    @Override
	    protected void onPostExecute(Boolean result) {
		    super.onPostExecute(result);

		    // Drops the context reference once the lookup is done, so the finished task no longer
		    // keeps it.
		    this.context = null;
		    release(pendingResult, lookups);
	    }

	    /** Releases the broadcast kept alive by goAsync, once nothing holds it any more. */
	    private static void release(PendingResult pendingResult, AtomicInteger lookups) {
		    if (lookups.decrementAndGet() == 0) {
			    pendingResult.finish();
		    }
	    }
    }
}
