/*
 * Checks device registration and unregistration by the SDK's integration verifier against the
 * local test server. setUp points SdkConfig.baseUrl at the server and builds a
 * VerificationRepository over ApiManager and a local config repository. Requests therefore reach
 * the server, which keeps each registration so the test can inspect it. A registration is found by
 * the push token in its query params, and that token is first handed to the Firebase messaging
 * service. The failure cases clear push data or mark the SDK disabled. They check that each result
 * is SOMETHING_WENT_WRONG and that the server's registration count does not change.
 */
package com.moengage.integrationverifier.internal.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fentalin.Host;
import com.fentalin.stub.StandInServer;
import com.moengage.core.SdkConfig;
import com.moengage.core.internal.push.PushCleaner;
import com.moengage.core.rest.ApiResult;
import com.moengage.core.storage.RepositoryProvider;
import com.moengage.firebase.FcmMessagingService;
import com.moengage.integrationverifier.internal.model.NetworkResult;
import com.moengage.integrationverifier.internal.model.RequestType;

import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The integration verifier against the stand-in server, at the SDK's base URL setting. */
@RunWith(RobolectricTestRunner.class)
public class VerificationRepositoryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private VerificationRepository repository;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        SdkConfig.baseUrl = server.baseUrl();
        repository = new VerificationRepository(new ApiRemoteRepository(new ApiManager()),
                new ConfigLocalRepository(context, SdkConfig.getInstance()));
    }

    @Test
    public void theDeviceRegistersWithItsPushTokenThenUnregisters() throws Exception {
        String token = "fcm-" + UUID.randomUUID();
        // A new token given to the messaging service is saved, so the registration below carries
        // it as push_id.
        Robolectric.setupService(FcmMessagingService.class).onNewToken(token);

        NetworkResult registered = repository.registerDeviceAndRecord();
        assertEquals(new NetworkResult(RequestType.REGISTER_DEVICE, ApiResult.SUCCESS), registered);
        JSONObject params = registration(token);
        // Query params arrive as strings, so lat is compared with "0.0".
        assertEquals("0.0", params.getString("lat"));
        assertEquals("ANDROID", params.getString("os"));
        // A successful registration leaves the repository enabled with a sync time above zero.
        // Unregistering resets these to false and 0.
        assertTrue(repository.isEnabled());
        assertTrue(repository.getLastSyncTime() > 0);

        NetworkResult unregistered = repository.unregisterDeviceAndRecord();
        assertEquals(new NetworkResult(RequestType.UNREGISTER_DEVICE, ApiResult.SUCCESS), unregistered);
        // Unregistering removes the device's entry from the server, so the lookup by token finds
        // nothing.
        assertEquals(null, registration(token));
        assertFalse(repository.isEnabled());
        assertEquals(0, repository.getLastSyncTime());
    }

    @Test
    public void aRefusedRequestOrADisabledSdkGivesTheFailureResult() throws Exception {
        // With push data cleared, neither request succeeds, and each result keeps its own request
        // type.
        PushCleaner.getInstance().clearPushData(context);
        // The count is taken before any request, so the later comparison covers all three failed
        // attempts.
        int registrations = server.registrations().size();
        assertEquals(new NetworkResult(RequestType.REGISTER_DEVICE, ApiResult.SOMETHING_WENT_WRONG), repository.registerDeviceAndRecord());
        assertEquals(new NetworkResult(RequestType.UNREGISTER_DEVICE, ApiResult.SOMETHING_WENT_WRONG), repository.unregisterDeviceAndRecord());
        assertFalse(repository.isEnabled());

        Robolectric.setupService(FcmMessagingService.class).onNewToken("fcm-" + UUID.randomUUID());
        // A token exists again, but feature_status marks the SDK disabled, so registering still
        // fails.
        RepositoryProvider.INSTANCE.getPreferenceStore(context, SdkConfig.getInstance()).putString("feature_status", "{\"isSdkEnabled\":false}");
        try {
            assertEquals(new NetworkResult(RequestType.REGISTER_DEVICE, ApiResult.SOMETHING_WENT_WRONG), repository.registerDeviceAndRecord());
            assertEquals(registrations, server.registrations().size());
        } finally {
            // Removing the pref in finally keeps a failed assertion from leaving the SDK disabled
            // for later tests.
            RepositoryProvider.INSTANCE.getPreferenceStore(context, SdkConfig.getInstance()).remove("feature_status");
        }
    }

    /** The query params the server holds for the device registered with this push token, or null. */
    private JSONObject registration(String token) throws Exception {
        // The first registration whose push_id matches is returned. getJSONObject and getString
        // throw JSONException when the field is missing.
        for (JSONObject registration : server.registrations()) {
            JSONObject params = registration.getJSONObject("query_params");
            if (params.getString("push_id").equals(token)) return params;
        }
        return null;
    }
}
