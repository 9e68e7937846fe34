// Stand-in for the MoEngage SDK's CorePreferences: the SDK's preferences for a context (the in-app store keeps its sync values in its own database).
package com.moengage.core;

import android.content.Context;

public class CorePreferences {

    private CorePreferences() {
    }

    public static CorePreferences getInstance(Context context) {
        return new CorePreferences();
    }
}
