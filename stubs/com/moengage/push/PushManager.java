// Stand-in for the MoEngage SDK's PushManager: keeps the push-token listeners and hands each token on to them.
package com.moengage.push;

import java.util.ArrayList;
import java.util.List;

public class PushManager {

    private static PushManager instance;

    private final List<TokenListener> tokenListeners = new ArrayList<>();

    private PushManager() {
    }

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public void addTokenListener(TokenListener listener) {
        tokenListeners.add(listener);
    }

    /**
     * Hands a token the SDK got to every registered listener, in the order they were added, on
     * the calling thread.
     */
    public void notifyTokenAvailable(String token) {
        for (TokenListener listener : tokenListeners) {
            listener.onTokenAvailable(token);
        }
    }

    public List<TokenListener> getTokenListeners() {
        return tokenListeners;
    }

    public interface TokenListener {
        void onTokenAvailable(String token);
    }
}
