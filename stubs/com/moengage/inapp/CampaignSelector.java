// Stand-in for the MoEngage SDK's CampaignSelector: whether a campaign sync is due, and which campaign to show.
package com.moengage.inapp;

import com.moengage.inapp.model.InAppDelayInfo;
import com.moengage.inapp.model.campaign.CampaignMeta;
import com.moengage.inapp.model.meta.CampaignEntity;

import java.util.Collections;
import java.util.List;

public class CampaignSelector {

    /**
     * Due once the interval (or, when the server gave none, the default) has passed since the last sync.
     */
    public boolean shouldSync(long syncInterval, long currentTime, long lastSyncTime, long defaultSyncInterval) {
        return lastSyncTime + (syncInterval > 0 ? syncInterval : defaultSyncInterval) <= currentTime;
    }

    /**
     * The campaign of the highest priority that has not expired, has been shown fewer than its
     * maximum times, not within its minimum delay, and names no context or one of the app's.
     * Null when none can show.
     */
    public CampaignEntity selectCampaign(List<CampaignEntity> campaigns, InAppDelayInfo delayInfo,
                                         List<String> appContext) {
        CampaignEntity selected = null;
        for (CampaignEntity campaign : campaigns) {
            CampaignMeta meta = campaign.campaignMeta;
            CampaignMeta.DeliveryControl delivery = meta.deliveryControl;
            if (meta.expiryTime > 0 && meta.expiryTime <= delayInfo.currentTime
                    || delivery.maxTimes > 0 && campaign.campaignState.showCount >= delivery.maxTimes
                    || campaign.campaignState.lastShowTime + delivery.minDelay * 1000 > delayInfo.currentTime
                    || !meta.contexts.isEmpty() && (appContext == null || Collections.disjoint(meta.contexts, appContext))) {
                continue;
            }
            if (selected == null || meta.priorityInfo.priority > selected.campaignMeta.priorityInfo.priority) {
                selected = campaign;
            }
        }
        return selected;
    }
}
