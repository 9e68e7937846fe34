// Stand-in for the MoEngage SDK's CampaignEntity: a stored in-app campaign (row id, type, status, times, meta and state).
package com.moengage.inapp.model.meta;

import com.moengage.inapp.model.campaign.CampaignMeta;

public class CampaignEntity {

    /**
     * -1 for a campaign not read from the store.
     */
    public final long id;
    /**
     * "smart" for a campaign an event triggers, "general" otherwise.
     */
    public final String type;
    public final String status;
    public final long deletionTime;
    public final long lastReceivedTime;
    public final CampaignMeta campaignMeta;
    public final CampaignState campaignState;

    public CampaignEntity(long id, String type, String status, long deletionTime, long lastReceivedTime,
                          CampaignMeta campaignMeta, CampaignState campaignState) {
        this.id = id;
        this.type = type;
        this.status = status;
        this.deletionTime = deletionTime;
        this.lastReceivedTime = lastReceivedTime;
        this.campaignMeta = campaignMeta;
        this.campaignState = campaignState;
    }
}
