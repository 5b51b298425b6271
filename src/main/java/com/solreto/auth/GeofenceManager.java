/*
 * Registers enter-only circular geofences with the Play services GeofencingClient and records
 * which geofence ids were registered, as seconds-since-epoch values in the "geofences"
 * preferences. The singleton holds one client and one cached PendingIntent that broadcasts to
 * GeofenceBroadcastReceiver, so adding and removing use the same intent. The preference marks are
 * kept apart from the client: addGeofences never writes them, so markRegistered and
 * isNotRegistered have to be called on their own.
 */
package com.solreto.auth;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.solreto.services.GeofenceBroadcastReceiver;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.List;
import java.util.Map;

public class GeofenceManager {

    private static GeofenceManager instance;

    private GeofencingClient geofencingClient;
    private PendingIntent pendingIntent;

    private GeofenceManager(Context context) {
        geofencingClient = LocationServices.getGeofencingClient(context);
    }

    /**
     * The timestamp is in seconds. The limit 60*60*24*14 = 1209600 s is 14 days, and the
     * comparison is strict: a mark set at t is expired at t+1209601 but not at t+1209600.
     */
    private static boolean isExpired(long timestamp) {
        return ((System.currentTimeMillis() / 1000) - timestamp) > (60 * 60 * 24 * 14);
    }

    /**
     * @param geofences список геозон, которые необходимо добавить
     * @return запрос на добавление геозон к устройству
     */

    private GeofencingRequest buildRequest(List<Geofence> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With this initial trigger, a device that is already inside a zone when it is added gets
        // an enter event straight away.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * The client is built from the context of the first call. Contexts passed on later calls are
     * ignored.
     */
    public static GeofenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceManager(context);
        }

        return instance;
    }

    /**
     * Удаляет отметки геозон старше двух недель
     */

    public static void removeExpiredGeofences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("geofences", Context.MODE_PRIVATE);
        for (Map.Entry<String,?> entry : prefs.getAll().entrySet()) {
            // Marks written by markRegistered are longs. The default 0 stands for a missing value,
            // and such entries are skipped rather than removed.
            long timestamp = prefs.getLong(entry.getKey(), 0);
            if (timestamp != 0 && isExpired(timestamp)) {
                prefs.edit().remove(entry.getKey()).apply();
            }
        }
    }

    public static boolean isNotRegistered(Context context, String geofenceId) {
        SharedPreferences prefs = context.getSharedPreferences("geofences", Context.MODE_PRIVATE);
        // Only the presence of the key counts, whatever its age. An expired mark still counts as
        // registered until removeExpiredGeofences deletes it.
        return !prefs.contains(geofenceId);
    }

    public static void markRegistered(Context context, String geofenceId) {
        // The value is stored in seconds, the same unit isExpired compares against.
        context.getSharedPreferences("geofences", Context.MODE_PRIVATE)
                .edit().putLong(geofenceId, System.currentTimeMillis() / 1000).apply();
    }

    /**
     * Добавление геозоны
     * @param geofences список геозон, которые надо добавить
     */

    public void addGeofences(final Context context, List<Geofence> geofences) {
        // Without fine location permission the method returns silently, with no request, no log
        // and no callback.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The outcome is only logged. Success does not mark the ids in preferences, and failure is
        // not retried.
        geofencingClient.addGeofences(buildRequest(geofences), getPendingIntent(context))
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.d("GEOFENCE", "addGeoFence: success");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.e("GEOFENCE", "addGeoFence: ", e);
                    }
                });
    }

    /**
     * Строитель геозоны
     * @param geofenceId id геозоны
     * @param lat        широта геозоны
     * @param lon        долгота геозоны
     */
    public Geofence buildGeofence(String geofenceId, double lat, double lon) {
        Geofence.Builder builder = new Geofence.Builder();
        builder.setRequestId(geofenceId);
        // The zone has a radius of 200 metres around the given point.
        builder.setCircularRegion(lat, lon, 200);
        // The zone stays registered with the client until it is removed. This is separate from the
        // 14-day expiry of the preference marks.
        builder.setExpirationDuration(Geofence.NEVER_EXPIRE);
        builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);
        return builder.build();
    }

    /**
     * @return Pending Intent
     */

    public PendingIntent getPendingIntent(Context context) {
        if (pendingIntent != null) {
            return pendingIntent;
        }

        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // The intent is cached, so later calls return the same object, built with request code 0
        // and the application context. FLAG_UPDATE_CURRENT makes an existing matching
        // PendingIntent take this intent's extras.
        pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * Удаление всех геозон
     * @param pendingIntent PendingIntent, через который геозоны регистрируются через addGeofences
     */

    public void removeGeofences(PendingIntent pendingIntent) {
        // Removes every geofence registered with this PendingIntent. The preference marks are left
        // in place.
        geofencingClient.removeGeofences(pendingIntent);
    }
}
