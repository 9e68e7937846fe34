/*
 * Immutable description of one campaign: identity, layout root, placement, template, dismissal
 * rules and the raw JSON payload. Both public constructors feed one package-private constructor
 * and cover two shapes. One is a campaign built from a container tree with a primary widget and no
 * content type. The other is described by a content type, with a null container and a primary
 * widget of -1.
 */
package com.moengage.inapp.model;

import com.moengage.inapp.model.enums.InAppAlignment;

import org.json.JSONObject;

public class InAppCampaignPayload {

    public final String campaignId;
    public final String campaignName;

    public final InAppContainer primaryContainer;
    /**
     * Set to -1 by the content-type constructor, which also leaves primaryContainer null.
     */
    public final int primaryWidget;
    public final InAppAlignment alignment;
    public final String templateType;
    public final boolean isCancellable;
    public final long dismissInterval;
    public final JSONObject campaignPayload;
    public final String contentType;

    /**
     * This constructor takes templateType before alignment, while the delegate takes alignment
     * first, so the two are swapped in the call below. contentType stays null.
     */
    public InAppCampaignPayload(String campaignId, String campaignName,
                                InAppContainer primaryContainer,
                                int primaryWidget, String templateType,
                                InAppAlignment alignment, boolean isCancellable, long dismissInterval,
                                JSONObject campaignPayload) {
        this(campaignId, campaignName, primaryContainer, primaryWidget, alignment, templateType, isCancellable,
                dismissInterval, campaignPayload, null);
    }

    /**
     * Leaves out contentType, so two payloads that differ only in content type print alike.
     */
    @Override
    public String toString() {
        return "CampaignPayload{" +
                "campaignId='" + campaignId + '\'' +
                ", campaignName='" + campaignName + '\'' +
                ", primaryContainer=" + primaryContainer +
                ", primaryWidget=" + primaryWidget +
                ", alignment=" + alignment +
                ", templateType='" + templateType + '\'' +
                ", isCancellable=" + isCancellable +
                ", dismissInterval=" + dismissInterval +
                ", campaignPayload=" + campaignPayload +
                '}';
    }

    /**
     * Content-type shape of a campaign: no container tree, and the primary widget is set to -1 as
     * a marker.
     */
    public InAppCampaignPayload(String campaignId, String campaignName, InAppAlignment alignment,
                                String templateType, boolean isCancellable, long dismissInterval,
                                JSONObject campaignPayload, String contentType) {
        this(campaignId, campaignName, null, -1, alignment, templateType,
                isCancellable, dismissInterval, campaignPayload, contentType);
    }

    /**
     * Package-private, so code outside this package must use one of the two public shapes.
     */
    InAppCampaignPayload(String campaignId, String campaignName, InAppContainer primaryContainer,
                         int primaryWidget, InAppAlignment alignment, String templateType, boolean isCancellable,
                         long dismissInterval, JSONObject campaignPayload, String contentType) {

        this.campaignId = campaignId;
        this.campaignName = campaignName;
        this.primaryContainer = primaryContainer;
        this.primaryWidget = primaryWidget;
        this.alignment = alignment;
        this.templateType = templateType;
        this.isCancellable = isCancellable;
        this.dismissInterval = dismissInterval;
        this.campaignPayload = campaignPayload;
        this.contentType = contentType;
    }
}
