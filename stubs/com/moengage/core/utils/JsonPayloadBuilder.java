// Stand-in for the MoEngage SDK's JsonPayloadBuilder: builds a request's JSON body.
package com.moengage.core.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * build returns the same JSONObject the put methods fill, not a copy.
 */
public class JsonPayloadBuilder {

    private final JSONObject json = new JSONObject();

    public JsonPayloadBuilder putString(String key, String value) throws JSONException {
        json.put(key, value);
        return this;
    }

    public JsonPayloadBuilder putObject(String key, JSONObject value) throws JSONException {
        json.put(key, value);
        return this;
    }

    public JsonPayloadBuilder putArray(String key, JSONArray value) throws JSONException {
        json.put(key, value);
        return this;
    }

    public JSONObject build() {
        return json;
    }
}
