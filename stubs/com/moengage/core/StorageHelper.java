// Stand-in for the MoEngage SDK's StorageHelper: clears the SDK's databases, preferences and cache.
package com.moengage.core;

import android.content.Context;

import com.moe.pushlibrary.providers.PushProvider;
import com.moengage.core.storage.RepositoryProvider;

import java.io.File;

public class StorageHelper {

    private final Context context;

    private StorageHelper(Context context) {
        this.context = context;
    }

    /**
     * Holds nothing but the context, so each call gets its own.
     */
    public static StorageHelper getInstance(Context context) {
        return new StorageHelper(context);
    }

    /**
     * Every database the app holds is the SDK's (the app keeps none of its own), but for the
     * attribute store, whose rows ComplianceHelper deletes itself.
     */
    public void clearDatabase() {
        for (String name : context.databaseList()) {
            if (!name.startsWith(PushProvider.DATABASE_NAME)) {
                context.deleteDatabase(name);
            }
        }
    }

    public void clearPreferences() {
        RepositoryProvider.INSTANCE.getPreferenceStore(context, SdkConfig.getInstance())
                .getPreferences().edit().clear().commit();
    }

    public void clearCache() {
        delete(context.getCacheDir().listFiles());
    }

    private static void delete(File[] files) {
        if (files == null) {
            return;
        }
        for (File file : files) {
            delete(file.listFiles());
            file.delete();
        }
    }
}
