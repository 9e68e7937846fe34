/*
 * Acts as the fingerprint callback that FingerprintKeyManager creates and starts with a
 * CryptoObject. startListening calls FingerprintManager.authenticate only when the hardware exists
 * and a fingerprint is enrolled, and stopListening cancels through the stored CancellationSignal.
 * On success the cipher is checked by encrypting one block and AuthenticationScreen's static views
 * are updated. About 300 ms later, either MainActivity replaces the task, or the pending
 * lockscreen toggle is applied and the screen goes back.
 */
package com.fentalin.security;

import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import com.fentalin.App;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import com.fentalin.MainActivity;
import com.fentalin.R;

public class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {

    /**
     * Static flag shared with AuthenticationScreen and AuthStatusProvider. It is cleared after a
     * toggle has been applied here, and when the lock screen opens to unlock the app.
     */
    public static boolean lockToggleRequested = false;
    private final FingerprintManager fingerprintManager;
    private Activity activity;
    private CancellationSignal cancellationSignal;

    public FingerprintAuthHandler(Activity lockScreen, FingerprintManager fingerprintManager) {
        activity = lockScreen;
        this.fingerprintManager = fingerprintManager;
    }

    /**
     * Flips the stored string: "true" becomes "false", and any other value, including "false",
     * becomes "true".
     */
    public static void toggleLockscreenSetting() {
        if (App.getPref(App.isSecureKey).equals("true")) {
            App.putPref(App.isSecureKey, "false");
        } else {
            App.putPref(App.isSecureKey, "true");
        }
    }

    public boolean isFingerprintAvailable() {
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    /**
     * When fingerprints are unavailable this returns without authenticating, so no callback fires.
     */
    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAvailable()) {
            return;
        }

        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Clearing the reference makes a second call do nothing.
            cancellationSignal = null;
        }
    }

    /**
     * Encrypting a 16-byte block succeeds only when the result carries a cipher that was
     * initialised and accepts the data. A cipher that was never initialised throws
     * IllegalStateException, and every caught exception yields false.
     */
    private static boolean isCipherUnlocked(FingerprintManager.AuthenticationResult result) {
        if (result == null || result.getCryptoObject() == null) {
            return false;
        }
        Cipher cipher = result.getCryptoObject().getCipher();
        if (cipher == null) {
            return false;
        }
        try {
            cipher.doFinal(new byte[16]);
            return true;
        } catch (GeneralSecurityException | IllegalStateException e) {
            return false;
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        if (!isCipherUnlocked(result)) {
            // A success whose cipher fails the check stops listening, so no further fingerprint
            // attempts are received.
            stopListening();
            return;
        }
        AuthenticationScreen.updateStatusText();
        AuthenticationScreen.setFingerprintIcon();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (!lockToggleRequested) {
                Intent toHomeIntent = new Intent(activity, MainActivity.class);
                // The activity may have finished during the 300 ms delay, and in that case
                // navigation is skipped.
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    activity.finishAffinity();
                    activity.startActivity(toHomeIntent);
                    activity.overridePendingTransition(R.anim.fadeout, R.anim.fadein);
                }
            } else {
                toggleLockscreenSetting();
                if (!activity.isDestroyed() && !activity.isFinishing()) {
                    activity.onBackPressed();
                }
                // The toggle is applied and the flag cleared even when the activity is already
                // gone.
                lockToggleRequested = false;
            }

            stopListening();
        }, 300);
    }
}
