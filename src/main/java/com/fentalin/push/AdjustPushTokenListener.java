package com.fentalin.push;

import com.adjust.sdk.Adjust;
import com.moengage.push.PushManager;

public class AdjustPushTokenListener implements PushManager.a {
    @Override   public void a(String token) {
        // Passes each token it receives unchanged to Adjust.
        Adjust.setPushToken(token);
    }
}
