package com.fentalin.bav;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;


import com.fentalin.App;
import com.fentalin.Host;
import com.fentalin.MainActivity;
import com.fentalin.callbacks.ResultCallback;
import com.fentalin.model.StatusResult;
import com.fentalin.services.UserApi;
import com.fentalin.stub.StandInServer;
import com.fentalin.webview.WebViewBridge;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The host's part for the bank account jobs: a new user signed in on the stand-in, page events, waits. */
final class BavHost {

    private BavHost() {
    }

    interface Call {
        void run(ResultCallback callback) throws Exception;
    }

    /** Runs one UserApi call and waits for its answer. */
    static StatusResult await(Call call) throws Exception {
        StatusResult[] answer = new StatusResult[1];
        call.run(new ResultCallback() {
            @Override
            public void onSuccess(StatusResult result) {
                answer[0] = result;
            }

            @Override
            public void onFailure(StatusResult result) {
                answer[0] = result;
            }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }

    /**
     * Registers a new Indian user on the stand-in with the codes from its outbox, and stores the
     * session as sign-in stores it for the page: the token in quotes and the user's details.
     */
    static JSONObject signedInUser(String authenticationVia) throws Exception {
        StandInServer server = Host.server();
        Context context = RuntimeEnvironment.getApplication();
        String email = "bav-" + UUID.randomUUID() + "@example.com";
        String phone = String.valueOf(9000000000L + Math.abs(UUID.randomUUID().getLeastSignificantBits() % 999999999L));
        JSONObject details = new JSONObject().put("first_name", "Asha").put("last_name", "Rao").put("email", email)
                .put("password", "Secret123").put("country_short_name", "IN").put("phone_number", phone).put("referral", "");
        await(callback -> new UserApi().registerUser(context, new JSONObject(details.toString()).put("purpose", "registration"), callback));
        details.put("email_otp", server.lastMessage(email).getString("code")).put("phone_otp", server.lastMessage("+91" + phone).getString("code"));
        JSONObject session = new JSONObject(await(callback -> new UserApi().registerUser(context, details, callback)).message);
        JSONObject user = session.getJSONObject("user");
        server.updateUser(new JSONObject().put("email", email).put("authentication_via", authenticationVia));
        user.put("authentication_via", authenticationVia);
        storeSession(session.getString("auth_token"), user);
        return user;
    }

    static void storeSession(String token, JSONObject user) throws Exception {
        App.putPref(App.webviewStorageKey, new JSONObject().put(App.authTokenStorageKey, "\"" + token + "\"")
                .put(App.userDetailsStorageKey, user.toString()).toString());
    }

    /** Adds a bank account for the signed-in user as the code screen does; returns the server's answer. */
    static StatusResult addAccount(JSONObject user, String number, String ifsc) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSONObject account = new JSONObject().put("account_number", number).put("ifsc", ifsc);
        await(callback -> new UserApi().requestBankAddOtp(context, account, callback));
        account.put("otp", smsCode(user)).put("manual", "no");
        return await(callback -> new UserApi().addBankAccount(context, account, callback));
    }

    static String phone(JSONObject user) {
        return user.optString("country_code") + user.optString("mobile_number");
    }

    /** Puts a gateway before the app that answers every request with its 502 page, as while the backend is down; stop it after. */
    static HttpServer gatewayDown() throws IOException {
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] page = "<html><body><h1>502 Bad Gateway</h1></body></html>".getBytes();
        gateway.createContext("/", exchange -> {
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        gateway.start();
        UserApi.apiBaseUrl = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/";
        return gateway;
    }

    /** How many bank account codes were texted to the user. */
    static long bankCodes(JSONObject user) {
        try {
            return Host.server().outbox(phone(user)).stream().filter(message -> message.optString("purpose").equals("bank_account")).count();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The last code texted to the user. */
    static String smsCode(JSONObject user) throws Exception {
        return Host.server().lastMessage(phone(user)).getString("code");
    }

    /** A six-digit code other than the one given. */
    static String wrongCode(String code) {
        return code.equals("000000") ? "111111" : "000000";
    }

    /** Where the web view was sent last. */
    static String webViewUrl() {
        return shadowOf(MainActivity.webViewFragment.getAdvancedWebView()).getLastLoadedUrl();
    }

    static List<String> shown(Activity activity) {
        return Host.shownTexts(activity.getWindow().getDecorView());
    }

    /** The page sends an event through the bridge, on a thread of its own as WebView calls it; returns the screen it opens. */
    static Activity pageEvent(Activity main, String type) throws InterruptedException {
        Thread page = new Thread(() -> new WebViewBridge(main).handleIncomingEventFromWebview(type, ""));
        page.start();
        page.join();
        return Host.follow(main);
    }

    /** Waits for the activity to start another one, and brings that one up. */
    static Activity next(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return Host.follow(activity);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Host.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
