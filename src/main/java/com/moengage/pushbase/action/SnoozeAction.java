/*
 * Holds an action type and an integer count of hours, and copies both into and out of a Parcel.
 * The type is always first, then the int.
 */
package com.moengage.pushbase.action;

import android.os.Parcel;
import android.os.Parcelable;

import com.moengage.core.Logger;

public class SnoozeAction extends Action implements Parcelable {

    public final int hoursAfterClick;

    public SnoozeAction(String actionType, int hoursAfterClick) {
        super(actionType);
        this.hoursAfterClick = hoursAfterClick;
    }

    /**
     * The string is read first and then the int, matching writeToParcel; reversing the order would
     * misread the Parcel's bytes.
     */
    protected SnoozeAction(Parcel in) {
        super(in.readString());
        hoursAfterClick = in.readInt();
    }

    @Override
    public String toString() {
        // The hour count is printed without quotes because it is an int.
        return "{\n" + "\"hoursAfterClick\": " + hoursAfterClick + ",\n" + " \"actionType\": \"" + actionType + "\" ,\n" + "}";
    }

    public static final Creator<SnoozeAction> CREATOR = new Creator<SnoozeAction>() {
        @Override
        public SnoozeAction createFromParcel(Parcel in) {
            return new SnoozeAction(in);
        }

        @Override
        public SnoozeAction[] newArray(int size) {
            return new SnoozeAction[size];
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
            // This writes the hour count as written; no range check happens here, so zero or
            // negative values pass through unchanged.
            dest.writeInt(hoursAfterClick);
        } catch (Exception e) {
            Logger.debug("PushBase_4.3.01_SnoozeAction writeToParcel() : ", e);
        }
    }
}
