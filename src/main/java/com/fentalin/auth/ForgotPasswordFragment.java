/*
 * Runs a two-step password reset inside one layout, where an email panel and an OTP panel take
 * turns being visible and setLoading swaps the form for a loader while a request is pending.
 * onCreate creates the API helper and registers a local broadcast receiver for the SMS action; the
 * receiver writes each message into the OTP field, and onDestroy unregisters it. Submit checks the
 * email and calls requestResetPassword. On success, the OTP panel is shown and the SMS retriever
 * and the static MainActivity flags are started. Reset checks that the OTP has six characters and
 * sends it with the email. Sign-up and sign-in remove this fragment by its tag through the static
 * MainActivity.fragmentManager and add the chosen screen, and onResume records this screen in
 * shared preferences.
 */
package com.fentalin.auth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fentalin.App;
import com.fentalin.MainActivity;
import com.fentalin.R;
import com.fentalin.callbacks.ResultCallback;
import com.fentalin.model.StatusResult;
import com.fentalin.services.AnalyticsHelper;
import com.fentalin.services.FragmentHelper;
import com.fentalin.services.UserApi;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Two-step password reset. Step one sends the email to request an OTP. Step two sends the email
 * and the OTP, then replaces this fragment (tag "forgotPassword") with ForgotPasswordVerifyFragment (tag
 * "ForgotPasswordVerify").
 */
public class ForgotPasswordFragment extends Fragment implements View.OnClickListener {
    Button signUpButton;
    Button signInButton;
    /**
     * Both panels sit in the same inflated view. Step one hides emailStep and shows otpStep, and
     * nothing in this class switches them back.
     */
    LinearLayout emailStep;
    LinearLayout otpStep;
    UserApi apiService;
    /**
     * Set from getActivity() in onCreate. The network callbacks use it to post toasts to the UI
     * thread, and most of them first check that it is not finishing or destroyed.
     */
    Activity activity;
    LocalBroadcastManager broadcastManager;
    private EditText otpInput;
    private EditText emailInput;
    private Button submitButton;
    private Button resetButton;
    private ImageView backButton;
    private RelativeLayout formLayout;
    private RelativeLayout loaderLayout;

    public ForgotPasswordFragment() {
        new MainActivity();
    }

