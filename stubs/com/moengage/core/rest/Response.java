// Stand-in for the MoEngage SDK's Response: a server's status code and body.
package com.moengage.core.rest;

public class Response {

    public final int responseCode;
    public final String responseBody;

    public Response(int responseCode, String responseBody) {
        this.responseCode = responseCode;
        this.responseBody = responseBody;
    }
}
