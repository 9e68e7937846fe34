// Stand-in for the MoEngage SDK's InAppSelfHandledCampaign: the payload an app shows itself, and how long it may stay.
package com.moengage.inapp.model;

public class InAppSelfHandledCampaign {

    public final String payload;
    public final long dismissInterval;

    public InAppSelfHandledCampaign(String payload, long dismissInterval) {
        this.payload = payload;
        this.dismissInterval = dismissInterval;
    }

    @Override
    public String toString() {
        return "InAppSelfHandledCampaign{payload='" + payload + "', dismissInterval=" + dismissInterval + '}';
    }
}
