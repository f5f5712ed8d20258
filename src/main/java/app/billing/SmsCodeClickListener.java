/*
 * Confirm handler for the SMS code dialog. It trims the typed code and rejects anything other than
 * six digits through resetAndNotify. Otherwise it queues a VerifyPhoneTask with the phone, plan
 * and challenge id it was built with.
 */
package app.billing;

import android.content.DialogInterface;
import android.widget.EditText;

import com.quasavex.rhino.viewer.MainActivity;

public final class SmsCodeClickListener implements DialogInterface.OnClickListener {
    public final EditText codeInput;
    public final MainActivity activity;
    public final String phone;
    public final PlanOption plan;
    public final String challengeId;
    public SmsCodeClickListener(EditText targetCodeInput, MainActivity targetActivity, String selectedPhone, PlanOption selectedPlan, String selectedChallengeId) {
        this.codeInput = targetCodeInput;
        this.activity = targetActivity;
        this.phone = selectedPhone;
        this.plan = selectedPlan;
        this.challengeId = selectedChallengeId;
    }
    @Override public void onClick(DialogInterface dialog, int which) {
        String confirmedCode = this.codeInput.getText().toString().trim();
        // Example: " 042517 " passes after trimming and keeps its leading zero as text, while
        // "42517" fails.
        if (!confirmedCode.matches("\\d{6}")) {
            BillingManager.resetAndNotify(this.activity, "验证码必须为6位数字");
            return;
        }
        MainActivity targetActivity = this.activity;
        String targetPhone = this.phone;
        PlanOption selectedPlan = this.plan;
        String selectedChallengeId = this.challengeId;
        // VerifyPhoneTask takes the plan second and the phone last, unlike this constructor. Its
        // three String parameters would accept a swapped order without a compile error.
        VerifyPhoneTask verifying = new VerifyPhoneTask(targetActivity, selectedPlan, selectedChallengeId, confirmedCode, targetPhone);
        BillingManager.scheduler.execute(verifying);
    }
}
