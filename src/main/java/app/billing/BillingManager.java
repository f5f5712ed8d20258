/*
 * Static helpers drive entitlement refresh, plan pricing and purchase state for the main activity.
 * Refreshes and reminders run as tasks on one shared single-thread scheduler, so they execute one
 * after another. The atomic flags are claimed with compareAndSet or set directly, and other code
 * clears them. syncInFlight is claimed in refreshEntitlements and released by EntitlementSyncTask
 * when its work ends. Plan options are built from the cached entitlements JSON by matching a plan
 * id, reading prices in fen and keeping only enabled payment channels.
 */
package app.billing;

import android.os.SystemClock;
import android.util.Base64;

import com.quasavex.rhino.viewer.MainActivity;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BillingManager {
    public static long lastFetchMs;
    /**
     * Elapsed-realtime time of the last refresh that was actually started; 0 means no refresh has
     * started yet, which disables the throttle.
     */
    public static long lastRefreshMs;
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public static final AtomicBoolean purchaseInFlight = new AtomicBoolean(false);
    public static final AtomicBoolean syncInFlight = new AtomicBoolean(false);
    public static final AtomicBoolean reminderScheduled = new AtomicBoolean(false);
    public static final SecureRandom random = new SecureRandom();

    /**
     * A null or non-"professional" sku reads field_tools, because the equals call is made on the
     * literal; a missing capabilities object or key gives false.
     */
    public static boolean hasCapability(String sku, JSONObject root) {
        JSONObject capabilities = root.optJSONObject("capabilities");
        return capabilities != null && capabilities.optBoolean("professional".equals(sku) ? "professional_tools" : "field_tools", false);
    }

    public static void showToast(MainActivity activity, String text) {
        if (activity == null || text == null) {
            return;
        }
        // Callers may be on the scheduler thread, so the toast is handed to the UI thread; null
        // activity or text is silently ignored.
        activity.runOnUiThread(new ActionTask(activity, text, 5));
    }

    // Refreshes at most every 10 seconds unless the user asked for the result.
    public static synchronized void refreshEntitlements(MainActivity activity, boolean checkPendingOrder, boolean showResult) {
        long now = SystemClock.elapsedRealtime();
        if (!showResult) {
            // Example: last refresh at 5000 ms and now 12000 ms gives 7000 < 10000, so the call
            // returns; a user-requested refresh skips this check.
            if (lastRefreshMs > 0 && now - lastRefreshMs < 10000) {
                return;
            }
        }
        // Only the caller that flips syncInFlight from false to true proceeds; the timestamp is
        // set after this, so a rejected call does not move the throttle window.
        if (activity == null || !activity.isOnlineConsented() || !syncInFlight.compareAndSet(false, true)) {
            return;
        }
        lastRefreshMs = now;
        scheduler.execute(new EntitlementSyncTask(activity, showResult, checkPendingOrder));
    }

    /**
     * Used after a status fetch and before saving; any missing or wrong field throws, so
     * unverified data is never stored.
     */
    public static void requireVerified(JSONObject entitlements) {
        if (!entitlements.optBoolean("server_verified", false) || !"server".equals(entitlements.optString("time_authority", "")) || entitlements.optJSONObject("capabilities") == null || entitlements.optJSONObject("trial") == null) {
            throw new IllegalArgumentException("unverified entitlement response");
        }
    }

    /**
     * Linear scan where the last plan with a matching id wins; planCode must be non-null. Returns
     * an empty list when the plan is absent, not purchasable or has no prices_fen.
     */
    public static ArrayList<PlanOption> buildPlanOptions(String planCode, JSONObject entitlements) {
        ArrayList<PlanOption> options = new ArrayList<>();
        JSONObject channels = entitlements.optJSONObject("channels");
        JSONArray plans = entitlements.optJSONArray("plans");
        JSONObject plan = null;
        for (int i = 0; plans != null && i < plans.length(); i++) {
            JSONObject item = plans.optJSONObject(i);
            if (item != null && planCode.equals(item.optString("id", ""))) {
                plan = item;
            }
        }
        if (plan != null && plan.optBoolean("purchasable", false)) {
            JSONObject prices = plan.optJSONObject("prices_fen");
            if (prices != null) {
                // Alipay options are added before WeChat Pay options, which fixes their order in
                // the returned list.
                addPlanOptions(options, channels, prices, "alipay", "alipay_wap", "支付宝");
                addPlanOptions(options, channels, prices, "wechat", "wechat_h5", "微信支付");
            }
        }
        return options;
    }

    public static void scheduleReminder(MainActivity activity, long delayMs) {
        if (!reminderScheduled.compareAndSet(false, true)) {
            return;
        }
        // The pending task holds only a weak reference, so the delay does not keep the activity
        // alive.
        final WeakReference<MainActivity> activityRef = new WeakReference<>(activity);
        scheduler.schedule(new ActivityTask(activityRef, 2), delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Clears purchaseInFlight before the toast and refresh; activity must be non-null for
     * refreshCommercialAccess even though showToast tolerates null.
     */
    public static void resetAndNotify(MainActivity activity, String message) {
        purchaseInFlight.set(false);
        showToast(activity, message);
        activity.refreshCommercialAccess();
    }

    public static void addPlanOptions(ArrayList<PlanOption> options, JSONObject channels, JSONObject prices, String provider, String channelName, String label) {
        JSONObject channel = channels == null ? null : channels.optJSONObject(channelName);
        // A channel that is missing or not explicitly enabled adds no options.
        if (channel == null || !channel.optBoolean("enabled", false)) {
            return;
        }
        int monthly = prices.optInt("monthly", 0);
        int yearly = prices.optInt("yearly", 0);
        // Prices are in fen: yearly 12800 becomes "¥128.00"; a zero or missing price adds no
        // entry, and yearly is listed before monthly.
        if (yearly > 0) {
            options.add(new PlanOption(provider, "yearly", label + " · 年付 " + String.format(Locale.CHINA, "¥%.2f", Double.valueOf(yearly / 100.0d))));
        }
        if (monthly > 0) {
            options.add(new PlanOption(provider, "monthly", label + " · 月付 " + String.format(Locale.CHINA, "¥%.2f", Double.valueOf(monthly / 100.0d))));
        }
    }

    public static String createDeviceId() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        // Flag 11 combines URL_SAFE, NO_WRAP and NO_PADDING; 24 bytes encode to exactly 32
        // characters after the "android_" prefix.
        return "android_" + Base64.encodeToString(bytes, 11);
    }

    public static String checkoutResultJson(boolean ok, String code, String message) {
        try {
            return new JSONObject().put("ok", ok).put("code", code).put("message", message).toString();
        } catch (JSONException e) {
            // Fixed fallback so callers always receive a JSON string.
            return "{\"ok\":false,\"code\":\"checkout_result_error\"}";
        }
    }
}
