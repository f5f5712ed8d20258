/*
 * Counts anonymous usage events in a private SharedPreferences file and uploads them in batches
 * over HTTPS. recordEvent adds to a pending map of event|outcome|duration counts.
 * sendPendingEvents either retries the in-flight batch or turns the pending map into a new batch
 * with a UUID, then posts it. A 2xx reply lets markBatchSucceeded drop that batch; any other
 * outcome keeps it for a retry. LOCK guards every read-modify-write of the preferences, while the
 * request itself runs outside the lock.
 */
package app.billing;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.quasavex.rhino.viewer.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UsageReporter {
    /**
     * These are the preference file and its keys: pending counts, the in-flight batch and its id,
     * and the last attempt and last success times in epoch milliseconds.
     */
    private static final String STORE = "quasavex_anonymous_usage_events_v1";
    private static final String PENDING = "pending_counts_v1";
    private static final String INFLIGHT = "inflight_counts_v1";
    private static final String BATCH = "inflight_batch_id_v1";
    private static final String ATTEMPT = "last_attempt_at_v1";
    private static final String SUCCESS = "last_success_at_v1";
    private static final String ENDPOINT =
        "https://usage.example/3dm/api/v1/anonymous-usage/events";
    private static final String CONSENT = "2026-09-15-v5";
    /**
     * An in-flight batch is retried at most every 15 minutes, and a new batch starts at most 12
     * hours after the last success, unless force is set.
     */
    private static final long RETRY_MS = 15L * 60L * 1000L;
    private static final long UPLOAD_MS = 12L * 60L * 60L * 1000L;
    /**
     * Caps distinct keys per count map and events per upload.
     */
    private static final int MAX_ROWS = 96;
    private static final int NETWORK_MS = 6000;
    /**
     * Held by each method here that changes the preference file, so recording, batching and
     * clearing never interleave.
     */
    public static final Object LOCK  = new Object();
    /**
     * Allowed values for the three key parts. recordEvent rejects other values, and buildEvents
     * filters them again before upload.
     */
    public static final HashSet<String> EVENTS = new HashSet<>(Arrays.asList(
        "app_session", "model_open", "recent_reopen", "view_navigation",
        "layer_tools", "object_selection", "isolation", "measurement",
        "annotation", "screenshot_share", "professional_edit",
        "share_prompt"
    ));
    public static final HashSet<String> OUTCOMES = new HashSet<>(Arrays.asList(
        "used", "shown", "dismissed", "launched", "success", "cancelled",
        "invalid_file", "resource_limit", "unavailable", "error"
    ));
    public static final HashSet<String> DURATIONS = new HashSet<>(Arrays.asList(
        "na", "lt_1s", "1_3s", "3_10s", "10_30s", "30_90s", "ge_90s"
    ));

    /**
     * Returns whether the incremented count was committed. For example, model_open, success, 1_3s
     * is stored under model_open|success|1_3s. An unknown value or a null activity gives false.
     */
    public static boolean recordEvent(
        MainActivity activity, String event, String outcome, String duration
    ) {
        if (
            activity == null || !EVENTS.contains(event) ||
            !OUTCOMES.contains(outcome) || !DURATIONS.contains(duration)
        ) return false;
        String key = event + "|" + outcome + "|" + duration;
        synchronized (LOCK) {
            SharedPreferences store = activity.getSharedPreferences(
                STORE, Context.MODE_PRIVATE
            );
            JSONObject counts = readCounts(store, PENDING);
            // Once 96 keys exist, a new key is dropped, but existing keys keep counting.
            if (!counts.has(key) && counts.length() >= MAX_ROWS) return false;
            // Counts stop at 1000.
            int next = Math.min(1000, counts.optInt(key, 0) + 1);
            try {
                counts.put(key, next);
            } catch (JSONException error) {
                return false;
            }
            // commit writes synchronously, so the result reports whether the count reached
            // storage.
            return store.edit().putString(PENDING, counts.toString()).commit();
        }
    }

    /**
     * Sends at most one batch per call: the in-flight one if present, otherwise the pending
     * counts. force skips the time limits but not that order.
     */
    public static void sendPendingEvents(MainActivity activity, boolean force) {
        if (activity == null) return;
        long now = System.currentTimeMillis();
        JSONObject counts;
        String batch;
        synchronized (LOCK) {
            SharedPreferences store = activity.getSharedPreferences(
                STORE, Context.MODE_PRIVATE
            );
            counts = readCounts(store, INFLIGHT);
            batch = store.getString(BATCH, "");
            // While a batch is in flight, new pending counts are not merged into it.
            if (counts.length() > 0) {
                long last = store.getLong(ATTEMPT, 0L);
                // A negative gap, as after the clock moves back, counts as expired. An attempt
                // made 10 minutes ago is under 15 minutes, so this call returns without retrying.
                if (!force && last > 0L && now - last >= 0L && now - last < RETRY_MS) {
                    return;
                }
                boolean valid = false;
                // A stored id is reused only if it round-trips through UUID unchanged, so every
                // retry of a batch carries the same batch_id.
                if (batch != null && !batch.isEmpty()) {
                    try {
                        valid = UUID.fromString(batch).toString().equals(batch);
                    } catch (IllegalArgumentException ignored) {
                        // 格式非法的批次号视为无效，重新生成。
                    }
                }
                if (!valid) {
                    batch = UUID.randomUUID().toString();
                }
                if (!store.edit()
                    .putString(BATCH, batch)
                    .putLong(ATTEMPT, now)
                    .commit()) return;
            } else {
                long last = store.getLong(SUCCESS, 0L);
                if (!force && last > 0L && now - last >= 0L && now - last < UPLOAD_MS) {
                    return;
                }
                // The counts move to in-flight and pending is reset in a single commit, so events
                // recorded during the upload start a fresh pending map. If the commit fails,
                // nothing is sent.
                counts = readCounts(store, PENDING);
                if (counts.length() == 0) return;
                batch = UUID.randomUUID().toString();
                if (!store.edit()
                    .putString(INFLIGHT, counts.toString())
                    .putString(BATCH, batch)
                    .putString(PENDING, "{}")
                    .putLong(ATTEMPT, now)
                    .commit()) return;
            }
        }
        // Without installation credentials, the batch stays in flight for a later retry.
        EncryptedPrefs installation = FreeInstallation.ensureInstallation(activity);
        if (installation == null) return;
        HttpsURLConnection connection = null;
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                activity.getPackageName(), 0
            );
            JSONObject body = new JSONObject();
            body.put("schema_version", 1);
            body.put("batch_id", batch);
            body.put("installation_id", installation.alias);
            body.put("installation_token", (String) installation.prefs);
            body.put("consent_version", CONSENT);
            body.put(
                "app_version", packageInfo.versionName == null ? "unknown"
                    : packageInfo.versionName
            );
            body.put("app_version_code", packageInfo.versionCode);
            body.put("platform", "android");
            body.put("channel", "official");
            // Only a coarse API band is sent: API 30 gives 29_30, and API 35 gives 34_plus.
            body.put(
                "os_api_band", Build.VERSION.SDK_INT <= 28 ? "26_28"
                    : Build.VERSION.SDK_INT <= 30 ? "29_30"
                    : Build.VERSION.SDK_INT <= 33 ? "31_33" : "34_plus"
            );
            body.put("memory_band", memoryBand(activity));
            String screen = "unknown";
            try {
                screen = activity.getResources().getConfiguration()
                    .smallestScreenWidthDp >= 600 ? "tablet" : "phone";
            } catch (RuntimeException ignored) {
                // 设备配置不可读时仍允许匿名计数上传，只降级为未知尺寸类别。
            }
            body.put("screen_class", screen);
            body.put("events", buildEvents(counts));
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpsURLConnection)
                new URL(ENDPOINT).openConnection();
            // Redirects are not followed, so the body goes only to ENDPOINT.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(NETWORK_MS);
            connection.setReadTimeout(NETWORK_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty(
                "Content-Type", "application/json; charset=utf-8"
            );
            connection.setRequestProperty("Accept", "application/json");
            // The length is the UTF-8 byte count, which matches the bytes written below.
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream output = connection.getOutputStream();
            try {
                output.write(bytes);
                output.flush();
            } finally {
                output.close();
            }
            int status = connection.getResponseCode();
            // If reading the reply throws, the catch skips markBatchSucceeded even on a 2xx
            // status, and the batch stays in flight.
            drainResponse(connection, status);
            if (status >= 200 && status < 300) {
                markBatchSucceeded(activity, batch, now);
            }
        } catch (Exception ignored) {
            // 上传失败时保留在途批次，留待下次重试。
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Removes every key, including the batch and both timestamps, so the next send waits on
     * neither time limit.
     */
    public static void clearUsageEvents(MainActivity activity) {
        if (activity == null) return;
        synchronized (LOCK) {
            activity.getSharedPreferences(STORE, Context.MODE_PRIVATE)
                .edit().clear().commit();
        }
    }

    /**
     * Clears the batch and records the success time only if the stored id still equals the one
     * that was sent. If the store was cleared or replaced during the upload, nothing changes.
     */
    public static void markBatchSucceeded(
        MainActivity activity, String batch, long now
    ) {
        synchronized (LOCK) {
            SharedPreferences store = activity.getSharedPreferences(
                STORE, Context.MODE_PRIVATE
            );
            if (batch.equals(store.getString(BATCH, ""))) {
                store.edit()
                    .remove(INFLIGHT)
                    .remove(BATCH)
                    .putLong(SUCCESS, now)
                    .commit();
            }
        }
    }

    /**
     * Reads and discards up to 2048 bytes of the reply, using the error stream for non-2xx
     * statuses.
     */
    public static void drainResponse(
        HttpsURLConnection connection, int status
    ) throws IOException {
        InputStream input = status >= 200 && status < 300
            ? connection.getInputStream() : connection.getErrorStream();
        if (input == null) return;
        try {
            byte[] buffer = new byte[256];
            int total = 0;
            while (total < 2048) {
                // Near the limit the read shrinks: with 1900 bytes already read, only min(256,
                // 148) = 148 more are requested.
                int read = input.read(
                    buffer, 0, Math.min(buffer.length, 2048 - total)
                );
                if (read < 0) break;
                total += read;
            }
        } finally {
            input.close();
        }
    }

    public static JSONArray buildEvents(JSONObject counts) throws JSONException {
        JSONArray events = new JSONArray();
        for (Iterator<String> keys = counts.keys();
            keys.hasNext() && events.length() < MAX_ROWS;) {
            String key = keys.next();
            // The -1 limit keeps trailing empty parts, so model_open|used| splits into three parts
            // and then fails the duration check.
            String[] parts = key.split("\\|", -1);
            if (parts.length != 3 ||
                !EVENTS.contains(parts[0]) ||
                !OUTCOMES.contains(parts[1]) ||
                !DURATIONS.contains(parts[2])) continue;
            // A missing or non-numeric count becomes 1, and values are clamped to the range 1 to
            // 1000. For example, 0 becomes 1 and 5000 becomes 1000.
            int count = Math.max(1, Math.min(1000, counts.optInt(key, 1)));
            JSONObject event = new JSONObject();
            event.put("event_id", parts[0]);
            event.put("outcome", parts[1]);
            event.put("duration_bucket", parts[2]);
            event.put("count", count);
            events.put(event);
        }
        return events;
    }

    /**
     * Returns an empty map when the key is missing or its content fails to parse.
     */
    public static JSONObject readCounts(SharedPreferences store, String name) {
        try {
            return new JSONObject(store.getString(name, "{}"));
        } catch (JSONException | RuntimeException ignored) {
            return new JSONObject();
        }
    }

    public static String memoryBand(MainActivity activity) {
        try {
            ActivityManager manager = (ActivityManager) activity.getSystemService(
                Context.ACTIVITY_SERVICE
            );
            if (manager == null) return "unknown";
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            // Integer division rounds down, so 5.8 GiB of memory gives 5, which falls in 4_6g.
            long gib = info.totalMem / (1024L * 1024L * 1024L);
            if (gib < 4L) return "lt_4g";
            if (gib < 6L) return "4_6g";
            if (gib < 8L) return "6_8g";
            return "ge_8g";
        } catch (RuntimeException ignored) {
            return "unknown";
        }
    }

}
