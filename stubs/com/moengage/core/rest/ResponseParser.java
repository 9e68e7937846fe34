// Stand-in for the MoEngage SDK's ResponseParser: reads a RawResponse's body as JSON.
package com.moengage.core.rest;

import com.moengage.core.Logger;

import org.json.JSONObject;

public class ResponseParser {

    private final RawResponse response;

    public ResponseParser(RawResponse response) {
        this.response = response;
    }

    /**
     * A body that is not a JSON object gives a response without JSON.
     */
    public ApiResponse parse() {
        JSONObject json = null;
        try {
            json = new JSONObject(response.responseBody);
        } catch (Exception e) {
            Logger.debug("Core_ResponseParser parse() : body is not a JSON object", e);
        }
        return new ApiResponse(response.responseCode, json);
    }
}
