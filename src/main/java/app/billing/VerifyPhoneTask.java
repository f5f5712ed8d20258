/*
 * Background step that confirms a typed SMS code against its challenge id. Only when the reply
 * says verified does it queue PurchaseFlowTask's order stage with the carried phone value and
 * plan. Any failure, including an unverified reply, ends in resetAndNotify.
 */
package app.billing;

import com.quasavex.rhino.viewer.MainActivity;

public final class VerifyPhoneTask implements Runnable {
    public final MainActivity activity;
    public final String challengeId;
    public final String code;
    public final String phone;
    public final PlanOption plan;
    public VerifyPhoneTask(MainActivity targetActivity, PlanOption selectedPlan, String itemChallengeId, String itemCode, String itemPhone) {
        this.activity = targetActivity;
        this.challengeId = itemChallengeId;
        this.code = itemCode;
        this.phone = itemPhone;
        this.plan = selectedPlan;
    }
    @Override public void run() {
        MainActivity targetActivity = this.activity;
        String s = "手机号验证失败，请重新操作";
        try {
            CommerceClient client = new CommerceClient(this.activity);
            boolean verified = client.confirmPhoneVerification(this.challengeId, this.code).optBoolean("verified", false);
            // A missing verified flag counts as false. That case and other non-CommerceException
            // errors show the default message, while a CommerceException shows its userMessage.
            if (!verified) throw new IllegalStateException("phone not verified");
            String targetPhone = this.phone;
            PlanOption selectedPlan = this.plan;
            // Mode 2 receives phone as its second argument and sends it as the order's plan code.
            PurchaseFlowTask task = new PurchaseFlowTask(targetActivity, targetPhone, selectedPlan, 2);
            BillingManager.scheduler.execute(task);
            return;
        }
        catch (CommerceException error) {
            s = error.userMessage;
        }
        catch (Exception ignored) {}
        BillingManager.resetAndNotify(this.activity, s);
    }
}
