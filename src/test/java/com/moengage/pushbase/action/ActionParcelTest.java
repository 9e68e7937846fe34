/*
 * Checks that each of the ten push action classes comes back from a Parcel round trip with the
 * same action type and other values it was given. For each class, the test writes an instance with
 * writeToParcel, rewinds the parcel and rebuilds the object with that class's CREATOR, then
 * compares the values. The throughParcel helper does the write, rewind and read for every case.
 * Robolectric supplies a working Parcel on the JVM.
 */
package com.moengage.pushbase.action;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionParcelTest {

    @Test
    public void everyActionKeepsItsTypeAndFieldsThroughAParcel() {
        assertEquals("action", throughParcel(new Action("action"), Action.CREATOR).actionType);

        CallAction call = throughParcel(new CallAction("call", "+911234567890"), CallAction.CREATOR);
        assertEquals("call", call.actionType);
        assertEquals("+911234567890", call.number);

        CopyAction copy = throughParcel(new CopyAction("copy", "CODE42"), CopyAction.CREATOR);
        assertEquals("copy", copy.actionType);
        assertEquals("CODE42", copy.textToCopy);

        CustomAction custom = throughParcel(new CustomAction("custom", "{\"k\":1}"), CustomAction.CREATOR);
        assertEquals("custom", custom.actionType);
        assertEquals("{\"k\":1}", custom.payload);

        // DismissAction is built from a hand-written parcel, a string and then an int, instead of
        // from a constructor. The test relies on createFromParcel reading the action type first
        // and the notification id second. The object built this way then goes through a second
        // round trip.
        Parcel written = Parcel.obtain();
        written.writeString("dismiss");
        written.writeInt(17);
        written.setDataPosition(0);
        DismissAction dismiss = throughParcel(DismissAction.CREATOR.createFromParcel(written), DismissAction.CREATOR);
        assertEquals("dismiss", dismiss.actionType);
        assertEquals(17, dismiss.notificationId);

        Bundle extras = new Bundle();
        extras.putString("screen", "wallet");
        NavigationAction navigation = throughParcel(
                new NavigationAction("navigate", "deepLink", "https://example.com/wallet", extras), NavigationAction.CREATOR);
        assertEquals("navigate", navigation.actionType);
        assertEquals("deepLink", navigation.navigationType);
        assertEquals("https://example.com/wallet", navigation.navigationUrl);
        assertEquals("wallet", navigation.keyValuePair.getString("screen"));

        RemindLaterAction remind = throughParcel(new RemindLaterAction("remindLater", 3, 9), RemindLaterAction.CREATOR);
        assertEquals("remindLater", remind.actionType);
        assertEquals(3, remind.remindAfterHours);
        assertEquals(9, remind.remindTomorrowAt);

        ShareAction share = throughParcel(new ShareAction("share", "Join me"), ShareAction.CREATOR);
        assertEquals("share", share.actionType);
        assertEquals("Join me", share.content);

        SnoozeAction snooze = throughParcel(new SnoozeAction("snooze", 2), SnoozeAction.CREATOR);
        assertEquals("snooze", snooze.actionType);
        assertEquals(2, snooze.hoursAfterClick);

        TrackAction track = throughParcel(new TrackAction("track", "event", "clicked", "offer"), TrackAction.CREATOR);
        assertEquals("track", track.actionType);
        assertEquals("event", track.trackType);
        assertEquals("clicked", track.value);
        assertEquals("offer", track.name);
    }

    /**
     * The helper is generic over the action class, so each case gets its own type back from its
     * CREATOR without a cast.
     */
    private static <T extends Parcelable> T throughParcel(T action, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        action.writeToParcel(parcel, 0);
        // The parcel must be rewound to 0 before reading, because after writing, the data position
        // sits at the end of what was written.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
