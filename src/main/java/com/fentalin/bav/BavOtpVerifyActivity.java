/*
 * Collects a six-digit OTP that confirms adding a bank account, then submits it by one of two
 * paths chosen by the callerActivityName extra: a direct verification for BavActivity, or a manual
 * upload carrying a cheque image URI for CamScannerActivity. The intent extras, the typed OTP and
 * two countdown timers are shared by every handler. onCreate builds both timers before calling
 * initViews, because initViews may start the resend countdown at once. Server answers switch among
 * four overlaid layouts through showLayout. A failed direct verification can fall back to a
 * user-details lookup, which may hand off to the manual upload screen.
 */
package com.fentalin.bav;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fentalin.MainActivity;
import com.fentalin.R;
import com.fentalin.callbacks.ResultCallback;
import com.fentalin.model.StatusResult;
import com.fentalin.services.UserApi;
import com.fentalin.services.UserSession;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonIOException;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class BavOtpVerifyActivity extends AppCompatActivity {
    /**
     * Only one of form, loader, success and pending is shown at a time, as arranged by showLayout;
     * mainContainer serves only as the anchor for snackbars.
     */
    private RelativeLayout loaderLayout, formLayout, pendingLayout, successLayout, mainContainer;
    private EditText otpInput;
    private Button okayButton, addFundButton, submitButton;
    private UserSession sessionStore;
    private ImageView backImage;
    private UserApi bankAccountService;
    /**
     * bankId, imageUri and callerActivityName start as empty strings, so the isEmpty and equals
     * checks below work when their extra is absent. accountNumber and ifsc stay null in that case.
     */
    private String accountNumber, ifsc, otpCode, otpType,
            bankId = "", imageUri = "", callerActivityName = "";
    private Uri chequeUri;
    private TextView resendPhoneOtpView, resendTimerText, resendHelperText, progressText, subtitle;
    private CountDownTimer resendTimer, progressTimer;
    /**
     * Counts taps on the resend view; resendTimer's onFinish reads it to decide whether another
     * resend is offered.
     */
    private int resendCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bav_otpverify);

        // Each extra is read only when present, so a missing one keeps the field default declared
        // above.
        if (getIntent().hasExtra("accountNumber"))
            accountNumber = getIntent().getStringExtra("accountNumber");
        if (getIntent().hasExtra("ifsc"))
            ifsc = getIntent().getStringExtra("ifsc");
        if (getIntent().hasExtra("bankId"))
            bankId = getIntent().getStringExtra("bankId");
        if (getIntent().hasExtra("imageUri"))
            imageUri = getIntent().getStringExtra("imageUri");
        if (getIntent().hasExtra("callerActivityName"))
            callerActivityName = getIntent().getStringExtra("callerActivityName");

        // submitOtp overwrites this with the trimmed input before either submission path reads it.
        otpCode = "";

        bankAccountService = new UserApi();
        sessionStore = new UserSession();

        // A 30 000 ms countdown with a 1 000 ms tick shows whole seconds by integer division; for
        // example, a tick with 29 400 ms left shows "29s".
        resendTimer = new CountDownTimer(30000, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                resendTimerText.setText(millisUntilFinished / 1000 + "s");
            }
            @Override
            public void onFinish()
            {
                // After more than three resends the resend option is no longer offered
                if (resendCount > 3) {
                    resendHelperText.setText("Didn’t receive SMS? Resend in " + 30 + "s");
                    resendTimerText.setVisibility(View.GONE);
                    resendPhoneOtpView.setVisibility(View.GONE);
                } else {
                    // With at most three resends used, the timer text is hidden and the resend
                    // view becomes tappable again. After the fourth tap resendCount is 4, so that
                    // countdown's end takes the branch above and the resend view stays hidden from
                    // then on.
                    resendHelperText.setText("Didn’t receive SMS? ");
                    resendTimerText.setVisibility(View.GONE);
                    resendPhoneOtpView.setVisibility(View.VISIBLE);
                    resendPhoneOtpView.setTextColor(Color.parseColor("#F96B0A"));
                    resendPhoneOtpView.setText("Resend in " + 30 + "s");
                }
            }
        };

        // Drives only the loader text while verifyOtp waits. If it runs out before an answer
        // arrives, the string resource replaces the seconds count.
        progressTimer = new CountDownTimer(30000, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                progressText.setText("This will take " + millisUntilFinished / 1000 + " seconds…");
            }
            @Override
            public void onFinish()
            {
                progressText.setText(getString(R.string.bav_progress_string));
            }
        };

        // A JSONException from initViews is printed and onCreate returns normally.
        try {
            initViews();
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Restarts the 30-second lockout before the request is sent, so the resend view stays hidden
     * while the call is in flight. The payload matches verifyOtp's, without otp and manual, and
     * includes id only when bankId is non-empty.
     */
    private void resendOtp() throws JSONException {
        resendHelperText.setText("Didn’t receive SMS? Resend in ");
        resendPhoneOtpView.setVisibility(View.GONE);
        resendTimerText.setVisibility(View.VISIBLE);
        resendTimerText.setText("30s");
        resendTimer.start();

        JSONObject requestPayload = new JSONObject();
        requestPayload.put("account_number", accountNumber);
        requestPayload.put("ifsc", ifsc);

        if (!bankId.isEmpty()) {
            requestPayload.put("id", bankId);
        }

        // A success needs no visible change, because the user now waits for the new OTP; a generic
        // snackbar appears only when the result carries no message.
        bankAccountService.requestBankAddOtp(this, requestPayload, new ResultCallback() {
            @Override
            public void onSuccess(StatusResult statusResult) {
                if (statusResult.message == null) {
                    runOnUiThread(() -> {
                        Snackbar.make(mainContainer, "Something went wrong. Try after sometime.", Snackbar.LENGTH_LONG).show();
                    });
                }
            }

            @Override
            public void onFailure(StatusResult statusResult) {
                runOnUiThread(() -> {
                    String errorDetails = statusResult.details;
                    errorDetails = errorDetails.replace("\n","");
                    JSONObject jsonMessage = null;
                    try {
                        // Details that are not JSON are shown in the snackbar without their
                        // newlines.
                        jsonMessage = new JSONObject(statusResult.details);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Prefer the server's message when the details are JSON
                    if (jsonMessage != null) {
                        try {
                            // A JSON body without a message key leaves the newline-stripped raw
                            // text in place; for details {"message":"Limit reached"} the snackbar
                            // shows "Limit reached".
                            errorDetails = jsonMessage.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    Snackbar.make(mainContainer, errorDetails, Snackbar.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Shows the loader first; it stays until one of the callbacks picks another layout.
     */
    private void submitManualBankAccount() throws JSONException {
        showLayout(R.id.rlLoader);

        // chequeUri is parsed from the imageUri extra on the first submission and reused on later
        // ones.
        if (chequeUri == null) {
            chequeUri = Uri.parse(imageUri);
        }

        // Double-brace initialisation fills an anonymous JSONObject subclass with bracketed keys.
        // Unlike the other payloads, id is put even when bankId is empty, and the cheque is stored
        // as the Uri object.
        JSONObject jsonObjectWithChequeImage = new JSONObject() {{
            try {
                put("bank_account[id]", bankId);
                put("bank_account[account_number]", accountNumber);
                put("bank_account[ifsc]", ifsc);
                put("bank_account[cheque]", chequeUri);
                put("bank_account[manual]", "yes");
                put("bank_account[otp]", otpCode);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }};

        bankAccountService.uploadBankDetails(BavOtpVerifyActivity.this, jsonObjectWithChequeImage, new ResultCallback() {
            @Override
            public void onSuccess(StatusResult statusResult) {
                // Only a message of exactly "success" counts as verified. Any other message, or a
                // body without one, means the account is pending.
                if (statusResult.message != null) {
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(statusResult.message);

                        String message = jsonObj.getString("message");

                        // For example, {"message":"success"} shows the success layout, while
                        // {"message":"queued"} shows pending.
                        if (message.equals("success")) {
                            showLayout(R.id.rlBankVerifySuccess);
                        } else {
                            showLayout(R.id.rlBankVerifyPending);
                        }

                    } catch (JSONException exception) {
                        exception.printStackTrace();
                        showLayout(R.id.rlBankVerifyPending);
                    }
                } else {
                    runOnUiThread(() -> {
                        Snackbar.make(mainContainer, "Something went wrong. Try after sometime.", Snackbar.LENGTH_LONG).show();
                    });
                }
            }

            @Override
            public void onFailure(StatusResult statusResult) {
                runOnUiThread(() -> {
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(statusResult.message);
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                        // An answer that is not JSON also brings the form back, so the user can
                        // submit again.
                        showLayout(R.id.rlForm);
                        Snackbar.make(mainContainer, "Something went wrong. Try after sometime.", Snackbar.LENGTH_LONG).show();
                        return;
                    }

                    try {
                        // For example, {"code":422,"message":"Invalid OTP"} returns to the form
                        // and shows that text, whereas {"code":422,"message":"Bad IFSC"} shows
                        // pending. A body lacking code or message is only printed, and the loader
                        // stays visible.
                        int errorCode = jsonObj.getInt("code");
                        String errorMessage = jsonObj.getString("message");

                        // These errors let the user retry from the form; all others leave the account pending
                        if ((errorCode == 422 && errorMessage.equals("Invalid OTP")) || errorCode == 523 || errorCode == 602 || errorCode == 429 || errorCode == 600) {
                            showLayout(R.id.rlForm);
                            Snackbar.make(mainContainer, errorMessage, Snackbar.LENGTH_LONG).show();
                        } else {
                            showLayout(R.id.rlBankVerifyPending);
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                });

            }
        });
    }

    /**
     * Validation checks only the trimmed length. Empty input and any length other than six get
     * different toasts, so "12345" or "1234567" are rejected, while any six characters pass.
     */
    private void submitOtp() throws JSONException {
        otpCode = otpInput.getText().toString().trim();

        if (otpCode.length() == 0) {
            Toast.makeText(BavOtpVerifyActivity.this, "Enter email otp", Toast.LENGTH_SHORT).show();
        } else if (otpCode.length() != 6) {
            Toast.makeText(BavOtpVerifyActivity.this, "Enter correct email otp", Toast.LENGTH_SHORT).show();
        } else {
            // A callerActivityName that matches neither name does nothing after validation passes.
            if (callerActivityName.equals("CamScannerActivity")) {
                submitManualBankAccount();
            } else if (callerActivityName.equals("BavActivity")) {
                verifyOtp();
            }
        }
    }

    /**
     * All four layouts are hidden first, so at most one is visible afterwards; an id outside the
     * four cases leaves them all hidden.
     */
    private void showLayout(int layoutId) {
        formLayout.setVisibility(View.GONE);
        loaderLayout.setVisibility(View.GONE);
        successLayout.setVisibility(View.GONE);
        pendingLayout.setVisibility(View.GONE);

        switch (layoutId) {
            case R.id.rlForm:
                formLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.rlLoader:
                loaderLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.rlBankVerifySuccess:
                successLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.rlBankVerifyPending:
                pendingLayout.setVisibility(View.VISIBLE);
                break;

        }
    }

    /**
     * Shows the loader with its countdown, then posts the OTP with manual set to "no". The timer
     * is cancelled only on paths that return to the form, on hand-off, or in onDestroy; on success
     * or pending it runs out by itself.
     */
    private void verifyOtp() throws JSONException {
        showLayout(R.id.rlLoader);
        progressTimer.start();

        JSONObject requestPayload = new JSONObject();
        requestPayload.put("account_number", accountNumber);
        requestPayload.put("ifsc", ifsc);
        requestPayload.put("otp", otpCode);
        requestPayload.put("manual", "no");

        if (!bankId.isEmpty()) {
            requestPayload.put("id", bankId);
        }

        bankAccountService.addBankAccount(this, requestPayload, new ResultCallback() {
            @Override
            public void onSuccess(StatusResult statusResult) {
                // Follows the same success rule as the manual path, except that a message which is
                // not JSON, or lacks the key, is only printed and the loader stays showing.
                if (statusResult.message != null) {
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(statusResult.message);

                        String message = jsonObj.getString("message");

                        if (message.equals("success")) {
                            showLayout(R.id.rlBankVerifySuccess);
                        } else {
                            showLayout(R.id.rlBankVerifyPending);
                        }

                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                } else {
                    runOnUiThread(() -> {
                        Snackbar.make(mainContainer, "Something went wrong. Try after sometime.", Snackbar.LENGTH_LONG).show();
                    });
                }
            }

            @Override
            public void onFailure(StatusResult statusResult) {
                runOnUiThread(() -> {
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(statusResult.message);
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                        // An answer that is not JSON brings the form back, as the errors below
                        // that let the user retry do.
                        progressTimer.cancel();
                        showLayout(R.id.rlForm);
                        Snackbar.make(mainContainer, "Something went wrong. Try after sometime.", Snackbar.LENGTH_LONG).show();
                    }
                    // jsonObj is still null when parsing failed, which skips the code check below.
                    if (jsonObj != null) {
                        try {
                            // Uses the same retry codes as the manual path. A 422 whose message is
                            // not exactly "Invalid OTP" therefore leads to the status check, not
                            // back to the form.
                            int error_code = jsonObj.getInt("code");
                            String error_message = jsonObj.getString("message");

                            // These errors let the user retry from the form; all others trigger a status check
                            if ((error_code == 422 && error_message.equals("Invalid OTP")) || error_code == 523 || error_code == 602 || error_code == 429 || error_code == 600) {
                                progressTimer.cancel();
                                showLayout(R.id.rlForm);
                                Snackbar.make(mainContainer, error_message, Snackbar.LENGTH_LONG).show();
                            } else {
                                checkBankAccountStatus();
                            }
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the user's details and looks only at the first entry of bank_accounts.
     */
    private void checkBankAccountStatus() {
        try {
            bankAccountService.fetchUserDetails(this, new ResultCallback() {
                @Override
                public void onSuccess(StatusResult statusResult) {
                    try {
                        JSONObject jsonObj = new JSONObject(statusResult.message);

                        // status stays empty when the array is empty, which leads to the pending
                        // layout. A missing bank_accounts or status key throws JSONException, and
                        // the outer catch shows the result's details as a toast.
                        String status = "";
                        try {
                            if (jsonObj.getJSONArray("bank_accounts").length() > 0) {
                                status = new JSONObject(jsonObj.getJSONArray("bank_accounts").get(0).toString()).getString("status");
                            }
                        } catch (IndexOutOfBoundsException e) {
                        }

                        try {
                            if (jsonObj.getJSONArray("bank_accounts").length() > 0) {
                                new JSONObject(jsonObj.getJSONArray("bank_accounts").get(0).toString()).getString("id");
                            }
                        } catch (IndexOutOfBoundsException | JsonIOException e) {
                        }

                        // Only "pending_document_upload" leaves this screen: both timers are
                        // stopped, and the manual upload activity replaces this one. Any other
                        // status, including empty, shows pending.
                        if (status.equals("pending_document_upload")) {
                            progressTimer.cancel();
                            resendTimer.cancel();
                            startActivity(new Intent(BavOtpVerifyActivity.this, ManualBavActivity.class));
                            finish();
                        } else {
                            showLayout(R.id.rlBankVerifyPending);
                        }

                    } catch (JSONException exception) {
                        Toast.makeText(BavOtpVerifyActivity.this, statusResult.details, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(StatusResult statusResult) {
                    // A failed lookup also ends on the pending layout, not on an error message.
                    showLayout(R.id.rlBankVerifyPending);
                }
            });
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // requireNonNull makes a missing input method service throw NullPointerException here.
        Objects.requireNonNull(imm).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Binds every view, then adapts hint, subtitle and resend controls to the session's
     * authentication mode. The form is shown and listeners are attached only afterwards.
     */
    private void initViews() throws JSONException {
        mainContainer = findViewById(R.id.rlMainContainer);
        backImage = findViewById(R.id.ivBack);
        okayButton = findViewById(R.id.btnOkay);
        addFundButton = findViewById(R.id.btnAddFund);
        submitButton = findViewById(R.id.btnSubmit);
        loaderLayout = findViewById(R.id.rlLoader);
        formLayout = findViewById(R.id.rlForm);
        successLayout = findViewById(R.id.rlBankVerifySuccess);
        pendingLayout = findViewById(R.id.rlBankVerifyPending);
        otpInput = findViewById(R.id.edtOtp);
        progressText = findViewById(R.id.tvTimer);
        resendPhoneOtpView = findViewById(R.id.tvResendPhoneOtp);
        resendTimerText = findViewById(R.id.tvResendPhoneOtpTimer);
        resendHelperText = findViewById(R.id.tvResendOtpHelperText);
        subtitle = findViewById(R.id.tvSubtitle);

        try {
            otpType = UserSession.getAuthenticationVia();
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        // An otpType other than the two values below leaves hint, subtitle and resend views as the
        // layout defines them.
        if (otpType.equals("via_otp")) {
            otpInput.setHint(getString(R.string.otp_from_sms));
            String userPhoneNumber = sessionStore.buildUserInfoJson().getString("mobileNumber");
            // Show only the first digit and the digits from index 7 onwards
            String maskedPhoneNumber = userPhoneNumber.substring(0, 1) + "******" + userPhoneNumber.substring(7);
            // For "0123456789" the subtitle shows "0******789". A number shorter than seven
            // characters makes substring(7) throw StringIndexOutOfBoundsException, which the
            // surrounding code does not catch.
            subtitle.setText("Enter the OTP sent to your mobile number " + maskedPhoneNumber);
            resendHelperText.setText("Didn’t receive SMS? Resend in ");
            resendPhoneOtpView.setVisibility(View.GONE);
            resendTimerText.setVisibility(View.VISIBLE);
            resendTimerText.setText("30s");
            // Starts the first 30-second lockout when the screen opens; resendOtp repeats the same
            // steps for each later resend.
            resendTimer.start();
        } else if (otpType.equals("via_two_factor")) {
            // The authenticator mode has no resend, so all three resend views are hidden and
            // resendTimer is never started.
            otpInput.setHint(getString(R.string.otp_from_authenticator));
            subtitle.setText("Enter OTP from Google Authenticator App");
            resendPhoneOtpView.setVisibility(View.GONE);
            resendTimerText.setVisibility(View.GONE);
            resendHelperText.setVisibility(View.GONE);
        }

        // Showing the form last hides the loader and both result layouts that the XML may have
        // left visible.
        showLayout(R.id.rlForm);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    submitOtp();
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        });

        resendPhoneOtpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count is increased before the request, so the countdown started inside
                // resendOtp sees the new value when it finishes.
                resendCount++;
                try {
                    resendOtp();
                } catch (JSONException exception) {
                    exception.printStackTrace();
                }
            }
        });

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden while the window token is still valid, before finish
                // closes the screen.
                hideKeyboard(backImage);
                finish();
            }
        });

        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        addFundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends an explicit broadcast with action "deposit" to MainActivity's BAVListener
                // receiver, then closes this screen.
                Intent intent = new Intent(BavOtpVerifyActivity.this, MainActivity.BAVListener.class)
                        .setAction("deposit");
                sendBroadcast(intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The countdowns would otherwise keep running and updating the views of a closed screen.
        resendTimer.cancel();
        progressTimer.cancel();
        super.onDestroy();
    }
}
