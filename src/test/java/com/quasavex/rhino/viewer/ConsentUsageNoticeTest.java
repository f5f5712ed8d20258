/*
 * Covers the privacy consent, anonymous usage and remote notice bridge calls, checking the JSON
 * codes the bridge returns and what lands in SharedPreferences, the ShareCampaignClient and the
 * servers set up by StandIns. Background work runs on executors that the tests drain explicitly:
 * copyExecutor for usage uploads, checkExecutor for the notice fetch, and the static
 * BillingManager.scheduler around every test. Consent counts only with the exact Viewer.POLICY
 * version. Withdrawing consent clears usage data and campaign timing, while the first acceptance
 * time in the access store survives a later re-acceptance.
 */
package com.quasavex.rhino.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import app.billing.BillingManager;
import app.billing.NativeBridge;
import app.billing.ShareCampaignClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J12 privacy consent, J13 anonymous usage statistics, J14 online notice check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Viewer.PageScripts.class)
public class ConsentUsageNoticeTest {
    /**
     * Preferences file holding anonymous usage counts; it must be empty whenever usage consent is
     * absent or has been withdrawn.
     */
    private static final String USAGE_STORE = "quasavex_anonymous_usage_events_v1";

    /**
     * Pulls out the code field every bridge call returns, so assertions compare a single string.
     */
    static String code(String json) throws Exception {
        return new JSONObject(json).getString("code");
    }

    /**
     * Runs both before and after each test because the scheduler is static: work queued by one
     * test is finished inside it and cannot leak into the next.
     */
    @Before
    @After
    public void quietBilling() throws Exception {
        // Syncs queued on the shared billing scheduler finish inside the test that queued them.
        Viewer.drain(BillingManager.scheduler);
    }

