/*
 * Handles the system back gesture by asking the page first: with no WebView the activity finishes,
 * otherwise window.MirelHandleBack is evaluated and JsBackResultCallback acts on its stringified
 * result.
 */
package app.billing;

import android.window.OnBackInvokedCallback;

import com.quasavex.rhino.viewer.MainActivity;

public final class BackNavigationCallback implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackNavigationCallback(MainActivity activity) { this.activity = activity; }

    @Override
    public void onBackInvoked() {
        MainActivity activity = this.activity;
        if (activity.webView == null) {
            activity.finishAfterTransition();
        } else {
            activity.webView.evaluateJavascript(
                "window.MirelHandleBack ? String(window.MirelHandleBack()) : 'false'",
                new JsBackResultCallback(activity));
        }
    }
}
