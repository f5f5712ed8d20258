/*
 * Builds the JSON strings the page receives about access, notices and the network, and supplies
 * small helpers used elsewhere in billing. accessStateJson and restrictedResultJson both go
 * through accessState, which joins the consent-gated free features with the commerce state from
 * BillingCache. fetchOnlineNotice compares the activity's generation before and after its network
 * call, so a superseded check returns null. createEntitlementCache turns entitlement periods into
 * per-plan end times. markEntitlementCacheBlocked orders its updates to the static blocked flag
 * and its persisted copy so that the cache never looks unblocked early.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;

import com.quasavex.rhino.viewer.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the page's view of commercial access, the online notice, the network state,
 * the integrity gate's digests and the cached entitlement periods behind the expiry reminder.
 */
public final class CommercialAccess {
    /**
     * A plain, unencrypted preferences file that holds only the persisted blocked flag.
     */
    private static final String ACCESS_PREFS = "mirel_commercial_access_v1";
    /**
     * Used both as the fetch path and as the test in isNoticeServiceConfigured.
     */
    private static final String NOTICE_ENDPOINT = "/notices/current";
    /**
     * Only periods named with one of these ids are considered; any other name is ignored.
     */
    private static final String[] PLAN_IDS = {"field", "professional"};

    /**
     * Raised while the persisted entitlement cache is being replaced; BillingCache treats the
     * entitlements as blocked while it is set.
     */
    public static volatile boolean entitlementCacheBlocked;

    /**
     * No instances; every member is static.
     */
    private CommercialAccess() {
    }

    /**
     * The two native features, "open-3dm" and "recent-files", are free and need only the online
     * consent; any other id is never allowed here.
     */
    public static boolean isFeatureAllowed(MainActivity activity, String featureId, boolean consented) {
        // Example: ("recent-files", true) is allowed, while ("recent-files", false) is not, and
        // neither is any other id.
        return consented && ("open-3dm".equals(featureId) || "recent-files".equals(featureId));
    }

    /**
     * Shared by both public builders; it leaves out "ok" so each caller can add its own outcome
     * fields.
     */
    private static JSONObject accessState(MainActivity activity, boolean consented) throws JSONException {
        JSONObject features = new JSONObject();
        features.put("open-3dm", isFeatureAllowed(activity, "open-3dm", consented));
        features.put("recent-files", isFeatureAllowed(activity, "recent-files", consented));
        JSONObject state = new JSONObject();
        state.put("consented", consented);
        state.put("features", features);
        // The commerce part comes from BillingCache and is nested as its own object.
        state.put("commerce", BillingCache.resolveCommerceState(activity).toJson());
        return state;
    }

    /**
     * The page's view of access: consent, the free features' allowance and the commerce state
     * resolved from the verified cache. A failure gives a fixed error object.
     */
    public static String accessStateJson(MainActivity activity, boolean consented) {
        try {
            JSONObject state = accessState(activity, consented);
            state.put("ok", true);
            return state.toString();
        } catch (JSONException | RuntimeException error) {
            // A fixed literal needs no JSON building, so the page still receives parseable JSON
            // when building failed.
            return "{\"ok\":false,\"code\":\"commercial_access_state_error\"}";
        }
    }

    /**
     * An ok:false result with the code and message, carrying the current access state under
     * "access" so the page can redraw its gates.
     */
    public static String restrictedResultJson(MainActivity activity, String code, String message) {
        try {
            JSONObject result = new JSONObject();
            result.put("ok", false);
            result.put("code", code);
            result.put("message", message);
            // Consent is read from the activity at call time rather than passed in, unlike
            // accessStateJson.
            result.put("access", accessState(activity, activity.isOnlineConsented()));
            return result.toString();
        } catch (JSONException | RuntimeException error) {
            // Without the access object, the page still gets the code and message.
            return MainActivity.resultJson(false, code, message);
        }
    }

    /**
     * The notice is served by the commerce host; the service counts as configured while its
     * endpoint is a path CommerceClient accepts.
     */
    public static boolean isNoticeServiceConfigured() {
        return CommerceClient.isAcceptedEndpoint(NOTICE_ENDPOINT);
    }

