/*
 * Registers the device's push token with the server together with the stored device settings, and
 * saves the settings the server sends back. registerToken uses an asynchronous call on the main
 * thread and a blocking call on other threads, so it works from either. The IntentService fetches
 * the current token and runs registerToken on its worker thread. A null token does nothing.
 */
package com.solreto.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.solreto.api.ApiClient;
import com.solreto.api.DeviceSettingsApi;
import com.solreto.auth.DeviceStore;
import com.solreto.models.ApiWrapper;
import com.solreto.models.Device;
import com.google.firebase.iid.FirebaseInstanceId;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;

public class RegisterPushTokenService extends IntentService {
    public RegisterPushTokenService() {
        super("RegisterPushTokenService");
    }

    public static void registerToken(final Context context, String pushToken) {
        if (pushToken == null)
            return;

        Device deviceSettings;

        // Without stored settings, a fresh Device is sent with both publication id lists set to
        // null.
        if (DeviceStore.hasDevice(context)) {
            deviceSettings = DeviceStore.loadDevice(context);
        } else {
            deviceSettings = new Device();

            // Set empty ids
            deviceSettings.setPublicationIds(null);
            deviceSettings.setDownloadPublicationIds(null);
        }

        Call<Device> call = ApiClient.create(DeviceSettingsApi.class)
                .updateDeviceSettings(pushToken, new ApiWrapper(deviceSettings));

        // Android forbids network calls on the main thread, so there the call is enqueued instead
        // of executed.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.enqueue(new Callback<Device>() {
                @Override
                public void onResponse(Call<Device> call, Response<Device> response) {
                    // Unsuccessful responses leave the stored device unchanged, and failures are
                    // ignored below.
                    if (response.isSuccessful()) {
                        Log.d("RegisterPushToken", "Token updated in main thread");
                        DeviceStore.saveDevice(context, response.body());
                    }
                }

                @Override
                public void onFailure(Call<Device> call, Throwable t) {
                }
            });
        } else {
            try {
                Response<Device> response = call.execute();
                if (response.isSuccessful()) {
                    DeviceStore.saveDevice(context, response.body());
                    Log.d("RegisterPushToken", "Token updated in background thread");
                }
            } catch (IOException e) {
                // An I/O failure is only printed, and nothing is saved.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // getToken can return null before a token has been issued, and registerToken then returns
        // at once.
        String token = FirebaseInstanceId.getInstance().getToken();
        registerToken(this, token);
    }
}
