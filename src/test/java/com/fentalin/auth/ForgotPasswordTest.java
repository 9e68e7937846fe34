package com.fentalin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.fentalin.Host;
import com.fentalin.MainActivity;
import com.fentalin.R;
import com.fentalin.SmsRelayTest;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {

    /**
     * Unlike Host.post, this reads only a success body. HttpURLConnection.getInputStream throws an
     * IOException for an error status, so a refused request fails the caller.
     */
    static JSONObject post(String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Host.server().baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Signs up a new user with the stand-in, as the sign-up screens do; returns its email and phone. */
    static String[] newUser() throws Exception {
        String email = "reset-" + UUID.randomUUID() + "@example.com";
        String phone = String.format("9%09d", new Random().nextInt(1000000000));
        Host.register(email, phone);
        return new String[]{email, "+91" + phone};
    }

    /** Runs the main looper until the answer from the server has been handled. */
    static void waitFor(BooleanSupplier done) throws Exception {
        // Runs at most 100 rounds of idle plus a 50 ms sleep, about 5 s, which gives background
        // network calls real time to answer. It gives up silently and leaves the failure to the
        // caller's assertion.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Host.idle();
            Thread.sleep(50);
        }
        // One more looper run handles whatever the last answer posted.
        Host.idle();
    }

    private static Activity openForm() throws Exception {
        Activity main = Host.launch("https://m.fentalin.com/?page=Signin");
        main.findViewById(R.id.forgot_password).performClick();
        // Confirms the dialog that opening the form raises before the form is shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        return main;
    }

    private static void requestCode(Activity main, String email) throws Exception {
        ((EditText) main.findViewById(R.id.email_input)).setText(email);
        main.findViewById(R.id.submit).performClick();
        waitFor(() -> main.findViewById(R.id.forgot_second_scr).isShown());
    }

    @Test
    public void aNewUserVerifiesWithTheCodeTheSmsBrings() throws Exception {
        String[] user = newUser();
        Activity main = openForm();
        requestCode(main, user[0]);

        SmsRelayTest.sms(Host.server().lastMessage(user[1]).getString("text"));
        assertEquals(Host.server().lastMessage(user[1]).getString("code"), ((EditText) main.findViewById(R.id.otp_input)).getText().toString());
        main.findViewById(R.id.reset).performClick();
        waitFor(() -> MainActivity.fragmentManager.findFragmentByTag("ForgotPasswordVerify") != null);

        assertNull(MainActivity.fragmentManager.findFragmentByTag("forgotPassword"));
        // After the reset, the forgot-password fragment is gone and the screen shows only the
        // sign-in and sign-up buttons.
        assertEquals(List.of("Sign in", "Sign up"), Host.shownTexts(main.getWindow().getDecorView()));
    }

    @Test
    public void anEmptyEmailAShortCodeAndAWrongCodeAreRefused() throws Exception {
        String[] user = newUser();
        Activity main = openForm();
        main.findViewById(R.id.submit).performClick();
        // An empty email is refused on the client, and the first screen stays.
        assertEquals("Please Enter a valid email Address", ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.forgot_first_scr).isShown());

        requestCode(main, user[0]);
        EditText otp = main.findViewById(R.id.otp_input);
        otp.setText("12345");
        main.findViewById(R.id.reset).performClick();
        // No wait is needed, because the length check answers at once, before any request is made.
        assertEquals("OTP length must be 6 digits", ShadowToast.getTextOfLatestToast());
        String code = Host.server().lastMessage(user[1]).getString("code");
        // Picks a six-digit code that differs from the real one: 000000, or 111111 when 000000 is
        // the real code.
        otp.setText(code.equals("000000") ? "111111" : "000000");
        main.findViewById(R.id.reset).performClick();
        // The form coming back marks the end of the rejected request.
        waitFor(() -> main.findViewById(R.id.rlForm).isShown());
        assertEquals("Invalid OTP", ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.forgot_second_scr).isShown());
        assertNull(MainActivity.fragmentManager.findFragmentByTag("ForgotPasswordVerify"));
    }
}
