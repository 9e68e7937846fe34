// Stand-in for the MoEngage SDK's notification payload that PushMessageListener.buildNotification builds from.
package com.moengage.core;

public class NotificationPayload {

    public final String channelId;
    public final String title;
    public final String message;

    public NotificationPayload(String channelId, String title, String message) {
        this.channelId = channelId;
        this.title = title;
        this.message = message;
    }
}
