// Stand-in for the MoEngage SDK's CampaignMeta: what the campaign sync tells of a campaign, kept as JSON in the store.
package com.moengage.inapp.model.campaign;

import com.moengage.inapp.model.meta.CampaignFilter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its JSON, as the sync lists it: {"campaign_id", "template_type", "last_updated_time", "expiry_time"
 * (epoch ms, 0 for none), "priority", "delivery": {"persistent", "max_times" (0 for no limit),
 * "min_delay" (seconds between two shows)}, "trigger": {"event_name", "attributes"}, "contexts"}.
 */
public class CampaignMeta {

    public final String campaignId;
    public final String templateType;
    public final long lastUpdatedTime;
    public final long expiryTime;
    public final PriorityInfo priorityInfo;
    public final DeliveryControl deliveryControl;
    public final CampaignFilter campaignFilter;
    public final List<String> contexts;

    public CampaignMeta(String campaignId, String templateType, long lastUpdatedTime, long expiryTime,
                        PriorityInfo priorityInfo, DeliveryControl deliveryControl,
                        CampaignFilter campaignFilter, List<String> contexts) {
        this.campaignId = campaignId;
        this.templateType = templateType;
        this.lastUpdatedTime = lastUpdatedTime;
        this.expiryTime = expiryTime;
        this.priorityInfo = priorityInfo;
        this.deliveryControl = deliveryControl;
        this.campaignFilter = campaignFilter;
        this.contexts = contexts;
    }

    public static CampaignMeta fromJson(JSONObject json) throws JSONException {
        JSONObject delivery = json.optJSONObject("delivery");
        if (delivery == null) {
            delivery = new JSONObject();
        }
        JSONObject trigger = json.optJSONObject("trigger");
        CampaignFilter filter = trigger == null ? null : new CampaignFilter(new CampaignFilter.Condition(
                trigger.getString("event_name"), trigger.optJSONObject("attributes")));
        List<String> contexts = new ArrayList<>();
        JSONArray contextArray = json.optJSONArray("contexts");
        for (int i = 0; contextArray != null && i < contextArray.length(); i++) {
            contexts.add(contextArray.getString(i));
        }
        return new CampaignMeta(json.getString("campaign_id"), json.getString("template_type"),
                json.optLong("last_updated_time"), json.optLong("expiry_time"),
                new PriorityInfo(json.optInt("priority")),
                new DeliveryControl(delivery.optBoolean("persistent"), delivery.optInt("max_times"),
                        delivery.optLong("min_delay")),
                filter, contexts);
    }

    /**
     * Values JSON can't hold (none of these fields can be one) would throw IllegalArgumentException.
     */
    public static JSONObject toJson(CampaignMeta meta) {
        try {
            return toJsonObject(meta);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject toJsonObject(CampaignMeta meta) throws JSONException {
        JSONObject json = new JSONObject().put("campaign_id", meta.campaignId)
                .put("template_type", meta.templateType)
                .put("last_updated_time", meta.lastUpdatedTime)
                .put("expiry_time", meta.expiryTime)
                .put("priority", meta.priorityInfo.priority)
                .put("delivery", new JSONObject().put("persistent", meta.deliveryControl.persistent)
                        .put("max_times", meta.deliveryControl.maxTimes)
                        .put("min_delay", meta.deliveryControl.minDelay))
                .put("contexts", new JSONArray(meta.contexts));
        if (meta.campaignFilter != null) {
            json.put("trigger", new JSONObject().put("event_name", meta.campaignFilter.condition.eventName)
                    .put("attributes", meta.campaignFilter.condition.attributeFilter));
        }
        return json;
    }

    public static class PriorityInfo {

        /**
         * The higher shows first.
         */
        public final int priority;

        public PriorityInfo(int priority) {
            this.priority = priority;
        }
    }

    public static class DeliveryControl {

        public final boolean persistent;
        public final int maxTimes;
        public final long minDelay;

        public DeliveryControl(boolean persistent, int maxTimes, long minDelay) {
            this.persistent = persistent;
            this.maxTimes = maxTimes;
            this.minDelay = minDelay;
        }
    }
}
