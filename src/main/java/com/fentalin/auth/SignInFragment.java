/*
 * Runs a two-step sign-in screen. The email and password are checked as they are typed and again
 * on submit, then posted through UserApi.signIn; the reply's authentication mode and device flag
 * decide whether the screen goes straight to the web view or shows a one-time code form. Codes are
 * length-checked and sent with the saved credentials through signInWithOtp, and a good reply is
 * merged into the stored web view JSON before analytics attributes are set. The fields
 * authenticationVia, verifyDevice, email, password and deviceId are filled by attemptLogin and
 * login, so those must run before submitOtp or resendOtp. refreshAndShowWebView shows the tagged
 * web view fragment and later removes the tagged sign-in fragment.
 */
package com.fentalin.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.fentalin.network.FormValidator;
import com.fentalin.services.UserApi;
import com.fentalin.services.FragmentHelper;
import com.fentalin.services.AnalyticsHelper;
import com.fentalin.services.UserSession;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInFragment extends Fragment implements View.OnClickListener {


    /**
     * Mode read from "user.authentication_via" in the signIn reply. It is compared with "via_otp",
     * "via_two_factor", "via_any" and "via_none_2fa". While it is still empty, proceedAfterLogin
     * treats it like a code mode and shows the code form.
     */
    private String authenticationVia = "";
    /**
     * Taken from "verify_device" in the signIn reply. When true, the email code widgets are shown
     * and submitOtp requires a six-character email code.
     */
    private boolean verifyDevice;

    /**
     * email and password are captured in login and reused unchanged by signInWithOtp and sendOtp.
     * deviceId is set in attemptLogin, and the two code strings are filled by submitOtp.
     */
    private String deviceId, emailOtp = "", phoneOtp = "", email, password;
    /**
     * Resend clicks per channel. They are incremented in onClick and compared with 3 when a resend
     * timer finishes.
     */
    private int  emailResendCount = 0, phoneResendCount = 0;
    private TextView smsFieldTitle,
            emailFieldTitle, forgotPasswordText;
    private EditText emailInput;
    private TextInputEditText passwordInput;
    private TextView emailResendText, phoneResendText;
    private TextView emailErrorText, passwordErrorText;
    private CoordinatorLayout coordinatorLayout;
    private RelativeLayout loaderLayout, otpFormLayout;
    private LinearLayout loginLayout, emailResendLayout, phoneResendLayout;
    private ImageView backButton;
    private Button loginButton, signUpButton, submitButton;
    private EditText emailOtpInput,phoneOtpInput;

    /**
     * Created in onActivityCreated, which runs after onCreateView, so only click and callback
     * paths use it, never bindViews.
     */
    private UserApi authService;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears the stored deep link action every time the hosting activity is created with this
        // fragment.
        App.removePref(App.deepLinkActionKey);
        authService = new UserApi();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_signin, container, false);
        // Binding needs a context, since showKeyboard and the resend colours read system services
        // and resources from it. Without one, the fields stay unset.
        if (getContext() != null) {
            bindViews(view);
        }
        return view;
    }

    private void bindViews(View view) {
        TextView subtitle = view.findViewById(R.id.tvSubtitle);
        emailOtpInput = view.findViewById(R.id.edtEmailOtp);
        phoneOtpInput = view.findViewById(R.id.edtPhoneOtp);
        emailResendText = view.findViewById(R.id.tvEmailResendOtp);
        phoneResendText = view.findViewById(R.id.tvResendPhoneOtp);
        phoneResendLayout = view.findViewById(R.id.lnrPhoneResendOtp);
        emailResendLayout = view.findViewById(R.id.lnrEmailResendOtp);
        submitButton = view.findViewById(R.id.btnSubmit);
        emailFieldTitle = view.findViewById(R.id.tvEmailFieldTitle);
        smsFieldTitle = view.findViewById(R.id.tvSmsFieldTitle);
        backButton =  view.findViewById(R.id.ivBack);
        loginButton = view.findViewById(R.id.login);
        // The login button gets its own lambda. Every other clickable view shares the onClick
        // switch registered below.
        loginButton.setOnClickListener(btn -> attemptLogin());
        signUpButton = view.findViewById(R.id.signUp);
        loginLayout = view.findViewById(R.id.login_rl);
        loaderLayout = view.findViewById(R.id.rlLoader);
        otpFormLayout = view.findViewById(R.id.rlOtpForm);
        coordinatorLayout = view.findViewById(R.id.sign_in_coordinator);
        emailInput = view.findViewById(R.id.email_et);
        passwordInput = view.findViewById(R.id.password_et);
        forgotPasswordText = view.findViewById(R.id.forgot_password);
        emailErrorText = view.findViewById(R.id.tvEmailError);
        passwordErrorText = view.findViewById(R.id.tvPasswordError);
        emailErrorText.setVisibility(View.GONE);
        passwordErrorText.setVisibility(View.GONE);
        // Focuses the email field and forces the soft keyboard open as soon as the form is bound.
        emailInput.requestFocus();
        showKeyboard();
        // A user with existing session data skips the form: the loader shows while
        // refreshAndShowWebView hands over to the web view. Any exception while reading the
        // session falls back to the login form.
        try {
            if (UserSession.getUserData() == null) {
                showState(R.id.login_rl);
            } else {
                showState(R.id.rlLoader);
                refreshAndShowWebView();
            }
        } catch (Exception e) {
            showState(R.id.login_rl);
        }
        emailResendText.setOnClickListener(this);
        phoneResendText.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        signUpButton.setOnClickListener(this);
        forgotPasswordText.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // Validates on each change only while the field is non-empty. Clearing the field therefore
        // leaves the last error label as it was, and attemptLogin catches the empty case.
        emailInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (!s.toString().isEmpty()){
                    validateEmail();
                }
            }
        });

        // Same rule as the email watcher: an emptied password field is not re-validated until the
        // next login tap.
        passwordInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (!s.toString().isEmpty()){
                    validatePassword();
                }
            }
        });

    }

    /**
     * Uses the three layout ids as state keys and makes exactly one of those layouts visible. Any
     * other id leaves all visibilities unchanged.
     */
    private void showState(final int state) {
        switch (state) {
            case R.id.login_rl:
                loginLayout.setVisibility(View.VISIBLE);
                loaderLayout.setVisibility(View.GONE);
                otpFormLayout.setVisibility(View.GONE);
                break;

            case R.id.rlLoader:
                loginLayout.setVisibility(View.GONE);
                loaderLayout.setVisibility(View.VISIBLE);
                otpFormLayout.setVisibility(View.GONE);
                break;

            case R.id.rlOtpForm:
                loginLayout.setVisibility(View.GONE);
                loaderLayout.setVisibility(View.GONE);
                otpFormLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * FormValidator returns an empty string for a valid address and a message otherwise. The label
     * is rewritten only when the message changes, so typing that repeats the same error does not
     * pull focus back each time. The boolean feeds attemptLogin.
     */
    private boolean validateEmail() {
        String error = FormValidator.validateEmail(emailInput.getText().toString());

        // A null result from FormValidator would throw here, so the validator must always return a
        // string.
        if (error.isEmpty()) {
            if (!emailErrorText.getText().toString().isEmpty()){
                emailErrorText.setText("");
                emailErrorText.setVisibility(View.GONE);
            }
            return true;
        } else {

            if (!emailErrorText.getText().toString().equals(error)) {
                emailInput.requestFocus();
                emailErrorText.setVisibility(View.VISIBLE);
                emailErrorText.setText(error);
            }
            return false;
        }
    }


    /**
     * Validating Password input
     */

    private boolean validatePassword() {
        // Mirrors validateEmail using the login password rule. The label and focus change only
        // when the error text differs from the one already shown.
        String error = FormValidator.validateLoginPassword(passwordInput.getText().toString());

        if (error.isEmpty()) {
            if (!passwordErrorText.getText().toString().isEmpty()){
                passwordErrorText.setText("");
                passwordErrorText.setVisibility(View.GONE);
            }
            return true;
        } else {

            if (!passwordErrorText.getText().toString().equals(error)) {
                passwordInput.requestFocus();
                passwordErrorText.setVisibility(View.VISIBLE);
                passwordErrorText.setText(error);
            }
            return false;
        }
    }

    /**
     * When user clicks login button
     */
    private void attemptLogin() {

        // Check for a valid email address.
        boolean emailValid = validateEmail();
        // Both validators run before branching, so a single tap refreshes both error labels. When
        // both fail, the branch below moves focus back to the email field even though
        // validatePassword may just have focused the password field.
        boolean passwordValid = validatePassword();
        if (!emailValid) {
            emailInput.requestFocus();
        } else if (!passwordValid) {
            passwordInput.requestFocus();
        } else {
            // The static flag on MainActivity is set before the request is sent, whether or not
            // sign-in later succeeds.
            MainActivity.loginAttempted = true;
            deviceId = App.getPref(App.deviceIdKey);
            // An empty stored device id is replaced with a fixed placeholder, so signIn and
            // signInWithOtp never receive an empty id from this path.
            if (deviceId.equals("")) {
                deviceId = "device id not found";
            }

            // The keyboard is hidden before login swaps the form for the loader.
            hideKeyboard();
            login();
        }
    }

    /**
     * Sets the title of the second code field from the mode; an unrecognised mode keeps the
     * layout's own title. The email code row, input, title and resend link are shown only when
     * verifyDevice is true.
     */
    private void configureOtpViews() {
        if (authenticationVia.equals("via_otp")) {
            smsFieldTitle.setText("Otp from SMS");
        } else if (authenticationVia.equals("via_two_factor")) {
            smsFieldTitle.setText("Otp from Google Authenticator");
        } else if (authenticationVia.equals("via_any")) {
            smsFieldTitle.setText("Otp from SMS/Google Authenticator");
        }

        if (verifyDevice) {
            emailResendLayout.setVisibility(View.VISIBLE);
            emailOtpInput.setVisibility(View.VISIBLE);
            emailFieldTitle.setVisibility(View.VISIBLE);
            emailResendText.setVisibility(View.VISIBLE);
        } else {
            emailResendLayout.setVisibility(View.GONE);
            emailOtpInput.setVisibility(View.GONE);
            emailFieldTitle.setVisibility(View.GONE);
            emailResendText.setVisibility(View.GONE);
        }
    }

    /**
     * "via_none_2fa" needs no codes and goes straight to the web view. Every other mode shows the
     * code form and starts the email resend countdown with its link disabled, even when
     * verifyDevice has hidden that link.
     */
    private void proceedAfterLogin() {
        if (authenticationVia.equals("via_none_2fa")) {
            refreshAndShowWebView();
        } else {
            configureOtpViews();
            showState(R.id.rlOtpForm);
            String method = "resend_email_otp";
            startResendTimer(method);
            emailResendText.setEnabled(false);
            // getContext() is dereferenced here inside the signIn success callback. If the
            // fragment has detached, the NullPointerException is caught in login's onSuccess,
            // which still sends the success event.
            emailResendText.setTextColor(getContext().getResources().getColor(R.color.grey_medium));
            // Only SMS mode shows a phone resend row with its own countdown. The two-factor and
            // "any" modes hide it, to match their authenticator titles.
            if (authenticationVia.equals("via_otp")) {
                phoneResendLayout.setVisibility(View.VISIBLE);
                method = "resend_phone_otp";
                startResendTimer(method);
                phoneResendText.setEnabled(false);
                phoneResendText.setTextColor(getContext().getResources().getColor(R.color.grey_medium));
            } else {
                phoneResendLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * validate the otp inputs and submit them if they are valid
     */
    private void submitOtp() throws JSONException {
        // Both codes are trimmed before their lengths are checked, so surrounding spaces do not
        // count toward the six characters.
        emailOtp = emailOtpInput.getText().toString().trim();
        phoneOtp = phoneOtpInput.getText().toString().trim();

        // Checks run in order and the first failure shows a toast. For example, with verifyDevice
        // false and an SMS code of "12345", the email checks are skipped and "Enter correct sms
        // otp" is shown. An SMS code is required in every mode.
        if (verifyDevice && emailOtp.length() == 0) {
            Toast.makeText(getActivity(), "Enter email otp", Toast.LENGTH_SHORT).show();
        } else if (verifyDevice && emailOtp.length() != 6) {
            Toast.makeText(getActivity(), "Enter correct email otp", Toast.LENGTH_SHORT).show();
        } else if (phoneOtp.length() == 0) {
            Toast.makeText(getActivity(), "Enter sms otp", Toast.LENGTH_SHORT).show();
        } else if (phoneOtp.length() != 6) {
            Toast.makeText(getActivity(), "Enter correct sms otp", Toast.LENGTH_SHORT).show();
        } else {
            verifyOtp();
        }
    }

    /**
     * hide keyboard
     */
    private void hideKeyboard() {
        // The window token comes from the bound coordinator layout, so this works only after
        // bindViews has run.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(coordinatorLayout.getWindowToken(), 0);
    }

    /**
     * start otp resend timer
     *
     * @param method: Timer method name on which it needs to trigger
     */
    private void startResendTimer(final String method) {
        // A 30 000 ms countdown with 1 000 ms ticks, matching the "Resend in 30s" text restored in
        // onFinish.
        final long millisInFuture = 30000;
        final long countDownInterval = 1000;


        // Each call starts a new timer that is not kept in a field. Email and phone timers run
        // independently, keyed by the method string.
        new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onFinish() {

                // onFinish changes the views only while the fragment still has a context. onTick
                // has no such check.
                if (getContext() != null) {
                    if (method.equals("resend_email_otp")) {
                        // The link is re-enabled only while fewer than 3 resends were clicked.
                        // After the third click it stays disabled, and the counts are never reset
                        // in this fragment. A re-enabled link turns orange, one left disabled stays
                        // grey, and the text reads "Resend in 30s" either way.
                        if (emailResendCount < 3) {
                            emailResendText.setEnabled(true);
                            emailResendText.setTextColor(Color.parseColor("#F96B0A"));
                        } else {
                            emailResendText.setTextColor(getContext().getResources().getColor(R.color.grey_medium));
                        }
                        emailResendText.setText("Resend in 30s");
                    } else if (method.equals("resend_phone_otp")) {
                        // Phone resends follow the same limit of three, counted by
                        // phoneResendCount.
                        if (phoneResendCount < 3) {
                            phoneResendText.setEnabled(true);
                            phoneResendText.setTextColor(Color.parseColor("#F96B0A"));
                        } else {
                            phoneResendText.setTextColor(getContext().getResources().getColor(R.color.grey_medium));
                        }
                        phoneResendText.setText("Resend in 30s");
                    }
                }

            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates the remaining time. For example, 29 400 ms left shows
                // "Resend in 29s".
                if (method.equals("resend_email_otp")) {
                    emailResendText.setText("Resend in " + millisUntilFinished / 1000 + "s");
                } else if (method.equals("resend_phone_otp")) {
                    phoneResendText.setText("Resend in " + millisUntilFinished / 1000 + "s");
                }
            }
        }.start();
    }

    /**
     * perform login request to verify otp
     */
    private void verifyOtp() {
        // The keyboard is hidden and the loader shown before the request, and each failure path
        // below switches back to the code form.
        hideKeyboard();
        showState(R.id.rlLoader);

        // Sends the email and password saved by login, both codes, the device flag and the id from
        // attemptLogin. The email code is an empty string whenever verifyDevice is false and the
        // field was left blank.
        authService.signInWithOtp(getContext(), email, password, phoneOtp, emailOtp, verifyDevice, deviceId, new ResultCallback() {
            @Override
            public void onSuccess(final StatusResult result) {
                // A missing message, or an activity that is gone or finishing, returns the user to
                // the code form. A generic snackbar is then posted on the coordinator's message
                // queue.
                if (result.message == null || getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                    showState(R.id.rlOtpForm);
                    coordinatorLayout.post(() -> {
                        String message = "Something went wrong. Try after sometime.";
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    });
                    return;
                }
                // A Handler built with no arguments uses the looper of the calling thread. The 500
                // ms block therefore runs on whichever looper thread delivered onSuccess.
                final Handler handler = new Handler();
                handler.postDelayed(() -> {
                    JSONObject resultObject;
                    JSONObject availableUserData = null;
                    try {
                        // If either the reply or the stored web view JSON fails to parse, nothing
                        // is stored and the handover to the web view happens at once.
                        resultObject = new JSONObject(result.message);
                        // An empty stored value starts a fresh object. Otherwise the reply is
                        // merged into the existing object, so its other keys are kept.
                        if(App.getPref(App.webviewStorageKey).equals("")) {
                            availableUserData = new JSONObject();
                        } else {
                            availableUserData = new JSONObject(App.getPref(App.webviewStorageKey));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        refreshAndShowWebView();
                        return;
                    }
                    try {
                        // "user" and "kyc" are read as strings and then parsed, which accepts both
                        // nested objects and JSON-encoded strings. Any missing key just skips
                        // storing the verification source.
                        JSONObject userObject = new JSONObject(resultObject.getString("user"));
                        JSONObject kycObject = new JSONObject(userObject.getString("kyc"));
                        App.putPref(App.verificationSourceKey, kycObject.getString("verification_source"));
                    } catch (Exception e) {

                    }

                    try {
                        // The token is wrapped in literal double quotes. For example, abc is
                        // stored as "abc" with the quotes included in the text.
                        availableUserData.put(App.authTokenStorageKey, "\"" + resultObject.getString("auth_token") + "\"");
                        // The raw reply text is stored whole under the user details key.
                        availableUserData.put(App.userDetailsStorageKey, result.message);
                        // The preference is written before the name fields are read, so a reply
                        // missing those fields still leaves the token saved.
                        App.putPref(App.webviewStorageKey, availableUserData.toString());

                        String firstName = resultObject.getJSONObject("user").getString("first_name");
                        String lastName = resultObject.getJSONObject("user").getString("last_name");
                        String name = firstName + " " + lastName;
                        String email = resultObject.getJSONObject("user").getString("email");
                        String mobile = resultObject.getJSONObject("user").getString("mobile_number");
                        HashMap props = new HashMap();
                        props.put("Name", name);
                        props.put("first_name", firstName);
                        props.put("last_name", lastName);
                        props.put("Email", email);
                        props.put("fentalin_id", resultObject.getJSONObject("user").getString("fentalin_id"));
                        JSONObject user = resultObject.getJSONObject("user");
                        // The phone number is sent only when country_code is present, non-null and
                        // not empty. It is the country code and mobile number joined with no
                        // separator.
                        if (user != null && !user.isNull("country_code") && !user.get("country_code").equals("")) {
                            props.put("Phone", user.get("country_code") + mobile);
                        }
                        AnalyticsHelper.setUserAttributes(getContext(), props);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs whether or not the analytics fields parsed, so a valid token always
                    // leads to the handover.
                    refreshAndShowWebView();
                }, 500);
            }

            @Override
            public void onFailure(final StatusResult result) {
                try {
                    // getActivity() being null throws, and the catch below absorbs it. Otherwise
                    // the code form returns with the server details, newlines removed, as a
                    // snackbar.
                    getActivity().runOnUiThread(() -> {
                        showState(R.id.rlOtpForm);
                        String message = result.details;
                        message = message.replace("\n", "");
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
                        snackbar.show();
                    });
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * broadcasts a database refresh to the web view, shows the web view fragment
     * and after a short delay hides the sign in fragment
     */
    private void refreshAndShowWebView() {
        // Without a fragment tagged "webview" the method returns at once, leaving whatever state
        // was showing, such as the loader.
        Fragment webFragment = MainActivity.fragmentManager.findFragmentByTag("webview");
        if (webFragment == null) {
            return;
        }
        // This local broadcast asks the web view receiver to run the "refreshDatabase" event with
        // data "true" before it is shown.
        final Intent refreshDatabase = new Intent();
        refreshDatabase.setAction("com.fentalin.calljavascript.broadcast");
        refreshDatabase.putExtra("eventName", "refreshDatabase");
        refreshDatabase.putExtra("eventData", "true");

        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(refreshDatabase);
        }

        final FragmentTransaction transaction = MainActivity.fragmentManager.beginTransaction();
        transaction.show(webFragment);
        // Allowing state loss lets the show commit even when the callback arrives after the
        // activity saved its state.
        transaction.commitAllowingStateLoss();
        final Handler handler = new Handler();
        // Removes the sign-in fragment 800 ms after the web view is shown. It then resets this
        // fragment's own view to the code form, so it no longer shows the loader.
        handler.postDelayed(() -> {
            Fragment signinFragment = MainActivity.fragmentManager.findFragmentByTag("signin");
            if (signinFragment != null) {
                final FragmentTransaction removal = MainActivity.fragmentManager.beginTransaction();
                removal.remove(signinFragment);
                removal.commitAllowingStateLoss();
            }
            showState(R.id.rlOtpForm);
        }, 800);
    }

    /**
     * request for resend otp request from the api when user clicks resend option in signin page
     */

    private void resendOtp(String method) {
        // Reuses the email and password saved by login, so a resend only works after a successful
        // sign-in step. Success only logs.
        authService.sendOtp(getContext(), email, password, method, new ResultCallback() {
            @Override
            public void onSuccess(StatusResult result) {
                Log.v("resendOtp", "Success");
            }

            @Override
            public void onFailure(final StatusResult result) {
                try {
                    getActivity().runOnUiThread(() -> {
                        if (getView() != null && result != null) {
                            // The coordinator is looked up from the current view rather than the
                            // field. An empty message, or one made only of newlines, shows
                            // nothing.
                            CoordinatorLayout coordinatorLayout = getView().findViewById(R.id.sign_in_coordinator);
                            String message = result.details;
                            if (message != null && !message.equals("")) {
                                message = message.replace("\n", "");
                                if (message.equals("")) {
                                    return;
                                }
                                Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * display soft keyboard
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is hidden explicitly, for example by
        // hideKeyboard.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * perform signin api request
     */
    private void login() {
        // The loader appears first. The credentials are then copied into fields, because verifyOtp
        // and resendOtp send them again later.
        showState(R.id.rlLoader);
        email = emailInput.getText().toString();
        password = passwordInput.getText().toString();

        authService.signIn(getContext(), email, password, deviceId, new ResultCallback() {
            @Override
            public void onSuccess(StatusResult result) {
                try {
                    JSONObject response = new JSONObject(result.message);
                    // A missing "user", "authentication_via" or "verify_device" key throws
                    // JSONException. That is only printed, so the loader stays visible and no
                    // event is tracked.
                    authenticationVia = (response).getJSONObject("user").getString("authentication_via");
                    verifyDevice = response.getBoolean("verify_device");
                    // A NullPointerException from proceedAfterLogin is caught here so the success
                    // event below is still tracked.
                    try {
                        proceedAfterLogin();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    HashMap props = new HashMap<>();
                    props.put("status", "Success");
                    AnalyticsHelper.trackEvent(getContext(), "Login_Submit", props);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(final StatusResult result) {
                try {
                    getActivity().runOnUiThread(() -> {
                        if (getView() != null && result != null) {
                            CoordinatorLayout coordinatorLayout = getView().findViewById(R.id.sign_in_coordinator);
                            String message = result.details;
                            // The login form comes back before the message is checked, so every
                            // failure with a live view restores the form.
                            showState(R.id.login_rl);
                            // Details that are empty or contain only newlines bring the login
                            // form back with no snackbar and no events.
                            if (message != null && !message.equals("")) {
                                message = message.replace("\n", "");
                                if (message.equals("")) {
                                    return;
                                }
                                Snackbar.make(coordinatorLayout, message, Snackbar.LENGTH_LONG).show();
                                // A failure produces two separate "Login_Submit" events, one
                                // carrying the error message and one carrying the "Failure"
                                // status.
                                HashMap props = new HashMap<>();
                                props.put("error_message", message);
                                AnalyticsHelper.trackEvent(getContext(), "Login_Submit", props);
                                HashMap statusProps = new HashMap<>();
                                statusProps.put("status", "Failure");
                                AnalyticsHelper.trackEvent(getContext(), "Login_Submit", statusProps);
                            }
                        }
                    });
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * handle UI Interactions
     */
    public void onClick(View v) {

        // Handles only the views registered in bindViews. The login button uses its own listener.
        switch (v.getId()) {
            case R.id.btnSubmit:
                try {
                    submitOtp();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.signUp:
                // Before sign-up is added, the sign-in fragment is removed by tag and the back
                // stack is popped once. The pop happens only when that tag was found.
                Fragment signInFragment = MainActivity.fragmentManager.findFragmentByTag("signin");
                if (signInFragment != null) {
                    final FragmentTransaction transaction = MainActivity.fragmentManager.beginTransaction();
                    transaction.remove(signInFragment);
                    transaction.commitAllowingStateLoss();
                    MainActivity.fragmentManager.popBackStack();
                }
                FragmentHelper.addFragment(MainActivity.fragmentManager, R.id.fragment_container, new SignUpFragment(),
                        "signup", true, true, false);
                break;
            case R.id.forgot_password:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Are you sure you want to reset password?");
                // Confirming the dialog removes the sign-in fragment and pops the back stack, then
                // adds the forgot password screen. Cancel only closes the dialog.
                builder.setMessage("For security reasons, withdrawals will not be allowed for the next 24 hours when you change your login credentials. For more queries please contact support");
                builder.setCancelable(true);
                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Fragment signInFragment = MainActivity.fragmentManager.findFragmentByTag("signin");
                        if (signInFragment != null) {
                            final FragmentTransaction transaction = MainActivity.fragmentManager.beginTransaction();
                            transaction.remove(signInFragment);
                            transaction.commitAllowingStateLoss();
                            MainActivity.fragmentManager.popBackStack();
                        }
                        FragmentHelper.addFragment(MainActivity.fragmentManager, R.id.fragment_container,
                                new ForgotPasswordFragment(), "forgotPassword", true, true, false);
                        dialog.cancel();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                break;

            case R.id.tvEmailResendOtp:
                // The count rises before the timer starts. On the third click, the count reaches 3
                // and the link stays disabled when the countdown finishes.
                emailResendCount++;
                String method = "resend_email_otp";
                startResendTimer(method);
                emailResendText.setEnabled(false);
                emailResendText.setTextColor(getContext().getResources().getColor(R.color.grey_medium));
                resendOtp(method);
                break;
            case R.id.ivBack:
                hideKeyboard();
                // Hides the keyboard, then hands the back press to the activity.
                getActivity().onBackPressed();
                break;
            case R.id.tvResendPhoneOtp:
                // Same flow as the email link, but using the phone counter and the
                // "resend_phone_otp" method.
                phoneResendCount++;
                method = "resend_phone_otp";
                startResendTimer(method);
                phoneResendText.setEnabled(false);
                phoneResendText.setTextColor(getContext().getResources().getColor(R.color.grey_medium));
                resendOtp(method);
                break;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Moves the previous "CurrentFragment" value into "LastFragment", then records "Signin".
        // Each write is committed synchronously.
        String lastFragmentName = App.prefs.getString("CurrentFragment","");
        App.prefsEditor.putString("LastFragment",lastFragmentName).commit();
        App.prefsEditor.putString("CurrentFragment","Signin").commit();
    }

    @Override
    public void onPause() {
        // Only logs the pause. No sign-in state is saved here.
        System.out.println("lifescycle: Signin on pause");
        super.onPause();
    }

}
