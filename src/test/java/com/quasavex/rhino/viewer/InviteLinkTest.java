/*
 * Drives invite links through MainActivity and reads what the page received as
 * mirel-share-campaign-result events. A valid code is held until the page is both ready and
 * consented, delivered exactly once and not replayed on resume. Each malformed link must show a
 * toast, leave pendingInviteCode null and leave the activity intent as ACTION_MAIN. The link check
 * is strict about scheme, port, user info, path, extra or repeated query parameters,
 * percent-encoding, fragment, and the case and length of the code.
 */
package com.quasavex.rhino.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** J23: invite links delivered once to the ready, consented page; malformed ones refused. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Viewer.PageScripts.class)
public class InviteLinkTest {
    private static final String EVENT = "mirel-share-campaign-result";
    /**
     * A code in the exact shape the link check accepts; each malformed case below is built by
     * altering it or the link around it.
     */
    private static final String CODE = "AZ3-ABCDEFGHIJKLMNOP-QRSTUVWXYZ234";
    private static final String LINK = "https://viewer-site.example/3dm/invite?code=";

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** The invite codes the page received, as app_link results. */
    private static List<JSONObject> invites() {
        // Filters campaign events to those that carry inviteCode, because the same event name also
        // carries other campaign results.
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject detail : Viewer.events(EVENT)) {
            if (detail.has("inviteCode")) found.add(detail);
        }
        return found;
    }

    @Test
    public void inviteCodeWaitsForReadyConsentedPageAndIsDeliveredOnce() throws Exception {
        MainActivity activity = Viewer.start(view(LINK + CODE));
        // The launching VIEW intent is replaced with ACTION_MAIN while the code waits inside the
        // activity.
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        assertTrue(invites().isEmpty());

        Viewer.pageReady(activity);
        // Ready but not yet consented, so still nothing is delivered.
        assertTrue(invites().isEmpty());

        Viewer.consent(activity);
        assertEquals(1, invites().size());
        JSONObject detail = invites().get(0);
        assertEquals("app_link", detail.getString("action"));
        assertEquals(CODE, detail.getString("inviteCode"));
        assertTrue(detail.getBoolean("ok"));

        Instrumentation instrumentation = Viewer.instrumentation();
        // Pause, resume and a second ready signal must not deliver the same code again.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        Viewer.pageReady(activity);
        assertEquals(1, invites().size());
    }

    @Test
    public void malformedInviteLinksGiveToastAndNoCode() throws Exception {
        MainActivity activity = Viewer.start();
        Viewer.pageReady(activity);
        Viewer.consent(activity);
        // Each entry changes one thing about the valid link: lowercase code, a missing last
        // character, a repeated code, an extra parameter, a percent-encoded dash, plain http, an
        // explicit port, user info, a trailing slash or a fragment.
        String[] bad = {
            LINK + CODE.toLowerCase(),
            LINK + CODE.substring(0, CODE.length() - 1),
            LINK + CODE + "&code=" + CODE,
            LINK + CODE + "&ref=x",
            LINK + CODE.replace("-", "%2D"),
            "http://viewer-site.example/3dm/invite?code=" + CODE,
            "https://viewer-site.example:443/3dm/invite?code=" + CODE,
            "https://u@viewer-site.example/3dm/invite?code=" + CODE,
            "https://viewer-site.example/3dm/invite/?code=" + CODE,
            LINK + CODE + "#x",
        };
        Instrumentation instrumentation = Viewer.instrumentation();
        int toasts = ShadowToast.shownToastCount();
        for (int i = 0; i < bad.length; i++) {
            instrumentation.callActivityOnNewIntent(activity, view(bad[i]));
            Viewer.idle();
            // Exactly one new toast per bad link, with the link itself as the assertion message.
            assertEquals(bad[i], toasts + i + 1, ShadowToast.shownToastCount());
            assertEquals("专属邀请链接无效，请让好友重新分享", ShadowToast.getTextOfLatestToast());
            assertNull(bad[i], activity.pendingInviteCode);
            assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        }
        assertTrue(invites().isEmpty());

        // A valid link after all the refusals still gets through, without another toast.
        instrumentation.callActivityOnNewIntent(activity, view(LINK + CODE));
        Viewer.idle();
        assertEquals(toasts + bad.length, ShadowToast.shownToastCount());
        assertEquals(CODE, invites().get(0).getString("inviteCode"));
    }
}
