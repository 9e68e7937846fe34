package com.fentalin.services;

import static org.junit.Assert.assertEquals;

import com.fentalin.App;
import com.fentalin.webview.WebViewBridge;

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
        JSONObject pageStorage = new JSONObject().put(App.authTokenLogTag, "\"t1\"").put(App.userDetailsLogTag, user.toString());
        new WebViewBridge(RuntimeEnvironment.getApplication()).handleIncomingEventFromWebview("updateAndroidPreferences", pageStorage.toString());
        assertEquals("Asha Rao", UserSession.getUserFullName());
        assertEquals("via_any", UserSession.getAuthenticationVia());

        JSONObject answer = new JSONObject().put("auth_token", "t2").put("user", user.put("first_name", "Ravi"));
        App.putPref(App.webviewStorageKey, pageStorage.put(App.userDetailsLogTag, answer.toString()).toString());
        assertEquals("Ravi Rao", UserSession.getUserFullName());
    }
}
