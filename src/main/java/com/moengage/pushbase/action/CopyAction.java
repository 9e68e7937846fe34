/*
 * Holds an action type and the text to copy, and copies both into and out of a Parcel. Reads and
 * writes follow the same order: type first, then text.
 */
package com.moengage.pushbase.action;

import android.os.Parcel;
import android.os.Parcelable;

import com.moengage.core.Logger;

public class CopyAction extends Action implements Parcelable {

    public final String textToCopy;

    public CopyAction(String actionType, String textToCopy) {
        super(actionType);
        this.textToCopy = textToCopy;
    }

    /**
     * Neither read is wrapped in a try, so a failing read throws out of the constructor instead of
     * leaving a field null.
     */
    protected CopyAction(Parcel in) {
        super(in.readString());
        textToCopy = in.readString();
    }

    @Override
    public String toString() {
        return "{\n" + "\"textToCopy\": \"" + textToCopy + "\" ,\n" + " \"actionType\": \"" + actionType + "\" ,\n" + "}";
    }

    public static final Creator<CopyAction> CREATOR = new Creator<CopyAction>() {
        @Override
        public CopyAction createFromParcel(Parcel in) {
            return new CopyAction(in);
        }

        @Override
        public CopyAction[] newArray(int size) {
            return new CopyAction[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // If a write throws, the error is only logged and the Parcel may hold the type without the
        // text.
        try {
            dest.writeString(actionType);
            dest.writeString(textToCopy);
        } catch (Exception e) {
            Logger.debug("PushBase_4.3.01_CopyAction writeToParcel() : ", e);
        }
    }

}
