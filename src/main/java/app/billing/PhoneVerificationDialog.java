/*
 * Builds and shows the code-entry dialog for phone verification; it creates views, so it must run
 * on the UI thread. The positive button submits the input with challengeId, the neutral button
 * resends to resendTarget, and cancel paths use their own listeners. The neutral button stays
 * disabled while a countdown runs, and dismissing the dialog cancels that countdown.
 */
package app.billing;

import android.app.AlertDialog;
import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.EditText;

import com.quasavex.rhino.viewer.MainActivity;

public final class PhoneVerificationDialog implements Runnable {
    public final MainActivity activity;
    public final int resendDelaySeconds;
    public final String challengeId;
    public final String resendTarget;

    public PhoneVerificationDialog(int resendDelaySeconds, MainActivity activity, String challengeId, String resendTarget) {
        this.activity = activity;
        this.resendDelaySeconds = resendDelaySeconds;
        this.challengeId = challengeId;
        this.resendTarget = resendTarget;
    }

    @Override
    public final void run() {
        MainActivity owner = this.activity;
        EditText input = new EditText(owner);
        input.setHint("6位验证码");
        // Input type 2 is TYPE_CLASS_NUMBER, which brings up a numeric keyboard.
        input.setInputType(2);
        AlertDialog dialog = new AlertDialog.Builder(owner).setTitle("验证原手机号").setMessage("验证码已提交发送至原手机号，请查看该号码的短信及拦截记录。验证后还需确认迁移，当前不会解绑旧设备。")
                .setView(input).setPositiveButton("验证并查看权益", new PlanOrCodeDialogListener(input, owner, this.challengeId))
                .setNeutralButton("重新发送", new PhoneVerifyClickListener(owner, this.resendTarget, 1)).setNegativeButton("取消", new DialogClickListener(this, 5)).create();
        dialog.setOnCancelListener(new PurchaseCancelListener(4));
        dialog.show();
        Button resendButton = dialog.getButton(-3);
        // -3 is BUTTON_NEUTRAL, the resend button, which exists only after show(). Example: 60 s
        // gives 60000 ms, and 100000 s is cut to 86400000 ms.
        resendButton.setEnabled(false);
        // The resend button stays disabled for the cooldown, capped at one day.
        CountDownTimer timer = new ResendCountdownTimer(Math.min(86400L, this.resendDelaySeconds) * 1000L, resendButton).start();
        // Without this, the timer would keep ticking and touching the button after the dialog
        // closes.
        dialog.setOnDismissListener(new DismissCancelsTimer(timer));
    }
}
