/*
 * Deletes the stored magazines directory, then records the migration as done, both on the
 * IntentService worker thread; the flag is set only after the delete call returns.
 */
package com.solreto.services;

import android.app.IntentService;
import android.content.Intent;

import com.solreto.auth.MagazineStorage;
import com.solreto.auth.Preferences;

public class MigrationService extends IntentService {
    public MigrationService() {
        super("MigrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MagazineStorage.deleteMagazinesDir(this);
        Preferences.setMigrationDone(this);
    }
}
