// Stand-in for the MoEngage SDK's ApiRequest: one HTTP request with a JSON body, sent with the app id.
package com.moengage.core.rest;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Sends the request over HttpURLConnection with ten-second timeouts, adding an App-Id header and a
 * UTF-8 JSON body only when each is set.
 */
public class ApiRequest {

    private final Uri uri;
    private final RequestBuilder.RequestType method;
    private final String appId;
    private JSONObject body;

    public ApiRequest(Uri uri, RequestBuilder.RequestType method, String appId) {
        this.uri = uri;
        this.method = method;
        this.appId = appId;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    /**
     * Blocks until the answer is read; an error status is answered, not thrown.
     */
    public RawResponse execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try {
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (appId != null) {
                connection.setRequestProperty("App-Id", appId);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            return new RawResponse(code, in == null ? "" : read(in));
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
