/*
 * Runs the share-campaign exchange for one activity and keeps its local record. requestAction
 * queues a FlowTask on the single executor. The steps such tasks can use are ensureRegistered,
 * buildCredentials, the request-id getters, postCampaignRequest, the validate methods, the save
 * methods and dispatchResult. Every read-modify-write of the stored state holds lock, which
 * loadState and persistState also take, so nested calls re-enter it. accumulateForeground folds
 * the time between ticks into pending_seconds, and runEventSync turns that into outbox events,
 * uploads them and removes what was sent.
 */
package app.billing;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quasavex.rhino.viewer.MainActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The share-campaign client. Its state is one JSON object kept encrypted under one key and only
 * read or changed while holding lock. Requests run one at a time on executor, at most one per
 * action; their results reach the page as "mirel-share-campaign-result". Foreground time counts
 * only while running, with online consent and a parse session, and is sent with the event outbox.
 */
public final class ShareCampaignClient {
    private static final String STATE_KEY = "state";
    private static final String EVENT_NAME = "mirel-share-campaign-result";
    /**
     * Compared as an exact string in isValidShareUrl, so a trailing slash or an extra parameter
     * makes a link invalid.
     */
    private static final String INVITE_URL_PREFIX = "https://viewer-site.example/3dm/invite?code=";
    // A tick is due every 30 s; a longer gap (a stalled main thread, a missed tick) counts as 35 s.
    private static final long MAX_TICK_MS = 35000L;
    // A saved status gives a campaign clock for 12 h after it was saved, as the entitlement cache.
    private static final long STATUS_TTL_MS = 12 * 60 * 60 * 1000L;
    // Time waits in pending_seconds while this many events are queued.
    private static final int MAX_OUTBOX = 50;

    /**
     * Supplies the random bytes for request ids, shared by all instances.
     */
    public static final SecureRandom random = new SecureRandom();

    /**
     * Supplies the application context, the boot count and the entitlement refresh; results and
     * consent go through the two holders instead.
     */
    public final MainActivity activity;
    // The holder whose activity receives the results, and the one whose consent is checked.
    public final ActivityHolder resultTarget;
    public final ActivityHolder consentSource;
    /** Guards the stored state, running, lastTickMillis and pendingMillis. */
    public final Object lock = new Object();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The foreground tick, posted every 30 s while running with a session. */
    public final PeriodicRefreshTask tickTask = new PeriodicRefreshTask(this, 0);
    /** Single thread, so campaign requests and event syncs never overlap. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** Set while an event sync is queued or running; PeriodicRefreshTask clears it. */
    public final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * A connection to abort on consent withdrawal or teardown. CommerceClient keeps its own
     * connections, so this stays null unless one is handed over.
     */
    public volatile HttpURLConnection activeConnection;
    /**
     * Cleared by pause; while it is false, accumulateForeground counts nothing and resets the
     * baseline.
     */
    public volatile boolean running;
    /**
     * Once set, requests are refused, server answers are dropped and results are no longer
     * dispatched.
     */
    public volatile boolean destroyed;
    /** Elapsed-realtime of the last counted tick; 0 when not counting. */
    public long lastTickMillis;
    /** Counted milliseconds not yet added to pending_seconds (always under a second after a tick). */
    public long pendingMillis;

    /**
     * Holds only the one state entry, sealed under the share_campaign_v1 key.
     */
    private final EncryptedPrefs store;
    /**
     * One flag per action, so a status, an invitation and a binding request can each be in flight
     * at the same time.
     */
    private final AtomicBoolean statusBusy = new AtomicBoolean(false);
    private final AtomicBoolean invitationBusy = new AtomicBoolean(false);
    private final AtomicBoolean bindingBusy = new AtomicBoolean(false);
    /**
     * Written by ensureRegistered and read by buildCredentials; volatile, so a value set on one
     * thread is seen on another.
     */
    private volatile EncryptedPrefs installation;

