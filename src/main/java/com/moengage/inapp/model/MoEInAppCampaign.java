/*
 * The campaign object that InAppMessageListener callbacks receive: an id and a name, plus a custom
 * action, a self-handled campaign or a navigation action. Each three-argument constructor sets one
 * of the three and leaves the others null. The two-argument form sets none, and only the
 * five-argument constructor can set several at once.
 */
package com.moengage.inapp.model;

import com.moengage.inapp.model.actions.InAppCustomAction;
import com.moengage.inapp.model.actions.InAppNavigationAction;

public class MoEInAppCampaign {
	public final String campaignId;
	public final String campaignName;

	public final InAppCustomAction customAction;

	public final InAppSelfHandledCampaign selfHandledCampaign;

	public final InAppNavigationAction navigationAction;

	/**
	 * Used for self-handled campaigns; the custom and navigation actions stay null.
	 */
	public MoEInAppCampaign(String campaignId, String campaignName, InAppSelfHandledCampaign selfHandledCampaign) {
		this(campaignId, campaignName, null, selfHandledCampaign, null);
	}

	@Override
	public String toString() {
		return "MoEInAppCampaign{" +
				"campaignId='" + campaignId + '\'' +
				", campaignName='" + campaignName + '\'' +
				", customAction=" + customAction +
				", selfHandledCampaign=" + selfHandledCampaign +
				", navigationAction=" + navigationAction +
				'}';
	}

	public MoEInAppCampaign(String campaignId, String campaignName, InAppNavigationAction navigationAction) {
		this(campaignId, campaignName, null, null, navigationAction);
	}

	public MoEInAppCampaign(String campaignId, String campaignName, InAppCustomAction customAction) {
		this(campaignId, campaignName, customAction, null, null);
	}

	public MoEInAppCampaign(String campaignId, String campaignName) {
		this(campaignId, campaignName, null, null, null);
	}

	/**
	 * Every other constructor delegates here. All fields are final, so a campaign cannot be
	 * changed after construction.
	 */
	public MoEInAppCampaign(String campaignId, String campaignName, InAppCustomAction customAction,
							InAppSelfHandledCampaign selfHandledCampaign, InAppNavigationAction navigationAction) {
		this.campaignId = campaignId;
		this.campaignName = campaignName;
		this.customAction = customAction;
		this.selfHandledCampaign = selfHandledCampaign;
		this.navigationAction = navigationAction;
	}
}
