/*
 * Immutable result of a campaign metadata sync: a success flag, the campaign list, the sync
 * interval and the global delay. The one-argument constructor is for syncs that carry no data,
 * setting the list to null and both numbers to -1. equals compares all four fields and treats two
 * null lists as equal. toString prints each field on its own line.
 */
package com.moengage.inapp.model;

import com.moengage.inapp.model.meta.CampaignEntity;

import java.util.List;

public class InAppMetaResponse {
    public final boolean syncSuccess;

    public final List<CampaignEntity> campaignMetaList;

    public final long syncInterval;

    public final long globalDelay;

    /**
     * For example, new InAppMetaResponse(false) gives syncSuccess false, a null list, syncInterval
     * -1 and globalDelay -1.
     */
    public InAppMetaResponse(boolean success) {
        this(success, null, -1l, -1l);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        InAppMetaResponse that = (InAppMetaResponse) o;

        if (syncSuccess != that.syncSuccess)
            return false;

        if (syncInterval != that.syncInterval)
            return false;

        if (globalDelay != that.globalDelay)
            return false;

        return campaignMetaList != null ? campaignMetaList.equals(that.campaignMetaList) : that.campaignMetaList == null;

    }

    @Override
    public String toString() {
        return "InAppMetaResponse{" +
                "\nisSyncSuccess= " + syncSuccess +
                ",\ncampaignMetaList= " + campaignMetaList +
                ",\nsyncInterval= " + syncInterval +
                ",\nglobalDelay= " + globalDelay +
                '}';
    }

    public InAppMetaResponse(boolean syncSuccess, List<CampaignEntity> campaignMetaList, long syncInterval, long globalDelay) {

        this.syncSuccess = syncSuccess;
        this.campaignMetaList = campaignMetaList;
        this.syncInterval = syncInterval;
        this.globalDelay = globalDelay;
    }
}
