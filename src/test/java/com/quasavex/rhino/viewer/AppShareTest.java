/*
 * Exercises the app-share and poster-share bridge calls under Robolectric. Each test starts
 * MainActivity through Viewer, marks the page ready, calls a NativeBridge method, then runs the
 * main looper (Viewer.idle) or the queued poster work (drain) before inspecting the chooser Intent
 * the activity started. The bridge call only returns a queued code; the outcome arrives afterwards
 * as a page event, which assertResult reads. Shares are rate-limited, so later() sits between two
 * shares that must both succeed. Posters also set the saveInProgress busy flag, which must be
 * clear when each test ends.
 */
package com.quasavex.rhino.viewer;

import static com.quasavex.rhino.viewer.ScreenshotTest.awaitQuietly;
import static com.quasavex.rhino.viewer.ScreenshotTest.dataUrl;
import static com.quasavex.rhino.viewer.ScreenshotTest.drain;
import static com.quasavex.rhino.viewer.ScreenshotTest.later;
import static com.quasavex.rhino.viewer.ScreenshotTest.png;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** J10 share the app, J11 share the app poster. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Viewer.PageScripts.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppShareTest {
    /**
     * Name of the page event that carries each share's final ok flag and code, as opposed to the
     * queued code the bridge call returns.
     */
    private static final String RESULT = "mirel-native-share-result";
    /**
     * Exact text every share must carry: the plain chooser, the WeChat-targeted intent and the
     * poster all compare against it, so any change to the app's share wording must be mirrored
     * here.
     */
    private static final String APP_TEXT = "青禾3DM看图 V2.9.21\n手机打开 Rhino（.3dm）模型，编号找板、筛选图层、现场标记。\n"
            + "官网下载：https://viewer-site.example/3dm/\n普通官网分享不含个人邀请码，不参与 7 天体验奖励。\n【云舟教育科技｜青禾老师】";

    @Test
    public void shareAppOpensChooserWithAppTextAndWeChatFirstWhenAsked() throws Exception {
        MainActivity activity = Viewer.start();
        // Sharing is reported unavailable until the page signals readiness, so isShareAvailable
        // flips only across pageReady.
        assertFalse(Viewer.bridge(activity).isShareAvailable());
        Viewer.pageReady(activity);
        assertTrue(Viewer.bridge(activity).isShareAvailable());

        // The call returns share_queued synchronously; the chooser is started only once the main
        // looper runs, hence idle before reading the next started activity.
        assertEquals("share_queued", new JSONObject(Viewer.bridge(activity).shareApp()).getString("code"));
        Viewer.idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享青禾3DM看图给新用户", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("text/plain", send.getType());
        assertEquals(APP_TEXT, send.getStringExtra(Intent.EXTRA_TEXT));
        // The plain share adds no initial intents, so no app is placed first in the chooser.
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class));
        assertResult(true, "system_chooser_opened");

        // Moves past the share rate limit; without it this second share would be refused with
        // share_rate_limited, as the next test shows.
        later();
        assertEquals("share_queued", new JSONObject(Viewer.bridge(activity).shareAppToWeChat()).getString("code"));
        Viewer.idle();
        chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("优先选择微信好友", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        assertEquals(APP_TEXT, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getStringExtra(Intent.EXTRA_TEXT));
        // The WeChat variant puts a package-bound ACTION_SEND with the same text first in the
        // chooser, while the chooser's own target stays the generic text intent.
        Intent wechat = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        assertEquals("com.tencent.mm", wechat.getPackage());
        assertEquals(Intent.ACTION_SEND, wechat.getAction());
        assertEquals(APP_TEXT, wechat.getStringExtra(Intent.EXTRA_TEXT));
        assertResult(true, "wechat_chooser_opened");
    }

    @Test
    public void shareAppRefusesFastTapsAndReportsWhenNoAppReceives() throws Exception {
        MainActivity activity = Viewer.start();
        Viewer.pageReady(activity);
        Viewer.bridge(activity).shareApp();
        Viewer.idle();
        // Consumes the first chooser so the assertNull below sees only what the refused tap would
        // have started.
        shadowOf(activity).getNextStartedActivity();

        // Called right after a successful share with no later() in between, so it falls inside the
        // rate limit; the code comes back at once, but the toast and result event need the looper.
        JSONObject fast = new JSONObject(Viewer.bridge(activity).shareAppToWeChat());
        Viewer.idle();
        assertEquals("share_rate_limited", fast.getString("code"));
        assertEquals("操作太快，请稍后再点击分享", ShadowToast.getTextOfLatestToast());
        assertResult(false, "share_rate_limited");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // No app on the device takes a share: the WeChat attempt falls back, then reports.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Past the rate limit again, so this call reaches intent resolution instead of being
        // refused, and fails there for lack of any receiving app.
        later();
        Viewer.bridge(activity).shareAppToWeChat();
        Viewer.idle();
        assertEquals("未找到可接收分享内容的应用", ShadowToast.getTextOfLatestToast());
        assertResult(false, "no_share_handler");
    }

    @Test
    public void posterIsSharedAsPngWithAppTextWeChatFirst() throws Exception {
        MainActivity activity = Viewer.start();
        Viewer.pageReady(activity);
        // A real 6 by 9 PNG, so the poster passes the format check; its bytes are compared with
        // the cached copy below.
        byte[] poster = png(6, 9);

        JSONObject queued = new JSONObject(Viewer.bridge(activity).shareAppPosterToWeChat(dataUrl(poster)));
        assertEquals("poster_share_queued", queued.getString("code"));
        // The poster is decoded and written off the main thread, so drain lets that work and its
        // follow-up finish before the chooser is read.
        drain(activity);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("优先选择微信好友", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser and the WeChat intent must both carry the read grant, because the PNG is
        // reached through the app's share provider URI.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/png", send.getType());
        assertEquals(APP_TEXT, send.getStringExtra(Intent.EXTRA_TEXT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.quasavex.rhino.viewer.shareprovider", uri.getAuthority());
        // The URI's last segment names the file in the shared_issue_images cache directory, so the
        // test can read back exactly what was shared.
        File cached = new File(new File(activity.getCacheDir(), "shared_issue_images"),
                uri.getLastPathSegment());
        assertArrayEquals(poster, Files.readAllBytes(cached.toPath()));
        Intent wechat = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        assertEquals("com.tencent.mm", wechat.getPackage());
        assertEquals(uri, wechat.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals(APP_TEXT, wechat.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((wechat.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertResult(true, "wechat_poster_chooser_opened");
        // The busy flag set while the poster was being written must be cleared once the chooser
        // opens.
        assertFalse(activity.saveInProgress.get());
    }

    @Test
    public void posterRefusesInvalidPngAndASecondPosterWhileBusy() throws Exception {
        MainActivity activity = Viewer.start();
        Viewer.pageReady(activity);

        // SVG bytes inside a data URL are refused as an invalid poster with a toast and a failed
        // result, and the busy flag is still released.
        Viewer.bridge(activity).shareAppPosterToWeChat(dataUrl("<svg/>".getBytes()));
        drain(activity);
        assertEquals("截图格式无效", ShadowToast.getTextOfLatestToast());
        assertResult(false, "poster_invalid");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.saveInProgress.get());

        CountDownLatch hold = new CountDownLatch(1);
        // Occupies ioExecutor with a task waiting on the latch, keeping the next poster from
        // finishing so its busy flag is still set when the second poster arrives.
        activity.ioExecutor.execute(() -> awaitQuietly(hold));
        later();
        Viewer.bridge(activity).shareAppPosterToWeChat(dataUrl(png(2, 2)));
        later();
        // A second poster while the first is pending is refused at once with share_busy; later()
        // was called just before, so the refusal comes from the busy flag, not the rate limit.
        JSONObject busy = new JSONObject(Viewer.bridge(activity).shareAppPosterToWeChat(dataUrl(png(2, 2))));
        assertEquals("share_busy", busy.getString("code"));
        // Releasing the latch lets the first poster complete, and only that poster opens a
        // chooser.
        hold.countDown();
        drain(activity);
        assertResult(true, "wechat_poster_chooser_opened");
        assertFalse(activity.saveInProgress.get());
    }

    /**
     * Reads only the most recent share result event and checks both its code and its ok flag.
     */
    private static void assertResult(boolean ok, String code) throws Exception {
        JSONObject result = Viewer.lastEvent(RESULT);
        assertEquals(code, result.getString("code"));
        assertEquals(ok, result.getBoolean("ok"));
    }
}
