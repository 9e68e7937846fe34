// Stand-in for the MoEngage SDK's notification payload (com.moengage.core.f_2) that PushMessageListener.p builds from.
package com.moengage.core;

public class f_2 {

    public final String channelId;
    public final String title;
    public final String message;

    public f_2(String channelId, String title, String message) {
        this.channelId = channelId;
        this.title = title;
        this.message = message;
    }
}
