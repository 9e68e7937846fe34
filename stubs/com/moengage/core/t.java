// Stand-in for the MoEngage SDK's event properties (com.moengage.core.t).
package com.moengage.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class t {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    public t() {
    }

    public t a(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
