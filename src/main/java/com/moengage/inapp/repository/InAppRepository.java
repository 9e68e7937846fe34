/*
 * Moves in-app campaign data between the network gateway and the local store. A meta sync sends
 * the stored sync meta and, on success, saves the sync time, the campaigns, the interval and the
 * delay. A payload fetch asks for one campaign's content and turns failed responses into tracked
 * delivery events. Each fetch first checks the SDK feature status and returns false or null when
 * the SDK is disabled. The sync listener gets the local store on initialise and on each
 * notifySyncListener call, which FetchMetaTask makes after a successful sync.
 */
package com.moengage.inapp.repository;

import android.content.Context;

import com.moengage.core.Logger;
import com.moengage.core.SdkConfig;
import com.moengage.core.Utils;
import com.moengage.inapp.InAppEventHandler;
import com.moengage.inapp.model.InAppBaseData;
import com.moengage.inapp.model.InAppCampaignPayload;
import com.moengage.inapp.model.InAppCampaignStatus;
import com.moengage.inapp.model.InAppContainerPayload;
import com.moengage.inapp.model.InAppMetaResponse;
import com.moengage.inapp.model.TestCampaignPayload;
import com.moengage.inapp.repository.network.ApiGateway;

import java.net.HttpURLConnection;

public class InAppRepository {

    public final InAppLocalStore inAppStore;
    public final ApiGateway apiService;
    public final CampaignSyncListener syncListener;

    public InAppRepository(InAppLocalStore inAppLocalStore, ApiGateway apiService,
            CampaignSyncListener listener) {
        this.inAppStore = inAppLocalStore;
        this.apiService = apiService;
        this.syncListener = listener;
    }

    /**
     * Ask the API to get Active Meta
     */
    public boolean fetchCampaignMeta() {
        // Any exception in these steps is logged and gives false, so callers never see an
        // exception from this method.
        try {
            Logger.debug(
                    LOG_TAG + " fetchCampaignMeta() : Fetching in-app campaign meta");
            if (!inAppStore.getFeatureStatus().isSdkEnabled()) {
                Logger.debug(LOG_TAG + " fetchInAppCampaignMeta() : SDK disabled");
                return false;
            }
            InAppBaseData inAppBaseData = new InAppBaseData(inAppStore.getSyncMeta());
            InAppMetaResponse response = apiService.fetchCampaignMeta(inAppBaseData);
            Logger.debug(
                    LOG_TAG + " fetchInAppCampaignMeta() : Sync Success: " + response.syncSuccess);
            Logger.debug(LOG_TAG + " fetchInAppCampaignMeta() : Sync Interval: " + response.syncInterval);
            Logger.debug(LOG_TAG + " fetchInAppCampaignMeta() : Global Delay: " + response.globalDelay);
            // The time is taken after the response arrives, but it is stored only when the sync
            // succeeded.
            long syncTime = Utils.getCurrentTimeMillis();
            // On a failed sync nothing in the store changes, so the previous last sync time still
            // governs when the next sync is due.
            if (!response.syncSuccess) {
                return false;
            }
            inAppStore.setLastSyncTime(syncTime);
            inAppStore.saveCampaigns(response.campaignMetaList);
            // Zero or negative intervals are ignored, so a response with interval 0 keeps the
            // previously stored interval.
            if (response.syncInterval > 0) {
                inAppStore.setSyncInterval(response.syncInterval);
            }
            // A delay of 0 is stored and disables nothing here, while a negative value such as -1
            // keeps the old delay.
            if (response.globalDelay >= 0) {
                inAppStore.setGlobalDelay(response.globalDelay);
            }
            return true;
        } catch (Exception e) {
            Logger.error(LOG_TAG + " fetchCampaignMeta() : Exception ", e);
        }
        return false;
    }

