// Stand-in for the MoEngage SDK's SyncMeta: the request base the in-app store builds for its campaign requests.
package com.moengage.core.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncMeta extends BaseModel {

    /**
     * The query params hold the same app, device, SDK version and OS.
     */
    public SyncMeta(String appId, String uniqueId, int sdkVersion, String os) throws JSONException {
        super(appId, uniqueId, sdkVersion, os, new QueryParams(new JSONObject()
                .put("app_id", appId).put("unique_id", uniqueId)
                .put("sdk_ver", sdkVersion).put("os", os)));
    }
}
