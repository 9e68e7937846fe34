/*
 * Checks that a plain launch, with no deep link, ends on MainActivity holding a WebViewFragment
 * tagged "webview", and that this fragment has built its web view.
 */
package com.fentalin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fentalin.auth.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void theLauncherOpensTheMainScreenWithTheWebView() throws Exception {
        Activity activity = Host.launch(null);
        assertTrue(activity instanceof MainActivity);
        assertTrue(((MainActivity) activity).getSupportFragmentManager().findFragmentByTag("webview") instanceof WebViewFragment);
        // This second lookup goes through MainActivity's static fragment manager, so it also
        // checks that the static field holds the same fragment.
        assertNotNull(((WebViewFragment) MainActivity.fragmentManager.findFragmentByTag("webview")).getAdvancedWebView());
    }
}
