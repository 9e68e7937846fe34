// Stand-in for the MoEngage SDK's BaseRequest: the app id and the device's base query params that every SDK request carries.
package com.moengage.core.model;

import com.moengage.core.utils.JsonPayloadBuilder;

public class BaseRequest {

    public final String appId;
    public final JsonPayloadBuilder queryParams;

    public BaseRequest(String appId, JsonPayloadBuilder queryParams) {
        this.appId = appId;
        this.queryParams = queryParams;
    }
}
