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
     * Where the SDK's requests go (RestUtils.getBaseUriBuilder); a run points it at the stand-in server.
     */
    public static String baseUrl = "https://sdk.exchange.example/";

    /**
     * Set by MoEngage.Builder#optOutOfLifecycleCampaigns(): in-apps are shown only on
     * MoEInAppHelper's request.
     */
    public boolean optedOutOfLifecycleCampaigns;

    public boolean inAppEnabled = true;

    public final PushConfig pushConfig = new PushConfig();

    public static class PushConfig {
        public final FcmConfig fcmConfig = new FcmConfig();
        /**
         * Seconds from a failed push-token fetch to the next try.
         */
        public long retryInterval = 20;
    }

    public static class FcmConfig {
        /**
         * Null: the token is fetched for the app's own Firebase project.
         */
        public String senderId;
        public boolean enabled = true;

        public boolean isEnabled() {
            return enabled;
        }
    }
}
