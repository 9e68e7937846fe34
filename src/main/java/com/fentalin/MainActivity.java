/*
 * Hosts one fragment container whose base screen is a web view fragment, with native sign-in,
 * sign-up, reset and verification fragments layered over it. onCreate first saves deep-link data
 * from the launching intent to preferences, then reads it back to choose a fragment to open after
 * a short delay. Connectivity broadcasts from a started service switch between the main and
 * no-internet layouts and are passed to the page as JavaScript events. SMS retriever messages have
 * their six-digit code routed to a fragment, the page or a local broadcast. Static fields expose
 * the fragment manager, web view fragment and OTP flags to other classes.
 */
package com.fentalin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fentalin.auth.ForgotPasswordFragment;
import com.fentalin.auth.DeeplinkVerifyFragment;
import com.fentalin.auth.ResetPasswordFragment;
import com.fentalin.auth.SignUpFragment;
import com.fentalin.auth.SignInFragment;
import com.fentalin.auth.WebViewFragment;
import com.fentalin.services.InternetConnectivityChecker;
import com.fentalin.services.FragmentHelper;
import com.fentalin.services.SmsRetrieverHelper;
import com.fentalin.services.FormUtils;
import com.google.android.material.snackbar.Snackbar;

import java.util.Objects;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate from getSupportFragmentManager; the SMS receiver, connectivity events
     * and back handling all go through it.
     */
    public static FragmentManager fragmentManager;
    /**
     * Replaced with a new instance on each reconnect in setConnectedView, and re-fetched by the
     * "webview" tag when the activity is restored.
     */
    public static WebViewFragment webViewFragment;
    /**
     * When true, onBackPressed finishes by calling removeWebView, which resets it after its
     * delayed cleanup.
     */
    public static boolean pendingWebViewRemoval = false;
    /**
     * Chooses where an SMS code goes when no OTP is awaited: false sends it to the page as an
     * "updateOtp" event, true sends a local broadcast.
     */
    public static boolean otpWebViewEnabled = true;
    /**
     * Takes precedence over otpWebViewEnabled. The first matching code is broadcast and filled
     * into the forgot-password fragment, then this flag clears, so later messages take the other
     * path.
     */
    public static boolean awaitingOtpSms = false;
    public static boolean otpListening = false;
    public static boolean loginAttempted = false;
    private Intent connectivityCheckIntent;
    private RelativeLayout mainScreenLayout;
    private RelativeLayout noInternetLayout;
    public RelativeLayout closeButtonLayout;
    public View loadingView;
    private FrameLayout fragmentContainer;
    Bundle savedInstanceState;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Set on the first back press at the root page and cleared 2000 ms later; a second press
     * inside that window opens the exit dialog.
     */
    boolean exitPending = false;
    private BroadcastReceiver smsReceiver;
    /**
     * hasConnection and connectionLost record the last applied state, so repeated broadcasts of
     * the same status do not redo the layout switch.
     */
    private boolean hasConnection = true;
    private boolean connectionLost = false;
    /**
     * deeplinkToken is filled in onCreate from the preference matching the deep-link page; an
     * empty token suppresses navigation.
     */
    private String deeplinkToken = "";
    private String referralCode = "";
    private String deeplinkPage = "";
    private Activity activity;
    private Snackbar snackbar;
    /**
     * Handles the connectivity service's local broadcast. A "connection" extra switches layouts
     * and informs the page. A "hideSnackbar" extra is checked separately, even when "connection"
     * is absent.
     */
    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            if (action.equals("com.fentalin.internet.connection.broadcast")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // bundle.get returns null for a missing key, which skips the connection
                    // handling entirely.
                    Boolean connection = (Boolean) bundle.get("connection");
                    if (connection != null) {
                        if (connection) {
                            // Acts only on a transition from disconnected, so a "true" broadcast
                            // while already connected does nothing, not even send an event.
                            if (!hasConnection) {
                                setConnectedView(true);
                                App.prefsEditor.putBoolean("hasConnection", true).apply();
                                hideNoNetworkView();
                                hasConnection = true;
                                connectionLost = false;
                                sendConnectivityEvent(true);
                            }
                        } else {
                            // The layout switch happens once per outage, but
                            // sendConnectivityEvent(false) below runs on every "false" broadcast.
                            if (!connectionLost) {
                                setConnectedView(false);
                                App.prefsEditor.putBoolean("hasConnection", false).apply();
                                hasConnection = false;
                                connectionLost = true;
                            }
                            sendConnectivityEvent(false);
                        }
                    }
                    Boolean hideSnackBar = (Boolean) bundle.get("hideSnackbar");
                    if (hideSnackBar != null) {
                        if (hideSnackBar) {
                            // Returns when no snackbar exists, which is harmless here because
                            // nothing follows in the method.
                            if (snackbar == null) return;
                            snackbar.dismiss();
                        }
                    }
                }
            }
        }
    };

    /**
     * Copies deep-link data from the launching intent into preferences so onCreate can read it
     * back. A "redirect-url" extra wins over URI data. Otherwise the URI is checked in order for
     * an "action" parameter, then a "page" parameter, then the withdrawal-request path. For
     * example, a query of action=reset_password&token=abc stores "reset_password" under the action
     * key and "abc" under the password-change token key.
     */
    private void handleDeepLink() {
        Intent intent = getIntent();
        if (intent == null) return;
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.containsKey("redirect-url")) {
            App.putPref(App.deepLinkUrlKey, bundle.getString("redirect-url"));
        } else {
            Uri data = intent.getData();
            if (data != null) {
                if (data.getQueryParameter("action") != null) {
                    String action = data.getQueryParameter("action");
                    App.putPref(App.deepLinkActionKey, action);
                    if (action != null && action.equals("reset_password")) {
                        String token = data.getQueryParameter("token");
                        App.putPref(App.passwordChangeTokenKey, token);
                    } else if (action != null && action.equals("verify_set_withdrawal_password")) {
                        String token = data.getQueryParameter("token");
                        App.putPref(App.verifySetWithdrawalTokenKey, token);
                    } else if (action != null && action.equals("verify_unset_withdrawal_password")) {
                        String token = data.getQueryParameter("token");
                        App.putPref(App.verifyUnsetWithdrawalTokenKey, token);
                    }

                } else if (data.getQueryParameter("page") != null) {
                    String page = data.getQueryParameter("page");
                    if (page.equals("Signup")) {
                        App.putPref(App.deepLinkActionKey, page);
                        // The referral code is stored only for Signup pages that carry one;
                        // otherwise the previously stored value stays.
                        if (data.getQueryParameter("referralCode") != null) {
                            String referralCode = data.getQueryParameter("referralCode");
                            App.putPref(App.referralCodeKey, referralCode);
                        }
                    } else if (page.equals("Signin")) {
                        App.putPref(App.deepLinkActionKey, page);
                    }
                } else if (data.getPath().equals("/verify-withdrawal-request")) {
                    App.putPref(App.deepLinkActionKey, "verify_withdrawal_request");

                    String token = data.getQueryParameter("token");
                    App.putPref(App.verifyWithdrawalRequestKey, token);
                }
            }
        }
    }

    /**
     * true shows the main screen and replaces the web view fragment with a new one; false shows
     * the no-internet layout. When the activity was restored from saved state, it skips the
     * fragment swap, so restored fragments are kept.
     */
    private void setConnectedView(boolean status) {
        if (status) {
            noInternetLayout.setVisibility(View.GONE);
            // On restore the fragment manager already holds the restored web view fragment, so
            // replacing it here would discard that state.
            if (fragmentContainer != null && savedInstanceState == null) {
                webViewFragment = new WebViewFragment();
                FragmentHelper.replaceFragment(fragmentManager, R.id.fragment_container, webViewFragment, "webview", false, false, false);
            }
            mainScreenLayout.setVisibility(View.VISIBLE);
        } else {
            mainScreenLayout.setVisibility(View.GONE);
            noInternetLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used for request codes 1001 and 1002; the result is handed to the fragment found by this
     * tag, and nothing happens when no such fragment exists.
     */
    private void forwardOnfidoResult(int requestCode, int resultCode, Intent data) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("onfido");
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts the Play services SMS retriever; matching messages arrive at the receiver set up in
     * registerSmsReceiver. It is static so fragments can call it with their activity. The returned
     * task is not observed.
     */
    public static void startSmsRetriever(Activity activity) {
        com.google.android.gms.auth.api.phone.SmsRetriever.getClient(activity).startSmsRetriever();
    }

    private void sendConnectivityEvent(boolean status) {
        // Runs pending transactions first so a web view fragment just committed by
        // setConnectedView is attached before the event is dispatched to it.
        fragmentManager.executePendingTransactions();
        webViewFragment.dispatchJsEvent("isInternetAvailable", String.valueOf(status));
    }

    private void exitApp() {
        // finishAffinity closes this task's activities, and System.exit then ends the process.
        finishAffinity();
        System.exit(0);
    }

    /**
     * Sends a back press to the main web view immediately. After 500 ms it removes the secondary
     * web view from the testMain layout, shows the main web view again, clears
     * pendingWebViewRemoval and hides the close button.
     */
    private void removeWebView() {
        final Handler handler = new Handler();
        handler.postDelayed(() -> {
            RelativeLayout relativeLayout = findViewById(R.id.testMain);
            relativeLayout.removeView(webViewFragment.getWebView());
            webViewFragment.setWebView(null);
            webViewFragment.getAdvancedWebView().setVisibility(View.VISIBLE);
            pendingWebViewRemoval = false;
            closeButtonLayout.setVisibility(View.GONE);
        }, 500);
        Objects.requireNonNull(webViewFragment.getAdvancedWebView()).onBackPressed();
    }

    private void hideNoNetworkView() {
        Handler handler = new Handler();
        // Uses the activity field set in onCreate; the 800 ms delay lets the main screen appear
        // before the overlay is hidden.
        handler.postDelayed(() -> activity.findViewById(R.id.no_network_main).setVisibility(View.GONE), 800);
    }

    private void startConnectivityService() {
        connectivityCheckIntent = new Intent(this, InternetConnectivityChecker.class);
        // The service receives this activity's class name as an extra.
        connectivityCheckIntent.putExtra(InternetConnectivityChecker.activityNameKey, MainActivity.class.getName());
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        // The service is started only while the process is in the foreground, because starting a
        // background service from a non-foreground app throws on newer Android versions.
        if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            startService(connectivityCheckIntent);
        }
    }

    /**
     * Builds the SMS retriever receiver and registers it through SmsRetrieverHelper; onDestroy
     * unregisters it the same way.
     */
    private void registerSmsReceiver() {
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Intent i = new Intent();
                i.setAction("com.fentalin.sms.message.broadcast");
                if (Objects.requireNonNull(intent.getAction()).equalsIgnoreCase("com.google.android.gms.auth.api.phone.SMS_RETRIEVED")) {
                    String message = intent.getStringExtra(com.google.android.gms.auth.api.phone.SmsRetriever.EXTRA_SMS_MESSAGE);
                    // The retriever's timeout comes with no message.
                    if (message == null) return;
                    // Splits on single spaces, so a code must stand alone as a word. For "Your
                    // code is 482913", the fourth word matches, but "482913." with a trailing
                    // period would not.
                    String[] elements = message.split(" ");
                    for (String s : elements) {
                        // first six-digit word is taken as the OTP
                        String pattern = "\\d{6}";
                        if (Pattern.matches(pattern, s)) {
                            // When a code is awaited, it goes both to local listeners and to the
                            // forgot-password fragment if that fragment is present.
                            if (MainActivity.awaitingOtpSms) {
                                try {
                                    i.putExtra("message", s);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                ForgotPasswordFragment forgotPasswordFragment = (ForgotPasswordFragment) fragmentManager.findFragmentByTag("forgotPassword");
                                if (forgotPasswordFragment != null) forgotPasswordFragment.fillOtp(s);
                                awaitingOtpSms = false;
                                return;
                            }
                            // With no code awaited, only the first matching word is used, sent
                            // either to the page or as a local broadcast, and the loop returns.
                            if (!otpWebViewEnabled) {
                                MainActivity.webViewFragment.dispatchJsEvent("updateOtp", s);
                            } else {
                                i.putExtra("message", s);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(i);
                            }
                            return;
                        }
                    }
                }
            }
        };
        asContext();
        SmsRetrieverHelper.registerSmsReceiver(this, smsReceiver);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        mainScreenLayout = findViewById(R.id.rlMainScreen);
        noInternetLayout = findViewById(R.id.rlNoInternet);
        mainScreenLayout.setVisibility(View.VISIBLE);
        noInternetLayout.setVisibility(View.GONE);
        loadingView = findViewById(R.id.loading);
        loadingView.setVisibility(View.GONE);

        closeButtonLayout = findViewById(R.id.closeButtonView);
        fragmentContainer = findViewById(R.id.fragment_container);

        View rlNoInternet = findViewById(R.id.no_network_main);
        // Consumes every touch on the no-network overlay so taps do not reach the views
        // underneath.
        rlNoInternet.setOnTouchListener((v, event) -> true);

        // This instance is the one onCreate adds under the "webview" tag, unless the activity is
        // being restored.
        webViewFragment = new WebViewFragment();

    }

    /**
     * Runs after 100 ms so the web view fragment added in onCreate can be found by its tag; if it
     * is still absent, nothing opens. The reset branch tests the action argument, while Signin and
     * Signup test the deeplinkPage field. For a verify_set_withdrawal_password link, onCreate
     * passes "DeeplinkVerify", neither page name matches, and the last branch passes that page
     * string as the fragment's "action" argument.
     */
    private void navigateToDeeplinkFragment(String action) {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            Fragment webViewTagFragment = fragmentManager.findFragmentByTag("webview");
            if (webViewTagFragment == null) return;
            // The web view fragment is hidden, not removed, so back handling can show it again.
            fragmentManager.beginTransaction().hide(webViewTagFragment).commit();
            if (action.equals("reset_password") && !deeplinkToken.isEmpty()) {
                Fragment resetPasswordFragment = new ResetPasswordFragment();
                Bundle args = new Bundle();
                args.putString("token", deeplinkToken);
                resetPasswordFragment.setArguments(args);
                FragmentHelper.addFragment(fragmentManager, R.id.fragment_container, resetPasswordFragment, "Resetpassword", true, true, false);
            } else if (deeplinkPage.equals("Signin")) {
                Fragment signInFragment = new SignInFragment();
                FragmentHelper.addFragment(fragmentManager, R.id.fragment_container, signInFragment, "signin", true, true, false);
            } else if (deeplinkPage.equals("Signup")) {
                Fragment signUpFragment = new SignUpFragment();
                Bundle args = new Bundle();
                args.putString("referralCode", referralCode);
                signUpFragment.setArguments(args);
                FragmentHelper.addFragment(fragmentManager, R.id.fragment_container, signUpFragment, "signup", true, true, false);
            } else if (action.equals("DeeplinkVerify")) {
                Fragment deeplinkVerifyFragment = new DeeplinkVerifyFragment();
                Bundle args = new Bundle();
                args.putString("token", deeplinkToken);
                args.putString("action", deeplinkPage);
                deeplinkVerifyFragment.setArguments(args);
                FragmentHelper.addFragment(fragmentManager, R.id.fragment_container, deeplinkVerifyFragment, "DeeplinkVerify", true, true, false);
            }
        }, 100);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results return before super and before any case, so for request 101 the else
        // branch sees only result codes other than OK and CANCELED, and cancelled 1001 and 1002
        // results are not forwarded.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // On RESULT_OK, which the credential screen reports without data, the stored lock
            // preference flips. Otherwise the current value is re-sent unchanged so the page
            // stays in sync.
            case 101: {
                if (resultCode == RESULT_OK) {
                    if (App.getPref(App.isSecureKey).equals("true")) {
                        App.putPref(App.isSecureKey, "false");
                        webViewFragment.dispatchJsEvent("toggleLockscreenPreference", "false");
                    } else {
                        App.putPref(App.isSecureKey, "true");
                        webViewFragment.dispatchJsEvent("toggleLockscreenPreference", "true");
                    }
                } else {
                    if (App.getPref(App.isSecureKey).equals("true")) {
                        webViewFragment.dispatchJsEvent("toggleLockscreenPreference", "true");
                    } else {
                        webViewFragment.dispatchJsEvent("toggleLockscreenPreference", "false");
                    }
                }
                break;
            }
            // Sets the lock preference directly from the outcome, where request 101 flips it, and
            // shows a toast.
            case 111: {
                if (resultCode == RESULT_OK) {
                    App.putPref(App.isSecureKey, "true");
                    webViewFragment.dispatchJsEvent("toggleLockscreenPreference", "true");
                    Toast.makeText(this, "Lockscreen enabled", Toast.LENGTH_SHORT).show();
                } else {
                    App.putPref(App.isSecureKey, "false");
                    webViewFragment.dispatchJsEvent("toggleLockscreenPreference", "false");
                    Toast.makeText(this, "Lockscreen disabled", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            // Request 1 is started by permission request 15 with a file chooser. The chosen URI is
            // forwarded on a local broadcast; if data is null, the exception is caught and only
            // logged.
            case 1: {
                if (resultCode == RESULT_OK) {
                    try {
                        Uri uri = data.getData();
                        Intent intent = new Intent();
                        intent.setAction("com.fentalin.kycfragment.broadcast");
                        intent.putExtra("uri", uri);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            // Request 2 is started by permission request 16 with the image picker, and is
            // forwarded like request 1 on its own action.
            case 2: {
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    try {
                        Intent intent = new Intent();
                        intent.setAction("com.fentalin.bankdetails.broadcast");
                        intent.putExtra("uri", uri);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            // Request 3 carries no payload; listeners get only a signal that the camera step
            // returned OK.
            case 3: {
                if (resultCode == RESULT_OK) {
                    Intent i = new Intent();
                    i.setAction("com.fentalin.kycfragment.camera.broadcast");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                }
                break;
            }
            case 1001:
            case 1002:
                forwardOnfidoResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        SharedPreferences prefs = App.prefs;
        // Both names default to empty when the keys are absent, so every name comparison below
        // fails.
        String currentFragment = prefs.getString("CurrentFragment", "");
        String lastFragment = prefs.getString("LastFragment", "");
        try {
            if (webViewFragment == null) return;
            // While a deep-link path is set, back only sends the page to the site root with a
            // fresh random query value and clears the path.
            if (!WebViewFragment.deepLinkPath.equals("")) {
                webViewFragment.getAdvancedWebView().loadUrl("javascript:window.location.replace('https://m.fentalin.com" + "/?random=" + webViewFragment.getRandomValue() + "');");
                WebViewFragment.deepLinkPath = "";
                return;
            } else if (fragmentManager.getBackStackEntryCount() > 1) {
                super.onBackPressed();
                Fragment webViewTagFragment = fragmentManager.findFragmentByTag("webview");
                if (currentFragment == null || lastFragment == null) return;
                // Signin recorded twice in a row means two entries belong to sign-in, so the
                // fragment is removed and one more entry is popped.
                if (currentFragment.equals("Signin") && lastFragment.equals("Signin")) {
                    Fragment signinFragment = fragmentManager.findFragmentByTag("signin");
                    if (signinFragment != null) {
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.remove(signinFragment);
                        ft.commit();
                        fragmentManager.popBackStack();
                    }
                }
                // Moving between the listed native screens re-shows the hidden web view fragment
                // underneath.
                if ((currentFragment.equals("Signin") ||
                        currentFragment.equals("SignUp") ||
                        currentFragment.equals("ForgotPassword") ||
                        currentFragment.equals("SignUpVerify") ||
                        currentFragment.equals("Resetpassword") ||
                        currentFragment.equals("ForgotPasswordVerify") ||
                        currentFragment.equals("DeeplinkVerify") ||
                        currentFragment.equals("Kyc") ||
                        currentFragment.equals("BankDetailsFirst") ||
                        currentFragment.equals("BankDetails")) &&
                        (lastFragment.equals("Signin") ||
                        lastFragment.equals("SignUp") ||
                        lastFragment.equals("ForgotPassword") ||
                        lastFragment.equals("SignUpVerify") ||
                        lastFragment.equals("Resetpassword") ||
                        lastFragment.equals("ForgotPasswordVerify") ||
                        lastFragment.equals("DeeplinkVerify") ||
                        currentFragment.equals("Kyc") ||
                        lastFragment.equals("webview") ||
                        currentFragment.equals("BankDetailsFirst") ||
                        currentFragment.equals("BankDetails")) && webViewTagFragment != null) {
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.show(webViewTagFragment);
                    ft.commit();
                }
                // The KYC success flag is removed right after routing the page, so this runs once
                // per success. The delayed runnable uses commitAllowingStateLoss because the
                // activity may have saved its state within the 1500 ms.
                if (!App.getPref(App.kycSuccessKey).equals("") &&
                        App.getPref(App.kycSuccessKey).equals("true")) {
                    webViewFragment.dispatchJsEvent("changeRoute", "other-links");
                    App.removePref(App.kycSuccessKey);

                    final Handler handler = new Handler();
                    if (webViewTagFragment != null) {
                        Runnable runnableCode = () -> {
                            if (currentFragment.equals("BankDetails") && lastFragment.equals("BankDetailsFirst")) {
                                Fragment bankDetailsFragment = fragmentManager.findFragmentByTag("BankDetails");
                                if (bankDetailsFragment != null) {
                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    ft.remove(bankDetailsFragment);
                                    ft.commitAllowingStateLoss();
                                }
                                Fragment bankDetailsFirstFragment = fragmentManager.findFragmentByTag("BankDetailsFirst");
                                if (bankDetailsFirstFragment != null) {
                                    FragmentTransaction ft = fragmentManager.beginTransaction();
                                    ft.remove(bankDetailsFirstFragment);
                                    ft.commitAllowingStateLoss();
                                }
                            }
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.show(webViewTagFragment);
                            ft.commitAllowingStateLoss();
                            FormUtils.hideKeyboard(MainActivity.this);
                        };
                        try {
                            handler.postDelayed(runnableCode, 1500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else if (fragmentManager.getBackStackEntryCount() == 1) {
                try {
                    if (webViewFragment.getAdvancedWebView() != null) {
                        if (webViewFragment.getAdvancedWebView().getUrl().contains("random=")) {
                            if (exitPending) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle(getResources().getString(R.string.exit_dialog_title));
                                builder.setMessage(getResources().getString(R.string.exit_dialog_message));

                                builder.setPositiveButton("Yes", (dialog, id) -> exitApp());

                                builder.setNegativeButton("No", null);
                                builder.setCancelable(false);
                                builder.show();
                                return;

                            } else {
                                exitPending = true;
                                Handler handler = new Handler();
                                Runnable runnable = () -> exitPending = false;
                                handler.postDelayed(runnable, 2000);

                            }
                        } else {
                            if (webViewFragment.getAdvancedWebView().canGoBack()) {
                                webViewFragment.getAdvancedWebView().goBack();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs after any branch that did not return early, including the root-page and
            // deep-link cases.
            if (pendingWebViewRemoval) removeWebView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before deeplinkPage and referralCode are read below, so those reads see values
        // from this launch's intent.
        handleDeepLink();

        setContentView(R.layout.activity_main);

        // Kept for setConnectedView, which skips its fragment replace when this is non-null.
        this.savedInstanceState = savedInstanceState;

        startConnectivityService();
        // Registered through the application context, and onDestroy unregisters through the same
        // context.
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentalin.internet.connection.broadcast");
        localBroadcastManager.registerReceiver(connectionReceiver, intentFilter);

        activity = this;

        // getPref is relied on to return non-null here, since equals and isEmpty are called on
        // these values without null checks.
        deeplinkPage = App.getPref(App.deepLinkActionKey);
        referralCode = App.getPref(App.referralCodeKey);

        initViews();

        AppSignatureHelper appSignatureHelper = new AppSignatureHelper(this);

        appSignatureHelper.getAppSignatureHashes();
        registerSmsReceiver();

        fragmentManager = getSupportFragmentManager();
        if (fragmentContainer != null) {
            // On restore, the fragment is reused by tag and deep-link navigation is skipped, so a
            // link is not opened again after recreation.
            if (savedInstanceState != null) {
                webViewFragment = (WebViewFragment) fragmentManager.findFragmentByTag("webview");
                return;
            }
            // Added rather than replaced, under the "webview" tag that back handling, deep-link
            // navigation and restore all look up.
            FragmentHelper.addFragment(fragmentManager, R.id.fragment_container, webViewFragment, "webview", false, true, false);

            // Check if there's a deep link which redirects to reset password
            if (deeplinkPage.equals("reset_password")) {
                // Reset navigation needs a token; an empty one leaves the web view as the only
                // screen.
                deeplinkToken = App.getPref(App.passwordChangeTokenKey);
                if (!deeplinkToken.isEmpty()) {
                    navigateToDeeplinkFragment("reset_password");
                }
            } else if (deeplinkPage.equals("Signin")) {
                navigateToDeeplinkFragment("Signin");
            } else if (deeplinkPage.equals("Signup")) {
                navigateToDeeplinkFragment("Signup");
            } else if (deeplinkPage.equals("verify_set_withdrawal_password")) {
                deeplinkToken = App.getPref(App.verifySetWithdrawalTokenKey);
                if (!deeplinkToken.isEmpty()) {
                    navigateToDeeplinkFragment("DeeplinkVerify");
                }
            } else if (deeplinkPage.equals("verify_unset_withdrawal_password")) {
                deeplinkToken = App.getPref(App.verifyUnsetWithdrawalTokenKey);
                if (!deeplinkToken.isEmpty()) {
                    navigateToDeeplinkFragment("DeeplinkVerify");
                }
            } else if (deeplinkPage.equals("verify_withdrawal_request")) {
                deeplinkToken = App.getPref(App.verifyWithdrawalRequestKey);
                if (!deeplinkToken.isEmpty()) {
                    navigateToDeeplinkFragment("DeeplinkVerify");
                }
            }
        }
    }

    /**
     * connectionReceiver is unregistered through the application context, matching its
     * registration. smsReceiver is registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(connectionReceiver);
        try {
            if (connectivityCheckIntent != null) {
                // Stops the connectivity service started in onCreate.
                stopService(connectivityCheckIntent);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (smsReceiver != null) {
            SmsRetrieverHelper.unregisterSmsReceiver(this, smsReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        onBackPressed();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 15: {
                // Grant triggers a chooser for any openable file type, and its result comes back
                // as request 1.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, 1);
                }
                break;
            }
            case 16: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Grant opens the external image picker, and its result comes back as request
                    // 2.
                    startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
                }
                break;
            }
            case 18: {
                // Broadcasts whether or not permission 18 was granted; the grant results are not
                // checked here.
                Intent intent = new Intent();
                intent.setAction("com.fentalin.app.permission.camera.broadcast");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                break;
            }
        }
    }

    public Context asContext() {
        return this;
    }

    /**
     * Static receiver that reaches the activity only through the static webViewFragment field, so
     * it does nothing before a fragment exists. The actions "profile" and "deposit" replace the
     * page location with that path on the site, and other actions are ignored.
     */
    public static class BAVListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (webViewFragment == null) return;
            if (webViewFragment.getAdvancedWebView() != null) {
                if (intent.getAction().equals("profile")) {
                    webViewFragment.getAdvancedWebView().loadUrl("javascript:window.location.replace('" + "https://m.fentalin.com/" + "profile');");
                } else if (intent.getAction().equals("deposit")) {
                    webViewFragment.getAdvancedWebView().loadUrl("javascript:window.location.replace('" + "https://m.fentalin.com/" + "deposit');");
                }
            }

        }
    }
}
