/*
 * Runs one of two entitlement flows for the activity, chosen by kind: 1 opens the phone-number
 * dialog for a device restore, and any other value claims the basic trial through the
 * authenticated commerce client. The shared BillingManager.purchaseInFlight flag must already be
 * set by the caller, and every ending clears it so the next flow can start.
 */
package app.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.quasavex.rhino.viewer.MainActivity;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The two entitlement flows started from the page besides plan purchase. Kind 1 runs on the UI
 * thread and asks for the phone number of the original purchase (device restore); kind 2 runs on
 * the billing scheduler and claims the 7-day basic trial. Both are started with purchaseInFlight
 * already set, and each path that ends the flow releases it.
 */
public final class TrialActionTask implements Runnable {
    /**
     * The activity that hosts the dialog, supplies the context for the claim request and receives
     * the access refresh and the toast.
     */
    public final MainActivity activity;
    /**
     * Only 1 is tested, so every other value, not just 2, takes the trial-claim path.
     */
    public final int kind;

    public TrialActionTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    /**
     * Kind 1: no dialog can open on a finishing or destroyed activity, so the flag is released at
     * once. Otherwise the cancel button and back/outside dismissal release it; the positive button
     * checks the number and requests the restore code (PhoneVerifyClickListener mode 0).
     * Kind 2: the claim is sent once, without retry, like order creation. Its response carries the
     * same entitlement payload as /entitlements/status: an unverified one throws before saving, so
     * it never replaces the stored entitlements. Success is reported only when the saved state
     * shows an active trial. Access is refreshed and the result toasted on every path.
     */
    @Override
    public final void run() {
        MainActivity owner = this.activity;
        if (this.kind == 1) {
            if (owner.isFinishing() || owner.isDestroyed()) {
                BillingManager.purchaseInFlight.set(false);
                return;
            }
            EditText input = new EditText(owner);
            input.setHint("请输入原购买手机号");
            // 3 is InputType.TYPE_CLASS_PHONE, which gives the phone keypad.
            input.setInputType(3);
            AlertDialog dialog = new AlertDialog.Builder(owner)
                    .setTitle("换机恢复会员")
                    .setMessage("请输入购买会员时验证的中国大陆手机号，我们将向该号码发送短信验证码。验证前不会解绑旧设备，也不会创建订单或扣款。")
                    .setView(input)
                    .setPositiveButton("发送验证码", new PhoneVerifyClickListener(input, owner))
                    .setNegativeButton("取消", new DialogClickListener(this, 4))
                    .create();
            dialog.setOnCancelListener(new PurchaseCancelListener(3));
            dialog.show();
            // The method returns while the dialog is still open, so the flag stays set until one
            // of its listeners clears it.
            return;
        }
        String message = "试用开通结果校验失败，未改变任何付费权益";
        try {
            Context appContext = owner.getApplicationContext();
            // The claim is bound to this device by sending the binding hash computed from the
            // application context.
            JSONObject response = new CommerceClient(owner).postAuthenticated("/trials/basic/claim",
                    new JSONObject().put("device_binding_hash", CommercialAccess.deviceBindingHash(appContext)));
            // Must come before saveEntitlements: with the order reversed, an unverified payload
            // would be stored before the check could stop it.
            BillingManager.requireVerified(response);
            BillingCache.saveEntitlements(owner, response);
            // The outcome is read back from the resolved saved state rather than the raw response,
            // so the toast matches what later access checks see.
            message = BillingCache.resolveCommerceState(appContext).trialActive
                    ? "7 天基础版试用已开通"
                    : "官网服务器未开通试用，当前权益未改变";
        } catch (CommerceException error) {
            // The server's refusal (for example a trial already used) is shown as it sent it.
            message = error.userMessage;
        } catch (IOException error) {
            message = "无法连接官网试用服务，请检查网络后重试";
        } catch (Exception ignored) {
            // Unverified response, bad JSON or storage failure: the default message stays.
        } finally {
            // Placed in finally, so the flag is cleared on every exit, including an Error that
            // none of the catches takes.
            BillingManager.purchaseInFlight.set(false);
        }
        owner.refreshCommercialAccess();
        BillingManager.showToast(owner, message);
    }
}
