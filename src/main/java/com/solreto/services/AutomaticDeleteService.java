/*
 * Deletes stored downloads older than the configured expiry, and any download with a product once
 * it is more than a day old, then calls removeOrphanedMagazines. The static method is shared with
 * the download job; the IntentService only runs it on its worker thread.
 */
package com.solreto.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.solreto.auth.MagazineStorage;
import com.solreto.auth.Preferences;
import com.solreto.models.Download;

import java.util.ArrayList;
import java.util.Calendar;

public class AutomaticDeleteService extends IntentService {

    public AutomaticDeleteService() {
        super("AutomaticDeleteService");
    }

    public static void deleteExpiredDownloads(Context context) {
        ArrayList<Download> downloads = MagazineStorage.getAllDownloads(context);
        int days = Preferences.getMagazineExpiry(context);

        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        Calendar expiringDate = Calendar.getInstance();
        expiringDate.add(Calendar.DAY_OF_MONTH, -days);

        for (Download download : downloads) {
            // An expiry of 0 days turns off age-based deletion. With 30 days, a download made
            // before now minus 30 days is removed.
            boolean expired = (days != 0 && expiringDate.getTime().after(download.getDownloadedAt()));
            // A download with a product expires after one day, whatever the expiry setting.
            boolean purchaseExpired = (download.hasProduct() && yesterday.getTime().after(download.getDownloadedAt()));

            if (expired || purchaseExpired) {
                MagazineStorage.deleteDownload(context, download.getId());
            }
        }

        // This runs even when no download was deleted above.
        MagazineStorage.removeOrphanedMagazines(context);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        deleteExpiredDownloads(this);
    }
}
