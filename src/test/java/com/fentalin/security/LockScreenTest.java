/*
 * Exercises the app lock in both directions: unlocking at start when the isSecureKey preference is
 * "true", and the page turning the lock on or off through the "Android" JavaScript interface.
 * device() sets the shadowed keyguard's secure state and the number of enrolled fingerprints, and
 * it also stores the fingerprint shadow the tests drive, so it must run before Host.launch. With a
 * fingerprint enrolled the flows go through AuthenticationScreen; without one, the activity asks
 * for the device credential with code 101 or for a new lock with code 111. Results are fed back
 * with receiveResult, and the next activity is read with Host.follow.
 */
package com.fentalin.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import com.fentalin.App;
import com.fentalin.Host;
import com.fentalin.MainActivity;
import com.fentalin.R;
import com.fentalin.auth.WebViewFragment;
import com.fentalin.webview.WebViewBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    /**
     * Set by device(); tests use it only after device() has run.
     */
    private ShadowFingerprintManager fingerprint;

    @Test
    public void aVerifiedFingerprintUnlocksTheAppAndARefusedOneDoesNot() throws Exception {
        device(true, 1);
        App.putPref(App.isSecureKey, "true");

        Activity lock = Host.launch(null);
        // With the lock preference on and a fingerprint enrolled, start lands on
        // AuthenticationScreen rather than MainActivity.
        assertTrue(lock instanceof AuthenticationScreen);
        fingerprint.authenticationFails();
        // A failed scan keeps the lock screen up and not finishing, so follow returns the same
        // activity.
        assertSame(lock, Host.follow(lock));
        assertFalse(lock.isFinishing());
        fingerprint.authenticationSucceeds();
        assertTrue(Host.follow(lock) instanceof MainActivity);
    }

    @Test
    public void theDeviceLockButtonUnlocksWithTheDeviceCredential() throws Exception {
        device(true, 1);
        App.putPref(App.isSecureKey, "true");

        Activity lock = Host.launch(null);
        // The default_lock button skips the fingerprint and asks for the device credential with
        // request code 101.
        lock.findViewById(R.id.default_lock).performClick();
        IntentForResult asked = shadowOf(lock).getNextStartedActivityForResult();
        assertEquals(101, asked.requestCode);
        // The credential screen reports success without data.
        shadowOf(lock).receiveResult(asked.intent, Activity.RESULT_OK, null);
        // After the credential result, the scan_text view shows the authenticated message before
        // the app moves on.
        assertEquals("You are Authenticated", ((TextView) lock.findViewById(R.id.scan_text)).getText().toString());
        assertTrue(Host.follow(lock) instanceof MainActivity);
        // Unlocking this way leaves the lock preference on.
        assertEquals("true", App.getPref(App.isSecureKey));
    }

    @Test
    public void thePageTurnsTheLockOnAndOffAndIsTold() throws Exception {
        // The device has no secure lock and no fingerprints, so turning the lock on first has to
        // get the user to set a device lock.
        device(false, 0);
        MainActivity main = (MainActivity) Host.launch(null);

        fromPage(main, "true");
        IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, asked.intent.getAction());
        assertEquals(111, asked.requestCode);
        // The device is marked secure before the result is delivered, so the result handler sees
        // the lock the user has just set.
        device(true, 0);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals("true", App.getPref(App.isSecureKey));
        // After each change, the page is told through a loaded URL that carries a
        // toggleLockscreenPreference event with the new value.
        assertTrue(pageWasTold(main, "true"));

        fromPage(main, "false");
        asked = shadowOf(main).getNextStartedActivityForResult();
        // Turning the lock off asks for the existing device credential with code 101 instead of
        // setting a new lock.
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, asked.intent.getAction());
        assertEquals(101, asked.requestCode);
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertEquals("false", App.getPref(App.isSecureKey));
        assertTrue(pageWasTold(main, "false"));
    }

    @Test
    public void withAFingerprintThePageTogglesThroughTheLockScreenAndTheNextUnlockStillOpensTheApp() throws Exception {
        device(true, 1);
        MainActivity main = (MainActivity) Host.launch(null);

        // On with the lock screen's device-lock button.
        fromPage(main, "true");
        // With a fingerprint enrolled, the toggle from the page opens another activity instead of
        // starting a credential prompt from MainActivity.
        Activity toggle = Host.follow(main);
        toggle.findViewById(R.id.default_lock).performClick();
        IntentForResult asked = shadowOf(toggle).getNextStartedActivityForResult();
        shadowOf(toggle).receiveResult(asked.intent, Activity.RESULT_OK, null);
        // Idles so the follow-up work from the result runs before the preference and finishing
        // state are checked.
        Host.idle();
        assertEquals("true", App.getPref(App.isSecureKey));
        assertTrue(toggle.isFinishing());

        // The next start unlocks with a fingerprint; the toggle asked for above is not applied again.
        Activity lock = Host.launch(null);
        // The preference is already "true", so this launch shows the lock screen and a scan
        // unlocks it.
        fingerprint.authenticationSucceeds();
        Activity unlocked = Host.follow(lock);
        assertTrue(unlocked instanceof MainActivity);
        assertEquals("true", App.getPref(App.isSecureKey));

        // Off with a fingerprint.
        fromPage((MainActivity) unlocked, "false");
        toggle = Host.follow(unlocked);
        // Turning the lock off goes through AuthenticationScreen, and a successful scan alone sets
        // the preference to "false".
        assertTrue(toggle instanceof AuthenticationScreen);
        fingerprint.authenticationSucceeds();
        Host.idle();
        assertEquals("false", App.getPref(App.isSecureKey));
        assertTrue(toggle.isFinishing());
    }

    /**
     * Fingerprint hardware is always reported present and only the enrolled count varies, so 0
     * means a sensor with no prints.
     */
    private void device(boolean secureLock, int fingerprints) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(secureLock);
        fingerprint = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(fingerprints);
    }

    /** The page calls the app's "Android" interface; WebView runs such calls on a looper thread of its own. */
    private static void fromPage(MainActivity main, String enable) throws InterruptedException {
        // This is the bridge object registered under "Android", the one the page's script would
        // call.
        WebViewBridge bridge = (WebViewBridge) shadowOf(page(main).getAdvancedWebView()).getJavascriptInterface("Android");
        // The call runs on a new thread named JavaBridge that has a prepared looper. join makes
        // the test wait until the bridge method returns, but work the method posts to other
        // threads may still be pending.
        Thread javaBridge = new Thread(() -> {
            Looper.prepare();
            bridge.handleIncomingEventFromWebview("enableDeviceSecurity", enable);
        }, "JavaBridge");
        javaBridge.start();
        javaBridge.join();
    }

    private static boolean pageWasTold(MainActivity main, String secure) {
        // Only the last loaded URL is checked, so this sees just the most recent event sent to the
        // page.
        return shadowOf(page(main).getAdvancedWebView()).getLastLoadedUrl()
                .contains("eventName: 'toggleLockscreenPreference',eventData: '" + secure + "'");
    }

    /**
     * The web view fragment is found by its "webview" tag.
     */
    private static WebViewFragment page(MainActivity main) {
        return (WebViewFragment) main.getSupportFragmentManager().findFragmentByTag("webview");
    }
}
