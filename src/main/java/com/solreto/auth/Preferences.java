/*
 * Reads and writes app settings in one private SharedPreferences file named "preferences". Each
 * getter returns the stored value, or a fixed fallback when the key was never written. Each setter
 * writes through apply(), which updates the in-memory copy at once and saves to disk in the
 * background. A getter called right after a setter therefore already sees the new value.
 */
package com.solreto.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.keepinmind.altoadige.R;

public class Preferences {
    public static boolean isCouponsNotificationsEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Returns true until the user turns it off.
        return preferences.getBoolean("coupons_notifications", true);
    }

    public static int getDataConnectionType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Falls back to 2 when nothing was stored.
        return preferences.getInt("data_connection_type", 2);
    }

    public static boolean isLocationEnabled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("location_enabled", true);
    }

    public static int getMagazineExpiry(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The fallback comes from the integer resource automatic_download_default, so it follows
        // whatever that resource holds.
        return preferences.getInt("magazine_expiry", context.getResources().getInteger(R.integer.automatic_download_default));
    }

    public static boolean isMigrationDone(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Stays false until setMigrationDone runs.
        return preferences.getBoolean("migration", false);
    }

    public static boolean isTutorialShown(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Stays false until setTutorialShown runs.
        return preferences.getBoolean("tutorial", false);
    }

    public static void setCouponsNotificationsEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("coupons_notifications", enabled).apply();
    }

    /**
     * Stores the raw int with no range check, so the getter returns whatever was last stored.
     */
    public static void setDataConnectionType(Context context, int type) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        preferences.edit().putInt("data_connection_type", type).apply();
    }

    public static void setLocationEnabled(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("location_enabled", enabled).apply();
    }

    public static void setMagazineExpiry(Context context, int expiry) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        preferences.edit().putInt("magazine_expiry", expiry).apply();
    }

    /**
     * Only ever sets the flag to true; no method here resets it.
     */
    public static void setMigrationDone(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("migration", true).apply();
    }

    /**
     * Like setMigrationDone, this only sets the flag to true and nothing here clears it.
     */
    public static void setTutorialShown(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("tutorial", true).apply();
    }
}
