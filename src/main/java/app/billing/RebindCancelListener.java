/*
 * Dialog button handler that clears purchaseInFlight, so a new purchase can start, and tells the
 * user the old device and current entitlements are unchanged.
 */
package app.billing;

import android.content.DialogInterface;

import com.quasavex.rhino.viewer.MainActivity;

public final class RebindCancelListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public RebindCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        BillingManager.purchaseInFlight.set(false);
        BillingManager.showToast(activity, "已取消，旧设备与当前权益均未改变");
    }
}
