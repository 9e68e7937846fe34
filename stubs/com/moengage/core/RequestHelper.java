// Stand-in for the MoEngage SDK's RequestHelper: a request to the SDK's server.
package com.moengage.core;

import android.net.Uri;

import com.moengage.core.rest.ApiRequest;
import com.moengage.core.rest.RequestBuilder;

public class RequestHelper {

    public static ApiRequest createRequest(Uri uri, RequestBuilder.RequestType method, String appId) {
        return new ApiRequest(uri, method, appId);
    }
}
