// Stand-in for the MoEngage SDK's PushCleaner: forgets the push tokens the SDK keeps (where LocalRepository reads them).
package com.moengage.core.internal.push;

import android.content.Context;

import com.moengage.core.SdkConfig;
import com.moengage.core.storage.RepositoryProvider;
import com.moengage.core.storage.preferences.PreferenceStore;

public class PushCleaner {

    private static PushCleaner instance;

    public static synchronized PushCleaner getInstance() {
        if (instance == null) {
            instance = new PushCleaner();
        }
        return instance;
    }

    public void clearPushData(Context context) {
        PreferenceStore store = RepositoryProvider.INSTANCE.getPreferenceStore(context, SdkConfig.getInstance());
        store.remove("registration_id");
        store.remove("mi_push_token");
    }
}
