/*
 * Holds an action type, a navigation type, a URL and a Bundle of extra key-value pairs, and copies
 * all four into and out of a Parcel. The Parcel order is type, navigation type, URL, then Bundle,
 * which matches the constructor's argument order. The fields are declared in a different order, so
 * the Parcel order must be checked against writeToParcel, not against the declarations.
 */
package com.moengage.pushbase.action;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.moengage.core.Logger;

public class NavigationAction extends Action implements Parcelable {

    public final String navigationType;
    public final Bundle keyValuePair;
    public final String navigationUrl;

    public NavigationAction(String actionType, String navigationType, String navigationUrl, Bundle keyValuePair) {
        super(actionType);
        this.navigationType = navigationType;
        this.navigationUrl = navigationUrl;
        this.keyValuePair = keyValuePair;
    }

    /**
     * The two strings must be read in the same order they are written, or the navigation type and
     * the URL swap without any error.
     */
    protected NavigationAction(Parcel in) {
        super(in.readString());
        navigationType = in.readString();
        navigationUrl = in.readString();
        // This class's loader is passed to readBundle so that values inside the Bundle can be
        // rebuilt; a Bundle written as null reads back as null.
        keyValuePair = in.readBundle(NavigationAction.class.getClassLoader());
    }

    @Override
    public String toString() {
        // The Bundle is added through its own toString, without quotes.
        return "{\n" + "\"navigationType\": \"" + navigationType + "\" ,\n" + " \"navigationUrl\": \"" + navigationUrl + "\" ,\n" + " \"keyValuePair\": " + keyValuePair + ",\n" + " \"actionType\": \"" + actionType + "\" ,\n" + "}";
    }


    public static final Creator<NavigationAction> CREATOR = new Creator<NavigationAction>() {
        @Override
        public NavigationAction createFromParcel(Parcel in) {
            return new NavigationAction(in);
        }

        @Override
        public NavigationAction[] newArray(int size) {
            return new NavigationAction[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(actionType);
            dest.writeString(navigationType);
            dest.writeString(navigationUrl);
            // The Bundle goes last, after the three strings, matching the final readBundle call.
            dest.writeBundle(keyValuePair);
        } catch (Exception e) {
            Logger.debug("PushBase_4.3.01_NavigationAction writeToParcel() : ", e);
        }
    }
}
