// Stand-in for the MoEngage SDK's RequestBuilder: gives an ApiRequest its body; RestClient sends what it builds.
package com.moengage.core.rest;

import org.json.JSONObject;

public class RequestBuilder {

    public enum RequestType {
        GET,
        POST
    }

    private final ApiRequest request;

    public RequestBuilder(ApiRequest request) {
        this.request = request;
    }

    public RequestBuilder addBody(JSONObject body) {
        request.setBody(body);
        return this;
    }

    public ApiRequest build() {
        return request;
    }
}
