/*
 * Runs the code-verification step of sign-up: the user enters a six-character email code and a
 * six-character SMS code, and the registration is sent to the server with both. onCreateView
 * copies the registration fields from the arguments, and bindViews starts a resend countdown for
 * each code and wires the buttons. Submit runs verifyOtps, then submitVerification, which calls
 * UserApi.registerUser. On success it parses the response, saves the auth token and user JSON into
 * the webview storage preference, sets analytics user attributes and calls finishSignUp, which
 * reveals the fragment tagged "webview" and removes this screen. Each resend link calls
 * registerUser with a "purpose" value and is counted, so that after the third click it is not
 * re-enabled. activity is set in onAttach, and authService is set in onActivityCreated; both are
 * used from click handlers and callbacks.
 */
package com.fentalin.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fentalin.App;
import com.fentalin.MainActivity;
import com.fentalin.R;
import com.fentalin.callbacks.ResultCallback;
import com.fentalin.model.StatusResult;
import com.fentalin.services.AnalyticsHelper;
import com.fentalin.services.FormUtils;
import com.fentalin.services.UserApi;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpOtpFragment extends Fragment {
    /**
     * Registration fields copied from the arguments and sent unchanged in every request this
     * screen makes.
     */
    private String countrySN = "";
    private String email = "";
    private String firstName = "";
    private String lastName = "";
    private String password = "";
    private String phoneNumber = "";
    private String referral = "";
    /**
     * Trimmed codes captured by verifyOtps at each submit and read by submitVerification.
     */
    private String emailOtp = "";
    private String phoneOtp = "";

    /**
     * Set only when the attached context is an Activity. It is used for toasts, for reaching the
     * UI thread and for the finishing or destroyed checks before a snackbar.
     */
    Activity activity = null;
    private UserApi authService;

    private RelativeLayout loaderLayout;
    private RelativeLayout formLayout;
    private TextView subtitleTextview;
    private EditText emailOtpText;
    private EditText phoneOtpText;
    private TextView emailResendOtp;
    private TextView resendPhoneOtp;
    private Button submitButton;
    private ImageView backImg;

    private CoordinatorLayout coordinatorLayout;

    /**
     * Clicks on each resend link, raised before the request is sent. A timer's onFinish compares
     * the count with 3, so after the third click the link stays disabled.
     */
    private int emailCount = 0;
    private int phoneCount = 0;

    /**
     * Starts the countdown and greys out the link before the request, so a second click cannot
     * fire while it runs; the body carries no codes, only the registration fields and purpose
     * "resend_phone_otp".
     */
    private void resendSmsOtp() throws JSONException {
        // sms otp
        startResendTimer("sms_otp");
        resendPhoneOtp.setEnabled(false);
        resendPhoneOtp.setTextColor(activity.getResources().getColor(R.color.grey_medium));

        JSONObject payload = new JSONObject();
        payload.put("country_short_name", countrySN);
        payload.put("email", email);
        payload.put("first_name", firstName);
        payload.put("last_name", lastName);
        payload.put("password", password);
        payload.put("phone_number", phoneNumber);
        payload.put("referral", referral);
        payload.put("purpose", "resend_phone_otp");

        authService.registerUser(getContext(), payload,
                new ResultCallback() {

                    @Override
                    public void onSuccess(StatusResult result) {
                        String message = result.message;
                        // Even a success callback is reported as an error when the message is null
                        // or empty, or when success is false; the snackbar is shown only while the
                        // activity is alive.
                        if (message == null || message.isEmpty() || !result.success) {
                            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                showErrorSnackbar(
                                        activity);
                            }
                        }
                    }


                    @Override
                    public void onFailure(StatusResult result) {
                        showResponseError(result);
                    }
                });
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Loader and form swap visibility, so exactly one of them shows after each call.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            loaderLayout.setVisibility(View.VISIBLE);
            formLayout.setVisibility(View.GONE);
        } else {
            loaderLayout.setVisibility(View.GONE);
            formLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule as the SMS resend success path; the lifecycle check happens inside
     * showErrorSnackbar.
     */
    private void handleResendResponse(StatusResult result) {
        String message = result.message;
        if (message == null || message.isEmpty() || !result.success) {
            showErrorSnackbar(activity);
        }
    }

    /**
     * The parameter shadows the field. The fixed message is posted to the UI thread only when that
     * activity is neither finishing nor destroyed.
     */
    private void showErrorSnackbar(Activity activity) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(() -> {
                Snackbar snackbarError = Snackbar.make(coordinatorLayout, "Something went wrong. Try after sometime.", Snackbar.LENGTH_LONG);
                snackbarError.show();
            });
        }
    }

    private void startResendTimer(final String otpType) {
        // Each call makes its own independent timer that lasts App.requestTimeout milliseconds and
        // ticks every second; an otpType other than "email_otp" or "sms_otp" updates nothing.
        new CountDownTimer(App.requestTimeout, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (otpType.equals("email_otp")) {
                    emailResendOtp.setText("Resend in " + FormUtils.formatDuration(millisUntilFinished));

                } else if (otpType.equals("sms_otp")) {
                    resendPhoneOtp.setText("Resend in " + FormUtils.formatDuration(millisUntilFinished));

                }
            }

            @Override
            public void onFinish() {
                // onFinish can fire after the fragment has been detached, so without a context the
                // link is left as it is.
                if (getContext() != null) {
                    if (otpType.equals("email_otp")) {
                        // The link is re-enabled, in orange, only while fewer than three resends
                        // of this kind have been clicked. From the third click on it stays disabled
                        // and grey, though its text still returns to "Resend".
                        if (emailCount < 3) {
                            emailResendOtp.setEnabled(true);
                            emailResendOtp.setTextColor(getResources().getColor(R.color.color_orange_button));
                        } else {
                            emailResendOtp.setTextColor(getContext().getResources().getColor(R.color.grey_medium));
                        }
                        emailResendOtp.setText("Resend");
                    } else if (otpType.equals("sms_otp")) {
                        if (phoneCount < 3) {
                            resendPhoneOtp.setEnabled(true);
                            resendPhoneOtp.setTextColor(getResources().getColor(R.color.color_orange_button));
                        } else {
                            resendPhoneOtp.setTextColor(getContext().getResources().getColor(R.color.grey_medium));
                        }
                        resendPhoneOtp.setText("Resend");
                    }
                }
            }
        }.start();
    }

    /**
     * Lengths are checked after trimming, email first: "12345" gets "Enter correct email otp", and
     * any six characters pass, since the content is not checked. The JSONException can only come
     * from submitVerification.
     */
    private void verifyOtps() throws JSONException {
        emailOtp = emailOtpText.getText().toString().trim();
        phoneOtp = phoneOtpText.getText().toString().trim();

        if (emailOtp.length() == 0) {
            Toast.makeText(activity, "Enter email otp", Toast.LENGTH_SHORT).show();
        } else if (emailOtp.length() != 6) {
            Toast.makeText(activity, "Enter correct email otp", Toast.LENGTH_SHORT).show();
        } else if (phoneOtp.length() == 0) {
            Toast.makeText(activity, "Enter sms otp", Toast.LENGTH_SHORT).show();
        } else if (phoneOtp.length() != 6) {
            Toast.makeText(activity, "Enter correct sms otp", Toast.LENGTH_SHORT).show();
        } else {
            submitVerification();
        }
    }

    private void bindViews(View v) {
        loaderLayout = v.findViewById(R.id.rlLoader);
        formLayout = v.findViewById(R.id.rlForm);
        // The form is shown and the loader hidden before anything else is bound.
        setLoading(false);
        subtitleTextview = v.findViewById(R.id.tvSubtitle);
        emailOtpText = v.findViewById(R.id.edtEmailOtp);
        phoneOtpText = v.findViewById(R.id.edtPhoneOtp);
        emailResendOtp = v.findViewById(R.id.tvEmailResendOtp);
        resendPhoneOtp = v.findViewById(R.id.tvResendPhoneOtp);
        submitButton = v.findViewById(R.id.btnSubmit);
        backImg = v.findViewById(R.id.ivBack);
        coordinatorLayout = v.findViewById(R.id.otpverify_in_coordinator);

        String subtitle = "Enter the OTPs sent to " + email + " and " + phoneNumber;

        subtitleTextview.setText(subtitle);
        emailOtpText.requestFocus();
        showKeyboard();

        // Both links start disabled and grey with a running countdown, so neither can be clicked
        // until its first timer ends.
        startResendTimer("sms_otp");
        resendPhoneOtp.setEnabled(false);
        resendPhoneOtp.setTextColor(getContext().getResources().getColor(R.color.grey_medium));

        startResendTimer("email_otp");
        emailResendOtp.setEnabled(false);
        emailResendOtp.setTextColor(getContext().getResources().getColor(R.color.grey_medium));

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    verifyOtps();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        emailResendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count rises before the resend, so after the first click it is 1 when that
                // click's timer finishes.
                emailCount += 1;
                try {
                    resendEmailOtp();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        resendPhoneOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneCount += 1;
                try {
                    resendSmsOtp();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Without a fragment tagged "webview" this returns at once, and none of the steps below run,
     * including hiding the loader.
     */
    private void finishSignUp() {
        Fragment webview_fragment = MainActivity.fragmentManager.findFragmentByTag("webview");
        if (webview_fragment == null) {
            return;
        }
        Intent intent = new Intent();
        // A local broadcast with eventName "refreshDatabase" and eventData "true", sent only while
        // a context is available.
        intent.setAction("com.fentalin.calljavascript.broadcast");
        intent.putExtra("eventName", "refreshDatabase");
        intent.putExtra("eventData", "true");
        if (getContext() != null) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }

        FragmentTransaction ft = MainActivity.fragmentManager.beginTransaction();
        ft.show(webview_fragment);
        ft.commitAllowingStateLoss();

        final Handler handler = new Handler();
        // After 800 ms the fragment tagged "signupVerify" is removed and the back stack popped
        // once, then the loader is hidden.
        handler.postDelayed(() -> {
            Fragment frag = MainActivity.fragmentManager.findFragmentByTag("signupVerify");
            if (frag != null) {
                FragmentTransaction removal = MainActivity.fragmentManager.beginTransaction();
                removal.remove(frag);
                removal.commitAllowingStateLoss();
                MainActivity.fragmentManager.popBackStack();
            }
            setLoading(false);
        }, 800);


    }

    /**
     * Reads result.details directly, strips newlines and shows the text in a long snackbar on the
     * UI thread.
     */
    private void showResponseError(StatusResult result) {
        activity.runOnUiThread(() -> {
            String details = result.details;
            details = details.replace("\n", "");
            Snackbar snackbar = Snackbar.make(coordinatorLayout, details, Snackbar.LENGTH_LONG);
            snackbar.show();
        });

    }

    /**
     * The payload repeats every registration field and adds both codes, with no "purpose" key.
     */
    private void submitVerification() throws JSONException {
        // The loader stays up until onFailure, an unusable success or finishSignUp hides it.
        setLoading(true);

        JSONObject payload = new JSONObject();
        payload.put("country_short_name", countrySN);
        payload.put("email", email);
        payload.put("first_name", firstName);
        payload.put("last_name", lastName);
        payload.put("password", password);
        payload.put("phone_number", phoneNumber);
        payload.put("referral", referral);
        payload.put("email_otp", emailOtp);
        payload.put("phone_otp", phoneOtp);

        authService.registerUser(getContext(), payload,
                new ResultCallback() {

                    @Override
                    public void onSuccess(StatusResult result) {
                        // Continues only if a message came back and the activity is alive;
                        // otherwise the form returns with the generic error snackbar.
                        if (result.message != null && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            final Handler handler = new Handler();
                            // The response is processed after a 500 ms delay.
                            handler.postDelayed(() -> {

                                JSONObject outer = null;
                                JSONObject localStorageJsonObj = null;
                                try {
                                    // result.message is JSON text. If it, or the stored storage
                                    // preference, fails to parse, sign-up finishes at once and
                                    // nothing is stored.
                                    outer = new JSONObject(result.message);
                                    // An empty preference starts a new object; otherwise the
                                    // existing one is parsed, so keys already stored are kept.
                                    if (App.getPref(App.webviewStorageKey).equals("")) {
                                        localStorageJsonObj = new JSONObject();
                                    } else {
                                        localStorageJsonObj = new JSONObject(App.getPref(App.webviewStorageKey));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    finishSignUp();
                                    return;
                                }

                                try {
                                    // user and kyc are read as strings and parsed again; any
                                    // failure is ignored and leaves verificationSourceKey as it
                                    // was.
                                    JSONObject user = new JSONObject(outer.getString("user"));
                                    JSONObject kyc = new JSONObject(user.getString("kyc"));
                                    String kycString = kyc.getString("verification_source");
                                    App.putPref(App.verificationSourceKey, kycString);
                                } catch (Exception e) {
                                    //pass
                                }

                                try {
                                    // The token is stored wrapped in literal double quotes, e.g.
                                    // abc becomes "abc" with the quotes included. The full
                                    // response text is stored under the user details key.
                                    localStorageJsonObj.put(App.authTokenStorageKey, "\"" + outer.getString("auth_token") + "\"");
                                    localStorageJsonObj.put(App.userDetailsStorageKey, result.message);
                                    // The preference is written before the analytics fields are
                                    // read, so a later missing key still leaves the token stored.
                                    App.putPref(App.webviewStorageKey, localStorageJsonObj.toString());

                                    String firstName = outer.getJSONObject("user").getString("first_name");
                                    String lastName = outer.getJSONObject("user").getString("last_name");
                                    String userName = firstName + " " + lastName;
                                    String userEmail = outer.getJSONObject("user").getString("email");
                                    String phoneNumber = outer.getJSONObject("user").getString("mobile_number");
                                    HashMap<String, String> userData = new HashMap<>();
                                    userData.put("Name", userName);
                                    userData.put("first_name", firstName);
                                    userData.put("last_name", lastName);
                                    userData.put("Email", userEmail);
                                    userData.put("fentalin_id", outer.getJSONObject("user").getString("fentalin_id"));
                                    JSONObject user = outer.getJSONObject("user");
                                    // Phone is set only when country_code is present, not null and
                                    // not "". Its value is the code joined to the number, e.g.
                                    // "+1" and "5550100" give "+15550100".
                                    if (user != null && !user.isNull("country_code") && !user.get("country_code").equals("")) {
                                        userData.put("Phone", user.get("country_code") + phoneNumber);
                                    }
                                    AnalyticsHelper.setUserAttributes(getContext(), userData);
                                    finishSignUp();
                                } catch (JSONException e) {
                                    // A missing user field still ends in finishSignUp, only
                                    // without the analytics attributes.
                                    e.printStackTrace();
                                    finishSignUp();
                                }
                            }, 500);
                        } else {
                            setLoading(false);
                            showErrorSnackbar(activity);
                        }
                    }

                    @Override
                    public void onFailure(StatusResult result) {
                        // Failure brings the form back on the UI thread and shows the server's
                        // details with newlines removed.
                        activity.runOnUiThread(() -> {
                            setLoading(false);
                            String details = result.details;
                            details = details.replace("\n", "");
                            Snackbar snackbar = Snackbar.make(coordinatorLayout, details, Snackbar.LENGTH_LONG);
                            snackbar.show();
                        });
                    }
                });
    }

    /**
     * Mirrors resendSmsOtp for email with purpose "resend_email_otp"; here the failure snackbar is
     * guarded by the activity's finishing and destroyed state.
     */
    private void resendEmailOtp() throws JSONException {
        startResendTimer("email_otp");
        emailResendOtp.setEnabled(false);
        emailResendOtp.setTextColor(activity.getResources().getColor(R.color.grey_medium));

        JSONObject payload = new JSONObject();
        payload.put("country_short_name", countrySN);
        payload.put("email", email);
        payload.put("first_name", firstName);
        payload.put("last_name", lastName);
        payload.put("password", password);
        payload.put("phone_number", phoneNumber);
        payload.put("referral", referral);
        payload.put("purpose", "resend_email_otp");

        authService.registerUser(getContext(), payload,
                new ResultCallback() {

                    @Override
                    public void onSuccess(StatusResult result) {
                        handleResendResponse(result);
                    }


                    @Override
                    public void onFailure(StatusResult result) {
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                            showResponseError(result);
                        }
                    }
                });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        authService = new UserApi();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activity stays null when the context is not an Activity, and the code that uses it
        // assumes it was set.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_otpverify, container, false);
        try {
            // If getArguments() is null, the first call throws, and every field keeps its initial
            // empty string.
            countrySN = getArguments().getString("country_short_name");
            email = getArguments().getString("email");
            firstName = getArguments().getString("first_name");
            lastName = getArguments().getString("last_name");
            password = getArguments().getString("password");
            phoneNumber = getArguments().getString("phone_number");
            referral = getArguments().getString("referral");
        } catch (Exception e) {
            //pass
        }
        if (getContext() != null) {
            bindViews(v);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // CurrentFragment is shifted into LastFragment, then this screen records itself as
        // "SignUpVerify".
        String currentFragment = App.prefs.getString("CurrentFragment", "");
        App.prefsEditor.putString("LastFragment", currentFragment).commit();
        App.prefsEditor.putString("CurrentFragment", "SignUpVerify").commit();
    }
}
