/*
 * Handles a tracked event by showing an in-app campaign that the event's name triggers and whose
 * attribute filter the event's attributes satisfy. After the module and sync checks, the event
 * name must be in the trigger set cached on the repository's sync listener. The store's campaigns
 * for that event are then filtered with evaluateCondition, passed through the controller's
 * canShowInApp check, and narrowed to one by a CampaignSelector. The payload is fetched with the
 * event's name, its attributes and the current time attached. Depending on its template type, it
 * is either sent to the self-handled callback or shown.
 */
package com.moengage.inapp.tasks;

import android.content.Context;

import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.models.Event;
import com.moe.pushlibrary.utils.MoEHelperUtils;
import com.moengage.core.executor.Task;
import com.moengage.core.executor.TaskResult;
import com.moengage.core.Logger;
import com.moengage.core.Utils;
import com.moengage.inapp.InAppController;
import com.moengage.inapp.CampaignSelector;
import com.moengage.inapp.InAppDataManager;
import com.moengage.inapp.InAppUtils;
import com.moengage.inapp.model.meta.CampaignEntity;
import com.moengage.inapp.model.meta.CampaignFilter;
import com.moengage.inapp.model.InAppContainerPayload;
import com.moengage.inapp.model.InAppCampaignPayload;
import com.moengage.inapp.model.InAppLayout;
import com.moengage.inapp.repository.InAppRepository;

