// Stand-in for the MoEngage SDK's PushManager: keeps the push-token listeners and hands each token on to them.
package com.moengage.push;

import java.util.ArrayList;
import java.util.List;

public class PushManager {

    private static PushManager instance;

    private final List<a> tokenListeners = new ArrayList<>();

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void f(a listener) {
        tokenListeners.add(listener);
    }

    /**
     * Hands a token the SDK got to every registered listener, in the order they were added, on
     * the calling thread.
     */
    public void notifyTokenAvailable(String token) {
        for (a listener : tokenListeners) {
            listener.a(token);
        }
    }

    public List<a> getTokenListeners() {
        return tokenListeners;
    }

    public interface a {
        void a(String token);
    }
}
