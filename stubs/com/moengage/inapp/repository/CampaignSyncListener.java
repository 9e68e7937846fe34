// Stand-in for the MoEngage SDK's CampaignSyncListener: after a sync or a state change, the store's active campaigns sorted by how they show.
package com.moengage.inapp.repository;

import com.moengage.inapp.model.meta.CampaignEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Null until the first sync completes.
 */
public class CampaignSyncListener {

    /**
     * Shown on the app's request (MoEInAppHelper.showInApp).
     */
    public List<CampaignEntity> campaigns;
    /**
     * Handed to the app's listener (MoEInAppHelper.returnSelfHandledInApp).
     */
    public List<CampaignEntity> selfHandled;
    /**
     * The events that trigger a campaign.
     */
    public Set<String> triggerEvents;

    public void onSyncComplete(InAppLocalStore store) {
        List<CampaignEntity> general = new ArrayList<>();
        List<CampaignEntity> selfHandledCampaigns = new ArrayList<>();
        Set<String> events = new HashSet<>();
        List<CampaignEntity> active = store.getActiveCampaigns();
        for (CampaignEntity campaign : active == null ? new ArrayList<CampaignEntity>() : active) {
            if ("smart".equals(campaign.type)) {
                events.add(campaign.campaignMeta.campaignFilter.condition.eventName);
            } else if ("SELF_HANDLED".equals(campaign.campaignMeta.templateType)) {
                selfHandledCampaigns.add(campaign);
            } else {
                general.add(campaign);
            }
        }
        campaigns = general;
        selfHandled = selfHandledCampaigns;
        triggerEvents = events;
    }
}
