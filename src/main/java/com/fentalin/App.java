/*
 * Holds app-wide static state and sets up third-party SDKs when the process starts. onCreate
 * stores the default SharedPreferences, the application context and resource-derived names in
 * static fields, then configures MoEngage push with its listeners, starts Adjust and registers a
 * lifecycle tracker. getPref, putPref and removePref wrap those preferences, passing every key and
 * stored value through encrypt and decrypt so entries stay in encoded form.
 */
package com.fentalin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.fentalin.push.AdjustPushTokenListener;
import com.fentalin.push.NoOpCallback;
import com.fentalin.push.PushNotificationListener;
import com.fentalin.services.FormUtils;
import com.moe.pushlibrary.MoEHelper;
import com.moengage.core.MoEngage;
import com.moengage.push.PushManager;
import com.moengage.pushbase.PushMessageListenerHolder;

public class App extends Application {

    /**
     * Set to the Application in onCreate and null before it; being the application context, it
     * outlives every activity.
     */
    public static Context appContext;
    public static String deepLinkUrlKey = "deepLinkUrl";
    public static String isLaunchedOnceKey = "is_launched_once";
    public static String completeDeepLinkUrlKey = "complete_deepLinkUrl";
    public static String referralCodeKey = "referral_code";
    public static String deepLinkActionKey = "deepLink_action";
    public static String isSecureKey = "is_secure";
    public static String isKeyguardSecureKey = "is_keygaurd_secure";
    public static String isFingerprintSecureKey = "is_fingerprint_secure";
    public static String allUserDetailsKey = "all_user_details";
    public static String deviceIdKey = "deviceId";
    public static String passwordChangeTokenKey = "password_change_token";
    public static String verifySetWithdrawalTokenKey = "verify_set_withdrawal_token";
    public static String verifyUnsetWithdrawalTokenKey = "verify_unset_withdrawal_token";
    public static String verifyWithdrawalRequestKey = "verify-withdrawal-request";
    public static String verificationSourceKey = "verification_source";
    public static String authTokenKey = "auth_token";
    public static String newFeatureMessageKey = "newFeatureMessageFromWeb";
    public static String kycSuccessKey = "kycSuccess";
    public static int requestTimeout = 30000;
    public static String moengageAppName = "";
    public static String packageName = "";
    public static String webviewStorageKey = "webview_storage";
    public static String authTokenStorageKey = "[FentaLin] AuthToken";
    public static String userDetailsStorageKey = "[FentaLin] UserDetails";

    /**
     * Null until onCreate runs, so getPref, putPref and removePref must not be called before then.
     */
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;

    // Preference keys and values are stored shifted by 17 and Base64-encoded.
    public static String decrypt(String value) {
        // Reverses encrypt: Base64-decodes to bytes, builds a string with the platform default
        // charset, then undoes the shift. Base64.DEFAULT decoding tolerates the trailing newline
        // that encodeToString adds.
        String string = new String(Base64.decode(value, Base64.DEFAULT));
        return FormUtils.caesarDecrypt(string, 17).toString();
    }

    private static String encrypt(String value) {
        // Applied to keys as well as values, so the same plain key must always encode to the same
        // stored key for reads, writes and removals to meet.
        return Base64.encodeToString(FormUtils.caesarShift(value, 17).toString().getBytes(), Base64.DEFAULT);
    }

    /**
     * A missing key falls back to "" and that default still goes through decrypt rather than being
     * returned directly.
     */
    public static String getPref(String key) {
        // Lookups use the encoded key, so entries written without putPref are not found here.
        return decrypt(prefs.getString(encrypt(key), ""));
    }

    public static void removePref(String key) {
        // apply updates the in-memory map at once and writes to disk asynchronously, so a getPref
        // right after sees the change even before it is persisted.
        prefs.edit().remove(encrypt(key)).apply();
    }

    public static void putPref(String key, String value) {
        prefs.edit().putString(encrypt(key), encrypt(value)).apply();
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Preferences and context are stored first, ahead of the SDK setup, so they are in place
        // before any activity, service or receiver of the app is created.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        appContext = this;
        moengageAppName = getResources().getString(R.string.app_name_in_moengage);
        packageName = getPackageName();

        // MoEngage is initialised from the built configuration before the token, message and
        // callback listeners are attached below.
        MoEngage.Builder builder = new MoEngage.Builder(this, getString(R.string.moengage_appid));
        builder.setSmallIcon(R.drawable.notification_icon_clevertap);
        builder.setLargeIcon(R.drawable.notification_big_ic);
        builder.optOutOfLifecycleCampaigns();
        MoEngage.initialize(builder.build());

        PushManager.getInstance().addTokenListener(new AdjustPushTokenListener());
        PushMessageListenerHolder.getInstance().setMessageListener(new PushNotificationListener());
        MoEHelper.getInstance(getApplicationContext()).addCallback(new NoOpCallback());

        // Adjust starts here in its production environment, before the tracker below is
        // registered, so every onResume and onPause call reaches an already configured SDK.
        AdjustConfig adjustConfig = new AdjustConfig(this, getString(R.string.adjust_token), AdjustConfig.ENVIRONMENT_PRODUCTION);
        // Adjust app secret (placeholder values)
        adjustConfig.setAppSecret(0L, 0L, 0L, 0L, 0L);
        Adjust.onCreate(adjustConfig);
        registerActivityLifecycleCallbacks(new ActivityTracker());
    }

    /**
     * Registered once for the whole process, so it sees every activity; only pause and resume do
     * work, the other callbacks are left empty.
     */
    private static final class ActivityTracker implements ActivityLifecycleCallbacks {
        private ActivityTracker() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }
    }
}
