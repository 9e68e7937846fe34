// Stand-in for the MoEngage SDK's PushMessageListener, the class the app extends to take part in showing and opening pushes.
package com.moengage.pushbase.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.moengage.core.MoEngage;
import com.moengage.core.NotificationPayload;

public class PushMessageListener {

    /**
     * Whether the push is shown: always, unless a subclass says otherwise.
     */
    public boolean shouldShowNotification(Context context, Bundle pushPayload) {
        return true;
    }

    /**
     * The notification for the payload: its title and message, the push payload as extras and the
     * icons of the configuration given to MoEngage.initialize.
     */
    public NotificationCompat.Builder buildNotification(Context context, Bundle pushPayload, NotificationPayload payload) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, payload.channelId)
                .setContentTitle(payload.title)
                .setContentText(payload.message)
                .setExtras(pushPayload);
        MoEngage config = MoEngage.getConfig();
        if (config != null) {
            builder.setSmallIcon(config.smallIcon);
            if (config.largeIcon != 0) {
                builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), config.largeIcon));
            }
        }
        return builder;
    }

    /**
     * A click on the notification opens the app's launch activity with the push payload as extras.
     */
    public void onNotificationClicked(Activity activity, Bundle pushPayload) {
        Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launchIntent != null) {
            if (pushPayload != null) {
                launchIntent.putExtras(pushPayload);
            }
            activity.startActivity(launchIntent);
        }
    }

    public void onNotificationShown(Context context, Bundle pushPayload) {
    }

    public void onMessageReceived(Context context, Bundle pushPayload) {
    }
}
