/*
 * Positive-button handler for the phone dialog. It strips spaces from the typed number and rejects
 * anything that is not a mainland China mobile number. Otherwise it queues the SMS code request on
 * the billing scheduler.
 */
package app.billing;

import android.content.DialogInterface;
import android.widget.EditText;

import com.quasavex.rhino.viewer.MainActivity;

public final class PhoneInputClickListener implements DialogInterface.OnClickListener {

    public final EditText phoneInput;
    public final MainActivity activity;
    public final String planCode;
    public final PlanOption plan;

    public PhoneInputClickListener(EditText phoneInput, MainActivity activity, String planCode,
                                   PlanOption plan) {
        super();
        this.phoneInput = phoneInput;
        this.activity = activity;
        this.planCode = planCode;
        this.plan = plan;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String phone = phoneInput.getText().toString().replace(" ", "");
        // Optional +86, then 1, a digit 3 to 9 and nine more digits. Example: "+86 138 0013 8000"
        // passes once spaces are removed, but dashes or a 0086 prefix fail.
        if (!phone.matches("(?:\\+86)?1[3-9]\\d{9}")) {
            BillingManager.resetAndNotify(activity, "请输入正确的中国大陆手机号");
            return;
        }
        // This argument order selects SmsCodeTask's request-sending constructor, which keeps
        // planCode in its challengeId field and carries it into the next stage.
        BillingManager.scheduler.execute(new SmsCodeTask(activity, phone, planCode, plan));
    }
}
