/*
 * Robolectric tests that start MainActivity through the Viewer helpers and check back handling,
 * system-bar insets, recovery from a lost renderer, page readiness and destroy cleanup, and which
 * requests AssetWebViewClient lets through. The Viewer.PageScripts shadow records every script the
 * activity evaluates, so tests can count pushes and read the last script. Most tests call
 * Viewer.start, then Viewer.pageReady, and then act. Viewer.idle runs the UI-thread work the
 * activity posted before any assertion reads its effects.
 */
package com.quasavex.rhino.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.window.WindowOnBackInvokedDispatcher;

import app.billing.ActivityAction;
import app.billing.AssetWebViewClient;
import app.billing.BillingManager;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** J26 back navigation, J27 safe area and system bars, J28 lost renderer, J29 page lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Viewer.PageScripts.class)
public class PageLifecycleTest {
    /**
     * Event names whose dispatched details Viewer.events collects. Counting them shows whether a
     * network or access-state push reached the page.
     */
    private static final String NETWORK = "mirel-network-state";
    private static final String ACCESS = "mirel-commercial-access-state";
    /**
     * Invite code put into the invite link's query. invites() counts only result events that carry
     * exactly this code.
     */
    private static final String CODE = "AZ3-ABCDEFGHIJKLMNOP-QRSTUVWXYZ234";
    /**
     * The exact script the activity must evaluate on back. back() compares it verbatim, so any
     * change to the activity's hook text fails every back step.
     */
    private static final String BACK_HOOK =
            "window.MirelHandleBack ? String(window.MirelHandleBack()) : 'false'";

    /**
     * A back gesture on API 33+: the window's top OnBackInvokedCallback is invoked (the manifest
     * does not opt in to it, so that is the system's, which ends in onBackPressed), then the page
     * answers the hook through the callback the app gave evaluateJavascript.
     */
    private static void back(MainActivity activity, String pageAnswer) {
        // The count is taken first so the later check proves that each back evaluates exactly one
        // script.
        int scripts = Viewer.PageScripts.scripts.size();
        WindowOnBackInvokedDispatcher dispatcher =
                activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        // The call goes through the window's dispatcher, so the test covers whichever callback
        // sits on top rather than calling one app method directly.
        dispatcher.getTopCallback().onBackInvoked();
        // evaluateJavascript is reached through posted work, so nothing is recorded until the
        // looper idles.
        Viewer.idle();
        assertEquals(scripts + 1, Viewer.PageScripts.scripts.size());
        ShadowWebView shadow = shadowOf(activity.webView);
        assertEquals(BACK_HOOK, shadow.getLastEvaluatedJavascript());
        // Feeds the page's reply into the activity's callback. The callback decides between "page
        // handled it", going back in history, and finishing.
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test
    public void backAsksThePageThenHistoryThenFinishes() {
        MainActivity activity = Viewer.start();
        Viewer.pageReady(activity);
        WebView view = activity.webView;
        ShadowWebView shadow = shadowOf(view);
        // evaluateJavascript hands back JSON-encoded results, so the hook's String arrives quoted.
        // Both the quoted and the bare true count as handled: no goBack and no finish.
        back(activity, "\"true\"");
        back(activity, "true");
        assertEquals(0, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // The page declines and the WebView has history, so exactly one goBack happens and the
        // activity stays.
        shadow.setCanGoBack(true);
        back(activity, "\"false\"");
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadow.setCanGoBack(false);
        // A null reply with no history leaves finishing as the only choice. The goBack count stays
        // at 1.
        back(activity, "null");
        assertEquals(1, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsPushedAsCssVariablesAndLightBarsCleared() {
        MainActivity activity = Viewer.start();
        Viewer.pageReady(activity);
        // Insets.of takes left, top, right, bottom, so the bars here are 30, 96, 15 and 48 px.
        Insets bars = Insets.of(30, 96, 15, 48);
        WindowInsets insets = new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), bars)
                .setInsetsIgnoringVisibility(WindowInsets.Type.systemBars(), bars)
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 900))
                .setVisible(WindowInsets.Type.ime(), true)
                .build();
        // Dispatching to the WebView reaches whatever insets listener the activity installed on
        // it.
        activity.webView.dispatchApplyWindowInsets(insets);
        Viewer.idle();
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        // Pixels divided by the density 3; the keyboard counts only above the bottom bar.
        assertTrue(script, script.contains("'--mirel-safe-top','32px'"));
        assertTrue(script, script.contains("'--mirel-safe-bottom','16px'"));
        assertTrue(script, script.contains("'--mirel-safe-left','10px'"));
        assertTrue(script, script.contains("'--mirel-safe-right','5px'"));
        // Worked example: the keyboard's 900 px bottom minus the 48 px bottom bar leaves 852 px,
        // and 852 / 3 = 284.
        assertTrue(script, script.contains("'--mirel-native-ime-bottom-inset','284px'"));

        // The action startViewer posts on the decor view: light bar icons off over the dark page.
        View decor = activity.getWindow().getDecorView();
        WindowInsetsController controller = decor.getWindowInsetsController();
        int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        // Both light flags are switched on first, so a zero afterwards proves the action cleared
        // them.
        controller.setSystemBarsAppearance(light, light);
        // The action is run synchronously here instead of waiting for the decor view to run its
        // post.
        new ActivityAction(activity, decor, 1).run();
        // Masking with the two light flags ignores any other appearance bits the controller holds.
        assertEquals(0, controller.getSystemBarsAppearance() & light);
    }

