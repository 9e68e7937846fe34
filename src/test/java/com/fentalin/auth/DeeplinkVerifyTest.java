package com.fentalin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;

import com.fentalin.App;
import com.fentalin.Host;
import com.fentalin.MainActivity;
import com.fentalin.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkVerifyTest {

    /** Each verification: its action, the success text, the pref its token is kept under. */
    private static final String[][] VERIFICATIONS = {
            {"verify_set_withdrawal_password", "Your withdrawal password has been successfully verified.", App.verifySetWithdrawalTokenKey},
            {"verify_unset_withdrawal_password", "Your withdrawal password has been successfully verified.", App.verifyUnsetWithdrawalTokenKey},
            {"verify_withdrawal_request", "Your withdrawal request has been successfully verified and is under process.", App.verifyWithdrawalRequestKey}};

    /**
     * Runs the looper until rlSuccessScreen is shown, which happens for both a success and a
     * failure.
     */
    private static Activity open(String link) throws Exception {
        Activity main = Host.launch(link);
        ForgotPasswordTest.waitFor(() -> main.findViewById(R.id.rlSuccessScreen).isShown());
        return main;
    }

    @Test
    public void eachMailedLinkIsVerifiedAndItsButtonGoesBack() throws Exception {
        String email = ForgotPasswordTest.newUser()[0];
        for (String[] verification : VERIFICATIONS) {
            // Each action gets a fresh token, and its link is the latest message in the user's
            // outbox.
            Host.server().issueVerificationToken(email, verification[0]);
            Activity main = open(Host.server().lastMessage(email).getString("link"));
            assertEquals(List.of("Success", verification[1], "Done"), Host.shownTexts(main.findViewById(R.id.rlSuccessScreen)));
            // This equals "" only if both prefs read as empty strings, meaning the action and the
            // token were both cleared after verifying.
            assertEquals("", App.getPref(App.deepLinkActionKey) + App.getPref(verification[2]));

            main.findViewById(R.id.btnAction).performClick();
            Host.idle();
            // The panel's button removes the DeeplinkVerify fragment, so the next pass starts
            // clean.
            assertNull(MainActivity.fragmentManager.findFragmentByTag("DeeplinkVerify"));
        }
    }

    @Test
    public void anUnknownTokenShowsTheServersFailure() throws Exception {
        for (String link : new String[]{"https://m.exchange.example/?action=verify_set_withdrawal_password&token=unknown",
                "https://m.exchange.example/?action=verify_unset_withdrawal_password&token=unknown",
                "https://m.exchange.example/verify-withdrawal-request?token=unknown"}) {
            Activity main = open(link);
            assertEquals(List.of("Failed", "The link is invalid or has expired", "Back"), Host.shownTexts(main.findViewById(R.id.rlSuccessScreen)));
        }
    }

    @Test
    public void aSuccessThatComesAfterTheScreenIsLeftEndsQuietly() throws Exception {
        String email = ForgotPasswordTest.newUser()[0];
        for (String[] verification : VERIFICATIONS) {
            View loader;
            synchronized (Host.server()) { // the stand-in answers once the screen is left
                Host.server().issueVerificationToken(email, verification[0]);
                Activity main = Host.launch(Host.server().lastMessage(email).getString("link"));
                // The loader is taken before leaving, because after back the fragment is gone and
                // its view can no longer be found by tag.
                loader = MainActivity.fragmentManager.findFragmentByTag("DeeplinkVerify").getView().findViewById(R.id.rlLoader);
                main.onBackPressed();
                Host.idle();
                assertNull(MainActivity.fragmentManager.findFragmentByTag("DeeplinkVerify"));
            }
            ForgotPasswordTest.waitFor(() -> loader.getVisibility() == View.GONE);
            assertEquals(View.GONE, loader.getVisibility());
        }
    }
}
