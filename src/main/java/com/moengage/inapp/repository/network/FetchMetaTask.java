/*
 * Background task that runs an in-app meta sync when one is due. It passes the stored interval,
 * the current time, the last sync time and the controller's sync config to
 * CampaignSelector.shouldSync, and returns without syncing when that says no. After a successful
 * fetch it notifies the sync listener, tells the controller the sync finished and replays the
 * controller's pending events. The task is retryable and carries a fixed tag.
 */
package com.moengage.inapp.repository.network;

import android.content.Context;

import com.moe.pushlibrary.models.Event;
import com.moengage.core.Logger;
import com.moengage.core.Utils;
import com.moengage.core.executor.Task;
import com.moengage.core.executor.TaskResult;
import com.moengage.inapp.CampaignSelector;
import com.moengage.inapp.InAppController;
import com.moengage.inapp.InAppDataManager;
import com.moengage.inapp.repository.InAppRepository;

public class FetchMetaTask extends Task {
    public FetchMetaTask(Context context) {
        super(context);
    }

    @Override
    public TaskResult execute() {
        try {
            Logger.debug("InApp_4.3.01_FetchMetaTask execute() : Fetching InApp Meta");
            CampaignSelector selector = new CampaignSelector();
            InAppRepository repository = InAppDataManager.getInstance().getRepository(context);
            InAppController controller = InAppController.getInstance();
            if (!selector.shouldSync(repository.inAppStore.getSyncDelay(),
                    Utils.getCurrentTimeMillis(), repository.inAppStore.getLastSyncTime(),
                    controller.getSyncConfig())) {
                Logger.info("InApp_4.3.01_FetchMetaTask execute() : Serve sync " +
                        "not required. Next Sync will happen at: " + Utils.getFormattedTime
                        (repository.inAppStore.getSyncDelay()));
                // Returns the result without marking it successful and without calling
                // onTaskComplete.
                return taskResult;
            }
            // This is also false when the SDK is disabled or the fetch hit any exception.
            boolean syncSuccess = repository.fetchCampaignMeta();
            if (syncSuccess) {
                // On success, the sync listener and the controller both run before any pending
                // event is replayed.
                repository.notifySyncListener();
                controller.onSyncComplete(context);
                for (Event event : controller.getPendingEvents()) {
                    controller.replayEvent(context, event);
                }
            }
            // Runs after a failed sync as well, so the controller hears about every task that got
            // past the due check.
            controller.onTaskComplete();
            taskResult.setSuccessful(syncSuccess);
            Logger.debug("InApp_4.3.01_FetchMetaTask execute() : Task Complete");
        } catch (Exception e) {
            // An exception here skips onTaskComplete and leaves the result unmarked.
            Logger.error("InApp_4.3.01_FetchMetaTask" + " execute() : Exception ", e);
        }
        return taskResult;
    }

    @Override
    public boolean isRetryable() {
        // The executor may retry this task.
        return true;
    }

    @Override
    public String getTaskTag() {
        return "FETCH_IN_APP_META_TASK";
    }
}
