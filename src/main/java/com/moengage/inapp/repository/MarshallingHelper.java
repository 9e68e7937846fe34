/*
 * Converts between in-app database rows and CampaignEntity objects. Reads go by fixed cursor
 * column index: the row id at 0, the campaign id at 1, the state JSON at 4 and the meta JSON at
 * 10, so any query must keep that column order. Writes use named ContentValues columns, and meta
 * and state are stored as JSON text that is parsed back with their fromJson helpers.
 */
package com.moengage.inapp.repository;

import android.content.ContentValues;
import android.database.Cursor;

import com.moengage.core.Logger;
import com.moengage.core.Utils;
import com.moengage.inapp.model.meta.CampaignEntity;
import com.moengage.inapp.model.campaign.CampaignMeta;
import com.moengage.inapp.model.meta.CampaignState;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for DB interaction
 */
class MarshallingHelper {

    /**
     * Blank meta text gives a CampaignMeta holding only the campaign id, with zeros and nulls for
     * the rest, so rows without meta still load.
     */
    private CampaignMeta parseCampaignMeta(Cursor cursor) throws JSONException {
        String metaJson = cursor.getString(10);
        if (Utils.isBlank(metaJson)) { // Handle metaless campaigns
            String campaignId = cursor.getString(1);
            return new CampaignMeta(campaignId, null, 0, 0, null, null, null, null);
        }
        return CampaignMeta.fromJson(new JSONObject(metaJson));
    }

    /**
     * Malformed state text throws here, and campaignListFromCursor then drops that row.
     */
    private CampaignState parseCampaignState(Cursor cursor) throws JSONException {
        String stateJson = cursor.getString(4);
        return CampaignState.fromJson(new JSONObject(stateJson));
    }

    /**
     * Returns null, not an empty set, when the cursor is null or has no rows. It does not close
     * the cursor.
     */
    HashSet<String> idSetFromCursor(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        HashSet<String> idSet = new HashSet<>();
        do {
            idSet.add(cursor.getString(0));
        } while (cursor.moveToNext());
        return idSet;
    }

    /**
     * A row that fails to parse is logged and skipped, so three rows with one bad state JSON give
     * a list of two. Returns null when there are no rows.
     */
    ArrayList<CampaignEntity> campaignListFromCursor(Cursor cursor) {
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        ArrayList<CampaignEntity> list = new ArrayList<>();
        do {
            try {
                list.add(campaignFromCursor(cursor));
            } catch (Exception e) {
                Logger.error("InApp_4.3.01_MarshallingHelper" + " campaignListFromCursor() : ", e);
            }
        } while (cursor.moveToNext());
        return list;
    }

    /**
     * Holds only the state column, for updates that change nothing else.
     */
    ContentValues stateContentValues(CampaignState state) {
        ContentValues values = new ContentValues();
        values.put("state", CampaignState.toJson(state).toString());
        return values;
    }

    ContentValues campaignToContentValues(CampaignEntity entity) {
        ContentValues values = new ContentValues();
        // An id of -1 means the entity has no row yet, so _id is left out.
        if (entity.id != -1) {
            values.put("_id", entity.id);
        }
        values.put("campaign_id", entity.campaignMeta.campaignId);
        values.put("type", entity.type);
        values.put("status", entity.status);
        values.put("state", CampaignState.toJson(entity.campaignState).toString());
        values.put("priority", entity.campaignMeta.priorityInfo.priority);
        values.put("last_updated_time", entity.campaignMeta.lastUpdatedTime);
        values.put("template_type", entity.campaignMeta.templateType);
        values.put("deletion_time", entity.deletionTime);
        values.put("last_received_time", entity.lastReceivedTime);
        // The full meta is stored as JSON, while priority, last updated time and template type are
        // also copied into their own columns.
        values.put("campaign_meta", CampaignMeta.toJson(entity.campaignMeta).toString());
        return values;
    }

    CampaignEntity campaignFromCursor(Cursor cursor) throws JSONException {
        return new CampaignEntity(cursor.getLong(0),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getLong(8),
                cursor.getLong(9), parseCampaignMeta(cursor),
                parseCampaignState(cursor));
    }
}
