// Stand-in for the MoEngage SDK's SdkConfig: the one configuration instance the SDK's parts read.
package com.moengage.core;

public class SdkConfig {

    private static SdkConfig instance;

    public static synchronized SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    /**
     * Where the SDK's requests go (RequestHelper.baseUriBuilder); a run points it at the stand-in server.
     */
    public static String baseUrl = "https://sdk.exchange.example/";

    /**
     * Set by the builder's option MoEngage.b#g(): in-apps are shown only on MoEInAppHelper's request.
     */
    public boolean optedOutOfLifecycleCampaigns;

    public boolean inAppEnabled = true;
}
