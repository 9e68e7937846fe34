/*
 * End-to-end Robolectric tests of adding a bank account. Each test launches the main screen, signs
 * in a new user through BavHost, and opens the form with a page event. It then fills in the
 * account number and IFSC and goes on to the code screen, where the result depends on the bank
 * code, the sign-in method and the server's answer. The helpers are chained: openForm waits until
 * the form is visible, fill types the values and clicks submit, and submit returns the next
 * started activity. Asynchronous steps are polled with waitFor rather than awaited directly.
 */
package com.fentalin.bav;

import static com.fentalin.bav.BavHost.shown;
import static com.fentalin.bav.BavHost.type;
import static com.fentalin.bav.BavHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fentalin.Host;
import com.fentalin.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BavActivityTest {

    @Test
    public void aNewUserAddsABankAccountByCodeAndGoesOnToAddFunds() throws Exception {
        // The main activity is launched first, because the page events and the web view checks go
        // through it.
        Activity main = Host.launch(null);
        // With via_otp, codes are texted to the user's phone.
        JSONObject user = BavHost.signedInUser("via_otp");
        Activity form = openForm(main);
        // The name comes from the user details that signedInUser stored.
        assertEquals("Asha Rao", text(form, R.id.tvFullName));
        type(form, R.id.edtAccountNumber, "123456789012");
        // The repeat swaps the last two digits, so the mismatch error shows while typing, before
        // any submit.
        type(form, R.id.edtRepeatedAccountNumber, "123456789021");
        assertEquals("Should be same as account number", text(form, R.id.tvConfirmAccountNumberError));

        // A lower-case IFSC is still accepted, since the flow moves on to the code screen.
        Activity otp = submit(form, "123456789012", "hdfc0001234");
        assertTrue(otp instanceof BavOtpVerifyActivity);
        assertEquals("OTP from SMS", ((EditText) otp.findViewById(R.id.edtOtp)).getHint().toString());
        String code = BavHost.smsCode(user);
        type(otp, R.id.edtOtp, BavHost.wrongCode(code));
        otp.findViewById(R.id.btnSubmit).performClick();
        // Once the code is refused, the error text and the form must both be visible again.
        waitFor(() -> shown(otp).contains("Invalid OTP") && otp.findViewById(R.id.rlForm).isShown());

        // The resend link shows when the countdown ends, and sends a new code.
        waitFor(() -> otp.findViewById(R.id.tvResendPhoneOtp).isShown());
        otp.findViewById(R.id.tvResendPhoneOtp).performClick();
        // The count reaches two: one code from the submit and one from the resend.
        waitFor(() -> BavHost.bankCodes(user) == 2);
        assertFalse(otp.findViewById(R.id.tvResendPhoneOtp).isShown());
        type(otp, R.id.edtOtp, BavHost.smsCode(user));
        otp.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> otp.findViewById(R.id.rlBankVerifySuccess).isShown());

        otp.findViewById(R.id.btnAddFund).performClick();
        Host.idle();
        // Add funds sends the main web view to the deposit page and closes the code screen.
        assertEquals("javascript:window.location.replace('https://m.fentalin.com/deposit');", BavHost.webViewUrl());
        assertTrue(otp.isFinishing());
    }

    @Test
    public void theFormChecksTheNumbersAndTheOwnershipBoxBeforeAnyCodeIsSent() throws Exception {
        Activity main = Host.launch(null);
        JSONObject user = BavHost.signedInUser("via_otp");
        Activity form = openForm(main);
        // The eight-digit number is under the nine-digit minimum, and the IFSC's fifth character
        // is 1 instead of 0, so both field errors appear.
        fill(form, "12345678", "HDFC1234567");
        assertEquals("Minimum 9 Digits, Maximum 18 digits", text(form, R.id.tvAccountNumberError));
        assertEquals("Exact length should be 11, First 4 alphabets, Fifth character is 0 (zero), Last six characters.",
                text(form, R.id.tvIfscNumberError));

        ((CheckBox) form.findViewById(R.id.checkBoxBankAccountBelongTo)).setChecked(false);
        // Both values are valid now, so only the unchecked ownership box blocks the submit.
        fill(form, "123456789", "HDFC0001234");
        waitFor(() -> shown(form).contains("This Bank account should belongs to you"));
        assertFalse(form.findViewById(R.id.tvAccountNumberError).isShown());
        assertFalse(form.findViewById(R.id.tvIfscNumberError).isShown());
        // No screen is started and no code is texted while the box is unchecked.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(0, BavHost.bankCodes(user));
    }

    @Test
    public void aBankThatReviewsShowsPendingAndAnUnknownBankAsksForAProof() throws Exception {
        Activity main = Host.launch(null);
        JSONObject user = BavHost.signedInUser("via_otp");
        // The SBIN bank code leads to the pending result after a correct code.
        Activity otp = submit(openForm(main), "123456789012", "SBIN0001234");
        type(otp, R.id.edtOtp, BavHost.smsCode(user));
        otp.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> otp.findViewById(R.id.rlBankVerifyPending).isShown());

        // The server refuses an unknown bank's account; its status then waits for a document.
        Activity unknown = submit(openForm(main), "123456789012", "ABCD0001234");
        type(unknown, R.id.edtOtp, BavHost.smsCode(user));
        unknown.findViewById(R.id.btnSubmit).performClick();
        // The refused account leads to the manual proof screen instead of a result panel.
        assertTrue(BavHost.next(unknown) instanceof ManualBavActivity);
    }

    @Test
    public void anAuthenticatorUserTypesTheAppsCodeAndGetsNoSms() throws Exception {
        Activity main = Host.launch(null);
        // With via_two_factor, the code comes from the authenticator secret, not from a text
        // message.
        JSONObject user = BavHost.signedInUser("via_two_factor");
        Activity otp = submit(openForm(main), "123456789012", "ICIC0001234");
        assertEquals("OTP from Google Authenticator", ((EditText) otp.findViewById(R.id.edtOtp)).getHint().toString());
        assertEquals("Enter OTP from Google Authenticator App", text(otp, R.id.tvSubtitle));
        assertFalse(otp.findViewById(R.id.tvResendOtpHelperText).isShown());
        // No text message is sent for this user, even after the form was submitted.
        assertEquals(0, BavHost.bankCodes(user));
        // The expected code is computed by the server helper from the user's email.
        type(otp, R.id.edtOtp, Host.server().authenticatorCode(user.getString("email")));
        otp.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> otp.findViewById(R.id.rlBankVerifySuccess).isShown());
    }

    @Test
    public void aGatewayPageInsteadOfTheAnswerBringsTheFormBack() throws Exception {
        Activity main = Host.launch(null);
        JSONObject user = BavHost.signedInUser("via_otp");
        Activity otp = submit(openForm(main), "123456789012", "HDFC0001234");
        type(otp, R.id.edtOtp, BavHost.smsCode(user));
        // The gateway is started after the code is typed, so only the verify request reaches the
        // 502 page, because gatewayDown points UserApi.apiBaseUrl at it.
        HttpServer gateway = BavHost.gatewayDown();
        otp.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> shown(otp).contains("Something went wrong. Try after sometime.") && otp.findViewById(R.id.rlForm).isShown());
        // Stops the gateway with no delay, freeing its port.
        gateway.stop(0);
    }

    /** The page's launchBankDetailsForm; the form once user details are in. */
    private static Activity openForm(Activity main) throws InterruptedException {
        // The bridge event must start a BavActivity, and its form appears only after the user
        // details load.
        Activity form = BavHost.pageEvent(main, "launchBankDetailsForm");
        assertTrue(form instanceof BavActivity);
        waitFor(() -> form.findViewById(R.id.rlForm).isShown());
        return form;
    }

    private static void fill(Activity form, String number, String ifsc) {
        // The same number goes into both fields, so the mismatch error never interferes with the
        // checks being made.
        type(form, R.id.edtAccountNumber, number);
        type(form, R.id.edtRepeatedAccountNumber, number);
        type(form, R.id.edtIfsc, ifsc);
        form.findViewById(R.id.btnSubmit).performClick();
    }

    /** Fills and submits the form; the code screen it opens. */
    private static Activity submit(Activity form, String number, String ifsc) {
        fill(form, number, ifsc);
        // Waits until the form starts the code screen and brings that screen up.
        return BavHost.next(form);
    }

    private static String text(Activity activity, int id) {
        // Returns the view's text as a plain string for exact comparison.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
