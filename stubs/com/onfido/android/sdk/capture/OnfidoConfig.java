// Stand-in for Onfido's OnfidoConfig and its builder: the SDK token and the steps of a capture flow.
package com.onfido.android.sdk.capture;

import android.content.Context;

import com.onfido.android.sdk.capture.ui.options.FlowStep;

public class OnfidoConfig {

    private final String sdkToken;
    private final FlowStep[] flowSteps;

    private OnfidoConfig(String sdkToken, FlowStep[] flowSteps) {
        this.sdkToken = sdkToken;
        this.flowSteps = flowSteps;
    }

    public static Builder builder(Context context) {
        return new Builder();
    }

    public String getSdkToken() {
        return sdkToken;
    }

    public FlowStep[] getFlowSteps() {
        return flowSteps;
    }

    public static class Builder {
        private String sdkToken;
        /**
         * With no custom flow the stub builds an empty step list, unlike the Onfido SDK, which
         * falls back to its default flow.
         */
        private FlowStep[] flowSteps = new FlowStep[0];

        private Builder() {
        }

        public Builder withSDKToken(String sdkToken) {
            this.sdkToken = sdkToken;
            return this;
        }

        public Builder withCustomFlow(FlowStep[] flowSteps) {
            this.flowSteps = flowSteps;
            return this;
        }

        public OnfidoConfig build() {
            return new OnfidoConfig(sdkToken, flowSteps);
        }
    }
}
