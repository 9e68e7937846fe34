// Stand-in for the MoEngage SDK's BaseModel: what every SDK request carries (app, device, SDK version, query params).
package com.moengage.core.model;

import org.json.JSONObject;

public class BaseModel {

    public final String appId;
    public final String uniqueId;
    public final int sdkVersion;
    public final String os;
    public final QueryParams queryParams;

    public BaseModel(String appId, String uniqueId, int sdkVersion, String os, QueryParams queryParams) {
        this.appId = appId;
        this.uniqueId = uniqueId;
        this.sdkVersion = sdkVersion;
        this.os = os;
        this.queryParams = queryParams;
    }

    public BaseModel(BaseModel base) {
        this(base.appId, base.uniqueId, base.sdkVersion, base.os, base.queryParams);
    }

    /**
     * The query params a request body sends under "query_params".
     */
    public static class QueryParams {

        private final JSONObject json;

        public QueryParams(JSONObject json) {
            this.json = json;
        }

        public JSONObject toJson() {
            return json;
        }
    }
}
