/*
 * Checks the expiry reminder banner by granting entitlements to this app's installation through
 * StandIns.command, then starting the viewer and letting the consent-triggered sync store them and
 * post a reminder check. The first test expects a stage 3 banner for a plan ending in two days,
 * with a cadence mark written to the banner's encrypted store. It also expects the banner to stay
 * away after dismissal and a pause and resume. The second test expects no banner when one plan is
 * lifetime and the other ends in ten days. Each test must call granted before readyAndConsented so
 * billing state is reset before the activity starts.
 */
package app.billing;

import static app.billing.PurchaseFlowTest.app;
import static app.billing.PurchaseFlowTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quasavex.rhino.viewer.MainActivity;
import com.quasavex.rhino.viewer.StandIns;
import com.quasavex.rhino.viewer.Viewer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J21: the expiry reminder banner in the last days of a verified paid period. */
@RunWith(RobolectricTestRunner.class)
public class ExpiryReminderTest {
    /**
     * One day in milliseconds; every grant is written as start and end times offset from the
     * current clock by multiples of it.
     */
    private static final long DAY = 86_400_000L;

    /** A fresh stand-in whose installation (this app's) holds the given grants. */
    private static void granted(String... grants) throws Exception {
        // fresh resets the billing flags and the servers first, so the grants made after it are
        // the only ones the installation holds.
        PurchaseFlowTest.fresh();
        // The installation alias is read on the billing scheduler and awaited with get(), so the
        // id is known before any grant is sent; each grant string is "plan start end" in
        // milliseconds.
        String id = BillingManager.scheduler.submit(() -> FreeInstallation.ensureInstallation(app()).alias).get();
        for (String grant : grants) {
            StandIns.command("grant " + id + " " + grant);
        }
    }

    /** The activity is paused and resumed, as when the person comes back to it. */
    private static void resume(MainActivity activity) throws Exception {
        Instrumentation instrumentation = Viewer.instrumentation();
        // Pause then resume is the order a return to the activity produces; settle then lets
        // whatever onResume posts to the billing scheduler run and come back.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        settle();
    }

    /** The sync that consent starts posts a reminder check once it has stored the entitlements. */
    private static MainActivity readyAndConsented() throws Exception {
        MainActivity activity = Viewer.start();
        Viewer.pageReady(activity);
        Viewer.consent(activity);
        settle();
        return activity;
    }

    @Test
    public void bannerShowsStageThreeOnceADayAndDismisses() throws Exception {
        long now = System.currentTimeMillis();
        // The plan started a day ago and ends two days from now; a little time passes before the
        // banner computes its text, so it reads 1 day 23 hours rather than 2 days.
        granted("professional " + (now - DAY) + " " + (now + 2 * DAY));
        MainActivity activity = readyAndConsented();
        ExpiryReminderBanner banner = activity.stateUpdater;
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(content, banner.bannerView.getParent());
        assertEquals("行业专业版剩余 1 天 23 小时", ((TextView) banner.bannerView.getChildAt(0)).getText().toString());
        // The banner's cadence record is read back decrypted; its first mark holds the stage shown
        // and the plan it was shown for.
        JSONObject mark = new JSONObject(banner.store.decrypt("cadence")).getJSONArray("marks").getJSONObject(0);
        assertEquals(3, mark.getInt("stage"));
        assertEquals("professional", mark.getString("plan"));

        Button understood = (Button) banner.bannerView.getChildAt(1);
        assertEquals("知道了", understood.getText().toString());
        // Clicking the button removes the banner, so bannerView becomes null and the content view
        // is back to its single child.
        understood.performClick();
        assertNull(banner.bannerView);
        assertEquals(1, content.getChildCount());

        // Once a day: the stage 3 mark already written keeps the resume from adding the banner
        // again.
        resume(activity);
        assertNull(banner.bannerView);
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void lifetimePlanAndPlanEndingInTenDaysShowNoBanner() throws Exception {
        long now = System.currentTimeMillis();
        // An end time of 0 is read as lifetime, as basicLifetimeActive shows, and ten days left on
        // the professional plan is outside the reminder's last days. Neither grant adds a banner
        // or a cadence mark.
        granted("field " + (now - DAY) + " 0", "professional " + (now - DAY) + " " + (now + 10 * DAY));
        MainActivity activity = readyAndConsented();
        EntitlementState state = BillingCache.resolveCommerceState(activity);
        assertTrue(state.basicLifetimeActive);
        assertEquals(now + 10 * DAY, state.proValidUntil);
        assertNull(activity.stateUpdater.bannerView);
        assertEquals("", activity.stateUpdater.store.decrypt("cadence"));
    }
}
