/*
 * Handles a dialog button press by running the action chosen by mode. Mode 0, set by the EditText
 * constructor, strips spaces from the typed number and validates it. An invalid number is reported
 * through BillingManager.resetAndNotify; a valid one queues an ActionTask with 7 on
 * BillingManager.scheduler. Mode 1 queues 7 with the stored string, and any other mode queues 8.
 */
package app.billing;

import android.content.DialogInterface;
import android.widget.EditText;

import com.quasavex.rhino.viewer.MainActivity;

public final class PhoneVerifyClickListener
        implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Object payload;
    public PhoneVerifyClickListener(EditText phoneInput, MainActivity activity) {
        this.mode = 0;
        this.payload = phoneInput;
        this.activity = activity;
    }
    public PhoneVerifyClickListener(MainActivity activity, String payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }
    @Override
    public final void onClick(DialogInterface dialog, int ignored) {
        switch (this.mode) {
            case 0 -> {
                String phone = ((EditText) this.payload).getText().toString().replace(" ", "");
                // Accepts an optional +86 followed by 11 digits that start with 1 and a second
                // digit from 3 to 9. Spaces are already removed, so "138 0000 0000" passes.
                if (!phone.matches("(?:\\+86)?1[3-9]\\d{9}")) {
                    BillingManager.resetAndNotify(activity, "请输入正确的中国大陆手机号");
                } else {
                    BillingManager.scheduler.execute(new ActionTask(activity, phone, 7));
                }
            }
            case 1 -> BillingManager.scheduler.execute(new ActionTask(this.activity, ((String) this.payload), 7));
            default -> BillingManager.scheduler.execute(new ActionTask(this.activity, ((String) this.payload), 8));
        }
    }
}
