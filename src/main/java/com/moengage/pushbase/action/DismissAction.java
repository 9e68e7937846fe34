/*
 * Holds an action type and an integer notification id, and copies both into and out of a Parcel.
 */
package com.moengage.pushbase.action;

import android.os.Parcel;
import android.os.Parcelable;

import com.moengage.core.Logger;

public class DismissAction extends Action implements Parcelable {

    public final int notificationId;

    /**
     * This is the only constructor shown, so instances here come from CREATOR unpacking a Parcel
     * that holds a string followed by an int.
     */
    protected DismissAction(Parcel in) {
        super(in.readString());
        notificationId = in.readInt();
    }

    @Override
    public String toString() {
        return "{\n" + "\"notificationId\": " + notificationId + ",\n" + " \"actionType\": \"" + actionType + "\" ,\n" + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(actionType);
            // The int follows the string, matching the readString and readInt order in the
            // constructor.
            dest.writeInt(notificationId);
        } catch (Exception e) {
            Logger.debug("PushBase_4.3.01_DismissAction writeToParcel() : ", e);
        }
    }

    public static final Creator<DismissAction> CREATOR = new Creator<DismissAction>() {
        @Override
        public DismissAction createFromParcel(Parcel in) {
            return new DismissAction(in);
        }

        @Override
        public DismissAction[] newArray(int size) {
            return new DismissAction[size];
        }
    };
}
