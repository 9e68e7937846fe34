/*
 * Finds one self-handled in-app campaign and passes its payload to the app's registered
 * InAppMessageListener through the controller instead of rendering it. The flow follows the
 * general show task: the module must be enabled, sync must have finished, and a listener must be
 * registered. The self-handled list cached on the repository's sync listener is then narrowed to
 * one campaign by a CampaignSelector using global delay info. The chosen campaign's payload comes
 * from fetchSelfHandledPayload, and only a non-null payload leads to the controller being notified
 * and the result being marked successful. Exceptions are logged, and the current taskResult is
 * returned.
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
import com.moengage.inapp.MoEInAppHelper;
import com.moengage.inapp.listener.InAppMessageListener;
import com.moengage.inapp.model.InAppContainerPayload;
import com.moengage.inapp.model.InAppCampaignPayload;
import com.moengage.inapp.model.meta.CampaignEntity;
import com.moengage.inapp.repository.InAppRepository;

import java.util.List;

public class ShowSelfHandledInAppTask extends Task {


    private CampaignSelector campaignSelector = new CampaignSelector();

    public ShowSelfHandledInAppTask(Context context) {
        super(context);
    }

    @Override
    public TaskResult execute() {
        try {
            Logger.verbose("ShowSelfHandledInAppTask execute() : started execution");
            InAppController controller = InAppController.getInstance();

            // The repository and listener are fetched before the module check, so they are looked
            // up even when the task exits early.
            InAppRepository repository = InAppDataManager.getInstance().getRepository(context);
            InAppMessageListener listener = MoEInAppHelper.getInstance().getListener();

            if (!controller.isModuleEnabled(context)) {
                Logger.verbose("ShowSelfHandledInAppTask execute() : InApp Module is disabled. Cannot show in-app.");
                return taskResult;
            }

            if (!controller.isInAppSynced()) {
                Logger.verbose("ShowSelfHandledInAppTask execute() : Cannot show trigger in-app as sync is pending");
                // Returns null, not taskResult, while sync is pending.
                return null;
            }

            // Checked before any campaign work, so nothing is selected or fetched when no listener
            // would receive the callback.
            if (listener == null) {
                Logger.warn("ShowSelfHandledInAppTask execute() : InAppMessageListener not set. Cannot pass self-handled callback, ignoring request.");
                return taskResult;
            }

            List<CampaignEntity> campaigns = repository.syncListener.selfHandled;
            if (campaigns == null) {
                Logger.verbose("ShowSelfHandledInAppTask execute() : No active campaigns to show");
                return taskResult;
            }


            // No canShowInApp check is made before selection here, in contrast to the general show
            // task.
            CampaignEntity selectedCampaign = campaignSelector.selectCampaign(campaigns,
                    repository.inAppStore.getGlobalDelayInfo(), MoEHelper.getInstance(context).getAppContext());

            if (selectedCampaign == null) {
                Logger.verbose("ShowSelfHandledInAppTask execute() : Did not find any suitable campaign to show");
                return taskResult;
            }

            InAppContainerPayload containerPayload = new InAppContainerPayload(
                    repository.inAppStore.getSyncMeta(), selectedCampaign.campaignMeta.campaignId,
                    controller.getCurrentActivityName(), MoEHelper.getInstance(context).getAppContext());

            InAppCampaignPayload campaignPayload = repository.fetchSelfHandledPayload(containerPayload);
            if (campaignPayload == null) {
                Logger.verbose("ShowSelfHandledInAppTask execute() : Campaign Payload is empty. Cannot show campaign.");
                return taskResult;
            } else {
                controller.notifySelfHandledInApp(campaignPayload);
                // Success is set only on this path; every early exit returns the result without
                // setting it.
                taskResult.setSuccessful(true);
            }
            Logger.verbose("ShowSelfHandledInAppTask execute() : execution completion");

        } catch (Exception e) {
            Logger.debug("ShowSelfHandledInAppTask execute() : ", e);
        }
        return taskResult;
    }

    @Override
    public boolean requiresNetwork() {
        return true;
    }


    @Override
    public String getTaskTag() {
        return "CHECK_AND_SHOW_SELF_HANDLED_IN_APP_TASK";
    }
}
