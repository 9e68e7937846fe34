/*
 * Reads the signed-in user's details from a JSON blob stored in preferences under
 * App.webviewStorageKey. getStoredUserJson parses that blob, getUserData unwraps the nested user
 * record, and the other getters read single fields. They return an empty string or null when
 * nothing is stored.
 */
package com.fentalin.services;

import com.fentalin.App;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession 
{
    /**
     * Caches the first non-empty email found. Nothing in this class clears it, so it outlives a
     * change of stored user until other code resets it.
     */
    public static String cachedEmail = "";

    public static JSONObject getUserData() throws JSONException
    {
        JSONObject root = getStoredUserJson();

        if (root == null) return null;

        // The user details are stored as a JSON string inside the blob, so they are parsed a
        // second time. A nested user object is returned when present; otherwise the parsed object
        // itself is returned.
        JSONObject data = root.has(App.userDetailsStorageKey) ? new JSONObject(root.getString(App.userDetailsStorageKey)) : null;
        return data != null && data.has("user") ? data.getJSONObject("user") : data;
    }

    public static String getAuthToken() throws JSONException 
    {
        JSONObject root = getStoredUserJson();

        if (root == null) return "";

        String token = root.has(App.authTokenStorageKey) ? root.getString(App.authTokenStorageKey) : "";

        // Every double quote is removed, so a token saved as a quoted JSON string comes back bare.
        return token.replace("\"", "");
    }

    public static String getAuthenticationVia() throws JSONException 
    {
        JSONObject data = getUserData();

        if (data == null) return "";

        return data.has("authentication_via") ? data.getString("authentication_via") : "";
    }

    public static String getUserEmail() throws JSONException 
    {
        if (cachedEmail.equals(""))
        {
            JSONObject data = getUserData();

            if (data == null)
            {
                cachedEmail = "";
            } else
            {
                cachedEmail = data.has("email") ? data.getString("email") : "";
            }
        }

        return cachedEmail;
    }

    public static String getUserFullName() throws JSONException 
    {
        JSONObject data = getUserData();

        if (data == null) return "";

        String name = "";

        if (data.has("first_name")) 
            name += data.getString("first_name");

        if (data.has("last_name"))
        {
            // Only last_name adds a separator, so a record with just a last name yields a leading
            // space, as in " Lee".
            name += " " + data.getString("last_name");
        }

        return name;
    }

    private static JSONObject getStoredUserJson() throws JSONException 
    {
        // An empty preference means no stored session; malformed JSON throws JSONException to the
        // caller.
        if (App.getPref(App.webviewStorageKey).equals(""))
            return null;

        if (!App.getPref(App.webviewStorageKey).equals(""))
        {
            return new JSONObject(App.getPref(App.webviewStorageKey));
        }

        return null;
    }

    public JSONObject buildUserInfoJson() throws JSONException 
    {
        JSONObject userData = getUserData();

        if (userData == null) return null;

        // Each of the four fields must exist or getString throws. fullName joins the first and
        // last names with no separator.
        final String authenticationVia = userData.getString("authentication_via");
        final String mobileNumber = userData.getString("mobile_number");
        final String firstName = userData.getString("first_name");
        final String lastName = userData.getString("last_name");

        return new JSONObject()
        {
            {
                put("authenticationVia", authenticationVia);
                put("mobileNumber", mobileNumber);
                put("firstName", firstName);
                put("lastName", lastName);
                put("fullName", firstName + lastName);
            }
        };
    }
}
