/*
 * Picks one general in-app campaign from the synced campaign list and displays it when the task
 * runner calls execute(). It checks, in order, that the module is enabled and sync has finished.
 * It then reads the campaign list cached on the repository's sync listener, asks the controller
 * whether an in-app may show, and lets a CampaignSelector choose one campaign using the stored
 * global delay info. Finally it fetches that campaign's payload and hands it to the controller to
 * show. Each failed check ends the task early, and any exception is logged and swallowed.
 */
package com.moengage.inapp.tasks;

import android.content.Context;

import com.moe.pushlibrary.MoEHelper;
import com.moengage.core.executor.Task;
import com.moengage.core.executor.TaskResult;
import com.moengage.core.Logger;
import com.moengage.inapp.InAppController;
import com.moengage.inapp.CampaignSelector;
import com.moengage.inapp.InAppDataManager;
import com.moengage.inapp.InAppUtils;
import com.moengage.inapp.model.InAppContainerPayload;
import com.moengage.inapp.model.InAppCampaignPayload;
import com.moengage.inapp.model.meta.CampaignEntity;
import com.moengage.inapp.repository.InAppRepository;

import java.util.List;

public class ShowInAppTask extends Task {

    private CampaignSelector campaignSelector = new CampaignSelector();

    public ShowInAppTask(Context context) {
        super(context);
    }

    @Override
    public TaskResult execute() {
        try {
            InAppController controller = InAppController.getInstance();
            Logger.verbose("InApp_4.3.01_ShowInAppTask execute() : started execution");

            if (!controller.isModuleEnabled(context)) {
                Logger.verbose("InApp_4.3.01_ShowInAppTask execute() : InApp Module is disabled. Cannot show in-app.");
                return taskResult;
            }

            if (!controller.isInAppSynced()) {
                Logger.verbose("InApp_4.3.01_ShowInAppTask execute() : Cannot show trigger in-app as sync is pending");
                // Unlike the other early exits, this one returns null instead of taskResult while
                // campaigns have not been synced yet.
                return null;
            }

            InAppRepository repository = InAppDataManager.getInstance().getRepository(context);
            InAppUtils.logCurrentInAppState(context);

            // Only a null list ends the task below; an empty list still goes on to canShowInApp
            // and the selector.
            List<CampaignEntity> campaigns = repository.syncListener.campaigns;

            if (campaigns == null) {
                Logger.verbose("InApp_4.3.01_ShowInAppTask execute() : No active campaigns to show");
                return taskResult;
            }

            if(!controller.canShowInApp(context, campaigns)) {
                return taskResult;
            }

            CampaignEntity selectedCampaign = campaignSelector.selectCampaign(campaigns,
                    repository.inAppStore.getGlobalDelayInfo(), MoEHelper.getInstance(context).getAppContext());

            if (selectedCampaign == null) {
                Logger.verbose("InApp_4.3.01_ShowInAppTask execute() : Did not find any suitable campaign to show");
                return taskResult;
            }

            InAppContainerPayload containerPayload = new InAppContainerPayload(
                    repository.inAppStore.getSyncMeta(), selectedCampaign.campaignMeta.campaignId,
                    controller.getCurrentActivityName(), MoEHelper.getInstance(context).getAppContext());
            // The campaign's persistent delivery-control flag is passed with the container
            // payload; a null result ends the task without showing anything.
            InAppCampaignPayload campaignPayload = repository.fetchCampaignPayload(containerPayload,
                    selectedCampaign.campaignMeta.deliveryControl.persistent);

            if (campaignPayload == null) {
                Logger.verbose("InApp_4.3.01_ShowInAppTask execute() : Campaign Payload is empty. Cannot show campaign.");
                return taskResult;
            }

            controller.showInApp(context, selectedCampaign, campaignPayload);

            Logger.verbose("InApp_4.3.01_ShowInAppTask execute() : execution complete");
        } catch (Exception e) {
            Logger.debug("InApp_4.3.01_ShowInAppTask execute() : Exception ", e);
        }
        return taskResult;
    }

    @Override
    public boolean requiresNetwork() {
        // Declares to the task runner that this task needs network access.
        return true;
    }


    @Override
    public String getTaskTag() {
        return "CHECK_AND_SHOW_IN_APP_TASK";
    }

}
