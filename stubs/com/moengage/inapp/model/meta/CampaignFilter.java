// Stand-in for the MoEngage SDK's CampaignFilter: the trigger of a campaign an event shows (event name and attribute filter).
package com.moengage.inapp.model.meta;

import org.json.JSONObject;

public class CampaignFilter {

    public final Condition condition;

    public CampaignFilter(Condition condition) {
        this.condition = condition;
    }

    public static class Condition {

        public final String eventName;
        /**
         * The attributes the event must have, with these values; null or empty for none.
         */
        public final JSONObject attributeFilter;

        public Condition(String eventName, JSONObject attributeFilter) {
            this.eventName = eventName;
            this.attributeFilter = attributeFilter;
        }
    }
}
