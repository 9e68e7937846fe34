// Stand-in for the MoEngage SDK's configuration (MoEngage, built by MoEngage.b) and its initialisation.
package com.moengage.core;

import android.content.Context;

import com.moengage.firebase.internal.FcmController;
import com.moengage.inapp.InAppController;

/**
 * The configuration built by {@link b}. {@link #a(MoEngage)} keeps it as the SDK's current
 * configuration, read back with {@link #getConfig()}.
 */
public class MoEngage {

    private static MoEngage config;

    public final Context context;
    public final String appId;
    public final int smallIcon;
    public final int largeIcon;
    /**
     * Set by {@link b#g()}: opts out of lifecycle in-app campaigns (SdkConfig.optedOutOfLifecycleCampaigns).
     */
    public final boolean optionG;

    private MoEngage(b builder) {
        this.context = builder.context;
        this.appId = builder.appId;
        this.smallIcon = builder.smallIcon;
        this.largeIcon = builder.largeIcon;
        this.optionG = builder.optionG;
    }

    /**
     * Starts the SDK with this configuration, then asks FcmController for the push token.
     */
    public static void a(MoEngage moEngage) {
        config = moEngage;
        ModuleRegistry.getInstance().initialize(moEngage.context);
        SdkConfig.getInstance().optedOutOfLifecycleCampaigns = moEngage.optionG;
        InAppController.getInstance().initialise(moEngage.context);
        FcmController.Companion.getInstance().getPushToken(moEngage.context);
    }

    /**
     * Null until {@link #a(MoEngage)} has run.
     */
    public static MoEngage getConfig() {
        return config;
    }

    public static class b {
        private final Context context;
        private final String appId;
        private int smallIcon;
        private int largeIcon;
        private boolean optionG;

        public b(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        public b i(int smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public b h(int largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        public b g() {
            this.optionG = true;
            return this;
        }

        public MoEngage f() {
            return new MoEngage(this);
        }
    }
}
