package com.fentalin.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public class SmsRetrieverHelper 
{
    /**
     * Registers with the context, so the receiver gets the SMS_RETRIEVED broadcasts that Play
     * services sends to the app; it is exported because they come from another app.
     */
    public static void registerSmsReceiver(Context context, BroadcastReceiver smsReceiver) 
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(smsReceiver, new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"), null, null, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(smsReceiver, new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"));
        }
    }

    /**
     * Pass the same receiver instance that was registered.
     */
    public static void unregisterSmsReceiver(Context context, BroadcastReceiver smsReceiver) 
    {
        context.unregisterReceiver(smsReceiver);
    }
}
