package com.fentalin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.fentalin.security.ScreenLock;
import com.fentalin.services.UserApi;
import com.fentalin.stub.AndroidKeyStoreProvider;
import com.fentalin.stub.StandInServer;
import com.moengage.core.SdkConfig;
import com.google.firebase.FirebaseApp;
import com.moe.pushlibrary.providers.PushProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part, as a device runs the app: the stand-in backend, the launcher started as the
 * home screen starts it, and each activity the app starts brought up in turn.
 */
public final class Host {

    private static StandInServer server;

    private Host() {
    }

    /** The app as installed on a device, which grants the manifest's INTERNET permission (Adjust starts only with it); named in robolectric.properties. */
    public static class InstalledApp extends App {
        @Override
        public void onCreate() {
            shadowOf(this).grantPermissions(Manifest.permission.INTERNET);
            super.onCreate();
        }
    }

    /** The stand-in backend, started once for the JVM; the app is pointed at it. */
    public static synchronized StandInServer server() throws IOException {
        if (server == null) {
            server = StandInServer.start(0);
            SdkConfig.baseUrl = server.baseUrl();
        }
        UserApi.apiBaseUrl = server.baseUrl();
        deviceRetrofit();
        return server;
    }

    /** Starts the launcher, with a deep link when uri is not null, and follows it to the screen it opens. */
    public static Activity launch(String uri) throws IOException {
        server();
        // Each launch is a new process on a device: Material's snackbar queue starts empty, not holding the
        // last test's snackbar, whose timeout went with that test's looper.
        try {
            Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
            snackbars.setAccessible(true);
            snackbars.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        installKeyStore();
        // The device creates the manifest's providers as the process starts; Robolectric leaves that to the host.
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.fentalin.firebaseinitprovider");
            Robolectric.setupContentProvider(PushProvider.class, "com.fentalin.moengage.provider");
        }
        // An installed app is signed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.fentalin").signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (uri != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        intent.setClass(RuntimeEnvironment.getApplication(), ScreenLock.class);
        Activity activity = Robolectric.buildActivity(ScreenLock.class, intent).setup().get();
        return follow(activity);
    }

    /** Brings up the activities that the current one starts, until one starts no other. */
    public static Activity follow(Activity activity) {
        while (true) {
            idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                return activity;
            }
            activity = start(next);
        }
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs what the main looper has due, including posted delays. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** The texts shown on screen, in layout order. */
    public static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** The device's key store, which Robolectric lacks: the stand-in, registered anew so its classes are this sandbox's. */
    public static void installKeyStore() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** On a device Retrofit hands its answers to the main thread: it picks that platform once, by java.vm.name "Dalvik". */
    public static void deviceRetrofit() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            Class.forName("retrofit2.Platform");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }

    /**
     * A new user signed up on the stand-in (its codes from the outbox) and stored as sign-up
     * stores the session for the page; returns the sign-up answer (auth_token, user).
     */
    public static JSONObject signUp() throws Exception {
        JSONObject answer = register("kyc" + UUID.randomUUID() + "@example.com", String.format(Locale.ROOT, "9%09d", new Random().nextInt(1000000000)));
        App.putPref(App.webviewStorageKey, new JSONObject().put(App.userDetailsStorageKey, answer.toString())
                .put(App.authTokenStorageKey, "\"" + answer.getString("auth_token") + "\"").toString());
        return answer;
    }

    /** Registers Asha Rao (+91 phone, password Secret123) at the stand-in with the codes from its outbox; gives its answer {auth_token, user}. */
    public static JSONObject register(String email, String phone) throws Exception {
        JSONObject user = new JSONObject().put("first_name", "Asha").put("last_name", "Rao").put("email", email)
                .put("password", "Secret123").put("country_short_name", "IN").put("phone_number", phone);
        post("api/v2/registration", new JSONObject().put("user", new JSONObject(user.toString()).put("purpose", "registration")));
        user.put("email_otp", server().lastMessage(email).getString("code"))
                .put("phone_otp", server().lastMessage("+91" + phone).getString("code"));
        return new JSONObject(post("api/v2/registration", new JSONObject().put("user", user)));
    }

    /** Posts JSON to a stand-in route as a client would; returns the answer's body, an error's too. */
    public static String post(String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Shared storage and the manifest's FileProvider as a device has them when the process
     * starts: DCIM/Camera inside the external storage directory, the provider's roots (kept in
     * a static cache) read afresh.
     */
    public static void fileProvider() throws Exception {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());
        new File(dcim, "Camera").mkdirs();
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("com.fentalin.provider", PackageManager.GET_META_DATA));
    }
}

