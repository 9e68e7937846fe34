/*
 * Public entry point for in-app display. It is a lazily created singleton that owns one
 * InAppMessageListener and gates two requests, showing an in-app and returning a self-handled one,
 * before passing them to InAppController. Each request returns early on a null context or a
 * disabled module. When canShowInApp fails, the request sets a pending flag on the controller
 * instead of showing anything. showInApp also requires the SDK config to have opted out of
 * lifecycle campaigns, and both methods log exceptions rather than rethrowing them.
 */
package com.moengage.inapp;

import android.content.Context;

import com.moengage.core.Logger;
import com.moengage.core.SdkConfig;
import com.moengage.inapp.listener.InAppMessageListener;

public class MoEInAppHelper {

	/**
	 * Created once in the private constructor, so every caller of getListener gets this same
	 * default listener. That listener only logs, and its onNavigation reports the click as not
	 * consumed.
	 */
	private InAppMessageListener listener;
	
	//To make singleton
	private static MoEInAppHelper instance = null;
	private MoEInAppHelper(){
		listener = new InAppMessageListener();
	}
	public static MoEInAppHelper getInstance(){
		if(instance == null){
			synchronized (MoEInAppHelper.class) {
				if(instance == null) {
					instance = new MoEInAppHelper();
				}
			}
		}
		
		return instance;
	}
	
	public InAppMessageListener getListener() {
		return listener;
	}

	/**
	 * For self handled inApps
	 * @param context
	 */
	public void returnSelfHandledInApp(Context context) {
		try {
			Logger.verbose("InApp_4.3.01_MoEInAppHelper getSelfHandledInApp() : Inside getSelfHandledInApp() will try to return in-app if possible.");
			if(context==null){
				return;
			}

			if(!InAppController.getInstance().isModuleEnabled(context)){
				Logger.verbose("InApp_4.3.01_MoEInAppHelper getSelfHandledInApp() : InApp Module is disabled. Cannot show in-app.");
				return;
			}
			if(!InAppController.getInstance().canShowInApp()){
				//sync pending or global delay check failed
				Logger.verbose("InApp_4.3.01_MoEInAppHelper getSelfHandledInApp() : Either campaign sync is pending or campaign cannot be shown because of global delay.");
				// Records the request on the controller as pending rather than dropping it
				// silently. This self-handled flag is separate from the show flag set in
				// showInApp.
				InAppController.getInstance().setSelfHandledPending(true);
				return;
			}

			Logger.verbose("InApp_4.3.01_MoEInAppHelper getSelfHandledInApp() : Will try to return self handled in-app.");

			InAppController.getInstance().getSelfHandledInApp(context);
		}catch(Exception e){
			Logger.error("InApp_4.3.01_MoEInAppHelper getSelfHandledInApp() : ",e);
		}
	}

	/**
	 * Shows an in-app if possible
	 * @param context
	 */
	public void showInApp(Context context) {
		try {
			Logger.verbose("InApp_4.3.01_MoEInAppHelper showInApp() : Inside showInApp() will try to show in-app if possible.");
			if(context==null){
				return;
			}

			if(!InAppController.getInstance().isModuleEnabled(context)){
				Logger.verbose("InApp_4.3.01_MoEInAppHelper showInApp() : InApp Module is disabled. Cannot show in-app.");
				return;
			}
			// This path serves only apps that turned off default lifecycle display. Otherwise the
			// call returns with a warning before the controller's timing check is made.
			if(!SdkConfig.getInstance().optedOutOfLifecycleCampaigns){
				Logger.warn("InApp_4.3.01_MoEInAppHelper showInApp() : Hasn't opted out of lifecycle campaign. Cannot show campaigns using this method. Opt out of default display in the MoEngage.Builder to use this API");
				return;
			}
			if(!InAppController.getInstance().canShowInApp()){
				//sync pending or global delay check failed
				Logger.verbose("InApp_4.3.01_MoEInAppHelper showInApp() : Either campaign sync is pending or campaign cannot be shown because of global delay.");
				// Marks a normal show request as pending on the controller, the counterpart of the
				// self-handled flag.
				InAppController.getInstance().setShowInAppPending(true);
				return;
			}

			Logger.verbose("InApp_4.3.01_MoEInAppHelper showInApp() : Will try to show in-app");

			// Reached only after the null, module, opt-out and timing checks all pass. Any
			// exception here or in the checks is caught and logged below.
			InAppController.getInstance().showInApp(context);
		}catch(Exception e){
			Logger.error("InApp_4.3.01_MoEInAppHelper showInApp() : ",e);
		}
	}
}
