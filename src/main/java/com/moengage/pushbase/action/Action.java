/*
 * Models a push action as a single string action type that can be copied into and out of an
 * Android Parcel. Each action class here extends it and writes this type before its own fields.
 */
package com.moengage.pushbase.action;

import android.os.Parcel;
import android.os.Parcelable;

import com.moengage.core.Logger;

public class Action implements Parcelable {

    public String actionType;

    public Action(String actionType) {
        this.actionType = actionType;
    }

    /**
     * Reads the one string that writeToParcel writes; if reading throws, the error is only logged
     * and actionType stays null.
     */
    protected Action(Parcel in) {
        try {
            actionType = in.readString();
        } catch (Exception e) {
            Logger.debug("PushBase_4.3.01_Action Action() : ", e);
        }

    }

    @Override
    public String toString() {
        // Builds JSON-like text for logging; a null type prints as the word null inside the
        // quotes.
        return "{\n" + "\"actionType\": \"" + actionType + "\" ,\n" + "}";
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // Subclasses do not call this method and write actionType themselves as their first
            // value.
            dest.writeString(actionType);
        } catch (Exception e) {
            Logger.debug("PushBase_4.3.01_Action writeToParcel() : ", e);
        }
    }

    public static final Parcelable.Creator<Action> CREATOR = new Parcelable.Creator<Action>() {
        @Override
        public Action createFromParcel(Parcel in) {
            return new Action(in);
        }

        @Override
        public Action[] newArray(int size) {
            return new Action[size];
        }
    };
}
