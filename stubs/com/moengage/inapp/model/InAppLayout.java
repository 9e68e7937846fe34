// Stand-in for the MoEngage SDK's InAppLayout: the event a trigger in-app's payload request carries (name, attributes, time).
package com.moengage.inapp.model;

import org.json.JSONObject;

public class InAppLayout {

    public final String name;
    public final JSONObject attributes;
    public final String time;

    public InAppLayout(String name, JSONObject attributes, String time) {
        this.name = name;
        this.attributes = attributes;
        this.time = time;
    }
}
