/*
 * Builds an ACTION_SEND intent for one PNG in the share cache, wraps it in a chooser and starts it
 * from the activity, optionally pinning a copy aimed at one package to the top of the list.
 * Failures reach the user through postOnUi, and only the preferred-package path also posts a share
 * result.
 */
package app.billing;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.quasavex.rhino.viewer.MainActivity;
import com.quasavex.rhino.viewer.ShareFileProvider;

import java.io.File;
import java.io.IOException;

/** Shares a screenshot image through the system chooser, optionally offering WeChat first. */
public final class ShareImageTask implements Runnable {

    public final MainActivity activity;
    public final File imageFile;
    public final String text;
    public final String chooserTitle;
    public final boolean preferWechat;

    public ShareImageTask(MainActivity activity, File imageFile, String text,
            String chooserTitle, boolean preferWechat) {
        this.activity = activity;
        this.imageFile = imageFile;
        this.text = text;
        this.chooserTitle = chooserTitle;
        this.preferWechat = preferWechat;
    }

    @Override
    public void run() {
        // A closing activity gets no chooser and no message.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        String errorMessage;
        try {
            // This throws IOException when the file is not a direct child of the share cache,
            // which becomes the unavailable-file message.
            Uri shareUri = ShareFileProvider.createShareUri(activity, imageFile);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/png");
            send.putExtra(Intent.EXTRA_STREAM, shareUri);
            // text must be non-null, and an empty string just leaves the caption out.
            if (!text.isEmpty()) send.putExtra(Intent.EXTRA_TEXT, text);
            // The URI is also carried as ClipData so that the read-grant flag reaches the
            // receiving app.
            send.setClipData(ClipData.newRawUri("青禾3DM看图截图", shareUri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, chooserTitle);
            if (preferWechat) {
                Intent wechat = new Intent(send);
                wechat.setPackage("com.tencent.mm");
                // The copy restricted to one package is offered as an initial entry, shown ahead
                // of the regular targets.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { wechat });
            }
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(chooser);
            if (preferWechat) {
                MainActivity.postNativeShareResult(activity, true, "wechat_poster_chooser_opened",
                        "微信分享海报已准备；微信若忽略附加文字，海报内仍保留完整邀请信息");
            }
            return;
        } catch (IOException e) {
            errorMessage = "截图文件不可用，请重试";
        } catch (ActivityNotFoundException e) {
            errorMessage = "未找到可接收图片的应用";
        }
        MainActivity.postOnUi(activity, errorMessage);
    }
}
