package com.solreto.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.solreto.models.AuthToken;
import com.solreto.models.User;
import com.keepinmind.altoadige.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Основной класс для работы с токеном
 * идентификации пользователя
 */

public class AuthHelper {

    /**
     * Добавляет к адресу параметры авторизации
     *
     * @param context контекст
     * @param url Исходный адрес
     *
     * @return Адрес с параметрами или null, если адрес null
     */

    public static String appendAuthParams (Context context, String url) {
        return appendAuthParamsWithLocale(context, url, false);
    }

    /**
     * Добавляет к адресу параметры авторизации
     * и, при необходимости, язык устройства
     *
     * @param context контекст
     * @param url Исходный адрес
     * @param withLocale Добавлять ли язык устройства
     *
     * @return Адрес с параметрами или null, если адрес null
     */

    public static String appendAuthParamsWithLocale (Context context, String url, boolean withLocale) {
        if (url == null) {
            return null;
        }

        // Values are encoded by Uri.Builder and appended after any query already in url; an
        // existing parameter of the same name is not replaced, so it can appear twice.
        Uri.Builder builder = Uri.parse(url).buildUpon()
                .appendQueryParameter("app_key", context.getString(R.string.app_key))
                .appendQueryParameter("token", getToken(context))
                .appendQueryParameter("device", getDeviceUuid(context));

        if (withLocale) {
            // Language code only, such as "de" or "it", without the country.
            builder.appendQueryParameter("locale", Locale.getDefault().getLanguage());
        }

        return builder.build().toString();
    }

    /**
     * MD5-хеш ANDROID_ID устройства
     *
     * @param context контекст
     * @return Хеш в шестнадцатеричном виде
     */

    private static String androidIdHash (Context context) {
        // MD5 gives 16 bytes, so the result is 32 hex characters unless md5Hex returns the empty
        // string.
        return md5Hex(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * Парсинг токена пользователя
     *
     * @param url Адрес
     * @return Сам токен авторизации или null, если токена нет
     */

    public static AuthToken parseAuthToken (String url) {
        Uri uri = Uri.parse(url);
        String token = uri.getQueryParameter("token");
        // The user is built even when the token is absent; parameters missing from the url become
        // null fields.
        User user = new User(
                uri.getQueryParameter("first_name"),
                uri.getQueryParameter("last_name"),
                uri.getQueryParameter("email")
        );

        // A missing and an empty token both give null.
        if (TextUtils.isEmpty(token)) {
            return null;
        }

        return new AuthToken(token, user);
    }

    /**
     * Идентификатор устройства; при первом вызове
     * создаётся и сохраняется
     *
     * @param context контекст
     * @return deviceUuid
     */

    private static String getDeviceUuid (Context context) {
        SharedPreferences prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
        String deviceUuid = prefs.getString("device_uuid", null);

        // Once stored the value is reused as is, so it stays the same across calls.
        if (deviceUuid != null) {
            return deviceUuid;
        }

        deviceUuid = androidIdHash(context);
        prefs.edit().putString("device_uuid", deviceUuid).apply();
        return deviceUuid;
    }

    /**
     * Получение токена
     *
     * @param context контекст
     * @return token
     */

    public static String getToken (Context context) {
        SharedPreferences prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);

        // One-time migration from the legacy preferences file: afterwards the token lives in
        // "auth" and the legacy file is empty, so this branch finds nothing. With an empty legacy
        // file nothing is written and null is returned.
        if (token == null) {
            SharedPreferences legacyPrefs = context.getSharedPreferences("Dolomiten \u2022 Zett", Context.MODE_PRIVATE);
            if (legacyPrefs != null && legacyPrefs.getAll().size() > 0) {
                SharedPreferences.Editor editor = prefs.edit();

                // Try get authtoken. If none, use the device hash as token
                token = legacyPrefs.getString("authtoken", null);
                if (token != null) {
                    editor.putBoolean("login_status", true);
                } else {
                    // Without a legacy token the ANDROID_ID hash becomes the token and the user
                    // counts as not logged in.
                    token = androidIdHash(context);
                    editor.putBoolean("login_status", false);
                }

                // Token and status go out in one apply, before the legacy file is cleared.
                editor.putString("token", token).apply();
                legacyPrefs.edit().clear().apply();
            }
        }

        return token;
    }

    /**
     * Сохранённый статус входа
     *
     * @param context контекст
     * @return true, если пользователь вошёл
     */

    public static boolean isLoggedIn (Context context) {
        SharedPreferences prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
        return prefs.getBoolean("login_status", false);
    }

    /**
     * MD5 строки
     *
     * @param s Исходная строка
     * @return Хеш в шестнадцатеричном виде или пустая строка
     */

    private static String md5Hex (String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < messageDigest.length; ++i) {
                // Masking with 0xFF maps the signed byte to 0..255; 0x0A gives "a", padded to
                // "0a", so every byte adds exactly two characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }

            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // The empty string is returned only when MD5 is unavailable.
        return "";
    }

    /**
     * Удаление сохранённого токена
     *
     * @param context контекст
     */

    public static void clearToken (Context context) {
        SharedPreferences prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
        // Only the token is removed; login_status keeps its last value.
        prefs.edit().remove("token").commit();
    }

    /**
     * Сохранение нового токена
     *
     * @param context контекст
     * @param authToken Сам токен
     */

    public static void saveToken (Context context, AuthToken authToken) {
        SharedPreferences prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
        // login_status is true only when the token carries a user; commit writes synchronously
        // before returning.
        prefs.edit().putString("token", authToken.getToken())
                .putBoolean("login_status", authToken.getUser() != null).commit();
    }
}
