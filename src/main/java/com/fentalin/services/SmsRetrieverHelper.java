package com.fentalin.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SmsRetrieverHelper 
{
    /**
     * Uses LocalBroadcastManager, so the receiver only gets SMS_RETRIEVED intents sent through
     * LocalBroadcastManager in this process.
     */
    public static void registerSmsReceiver(Context context, BroadcastReceiver smsReceiver) 
    {
        LocalBroadcastManager.getInstance(context).registerReceiver(smsReceiver, new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED"));
    }

    /**
     * Pass the same receiver instance that was registered.
     */
    public static void unregisterSmsReceiver(Context context, BroadcastReceiver smsReceiver) 
    {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(smsReceiver);
    }
}
