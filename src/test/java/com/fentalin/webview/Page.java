/*
 * A Robolectric shadow for WebView that the bridge tests use to act as the page. It records every
 * script passed to evaluateJavascript and every URL passed to loadUrl in heard, then hands each
 * one on to ShadowWebView. It also lets a test call the object the app registered under the name
 * "Android" from a separate thread. A test gets the instance for the app's web view through
 * current(), drives the bridge with fire or call, then checks heard or polls with await. Both call
 * and await run Host.idle, so main-thread work that was posted has run before any assertion.
 */
package com.fentalin.webview;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.fentalin.Host;
import com.fentalin.MainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** The page's part in a run: keeps what the app hands the web view, calls "Android" from a thread of its own. */
@Implements(WebView.class)
public class Page extends ShadowWebView {
    /**
     * A copy-on-write list, because call runs the bridge off the test thread while the test thread
     * reads the list. Entries keep the order of the calls that made them.
     */
    public final List<String> heard = new CopyOnWriteArrayList<>();

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // The script is recorded first and then passed on, so the base shadow's own handling still
        // happens.
        heard.add(script);
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected void loadUrl(String url) {
        heard.add(url);
        super.loadUrl(url);
    }

    /**
     * Shadow.extract returns this class only while the runner registers Page as WebView's shadow.
     * The web view comes from the app's static webViewFragment, so the activity must be launched
     * before this is called.
     */
    public static Page current() {
        return Shadow.extract(MainActivity.webViewFragment.getAdvancedWebView());
    }

    /**
     * This matches only the exact string the app builds, with no space after the comma. For
     * example, name "x" and data "y" must appear as eventName: 'x',eventData: 'y'. Data is not
     * escaped here, so it must be given exactly as it appears in the script.
     */
    public boolean heardEvent(String name, String data) {
        return heard.contains("javascript:window.dispatchEvent(new CustomEvent('dcxAndroidListener', {detail: {eventName: '"
                + name + "',eventData: '" + data + "'}}));");
    }

    public void fire(String type, String value) throws InterruptedException {
        call(bridge -> bridge.handleIncomingEventFromWebview(type, value));
    }

    /**
     * The bridge runs on a new thread that is joined, so it is called from a thread other than
     * main, as it would be from the page. A RuntimeException, including a failed cast of the
     * registered object, is kept in a one-slot array. It is rethrown on the test thread before
     * Host.idle runs, so a failing call leaves its posted work unrun.
     */
    public void call(Consumer<WebViewBridge> js) throws InterruptedException {
        RuntimeException[] thrown = new RuntimeException[1];
        Thread thread = new Thread(() -> {
            try {
                js.accept((WebViewBridge) getJavascriptInterface("Android"));
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
        });
        thread.start();
        // The join makes the worker's write to thrown visible to the check below.
        thread.join();
        if (thrown[0] != null) throw thrown[0];
        Host.idle();
    }

    /** Runs the main looper until the condition holds, a minute at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The loop ends quietly if the condition never holds, so callers must assert the condition
        // themselves afterwards.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            Host.idle();
        }
    }
}