    @Test
    public void consentAcceptWithdrawWrongVersionAndDecline() throws Exception {
        MainActivity activity = Viewer.start();
        NativeBridge bridge = Viewer.bridge(activity);
        SharedPreferences access =
                activity.getSharedPreferences("mirel_commercial_access_v1", Context.MODE_PRIVATE);
        SharedPreferences consent =
                activity.getSharedPreferences("mirel_online_consent", Context.MODE_PRIVATE);

        // A policy version other than Viewer.POLICY is rejected as invalid_consent and nothing is
        // stored.
        assertEquals("invalid_consent", code(bridge.setPrivacyConsent("accepted", "2025-01-01-v1")));
        assertFalse(activity.isOnlineConsented());
        assertFalse(new JSONObject(bridge.getPrivacyConsentStateJson()).getBoolean("accepted"));

        assertEquals("consent_saved", code(bridge.setPrivacyConsent("accepted", Viewer.POLICY)));
        assertTrue(activity.isOnlineConsented());
        assertTrue(new JSONObject(bridge.getPrivacyConsentStateJson()).getBoolean("accepted"));
        // Acceptance is recorded in two stores: the access store keeps the first-ever time and the
        // consent store the latest, and both are compared again after re-acceptance.
        long firstConsent = access.getLong("consent_accepted_at_v1", 0L);
        long firstAccept = consent.getLong("accepted_at_v1", 0L);
        assertTrue(firstConsent > 0L);

        // Usage data and campaign timing that a withdrawal must clear.
        assertEquals("anonymous_consent_saved",
                code(bridge.setAnonymousUsageConsent(true, Viewer.POLICY)));
        // Enabling usage consent queues work on copyExecutor; draining it makes sure the usage
        // store is non-empty before the withdrawal.
        Viewer.drain(activity.copyExecutor);
        ShareCampaignClient campaign = activity.shareCampaign;
        // Sets nonzero campaign timing under the client's lock so that the withdrawal below must
        // visibly reset both fields to zero.
        synchronized (campaign.lock) {
            campaign.pendingMillis = 12_345L;
            campaign.lastTickMillis = 678L;
        }
        SharedPreferences usage = activity.getSharedPreferences(USAGE_STORE, Context.MODE_PRIVATE);
        assertFalse(usage.getAll().isEmpty());

        assertEquals("consent_saved", code(bridge.setPrivacyConsent("withdrawn", Viewer.POLICY)));
        assertFalse(activity.isOnlineConsented());
        assertFalse(activity.isAnonymousUsageConsented());
        assertTrue(usage.getAll().isEmpty());
        assertEquals(0L, campaign.pendingMillis);
        assertEquals(0L, campaign.lastTickMillis);

        // A later acceptance keeps the first consent time.
        Thread.sleep(5);
        bridge.setPrivacyConsent("accepted", Viewer.POLICY);
        assertNotEquals(firstAccept, consent.getLong("accepted_at_v1", 0L));
        assertEquals(firstConsent, access.getLong("consent_accepted_at_v1", 0L));

        bridge.declinePrivacyAndExit(Viewer.POLICY);
        // Declining also finishes the activity on the main looper, hence idle before checking
        // isFinishing.
        Viewer.idle();
        assertFalse(activity.isOnlineConsented());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void usageEventsAreCountedAndUploadedAsOneBatch() throws Exception {
        // Sets up the servers before the activity starts; StandIns.command later returns what the
        // usage route received, which is compared below.
        StandIns.servers(RuntimeEnvironment.getApplication());
        MainActivity activity = Viewer.start();
        Viewer.online(activity);
        NativeBridge bridge = Viewer.bridge(activity);
        SharedPreferences usage = activity.getSharedPreferences(USAGE_STORE, Context.MODE_PRIVATE);

        // Without usage consent events are refused and nothing is written to the usage store.
        assertEquals("anonymous_consent_required",
                code(bridge.recordAnonymousUsageEvent("model_open", "success", "lt_1s")));
        assertTrue(usage.getAll().isEmpty());

        Viewer.consent(activity);
        assertEquals("anonymous_consent_saved",
                code(bridge.setAnonymousUsageConsent(true, Viewer.POLICY)));
        Viewer.drain(activity.copyExecutor);
        // Turning usage on uploads a single app_session|used|na count straight away; count keys
        // are event, outcome and bucket joined by pipes.
        assertEquals("{\"app_session|used|na\":1}", StandIns.command("usage"));

        assertEquals("anonymous_event_recorded",
                code(bridge.recordAnonymousUsageEvent("model_open", "success", "lt_1s")));
        assertEquals("anonymous_event_recorded",
                code(bridge.recordAnonymousUsageEvent("model_open", "success", "lt_1s")));
        assertEquals("anonymous_event_recorded",
                code(bridge.recordAnonymousUsageEvent("screenshot_share", "cancelled", "na")));
        // An outcome outside the accepted set is refused and not counted, while the two identical
        // model_open events share one key with count 2.
        assertEquals("anonymous_event_rejected",
                code(bridge.recordAnonymousUsageEvent("model_open", "exfiltrated", "lt_1s")));
        Viewer.drain(activity.copyExecutor);

        // The counts wait for the next report (the last upload was just now), then go as one batch.
        activity.startUsageReport(true);
        Viewer.drain(activity.copyExecutor);
        JSONObject received = new JSONObject(StandIns.command("usage"));
        assertEquals(3, received.length());
        assertEquals(2, received.getInt("model_open|success|lt_1s"));
        assertEquals(1, received.getInt("screenshot_share|cancelled|na"));
        // After the upload the in-flight counts and batch id are removed and the pending counts
        // reset to an empty object, so the same counts are not sent twice.
        assertFalse(usage.contains("inflight_counts_v1"));
        assertFalse(usage.contains("inflight_batch_id_v1"));
        assertEquals("{}", usage.getString("pending_counts_v1", ""));
    }

    @Test
    public void noticeReachesThePageWithRateLimitAndConsentRefusal() throws Exception {
        StandIns.servers(RuntimeEnvironment.getApplication());
        MainActivity activity = Viewer.start();
        Viewer.online(activity);
        Viewer.pageReady(activity);
        NativeBridge bridge = Viewer.bridge(activity);
        // Before consent the notice check is refused synchronously and nothing is queued.
        assertEquals("consent_required", code(bridge.checkRemoteNotice()));

        Viewer.consent(activity);
        assertEquals("queued", code(bridge.checkRemoteNotice()));
        // The fetch runs on checkExecutor and the page event follows on the main looper, so both
        // must run before the event is read.
        Viewer.drain(activity.checkExecutor);
        Viewer.idle();
        // A check right after a completed one is refused as rate_limited.
        assertEquals("rate_limited", code(bridge.checkRemoteNotice()));

        // Reads the served notice file itself, so id, title and body are compared with what the
        // server returned rather than with copies in the test.
        JSONObject served = new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/server/notice.json")), StandardCharsets.UTF_8));
        JSONObject result = Viewer.lastEvent("mirel-online-notice-result");
        assertEquals("notice_available", result.getString("code"));
        JSONObject notice = result.getJSONObject("notice");
        assertEquals(served.getString("id"), notice.getString("id"));
        assertEquals(served.getString("title"), notice.getString("title"));
        assertEquals(served.getString("body"), notice.getString("body"));
    }
}
