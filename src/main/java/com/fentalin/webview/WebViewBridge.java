/*
 * Receives calls from page scripts through two @JavascriptInterface entry points and turns them
 * into native actions. handleIncomingEventFromWebview reads an event type string and hands it to
 * private helpers. These start activities, swap the fragment tagged "webview" for sign-in, sign-up
 * or KYC fragments, prompt for device credentials, or merge page data into stored preferences.
 * triggerAndroidClevertapEvent passes JSON parameters on to AnalyticsHelper. State is shared
 * through App preferences and static fields on MainActivity, so MainActivity.fragmentManager must
 * be set before fragment-swapping events arrive. Page-script calls arrive on a WebView background
 * thread, which is why the dialog paths post to the UI thread.
 */
package com.fentalin.webview;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fentalin.App;
import com.fentalin.MainActivity;
import com.fentalin.R;
import com.fentalin.bav.BavActivity;
import com.fentalin.bav.ManualBavActivity;
import com.fentalin.dialogs.AlertDialogHelper;
import com.fentalin.maintenance.MaintenanceAcrtivity;
import com.fentalin.auth.KycOnfidoFragment;
import com.fentalin.auth.ManualKycFragment;
import com.fentalin.auth.SignUpFragment;
import com.fentalin.auth.SignInFragment;
import com.fentalin.network.EventMapper;
import com.fentalin.security.AuthenticationScreen;
import com.fentalin.security.FingerprintAuthHandler;
import com.fentalin.security.ScreenLock;
import com.fentalin.services.FragmentHelper;
import com.fentalin.services.AnalyticsHelper;
import com.fentalin.services.UserSession;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewBridge {
    /**
     * Several helpers cast this to Activity for runOnUiThread, for results and for finish, so the
     * bridge must be built with an Activity, not an application context.
     */
    private Context context;

    public WebViewBridge(Context context){
        this.context = context;
    }

    @JavascriptInterface
    public void handleIncomingEventFromWebview(String type, String value) {
        // Matches type exactly and case-sensitively. An unknown type falls through with no action,
        // and a null type throws NullPointerException from the String switch. value is passed on
        // unparsed, and each helper decides whether it is JSON, a URI, a flag or plain text.
        switch (type){
            case "newFeatureMessage":
                // Dialog work must run on the UI thread. The try also catches a ClassCastException
                // when context is not an Activity, and the event is then dropped silently.
                try {
                    ((Activity) context).runOnUiThread(() -> showNewFeatureMessage(value));
                }catch (Exception e){

                }
                break;
            case "logout":
                logout();
                break;
            case "triggerSignin":
                triggerSignin(value);
                break;
            case "triggerSignup":
                triggerSignup(value);
                break;
            case "launchKycForm":
                launchKyc();
                break;
            case "launchBankDetailsForm":
                launchBankDetails();
                break;
            // Posted to the UI thread because showForceUpdate builds and shows a dialog.
            case "triggerForceUpdate":
                ((Activity) context).runOnUiThread(this::showForceUpdate);
                break;
            case "triggerAppUnderMaintenance":
                showMaintenance();
                break;
            case "enableDeviceSecurity":
                enableDeviceSecurity(value);
                break;
            case "toggleOtpListener":
                toggleOtpListener(value);
                break;
            case "launchUpiIntent":
                launchUpiIntent(value);
                break;
            case "launchShareIntent":
                shareText(value);
                break;
            case "updateAndroidPreferences":
                updatePreferences(value);
                break;
            case "launchManualBavForm":
                launchManualBav();
                break;
            case "launchManualKycForm":
                launchManualKyc();
                break;

        }
    }

    /**
     * Tracks the click with AnalyticsHelper before starting BavActivity, so the event is already
     * recorded even if the launch fails.
     */
    private void launchBankDetails() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("CTA Text", "ADD BANK DETAILS");
        AnalyticsHelper.trackEvent(context, "Add_Bank_Details_Clicked", map);
        Intent intent = new Intent(context, BavActivity.class);
        context.startActivity(intent);
    }

    /**
     * Hides the fragment tagged "webview" when present. It then adds KycOnfidoFragment to
     * fragment_container even if no webview fragment was found, whereas showSignIn and showSignUp
     * return early in that case.
     */
    private void launchKyc(){
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("CTA Text", "UPLOAD KYC DOCUMENTS");
        AnalyticsHelper.trackEvent(context, "Upload_KYC_Document_CTA_Clicked", map);
        Fragment frag = MainActivity.fragmentManager.findFragmentByTag("webview");
        if (frag != null) {
            FragmentTransaction transaction = MainActivity.fragmentManager.beginTransaction();
            transaction.hide(frag);
            transaction.commit();
        }
        FragmentHelper.addFragment(MainActivity.fragmentManager, R.id.fragment_container, new KycOnfidoFragment(), "onfido", true, true, false);
        // LastFragment must be copied from CurrentFragment before CurrentFragment is overwritten.
        // For example, CurrentFragment "X" becomes LastFragment "X", and CurrentFragment then
        // holds "Kyc".
        App.prefsEditor.putString("LastFragment", (App.prefs.getString("CurrentFragment", ""))).commit();
        App.prefsEditor.putString("CurrentFragment", "Kyc").commit();
    }

    /**
     * Follows the same sequence as launchKyc but adds ManualKycFragment. It records the same
     * analytics event and writes the same "Kyc" into CurrentFragment, so neither of these tells
     * the two routes apart.
     */
    private void launchManualKyc() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("CTA Text", "UPLOAD KYC DOCUMENTS");
        AnalyticsHelper.trackEvent(context, "Upload_KYC_Document_CTA_Clicked", map);
        Fragment frag = MainActivity.fragmentManager.findFragmentByTag("webview");
        if (frag != null) {
            FragmentTransaction transaction = MainActivity.fragmentManager.beginTransaction();
            transaction.hide(frag);
            transaction.commit();
        }
        FragmentHelper.addFragment(MainActivity.fragmentManager, R.id.fragment_container, new ManualKycFragment(), "manualkyc", true, true, false);
        App.prefsEditor.putString("LastFragment", (App.prefs.getString("CurrentFragment", ""))).commit();
        App.prefsEditor.putString("CurrentFragment", "Kyc").commit();
    }

    /**
     * Starts ManualBavActivity directly, with no analytics event, unlike launchBankDetails.
     */
    private void launchManualBav() {
        Intent intent = new Intent(context, ManualBavActivity.class);
        context.startActivity(intent);
    }

    /**
     * Wraps the text in a plain-text ACTION_SEND intent inside a chooser so the user picks the
     * target app. value is sent as given, including empty text.
     */
    private void shareText(String value){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, value);
        context.startActivity(Intent.createChooser(intent, "FentaLin"));
    }

    private void launchUpiIntent(String value) {
        if (value == null) {
            return;
        }
        Uri uri = Uri.parse(value.trim());
        if (uri.getScheme() == null || !uri.getScheme().equalsIgnoreCase("upi")) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // Started for a result on the hosting activity with request code 1, which comes back to
        // that activity's onActivityResult.
        androidx.core.app.ActivityCompat.startActivityForResult((Activity)context, intent, 1, null);
    }

    /**
     * Acts only on the exact string "true": it starts the SMS retriever through MainActivity, then
     * clears MainActivity.otpWebViewEnabled. Any other value does nothing, and null throws
     * NullPointerException.
     */
    private void toggleOtpListener(String type){
        if(type.equals("true")){
            MainActivity.startSmsRetriever((Activity)context);
            MainActivity.otpWebViewEnabled = false;
        }
    }

    private void enableDeviceSecurity(String value) {
        // Below Android M (API 23) the event is ignored.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // For "true", a stored keyguard flag of "false" opens the system new-password screen,
            // whose result returns with request code 111. Any other flag shows a credential prompt
            // with "yes". Any value other than "true" prompts with "no".
            if(value.equals("true")){
                if (App.getPref(App.isKeyguardSecureKey).equals("false")) {
                    ((Activity)context).startActivityForResult(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD), 111);
                }else{
                    promptDeviceCredential(ScreenLock.keyguardManager, "yes", "Enable authentication for FentaLin");
                }
            }else{
                promptDeviceCredential(ScreenLock.keyguardManager, "no", "Disable authentication for FentaLin");
            }
        }
    }

    /**
     * Builds the system confirm-credential intent first but uses it only when the fingerprint
     * preference is "false", passing it to AuthenticationScreen.launchDeviceCredential. Otherwise
     * AuthenticationScreen is started as an activity with launchmode "back" and a fade transition.
     * KeyguardManager returns a null intent when the device has no secure lock, and that null is
     * what the first path then receives.
     */
    private void promptDeviceCredential(KeyguardManager manager, String value, String message){
        Intent intent = manager.createConfirmDeviceCredentialIntent(context.getResources().getString(R.string.initial_lock_message), "");
        AuthenticationScreen screen = new AuthenticationScreen();
        Intent lockScreenIntent = new Intent(context, AuthenticationScreen.class);
        lockScreenIntent.putExtra("launchmode", "back");
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            // Set before either screen starts, so the flag is already true when the authentication
            // flow runs.
            FingerprintAuthHandler.lockToggleRequested = true;
        }
        if(App.getPref(App.isFingerprintSecureKey).equals("false")){
            screen.launchDeviceCredential(context, intent);
        }else {
            context.startActivity(lockScreenIntent);
            ((Activity) context).overridePendingTransition(R.anim.fadeout, R.anim.fadein);
        }
    }

    private void logout() {
        // Analytics, session clearing and the cached-email reset share one try block. A failure in
        // any step skips the steps after it and is only printed. showSignIn still runs afterwards
        // in every case.
        try {
            HashMap<String, Object> eventMap = new HashMap<>();
            eventMap.put("identity", UserSession.getUserEmail());
            AnalyticsHelper.trackEvent(context, "logout", eventMap);
            clearSession();
            UserSession.cachedEmail = "";
        }catch (Exception e){
            e.printStackTrace();
        }
        showSignIn();
    }

    // Merges the given JSON into the stored webview preferences, skipping placeholder values
    private class PreferencesUpdater implements Runnable{
        String json;
        PreferencesUpdater(String json) {
            this.json = json;
        }
        @Override
        public void run() {
            try {
                // Values are read with getString, which turns numbers, booleans and JSON null into
                // strings, so every merged value is stored as a string.
                JSONObject json = new JSONObject(this.json);
                JSONObject stored = getStoredPreferences();
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = json.getString(key);
                    // Skips the literal strings "null", "undefined" and "NaN", so such values
                    // never overwrite or add a key. For example, stored {"a":"1"} merged with
                    // {"a":"2","b":null} becomes {"a":"2"}.
                    if (!value.equals("null") && !value.equals("undefined") && !value.equals("NaN"))
                        stored.put(key, value);
                }
                // Writes the whole merged object back under one preference key. A JSONException
                // from either parse happens before this write, so the stored preferences stay
                // unchanged.
                App.putPref(App.webviewStorageKey, stored.toString());
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

    }

    private void updatePreferences(String value) {
        // An empty string is ignored, and null throws NullPointerException. run is called
        // directly, so the merge happens on the calling bridge thread rather than on a separate
        // one.
        if (value.equals(""))
            return;
        else {
            new PreferencesUpdater(value).run();
        }
    }

    private JSONObject getStoredPreferences() throws JSONException {
        // An unset preference, read as an empty string, yields an empty object. A stored string
        // that is not valid JSON throws JSONException, which PreferencesUpdater.run catches.
        if(App.getPref(App.webviewStorageKey).equals("")){
            return new JSONObject();
        }else {
            return new JSONObject(App.getPref(App.webviewStorageKey));
        }
    }

    /**
     * Removes the token, user-details and webview-storage preferences, skipping any that already
     * read as empty. Other keys, such as the deep-link URL and the new-feature id, are kept.
     */
    private void clearSession() {
        if (!App.getPref(App.authTokenKey).equals(""))
            App.removePref(App.authTokenKey);
        if (!App.getPref(App.allUserDetailsKey).equals(""))
            App.removePref(App.allUserDetailsKey);
        if (!App.getPref(App.webviewStorageKey).equals(""))
            App.removePref(App.webviewStorageKey);
    }

    @JavascriptInterface
    public void triggerAndroidClevertapEvent(String type, String eventName, String eventParamsString){
        try {
            JSONObject json = new JSONObject(eventParamsString);
            if(type.equals("userData")) {
                AnalyticsHelper.setUserAttributes(context, EventMapper.toMap(json));
            }else{
                AnalyticsHelper.trackEvent(context, eventName, EventMapper.toMap(json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns without adding SignUpFragment when no fragment is tagged "webview", so sign-up only
     * ever appears over that fragment. The hide is committed in its own transaction before the
     * add.
     */
    private void showSignUp(){
        Fragment f = MainActivity.fragmentManager.findFragmentByTag("webview");
        if(f == null){
            return;
        }
        FragmentTransaction transaction = MainActivity.fragmentManager.beginTransaction();
        transaction.hide(f);
        transaction.commit();
        FragmentHelper.addFragment(MainActivity.fragmentManager, R.id.fragment_container, new SignUpFragment(), "signup", true, true, false);
    }

    /**
     * Tracks Login_Clicked on every call, even when sign-in is already showing. A non-empty
     * deep-link URL replaces the stored one, while null or empty leaves any earlier value in
     * place.
     */
    private void triggerSignin(String deepLinkUrl){
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("screen_name", "Webview");
        map.put("app_name", App.moengageAppName);
        map.put("CTA", "LOGIN");
        AnalyticsHelper.trackEvent(context, "Login_Clicked", map);
        if(deepLinkUrl!=null && !deepLinkUrl.equals("")){
            App.putPref(App.completeDeepLinkUrlKey, deepLinkUrl);
        }
        // Checking the "signin" tag stops repeated events from stacking a second SignInFragment.
        if(MainActivity.fragmentManager.findFragmentByTag("signin")==null) {
            showSignIn();
        }
    }

    /**
     * Uses the same deep-link handling and duplicate guard as triggerSignin but sends no analytics
     * event.
     */
    private void triggerSignup(String deepLinkUrl){
        if(deepLinkUrl!=null && !deepLinkUrl.equals("")){
            App.putPref(App.completeDeepLinkUrlKey, deepLinkUrl);
        }
        if(MainActivity.fragmentManager.findFragmentByTag("signup")==null) {
            showSignUp();
        }
    }

    /**
     * Also reached from logout. If no fragment is tagged "webview", nothing is shown, and a logout
     * then only clears state.
     */
    private void showSignIn(){
        Fragment f = MainActivity.fragmentManager.findFragmentByTag("webview");
        if(f == null){
            return;
        }
        FragmentTransaction transaction = MainActivity.fragmentManager.beginTransaction();
        transaction.hide(f);
        transaction.commit();
        FragmentHelper.addFragment(MainActivity.fragmentManager, R.id.fragment_container, new SignInFragment(), "signin", true, true, false);
    }

    private void showMaintenance(){
        // Starts the maintenance screen on top; the current activity is not finished.
        context.startActivity(new Intent(context, MaintenanceAcrtivity.class));
    }

    /**
     * Must run on the UI thread. The dialog cannot be cancelled, so the user must choose: accept
     * opens the store listing built from this app's package name, and reject finishes the hosting
     * activity.
     */
    private void showForceUpdate(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.update_dialog_title));
        builder.setMessage(context.getResources().getString(R.string.update_dialog_message));
        builder.setPositiveButton(context.getResources().getString(R.string.update_dialog_acccept), (dialog, which) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" +context.getPackageName()));
            context.startActivity(intent);
        });
        builder.setNegativeButton(context.getResources().getString(R.string.update_dialog_reject), (dialog, which) -> ((Activity)context).finish());
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Expects a JSON object with string fields id, title, message and image; a missing field
     * throws JSONException and nothing is shown.
     */
    private void showNewFeatureMessage(String value){
        JSONObject json;
        try {
            json = new JSONObject(value);
            String id = json.getString("id");
            String title = json.getString("title");
            String message = json.getString("message");
            String image = json.getString("image");
            // The id is saved before the dialog opens, so a given id is shown at most once. A
            // repeated event with the stored id is ignored, while a new id replaces it and shows
            // its dialog.
            if(!App.getPref(App.newFeatureMessageKey).equals(id)) {
                App.putPref(App.newFeatureMessageKey, id);
                ((Activity) context).runOnUiThread(() -> {
                    new AlertDialogHelper().showAlert(context, title, message, image);
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
