/*
 * Hosts the app's web front end in a WebView and keeps the page's localStorage in step with values
 * the native side holds in preferences. When the activity is ready, the fragment finds and
 * configures the WebView. Configuring it navigates to the start or deep-link URL and pushes auth,
 * user and device values into storage. After the first page finishes, a one-second timer runs the
 * navigation a second time so that full https deep links can be handled. Local broadcasts can
 * later re-sync storage and fire DOM events into the page, and resuming the fragment re-sends the
 * screen-lock flag.
 */
package com.fentalin.auth;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fentalin.App;
import com.fentalin.BooleanConstants;
import com.fentalin.R;
import com.fentalin.services.AnalyticsHelper;
import com.fentalin.services.UserSession;
import com.fentalin.webview.WebViewBridge;

import im.delight.android.webview.AdvancedWebView;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends Fragment {
    private View rootView;
    public boolean timerStarted;
    /**
     * Every navigated URL starts with this value, and it also serves as the base URL of the blank
     * document loaded before the first navigation.
     */
    private String baseUrl = "https://m.fentalin.com/";
    private WebView webView;
    private AdvancedWebView advancedWebView;
    private TextView placeholderText;
    private View loadingView;
    /**
     * Counts page loads that reach 100% progress, which moves the loading screen from message to
     * message and finally hides it.
     */
    private int progressStep;
    private String[] loadingMessages = new String[]{"Getting updated prices...", "Fetching Market Data..."};
    /**
     * Cache-busting value in [0, 1), drawn again on each onActivityCreated and appended as the
     * random= query parameter.
     */
    private double randomValue;
    /**
     * Static, so a pending deep link path is shared by every instance; it is read from preferences
     * in onActivityCreated and used by loadInitialUrl.
     */
    public static String deepLinkPath = "";
    LocalBroadcastManager broadcastManager;
    /**
     * Appended directly after a path that has no query string; loadInitialUrl writes the '&' form
     * itself when the path already has one.
     */
    private String cacheBypassQuery = "?ngsw-bypass=true&random=";

    /**
     * The value is inserted as raw JavaScript inside JSON.stringify, so callers pass an expression
     * and not plain text. A string must arrive already quoted, while "94" or "true" becomes a
     * number or boolean and is then stored as its JSON text.
     */
    private void putLocalStorage(WebView webView, String key, String value) {
        try {
            webView.evaluateJavascript("localStorage.setItem('" + key + "',JSON.stringify(" + value + "));", null);
        } catch (Exception ex) {
            putLocalStorageViaUrl(webView, key, value);
        }
    }

    /**
     * Moves a pending auth token, and user details only when a token is pending, out of their
     * one-shot preferences and into the persisted storage JSON. It then replays every stored entry
     * into the page. With no pending token and no stored JSON, it returns before touching the
     * page.
     */
    private void syncPreferencesToWeb() throws JSONException {
        String webviewStorage = App.getPref(App.webviewStorageKey);
        JSONObject storageObject;

        if (webviewStorage.equals("")) {
            storageObject = new JSONObject();
        } else {
            storageObject = new JSONObject(webviewStorage);
        }

        if (!App.getPref(App.authTokenKey).equals("")) {
            // The token is wrapped in quotes so that putLocalStorage treats it as a JS string
            // literal; the user details pref is stored unwrapped.
            storageObject.put(App.authTokenStorageKey, "\"" + App.getPref(App.authTokenKey) + "\"");
            // The prefs are removed once merged, so a later sync finds nothing pending and replays
            // only the persisted copy.
            App.removePref(App.authTokenKey);
            if (!App.getPref(App.allUserDetailsKey).equals("")) {
                storageObject.put(App.userDetailsStorageKey, App.getPref(App.allUserDetailsKey));
                App.removePref(App.allUserDetailsKey);
            }

        } else {
            if (webviewStorage.equals("")) {
                return;
            }
        }

        App.putPref(App.webviewStorageKey, storageObject.toString());

        Iterator<String> keys = storageObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            // Each value is read back as text and evaluated as a JS expression, which is why the
            // token was stored with its quotes included.
            String value = storageObject.getString(key);
            putLocalStorage(advancedWebView, key, value);
        }
    }

    /**
     * Sends profile fields to analytics only when an auth token exists and session user data is
     * present. Missing fields default to empty strings, so a user with no names gets a Name of a
     * single space.
     */
    private void sendUserInfoToAnalytics() throws JSONException {
        String authToken = UserSession.getAuthToken();
        String countryCode = "";
        String first_name = "";
        String last_name = "";
        String name;
        String email = "";
        String fentalin_id = "";
        String phone = "";


        if (!authToken.equals("") && UserSession.getUserData() != null) {
            if (UserSession.getUserData().has("first_name")) {
                first_name = UserSession.getUserData().getString("first_name");
            }
            if (UserSession.getUserData().has("last_name")) {
                last_name = UserSession.getUserData().getString("last_name");
            }
            name = first_name + " " + last_name;
            if (UserSession.getUserData().has("email")) {
                email = UserSession.getUserData().getString("email");
            }
            if (UserSession.getUserData().has("fentalin_id")) {
                fentalin_id = UserSession.getUserData().getString("fentalin_id");
            }
            if (UserSession.getUserData().has("country_code")) {
                countryCode = UserSession.getUserData().getString("country_code");
            }
            if (UserSession.getUserData().has("mobile_number")) {
                phone = UserSession.getUserData().getString("mobile_number");
            }

            Map<String, Object> userAttributes = new HashMap<String, Object>();

            userAttributes.put("Name", name);
            userAttributes.put("first_name", first_name);
            userAttributes.put("last_name", last_name);
            userAttributes.put("Email", email);
            userAttributes.put("fentalin_id", fentalin_id);
            // The country code and number are concatenated without a separator; for example, "91"
            // and "98765" give "9198765".
            userAttributes.put("Phone", countryCode + phone);

            AnalyticsHelper.setUserAttributes(getContext(), userAttributes);
        }

    }

    /**
     * JSONObject.quote turns the URL into a JS string literal, and location.replace navigates
     * without keeping the current page in session history.
     */
    private void replaceLocation(String url) {
        advancedWebView.evaluateJavascript("window.location.replace(" + JSONObject.quote(url) + ");", null);
    }

    /**
     * Fallback path that runs the same script through a javascript: URL; a null WebView is ignored
     * here.
     */
    private void putLocalStorageViaUrl(WebView webView, String key, String value) {
        try {
            webView.loadUrl("javascript:" + "localStorage.setItem('" + key + "',JSON.stringify(" + value + "));");
        } catch (NullPointerException e) {
            
        }
    }

    /**
     * Handles the call-JavaScript broadcast: it re-syncs storage first so the page sees current
     * values, then dispatches the event. Intents with no action, no extras or no eventName are
     * ignored.
     */
    private BroadcastReceiver callJsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals("com.fentalin.calljavascript.broadcast")) {
                Bundle data = intent.getExtras();
                if (data != null) {
                    String eventName = (String) data.get("eventName");
                    String eventData = (String) data.get("eventData");

                    if (eventName != null) {
                        try {
                            syncPreferencesToWeb();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dispatchJsEvent(eventName, eventData);
                    }
                }
            }
        }
    };

    /**
     * Fires a 'dcxAndroidListener' CustomEvent on window with the name and data placed inside
     * single-quoted JS strings. A null eventData becomes the text 'null'. Nothing happens before
     * the WebView is bound.
     */
    public void dispatchJsEvent(String eventName, String eventData) {
        String eventCallJavascript =
                "javascript:" +
                        "window.dispatchEvent(new CustomEvent('dcxAndroidListener', " +
                        "{detail: {eventName: '" + eventName + "'," +
                        "eventData: '" + eventData +
                        "'}})" +
                        ");";
        if (advancedWebView != null) {
            advancedWebView.loadUrl(eventCallJavascript);
        }
    }

    /**
     * Clears the WebView cache, including disk files, and records a flag with a synchronous commit
     * so onActivityCreated does this only once per install.
     */
    public void clearWebCache() {
        advancedWebView.clearCache(true);
        App.prefsEditor.putBoolean("hasWebviewCacheBeenCleared", true).commit();
    }

    public double getRandomValue() {
        return randomValue;
    }

    /**
     * Lazily mirrors advancedWebView into the plain WebView field on first access.
     */
    public WebView getWebView() {
        if (webView == null) {
            setWebView(advancedWebView);
        }

        return webView;
    }

    /**
     * Binds the WebView from the activity layout when none is held yet, then runs the full
     * configuration, including the first navigation. It returns null if the activity is gone or
     * finishing.
     */
    public AdvancedWebView getAdvancedWebView() {
        if (advancedWebView == null) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                advancedWebView = getActivity().findViewById(R.id.webview);
                configureWebView();
            }
        }
        return advancedWebView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {
            // The receiver is registered before the hidden check, so a hidden fragment still
            // receives broadcasts; onDestroyView unregisters it.
            broadcastManager = LocalBroadcastManager.getInstance(getActivity());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.fentalin.calljavascript.broadcast");
            broadcastManager.registerReceiver(callJsReceiver, intentFilter);
        }

        // A hidden fragment skips all WebView setup, so advancedWebView can stay null until
        // getAdvancedWebView binds it.
        if (isHidden()) return;
        randomValue = Math.random();
        advancedWebView = null;
        advancedWebView = rootView.findViewById(R.id.webview);
        if (!App.prefs.getBoolean("hasWebviewCacheBeenCleared", false)) {
            clearWebCache();
        }
        if (getActivity() != null) {
            getActivity().findViewById(R.id.no_network_main);
           placeholderText = getActivity().findViewById(R.id.placeholder);
        }
        progressStep = 0;
        timerStarted = false;
        // Caches the stored deep link path here; loadInitialUrl clears the pref once it has been
        // used.
        deepLinkPath = App.getPref(App.deepLinkUrlKey);
        // Must come after the WebView lookup and deep-link read, because configureWebView
        // dereferences advancedWebView and navigates at once.
        configureWebView();
        try {
            sendUserInfoToAnalytics();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across view recreations, so the same WebView and its loaded
        // page are returned again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_webview, container, false);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(callJsReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (advancedWebView != null) {
            advancedWebView.onPause();
        }

        // Together with onResume, these prefs record which fragment is in front: empty while
        // paused, and "webview" while resumed, with the previous value moved to LastFragment.
        App.prefsEditor.putString("CurrentFragment", "").commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        syncLockscreenPreference();
        if (advancedWebView != null) {
            advancedWebView.onResume();
        }

        App.prefsEditor.putString("LastFragment", App.prefs.getString("CurrentFragment", "")).commit();
        App.prefsEditor.putString("CurrentFragment", "webview").commit();
    }

    /**
     * Navigates once per call and then writes the native values into storage. loadType 1 is the
     * call made during configuration and 2 is the call made after the first page finishes. A full
     * https deep link is taken only on type 2, so on type 1 it stays pending and nothing
     * navigates.
     */
    public void loadInitialUrl(int loadType) throws JSONException {
        if (!deepLinkPath.equals("")) {
            // A deep link that already carries a query string gets the bypass parameters appended with '&'
            if (deepLinkPath.matches(".*\\?.+=.+")) {
                // For example, "markets?coin=abc" becomes baseUrl +
                // "markets?coin=abc&ngsw-bypass=true&random=0.42", while "markets" falls to the
                // next branch and gets "?ngsw-bypass=true&random=0.42".
                replaceLocation(baseUrl + deepLinkPath + "&ngsw-bypass=true&random=" + randomValue);
            } else {
                replaceLocation(baseUrl + deepLinkPath + cacheBypassQuery + randomValue);
            }

            App.putPref(App.deepLinkUrlKey, "");
        } else {
            String completeDeepLinkUrl = App.getPref(App.completeDeepLinkUrlKey);
            if (!completeDeepLinkUrl.equals("")) {
                // A relative link such as "/trade/x?a=1" loses its leading slash so it joins
                // baseUrl without a double slash; no cache-bypass parameters are added.
                if (completeDeepLinkUrl.charAt(0) == '/') {
                    String deepLinkPathAndQuery = completeDeepLinkUrl.substring(1);
                    replaceLocation(baseUrl + deepLinkPathAndQuery);
                    App.putPref(App.completeDeepLinkUrlKey, "");
                } else if (completeDeepLinkUrl.contains("https://") && loadType == 2) {
                    Uri deepLinkUri = Uri.parse(completeDeepLinkUrl);
                    String deepLinkPath = deepLinkUri.getPath();
                    replaceLocation(baseUrl + deepLinkPath.replaceFirst("^/", "")
                            + (deepLinkUri.getEncodedQuery() == null ? "" : "?" + deepLinkUri.getEncodedQuery()));
                    App.putPref(App.completeDeepLinkUrlKey, "");
                }
            } else {
                replaceLocation(baseUrl + cacheBypassQuery + randomValue);
            }
        }
        syncPreferencesToWeb();
        JSONObject androidPreferences = new JSONObject();
        try {
            String versionCode = String.valueOf(94);
            androidPreferences.put("AndroidVersion", versionCode);
            // The version code is passed bare, so it is stored as the number 94, while the version
            // name below is quoted so it stays a string.
            putLocalStorage(advancedWebView, "AndroidVersion", versionCode);
            androidPreferences.put("[FentaLin] AndroidVersion", versionCode);
            putLocalStorage(advancedWebView, "[FentaLin] AndroidVersion", versionCode);

            String versionName = "1.0.002";
            androidPreferences.put("[FentaLin] androidVersionName", versionName);
            putLocalStorage(advancedWebView, "[FentaLin] androidVersionName", JSONObject.quote(versionName));
            androidPreferences.put("androidVersionName", versionName);
            putLocalStorage(advancedWebView, "androidVersionName", JSONObject.quote(versionName));
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Only the exact pref text "true" counts as a set screen lock; any other value, including
        // an empty one, gives false.
        androidPreferences.put("isScreenLockSet", App.getPref(App.isSecureKey).equals("true") ? true : false);
        putLocalStorage(advancedWebView, "isScreenLockSet", "" + App.getPref(App.isSecureKey).equals("true"));
        androidPreferences.put("androidApiVersion", Build.VERSION.SDK_INT);
        putLocalStorage(advancedWebView, "androidApiVersion", "" + Build.VERSION.SDK_INT);
        androidPreferences.put("[FentaLin] isScreenLockSet", App.getPref(App.isSecureKey).equals("true") ? true : false);
        putLocalStorage(advancedWebView, "[FentaLin] isScreenLockSet", "" + App.getPref(App.isSecureKey).equals("true"));
        androidPreferences.put("[FentaLin] androidApiVersion", Build.VERSION.SDK_INT);
        putLocalStorage(advancedWebView, "[FentaLin] androidApiVersion", "" + Build.VERSION.SDK_INT);
        // The combined JSON object is valid JS, so it is written whole as a single bundled entry
        // in addition to the separate keys.
        putLocalStorage(advancedWebView, "[FentaLin] AndroidPreferences", androidPreferences.toString());

        HashMap<String, Object> properties = new HashMap<>();
        String appVersion = "1.0.002";
        properties.put("version", appVersion);

        AnalyticsHelper.trackEvent(getContext(), "app-version", properties);
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void configureWebView() {
        // requireNonNull makes configuration throw if the fragment is not attached to an activity
        // or context.
        loadingView = Objects.requireNonNull(getActivity()).findViewById(R.id.loading);
        advancedWebView.getSettings().setAppCacheMaxSize(24 * 1024 * 1024);
        File appCache = Objects.requireNonNull(getContext()).getCacheDir();
        if (!appCache.exists()) {
            appCache.mkdirs();
        }
        advancedWebView.getSettings().setDatabaseEnabled(true);
        advancedWebView.getSettings().setAppCachePath(appCache.getPath());
        advancedWebView.getSettings().setAllowFileAccess(true);
        advancedWebView.getSettings().setAppCacheEnabled(true);
        advancedWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        advancedWebView.getSettings().setJavaScriptEnabled(true);
        advancedWebView.addJavascriptInterface(new WebViewBridge(getContext()), "Android");
        advancedWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        advancedWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        advancedWebView.getSettings().setSupportMultipleWindows(true);

        advancedWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        advancedWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        WebView.setWebContentsDebuggingEnabled(BooleanConstants.falseValue);

        // Loads an empty document under baseUrl before the real navigation; replaceLocation runs
        // script in whatever document is current.
        advancedWebView.loadDataWithBaseURL(baseUrl, "", "text/html", "utf-8", null);

        WebChromeClient webChromeClient = new WebChromeClient() {

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

                AdvancedWebView webView = new AdvancedWebView(getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

                transport.setWebView(webView);

                resultMsg.sendToTarget();

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                        Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        view.getContext().startActivity(externalIntent);
                        return true;
                    }
                });
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Only completed loads advance the step: the first completion changes nothing, the
                // second and third show the two messages, and the fourth and later hide the
                // loading view.
                if (newProgress == 100) {
                    if (progressStep == 1 && placeholderText != null) {
                        placeholderText.setText(loadingMessages[0]);
                    }
                    if (progressStep == 2 && placeholderText != null) {
                        placeholderText.setText(loadingMessages[1]);
                    }
                    if (progressStep >= 3) {
                        loadingView.setVisibility(View.GONE);
                    }
                    progressStep++;
                }
            }
        };

        advancedWebView.setWebChromeClient(webChromeClient);

        try {
            // The first navigation runs here, before the WebViewClient below is set.
            loadInitialUrl(1);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        advancedWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // timerStarted limits this to one run per onActivityCreated, so loadInitialUrl(2)
                // runs once, one second after the first finished page, and is not triggered by the
                // pages it loads itself.
                if (timerStarted == false) {
                    timerStarted = true;

                    new CountDownTimer(1000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            try {
                                loadInitialUrl(2);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                try {
                    // The Handler binds to the calling thread's looper, and the 200 ms delayed
                    // task is dropped if the fragment has detached by then.
                    Handler mainHandler = new Handler();
                    mainHandler.postDelayed(() -> {
                        if (getContext() == null) {
                            return;
                        }
                        try {
                            Intent myIntent = new Intent();
                            myIntent.setAction("com.fentalin.internet.connection.broadcast");
                            // Load errors are reported to the connection listener through a local
                            // broadcast carrying hideSnackbar set to true.
                            myIntent.putExtra("hideSnackbar", true);
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(myIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, 200);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Sends the lock flag as the event data text "true" or "false"; only the exact pref value
     * "true" gives "true".
     */
    public void syncLockscreenPreference() {
        if (App.getPref(App.isSecureKey).equals("true")) {
            dispatchJsEvent("toggleLockscreenPreference", "true");
        } else {
            dispatchJsEvent("toggleLockscreenPreference", "false");
        }
    }
}
