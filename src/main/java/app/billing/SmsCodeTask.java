/*
 * Two-stage runnable for requesting and entering an SMS code, with the stage fixed by the
 * constructor used. Mode 0 runs on the scheduler and posts the phone and installation credentials
 * to the verification request endpoint. It validates the returned challenge id, then posts mode 1
 * to the UI thread. Mode 1 shows the code dialog, whose confirm button passes the carried value,
 * plan and challenge id on to verification. Mode 0 failures end in resetAndNotify.
 */
package app.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.quasavex.rhino.viewer.MainActivity;

import org.json.JSONObject;

public final class SmsCodeTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String phone;
    public final PlanOption plan;
    public final String challengeId;
    /**
     * Mode 1 constructor. When built by mode 0, phone receives what mode 0 held in challengeId,
     * the planCode from PhoneInputClickListener, not the typed number.
     */
    public SmsCodeTask(MainActivity targetActivity, String selectedPlan, PlanOption targetPlanCode, String itemBillingCycle) {
        this.mode = 1;
        this.activity = targetActivity;
        this.phone = selectedPlan;
        this.plan = targetPlanCode;
        this.challengeId = itemBillingCycle;
    }
    /**
     * Mode 0 constructor. The third argument, planCode from PhoneInputClickListener, waits in
     * challengeId until a real challenge id arrives.
     */
    public SmsCodeTask(MainActivity targetActivity, String targetPhone, String billingCycle, PlanOption targetPlan) {
        this.mode = 0;
        this.activity = targetActivity;
        this.phone = targetPhone;
        this.plan = targetPlan;
        this.challengeId = billingCycle;
    }
    @Override public void run() {
        String message;
        int selectedMode = this.mode;
        MainActivity targetActivity = this.activity;
        switch(selectedMode) {
            case 0: {
                message = "\u9a8c\u8bc1\u7801\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5";
                try {
                    Context applicationContext = this.activity.getApplicationContext();
                    String targetPhone = this.phone;
                    JSONObject body = new JSONObject().put("phone", targetPhone);
                    EncryptedPrefs installation = FreeInstallation.ensureInstallation(applicationContext);
                    // A missing installation record becomes a CommerceException, so its own
                    // message is shown instead of the default.
                    if (installation == null) throw new CommerceException(503, "installation_credentials_unavailable",
                            "\u5b89\u88c5\u51ed\u8bc1\u6682\u65f6\u4e0d\u53ef\u7528");
                    body.put("installation_id", installation.alias);
                    body.put("installation_token", (String) installation.prefs);
                    String challengeId2;
                    // Uses sendRequest, not the retrying variant. The id must be 8 to 80 letters,
                    // digits, underscores or hyphens, so a missing one reads as "" and fails.
                    if ((challengeId2 = CommerceClient.sendRequest("POST", "/phone-verifications/request", body).optString("challenge_id", "")).matches("[A-Za-z0-9_-]{8,80}")) {
                        String string2 = this.challengeId;
                        PlanOption targetPlan = this.plan;
                        // The carried value moves from challengeId into the new task's phone
                        // field, and the fresh challenge id takes its place.
                        SmsCodeTask task = new SmsCodeTask(targetActivity, string2, targetPlan, challengeId2);
                        targetActivity.runOnUiThread(task);
                        return;
                    }
                    throw new IllegalStateException("invalid challenge");
                }
                catch (CommerceException error) {
                    message = error.userMessage;
                }
                catch (Exception ignored) {}
                BillingManager.resetAndNotify(targetActivity, message);
                return;
            }
            default: {
                EditText editText = new EditText(this.activity);
                editText.setHint("6位验证码");
                // Input type 2 is InputType.TYPE_CLASS_NUMBER.
                editText.setInputType(2);
                AlertDialog dialog = new AlertDialog.Builder(this.activity)
                        .setTitle("输入短信验证码")
                        .setView(editText)
                        .setPositiveButton("验证并继续", new SmsCodeClickListener(editText, activity, phone, plan, challengeId))
                        .setNegativeButton("取消", new DialogClickListener(this, 3))
                        .create();
                // Cancelling clears the in-flight flag; the negative button is handled by
                // DialogClickListener.
                dialog.setOnCancelListener(new PurchaseCancelListener(2));
                dialog.show();
            }
        }
    }
}
