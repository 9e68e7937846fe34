/*
 * Drives the sign-in fragment of MainActivity under Robolectric against the server from Host: the
 * password step, the email and phone code panel, the resend limit, the two-factor variant, and
 * leaving the panel while a request is pending. Users are registered first with register, and
 * codes are read back from the server's last message to the email or phone. UI steps are followed
 * by waitFor, which idles the main looper between short sleeps until a condition holds. SignUpTest
 * also imports the static helpers here (logIn, text, webView, page, newEmail, code, waitFor,
 * register).
 */
package com.fentalin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.RequestQueue;
import com.fentalin.App;
import com.fentalin.Host;
import com.fentalin.MainActivity;
import com.fentalin.R;
import com.fentalin.network.RequestQueueManager;
import com.fentalin.services.UserSession;
import com.fentalin.stub.StandInServer;
import com.fentalin.webview.WebViewBridge;
import com.moe.pushlibrary.MoEHelper;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Taken from Host before each test; leaveBeforeTheAnswer locks on it.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
    }

    @Test
    public void aRegisteredUserSignsInFromTheDeepLinkWithTheMailedAndTextedCodes() throws Exception {
        JSONObject user = register(newEmail());
        UserSession.cachedEmail = "";
        Activity activity = Host.launch("https://m.fentalin.com/?page=Signin");
        View signIn = logIn(user.getString("email"), "Secret123");
        waitFor(() -> signIn.findViewById(R.id.rlOtpForm).isShown());
        // The email code comes from the mail, and the phone code from the text sent to country
        // code plus number.
        enterCodes(signIn, code(user.getString("email")), code(phoneOf(user)));
        waitFor(() -> !MainActivity.fragmentManager.findFragmentByTag("webview").isHidden());

        assertEquals(user.getString("email"), UserSession.getUserEmail());
        assertEquals("Asha Rao", UserSession.getUserFullName());
        // After sign-in the web view's last loaded URL contains refreshDatabase.
        assertTrue(shadowOf(webView()).getLastLoadedUrl().contains("refreshDatabase"));
        assertEquals(user.getString("email"), MoEHelper.getInstance(activity).getUserAttributes().get("email"));
        // No deep-link action is left stored after use.
        assertEquals("", App.getPref(App.deepLinkActionKey));
    }

    @Test
    public void theLoginFormChecksItsFieldsAndShowsTheServersAnswerToAWrongPassword() throws Exception {
        JSONObject user = register(newEmail());
        Activity activity = Host.launch(null);
        page().handleIncomingEventFromWebview("triggerSignin", "");
        View signIn = logIn("", "whatever");
        // Tapping login with an empty email shows the field error and keeps the form.
        assertEquals("Enter Email Address", text(signIn, R.id.tvEmailError));
        assertTrue(signIn.findViewById(R.id.login_rl).isShown());
        ((TextView) signIn.findViewById(R.id.email_et)).setText("asha@");
        // The message changed after setText alone, without another tap, so the field is checked as
        // its text changes.
        assertEquals("Please enter valid email", text(signIn, R.id.tvEmailError));

        logIn(user.getString("email"), "Wrong1234");
        waitFor(() -> Host.shownTexts(signIn).contains("Invalid email or password"));
        assertTrue(signIn.findViewById(R.id.login_rl).isShown());
        // Only the server's refusal counts here; the earlier empty-email attempt logged no
        // Login_Submit failure.
        long failures = MoEHelper.getInstance(activity).getEvents().stream()
                .filter(e -> e.name.equals("Login_Submit") && "Failure".equals(e.properties.getProperties().get("status"))).count();
        assertEquals(1, failures);

        // Forgot password asks in a dialog first; its positive button adds the forgot-password
        // fragment.
        signIn.findViewById(R.id.forgot_password).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(MainActivity.fragmentManager.findFragmentByTag("forgotPassword").isAdded());
    }

    @Test
    public void aWrongCodeShowsTheServersAnswerAndTheResendLinksStopAfterThree() throws Exception {
        JSONObject user = register(newEmail());
        String email = user.getString("email");
        Host.launch("https://m.fentalin.com/?page=Signin");
        View signIn = logIn(email, "Secret123");
        waitFor(() -> signIn.findViewById(R.id.rlOtpForm).isShown());
        // Wrong codes leave the panel open and store no user data.
        enterCodes(signIn, "000000", "000000");
        waitFor(() -> Host.shownTexts(signIn).contains("Invalid OTP"));
        assertTrue(signIn.findViewById(R.id.rlOtpForm).isShown());
        assertNull(UserSession.getUserData());

        // Mails already sent, so each resend is counted from this base.
        int mails = server.outbox(email).size();
        for (int i = 1; i <= 3; i++) {
            // Advances the main looper clock by 31 seconds so the resend link is enabled again
            // before each tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
            assertTrue(signIn.findViewById(R.id.tvEmailResendOtp).isEnabled());
            signIn.findViewById(R.id.tvEmailResendOtp).performClick();
            // A fresh local in each round gives the lambda an effectively final value, e.g. mails
            // + 2 after the second tap.
            int sent = mails + i;
            waitFor(() -> server.outbox(email).size() == sent);
        }
        // After the third resend the link stays disabled, even 31 seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(signIn.findViewById(R.id.tvEmailResendOtp).isEnabled());
    }

    @Test
    public void theCodePanelFollowsHowTheUserAuthenticates() throws Exception {
        JSONObject user = register(newEmail());
        String email = user.getString("email");
        // Set on the server before sign-in, so the code panel asks for an authenticator code and
        // hides the phone resend.
        server.updateUser(new JSONObject().put("email", email).put("authentication_via", "via_two_factor"));
        Host.launch("https://m.fentalin.com/?page=Signin");
        View signIn = logIn(email, "Secret123");
        waitFor(() -> signIn.findViewById(R.id.rlOtpForm).isShown());
        assertEquals("Otp from Google Authenticator", text(signIn, R.id.tvSmsFieldTitle));
        assertFalse(signIn.findViewById(R.id.lnrPhoneResendOtp).isShown());
        // The second code comes from the server's authenticator for this user instead of a text.
        enterCodes(signIn, code(email), server.authenticatorCode(email));
        waitFor(() -> !MainActivity.fragmentManager.findFragmentByTag("webview").isHidden());
        assertEquals("via_two_factor", UserSession.getAuthenticationVia());

        JSONObject other = register(newEmail());
        // A second user set to via_none_2fa goes, after logout, straight from the password to the
        // web view with no code panel.
        server.updateUser(new JSONObject().put("email", other.getString("email")).put("authentication_via", "via_none_2fa"));
        page().handleIncomingEventFromWebview("logout", "");
        Host.idle();
        logIn(other.getString("email"), "Secret123");
        waitFor(() -> !MainActivity.fragmentManager.findFragmentByTag("signin").isAdded());
        assertFalse(MainActivity.fragmentManager.findFragmentByTag("webview").isHidden());
    }

    @Test
    public void leavingTheCodePanelBeforeTheAnswerComesStoresNothing() throws Exception {
        // With right codes answered late, the fragment is gone and no user data was stored.
        assertFalse(leaveBeforeTheAnswer(true).isAdded());
        assertNull(UserSession.getUserData());
    }

    @Test
    public void leavingTheCodePanelBeforeAWrongCodesAnswerComesEndsQuietly() throws Exception {
        assertFalse(leaveBeforeTheAnswer(false).isAdded());
    }

    /** Enters the right or wrong codes, leaves the panel before the server answers and waits until the answer is handled. */
    private Fragment leaveBeforeTheAnswer(boolean rightCodes) throws Exception {
        JSONObject user = register(newEmail());
        Host.launch("https://m.fentalin.com/?page=Signin");
        View signIn = logIn(user.getString("email"), "Secret123");
        waitFor(() -> signIn.findViewById(R.id.rlOtpForm).isShown());
        // Captured before leaving, since findFragmentByTag returns null once the fragment is
        // removed.
        Fragment fragment = MainActivity.fragmentManager.findFragmentByTag("signin");
        RequestQueue queue = RequestQueueManager.getInstance(signIn.getContext()).getRequestQueue();
        AtomicBoolean answered = new AtomicBoolean();
        // compareAndSet only turns false into true, so answered becomes true on the first
        // REQUEST_FINISHED event and stays true.
        RequestQueue.RequestEventListener listener = (request, event) -> answered.compareAndSet(false, event == RequestQueue.RequestEvent.REQUEST_FINISHED);
        queue.addRequestEventListener(listener);
        // The codes are submitted and back is tapped while this thread owns the server's monitor,
        // the same lock hold() in ManualKycFragmentTest takes to delay answers.
        synchronized (server) {
            enterCodes(signIn, rightCodes ? code(user.getString("email")) : "000000", rightCodes ? code(phoneOf(user)) : "000000");
            signIn.findViewById(R.id.ivBack).performClick();
        }
        // Waits until Volley reports a finished request, then removes the listener and idles so
        // the response is delivered after the panel has gone.
        waitFor(answered::get);
        queue.removeRequestEventListener(listener);
        Host.idle();
        return fragment;
    }

    /** Types the email and password into the shown sign-in screen and taps Log in. */
    static View logIn(String email, String password) {
        // Idles first so pending fragment transactions are committed and the signin fragment can
        // be found.
        Host.idle();
        View signIn = MainActivity.fragmentManager.findFragmentByTag("signin").getView();
        ((TextView) signIn.findViewById(R.id.email_et)).setText(email);
        ((TextView) signIn.findViewById(R.id.password_et)).setText(password);
        signIn.findViewById(R.id.login).performClick();
        return signIn;
    }

    private static void enterCodes(View signIn, String emailCode, String phoneCode) {
        ((TextView) signIn.findViewById(R.id.edtEmailOtp)).setText(emailCode);
        ((TextView) signIn.findViewById(R.id.edtPhoneOtp)).setText(phoneCode);
        signIn.findViewById(R.id.btnSubmit).performClick();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static android.webkit.WebView webView() {
        // Casts the webview fragment to WebViewFragment to reach its web view.
        return ((WebViewFragment) MainActivity.fragmentManager.findFragmentByTag("webview")).getAdvancedWebView();
    }

    /** The bridge the page calls. */
    static WebViewBridge page() {
        // The object the app registered under the JavaScript name Android; tests call it as the
        // page would.
        return (WebViewBridge) shadowOf(webView()).getJavascriptInterface("Android");
    }

    static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    static String phoneOf(JSONObject user) throws Exception {
        // The number texted codes go to, e.g. +91 and 9876543210 give +919876543210.
        return user.getString("country_code") + user.getString("mobile_number");
    }

    /** The code last mailed or texted to the address or number. */
    static String code(String to) throws Exception {
        // Reads the code field of the last message sent to the email or phone.
        return Host.server().lastMessage(to).getString("code");
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Tests the condition before each round and runs at most 40 rounds of idling and a 50 ms
        // sleep, about two seconds; the final assertion then fails the test if the condition still
        // does not hold.
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            Host.idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Registers Asha Rao (+91, password Secret123) at the stand-in as the sign-up screens do; gives her user details. */
    static JSONObject register(String email) throws Exception {
        // The mobile number is 6000000000 plus a random value below 3999999999, so it lies between
        // 6000000000 and 9999999998 and always has ten digits.
        return Host.register(email, String.valueOf(6000000000L + (long) (Math.random() * 3999999999L))).getJSONObject("user");
    }
}
