/*
 * Keeps in-app campaign rows and sync settings (sync meta, last sync time, sync interval, global
 * delay, last delivery time) by passing each read and write straight to an InAppDatabase. The
 * feature status is the only value not read from that database; it comes from the core repository
 * for the stored context and SDK config. InAppRepository writes through this store after a
 * successful meta sync and passes it to the sync listener.
 */
package com.moengage.inapp.repository;

import android.content.Context;

import com.moengage.core.CorePreferences;
import com.moengage.core.SdkConfig;
import com.moengage.core.Utils;
import com.moengage.core.storage.RepositoryProvider;
import com.moengage.core.model.FeatureStatus;
import com.moengage.core.model.SyncMeta;
import com.moengage.inapp.model.InAppDelayInfo;
import com.moengage.inapp.model.meta.CampaignEntity;
import com.moengage.inapp.model.meta.CampaignState;

import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Local Store for all InApp Data
 */
public class InAppLocalStore {

    private CorePreferences preferences;
    private InAppDatabase database;
    private Context context;
    private SdkConfig sdkInstance;

    /**
     * Each store creates its own InAppDatabase from the given context, so two stores hold separate
     * database helper objects.
     */
    public InAppLocalStore(Context context, SdkConfig sdkInstance) {
        preferences = CorePreferences.getInstance(context);
        database = new InAppDatabase(context);
        this.context = context;
        this.sdkInstance = sdkInstance;
    }

    /**
     * InAppRepository.fetchCampaignMeta calls this only after a sync succeeds and after it stores
     * the sync time; how existing rows are merged is left to InAppDatabase.insertCampaigns.
     */
    void saveCampaigns(List<CampaignEntity> campaignList) {
        database.insertCampaigns(campaignList);
    }

    /**
     * The JSONException from the database read passes through unchanged; InAppRepository calls
     * this inside blocks that catch Exception.
     */
    public SyncMeta getSyncMeta() throws JSONException {
        return database.getSyncMeta();
    }

    void clearCampaigns() {
        database.deleteAllCampaigns();
    }

    /**
     * Unlike clearCampaigns, this also resets the sync meta, so the next meta request is built
     * from the reset sync data.
     */
    public void resetStore() {
        database.deleteAllCampaigns();
        database.resetSyncMeta();
    }

    List<CampaignEntity> getAllCampaigns() {
        return database.findAllCampaigns();
    }

    public long getLastSyncTime() {
        return database.getLastSyncTime();
    }

    public CampaignEntity getCampaign(String campaignId) {
        return database.findCampaign(campaignId);
    }

    public List<CampaignEntity> getCampaignsForType(String containerName) {
        return database.findCampaignsByType(containerName);
    }

    public List<CampaignEntity> getCampaignsForEvent(String eventName) {
        return database.findCampaignsForEvent(eventName);
    }

    /**
     * Read on every call rather than cached. InAppRepository checks isSdkEnabled on it before each
     * network fetch.
     */
    public FeatureStatus getFeatureStatus() {
        return RepositoryProvider.INSTANCE.getRepository(context, sdkInstance).
                getFeatureStatus();
    }

    /**
     * Pairs the stored global delay and last show time with the current time at the moment of this call.
     */
    public InAppDelayInfo getGlobalDelayInfo() {
        return new InAppDelayInfo(database.getGlobalDelay(),
                database.getLastDeliveryTime(), Utils.getCurrentTimeMillis());
    }

    /**
     * FetchMetaTask passes this interval to CampaignSelector.shouldSync along with the last sync
     * time.
     */
    public long getSyncDelay() {
        return database.getSyncInterval();
    }

    /**
     * All campaigns' id
     */
    Set<String> getCampaignIds() {
        return database.findCampaignIds();
    }

    /**
     * fetchCampaignMeta calls this only when the server interval is above zero.
     */
    void setSyncInterval(long syncInterval) {
        database.updateSyncInterval(syncInterval);
    }

    /**
     * fetchCampaignMeta calls this for any server delay of zero or more.
     */
    void setGlobalDelay(long globalDelay) {
        database.updateGlobalDelay(globalDelay);
    }

    void setLastSyncTime(long currentTime) {
        database.updateLastSyncTime(currentTime);
    }

    List<CampaignEntity> getActiveCampaigns() {
        return database.findActiveCampaigns();
    }

    /**
     * Returns the int result of the database update unchanged.
     */
    public int updateCampaignState(CampaignState state, String campaignId) {
        return database.updateCampaignState(state, campaignId);
    }

    public void setLastDeliveryTime(long lastDeliveryTime) {
        database.updateLastDeliveryTime(lastDeliveryTime);
    }
}
