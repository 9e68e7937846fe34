// Stand-in for the MoEngage SDK's MoEHelperUtils: event attributes as JSON.
package com.moe.pushlibrary.utils;

import java.util.Map;

import org.json.JSONObject;

public class MoEHelperUtils {

    public static JSONObject toJson(Map<String, Object> attributes) {
        return new JSONObject(attributes);
    }
}
