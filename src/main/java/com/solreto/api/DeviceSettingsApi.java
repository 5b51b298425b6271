/*
 * Retrofit interface with one PUT that updates device settings, using the device token as the path
 * segment and ApiWrapper as the JSON body.
 */
package com.solreto.api;

import com.solreto.models.ApiWrapper;
import com.solreto.models.Device;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface DeviceSettingsApi {
    @PUT("/api/v4/device_settings/{token}.json")
    Call<Device> updateDeviceSettings(@Path("token") String deviceToken, @Body ApiWrapper data);
}
