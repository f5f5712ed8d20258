/*
 * Covers moving a membership to a new device and claiming the basic trial through the native
 * bridge. The restore test buys and pays a professional plan on one activity, then clears every
 * shared preferences file and changes ANDROID_ID so the next activity counts as another device.
 * preview walks the phone and SMS dialogs to the confirmation, which is cancelled once and
 * confirmed once. The trial test shows the server refusing until StandIns.command("allow-trial"),
 * after which the trial is the effective level. Both start from PurchaseFlowTest.fresh and check
 * that purchaseInFlight is released after every outcome.
 */
package app.billing;

import static app.billing.PurchaseFlowTest.PHONE;
import static app.billing.PurchaseFlowTest.app;
import static app.billing.PurchaseFlowTest.enter;
import static app.billing.PurchaseFlowTest.latest;
import static app.billing.PurchaseFlowTest.ok;
import static app.billing.PurchaseFlowTest.settle;
import static app.billing.PurchaseFlowTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.provider.Settings;

import com.quasavex.rhino.viewer.MainActivity;
import com.quasavex.rhino.viewer.StandIns;
import com.quasavex.rhino.viewer.Viewer;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J18 moving a membership to a new device, J19 the 7-day trial. */
@RunWith(RobolectricTestRunner.class)
public class RestoreTrialTest {
    /** The phone dialog, the restore code, and the preview the stand-in's answer gives. */
    private static AlertDialog preview(MainActivity activity) throws Exception {
        // The bridge call shows the phone dialog at once, so latest() is read without settling
        // first.
        assertTrue(ok(Viewer.bridge(activity).restoreMembershipOnNewDevice()));
        AlertDialog phone = latest();
        assertEquals("换机恢复会员", title(phone));
        AlertDialog code = enter(phone, PHONE, AlertDialog.BUTTON_POSITIVE);
        assertEquals("验证原手机号", title(code));
        AlertDialog preview = enter(code, StandIns.command("sms " + PHONE), AlertDialog.BUTTON_POSITIVE);
        assertEquals("确认迁移会员到本机", title(preview));
        return preview;
    }

    @Test
    public void membershipBoughtOnAnotherDeviceMovesHereAfterCodeAndConfirm() throws Exception {
        PurchaseFlowTest.fresh();
        // The first device buys the professional plan with the phone; the test's own call pays it.
        MainActivity old = PurchaseFlowTest.consented();
        StandIns.command("pay " + PurchaseFlowTest.buy(old, "professional", 0));
        // The new device: the old one is gone, no app data, another ANDROID_ID.
        Viewer.instrumentation().callActivityOnDestroy(old);
        settle();
        // Every preferences file in the data directory is cleared, not a chosen few, so nothing
        // the first activity stored reaches the next one.
        for (String name : new File(app().getDataDir(), "shared_prefs").list()) {
            app().getSharedPreferences(name.replace(".xml", ""), 0).edit().clear().commit();
        }
        // A different ANDROID_ID together with the emptied preferences is what makes the next
        // start count as another device.
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "0badc0ffee000002");

        MainActivity activity = Viewer.start();
        Viewer.pageReady(activity);
        // Before consent, restore is refused with a code and leaves purchaseInFlight unset.
        JSONObject refused = new JSONObject(Viewer.bridge(activity).restoreMembershipOnNewDevice());
        assertEquals("privacy_consent_required", refused.getString("code"));
        assertFalse(BillingManager.purchaseInFlight.get());
        Viewer.consent(activity);

        AlertDialog preview = preview(activity);
        // The preview shows the masked phone number and the plan that can be restored.
        assertTrue(String.valueOf(shadowOf(preview).getMessage()).contains("已验证 138****8000。可恢复：行业专业版。"));
        // Cancelling on the preview changes nothing, so proActive stays false.
        preview.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("已取消，旧设备与当前权益均未改变", ShadowToast.getTextOfLatestToast());
        assertFalse(BillingManager.purchaseInFlight.get());
        assertFalse(BillingCache.resolveCommerceState(activity).proActive);

        // The cancel closed the first preview, so the whole phone and code sequence runs again,
        // with a fresh code, before confirming.
        preview(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("会员已恢复到本机，旧设备已解绑", ShadowToast.getTextOfLatestToast());
        assertFalse(BillingManager.purchaseInFlight.get());
        EntitlementState state = BillingCache.resolveCommerceState(activity);
        assertTrue(state.proActive);
        // The restored entitlement keeps the source of the order paid on the first device.
        assertEquals("verified_payment_order", state.entitlementSource);
    }

    @Test
    public void trialRefusedByDefaultThenClaimedOnceAllowed() throws Exception {
        PurchaseFlowTest.fresh();
        MainActivity activity = PurchaseFlowTest.consented();
        // The bridge answers ok when it accepts the request even though the server then refuses;
        // the outcome shows only as a toast after settle.
        assertTrue(ok(Viewer.bridge(activity).startBasicTrial()));
        settle();
        assertEquals("官网服务器暂未开放试用", ShadowToast.getTextOfLatestToast());
        assertFalse(BillingManager.purchaseInFlight.get());
        assertFalse(new JSONObject(Viewer.bridge(activity).getEntitlementStateJson()).getBoolean("trialActive"));

        // allow-trial changes the server's answer, so the same bridge call now grants the trial.
        StandIns.command("allow-trial");
        assertTrue(ok(Viewer.bridge(activity).startBasicTrial()));
        settle();
        assertEquals("7 天基础版试用已开通", ShadowToast.getTextOfLatestToast());
        assertFalse(BillingManager.purchaseInFlight.get());
        JSONObject state = new JSONObject(Viewer.bridge(activity).getEntitlementStateJson());
        assertTrue(state.getBoolean("trialActive"));
        assertEquals("trial", state.getString("effectiveLevel"));
    }
}
