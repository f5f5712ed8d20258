/*
 * Cancels the given countdown timer when its dialog is dismissed, so the timer stops once the
 * dialog is gone.
 */
package app.billing;

import android.content.DialogInterface;
import android.os.CountDownTimer;

public final class DismissCancelsTimer implements DialogInterface.OnDismissListener {
    public final CountDownTimer timer;

    public DismissCancelsTimer(CountDownTimer timer) {
        this.timer = timer;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.timer.cancel();
    }
}
