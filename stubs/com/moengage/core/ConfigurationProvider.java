// Stand-in for the MoEngage SDK's ConfigurationProvider: the SDK's stored settings (push token, FCM registration, integration-verification state) in the core preference store.
package com.moengage.core;

import android.content.Context;

import com.moe.pushlibrary.models.GeoLocation;
import com.moengage.core.storage.RepositoryProvider;
import com.moengage.core.storage.preferences.PreferenceStore;

public class ConfigurationProvider {

    private final PreferenceStore store;

    private ConfigurationProvider(Context context) {
        store = RepositoryProvider.INSTANCE.getPreferenceStore(context, SdkConfig.getInstance());
    }

    /**
     * Holds nothing but the store, so each call gets its own.
     */
    public static ConfigurationProvider getInstance(Context context) {
        return new ConfigurationProvider(context);
    }

    /**
     * Kept where the core's LocalRepository reads the push token and PushCleaner forgets it.
     */
    public void savePushToken(String token) {
        store.putString("registration_id", token);
    }

    public String getPushToken() {
        return store.getString("registration_id", null);
    }

    /**
     * On unless the stored setting turns it off.
     */
    public boolean isFcmRegistrationEnabled() {
        return store.getBoolean("is_fcm_registration_enabled", true);
    }

    public void saveVerificationSyncTime(long time) {
        store.putLong("verification_sync_time", time);
    }

    public long getVerificationSyncTime() {
        return store.getLong("verification_sync_time", 0);
    }

    public void setVerificationRegistered(boolean registered) {
        store.putBoolean("verification_registered", registered);
    }

    /**
     * Verification is on for a device while it is registered for it.
     */
    public boolean isVerificationEnabled() {
        return store.getBoolean("verification_registered", false);
    }

    /**
     * Null: nothing in the app or the SDK stand-in sets a location, so none is kept.
     */
    public GeoLocation getSavedLocation() {
        return null;
    }
}
