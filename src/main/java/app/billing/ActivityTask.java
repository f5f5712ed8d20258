/*
 * A Runnable that does one of three jobs, chosen by kind, and casts payload to the type that job
 * needs. Kind 0 finishes the bridge's activity. Kind 1 is one tick of the expiry reminder banner:
 * it compares cached entitlement expiry times with encrypted reminder state, shows at most one
 * reminder, saves the new stage and re-posts itself every 60 seconds. Any other kind polls the
 * commerce service for a pending order. It saves entitlements once the order is paid, and
 * reschedules itself through BillingManager while the order is still open or a call fails.
 */
package app.billing;

import android.content.Context;
import android.os.Handler;

import com.quasavex.rhino.viewer.MainActivity;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityTask implements Runnable {
    /**
     * Selects the branch in run. Kind 0 expects a NativeBridge payload, 1 an ExpiryReminderBanner,
     * and every other value a WeakReference to MainActivity; a mismatched payload fails with
     * ClassCastException.
     */
    public final int kind;
    public final Object payload;

    public ActivityTask(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ((NativeBridge)payload).activity.finishAfterTransition();
                return;
            }
            case 1: {
                final ExpiryReminderBanner banner = (ExpiryReminderBanner)payload;
                final EncryptedPrefs store = banner.store;
                Handler handler = banner.handler;
                ActivityTask dismissTask = banner.dismissTask;
                // Any queued copy of this tick is removed first, so the re-post in finally does
                // not stack a second pending copy.
                handler.removeCallbacks(dismissTask);
                // A hidden banner or a destroyed activity ends the tick loop here, because this
                // return skips the re-post in finally.
                if (!banner.visible || banner.dismissed) {
                    return;
                }
                MainActivity activity = banner.activity;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                try {
                    // Reminders need a ready web view and online consent. Without them the banner
                    // is hidden, but finally still schedules the next check.
                    if (!activity.webReady || activity.webView == null || !activity.isOnlineConsented()) {
                        banner.dismissBanner();
                        return;
                    }
                    final EntryList cache = BillingCache.loadEntitlementSnapshot(activity);
                    if (cache == null) {
                        banner.dismissBanner();
                        return;
                    }
                    // The snapshot's version serves as the current time for all of the stage
                    // arithmetic below.
                    final long now = cache.version;
                    EncryptedPrefs installation = FreeInstallation.ensureInstallation(activity);
                    if (installation == null) {
                        banner.dismissBanner();
                        return;
                    }
                    // bindingKey ties a shown message to the installation alias and to the exact
                    // snapshot. A banner whose message was recorded under a different key is
                    // hidden.
                    final String bindingKey = installation.alias + ':' + cache.serialize();
                    if (!banner.message.isEmpty()) {
                        if (!banner.message.equals(bindingKey)) {
                            banner.dismissBanner();
                        }
                    }
                    final String cadence = store.decrypt("cadence");
                    // An empty decrypt result while the raw preference key exists means the stored
                    // state could not be read. In that case nothing is shown, rather than starting
                    // over with fresh state.
                    if (cadence.isEmpty()
                            && activity.getSharedPreferences("quasavex_expiry_reminder_v1", 0).contains("cadence")) {
                        banner.dismissBanner();
                        return;
                    }
                    JSONObject stored = !cadence.isEmpty() ? new JSONObject(cadence) : new JSONObject();
                    if (!cadence.isEmpty() && !ExpiryReminderBanner.isValidReminder(stored)) {
                        banner.dismissBanner();
                        return;
                    }
                    // State written for another installation alias is replaced by an empty
                    // schema-1 record, so its marks and shownAt do not carry over.
                    if (!installation.alias.equals(stored.optString("binding", ""))) {
                        stored = new JSONObject().put("schema", 1).put("binding", installation.alias).put("shownAt", 0L).put("marks", new JSONArray());
                    }
                    final long shownAt = stored.getLong("shownAt");
                    JSONArray marks = stored.getJSONArray("marks");
                    final List<KeyedTime> entries = (List<KeyedTime>)cache.entries;
                    // remind about the first entry that has reached a new stage
                    for (KeyedTime entry : entries) {
                        int stage = 0;
                        // stage is the last reminder stage recorded for this exact plan and expiry
                        // time, or 0 if none. A renewed plan with a new expiresAt starts again at
                        // 0.
                        for (int i = 0; i < marks.length(); i++) {
                            JSONObject mark = marks.getJSONObject(i);
                            if (entry.key.equals(mark.getString("plan")) && entry.time == mark.getLong("expiresAt")) {
                                stage = mark.getInt("stage");
                            }
                        }
                        long remaining = entry.time - now;
                        int candidateStage = 0;
                        // A stage is offered only for an unexpired entry within 7 days of expiry,
                        // and only if nothing was shown yet or at least a day has passed since
                        // shownAt. One day or less gives stage 1, three days or less gives 3,
                        // otherwise 7. Example: with 2 days left the candidate is 3. It is shown
                        // if stage 7 was recorded and suppressed if 3 or 1 was, so each entry
                        // steps through 7, 3, 1 at most once per stage.
                        if (now > 0 && shownAt >= 0 && entry.time > now) {
                            if (remaining <= 604800000L
                                    && (shownAt <= 0 || (now >= shownAt && now - shownAt >= 86400000L))) {
                                candidateStage = remaining <= 86400000L ? 1 : (remaining <= 259200000L ? 3 : 7);
                                if (stage > 0 && stage <= candidateStage) {
                                    candidateStage = 0;
                                }
                            }
                        }
                        if (candidateStage == 0) {
                            continue;
                        }
                        // The rebuilt marks keep only those matching another current entry's plan
                        // and expiry. This drops stale marks and this entry's old mark before its
                        // new stage is appended.
                        JSONArray kept = new JSONArray();
                        for (int i = 0; i < marks.length(); i++) {
                            JSONObject mark = marks.getJSONObject(i);
                            for (KeyedTime other : entries) {
                                if (!entry.key.equals(other.key) && other.key.equals(mark.getString("plan")) && other.time == mark.getLong("expiresAt")) {
                                    kept.put(mark);
                                }
                            }
                        }
                        kept.put(new JSONObject().put("plan", entry.key).put("expiresAt", entry.time).put("stage", candidateStage));
                        stored.put("marks", kept).put("shownAt", now);
                        String secure = stored.toString();
                        // The write is read back and compared. A failed or mismatched write hides
                        // the banner instead of showing a reminder that would not be remembered.
                        if (!store.put("cadence", secure) || !secure.equals(store.decrypt("cadence"))) {
                            banner.dismissBanner();
                        } else if (activity.webReady && activity.webView != null && activity.isOnlineConsented()) {
                            // The snapshot is reloaded and must serialize exactly like the one the
                            // decision was based on. Otherwise the reminder could describe
                            // outdated entitlements.
                            final EntryList latest = BillingCache.loadEntitlementSnapshot(activity);
                            if (latest != null && latest.serialize().equals(cache.serialize())) {
                                banner.showBanner(CommercialAccess.formatRemainingLease(entry, now));
                                banner.message = bindingKey;
                            } else {
                                banner.dismissBanner();
                            }
                        } else {
                            banner.dismissBanner();
                        }
                        // Only the first entry with a new stage is handled per tick. Later entries
                        // wait for following ticks, which the one-day shownAt gap spaces apart.
                        return;
                    }
                } catch (Exception e) {
                    // Any failure, including malformed JSON in the stored state, hides the banner.
                    banner.dismissBanner();
                } finally {
                    // This runs on every exit from the try, early returns included, so while the
                    // activity is visible and not destroyed the reminder is checked again 60
                    // seconds later.
                    if (banner.visible && !banner.dismissed) {
                        handler.postDelayed(dismissTask, 60000L);
                    }
                }
                return;
            }
            default: {
                // reminderScheduled is cleared before any early return below, so it is false
                // whenever this poll stops without rescheduling.
                BillingManager.reminderScheduled.set(false);
                final WeakReference<MainActivity> reference = (WeakReference<MainActivity>)payload;
                MainActivity activity = reference.get();
                // The weak reference lets a destroyed activity be collected, and polling stops
                // silently once it is gone.
                if (activity == null || activity.isDestroyed()) {
                    return;
                }
                JSONObject pending = BillingCache.readPendingOrder(activity);
                if (pending == null) {
                    return;
                }
                final String orderId = pending.optString("order_id", "");
                final long age = System.currentTimeMillis() - pending.optLong("created_at_ms", 0L);
                // Only an id of "A" plus 31 lowercase hex digits is polled, and only if it was
                // created no more than 30 minutes ago and not in the future. A missing
                // created_at_ms gives a huge age and stops polling.
                if (!orderId.matches("A[0-9a-f]{31}") || age < 0 || age > 1800000) {
                    return;
                }
                try {
                    final JSONObject order_status = new CommerceClient(activity).getOrderStatus(orderId);
                    final JSONObject order = order_status.optJSONObject("order");
                    // The response must echo the pending order's id, plan and provider. A mismatch
                    // throws IllegalStateException, which is not a CommerceException and so is retried
                    // after 8 seconds.
                    if (!order_status.optBoolean("server_verified", false)
                            || order == null
                            || !orderId.equals(order.optString("id", ""))
                            || !pending.optString("plan_code", "").equals(order.optString("plan_id", ""))
                            || !pending.optString("provider", "").equals(order.optString("provider", ""))) {
                        throw new IllegalStateException("order ownership mismatch");
                    }
                    String status = order.optString("status", "");
                    if ("paid".equals(status)) {
                        Context appContext = activity.getApplicationContext();
                        // For a paid order, the current entitlements are fetched using the device
                        // binding hash and the installation credentials as proof.
                        JSONObject proofPayload = new JSONObject().put(
                                "device_binding_hash",
                                CommercialAccess.deviceBindingHash(appContext)
                        );
                        EncryptedPrefs proofInstallation =
                                FreeInstallation.ensureInstallation(appContext);
                        if (proofInstallation == null) {
                            throw new CommerceException(
                                    503,
                                    "installation_credentials_unavailable",
                                    "安装凭证暂时不可用"
                            );
                        }
                        proofPayload.put("installation_id", proofInstallation.alias);
                        proofPayload.put(
                                "installation_token",
                                (String)proofInstallation.prefs
                        );
                        JSONObject snapshot = CommerceClient.sendRequest(
                                "POST",
                                "/entitlements/status",
                                proofPayload
                        );
                        BillingManager.requireVerified(snapshot);
                        // The paid plan may not be reflected in the entitlements yet. In that case
                        // the pending order is kept and polled again after 5 seconds.
                        if (!BillingManager.hasCapability(
                                pending.optString("plan_code", ""),
                                snapshot
                        )) {
                            BillingManager.scheduleReminder(activity, 5000L);
                            return;
                        }
                        // Entitlements are saved before the pending order is cleared, so a failure
                        // in between leaves the order to be polled again.
                        BillingCache.saveEntitlements(activity, snapshot);
                        BillingCache.clearPendingOrder(activity);
                        activity.refreshCommercialAccess();
                        BillingManager.showToast(activity, "官网已确认付款，权益已更新");
                    } else if ("closed".equals(status) || "failed".equals(status)
                            || "refunded".equals(status)) {
                        BillingCache.clearPendingOrder(activity);
                        activity.refreshCommercialAccess();
                        BillingManager.showToast(activity, "订单未成功付款，没有开通任何权益");
                    } else {
                        BillingManager.scheduleReminder(activity, 5000L);
                    }
                } catch (CommerceException exception) {
                    // A 404 or installation_unauthorized means the order cannot belong to this
                    // installation, so it is dropped. Other commerce errors retry after 8 seconds.
                    if (exception.errorCode == 404 ||
                            "installation_unauthorized".equals(exception.message)) {
                        BillingCache.clearPendingOrder(activity);
                        BillingManager.showToast(activity, "订单归属核验失败，没有开通任何权益");
                    } else {
                        BillingManager.scheduleReminder(activity, 8000L);
                    }
                } catch (Exception exception) {
                    BillingManager.scheduleReminder(activity, 8000L);
                }
                return;
            }
        }
    }
}