    /**
     * Uses the given view's window token, so the view must be attached. requireNonNull throws
     * NullPointerException if the service lookup returns null, and activity must already be set by
     * onCreate.
     */
    private void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        Objects.requireNonNull(inputMethodManager).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Every id looked up here must exist in fragment_forgot_password, or the setOnClickListener
     * calls below throw NullPointerException. All five buttons share this fragment as listener,
     * and onClick tells them apart by id.
     */
    private void bindViews(View parentView) {
        submitButton = parentView.findViewById(R.id.submit);
        backButton = parentView.findViewById(R.id.ivBack);
        resetButton = parentView.findViewById(R.id.reset);
        signUpButton = parentView.findViewById(R.id.sign_up);
        signInButton = parentView.findViewById(R.id.sign_in);

        emailInput = parentView.findViewById(R.id.email_input);
        otpInput = parentView.findViewById(R.id.otp_input);

        emailStep = parentView.findViewById(R.id.forgot_first_scr);
        otpStep = parentView.findViewById(R.id.forgot_second_scr);

        formLayout = parentView.findViewById(R.id.rlForm);
        loaderLayout = parentView.findViewById(R.id.rlLoader);

        // Starts with the form visible and the loader hidden, so a recreated view never opens
        // stuck on the loader.
        setLoading(false);

        submitButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        signInButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    public static boolean isValidEmail(CharSequence target) {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    /**
     * Only the length is checked, not whether the characters are digits: "12345" is rejected with
     * the length toast, while "abc123" is sent.
     */
    private void verifyOtp() {
        String otp = otpInput.getText().toString();
        // The empty test comes first so that an empty field gets its own message instead of the
        // length message.
        if (otp.equals("")) {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "OTP field is empty", Toast.LENGTH_SHORT).show());
            }
            return;
        } else if (otp.length() != 6) {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "OTP length must be 6 digits", Toast.LENGTH_SHORT).show());
            }
            return;
        }

        Map<String, String> map = new HashMap<>();
        // The email is read again from the hidden email field. It still holds the text that passed
        // isValidEmail in step one.
        map.put("email", emailInput.getText().toString());
        map.put("otp", otpInput.getText().toString());
        JSONObject jsonObject = new JSONObject(map);

        // The loader stays up until onSuccess's delayed task or onFailure clears it.
        setLoading(true);
        apiService.resendResetPasswordRequest(getContext(), jsonObject, new ResultCallback() {
            @Override
            public void onSuccess(StatusResult message) {
                // new Handler() binds to the Looper of the thread running onSuccess, so that
                // thread must have one. The swap to the verify screen runs 500 ms later.
                new Handler().postDelayed(() -> {

                    // If no fragment carries the tag "forgotPassword", nothing is removed and the
                    // back stack is not popped, but the verify fragment is still added below.
                    Fragment auth_frg = MainActivity.fragmentManager.findFragmentByTag("forgotPassword");
                    if (auth_frg != null) {
                        FragmentTransaction trns_auth = MainActivity.fragmentManager.beginTransaction();
                        trns_auth.remove(auth_frg);
                        trns_auth.commitAllowingStateLoss();
                        MainActivity.fragmentManager.popBackStack();
                    }

                    FragmentHelper.addFragment(MainActivity.fragmentManager, R.id.fragment_container, new ForgotPasswordVerifyFragment(), "ForgotPasswordVerify", true, true, false);
                    setLoading(false);
                }, 500);
            }

            @Override
            public void onFailure(StatusResult error) {
                // When error is null or the activity is gone, nothing runs, so the loader stays
                // visible.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && error != null) {
                    activity.runOnUiThread(() -> {
                        setLoading(false);
                        Toast.makeText(activity, error.details, Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    private void setLoading(boolean isLoading) {

        if (isLoading) {
            formLayout.setVisibility(View.GONE);
            loaderLayout.setVisibility(View.VISIBLE);
        } else {
            formLayout.setVisibility(View.VISIBLE);
            loaderLayout.setVisibility(View.GONE);
        }
    }

    private void requestOtp() {
        // An address that fails validation only shows a toast, and no request is made.
        if (isValidEmail(emailInput.getText().toString()) == false) {
            Toast.makeText(getContext(), "Please Enter a valid email Address", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("email", emailInput.getText().toString());
            JSONObject jsonObject = new JSONObject(map);
            setLoading(true);
            apiService.requestResetPassword(getContext(), jsonObject, new ResultCallback() {
                @Override
                public void onSuccess(StatusResult message) {
                    // After 200 ms the OTP step replaces the email step and takes focus.
                    // awaitingOtpSms is set before listening starts, and otpListening after.
                    new Handler().postDelayed(() -> {
                        emailStep.setVisibility(View.GONE);
                        otpStep.setVisibility(View.VISIBLE);

                        otpInput.findFocus();
                        emailInput.clearFocus();
                        otpInput.requestFocus();
                        otpInput.setCursorVisible(true);
                        MainActivity.awaitingOtpSms = true;
                        MainActivity.startSmsRetriever(getActivity());
                        MainActivity.otpListening = true;
                        setLoading(false);
                    }, 200);
                }

                @Override
                public void onFailure(StatusResult error) {
                    // The toast is wrapped in a try, so an exception from getContext() or
                    // error.details is printed instead of being thrown on the UI thread.
                    activity.runOnUiThread(() -> {
                        setLoading(false);
                        try {
                            Toast.makeText(getContext(), error.details, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            });
        }
    }

    /**
     * Puts the whole broadcast text into the field unchanged. verifyOtp still requires it to be
     * exactly six characters.
     */
    public void fillOtp(String message) {
        otpInput.setText(message);
    }

    @Override
    public void onClick(View v) {
        // Compares the clicked view's id with each bound button's id in turn. An id matching none
        // of them does nothing.
        if (v.getId() == submitButton.getId()) {
            requestOtp();

        } else if (v.getId() == resetButton.getId()) {
            hideKeyboard(resetButton);
            verifyOtp();

        } else if (v.getId() == signUpButton.getId()) {
            // Same remove-by-tag, commit, pop sequence as after a verified OTP, followed by adding
            // the sign-up screen with the tag "signup".
            Fragment forgot_frg = MainActivity.fragmentManager.findFragmentByTag("forgotPassword");
            if (forgot_frg != null) {
                FragmentTransaction trns_forgot = MainActivity.fragmentManager.beginTransaction();
                trns_forgot.remove(forgot_frg);
                trns_forgot.commitAllowingStateLoss();
                MainActivity.fragmentManager.popBackStack();
            }
            FragmentHelper.addFragment(MainActivity.fragmentManager, R.id.fragment_container, new SignUpFragment(), "signup", true, true, false);

        } else if (v.getId() == signInButton.getId()) {
            // The analytics event is sent before the navigation, with this screen's name and the
            // CTA label.
            final HashMap<String, Object> map = new HashMap<>();
            map.put("screen_name", "ForgotPassword");
            map.put("app_name", App.moengageAppName);
            map.put("CTA", "SIGN IN");
            AnalyticsHelper.trackEvent(getContext(), "Login_Clicked", map);
            Fragment forgot_frg = MainActivity.fragmentManager.findFragmentByTag("forgotPassword");
            if (forgot_frg != null) {
                FragmentTransaction trns_forgot = MainActivity.fragmentManager.beginTransaction();
                trns_forgot.remove(forgot_frg);
                trns_forgot.commitAllowingStateLoss();
                MainActivity.fragmentManager.popBackStack();
            }
            FragmentHelper.addFragment(MainActivity.fragmentManager, R.id.fragment_container, new SignInFragment(), "signin", true, true, false);

        } else if (v.getId() == backButton.getId()) {
            // Hands back handling to the host activity, so the result depends on its back stack.
            getActivity().onBackPressed();
        }
    }

    /**
     * Ignores intents with no action, any other action, no extras or a null "message" extra. A
     * "message" extra that is not a String throws ClassCastException at the cast.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals("com.fentalin.sms.message.broadcast")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String message = (String) bundle.get("message");
                    if (message != null) {
                        fillOtp(message);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiService = new UserApi();
        activity = getActivity();

        // requireNonNull throws if the fragment is not yet attached to a context.
        Volley.newRequestQueue(Objects.requireNonNull(getContext()));
        broadcastManager = LocalBroadcastManager.getInstance(getContext());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.fentalin.sms.message.broadcast");
        // Registered in onCreate and unregistered in onDestroy, so the receiver outlives view
        // recreation and can call fillOtp while otpInput is bound.
        broadcastManager.registerReceiver(smsReceiver, intentFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        broadcastManager.unregisterReceiver(smsReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 runs requestOtp again whatever grantResults holds, which shows the email
        // toast again if the field is invalid.
        if (requestCode == 1) {
            requestOtp();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // CurrentFragment is read before it is overwritten on the next line. For example, arriving
        // from "signin" gives LastFragment "signin" and CurrentFragment "ForgotPassword". Each
        // commit() writes synchronously.
        App.prefsEditor.putString("LastFragment", App.prefs.getString("CurrentFragment", "")).commit();
        App.prefsEditor.putString("CurrentFragment", "ForgotPassword").commit();
    }
}
