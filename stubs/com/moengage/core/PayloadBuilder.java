// Stand-in for the MoEngage SDK's PayloadBuilder: an event's properties (and whether the event is non-interactive).
package com.moengage.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class PayloadBuilder {

    private final Map<String, Object> properties = new LinkedHashMap<>();

    public PayloadBuilder() {
    }

    public PayloadBuilder put(String key, Object value) {
        properties.put(key, value);
        return this;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    private boolean nonInteractive;

    public PayloadBuilder putAttrString(String key, String value) {
        properties.put(key, value);
        return this;
    }

    public PayloadBuilder setNonInteractive() {
        nonInteractive = true;
        return this;
    }

    public boolean isNonInteractive() {
        return nonInteractive;
    }
}
