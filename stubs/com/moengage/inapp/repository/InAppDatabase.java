// Stand-in for the MoEngage SDK's in-app database: the synced campaigns with their state, and the sync's values (interval, delay, times).
package com.moengage.inapp.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.moengage.core.MoEngage;
import com.moengage.core.Utils;
import com.moengage.core.model.SyncMeta;
import com.moengage.inapp.model.meta.CampaignEntity;
import com.moengage.inapp.model.meta.CampaignFilter;
import com.moengage.inapp.model.meta.CampaignState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;

/**
 * The campaigns table's columns are in the order MarshallingHelper reads them.
 */
class InAppDatabase extends SQLiteOpenHelper {

    private static final String CAMPAIGNS = "inapp_campaigns";
    private static final String SYNC_META = "inapp_sync_meta";
    private static final int SDK_VERSION = 40301;

    private final MarshallingHelper marshallingHelper = new MarshallingHelper();

    InAppDatabase(Context context) {
        super(context, "moe_inapp.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + CAMPAIGNS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "campaign_id TEXT UNIQUE, type TEXT, status TEXT, state TEXT, priority INTEGER, "
                + "last_updated_time INTEGER, template_type TEXT, deletion_time INTEGER, "
                + "last_received_time INTEGER, campaign_meta TEXT)");
        db.execSQL("CREATE TABLE " + SYNC_META + " (key TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A campaign already stored gets the new meta and keeps its state.
     */
    synchronized void insertCampaigns(List<CampaignEntity> campaigns) {
        SQLiteDatabase db = getWritableDatabase();
        for (CampaignEntity campaign : campaigns) {
            ContentValues values = marshallingHelper.campaignToContentValues(campaign);
            ContentValues meta = new ContentValues(values);
            meta.remove("state");
            if (db.update(CAMPAIGNS, meta, "campaign_id = ?", new String[]{campaign.campaignMeta.campaignId}) == 0) {
                db.insert(CAMPAIGNS, null, values);
            }
        }
    }

    /**
     * The app's id, this install's id (made on first use), the SDK version and the OS.
     */
    synchronized SyncMeta getSyncMeta() throws JSONException {
        String uniqueId = getValue("unique_id");
        if (uniqueId == null) {
            uniqueId = UUID.randomUUID().toString();
            putValue("unique_id", uniqueId);
        }
        MoEngage config = MoEngage.getConfig();
        return new SyncMeta(config == null ? null : config.appId, uniqueId, SDK_VERSION, "ANDROID");
    }

    synchronized void deleteAllCampaigns() {
        getWritableDatabase().delete(CAMPAIGNS, null, null);
    }

    /**
     * Forgets the sync's values; the install's id stays.
     */
    synchronized void resetSyncMeta() {
        getWritableDatabase().delete(SYNC_META, "key != ?", new String[]{"unique_id"});
    }

    List<CampaignEntity> findAllCampaigns() {
        return findCampaigns(null, null);
    }

    CampaignEntity findCampaign(String campaignId) {
        List<CampaignEntity> campaigns = findCampaigns("campaign_id = ?", new String[]{campaignId});
        return campaigns == null || campaigns.isEmpty() ? null : campaigns.get(0);
    }

    List<CampaignEntity> findCampaignsByType(String type) {
        return findCampaigns("type = ?", new String[]{type});
    }

    synchronized Set<String> findCampaignIds() {
        try (Cursor cursor = getReadableDatabase().query(CAMPAIGNS, new String[]{"campaign_id"}, null, null, null, null, null)) {
            return marshallingHelper.idSetFromCursor(cursor);
        }
    }

    /**
     * Active and not past their expiry.
     */
    List<CampaignEntity> findActiveCampaigns() {
        return findCampaigns("status = ? AND (deletion_time = 0 OR deletion_time > ?)",
                new String[]{"active", String.valueOf(Utils.getCurrentTimeMillis())});
    }

    /**
     * The active campaigns whose trigger is this event.
     */
    List<CampaignEntity> findCampaignsForEvent(String eventName) {
        List<CampaignEntity> active = findActiveCampaigns();
        if (active == null) {
            return null;
        }
        List<CampaignEntity> campaigns = new ArrayList<>();
        for (CampaignEntity campaign : active) {
            CampaignFilter filter = campaign.campaignMeta.campaignFilter;
            if (filter != null && eventName.equals(filter.condition.eventName)) {
                campaigns.add(campaign);
            }
        }
        return campaigns;
    }

    synchronized int updateCampaignState(CampaignState state, String campaignId) {
        return getWritableDatabase().update(CAMPAIGNS, marshallingHelper.stateContentValues(state),
                "campaign_id = ?", new String[]{campaignId});
    }

    void updateSyncInterval(long syncInterval) {
        putValue("sync_interval", String.valueOf(syncInterval));
    }

    void updateGlobalDelay(long globalDelay) {
        putValue("global_delay", String.valueOf(globalDelay));
    }

    void updateLastSyncTime(long lastSyncTime) {
        putValue("last_sync_time", String.valueOf(lastSyncTime));
    }

    void updateLastDeliveryTime(long lastDeliveryTime) {
        putValue("last_delivery_time", String.valueOf(lastDeliveryTime));
    }

    long getSyncInterval() {
        return getLong("sync_interval");
    }

    long getGlobalDelay() {
        return getLong("global_delay");
    }

    long getLastSyncTime() {
        return getLong("last_sync_time");
    }

    long getLastDeliveryTime() {
        return getLong("last_delivery_time");
    }

    /**
     * Null when none matches.
     */
    private synchronized List<CampaignEntity> findCampaigns(String selection, String[] args) {
        try (Cursor cursor = getReadableDatabase().query(CAMPAIGNS, null, selection, args, null, null, "priority DESC")) {
            return marshallingHelper.campaignListFromCursor(cursor);
        }
    }

    private long getLong(String key) {
        String value = getValue(key);
        return value == null ? 0 : Long.parseLong(value);
    }

    private synchronized String getValue(String key) {
        try (Cursor cursor = getReadableDatabase().query(SYNC_META, new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private synchronized void putValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict(SYNC_META, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
