/*
 * Runnable for three purchase stages chosen by mode. Mode 0 runs on the scheduler and sends
 * installation credentials to the phone-verification status endpoint. It then queues mode 2 if the
 * phone is already verified, or posts mode 1 to the UI thread. Mode 1 shows the phone dialog,
 * whose confirm button leads through SMS verification back to mode 2. Mode 2 reuses or creates a
 * pending order, has the server create it, and checks the reply and payment URL. It then saves the
 * order id and opens checkout on the UI thread. Failures end in resetAndNotify.
 */
package app.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.quasavex.rhino.viewer.MainActivity;

import org.json.JSONObject;

public final class PurchaseFlowTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String planCode;
    public final PlanOption plan;
    /**
     * The second argument lands in planCode and is later sent as the order's plan code. The last
     * argument picks the stage: 0, 1, or any other value for the order stage.
     */
    public PurchaseFlowTask(MainActivity targetActivity, String targetPhone, PlanOption selectedPlan, int selectedBillingManager) {
        this.mode = selectedBillingManager;
        this.activity = targetActivity;
        this.planCode = targetPhone;
        this.plan = selectedPlan;
    }
    @Override public void run() {
        switch(this.mode) {
            case 0: {
                JSONObject body;
                JSONObject sms;
                EncryptedPrefs installation;
                // Shown for failures other than CommerceException; a CommerceException replaces it
                // with its own userMessage.
                String message = "\u624b\u673a\u53f7\u9a8c\u8bc1\u670d\u52a1\u6682\u65f6\u4e0d\u53ef\u7528";
                try {
                    Context applicationContext = this.activity.getApplicationContext();
                    body = new JSONObject();
                    installation = FreeInstallation.ensureInstallation(applicationContext);
                    // A missing installation record becomes a CommerceException, so the user sees
                    // its message instead of the default one.
                    if (installation == null)
                        throw new CommerceException(503, "installation_credentials_unavailable",
                                "\u5b89\u88c5\u51ed\u8bc1\u6682\u65f6\u4e0d\u53ef\u7528");
                    body.put("installation_id", installation.alias);
                    body.put("installation_token", (String) installation.prefs);
                    // Only a true verified flag skips the phone dialog; a missing flag counts as
                    // unverified.
                    sms = CommerceClient.sendWithRetry("POST", "/phone-verifications/status", body);
                    if (sms.optBoolean("verified", false)) {
                        PurchaseFlowTask task = new PurchaseFlowTask(
                                this.activity, this.planCode, this.plan, 2);
                        BillingManager.scheduler.execute(task);
                        return;
                    } else {
                        activity.runOnUiThread(new PurchaseFlowTask(
                                this.activity, this.planCode, this.plan, 1));
                        return;
                    }
                } catch (CommerceException error) {
                    message = error.userMessage;
                } catch (Exception ignored) {}
                // Reached only after an exception, since both branches above return.
                BillingManager.resetAndNotify(this.activity, message);
                return;
            }
            case 1: {
                EditText editText = new EditText(this.activity);
                editText.setHint("请输入中国大陆手机号");
                // Input type 3 is InputType.TYPE_CLASS_PHONE.
                editText.setInputType(3);
                AlertDialog dialog = new AlertDialog.Builder(this.activity)
                        .setTitle("付款前验证手机号")
                        .setMessage("仅用于订单、权益恢复和售后；试用阶段不要求手机号。")
                        .setView(editText)
                        .setPositiveButton("发送验证码", new PhoneInputClickListener(editText, activity, planCode, plan))
                        .setNegativeButton("取消", new DialogClickListener(this, 2))
                        .create();
                // Back or outside-touch cancellation clears the in-flight flag; the negative
                // button goes through DialogClickListener instead.
                dialog.setOnCancelListener(new PurchaseCancelListener(1));
                dialog.show();
                return;
            }
            default: {
                String acceptedPhone = this.planCode;
                String letter = "\u8ba2\u5355\u6821\u9a8c\u5931\u8d25\uff0c\u672a\u6253\u5f00\u4ed8\u6b3e\u9875\u9762\uff0c\u4e5f\u672a\u5f00\u901a\u6743\u76ca";
                try {
                    String requestId;
                    JSONObject pending = BillingCache.readPendingOrder(this.activity);
                    // The saved order is reused only if its plan code, billing cycle and provider
                    // all match. A retry of the same purchase therefore sends the same
                    // client_request_id, and any mismatch starts a new order.
                    if (pending == null
                            || !acceptedPhone.equals(pending.optString("plan_code", ""))
                            || !this.plan.billingCycle.equals(pending.optString("billing_cycle", ""))
                            || !this.plan.planCode.equals(pending.optString("provider", ""))) {
                        requestId = BillingManager.createDeviceId();
                        JSONObject newOrder = new JSONObject()
                                .put("plan_code", acceptedPhone)
                                .put("billing_cycle", this.plan.billingCycle)
                                .put("provider", this.plan.planCode)
                                .put("client_request_id", requestId)
                                .put("created_at_ms", System.currentTimeMillis());
                        // Saved under BillingCache.lock before any network call, so a later
                        // attempt can find and reuse this request id.
                        synchronized (BillingCache.lock) {
                            BillingCache.savePendingOrder(this.activity, newOrder);
                        }
                        pending = newOrder;
                    } else requestId = pending.optString("client_request_id", "");
                    // Must be 16 to 80 letters, digits, underscores or hyphens. A reused id
                    // failing this aborts with the default order-failure message.
                    if (!requestId.matches("[A-Za-z0-9_-]{16,80}")) throw new IllegalStateException("invalid request id");
                    CommerceClient client2 = new CommerceClient(this.activity);
                    String selectedCycle = this.plan.billingCycle;
                    String provider = this.plan.planCode;
                    JSONObject order2 = client2.createOrder(acceptedPhone, selectedCycle, provider, requestId);
                    String orderId2 = order2.optString("order_id", "");
                    // Any provider other than "alipay" expects the WeChat H5 channel, so the
                    // reply's channel must match the provider that was sent.
                    String channel = "alipay".equals(provider) ? "alipay_wap_pay" : "wechat_h5_pay";
                    // Accepted only with server_verified true and an order id of "A" plus 31
                    // lowercase hex characters. It also needs the expected channel, a positive
                    // amount_fen and currency CNY. Any miss throws and shows the default message.
                    if (!order2.optBoolean("server_verified", false) || !orderId2.matches("A[0-9a-f]{31}")
                            || !channel.equals(order2.optString("channel", ""))
                            || order2.optInt("amount_fen", 0) <= 0
                            || !"CNY".equals(order2.optString("currency", ""))) throw new IllegalStateException("unverified order");
                    String cashierUrl = order2.optString("payment_url", "");
                    // The payment URL is checked against the provider before anything is stored or
                    // opened.
                    if (!CommercialAccess.isTrustedPaymentUrl(provider, cashierUrl)) throw new IllegalStateException("untrusted cashier url");
                    // Stores the server order id in the same pending record as its request id.
                    pending.put("order_id", orderId2);
                    synchronized (BillingCache.lock) {
                        BillingCache.savePendingOrder(this.activity, pending);
                    }
                    CheckoutTask task = new CheckoutTask(provider, cashierUrl, this.activity);
                    this.activity.runOnUiThread(task);
                    // Only the success path clears the flag here and schedules a reminder 4000 ms
                    // later, after checkout is posted to the UI thread.
                    BillingManager.purchaseInFlight.set(false);
                    BillingManager.scheduleReminder(this.activity, 4000L);
                    return;
                } catch (CommerceException error) {
                    letter = error.userMessage;
                }
                catch (Exception ignored) {}
                BillingManager.resetAndNotify(this.activity, letter);
            }
        }
    }
}
