/*
 * Drives MainActivity's SMS handling through real broadcasts. sms() sends an SMS_RETRIEVED intent
 * and runs the looper. A local receiver records each code relayed on the
 * "com.fentalin.sms.message.broadcast" action, and the page's last loaded URL shows what went to
 * the web view. Two static flags on MainActivity choose where a code goes, so they are set before
 * each test and restored after it.
 */
package com.fentalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fentalin.webview.WebViewBridge;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MainActivity's SMS relay: the code in an SMS_RETRIEVED message goes to the form, the local broadcast or the page. */
@RunWith(RobolectricTestRunner.class)
public class SmsRelayTest {

    /**
     * Holds the codes the local receiver got, in arrival order, with a fresh list for each test
     * instance.
     */
    private final List<String> relayed = new ArrayList<>();
    private WebView page;

    /** An SMS as Play services hands it to the app; null is the retriever's timeout, which carries no text. */
    public static void sms(String text) {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        intent.putExtra(SmsRetriever.EXTRA_STATUS, text == null ? new Status(CommonStatusCodes.TIMEOUT) : Status.RESULT_SUCCESS);
        intent.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Host.idle();
    }

    @Before
    public void start() throws Exception {
        // Static flags outlive a test in the same JVM, so each test starts with no form waiting
        // and the page relay turned on.
        MainActivity.awaitingOtpSms = false;
        MainActivity.otpWebViewEnabled = true;
        Host.launch(null);
        page = MainActivity.webViewFragment.getAdvancedWebView();
        // Registered after launch, this receiver only sees local broadcasts, not the SMS_RETRIEVED
        // system broadcast.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relayed.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("com.fentalin.sms.message.broadcast"));
    }

    @After
    public void reset() {
        MainActivity.awaitingOtpSms = false;
        MainActivity.otpWebViewEnabled = true;
    }

    @Test
    public void theCodeIsTheFirstWordOfExactlySixDigitsAndATimeoutHasNone() {
        // The expected result is traced here: 12345 and 1234567 have the wrong length, and
        // "654321." and "123456." carry a period. That makes 246810 the first qualifying word, and
        // 135790 is not relayed. The third call is a timeout and relays nothing.
        sms("Codes 12345 1234567 654321. 246810 and 135790");
        sms("Your code is 123456.");
        sms(null);
        assertEquals(List.of("246810"), relayed);
    }

    @Test
    public void theWaitingFormComesBeforeThePageThatTurnedTheListenerOn() {
        ((WebViewBridge) shadowOf(page).getJavascriptInterface("Android")).handleIncomingEventFromWebview("toggleOtpListener", "true");
        // The page turned the listener on first, and then a form began waiting, so the waiting
        // form gets the first SMS.
        MainActivity.awaitingOtpSms = true;
        sms("111111 is your OTP");
        assertEquals(List.of("111111"), relayed);
        assertFalse(MainActivity.awaitingOtpSms);
        // The first code reached only the local broadcast and cleared the waiting flag, so the
        // page was not told.
        assertFalse(shadowOf(page).getLastLoadedUrl().contains("updateOtp"));

        sms("222222 is your OTP");
        assertEquals(List.of("111111"), relayed);
        // With no form waiting, the second code goes to the page as an updateOtp event in a loaded
        // script URL, and the local list keeps one entry.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("eventName: 'updateOtp',eventData: '222222'"));
    }
}
