/*
 * Exposes native operations to the WebView page through @JavascriptInterface methods, which
 * Android calls on a background bridge thread rather than the UI thread. Most methods check page
 * readiness, consent or entitlement, then either answer at once with a JSON result string or hand
 * work to an executor or the UI thread and answer that it was queued. The bridge keeps no state of
 * its own: it reads and changes fields on MainActivity, on static BillingManager fields and on the
 * ShareCampaignClient. An incoming model is staged as a private copy, reopened through
 * prepareModelParserRetryRead, then committed to or discarded from the recent list by the page.
 * Consent changes spread out to campaign timers, entitlement refresh and pending imports.
 */
package app.billing;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.JavascriptInterface;

import com.quasavex.rhino.viewer.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JavaScript bridge between the WebView page and the native activity. */
public final class NativeBridge {

    /**
     * The only field; every bridge method works through this activity, so its flags, locks and
     * executors are shared with native code.
     */
    public final MainActivity activity;

    public NativeBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Reports the same webReady flag that every share and save entry point checks first, so the
     * page can hide share controls before calling them.
     */
    @JavascriptInterface public boolean isShareAvailable() {
        return activity.webReady;
    }

    /**
     * Both plain share entry points delegate to requestShare, which applies the shared rate limit;
     * the boolean is passed on unchanged to ShareChooserTask.
     */
    @JavascriptInterface public String shareApp() {
        return requestShare(false);
    }

    @JavascriptInterface public String shareAppToWeChat() {
        return requestShare(true);
    }

    /**
     * On the not-ready and rate-limited paths the result reaches the page twice: as the return
     * value and as a mirel-native-share-result event, with a UI message posted as well.
     */
    @JavascriptInterface public String shareAppPosterToWeChat(String posterDataUrl) {
        if (!activity.webReady || activity.isFinishing() || activity.isDestroyed()) {
            String result = MainActivity.resultJson(false, "page_not_ready", "页面尚未准备好，请稍后再试");
            MainActivity.postOnUi(activity, "页面尚未准备好，请稍后再试");
            activity.dispatchNativeResult("mirel-native-share-result", result);
            return result;
        }
        long now = System.currentTimeMillis();
        // lastShareOrSaveAt is one timestamp shared by shareAppPosterToWeChat, savePng, sharePng
        // and requestShare, so a tap on any of them blocks the others for 1.5 seconds. For
        // example, a call at 10000 ms followed by one at 11200 ms gives 1200, which is under 1500
        // and rejected. A call at 11600 ms passes.
        if (now - activity.lastShareOrSaveAt < 1500L) {
            String result = MainActivity.resultJson(false, "share_rate_limited", "操作太快，请稍后再点击分享");
            MainActivity.postOnUi(activity, "操作太快，请稍后再点击分享");
            activity.dispatchNativeResult("mirel-native-share-result", result);
            return result;
        }
        // The timestamp is stored before the busy check, so a call rejected as share_busy still
        // starts a new 1.5 second window.
        activity.lastShareOrSaveAt = now;
        // saveInProgress is the busy flag shared with shareCampaignPosterToWeChat, savePng and
        // sharePng; compareAndSet claims it in one step so two bridge calls cannot both start
        // work. This method clears it again only when the executor throws; once the task is queued
        // it leaves the flag set.
        if (!activity.saveInProgress.compareAndSet(false, true)) {
            return MainActivity.resultJson(false, "share_busy", "正在准备分享内容，请稍后");
        }
        try {
            // ActivityAction gets this bridge, the raw poster data URL and mode 2; the data URL is
            // not decoded or checked here.
            activity.ioExecutor.execute(new ActivityAction(this, posterDataUrl, 2));
        } catch (RuntimeException exc) {
            activity.saveInProgress.set(false);
            MainActivity.postOnUi(activity, "微信分享暂时不可用，请稍后再试");
            return MainActivity.resultJson(false, "share_unavailable", "微信分享暂时不可用");
        }
        return MainActivity.resultJson(true, "poster_share_queued",
            "正在生成带官网下载二维码的微信分享海报");
    }

    /**
     * Shares a campaign poster that carries the invite URL and code. This path does not read or
     * update lastShareOrSaveAt, so only saveInProgress keeps it from overlapping other share or
     * save work.
     */
    @JavascriptInterface public String shareCampaignPosterToWeChat(String posterDataUrl) {
        if (!activity.webReady || activity.isFinishing() || activity.isDestroyed()) {
            return MainActivity.resultJson(false, "page_not_ready", "页面尚未准备好，请稍后再试");
        }
        ShareCampaignClient campaign = activity.shareCampaign;
        String text = "";
        // With no campaign client or no campaign consent, text stays empty and the call ends as
        // invitation_unavailable.
        if (campaign != null && campaign.hasConsent()) {
            JSONObject state = campaign.loadState();
            String code = state.optString("invite_code", "");
            String url = state.optString("share_url", "");
            long elapsedSeconds = campaign.computeCampaignElapsed(state);
            long expiresMs =
                    BillingCache.parseTimestamp(state.optString("campaign_expires_at", ""));
            // All four checks must pass: a positive elapsed count, an expiry value greater than
            // it, a status of exactly active, and a code and URL pair accepted by isValidShareUrl.
            // If any one fails, text stays empty.
            boolean campaignActive =
                    elapsedSeconds > 0L
                            && expiresMs > elapsedSeconds
                            && "active".equals(state.optString("campaign_status", ""))
                            && ShareCampaignClient.isValidShareUrl(code, url);
            if (campaignActive) {
                text =
                        "手机也可以免费看3DM犀牛模型啦！点击链接下载可获得「更高级功能」体验：编号找板、筛选图层、现场标记等...\n"
                                + url
                                + "\n邀请码："
                                + code;
            }
        }
        if (text.isEmpty()) {
            return MainActivity.resultJson(false, "invitation_unavailable", "专属邀请已失效，请重新生成");
        }
        // The busy flag is claimed only after the invitation is known to be valid, so an expired
        // invitation never holds it.
        if (!activity.saveInProgress.compareAndSet(false, true)) {
            return MainActivity.resultJson(false, "share_busy", "正在准备分享内容，请稍后");
        }
        try {
            // ScreenshotSaveTask gets the poster data, the share text and mode 0; savePng and
            // sharePng reuse the same task type with modes 2 and 1.
            activity.ioExecutor.execute(new ScreenshotSaveTask(this, posterDataUrl, text, 0));
        } catch (RuntimeException exc) {
            // When the executor throws, the flag is released and the share still happens as plain
            // text on the UI thread, so the page gets ok=true with a fallback code rather than an
            // error.
            activity.saveInProgress.set(false);
            activity.runOnUiThread(new ShareTask(activity, text, true, 0));
            return MainActivity.resultJson(
                    true,
                    "campaign_text_fallback_queued",
                    "二维码海报不可用，已改用专属文字分享");
        }
        return MainActivity.resultJson(
                true,
                "campaign_poster_share_queued",
                "正在生成含专属二维码、说明和邀请码的分享海报");
    }

