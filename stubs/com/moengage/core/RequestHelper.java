// Stand-in for the MoEngage SDK's RequestHelper: the base URI of the SDK's requests and a request to it.
package com.moengage.core;

import android.net.Uri;

import com.moengage.core.rest.ApiRequest;

public class RequestHelper {

    public static Uri.Builder baseUriBuilder() {
        return Uri.parse(SdkConfig.baseUrl).buildUpon();
    }

    public static ApiRequest createRequest(Uri uri, ApiRequest.Method method, String appId) {
        return new ApiRequest(uri, method, appId);
    }
}
