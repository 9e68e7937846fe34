/*
 * Holds an action type and two integer reminder settings, and copies them into and out of a
 * Parcel. The order is type, remindAfterHours, then remindTomorrowAt in both directions.
 */
package com.moengage.pushbase.action;

import android.os.Parcel;
import android.os.Parcelable;

import com.moengage.core.Logger;

public class RemindLaterAction extends Action implements Parcelable {

    public final int remindAfterHours;
    public final int remindTomorrowAt;

    public RemindLaterAction(String actionType, int remindAfterHours, int remindTomorrowAt) {
        super(actionType);
        this.remindAfterHours = remindAfterHours;
        this.remindTomorrowAt = remindTomorrowAt;
    }

    /**
     * Both values are ints read back-to-back; if they were swapped, each field would silently get
     * the other's number, for example 2 and 9 would come back as 9 and 2.
     */
    protected RemindLaterAction(Parcel in) {
        super(in.readString());
        remindAfterHours = in.readInt();
        remindTomorrowAt = in.readInt();
    }

    @Override
    public String toString() {
        // The integers are printed unquoted and the type quoted, giving JSON-like text for logs.
        return "{\n" + " \"remindAfterHours\": " + remindAfterHours + ",\n" + " \"remindTomorrowAt\": " + remindTomorrowAt + ",\n" + " \"actionType\": \"" + actionType + "\" ,\n" + "}";
    }

    public static final Creator<RemindLaterAction> CREATOR = new Creator<RemindLaterAction>() {
        @Override
        public RemindLaterAction createFromParcel(Parcel in) {
            return new RemindLaterAction(in);
        }

        @Override
        public RemindLaterAction[] newArray(int size) {
            return new RemindLaterAction[size];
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
            // These writes must keep the same order as the two readInt calls in the constructor.
            dest.writeInt(remindAfterHours);
            dest.writeInt(remindTomorrowAt);
        } catch (Exception e) {
            Logger.debug("PushBase_4.3.01_RemindLaterAction writeToParcel() : ", e);
        }
    }
}
