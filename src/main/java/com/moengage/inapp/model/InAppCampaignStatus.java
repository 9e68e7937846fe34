/*
 * Immutable status record for a campaign: the container index, whether it is shown, an optional
 * payload, and whether it is self-handled. Every constructor funnels into the four-argument one.
 * The shorter forms default the payload to null and isSelfHandled to false.
 */
package com.moengage.inapp.model;

public class InAppCampaignStatus {

    public final int containerIndex;
    public final boolean isShown;
    public final InAppCampaignPayload payload;

    public final boolean isSelfHandled;

    /**
     * Defaults the payload to null and, through the three-argument constructor, isSelfHandled to
     * false.
     */
    public InAppCampaignStatus(int containerIndex, boolean isShown) {
        this(containerIndex, isShown, null);
    }

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        InAppCampaignStatus that = (InAppCampaignStatus) o;

        if (containerIndex != that.containerIndex)
            return false;

        if (isShown != that.isShown)
            return false;

        if (isSelfHandled != that.isSelfHandled)
            return false;

        // InAppCampaignPayload does not override equals, so payloads compare by reference here. A
        // null payload matches only another null payload.
        return payload != null ? payload.equals(that.payload) : that.payload == null;

    }

    /**
     * A self-handled status built this way carries no payload.
     */
    public InAppCampaignStatus(int containerIndex, boolean isShown, boolean isSelfHandled) {
        this(containerIndex, isShown, null, isSelfHandled);
    }

    public InAppCampaignStatus(int containerIndex, boolean isShown, InAppCampaignPayload payload) {
        this(containerIndex, isShown, payload, false);
    }

    public InAppCampaignStatus(int containerIndex, boolean isShown, InAppCampaignPayload payload,
                               boolean isSelfHandled) {
        this.containerIndex = containerIndex;
        this.isShown = isShown;
        this.payload = payload;
        this.isSelfHandled = isSelfHandled;
    }
}
