// Stand-in for the MoEngage SDK's RestClient: sends a built request and gives back the server's answer.
package com.moengage.core.rest;

import java.io.IOException;

public class RestClient {

    private final ApiRequest request;

    public RestClient(ApiRequest request) {
        this.request = request;
    }

    /**
     * Blocks until the answer is read, so it must not run on the main thread.
     */
    public RawResponse executeRequest() throws IOException {
        return request.execute();
    }
}
