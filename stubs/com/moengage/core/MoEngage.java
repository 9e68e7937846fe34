// Stand-in for the MoEngage SDK's configuration (MoEngage, built by MoEngage.Builder) and its initialisation.
package com.moengage.core;

import android.content.Context;

import com.moengage.firebase.internal.FcmController;
import com.moengage.inapp.InAppController;

/**
 * The configuration built by {@link Builder}. {@link #initialize(MoEngage)} keeps it as the SDK's
 * current configuration, read back with {@link #getConfig()}.
 */
public class MoEngage {

    private static MoEngage config;

    public final Context context;
    public final String appId;
    public final int smallIcon;
    public final int largeIcon;
    /**
     * Set by {@link Builder#optOutOfLifecycleCampaigns()}: opts out of lifecycle in-app campaigns
     * (SdkConfig.optedOutOfLifecycleCampaigns).
     */
    public final boolean optedOutOfLifecycleCampaigns;

    private MoEngage(Builder builder) {
        this.context = builder.context;
        this.appId = builder.appId;
        this.smallIcon = builder.smallIcon;
        this.largeIcon = builder.largeIcon;
        this.optedOutOfLifecycleCampaigns = builder.optedOutOfLifecycleCampaigns;
    }

    /**
     * Starts the SDK with this configuration, then asks FcmController for the push token.
     */
    public static void initialize(MoEngage moEngage) {
        config = moEngage;
        ModuleRegistry.getInstance().initialize(moEngage.context);
        SdkConfig.getInstance().optedOutOfLifecycleCampaigns = moEngage.optedOutOfLifecycleCampaigns;
        InAppController.getInstance().initialise(moEngage.context);
        FcmController.Companion.getInstance().getPushToken(moEngage.context);
    }

    /**
     * Null until {@link #initialize(MoEngage)} has run.
     */
    public static MoEngage getConfig() {
        return config;
    }

    public static class Builder {
        private final Context context;
        private final String appId;
        private int smallIcon;
        private int largeIcon;
        private boolean optedOutOfLifecycleCampaigns;

        public Builder(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        public Builder setSmallIcon(int smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public Builder setLargeIcon(int largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        public Builder optOutOfLifecycleCampaigns() {
            this.optedOutOfLifecycleCampaigns = true;
            return this;
        }

        public MoEngage build() {
            return new MoEngage(this);
        }
    }
}
