/*
 * Sends user profile data and analytics events to the MoEngage SDK, stamping both with the package
 * name and app name taken from App. setUserAttributes maps a property map onto MoEngage's
 * dedicated setters or onto custom attributes. trackEvent adds platform, app and signed-in
 * identity fields to a metadata map before sending it as an event payload. The user's email comes
 * from UserSession, so events carry an identity only after session data has been stored.
 */
package com.fentalin.services;

import android.content.Context;

import com.fentalin.App;
import com.moe.pushlibrary.MoEHelper;
import com.moengage.core.PayloadBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class AnalyticsHelper 
{
    /**
     * These key names are shared by the user attributes and the event metadata. They are public
     * and non-final, so reassigning one changes the key used by both methods.
     */
    public static String packageNameKey = "package_name";
    public static String appNameKey = "app_name";
    public static String platformCustomKey = "platform_custom";

    /**
     * A null context makes the whole call do nothing. properties must be non-null. Each recognised
     * key is sent only when it is present, and keys outside this list are ignored.
     */
    public static void setUserAttributes(Context context, Map<String, ?> properties)
    {
        if (context != null)
        {
            MoEHelper.getInstance(context).setUserAttribute(AnalyticsHelper.packageNameKey, App.packageName);
            MoEHelper.getInstance(context).setUserAttribute(AnalyticsHelper.appNameKey, App.moengageAppName);
            MoEHelper.getInstance(context).setUserAttribute("platform", "android app");

            if (properties.containsKey("fentalin_id")) 
            {
                // fentalin_id becomes the MoEngage unique id, which identifies the user rather
                // than being stored as a plain attribute.
                MoEHelper.getInstance(context).setUniqueId(properties.get("fentalin_id").toString());
            }

            if (properties.containsKey("first_name")) 
            {
                MoEHelper.getInstance(context).setFirstName(properties.get("first_name").toString());
            }

            if (properties.containsKey("last_name")) 
            {
                MoEHelper.getInstance(context).setLastName(properties.get("last_name").toString());
            }

            if (properties.containsKey("Name")) 
            {
                MoEHelper.getInstance(context).setFullName(properties.get("Name").toString());
            }

            if (properties.containsKey("Email")) 
            {
                MoEHelper.getInstance(context).setEmail(properties.get("Email").toString());
            }

            if (properties.containsKey("Phone")) 
            {
                MoEHelper.getInstance(context).setMobileNumber(properties.get("Phone").toString());
            }

            if (properties.containsKey("Bank Account")) 
            {
                MoEHelper.getInstance(context).setUserAttribute("Bank Account", properties.get("Bank Account").toString());
            }

            if (properties.containsKey("2FA Type")) 
            {
                MoEHelper.getInstance(context).setUserAttribute("2FA Type", properties.get("2FA Type").toString());
            }

            if (properties.containsKey("KYC Status")) 
            {
                MoEHelper.getInstance(context).setUserAttribute("KYC Status", properties.get("KYC Status").toString());
            }

            if (properties.containsKey("userType")) 
            {
                MoEHelper.getInstance(context).setUserAttribute("userType", properties.get("userType").toString());
            }

            if (properties.containsKey("2FA")) 
            {
                MoEHelper.getInstance(context).setUserAttribute("2FA", properties.get("2FA").toString());
            }
        }
    }

    /**
     * The caller's map is changed in place, even when context is null. The three fixed keys and
     * the identity overwrite any entries the caller set under the same names.
     */
    public static void trackEvent(Context context, String eventName, HashMap<String, Object> metaData) 
    {
        metaData.put(AnalyticsHelper.platformCustomKey, "Android");
        metaData.put(AnalyticsHelper.appNameKey, App.moengageAppName);
        metaData.put(AnalyticsHelper.packageNameKey, App.packageName);

        try 
        {
            String email = UserSession.getUserEmail();

            // Visitors without a stored email get neither identity nor type_of_user.
            if (email != null && !email.equals(""))
            {
                metaData.put("identity", email);
                metaData.put("type_of_user", !email.equals("") ? "user" : "visitor");
            }
        } catch (JSONException e) 
        {
            // A failure to parse stored session data only drops the identity fields; the event is
            // still sent.
            e.printStackTrace();
        }

        if (context != null)
        {
            PayloadBuilder properties = new PayloadBuilder();

            // Every entry, including the keys added above, is copied into the SDK's payload
            // builder.
            for (Map.Entry<String, Object> entry : metaData.entrySet())
            {
                properties.put(entry.getKey(), entry.getValue());
            }

            MoEHelper.getInstance(context).trackEvent(eventName, properties);
        }
    }
}
