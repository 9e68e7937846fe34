// Stand-in for the MoEngage SDK's JsonPayloadBuilder: builds a JSON object a value at a time.
package com.moengage.core.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPayloadBuilder {

    private final JSONObject json = new JSONObject();

    public JsonPayloadBuilder putString(String key, String value) throws JSONException {
        json.put(key, value);
        return this;
    }

    public JSONObject build() {
        return json;
    }
}
