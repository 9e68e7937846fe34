/*
 * Forwards each push token reported by MoEngage's PushManager to Adjust through setPushToken.
 */
package com.fentalin.push;

import com.adjust.sdk.Adjust;
import com.moengage.push.PushManager;

public class AdjustPushTokenListener implements PushManager.TokenListener {
    @Override   public void onTokenAvailable(String token) {
        Adjust.setPushToken(token);
    }
}
