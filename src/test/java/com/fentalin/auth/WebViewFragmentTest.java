/*
 * Robolectric tests that launch the main screen through Host.launch and check what the web
 * fragment sends to its web view. The tests cover the first navigation script, the localStorage
 * scripts built from stored preferences, call-javascript broadcasts turned into a dispatched page
 * event, and links kept in preferences. Every preference a test depends on is written before
 * Host.launch, so it is already there when the fragment sets up the page. Tests marked with the
 * Page shadow read back the scripts it collects in heard, and the others read the shadow web
 * view's last loaded URL.
 */
package com.fentalin.auth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fentalin.App;
import com.fentalin.Host;
import com.fentalin.MainActivity;
import com.fentalin.webview.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    /**
     * Builds the exact navigation script the tests expect, quoting the URL as a JSON string
     * literal with JSONObject.quote, so a match also requires the fragment to quote in the same
     * way.
     */
    private static String replace(String url) {
        return "window.location.replace(" + JSONObject.quote(url) + ");";
    }

    @Test
    @Config(shadows = Page.class)
    public void theWebAppOpensWithItsLocalStorageFilledFromPrefs() throws Exception {
        // The page's stored preferences, and a token a sign-in left.
        App.putPref(App.webviewStorageKey, "{\"[FentaLin] pair\":\"\\\"btc-inr\\\"\"}");
        App.putPref(App.authTokenKey, "tok-42");
        Host.launch(null);
        Page page = Page.current();
        // The random query value changes on every launch, so it is read back from the fragment
        // rather than written into the test, and the navigation must be the very first script
        // heard.
        assertEquals(replace("https://m.fentalin.com/?ngsw-bypass=true&random=" + MainActivity.webViewFragment.getRandomValue()), page.heard.get(0));
        // The stored pair value is already JSON text, the quoted string btc-inr, so it goes inside
        // JSON.stringify exactly as stored.
        assertTrue(page.heard.contains("localStorage.setItem('[FentaLin] pair',JSON.stringify(\"btc-inr\"));"));
        // The token was stored raw as tok-42 but reaches the page under its storage key as a
        // quoted JSON string.
        assertTrue(page.heard.contains("localStorage.setItem('[FentaLin] AuthToken',JSON.stringify(\"tok-42\"));"));
        assertTrue(page.heard.contains("localStorage.setItem('androidVersionName',JSON.stringify(\"1.0.002\"));"));
        // These two entries are not in the stored preferences, so the fragment adds them itself.
        assertTrue(page.heard.contains("localStorage.setItem('isScreenLockSet',JSON.stringify(false));"));
        // After launch the token has also been written back into the storage preference in quoted
        // form, matching how the pair value is kept.
        assertEquals("\"tok-42\"", new JSONObject(App.getPref(App.webviewStorageKey)).getString("[FentaLin] AuthToken"));
    }

    @Test
    public void aCallJavascriptBroadcastReachesThePageAsItsEvent() throws Exception {
        // Without the recording shadow: earlier tests' web views hear the broadcast too.
        Host.launch(null);
        Intent call = new Intent("com.fentalin.calljavascript.broadcast").putExtra("eventName", "refreshDatabase").putExtra("eventData", "now");
        LocalBroadcastManager.getInstance(MainActivity.webViewFragment.getContext()).sendBroadcast(call);
        // LocalBroadcastManager delivers asynchronously through the main looper, so the looper has
        // to run before the load can be seen.
        Host.idle();
        // Both extras end up as single-quoted strings in the detail of a CustomEvent, dispatched
        // through a javascript: URL.
        assertEquals("javascript:window.dispatchEvent(new CustomEvent('dcxAndroidListener', {detail: {eventName: 'refreshDatabase',eventData: 'now'}}));",
                shadowOf(MainActivity.webViewFragment.getAdvancedWebView()).getLastLoadedUrl());
    }

    @Test
    public void aRemovedWebViewFragmentHearsNoMoreBroadcasts() throws Exception {
        Host.launch(null);
        // The web view is captured before the removal so the assertion can still reach it.
        WebView removed = MainActivity.webViewFragment.getAdvancedWebView();
        // commitNow removes the fragment synchronously, so its lifecycle has ended before the
        // broadcast is sent.
        MainActivity.fragmentManager.beginTransaction().remove(MainActivity.webViewFragment).commitNow();
        Intent call = new Intent("com.fentalin.calljavascript.broadcast").putExtra("eventName", "refreshDatabase").putExtra("eventData", "later");
        LocalBroadcastManager.getInstance(removed.getContext()).sendBroadcast(call);
        Host.idle();
        // The view has already loaded its launch page, so the check is only that nothing carrying
        // the event data arrived afterwards.
        assertFalse(shadowOf(removed).getLastLoadedUrl().contains("later"));
    }

    @Test
    @Config(shadows = Page.class)
    public void aStoredWebLinkKeepsItsQuery() throws Exception {
        App.putPref(App.completeDeepLinkUrlKey, "https://m.fentalin.com/wallet?coin=eth");
        Host.launch(null);
        WebView webView = MainActivity.webViewFragment.getAdvancedWebView();
        // The page-finished callback is invoked by hand, because the stored full link is opened
        // only after a page finishes loading.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://m.fentalin.com/");
        // Several looper passes let any follow-up work that gets posted run before the check.
        for (int i = 0; i < 3; i++) Host.idle();
        // The stored query string comes through as it is, with no bypass or random parameters
        // added.
        assertTrue(Page.current().heard.contains(replace("https://m.fentalin.com/wallet?coin=eth")));
    }

    @Test
    @Config(shadows = Page.class)
    public void aStoredDeepLinkPathKeepsItsQueryAndBackResetsIt() throws Exception {
        App.putPref(App.deepLinkUrlKey, "wallet?coin=eth");
        Host.launch(null).onBackPressed();
        double random = MainActivity.webViewFragment.getRandomValue();
        // The stored path already contains a question mark, so the bypass and random parameters
        // are added with an ampersand.
        assertEquals(replace("https://m.fentalin.com/wallet?coin=eth&ngsw-bypass=true&random=" + random), Page.current().heard.get(0));
        // The concatenation equals the empty string only when both the preference and the static
        // path are empty, so both were cleared.
        assertEquals("", App.getPref(App.deepLinkUrlKey) + WebViewFragment.deepLinkPath);
        // Back sends the page to the root with only the same random value, and this time the URL
        // is in single quotes through a javascript: URL.
        assertEquals("javascript:window.location.replace('https://m.fentalin.com/?random=" + random + "');", Page.current().getLastLoadedUrl());
    }
}
