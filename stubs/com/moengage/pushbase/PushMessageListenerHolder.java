// Stand-in for the MoEngage SDK's push base: holds the app's PushMessageListener.
package com.moengage.pushbase;

import com.moengage.pushbase.push.PushMessageListener;

public class PushMessageListenerHolder {

    private static PushMessageListenerHolder instance;

    /**
     * The SDK's own listener until the app sets one.
     */
    private PushMessageListener messageListener = new PushMessageListener();

    private PushMessageListenerHolder() {
    }

    public static synchronized PushMessageListenerHolder getInstance() {
        if (instance == null) {
            instance = new PushMessageListenerHolder();
        }
        return instance;
    }

    public void setMessageListener(PushMessageListener listener) {
        messageListener = listener;
    }

    public PushMessageListener getMessageListener() {
        return messageListener;
    }
}
