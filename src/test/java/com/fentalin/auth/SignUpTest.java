/*
 * Drives the two-step sign-up fragment and its code screen in MainActivity under Robolectric,
 * reusing SignInTest's helpers for users, codes, waiting and the web view bridge. fill types step
 * one and presses Enter on the password to reach step two, where it picks India and types the
 * phone number. tapRegister then waits for the signupVerify fragment. The tests cover a referral
 * deep link through to the signed-in web view, field and taken-email refusals, a wrong code with
 * one resend, and switching between sign-in and sign-up.
 */
package com.fentalin.auth;

import static com.fentalin.auth.SignInTest.code;
import static com.fentalin.auth.SignInTest.newEmail;
import static com.fentalin.auth.SignInTest.page;
import static com.fentalin.auth.SignInTest.register;
import static com.fentalin.auth.SignInTest.text;
import static com.fentalin.auth.SignInTest.waitFor;
import static com.fentalin.auth.SignInTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fentalin.Host;
import com.fentalin.MainActivity;
import com.fentalin.R;
import com.fentalin.services.UserSession;
import com.fentalin.stub.StandInServer;
import com.moe.pushlibrary.MoEHelper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    @Test
    public void aNewUserSignsUpFromTheReferralLinkWithTheMailedAndTextedCodes() throws Exception {
        // The existing user's fentalin_id serves as the referral code in the link.
        String referrer = register(newEmail()).getString("fentalin_id");
        UserSession.cachedEmail = "";
        String email = newEmail();
        Activity activity = Host.launch("https://m.fentalin.com/?page=Signup&referralCode=" + referrer);
        // 9 plus the nine digits from phone() makes a ten-digit number.
        View signUp = fill("Ravi", "Kumar", email, "9" + phone());
        AutoCompleteTextView country = signUp.findViewById(R.id.country_input);
        assertTrue(country.getText().toString().startsWith("India"));
        // The referral field is prefilled from the link.
        assertEquals(referrer, text(signUp, R.id.referral_code_input));
        View verify = tapRegister(signUp);
        // The phone code was texted to +91 and the number as typed.
        enterCodes(verify, code(email), code("+91" + text(signUp, R.id.phone_no_input)));
        waitFor(() -> !MainActivity.fragmentManager.findFragmentByTag("webview").isHidden());

        assertEquals(email, UserSession.getUserEmail());
        assertEquals("Ravi Kumar", UserSession.getUserFullName());
        assertTrue(shadowOf(webView()).getLastLoadedUrl().contains("refreshDatabase"));
        assertEquals(email, MoEHelper.getInstance(activity).getUserAttributes().get("email"));
    }

    @Test
    public void anEmptyFieldAndATakenEmailAreRefusedWithTheirMessages() throws Exception {
        String taken = register(newEmail()).getString("email");
        Host.launch(null);
        page().handleIncomingEventFromWebview("triggerSignup", "");
        // An empty first name with no phone stops at step one: the error shows and step two never
        // appears.
        View signUp = fill("", "Kumar", taken, null);
        assertEquals("Enter First Name", text(signUp, R.id.tvFirstNameError));
        assertFalse(signUp.findViewById(R.id.forgot_second_scr).isShown());

        fill("Ravi", "Kumar", taken, "9" + phone());
        // The server refuses the taken email, and the form returns to step one.
        signUp.findViewById(R.id.register).performClick();
        waitFor(() -> Host.shownTexts(signUp).contains("Email has already been taken"));
        waitFor(() -> signUp.findViewById(R.id.forgot_first_scr).isShown());
    }

    @Test
    public void theCodeScreenResendsCodesAndShowsTheServersAnswerToAWrongCode() throws Exception {
        StandInServer server = Host.server();
        String email = newEmail();
        Host.launch("https://m.fentalin.com/?page=Signup");
        View verify = tapRegister(fill("Ravi", "Kumar", email, "8" + phone()));
        enterCodes(verify, "000000", "000000");
        waitFor(() -> Host.shownTexts(verify).contains("Invalid OTP"));

        // Moves the clock 31 seconds so the resend link is enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(verify.findViewById(R.id.tvEmailResendOtp).isEnabled());
        verify.findViewById(R.id.tvEmailResendOtp).performClick();
        // One mail from registering plus one resend gives 2.
        waitFor(() -> server.outbox(email).size() == 2);
        // Right after a resend the link is disabled again.
        assertFalse(verify.findViewById(R.id.tvEmailResendOtp).isEnabled());
    }

    @Test
    public void theSignInAndSignUpButtonsOpenEachOther() throws Exception {
        Host.launch(null);
        page().handleIncomingEventFromWebview("triggerSignup", "");
        Host.idle();
        Fragment signUp = MainActivity.fragmentManager.findFragmentByTag("signup");
        // The sign-in button replaces signup with signin, and the signUp button swaps them back.
        signUp.getView().findViewById(R.id.sign_in).performClick();
        Host.idle();
        Fragment signIn = MainActivity.fragmentManager.findFragmentByTag("signin");
        assertTrue(signIn.isAdded());
        assertFalse(signUp.isAdded());
        signIn.getView().findViewById(R.id.signUp).performClick();
        Host.idle();
        assertTrue(MainActivity.fragmentManager.findFragmentByTag("signup").isAdded());
        assertFalse(signIn.isAdded());
    }

    /** Fills step one (Enter on the password goes on) and, given a phone, step two with India. */
    private static View fill(String first, String last, String email, String phone) throws Exception {
        Host.idle();
        View signUp = MainActivity.fragmentManager.findFragmentByTag("signup").getView();
        ((TextView) signUp.findViewById(R.id.first_name_input)).setText(first);
        ((TextView) signUp.findViewById(R.id.last_name_input)).setText(last);
        ((TextView) signUp.findViewById(R.id.email_input)).setText(email);
        TextView password = signUp.findViewById(R.id.password_input);
        password.setText("Secret123");
        // Only a key-down Enter is sent, and it moves the form to step two.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.idle();
        // Without a phone the helper stops at step one, as the empty-field test needs.
        if (phone == null) return signUp;
        assertTrue(signUp.findViewById(R.id.forgot_second_scr).isShown());
        AutoCompleteTextView country = signUp.findViewById(R.id.country_input);
        // The country adapter is filled later, so it is awaited.
        waitFor(() -> country.getAdapter() != null);
        ListAdapter countries = country.getAdapter();
        // Walks the adapter until an item's text ends with India, then selects it through the
        // field's click listener at that position.
        int india = 0;
        while (!countries.getItem(india).toString().endsWith("India")) india++;
        country.getOnItemClickListener().onItemClick(null, countries.getView(india, null, null), india, india);
        ((TextView) signUp.findViewById(R.id.phone_no_input)).setText(phone);
        return signUp;
    }

    /** Taps Register and waits for the code screen. */
    private static View tapRegister(View signUp) throws Exception {
        signUp.findViewById(R.id.register).performClick();
        // The signupVerify fragment appears only once the server has accepted the registration.
        waitFor(() -> MainActivity.fragmentManager.findFragmentByTag("signupVerify") != null);
        return MainActivity.fragmentManager.findFragmentByTag("signupVerify").getView();
    }

    private static void enterCodes(View verify, String emailCode, String phoneCode) {
        ((TextView) verify.findViewById(R.id.edtEmailOtp)).setText(emailCode);
        ((TextView) verify.findViewById(R.id.edtPhoneOtp)).setText(phoneCode);
        verify.findViewById(R.id.btnSubmit).performClick();
    }

    private static String phone() {
        // 100000000 plus a random value below 899999999 gives nine digits, from 100000000 to
        // 999999998.
        return String.valueOf(100000000L + (long) (Math.random() * 899999999L));
    }
}
