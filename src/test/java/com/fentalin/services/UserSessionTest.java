/*
 * Checks how UserSession reads the signed-in user and how UserApi reports failures. The first test
 * stores page storage through WebViewBridge's updateAndroidPreferences event. It then overwrites
 * the webviewStorageKey preference directly, with the user details replaced by an answer in the
 * sign-in shape. The second test sends calls to the test server and then to an unreachable
 * address. It collects failure details in a CopyOnWriteArrayList because callbacks may arrive on
 * other threads.
 */
package com.fentalin.services;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fentalin.App;
import com.fentalin.Host;
import com.fentalin.callbacks.ResultCallback;
import com.fentalin.model.StatusResult;
import com.fentalin.webview.Page;
import com.fentalin.webview.WebViewBridge;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {

    @Test
    public void theUserIsReadFromTheDetailsThePageStoresAndFromTheSignInAnswer() throws Exception {
        JSONObject user = new JSONObject().put("first_name", "Asha").put("last_name", "Rao").put("authentication_via", "via_any");
        // The auth token is stored as a JSON-quoted string and the user details as a JSON object
        // in text form.
        JSONObject pageStorage = new JSONObject().put(App.authTokenStorageKey, "\"t1\"").put(App.userDetailsStorageKey, user.toString());
        new WebViewBridge(RuntimeEnvironment.getApplication()).handleIncomingEventFromWebview("updateAndroidPreferences", pageStorage.toString());
        assertEquals("Asha Rao", UserSession.getUserFullName());
        // The full name is the first and last name joined by a space.
        assertEquals("via_any", UserSession.getAuthenticationVia());

        // user.put changes the same object, so first_name becomes Ravi and the answer nests that
        // user beside auth_token.
        JSONObject answer = new JSONObject().put("auth_token", "t2").put("user", user.put("first_name", "Ravi"));
        // The user-details entry now holds the whole sign-in answer, and the name is read from the
        // user nested inside it.
        App.putPref(App.webviewStorageKey, pageStorage.put(App.userDetailsStorageKey, answer.toString()).toString());
        assertEquals("Ravi Rao", UserSession.getUserFullName());
    }

    @Test
    public void aRefusedOrUnansweredRequestIsReportedOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String base = Host.server().baseUrl();
        List<String> failures = new CopyOnWriteArrayList<>();
        ResultCallback callback = new ResultCallback() {
            public void onSuccess(StatusResult result) {
            }

            public void onFailure(StatusResult result) {
                failures.add(result.details);
            }
        };
        // Both calls go to the test server and are expected to be refused with "Invalid email or
        // password".
        new UserApi().signIn(app, "nobody@example.com", "Wrong1234", "device-1", callback);
        new UserApi().sendOtp(app, "nobody@example.com", "Wrong1234", "resend_email_otp", callback);
        // The base URL changes only after the two calls above are made, so just the reset-password
        // request goes to a port that refuses connections, and it is expected to fail with "Please
        // try again.".
        UserApi.apiBaseUrl = "http://127.0.0.1:1/";
        try {
            new UserApi().requestResetPassword(app, new JSONObject().put("email", "nobody@example.com"), callback);
            Page.await(() -> failures.size() >= 3);
            // After three failures arrive, a half-second sleep and an idle give any duplicate
            // report time to show up, so the exact-list check below proves each failure is
            // reported once.
            Thread.sleep(500);
            Host.idle();
        } finally {
            UserApi.apiBaseUrl = base;
        }
        List<String> details = new ArrayList<>(failures);
        // Callbacks can arrive in any order, so the details are sorted, nulls first, before the
        // comparison.
        details.sort(Comparator.nullsFirst(Comparator.naturalOrder()));
        assertEquals(List.of("Invalid email or password", "Invalid email or password", "Please try again."), details);
    }
}
