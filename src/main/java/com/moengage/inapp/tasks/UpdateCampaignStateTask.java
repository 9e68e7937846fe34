/*
 * Records that a campaign was shown or clicked by rewriting its stored CampaignState, then calls
 * notifySyncListener on the repository. The campaign is looked up by id in the in-app store. A
 * missing campaign ends the task early, as does a campaign that is not self-handled when
 * selfHandledOnly is set. The result is marked successful only when the store reports an update
 * count above zero.
 */
package com.moengage.inapp.tasks;

import android.content.Context;

import com.moengage.core.Logger;
import com.moengage.core.Utils;
import com.moengage.inapp.model.enums.StatsUpdateType;
import com.moengage.inapp.model.meta.CampaignEntity;
import com.moengage.inapp.model.meta.CampaignState;
import com.moengage.inapp.repository.InAppRepository;
import com.moengage.core.executor.Task;
import com.moengage.core.executor.TaskResult;
import com.moengage.inapp.InAppDataManager;

public class UpdateCampaignStateTask extends Task {
    private String campaignId;
    private StatsUpdateType updateType;
    /**
     * When true, updates are applied only to campaigns whose template type is SELF_HANDLED.
     */
    private boolean selfHandledOnly;

    /**
     * Its argument order differs from the four-argument constructor (update type before id), and
     * it always passes selfHandledOnly as false.
     */
    public UpdateCampaignStateTask(Context context, StatsUpdateType updateType, String campaignId) {
        this(context, campaignId, updateType, false);
    }

    public UpdateCampaignStateTask(Context context, String campaignId, StatsUpdateType updateType, boolean selfHandledOnly) {
        super(context);
        this.campaignId = campaignId;
        this.updateType = updateType;
        this.selfHandledOnly = selfHandledOnly;
    }

    @Override
    public TaskResult execute() {
        try {
            Logger.verbose("InApp_4.3.01_UpdateCampaignStateTask execute() : Will log updated in-app state " + updateType + " for campaign id " + campaignId);
            // Taken once so that the show time and the last delivery time below share the same
            // value.
            long now = Utils.getCurrentTimeMillis();
            InAppRepository repository = InAppDataManager.getInstance().getRepository(context);
            CampaignEntity campaign = repository.inAppStore.getCampaign(campaignId);

            if (campaign == null) {
                Logger.verbose("InApp_4.3.01_UpdateCampaignStateTask execute() : Campaign not found. Cannot update stats.");
                return taskResult;
            }

            if (selfHandledOnly && !campaign.campaignMeta.templateType.equals("SELF_HANDLED")) {
                Logger.verbose("InApp_4.3.01_UpdateCampaignStateTask execute() : Expected template type was self-handled. Not a self handled campaign will ignore update.");
                return taskResult;
            }

            CampaignState campaignState = campaign.campaignState;
            CampaignState updatedCampaignState = null;

            switch (updateType) {
                case SHOWN:
                    // Example: a state with showCount 2 and isClicked true becomes showCount 3,
                    // lastShowTime now, isClicked still true; the store's last delivery time is
                    // set to the same now.
                    updatedCampaignState = new CampaignState(campaignState.showCount + 1, now, campaignState.isClicked);
                    repository.inAppStore.setLastDeliveryTime(now);
                    break;

                case CLICKED:
                    // The count and last show time are kept and only the clicked flag is set, so
                    // repeated clicks leave the state unchanged.
                    updatedCampaignState = new CampaignState(campaignState.showCount, campaignState.lastShowTime, true);
                    break;

                default:
                    break;
            }

            int updatedCampaigns = repository.inAppStore.updateCampaignState(updatedCampaignState, campaign.campaignMeta.campaignId);
            // Called whether or not the store update changed anything.
            repository.notifySyncListener();

            if (updatedCampaigns > 0) {
                taskResult.setSuccessful(true);
            }
            Logger.verbose("InApp_4.3.01_UpdateCampaignStateTask execute() : Updated in-app state for campaign id: " + campaignId + "updated campaign: " + updatedCampaigns);
        } catch (Exception e) {
            Logger.debug("InApp_4.3.01_UpdateCampaignStateTask execute() : ", e);
        }
        return taskResult;
    }

    @Override
    public boolean requiresNetwork() {
        return false;
    }

    @Override
    public String getTaskTag() {
        return "UPDATE_CAMPAIGN_STATE_TASK";
    }

}
