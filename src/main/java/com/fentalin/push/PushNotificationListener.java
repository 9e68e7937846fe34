package com.fentalin.push;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.fentalin.App;
import com.moengage.core.NotificationPayload;
import com.moengage.pushbase.push.PushMessageListener;
import com.moengage.pushbase.push.PushPayloadLogger;

public class PushNotificationListener extends PushMessageListener {

    @Override
    public boolean shouldShowNotification(Context context, Bundle pushPayload) {
        return super.shouldShowNotification(context, pushPayload);
    }

    @Override
    public NotificationCompat.Builder buildNotification(Context context, Bundle pushPayload, NotificationPayload payload) {
        NotificationCompat.Builder builder = super.buildNotification(context, pushPayload, payload);
        // Keeps everything the superclass set on the builder and changes only the auto-cancel flag.
        builder.setAutoCancel(false);
        return builder;
    }

    @Override
    public void onNotificationClicked(Activity activity, Bundle pushPayload) {
        // Store the web URL carried by the push payload
        if (pushPayload != null) {
            // Only a payload carrying gcm_webUrl overwrites the stored deep-link URL; otherwise
            // the earlier value stays.
            if (pushPayload.containsKey("gcm_webUrl")) {
                App.putPref(App.completeDeepLinkUrlKey, pushPayload.getString("gcm_webUrl"));
            }
        }
        // The URL is saved before delegating, so it is already stored when
        // super.onNotificationClicked runs.
        super.onNotificationClicked(activity, pushPayload);
    }

    @Override
    public void onNotificationShown(Context context, Bundle pushPayload) {
        super.onNotificationShown(context, pushPayload);
    }

    @Override
    public void onMessageReceived(Context context, Bundle pushPayload) {
        // The payload is logged before the superclass handles it.
        PushPayloadLogger.log(pushPayload);
        super.onMessageReceived(context, pushPayload);
    }
}