    /**
     * Ask the API for the payload of a single Campaign
     */
    public InAppCampaignPayload fetchCampaignPayload(InAppContainerPayload payload,
            boolean persistentCampaign) {
        try {
            if (!inAppStore.getFeatureStatus().isSdkEnabled()) {
                Logger.debug(LOG_TAG + " fetchCampaignPayload() : SDK disabled");
                return null;
            }
            Logger.debug(LOG_TAG + " fetchCampaignPayload() : Will try to fetch campaign payload.");
            InAppCampaignStatus response = apiService.fetchCampaignPayload(payload);
            // The two checks below are independent, so one failed response can track both events.
            if (!response.isShown) {
                if (response.isSelfHandled) {
                    String time = Utils.currentDateTime();
                    InAppEventHandler.getInstance()
                            .onEventTracked(payload.containerId, time, "DLV_MAND_PARM_MIS");
                }
                // Any containerIndex other than 409 and 200 counts as an API failure: 500 tracks
                // DLV_API_FLR, while 409 tracks nothing here.
                if (response.containerIndex != HttpURLConnection.HTTP_CONFLICT
                        && response.containerIndex != HttpURLConnection.HTTP_OK) {
                    String time = Utils.currentDateTime();
                    InAppEventHandler.getInstance()
                            .onEventTracked(payload.containerId, time, "DLV_API_FLR");
                }
                return null;
            }
            //in case where primary widget is not found for non persistent campaign, show no Payload
            if (response.payload != null && response.payload.primaryWidget == -1
                    && !persistentCampaign) {
                Logger.info(LOG_TAG + " fetchCampaignPayload() : Primary widget missing for a campaign,"
                        + " which isn't persistent. Cannot show campaign. ");
                return null;
            }
            // This can still be null, when a shown response carries no payload.
            return response.payload;
        } catch (Exception e) {
            Logger.error("InApp_4.3.01_InAppRepository" + " fetchCampaignPayload() : Exception ", e);
        }
        return null;
    }

    /**
     * Builds the request from the stored sync meta and the campaign id; any exception is logged
     * and gives null.
     */
    public TestCampaignPayload fetchTestCampaignPayload(String campaignId) {
        try {
            if (!inAppStore.getFeatureStatus().isSdkEnabled()) {
                Logger.debug(LOG_TAG + " fetchTestCampaignPayload() : SDK disabled");
                return null;
            }
            return apiService.fetchTestCampaign(
                    new InAppContainerPayload(inAppStore.getSyncMeta(), campaignId));
        } catch (Exception e) {
            Logger.error(LOG_TAG + " fetchTestCampaignPayload() : Exception ", e);
            return null;
        }
    }

    /**
     * Reads the SdkConfig singleton, not the config held by the local store.
     */
    public boolean isInAppEnabled() {
        return SdkConfig.getInstance().inAppEnabled;
    }

    /**
     * Foreground handling and the onInitialised hook run first. The listener is notified last, so it
     * receives the stored campaigns.
     */
    public void initialise(Context context) {
        InAppEventHandler.getInstance().onAppForeground(context);
        onInitialised();
        notifySyncListener();
    }

    /**
     * Empty hook. It runs after foreground handling and before the listener is notified.
     */
    public void onInitialised() {

    }

    /**
     * Tracks the same events as fetchCampaignPayload but has no try block and no primary widget
     * check, so exceptions reach the caller.
     */
    public InAppCampaignPayload fetchSelfHandledPayload(InAppContainerPayload payload) {
        if (!inAppStore.getFeatureStatus().isSdkEnabled()) {
            Logger.debug(LOG_TAG + " fetchSelfHandledPayload() : SDK disabled");
            return null;
        }
        InAppCampaignStatus response = apiService.fetchSelfHandledPayload(payload);
        if (response.isShown) {
            return response.payload;
        }
        if (response.isSelfHandled) {
            String time = Utils.currentDateTime();
            InAppEventHandler.getInstance()
                    .onEventTracked(payload.containerId, time, "DLV_MAND_PARM_MIS");
        }
        if (response.containerIndex != HttpURLConnection.HTTP_CONFLICT
                && response.containerIndex != HttpURLConnection.HTTP_OK) {
            String time = Utils.currentDateTime();
            InAppEventHandler.getInstance()
                    .onEventTracked(payload.containerId, time, "DLV_API_FLR");
        }
        return null;
    }

    /**
     * Hands over the live local store, so the listener reads the current campaigns itself.
     */
    public void notifySyncListener() {
        syncListener.onSyncComplete(this.inAppStore);
    }

    private static final String LOG_TAG = "InApp_4.3.01_InAppRepository";
}
