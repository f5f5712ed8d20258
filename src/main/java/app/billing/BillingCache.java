/*
 * Keeps the billing catalog, the entitlement snapshot and a pending order as JSON in one encrypted
 * preferences store. Each value is wrapped in an envelope that records the elapsed-realtime clock
 * and the boot count at save time, so a reader can reject entries from an earlier boot or older
 * than a lifetime set per key. writeSecureJson raises an in-memory blocked flag and stores a
 * denial marker before the real value, and clears the flag only after the write reads back intact,
 * so a failure leaves the key unreadable rather than stale. resolveCommerceState combines the
 * fresh catalog and entitlements into one EntitlementState. It measures every time window against
 * the server's evaluation time plus the entry's age, not the device clock, and drops every grant
 * when the server's capability flags disagree with the grants. Several entry points synchronize on
 * the shared lock, and the blocked flags are volatile so they can also be read outside it.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import com.quasavex.rhino.viewer.MainActivity;

import java.time.Instant;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BillingCache {
    /**
     * File name and alias passed to each EncryptedPrefs opened here, so the catalog, entitlements
     * and pending_order keys all live in this one store.
     */
    private static final String PREFS_NAME = "quasavex_checkout_secure_v1";
    private static final String PREFS_ALIAS = "checkout_v1";
    /**
     * Shared monitor for multi-step reads and writes. Java monitors are reentrant, so nested calls
     * made while holding it, such as isEntitlementBlocked inside loadEntitlementSnapshot, do not
     * deadlock.
     */
    public static final Object lock = new Object();
    /**
     * Per-key in-memory switches set through setBlocked. While one is true, its entry is treated
     * as absent by the matching reader. They are volatile so a value set on one thread is seen by
     * threads that read it without the lock.
     */
    public static volatile boolean catalogBlocked;
    public static volatile boolean entitlementsBlocked;
    public static volatile boolean pendingOrderBlocked;
    /**
     * Succeeds only if put reports success and decrypting the key returns exactly the same text.
     * If put fails, the && short-circuits and decrypt is never called.
     */
    public static boolean writeAndVerify(EncryptedPrefs prefs, String key, String text) {
        return prefs.put(key, text) && text.equals(prefs.decrypt(key));
    }

    /**
     * Every storage failure in this class throws this same exception, so callers see one message
     * whatever went wrong.
     */
    public static IllegalStateException storageUnavailableError() {
        return new IllegalStateException("checkout_secure_storage_unavailable");
    }

    /**
     * Returns null when the text is empty or anything throws (opening the store, decrypting or
     * parsing), so callers cannot tell a missing entry from a broken one. The result is the whole
     * envelope or a denial marker, not the inner value.
     */
    public static JSONObject readSecureJson(Context context, String key) {
        try {
            String text = new EncryptedPrefs(context, PREFS_NAME, PREFS_ALIAS).decrypt(key);
            if (text.isEmpty()) {
                return null;
            }
            return new JSONObject(text);
        } catch (Exception exception) {
            return null;
        }
    }

    public static void writeSecureJson(
            MainActivity activity,
            String key,
            JSONObject value
    ) {
        // Raised before any I/O and cleared only at the end of a verified write. A null activity
        // or any thrown failure leaves the key blocked.
        setBlocked(true, key);
        if (activity == null) {
            throw storageUnavailableError();
        }
        EncryptedPrefs prefs = new EncryptedPrefs(activity, PREFS_NAME, PREFS_ALIAS);
        // Mark the entry as denied first so a failed write never leaves stale data readable.
        if (!writeAndVerify(prefs, key, "{\"cache_denied\":true}")) {
            throw storageUnavailableError();
        }
        try {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            int bootCount = getBootCount(activity);
            // A negative value means the clock or boot count could not be read, and getBootCount
            // returns -1 on failure. Without both numbers the entry could never be aged, so the
            // denial marker stays in place.
            if (elapsedRealtime < 0 || bootCount < 0) {
                throw storageUnavailableError();
            }
            // readElapsedSince later compares these two recorded numbers with the current ones.
            JSONObject envelope = new JSONObject();
            envelope.put("saved_elapsed_realtime", elapsedRealtime);
            envelope.put("saved_boot_count", bootCount);
            envelope.put("value", value);
            if (!writeAndVerify(prefs, key, envelope.toString())) {
                throw storageUnavailableError();
            }
            setBlocked(false, key);
        } catch (IllegalStateException exception) {
            // Passes the class's own storage error through unchanged. The next catch maps anything
            // else, such as a JSONException from put, to the same error.
            throw exception;
        } catch (Exception ignored) {
            throw storageUnavailableError();
        }
    }

    /**
     * Any key other than the three known ones is ignored and changes no state.
     */
    public static void setBlocked(boolean blocked, String key) {
        if ("catalog".equals(key)) {
            catalogBlocked = blocked;
        } else if ("entitlements".equals(key)) {
            entitlementsBlocked = blocked;
        } else if ("pending_order".equals(key)) {
            pendingOrderBlocked = blocked;
        }
    }

    /**
     * Reads the platform boot counter. Returns -1 when the context is null, the setting is absent
     * or the lookup throws, and callers treat any negative value as unusable.
     */
    public static int getBootCount(Context context) {
        if (context == null) {
            return -1;
        }
        try {
            return Settings.Global.getInt(
                    context.getContentResolver(),
                    Settings.Global.BOOT_COUNT,
                    -1
            );
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    public static boolean isCacheDenied(JSONObject entry) {
        // A null entry, or one without a true cache_denied, counts as not denied.
        return entry != null && entry.optBoolean("cache_denied", false);
    }

    /**
     * Best-effort form of writeSecureJson. The in-memory flag is raised even when activity is
     * null, and a failed or unverified marker write is ignored. In that case the flag is the only
     * block until a later verified write clears it.
     */
    public static void blockCache(
            MainActivity activity,
            String key
    ) {
        setBlocked(true, key);
        if (activity == null) {
            return;
        }
        try {
            EncryptedPrefs prefs = new EncryptedPrefs(activity, PREFS_NAME, PREFS_ALIAS);
            writeAndVerify(prefs, key, "{\"cache_denied\":true}");
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Fails closed: returns true if either in-memory flag is set, the context is null, the
     * preference flag is set or cannot be read, or the stored entitlement entry is a denial
     * marker. A missing entry reads as null and is not blocked.
     */
    public static boolean isEntitlementBlocked(Context context) {
        synchronized (lock) {
            if (entitlementsBlocked || CommercialAccess.entitlementCacheBlocked) {
                return true;
            }
            if (context == null) {
                return true;
            }
            try {
                SharedPreferences commercialAccess = context.getSharedPreferences(
                        "mirel_commercial_access_v1",
                        Context.MODE_PRIVATE
                );
                if (commercialAccess.getBoolean("entitlement_cache_blocked_v1", false)) {
                    return true;
                }
            } catch (RuntimeException ignored) {
                return true;
            }
            return isCacheDenied(readSecureJson(context, "entitlements"));
        }
    }

    /**
     * Returns null unless resolveCommerceState reports serverVerified, the cache is unblocked, the
     * entry is at most 12 hours old in this boot, and its evaluated_at parses.
     */
    public static EntryList loadEntitlementSnapshot(
            MainActivity activity
    ) {
        synchronized (lock) {
            if (!resolveCommerceState(activity).serverVerified || isEntitlementBlocked(activity)) {
                return null;
            }
            JSONObject entitlementEntry = readSecureJson(activity, "entitlements");
            long entitlementsAge = readElapsedSince(
                    activity,
                    entitlementEntry,
                    12 * 60 * 60 * 1000L
            );
            // A negative age means the entry is stale, from another boot or unreadable, so its
            // value is discarded.
            JSONObject cachedEntitlements = entitlementsAge >= 0 && entitlementEntry != null
                    ? entitlementEntry.optJSONObject("value")
                    : null;
            // evaluatedAt stands in for the current time: the server's evaluation time plus the
            // time elapsed since the save.
            long evaluatedAt = computeValidUntil(cachedEntitlements, entitlementsAge);
            if (cachedEntitlements == null || evaluatedAt <= 0) {
                return null;
            }
            JSONArray entitlements = cachedEntitlements.optJSONArray("entitlements");
            // A snapshot without an entitlements array still yields a cache, just an empty one.
            if (entitlements == null) {
                return CommercialAccess.createEntitlementCache(evaluatedAt, new ArrayList<>());
            }
            // More than 1024 entries rejects the whole snapshot; exactly 1024 is still accepted.
            if (entitlements.length() > 1024) {
                return null;
            }
            ArrayList<TimedEntry> periods = new ArrayList<>();
            for (int index = 0; index < entitlements.length(); index++) {
                JSONObject entry = entitlements.optJSONObject(index);
                if (entry == null) {
                    continue;
                }
                long startsAt = parseTimestamp(entry.optString("starts_at", null));
                // An absent or JSON-null expires_at marks a lifetime grant, stored with expiresAt
                // 0. A present but unparseable value also parses to 0, and the check below drops
                // that entry. starts_at is not validated here and may be 0.
                boolean lifetime = !entry.has("expires_at")
                        || entry.isNull("expires_at");
                long expiresAt = lifetime
                        ? 0L
                        : parseTimestamp(entry.optString("expires_at", null));
                if (lifetime || expiresAt > 0) {
                    periods.add(new TimedEntry(entry.optString("plan_id", ""), startsAt, expiresAt));
                }
            }
            return CommercialAccess.createEntitlementCache(evaluatedAt, periods);
        }
    }

    /**
     * The catalog is read under the lock with a 10-minute lifetime, and the entitlements with a
     * 12-hour lifetime.
     */
    public static EntitlementState resolveCommerceState(Context context) {
        JSONObject cachedCatalog;
        synchronized (lock) {
            boolean catalogBlockedNow = catalogBlocked;
            JSONObject catalogEntry = catalogBlockedNow
                    ? null
                    : readSecureJson(context, "catalog");
            // A denied or expired catalog is handled exactly like a missing one.
            if (isCacheDenied(catalogEntry)
                    || readElapsedSince(context, catalogEntry, 10 * 60 * 1000L) < 0) {
                catalogEntry = null;
            }
            cachedCatalog = catalogEntry == null
                    ? null
                    : catalogEntry.optJSONObject("value");
        }

        // This runs after the catalog block has released the lock; isEntitlementBlocked takes the
        // lock again itself.
        JSONObject rawEntitlementEntry = isEntitlementBlocked(context)
                ? null
                : readSecureJson(context, "entitlements");
        JSONObject entitlementEntry = isCacheDenied(rawEntitlementEntry)
                ? null
                : rawEntitlementEntry;
        long entitlementsAge = readElapsedSince(
                context,
                entitlementEntry,
                12 * 60 * 60 * 1000L
        );
        JSONObject cachedEntitlements = entitlementsAge < 0 || entitlementEntry == null
                ? null
                : entitlementEntry.optJSONObject("value");
        long evaluatedAt = computeValidUntil(cachedEntitlements, entitlementsAge);
        JSONObject capabilities =
                cachedEntitlements == null
                        ? null
                        : cachedEntitlements.optJSONObject("capabilities");
        // Entitlement data counts only when it is server-verified, server-timed, carries
        // capabilities and has a positive evaluatedAt. Otherwise the trial, grants and promotion
        // below all stay inactive.
        boolean serverAuthority =
                cachedEntitlements != null
                        && cachedEntitlements.optBoolean("server_verified", false)
                        && "server".equals(
                cachedEntitlements.optString("time_authority", "")
        )
                        && capabilities != null
                        && evaluatedAt > 0;

        boolean paymentsEnabled =
                cachedCatalog != null
                        && cachedCatalog.optBoolean("payments_enabled", false);
        JSONObject channels = cachedCatalog == null
                ? null
                : cachedCatalog.optJSONObject("channels");
        JSONObject ali = channels == null
                ? null
                : channels.optJSONObject("alipay_wap");
        JSONObject weChat = channels == null
                ? null
                : channels.optJSONObject("wechat_h5");
        boolean aliEnabled =
                ali != null && ali.optBoolean("enabled", false);
        boolean weChatEnabled =
                weChat != null && weChat.optBoolean("enabled", false);
        boolean basicPriceReady = false;
        boolean professionalPriceReady = false;
        // Checkout needs both the field and professional plans to have positive monthly and yearly
        // prices in fen. If a plan id repeats, its last occurrence decides. Example: professional
        // with yearly 0 leaves catalogReady false.
        if (paymentsEnabled) {
            JSONArray plans = cachedCatalog.optJSONArray("plans");
            for (int index = 0; plans != null && index < plans.length(); index++) {
                JSONObject plan = plans.optJSONObject(index);
                if (plan == null) {
                    continue;
                }
                String planId = plan.optString("id", "");
                JSONObject prices = plan.optJSONObject("prices_fen");
                boolean priceReady =
                        prices != null
                                && prices.optInt("monthly", 0) > 0
                                && prices.optInt("yearly", 0) > 0;
                if ("field".equals(planId)) {
                    basicPriceReady = priceReady;
                }
                if ("professional".equals(planId)) {
                    professionalPriceReady = priceReady;
                }
            }
        }
        boolean catalogReady =
                basicPriceReady && professionalPriceReady;

        JSONObject trial = serverAuthority
                ? cachedEntitlements.optJSONObject("trial")
                : null;
        boolean trialAuthority =
                trial != null
                        && trial.optBoolean("server_verified", false)
                        && "server".equals(trial.optString("time_authority", ""));
        long trialStartsAt = parseTimestamp(
                trial == null ? null : trial.optString("trial_starts_at", null)
        );
        long trialEndsAt = parseTimestamp(
                trial == null ? null : trial.optString("trial_ends_at", null)
        );
        // The trial must be flagged active with remaining time, and evaluatedAt must fall in the
        // half-open range from trialStartsAt up to, but not including, trialEndsAt.
        boolean trialActive = trialAuthority
                && trial.optBoolean("trial_active", false)
                && trial.optInt("remaining_seconds", 0) > 0
                && trialStartsAt > 0
                && trialStartsAt <= evaluatedAt
                && trialEndsAt > evaluatedAt;
        String trialStatus = trialAuthority
                ? trial.optString("trial_status", "not_started")
                : "unavailable";
        long trialRemainingFromServer = trial == null
                ? 0L
                : Math.max(0L, trial.optLong("remaining_seconds", 0L));
        long trialRemainingFromBoundary = trialActive
                ? Math.max(0L, (trialEndsAt - evaluatedAt) / 1000L)
                : 0L;
        // Takes the smaller of the server's remaining seconds and the seconds left until
        // trialEndsAt, so time passed since the snapshot still counts down. Example: the server
        // says 120 and trialEndsAt is 90,500 ms past evaluatedAt; 90500/1000 truncates to 90, so
        // 90 is reported.
        long trialRemainingSeconds = trialActive
                ? Math.min(trialRemainingFromServer, trialRemainingFromBoundary)
                : 0L;
        long paidExpiredAt =
                serverAuthority
                        ? parseTimestamp(
                        cachedEntitlements.optString("paid_entitlement_expired_at", null)
                )
                        : 0L;

        boolean fieldActive = false;
        boolean professionalActive = false;
        boolean manualActive = false;
        boolean paidActive = false;
        boolean promotionActive = false;
        long fieldValidUntil = 0;
        long professionalValidUntil = 0;
        boolean fieldValidIsLifetime = false;
        boolean professionalValidIsLifetime = false;
        // Both loops below use the same window test. An entry counts when starts_at parsed
        // positive and not after evaluatedAt, and, unless it is lifetime, expires_at parsed
        // positive and after evaluatedAt.
        if (serverAuthority) {
            JSONArray entitlements = cachedEntitlements.optJSONArray("entitlements");
            for (int index = 0; entitlements != null && index < entitlements.length(); index++) {
                JSONObject entry = entitlements.optJSONObject(index);
                if (entry == null) {
                    continue;
                }
                long startsAt = parseTimestamp(entry.optString("starts_at", null));
                long expiresAt = parseTimestamp(entry.optString("expires_at", null));
                boolean lifetime = !entry.has("expires_at")
                        || entry.isNull("expires_at");
                if (startsAt <= 0
                        || startsAt > evaluatedAt
                        || (!lifetime && (expiresAt <= 0 || expiresAt <= evaluatedAt))) {
                    continue;
                }
                String planId = entry.optString("plan_id", "");
                // A professional entry also unlocks field tools and feeds both expiry maxima. A
                // lifetime entry adds 0 to those maxima and sets the lifetime flag instead.
                fieldActive = fieldActive
                        || "field".equals(planId)
                        || "professional".equals(planId);
                professionalActive = professionalActive || "professional".equals(planId);
                if ("field".equals(planId) || "professional".equals(planId)) {
                    fieldValidUntil = Math.max(fieldValidUntil, expiresAt);
                    fieldValidIsLifetime = fieldValidIsLifetime || lifetime;
                }
                if ("professional".equals(planId)) {
                    professionalValidIsLifetime = professionalValidIsLifetime || lifetime;
                }
                if ("professional".equals(planId)) {
                    professionalValidUntil = Math.max(
                            professionalValidUntil,
                            parseTimestamp(entry.optString("expires_at", null))
                    );
                }
                // Any entry that passes the window test marks paid access, whatever its plan_id.
                paidActive = true;
            }
            JSONArray manualGrants = cachedEntitlements.optJSONArray("manual_grants");
            for (int index = 0; manualGrants != null && index < manualGrants.length(); index++) {
                JSONObject grant = manualGrants.optJSONObject(index);
                if (grant == null) {
                    continue;
                }
                long startsAt = parseTimestamp(grant.optString("starts_at", null));
                long expiresAt = parseTimestamp(grant.optString("expires_at", null));
                boolean lifetime = !grant.has("expires_at")
                        || grant.isNull("expires_at");
                if (startsAt <= 0
                        || startsAt > evaluatedAt
                        || (!lifetime && (expiresAt <= 0 || expiresAt <= evaluatedAt))) {
                    continue;
                }
                String planId = grant.optString("plan_id", "");
                fieldActive = fieldActive
                        || "field".equals(planId)
                        || "professional".equals(planId);
                professionalActive = professionalActive || "professional".equals(planId);
                if ("field".equals(planId) || "professional".equals(planId)) {
                    fieldValidUntil = Math.max(fieldValidUntil, expiresAt);
                    fieldValidIsLifetime = fieldValidIsLifetime || lifetime;
                }
                if ("professional".equals(planId)) {
                    professionalValidIsLifetime = professionalValidIsLifetime || lifetime;
                }
                if ("professional".equals(planId)) {
                    professionalValidUntil = Math.max(
                            professionalValidUntil,
                            parseTimestamp(grant.optString("expires_at", null))
                    );
                }
                // Likewise, any grant in the window marks manual access, whatever its plan_id.
                manualActive = true;
            }

            promotionActive = isPromotionActive(cachedEntitlements.optJSONObject("promotion"), evaluatedAt);
        }

        // These are the values the capability flags should report: the trial and the promotion
        // grant field tools, and the trial also grants professional tools, while a promotion does
        // not.
        boolean expectedBasic = fieldActive || trialActive || promotionActive;
        boolean expectedProfessional = professionalActive || trialActive;
        // The server's capability flags must agree with what the cached grants imply.
        boolean serverToolsReady = serverAuthority
                && !isEntitlementBlocked(context)
                && capabilities.optBoolean("field_tools", false) == expectedBasic
                && capabilities.optBoolean("professional_tools", false)
                == expectedProfessional;
        // Every grant is masked by serverToolsReady. Example: a current field entitlement while
        // capabilities.field_tools is false makes serverToolsReady false. Then every flag becomes
        // false and the trial reads unavailable.
        boolean basicActive = fieldActive & serverToolsReady;
        boolean proActive = professionalActive & serverToolsReady;
        manualActive = manualActive & serverToolsReady;
        paidActive = paidActive & serverToolsReady;
        promotionActive = promotionActive & serverToolsReady;
        trialActive = trialActive & serverToolsReady;
        // Expiry times, lifetime flags and trial figures are reset too, so nothing from a rejected
        // snapshot reaches the result.
        if (!serverToolsReady) {
            basicActive = false;
            proActive = false;
            fieldValidUntil = 0;
            professionalValidUntil = 0;
            fieldValidIsLifetime = false;
            professionalValidIsLifetime = false;
            paidExpiredAt = 0;
            trialActive = false;
            trialStatus = "unavailable";
            trialRemainingSeconds = 0;
        }
        // basicActive and proActive count plans only. These values also include the trial and, for
        // basic, the promotion.
        boolean basicEntitled = serverToolsReady && expectedBasic;
        boolean proEntitled = serverToolsReady && expectedProfessional;

        boolean billingReady = catalogReady && serverToolsReady;
        boolean checkoutReady = billingReady && paymentsEnabled && (aliEnabled || weChatEnabled);
        // Example: billing ready with only wechat_h5 enabled gives "wechat_h5", and with neither
        // channel enabled gives "server_only". The channel flags are read even when
        // payments_enabled is false, but checkout then stays off.
        String provider = !billingReady
                ? "not_configured"
                : aliEnabled && weChatEnabled
                ? "alipay_wap+wechat_h5"
                : aliEnabled
                ? "alipay_wap"
                : weChatEnabled ? "wechat_h5" : "server_only";
        // Three states: checkout ready, billing ready with checkout off, or not configured. The
        // messages below follow the same split.
        String code = checkoutReady
                ? "server_ready"
                : billingReady ? "server_checkout_disabled" : "billing_not_configured";
        String message = checkoutReady
                ? "支付价格、订单查询和权益恢复均由官网服务器核验"
                : billingReady
                ? "官网支付尚未开放；已有订单和权益仍可恢复核验"
                : "官网支付服务尚未就绪；现有功能按安全规则继续使用";

        // The last argument names the grant source by first match, in the order manual grant, paid
        // order, trial, promotion.
        return new EntitlementState(
                billingReady,
                checkoutReady,
                serverToolsReady
                        && trialAuthority
                        && trial != null
                        && trial.optBoolean("trial_available", false),
                catalogReady,
                checkoutReady,
                provider,
                code,
                message,
                trialStatus,
                trialActive,
                trialStartsAt,
                trialEndsAt,
                trialRemainingSeconds,
                basicActive,
                proActive,
                basicEntitled,
                proEntitled,
                professionalValidUntil,
                fieldValidUntil,
                fieldValidIsLifetime,
                professionalValidIsLifetime,
                paidExpiredAt,
                serverToolsReady,
                manualActive
                        ? "admin_manual_grant"
                        : paidActive
                        ? "verified_payment_order"
                        : trialActive
                        ? "server_trial"
                        : promotionActive ? "campaign_reward" : "server_none"
        );
    }

    /**
     * The in-memory flag is raised and CommercialAccess.markEntitlementCacheBlocked is called with
     * true before writing. writeSecureJson clears the in-memory flag only after a verified write,
     * and the call with false comes last. If that call reports failure, the flag is raised again
     * and the method throws. An exception from writeSecureJson propagates before the call with
     * false is made.
     */
    public static void saveEntitlements(
            MainActivity activity,
            JSONObject value
    ) {
        synchronized (lock) {
            setBlocked(true, "entitlements");
            CommercialAccess.markEntitlementCacheBlocked(activity, true);
            writeSecureJson(activity, "entitlements", value);
            if (!CommercialAccess.markEntitlementCacheBlocked(activity, false)) {
                setBlocked(true, "entitlements");
                throw storageUnavailableError();
            }
        }
    }

    /**
     * Returns the inner order, or null when blocked, missing, unreadable or denied. Unlike the
     * catalog and entitlements, no age or boot check is applied here.
     */
    public static JSONObject readPendingOrder(MainActivity activity) {
        synchronized (lock) {
            if (pendingOrderBlocked) {
                return null;
            }
            JSONObject entry = readSecureJson(activity, "pending_order");
            return entry == null || isCacheDenied(entry)
                    ? null
                    : entry.optJSONObject("value");
        }
    }

    /**
     * Writes the envelope directly, without first storing a denial marker or raising the flag. A
     * verified write clears pendingOrderBlocked, so an order saved after clearPendingOrder is
     * readable again. Null input, an unreadable clock or boot count, or any failure throws the
     * storage error.
     */
    public static void savePendingOrder(MainActivity activity, JSONObject value) {
        if (activity == null || value == null) {
            throw storageUnavailableError();
        }
        try {
            long elapsedRealtime = SystemClock.elapsedRealtime();
            int bootCount = getBootCount(activity);
            if (elapsedRealtime < 0 || bootCount < 0) {
                throw storageUnavailableError();
            }
            JSONObject envelope = new JSONObject();
            envelope.put("saved_elapsed_realtime", elapsedRealtime);
            envelope.put("saved_boot_count", bootCount);
            envelope.put("value", value);
            EncryptedPrefs prefs = new EncryptedPrefs(activity, PREFS_NAME, PREFS_ALIAS);
            if (!writeAndVerify(prefs, "pending_order", envelope.toString())) {
                throw storageUnavailableError();
            }
            setBlocked(false, "pending_order");
        } catch (IllegalStateException exception) {
            throw exception;
        } catch (Exception ignored) {
            throw storageUnavailableError();
        }
    }

    public static void clearPendingOrder(MainActivity activity) {
        synchronized (lock) {
            // Replaces the order with a denial marker instead of deleting it. The in-memory flag
            // keeps readPendingOrder returning null even if the marker write fails.
            blockCache(activity, "pending_order");
        }
    }

    public static void clearCatalog(MainActivity activity) {
        synchronized (lock) {
            // resolveCommerceState then treats the catalog as missing until a later verified
            // write.
            blockCache(activity, "catalog");
        }
    }

    // Age of the entry in ms if it was saved during the current boot and is within ttlMs, else -1.
    public static long readElapsedSince(
            Context context,
            JSONObject entry,
            long ttlMs
    ) {
        if (context == null || entry == null || ttlMs < 0) {
            return -1;
        }
        long savedElapsed = entry.optLong("saved_elapsed_realtime", -1);
        int savedBoot = entry.optInt("saved_boot_count", -1);
        long currentElapsed = SystemClock.elapsedRealtime();
        int currentBoot = getBootCount(context);
        // elapsedRealtime restarts at boot, so a lower current value or a different boot count
        // rejects the entry. Example: saved at 5,000,000 ms, now 5,600,000, ttl 600,000 gives
        // 600,000; one millisecond later gives -1.
        if (savedElapsed < 0
                || currentElapsed < savedElapsed
                || savedBoot < 0
                || currentBoot < 0
                || savedBoot != currentBoot) {
            return -1;
        }
        long ageMs = currentElapsed - savedElapsed;

        return ageMs <= ttlMs ? ageMs : -1;
    }

    /**
     * Estimates the current server time without using the device clock. Example: evaluated_at at
     * epoch ms 1,000,000 with age 30,000 gives 1,030,000. Returns 0 for a null value, a negative
     * age, a missing or unparseable timestamp, or a sum that would overflow.
     */
    public static long computeValidUntil(JSONObject value, long ageMs) {
        if (value == null || ageMs < 0) {
            return 0;
        }
        long evaluatedAt = parseTimestamp(value.optString("evaluated_at", null));
        return evaluatedAt > 0 && evaluatedAt <= Long.MAX_VALUE - ageMs
                ? evaluatedAt + ageMs
                : 0;
    }

    /**
     * A server-verified, server-timed campaign reward, active and not queued, with time left at
     * evaluatedAt. A promotion may grant only field tools. professional_tools and paid_entitlement
     * default to true, so a missing key disqualifies it.
     */
    public static boolean isPromotionActive(JSONObject promotion, long evaluatedAt) {
        JSONObject promotionCapabilities =
                promotion == null
                        ? null
                        : promotion.optJSONObject("capabilities");
        // A missing promotion or expires_at gives 0, which fails the expiry test below for any
        // evaluatedAt of 0 or more.
        long promotionExpiresAt = parseTimestamp(
                promotion == null
                        ? null
                        : promotion.optString("expires_at", null)
        );
        return promotion != null
                && promotion.optBoolean("server_verified", false)
                && "server".equals(promotion.optString("time_authority", ""))
                && "campaign_reward".equals(promotion.optString("source", ""))
                && promotion.optBoolean("active", false)
                && !promotion.optBoolean("queued", false)
                && promotion.optLong("remaining_seconds", 0L) > 0
                && promotionExpiresAt > evaluatedAt
                && promotionCapabilities != null
                && promotionCapabilities.optBoolean("field_tools", false)
                && !promotionCapabilities.optBoolean("professional_tools", true)
                && !promotion.optBoolean("paid_entitlement", true);
    }

    /**
     * Parses an ISO-8601 instant into epoch milliseconds. Null, empty or unparseable input returns
     * 0, the shared value for absent or invalid; parse and overflow errors are RuntimeExceptions
     * and are caught.
     */
    public static long parseTimestamp(String value) {
        try {
            return value == null || value.isEmpty()
                    ? 0
                    : Instant.parse(value).toEpochMilli();
        } catch (RuntimeException ignored) {
            return 0;
        }
    }

}
