/*
 * One dialog click handler with two behaviours, chosen by constructor. The list form, mode 0,
 * treats which as the index of the chosen plan and queues PurchaseFlowTask's status-check stage.
 * The code form, mode 1, requires the trimmed text to be exactly six digits and queues a
 * CheckoutTask with it. Both use BillingManager.scheduler, and rejected input ends in
 * resetAndNotify.
 */
package app.billing;

import android.content.DialogInterface;
import android.widget.EditText;

import com.quasavex.rhino.viewer.MainActivity;

import java.util.List;

public final class PlanOrCodeDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    /**
     * Holds either the plan List or the EditText; the cast in onClick relies on mode matching the
     * constructor that filled it.
     */
    public final Object target;
    public final MainActivity activity;
    public final String phone;
    public PlanOrCodeDialogListener(MainActivity typed, String targetPhone, List<PlanOption> options) { this.mode = 0; this.activity = typed; this.phone = targetPhone; this.target = options; }
    public PlanOrCodeDialogListener(EditText planCode, MainActivity targetBillingManager, String typedPhone) { this.mode = 1; this.target = planCode; this.activity = targetBillingManager; this.phone = typedPhone; }
    @Override public void onClick(DialogInterface dialog, int which) {
        int selectedMode = this.mode;
        MainActivity targetActivity = this.activity;
        String targetPhone = this.phone;
        Object selectedTarget = this.target;
        switch (selectedMode) {
            case 0: {
                List options = (List)selectedTarget;
                // which must index the options list in the order the items were shown, or the
                // wrong plan is bought.
                PlanOption selectedPlan = (PlanOption)options.get(which);
                PurchaseFlowTask task = new PurchaseFlowTask(targetActivity, targetPhone, selectedPlan, 0);
                BillingManager.scheduler.execute(task);
                break;
            }
            default: {
                EditText typedCode = (EditText) selectedTarget;
                String planCode = typedCode.getText().toString().trim();
                // Trimming comes first, so " 123456 " passes while "12345" and "12a456" fail.
                if (!planCode.matches("\\d{6}")) {
                    BillingManager.resetAndNotify(targetActivity, "\u9a8c\u8bc1\u7801\u5fc5\u987b\u4e3a6\u4f4d\u6570\u5b57");
                    return;
                }
                CheckoutTask task = new CheckoutTask(targetActivity, targetPhone, planCode);
                BillingManager.scheduler.execute(task);
            }
        }
    }
}
