// Stand-in for the MoEngage SDK's InAppController: follows the app's activities, syncs campaigns when the app comes to the foreground, runs the in-app tasks and draws an in-app as a simple view on the current activity.
package com.moengage.inapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.moe.pushlibrary.models.Event;
import com.moengage.core.Logger;
import com.moengage.core.executor.Task;
import com.moengage.core.executor.TaskResult;
import com.moengage.core.task.TaskExecutor;
import com.moengage.inapp.model.InAppCampaignPayload;
import com.moengage.inapp.model.InAppDelayInfo;
import com.moengage.inapp.model.InAppSelfHandledCampaign;
import com.moengage.inapp.model.InAppWidget;
import com.moengage.inapp.model.MoEInAppCampaign;
import com.moengage.inapp.model.enums.InAppAlignment;
import com.moengage.inapp.model.enums.InAppViewType;
import com.moengage.inapp.model.enums.StatsUpdateType;
import com.moengage.inapp.model.meta.CampaignEntity;
import com.moengage.inapp.repository.InAppRepository;
import com.moengage.inapp.repository.network.FetchMetaTask;
import com.moengage.inapp.tasks.ShowInAppTask;
import com.moengage.inapp.tasks.ShowSelfHandledInAppTask;
import com.moengage.inapp.tasks.ShowTriggerInAppTask;
import com.moengage.inapp.tasks.UpdateCampaignStateTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tasks run one at a time on the SDK's TaskExecutor; views and the listener's callbacks run on the
 * main thread.
 */
public class InAppController {

    private static final String TAG = "InApp_InAppController";
    /**
     * How often campaigns sync when the server has given no interval.
     */
    private static final long DEFAULT_SYNC_INTERVAL = 15 * 60 * 1000L;

    private static InAppController instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Event> pendingEvents = new CopyOnWriteArrayList<>();
    private Context context;
    private Activity currentActivity;
    private int startedActivities;
    private volatile boolean synced;
    private volatile boolean showInAppPending;
    private volatile boolean selfHandledPending;
    private volatile View shownView;

    public static synchronized InAppController getInstance() {
        if (instance == null) {
            instance = new InAppController();
        }
        return instance;
    }