import expression.condition.evaluator.ConditionEvaluator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class ShowTriggerInAppTask extends Task {
    /**
     * The event that created this task; its name chooses the campaigns, and its attributes are
     * matched against their filters.
     */
    private Event event;
    private InAppController controller;

    public ShowTriggerInAppTask(Context context, Event event) {
        super(context);
        this.event = event;
        this.controller = InAppController.getInstance();
    }

    /**
     * Returns true if the campaign has no attribute filter or the given attributes satisfy it.
     */
    private boolean evaluateCondition(CampaignFilter campaignFilter, JSONObject attributes) {
        // Starts false, so any exception in the try block, including a null filter or condition,
        // makes the campaign ineligible.
        boolean result = false;
        try {
            Logger.verbose("InApp_4.3.01_ShowTriggerInAppTask execute() : Attribute JSON for evaluation" + attributes.toString());
            // A null or zero-length attribute filter returns true at once, so such a campaign
            // matches any attributes.
            if (campaignFilter.condition.attributeFilter == null
                    || campaignFilter.condition.attributeFilter.length() == 0) {
                return true;
            } else {
                result = new ConditionEvaluator(campaignFilter.condition.attributeFilter, attributes).evaluate();

            }
        } catch (Exception e) {
            Logger.debug("InApp_4.3.01_ShowTriggerInAppTask evaluateCondition() : ", e);
        }
        Logger.verbose("InApp_4.3.01_ShowTriggerInAppTask evaluateCondition() : Evaluation result: " + result);
        return result;
    }

    @Override
    public TaskResult execute() {
        Logger.verbose("InApp_4.3.01_ShowTriggerInAppTask execute() : started execution");
        try {
            if (!controller.isModuleEnabled(context)) {
                Logger.verbose("InApp_4.3.01_ShowTriggerInAppTask execute() : InApp Module is disabled. Cannot show in-app.");
                return taskResult;
            }

            if (!controller.isInAppSynced()) {
                Logger.verbose("InApp_4.3.01_ShowTriggerInAppTask execute() : Cannot show trigger in-app as sync is pending");
                // Returns null rather than taskResult while sync is pending.
                return null;
            }

            InAppUtils.logCurrentInAppState(context);
            InAppRepository repository = InAppDataManager.getInstance().getRepository(context);
            CampaignSelector selector = new CampaignSelector();
            Set<String> triggerEvents = repository.syncListener.triggerEvents;

            // A membership test on the cached trigger set runs before any campaigns are read from
            // the store; a null set or an unlisted event name returns null.
            if (triggerEvents == null || !triggerEvents.contains(event.eventName)) {
                Logger.verbose("InApp_4.3.01_ShowTriggerInAppTask execute() : Given event is not a trigger event, event name: " + event.eventName);
                return null;
            }

            List<CampaignEntity> campaignsForTrigger = repository.inAppStore.getCampaignsForEvent(event.eventName);

            if (campaignsForTrigger == null) {
                Logger.verbose("InApp_4.3.01_ShowTriggerInAppTask execute() : No campaign for given event," +
                        " This is strange.");
                return null;
            }

            List<CampaignEntity> eligibleCampaigns = new ArrayList<>();
            for (CampaignEntity campaignEntity : campaignsForTrigger) {
                // The event attributes are converted to JSON for each campaign, and a campaign is
                // kept only if its own filter passes.
                JSONObject attributesJSON = MoEHelperUtils.toJson(event.attributes);
                if (evaluateCondition(campaignEntity.campaignMeta.campaignFilter, attributesJSON)) {
                    eligibleCampaigns.add(campaignEntity);
                }
            }

            if (eligibleCampaigns.size() == 0) {
                Logger.verbose("InApp_4.3.01_ShowTriggerInAppTask execute() : No campaign satisfies the filter condition.");
                return taskResult;
            }

            // canShowInApp sees only the filtered list, so campaigns that failed their attribute
            // filter do not affect this check.
            if(!controller.canShowInApp(context, eligibleCampaigns)) {
               return taskResult;
            }

            CampaignEntity selectedCampaign = selector.selectCampaign(eligibleCampaigns,
                    repository.inAppStore.getGlobalDelayInfo(), MoEHelper.getInstance(context).getAppContext());

            if (selectedCampaign == null) {
                Logger.verbose("InApp_4.3.01_ShowTriggerInAppTask execute() : Did not find any suitable in-app");
                return taskResult;
            }

            // The InAppLayout carries the triggering event name, its attributes as JSON and the
            // current date-time along with the container payload.
            InAppContainerPayload containerPayload = new InAppContainerPayload(
                    repository.inAppStore.getSyncMeta(), selectedCampaign.campaignMeta.campaignId,
                    controller.getCurrentActivityName(), MoEHelper.getInstance(context).getAppContext(),
                    new InAppLayout(event.eventName, MoEHelperUtils.toJson(event.attributes), Utils.currentDateTime()));
            InAppCampaignPayload campaignPayload = repository.fetchCampaignPayload(containerPayload,
                    selectedCampaign.campaignMeta.deliveryControl.persistent);
            if (campaignPayload == null) {
                Logger.verbose("InApp_4.3.01_ShowTriggerInAppTask execute() : Campaign Payload is empty. Cannot show campaign.");
            } else {
                // Success is set before the payload is dispatched, so an exception in notify or
                // show still leaves the result successful.
                taskResult.setSuccessful(true);
                // SELF_HANDLED payloads go to the listener callback instead of being rendered; any
                // other template type is shown through the controller.
                if (campaignPayload.templateType.equals("SELF_HANDLED")) {
                    InAppController.getInstance().notifySelfHandledInApp(campaignPayload);
                } else {
                    controller.showInApp(context, selectedCampaign, campaignPayload);
                }
                Logger.verbose("InApp_4.3.01_ShowTriggerInAppTask execute() : execution completed");
            }

        } catch (Exception e) {
            Logger.debug("InApp_4.3.01_ShowTriggerInAppTask execute() : ", e);
        }
        return taskResult;
    }

    @Override
    public boolean requiresNetwork() {
        // Declares that this task does not need network access, unlike the two show tasks that
        // pick from cached lists.
        return false;
    }


    @Override
    public String getTaskTag() {
        return "CHECK_AND_SHOW_TRIGGER_BASED_IN_APP_TASK";
    }
}
