/*
 * Drives the SDK's Firebase messaging service directly and checks what happens to new tokens and
 * to pushes not sent by the SDK. Each test instance adds its own listener to FcmListeners, which
 * records tokens and foreign messages in heard. tearDown removes that listener, clears
 * nonMoEngageHandler and removes any feature_status pref, so the next test starts enabled. Counts
 * of TOKEN_EVENT events and of device-manager updates are taken before acting, because those
 * stores keep entries from earlier tests.
 */
package com.moengage.firebase.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.fentalin.Host;
import com.google.firebase.messaging.RemoteMessage;
import com.moe.pushlibrary.MoEHelper;
import com.moengage.core.MoEDispatcher;
import com.moengage.core.SdkConfig;
import com.moengage.core.model.RegistrationIds;
import com.moengage.core.storage.RepositoryProvider;
import com.moengage.firebase.FcmMessagingService;
import com.moengage.firebase.listener.FirebaseEventListener;
import com.moengage.firebase.manager.FcmListeners;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tokens and pushes from the device, through the SDK's messaging service. */
@RunWith(RobolectricTestRunner.class)
public class FcmControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> heard = new ArrayList<>();
    private final FirebaseEventListener listener = new FirebaseEventListener() {
        @Override
        public void onTokenAvailable(String token) {
            heard.add(token);
        }

        @Override
        public void onNonMoEngageMessageReceived(RemoteMessage remoteMessage) {
            heard.add(remoteMessage);
        }
    };
    /**
     * The service is created at field initialization, so each test instance gets its own service
     * set up by Robolectric.
     */
    private final FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);

    {
        // JUnit makes a new instance per test, so this adds one listener per test. The remove in
        // tearDown stops listeners from piling up.
        FcmListeners.getInstance().getEventListeners().add(listener);
    }

    @After
    public void tearDown() {
        FcmListeners.getInstance().getEventListeners().remove(listener);
        FcmListeners.getInstance().nonMoEngageHandler = null;
        RepositoryProvider.INSTANCE.getPreferenceStore(context, SdkConfig.getInstance()).remove("feature_status");
    }

    @Test
    public void theSameTokenAgainIsHandedOnButNeitherSavedNorTrackedAgain() {
        // A random token cannot match one saved by an earlier test.
        String token = "fcm-" + UUID.randomUUID();
        int tracked = tokenEvents();
        // The same list object is read again after the calls, so its growth shows the reports
        // those calls made.
        List<RegistrationIds> reported = MoEDispatcher.getInstance(context).getDeviceManager().getUpdates();
        int reports = reported.size();
        service.onNewToken(token);
        service.onNewToken(token);
        Host.idle();
        // Both calls reach the listener, but only one TOKEN_EVENT and one device update follow,
        // and the token is saved.
        assertEquals(List.of(token, token), heard);
        assertEquals(tracked + 1, tokenEvents());
        assertEquals(reports + 1, reported.size());
        assertEquals(token, reported.get(reports).getPushToken());
        assertEquals(token, FirebaseRepositoryProvider.INSTANCE.getRepository(context).getToken());
    }

    @Test
    public void aDisabledSdkTakesNoToken() {
        // This marks the SDK disabled, and tearDown removes it again.
        RepositoryProvider.INSTANCE.getPreferenceStore(context, SdkConfig.getInstance())
                .putString("feature_status", "{\"isSdkEnabled\":false}");
        String token = "fcm-" + UUID.randomUUID();
        int tracked = tokenEvents();
        service.onNewToken(token);
        Host.idle();
        assertTrue(heard.isEmpty());
        assertEquals(tracked, tokenEvents());
        // The saved token stays whatever it was before.
        assertNotEquals(token, FirebaseRepositoryProvider.INSTANCE.getRepository(context).getToken());
    }

    @Test
    public void aPushNotFromMoEngageGoesToTheAppsHandlerAndListenersUnshown() {
        List<RemoteMessage> handled = new ArrayList<>();
        // A bundle holding only "campaign" is treated as not the SDK's, so it goes to this
        // handler.
        FcmListeners.getInstance().nonMoEngageHandler = (handlerContext, message) -> handled.add(message);
        Bundle data = new Bundle();
        data.putString("campaign", "spring");
        RemoteMessage message = new RemoteMessage(data);
        service.onMessageReceived(message);
        // The handler already has the message before any idle. Listeners are checked only after
        // Host.idle, and no notification is shown.
        assertEquals(List.of(message), handled);
        Host.idle();
        assertEquals(List.of(message), heard);
        assertTrue(shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
    }

    /**
     * Counts TOKEN_EVENT entries across all events MoEHelper has recorded in this process, not
     * only this test's.
     */
    private int tokenEvents() {
        int count = 0;
        for (MoEHelper.Event event : MoEHelper.getInstance(context).getEvents()) {
            if (event.name.equals("TOKEN_EVENT")) count++;
        }
        return count;
    }
}
