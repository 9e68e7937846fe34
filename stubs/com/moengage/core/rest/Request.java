// Stand-in for the MoEngage SDK's Request: what RestClient sends.
package com.moengage.core.rest;

import android.net.Uri;

import org.json.JSONObject;

import java.util.Map;

public class Request {

    final Uri uri;
    final RequestBuilder.RequestType requestType;
    final Map<String, String> headers;
    final JSONObject body;

    Request(Uri uri, RequestBuilder.RequestType requestType, Map<String, String> headers, JSONObject body) {
        this.uri = uri;
        this.requestType = requestType;
        this.headers = headers;
        this.body = body;
    }
}
