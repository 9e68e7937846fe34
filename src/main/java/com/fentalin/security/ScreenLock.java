/*
 * Serves as the launcher activity: it records device security capabilities, stores deep link data
 * in preferences, starts background setup work and then routes to MainActivity, either directly or
 * through a lock. onCreate stores the fingerprint and keyguard flags, starts Remote Config, looks
 * up the advertising ID off the main thread and queries the install referrer. routeAfterSplash
 * then reads isSecureKey to choose between a delayed jump to MainActivity and showLockScreen.
 * showLockScreen uses AuthenticationScreen when a fingerprint is enrolled, and otherwise the
 * system credential screen, whose result returns under request code 108. onNewIntent parses deep
 * links again.
 */
package com.fentalin.security;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.fentalin.App;
import com.fentalin.MainActivity;
import com.fentalin.R;
import com.fentalin.network.EventMapper;
import com.fentalin.services.AnalyticsHelper;
import com.fentalin.services.UserApi;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenLock extends AppCompatActivity {

    /**
     * This static field is reassigned by both checkKeyguardSecure and showLockScreen.
     */
    public static KeyguardManager keyguardManager;
    private FirebaseRemoteConfig remoteConfig;
    private PackageInfo packageInfo;
    private InstallReferrerClient installReferrerClient;

    /**
     * On API 23 and up, the result of isDeviceSecure goes to isKeyguardSecureKey. If that method
     * is missing at runtime, or on older versions, isSecureKey is set to "false" instead, and
     * routeAfterSplash reads that as no lock.
     */
    private void checkKeyguardSecure() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager = (KeyguardManager) getSystemService(ScreenLock.KEYGUARD_SERVICE);

            try {
                App.putPref(App.isKeyguardSecureKey, String.valueOf(keyguardManager.isDeviceSecure()));
            } catch (NoSuchMethodError e) {
                System.out.println(e.getMessage());
                App.putPref(App.isSecureKey, "false");
            }
        } else {
            App.putPref(App.isSecureKey, "false");
        }
    }

    /**
     * Stores "true" only when the service exists, the hardware is detected and a fingerprint is
     * enrolled; every other case stores "false". showLockScreen reads this to choose between
     * AuthenticationScreen and the credential screen.
     */
    private void checkFingerprintHardware() {
        FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

        if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
            App.putPref(App.isFingerprintSecureKey, String.valueOf(fingerprintManager.hasEnrolledFingerprints()));
        } else {
            App.putPref(App.isFingerprintSecureKey, "false");
        }
    }

    /**
     * Connects to the install referrer service asynchronously, and failures while building or
     * connecting are swallowed so startup continues.
     */
    private void fetchInstallReferrer() {
        try {
            installReferrerClient = InstallReferrerClient.newBuilder(this).build();
            installReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    try {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            if (installReferrerClient.getInstallReferrer().getInstallReferrer().contains("track_fentalin")) {

                                // The isLaunchedOnceKey flag is set before tracking, so the
                                // install event is sent at most once while that preference stays
                                // "true". An early return here still reaches the finally block.
                                if (App.getPref(App.isLaunchedOnceKey).equals("true")) return;

                                App.putPref(App.isLaunchedOnceKey, "true");

                                JSONObject payload = new JSONObject();
                                payload.put("isAppInstalledFromPopup", true);
                                AnalyticsHelper.trackEvent(ScreenLock.this, "App_installed_from_web_popup", EventMapper.toMap(payload));
                            }
                        }
                    } catch (RemoteException | JSONException | IllegalStateException e) {

                        e.printStackTrace();
                    } finally {
                        // This runs after each setup result, including the early return and caught
                        // exceptions.
                        installReferrerClient.endConnection();
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Exception e) {
        }

    }

    private void setupRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
        // A fetched config is reused for up to 3600 seconds, one hour, before fetchAndActivate
        // asks the server again.
        settingsBuilder.setMinimumFetchIntervalInSeconds(3600);
        FirebaseRemoteConfigSettings configSettings = settingsBuilder.build();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        remoteConfig.setConfigSettingsAsync(configSettings);

        // The listener is tied to this activity, so it is dropped if the activity stops first. On
        // success, the active value for the key is narrowed to int for App.requestTimeout.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, new com.google.android.gms.tasks.OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    App.requestTimeout = (int) remoteConfig.getLong("dcxapp_signupotp_duration");
                }
            }
        });
    }

    private void showLockScreen() {
        Intent launchAuthActivity = new Intent(this, AuthenticationScreen.class);
        launchAuthActivity.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        Intent defaultLockIntent = keyguardManager.createConfirmDeviceCredentialIntent(getResources().getString(R.string.initial_lock_message), "");
        // Forward mode makes AuthenticationScreen open MainActivity after authentication instead
        // of toggling the lockscreen setting.
        launchAuthActivity.putExtra("launchmode", "forward");

        // Without an enrolled fingerprint, fall back to the system credential screen
        if (!App.getPref(App.isFingerprintSecureKey).equals("true")) {
            // When the keyguard returns no intent, nothing is started and ScreenLock stays open.
            if (defaultLockIntent != null) {
                startActivityForResult(defaultLockIntent, 108);
                overridePendingTransition(R.anim.fadeout, R.anim.fadein);
            }
        } else {
            startActivity(launchAuthActivity);
            // Finishing here removes ScreenLock from the back stack, unlike the credential branch,
            // which waits for onActivityResult.
            finish();
            overridePendingTransition(R.anim.fadeout, R.anim.fadein);
        }
    }

    /**
     * Reads the current intent. A "redirect-url" extra takes precedence and is stored as is.
     * Otherwise the data URI is checked for an action query parameter, then a page parameter, then
     * the "/verify-withdrawal-request" path, and only the first match is stored.
     */
    private void handleDeepLink() {
        Intent deepLinkIntent = getIntent();
        if (deepLinkIntent != null) {
            Bundle notifyOrShortcutIntentBundle = deepLinkIntent.getExtras();
            if (notifyOrShortcutIntentBundle != null && notifyOrShortcutIntentBundle.containsKey("redirect-url")) {
                String deeplinkurl = notifyOrShortcutIntentBundle.getString("redirect-url");
                App.putPref(App.deepLinkUrlKey, deeplinkurl);
            } else {
                Uri deepLinkUri = deepLinkIntent.getData();
                if (deepLinkUri != null) {
                    if (deepLinkUri.getQueryParameter("action") != null) {
                        String deepLinkAction = deepLinkUri.getQueryParameter("action");
                        // Any action is stored, but a token is saved only for the three actions
                        // below. For example, "?action=reset_password&token=abc" stores
                        // "reset_password" and puts "abc" in passwordChangeTokenKey. A missing
                        // token passes null to putPref.
                        App.putPref(App.deepLinkActionKey, deepLinkAction);

                        if (deepLinkAction != null && deepLinkAction.equals("reset_password")) {
                            String password_change_token = deepLinkUri.getQueryParameter("token");
                            App.putPref(App.passwordChangeTokenKey, password_change_token);
                        } else if (deepLinkAction != null && deepLinkAction.equals("verify_set_withdrawal_password")) {
                            String verify_set_withdrawal_password_token = deepLinkUri.getQueryParameter("token");
                            App.putPref(App.verifySetWithdrawalTokenKey, verify_set_withdrawal_password_token);
                        } else if (deepLinkAction != null && deepLinkAction.equals("verify_unset_withdrawal_password")) {
                            String verify_unset_withdrawal_password_token = deepLinkUri.getQueryParameter("token");
                            App.putPref(App.verifyUnsetWithdrawalTokenKey, verify_unset_withdrawal_password_token);
                        }
                    } else if (deepLinkUri.getQueryParameter("page") != null) {
                        String deepLinkPage = deepLinkUri.getQueryParameter("page");
                        // Only "Signup" and "Signin" are stored, and other page values are
                        // ignored. A referral code is kept only with Signup.
                        if (deepLinkPage.equals("Signup")) {
                            App.putPref(App.deepLinkActionKey, deepLinkPage);
                            if (deepLinkUri.getQueryParameter("referralCode") != null) {
                                String referralCode = deepLinkUri.getQueryParameter("referralCode");
                                App.putPref(App.referralCodeKey, referralCode);
                            }
                        } else if (deepLinkPage.equals("Signin")) {
                            App.putPref(App.deepLinkActionKey, deepLinkPage);
                        }
                    } else if (deepLinkUri.getPath().equals("/verify-withdrawal-request")) {
                        App.putPref(App.deepLinkActionKey, "verify_withdrawal_request");
                        String verify_withdrawal_request_token = deepLinkUri.getQueryParameter("token");
                        App.putPref(App.verifyWithdrawalRequestKey, verify_withdrawal_request_token);
                    }
                }
            }
        }
    }

    private void routeAfterSplash() {
        // Any value other than "true" skips the lock. The Handler uses the looper of the thread
        // running onCreate, and NEW_TASK with CLEAR_TOP clears any activities above an existing
        // MainActivity.
        if (!App.getPref(App.isSecureKey).equals("true")) {
            new Handler().postDelayed(() -> {
                Intent toHomeIntent = new Intent(ScreenLock.this, MainActivity.class);
                toHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(toHomeIntent);
                finish();
                overridePendingTransition(R.anim.fadeout, R.anim.fadein);
            }, 100);
        } else {
            showLockScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled credential check returns here, before the request-code branch that would
        // finish this activity.
        if (resultCode == RESULT_CANCELED) return;

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 108) {
            // Any other result finishes this activity. MainActivity opens on RESULT_OK, which the
            // credential screen reports without data.
            if (resultCode == RESULT_OK) {
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(R.anim.fadeout, R.anim.fadein);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Deep link data is written to preferences first, before any route to MainActivity is
        // taken.
        handleDeepLink();
        setContentView(R.layout.activity_screen_lock);

        // Both capability checks run only on API 23 and up. On failure or on older versions the
        // flags are stored as "false", so the lock or the fingerprint screen is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                checkFingerprintHardware();
            } catch (Exception e) {
                App.putPref(App.isFingerprintSecureKey, "false");
            }

            try {
                checkKeyguardSecure();
            } catch (Exception e) {
                e.printStackTrace();
                App.putPref(App.isSecureKey, "false");
            }

        } else {
            App.putPref(App.isFingerprintSecureKey, "false");
            App.putPref(App.isSecureKey, "false");
        }

        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        setupRemoteConfig();

        // getAdvertisingIdInfo blocks, so it runs on a background thread. A null info or id leaves
        // UserApi.adjustDeviceId unchanged, and so do the caught exceptions.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                    final String id = (adInfo != null) ? adInfo.getId() : null;
                    if (null != id) {
                        Log.v("AdvertisingID", id);
                        UserApi.adjustDeviceId = id;
                    }
                } catch (IOException | com.google.android.gms.common.GooglePlayServicesNotAvailableException | com.google.android.gms.common.GooglePlayServicesRepairableException e) {
                    Log.v("Error", e.toString());
                }
            }
        });

        fetchInstallReferrer();
        // Routing runs last so that the preference flags written above decide the route. The
        // referrer and advertising ID work continues asynchronously.
        routeAfterSplash();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // handleDeepLink reads getIntent, so the new intent must replace the stored one first, or
        // the old link would be parsed again.
        setIntent(newIntent);
        handleDeepLink();
    }
}
