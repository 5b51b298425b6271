package com.solreto.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.solreto.models.Device;
import com.google.gson.Gson;

/**
 * Класс отвечающий за сохранение данных об устройстве
 * Данные хранятся в 'SharedPreferences', которые
 * заполняются в этом же классе
 */

public class DeviceStore {

    /**
     * @param context контекст
     * @return Сохранённый Device или новый, если сохранённого нет
     */

    public static Device loadDevice (Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        // Same file and key as saveDevice; with no entry a fresh Device is returned, never null.
        String deviceJson = prefs.getString("device", null);

        if (deviceJson != null) {
            return new Gson().fromJson(deviceJson, Device.class);
        }

        return new Device();
    }

    /**
     * Проверка на наличие сохранённого устройства
     *
     * @param context контекст
     * @return Есть ли сохранённое устройство
     */

    public static boolean hasDevice (Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        // True only after saveDevice has stored something; loadDevice never writes.
        return prefs.contains("device");
    }

    /**
     * Сохранение данных об устройстве
     *
     * @param context контекст
     * @param device Объект с данными об устройстве
     */

    public static void saveDevice (Context context, Device device) {
        String deviceJson = new Gson().toJson(device);
        // Replaces any earlier device; apply writes asynchronously.
        context.getSharedPreferences("device", Context.MODE_PRIVATE).edit().putString("device", deviceJson).apply();
    }
}
