/*
 * Exercises the share campaign through the bridge with the PageScripts shadows, reading request
 * results as page events named RESULT and state through getShareCampaignStateJson. The main test
 * creates an invitation on installation A and shares a poster. It then clears A's preferences so
 * installation B can bind the code, start a parse session, count and sync foreground seconds, and
 * pick up a reward. Campaign requests run on the client's executor and post results to the main
 * looper, so each call is followed by drain. Blocking the executor with a latch task holds
 * requests back so queued state can be observed.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.quasavex.rhino.viewer.MainActivity;
import com.quasavex.rhino.viewer.StandIns;
import com.quasavex.rhino.viewer.Viewer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J22: the share campaign through the bridge, against the stand-in commerce server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Viewer.PageScripts.class)
public class ShareCampaignTest {
    /**
     * Name of the page events that carry campaign request results; assertResult reads the latest
     * one.
     */
    private static final String RESULT = "mirel-share-campaign-result";
    /**
     * Prefix of the share link; the full link is this prefix followed by the invite code.
     */
    private static final String LINK = "https://viewer-site.example/3dm/invite?code=";

    @Test
    public void inviteShareBindParseCountSyncAndReward() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        StandIns.servers(app);

        // Installation A: consent asks for the campaign status, then A creates its invitation.
        MainActivity a = Viewer.start();
        Viewer.pageReady(a);
        Viewer.consent(a);
        drain(a);
        // Consent alone starts a status request, whose result is the latest event once drained.
        assertResult("status", "confirmed");
        // The call only queues the request; its outcome arrives later as an "invitations" event.
        JSONObject queued = new JSONObject(Viewer.bridge(a).createShareCampaignInvitation());
        assertEquals("request_queued", queued.getString("code"));
        drain(a);
        assertResult("invitations", "confirmed");
        JSONObject stateA = state(a);
        String code = stateA.getString("invite_code");
        // Expected shape: "AZ3-", then 16 and 13 characters drawn from A to Z and 2 to 7.
        assertTrue(code, code.matches("AZ3-[A-Z2-7]{16}-[A-Z2-7]{13}"));
        assertEquals(LINK + code, stateA.getString("share_url"));
        assertEquals("active", stateA.getString("campaign_status"));

        // The poster goes to the chooser (WeChat first) with the link and the code.
        JSONObject poster = new JSONObject(Viewer.bridge(a).shareCampaignPosterToWeChat(dataUrl()));
        assertEquals("campaign_poster_share_queued", poster.getString("code"));
        // The poster is handled on ioExecutor rather than the campaign executor, so that one is
        // drained before the main looper idles and starts the chooser.
        Viewer.drain(a.ioExecutor);
        Viewer.idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The share text carries the link and, on the next line, the code; the poster is attached
        // as the EXTRA_STREAM uri with type image/png.
        assertTrue(text, text.contains("\n" + LINK + code + "\n邀请码：" + code));
        // The first initial intent is bound to a single package, which puts that app first in the
        // chooser.
        Intent wechat = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        assertEquals("com.tencent.mm", wechat.getPackage());
        Viewer.instrumentation().callActivityOnPause(a);
        Viewer.instrumentation().callActivityOnDestroy(a);

        // Installation B: another install of the app, so none of A's stored data.
        for (String prefs : new String[] {"mirel_installation_v1", "mirel_share_campaign_v1", "mirel_online_consent"}) {
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
        }
        MainActivity b = Viewer.start();
        Viewer.pageReady(b);
        Viewer.consent(b);
        drain(b);
        ShareCampaignClient client = b.shareCampaign;
        // running is true while B is resumed and consented; the pause later sets it false.
        assertTrue(client.running);
        // The code is given in lower case with surrounding spaces and binding still succeeds, so
        // it is trimmed and upper-cased before the check.
        JSONObject binding = new JSONObject(Viewer.bridge(b).bindShareCampaignInvitation(" " + code.toLowerCase() + " "));
        assertEquals("request_queued", binding.getString("code"));
        drain(b);
        assertResult("bindings", "confirmed");
        assertTrue(state(b).getBoolean("bound"));

        // A parse notice from a bound installation starts a session instead of queuing a request.
        JSONObject parsed = new JSONObject(Viewer.bridge(b).notifyShareCampaignReal3dmParsed());
        assertEquals("parse_session_started", parsed.getString("code"));
        drain(b);
        JSONObject stateB = state(b);
        assertTrue(stateB.getBoolean("session_active"));
        assertEquals(0, stateB.getInt("queued_events"));

        // Two foreground ticks while the sync is held back: 60 s wait to be sent.
        CountDownLatch hold = new CountDownLatch(1);
        client.executor.execute(() -> await(hold));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(60, state(b).getLong("pending_seconds"));
        hold.countDown();
        drain(b);
        stateB = state(b);
        assertEquals(0, stateB.getLong("pending_seconds"));
        assertEquals(0, stateB.getInt("queued_events"));

        // Paused, nothing is counted (the sync held back again, so counted time would show).
        Viewer.instrumentation().callActivityOnPause(b);
        // With the sync held back again, 90 paused seconds leave pending_seconds at 0, which shows
        // nothing was counted rather than already sent.
        assertFalse(client.running);
        CountDownLatch paused = new CountDownLatch(1);
        client.executor.execute(() -> await(paused));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals(0, state(b).getLong("pending_seconds"));
        paused.countDown();
        drain(b);

        // A status refresh is queued like the other campaign requests.
        assertEquals("request_queued", new JSONObject(Viewer.bridge(b).refreshShareCampaignStatus()).getString("code"));
        drain(b);
        assertResult("status", "confirmed");
        // The reward command takes this installation's alias; the next status refresh then reports
        // reward_active with a campaign_reward promotion.
        StandIns.command("reward " + FreeInstallation.ensureInstallation(app).alias);
        Viewer.bridge(b).refreshShareCampaignStatus();
        drain(b);
        JSONObject reward = assertResult("status", "reward_active");
        assertEquals("campaign_reward", reward.getJSONObject("promotion").getString("source"));
        assertTrue(state(b).getJSONObject("promotion").getBoolean("active"));

        // Destroy detaches the client from the activity, marks it destroyed and shuts its executor
        // down.
        Viewer.instrumentation().callActivityOnDestroy(b);
        assertNull(b.shareCampaign);
        assertTrue(client.destroyed);
        assertTrue(client.executor.isShutdown());
    }

    @Test
    public void refusesWithoutConsentMalformedCodeUnboundParseAndSecondRequest() throws Exception {
        StandIns.servers(RuntimeEnvironment.getApplication());
        MainActivity activity = Viewer.start();
        Viewer.pageReady(activity);
        NativeBridge bridge = Viewer.bridge(activity);

        // Without consent every call is refused, even the state read.
        assertRefused("consent_required", bridge.createShareCampaignInvitation());
        assertRefused("consent_required", bridge.notifyShareCampaignReal3dmParsed());
        assertRefused("consent_required", bridge.getShareCampaignStateJson());

        Viewer.consent(activity);
        drain(activity);
        // This code has the right shape but holds a 1, outside 2 to 7, so it is refused just as
        // null is.
        assertRefused("invalid_invite_code", bridge.bindShareCampaignInvitation("AZ3-ABCDEFGHIJKLMNO1-QRSTUVWXYZ234"));
        assertRefused("invalid_invite_code", bridge.bindShareCampaignInvitation(null));
        // Consent alone is not enough to parse: an unbound installation is refused and no session
        // starts.
        assertRefused("campaign_not_bound", bridge.notifyShareCampaignReal3dmParsed());
        assertFalse(state(activity).getBoolean("session_active"));

        // While an invitation request waits, a second one is refused; once done, it is allowed again.
        ShareCampaignClient client = activity.shareCampaign;
        CountDownLatch hold = new CountDownLatch(1);
        // With the executor blocked, the first request stays queued and a second is refused as in
        // progress. After release exactly one invitations result was posted, and a new request is
        // accepted.
        client.executor.execute(() -> await(hold));
        assertEquals("request_queued", new JSONObject(bridge.createShareCampaignInvitation()).getString("code"));
        assertRefused("request_in_progress", bridge.createShareCampaignInvitation());
        hold.countDown();
        drain(activity);
        long invitations = Viewer.events(RESULT).stream()
                .filter(e -> "invitations".equals(e.optString("action"))).count();
        assertEquals(1, invitations);
        assertEquals("request_queued", new JSONObject(bridge.createShareCampaignInvitation()).getString("code"));
        drain(activity);
    }

    /** Waits for the campaign requests queued so far, then delivers what they posted. */
    private static void drain(MainActivity activity) throws Exception {
        // The campaign executor is drained before the main looper idles, because results are
        // posted from the first to the second.
        Viewer.drain(activity.shareCampaign.executor);
        Viewer.idle();
    }

    private static JSONObject state(MainActivity activity) throws Exception {
        JSONObject result = new JSONObject(Viewer.bridge(activity).getShareCampaignStateJson());
        // A refused state read fails the test with the whole answer as its message.
        assertTrue(result.toString(), result.getBoolean("ok"));
        return result.getJSONObject("state");
    }

    private static JSONObject assertResult(String action, String code) {
        // Only the latest result event is checked, so this must follow the drain of the request it
        // expects.
        JSONObject last = Viewer.lastEvent(RESULT);
        assertNotNull(last);
        assertEquals(last.toString(), action, last.optString("action"));
        assertEquals(last.toString(), code, last.optString("code"));
        assertTrue(last.toString(), last.optBoolean("ok"));
        return last;
    }

    private static void assertRefused(String code, String answer) throws Exception {
        JSONObject result = new JSONObject(answer);
        assertFalse(answer, result.getBoolean("ok"));
        assertEquals(answer, code, result.getString("code"));
    }

    private static void await(CountDownLatch latch) {
        try {
            // Waits at most 20 seconds so an unreleased latch cannot hold the executor for good;
            // an interrupt restores the thread's flag and returns.
            latch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builds a base64 data URL of a 4x4 PNG to pass as the poster.
     */
    private static String dataUrl() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", out);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
