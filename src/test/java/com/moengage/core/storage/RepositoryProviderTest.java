/*
 * Writes values through the SDK's composite repository and its preference store, then reads them
 * back through the repository. Both come from RepositoryProvider for the same context and
 * SdkConfig. Raw strings put in the store under feature_status and registration_id therefore come
 * back as the repository's parsed feature status and push token. The test ends by clearing the
 * session and removing feature_status, so the disabled status is not left behind in the store.
 */
package com.moengage.core.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.moengage.core.SdkConfig;
import com.moengage.core.model.UserSession;
import com.moengage.core.storage.preferences.PreferenceStore;
import com.moengage.core.storage.repository.CompositeRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RepositoryProviderTest {

    @Test
    public void theRepositoryReadsBackWhatIsStored() {
        Context context = RuntimeEnvironment.getApplication();
        CompositeRepository repository = RepositoryProvider.INSTANCE.getRepository(context, SdkConfig.getInstance());
        PreferenceStore store = RepositoryProvider.INSTANCE.getPreferenceStore(context, SdkConfig.getInstance());

        repository.setLastSyncTime(1234L);
        repository.setRegistered(true);
        repository.saveUserSession(new UserSession("session-1", 99L));
        store.putString("feature_status", "{\"isSdkEnabled\":false}");
        store.putString("registration_id", "push-token");

        assertEquals(1234L, repository.getLastSyncTime());
        assertTrue(repository.isRegistered());
        // The session read back must equal a new one with the same id and time.
        assertEquals(new UserSession("session-1", 99L), repository.getUserSession());
        assertFalse(repository.getFeatureStatus().isSdkEnabled());
        // The raw registration_id string is read back as the push token.
        assertEquals("push-token", repository.getRegistrationIds().getPushToken());
        repository.clearSession();
        assertNull(repository.getUserSession());
        store.remove("feature_status");
    }
}
