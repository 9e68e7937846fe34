/*
 * Holds an action type plus a number string, and copies both into and out of a Parcel. The read
 * order in the Parcel constructor must mirror the write order in writeToParcel.
 */
package com.moengage.pushbase.action;

import android.os.Parcel;
import android.os.Parcelable;

import com.moengage.core.Logger;

public class CallAction extends Action implements Parcelable {

    public String number;

    public CallAction(String actionType, String number) {
        super(actionType);
        this.number = number;

    }

    protected CallAction(Parcel in) {
        // actionType is read first because writeToParcel writes it first; this read sits outside
        // the try, so an exception here reaches the caller.
        super(in.readString());
        try {
            // A failure here is only logged, which leaves number null.
            number = in.readString();
        } catch (Exception e) {
            Logger.debug("CallAction CallAction() : ", e);
        }

    }


    @Override
    public String toString() {
        return "{\n" +
                "\"number\": \"" + number + "\" ,\n" +
                " \"actionType\": \"" + actionType + "\" ,\n" +
                "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // Swapping these two writes would make the Parcel constructor read the number as the
            // action type and the type as the number.
            dest.writeString(actionType);
            dest.writeString(number);
        } catch (Exception e) {
            Logger.debug("CallAction writeToParcel() : ", e);
        }
    }

    public static final Parcelable.Creator<CallAction> CREATOR = new Parcelable.Creator<CallAction>() {
        @Override
        public CallAction createFromParcel(Parcel in) {
            return new CallAction(in);
        }

        @Override
        public CallAction[] newArray(int size) {
            return new CallAction[size];
        }
    };
}
