package com.moengage.inapp.listener;

import com.moengage.core.Logger;
import com.moengage.inapp.model.MoEInAppCampaign;

/**
 * Listener for Actions on InApp Messages.
 */
public class InAppMessageListener {

	/**
	 * InApp Shown Callback
	 * @param campaignData
	 */
	public void onShown(MoEInAppCampaign campaignData){
		// The base implementations only log. A null campaign is logged as "null" instead of
		// throwing.
		Logger.verbose("InAppMessageListener onShown() : InApp Shown Callback triggered. Campaign: "+campaignData);
	}
	
	/**
	 * In-App Closed Callback
	 * @param campaignData
	 */
	public void onClosed(MoEInAppCampaign campaignData){
		Logger.verbose("InAppMessageListener onClosed() : InApp Closed callback triggered. Campaign: "+campaignData);
	}
	
	/**
	 * InApp Navigation Actions
	 * @param campaignData
	 * @return 'true' if click was consumed, 'false' otherwise
	 */
	public boolean onNavigation(MoEInAppCampaign campaignData){
		Logger.verbose("InAppMessageListener onNavigation() : InApp Click navigation callback triggered. Campaign: "+campaignData);
		// The base listener never consumes a click, so the SDK's own navigation handling is not
		// replaced.
		return false;
	}

	/**
	 * Callback for a custom action
	 * @param campaignData containing the custom action
	 */
	public void onCustomAction(MoEInAppCampaign campaignData){
		Logger.verbose("InAppMessageListener onCustomAction() : InApp Click custom action triggered. Campaign: "+campaignData);
	}

	/**
	 * Callback for any self-handled inApp
	 * @param campaignData containing the self-handled campaign data
	 */
	public void onSelfHandledAvailable(MoEInAppCampaign campaignData){
		Logger.verbose("InAppMessageListener onSelfHandledAvailable() : Self-Handled InApp Callback triggered. Campaign: "+campaignData);
	}
}
