/*
 * Keeps the WebView on the app's asset origin and serves everything it loads.
 * shouldInterceptRequest answers every request itself, never returning null: packaged files under
 * /assets/, a user-picked file once per token through /assets/open-file, and an empty 403 for
 * anything else. The URL overrides and onPageStarted keep the main frame on the index page, and
 * onPageFinished sets webReady and pushes state only once that index loads. Open-file tokens are
 * shared with MainActivity through importLock, pendingImports and activeTokens, and a dead
 * renderer gets its view destroyed and a restart dialog.
 */
package app.billing;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quasavex.rhino.viewer.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AssetWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AssetWebViewClient(MainActivity activity) { this.activity = activity; }

    /**
     * Empty-bodied 403 with no headers at all, so page script sees only the status and no error
     * code.
     */
    public static WebResourceResponse blockedResponse() {
        return new WebResourceResponse(
            "text/plain",
            "UTF-8",
            403,
            "Blocked",
            Collections.<String, String>emptyMap(),
            new ByteArrayInputStream(new byte[0])
        );
    }

    /**
     * The code goes in both the body and X-Quasavex-File-Error; the expose header lets page script
     * read that header on a cross-origin check.
     */
    public static WebResourceResponse errorResponse(int statusCode, String statusText, String errorCode) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Access-Control-Allow-Origin", "https://appassets.androidplatform.net");
        headers.put("Access-Control-Expose-Headers", "X-Quasavex-File-Error");
        headers.put("X-Quasavex-File-Error", errorCode);
        return new WebResourceResponse(
            "text/plain", "UTF-8", statusCode, statusText, headers,
            new ByteArrayInputStream(errorCode.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(
        WebView view,
        WebResourceRequest request
    ) {
        // Returning null would let WebView fetch the URL on its own, so even a null request gets
        // the 403.
        if (request == null) return blockedResponse();
        Uri uri = request.getUrl();
        if (!MainActivity.isAppAssetsUri(uri)) return blockedResponse();
        // Top-level navigation may only reach the index page; subresource requests elsewhere on
        // the asset origin pass this check.
        if (request.isForMainFrame() && !MainActivity.isAppIndexUri(uri)) {
            return blockedResponse();
        }
        Map<String, String> requestHeaders = request.getRequestHeaders();
        if (requestHeaders != null) {
            // Only the first Sec-Fetch-Dest header is examined, matched by case-insensitive name;
            // frame and iframe destinations are refused, and a request without the header is not
            // blocked by this loop.
            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                if (!"Sec-Fetch-Dest".equalsIgnoreCase(header.getKey())) continue;
                String dest = header.getValue();
                if ("frame".equalsIgnoreCase(dest)
                        || "iframe".equalsIgnoreCase(dest)) {
                    return blockedResponse();
                }
                break;
            }
        }
        String path = uri.getPath();
        if ("/assets/open-file".equals(path)) {
            // The feature gate comes before the token check, so a restricted user gets
            // commercial_restricted without the token being consumed.
            if (!CommercialAccess.isFeatureAllowed(
                    activity, "open-3dm", activity.isOnlineConsented())) {
                return errorResponse(403, "Forbidden", "commercial_restricted");
            }
            String token;
            // getQueryParameter throws on an opaque URI; that case is treated the same as a
            // missing token.
            try {
                token = uri.getQueryParameter("token");
            } catch (RuntimeException error) {
                token = null;
            }
            if (!MainActivity.isValidRecentId(token)) {
                return errorResponse(403, "Forbidden", "invalid_token");
            }
            ImportRequest importRequest;
            // A token is used once: taken out of the pending imports and marked active.
            synchronized (activity.importLock) {
                activity.pruneExpiredImports();
                importRequest = activity.pendingImports.remove(token);
                if (importRequest != null) {
                    activity.activeTokens.add(token);
                }
            }
            // Reached when the token isn't in pendingImports, for example because an earlier
            // request already removed it.
            if (importRequest == null) {
                return errorResponse(403, "Forbidden", "expired_token");
            }
            String failureCode;
            try {
                // resolveServedFile may throw FileServeException with its own status and code.
                File file = MainActivity.resolveServedFile(activity, importRequest);
                InputStream input = new FileInputStream(file);
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store");
                headers.put("X-Content-Type-Options", "nosniff");
                headers.put("Access-Control-Allow-Origin", "https://appassets.androidplatform.net");
                headers.put("Access-Control-Expose-Headers", "X-Quasavex-File-Error");
                headers.put("Content-Length", String.valueOf(file.length()));
                WebResourceResponse response = new WebResourceResponse(
                    importRequest.mimeType, null, 200, "OK", headers, input);
                // Success forgets the token; the failure branches below either forget it too or
                // hand it to scheduleImportRetry.
                MainActivity.forgetImport(activity, token);
                return response;
            } catch (FileServeException error) {
                MainActivity.forgetImport(activity, token);
                if (importRequest.persistent) {
                    MainActivity.discardRecent(activity, importRequest.id);
                }
                return errorResponse(error.statusCode, error.statusText, error.message);
            } catch (SecurityException error) {
                MainActivity.scheduleImportRetry(activity, token, importRequest);
                failureCode = "permission_lost";
            } catch (FileNotFoundException error) {
                MainActivity.scheduleImportRetry(activity, token, importRequest);
                failureCode = "file_missing";
            } catch (IOException | RuntimeException error) {
                MainActivity.scheduleImportRetry(activity, token, importRequest);
                return errorResponse(503, "Unavailable", "file_unavailable");
            }
            return errorResponse(410, "Gone", failureCode);
        }
        if (path == null || !path.startsWith("/assets/")) {
            return blockedResponse();
        }
        // For example /assets/js/app.js becomes js/app.js, read from the APK assets, and a bare
        // /assets/ maps to index.html.
        String relative = path.substring("/assets/".length());
        if (relative.isEmpty()) relative = "index.html";
        // Any path containing two dots in a row is refused, even when they sit inside a file name.
        if (relative.contains("..")) {
            return blockedResponse();
        }
        InputStream input;
        try {
            input = activity.getAssets().open(relative);
        } catch (IOException error) {
            return new WebResourceResponse(
                "text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Access-Control-Allow-Origin", "https://appassets.androidplatform.net");
        // Only index.html gets the content security policy and X-Frame-Options DENY: scripts may
        // use eval, WebAssembly and blob URLs, workers may come from blobs, and frames, plugins
        // and form submissions are denied.
        if ("index.html".equals(relative)) {
            headers.put(
                "Content-Security-Policy",
                "default-src 'self' blob: data:; " +
                "script-src 'self' 'unsafe-eval' 'wasm-unsafe-eval' blob:; " +
                "worker-src 'self' blob:; " +
                "style-src 'self' 'unsafe-inline'; " +
                "img-src 'self' blob: data:; " +
                "font-src 'self' data:; " +
                "connect-src 'self' blob:; " +
                "frame-src 'none'; frame-ancestors 'none'; " +
                "object-src 'none'; base-uri 'self'; form-action 'none'"
            );
            headers.put("X-Frame-Options", "DENY");
        }
        // MimeTypeMap may not know every extension; .wasm and .js get explicit types and any other
        // unknown one falls back to application/octet-stream.
        String extension = MimeTypeMap.getFileExtensionFromUrl(relative);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mime == null) {
            if (relative.endsWith(".wasm")) mime = "application/wasm";
            else if (relative.endsWith(".js")) mime = "text/javascript";
            else if (relative.endsWith(".3dm") || relative.endsWith(".3dmbak")) {
                mime = "application/octet-stream";
            } else {
                mime = "application/octet-stream";
            }
        }
        return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers, input);
    }

    @Override
    public boolean shouldOverrideUrlLoading(
        WebView view,
        WebResourceRequest request
    ) {
        // Returning true cancels the navigation: every subframe navigation is cancelled, and a
        // main-frame one proceeds only when it targets the index page.
        if (request == null || !request.isForMainFrame()) return true;
        return !MainActivity.isAppIndexUri(request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Same rule for the string-URL callback; a null or unparseable URL is cancelled.
        if (url == null) return true;
        try {
            return !MainActivity.isAppIndexUri(Uri.parse(url));
        } catch (RuntimeException error) {
            return true;
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // webReady is cleared at each page start so the activity stops treating the page as loaded
        // until onPageFinished sees the index again; a page other than the index is stopped
        // outright.
        activity.webReady = false;
        boolean allowed;
        try {
            allowed = url != null && MainActivity.isAppIndexUri(Uri.parse(url));
        } catch (RuntimeException error) {
            allowed = false;
        }
        if (!allowed) view.stopLoading();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        boolean current;
        try {
            current = url != null && MainActivity.isAppIndexUri(Uri.parse(url));
        } catch (RuntimeException error) {
            current = false;
        }
        // Only a finished index page counts; webReady is set before the calls that push insets,
        // network state, entitlements, online and usage checks, pending imports and the invite
        // code.
        if (current) {
            activity.webReady = true;
            MainActivity.pushSafeAreaInsets(activity);
            MainActivity.pushNetworkState(activity);
            activity.refreshCommercialAccess();
            BillingManager.refreshEntitlements(activity, true, false);
            activity.startOnlineCheck(false);
            activity.startUsageReport(false);
            activity.postPendingImports();
            activity.deliverInviteCode();
        }
    }

    @Override
    public boolean onRenderProcessGone(
        WebView view,
        RenderProcessGoneDetail detail
    ) {
        // Returning true tells WebView the crash was handled so the app process survives; the dead
        // view is then dropped from the activity, detached, stripped of its MirelNative bridge and
        // destroyed.
        activity.webReady = false;
        if (activity.webView == view) {
            activity.webView = null;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.removeJavascriptInterface("MirelNative");
        view.destroy();
        // Shown only while the activity is alive and not cancelable; its single button runs
        // DialogClickListener action 0, which restarts the activity.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            new AlertDialog.Builder(activity)
                .setTitle("模型显示已中断")
                .setMessage("显示进程已退出，可能与内存压力或解析异常有关。本次未保存的查看状态可能丢失，原3DM文件未改写。返回主页后可关闭后台应用再重新选择文件，不会自动反复加载。")
                .setCancelable(false)
                .setPositiveButton("返回主页", new DialogClickListener(this, 0))
                .show();
        }
        return true;
    }
}
