/*
 * Drives MainActivity through its page bridge and checks entitlement behaviour end to end. It
 * covers the state before and after consent, throttled refreshes and restores that fetch, verify
 * and cache server grants, the fixed lifetime-purchase answer, the encrypted preference store and
 * one-time installation registration. Billing work runs on BillingManager.scheduler, so tests call
 * sync() before asserting. quietBilling empties that queue and zeroes the throttle stamps around
 * every test so nothing carries over.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.quasavex.rhino.viewer.MainActivity;
import com.quasavex.rhino.viewer.StandIns;
import com.quasavex.rhino.viewer.Viewer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * J15 access and entitlement state, J16 sync and restore purchases, J20 lifetime purchase; the
 * encrypted store and the installation credentials they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Viewer.PageScripts.class)
public class EntitlementTest {
    /**
     * The Robolectric application, used where a test needs only a context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Carries both annotations, so it runs before and after every test.
     */
    @Before
    @After
    public void quietBilling() throws Exception {
        // Syncs run on the one scheduler of the JVM: let queued ones finish inside their own test.
        sync();
        // Throttle stamps on the elapsed clock, which Robolectric restarts for every test.
        BillingManager.lastRefreshMs = 0L;
        // Zeroing both stamps means a test's first refresh or fetch is not throttled by an earlier
        // test's.
        BillingManager.lastFetchMs = 0L;
    }

    private static void sync() throws Exception {
        Viewer.drain(BillingManager.scheduler);
        Viewer.idle();
    }

    /** A viewer with a ready page whose person accepted the policy; the sync that follows is done. */
    private MainActivity consentedViewer() throws Exception {
        StandIns.servers(app);
        MainActivity activity = Viewer.start();
        Viewer.online(activity);
        Viewer.pageReady(activity);
        Viewer.consent(activity);
        sync();
        return activity;
    }

    private static JSONObject state(MainActivity activity) throws Exception {
        // Parses the bridge's JSON string afresh on each call, so every assertion sees the current
        // state.
        return new JSONObject(Viewer.bridge(activity).getEntitlementStateJson());
    }

    @Test
    public void accessAndEntitlementStateComeFromTheVerifiedCache() throws Exception {
        StandIns.servers(app);
        MainActivity activity = Viewer.start();
        // Servers are set up, but before going online, loading the page and consenting, the state
        // is unverified and reports billing_not_configured.
        JSONObject empty = state(activity);
        assertFalse(empty.getBoolean("serverVerified"));
        assertEquals("billing_not_configured", empty.getString("code"));

        Viewer.online(activity);
        Viewer.pageReady(activity);
        Viewer.consent(activity);
        sync();
        // After consent and the sync, the server has verified an empty state: billing is
        // configured and ready, with no level and no basic plan owned.
        JSONObject entitlement = state(activity);
        assertTrue(entitlement.getBoolean("ok"));
        assertTrue(entitlement.getBoolean("serverVerified"));
        assertTrue(entitlement.getBoolean("billingConfigured"));
        assertEquals("server_ready", entitlement.getString("code"));
        assertEquals("none", entitlement.getString("effectiveLevel"));
        assertFalse(entitlement.getBoolean("basicOwned"));

        JSONObject access = new JSONObject(Viewer.bridge(activity).getCommercialAccessStateJson());
        assertTrue(access.getBoolean("consented"));
        assertTrue(access.getJSONObject("features").getBoolean("open-3dm"));
        JSONObject pushed = Viewer.lastEvent("mirel-commercial-access-state");
        // The access state returned on request and the one last pushed to the page as an event
        // must carry the same commerce values.
        for (JSONObject commerce : new JSONObject[] {
                access.getJSONObject("commerce"), pushed.getJSONObject("commerce")}) {
            assertTrue(commerce.getBoolean("serverVerified"));
            assertEquals("server_ready", commerce.getString("code"));
            assertEquals("none", commerce.getString("effectiveLevel"));
        }
    }

    @Test
    public void refreshAndRestoreFetchVerifyAndCache() throws Exception {
        MainActivity activity = consentedViewer();
        NativeBridge bridge = Viewer.bridge(activity);
        String id = FreeInstallation.ensureInstallation(activity).alias;
        long now = System.currentTimeMillis();
        // Grants a field plan that began a minute ago and runs for 30 days.
        StandIns.command("grant " + id + " field " + (now - 60_000L) + " " + (now + 30L * 86_400_000L));

        // A refresh inside 10 s of the last one is skipped; after that it fetches the grant.
        bridge.refreshMemberEntitlements();
        // This refresh falls within 10 s of the sync done by consentedViewer, so the level stays
        // none.
        sync();
        assertEquals("none", state(activity).getString("effectiveLevel"));
        // Eleven seconds clears the throttle, and the fetched field grant shows as the basic
        // level.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        bridge.refreshMemberEntitlements();
        sync();
        assertEquals("basic", state(activity).getString("effectiveLevel"));
        // The secure cache keeps the server's grant list under value.entitlements, and the catalog
        // sync stored both plans.
        JSONObject cached = BillingCache.readSecureJson(activity, "entitlements");
        JSONArray grants = cached.getJSONObject("value").getJSONArray("entitlements");
        assertEquals(1, grants.length());
        assertEquals("field", grants.getJSONObject(0).getString("plan_id"));
        assertEquals(2, BillingCache.readSecureJson(activity, "catalog")
                .getJSONObject("value").getJSONArray("plans").length());

        assertEquals("restore_started", new JSONObject(bridge.restorePurchases()).getString("code"));
        sync();
        assertEquals("官网订单与权益状态已同步", ShadowToast.getTextOfLatestToast());
        // A second restore at the same clock time is answered restore_already_running, even though
        // the first has completed and toasted.
        assertEquals("restore_already_running",
                new JSONObject(bridge.restorePurchases()).getString("code"));

        // An unverified answer is refused by the sync's verify-then-save step: the cache stays.
        cached = BillingCache.readSecureJson(activity, "entitlements");
        // A copy of the cached payload with the verified flag off and no grants, so any save would
        // visibly change the cache.
        JSONObject unverified = new JSONObject(cached.getJSONObject("value").toString())
                .put("server_verified", false).put("entitlements", new JSONArray());
        try {
            BillingManager.requireVerified(unverified);
            BillingCache.saveEntitlements(activity, unverified);
            fail("unverified entitlements saved");
        } catch (IllegalArgumentException expected) {
            // refused before saving
        }
        // Compared as JSON strings, the cache is identical to its state before the attempt.
        assertEquals(cached.toString(), BillingCache.readSecureJson(activity, "entitlements").toString());

        // A restore the server refuses (it no longer knows the installation) changes nothing.
        StandIns.command("reset");
        // Moves past the throttle again so this restore reaches the server.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        assertEquals("restore_started", new JSONObject(bridge.restorePurchases()).getString("code"));
        sync();
        // The failure toast follows, and neither the cache nor the basic level changes.
        assertEquals("暂时无法连接官网，未改变任何付费权益", ShadowToast.getTextOfLatestToast());
        assertEquals(cached.toString(), BillingCache.readSecureJson(activity, "entitlements").toString());
        assertEquals("basic", state(activity).getString("effectiveLevel"));
    }

    @Test
    public void lifetimePurchaseGivesTheFixedNotConfiguredAnswer() throws Exception {
        // Needs no servers, connection or consent before asking.
        MainActivity activity = Viewer.start();
        JSONObject result = new JSONObject(Viewer.bridge(activity).startBasicLifetimePurchase());
        assertFalse(result.getBoolean("ok"));
        assertEquals("billing_not_configured", result.getString("code"));
        assertEquals("当前全部功能免费，无需购买", result.getString("message"));
        assertEquals("none", result.getJSONObject("access").getJSONObject("commerce")
                .getString("effectiveLevel"));
    }

    @Test
    public void encryptedPrefsRoundTripAndRefuseTamperedOrMovedValues() {
        StandIns.device(app);
        // put reports success, and a second instance opened on the same names decrypts the value,
        // so it outlives the object that wrote it.
        assertTrue(new EncryptedPrefs(app, "t4_secure", "t4_key").put("secret", "令牌 token-1"));
        EncryptedPrefs prefs = new EncryptedPrefs(app, "t4_secure", "t4_key");
        assertEquals("令牌 token-1", prefs.decrypt("secret"));

        SharedPreferences raw = app.getSharedPreferences("t4_secure", Context.MODE_PRIVATE);
        String stored = raw.getString("secret", "");
        // The stored form is Base64 ciphertext, and the plaintext does not appear in it.
        assertFalse(stored.contains("token"));
        byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
        // Flips one bit 20 bytes from the end of the decoded ciphertext.
        bytes[bytes.length - 20] ^= 1;
        raw.edit().putString("secret", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .putString("moved", stored).commit();
        // The tampered value and the valid ciphertext read under another key both decrypt to the
        // empty string, so each value is checked and tied to its key.
        assertEquals("", prefs.decrypt("secret"));
        assertEquals("", prefs.decrypt("moved"));
    }

    @Test
    public void installationRegistersOnceAndReusesItsCredentials() throws Exception {
        StandIns.servers(app);
        // Counted before the calls, since earlier tests in the same JVM may already have
        // registered.
        long before = registrations();
        EncryptedPrefs first = FreeInstallation.ensureInstallation(app);
        EncryptedPrefs second = FreeInstallation.ensureInstallation(app);
        assertTrue(first.alias.startsWith("inst_"));
        assertEquals(first.alias, second.alias);
        assertEquals(first.prefs, second.prefs);
        // Exactly one more registration: the second call reused the stored credentials.
        assertEquals(before + 1, registrations());
    }

    /** Registrations the stand-in has answered in this JVM, from its log. */
    private static long registrations() throws Exception {
        // Reads the server log from the directory named by the stub.target system property and
        // counts the successful register calls.
        return Files.readAllLines(Paths.get(System.getProperty("stub.target"), "stub-server.log"),
                StandardCharsets.UTF_8).stream()
                .filter(line -> line.contains("/installations/register -> 200")).count();
    }
}
