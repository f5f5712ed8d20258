/*
 * Opens the app-share chooser for a live activity, trying the preferred-app variant first when
 * asked, and reports every outcome to the page through postNativeShareResult with a status code.
 */
package app.billing;

import android.content.ActivityNotFoundException;
import android.widget.Toast;

import com.quasavex.rhino.viewer.MainActivity;

/** Opens the system share chooser, trying the WeChat-first variant when requested. */
public final class ShareChooserTask implements Runnable {

    public final MainActivity activity;
    public final boolean preferWechat;

    public ShareChooserTask(MainActivity activity, boolean preferWechat) {
        this.activity = activity;
        this.preferWechat = preferWechat;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            MainActivity.postNativeShareResult(activity, false, "page_not_ready", "页面已关闭，无法打开分享面板");
            return;
        }
        if (preferWechat) {
          try {
            // Any RuntimeException here, including a missing handler, shows a toast and falls
            // through to the plain chooser below.
            activity.startActivity(MainActivity.buildAppShareIntent(activity, true));
            MainActivity.postNativeShareResult(activity, true, "wechat_chooser_opened",
                    "系统分享面板已打开；如已安装微信，请选择微信好友");
            return;
          } catch (RuntimeException ignored) {
            Toast.makeText(activity, "未能打开微信，已改用系统分享", Toast.LENGTH_SHORT).show();
          }
        }
        try {
            activity.startActivity(MainActivity.buildAppShareIntent(activity, false));
            // The success code records whether this chooser is a fallback. With preferWechat set,
            // reaching this line means the first attempt failed.
            MainActivity.postNativeShareResult(activity, true, preferWechat ? "wechat_fallback_opened" : "system_chooser_opened",
                    preferWechat
                            ? "微信优先方式未能打开，已改用系统分享面板"
                            : "系统分享面板已打开，请选择接收应用");
        } catch (ActivityNotFoundException e) {
            // ActivityNotFoundException is a RuntimeException, so its catch must come first.
            // Otherwise the missing-handler case would get the generic share_unavailable code.
            MainActivity.postOnUi(activity, "未找到可接收分享内容的应用");
            MainActivity.postNativeShareResult(activity, false, "no_share_handler", "未找到可接收分享内容的应用");
        } catch (RuntimeException e) {
            MainActivity.postOnUi(activity, "软件分享暂时不可用，请稍后再试");
            MainActivity.postNativeShareResult(activity, false, "share_unavailable", "软件分享暂时不可用，请稍后再试");
        }
    }
}
