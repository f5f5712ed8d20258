/*
 * One click listener shared by several dialogs, where action chooses the behaviour and target
 * carries what that action needs. Action 0, used by the renderer-crash dialog, restarts the
 * activity held by an AssetWebViewClient target; every other action value only clears
 * BillingManager.purchaseInFlight.
 */
package app.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.quasavex.rhino.viewer.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Object target;

    public DialogClickListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                AssetWebViewClient client = (AssetWebViewClient) target;
                Activity activity = client.activity;
                // Set before recreate so the new instance starts from a plain main intent instead
                // of the one the activity was launched with.
                activity.setIntent(new Intent(activity, MainActivity.class)
                    .setAction(Intent.ACTION_MAIN));
                activity.recreate();
                break;
            }
            case 1:
                BillingManager.purchaseInFlight.set(false);
                break;
            case 2:
                BillingManager.purchaseInFlight.set(false);
                break;
            case 3:
                BillingManager.purchaseInFlight.set(false);
                break;
            case 4:
                BillingManager.purchaseInFlight.set(false);
                break;
            default:
                BillingManager.purchaseInFlight.set(false);
                break;
        }
    }
}
