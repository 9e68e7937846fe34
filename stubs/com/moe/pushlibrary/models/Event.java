// Stand-in for the MoEngage SDK's Event model: a tracked event's name and attributes, as the in-app module gets it.
package com.moe.pushlibrary.models;

import java.util.Map;

public class Event {

    public final String eventName;
    public final Map<String, Object> attributes;

    public Event(String eventName, Map<String, Object> attributes) {
        this.eventName = eventName;
        this.attributes = attributes;
    }
}
