// Stand-in for the MoEngage SDK's in-app NetworkClient: reads the campaign sync and payload answers into the in-app models.
package com.moengage.inapp.repository.network;

import com.moengage.core.Logger;
import com.moengage.core.Utils;
import com.moengage.core.rest.ApiResponse;
import com.moengage.inapp.model.InAppCampaignPayload;
import com.moengage.inapp.model.InAppCampaignStatus;
import com.moengage.inapp.model.InAppComponent;
import com.moengage.inapp.model.InAppContainer;
import com.moengage.inapp.model.InAppMetaResponse;
import com.moengage.inapp.model.InAppWidget;
import com.moengage.inapp.model.TestCampaignPayload;
import com.moengage.inapp.model.actions.InAppAction;
import com.moengage.inapp.model.campaign.CampaignMeta;
import com.moengage.inapp.model.enums.InAppAlignment;
import com.moengage.inapp.model.enums.InAppViewType;
import com.moengage.inapp.model.meta.CampaignEntity;
import com.moengage.inapp.model.meta.CampaignState;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sync answers {"sync_interval", "min_delay_btw_inapps" (both in seconds), "campaigns": [meta,
 * as CampaignMeta reads it, with "status"]}. A payload answers {"campaign_id", "campaign_name",
 * "template_type", "alignment", "is_cancellable", "dismiss_interval", "primary_container": {"id",
 * "widgets": [{"id", "type", "content"}]}}, or for a self-handled campaign its "payload" text in
 * place of the container. A request that failed (null) has status -1.
 */
class NetworkClient {

    InAppMetaResponse parseMeta(ApiResponse response) {
        if (response == null || !response.isSuccess()) {
            return new InAppMetaResponse(false);
        }
        try {
            JSONObject json = response.responseJson;
            JSONArray metas = json.getJSONArray("campaigns");
            long now = Utils.getCurrentTimeMillis();
            List<CampaignEntity> campaigns = new ArrayList<>();
            for (int i = 0; i < metas.length(); i++) {
                CampaignMeta meta = CampaignMeta.fromJson(metas.getJSONObject(i));
                campaigns.add(new CampaignEntity(-1, meta.campaignFilter == null ? "general" : "smart",
                        metas.getJSONObject(i).optString("status", "active"), meta.expiryTime, now, meta,
                        new CampaignState(0, 0, false)));
            }
            return new InAppMetaResponse(true, campaigns, millis(json.optLong("sync_interval", -1)),
                    millis(json.optLong("min_delay_btw_inapps", -1)));
        } catch (JSONException e) {
            Logger.error("InApp_NetworkClient parseMeta() : ", e);
            return new InAppMetaResponse(false);
        }
    }

    InAppCampaignStatus parsePayload(ApiResponse response) {
        if (response == null) {
            return new InAppCampaignStatus(-1, false);
        }
        if (!response.isSuccess()) {
            return new InAppCampaignStatus(response.responseCode, false);
        }
        try {
            return new InAppCampaignStatus(response.responseCode, true, payloadFromJson(response.responseJson));
        } catch (JSONException e) {
            Logger.error("InApp_NetworkClient parsePayload() : ", e);
            return new InAppCampaignStatus(response.responseCode, false);
        }
    }

    /**
     * A self-handled payload without its "payload" text is marked self-handled and not shown.
     */
    InAppCampaignStatus parseSelfHandledPayload(ApiResponse response) {
        InAppCampaignStatus status = parsePayload(response);
        if (!status.isShown) {
            return status;
        }
        if (!response.responseJson.has("payload")) {
            return new InAppCampaignStatus(status.containerIndex, false, true);
        }
        return new InAppCampaignStatus(status.containerIndex, true, status.payload, true);
    }

    TestCampaignPayload parseTestCampaign(ApiResponse response) {
        InAppCampaignStatus status = parsePayload(response);
        return status.isShown ? new TestCampaignPayload(status.payload) : null;
    }

    private static long millis(long seconds) {
        return seconds < 0 ? seconds : seconds * 1000;
    }

    private static InAppCampaignPayload payloadFromJson(JSONObject json) throws JSONException {
        InAppAlignment alignment = InAppAlignment.valueOf(json.optString("alignment", "CENTER"));
        JSONObject container = json.optJSONObject("primary_container");
        if (container == null) {
            return new InAppCampaignPayload(json.getString("campaign_id"), json.optString("campaign_name"),
                    alignment, json.getString("template_type"), json.optBoolean("is_cancellable", true),
                    json.optLong("dismiss_interval"), json, null);
        }
        List<InAppWidget> widgets = new ArrayList<>();
        JSONArray widgetArray = container.getJSONArray("widgets");
        for (int i = 0; i < widgetArray.length(); i++) {
            JSONObject widget = widgetArray.getJSONObject(i);
            widgets.add(new InAppWidget(widget.getInt("id"), InAppViewType.valueOf(widget.getString("type")),
                    new InAppComponent(widget.getString("content"), null), new ArrayList<InAppAction>()));
        }
        return new InAppCampaignPayload(json.getString("campaign_id"), json.optString("campaign_name"),
                new InAppContainer(container.getInt("id"), widgets), container.getInt("id"),
                json.getString("template_type"), alignment, json.optBoolean("is_cancellable", true),
                json.optLong("dismiss_interval"), json);
    }
}
