package com.fentalin.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fentalin.Host;
import com.fentalin.MainActivity;
import com.fentalin.R;
import com.fentalin.callbacks.ResultCallback;
import com.fentalin.model.StatusResult;
import com.fentalin.services.UserApi;
import com.fentalin.webview.Page;
import com.onfido.android.sdk.capture.Onfido;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class KycOnfidoFragmentTest {

    @Test
    public void aNewUserCapturesBothFlowsAndSeesTheVerifiedPanel() throws Exception {
        MainActivity activity = (MainActivity) Host.launch(null);
        // signUp stores the session the app reads, so the KYC fragment works as that new user.
        String email = Host.signUp().getJSONObject("user").getString("email");
        Page.current().fire("launchKycForm", "");

        Intent identity = flow(activity, 1001);
        // The identity flow starts with a welcome step, captures the face, and then captures an
        // Indian national identity card.
        assertEquals(Arrays.asList("WELCOME", "CAPTURE_FACE", "CAPTURE_DOCUMENT:NATIONAL_IDENTITY_CARD:IN:CARD"),
                Arrays.asList(identity.getStringArrayExtra(Onfido.EXTRA_FLOW_STEPS)));
        shadowOf(activity).receiveResult(identity, Activity.RESULT_OK, new Intent().putExtra(Onfido.EXTRA_DOCUMENT_FRONT_ID, "id-front")
                .putExtra(Onfido.EXTRA_DOCUMENT_BACK_ID, "id-back").putExtra(Onfido.EXTRA_FACE_ID, "face"));
        // The flow with code 1002 is only awaited after the first flow returns, and its result
        // carries a front side only.
        shadowOf(activity).receiveResult(flow(activity, 1002), Activity.RESULT_OK, new Intent().putExtra(Onfido.EXTRA_DOCUMENT_FRONT_ID, "tax-front"));

        TextView title = activity.findViewById(R.id.tvTitle);
        Page.await(title::isShown);
        assertEquals(activity.getString(R.string.kyc_success_title), title.getText().toString());
        assertEquals("submitted", Host.server().updateUser(new JSONObject().put("email", email)).getJSONObject("kyc").getString("status"));

        activity.findViewById(R.id.exitKyc).performClick();
        Host.idle();
        // Leaving the success panel removes the onfido fragment and routes the page to
        // other-links.
        assertNull(MainActivity.fragmentManager.findFragmentByTag("onfido"));
        assertTrue(Page.current().heardEvent("changeRoute", "other-links"));
    }

    @Test
    public void anErrorRestartsTheFlowForUpToThreeAttempts() throws Exception {
        MainActivity activity = (MainActivity) Host.launch(null);
        Host.signUp();
        Page.current().fire("launchKycForm", "");

        // Each pass waits for a new capture start with code 1001, so passes two and three succeed
        // only if the error before them restarted the flow.
        for (int attempt = 1; attempt <= 3; attempt++) {
            shadowOf(activity).receiveResult(flow(activity, 1001), Onfido.RESULT_ERROR, new Intent().putExtra(Onfido.EXTRA_ERROR, "camera failed"));
        }
        // A fourth attempt would hide the message at once.
        TextView message = activity.findViewById(R.id.tvSubtitle);
        assertTrue(message.isShown());
        assertEquals("Something went wrong. Reloading..", message.getText().toString());
    }

    @Test
    public void leavingTheFlowGoesBackAndRoutesThePageOnce() throws Exception {
        MainActivity activity = (MainActivity) Host.launch(null);
        Host.signUp();
        Page.current().fire("launchKycForm", "");
        // An exit result with no data closes the fragment and routes the page.
        shadowOf(activity).receiveResult(flow(activity, 1001), Onfido.RESULT_EXITED, null);
        Host.idle();
        assertNull(MainActivity.fragmentManager.findFragmentByTag("onfido"));
        assertTrue(Page.current().heardEvent("changeRoute", "other-links"));

        Page.current().fire("launchKycForm", "");
        // Heard events are cleared so that only the second leaving is checked.
        Page.current().heard.clear();
        activity.onBackPressed();
        Host.idle();
        // Leaving by back on the second run sends no changeRoute event.
        assertFalse(Page.current().heardEvent("changeRoute", "other-links"));
    }

    @Test
    public void documentsSavedBeforeCountAsSaved() throws Exception {
        Host.launch(null);
        Host.signUp();
        List<String> answers = new ArrayList<>();
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onSuccess(StatusResult result) {
                answers.add("saved: " + result.message);
            }

            @Override
            public void onFailure(StatusResult result) {
                answers.add("failed: " + result.message);
            }
        };
        UserApi api = new UserApi();
        // The token fetch answers first, so only the two save answers are compared.
        api.fetchOnfidoTokens(RuntimeEnvironment.getApplication(), callback);
        Page.await(() -> answers.size() == 1);
        JSONArray uploads = new JSONArray().put(new JSONObject().put("document_front",
                new JSONObject().put("id", "tax-front").put("type", "tax_id").put("side", "front")));
        api.saveOnfidoUploads(RuntimeEnvironment.getApplication(), uploads, callback);
        Page.await(() -> answers.size() == 2);
        // Saving the same uploads again still calls onSuccess, with a message that they were
        // already saved.
        api.saveOnfidoUploads(RuntimeEnvironment.getApplication(), uploads, callback);
        Page.await(() -> answers.size() == 3);
        assertEquals(Arrays.asList("saved: Your documents are saved for verification", "saved: These documents are already saved"),
                answers.subList(1, 3));
    }

    /** The next capture flow the app started, or null. */
    private static ShadowActivity.IntentForResult nextCapture(Activity activity) {
        ShadowActivity.IntentForResult started;
        // Intents started for result that are not capture flows are taken off the queue and
        // dropped, so later calls don't see them.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (Onfido.ACTION_CAPTURE.equals(started.intent.getAction())) return started;
        }
        return null;
    }

    private static Intent flow(Activity activity, int requestCode) throws InterruptedException {
        // Uses a one-element array because the lambda cannot assign a local variable.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        Page.await(() -> (started[0] = nextCapture(activity)) != null);
        // Fails here if the wait ended without a capture start.
        assertNotNull(started[0]);
        assertEquals(requestCode, started[0].requestCode);
        return started[0].intent;
    }
}
