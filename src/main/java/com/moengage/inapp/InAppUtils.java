package com.moengage.inapp;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import com.moe.pushlibrary.MoEHelper;
import com.moengage.core.Logger;
import com.moengage.core.Utils;
import com.moengage.inapp.model.InAppDelayInfo;
import com.moengage.inapp.model.InAppSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Common utility methods used by in-app modules.
 */
public class InAppUtils {

	/**
	 * hasGifSupport reports true only when every class named here can be loaded.
	 */
	private static final String[] gifLibraryClasses = {
			"com.bumptech.glide.load.resource.gif.GifDrawable",
			"com.bumptech.glide.Glide"
	};
	
	private static final ArrayList<String> unsupportedManufacturers = new ArrayList<>();
	
	static {
		unsupportedManufacturers.add("HMD Global");
		unsupportedManufacturers.add("OnePlus");
	}
	
	private InAppUtils() {
	
	}
	
	/**
	 * Returns the screen width and height in pixels.
	 */
	public static InAppSize getScreenSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return new InAppSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
	}

	/**
	 * Obtains the status bar height in pixel
	 * @param context : A context object to access resource
	 * @return statusBarHeight : status bar height, returns 0 if unable to obtain information
     */
	public static int getStatusBarHeight(Context context){
		// The lookup gives 0 when the platform defines no dimension with this name, so the check
		// below returns 0 instead of failing.
		int resourceId = context.getResources()
				.getIdentifier("status_bar_height", "dimen", "android");

		if (resourceId > 0) {
			return context.getResources().getDimensionPixelSize(resourceId);
		}else {
			return 0;
		}
	}
	
	/**
	 * Returns the measured width and height of the given view.
	 */
	public static InAppSize getViewSize(View view) {
		// UNSPECIFIED puts no size limit on the view, so the result is its preferred size, not the
		// size it gets in a laid-out parent.
		view.measure(View.MeasureSpec.UNSPECIFIED,
        		View.MeasureSpec.UNSPECIFIED);
		return new InAppSize(view.getMeasuredWidth(), view.getMeasuredHeight());
	}
	
	/**
	 * Checks whether the Glide classes needed for GIF support are available on the classpath.
	 */
	public static boolean hasGifSupport() {
		boolean hasSupport = false;
		try {
			ClassLoader classLoader = InAppUtils.class.getClassLoader();
			for (String glideClass : gifLibraryClasses) {
				// Loads without running static initializers. A class that is not present throws
				// instead of returning, which the catches below handle.
				if (Class.forName(glideClass, false, classLoader) != null) {
					hasSupport = true;
				} else {
					hasSupport = false;
					break;
				}
			}
		} catch (Exception e) {
			hasSupport = false;
			Logger.verbose("InApp_4.3.01_InAppUtils hasGifSupport() Glide library not found");
		} catch (NoClassDefFoundError e) {
			hasSupport = false;
			Logger.verbose("InApp_4.3.01_InAppUtils hasGifSupport() Glide library not found");
		} catch (Throwable e) {
			hasSupport = false;
			Logger.verbose("InApp_4.3.01_InAppUtils hasGifSupport() Glide library not found");
		}
		return hasSupport;
	}

	public static void  logCurrentInAppState(Context context){
		Logger.verbose("InApp_4.3.01_InAppUtils logCurrentInAppState() : Current Activity Name: " + InAppController.getInstance().getCurrentActivityName());

		List appContext = MoEHelper.getInstance(context).getAppContext();
		if(appContext!=null)
			Logger.verbose("InApp_4.3.01_InAppUtils logCurrentInAppState() : Current context: " + appContext);
		else
			Logger.verbose("InApp_4.3.01_InAppUtils logCurrentInAppState() : No context set.");

		InAppDelayInfo delayInfo = InAppDataManager.getInstance().getRepository(context).inAppStore.getGlobalDelayInfo();

		Logger.verbose("InApp_4.3.01_InAppUtils logCurrentInAppState() : Global Delay: "+delayInfo.globalDelay+"\n Last campaign shown at: "+Utils.getFormattedTime(delayInfo.lastShowTime)+"\n Current time: "+ Utils.getFormattedTime(delayInfo.currentTime));
	}

	/**
	 * Checks whether the width of the second size is smaller than
	 * the width of the first size.
     */
	public static boolean isSmallerWidth(InAppSize firstSize, InAppSize secondSize){
		return secondSize.width < firstSize.width;
	}

}
