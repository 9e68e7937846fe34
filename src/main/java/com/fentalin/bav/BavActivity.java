/*
 * Collects a bank account number, a repeated copy of it and an IFSC, checks each field as the user
 * types and again on submit, then asks the backend to send an OTP for adding the account and opens
 * BavOtpVerifyActivity with the entered values. On creation it loads the user's details to pick up
 * the id of the first stored bank account, which is added to the OTP request when present. Every
 * network call shows the loader through setLoading, and failures go through showError, which
 * restores the form on the UI thread. Submit sends the OTP request only once the details fetch has
 * finished, whether it succeeded or failed.
 */
package com.fentalin.bav;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fentalin.R;
import com.fentalin.callbacks.ResultCallback;
import com.fentalin.model.StatusResult;
import com.fentalin.network.FormValidator;
import com.fentalin.services.AnalyticsHelper;
import com.fentalin.services.UserApi;
import com.fentalin.services.UserSession;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonIOException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BavActivity extends AppCompatActivity {

    private TextView fullNameView;
    private EditText accountNumberInput, repeatedAccountNumberInput, ifscInput;
    private CheckBox ownershipCheckBox;
    private Button submitButton;

    private TextView accountNumberErrorView, confirmAccountNumberErrorView, ifscErrorView;

    private UserApi bankService;
    private ImageView backButton;

    private RelativeLayout loaderLayout;
    private RelativeLayout formLayout;
    private RelativeLayout mainContainer;

    /**
     * Starts true to match the checkbox, which initViews checks before attaching the listener that
     * keeps this field in step with it.
     */
    private boolean ownershipConfirmed = true;
    /**
     * accountNumber and ifsc are written only by submit, and read later by the OTP request and the
     * intent extras.
     */
    private String accountNumber = "";
    private String ifsc = "";
    /**
     * Stays empty unless the fetched details hold at least one bank account; while empty, the "id"
     * key is left out of the OTP request.
     */
    private String bankId = "";
    private String fullName = "";
    /**
     * Set by both fetch callbacks, so a failed fetch still lets submit go on to the OTP request,
     * with bankId left empty.
     */
    private boolean bankAccountsFetched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bav);
        // initViews must run before fetchBankAccounts, because setLoading uses formLayout and
        // loaderLayout, which stay null until findViewById assigns them.
        initViews();
        bankService = new UserApi();
        fetchBankAccounts();
    }

    /**
     * Shows the loader, requests the user details and, on success, takes the "id" of element 0 of
     * "bank_accounts"; for {"bank_accounts":[{"id":"b1"},{"id":"b2"}]} bankId becomes "b1", and an
     * empty array leaves bankId as it was.
     */
    private void fetchBankAccounts() {
        setLoading(true);
        try {
            bankService.fetchUserDetails(BavActivity.this, new ResultCallback() {
                @Override
                public void onSuccess(StatusResult result) {
                    bankAccountsFetched = true;
                    JSONObject userDetails;
                    try {
                        // A message that is not a JSON object, or lacks the "bank_accounts" array
                        // or the "id" string, throws JSONException; the outer catch sends it to
                        // showError, which also hides the loader.
                        userDetails = new JSONObject(result.message);
                        try {
                            if (userDetails.getJSONArray("bank_accounts").length() > 0) {
                                // The first element is turned back into a string and parsed again
                                // as its own JSONObject before the id is read.
                                JSONObject firstAccount = new JSONObject(userDetails.getJSONArray("bank_accounts").get(0).toString());
                                bankId = firstAccount.getString("id");
                            }
                        } catch (IndexOutOfBoundsException e) {
                        } catch (JsonIOException e) {
                        }
                        setLoading(false);
                    } catch (JSONException e1) {
                        showError(result);
                    }

                }

                @Override
                public void onFailure(StatusResult result) {
                    // Marking the fetch as done on failure means submit will not start it again,
                    // and bankId stays empty.
                    bankAccountsFetched = true;
                    showError(result);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        fullNameView = findViewById(R.id.tvFullName);
        backButton = findViewById(R.id.ivBack);
        accountNumberInput = findViewById(R.id.edtAccountNumber);
        repeatedAccountNumberInput = findViewById(R.id.edtRepeatedAccountNumber);
        ifscInput = findViewById(R.id.edtIfsc);
        ownershipCheckBox = findViewById(R.id.checkBoxBankAccountBelongTo);
        submitButton = findViewById(R.id.btnSubmit);
        accountNumberErrorView = findViewById(R.id.tvAccountNumberError);
        confirmAccountNumberErrorView = findViewById(R.id.tvConfirmAccountNumberError);
        ifscErrorView = findViewById(R.id.tvIfscNumberError);

        mainContainer = findViewById(R.id.rlMainContainer);
        formLayout = findViewById(R.id.rlForm);
        loaderLayout = findViewById(R.id.rlLoader);

        // Block copy and paste on the account number fields
        accountNumberInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
        // Returning false from onCreateActionMode stops the selection menu from opening, and
        // turning off long click removes the press that would open it, so the number must be
        // typed.
        accountNumberInput.setLongClickable(false);


        // The same blocking on the confirmation field means it cannot be filled by pasting from
        // the first field.
        repeatedAccountNumberInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
        repeatedAccountNumberInput.setLongClickable(false);

        try {
            // If the name cannot be read, fullName keeps its empty default and the view shows
            // empty text.
            fullName = UserSession.getUserFullName();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fullNameView.setText(fullName);

        accountNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Because of short-circuit order, the confirmation is rechecked only when this
                // field is non-empty, passes its own check, and the confirmation already has text;
                // clearing the field runs no check, so any error already shown stays.
                if (!s.toString().isEmpty() && validateAccountNumber() && !repeatedAccountNumberInput.getText().toString().isEmpty()) {
                    validateRepeatedAccountNumber();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        repeatedAccountNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // An empty confirmation runs no check, so an error already shown stays until the
                // user types again.
                if (!s.toString().isEmpty()) {
                    validateRepeatedAccountNumber();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        ifscInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // As with the other fields, deleting all text skips the check rather than clearing
                // the error.
                if (!s.toString().isEmpty()) {
                    validateIfsc();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Shows the form for now; onCreate calls fetchBankAccounts next, which switches back to
        // the loader.
        setLoading(false);
        // Checked before the listener is attached, so no callback fires, and ownershipConfirmed
        // already holds true.
        ownershipCheckBox.setChecked(true);
        ownershipCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                ownershipConfirmed = isChecked;
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Runs on the UI thread because the network callbacks may not. It always hides the loader,
     * then shows result.details in a Snackbar with newlines removed, so "Invalid\nIFSC" appears as
     * "InvalidIFSC"; a null result or null or empty details shows no message.
     */
    private void showError(final StatusResult result) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setLoading(false);
                if (result != null) {
                    String message = result.details;
                    if (message != null) {
                        if (!message.isEmpty()) {
                            Snackbar.make(mainContainer, message.replace("\n", ""), Snackbar.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Swaps the form and the loader, so exactly one of the two is visible after each call.
     */
    private void setLoading(boolean isLoading) {
        if (isLoading) {
            formLayout.setVisibility(View.GONE);
            loaderLayout.setVisibility(View.VISIBLE);
        } else {
            formLayout.setVisibility(View.VISIBLE);
            loaderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the request from the values stored by submit; with bankId "" the body has only the
     * "account_number" and "ifsc" keys, and otherwise it also carries "id".
     */
    private void navigateToOtpVerify() throws JSONException {
        setLoading(true);
        JSONObject requestJson = new JSONObject();
        requestJson.put("account_number", accountNumber);
        requestJson.put("ifsc", ifsc);
        if (!bankId.isEmpty()) {
            requestJson.put("id", bankId);
        }
        bankService.requestBankAddOtp(this, requestJson, new ResultCallback() {
            @Override
            public void onSuccess(StatusResult result) {
                BavActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The next screen gets the same account number, IFSC and bankId as the
                        // request, plus a caller name it can check.
                        Intent intent = new Intent(BavActivity.this, BavOtpVerifyActivity.class);
                        intent.putExtra("accountNumber", accountNumber);
                        intent.putExtra("ifsc", ifsc);
                        intent.putExtra("bankId", bankId);
                        intent.putExtra("callerActivityName", "BavActivity");
                        startActivity(intent);
                        setLoading(false);
                        // Finishing removes this screen from the back stack, so going back from
                        // OTP entry does not return to this form.
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(StatusResult result) {
                // On failure showError hides the loader and shows the form again, keeping the
                // typed values for another try.
                showError(result);
            }
        });
    }

    /**
     * FormValidator returns an empty string for valid input; the untrimmed text is checked here.
     * The error view changes only when the message differs from the one shown, so typing more
     * characters with the same error does not refocus or redraw, and the error is cleared only if
     * one was shown.
     */
    private boolean validateAccountNumber() {
        String accountNumberValidationError = FormValidator.validateAccountNumber(accountNumberInput.getText().toString());
        if (accountNumberValidationError.isEmpty()) {
            if (!accountNumberErrorView.getText().toString().isEmpty()) {
                accountNumberErrorView.setText("");
                accountNumberErrorView.setVisibility(View.GONE);
                accountNumberInput.setBackground(getDrawable(R.drawable.light_inputfieldt_background_shape));
            }
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("section", "Account Number");
            // Logged on every valid check, so each keystroke that leaves a valid number logs one
            // event.
            AnalyticsHelper.trackEvent(this, "Account_Details_Entered", properties);
            return true;
        } else {
            if (!accountNumberErrorView.getText().toString().equals(accountNumberValidationError)) {
                accountNumberInput.requestFocus();
                accountNumberErrorView.setVisibility(View.VISIBLE);
                accountNumberErrorView.setText(accountNumberValidationError);
                accountNumberInput.setBackground(getDrawable(R.drawable.light_edit_text_background_error_shape));
            }
            return false;
        }
    }

    private boolean validateRepeatedAccountNumber() {
        // Both fields are trimmed before comparing, so leading or trailing spaces in either do not
        // reach the validator.
        String repeatedAccountNumberValidationError = FormValidator.validateAccountNumberConfirm(repeatedAccountNumberInput.getText().toString().trim(), accountNumberInput.getText().toString().trim());
        if (repeatedAccountNumberValidationError.isEmpty()) {
            if (!confirmAccountNumberErrorView.getText().toString().isEmpty()) {
                confirmAccountNumberErrorView.setText("");
                confirmAccountNumberErrorView.setVisibility(View.GONE);
                repeatedAccountNumberInput.setBackground(getDrawable(R.drawable.light_inputfieldt_background_shape));
            }
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("section", "Re-Enter Account Number");
            AnalyticsHelper.trackEvent(this, "Account_Details_Entered", properties);
            return true;
        } else {
            if (!confirmAccountNumberErrorView.getText().toString().equals(repeatedAccountNumberValidationError)) {
                repeatedAccountNumberInput.requestFocus();
                confirmAccountNumberErrorView.setVisibility(View.VISIBLE);
                confirmAccountNumberErrorView.setText(repeatedAccountNumberValidationError);
                repeatedAccountNumberInput.setBackground(getDrawable(R.drawable.light_edit_text_background_error_shape));
            }
            return false;
        }
    }

    /**
     * All three checks run before any branching, so every invalid field shows its error at once;
     * focus then goes to the first invalid field in form order, overriding the focus each
     * validator requested.
     */
    private void submit() {
        boolean isAccountNumberValidated = validateAccountNumber();
        boolean isRepeatedAccountNumberValidated = validateRepeatedAccountNumber();
        boolean isIfscValidated = validateIfsc();
        // The values are stored even when a check fails, but only the final branch sends them.
        accountNumber = accountNumberInput.getText().toString();
        // The IFSC is sent trimmed, as validation sees it, and upper-cased.
        ifsc = ifscInput.getText().toString().trim().toUpperCase();
        if (!isAccountNumberValidated) {
            accountNumberInput.requestFocus();
        } else if (!isRepeatedAccountNumberValidated) {
            repeatedAccountNumberInput.requestFocus();
        } else if (!isIfscValidated) {
            ifscInput.requestFocus();
        } else if (!ownershipConfirmed) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Snackbar.make(mainContainer, "This Bank account should belongs to you", Snackbar.LENGTH_LONG).show();
                }
            });
        } else {
            // If the details fetch has not finished, pressing submit starts it again instead of
            // sending, and the user must press submit again once it ends.
            if (!bankAccountsFetched) {
                fetchBankAccounts();
            } else {
                try {
                    HashMap<String, Object> properties = new HashMap<>();
                    properties.put("section", "Name");
                    AnalyticsHelper.trackEvent(this, "Account_Details_Entered", properties);
                    // JSONException from building the request is only logged, and the screen stays
                    // on the form.
                    navigateToOtpVerify();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private boolean validateIfsc() {
        // The IFSC is checked trimmed but before upper-casing, so any rule about letter case is up
        // to FormValidator.
        String ifscValidationError = FormValidator.validateIfsc(ifscInput.getText().toString().trim());
        if (ifscValidationError.isEmpty()) {
            if (!ifscErrorView.getText().toString().isEmpty()) {
                ifscErrorView.setText("");
                ifscErrorView.setVisibility(View.GONE);
                ifscInput.setBackground(getDrawable(R.drawable.light_inputfieldt_background_shape));
            }
            HashMap<String, Object> properties = new HashMap<>();
            properties.put("section", "IFSC Code");
            AnalyticsHelper.trackEvent(this, "Account_Details_Entered", properties);
            return true;
        } else {
            if (!ifscErrorView.getText().toString().equals(ifscValidationError)) {
                ifscInput.requestFocus();
                ifscErrorView.setVisibility(View.VISIBLE);
                ifscErrorView.setText(ifscValidationError);
                ifscInput.setBackground(getDrawable(R.drawable.light_edit_text_background_error_shape));
            }
            return false;
        }
    }
}
