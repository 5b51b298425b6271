/*
 * Wraps the fused location client in a singleton that keeps the last location it received, and
 * appends that location to URLs as latitude and longitude query parameters. fetchLastLocation
 * starts an asynchronous request but returns the value cached from an earlier one. Because of
 * that, appendLocation leaves the URL unchanged until some earlier request, for example one from
 * refreshLocation, has completed.
 */
package com.solreto.auth;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class LocationHelper {
    private static LocationHelper instance;

    private Location lastLocation;

    private FusedLocationProviderClient locationClient;

    private LocationHelper(Context context) {
        locationClient = LocationServices.getFusedLocationProviderClient(context);
    }

    /**
     * The distance is in metres, from Location.distanceTo. The provider strings only label the two
     * temporary Location objects.
     */
    public static float distanceMeters(double startLat, double startLon, double endLat, double endLon) {
        Location locationA = new Location("point A");
        locationA.setLatitude(startLat);
        locationA.setLongitude(startLon);

        Location locationB = new Location("point B");
        locationB.setLatitude(endLat);
        locationB.setLongitude(endLon);
        return locationA.distanceTo(locationB);
    }

    /**
     * The client is built from the context of the first call.
     */
    public static LocationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationHelper(context);
        }

        return instance;
    }

    // Returns the previously received location; the request updates it asynchronously
    private Location fetchLastLocation() {
        locationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // The listener runs later, after the method has already returned. A null
                        // location from the client overwrites the cached one.
                        LocationHelper.this.lastLocation = location;
                    }
                });
        // This reads the value from a previous request, so it is null until the first request
        // succeeds.
        return lastLocation;
    }

    /**
     * Добавляет к адресу последнюю известную локацию пользователя
     *
     * @param context контекст
     * @param url исходный адрес
     */

    public static String appendLocation(Context context, String url) {
        // The location comes from the cache, so the very first call returns the URL unchanged.
        return appendLocationParams(context, url, getInstance(context).fetchLastLocation());
    }

    /**
     * @param context контекст
     * @param url исходный адрес
     * @param location локация, широта и долгота которой добавляются к адресу
     */

    public static String appendLocationParams(Context context, String url, Location location) {
        // A null URL gives null, and a null location returns the URL as it was.
        if (url == null) {
            return null;
        }

        if (location == null) {
            return url;
        }

        // The values are appended through Uri.Builder, so they are encoded and added after any
        // existing query. A latitude of 46.5 becomes "latitude=46.5".
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("latitude", String.valueOf(location.getLatitude()))
                .appendQueryParameter("longitude", String.valueOf(location.getLongitude()))
                .build().toString();
    }

    /**
     * @return таск на получение последней локации пользователя
     */

    public Task<Location> getLastLocationTask() {
        // Returns a fresh task from the client without updating the cached location.
        return locationClient.getLastLocation();
    }

    /**
     * Запрашивает последнюю известную локацию
     */

    public void refreshLocation() {
        // The returned value is discarded. The call only starts a request whose result fills the
        // cache for later appendLocation calls.
        fetchLastLocation();
    }
}
