// Stand-in for the MoEngage SDK's RegisterDeviceRequest: the device's location, manufacturer, push token and model, on the base request.
package com.moengage.core.model;

import com.moe.pushlibrary.models.GeoLocation;

public class RegisterDeviceRequest extends DeviceRequest {

    public final GeoLocation geoLocation;
    public final String manufacturer;
    public final String pushId;
    public final String model;

    public RegisterDeviceRequest(BaseRequest request, GeoLocation geoLocation, String manufacturer, String pushId,
                                 String model) {
        super(request);
        this.geoLocation = geoLocation;
        this.manufacturer = manufacturer;
        this.pushId = pushId;
        this.model = model;
    }
}
