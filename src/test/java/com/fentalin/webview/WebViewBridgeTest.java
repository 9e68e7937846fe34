/*
 * These are end-to-end checks of the bridge from the page to the app. Each test launches the main
 * activity with Host.launch and sends events as the page would, through Page.fire or Page.call. It
 * then checks the effects on stored prefs, visible fragments, started activities, dialogs and the
 * analytics helper's recorded users and events. Each use of started() takes the next intent the
 * launched activity started, so checks must come in the order the events were fired. Prefs written
 * through App carry over between steps within a test, so later steps see the state that earlier
 * steps left.
 */
package com.fentalin.webview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.fentalin.App;
import com.fentalin.Host;
import com.fentalin.MainActivity;
import com.fentalin.R;
import com.moe.pushlibrary.MoEHelper;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class WebViewBridgeTest {

    /**
     * Only tests that use started() or check finishing set this field. It holds whatever activity
     * was launched last.
     */
    private static Activity main;

    /**
     * Returns the oldest started intent not yet taken, or null when none is left. Each call
     * consumes one intent.
     */
    private static Intent started() {
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Returns true only when a fragment with this tag exists and is visible. A hidden or missing
     * fragment gives false.
     */
    private static boolean shown(String tag) {
        Fragment fragment = MainActivity.fragmentManager.findFragmentByTag(tag);
        return fragment != null && fragment.isVisible();
    }

    @Test
    public void thePagesEventsOpenTheirScreens() throws Exception {
        main = Host.launch(null);
        // Both prefs get values first, so the check after logout shows that logout emptied them.
        App.putPref(App.authTokenKey, "token-1");
        App.putPref(App.webviewStorageKey, "{\"[FentaLin] UserDetails\":{\"email\":\"x@y.z\"}}");
        Page page = Page.current();
        page.fire("logout", "");
        // Joining the two prefs checks them together: the result is "" only when each one reads
        // back as an empty string.
        assertEquals("", App.getPref(App.authTokenKey) + App.getPref(App.webviewStorageKey));
        assertTrue(shown("signin") && MainActivity.fragmentManager.findFragmentByTag("webview").isHidden());
        // The path given with triggerSignin is stored as given under completeDeepLinkUrlKey.
        page.fire("triggerSignin", "/markets?pair=btc");
        assertEquals("/markets?pair=btc", App.getPref(App.completeDeepLinkUrlKey));
        page.fire("triggerSignup", "");
        page.fire("launchKycForm", "");
        page.fire("launchManualKycForm", "");
        // Each of the three events brings up its own fragment, and all three are still visible
        // together.
        assertTrue(shown("signup") && shown("onfido") && shown("manualkyc"));
        page.fire("launchBankDetailsForm", "");
        assertEquals("com.fentalin.bav.BavActivity", started().getComponent().getClassName());
        page.fire("launchManualBavForm", "");
        assertEquals("com.fentalin.bav.ManualBavActivity", started().getComponent().getClassName());
        page.fire("triggerAppUnderMaintenance", "");
        assertEquals("com.fentalin.maintenance.MaintenanceAcrtivity", started().getComponent().getClassName());
        page.fire("launchShareIntent", "Join me: ref 4711");
        // The share arrives wrapped: the started intent carries the send intent as its
        // EXTRA_INTENT, and that intent holds the text unchanged.
        assertEquals("Join me: ref 4711", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        page.fire("launchUpiIntent", "https://pay.example/x");
        // An https URL under launchUpiIntent starts nothing, so started() gives null.
        assertNull(started());
        page.fire("launchUpiIntent", " upi://pay?pa=shop@bank&am=5 ");
        // The surrounding spaces are trimmed before parsing, and the resulting URI becomes the
        // started intent's data.
        assertEquals(Uri.parse("upi://pay?pa=shop@bank&am=5"), started().getData());
        page.fire("toggleOtpListener", "true");
        assertFalse(MainActivity.otpWebViewEnabled);
    }

    @Test
    public void aNewFeatureMessageShowsItsImageOncePerId() throws Exception {
        main = Host.launch(null);
        File image = new File(main.getCacheDir(), "feature.png");
        // A real 40 by 20 PNG in the cache dir gives the message a file URI that the dialog can
        // load into its image view.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(image));
        // nanoTime makes the id new for this run, so no earlier message with the same id can
        // suppress the dialog.
        String message = new JSONObject().put("id", "f-" + System.nanoTime()).put("title", "Staking").put("message", "Earn on idle coins")
                .put("image", Uri.fromFile(image).toString()).toString();
        Page.current().fire("newFeatureMessage", message);
        // The dialog need not exist right after fire, so the test polls for it while idling the
        // main looper.
        Page.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Host.shownTexts lists the visible texts in view order: title, message, then the button.
        assertEquals("[Staking, Earn on idle coins, OK]", Host.shownTexts(dialog.getWindow().getDecorView()).toString());
        assertNotNull(((ImageView) dialog.findViewById(R.id.alert_image)).getDrawable());
        dialog.dismiss();
        // The same id is sent a second time. After a second's wait and an idle, the count of
        // dialogs ever shown is still one.
        Page.current().fire("newFeatureMessage", message);
        Thread.sleep(1000);
        Host.idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void forceUpdateCannotBeDismissed() throws Exception {
        main = Host.launch(null);
        Page.current().fire("triggerForceUpdate", "");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The force-update dialog cannot be cancelled, so its two buttons are the only ways out.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // The positive button starts a view intent with the app's store listing as its data.
        assertEquals("https://play.google.com/store/apps/details?id=com.fentalin", started().getDataString());
        Page.current().fire("triggerForceUpdate", "");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // The negative button finishes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void thePagesDataMergesIntoPrefsOrGoesToAnalytics() throws Exception {
        Host.launch(null);
        // Each stored value is itself a JSON string, so "dark" keeps its escaped quotes inside the
        // outer JSON.
        App.putPref(App.webviewStorageKey, "{\"theme\":\"\\\"dark\\\"\",\"pair\":\"\\\"btc\\\"\"}");
        // The merge rules, traced by the assertion below: pair is replaced and theme is kept. Keys
        // whose values are null, "undefined" or "NaN" are dropped. The number 0.1 is stored as the
        // string "0.1".
        Page.current().fire("updateAndroidPreferences", "{\"pair\":\"\\\"eth\\\"\",\"a\":null,\"b\":\"undefined\",\"c\":\"NaN\",\"fee\":0.1}");
        // A value that is not JSON leaves the stored map as it was.
        Page.current().fire("updateAndroidPreferences", "pair=xrp");
        assertEquals("{\"theme\":\"\\\"dark\\\"\",\"pair\":\"\\\"eth\\\"\",\"fee\":\"0.1\"}", App.getPref(App.webviewStorageKey));

        MoEHelper moe = MoEHelper.getInstance(null);
        // For userData, first_name is stored as the FIRST_NAME attribute, while other keys such as
        // "KYC Status" keep their own names.
        Page.current().call(js -> js.triggerAndroidClevertapEvent("userData", "", "{\"first_name\":\"Ada\",\"KYC Status\":\"pending\"}"));
        assertEquals("Ada pending", moe.getUserAttributes().get(MoEHelper.FIRST_NAME) + " " + moe.getUserAttributes().get("KYC Status"));
        Page.current().call(js -> js.triggerAndroidClevertapEvent("event", "Deposit_Clicked", "{\"amount\":25}"));
        // An event whose properties are not JSON is not recorded, so the last event is still
        // Deposit_Clicked.
        Page.current().call(js -> js.triggerAndroidClevertapEvent("event", "Broken", "amount=25"));
        MoEHelper.Event last = moe.getEvents().get(moe.getEvents().size() - 1);
        assertEquals("Deposit_Clicked", last.name);
        // The amount keeps its JSON type and is read back as the integer 25.
        assertEquals(25, last.properties.getProperties().get("amount"));
    }
}
