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

import f.b_2;
import f.d_2;
import f.l;

import java.io.IOException;

public class RegisterPushTokenService extends IntentService {
    public RegisterPushTokenService() {
        super("RegisterPushTokenService");
    }

    /**
     * A null token does nothing. A stored device is reused. A new one is sent with null
     * publication id lists. Only successful responses are saved.
     */
    public static void registerToken(final Context context, String pushToken) {
        if (pushToken == null)
            return;

        Device deviceSettings;

        if (DeviceStore.hasDevice(context)) {
            deviceSettings = DeviceStore.loadDevice(context);
        } else {
            deviceSettings = new Device();

            // Set empty ids
            deviceSettings.setPublicationIds(null);
            deviceSettings.setDownloadPublicationIds(null);
        }

        b_2<Device> call = ApiClient.create(DeviceSettingsApi.class)
                .updateDeviceSettings(pushToken, new ApiWrapper(deviceSettings));

        // Network calls on the main thread throw NetworkOnMainThreadException, so the call is
        // enqueued there. Other threads block on execute().
        if (Looper.myLooper() == Looper.getMainLooper()) {
            call.W(new d_2<Device>() {
                @Override
                public void u(b_2<Device> call, l<Device> response) {
                    if (response.e()) {
                        Log.d("RegisterPushToken", "Token updated in main thread");
                        DeviceStore.saveDevice(context, response.a());
                    }
                }

                @Override
                public void y(b_2<Device> call, Throwable t) {
                }
            });
        } else {
            try {
                l<Device> response = call.execute();
                if (response.e()) {
                    DeviceStore.saveDevice(context, response.a());
                    Log.d("RegisterPushToken", "Token updated in background thread");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent runs on a worker thread, so registerToken takes the blocking branch.
        String token = FirebaseInstanceId.k().p();
        registerToken(this, token);
    }
}
