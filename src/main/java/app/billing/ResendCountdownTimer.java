/*
 * Countdown for a resend button: each second the label shows the seconds left, and when time runs
 * out a plain label returns and the button is enabled again.
 */
package app.billing;

import android.os.CountDownTimer;
import android.widget.Button;

public final class ResendCountdownTimer extends CountDownTimer {
    public final Button button;
    public ResendCountdownTimer(long millisInFuture, Button resendButton) {
        super(millisInFuture, 1000L);
        this.button = resendButton;
    }
    @Override
    public final void onFinish() {
        Button finishedButton = this.button;
        finishedButton.setText("重新发送");
        finishedButton.setEnabled(true);
    }
    @Override
    public final void onTick(long millisUntilFinished) {
        // Rounds up, so 1,500 ms shows 2 and 1,000 ms shows 1.
        button.setText("重新发送（" + ((millisUntilFinished + 999) / 1000) + "秒）");
    }
}
