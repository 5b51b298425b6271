/*
 * Handles each incoming push message by its "type" field and shows a notification. Tapping it
 * opens a matching screen: magazine preparation, a news article, a web article, a URL in a web
 * view, or the main screen for unknown types. A new magazine can also schedule an automatic
 * download job that carries the whole push map. Messages with no data or no type are ignored.
 * Token refresh handling comes from RefreshPushTokenService.
 */
package com.solreto.services;

import android.content.Intent;
import android.os.Bundle;

import com.solreto.auth.NotificationHelper;
import com.solreto.auth.Preferences;
import com.solreto.ui.MainActivity;
import com.solreto.ui.NewsDetailsActivity;
import com.solreto.ui.NewsDetailsWebActivity;
import com.solreto.ui.PrepareMagazineActivity;
import com.solreto.ui.WebViewActivity;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class NotificationReceiveService extends RefreshPushTokenService {
    private HashMap<String, String> pushData;

    /**
     * Packs the push map into the "PUSH" extra that AutomaticDownloadJobService reads, and uses
     * the connection type preference as the job's constraints. Any failure, including mustSchedule
     * throwing, is printed and dropped.
     */
    private void scheduleAutomaticDownload(int magazineId) {
        try {
            Bundle pushBundle = new Bundle();
            pushBundle.putSerializable("PUSH", pushData);

            FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
            Job downloadJob = AutomaticDownloadJobService.buildJob(dispatcher, magazineId, Preferences.getDataConnectionType(this), pushBundle);

            dispatcher.mustSchedule(downloadJob);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage.getData() == null || remoteMessage.getData().get("type") == null) {
	        return;
        }

	    // A HashMap copy is kept so it can later be stored as a Serializable extra.
	    pushData = new HashMap<>(remoteMessage.getData());

	    int magazineId, articleId;
        Intent intent, urlIntent;
        String url;

	    switch (pushData.get("type")) {
		    case "new_magazine":
		    {
			    // A missing or non-numeric item_id makes Integer.valueOf throw, and nothing here
			    // catches it.
			    magazineId = Integer.valueOf(pushData.get("item_id"));
			    intent = PrepareMagazineActivity.createIntent(this, magazineId);

			    NotificationHelper.showPushNotification(this, pushData, intent, true);

			    // Only the exact string "true" schedules the download.
			    if ("true".equals(pushData.get("automatic_download"))) {
				    scheduleAutomaticDownload(magazineId);
			    }

			    break;
		    }

		    case "new_content":
		    {
			    articleId = Integer.valueOf(pushData.get("item_id"));
			    intent = NewsDetailsActivity.createIdIntent(this, articleId);

			    NotificationHelper.showPushNotification(this, pushData, intent, true);
			    break;
		    }

		    case "new_post":
			    articleId = Integer.valueOf(pushData.get("item_id"));

			    // The title is optional; without it the intent carries only the article id.
			    if (pushData.containsKey("title")) {
				    intent = NewsDetailsWebActivity.createIntentWithTitle(this,
						    articleId, pushData.get("title"));
			    } else {
				    intent = NewsDetailsWebActivity.createIntent(this, articleId);
			    }

			    NotificationHelper.showPushNotification(this, pushData, intent, true);
			    break;

		    case "new_url":
			    url = pushData.get("url");
			    String title = pushData.get("title");

			    // A new_url message needs both title and url; otherwise no notification is shown.
			    if (title == null || url == null)
				    return;

			    urlIntent = WebViewActivity.createIntentFull(this, title, url, false,
					    true, 0, 0);

			    NotificationHelper.showPushNotification(this, pushData, urlIntent, true);
			    break;

		    default:
			    // unknown notification type
			    NotificationHelper.showPushNotification(this, pushData,
					    MainActivity.createIntent(this), false);

		    break;
	    }
    }
}