    /**
     * Opens an entry from the recent list. The checks run in a fixed order (page ready,
     * recent-files entitlement, id format, lookup), and the first one that fails supplies the
     * error code. A valid private copy wins over the original content URI.
     */
    @JavascriptInterface public String openRecentFile(String recentId) {
        String code;
        String message;
        if (!activity.webReady || activity.webView == null) {
            code = "page_not_ready";
            message = "页面尚未准备好，请稍后再试";
        } else if (!CommercialAccess.isFeatureAllowed(activity, "recent-files", activity.isOnlineConsented())) {
            code = "commercial_restricted";
            message = "当前权益暂不能打开最近文件";
        } else if (!MainActivity.isValidRecentId(recentId)) {
            code = "invalid_id";
            message = "最近文件标识无效";
        } else {
            RecentEntry entry;
            // Only the lookup runs under recentFilesLock; the found entry is used after the lock
            // is released.
            synchronized (activity.recentFilesLock) {
                entry = MainActivity.findRecent(activity.loadRecentEntries(), recentId);
            }
            if (entry == null) {
                code = "not_found";
                message = "最近文件记录不存在";
            } else {
                File copy = activity.findRecentFile(entry.privateCopy);
                // The private-copy path passes a null URI and the copy's current length, not the
                // size stored in the entry.
                if (copy != null && MainActivity.isValid3dmFile(copy)) {
                    // The entry is touched before the import is registered, on both success paths.
                    activity.touchRecentEntry(entry.id);
                    activity.registerImport(new ImportRequest(null, entry.privateCopy, entry.name,
                        entry.type, copy.length(), entry.id, entry.source, false), true);
                    return MainActivity.resultJson(true, "queued", "正在打开最近文件");
                }
                Uri uri = null;
                // A URI string that fails isContentUriString or throws while parsing leaves uri
                // null, which leads to the file_corrupt result below.
                try {
                    uri = MainActivity.isContentUriString(entry.uri) ? Uri.parse(entry.uri) : null;
                } catch (RuntimeException ignored) { }
                if (uri != null) {
                    // The stream is opened only to prove the URI is still readable and is closed
                    // at once by try-with-resources. A null stream or each kind of failure maps to
                    // its own error code for the page.
                    try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
                        if (stream == null) {
                            return MainActivity.resultJson(false, "file_missing",
                                    "原文件已移动或删除，请重新选择");
                        }
                    } catch (SecurityException exc) {
                        return MainActivity.resultJson(false, "permission_lost",
                                "文件读取权限已失效，请重新从微信或文件管理器选择");
                    } catch (FileNotFoundException exc) {
                        return MainActivity.resultJson(false, "file_missing",
                                "原文件已移动或删除，请重新选择");
                    } catch (IOException exc) {
                        return MainActivity.resultJson(false, "unavailable",
                                "文件暂时不可读取，请稍后重试");
                    } catch (RuntimeException exc) {
                        return MainActivity.resultJson(false, "unavailable",
                                "文件提供程序暂时不可用，请稍后重试");
                    }
                    activity.touchRecentEntry(entry.id);
                    // On the URI path the stored entry.size is used, because no local file is
                    // there to measure.
                    activity.registerImport(new ImportRequest(uri, null, entry.name, entry.type,
                            entry.size, entry.id, entry.source, false), true);
                    return MainActivity.resultJson(true, "queued",
                            "正在打开最近文件");
                }
                // Reached only when the private copy is missing or invalid and the entry has no
                // usable content URI.
                code = "file_corrupt";
                message = "本机保存的模型副本已丢失或损坏，请重新选择";
            }
        }
        return MainActivity.resultJson(false, code, message);
    }

    /**
     * Lets the page read a model again under a new token. The id is looked up first among staged
     * private copies and only then in the recent list. Both online consent and the open-3dm
     * feature are required.
     */
    @JavascriptInterface public String prepareModelParserRetryRead(String importId) {
        if (!activity.isOnlineConsented() || !CommercialAccess.isFeatureAllowed(activity, "open-3dm", true)) {
            return MainActivity.resultJson(
                    false,
                    "commercial_restricted",
                    "当前权益暂不能重新读取模型");
        }
        if (!MainActivity.isValidRecentId(importId)) {
            return MainActivity.resultJson(
                    false,
                    "invalid_id",
                    "模型读取标识无效，请重新选择文件");
        }
        final ImportRequest request;
        // privateCopyLock is taken before recentFilesLock, the same nesting
        // commitIncomingRecentFile uses; keeping one order for the two locks avoids a deadlock
        // between these methods.
        synchronized (activity.privateCopyLock) {
            // Expired staged copies are pruned first, so an expired stage falls through to the
            // recent list or to not_found.
            activity.pruneExpiredPrivateCopies();
            StagedCopy staged = activity.privateCopies.get(importId);
            RecentEntry entry = null;
            if (staged == null) {
                synchronized (activity.recentFilesLock) {
                    entry = MainActivity.findRecent(
                            activity.loadRecentEntries(),
                            importId);
                }
            }
            // entry is looked up only when staged is null, so at least one of the two is non-null
            // after this check and the ternaries below cannot dereference null.
            if (staged == null && entry == null) {
                return MainActivity.resultJson(
                        false,
                        "not_found",
                        "本次模型读取授权已失效，请重新选择文件");
            }
            String path = staged != null ? staged.privateCopy : entry.privateCopy;
            File copy = activity.findRecentFile(path);
            if (copy == null || !MainActivity.isValid3dmFile(copy)) {
                return MainActivity.resultJson(
                        false,
                        "file_corrupt",
                        "本机模型副本已丢失或损坏，请重新选择文件");
            }
            request = new ImportRequest(
                    null,
                    path,
                    staged != null ? staged.name : entry.name,
                    staged != null ? staged.type : entry.type,
                    copy.length(),
                    importId,
                    staged != null ? staged.source : entry.source,
                    staged != null);
        }
        // The import is registered outside both locks, using the request built inside them.
        String token = activity.registerImport(request, false);
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
            // The page reads the model through this relative URL; the token from registerImport is
            // appended as it is.
            result.put("url", "./open-file?token=" + token);
            result.put("size", request.size);
            return result.toString();
        } catch (JSONException ex) {
            return MainActivity.resultJson(
                    false,
                    "unavailable",
                    "无法重新读取模型，请重新选择文件");
        }
    }

    /**
     * Moves a staged private copy into the recent list. Calling it again after a successful commit
     * returns ok with already_committed, because the staged entry is gone and the id is found in
     * the list. Validation order is id format first, then consent and entitlement.
     */
    @JavascriptInterface public String commitIncomingRecentFile(String importId) {
        String code;
        String message;
        if (!MainActivity.isValidRecentId(importId)) {
            code = "invalid_id";
            message = "最近文件标识无效";
        } else if (!activity.isOnlineConsented() || !CommercialAccess.isFeatureAllowed(activity, "recent-files", true)) {
            code = "commercial_restricted";
            message = "当前权益暂不能保存最近文件";
        } else {
            synchronized (activity.privateCopyLock) {
                StagedCopy staged = activity.privateCopies.get(importId);
                // With no staged copy, the recent list is checked so a repeated commit counts as
                // success; otherwise the stage has expired or was discarded.
                if (staged == null) {
                    synchronized (activity.recentFilesLock) {
                        RecentEntry committed =
                                MainActivity.findRecent(
                                        activity.loadRecentEntries(),
                                        importId);
                        if (committed != null) {
                            return MainActivity.resultJson(
                                    true,
                                    "already_committed",
                                    "最近文件已保存");
                        }
                    }
                    String missingMessage = "模型已打开，但最近文件暂存已失效";
                    return MainActivity.resultJson(false, "stage_missing", missingMessage);
                }
                File copy = activity.findRecentFile(staged.privateCopy);
                // A missing or invalid staged copy is removed from the map and deleted from disk,
                // so a later call returns stage_missing.
                if (copy == null || !MainActivity.isValid3dmFile(copy)) {
                    activity.privateCopies.remove(importId);
                    activity.deletePrivateCopy(staged.privateCopy);
                    return MainActivity.resultJson(
                            false,
                            "stage_corrupt",
                            "模型已打开，但本机最近文件副本保存失败");
                }
                synchronized (activity.recentFilesLock) {
                    ArrayList<RecentEntry> entries = activity.loadRecentEntries();
                    List<RecentEntry> replaced = new ArrayList<>();
                    // Any entry with the same id or the same private copy path is taken out and
                    // kept in replaced, so the list holds one entry per id and per copy. For
                    // example, [A, B, C] where B has this id becomes [new, A, C].
                    Iterator<RecentEntry> existing = entries.iterator();
                    while (existing.hasNext()) {
                        RecentEntry entry = existing.next();
                        if (importId.equals(entry.id)
                                || staged.privateCopy.equals(entry.privateCopy)) {
                            existing.remove();
                            replaced.add(entry);
                        }
                    }
                    // The new entry goes to the head with an empty URI string and the copy's
                    // measured length, so the committed entry is tied only to the private copy.
                    entries.add(0, new RecentEntry(importId, "", staged.privateCopy,
                            staged.name, staged.type, copy.length(),
                            System.currentTimeMillis(), staged.source, false));
                    // The list is capped at MAX_RECENT_ENTRIES by dropping from the tail, the
                    // oldest end. Each dropped entry is pruned against the remaining list.
                    while (entries.size() > MainActivity.MAX_RECENT_ENTRIES) {
                        RecentEntry removed = entries.remove(entries.size() - 1);
                        activity.releasePermission(removed);
                        activity.prunePrivateCopy(entries, removed.privateCopy);
                    }
                    // The list is saved before replaced entries are processed, so prunePrivateCopy
                    // sees the final list.
                    activity.saveRecentEntries(entries);
                    for (RecentEntry entry : replaced) {
                        activity.releasePermission(entry);
                        // The new entry's own path is skipped, so the file it now refers to is not
                        // pruned.
                        if (!staged.privateCopy.equals(entry.privateCopy)) {
                            activity.prunePrivateCopy(entries, entry.privateCopy);
                        }
                    }
                }
                // The staged record is dropped only after the list has been saved, so any earlier
                // return leaves the stage to be committed again.
                activity.privateCopies.remove(importId);
                return MainActivity.resultJson(true, "committed", "已加入最近打开");
            }
        }
        return MainActivity.resultJson(false, code, message);
    }

    @JavascriptInterface public String discardIncomingRecentFile(String importId) {
        return MainActivity.discardRecent(activity, importId);
    }

    /**
     * Fire-and-forget refresh with both BillingManager flags false; nothing is returned to the
     * page.
     */
    @JavascriptInterface public void refreshMemberEntitlements() {
        BillingManager.refreshEntitlements(activity, false, false);
    }

    @JavascriptInterface public String getCommercialAccessStateJson() {
        return CommercialAccess.accessStateJson(activity, activity.isOnlineConsented());
    }

    /**
     * Throttled restore: it starts only if no sync is in flight and either no fetch has run yet
     * (lastFetchMs <= 0) or 10 seconds have passed. With lastFetchMs at 50000 and now at 58000 the
     * gap is 8000, so the call is refused; at 60000 it proceeds.
     */
    @JavascriptInterface public String restorePurchases() {
        if (!(activity instanceof MainActivity)) {
            return CommercialAccess.restrictedResultJson(activity,
                    "billing_not_configured", "支付恢复服务暂时不可用");
        }
        synchronized (BillingManager.class) {
            // elapsedRealtime is monotonic, so changing the wall clock cannot skip or extend the
            // 10 second window.
            long now = SystemClock.elapsedRealtime();
            if (!BillingManager.syncInFlight.get()
                    && (BillingManager.lastFetchMs <= 0
                    || now - BillingManager.lastFetchMs
                    >= 10000L)) {
                // lastFetchMs is set before the refresh starts while still holding the
                // BillingManager class lock, so a second caller waiting on the lock sees the new
                // time and is refused.
                BillingManager.lastFetchMs = now;
                BillingManager.refreshEntitlements(activity, true, true);
                return BillingManager.checkoutResultJson(
                        true, "restore_started",
                        "正在从官网服务器核验订单和权益");
            }
            return BillingManager.checkoutResultJson(
                    false, "restore_already_running",
                    "正在同步或刚刚完成，请稍候再试");
        }
    }

    @JavascriptInterface public String restoreMembershipOnNewDevice() {
        if (!(activity instanceof MainActivity)) {
            return CommercialAccess.restrictedResultJson(activity,
                    "billing_not_configured", "换机恢复服务暂时不可用");
        }
        if (!activity.isOnlineConsented()) {
            return CommercialAccess.restrictedResultJson(activity,
                    "privacy_consent_required", "请先阅读并同意隐私政策后再恢复会员");
        }
        // purchaseInFlight is the single guard shared by device restore, plan purchase and the
        // basic trial, so only one of these flows can be started at a time. None of these methods
        // clears it once the task is queued.
        if (!BillingManager.purchaseInFlight.compareAndSet(false, true)) {
            return BillingManager.checkoutResultJson(
                    false, "restore_already_running",
                    "已有权益操作正在进行");
        }
        MainActivity owner = activity;
        // TrialActionTask mode 1 runs on the UI thread, because this flow asks the user for input.
        owner.runOnUiThread(new TrialActionTask(owner, 1));
        return BillingManager.checkoutResultJson(
                true, "device_restore_started",
                "请输入原购买手机号并完成短信验证");
    }

    @JavascriptInterface public String startPlanPurchase(String plan) {
        // Only the two exact plan ids are accepted; null fails both equals checks and is rejected
        // as invalid_plan before the in-flight flag is touched.
        if (!"field".equals(plan) && !"professional".equals(plan)) {
            return CommercialAccess.restrictedResultJson(
                    activity,
                    "invalid_plan",
                    "购买套餐无效，请重新选择");
        }
        if (!(activity instanceof MainActivity)) {
            return CommercialAccess.restrictedResultJson(
                    activity,
                    "billing_not_configured",
                    "安全支付通道正在接入，暂未开放购买");
        }
        if (!BillingManager.purchaseInFlight.compareAndSet(false, true)) {
            return BillingManager.checkoutResultJson(
                    false, "checkout_already_running", "购买流程已经打开，请勿重复点击");
        }
        // The purchase starts on BillingManager.scheduler, not ioExecutor, as ActionTask mode 6.
        Runnable start = new ActionTask(activity, plan, 6);
        BillingManager.scheduler.execute(start);
        return BillingManager.checkoutResultJson(
                true, "checkout_started", "正在读取官网套餐和支付渠道");
    }

    @JavascriptInterface public String startBasicTrial() {
        if (activity instanceof MainActivity) {
            if (!BillingManager.purchaseInFlight.compareAndSet(false, true)) {
                return BillingManager.checkoutResultJson(false, "checkout_already_running",
                        "已有权益操作正在进行");
            }
            // The trial runs as TrialActionTask mode 2 on the scheduler; device restore uses mode
            // 1 of the same task on the UI thread.
            Runnable start = new TrialActionTask(activity, 2);
            BillingManager.scheduler.execute(start);
            return BillingManager.checkoutResultJson(true, "trial_started",
                    "正在向官网服务器领取7天试用");
        }
        return CommercialAccess.restrictedResultJson(activity,
                "billing_not_configured", "7天试用服务暂时不可用");
    }

    /**
     * Always returns billing_not_configured; this path never reaches BillingManager.
     */
    @JavascriptInterface public String startBasicLifetimePurchase() {
        return CommercialAccess.restrictedResultJson(activity,
                "billing_not_configured", "当前全部功能免费，无需购买");
    }

    /**
     * Without online consent a gate is built fresh from integrityResult instead of using the
     * cached accessState. A null cached gate returns a fixed JSON object with an empty featureIds
     * list.
     */
    @JavascriptInterface public String getOwnerTestAccessJson() {
        if (!activity.isOnlineConsented()) {
            return OwnerTestGate.fromIntegrity(activity.integrityResult).deniedJsonWithFeatures();
        }
        OwnerTestGate gate = activity.accessState;
        return gate == null
                ? "{\"ok\":false,\"allowed\":false,\"schemaVersion\":1,\"mode\":\"device-bound-test-only\","
                        + "\"role\":\"\",\"code\":\"owner_test_unavailable\",\"featureIds\":[]}"
                : gate.deniedJsonWithFeatures();
    }

    /**
     * Follows the same three-way choice as getOwnerTestAccessJson, but asks the gate about one
     * feature id.
     */
    @JavascriptInterface public String authorizeOwnerTestFeature(String featureId) {
        if (!activity.isOnlineConsented()) {
            return OwnerTestGate.fromIntegrity(activity.integrityResult).deniedJson(featureId);
        }
        OwnerTestGate gate = activity.accessState;
        return gate == null
                ? "{\"ok\":false,\"allowed\":false,"
                        + "\"code\":\"owner_test_unavailable\"}"
                : gate.deniedJson(featureId);
    }

    /**
     * The boolean tells startOnlineCheck whether the check was requested by the user (true) or
     * started automatically (false, below).
     */
    @JavascriptInterface public String checkRemoteNotice() {
        return activity.startOnlineCheck(true);
    }

    @JavascriptInterface public String checkRemoteNoticeAutomatically() {
        return activity.startOnlineCheck(false);
    }

    /**
     * Reports the consent state for the fixed policy version; if building the JSON fails, a
     * literal object that reports not accepted is returned.
     */
    @JavascriptInterface public String getPrivacyConsentStateJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", true);
            result.put("accepted", activity.isOnlineConsented());
            result.put("anonymousUsage", activity.isAnonymousUsageConsented());
            result.put("policyVersion", "2026-09-15-v5");
            return result.toString();
        } catch (JSONException ex) {
            return "{\"ok\":false,\"accepted\":false}";
        }
    }

    /**
     * Only the exact decisions accepted or withdrawn, together with the exact current policy
     * version, are accepted; anything else returns invalid_consent without writing anything. The
     * order below matters: preferences are written, generation is bumped, campaign timers are
     * adjusted, access is recomputed, and only then are pending imports and the invite code
     * delivered.
     */
    @JavascriptInterface public String setPrivacyConsent(String decision, String policyVersion) {
        if ((!"accepted".equals(decision) && !"withdrawn".equals(decision))
                || !"2026-09-15-v5".equals(policyVersion)) {
            return MainActivity.resultJson(false, "invalid_consent", "隐私同意或政策版本无效");
        }
        SharedPreferences preferences =
                activity.getSharedPreferences("mirel_online_consent", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        boolean accepted = "accepted".equals(decision);
        SharedPreferences.Editor editor = preferences.edit()
                .putString("choice_v1", decision)
                .putString("policy_version_v1", policyVersion);
        if (accepted) {
            // Each acceptance overwrites accepted_at_v1, while consent_accepted_at_v1 in the
            // commercial-access preferences is written only when it is absent or not positive.
            editor.putLong("accepted_at_v1", now).apply();
            // Record the first consent time only once.
            if (activity != null) {
                SharedPreferences access = activity.getSharedPreferences(
                        "mirel_commercial_access_v1", Context.MODE_PRIVATE);
                if (access.getLong(
                        "consent_accepted_at_v1", 0L) <= 0L) {
                    if (now <= 0L) {
                        now = System.currentTimeMillis();
                    }
                    access.edit()
                            .putLong("consent_accepted_at_v1", now)
                            .apply();
                }
            }
        } else {
            // Withdrawal also turns anonymous usage off under the same policy version and clears
            // stored usage events, so online consent and anonymous consent cannot stay enabled
            // apart from each other.
            editor.apply();
            activity.getSharedPreferences(
                    "mirel_anonymous_usage_consent", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("enabled_v1", false)
                    .putString("policy_version_v1", policyVersion)
                    .apply();
            UsageReporter.clearUsageEvents(activity);
        }
        // generation is incremented on every saved decision, whether accepted or withdrawn.
        activity.generation.incrementAndGet();
        ShareCampaignClient campaign = activity.shareCampaign;
        if (campaign != null) {
            if ("accepted".equals(decision)) {
                synchronized (campaign.lock) {
                    // When the campaign is running with a session, the tick restarts from now:
                    // lastTickMillis is reset and any queued tick is replaced by one 30 seconds
                    // out.
                    if (campaign.running
                            && ShareCampaignClient.hasSession(campaign.loadState())) {
                        campaign.lastTickMillis = SystemClock.elapsedRealtime();
                        campaign.mainHandler.removeCallbacks(campaign.tickTask);
                        campaign.mainHandler.postDelayed(
                                campaign.tickTask,
                                30000L);
                    }
                }
                campaign.requestAction("status", null);
                campaign.scheduleSync();
            } else {
                // The connection is read into a local first so the null check and disconnect act
                // on the same object; this happens outside campaign.lock.
                HttpURLConnection active = campaign.activeConnection;
                if (active != null) {
                    active.disconnect();
                }
                synchronized (campaign.lock) {
                    // Pending and tick counters are zeroed and the tick removed under the lock, so
                    // no tick posted earlier keeps counting after withdrawal.
                    campaign.lastTickMillis = 0L;
                    campaign.pendingMillis = 0L;
                    campaign.mainHandler.removeCallbacks(campaign.tickTask);
                }
            }
        }
        if ("accepted".equals(decision)) {
            // On acceptance the access state is recomputed and entitlements refreshed; on
            // withdrawal the cached gate is replaced by one built only from integrityResult.
            activity.updateAccessState();
            BillingManager.refreshEntitlements(activity, true, false);
        } else {
            activity.accessState = OwnerTestGate.fromIntegrity(activity.integrityResult);
        }
        activity.refreshCommercialAccess();
        if ("accepted".equals(decision)) {
            // Pending imports and the invite code are delivered only after access has been
            // refreshed, so they run under the new state.
            activity.postPendingImports();
            activity.deliverInviteCode();
        }
        return MainActivity.resultJson(true, "consent_saved", "隐私同意状态已保存");
    }

    /**
     * Disabling is allowed whenever the policy version matches; enabling also needs online
     * consent.
     */
    @JavascriptInterface public String setAnonymousUsageConsent(
            boolean enabled, String policyVersion) {
        if (!"2026-09-15-v5".equals(policyVersion)
                || (enabled && !activity.isOnlineConsented())) {
            return MainActivity.resultJson(
                    false, "invalid_anonymous_consent", "匿名统计选择无效");
        }
        activity.getSharedPreferences(
                        "mirel_anonymous_usage_consent", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("enabled_v1", enabled)
                .putString("policy_version_v1", policyVersion)
                .apply();
        activity.generation.incrementAndGet();
        if (enabled) {
            // An app_session event is recorded before the report starts, so the first report after
            // opting in has at least one event.
            UsageReporter.recordEvent(activity, "app_session", "used", "na");
            activity.startUsageReport(true);
        } else {
            UsageReporter.clearUsageEvents(activity);
        }
        return MainActivity.resultJson(
                true, "anonymous_consent_saved", "匿名统计选择已保存");
    }

    @JavascriptInterface public void declinePrivacyAndExit(String policyVersion) {
        // The result of setPrivacyConsent is ignored: with a wrong policy version nothing is
        // saved, yet the exit task is still posted.
        setPrivacyConsent("withdrawn", policyVersion);
        // ActivityTask mode 0 is posted to the main handler, so it runs after this bridge call
        // returns.
        activity.mainHandler.post(new ActivityTask(this, 0));
    }

    /**
     * Each campaign entry point below returns campaign_unavailable when the activity has no
     * ShareCampaignClient.
     */
    @JavascriptInterface public String getShareCampaignStateJson() {
        ShareCampaignClient campaign = activity.shareCampaign;
        return campaign == null
                ? MainActivity.resultJson(
                        false, "campaign_unavailable", "分享体验服务暂时不可用")
                : campaign.getStateJson();
    }

    @JavascriptInterface public String refreshShareCampaignStatus() {
        ShareCampaignClient campaign = activity.shareCampaign;
        return campaign == null
                ? MainActivity.resultJson(
                        false, "campaign_unavailable", "分享体验服务暂时不可用")
                : campaign.requestAction("status", null);
    }

    @JavascriptInterface public String createShareCampaignInvitation() {
        ShareCampaignClient campaign = activity.shareCampaign;
        return campaign == null
                ? MainActivity.resultJson(
                        false, "campaign_unavailable", "分享体验服务暂时不可用")
                : campaign.requestAction("invitations", null);
    }

    @JavascriptInterface public String bindShareCampaignInvitation(String inviteCode) {
        ShareCampaignClient campaign = activity.shareCampaign;
        if (campaign == null) {
            return MainActivity.resultJson(
                    false, "campaign_unavailable", "分享体验服务暂时不可用");
        }
        // Input is normalised before matching: null becomes empty, whitespace is trimmed, and
        // letters are uppercased with Locale.ROOT so casing does not depend on the device locale.
        // For example, " ab12 " becomes "AB12".
        String code = inviteCode == null ? "" : inviteCode.trim().toUpperCase(Locale.ROOT);
        if (!MainActivity.INVITE_CODE_PATTERN.matcher(code).matches()) {
            return campaign.resultJson(false, "bindings",
                    "invalid_invite_code", "邀请码格式无效");
        }
        return campaign.requestAction("bindings", code);
    }

    /**
     * Starts a parse session for the bound campaign. The state, with a new session id, zeroed
     * pending seconds and an outbox batch holding one event, is written in one persistState call.
     * The tick timer is restarted only when the campaign is running. Sync is scheduled after the
     * lock is released.
     */
    @JavascriptInterface public String notifyShareCampaignReal3dmParsed() {
        ShareCampaignClient campaign = activity.shareCampaign;
        if (campaign == null) {
            return MainActivity.resultJson(
                    false, "campaign_unavailable", "分享体验服务暂时不可用");
        }
        if (!campaign.hasConsent()) {
            return campaign.resultJson(false, "events",
                    "consent_required", "尚未同意当前隐私政策");
        }
        // State is loaded, changed and persisted under campaign.lock, so concurrent updates to
        // the same state cannot interleave.
        synchronized (campaign.lock) {
            JSONObject state = campaign.loadState();
            // Without a binding token the session is not started and nothing in the state changes.
            if (state.optString("binding_token", "").isEmpty()) {
                return campaign.resultJson(false, "events",
                        "campaign_not_bound", "尚未绑定邀请码，本次不计入活动验证");
            }
            String sessionId;
            // 16 random bytes become 32 lowercase hex characters, so the id is "session_" followed
            // by 32 characters.
            byte[] bytes = new byte[16];
            ShareCampaignClient.random.nextBytes(bytes);
            StringBuilder suffix = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                // value & 0xff turns the signed byte into 0 to 255, so the byte -1 prints as "ff"
                // rather than a sign-extended value.
                suffix.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            sessionId = "session_" + suffix;
            ShareCampaignClient.putSafe(state, "session_id", sessionId);
            ShareCampaignClient.putSafe(state, "pending_seconds", 0);
            JSONObject event = new JSONObject();
            ShareCampaignClient.putSafe(event, "event_id", UUID.randomUUID().toString());
            ShareCampaignClient.putSafe(
                    event, "category", "real_3dm_parse_succeeded");
            ShareCampaignClient.putSafe(event, "session_id", sessionId);
            ShareCampaignClient.putSafe(
                    state, "outbox", ShareCampaignClient.buildBatch(event));
            // If persisting fails, the method returns before changing pendingMillis or the tick
            // timer, so the in-memory counters still match the stored state.
            if (!campaign.persistState(state)) {
                return campaign.resultJson(false, "events",
                        "secure_storage_unavailable", "活动状态无法安全保存");
            }
            campaign.pendingMillis = 0L;
            // lastTickMillis is zero when the campaign is not running, which matches not posting a
            // tick below.
            campaign.lastTickMillis =
                    campaign.running ? SystemClock.elapsedRealtime() : 0L;
            campaign.mainHandler.removeCallbacks(campaign.tickTask);
            if (campaign.running) {
                campaign.mainHandler.postDelayed(
                        campaign.tickTask,
                        30000L);
            }
        }
        campaign.scheduleSync();
        return campaign.resultJson(true, "events",
                "parse_session_started", "已开始原生前台计时验证");
    }

    /** Saves a PNG from the page on the background executor. */
    @JavascriptInterface public void savePng(String fileName, String pngBase64) {
        // The save path reports readiness failure through showSaveStatus; the rate-limited and
        // busy cases return silently with no message to the page.
        if (!activity.webReady || activity.isFinishing() || activity.isDestroyed()) {
            activity.showSaveStatus(true, "页面尚未准备好，请稍后再试");
            return;
        }
        long now = System.currentTimeMillis();
        if (now - activity.lastShareOrSaveAt < 1500L) {
            return;
        }
        activity.lastShareOrSaveAt = now;
        if (!activity.saveInProgress.compareAndSet(false, true)) {
            return;
        }
        try {
            // Argument order is data, then file name, then mode 2; the RuntimeException branch
            // frees the busy flag so a later save can start.
            activity.ioExecutor.execute(new ScreenshotSaveTask(this, pngBase64, fileName, 2));
        } catch (RuntimeException exc) {
            activity.saveInProgress.set(false);
            String message = "截图保存暂时不可用，请稍后再试";
            activity.showSaveStatus(true, message);
        }
    }

    /** Shares a PNG from the page on the background executor. */
    @JavascriptInterface public void sharePng(String pngUri, String baseFileName) {
        // Uses the same readiness, rate limit and busy checks as savePng, but reports readiness
        // failure through postOnUi.
        if (!activity.webReady || activity.isFinishing() || activity.isDestroyed()) {
            MainActivity.postOnUi(activity, "页面尚未准备好，请稍后再试");
            return;
        }
        long now = System.currentTimeMillis();
        if (now - activity.lastShareOrSaveAt < 1500L) {
            return;
        }
        activity.lastShareOrSaveAt = now;
        if (!activity.saveInProgress.compareAndSet(false, true)) {
            return;
        }
        try {
            // Arguments here are a URI and a base name with mode 1; savePng likewise passes the
            // base64 data first and the file name second, with mode 2.
            activity.ioExecutor.execute(new ScreenshotSaveTask(this, pngUri, baseFileName, 1));
        } catch (RuntimeException exc) {
            activity.saveInProgress.set(false);
            MainActivity.postOnUi(activity, "截图分享暂时不可用，请稍后再试");
        }
    }

    public String requestShare(boolean preferWechat) {
        String message;
        if (!activity.webReady || activity.isFinishing() || activity.isDestroyed()) {
            String result = MainActivity.resultJson(
                    false, "page_not_ready", "页面尚未准备好，请稍后再试");
            MainActivity.postOnUi(activity, "页面尚未准备好，请稍后再试");
            activity.dispatchNativeResult("mirel-native-share-result", result);
            return result;
        }
        // Reject repeated taps within 1.5 seconds.
        long now = System.currentTimeMillis();
        if (now - activity.lastShareOrSaveAt < 1500L) {
            message = "操作太快，请稍后再点击分享";
            String result = MainActivity.resultJson(false, "share_rate_limited", message);
            MainActivity.postOnUi(activity, message);
            activity.dispatchNativeResult("mirel-native-share-result", result);
            return result;
        }
        activity.lastShareOrSaveAt = now;
        // The timestamp is set before the chooser is queued, so a second tap during the window is
        // refused even before the chooser appears.
        activity.runOnUiThread(new ShareChooserTask(activity, preferWechat));
        return MainActivity.resultJson(
                true, "share_queued", "分享请求已提交给安卓系统");
    }

    @JavascriptInterface public String recordAnonymousUsageEvent(
            String event, String transport, String appearance) {
        // Events are recorded only with anonymous consent; recordEvent itself decides whether an
        // event name is allowed and returns false when it is not.
        if (!activity.isAnonymousUsageConsented()) {
            return MainActivity.resultJson(
                    false, "anonymous_consent_required", "匿名统计未启用");
        }
        if (!UsageReporter.recordEvent(activity, event, transport, appearance)) {
            return MainActivity.resultJson(
                    false, "anonymous_event_rejected", "匿名统计事件不在白名单");
        }
        // startUsageReport(false) follows a page event, while setAnonymousUsageConsent passes true
        // when the user opts in.
        activity.startUsageReport(false);
        return MainActivity.resultJson(
                true, "anonymous_event_recorded", "匿名统计事件已在本机聚合");
    }

    /**
     * Removes only the first entry whose id matches. It releases that entry's permission, prunes
     * its copy against the remaining list and saves, all under recentFilesLock; returning inside
     * the loop avoids using the iterator after the save.
     */
    @JavascriptInterface public String removeRecentFile(String recentId) {
        if (!MainActivity.isValidRecentId(recentId)) {
            return MainActivity.resultJson(false, "invalid_id", "最近文件标识无效");
        }
        synchronized (activity.recentFilesLock) {
            ArrayList<RecentEntry> entries = activity.loadRecentEntries();
            Iterator<RecentEntry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                RecentEntry entry = iterator.next();
                if (recentId.equals(entry.id)) {
                    iterator.remove();
                    activity.releasePermission(entry);
                    activity.prunePrivateCopy(entries, entry.privateCopy);
                    activity.saveRecentEntries(entries);
                    return MainActivity.resultJson(true, "removed", "已移除最近文件记录");
                }
            }
        }
        return MainActivity.resultJson(false, "not_found", "最近文件记录不存在");
    }

    /**
     * Releases each entry's permission and deletes its private copy, then removes the stored list
     * key. privateCopyLock is taken after recentFilesLock is released, not nested, and
     * cleanupStaleFiles gets an empty list.
     */
    @JavascriptInterface public String clearRecentFiles() {
        synchronized (activity.recentFilesLock) {
            for (RecentEntry entry : activity.loadRecentEntries()) {
                activity.releasePermission(entry);
                File copy = activity.findRecentFile(entry.privateCopy);
                if (copy != null) {
                    activity.deleteCacheFile(copy);
                }
            }
            activity.getSharedPreferences("mirel_recent_files", Context.MODE_PRIVATE)
                    .edit().remove("entries_v1").apply();
        }
        synchronized (activity.privateCopyLock) {
            activity.cleanupStaleFiles(Collections.emptyList());
        }
        return MainActivity.resultJson(true, "cleared", "最近文件记录已清空");
    }

    /**
     * Builds the list the page shows. An entry that fails to serialize is skipped, so the item
     * count can be lower than the stored count.
     */
    @JavascriptInterface public String listRecentFilesJson() {
        JSONObject root = new JSONObject();
        JSONArray items = new JSONArray();
        synchronized (activity.recentFilesLock) {
            for (RecentEntry entry : activity.loadRecentEntries()) {
                JSONObject item = new JSONObject();
                try {
                    item.put("id", entry.id);
                    item.put("name", entry.name);
                    item.put("size", entry.size);
                    item.put("lastOpenedAt", entry.lastOpenedAt);
                    item.put("source", entry.source);
                    File privateCopy = activity.findRecentFile(entry.privateCopy);
                    // && binds tighter than ||, so an entry can be opened if it has a valid
                    // private copy, or if it is persistent, has a content URI and still holds the
                    // permission. Short-circuiting means Uri.parse runs only after
                    // isContentUriString passes.
                    boolean canOpen = privateCopy != null
                            && MainActivity.isValid3dmFile(privateCopy)
                            || entry.persistent && MainActivity.isContentUriString(entry.uri)
                            && activity.hasPersistedPermission(Uri.parse(entry.uri));
                    // The persistent field sent to the page is this computed openability, not the
                    // stored entry.persistent flag; requiresReselect is always its opposite.
                    item.put("persistent", canOpen);
                    item.put("requiresReselect", !canOpen);
                    items.put(item);
                } catch (JSONException ignored) {
                    // Skip entries that cannot be serialized.
                }
            }
        }
        try {
            root.put("ok", true);
            root.put("items", items);
            // maxItems lets the page show the same cap that commitIncomingRecentFile enforces.
            root.put("maxItems", MainActivity.MAX_RECENT_ENTRIES);
        } catch (JSONException ignored) {
            return "{\"ok\":false,\"items\":[]}";
        }
        return root.toString();
    }

    @JavascriptInterface public String getNetworkStateJson() {
        return CommercialAccess.networkStatusJson(activity);
    }

    @JavascriptInterface public String getDeviceMemoryInfoJson() {
        JSONObject result = new JSONObject();
        try {
            ActivityManager manager =
                    (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // A null ActivityManager yields ok=false with its own code, separate from the
            // memory_probe_failed code used when an exception is thrown.
            if (manager == null) {
                result.put("ok", false);
                result.put("code", "memory_service_unavailable");
                return result.toString();
            }
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            result.put("ok", true);
            // All sizes come from ActivityManager.MemoryInfo in bytes; lowMemory is the system's
            // own flag, based on its threshold.
            result.put("totalBytes", info.totalMem);
            result.put("availableBytes", info.availMem);
            result.put("lowMemory", info.lowMemory);
            result.put("thresholdBytes", info.threshold);
            return result.toString();
        } catch (JSONException | RuntimeException exc) {
            return "{\"ok\":false,\"code\":\"memory_probe_failed\"}";
        }
    }

    @JavascriptInterface public String getEntitlementStateJson() {
        String fallback = "{\"ok\":false,\"code\":\"entitlement_state_error\"}";
        try {
            // The resolved commerce state is serialized and ok=true is added to the same object;
            // any JSON or runtime failure returns the fixed entitlement_state_error object.
            JSONObject snapshot = BillingCache.resolveCommerceState(activity).toJson();
            snapshot.put("ok", true);
            return snapshot.toString();
        } catch (JSONException | RuntimeException exc) {
            return fallback;
        }
    }
}
