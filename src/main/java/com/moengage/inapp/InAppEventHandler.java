package com.moengage.inapp;

import android.content.Context;

import com.moengage.inapp.model.enums.InAppDismissReason;
import com.moengage.inapp.model.meta.CampaignEntity;

import java.util.List;

/**
 * Singleton class to handle in-app events.
 */
public class InAppEventHandler {

    //To make singleton
    private static InAppEventHandler instance = null;

    /**
     * The constructor keeps no state. Every callback method in this class has an empty body, so
     * calling it has no effect.
     */
    private InAppEventHandler() {
    }
    /**
     * Lazily creates the single instance. The lock is taken only while the instance is still null.
     */
    public static InAppEventHandler getInstance() {
        if (instance == null) {
            synchronized (InAppEventHandler.class) {
                if (instance == null) {
                    instance = new InAppEventHandler();
                }
            }
        }

        return instance;
    }

    /**
     * Called when campaigns are synced.
     * @param responseList that is received
     */
    public void onCampaignsSynced(List<CampaignEntity> responseList){

    }

    /**
     * Called when campaigns are updated.
     * @param updatedCampaigns that were updated
     */
    public void onCampaignsUpdated(List<CampaignEntity> updatedCampaigns) {

    }

    //Campaign shown callback
    public void onCampaignShown(CampaignEntity entity, InAppDismissReason reason) {

    }

    //Campaign dismiss callback
    public void onCampaignDismissed(CampaignEntity entity, InAppDismissReason reason) {

    }

    /**
     * Called when an event is tracked.
     */
    public void onEventTracked(String eventName, String eventData, String errorCode) {

    }

    //App foreground callback
    public void onAppForeground(Context context) {

    }
}
