/*
 * Picks the status line for the authentication screen from
 * FingerprintAuthHandler.lockToggleRequested and the stored isSecureKey preference, naming the
 * lock state that a pending toggle will produce.
 */
package com.fentalin.security;

import com.fentalin.App;

public class AuthStatusProvider {

    public static String getAuthStatusText() {

        String statusText;

        if (!FingerprintAuthHandler.lockToggleRequested)
            statusText = "You are Authenticated";
        else if (App.getPref(App.isSecureKey).equals("true"))
            statusText = "Lockscreen Disabled";
        else
            statusText = "Lockscreen Enabled";

        return statusText;
    }
}
