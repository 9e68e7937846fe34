// Stand-in for the MoEngage SDK's RawResponse: the status and body text an ApiRequest got back.
package com.moengage.core.rest;

public class RawResponse {

    public final int responseCode;
    public final String responseBody;

    public RawResponse(int responseCode, String responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }
}
