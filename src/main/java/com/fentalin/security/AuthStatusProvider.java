package com.fentalin.security;

import com.fentalin.App;

public class AuthStatusProvider {

    /**
     * Callers run this before the preference is flipped. A current "true" therefore yields the
     * text for the state after the toggle.
     */
    public static String getAuthStatusText() {

        String iconify;

        if (!FingerprintAuthHandler.lockToggleRequested)
            iconify = "You are Authenticated";
        else if (App.getPref(App.isSecureKey).equals("true"))
            iconify = "Lockscreen Disabled";
        else
            iconify = "Lockscreen Enabled";

        return iconify;
    }
}
