/*
 * Gives the user feedback for invitation sharing and screenshot saving. Kind 0 opens the share
 * chooser and reports the outcome to the share campaign; any other kind shows a toast. enabled is
 * passed to buildShareIntent for kind 0 and chooses the toast length otherwise.
 */
package app.billing;

import android.content.ActivityNotFoundException;
import android.widget.Toast;

import com.quasavex.rhino.viewer.MainActivity;

public final class ShareTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String message;
    public final boolean enabled;

    public ShareTask(MainActivity mainActivity, String str, boolean z, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.message = str;
        this.enabled = z;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // A closing activity or an empty share message is reported as share_unavailable
                // without starting anything.
                if (this.activity.isFinishing() || this.activity.isDestroyed() || this.message == null || this.message.isEmpty()) {
                    MainActivity.postShareCampaignResult(this.activity, false, "share_unavailable", "专属邀请分享暂时不可用，请稍后重试");
                    return;
                }
                try {
                    this.activity.startActivity(MainActivity.buildShareIntent(this.activity, this.message, this.enabled));
                    // Success means only that the chooser opened, and the reported text leaves
                    // sending to the user.
                    MainActivity.postShareCampaignResult(this.activity, true, "chooser_opened", "分享面板已打开，请选择微信好友；是否发送由你确认");
                    return;
                } catch (ActivityNotFoundException unused) {
                    // When no app can take the share, the failure goes both to the campaign result
                    // and to the user through postOnUi.
                    MainActivity.postShareCampaignResult(this.activity, false, "no_share_handler", "未找到可接收邀请的应用");
                    MainActivity.postOnUi(this.activity, "未找到可接收邀请的应用");
                    return;
                } catch (RuntimeException unused2) {
                    MainActivity.postShareCampaignResult(this.activity, false, "share_unavailable", "专属邀请分享暂时不可用，请稍后重试");
                    MainActivity.postOnUi(this.activity, "专属邀请分享暂时不可用，请稍后重试");
                    return;
                }
            default:
                if (!this.activity.isFinishing() && !this.activity.isDestroyed()) {
                    // Null or blank text falls back to a fixed save-failure message; enabled true
                    // gives a long toast and false a short one.
                    Toast.makeText(this.activity,
                            this.message == null || this.message.trim().isEmpty() ? "截图保存失败" : this.message,
                            this.enabled ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
                    break;
                }
                break;
        }
    }
}
