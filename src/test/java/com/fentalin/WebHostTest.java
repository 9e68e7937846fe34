/*
 * Runs MainActivity with Page as the web view's shadow and checks how it reacts to connectivity
 * changes and back presses. online() swaps the capabilities of the active network. A hand-driven
 * InternetConnectivityChecker service picks up that change, and the no-internet panel and the
 * isInternetAvailable events sent to the page follow from it. Page.await waits for a condition,
 * and heardEvent tells whether the page got an event.
 */
package com.fentalin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fentalin.auth.WebViewFragment;
import com.fentalin.services.InternetConnectivityChecker;
import com.fentalin.webview.Page;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class WebHostTest {

    /**
     * Here a network without NET_CAPABILITY_VALIDATED stands for offline; passing true adds that
     * capability, so the same active network counts as online.
     */
    private static void online(ConnectivityManager manager, boolean validated) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    private static boolean webViewHidden() {
        return MainActivity.fragmentManager.findFragmentByTag("webview").isHidden();
    }

    @Test
    public void goingOfflineAndBackSwapsTheScreenAndTellsThePage() throws Exception {
        Activity main = Host.launch(null);
        View noInternet = main.findViewById(R.id.rlNoInternet);
        ConnectivityManager manager = main.getSystemService(ConnectivityManager.class);
        online(manager, false);
        // The launch itself started the checker. Its intent is taken from the app's started
        // services and used to build the service by hand, because Robolectric only records started
        // services and does not run them.
        Intent checker = shadowOf(main.getApplication()).getNextStartedService();
        ServiceController<InternetConnectivityChecker> service = Robolectric.buildService(InternetConnectivityChecker.class, checker);
        try {
            // A second start, as a second main screen makes, replaces the first start's polling.
            service.create().startCommand(0, 1).startCommand(0, 2);
            Page.await(noInternet::isShown);
            assertTrue(Page.current().heardEvent("isInternetAvailable", "false"));
            WebViewFragment before = MainActivity.webViewFragment;
            online(manager, true);
            Page.await(() -> !noInternet.isShown());
            // Coming back online builds a new web view fragment, and both the static field and the
            // "webview" tag point at it.
            assertNotSame(before, MainActivity.webViewFragment);
            assertSame(MainActivity.webViewFragment, MainActivity.fragmentManager.findFragmentByTag("webview"));
            assertTrue(Page.current().heardEvent("isInternetAvailable", "true"));
            online(manager, false);
            Page.await(noInternet::isShown);
            // While offline, the panel's message is the only visible text in the whole window.
            assertEquals(Collections.singletonList("No internet connection"), Host.shownTexts(main.getWindow().getDecorView()));
            online(manager, true);
            Page.await(() -> !noInternet.isShown());
        } finally {
            service.destroy();
        }
        // Stopped, the checker polls no more.
        Thread.sleep(500);
        Host.idle();
        online(manager, false);
        // Real time passes here, not only looper time. A checker still polling on its own clock
        // would have had 4.5 s to see the offline state, so the panel staying hidden shows that
        // polling stopped with destroy.
        Thread.sleep(4500);
        Host.idle();
        assertFalse(noInternet.isShown());
    }

    @Test
    public void aRecreatedMainScreenComesBackWithTheConnectionAndTellsThePage() throws Exception {
        // recreate() replaces the main activity instance; the new one is found through the web
        // view fragment's activity, so main is the activity now shown.
        Host.launch(null).recreate();
        Host.idle();
        Activity main = MainActivity.fragmentManager.findFragmentByTag("webview").requireActivity();
        ConnectivityManager manager = main.getSystemService(ConnectivityManager.class);
        online(manager, false);
        // This test builds the checker with an empty intent instead of the one the launch started.
        ServiceController<InternetConnectivityChecker> service = Robolectric.buildService(InternetConnectivityChecker.class, new Intent());
        try {
            service.create().startCommand(0, 1);
            Page.await(main.findViewById(R.id.rlNoInternet)::isShown);
            online(manager, true);
            // Back online, the recreated activity shows its main screen again and the page hears
            // isInternetAvailable true.
            Page.await(main.findViewById(R.id.rlMainScreen)::isShown);
            assertTrue(main.findViewById(R.id.rlMainScreen).isShown());
            assertTrue(Page.current().heardEvent("isInternetAvailable", "true"));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void backClosesScreensStepsBackInThePageAndAsksBeforeExit() throws Exception {
        Activity main = Host.launch(null);
        // Opens the sign-in fragment from the page; the first back press must remove it and show
        // the web view again.
        Page.current().fire("triggerSignin", "");
        main.onBackPressed();
        Host.idle();
        assertNull(MainActivity.fragmentManager.findFragmentByTag("signin"));
        assertFalse(webViewHidden());
        Page page = Page.current();
        // Adds two page history entries: the start URL, which carries the fragment's random value,
        // and a markets URL.
        page.pushEntryToHistory("https://m.fentalin.com/?ngsw-bypass=true&random=" + MainActivity.webViewFragment.getRandomValue());
        page.pushEntryToHistory("https://m.fentalin.com/markets");
        main.onBackPressed();
        // With history behind the markets page, back calls goBack on the web view exactly once.
        assertEquals(1, page.getGoBackInvocations());
        main.onBackPressed();
        // The second press shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        main.onBackPressed();
        // The third press asks before closing the app.
        assertTrue(Host.shownTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Do you want to close the app?"));
        ShadowDialog.getLatestDialog().dismiss();
        // After the dialog is dismissed and 2.1 s pass on the looper, another back press opens no
        // second dialog, so only one was ever shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void afterKycTheWebViewComesBackOnceThePageChangedRoute() throws Exception {
        Activity main = Host.launch(null);
        // Starts KYC from the page. Pausing and resuming main stand for the capture screen
        // covering it and then leaving, and the pref marks KYC as done.
        Page.current().fire("launchKycForm", "");
        // The capture screen covers the main screen and returns; the upload marked KYC done.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        App.putPref(App.kycSuccessKey, "true");
        main.onBackPressed();
        // Back after a finished KYC tells the page to route to other-links.
        assertTrue(Page.current().heardEvent("changeRoute", "other-links"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Traced timing: the web view is still hidden 1000 ms after the back press and is shown by
        // 1600 ms.
        assertTrue(webViewHidden());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(webViewHidden());
    }
}
