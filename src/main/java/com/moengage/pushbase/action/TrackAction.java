/*
 * Holds an action type plus three tracking strings (trackType, value and name) and copies all four
 * into and out of a Parcel. Because every field is a String, an order mismatch between the reads
 * and writes would not fail; it would just put values in the wrong fields.
 */
package com.moengage.pushbase.action;

import android.os.Parcel;
import android.os.Parcelable;

import com.moengage.core.Logger;

public class TrackAction extends Action implements Parcelable {

    public final String trackType;
    public final String value;
    public final String name;

    public TrackAction(String actionType, String trackType, String value, String name) {
        super(actionType);
        this.trackType = trackType;
        this.value = value;
        this.name = name;
    }

    /**
     * The read order here (type, trackType, value, name) must match writeToParcel exactly.
     */
    protected TrackAction(Parcel in) {
        super(in.readString());
        trackType = in.readString();
        value = in.readString();
        name = in.readString();
    }

    @Override
    public String toString() {
        // Builds JSON-like text with each string quoted for log output.
        return "{\n" + "\"trackType\": \"" + trackType + "\" ,\n" + " \"value\": \"" + value + "\" ,\n" + " \"name\": \"" + name + "\" ,\n" + " \"actionType\": \"" + actionType + "\" ,\n" + "}";
    }

    public static final Creator<TrackAction> CREATOR = new Creator<TrackAction>() {
        @Override
        public TrackAction createFromParcel(Parcel in) {
            return new TrackAction(in);
        }

        @Override
        public TrackAction[] newArray(int size) {
            return new TrackAction[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // Writes the four strings in the order the constructor reads them; on an exception the
            // error is only logged and the remaining writes are skipped.
            dest.writeString(actionType);
            dest.writeString(trackType);
            dest.writeString(value);
            dest.writeString(name);
        } catch (Exception e) {
            Logger.debug("PushBase_4.3.01_TrackAction writeToParcel() : ", e);
        }
    }

}
