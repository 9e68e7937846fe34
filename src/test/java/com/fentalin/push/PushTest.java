/*
 * Drives FCM push handling through MoEngage's FcmMessagingService, created as a started service,
 * and then checks what other libraries and the app received. The token test waits for Adjust's
 * activity state, reached by reflection, to hold the token, then reads MoEngage's latest event and
 * device attributes. The click test posts a MoEngage-style payload and sends the shown
 * notification's content intent. It follows the launched activity through Host, then finishes the
 * web view's first page load so the stored deep link is handed to the page, whose scripts the Page
 * shadow records.
 */
package com.fentalin.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustInstance;
import com.adjust.sdk.IActivityHandler;
import com.fentalin.App;
import com.fentalin.Host;
import com.fentalin.MainActivity;
import com.fentalin.auth.WebViewFragment;
import com.fentalin.webview.Page;
import com.google.firebase.messaging.RemoteMessage;
import com.moe.pushlibrary.MoEHelper;
import com.moengage.core.MoEDispatcher;
import com.moengage.firebase.FcmMessagingService;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Push as the device runs it: a new FCM token, and a push received and its notification clicked. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void aNewTokenReachesAdjustWithoutItsPrefix() throws Exception {
        Host.launch(null);
        // A random token keeps a value left in Adjust by an earlier run from ending the wait below
        // too early.
        String token = "fcm-" + UUID.randomUUID();
        // The token arrives with a "|ID|1|:" prefix, and Adjust is expected to hold it with that
        // prefix removed.
        Robolectric.setupService(FcmMessagingService.class).onNewToken("|ID|1|:" + token);

        // AdjustInstance keeps its handler in a private field, so reflection is the route to the
        // activity state where the pushed token ends up.
        Field field = AdjustInstance.class.getDeclaredField("activityHandler");
        field.setAccessible(true);
        IActivityHandler adjust = (IActivityHandler) field.get(Adjust.getDefaultInstance());
        // The token reaches Adjust off the test thread, so this polls every 50 ms for at most 400
        // rounds, about 20 seconds. The assertion below then reports whatever value is there when
        // the wait ends.
        for (int i = 0; i < 400 && !token.equals(adjust.getActivityState().pushToken); i++) {
            Thread.sleep(50);
        }
        assertEquals(token, adjust.getActivityState().pushToken);
        List<MoEHelper.Event> events = MoEHelper.getInstance(RuntimeEnvironment.getApplication()).getEvents();
        // The registration is expected to be MoEngage's most recent event, so it is taken from the
        // end of the list.
        MoEHelper.Event registration = events.get(events.size() - 1);
        assertEquals("TOKEN_EVENT", registration.name);
        assertEquals("MoE", registration.properties.getProperties().get("registered_by"));
        // The token event must be registered by "MoE" and non-interactive, and the moe_p_reg
        // device attribute must agree with it.
        assertTrue(registration.properties.isNonInteractive());
        assertEquals("MoE", MoEDispatcher.getInstance(RuntimeEnvironment.getApplication()).getDeviceAttributes().get("moe_p_reg"));
    }

    @Test
    @Config(shadows = Page.class)
    public void aClickedPushOpensItsWebUrlInTheWebView() throws Exception {
        Host.launch(null);
        String url = "https://m.fentalin.com/wallet/deposits";
        Bundle data = new Bundle();
        data.putString("push_from", "moengage");
        data.putString("gcm_title", "Deposit received");
        data.putString("gcm_alert", "Your deposit is in your wallet");
        // gcm_webUrl carries the page the click must open, and gcm_title must become the
        // notification's title.
        data.putString("gcm_webUrl", url);
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(new RemoteMessage(data));

        Context context = RuntimeEnvironment.getApplication();
        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Notification notification = shown.get(shown.size() - 1);
        assertEquals("Deposit received", notification.extras.getString(Notification.EXTRA_TITLE));
        // FLAG_AUTO_CANCEL is expected to be clear on the notification.
        assertEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
        notification.contentIntent.send();
        // The intent started by the click is handed to Host, and the activity it ends on must be
        // MainActivity.
        Activity opened = Host.follow(Host.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
        assertTrue(opened instanceof MainActivity);
        // Until the page loads, the URL waits in the completeDeepLinkUrlKey preference.
        assertEquals(url, App.getPref(App.completeDeepLinkUrlKey));

        // The web view's first page finishes loading; then it takes the stored URL.
        WebView webView = ((WebViewFragment) ((MainActivity) opened).getSupportFragmentManager().findFragmentByTag("webview")).getAdvancedWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://m.fentalin.com/");
        // Idles three times so that work posted after onPageFinished can run before the checks.
        for (int i = 0; i < 3; i++) {
            Host.idle();
        }
        // Once used, the preference is reset to an empty string, and the page receives a
        // location.replace script with the URL quoted as a JSON string.
        assertEquals("", App.getPref(App.completeDeepLinkUrlKey));
        assertTrue(Page.current().heard.contains("window.location.replace(" + JSONObject.quote(url) + ");"));
    }
}
