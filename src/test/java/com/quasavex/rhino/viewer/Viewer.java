/*
 * Drives MainActivity in tests the way the device would. start builds the activity, calls
 * startViewer with a passing probe result and resumes it. The other helpers then act through the
 * WebView's registered client and JavaScript bridge, fake an online Wi-Fi network and run queued
 * work on the main looper or an executor. PageScripts is a WebView shadow that stores every
 * evaluated script in a static list. events reads the page events back out of that list, so tests
 * that check events need that shadow and must call start first, because start clears the list.
 */
package com.quasavex.rhino.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.billing.AssetWebViewClient;
import app.billing.NativeBridge;
import app.billing.ProbeResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helpers: the viewer started the way onCreate starts it once the integrity gate has passed,
 * the page's calls, and the events the page receives (tests using events run with
 * {@code @Config(shadows = Viewer.PageScripts.class)}).
 */
public final class Viewer {
    /**
     * The page URL passed to the client's start and finish callbacks in pageReady.
     */
    public static final String INDEX = "https://appassets.androidplatform.net/assets/index.html";
    /**
     * Policy version sent with the accepted consent in consent.
     */
    public static final String POLICY = "2026-09-15-v5";
    /**
     * Group 1 is the quoted literal given to JSON.parse, up to the first `");}catch`; group 2 is
     * the quoted name passed to CustomEvent. For a script `...JSON.parse("{\"n\":1}");}catch...new
     * CustomEvent("done"...`, group 1 is `"{\"n\":1}"` and group 2 is `"done"`.
     */
    private static final Pattern EVENT = Pattern.compile(
            "JSON\\.parse\\((\".*?\")\\);\\}catch.*new CustomEvent\\((\"[^\"]*\")");

    private Viewer() {
    }

    /**
     * Creates the activity (the gate refuses and shows its screen), starts the viewer as onCreate
     * does once the gate has passed, then starts and resumes the activity.
     */
    public static MainActivity start(Intent intent) {
        // The list is static and shared, so it is cleared here to leave events from earlier tests
        // out of this run.
        PageScripts.scripts.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        // Called between create and start, so the viewer exists before the later lifecycle calls
        // reach it.
        controller.get().startViewer(new ProbeResult(true, true, "OK"));
        controller.start().postCreate(null).resume().visible();
        // Runs the tasks that the lifecycle calls posted to the main looper, so the returned
        // activity has settled.
        idle();
        return controller.get();
    }

    public static MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    public static NativeBridge bridge(MainActivity activity) {
        // The cast fails if the object registered under this name is not a NativeBridge.
        return (NativeBridge) shadowOf(activity.webView).getJavascriptInterface("MirelNative");
    }

    public static AssetWebViewClient client(MainActivity activity) {
        return (AssetWebViewClient) shadowOf(activity.webView).getWebViewClient();
    }

    /** The WebView reports the index page as loaded. */
    public static void pageReady(MainActivity activity) {
        // The client receives started before finished, in the order a real WebView reports them.
        client(activity).onPageStarted(activity.webView, INDEX, null);
        client(activity).onPageFinished(activity.webView, INDEX);
        idle();
    }

    /** The person accepts the privacy policy in the page. */
    public static void consent(MainActivity activity) {
        bridge(activity).setPrivacyConsent("accepted", POLICY);
        idle();
    }

    /** The device's active network reaches the internet over Wi-Fi, as on a phone. */
    public static void online(MainActivity activity) {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        // Wi-Fi with internet and validated capabilities are set only on the active network; other
        // networks are left unchanged.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** The instrumentation Android delivers lifecycle calls and new intents through. */
    public static Instrumentation instrumentation() {
        return ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
    }

    /** Waits for the work queued on the executor before now. */
    public static void drain(ExecutorService executor) throws Exception {
        // The empty task finishes after earlier work only if the executor runs tasks in submission
        // order, as a single-thread executor does; after 60 seconds get throws TimeoutException.
        executor.submit(() -> { }).get(60, TimeUnit.SECONDS);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The details of the events of this name that reached the page, oldest first. */
    public static List<JSONObject> events(String name) {
        List<JSONObject> found = new ArrayList<>();
        // Scripts that do not match the pattern are skipped.
        for (String script : PageScripts.scripts) {
            Matcher matcher = EVENT.matcher(script);
            try {
                // JSONTokener unescapes each quoted literal; group 1 becomes a string, which is
                // then parsed as the event's JSON object.
                if (matcher.find() && name.equals(new JSONTokener(matcher.group(2)).nextValue())) {
                    found.add(new JSONObject((String) new JSONTokener(matcher.group(1)).nextValue()));
                }
            } catch (org.json.JSONException e) {
                // A literal that does not parse fails the test instead of being skipped.
                throw new AssertionError(e);
            }
        }
        return found;
    }

    public static JSONObject lastEvent(String name) {
        List<JSONObject> found = events(name);
        // Null when no event of this name was recorded.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Records every script the app evaluates in the page. */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        public static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Recorded before delegating, so the list keeps the order in which the app sent
            // scripts.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
