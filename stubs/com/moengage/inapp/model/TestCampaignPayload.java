// Stand-in for the MoEngage SDK's TestCampaignPayload: the payload of a campaign fetched for testing.
package com.moengage.inapp.model;

public class TestCampaignPayload {

    public final InAppCampaignPayload campaignPayload;

    public TestCampaignPayload(InAppCampaignPayload campaignPayload) {
        this.campaignPayload = campaignPayload;
    }
}
