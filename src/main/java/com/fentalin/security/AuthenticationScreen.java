/*
 * Runs a lock screen activity in one of two modes set by the "launchmode" extra: "forward" unlocks
 * into MainActivity, and anything else confirms a lockscreen toggle. onCreate builds a
 * device-credential intent for the button and, on API 23 and up, hands itself to
 * FingerprintKeyManager. The FingerprintAuthHandler that it creates later calls the static
 * updateStatusText and setFingerprintIcon. A credential result comes back to onActivityResult
 * under request code 101, which updates the text, applies any pending toggle and then navigates
 * after a delay.
 */
package com.fentalin.security;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fentalin.MainActivity;
import com.fentalin.R;

public class AuthenticationScreen extends AppCompatActivity {

    /**
     * These views are static so that FingerprintAuthHandler can reach them through the static
     * methods. They point at the most recently created screen and stay null until initViews runs.
     */
    private static TextView scanText;
    private static ImageView fingerprintImage;
    public KeyguardManager keyguardManager;
    private Button lockButton;
    private Intent forwardIntent = null, confirmCredentialIntent;

    public static void updateStatusText() {
        scanText.setText(AuthStatusProvider.getAuthStatusText());
    }

    public static void setFingerprintIcon() {
        fingerprintImage.setImageResource(R.drawable.ic_finger_auth);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication_screen);

        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        String initialLockMessage = getResources().getString(R.string.initial_lock_message);
        // The views must be bound before the else branch below writes to scanText.
        initViews();

        // "forward" means the app is being unlocked; anything else toggles the lockscreen setting
        if ((getIntent() != null) && (getIntent().getStringExtra("launchmode") != null)
                && getIntent().getStringExtra("launchmode").equals("forward")) {
            forwardIntent = new Intent(this, MainActivity.class);
            FingerprintAuthHandler.lockToggleRequested = false;
        } else {
            forwardIntent = null;
            scanText.setText("Scan your fingerprint to toggle Lockscreen");
            initialLockMessage = "Toggle Lockscreen";
        }

        // The intent is built after the mode is chosen, so toggle mode gets its own title. The
        // button listener reads this field only when clicked, so assigning it after initViews
        // still takes effect.
        confirmCredentialIntent = keyguardManager.createConfirmDeviceCredentialIntent(initialLockMessage, "");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintKeyManager fingerprintKeyManager = new FingerprintKeyManager(this, keyguardManager);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // Exceptions from key setup are only printed, which leaves the credential
                    // button as the way to authenticate.
                    fingerprintKeyManager.initialize();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void initViews() {
        lockButton = findViewById(R.id.default_lock);
        scanText = findViewById(R.id.scan_text);
        fingerprintImage = findViewById(R.id.fingerprint_auth_img);
        lockButton.setOnClickListener(view -> launchDeviceCredential(this, confirmCredentialIntent));
    }

    /**
     * After 500 ms, forward mode clears the task's activities and opens MainActivity, while toggle
     * mode goes back to the previous screen.
     */
    private void navigateAfterDelay() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (forwardIntent != null) {
                finishAffinity();
                startActivity(forwardIntent);
                finish();
                overridePendingTransition(R.anim.fadeout, R.anim.fadein);
            } else {
                onBackPressed();
            }
        }, 500);
    }

    /**
     * A null intent does nothing. Otherwise the result returns to onActivityResult under request
     * code 101.
     */
    public void launchDeviceCredential(Context context, Intent intentVal) {
        if (intentVal != null) {
            ((Activity) context).startActivityForResult(intentVal, 101);
            ((Activity) context).overridePendingTransition(R.anim.fadeout, R.anim.fadein);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                // The text is read before the toggle below runs. For example, with the toggle flag
                // set and isSecureKey "true", it shows "Lockscreen Disabled", and the toggle then
                // writes "false". Navigation is posted with a delay, so the toggle is applied
                // before it.
                updateStatusText();
                navigateAfterDelay();

                if (FingerprintAuthHandler.lockToggleRequested)
                    FingerprintAuthHandler.toggleLockscreenSetting();
            } else {
                // Any other result closes the screen without unlocking.
                finish();
            }
        }
    }
}
