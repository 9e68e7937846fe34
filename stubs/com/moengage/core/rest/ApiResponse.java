// Stand-in for the MoEngage SDK's ApiResponse: a request's status and JSON body, successful for 2xx.
package com.moengage.core.rest;

import org.json.JSONObject;

public class ApiResponse {

    public final int responseCode;
    public final JSONObject responseJson;

    public ApiResponse(int responseCode, JSONObject responseJson) {
        this.responseCode = responseCode;
        this.responseJson = responseJson;
    }

    public boolean isSuccess() {
        return responseCode >= 200 && responseCode < 300 && responseJson != null;
    }
}
