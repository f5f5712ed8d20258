/*
 * Sends the page's file input to the system document picker and refuses to open new windows. The
 * activity holds at most one pending chooser callback, and the picker is started with request code
 * 9012, whose result the activity delivers.
 */
package app.billing;

import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quasavex.rhino.viewer.MainActivity;

public final class FileChooserChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public FileChooserChromeClient(MainActivity activity) { this.activity = activity; }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Returning false means no window is created for window.open or links that target a new
        // window.
        return false;
    }

    @Override
    public boolean onShowFileChooser(
        WebView view,
        ValueCallback<Uri[]> callback,
        WebChromeClient.FileChooserParams params
    ) {
        MainActivity activity = this.activity;
        ValueCallback<Uri[]> old = activity.filePathCallback;
        // An earlier chooser still waiting is answered with null, meaning cancelled, before the
        // new callback replaces it.
        if (old != null) old.onReceiveValue(null);
        activity.filePathCallback = callback;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION |
            Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        );
        intent.setType("*/*");
        activity.startActivityForResult(intent, 9012);
        return true;
    }
}
