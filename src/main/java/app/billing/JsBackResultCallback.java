/*
 * Acts on the page's back-handler result: evaluateJavascript returns JSON, so a quoted or bare
 * true means the page handled back; anything else, null included, goes back in history or finishes
 * the activity.
 */
package app.billing;

import android.webkit.ValueCallback;

import com.quasavex.rhino.viewer.MainActivity;

public final class JsBackResultCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public JsBackResultCallback(MainActivity activity) { this.activity = activity; }

    @Override
    public void onReceiveValue(String result) {
        if (!"\"true\"".equals(result) && !"true".equals(result)) {
            MainActivity activity = this.activity;
            if (activity.webView != null && activity.webView.canGoBack()) {
                activity.webView.goBack();
            } else {
                activity.finishAfterTransition();
            }
        }
    }
}
