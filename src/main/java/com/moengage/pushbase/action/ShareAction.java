/*
 * Holds an action type and the content string to share, and copies both into and out of a Parcel,
 * type first.
 */
package com.moengage.pushbase.action;

import android.os.Parcel;
import android.os.Parcelable;

import com.moengage.core.Logger;

public class ShareAction extends Action implements Parcelable {

    public final String content;

    public ShareAction(String actionType, String content) {
        super(actionType);
        this.content = content;
    }

    /**
     * The read order mirrors writeToParcel; no read is inside a try, so a failure throws from
     * here.
     */
    protected ShareAction(Parcel in) {
        super(in.readString());
        content = in.readString();
    }

    @Override
    public String toString() {
        // Builds quoted JSON-like text for logging; a null content prints as the word null.
        return "{\n" + "\"content\": \"" + content + "\" ,\n" + " \"actionType\": \"" + actionType + "\" ,\n" + "}";
    }

    public static final Creator<ShareAction> CREATOR = new Creator<ShareAction>() {
        @Override
        public ShareAction createFromParcel(Parcel in) {
            return new ShareAction(in);
        }

        @Override
        public ShareAction[] newArray(int size) {
            return new ShareAction[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // An exception here is only logged, which can leave the Parcel with just the type
            // written.
            dest.writeString(actionType);
            dest.writeString(content);
        } catch (Exception e) {
            Logger.debug("PushBase_4.3.01_ShareAction writeToParcel() : ", e);
        }
    }
}