    @Test
    public void lostRendererTearsDownViewAndRecreatesOnButton() {
        MainActivity activity = Viewer.start();
        Viewer.pageReady(activity);
        WebView view = activity.webView;
        AssetWebViewClient client = Viewer.client(activity);
        // The renderer reports that it did not crash. The test still expects the full teardown.
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return false; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        // Returning true tells WebView the app dealt with the loss. With false, Android ends the
        // app process.
        assertTrue(client.onRenderProcessGone(view, detail));
        assertFalse(activity.webReady);
        // All four checks are needed: the field is cleared, the view is detached, the bridge
        // interface is removed and the view is destroyed. Together they mean nothing keeps using
        // the dead renderer.
        assertNull(activity.webView);
        assertNull(view.getParent());
        assertNull(shadowOf(view).getJavascriptInterface("MirelNative"));
        assertTrue(shadowOf(view).wasDestroyCalled());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("模型显示已中断", shadowOf(dialog).getTitle().toString());
        // The positive button recreates the viewer. The test sees an ACTION_MAIN intent and the
        // old instance destroyed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Viewer.idle();
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void readyFlagGatesPushesDeferredWorkFollowsAndDestroyReleasesAll() throws Exception {
        MainActivity activity = Viewer.start();
        WebView view = activity.webView;
        AssetWebViewClient client = Viewer.client(activity);
        // The activity loads Viewer.INDEX at start but is not ready until that page finishes.
        assertEquals(Viewer.INDEX, shadowOf(view).getLastLoadedUrl());
        assertFalse(activity.webReady);

        // Another page never makes the viewer ready.
        client.onPageStarted(view, "https://viewer-site.example/", null);
        client.onPageFinished(view, "https://viewer-site.example/");
        Viewer.idle();
        assertFalse(activity.webReady);
        assertTrue(Viewer.events(NETWORK).isEmpty());

        // Becoming ready pushes network state and access state once each, plus the safe-area
        // script.
        Viewer.pageReady(activity);
        assertTrue(activity.webReady);
        assertEquals(1, Viewer.events(NETWORK).size());
        assertEquals(1, Viewer.events(ACCESS).size());
        assertTrue(Viewer.PageScripts.scripts.stream().anyMatch(s -> s.contains("--mirel-safe-top")));
        Viewer.consent(activity);
        // The entitlement sync that consent starts pushes the access state once it ends.
        Viewer.drain(BillingManager.scheduler);
        Viewer.idle();

        // A reload: an invite arriving meanwhile waits for the finished page, also across a resume.
        Instrumentation instrumentation = Viewer.instrumentation();
        // Starting the index again clears webReady, so pushes stop until that load finishes.
        client.onPageStarted(view, Viewer.INDEX, null);
        assertFalse(activity.webReady);
        // This invite arrives while the page is not ready, so it must be held rather than
        // dispatched.
        instrumentation.callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://viewer-site.example/3dm/invite?code=" + CODE)));
        int access = Viewer.events(ACCESS).size();
        // Resuming while not ready pushes no access state, and the held invite stays held.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        Viewer.idle();
        assertEquals(access, Viewer.events(ACCESS).size());
        assertEquals(0, invites());
        // Finishing the index releases the held invite exactly once.
        client.onPageFinished(view, Viewer.INDEX);
        Viewer.idle();
        assertEquals(1, invites());
        access = Viewer.events(ACCESS).size();
        // Once ready, a resume pushes access state exactly once and does not send the invite
        // again.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnResume(activity);
        Viewer.idle();
        assertEquals(access + 1, Viewer.events(ACCESS).size());
        assertEquals(1, invites());

        // One network callback is registered while the activity lives. Destroy must unregister it,
        // or it would outlive the activity.
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        assertEquals(1, shadowOf(manager).getNetworkCallbacks().size());
        // Destroy clears readiness, the WebView and its bridge, the network callback and the
        // helper objects, and it shuts down all three executors.
        instrumentation.callActivityOnDestroy(activity);
        assertFalse(activity.webReady);
        assertNull(activity.webView);
        assertNull(shadowOf(view).getJavascriptInterface("MirelNative"));
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
        assertNull(activity.networkCallback);
        assertNull(activity.shareCampaign);
        assertNull(activity.stateUpdater);
        assertTrue(activity.ioExecutor.isShutdown());
        assertTrue(activity.checkExecutor.isShutdown());
        assertTrue(activity.copyExecutor.isShutdown());
    }

    /**
     * Counts share-campaign results for CODE only. Details without inviteCode give an empty string
     * from optString and so never match.
     */
    private static int invites() throws Exception {
        int count = 0;
        for (JSONObject detail : Viewer.events("mirel-share-campaign-result")) {
            if (CODE.equals(detail.optString("inviteCode"))) count++;
        }
        return count;
    }

    @Test
    public void pageMayLoadOnlyTheAppAssetsAndNavigateOnlyToTheIndex() {
        MainActivity activity = Viewer.start();
        AssetWebViewClient client = Viewer.client(activity);
        // Each pair is a URL and its main-frame flag, and every one must get 403: a foreign host,
        // a nonstandard port, the http scheme, a ".." segment, a path outside /assets/, and a
        // main-frame load of an asset page.
        String[][] blocked = {
                {"https://viewer-site.example/3dm/", "false"},
                {"https://appassets.androidplatform.net:444/assets/app.js", "false"},
                {"http://appassets.androidplatform.net/assets/app.js", "false"},
                {"https://appassets.androidplatform.net/assets/../secret", "false"},
                {"https://appassets.androidplatform.net/other/app.js", "false"},
                {"https://appassets.androidplatform.net/assets/app.html", "true"}};
        for (String[] request : blocked) {
            assertEquals(request[0], 403, client.shouldInterceptRequest(activity.webView,
                    request(request[0], Boolean.parseBoolean(request[1]))).getStatusCode());
        }
        // An allowed asset path that does not exist gets 404, which keeps "not permitted" apart
        // from "not found".
        assertEquals(404, client.shouldInterceptRequest(activity.webView,
                request("https://appassets.androidplatform.net/assets/missing.js", false)).getStatusCode());
        // false lets WebView load the URL, and only the exact index in the main frame gets false.
        // A query string, a subframe request or another site is overridden.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(Viewer.INDEX, true)));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(Viewer.INDEX + "?x=1", true)));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(Viewer.INDEX, false)));
        // The String overload of shouldOverrideUrlLoading is checked too, so both entry points
        // refuse the outside site.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://viewer-site.example/"));
    }

    /**
     * A minimal GET request with no headers, no redirect and no gesture. Only the URL and the
     * main-frame flag vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
