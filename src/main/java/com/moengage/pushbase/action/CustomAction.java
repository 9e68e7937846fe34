/*
 * Holds an action type and an opaque string payload, and copies both into and out of a Parcel.
 * Both directions use the same order, type then payload.
 */
package com.moengage.pushbase.action;

import android.os.Parcel;
import android.os.Parcelable;

import com.moengage.core.Logger;

public class CustomAction extends Action implements Parcelable {

    public final String payload;

    public CustomAction(String actionType, String payload) {
        super(actionType);
        this.payload = payload;
    }

    /**
     * The reads mirror writeToParcel exactly; the payload is kept as the raw string, and no
     * parsing happens here.
     */
    protected CustomAction(Parcel in) {
        super(in.readString());
        payload = in.readString();
    }

    @Override
    public String toString() {
        return "{\n" + "\"payload\": \"" + payload + "\" ,\n" + " \"actionType\": \"" + actionType + "\" ,\n" + "}";
    }

    public static final Creator<CustomAction> CREATOR = new Creator<CustomAction>() {
        @Override
        public CustomAction createFromParcel(Parcel in) {
            return new CustomAction(in);
        }

        @Override
        public CustomAction[] newArray(int size) {
            return new CustomAction[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any exception is logged and dropped, so the caller cannot tell that the Parcel may be
        // incomplete.
        try {
            dest.writeString(actionType);
            dest.writeString(payload);
        } catch (Exception e) {
            Logger.debug("PushBase_4.3.01_CustomAction writeToParcel() : ", e);
        }
    }

}
