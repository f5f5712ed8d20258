/*
 * Runs one deferred action against a MainActivity, chosen by the integer kind passed at
 * construction. text carries whatever that branch needs: a script, a message, a file token, a plan
 * code, a phone number or a restore challenge. Script and toast branches act only while the web
 * view or activity is usable. The import-retry branch coordinates with other tasks through
 * importLock and the activity's retry maps. The billing branches call the server and hand dialogs
 * to the UI thread through FlowTask or PhoneVerificationDialog, and they report failures through
 * BillingManager.resetAndNotify.
 */
package app.billing;

import android.content.Context;
import android.widget.Toast;

import com.quasavex.rhino.viewer.MainActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * run returns nothing, so each branch reports its outcome through the activity, the web view,
 * toasts or BillingManager rather than to the caller.
 */
public final class ActionTask implements Runnable {
    /**
     * Values 0 through 7 have their own cases in run, and any other value falls to the
     * membership-restore commit branch.
     */
    public final int kind;
    public final MainActivity activity;
    public final String text;

    public ActionTask(MainActivity mainActivity, String str, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.text = str;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Script is dropped, not queued, when the page has not signalled webReady or the
                // web view is gone.
                if (this.activity.webReady && this.activity.webView != null) {
                    this.activity.webView.evaluateJavascript(this.text, null);
                    break;
                }
                break;
            case 1:
                if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
                    // Null or whitespace-only text falls back to a fixed share-failure message,
                    // and nothing is shown once the activity is finishing or destroyed.
                    Toast.makeText(this.activity,
                            this.text == null || this.text.trim().isEmpty() ? "截图分享失败" : this.text,
                            Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            case 2:
                MainActivity.dispatchOpenFile(this.activity, this.text);
                break;
            case 3:
                // When the activity cannot open files yet, the task only clears its own
                // scheduledRetries entry and dispatches nothing.
                if (!this.activity.isOpenReady()) {
                    synchronized (this.activity.importLock) {
                        // The identity check makes a superseded task a no-op: if a newer retry was
                        // scheduled for the same token, that newer entry stays in place.
                        if (this.activity.scheduledRetries.get(this.text) == this) {
                            this.activity.scheduledRetries.remove(this.text);
                        }
                    }
                    break;
                } else {
                    boolean shouldRetry;
                    synchronized (this.activity.importLock) {
                        if (this.activity.scheduledRetries.get(this.text) != this) {
                            shouldRetry = false;
                        } else {
                            this.activity.scheduledRetries.remove(this.text);
                            this.activity.pruneExpiredImports();
                            // retryCounts records how many retries have already run for this
                            // token, and a missing key counts as zero.
                            int retryCount = this.activity.retryCounts.containsKey(this.text)
                                ? this.activity.retryCounts.get(this.text)
                                : 0;
                            // A retry needs the import to be still pending and queued, no active
                            // open for the token, and fewer than three earlier retries. For
                            // example, a count of 2 becomes 3 and dispatches once more, while a
                            // count of 3 stops here.
                            if (this.activity.pendingImports.containsKey(this.text)
                                && this.activity.pendingOrder.contains(this.text)
                                && !this.activity.activeTokens.contains(this.text)
                                && retryCount < 3) {
                                this.activity.retryCounts.put(this.text, retryCount + 1);
                                shouldRetry = true;
                            } else {
                                shouldRetry = false;
                            }
                        }
                    }
                    // The dispatch runs after importLock is released, so opening the file does not
                    // hold the lock.
                    if (shouldRetry) {
                        MainActivity.dispatchOpenFile(this.activity, this.text);
                    }
                }
                break;
            case 4:
                // Unlike kind 0, this branch evaluates the script without checking webReady.
                if (this.activity.webView != null) {
                    this.activity.webView.evaluateJavascript(this.text, null);
                    break;
                }
                break;
            case 5:
                if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
                    Toast.makeText(this.activity, this.text, Toast.LENGTH_LONG).show();
                    break;
                }
                break;
            case 6: {
                String error = null;
                String planError;
                try {
                    this.activity.getApplicationContext();
                    // The catalog is fetched with retry and written to the secure cache under
                    // BillingCache.lock before its flags are read.
                    JSONObject catalog=CommerceClient.sendWithRetry("GET","/catalog",null);
                    synchronized (BillingCache.lock) {
                        BillingCache.writeSecureJson(this.activity, "catalog", catalog);
                    }
                    // A catalog without an explicit payments_enabled true ends the flow, because a
                    // missing flag counts as disabled.
                    if (!catalog.optBoolean("payments_enabled", false)) {
                        planError="官网支付尚未开放";
                        BillingManager.resetAndNotify(this.activity, planError);
                        return;
                    }
                    // text is the plan code, and an empty option list for it ends the flow with a
                    // notice instead of opening an empty chooser.
                    java.util.ArrayList<PlanOption> plans = BillingManager.buildPlanOptions(this.text, catalog);
                    if (plans.isEmpty()){error="该套餐暂时没有可用的支付渠道";BillingManager.resetAndNotify(this.activity,error);return;}
                  this.activity.refreshCommercialAccess();
                    // The chooser must be built on the UI thread, so a kind-2 FlowTask carries the
                    // plan options and plan code there.
                    this.activity.runOnUiThread(new FlowTask(this.activity, plans, this.text, 2));
                    return;
                }catch (CommerceException e){BillingCache.clearCatalog(this.activity);planError=e.userMessage;}
                catch (Exception ignored){BillingCache.clearCatalog(this.activity);planError="无法连接官网支付服务，请稍后重试";}
                // Reached only from the two catch blocks, which have already cleared the cached
                // catalog and chosen either the server's user message or a generic connection
                // message.
                BillingManager.resetAndNotify(this.activity, planError);
                return;
            }
            case 7: {
                String restoreError = null;
                try {
                    Context context = this.activity.getApplicationContext();
                    // text is the phone number, and the installation id and token are added to the
                    // same request body.
                    JSONObject payload = new JSONObject().put("phone", this.text);
                    EncryptedPrefs installation = FreeInstallation.ensureInstallation(context);
                    // A missing installation is turned into a CommerceException so it reports
                    // through the same user-message path as server errors.
                    if (installation == null) {
                        throw new CommerceException(503, "installation_credentials_unavailable", "安装凭证暂时不可用");
                    }
                    payload.put("installation_id", installation.alias);
                    payload.put("installation_token", (String) installation.prefs);
                    JSONObject request = CommerceClient.sendRequest("POST", "/membership-restores/request", payload);
                    String challenge = request.optString("challenge_id", "");
                    // The response is accepted only with a challenge id of rsv_ plus 32 lowercase
                    // hex digits and the membership_restore purpose; anything else falls to the
                    // generic send-failure message.
                    if (!challenge.matches("rsv_[0-9a-f]{32}") || !"membership_restore".equals(request.optString("purpose", ""))) {
                        throw new IllegalStateException("invalid restore challenge");
                    }
                    // The resend delay never drops below 60 seconds: a server value of 30 becomes
                    // 60, 120 stays 120, and a missing value gives 60.
                    int retryAfter = Math.max(60, request.optInt("retry_after_seconds", 60));
                    this.activity.runOnUiThread(new PhoneVerificationDialog(retryAfter, this.activity, challenge, this.text));
                    return;
                } catch (CommerceException error) {
                    restoreError = error.userMessage;
                } catch (Exception ignored) {
                    restoreError = "换机恢复验证码发送失败，请稍后重试";
                }
                BillingManager.resetAndNotify(activity, restoreError);
                return;
            }
            default:
                // Default branch: text is the verified restore challenge. message is kept for the
                // case where the commit has gone through but the entitlement refresh fails.
                String message = "迁移已完成，但权益刷新失败；请点击“恢复购买”重新同步";
                try {
                    CommerceClient client;
                    JSONObject committed;
                    try {
                        client = new CommerceClient(this.activity);
                        committed = client.commitMembershipRestore(this.text);
                        // All four flags must be true, and a missing flag counts as false, so a
                        // partial response is treated as an unverified commit.
                        if (!committed.optBoolean("server_verified", false)
                            || !committed.optBoolean("restored", false)
                            || !committed.optBoolean("no_order_created", false)
                            || !committed.optBoolean("entitlement_refresh_required", false)) {
                            throw new IllegalStateException("unverified restore commit");
                        }
                    } catch (CommerceException error) {
                        BillingManager.resetAndNotify(this.activity, error.userMessage);
                        return;
                    } catch (Exception ignored) {
                        BillingManager.resetAndNotify(this.activity, "换机恢复确认失败，未创建订单或扣款");
                        return;
                    }
                    try {
                        // Entitlements are fetched, checked with requireVerified, cached and
                        // applied before the toast, which mentions unbinding only when the commit
                        // reported old_device_unlinked.
                        JSONObject status = client.getEntitlementStatus();
                        BillingManager.requireVerified(status);
                        BillingCache.saveEntitlements(this.activity, status);
                        this.activity.refreshCommercialAccess();
                        if (committed.optBoolean("old_device_unlinked", false)) {
                            BillingManager.showToast(this.activity, "会员已恢复到本机，旧设备已解绑");
                        } else {
                            BillingManager.showToast(this.activity, "会员已恢复到本机，权益已更新");
                        }
                    } catch (CommerceException error) {
                        // The restore itself succeeded; only the entitlement refresh failed
                        BillingManager.resetAndNotify(this.activity, message);
                    } catch (Exception ignored) {
                        BillingManager.resetAndNotify(this.activity, message);
                    }
                } finally {
                    // purchaseInFlight is cleared on every exit from this branch, including the
                    // early returns after a failed commit.
                    BillingManager.purchaseInFlight.set(false);
                }
                return;
        }
    }
}
