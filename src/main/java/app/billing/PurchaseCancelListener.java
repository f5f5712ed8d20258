/*
 * Clears BillingManager's shared in-flight purchase flag whenever a dialog is cancelled, whatever
 * mode was stored.
 */
package app.billing;

import android.content.DialogInterface;

public final class PurchaseCancelListener implements DialogInterface.OnCancelListener {

    public final int mode;
    public PurchaseCancelListener(int mode) {
        super();
        this.mode = mode;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        BillingManager.purchaseInFlight.set(false);
    }
}
