/*
 * Runs on the billing scheduler to refresh the cached catalog and entitlements, then updates the
 * activity. The catalog is fetched first, and a failure clears the cache. The entitlement status
 * is then posted with the device binding hash and installation credentials, and a verified
 * response is saved. syncInFlight is released in finally, before the UI refresh, so a new refresh
 * can start. A toast and a reminder for a recent pending order are optional.
 */
package app.billing;

import android.content.Context;

import com.quasavex.rhino.viewer.MainActivity;

import org.json.JSONObject;

public final class EntitlementSyncTask implements Runnable {
    public final MainActivity activity;
    public final boolean showResult;
    public final boolean checkPendingOrder;

    public EntitlementSyncTask(MainActivity activity, boolean showResult, boolean checkPendingOrder) {
        this.activity = activity;
        this.showResult = showResult;
        this.checkPendingOrder = checkPendingOrder;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        Context appContext = activity.getApplicationContext();
        try {
            JSONObject catalog = CommerceClient.sendWithRetry("GET", "/catalog", null);
            synchronized (BillingCache.lock) {
                // The write is made under BillingCache.lock.
                BillingCache.writeSecureJson(activity, "catalog", catalog);
            }
        } catch (Exception e1) {
            // Any failure, including a parse error, clears the cached catalog.
            BillingCache.clearCatalog(activity);
        }
        boolean success = false;
        try {
            JSONObject requestBody = new JSONObject().put("device_binding_hash", CommercialAccess.deviceBindingHash(appContext));
            EncryptedPrefs certs = FreeInstallation.ensureInstallation(appContext);
            if (certs == null) {
                throw new CommerceException(503, "installation_credentials_unavailable", "安装凭证暂时不可用");
            }
            requestBody.put("installation_id", certs.alias);
            requestBody.put("installation_token", (String) certs.prefs);
            JSONObject response = CommerceClient.sendWithRetry("POST", "/entitlements/status", requestBody);
            // Verification throws before saving, so an unverified response leaves the stored
            // entitlements as they were.
            BillingManager.requireVerified(response);
            BillingCache.saveEntitlements(activity, response);
            success = true;
        } catch (Exception e1) {
            // A failed sync leaves the stored entitlements unchanged.
        } finally {
            BillingManager.syncInFlight.set(false);
        }
        activity.refreshCommercialAccess();
        if (this.showResult) {
            BillingManager.showToast(activity, success ? "官网订单与权益状态已同步" : "暂时无法连接官网，未改变任何付费权益");
        }
        if (this.checkPendingOrder) {
            JSONObject order = BillingCache.readPendingOrder(activity);
            if (order != null && !order.optString("order_id", "").isEmpty()) {
                // Example: an order created 10 minutes ago has age 600000 ms, within 1800000 (30
                // minutes). A future timestamp gives a negative age and is skipped, and a missing
                // timestamp (0) gives a huge age and is skipped too.
                long age = System.currentTimeMillis() - order.optLong("created_at_ms", 0L);
                if (age >= 0L && age <= 1800000L) {
                    BillingManager.scheduleReminder(activity, Math.max(0L, 0L));
                }
            }
        }
    }
}