    public ShareCampaignClient(MainActivity activity, ActivityHolder resultTarget, ActivityHolder consentSource) {
        this.activity = activity;
        this.resultTarget = resultTarget;
        this.consentSource = consentSource;
        this.store = new EncryptedPrefs(activity, "mirel_share_campaign_v1", "share_campaign_v1");
    }

    /** Online consent for the current policy; nothing is counted or sent without it. */
    public final boolean hasConsent() {
        // Read through consentSource at every call, so a withdrawal takes effect at the next check
        // without notifying this client.
        return consentSource.activity.isOnlineConsented();
    }

    /**
     * The stored state, or an empty object when none is stored or it cannot be read, so a lost
     * state looks like a fresh one.
     */
    public final JSONObject loadState() {
        synchronized (lock) {
            try {
                String text = store.decrypt(STATE_KEY);
                // Malformed stored text throws JSONException here and is treated the same as a
                // missing state.
                return text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    /** True only when the state was written and reads back unchanged. */
    public final boolean persistState(JSONObject state) {
        synchronized (lock) {
            // The whole object is rewritten each time; there is no per-field update.
            return BillingCache.writeAndVerify(store, STATE_KEY, state.toString());
        }
    }

    /** A parse session counts only for a bound installation. */
    public static boolean hasSession(JSONObject state) {
        // saveBinding removes session_id when the token changes, so a session never outlives its
        // binding.
        return state != null
                && !state.optString("session_id", "").isEmpty()
                && !state.optString("binding_token", "").isEmpty();
    }

    /** JSONObject.put without the checked exception; a null key is skipped. */
    public static void putSafe(JSONObject object, String key, Object value) {
        // Besides a null name, org.json throws for non-finite numbers; such a put is skipped
        // silently too.
        try {
            object.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    /** An outbox holding the given events in order; null events are left out. */
    public static JSONArray buildBatch(JSONObject... events) {
        // Example: buildBatch(a, null, b) gives [a, b].
        JSONArray batch = new JSONArray();
        for (JSONObject event : events) {
            if (event != null) {
                batch.put(event);
            }
        }
        return batch;
    }

    /**
     * The invite link MainActivity.handleIntent accepts for this code, and nothing else: a valid
     * code and exactly https://viewer-site.example/3dm/invite?code=CODE.
     */
    public static boolean isValidShareUrl(String code, String url) {
        return code != null && url != null
                && MainActivity.INVITE_CODE_PATTERN.matcher(code).matches()
                && url.equals(INVITE_URL_PREFIX + code);
    }

    /**
     * The server clock now, in ms: the saved status's evaluated_at plus the time since it was
     * saved. 0 when no status was saved in this boot within the last 12 h.
     */
    public final long computeCampaignElapsed(JSONObject state) {
        return BillingCache.computeValidUntil(state,
                BillingCache.readElapsedSince(activity, state, STATUS_TTL_MS));
    }

    /**
     * The same rule BillingCache applies to a promotion: a server-verified, server-timed campaign
     * reward, active and not queued, with time left, granting field tools only and not paid.
     */
    public static boolean isFieldToolsGranted(String evaluatedAt, JSONObject promotion) {
        // An evaluatedAt that does not parse to a positive time gives false without looking at the
        // promotion.
        long now = BillingCache.parseTimestamp(evaluatedAt);
        return now > 0 && BillingCache.isPromotionActive(promotion, now);
    }

    /** The busy flag of a request action, or null for an action that has none. */
    public final AtomicBoolean busyFlagFor(String action) {
        // Any other action, including "state", has no flag and is refused by requestAction.
        if ("status".equals(action)) {
            return statusBusy;
        }
        if ("invitations".equals(action)) {
            return invitationBusy;
        }
        if ("bindings".equals(action)) {
            return bindingBusy;
        }
        return null;
    }

    /**
     * Queues one request ("status", "invitations" or "bindings" with its invite code) and answers
     * at once; the server's answer comes later as a page event. A second request for an action
     * still in flight is refused with request_in_progress.
     */
    public final String requestAction(String action, String inviteCode) {
        AtomicBoolean busy = busyFlagFor(action);
        // Checks run in this order so that a refused request never takes the busy flag: unknown or
        // destroyed first, then consent, then the flag.
        if (destroyed || busy == null) {
            return resultJson(false, action, "campaign_unavailable", "分享体验服务暂时不可用");
        }
        if (!hasConsent()) {
            return resultJson(false, action, "consent_required", "尚未同意当前隐私政策");
        }
        // compareAndSet takes the flag atomically, so two quick calls for the same action cannot
        // both queue a task.
        if (!busy.compareAndSet(false, true)) {
            return resultJson(false, action, "request_in_progress", "活动请求正在处理，请稍后");
        }
        try {
            executor.execute(new FlowTask(this, action, inviteCode));
        } catch (RejectedExecutionException e) {
            // The task never runs, so its flag is released here.
            busy.set(false);
            return resultJson(false, action, "campaign_unavailable", "分享体验服务暂时不可用");
        }
        return resultJson(true, action, "request_queued", "正在向活动服务器确认");
    }

    /**
     * Refuses the request without consent, then makes sure this installation has credentials
     * (registering it with the commerce server the first time).
     */
    public final void ensureRegistered() throws CampaignException {
        // A destroyed client reports consent_required too, the same code the page gets on
        // withdrawal.
        if (destroyed || !hasConsent()) {
            throw new CampaignException("consent_required", "尚未同意当前隐私政策");
        }
        // ensureInstallation may register over the network and takes its own lock, so this call
        // can block; it belongs on the executor thread.
        EncryptedPrefs credentials = FreeInstallation.ensureInstallation(activity.getApplicationContext());
        if (credentials == null) {
            throw new CampaignException("installation_credentials_unavailable", "安装凭证暂时不可用");
        }
        // Kept only after success; a failed call leaves any earlier credentials in place.
        installation = credentials;
    }

    /**
     * A new request body with the installation credentials from ensureRegistered and, once bound,
     * the binding token.
     */
    public final JSONObject buildCredentials() throws CampaignException {
        EncryptedPrefs credentials = installation;
        if (credentials == null) {
            throw new CampaignException("installation_credentials_unavailable", "安装凭证暂时不可用");
        }
        JSONObject body = new JSONObject();
        putSafe(body, "installation_id", credentials.alias);
        // The token travels in the untyped prefs field of the installation object.
        putSafe(body, "installation_token", (String) credentials.prefs);
        // Read from the latest stored state, so a binding saved after ensureRegistered is
        // included.
        String bindingToken = loadState().optString("binding_token", "");
        if (!bindingToken.isEmpty()) {
            putSafe(body, "binding_token", bindingToken);
        }
        return body;
    }

    /** The invitation request's idempotency key, kept until an invitation is saved. */
    public final String getInviteRequestId() throws CampaignException {
        // Load, create and save happen under one hold of lock, so concurrent callers get the same
        // key; the inner state calls re-enter the same monitor.
        synchronized (lock) {
            JSONObject state = loadState();
            String id = state.optString("invite_request_id", "");
            if (id.isEmpty()) {
                // Example: "inv_" plus 32 hex digits, 36 characters in all.
                id = newRequestId("inv_");
                putSafe(state, "invite_request_id", id);
                // If the key cannot be saved the method throws, so no request goes out under a key
                // that a retry would not reuse.
                persistOrThrow(state);
            }
            return id;
        }
    }

    /**
     * The binding request's idempotency key for this code: a retry for the same code reuses it,
     * another code gets a new one. Kept until a binding is saved.
     */
    public final String getBindRequestId(String inviteCode) throws CampaignException {
        synchronized (lock) {
            JSONObject state = loadState();
            String id = state.optString("bind_request_id", "");
            // Example: with a key stored for code A, a request for code B gets a new key and
            // records B; a second request for B reuses that key.
            if (id.isEmpty() || !inviteCode.equals(state.optString("bind_request_code", ""))) {
                id = newRequestId("bind_");
                putSafe(state, "bind_request_id", id);
                putSafe(state, "bind_request_code", inviteCode);
                persistOrThrow(state);
            }
            return id;
        }
    }

    /**
     * POSTs to /share-campaign/{action}. Server refusals become a CampaignException with the
     * server's code and message; an answer arriving after consent was withdrawn or the activity
     * was destroyed is dropped.
     */
    public final JSONObject postCampaignRequest(String action, JSONObject payload)
            throws CampaignException, IOException, JSONException {
        JSONObject response;
        try {
            response = CommerceClient.sendRequest("POST", "/share-campaign/" + action, payload);
        } catch (CommerceException e) {
            // CommerceException's message becomes the code, and its userMessage becomes the text
            // shown to the page.
            throw new CampaignException(e.message, e.userMessage);
        }
        // Checked after the network call because consent can be withdrawn while the request is in
        // flight; the server's answer is then discarded.
        if (destroyed || !hasConsent()) {
            throw new CampaignException("consent_required", "尚未同意当前隐私政策");
        }
        return response;
    }

    /** A status needs a server evaluation time and a campaign state; an active one an end time. */
    public static void validateStatus(JSONObject response) throws CampaignException {
        // Example: "ended" with no campaign_expires_at passes, "active" without a parsable end
        // fails, and any status without a parsable evaluated_at fails.
        String status = response.optString("campaign_status", "");
        if (BillingCache.parseTimestamp(response.optString("evaluated_at", null)) <= 0
                || status.isEmpty()
                || ("active".equals(status)
                        && BillingCache.parseTimestamp(response.optString("campaign_expires_at", null)) <= 0)) {
            throw invalidResponse();
        }
    }

    /** An invitation needs a valid invite code and its exact invite link. */
    public static void validateInvitationConfirmation(JSONObject response) throws CampaignException {
        // The pair must agree: a code with a link for another code is refused.
        if (!isValidShareUrl(response.optString("invite_code", ""), response.optString("share_url", ""))) {
            throw invalidResponse();
        }
    }

    /** A binding needs the token later requests are sent with. */
    public static void validateBinding(JSONObject response) throws CampaignException {
        if (response.optString("binding_token", "").isEmpty()) {
            throw invalidResponse();
        }
    }

    /**
     * Saves a validated status with the elapsed-realtime and boot count of the save, so
     * computeCampaignElapsed can advance the server's time.
     */
    public final void saveCampaignState(JSONObject response) throws CampaignException {
        synchronized (lock) {
            JSONObject state = loadState();
            // Strings are stored as the server sent them; only validateStatus's checks were
            // applied.
            putSafe(state, "campaign_status", response.optString("campaign_status", ""));
            putSafe(state, "campaign_expires_at", response.optString("campaign_expires_at", ""));
            putSafe(state, "evaluated_at", response.optString("evaluated_at", ""));
            // elapsedRealtime restarts at boot, so the boot count stored beside it lets a reader
            // tell whether the saved reading still applies.
            putSafe(state, "saved_elapsed_realtime", SystemClock.elapsedRealtime());
            putSafe(state, "saved_boot_count", BillingCache.getBootCount(activity));
            JSONObject promotion = response.optJSONObject("promotion");
            // A status without a promotion removes any saved one, so a reward the server no longer
            // reports does not linger.
            if (promotion != null) {
                putSafe(state, "promotion", promotion);
            } else {
                state.remove("promotion");
            }
            persistOrThrow(state);
        }
    }

    /** Saves the invite code and link; the next invitation request gets a new key. */
    public final void saveInvitation(JSONObject response) throws CampaignException {
        synchronized (lock) {
            JSONObject state = loadState();
            putSafe(state, "invite_code", response.optString("invite_code", ""));
            putSafe(state, "share_url", response.optString("share_url", ""));
            state.remove("invite_request_id");
            persistOrThrow(state);
        }
    }

    /**
     * Saves the binding token. A changed token drops the old session and its unsent events, which
     * belong to the previous binding.
     */
    public final void saveBinding(JSONObject response) throws CampaignException {
        synchronized (lock) {
            JSONObject state = loadState();
            String token = response.optString("binding_token", "");
            // The first binding also differs from the empty stored token, so the clearing runs
            // then too, with nothing to clear.
            if (!token.equals(state.optString("binding_token", ""))) {
                state.remove("session_id");
                state.remove("outbox");
                state.remove("pending_seconds");
                // Reset under lock, like every other update of pendingMillis, so time counted for
                // the old session is not carried into the new one.
                pendingMillis = 0L;
            }
            putSafe(state, "binding_token", token);
            // The binding request is complete, so its retry key and code are dropped.
            state.remove("bind_request_id");
            state.remove("bind_request_code");
            persistOrThrow(state);
        }
    }

    /** {ok, action, code, message}, plus the page's view of the state when includeState is set. */
    public final JSONObject buildResult(boolean ok, String action, String code, String message, boolean includeState) {
        JSONObject result = new JSONObject();
        putSafe(result, "ok", ok);
        putSafe(result, "action", action);
        putSafe(result, "code", code);
        putSafe(result, "message", message);
        if (includeState) {
            // Loaded fresh for each result, so the page sees the state after the action's save.
            putSafe(result, "state", stateView(loadState()));
        }
        return result;
    }

    /** A successful status result carrying the state and the server's promotion. */
    public final JSONObject buildStatusResult(String action, String code, String message, JSONObject promotion) {
        JSONObject result = buildResult(true, action, code, message, true);
        // A null promotion is passed to put, which in Android's org.json removes the key rather
        // than storing null.
        putSafe(result, "promotion", promotion);
        return result;
    }

    /** buildResult as text. */
    public final String resultJson(boolean ok, String action, String code, String message) {
        // Never includes the state, which suits the refusals that answer before consent is checked
        // or granted.
        return buildResult(ok, action, code, message, false).toString();
    }

    /**
     * Sends a result to the page. A status refresh may have changed the campaign reward, so it
     * also refreshes the entitlements, which carry the promotion into the access state.
     */
    public final void dispatchResult(JSONObject result, boolean statusRefreshed) {
        // After destroy, nothing reaches the page and no refresh is started.
        if (destroyed || result == null) {
            return;
        }
        // Sent to the resultTarget holder's current activity, which can differ from the activity
        // this client was built with.
        resultTarget.activity.dispatchNativeResult(EVENT_NAME, result.toString());
        if (statusRefreshed) {
            BillingManager.refreshEntitlements(activity, false, false);
        }
    }

    /** The page's view of the campaign, or consent_required without consent. */
    public final String getStateJson() {
        if (!hasConsent()) {
            return resultJson(false, "state", "consent_required", "尚未同意当前隐私政策");
        }
        return buildResult(true, "state", "campaign_state", "活动状态", true).toString();
    }

    /**
     * Adds the time since the last tick (at most 35 s) to the pending seconds, while running with
     * consent and a session. Whole seconds are stored; the remainder stays in pendingMillis.
     */
    public final void accumulateForeground() {
        synchronized (lock) {
            // The time is read first, so the baseline update below uses one reading.
            long now = SystemClock.elapsedRealtime();
            if (!running || !hasConsent()) {
                // Clearing the baseline makes the first tick after a pause or a withdrawal start a
                // new interval instead of counting the gap.
                lastTickMillis = 0L;
                return;
            }
            long last = lastTickMillis;
            lastTickMillis = now;
            JSONObject state = loadState();
            // The first tick after a reset only sets the baseline; without a session the baseline
            // still advances, but no time is counted.
            if (last <= 0L || !hasSession(state)) {
                return;
            }
            // Example: last 10,000, now 40,500 and pendingMillis 200 give 30,700 ms, so 30 seconds
            // are stored and 700 ms stay. A 120,000 ms gap is capped at 35,000, and a backwards
            // clock adds nothing.
            pendingMillis += Math.min(Math.max(0L, now - last), MAX_TICK_MS);
            long seconds = pendingMillis / 1000L;
            if (seconds <= 0L) {
                return;
            }
            putSafe(state, "pending_seconds", state.optLong("pending_seconds", 0L) + seconds);
            // On a failed write the time stays in pendingMillis for the next tick.
            if (persistState(state)) {
                pendingMillis -= seconds * 1000L;
            }
        }
    }

    /** Queues one event sync unless one is already queued or running. */
    public final void scheduleSync() {
        // The flag is taken last, so a call refused for consent or destruction leaves it free.
        if (destroyed || !hasConsent() || !syncing.compareAndSet(false, true)) {
            return;
        }
        try {
            executor.execute(new PeriodicRefreshTask(this, 1));
        } catch (RejectedExecutionException e) {
            // Released because the rejected task will never clear it.
            syncing.set(false);
        }
    }

    /**
     * Moves the pending seconds into a foreground event (unless 50 events already wait), POSTs
     * the outbox to /share-campaign/events and, on success, removes the sent events. Each event
     * keeps its id, so a failed batch is resent unchanged on a later sync.
     */
    public static void runEventSync(ShareCampaignClient client) {
        if (client.destroyed || !client.hasConsent()) {
            return;
        }
        JSONArray batch;
        synchronized (client.lock) {
            JSONObject state = client.loadState();
            // Nothing is sent before a binding exists; pending time and events stay stored.
            if (state.optString("binding_token", "").isEmpty()) {
                return;
            }
            JSONArray outbox = state.optJSONArray("outbox");
            if (outbox == null) {
                outbox = new JSONArray();
            }
            long seconds = state.optLong("pending_seconds", 0L);
            String sessionId = state.optString("session_id", "");
            // With 50 events already queued, no event is added and pending_seconds keeps growing,
            // to be folded into one event once the outbox has room.
            if (seconds > 0L && !sessionId.isEmpty() && outbox.length() < MAX_OUTBOX) {
                JSONObject event = new JSONObject();
                // The random event id is how the cleanup below recognises sent events, and it
                // stays the same on every resend.
                putSafe(event, "event_id", UUID.randomUUID().toString());
                putSafe(event, "category", "foreground_seconds");
                putSafe(event, "session_id", sessionId);
                putSafe(event, "seconds", seconds);
                outbox.put(event);
                putSafe(state, "outbox", outbox);
                // The event and the zeroed counter are saved in one write; if the write fails the
                // method stops, so the stored seconds are not lost.
                putSafe(state, "pending_seconds", 0);
                if (!client.persistState(state)) {
                    return;
                }
            }
            if (outbox.length() == 0) {
                return;
            }
            // The array came from a freshly parsed state, so later changes to the stored state do
            // not alter the batch being sent.
            batch = outbox;
        }
        // The network work runs outside lock, so ticks and other state updates are not held up by
        // the upload; any exception, including a server refusal or lost consent, leaves the outbox
        // untouched.
        try {
            client.ensureRegistered();
            JSONObject payload = client.buildCredentials();
            payload.put("events", batch);
            client.postCampaignRequest("events", payload);
        } catch (Exception e) {
            // Kept in the outbox for the next sync.
            return;
        }
        HashSet<String> sent = new HashSet<>();
        for (int i = 0; i < batch.length(); i++) {
            JSONObject event = batch.optJSONObject(i);
            if (event != null) {
                sent.add(event.optString("event_id", ""));
            }
        }
        synchronized (client.lock) {
            // Reloaded: a new parse session may have replaced the outbox meanwhile.
            JSONObject state = client.loadState();
            JSONArray outbox = state.optJSONArray("outbox");
            JSONArray left = new JSONArray();
            // Events queued after the batch was taken, and any others not in it, are kept.
            for (int i = 0; outbox != null && i < outbox.length(); i++) {
                JSONObject event = outbox.optJSONObject(i);
                if (event != null && !sent.contains(event.optString("event_id", ""))) {
                    left.put(event);
                }
            }
            putSafe(state, "outbox", left);
            // If this write fails, the sent events stay queued and go out again with the same ids.
            client.persistState(state);
        }
    }

    /**
     * Stops counting: the time since the last tick is added, the tick is removed and running is
     * cleared.
     */
    public final void pause() {
        synchronized (lock) {
            // Counted before running is cleared, since accumulateForeground adds nothing once
            // running is false.
            accumulateForeground();
            running = false;
            lastTickMillis = 0L;
            // Removes any tick still queued on the main handler, so no tick runs after the pause.
            mainHandler.removeCallbacks(tickTask);
        }
    }

    /**
     * On resume, with consent: asks for the status once the user has an invitation or a binding,
     * and sends any waiting events.
     */
    public final void refresh() {
        if (destroyed || !hasConsent()) {
            return;
        }
        JSONObject state = loadState();
        if (!state.optString("invite_code", "").isEmpty() || !state.optString("binding_token", "").isEmpty()) {
            requestAction("status", null);
        }
        // Runs whether or not a status was requested, so queued events go out on every resume.
        scheduleSync();
    }

    // The page sees whether it is bound and has a session, but never the tokens or request keys.
    private JSONObject stateView(JSONObject state) {
        JSONObject view = new JSONObject();
        String code = state.optString("invite_code", "");
        String url = state.optString("share_url", "");
        putSafe(view, "consented", hasConsent());
        putSafe(view, "bound", !state.optString("binding_token", "").isEmpty());
        putSafe(view, "session_active", hasSession(state));
        // A stored code and link are shown only as a matching pair that passes isValidShareUrl.
        if (isValidShareUrl(code, url)) {
            putSafe(view, "invite_code", code);
            putSafe(view, "share_url", url);
        }
        putSafe(view, "campaign_status", state.optString("campaign_status", ""));
        putSafe(view, "campaign_expires_at", state.optString("campaign_expires_at", ""));
        putSafe(view, "evaluated_at", state.optString("evaluated_at", ""));
        putSafe(view, "pending_seconds", state.optLong("pending_seconds", 0L));
        JSONArray outbox = state.optJSONArray("outbox");
        // The page sees only the number of queued events, not their contents.
        putSafe(view, "queued_events", outbox == null ? 0 : outbox.length());
        JSONObject promotion = state.optJSONObject("promotion");
        if (promotion != null) {
            putSafe(view, "promotion", promotion);
        }
        return view;
    }

    private void persistOrThrow(JSONObject state) throws CampaignException {
        // Turns a failed or unverified write into the error the page receives.
        if (!persistState(state)) {
            throw new CampaignException("secure_storage_unavailable", "活动状态无法安全保存");
        }
    }

    // The prefix and 16 random bytes as 32 lowercase hex digits.
    private static String newRequestId(String prefix) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder(prefix);
        for (byte value : bytes) {
            // The mask gives the unsigned value, so a byte of -1 prints as "ff" rather than as a
            // negative number.
            id.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return id.toString();
    }

    private static CampaignException invalidResponse() {
        // Returned, not thrown, so callers write throw invalidResponse() and the compiler sees the
        // throw.
        return new CampaignException("invalid_server_response", "活动服务器响应无效");
    }
}
