package com.solreto.api;

import com.solreto.models.ApiWrapper;
import com.solreto.models.Device;

import f.q.a_2;
import f.q.p;
import f.q.s;

public interface DeviceSettingsApi {
    /**
     * Settings are keyed by the device token in the path, not by a numeric id.
     */
    @p("/api/v4/device_settings/{token}.json")
    f.b_2<Device> updateDeviceSettings(@s("token") String deviceToken, @a_2 ApiWrapper data);
}