    /**
     * Fetches the current notice for the check held in {@code check} (its entries are the
     * NoticeCheckTask, its version the generation the check started under). A check superseded
     * before or during the fetch gives null, which NoticeCheckTask drops. Otherwise the result is
     * ok with notice_available and the notice, ok with no_notice, or an ok:false error.
     */
    public static String fetchOnlineNotice(MainActivity activity, EntryList check) {
        long generation = check.version;
        // A check that has already been superseded makes no network request at all.
        if (!activity.isCurrentGeneration(generation)) {
            return null;
        }
        String result;
        try {
            // A blocking network call, so this method must run off the main thread.
            JSONObject response = CommerceClient.sendWithRetry("GET", NOTICE_ENDPOINT, null);
            JSONObject notice = response.optJSONObject("notice");
            String title = notice == null ? "" : notice.optString("title", "");
            String body = notice == null ? "" : notice.optString("body", "");
            // A notice counts as present when either title or body is non-empty; e.g. an empty
            // title with body "x" is available and uses the generic message.
            if (notice == null || (title.isEmpty() && body.isEmpty())) {
                result = MainActivity.resultJson(true, "no_notice", "暂无新的在线公告");
            } else {
                JSONObject item = new JSONObject();
                item.put("id", notice.optString("id", ""));
                item.put("title", title);
                item.put("body", body);
                // published_at goes through BillingCache.parseTimestamp; a missing field passes
                // null to it.
                item.put("publishedAt", BillingCache.parseTimestamp(notice.optString("published_at", null)));
                JSONObject json = new JSONObject();
                json.put("ok", true);
                json.put("code", "notice_available");
                json.put("message", title.isEmpty() ? "有新的在线公告" : title);
                json.put("notice", item);
                result = json.toString();
            }
        } catch (CommerceException error) {
            // Server refusals pass their own user message to the page; transport and parse
            // failures get fixed codes.
            result = MainActivity.resultJson(false, "notice_failed", error.userMessage);
        } catch (IOException error) {
            result = MainActivity.resultJson(false, "network_unavailable", "无法连接在线公告服务，请稍后重试");
        } catch (JSONException error) {
            result = MainActivity.resultJson(false, "notice_invalid", "在线公告格式无效");
        }
        // Checked again after the network call, since the generation may have moved on during the
        // fetch.
        return activity.isCurrentGeneration(generation) ? result : null;
    }

