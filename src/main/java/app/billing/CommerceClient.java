/*
 * Sends JSON requests over HTTPS to one commerce host under /3dm/api/v1 and returns the parsed
 * body or throws a CommerceException. sendRequest checks the endpoint twice, refuses to follow
 * redirects, accepts only JSON content, and caps the body size. For non-2xx replies it builds the
 * exception from the server's error object. sendWithRetry wraps sendRequest with one extra attempt
 * after an I/O failure. The instance methods add installation credentials to the payload and then
 * take the single-attempt or the retrying path.
 */
package app.billing;

import android.content.Context;

import com.quasavex.rhino.viewer.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class CommerceClient {
    /**
     * 64 * 1024 = 65536 bytes, enforced while the body is being read.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    // Holds the application context, or a file for the file-based constructor.
    public final Object target;

    /**
     * The application context is kept rather than the activity, so the client can outlive the
     * screen.
     */
    public CommerceClient(MainActivity activity) {
        this.target = activity.getApplicationContext();
    }

    /**
     * A null payload sends no body, which is how the catalog GET is made.
     */
    public static JSONObject sendRequest(String method, String endpoint, JSONObject payload) throws CommerceException, IOException, JSONException {
        if (!isAcceptedEndpoint(endpoint)) {
            throw new MalformedURLException("commerce endpoint rejected");
        }
        // Example: "/catalog" becomes "/3dm/api/v1/catalog".
        String endpoint2 = "/3dm/api/v1" + endpoint;
        URL url = new URL("https", "commerce.example", endpoint2);
        // Only plain HTTPS requests to the fixed host are allowed.
        if (!("https".equals(url.getProtocol()) && "commerce.example".equals(url.getHost()) && url.getPort() == -1 && url.getUserInfo() == null && url.getQuery() == null && url.getRef() == null)) {
            throw new MalformedURLException("commerce endpoint rejected");
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            // Redirects are not followed, so a 3xx arrives here as a status and is rejected below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(9000);
            connection.setReadTimeout(12000);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (payload != null) {
                // The fixed length uses the UTF-8 byte count, which differs from the character
                // count for Chinese text.
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int statusCode = connection.getResponseCode();
            if (statusCode >= 300 && statusCode < 400) {
                throw new CommerceException(statusCode, "redirect_rejected", "支付服务器返回了不安全的跳转");
            }
            String contentType = connection.getContentType();
            // The prefix check is case-insensitive, so "application/json; charset=utf-8" passes;
            // error responses must also be JSON.
            if (contentType == null || !contentType.toLowerCase(Locale.ROOT).startsWith("application/json")) {
                throw new CommerceException(statusCode, "invalid_response_type", "支付服务器响应格式无效");
            }
            // Only 2xx bodies come from the input stream; other codes use the error stream, which
            // can be null.
            InputStream stream = statusCode >= 200 && statusCode < 300 ? connection.getInputStream() : connection.getErrorStream();
            if (stream == null) {
                throw new CommerceException(statusCode, "empty_response", "支付服务器未返回结果");
            }
            try (InputStream input = stream) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                int total = 0;
                while ((read = input.read(chunk)) != -1) {
                    total += read;
                    // The total is checked before writing: a 65536-byte body is accepted and 65537
                    // throws, reporting 502 whatever the real status was.
                    if (total > MAX_RESPONSE_BYTES) {
                        throw new CommerceException(502, "response_too_large", "支付服务器响应过大");
                    }
                    output.write(chunk, 0, read);
                }
                // A malformed body throws JSONException, which is not an IOException, so
                // sendWithRetry does not retry it.
                JSONObject json = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                if (statusCode >= 200 && statusCode < 300) {
                    return json;
                }
                JSONObject error = json.optJSONObject("error");
                // If an error object exists but lacks a code or message, optString yields an empty
                // string.
                String code = error == null ? "commerce_request_failed" : error.optString("code");
                String message = error == null ? "支付服务暂时不可用，请稍后重试" : error.optString("message");
                throw new CommerceException(statusCode, code, message);
            }
        } finally {
            // Runs on every path, including thrown exceptions.
            connection.disconnect();
        }
    }

    public static boolean isAcceptedEndpoint(String endpoint) {
        // Rejects null and relative paths, parent segments, query or fragment markers and
        // backslashes before the path is joined to the base.
        return endpoint != null && endpoint.startsWith("/") && !endpoint.contains("..") && !endpoint.contains("?") && !endpoint.contains("#") && !endpoint.contains("\\");
    }

    // Retries once on I/O failures; server-reported errors are not retried.
    public static JSONObject sendWithRetry(String method, String endpoint, JSONObject payload) throws CommerceException, IOException, JSONException {
        IOException failure = null;
        // Two attempts in total; the second I/O failure is the one rethrown, while
        // CommerceException stops the loop at once.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                return sendRequest(method, endpoint, payload);
            } catch (CommerceException e) {
                throw e;
            } catch (IOException e2) {
                failure = e2;
            }
        }
        if (failure == null) {
            failure = new IOException("safe request failed");
        }
        throw failure;
    }

    public final JSONObject commitMembershipRestore(String restoreToken) throws CommerceException, IOException, JSONException {
        return postAuthenticatedWithRetry("/membership-restores/commit", new JSONObject().put("restore_token", restoreToken));
    }

    public final JSONObject confirmPhoneVerification(String challengeId, String code) throws CommerceException, IOException, JSONException {
        return postAuthenticated("/phone-verifications/confirm", new JSONObject().put("challenge_id", challengeId).put("code", code));
    }

    /**
     * Order creation uses the single-attempt path, as do the verification and confirmation calls,
     * while the status and commit calls retry.
     */
    public final JSONObject createOrder(String planCode, String billingCycle, String provider, String clientRequestId) throws CommerceException, IOException, JSONException {
        return postAuthenticated("/payments/orders", new JSONObject().put("plan_code", planCode).put("billing_cycle", billingCycle).put("provider", provider).put("client_request_id", clientRequestId));
    }

    public final JSONObject getEntitlementStatus() throws CommerceException, NoSuchAlgorithmException, IOException, JSONException {
        return postAuthenticatedWithRetry("/entitlements/status", new JSONObject().put("device_binding_hash", CommercialAccess.deviceBindingHash((Context) target)));
    }

    public final JSONObject getOrderStatus(String orderId) throws CommerceException, IOException, JSONException {
        // The id must be "A" followed by exactly 31 lowercase hex digits; anything else fails with
        // 400 before a request is made, and nothing else can reach the URL path.
        if (!orderId.matches("A[0-9a-f]{31}")) {
            throw new CommerceException(400, "invalid_order", "订单编号无效");
        }
        return postAuthenticatedWithRetry("/payments/orders/" + orderId + "/status", new JSONObject());
    }

    /**
     * Adds installation_id and installation_token to the caller's payload in place; if no
     * credentials are available it throws 503 without a network call.
     */
    public final JSONObject postAuthenticated(String endpoint, JSONObject payload) throws CommerceException, IOException, JSONException {
        EncryptedPrefs credentials = FreeInstallation.ensureInstallation((Context) target);
        if (credentials == null) {
            throw new CommerceException(503, "installation_credentials_unavailable", "安装凭证暂时不可用");
        }
        payload.put("installation_id", credentials.alias);
        payload.put("installation_token", (String) credentials.prefs);
        return sendRequest("POST", endpoint, payload);
    }

    /**
     * Same credential handling as postAuthenticated, but sent through the retrying path.
     */
    public final JSONObject postAuthenticatedWithRetry(String endpoint, JSONObject payload) throws CommerceException, IOException, JSONException {
        EncryptedPrefs credentials = FreeInstallation.ensureInstallation((Context) target);
        if (credentials == null) {
            throw new CommerceException(503, "installation_credentials_unavailable", "安装凭证暂时不可用");
        }
        payload.put("installation_id", credentials.alias);
        payload.put("installation_token", (String) credentials.prefs);
        return sendWithRetry("POST", endpoint, payload);
    }

    public final JSONObject verifyMembershipRestore(String challengeId, String code) throws CommerceException, IOException, JSONException {
        return postAuthenticated("/membership-restores/verify", new JSONObject().put("challenge_id", challengeId).put("code", code));
    }

    /**
     * Here target is a File; the static request methods do not use target, but the instance
     * methods cast it to Context.
     */
    public CommerceClient(File file) {
        this.target = file;
    }
}
