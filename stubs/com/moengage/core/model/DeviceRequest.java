// Stand-in for the MoEngage SDK's DeviceRequest: a request about this device, on the base request.
package com.moengage.core.model;

public class DeviceRequest extends BaseRequest {

    public DeviceRequest(BaseRequest request) {
        super(request.appId, request.queryParams);
    }
}
