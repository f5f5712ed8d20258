/*
 * Runs one deferred step picked by kind, casting target and argument to what that step needs. Kind
 * 0 opens each URI in a list. Kind 1 clears light system-bar styling on a view. Any other kind
 * saves a share image for a NativeBridge's activity, then either posts a ShareImageTask to the UI
 * thread or reports the failure.
 */
package app.billing;

import android.app.Activity;
import android.view.View;
import android.view.WindowInsetsController;

import com.quasavex.rhino.viewer.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Runs one of several deferred actions chosen by {@code kind}: 0 opens a list of files,
 * 1 updates the system bar appearance of a view, anything else saves and shares the poster.
 */
public final class ActivityAction implements Runnable {

    public final int kind;
    public final Object target;
    public final Object argument;

    public ActivityAction(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                    // Entries are opened in list order, one dispatch each, and an empty list does
                    // nothing.
                    List<String> uris = (List<String>)argument;
                    for (String uri : uris) MainActivity.dispatchOpenFile(((MainActivity)target), uri);
                break;
            }
            case 1: {
                    Activity owner = ((MainActivity)target);
                if (owner.isFinishing() || owner.isDestroyed()) break;
                try {
                    // The controller is null when the view has none. LinkageError is caught as
                    // well, so a device without this API class skips the change instead of
                    // crashing.
                    WindowInsetsController controller = ((View)argument).getWindowInsetsController();
                    if (controller != null) {
                        SystemBars.clearLightSystemBars(controller);
                    }
                } catch (RuntimeException | LinkageError ignored) {
                }
                break;
            }
            default: {
            boolean posterSucceeded = false;
            try {
                // Here target must be a NativeBridge and argument the poster string.
                // saveShareImage signals bad data with IllegalArgumentException and write failures
                // with IOException, and each is mapped to its own result code below.
                File imageFile = MainActivity.saveShareImage(((NativeBridge)target).activity, (String)argument);
                NativeBridge bridge = (NativeBridge)target;
                MainActivity activity = bridge.activity;
                activity.runOnUiThread(new ShareImageTask(activity, imageFile, 
                                                   "青禾3DM看图 V2.9.21\n手机打开 Rhino（.3dm）模型，编号找板、筛选图层、现场标记。\n官网下载：https://viewer-site.example/3dm/\n普通官网分享不含个人邀请码，不参与 7 天体验奖励。\n【云舟教育科技｜青禾老师】",
                                                   "优先选择微信好友", true));
                posterSucceeded = true;
            } catch (IllegalArgumentException rejected) {
                MainActivity.postOnUi(((NativeBridge)target).activity, rejected.getMessage());
                MainActivity.postNativeShareResult(((NativeBridge)target).activity, false, "poster_invalid", "分享海报生成失败");
            } catch (IOException saveError) {
                MainActivity.postOnUi(((NativeBridge)target).activity, "分享海报保存失败，请重试");
                MainActivity.postNativeShareResult(((NativeBridge)target).activity, false, "poster_write_failed", "分享海报保存失败");
            } finally {
                // This clears the flag even when an exception not caught here escapes the try.
                if (!posterSucceeded) ((NativeBridge)target).activity.saveInProgress.set(false);
            }
            ((NativeBridge)target).activity.saveInProgress.set(false);
            break;
            }
        }
    }
}