    /**
     * The SDK's start (MoEngage.initialize): from now on follows the application's activities; each
     * time the app comes to the foreground the stored campaigns are loaded and a sync runs when due.
     */
    public void initialise(Context context) {
        this.context = context.getApplicationContext();
        synced = false;
        showInAppPending = false;
        selfHandledPending = false;
        shownView = null;
        currentActivity = null;
        startedActivities = 0;
        pendingEvents.clear();
        ((Application) this.context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                if (startedActivities++ == 0) {
                    onAppForeground();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * The campaigns of an earlier sync stand until the next one; events that waited for them are
     * replayed when no new sync did it.
     */
    private void onAppForeground() {
        TaskExecutor.getInstance().submit(() -> {
            InAppRepository repository = InAppDataManager.getInstance().getRepository(context);
            repository.initialise(context);
            synced = repository.inAppStore.getLastSyncTime() > 0;
            run(new FetchMetaTask(context));
            if (synced) {
                for (Event event : pendingEvents) {
                    replayEvent(context, event);
                }
                onTaskComplete();
            }
        });
    }

    /**
     * An event tracked through MoEHelper; it waits for the sync when campaigns are not synced yet.
     */
    public void onEventTracked(Event event) {
        if (context == null) {
            return;
        }
        if (!synced) {
            pendingEvents.add(event);
            return;
        }
        replayEvent(context, event);
    }

    public void replayEvent(Context context, Event event) {
        submit(new ShowTriggerInAppTask(context, event));
    }

    public List<Event> getPendingEvents() {
        return pendingEvents;
    }

    /**
     * After the pending events have been replayed.
     */
    public void onTaskComplete() {
        pendingEvents.clear();
    }

    /**
     * Runs the requests that waited for the sync.
     */
    public void onSyncComplete(Context context) {
        synced = true;
        if (showInAppPending) {
            showInAppPending = false;
            MoEInAppHelper.getInstance().showInApp(context);
        }
        if (selfHandledPending) {
            selfHandledPending = false;
            MoEInAppHelper.getInstance().returnSelfHandledInApp(context);
        }
    }

    public boolean isInAppSynced() {
        return synced;
    }

    public long getSyncConfig() {
        return DEFAULT_SYNC_INTERVAL;
    }

    public boolean isModuleEnabled(Context context) {
        return InAppDataManager.getInstance().getRepository(context).isInAppEnabled();
    }

    /**
     * Synced, and the global delay has passed since the last in-app was shown.
     */
    public boolean canShowInApp() {
        return synced && isGlobalDelayOver(context);
    }

    /**
     * There are campaigns, no in-app is on screen, and the global delay has passed.
     */
    public boolean canShowInApp(Context context, List<CampaignEntity> campaigns) {
        return !campaigns.isEmpty() && shownView == null && isGlobalDelayOver(context);
    }

    private boolean isGlobalDelayOver(Context context) {
        InAppDelayInfo delayInfo = InAppDataManager.getInstance().getRepository(context).inAppStore.getGlobalDelayInfo();
        return delayInfo.lastShowTime + delayInfo.globalDelay <= delayInfo.currentTime;
    }

    public void setShowInAppPending(boolean pending) {
        showInAppPending = pending;
    }

    public void setSelfHandledPending(boolean pending) {
        selfHandledPending = pending;
    }

    public void showInApp(Context context) {
        submit(new ShowInAppTask(context));
    }

    public void getSelfHandledInApp(Context context) {
        submit(new ShowSelfHandledInAppTask(context));
    }

    public String getCurrentActivityName() {
        Activity activity = currentActivity;
        return activity == null ? null : activity.getClass().getName();
    }

    public void notifySelfHandledInApp(InAppCampaignPayload payload) {
        MoEInAppCampaign campaign = new MoEInAppCampaign(payload.campaignId, payload.campaignName,
                new InAppSelfHandledCampaign(payload.campaignPayload.optString("payload"), payload.dismissInterval));
        mainHandler.post(() -> MoEInAppHelper.getInstance().getListener().onSelfHandledAvailable(campaign));
    }

    /**
     * Draws the payload's widgets in a simple view over the current activity and records it shown;
     * a button records a click and closes it.
     */
    public void showInApp(Context context, CampaignEntity campaign, InAppCampaignPayload payload) {
        mainHandler.post(() -> {
            Activity activity = currentActivity;
            if (activity == null || shownView != null || payload.primaryContainer == null) {
                Logger.verbose(TAG + " showInApp() : No activity to show on, or an in-app is shown already.");
                return;
            }
            MoEInAppCampaign inAppCampaign = new MoEInAppCampaign(payload.campaignId, payload.campaignName);
            LinearLayout view = new LinearLayout(activity);
            view.setOrientation(LinearLayout.VERTICAL);
            view.setBackgroundColor(Color.WHITE);
            view.setPadding(48, 48, 48, 48);
            for (InAppWidget widget : payload.primaryContainer.widgets) {
                TextView widgetView = widget.viewType == InAppViewType.BUTTON ? new Button(activity) : new TextView(activity);
                widgetView.setText(widget.component.content);
                if (widget.viewType == InAppViewType.BUTTON) {
                    widgetView.setOnClickListener(v -> {
                        submit(new UpdateCampaignStateTask(context, StatsUpdateType.CLICKED, payload.campaignId));
                        ((ViewGroup) view.getParent()).removeView(view);
                        shownView = null;
                        MoEInAppHelper.getInstance().getListener().onClosed(inAppCampaign);
                    });
                }
                view.addView(widgetView);
            }
            int gravity = payload.alignment == InAppAlignment.TOP ? Gravity.TOP
                    : payload.alignment == InAppAlignment.BOTTOM ? Gravity.BOTTOM : Gravity.CENTER;
            ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
            shownView = view;
            submit(new UpdateCampaignStateTask(context, StatsUpdateType.SHOWN, campaign.campaignMeta.campaignId));
            MoEInAppHelper.getInstance().getListener().onShown(inAppCampaign);
        });
    }

    private void submit(Task task) {
        TaskExecutor.getInstance().submit(() -> run(task));
    }

    private static void run(Task task) {
        TaskResult result = task.execute();
        Logger.verbose(TAG + " run() : " + task.getTaskTag() + " successful: " + (result != null && result.isSuccessful()));
    }
}
