/*
 * Builds and runs the in-app REST requests against the core base URI, with unique id, SDK version
 * and OS as query parameters and the request created for the app id. Meta and campaign payload
 * requests are POSTs to the live path with a JSON body; test campaigns are GETs to the test path
 * with no body. Responses go through ResponseParser. Any exception is logged and gives null, so
 * callers get null instead of an exception.
 */
package com.moengage.inapp.repository.network;

import android.net.Uri;

import com.moengage.core.Logger;
import com.moengage.core.RequestHelper;
import com.moengage.core.RestUtils;
import com.moengage.core.rest.ApiRequest;
import com.moengage.core.rest.ApiResponse;
import com.moengage.core.rest.RawResponse;
import com.moengage.core.rest.RequestBuilder;
import com.moengage.core.rest.ResponseParser;
import com.moengage.core.utils.JsonPayloadBuilder;
import com.moengage.core.Utils;
import com.moengage.inapp.model.InAppBaseData;
import com.moengage.inapp.model.InAppContainerPayload;

import org.json.JSONArray;
import org.json.JSONObject;

class ApiManager {

    ApiResponse fetchCampaignMeta(final InAppBaseData baseData) {
        try {
            // Encoded segments keep their slashes, so the path becomes v3/campaigns/inapp/live.
            Uri.Builder builder = RestUtils.getBaseUriBuilder()
                    .appendEncodedPath("v3/campaigns/inapp/")
                    .appendEncodedPath("live")
                    .appendQueryParameter("unique_id", baseData.uniqueId)
                    .appendQueryParameter("sdk_ver",
                            String.valueOf(baseData.sdkVersion))
                    .appendQueryParameter("os", baseData.os);
            // The body carries only query_params.
            JSONObject payload = new JSONObject();
            payload.put("query_params", baseData.queryParams.toJson());
            ApiRequest apiRequest = RequestHelper.createRequest(builder.build(), RequestBuilder.RequestType.POST,
                    baseData.appId);
            apiRequest.setBody(payload);
            RawResponse response = apiRequest.execute();
            return new ResponseParser(response).parse();
        } catch (Exception e) {
            Logger.error("InApp_4.3.01_ApiManager" + " fetchCampaignMeta() : Exception: ", e);
        }
        return null;
    }

    /**
     * Get payload Data for a campaign
     *
     * @param payload InAppContainerPayload
     */
    ApiResponse fetchCampaignPayload(InAppContainerPayload payload) {
        try {
            // The container id is added as an extra path segment without encoding, giving
            // v3/campaigns/inapp/live followed by that id.
            Uri.Builder builder = RestUtils.getBaseUriBuilder()
                    .appendEncodedPath("v3/campaigns/inapp/")
                    .appendEncodedPath("live")
                    .appendEncodedPath(payload.containerId)
                    .appendQueryParameter("unique_id", payload.uniqueId)
                    .appendQueryParameter("sdk_ver",
                            String.valueOf(payload.sdkVersion))
                    .appendQueryParameter("os", payload.os);
            JsonPayloadBuilder jsonPayloadBuilder = new JsonPayloadBuilder();
            // The event object, made from the layout's name, time and attributes, is sent only
            // when a layout is present.
            if (payload.layout != null) {
                JsonPayloadBuilder eventBuilder = new JsonPayloadBuilder();
                eventBuilder.putString("name", payload.layout.name);
                eventBuilder.putString("time", payload.layout.time);
                eventBuilder.putObject("attributes", payload.layout.attributes);
                jsonPayloadBuilder.putObject("event", eventBuilder.build());
            }
            jsonPayloadBuilder.putObject("query_params", payload.queryParams.toJson());
            // A blank container name leaves screen_name out of the body.
            if (!Utils.isBlank(payload.containerName)) {
                jsonPayloadBuilder.putString("screen_name", payload.containerName);
            }
            // The widget ids ["a","b"] become "contexts":["a","b"]; a null or empty list leaves
            // the key out.
            if (payload.widgetIds != null && !payload.widgetIds.isEmpty()) {
                JSONArray contexts = new JSONArray();
                for (String s : payload.widgetIds) {
                    contexts.put(s);
                }
                jsonPayloadBuilder.putArray("contexts", contexts);
            }
            ApiRequest apiRequest = RequestHelper.createRequest(builder.build(), RequestBuilder.RequestType.POST,
                    payload.appId);
            apiRequest.setBody(jsonPayloadBuilder.build());
            RawResponse response = apiRequest.execute();

            return new ResponseParser(response).parse();
        } catch (Exception e) {
            Logger.error("InApp_4.3.01_ApiManager" + " fetchCampaignPayload() : Exception ", e);
        }
        return null;
    }

    ApiResponse fetchTestCampaign(InAppContainerPayload payload) {
        try {
            // The path is v3/campaigns/inapp/test followed by the container id.
            Uri.Builder builder = RestUtils.getBaseUriBuilder()
                    .appendEncodedPath("v3/campaigns/inapp/")
                    .appendEncodedPath("test")
                    .appendEncodedPath(payload.containerId)
                    .appendQueryParameter("sdk_ver",
                            String.valueOf(payload.sdkVersion))
                    .appendQueryParameter("os", payload.os)
                    .appendQueryParameter("unique_id", payload.uniqueId);
            ApiRequest apiRequest = RequestHelper.createRequest(builder.build(), RequestBuilder.RequestType.GET,
                    payload.appId);
            RawResponse response = apiRequest.execute();
            return new ResponseParser(response).parse();
        } catch (Exception e) {
            Logger.error("InApp_4.3.01_ApiManager" + " fetchTestCampaign() : Exception ", e);
        }
        return null;
    }
}
