// Stand-in for the MoEngage SDK's FcmListeners: the app's FirebaseEventListeners and its handler for pushes not from MoEngage.
package com.moengage.firebase.manager;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.moengage.firebase.listener.FirebaseEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FcmListeners {

    private static FcmListeners instance;

    private final List<FirebaseEventListener> eventListeners = new CopyOnWriteArrayList<>();

    /**
     * Set by the app to handle pushes not from MoEngage itself, at once on the receiving thread.
     */
    public NonMoEngagePushHandler nonMoEngageHandler;

    private FcmListeners() {
    }

    public static synchronized FcmListeners getInstance() {
        if (instance == null) {
            instance = new FcmListeners();
        }
        return instance;
    }

    /**
     * The app adds its listeners to this list.
     */
    public List<FirebaseEventListener> getEventListeners() {
        return eventListeners;
    }

    public interface NonMoEngagePushHandler {
        void onNonMoEngagePushReceived(Context context, RemoteMessage message);
    }
}
