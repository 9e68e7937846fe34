/*
 * Checks the password-reset screen that a link opens in MainActivity under Robolectric. resetLink
 * uses ForgotPasswordTest's helpers to make a user, request a reset and verify its code, then
 * takes the link the server mailed. One test follows that link to a new password and on to
 * sign-in. The other opens a link with an unknown token, checks the form's own password rules, and
 * then checks the server's refusal.
 */
package com.fentalin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.fentalin.App;
import com.fentalin.Host;
import com.fentalin.MainActivity;
import com.fentalin.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    /** The link the stand-in mails once a new user's forgot-password code is verified. */
    private static String resetLink() throws Exception {
        // The first request names only the email; the second repeats it with the code last sent to
        // user[1], and only then is the link read from the mail to user[0].
        String[] user = ForgotPasswordTest.newUser();
        ForgotPasswordTest.post("api/v1/request_reset_password", new JSONObject().put("email", user[0]));
        ForgotPasswordTest.post("api/v1/request_reset_password", new JSONObject().put("email", user[0])
                .put("otp", Host.server().lastMessage(user[1]).getString("code")));
        return Host.server().lastMessage(user[0]).getString("link");
    }

    private static void submit(Activity main, String password, String confirmation) {
        ((EditText) main.findViewById(R.id.edtEnterPassword)).setText(password);
        ((EditText) main.findViewById(R.id.edtConfirmPassword)).setText(confirmation);
        main.findViewById(R.id.btnResetPassword).performClick();
    }

    @Test
    public void theMailedLinkSetsANewPasswordAndLeadsToSignIn() throws Exception {
        Activity main = Host.launch(resetLink());
        assertTrue(MainActivity.fragmentManager.findFragmentByTag("Resetpassword").isVisible());
        // The concatenation checks both stored values at once: each must be an empty string after
        // the link is handled.
        assertEquals("", App.getPref(App.deepLinkActionKey) + App.getPref(App.passwordChangeTokenKey));

        submit(main, "NewSecret1", "NewSecret1");
        // The success panel shows once the server has accepted the new password.
        ForgotPasswordTest.waitFor(() -> main.findViewById(R.id.rlSuccessScreen).isShown());
        main.findViewById(R.id.btnLogin).performClick();
        Host.idle();
        // Tapping login removes the reset fragment and leaves sign-in visible.
        assertNull(MainActivity.fragmentManager.findFragmentByTag("Resetpassword"));
        assertTrue(MainActivity.fragmentManager.findFragmentByTag("signin").isVisible());
    }

    @Test
    public void aWeakOrUnconfirmedPasswordIsRefusedAndAnUnknownTokenFails() throws Exception {
        Activity main = Host.launch("https://m.exchange.example/?action=reset_password&token=unknown");
        // An all-lowercase password fails the rule before any request, so the error sits on the
        // first field.
        submit(main, "newsecret1", "newsecret1");
        assertEquals(main.getString(R.string.password_regex_failure), ((EditText) main.findViewById(R.id.edtEnterPassword)).getError().toString());
        // Passwords that differ put the error on the confirmation field, and the form stays up.
        submit(main, "NewSecret1", "NewSecret2");
        assertEquals("Create password and Confirm password does not match", ((EditText) main.findViewById(R.id.edtConfirmPassword)).getError().toString());
        assertTrue(main.findViewById(R.id.rlForm).isShown());

        submit(main, "NewSecret1", "NewSecret1");
        // A valid pair hides the form while the request runs; the form returns with the server's
        // invalid-link message.
        assertFalse(main.findViewById(R.id.rlForm).isShown());
        ForgotPasswordTest.waitFor(() -> main.findViewById(R.id.rlForm).isShown());
        assertTrue(Host.shownTexts(main.getWindow().getDecorView()).contains("The link is invalid or has expired"));
    }
}
