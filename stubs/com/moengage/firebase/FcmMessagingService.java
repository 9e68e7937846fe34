// Stand-in for the MoEngage SDK's FirebaseMessagingService: the device's new tokens go to FcmController; the SDK's pushes are shown through the app's PushMessageListener, other pushes go to FcmController.
package com.moengage.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.moengage.core.NotificationPayload;
import com.moengage.firebase.internal.FcmController;
import com.moengage.pushbase.PushClickActivity;
import com.moengage.pushbase.PushMessageListenerHolder;
import com.moengage.pushbase.push.PushMessageListener;

import java.util.Map;

public class FcmMessagingService extends FirebaseMessagingService {

    static final String CHANNEL_ID = "moe_default_channel";

    @Override
    public void onNewToken(String token) {
        FcmController.Companion.getInstance().onNewToken(getApplicationContext(), token);
    }

    /**
     * A push is the SDK's when its data says push_from "moengage". Its data (gcm_title,
     * gcm_alert, gcm_webUrl, ...) is the payload the listener gets; a click on its notification
     * opens PushClickActivity with the payload.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Context context = getApplicationContext();
        Map<String, String> data = message.getData();
        if (!"moengage".equals(data.get("push_from"))) {
            FcmController.Companion.getInstance().onNonMoEngagePushReceived(context, message);
            return;
        }
        Bundle payload = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            payload.putString(entry.getKey(), entry.getValue());
        }
        PushMessageListener listener = PushMessageListenerHolder.getInstance().getMessageListener();
        listener.onMessageReceived(context, payload);
        if (!listener.shouldShowNotification(context, payload)) {
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "General", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = listener.buildNotification(context, payload,
                new NotificationPayload(CHANNEL_ID, payload.getString("gcm_title"), payload.getString("gcm_alert")));
        int id = (int) System.currentTimeMillis();
        Intent click = new Intent(context, PushClickActivity.class).putExtras(payload);
        builder.setContentIntent(PendingIntent.getActivity(context, id, click,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        manager.notify(id, builder.build());
        listener.onNotificationShown(context, payload);
    }
}
