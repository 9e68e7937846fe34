// Stand-in for the MoEngage SDK's DataCleaner, run by ComplianceHelper for every request but GDPR: takes down the notifications the app has shown.
package com.moengage.core.internal.data;

import android.app.NotificationManager;
import android.content.Context;

public class DataCleaner {

    private final Context context;

    private DataCleaner(Context context) {
        this.context = context;
    }

    /**
     * Holds nothing but the context, so each call gets its own.
     */
    public static DataCleaner getInstance(Context context) {
        return new DataCleaner(context);
    }

    public void clearData() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