    /**
     * Each link in the chain may be absent; null at any step means no usable network.
     */
    private static NetworkCapabilities activeCapabilities(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) {
            return null;
        }
        Network network = manager.getActiveNetwork();
        return network == null ? null : manager.getNetworkCapabilities(network);
    }

    /**
     * True when the active network offers internet access; a missing service, network or
     * capability set, or any error, counts as offline.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            NetworkCapabilities capabilities = activeCapabilities(context);
            // Only the internet capability is required, so a network that is not yet validated
            // still counts as available.
            return capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException error) {
            return false;
        }
    }

    /**
     * The active network as the page sees it: online, validated, type (wifi, cellular, ethernet,
     * other or none) and metered.
     */
    public static String networkStatusJson(Context context) {
        try {
            NetworkCapabilities capabilities = activeCapabilities(context);
            boolean online = capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // Transports are tested in this order, so a network reporting both Wi-Fi and cellular
            // reads as wifi.
            String type = capabilities == null ? "none"
                    : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                    : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                    : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                    : "other";
            JSONObject json = new JSONObject();
            json.put("ok", true);
            json.put("online", online);
            json.put("validated", capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
            json.put("type", type);
            // Metered means the not-metered capability is absent; with no network at all, metered
            // is false.
            json.put("metered", capabilities != null
                    && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
            return json.toString();
        } catch (JSONException | RuntimeException error) {
            return "{\"ok\":false,\"code\":\"network_state_unavailable\"}";
        }
    }

    /**
     * Two hex digits per byte, either case. Null, an odd length or a non-hex digit throws
     * IllegalArgumentException.
     */
    public static byte[] hexToBytes(String hex) {
        // An empty string passes and yields an empty array.
        if (hex == null || hex.length() % 2 != 0) {
            throw new IllegalArgumentException("invalid hex length");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit gives -1 for anything that is not a radix-16 digit, which the next
            // check catches.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("invalid hex digit");
            }
            // Example: "0aFf" gives 0x0a from 0 and 10, then 0xff from 15 and 15, stored as the
            // byte -1.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * The app's current signers: signingInfo's APK signers on API 28+, the legacy signatures
     * before. An empty array when the package manager reports none.
     */
    public static Signature[] signingCertificates(Context context) throws PackageManager.NameNotFoundException {
        PackageManager manager = context.getPackageManager();
        Signature[] signers;
        // Signing certificates need API 28; earlier releases only have the legacy signatures flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = info == null ? null : info.signingInfo;
            // getApkContentsSigners gives the signers of the installed APK's contents.
            signers = signingInfo == null ? null : signingInfo.getApkContentsSigners();
        } else {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            signers = info == null ? null : info.signatures;
        }
        // Never returns null, so callers can loop over the result directly.
        return signers == null ? new Signature[0] : signers;
    }

    /**
     * Reads the stream to its end and returns its SHA-256; the caller closes the stream.
     */
    public static byte[] sha256Digest(InputStream input) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The buffer size only sets how much is read per call, not the digest.
        byte[] buffer = new byte[8192];
        int read;
        // A read of zero bytes just loops again; only -1 ends the loop.
        while ((read = input.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        return digest.digest();
    }

    public static int dpToPx(Context context, int dp) {
        // Example: 16 dp at density 2.625 is 42.0, which rounds to 42 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Lowercase hex SHA-256 of "ANDROID_ID:package", stable for this app on this device and
     * needing no permission. A missing ANDROID_ID hashes as the empty string.
     */
    public static String deviceBindingHash(Context context) throws NoSuchAlgorithmException {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Example: an ANDROID_ID of "abc" and a package of "p.q" hash the UTF-8 text "abc:p.q".
        String value = (androidId == null ? "" : androidId) + ':' + context.getPackageName();
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // The mask after the shift drops sign extension: the byte -1 gives 15 for each nibble,
            // so "ff"; forDigit emits lowercase.
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /**
     * Fails closed: blocking raises the in-memory flag before the persisted one is written, and
     * unblocking lowers it only after the persisted flag was committed. Returns whether the
     * commit succeeded.
     */
    public static boolean markEntitlementCacheBlocked(Context context, boolean blocked) {
        if (blocked) {
            // Raised before anything else, so readers treat the cache as blocked even if the write
            // below fails or context is null.
            entitlementCacheBlocked = true;
        }
        if (context == null) {
            // With a null context, an unblock request changes nothing and reports false.
            return false;
        }
        boolean written;
        try {
            SharedPreferences prefs = context.getSharedPreferences(ACCESS_PREFS, Context.MODE_PRIVATE);
            // commit writes synchronously and reports success, which the unblock path depends on.
            written = prefs.edit().putBoolean("entitlement_cache_blocked_v1", blocked).commit();
        } catch (RuntimeException error) {
            written = false;
        }
        // A failed unblock write leaves the flag raised.
        if (!blocked && written) {
            entitlementCacheBlocked = false;
        }
        return written;
    }

    /**
     * Builds the reminder snapshot: version is evaluatedAt (the reminder's "now"), and entries hold
     * at most one KeyedTime per plan with the end of the plan's period that contains evaluatedAt.
     * Periods of the same plan that touch or overlap it extend that end. A plan with no current
     * period, or whose current span reaches a lifetime period (expiresAt 0), gets no entry;
     * periods with no start time (0) never count. Entries are sorted by end time.
     */
    public static EntryList createEntitlementCache(long evaluatedAt, ArrayList<TimedEntry> periods) {
        // Sorted on a copy, so the caller's list keeps its order.
        ArrayList<TimedEntry> sorted = new ArrayList<>(periods);
        Collections.sort(sorted, new SortKeyComparator(0));
        ArrayList<KeyedTime> entries = new ArrayList<>();
        for (String plan : PLAN_IDS) {
            long end = 0;
            // The span logic reads periods in the order SortKeyComparator(0) gives; a later period
            // extends the span only when it starts at or before the current end.
            for (TimedEntry period : sorted) {
                // Periods of other plans, and those with no start (0 or negative), are skipped.
                if (!plan.equals(period.name) || period.timestamp <= 0) {
                    continue;
                }
                // A lifetime period is treated as ending at Long.MAX_VALUE, so any span reaching
                // it can never end.
                long periodEnd = period.expiresAt <= 0 ? Long.MAX_VALUE : period.expiresAt;
                if (end == 0) {
                    // Start is inclusive and end exclusive: a period starting exactly at
                    // evaluatedAt counts, and one ending exactly then does not.
                    if (period.timestamp <= evaluatedAt && periodEnd > evaluatedAt) {
                        end = periodEnd;
                    }
                } else if (period.timestamp <= end) {
                    // Example for evaluatedAt 100 and periods [50,120], [120,200], [300,400]: the
                    // first sets end 120, the second touches it and extends it to 200, and the
                    // third starts after 200 and is ignored, so the entry is 200.
                    end = Math.max(end, periodEnd);
                }
            }
            // End 0 means no current period; Long.MAX_VALUE means the span reached a lifetime
            // period, so no expiry is reminded.
            if (end > 0 && end != Long.MAX_VALUE) {
                entries.add(new KeyedTime(plan, end));
            }
        }
        // Re-sorted after the loop, because entries were added in plan order.
        Collections.sort(entries, new SortKeyComparator(1));
        return new EntryList(evaluatedAt, entries);
    }

    /**
     * Only https cashier pages of the provider's payment service: Alipay's WAP gateway
     * (openapi.alipay.com, mclient.alipay.com) for "alipay", WeChat Pay H5 (wx.tenpay.com) for
     * "wechat". User info, an explicit port, a fragment or an unparsable URL is refused.
     */
    public static boolean isTrustedPaymentUrl(String provider, String url) {
        if (url == null) {
            return false;
        }
        URI uri;
        try {
            // The single-argument URI constructor throws on strings it cannot parse, and those are
            // refused.
            uri = new URI(url);
        } catch (URISyntaxException error) {
            return false;
        }
        String host = uri.getHost();
        if (!"https".equals(uri.getScheme()) || host == null || !host.equals(uri.getRawAuthority())
                || uri.getRawUserInfo() != null || uri.getPort() != -1 || uri.getRawFragment() != null) {
            return false;
        }
        if ("alipay".equals(provider)) {
            return "openapi.alipay.com".equals(host) || "mclient.alipay.com".equals(host);
        }
        // An unknown provider gets false whatever the URL.
        return "wechat".equals(provider) && "wx.tenpay.com".equals(host);
    }

    /**
     * Banner text for a plan's coming expiry, e.g. "行业专业版剩余 2 天 3 小时"; less than an hour
     * reads "剩余不足 1 小时".
     */
    public static String formatRemainingLease(KeyedTime entry, long now) {
        // An unknown plan key falls back to a generic label.
        String plan = "professional".equals(entry.key) ? "行业专业版"
                : "field".equals(entry.key) ? "现场协作版" : "会员权益";
        // Ends already past clamp to zero and read as under one hour.
        long remaining = Math.max(0L, entry.time - now);
        long days = remaining / 86400000L;
        // Example: 183,600,000 ms left gives 2 days with 10,800,000 ms over, that is 3 hours.
        long hours = remaining % 86400000L / 3600000L;
        if (days == 0 && hours == 0) {
            return plan + "剩余不足 1 小时";
        }
        // A zero part is omitted: exactly one day reads "剩余 1 天" with no hours part.
        return plan + "剩余" + (days > 0 ? " " + days + " 天" : "") + (hours > 0 ? " " + hours + " 小时" : "");
    }
}
