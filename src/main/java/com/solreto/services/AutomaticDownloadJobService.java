/*
 * Runs a one-off background job that downloads the magazine named in push data and records it.
 * onStartJob reads the serialized push map from the "PUSH" extra, skips issues already downloaded,
 * and starts a FileDownloadTask into the magazine's directory. onDownloadComplete then loads the
 * stored magazine and saves the download. For an item without a product it also logs an analytics
 * event, then prunes expired downloads and ends the job. Failures delete the download and ask the
 * dispatcher to retry. pushData and jobParameters are set in onStartJob and read in the callback,
 * so that order is required.
 */
package com.solreto.services;

import android.os.Bundle;
import android.util.Log;

import com.solreto.auth.MagazineStorage;
import com.solreto.models.Magazine;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.FileNotFoundException;
import java.util.HashMap;

public class AutomaticDownloadJobService extends JobService implements FileDownloadTask.DownloadListener {
    private FileDownloadTask downloadTask;
    private HashMap<String, String> pushData;
    private JobParameters jobParameters;

    private void startDownload(int id) {
        Magazine magazine = new Magazine(id);
        downloadTask = new FileDownloadTask(this, MagazineStorage.getMagazineDirPath(this, id));
        downloadTask.execute(MagazineStorage.getDownloadUrls(this, magazine));
    }

    /**
     * The job is tagged with the magazine id, runs once, lasts until reboot and may start 0 to 300
     * seconds after scheduling. setReplaceCurrent(false) keeps an already scheduled job with the
     * same tag. dataConnection is passed as the constraints value.
     */
    public static Job buildJob(FirebaseJobDispatcher dispatcher, int id, int dataConnection, Bundle bundle) {
        return dispatcher.newJobBuilder()
                .setService(AutomaticDownloadJobService.class)
                .setTag("magazine-" + id)
                .setRecurring(false)
                .setLifetime(Lifetime.UNTIL_NEXT_BOOT)
                .setTrigger(Trigger.executionWindow(0, 300))
                .setReplaceCurrent(false)
                .setRetryStrategy(RetryStrategy.DEFAULT_EXPONENTIAL)
                .setExtras(bundle)
                .setConstraints(dataConnection)
                .build();
    }

    @Override
    public void onDownloadComplete(Boolean success) {
        // Reads the id from the push data stored in onStartJob.
        int magazineId = Integer.valueOf(pushData.get("item_id"));
        if (success) {
            try {
                Magazine magazine = MagazineStorage.loadMagazine(this, magazineId);
                MagazineStorage.saveDownload(this, MagazineStorage.toDownload(magazine));

                // Track the download
                if (!magazine.hasProduct()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("magazine_name", magazine.getName());
                    bundle.putInt("magazine_id", magazine.getId());
                    FirebaseAnalytics.getInstance(this).logEvent("magazine_download", bundle);
                }

                AutomaticDeleteService.deleteExpiredDownloads(this);
                // false tells the dispatcher not to reschedule after a success.
                jobFinished(jobParameters, false);
                return;
            } catch (FileNotFoundException e) {
                e.printStackTrace();

                // A missing stored magazine counts as a failure: the download is removed and the
                // job is rescheduled below.
                MagazineStorage.deleteDownload(this, magazineId);
            }
        } else {
            MagazineStorage.deleteDownload(this, magazineId);
            AutomaticDeleteService.deleteExpiredDownloads(this);
        }

        // true asks the dispatcher to retry using the job's exponential retry strategy.
        jobFinished(jobParameters, true);
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        jobParameters = job;

        Log.d("AutomaticDownloadJob", "onStartJob");

        // A job without a "PUSH" extra, or for an issue already downloaded, has no work and returns
        // false. Returning true keeps the job open while the download runs on another thread.
        if (job.getExtras() != null && job.getExtras().containsKey("PUSH")) {
            // The extra holds the HashMap that NotificationReceiveService put as a Serializable,
            // hence the unchecked cast.
            pushData = (HashMap<String, String>) job.getExtras().getSerializable("PUSH");

            // A missing or non-numeric item_id makes Integer.valueOf throw.
            int magazineId = Integer.valueOf(pushData.get("item_id"));
            if (MagazineStorage.getDownload(this, magazineId) == null) {
                Log.d("AutomaticDownloadJob", "No download present");
                startDownload(magazineId);
            } else {
                Log.d("AutomaticDownloadJob", "Already downloaded");
                return false;
            }

            return true;
        }
        return false;
    }

    @Override
    public void onDownloadProgress(String url, Integer progress) {
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Cancels a running download when the system stops the job. Returning false asks for no
        // reschedule.
        if (downloadTask != null)
            downloadTask.cancel(true);
        return false;
    }
}
