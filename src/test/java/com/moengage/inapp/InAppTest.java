/*
 * Exercises the SDK's in-app messaging against a local test server. Campaigns built as JSON are
 * put on the server, and the app is launched so the SDK syncs them. The tests then check the
 * stored campaigns, what shows on screen, and the state recorded after a show or a click. launch
 * points SdkConfig.baseUrl at the server and waits until InAppController reports the sync. store
 * reads the local campaign store, drain waits for the SDK's task queue, and waitFor polls a
 * condition while idling the main looper. Each campaign gets a fresh random id, so campaigns kept
 * from earlier tests never collide with it.
 */
package com.moengage.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentalin.Host;
import com.fentalin.stub.StandInServer;
import com.fentalin.services.AnalyticsHelper;
import com.moengage.core.SdkConfig;
import com.moengage.core.task.TaskExecutor;
import com.moengage.inapp.model.meta.CampaignEntity;
import com.moengage.inapp.repository.InAppLocalStore;
import com.moengage.inapp.repository.network.FetchMetaTask;

import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InAppTest {

    /** The server keeps every test's campaigns: each new one outranks the ones before. */
    private static final AtomicInteger priority = new AtomicInteger(1000);

    @Test
    public void theSyncStoresTheCampaignsAndTheSyncInterval() throws Exception {
        // One plain pop-up, one self-handled payload, and one pop-up triggered by an event.
        String general = id(), selfHandled = id(), triggered = id();
        launch(campaign(general, "POP_UP", "Welcome", null),
                campaign(selfHandled, "SELF_HANDLED", "{\"offer\":1}", null),
                campaign(triggered, "POP_UP", "Gold", trigger("bought", "plan", "gold")));
        InAppLocalStore store = store();
        // A pop-up with no trigger is stored with type "general".
        assertEquals("general", store.getCampaign(general).type);
        assertEquals("SELF_HANDLED", store.getCampaign(selfHandled).campaignMeta.templateType);
        CampaignEntity smart = store.getCampaign(triggered);
        assertEquals("bought", smart.campaignMeta.campaignFilter.condition.eventName);
        assertEquals(900000, store.getSyncDelay());
        assertTrue(store.getLastSyncTime() > 0);
    }

    @Test
    public void aSyncThatIsNotDueKeepsTheStoredCampaigns() throws Exception {
        String stored = id(), later = id();
        launch(campaign(stored, "POP_UP", "Stored", null));
        // This campaign is added after the first sync, so it exists only on the server.
        Host.server().putCampaign(campaign(later, "POP_UP", "Later", null));
        InAppDataManager.getInstance().getRepository(RuntimeEnvironment.getApplication()).initialise(RuntimeEnvironment.getApplication());
        // A sync has just run, so a direct FetchMetaTask reports no success and the later campaign
        // is never fetched.
        assertFalse(new FetchMetaTask(RuntimeEnvironment.getApplication()).execute().isSuccessful());
        assertNotNull(store().getCampaign(stored));
        assertNull(store().getCampaign(later));
    }

    @Test
    public void showInAppShowsTheGeneralCampaignOnTheCurrentScreenAndRecordsItShownAndClicked() throws Exception {
        String id = id();
        Activity activity = launch(campaign(id, "POP_UP", "Welcome " + id, null));
        MoEInAppHelper.getInstance().showInApp(activity);
        View screen = activity.getWindow().getDecorView();
        waitFor(() -> Host.shownTexts(screen).contains("Welcome " + id));
        // The show is recorded in the stored state, and waitFor polls because that happens off the
        // main thread.
        waitFor(() -> store().getCampaign(id).campaignState.showCount == 1);
        // Clicking Close both records the click and removes the text from the screen.
        click(screen, "Close");
        waitFor(() -> store().getCampaign(id).campaignState.isClicked);
        assertFalse(Host.shownTexts(screen).contains("Welcome " + id));
    }

    @Test
    public void theSelfHandledPayloadReachesTheListener() throws Exception {
        String id = id();
        Activity activity = launch(campaign(id, "SELF_HANDLED", "{\"offer\":\"" + id + "\"}", null));
        MoEInAppHelper.getInstance().returnSelfHandledInApp(activity);
        // A self-handled payload is never drawn, so delivery is seen through the SDK log line for
        // the listener, which quotes the payload.
        waitFor(() -> ShadowLog.getLogsForTag("MoEngage").stream().anyMatch(log -> log.msg.startsWith("InAppMessageListener onSelfHandledAvailable()")
                && log.msg.contains("payload='{\"offer\":\"" + id + "\"}'")));
    }

    @Test
    public void anEventShowsItsCampaignOnlyWhenTheEventsAttributesMatchTheFilter() throws Exception {
        String id = id(), event = "bought " + id;
        Activity activity = launch(campaign(id, "POP_UP", "Gold " + id, trigger(event, "plan", "gold")));
        View screen = activity.getWindow().getDecorView();
        // silver does not match the filter's plan gold, so nothing shows. The second event, with
        // gold, does bring the campaign up.
        AnalyticsHelper.trackEvent(activity, event, new HashMap<>(Collections.singletonMap("plan", "silver")));
        // Draining first means the negative check comes after the silver event has been fully
        // handled, not merely before it was handled.
        drain();
        assertFalse(Host.shownTexts(screen).contains("Gold " + id));
        AnalyticsHelper.trackEvent(activity, event, new HashMap<>(Collections.singletonMap("plan", "gold")));
        waitFor(() -> Host.shownTexts(screen).contains("Gold " + id));
    }

    @Test
    public void showInAppPicksTheHighestPriorityCampaignThatHasNotReachedItsMaximum() throws Exception {
        String other = id(), once = id();
        JSONObject first = campaign(other, "POP_UP", "Other " + other, null);
        JSONObject second = campaign(once, "POP_UP", "Once " + once, null);
        // max_times 1 allows this campaign to be shown only once.
        second.getJSONObject("meta").put("delivery", new JSONObject().put("max_times", 1));
        // second is built later, so it has the higher priority and wins the first showInApp. After
        // one show it has reached its maximum, and the older campaign shows instead.
        Activity activity = launch(first, second);
        View screen = activity.getWindow().getDecorView();
        MoEInAppHelper.getInstance().showInApp(activity);
        waitFor(() -> Host.shownTexts(screen).contains("Once " + once));
        waitFor(() -> store().getCampaign(once).campaignState.showCount == 1);
        click(screen, "Close");
        MoEInAppHelper.getInstance().showInApp(activity);
        waitFor(() -> Host.shownTexts(screen).contains("Other " + other));
    }

    @Test
    public void theGlobalDelayHoldsTheNextInApp() throws Exception {
        String id = id();
        // With min_delay_btw_inapps at 3600, a showInApp right after the first show brings up
        // nothing.
        Host.server().putInAppSettings(new JSONObject().put("min_delay_btw_inapps", 3600));
        try {
            Activity activity = launch(campaign(id, "POP_UP", "Delayed " + id, null));
            View screen = activity.getWindow().getDecorView();
            MoEInAppHelper.getInstance().showInApp(activity);
            waitFor(() -> store().getCampaign(id).campaignState.showCount == 1);
            click(screen, "Close");
            MoEInAppHelper.getInstance().showInApp(activity);
            drain();
            assertFalse(Host.shownTexts(screen).contains("Delayed " + id));
        } finally {
            // The setting is reset in finally because the server's settings outlive this test.
            Host.server().putInAppSettings(new JSONObject().put("min_delay_btw_inapps", 0));
        }
    }

    @Test
    public void showInAppBeforeTheSyncShowsOnceTheSyncIsDone() throws Exception {
        String id = id();
        Host.server().putCampaign(campaign(id, "POP_UP", "Waited " + id, null));
        // No server listens at this address, so the sync during launch fails and showInApp is
        // requested before any campaign is stored.
        SdkConfig.baseUrl = "http://127.0.0.1:1/";
        Activity activity = Host.launch(null);
        drain();
        MoEInAppHelper.getInstance().showInApp(activity);
        // The base URL is restored and the sync is run directly. The pending request then shows
        // the campaign once the sync succeeds.
        SdkConfig.baseUrl = Host.server().baseUrl();
        assertTrue(new FetchMetaTask(activity).execute().isSuccessful());
        waitFor(() -> Host.shownTexts(activity.getWindow().getDecorView()).contains("Waited " + id));
    }

    // ---- helpers ----

    static String id() {
        return "c-" + UUID.randomUUID();
    }

    static JSONObject trigger(String event, String key, String value) throws Exception {
        // For example, trigger("bought", "plan", "gold") gives an object with event_name "bought"
        // and attributes holding plan "gold".
        return new JSONObject().put("event_name", event).put("attributes", new JSONObject().put(key, value));
    }

    /** A campaign as the server keeps it: a text and a close button, or a self-handled payload. */
    static JSONObject campaign(String id, String template, String content, JSONObject trigger) throws Exception {
        // putOpt leaves out trigger when it is null, which makes an untriggered campaign.
        // incrementAndGet gives 1001 to the first campaign in the process, then 1002, and so on.
        JSONObject meta = new JSONObject().put("campaign_id", id).put("template_type", template)
                .put("priority", priority.incrementAndGet()).putOpt("trigger", trigger);
        JSONObject payload = new JSONObject().put("campaign_id", id).put("campaign_name", id).put("template_type", template);
        // Other templates get a container with a TEXT widget holding content and a BUTTON labelled
        // "Close", which is what click() looks for.
        if (template.equals("SELF_HANDLED")) {
            payload.put("payload", content);
        } else {
            payload.put("primary_container", new JSONObject().put("id", 1).put("widgets", new JSONArray()
                    .put(new JSONObject().put("id", 2).put("type", "TEXT").put("content", content))
                    .put(new JSONObject().put("id", 3).put("type", "BUTTON").put("content", "Close"))));
        }
        return new JSONObject().put("campaign_id", id).put("meta", meta).put("payload", payload);
    }

    /** Puts the campaigns on the server and starts the app, which syncs them as it comes to the foreground. */
    static Activity launch(JSONObject... campaigns) throws Exception {
        StandInServer server = Host.server();
        // The URL is set before Host.launch, so the sync made at launch goes to this server.
        SdkConfig.baseUrl = server.baseUrl();
        for (JSONObject campaign : campaigns) {
            server.putCampaign(campaign);
        }
        Activity activity = Host.launch(null);
        // waitFor fails the test if the sync is not reported within its limit.
        waitFor(() -> InAppController.getInstance().isInAppSynced());
        return activity;
    }

    static InAppLocalStore store() {
        return InAppDataManager.getInstance().getRepository(RuntimeEnvironment.getApplication()).inAppStore;
    }

    /** Waits for the SDK's tasks submitted so far, then runs what they posted to the main thread. */
    static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        TaskExecutor.getInstance().submit(done::countDown);
        // A timeout fails the test through assertTrue instead of leaving it waiting.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        Host.idle();
    }

    static void click(View view, String text) {
        // A depth-first walk that clicks every TextView whose whole text equals text, including
        // buttons, which extend TextView. When nothing matches, nothing happens.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of a 50 ms sleep plus an idle, which is about ten seconds. Unlike
        // Page.await, this asserts the condition at the end, so a timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            Host.idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
