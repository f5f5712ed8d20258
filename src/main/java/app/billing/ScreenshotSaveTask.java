/*
 * Turns a screenshot data URL from the native bridge into either a share or a saved file,
 * depending on mode, and posts UI work through the activity. Every path ends by clearing the
 * activity's saveInProgress flag. The exception is a pending file handed to the save dialog, which
 * then keeps that flag set.
 */
package app.billing;

import android.os.Build;

import com.quasavex.rhino.viewer.MainActivity;

import java.io.File;
import java.io.IOException;

public final class ScreenshotSaveTask implements Runnable {
    /**
     * Mode 0 shares with a preferred target and falls back to text-only sharing. Mode 1 shares a
     * screenshot with a note. Any other value saves the image.
     */
    public final int mode;
    public final NativeBridge holder;
    public final String imageDataUrl;
    public final String text;

    public ScreenshotSaveTask(NativeBridge holder, String imageDataUrl, String text, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.imageDataUrl = imageDataUrl;
        this.text = text;
    }

    @Override
    public final void run() {
        String note;
        boolean handedToDialog = false;
        String suggestedName = null;
        switch (mode) {
            case 0:
                try {
                    MainActivity activity = holder.activity;
                    File shareFile = MainActivity.saveShareImage(activity, imageDataUrl);
                    // If the image cannot be decoded or written, ShareTask shares the text alone,
                    // so the user still gets a share sheet.
                    activity.runOnUiThread(new ShareImageTask(activity, shareFile, text, "优先选择微信好友", true));
                } catch (IllegalArgumentException | IOException failure) {
                    MainActivity activity = holder.activity;
                    activity.runOnUiThread(new ShareTask(activity, text, true, 0));
                } finally {
                    holder.activity.saveInProgress.set(false);
                }
                return;
            case 1:
                note = text;
                try {
                    MainActivity activity = holder.activity;
                    File shareFile = MainActivity.saveShareImage(activity, imageDataUrl);
                    // A null note becomes empty. Otherwise it is trimmed and cut to 500
                    // characters: a 620-character note keeps its first 500.
                    if (note == null) {
                        note = "";
                    } else {
                        note = note.trim();
                        if (note.length() > 500) {
                            note = note.substring(0, 500);
                        }
                    }
                    activity.runOnUiThread(new ShareImageTask(activity, shareFile, note, "分享现场问题截图", false));
                } catch (IllegalArgumentException failure) {
                    // Validation failures carry a message meant for the user, so it is shown as
                    // is. I/O failures get a generic retry message.
                    MainActivity.postOnUi(holder.activity, failure.getMessage());
                } catch (IOException ignored) {
                    MainActivity.postOnUi(holder.activity, "截图保存失败，请重试");
                } finally {
                    holder.activity.saveInProgress.set(false);
                }
                return;
            default:
                try {
                    MainActivity activity = holder.activity;
                    // Validation runs before the finishing checks, so an invalid image reports its
                    // error even while the activity is closing.
                    byte[] imageBytes = MainActivity.validateSaveImage(activity, imageDataUrl);
                    suggestedName = MainActivity.buildSaveFileName(text);
                    // Returning here still runs finally, which releases saveInProgress because
                    // handedToDialog is still false.
                    if (activity.isFinishing()) return;
                    if (activity.isDestroyed()) return;
                    // From Android 10 on, the image goes straight into the shared gallery. Older
                    // versions write a pending file and let the user choose a location through the
                    // save dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        MainActivity.writeToGallery(activity, imageBytes, suggestedName);
                        activity.showSaveStatus(false, "截图已保存到相册\u201c青禾3DM看图\u201d");
                        return;
                    }
                    File pendingFile = MainActivity.writePendingSave(activity, imageBytes);
                    // once the save dialog has the file, saveInProgress is not reset here
                    handedToDialog = true;
                    MainActivity.openSaveDialog(activity, pendingFile, suggestedName);
                } catch (IllegalArgumentException failure) {
                    holder.activity.showSaveStatus(true, failure.getMessage());
                } catch (IOException ioFailure) {
                    holder.activity.showSaveStatus(true, "截图保存失败，请重试");
                } finally {
                    if (!handedToDialog) {
                        holder.activity.saveInProgress.set(false);
                    }
                }
                return;
        }
    }
}
