/*
 * Runs one online notice check tagged with the generation id it was started under, so a newer
 * check makes it stale. It fetches the notice, always clears checkInProgress in finally, and only
 * if still current sends the payload to a loaded page and refreshes commercial access. When the
 * payload says ok with code notice_available and opening 3DM files is allowed, queued imports are
 * posted.
 */
package app.billing;

import com.quasavex.rhino.viewer.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class NoticeCheckTask implements Runnable {
    public final MainActivity activity;
    public final long checkId;

    public NoticeCheckTask(MainActivity activity, long checkId) {
        this.activity = activity;
        this.checkId = checkId;
    }

    @Override
    public void run() {
        String payload;
        try {
            MainActivity activity = this.activity;
            long checkId = this.checkId;
            if (!activity.isCurrentGeneration(checkId)) {
                return;
            }
            payload = CommercialAccess.fetchOnlineNotice(
                activity, new EntryList(this, this.checkId));
        } catch (RuntimeException error) {
            payload = MainActivity.resultJson(false, "unexpected_network_error", "在线检查失败，请稍后重试");
        } finally {
            activity.checkInProgress.set(false);
        }
        // Checked again because a newer check may have started during the fetch.
        if (!activity.isCurrentGeneration(checkId)) {
            return;
        }
        if (activity.webReady && activity.webView != null) {
            activity.dispatchNativeResult("mirel-online-notice-result", payload);
        }
        activity.refreshCommercialAccess();
        if (payload == null || payload.isEmpty()) return;
        try {
            JSONObject result = new JSONObject(payload);
            if (!result.optBoolean("ok", false)
                    || !"notice_available".equals(result.optString("code", ""))) return;
        } catch (JSONException | RuntimeException error) {
            return;
        }
        if (CommercialAccess.isFeatureAllowed(
                activity, "open-3dm", activity.isOnlineConsented())) {
            activity.postPendingImports();
        }
    }
}
