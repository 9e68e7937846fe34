// Stand-in for the MoEngage SDK's push base (com.moengage.pushbase.b): holds the app's PushMessageListener.
package com.moengage.pushbase;

import com.moengage.pushbase.push.PushMessageListener;

public class b {

    private static b instance;

    /**
     * The SDK's own listener until the app sets one.
     */
    private PushMessageListener messageListener = new PushMessageListener();

    private b() {
    }

    public static synchronized b a() {
        if (instance == null) {
            instance = new b();
        }
        return instance;
    }

    public void g(PushMessageListener listener) {
        messageListener = listener;
    }

    public PushMessageListener getMessageListener() {
        return messageListener;
    }
}
