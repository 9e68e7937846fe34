package com.fentalin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentalin.security.ScreenLock;
import com.fentalin.services.UserApi;
import com.fentalin.stub.AndroidKeyStoreProvider;
import com.fentalin.stub.StandInServer;
import com.moengage.core.SdkConfig;
import com.google.firebase.FirebaseApp;
import com.moe.pushlibrary.providers.PushProvider;
import com.google.firebase.provider.FirebaseInitProvider;

import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, as a device runs the app: the stand-in backend, the launcher started as the
 * home screen starts it, and each activity the app starts brought up in turn.
 */
public final class Host {

    private static StandInServer server;

    private Host() {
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
            java.lang.reflect.Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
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
}
