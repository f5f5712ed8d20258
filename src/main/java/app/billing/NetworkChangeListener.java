/*
 * A connectivity callback that turns default-network changes into page events. Every callback
 * recomputes the full network status and pushes it only when it differs from the last one sent.
 */
package app.billing;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.quasavex.rhino.viewer.MainActivity;

/**
 * Pushes "mirel-network-state" to the page when the default network changes. Capability
 * callbacks come often, so a state equal to the last one pushed is not sent again.
 */
public final class NetworkChangeListener extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;
    /**
     * The last state pushed, guarded by this object's monitor; it is null until the first push, so
     * the first state always goes out.
     */
    private String lastState;

    public NetworkChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override public void onAvailable(Network network) { pushIfChanged(); }
    @Override public void onLost(Network network) { pushIfChanged(); }
    @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { pushIfChanged(); }

    // Runs on the connectivity thread; only states actually pushed to a ready page are remembered.
    private void pushIfChanged() {
        // Before the page is ready nothing is computed or remembered, so the first state after
        // readiness is still pushed.
        if (!activity.webReady || activity.webView == null) return;
        String state = CommercialAccess.networkStatusJson(activity);
        synchronized (this) {
            if (state == null || state.equals(lastState)) return;
            lastState = state;
        }
        // The state just compared is the one sent, so what the page has is what lastState holds.
        activity.dispatchNativeResult("mirel-network-state", state);
    }
}
