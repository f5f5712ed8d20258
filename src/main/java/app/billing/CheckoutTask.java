/*
 * Runs one of two billing actions, picked by which constructor built the task. Mode 0 opens the
 * cashier URL in a browser, but only after CommercialAccess accepts it together with the order id.
 * The other mode asks CommerceClient for a membership restore preview and posts a FlowTask to the
 * UI thread when the preview passes. Failures are reported to the user as messages.
 */
package app.billing;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.quasavex.rhino.viewer.MainActivity;

import org.json.JSONObject;

public final class CheckoutTask implements Runnable {
    // 0：打开收银台；其他：校验会员权益恢复预览
    public final int mode;
    public final MainActivity activity;
    public final String orderId;
    public final String url;

    /**
     * Argument order alone selects the mode: this constructor gives mode 1, the restore check.
     */
    public CheckoutTask(MainActivity a, String o, String u) {
        this.mode = 1; this.activity = a; this.orderId = o; this.url = u;
    }

    public CheckoutTask(String o, String u, MainActivity a) {
        this.mode = 0; this.orderId = o; this.url = u; this.activity = a;
    }

    @Override
    public final void run() {
switch (mode) {
    case 0:
        try {
            // 只有通过校验的收银台地址才交给系统浏览器打开。
            if (!CommercialAccess.isTrustedPaymentUrl(orderId, url)) throw new IllegalArgumentException("cashier rejected");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(intent);
            Toast.makeText(activity, "付款完成后请返回本软件，权益只以官网验单结果为准", Toast.LENGTH_LONG).show();
        } catch (RuntimeException e) {
            // Both the rejection thrown above and a failed browser launch land here.
            BillingManager.showToast(activity, "无法打开系统浏览器，订单未被视为已付款");
        }
        return;
    default:
        String feedback = "会员权益预览校验失败，未迁移任何设备";
        try {
            JSONObject response = new CommerceClient(activity).verifyMembershipRestore(orderId, url);
            String restoreToken = response.optString("restore_token", "");
            // optBoolean defaults to false, so each flag must be present and true. The token must
            // be mrs_ followed by 32 to 80 letters, digits, underscores or hyphens.
            if (!response.optBoolean("server_verified", false)
                    || !response.optBoolean("verified", false)
                    || !response.optBoolean("restorable", false)
                    || !response.optBoolean("confirmation_required", false)
                    || !response.optBoolean("no_order_created", false)
                    || !restoreToken.matches("mrs_[A-Za-z0-9_-]{32,80}")) {
                throw new IllegalStateException("unverified restore preview");
            }
            activity.runOnUiThread(new FlowTask(activity, restoreToken, response));
            return;
        } catch (CommerceException ex) { feedback = ex.userMessage;
        } catch (Exception ex) {
            // 其他失败沿用默认提示
        }
        BillingManager.resetAndNotify(activity, feedback);
        return;
}
    }
}
