/*
 * Starts MainActivity through the launch intent without the page shadows; there the integrity
 * check fails with SIGNER_MISSING. The test reads the text children of the error screen and
 * confirms that the web view, share campaign, network callback and integrity result were never
 * created.
 */
package com.quasavex.rhino.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the integrity gate refuses under Robolectric and nothing behind it starts. */
@RunWith(RobolectricTestRunner.class)
public class LaunchGateTest {
    @Test
    public void launchShowsSecurityScreenWithCodeAndStartsNothing() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.mirel.rhino.viewer");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The security screen is the first child of the content view, with its title and error
        // code at child indices 1 and 3.
        LinearLayout screen = (LinearLayout) content.getChildAt(0);
        assertEquals("软件安全校验未通过", ((TextView) screen.getChildAt(1)).getText().toString());
        assertEquals("安全错误代码：SIGNER_MISSING", ((TextView) screen.getChildAt(3)).getText().toString());
        assertNull(activity.webView);
        assertNull(activity.shareCampaign);
        assertNull(activity.networkCallback);
        assertNull(activity.integrityResult);
    }
}
