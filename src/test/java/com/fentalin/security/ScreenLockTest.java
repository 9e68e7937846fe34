/*
 * Covers start-up in two cases: the launcher with a deep link and a Play Store install referrer,
 * and unlocking with the device credential when no fingerprint is enrolled. PlayServices shadows
 * GoogleApiAvailabilityLight to report Play services as available. playStore() installs a store
 * package and binds two services, so that Adjust gets an advertising id and the app can read an
 * install referrer. The first test then polls UserApi.adjustDeviceId and counts MoEngage
 * "App_installed_from_web_popup" events, expecting one event for the install and none added by a
 * second launch.
 */
package com.fentalin.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import androidx.fragment.app.Fragment;

import com.fentalin.App;
import com.fentalin.Host;
import com.fentalin.MainActivity;
import com.fentalin.services.UserApi;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.moe.pushlibrary.MoEHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenLockTest.PlayServices.class)
public class ScreenLockTest {

    /**
     * The advertising id the bound service returns; the first test waits for
     * UserApi.adjustDeviceId to equal it.
     */
    private static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

    /** Play services are on this device; the host has no Google-signed package for the library to check. */
    @Implements(GoogleApiAvailabilityLight.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minVersion) {
            // Reports success whatever minimum version is asked for.
            return ConnectionResult.SUCCESS;
        }
    }

    @Test
    public void theLauncherRecordsTheDeviceAndOpensTheMainScreen() throws Exception {
        // Cleared first, so the wait below ends only when the id is written during this launch.
        UserApi.adjustDeviceId = "";
        playStore("utm_source=web&utm_content=track_fentalin");
        // Counted before launch, so the checks compare against events already in the list.
        int popupInstalls = popupInstalls();

        // The deep link's referralCode query value must reach the fragment tagged "signup" as its
        // referralCode argument.
        Activity main = Host.launch("https://m.fentalin.com/?page=Signup&referralCode=FRIEND7");

        assertTrue(main instanceof MainActivity);
        // This device has no secure lock and no fingerprint, so both stored flags read "false".
        assertEquals("false", App.getPref(App.isKeyguardSecureKey));
        assertEquals("false", App.getPref(App.isFingerprintSecureKey));
        Fragment signUp = ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("signup");
        assertEquals("FRIEND7", signUp.getArguments().getString("referralCode"));
        // Polls every 100 ms for at most 50 rounds, about 5 seconds, because the id comes from the
        // bound service off the test thread.
        for (int i = 0; i < 50 && !AD_ID.equals(UserApi.adjustDeviceId); i++) {
            Thread.sleep(100);
        }
        assertEquals(AD_ID, UserApi.adjustDeviceId);
        // The referrer set up in playStore() leads to exactly one web-popup install event.
        assertEquals(popupInstalls + 1, popupInstalls());
        // The referrer is there on every start; the event is sent once per install.
        Host.launch(null);
        assertEquals(popupInstalls + 1, popupInstalls());
    }

    @Test
    public void withTheLockOnAndNoFingerprintTheDeviceCredentialOpensTheMainScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        App.putPref(App.isSecureKey, "true");

        Activity lock = Host.launch(null);
        IntentForResult asked = shadowOf(lock).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, asked.intent.getAction());
        // With no fingerprint enrolled, launch asks for the device credential at once, with code
        // 108 rather than the 101 the lock-screen button uses.
        assertEquals(108, asked.requestCode);
        shadowOf(lock).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        // A cancelled prompt leaves the lock screen up.
        assertFalse(lock.isFinishing());
        // The credential screen reports success without data.
        shadowOf(lock).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(lock.isFinishing());
        assertTrue(Host.follow(lock) instanceof MainActivity);

        lock = Host.launch(null);
        asked = shadowOf(lock).getNextStartedActivityForResult();
        // A success result with an empty Intent must be handled the same way as one with null
        // data.
        shadowOf(lock).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        assertTrue(Host.follow(lock) instanceof MainActivity);
    }

    private static int popupInstalls() {
        int count = 0;
        for (MoEHelper.Event event : MoEHelper.getInstance(RuntimeEnvironment.getApplication()).getEvents()) {
            // Only events with the matching name are counted, so other events in the list do not
            // affect the total.
            if (event.name.equals("App_installed_from_web_popup")) count++;
        }
        return count;
    }

    /** The Play Store's install-referrer service and Play services' advertising-id service, bound as on a device. */
    private static void playStore(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        // Services first: Adjust, started with the app, binds the advertising-id service as soon as the store is installed.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        Intent adIdBind = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(adIdBind, new ComponentName("com.google.android.gms", "AdIdService"), new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // enforceInterface reads the interface token the caller writes first and throws if
                // it differs, so the binder answers only calls made on that interface.
                data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                reply.writeNoException();
                // 1 asks for the id; the others for the limit-ad-tracking flag, which is off.
                if (code == 1) reply.writeString(AD_ID); else reply.writeInt(0);
                // Returning true marks the transaction as handled.
                return true;
            }
        });
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.setLongVersionCode(80837300);
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName referrerService = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        Intent referrerBind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(referrerService);
        // The service and an intent filter for its bind action are registered so that a lookup by
        // that action resolves to this component.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(referrerService);
        shadowOf(app.getPackageManager()).addIntentFilterForService(referrerService, new IntentFilter(referrerBind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(referrerBind, referrerService, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                return details;
            }
        });
    }
}
