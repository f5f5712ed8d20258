/*
 * Drives a plan purchase end to end through the native bridge and the dialogs it opens, and holds
 * the helpers the other billing tests import. fresh resets the static flags and timestamps of
 * BillingManager, BillingCache and CommercialAccess, and resets the servers. settle alternates
 * draining the billing scheduler with idling the main looper, so work posted in either direction
 * completes. pick, enter and buy chain the plan list, the phone dialog and the SMS code dialog,
 * each returning the latest dialog, and polls counts status requests in the server log found under
 * the stub.target system property. The first test follows an order from the cashier intent through
 * an unpaid poll to a paid one; the second checks the refusals.
 */
package app.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quasavex.rhino.viewer.MainActivity;
import com.quasavex.rhino.viewer.StandIns;
import com.quasavex.rhino.viewer.Viewer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J17: a plan bought through the dialogs, the cashier page, the order poll; the checked refusals. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {
    /**
     * The phone number every flow uses; its SMS code is fetched with StandIns.command("sms " +
     * PHONE).
     */
    static final String PHONE = "13800138000";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Billing state left by earlier tests is cleared, then the stand-in is reset. */
    static void fresh() throws Exception {
        // Settling first lets work still queued by an earlier test finish before the flags are
        // reset, so that work cannot set them again afterwards.
        settle();
        // These fields are static, so values left by an earlier test in the same JVM would carry
        // into the next one.
        BillingManager.purchaseInFlight.set(false);
        BillingManager.syncInFlight.set(false);
        BillingManager.reminderScheduled.set(false);
        BillingManager.lastRefreshMs = 0;
        BillingManager.lastFetchMs = 0;
        BillingCache.catalogBlocked = false;
        BillingCache.entitlementsBlocked = false;
        BillingCache.pendingOrderBlocked = false;
        CommercialAccess.entitlementCacheBlocked = false;
        StandIns.servers(app());
    }

    /** The viewer with the page loaded and the privacy policy accepted. */
    static MainActivity consented() {
        MainActivity activity = Viewer.start();
        Viewer.pageReady(activity);
        Viewer.consent(activity);
        return activity;
    }

    /** Lets the billing scheduler and the main looper run what each posts to the other. */
    static void settle() throws Exception {
        // Six rounds cover chains where a scheduler task posts to the main looper, which posts
        // back again; a chain of more than six hand-offs would be left unfinished.
        for (int i = 0; i < 6; i++) {
            Viewer.drain(BillingManager.scheduler);
            Viewer.idle();
        }
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // Checks the condition every 100 ms for up to 30 seconds and fails with "timed out" after
        // that; used where the awaited work runs on its own timing, which settle does not drain.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    static AlertDialog latest() {
        // Robolectric keeps the most recently shown dialog; helpers return it after each step, so
        // a caller can tell whether a new dialog opened or the same one stayed.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Types into the dialog's text field and presses one of its buttons. */
    static AlertDialog enter(AlertDialog dialog, String text, int button) throws Exception {
        // The first text field found in the dialog's view tree gets the text. After the click,
        // settle runs before latest() is read, so a following dialog is already shown. When
        // validation refuses the input, latest() is still this dialog, which the refusal test
        // checks with assertSame.
        find(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(button).performClick();
        settle();
        return latest();
    }

    /**
     * Depth-first search that returns the first EditText or null; a view that is not a ViewGroup
     * ends the loop at once.
     */
    private static EditText find(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static boolean ok(String result) throws Exception {
        // Bridge calls answer with a JSON string whose "ok" field tells whether the request was
        // accepted.
        return new JSONObject(result).getBoolean("ok");
    }

    /** Starts a purchase of the plan and picks the item of the plan list; gives the next dialog. */
    static AlertDialog pick(MainActivity activity, String plan, int item) throws Exception {
        // The item index picks billing cycle and payment method from the plan list; in the order
        // the first test shows, 0 is the first provider yearly and 3 the second provider monthly.
        assertTrue(ok(Viewer.bridge(activity).startPlanPurchase(plan)));
        settle();
        AlertDialog list = latest();
        shadowOf(list).clickOnItem(item);
        settle();
        return latest();
    }

    /** The whole purchase up to the cashier page with a phone not yet verified; gives the order id. */
    static String buy(MainActivity activity, String plan, int item) throws Exception {
        AlertDialog phone = pick(activity, plan, item);
        AlertDialog code = enter(phone, PHONE, AlertDialog.BUTTON_POSITIVE);
        // Entering the fetched code completes verification, so the order is created and its
        // pending record stored; its order_id is what a later pay command needs.
        enter(code, StandIns.command("sms " + PHONE), AlertDialog.BUTTON_POSITIVE);
        return BillingCache.readPendingOrder(activity).getString("order_id");
    }

    /** Status requests for the order the stand-in answered, from its request log. */
    static long polls(String orderId) throws Exception {
        // Reads every line of stub-server.log and counts those recording a 200 answer on this
        // order's status path; the count only grows, so await can wait for a threshold.
        return Files.readAllLines(Paths.get(System.getProperty("stub.target"), "stub-server.log")).stream()
                .filter(line -> line.contains("/payments/orders/" + orderId + "/status -> 200")).count();
    }

    @Test
    public void planBoughtWithVerifiedPhoneOpensCashierAndPollSavesPaidEntitlements() throws Exception {
        fresh();
        MainActivity activity = consented();
        assertTrue(ok(Viewer.bridge(activity).startPlanPurchase("field")));
        settle();
        AlertDialog list = latest();
        assertEquals("选择计费周期与支付方式", title(list));
        assertArrayEquals(new CharSequence[] {"支付宝 · 年付 ¥299.00", "支付宝 · 月付 ¥29.90",
                "微信支付 · 年付 ¥299.00", "微信支付 · 月付 ¥29.90"}, shadowOf(list).getItems());
        shadowOf(list).clickOnItem(0);
        settle();

        AlertDialog phone = latest();
        assertEquals("付款前验证手机号", title(phone));
        // The number is typed with spaces and still accepted as the same number, since the code
        // fetched for PHONE then verifies it.
        AlertDialog code = enter(phone, "138 0013 8000", AlertDialog.BUTTON_POSITIVE);
        assertEquals("输入短信验证码", title(code));
        enter(code, StandIns.command("sms " + PHONE), AlertDialog.BUTTON_POSITIVE);

        // Item 0 chose yearly billing with the first provider, and the pending record keeps those
        // choices together with the plan.
        JSONObject pending = BillingCache.readPendingOrder(activity);
        String orderId = pending.getString("order_id");
        assertEquals("field", pending.getString("plan_code"));
        assertEquals("yearly", pending.getString("billing_cycle"));
        assertEquals("alipay", pending.getString("provider"));
        // The cashier page opens as a browsable VIEW intent carrying the order id, and
        // purchaseInFlight is already cleared once it is launched.
        Intent cashier = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, cashier.getAction());
        assertEquals("https://openapi.alipay.com/stub-cashier?order_id=" + orderId, cashier.getDataString());
        assertTrue(cashier.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertFalse(BillingManager.purchaseInFlight.get());

        // The first poll finds the order unpaid: it stays pending and the poll goes on.
        await(() -> polls(orderId) >= 1);
        // After the first status answer, the order is still pending, nothing is owned yet and the
        // next poll is scheduled.
        settle();
        assertEquals(orderId, BillingCache.readPendingOrder(activity).getString("order_id"));
        assertFalse(BillingCache.resolveCommerceState(activity).basicOwned);
        assertTrue(BillingManager.reminderScheduled.get());

        // Once the order is marked paid on the server, a later poll clears the pending order and
        // stores the entitlements; await waits for that because the poll runs on its own timing.
        StandIns.command("pay " + orderId);
        await(() -> BillingCache.readPendingOrder(activity) == null);
        settle();
        assertEquals("官网已确认付款，权益已更新", ShadowToast.getTextOfLatestToast());
        EntitlementState state = BillingCache.resolveCommerceState(activity);
        // The field plan bought here gives basic ownership but not the professional plan.
        assertTrue(state.basicOwned);
        assertFalse(state.proActive);
    }

    @Test
    public void invalidPlanBadPhoneAndShortCodeAreRefused() throws Exception {
        fresh();
        MainActivity activity = consented();
        // An unknown plan code is refused in the bridge's own answer, before any dialog opens or
        // the purchase flag is set.
        JSONObject invalid = new JSONObject(Viewer.bridge(activity).startPlanPurchase("gold"));
        assertFalse(invalid.getBoolean("ok"));
        assertEquals("invalid_plan", invalid.getString("code"));
        assertFalse(BillingManager.purchaseInFlight.get());

        AlertDialog phone = pick(activity, "professional", 3);
        // A number the check rejects leaves the same phone dialog open, shows a toast and starts
        // no purchase.
        assertSame(phone, enter(phone, "12800138000", AlertDialog.BUTTON_POSITIVE));
        assertEquals("请输入正确的中国大陆手机号", ShadowToast.getTextOfLatestToast());
        assertFalse(BillingManager.purchaseInFlight.get());

        AlertDialog code = enter(pick(activity, "professional", 3), PHONE, AlertDialog.BUTTON_POSITIVE);
        assertEquals("输入短信验证码", title(code));
        // A five-digit code is refused the same way; afterwards no pending order exists and no
        // cashier activity was started.
        assertSame(code, enter(code, "12345", AlertDialog.BUTTON_POSITIVE));
        assertEquals("验证码必须为6位数字", ShadowToast.getTextOfLatestToast());
        assertFalse(BillingManager.purchaseInFlight.get());
        assertNull(BillingCache.readPendingOrder(activity));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
