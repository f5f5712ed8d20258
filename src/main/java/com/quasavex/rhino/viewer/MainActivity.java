/*
 * Hosts a Rhino .3dm viewer page in a WebView and connects it to Android storage, sharing and
 * system features. onCreate first checks an integrity configuration, the signing certificate and
 * the bundled asset hashes, and shows a fixed blocking screen on failure; otherwise startViewer
 * builds the WebView, its listeners and the JavaScript bridge, then loads the bundled index page.
 * Files from intents or the picker become ImportRequests under random tokens in pendingImports and
 * pendingOrder, guarded by importLock. Each is announced to the page as a 'mirel-open-3dm' event
 * carrying an ./open-file URL, and resolveServedFile turns a request into a SHA-256-named private
 * copy tracked by privateCopies and a recent list stored in SharedPreferences. Screenshot helpers
 * validate PNG data URLs before writing to the cache, the gallery or a chosen document, native
 * results return to the page as CustomEvents through dispatchNativeResult, and privateCopyLock is
 * always taken before recentFilesLock.
 */
package com.quasavex.rhino.viewer;

import app.billing.ActionTask;
import app.billing.ActivityHolder;
import app.billing.AssetWebViewClient;
import app.billing.BackInvokedCompat;
import app.billing.BackNavigationCallback;
import app.billing.ActivityTask;
import app.billing.CommerceClient;
import app.billing.CommercialAccess;
import app.EdgeToEdgeCompat;
import app.billing.ExpiryReminderBanner;
import app.billing.FileChooserChromeClient;
import app.billing.FileServeException;
import app.billing.FileInfo;
import app.billing.FlowTask;
import app.billing.ImportRequest;
import app.billing.JsBackResultCallback;
import app.billing.NativeBridge;
import app.billing.NetworkChangeListener;
import app.billing.NoticeCheckTask;
import app.billing.OwnerTestGate;
import app.billing.ActivityAction;
import app.billing.ProbeResult;
import app.billing.RecentEntry;
import app.billing.BillingManager;
import app.billing.ShareCampaignClient;
import app.billing.ShareTask;
import app.billing.SortKeyComparator;
import app.billing.StagedCopy;
import app.UsageReportTask;
import app.billing.WindowContrastCompat;
import app.billing.WindowInsetsListener;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * handleIntent calls matches(), so the whole query value must fit: the literal prefix, then 16
     * characters, a hyphen and 13 characters, all from A–Z and 2–7. Lowercase letters, other
     * digits or extra text make the link count as invalid.
     */
    public static final Pattern INVITE_CODE_PATTERN =
            Pattern.compile(
                    "AZ3-[A-Z2-7]{16}-[A-Z2-7]{13}");

    /**
     * Used as MediaStore RELATIVE_PATH, so saved screenshots land in a named subfolder of the
     * shared Pictures directory.
     */
    public static final String GALLERY_RELATIVE_PATH =
            Environment.DIRECTORY_PICTURES + "/青禾3DM看图";

    /**
     * These 24 ASCII bytes must open every accepted model; hasValid3dmHeader reads the version
     * from the remaining 8 bytes of the 32-byte header.
     */
    public static final byte[] RHINO_HEADER =
            "3D Geometry File Format ".getBytes(StandardCharsets.US_ASCII);

    /**
     * Cap on decoded bytes for a shared screenshot (12 MiB); the saved-screenshot path uses the
     * larger MAX_SAVE_IMAGE_BYTES instead.
     */
    private static final int MAX_SHARE_IMAGE_BYTES = 12 * 1024 * 1024;
    private static final int MAX_SHARE_IMAGE_DIMENSION = 8192;
    /**
     * The pixel cap is tighter than the side cap: 8192 x 8192 passes both side checks but is
     * 67,108,864 pixels and is rejected, while 6000 x 6000 (36,000,000) is just allowed.
     */
    private static final long MAX_SHARE_IMAGE_PIXELS = 36_000_000L;
    private static final long MAX_SAVE_IMAGE_BYTES = 25L * 1024L * 1024L;
    /**
     * saveShareImage trims the share folder to 11 files before writing, so the new image makes at
     * most 12.
     */
    private static final int MAX_SHARE_IMAGE_FILES = 12;
    /**
     * Files in the share cache older than 24 hours are deleted the next time a screenshot is
     * shared.
     */
    private static final long SHARE_IMAGE_RETENTION_MS = 24L * 60L * 60L * 1000L;
    private static final String PENDING_SAVE_PREFIX = "mirel_save_";
    /**
     * Budget of 8 GiB for all files in the private model directory, checked before and during each
     * copy.
     */
    private static final long MAX_RECENT_CACHE_BYTES = 8L * 1024L * 1024L * 1024L;
    /**
     * In-progress copies are named with a random UUID plus this suffix and renamed only after
     * hashing and validation succeed.
     */
    private static final String COPY_TRANSACTION_SUFFIX = ".partial";
    /**
     * At least 96 MiB of device space must stay free after a copy; copyImportToPrivate checks it
     * before copying and every 16 MiB during the copy.
     */
    private static final long MIN_DEVICE_FREE_BYTES = 96L * 1024L * 1024L;
    /**
     * With the 750 ms base in scheduleImportRetry, the three retries wait 750, 1500 and 3000 ms;
     * the fourth would be 6000 but is capped at this value.
     */
    private static final int MAX_IMPORT_RETRIES = 3;
    private static final long MAX_IMPORT_RETRY_DELAY_MS = 3000L;
    /**
     * pendingImports never grows past 8 requests: registerImport and scheduleImportRetry evict the
     * oldest before inserting.
     */
    private static final int MAX_IMPORT_REQUESTS = 8;
    /**
     * Imports registered more than 15 minutes ago are dropped by pruneExpiredImports and are not
     * retried.
     */
    private static final long IMPORT_TTL_MS = 15L * 60L * 1000L;
    private static final String RECENT_PREFS = "mirel_recent_files";
    private static final String RECENT_KEY = "entries_v1";
    private static final String RECENT_DIR = "recent-models-v1";
    public static final int MAX_RECENT_ENTRIES = 20;
    /**
     * Lifetime of staged private copies and of leftover .partial files in the private model
     * directory.
     */
    private static final long RECENT_TTL_MS = 15L * 60L * 1000L;
    /**
     * storePrivateCopy evicts the eldest staged copy so the map holds at most 8 entries after an
     * insert.
     */
    private static final int MAX_PRIVATE_COPIES = 8;

    /**
     * Replaced as a whole by startViewer and updateAccessState; volatile so other threads see the
     * newest gate object.
     */
    public volatile OwnerTestGate accessState;
    public ProbeResult integrityResult;
    public ConnectivityManager connectivityManager;
    public NetworkChangeListener networkCallback;
    public BackNavigationCallback backCallback;
    public CommerceClient pendingSave;
    public ShareCampaignClient shareCampaign;
    public ExpiryReminderBanner stateUpdater;
    public WebView webView;
    public ValueCallback<Uri[]> filePathCallback;
    public String pendingInviteCode;
    /**
     * Checked before any script is sent to the page; onDestroy clears it first so late callbacks
     * stop pushing events.
     */
    public volatile boolean webReady = false;
    /**
     * Inset values in CSS pixels that pushSafeAreaInsets writes into page custom properties.
     */
    public int insetTop = 0;
    public int insetBottom = 0;
    public int insetLeft = 0;
    public int insetRight = 0;
    public int imeBottomInset = 0;
    /**
     * Guards pendingImports, activeTokens, pendingOrder, retryCounts and scheduledRetries; these
     * five collections are read and changed only while holding it.
     */
    public final Object importLock = new Object();
    /**
     * Insertion-ordered, so its first key is the oldest request, which is the one evicted when the
     * limit of 8 is reached.
     */
    public final LinkedHashMap<String, ImportRequest> pendingImports = new LinkedHashMap<>();
    /**
     * Tokens marked active are skipped by postPendingImports and by retry scheduling, and
     * pruneExpiredImports keeps them in pendingOrder even after their request is gone.
     */
    public final HashSet<String> activeTokens = new HashSet<>();
    /**
     * Order in which pending tokens are announced to the page; ephemeral requests are stored in
     * pendingImports but never added here.
     */
    public final LinkedHashSet<String> pendingOrder = new LinkedHashSet<>();
    /**
     * Number of retries already used per token; scheduleImportRetry stops scheduling once it
     * reaches MAX_IMPORT_RETRIES.
     */
    public final HashMap<String, Integer> retryCounts = new HashMap<>();
    /**
     * At most one delayed retry per token; the stored Runnable is kept so it can be removed from
     * mainHandler when the token is forgotten.
     */
    public final HashMap<String, Runnable> scheduledRetries = new HashMap<>();
    /**
     * Guards pendingInviteCode, which is written from handleIntent and taken by deliverInviteCode.
     */
    public final Object inviteLock = new Object();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Serializes read-modify-write cycles on the recent-file list in SharedPreferences; when
     * privateCopyLock is also needed it must be taken first.
     */
    public final Object recentFilesLock = new Object();
    /**
     * Guards privateCopies; deletePrivateCopy reads that map and takes recentFilesLock inside,
     * which fixes the lock order.
     */
    public final Object privateCopyLock = new Object();
    /**
     * Maps a recent id to the staged copy of a persistent import, in insertion order so the eldest
     * is evicted first.
     */
    public final LinkedHashMap<String, StagedCopy> privateCopies = new LinkedHashMap<>();
    /**
     * Guards pendingSave so that takePendingSave hands a save session to exactly one caller.
     */
    public final Object saveLock = new Object();
    /**
     * Single-thread executors keep each kind of work sequential: ioExecutor runs the
     * save-to-document task, checkExecutor the online notice check, copyExecutor the usage report.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService checkExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService copyExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set while a screenshot save is in flight; every failure or cancel path in openSaveDialog,
     * onActivityResult and onDestroy resets it.
     */
    public final AtomicBoolean saveInProgress = new AtomicBoolean(false);
    public final AtomicBoolean checkInProgress = new AtomicBoolean(false);
    public final AtomicBoolean usageReportInProgress = new AtomicBoolean(false);
    /**
     * Captured when a background task starts; isCurrentGeneration compares against it to tell
     * whether a result is still current.
     */
    public final AtomicLong generation = new AtomicLong(0L);
    /**
     * Timestamps in wall-clock milliseconds; lastManualCheckAt enforces the 10-second gap between
     * manual online checks.
     */
    public volatile long lastShareOrSaveAt = 0L;
    public volatile long lastManualCheckAt = 0L;

    /**
     * Linear search by id that returns null when absent; id must not be null.
     */
    public static RecentEntry findRecent(ArrayList<RecentEntry> entries, String id) {
        for (RecentEntry entry : entries) {
            if (id.equals(entry.id)) return entry;
        }
        return null;
    }

    /**
     * Compares the first eight bytes with the standard PNG signature; the first byte is masked to
     * 0xff so it compares as unsigned 137.
     */
    public static boolean isPng(byte[] bytes) {
        return bytes.length >= 8 && (bytes[0] & 0xff) == 137 && bytes[1] == 80 && bytes[2] == 78 && bytes[3] == 71
                && bytes[4] == 13 && bytes[5] == 10 && bytes[6] == 26 && bytes[7] == 10;
    }

    /**
     * Accepts only the exact bundled index page URL, with no query and no fragment, on the asset
     * host checked by isAppAssetsUri.
     */
    public static boolean isAppIndexUri(Uri uri) {
        if (isAppAssetsUri(uri)) {
            String path = uri.getPath();
            if (path != null && path.startsWith("/assets/") && "/assets/index.html".equals(uri.getPath())
                    && uri.getQuery() == null && uri.getFragment() == null) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAppAssetsUri(Uri uri) {
        // Requires https, the WebView asset-loader host, the default port (getPort returns -1 when
        // none is given) and no user info.
        return uri != null && "https".equals(uri.getScheme()) && "appassets.androidplatform.net".equals(uri.getHost())
                && uri.getPort() == -1 && uri.getUserInfo() == null;
    }

    public static boolean isModelName(String name) {
        return extractModelExtension(name) != null;
    }

    public static boolean isContentUri(Uri uri) {
        // A content URI with a non-blank authority; file, http and other schemes are rejected, as
        // is null.
        return uri != null && "content".equals(uri.getScheme()) && uri.getAuthority() != null
                && !uri.getAuthority().trim().isEmpty();
    }

    /**
     * Accepts 16 to 80 ASCII letters, digits and hyphens; a random UUID string (36 characters)
     * passes, while an empty or 15-character id does not.
     */
    public static boolean isValidRecentId(String id) {
        if (id == null || id.length() < 16 || id.length() > 80)
            return false;
        int i = 0;
        for (int length = id.length(); i < length; i++) {
            char c = id.charAt(i);

            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '-')
                return false;
        }
        return true;
    }

    /**
     * Requires exactly 64 lowercase hex characters before a model extension: a full SHA-256 hex
     * name plus ".3dm" passes, but the same name in uppercase hex, or with 63 characters, fails.
     */
    public static boolean isSha256FileName(String fileName) {
        String extension = extractModelExtension(fileName);
        if (extension == null) return false;
        String base = fileName.substring(0, fileName.length() - extension.length());
        return base.length() == 64 && base.matches("[0-9a-f]{64}");
    }

    public static boolean isContentUriString(String value) {
        // Null, empty and strings longer than 4096 characters are rejected before parsing; parse
        // failures count as not a content URI.
        if (value == null || value.isEmpty() || value.length() > 4096) return false;
        try {
            return isContentUri(Uri.parse(value));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean isValid3dmFile(File file) {
        // Only regular files between 32 bytes and just under 2 GiB are read; anything else, or any
        // I/O error, yields false.
        if (file.isFile() && file.length() >= 32L && file.length() < 2147483648L) {
            byte[] header = new byte[32];
            try (InputStream stream = new FileInputStream(file)) {
                int bytesRead = 0;
                // read may return fewer bytes than asked, so the loop keeps reading until 32 bytes
                // arrive or the stream ends; a short read count is then rejected by
                // hasValid3dmHeader.
                while (bytesRead < 32) {
                    int read = stream.read(header, bytesRead, 32 - bytesRead);
                    if (read < 0) break;
                    bytesRead += read;
                }
                return hasValid3dmHeader(header, bytesRead);
            } catch (IOException | RuntimeException ignored) {
            }
        }
        return false;
    }

    /**
     * The 24 fixed bytes must match exactly, then bytes 24 to 31 must hold one run of ASCII digits
     * padded only by spaces or NULs. Accepted versions are 2 to 4, or 50 and above when divisible
     * by 10: "      70" gives 70 and passes, "      55" and "       1" fail, and "  5 0   " fails
     * because a digit follows the end of the run.
     */
    public static boolean hasValid3dmHeader(byte[] header, int length) {
        if (length < 32) return false;
        for (int i = 0; i < RHINO_HEADER.length; i++) {
            if (header[i] != RHINO_HEADER[i]) {
                return false;
            }
        }
        // The version number follows the fixed header, padded with spaces or NULs.
        boolean hasVersion = false;
        int version = 0;
        boolean versionEnded = false;
        for (int index = RHINO_HEADER.length; index < 32; index++) {
            int currentByte = header[index] & 0xff;
            // Bytes 48 to 57 are the ASCII digits 0 to 9; at most eight digits fit, so the version
            // cannot overflow an int.
            if (currentByte >= 48 && currentByte <= 57) {
                if (versionEnded) {
                    return false;
                }
                version = version * 10 + (currentByte - 48);
                hasVersion = true;
            } else {
                if (currentByte != 0 && currentByte != 32) {
                    return false;
                }
                if (hasVersion) {
                    versionEnded = true;
                }
            }
        }
        return hasVersion && (version >= 2 && version <= 4 || version >= 50 && version % 10 == 0);
    }

    /**
     * Only SHA-256 model names are allowed, and the canonical candidate's parent must equal the
     * canonical directory, so a name that resolves through a link to another folder gives null.
     * Any I/O or runtime error also gives null.
     */
    public static File safeChild(File dir, String fileName) {
        if (!isSha256FileName(fileName)) return null;
        File child = null;
        try {
            File root = dir.getCanonicalFile();
            File candidate = new File(root, fileName).getCanonicalFile();
            if (root.equals(candidate.getParentFile())) {
                child = candidate;
            }
        } catch (IOException | RuntimeException ignored) {
        }
        return child;
    }

    public static void postOnUi(MainActivity activity, String value) {
        activity.runOnUiThread(new ActionTask(activity, value, 1));
    }

    /**
     * Steps in order: prefix check, encoded length of at most 16,777,216 characters, Base64
     * decode, decoded size cap, PNG signature, then a bounds-only decode for the dimensions. Bad
     * input raises IllegalArgumentException with a user-facing message; storage problems raise
     * IOException.
     */
    public static File saveShareImage(MainActivity activity, String dataUrl) throws IOException {
        if (dataUrl == null || !dataUrl.startsWith("data:image/png;base64,")) {
            throw new IllegalArgumentException("仅支持分享 PNG 截图");
        }
        // 22 is the length of "data:image/png;base64,", so the substring is the Base64 payload
        // alone.
        String encoded = dataUrl.substring(22);
        if (encoded.isEmpty() || encoded.length() > 16777216) {
            throw new IllegalArgumentException("截图文件过大，无法分享");
        }
        byte[] imageBytes;
        try {
            imageBytes = Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("截图数据无效");
        }
        if (imageBytes.length == 0 || imageBytes.length > MAX_SHARE_IMAGE_BYTES) {
            throw new IllegalArgumentException("截图文件过大，无法分享");
        }
        if (!isPng(imageBytes)) {
            throw new IllegalArgumentException("截图格式无效");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the header dimensions without allocating pixels; an
        // unreadable image leaves outWidth and outHeight at -1, which the next check rejects.
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0 || width > MAX_SHARE_IMAGE_DIMENSION || height > MAX_SHARE_IMAGE_DIMENSION
                || (long) width * height > MAX_SHARE_IMAGE_PIXELS) {
            throw new IllegalArgumentException("截图尺寸无效或过大");
        }
        File shareDir = new File(activity.getCacheDir(), "shared_issue_images");
        if (!shareDir.exists() && !shareDir.mkdirs()) {
            throw new IOException("Unable to create share cache");
        }
        // Before writing, entries that are not files, not .png, or older than 24 hours are
        // deleted.
        File[] files = shareDir.listFiles();
        if (files != null && files.length != 0) {
            long now = System.currentTimeMillis();
            for (File candidate : files) {
                if (!candidate.isFile() || !candidate.getName().endsWith(".png")
                        || now - candidate.lastModified() > SHARE_IMAGE_RETENTION_MS) {
                    candidate.delete();
                }
            }
            // If 12 or more remain, they are sorted with SortKeyComparator(2) and the first ones
            // deleted: with 15 files, excess = 15 - 11 = 4, leaving 11 so the new file makes 12.
            File[] updated = shareDir.listFiles();
            if (updated != null && updated.length >= MAX_SHARE_IMAGE_FILES) {
                Arrays.sort(updated, new SortKeyComparator(2));
                int excess = updated.length - (MAX_SHARE_IMAGE_FILES - 1);
                for (int j = 0; j < excess; j++) {
                    updated[j].delete();
                }
            }
        }
        // The name comes from the current millisecond, and the stream opens in truncate mode.
        File imageFile = new File(shareDir, "mirel_issue_" + System.currentTimeMillis() + ".png");
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(imageFile, false);
            output.write(imageBytes);
            output.flush();
        } catch (IOException failure) {
            imageFile.delete();
            throw failure;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
        return imageFile;
    }

    public static void postNativeShareResult(MainActivity activity, boolean ok, String code, String message) {
        activity.dispatchNativeResult("mirel-native-share-result", resultJson(ok, code, message));
    }

    /**
     * Mirrors saveShareImage's checks with the 25 MiB save limit, but also limits the whole data
     * URL length and turns an OutOfMemoryError during decoding into the same size error. It
     * returns the decoded bytes without writing anything.
     */
    public static byte[] validateSaveImage(MainActivity activity, String dataUrl) {
        String base64Prefix = "data:image/png;base64,";
        if (dataUrl == null || !dataUrl.startsWith(base64Prefix)) {
            throw new IllegalArgumentException("仅支持保存 PNG 截图");
        }
        if (dataUrl.length() <= base64Prefix.length() || dataUrl.length() > 34952558) {
            throw new IllegalArgumentException("截图文件过大，无法保存");
        }
        String encoded = dataUrl.substring(base64Prefix.length());
        byte[] imageBytes;
        try {
            imageBytes = Base64.decode(encoded, Base64.DEFAULT);
        } catch (IllegalArgumentException invalid) {
            throw new IllegalArgumentException("截图数据无效");
        } catch (OutOfMemoryError oom) {
            throw new IllegalArgumentException("截图文件过大，无法保存");
        }

        int length = imageBytes.length;
        if (length == 0 || length > MAX_SAVE_IMAGE_BYTES) {
            throw new IllegalArgumentException("截图文件过大，无法保存");
        }

        if (!isPng(imageBytes)) {
            throw new IllegalArgumentException("截图格式无效");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        int w = options.outWidth;
        int h = options.outHeight;
        if (w <= 0 || h <= 0 || w > MAX_SHARE_IMAGE_DIMENSION || h > MAX_SHARE_IMAGE_DIMENSION || (long) w * h > MAX_SHARE_IMAGE_PIXELS) {
            throw new IllegalArgumentException("截图尺寸无效或过大");
        }
        return imageBytes;
    }

    /**
     * Keeps letters and digits from the first 160 characters, turns each run of spaces,
     * underscores or hyphens between kept characters into one underscore, drops every other
     * character, and stops at 48 output characters. "My-model v2!.3dm" becomes "My_model_v23dm"
     * plus "_<millis>.png"; input with nothing kept falls back to a fixed base name.
     */
    public static String buildSaveFileName(String filename) {
        if (filename == null) {
            filename = "";
        }
        StringBuilder builder = new StringBuilder(48);
        int limit = Math.min(filename.length(), 160);
        boolean pendingSeparator = false;
        for (int index = 0; index < limit && builder.length() < 48; index++) {
            char ch = filename.charAt(index);
            if (Character.isLetterOrDigit(ch)) {
                if (pendingSeparator && builder.length() > 0 && builder.length() < 48) {
                    builder.append('_');
                }
                builder.append(ch);
            } else {
                // Characters that are neither letters, digits nor separators are skipped without
                // changing pendingSeparator, so "v2!.3dm" joins into "v23dm".
                if (ch != ' ' && ch != '_' && ch != '-') {
                    continue;
                }
                // A separator before any kept character is ignored, so leading spaces or hyphens
                // never produce a leading underscore.
                if (builder.length() > 0) {
                    pendingSeparator = true;
                    continue;
                }
            }
            pendingSeparator = false;
        }
        String baseName = builder.length() == 0 ? "青禾3DM看图" : builder.toString();
        return baseName + "_" + System.currentTimeMillis() + ".png";
    }

    /**
     * Requires Android 10 or newer. The row is inserted with IS_PENDING = 1 so the image stays
     * hidden while bytes are written, then published by setting IS_PENDING = 0. If any step before
     * publishing fails, the finally block deletes the inserted row, and runtime or security errors
     * are rethrown as IOException.
     */
    public static void writeToGallery(MainActivity activity, byte[] imageBytes, String displayName) throws IOException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new IOException("MediaStore gallery writes require Android 10 or newer");
        }

        ContentResolver contentResolver = activity.getContentResolver();
        Uri insertedUri = null;
        boolean published = false;
        try {
            ContentValues data = new ContentValues();
            data.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            data.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
            data.put(MediaStore.MediaColumns.RELATIVE_PATH, GALLERY_RELATIVE_PATH);
            data.put(MediaStore.MediaColumns.IS_PENDING, 1);
            insertedUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, data);
            if (insertedUri == null) {
                throw new IOException("Unable to create gallery entry");
            }

            OutputStream out = contentResolver.openOutputStream(insertedUri, "w");
            if (out == null) {
                throw new IOException("Unable to open gallery entry");
            }
            try {
                int written = 0;
                while (written < imageBytes.length) {
                    // Writing in 32 KiB chunks lets an interrupt, such as one from shutdownNow on
                    // the executor, stop the write between chunks.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("Gallery write interrupted");
                    }
                    int chunk = Math.min(32768, imageBytes.length - written);
                    out.write(imageBytes, written, chunk);
                    written += chunk;
                }
                out.flush();
            } finally {
                out.close();
            }

            data = new ContentValues();
            data.put(MediaStore.MediaColumns.IS_PENDING, 0);
            if (contentResolver.update(insertedUri, data, null, null) <= 0) {
                throw new IOException("Unable to publish gallery entry");
            }
            published = true;
        } catch (SecurityException e) {
            throw new IOException("Gallery write was rejected", e);
        } catch (RuntimeException e) {
            throw new IOException("Gallery write failed", e);
        } finally {
            if (!published && insertedUri != null) {
                try {
                    contentResolver.delete(insertedUri, null, null);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Deletes every earlier pending-save PNG before writing, so at most one waits in the cache at
     * a time; createTempFile gives the new file a unique name.
     */
    public static File writePendingSave(MainActivity activity, byte[] imageData) throws IOException {
        File dir = new File(activity.getCacheDir(), "pending-gallery-saves");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Unable to create pending save cache");
        }
        File[] existing = dir.listFiles();
        if (existing != null) {
            for (File file : existing) {
                if (file.isFile() && file.getName().startsWith(PENDING_SAVE_PREFIX)
                        && file.getName().endsWith(".png")) {
                    activity.deleteCacheFile(file);
                }
            }
        }
        File output = File.createTempFile(PENDING_SAVE_PREFIX, ".png", dir);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(output, false);
            stream.write(imageData);
            stream.flush();
        } catch (IOException e) {
            activity.deleteCacheFile(output);
            throw e;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return output;
    }

    public static void openSaveDialog(MainActivity activity, File file, String saveFileName) {
        try {
            // runOnUiThread runs the task directly when already on the UI thread, so a
            // RuntimeException from the task itself also reaches this catch, which deletes the
            // file, clears the in-progress flag and reports the failure.
            activity.runOnUiThread(new FlowTask(activity, file, saveFileName, 0));
        } catch (RuntimeException openFailure) {
            activity.deleteCacheFile(file);
            activity.saveInProgress.set(false);
            activity.showSaveStatus(true, "无法打开系统保存窗口，请稍后再试");
        }
    }

    /**
     * The inset values are ints, so they can be concatenated into the script without quoting;
     * nothing is sent until the page is ready.
     */
    public static void pushSafeAreaInsets(MainActivity activity) {
        if (activity.webView == null || !activity.webReady) return;

        String js = "(function(){var s=document.documentElement.style;" + "s.setProperty('--mirel-safe-top','" + activity.insetTop + "px');" + "s.setProperty('--mirel-safe-bottom','" + activity.insetBottom + "px');" + "s.setProperty('--mirel-safe-left','" + activity.insetLeft + "px');" + "s.setProperty('--mirel-safe-right','" + activity.insetRight + "px');" + "s.setProperty('--mirel-native-ime-bottom-inset','" + activity.imeBottomInset + "px');" + "})();";

        activity.mainHandler.post(new ActionTask(activity, js, 4));
    }

    public static void pushNetworkState(MainActivity activity) {
        if (activity.webReady && activity.webView != null) {
            activity.dispatchNativeResult("mirel-network-state",
                    CommercialAccess.networkStatusJson(activity));
        }
    }

    /**
     * A request that already names a private copy is served from it or fails with 410. Otherwise
     * it must carry a content URI (else 403), and under privateCopyLock a persistent request
     * reuses its valid staged copy by recent id, or the content is copied again. A new copy of a
     * persistent request is staged with storePrivateCopy; a non-persistent one is recorded in the
     * recent list with recordRecentImport.
     */
    public static File resolveServedFile(MainActivity activity, ImportRequest request) throws FileServeException {
        String privateCopy = request.privateCopy;
        File file;
        if (privateCopy != null) {
            file = activity.findRecentFile(privateCopy);
            if (file == null || !isValid3dmFile(file)) {
                throw new FileServeException(410, "Gone", "file_corrupt");
            }
        } else {
            if (!isContentUri(request.uri)) {
                throw new FileServeException(403, "Forbidden", "invalid_uri");
            }
            // The copy runs while privateCopyLock is held, so a second serve of the same id waits
            // and then finds the staged copy instead of copying again.
            synchronized (activity.privateCopyLock) {
                activity.pruneExpiredPrivateCopies();
                StagedCopy stored;
                if (request.persistent) {
                    stored = activity.privateCopies.get(request.id);
                } else {
                    stored = null;
                }
                reuse:
                {
                    if (stored != null) {
                        file = activity.findRecentFile(stored.privateCopy);
                        if (file != null && isValid3dmFile(file)) {
                            break reuse;
                        }
                        // A staged entry whose file is gone or no longer valid is dropped before
                        // copying again, so storePrivateCopy does not see it as an older copy to
                        // delete.
                        activity.privateCopies.remove(request.id);
                    }
                    file = activity.copyImportToPrivate(request);
                    if (request.persistent) {
                        activity.storePrivateCopy(request, file);
                    } else {
                        activity.recordRecentImport(request, file);
                    }
                }
            }
        }
        return file;
    }

    /**
     * Trims and lowercases with Locale.ROOT, so "MODEL.3DM " gives ".3dm"; the returned extension
     * is always lowercase even when the name is not.
     */
    public static String extractModelExtension(String name) {
        String extension = null;
        String lowerName;
        if (name == null) return extension;
        lowerName = name.trim().toLowerCase(Locale.ROOT);
        if (lowerName.endsWith(".3dmbak")) extension = ".3dmbak";
        else if (lowerName.endsWith(".3dm")) extension = ".3dm";
        return extension;
    }

    /**
     * Removes every trace of a token, including any posted retry, under importLock.
     */
    public static void forgetImport(MainActivity activity, String token) {
        synchronized (activity.importLock) {
            activity.activeTokens.remove(token);
            activity.pendingImports.remove(token);
            activity.pendingOrder.remove(token);
            activity.forgetPendingImport(token);
        }
    }

    /**
     * Drops C0 controls, DEL, bidirectional embedding, override and isolate marks and the two
     * direction marks, turns slashes into underscores, caps the result at 180 characters and trims
     * it. Null or an empty result gives a fixed default name.
     */
    public static String sanitizeDisplayName(String name) {
        if (name == null) {
            return "微信接收模型.3dm";
        }
        String extension = extractModelExtension(name);
        StringBuilder stringBuilder = new StringBuilder(Math.min(name.length(), 180));
        for (int i = 0; i < name.length() && stringBuilder.length() < 180; i++) {
            char ch = name.charAt(i);
            // Drops control characters and bidirectional formatting marks.
            if (ch >= ' ' && ch != '\u007f' && (ch < '\u202a' || ch > '\u202e')
                    && (ch < '\u2066' || ch > '\u2069') && ch != '\u200e' && ch != '\u200f') {
                if (ch == '/' || ch == '\\') {
                    ch = '_';
                }
                stringBuilder.append(ch);
            }
        }
        String cleaned = stringBuilder.toString().trim();
        if (cleaned.isEmpty()) return "微信接收模型.3dm";
        // If the 180-character cap cut off the extension found in the original name, it is
        // re-added: a 200-character name ending ".3dm" keeps its first 176 characters, trimmed,
        // plus ".3dm".
        if (extension != null && !cleaned.toLowerCase(Locale.ROOT).endsWith(extension)) {
            int max = Math.max(0, 180 - extension.length());
            cleaned = cleaned.substring(0, Math.min(cleaned.length(), max)).trim().concat(extension);
        }
        return cleaned;
    }

    /**
     * The first locked section drops the active mark, discards ephemeral requests entirely, and
     * otherwise re-queues the request, evicting the oldest while 8 are stored. Putting a key that
     * is already present keeps its place in the LinkedHashMap. The second section schedules a
     * retry only if the token is still queued, not active, not already scheduled and below three
     * attempts.
     */
    public static void scheduleImportRetry(MainActivity activity, String token, ImportRequest request) {
        if (token == null) return;
        synchronized (activity.importLock) {
            activity.pruneExpiredImports();
            activity.activeTokens.remove(token);
            if (request.ephemeral) {
                activity.pendingImports.remove(token);
                activity.pendingOrder.remove(token);
                activity.forgetPendingImport(token);
                return;
            }
            // Same cutoff as pruneExpiredImports: a request older than 15 minutes is not retried
            // and its ordering and retry state are dropped.
            if (request.registeredAtMs < System.currentTimeMillis() - IMPORT_TTL_MS) {
                activity.pendingOrder.remove(token);
                activity.forgetPendingImport(token);
                return;
            }
            while (activity.pendingImports.size() >= MAX_IMPORT_REQUESTS) {
                Iterator<String> iterator = activity.pendingImports.keySet().iterator();
                if (!iterator.hasNext()) {
                    break;
                }
                String oldestToken = iterator.next();
                iterator.remove();
                activity.pendingOrder.remove(oldestToken);
                activity.forgetPendingImport(oldestToken);
            }
            activity.pendingImports.put(token, request);
            activity.pendingOrder.add(token);
        }
        ActionTask retryTask;
        int retryCount;
        synchronized (activity.importLock) {
            activity.pruneExpiredImports();
            retryCount = activity.retryCounts.containsKey(token) ? activity.retryCounts.get(token) : 0;
            if (!activity.pendingImports.containsKey(token) || !activity.pendingOrder.contains(token) || activity.activeTokens.contains(token) || activity.scheduledRetries.containsKey(token) || retryCount >= MAX_IMPORT_RETRIES) {
                return;
            }
            retryTask = new ActionTask(activity, token, 3);
            activity.scheduledRetries.put(token, retryTask);
        }
        // Delay doubles from 750 ms per retry already used: 0 gives 750, 1 gives 1500, and 2 gives
        // 3000, which is also the cap.
        long delayMs = Math.min(MAX_IMPORT_RETRY_DELAY_MS, (1L << retryCount) * 750L);
        boolean posted = activity.mainHandler.postDelayed(retryTask, delayMs);
        // postDelayed returns false when the main looper is quitting; the marker is then removed,
        // but only if it still belongs to this task.
        if (posted) return;
        synchronized (activity.importLock) {
            if (activity.scheduledRetries.get(token) == retryTask)
                activity.scheduledRetries.remove(token);
        }
    }

    /**
     * Accepts only a bare type/subtype of token characters up to 100 long; "text/plain;
     * charset=utf-8" falls back to application/octet-stream because of the parameter part.
     */
    public static String normalizeMimeType(String mimeType) {
        String result = "application/octet-stream";
        if (mimeType != null && mimeType.length() <= 100
                && mimeType.matches("[A-Za-z0-9!#$&^_.+\\-]+/[A-Za-z0-9!#$&^_.+\\-]+")) {
            result = mimeType;
        }
        return result;
    }

    /**
     * Divides by the density, with 1 used for NaN, infinite, zero or negative densities: 300 at
     * density 2.625 is 114.28 and rounds to 114. Zero or negative input gives 0.
     */
    public static int scaleDimension(int value, float density) {
        if (value <= 0) return 0;
        float divisor;
        if (!Float.isFinite(density)) divisor = 1.0f;
        else if (!(density > 0.0f)) divisor = 1.0f;
        else divisor = density;
        return Math.max(0, Math.round(value / divisor));
    }

    /**
     * Canonicalizes external values of unknown source to one of the fixed source names.
     */
    public static String normalizeSource(String source) {
        if ("picker".equals(source)) return "picker";
        return "shared".equals(source) ? "shared" : "external";
    }

    /**
     * Any valid id reports "discarded", whether or not a staged copy existed. The copy file itself
     * survives if a stored recent entry still names it, because deletePrivateCopy checks the
     * recent list.
     */
    public static String discardRecent(MainActivity activity, String id) {
        String code;
        boolean ok;
        String message;
        if (!isValidRecentId(id)) {
            ok = false;
            code = "invalid_id";
            message = "最近文件标识无效";
        } else {
            synchronized (activity.privateCopyLock) {
                StagedCopy staged = activity.privateCopies.remove(id);
                if (staged != null) {
                    activity.deletePrivateCopy(staged.privateCopy);
                }
                ok = true;
                code = "discarded";
                message = "未保存失败或取消的最近记录";
            }
        }
        return resultJson(ok, code, message);
    }

    /**
     * Opens the target in "w" mode and copies in 32 KiB chunks, checking for thread interruption
     * between chunks. Security and runtime failures become IOException, and both streams are
     * closed in every case.
     */
    public static void copyToUri(MainActivity activity, File sourceFile, Uri targetUri) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        FileInputStream input = null;
        OutputStream outStream = null;

        try {
            input = new FileInputStream(sourceFile);
            outStream = resolver.openOutputStream(targetUri, "w");
            if (outStream == null) throw new IOException("Unable to open selected document");
            byte[] buffer = new byte[32768];
            while (true) {
                int read = input.read(buffer);
                if (read == -1) {
                    outStream.flush();
                    break;
                }
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("Selected document write interrupted");
                }
                outStream.write(buffer, 0, read);
            }
        } catch (SecurityException e) {
            throw new IOException("Selected document is no longer writable", e);
        } catch (RuntimeException e) {
            throw new IOException("Selected document write failed", e);
        } finally {
            if (input != null)
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            if (outStream != null)
                try {
                    outStream.close();
                } catch (IOException ignored) {
                }
        }
    }

    /**
     * If the JSON cannot be built, no event is sent at all.
     */
    public static void postShareCampaignResult(MainActivity activity, boolean ok, String code, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("ok", ok);
            json.put("action", "share");
            json.put("code", code);
            json.put("message", message);
            activity.dispatchNativeResult("mirel-share-campaign-result", json.toString());
        } catch (JSONException | RuntimeException ignored) {
        }
    }

    /**
     * The chooser wraps a plain-text send; with preferWeChat an extra copy of the same intent,
     * pinned to a fixed app package, is passed as EXTRA_INITIAL_INTENTS so the chooser lists it
     * first.
     */
    public static Intent buildShareIntent(MainActivity activity, String text, boolean preferWeChat) {
        Intent intentToSend = new Intent(Intent.ACTION_SEND);
        intentToSend.setType("text/plain");
        intentToSend.putExtra(Intent.EXTRA_SUBJECT, "青禾3DM看图｜双方最高各得 7 天更高级功能");
        intentToSend.putExtra(Intent.EXTRA_TEXT, text);
        Intent shareIntent = Intent.createChooser(
                intentToSend, preferWeChat
                        ? "优先选择微信好友" : "分享青禾3DM看图给新用户");
        if (preferWeChat) {
            Intent wechatIntent = new Intent(Intent.ACTION_SEND);
            wechatIntent.setType("text/plain");
            wechatIntent.putExtra(Intent.EXTRA_SUBJECT, "青禾3DM看图｜双方最高各得 7 天更高级功能");
            wechatIntent.putExtra(Intent.EXTRA_TEXT, text);
            wechatIntent.setPackage("com.tencent.mm");
            shareIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS, new Intent[]{wechatIntent});
        }
        return shareIntent;
    }

    /**
     * Same chooser layout as buildShareIntent but with a fixed message that carries no invite
     * code.
     */
    public static Intent buildAppShareIntent(MainActivity activity, boolean preferWeChat) {
        String shareText = "青禾3DM看图 V2.9.21\n手机打开 Rhino（.3dm）模型，编号找板、筛选图层、现场标记。\n官网下载：https://viewer-site.example/3dm/\n普通官网分享不含个人邀请码，不参与 7 天体验奖励。\n【云舟教育科技｜青禾老师】";
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "青禾老师｜青禾3DM看图");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        CharSequence chooserTitle = preferWeChat ? "优先选择微信好友" : "分享青禾3DM看图给新用户";
        Intent shareIntent = Intent.createChooser(sendIntent, chooserTitle);
        if (preferWeChat) {
            Intent wechatIntent = new Intent(Intent.ACTION_SEND);
            wechatIntent.setType("text/plain");
            wechatIntent.putExtra(Intent.EXTRA_SUBJECT, "青禾老师｜青禾3DM看图");
            wechatIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            wechatIntent.setPackage("com.tencent.mm");
            shareIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS, new Intent[]{wechatIntent});
        }
        return shareIntent;
    }

    public static void dispatchOpenFile(MainActivity activity, String token) {
        if (token == null) {
            return;
        }
        // Nothing is sent unless the page is ready, consent is given and the "open-3dm" feature is
        // allowed.
        if (!activity.isOpenReady()) {
            return;
        }
        ImportRequest request;
        // Only the lookup is done under importLock; the script is built and evaluated outside it.
        synchronized (activity.importLock) {
            activity.pruneExpiredImports();
            request = activity.pendingImports.get(token);
            if (request == null) {
                return;
            }
        }
        String openUrl = "./open-file?token=".concat(token);
        // Every string is passed through JSONObject.quote, so quotes or backslashes in a file name
        // cannot end the JavaScript literal; a null id becomes an empty recentId, and
        // commitRequired carries request.persistent.
        String script = "window.dispatchEvent(new CustomEvent('mirel-open-3dm',{detail:{" + "url:" + JSONObject.quote(openUrl) + ",name:" + JSONObject.quote(request.name) + ",type:" + JSONObject.quote(request.mimeType) + ",size:" + request.size + ",token:" + JSONObject.quote(token) + ",recentId:" + JSONObject.quote(request.id == null ? "" : request.id) + ",commitRequired:" + request.persistent + "}}));";
        activity.webView.evaluateJavascript(script, null);
    }

    /**
     * If JSON building fails, a fixed literal with the same ok value is returned.
     */
    public static String resultJson(boolean ok, String code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("ok", ok);
            json.put("code", code);
            json.put("message", message);
            return json.toString();
        } catch (JSONException unused) {
            return ok ? "{\"ok\":true}" : "{\"ok\":false,\"code\":\"unknown\"}";
        }
    }

    /**
     * Takes recentFilesLock, so callers already holding privateCopyLock keep the required lock
     * order. A copy still named by any stored recent entry or by another staged copy is kept.
     */
    public final void deletePrivateCopy(String fileName) {
        if (!isSha256FileName(fileName)) return;
        // privateCopies is read here without taking privateCopyLock; every caller shown
        // (discardRecent, pruneExpiredPrivateCopies, storePrivateCopy, onDestroy) already holds
        // it.
        for (StagedCopy staged : privateCopies.values()) {
            if (fileName.equals(staged.privateCopy)) return;
        }
        synchronized (recentFilesLock) {
            for (RecentEntry entry : loadRecentEntries()) {
                if (fileName.equals(entry.privateCopy)) return;
            }
        }
        File recentFile = findRecentFile(fileName);
        if (recentFile != null) deleteCacheFile(recentFile);
    }

    /**
     * Uses the caller's in-memory list instead of the stored one, so it fits callers that already
     * hold recentFilesLock mid-edit; unlike deletePrivateCopy it does not consult staged copies.
     */
    public final void prunePrivateCopy(ArrayList<RecentEntry> entries, String fileName) {
        if (!isSha256FileName(fileName)) {
            return;
        }
        for (RecentEntry entry : entries) {
            if (fileName.equals(entry.privateCopy)) return;
        }

        File recentFile = findRecentFile(fileName);
        if (recentFile != null) deleteCacheFile(recentFile);
    }

    /**
     * The banner's dismiss task is removed before being posted again so at most one copy of it is
     * queued; then the current access state is sent to the page.
     */
    public final void refreshCommercialAccess() {
        ExpiryReminderBanner banner = stateUpdater;
        if (banner != null) {
            Handler handler = banner.handler;
            ActivityTask task = banner.dismissTask;
            handler.removeCallbacks(task);
            handler.post(task);
        }
        if (webReady && webView != null) {
            dispatchNativeResult("mirel-commercial-access-state", CommercialAccess.accessStateJson(this, isOnlineConsented()));
        }
    }

    /**
     * Tokens are copied into a new list while importLock is held, so the ActivityAction posted
     * afterwards is not affected by later changes to the queues.
     */
    public final void postPendingImports() {
        if (!isOpenReady()) {
            return;
        }
        ArrayList<String> tokens;
        synchronized (importLock) {
            pruneExpiredImports();
            tokens = new ArrayList<>();
            for (String token : pendingOrder) {
                if (pendingImports.containsKey(token) && !activeTokens.contains(token) && !scheduledRetries.containsKey(token)) {
                    tokens.add(token);
                }
            }
        }
        if (tokens.isEmpty()) {
            return;
        }
        mainHandler.post(new ActivityAction(this, tokens, 0));
    }

    public final void dispatchNativeResult(String eventName, String payload) {
        if (webView != null && payload != null) {
            // Only these five event names reach the page; any other name is silently dropped.
            if ("mirel-network-state".equals(eventName) || "mirel-online-notice-result".equals(eventName) || "mirel-commercial-access-state".equals(eventName) || "mirel-share-campaign-result".equals(eventName) || "mirel-native-share-result".equals(eventName)) {
                // The payload goes in as a quoted string and is parsed in the page, so invalid
                // JSON yields a detail of {ok:false, code:'invalid_native_result'} instead of a
                // script error; posting through mainHandler lets any thread call this.
                String script = "(function(){var d;try{d=JSON.parse(" + JSONObject.quote(payload) + ");}catch(e){d={ok:false,code:'invalid_native_result'};}window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName) + ",{detail:d}));})();";
                mainHandler.post(new ActionTask(this, script, 0));
            }
        }
    }

    /**
     * The code is taken and cleared under inviteLock, so it is delivered once; if the page is not
     * ready or consent is missing it stays pending for onResume to try again.
     */
    public final void deliverInviteCode() {
        String inviteCode;
        if (!webReady) return;
        if (webView == null) return;
        if (!isOnlineConsented()) return;
        synchronized (inviteLock) {
            inviteCode = pendingInviteCode;
            if (inviteCode == null) {
                return;
            }
            pendingInviteCode = null;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("ok", true);
            message.put("action", "app_link");
            message.put("inviteCode", inviteCode);
            message.put("requiresConfirmation", true);
            dispatchNativeResult("mirel-share-campaign-result", message.toString());
        } catch (JSONException | RuntimeException ignored) {
            // After a failed dispatch the code is put back, unless a newer one arrived meanwhile.
            synchronized (inviteLock) {
                if (pendingInviteCode == null) {
                    pendingInviteCode = inviteCode;
                }
            }
        }
    }

    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            if (uri != null) {
                String invite;
                // The link must use https on one fixed host with a matching encoded authority, no
                // port, no user info, no fragment and one exact path, so variants of the host or
                // path are not accepted.
                if ("https".equals(uri.getScheme()) && "viewer-site.example".equals(uri.getHost())
                        && "viewer-site.example".equals(uri.getEncodedAuthority()) && uri.getPort() == -1
                        && uri.getEncodedUserInfo() == null && uri.getEncodedFragment() == null
                        && "/3dm/invite".equals(uri.getEncodedPath())) {
                    String encodedQuery = uri.getEncodedQuery();
                    if (encodedQuery != null && encodedQuery.startsWith("code=")) {
                        invite = encodedQuery.substring(5);
                        // The raw query must be exactly "code=" plus the value, with a single code
                        // parameter whose decoded value equals the raw text, so percent-encoded or
                        // repeated codes are rejected.
                        if (!INVITE_CODE_PATTERN.matcher(invite).matches() || uri.getQueryParameterNames().size() != 1
                                || !uri.getQueryParameterNames().contains("code")
                                || uri.getQueryParameters("code").size() != 1
                                || !invite.equals(uri.getQueryParameter("code"))) {
                            invite = null;
                        }
                    } else {
                        invite = null;
                    }
                } else {
                    invite = null;
                }
                if (invite != null) {
                    // Replacing the activity intent with a plain MAIN intent keeps getIntent from
                    // returning this link again later.
                    setIntent(new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN));
                    synchronized (inviteLock) {
                        pendingInviteCode = invite;
                    }
                    deliverInviteCode();
                    return;
                }
                String scheme = uri.getScheme();
                // Any other http or https link gets an invalid-invite toast and never goes on to
                // file handling.
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    setIntent(new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN));
                    Toast.makeText(this, "专属邀请链接无效，请让好友重新分享", Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        String source = "external";
        Uri data;
        // VIEW takes the data URI or the first clip item; SEND takes EXTRA_STREAM or the first
        // clip item and is marked "shared"; every other action is ignored.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            data = intent.getData();
            if (data == null && intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
                data = intent.getClipData().getItemAt(0).getUri();
            }
        } else if (!Intent.ACTION_SEND.equals(intent.getAction())) {
            data = null;
        } else {
            source = "shared";
            Parcelable parcelableExtra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (parcelableExtra instanceof Uri) {
                data = (Uri) parcelableExtra;
            } else {
                data = null;
            }
            if (data == null && intent.getClipData() != null && intent.getClipData().getItemCount() > 0) {
                data = intent.getClipData().getItemAt(0).getUri();
            }
        }
        if (data == null) {
            return;
        }
        String message;
        if (!isContentUri(data)) {
            message = "该文件地址不安全，请使用系统文件选择器打开";
        } else {
            FileInfo fileInfo = queryFileInfo(data);
            String type = resolveMimeType(data, intent.getType());
            boolean fromWeChat;
            // The source is recognized by matching the authority against two fixed file-provider
            // authorities of one messaging app; content from those providers skips the MIME check
            // below.
            if (isContentUri(data)) {
                String authority = data.getAuthority().toLowerCase(Locale.ROOT);
                fromWeChat = "com.tencent.mm.external.fileprovider".equals(authority)
                        || "com.tencent.mm.fileprovider".equals(authority);
            } else {
                fromWeChat = false;
            }
            String name = fileInfo.name;
            acceptName:
            {
                // A provider name that already ends in .3dm or .3dmbak is used as is; otherwise
                // the name is accepted only when the content comes from those providers or the
                // MIME type is one of the generic or Rhino-specific types listed.
                if (!fileInfo.hasModelName || !isModelName(name)) {
                    if (!fromWeChat) {
                        String mimeType = normalizeMimeType(type).toLowerCase(Locale.ROOT);
                        // Only generic or Rhino-specific MIME types may be opened under a fallback name.
                        if (!"application/octet-stream".equals(mimeType) && !"binary/octet-stream".equals(mimeType)
                                && !"application/unknown".equals(mimeType) && !"application/x-unknown-content-type".equals(mimeType)
                                && !"application/x-download".equals(mimeType) && !"application/x-3dm".equals(mimeType)
                                && !"application/x-rhino3d".equals(mimeType) && !"application/x-rhino".equals(mimeType)
                                && !"application/vnd.rhino".equals(mimeType) && !"application/vnd.mcneel.3dm".equals(mimeType)
                                && !"application/3dm".equals(mimeType) && !"model/3dm".equals(mimeType) && !"model/x-3dm".equals(mimeType)
                                && !"model/vnd.rhino".equals(mimeType)) {
                            name = null;
                            break acceptName;
                        }
                    }
                    String fallback = "微信接收模型.3dm";
                    // A provider-given name that is still not a model name is cut to 176
                    // characters and gets ".3dm", so it stays within 180: "drawing" becomes
                    // "drawing.3dm". A name that is empty after that, or content with no provider
                    // name, gets the fixed default name.
                    if (fileInfo.providerNamed) {
                        name = sanitizeDisplayName(name);
                        if (!isModelName(name)) {
                            if (name.length() > 176) {
                                name = name.substring(0, 176).trim();
                            }
                            if (!name.isEmpty()) {
                                fallback = name.concat(".3dm");
                            }
                            name = fallback;
                        }
                    } else {
                        name = fallback;
                    }
                }
            }
            if (name != null) {
                // The random UUID serves as the recent id; at 36 characters it passes
                // isValidRecentId.
                String recentId = UUID.randomUUID().toString();
                registerImport(new ImportRequest(data, null, name, type, fileInfo.size, recentId, source, true), true);
                return;
            }
            message = "仅支持打开 .3dm 或 .3dmbak 三维模型文件";
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Needs online consent plus its own flag stored with the same policy version string; any
     * preference error counts as not consented.
     */
    public final boolean isAnonymousUsageConsented() {
        boolean granted = false;
        try {
            SharedPreferences prefs = getSharedPreferences("mirel_anonymous_usage_consent", MODE_PRIVATE);
            if (isOnlineConsented() && prefs.getBoolean("enabled_v1", false) && "2026-09-15-v5".equals(prefs.getString("policy_version_v1", ""))) {
                granted = true;
            }
        } catch (RuntimeException ignored) {
        }
        return granted;
    }

    public final boolean hasPersistedPermission(Uri uri) {
        try {
            // Only a persisted read grant for exactly this URI counts; write-only grants or grants
            // on a parent tree do not.
            for (UriPermission permission : getContentResolver().getPersistedUriPermissions()) {
                if (permission.isReadPermission() && uri.equals(permission.getUri())) return true;
            }
        } catch (RuntimeException ignored) {
        }
        return false;
    }

    /**
     * Consent counts only when the stored choice is "accepted" under the current fixed policy
     * version, so a stored older version reads as no consent.
     */
    public final boolean isOnlineConsented() {
        try {
            SharedPreferences prefs = getSharedPreferences("mirel_online_consent", MODE_PRIVATE);
            String consent = prefs.getString("choice_v1", "");
            if ("accepted".equals(consent)) {
                String version = prefs.getString("policy_version_v1", "");
                if ("2026-09-15-v5".equals(version)) {
                    return true;
                }
            }
            return false;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * A result is current only if no generation change happened since its task started and online
     * consent is still given.
     */
    public final boolean isCurrentGeneration(long resultGeneration) {
        if (resultGeneration != generation.get()) {
            return false;
        }
        return isOnlineConsented();
    }

    /**
     * Reads at most 20 entries and skips any with an invalid id, a display name that is not a
     * model name after sanitizing, or neither a content URI nor a SHA-256 copy name. Sizes below
     * -1 become -1 and negative timestamps 0. Invalid JSON ends parsing, keeping entries already
     * read.
     */
    public final ArrayList<RecentEntry> loadRecentEntries() {
        ArrayList<RecentEntry> entries = new ArrayList<>();
        SharedPreferences prefs = getSharedPreferences(RECENT_PREFS, MODE_PRIVATE);
        String json = prefs.getString(RECENT_KEY, "[]");
        try {
            JSONArray array = new JSONArray(json != null ? json : "[]");
            int count = Math.min(array.length(), MAX_RECENT_ENTRIES);
            for (int idx = 0; idx < count; idx++) {
                JSONObject obj = array.optJSONObject(idx);
                if (obj == null) continue;
                String fullId = obj.optString("id", "");
                String contentUri = obj.optString("uri", "");
                String copyName = obj.optString("privateCopy", "");
                String name = sanitizeDisplayName(obj.optString("name", ""));
                boolean hasContentUri = isContentUriString(contentUri);
                boolean hasCopy = isSha256FileName(copyName);
                if (!isValidRecentId(fullId) || (!(hasContentUri || hasCopy) || !isModelName(name)))
                    continue;
                RecentEntry entry = new RecentEntry(
                        fullId,
                        hasContentUri ? contentUri : "",
                        hasCopy ? copyName : null,
                        name,
                        normalizeMimeType(obj.optString("type", "application/octet-stream")),
                        Math.max(-1L, obj.optLong("size", -1L)),
                        Math.max(0L, obj.optLong("lastOpenedAt", 0L)),
                        normalizeSource(obj.optString("source", "external")),
                        obj.optBoolean("persistent", false));
                entries.add(entry);
            }
        } catch (JSONException | RuntimeException ignored) {
        }
        return entries;
    }

    /**
     * Returns null when the private model directory does not exist or the name fails safeChild.
     */
    public final File findRecentFile(String fileName) {
        File recent = new File(getFilesDir(), RECENT_DIR);
        if (!recent.isDirectory()) return null;
        return safeChild(recent, fileName);
    }

    /**
     * Each staged copy is removed from the map before deletePrivateCopy runs, because that method
     * keeps any file still named by a staged copy, including the one being dropped. Caller holds
     * privateCopyLock.
     */
    public final void pruneExpiredPrivateCopies() {
        long cutoff = System.currentTimeMillis() - RECENT_TTL_MS;
        Iterator<StagedCopy> iterator = privateCopies.values().iterator();
        while (iterator.hasNext()) {
            StagedCopy staged = iterator.next();
            if (staged.createdAtMs >= cutoff) continue;
            iterator.remove();
            deletePrivateCopy(staged.privateCopy);
        }
    }

    /**
     * Caller holds importLock. The first pass drops expired requests; the second drops tokens left
     * in pendingOrder that are neither queued nor active.
     */
    public final void pruneExpiredImports() {
        long cutoff = System.currentTimeMillis() - IMPORT_TTL_MS;
        Iterator<Map.Entry<String, ImportRequest>> iter = pendingImports.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, ImportRequest> entry = iter.next();
            // An entry registered at exactly the cutoff (now minus 15 minutes) is kept; one a
            // millisecond older is removed.
            if (entry.getValue().registeredAtMs >= cutoff) continue;
            pendingOrder.remove(entry.getKey());
            forgetPendingImport(entry.getKey());
            iter.remove();
        }
        Iterator<String> orderIterator = pendingOrder.iterator();
        while (orderIterator.hasNext()) {
            String token = orderIterator.next();
            if (pendingImports.containsKey(token) || activeTokens.contains(token)) continue;
            forgetPendingImport(token);
            orderIterator.remove();
        }
    }

    /**
     * Starts from the URI's last path segment and queries the provider for display name and size.
     * A non-blank provider name, or a path segment that is not a model name, makes the display
     * name win. hasModelName is computed before sanitizing, so a null name becomes the default
     * ".3dm" name but is still flagged false.
     */
    public final FileInfo queryFileInfo(Uri uri) {
        String name = uri == null ? null : uri.getLastPathSegment();
        String displayName = null;
        boolean providerNamed = false;
        long size = -1L;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                    displayName = cursor.getString(nameIndex);
                    if (displayName != null && !displayName.trim().isEmpty()) {
                        providerNamed = true;
                    }
                }
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    size = cursor.getLong(sizeIndex);
                }
            }
        } catch (RuntimeException ignored) {
            // A failed query keeps any display name already read but discards the size.
            size = -1L;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (providerNamed || !isModelName(name)) {
            name = displayName;
        }
        boolean hasModelName = isModelName(name);
        return new FileInfo(sanitizeDisplayName(name),
                (size <= 0L ? -1L : size), hasModelName, providerNamed);
    }

    public final void startUsageReport(boolean manual) {
        if (isAnonymousUsageConsented() && CommercialAccess.isNetworkAvailable(this)) {
            AtomicBoolean inProgress = usageReportInProgress;
            // compareAndSet lets only one report run at a time; the flag is cleared here only when
            // the executor refuses the task.
            if (inProgress.compareAndSet(false, true)) {
                long currentGeneration = generation.get();
                try {
                    copyExecutor.execute(new UsageReportTask(this, currentGeneration, manual));
                } catch (RuntimeException ignored) {
                    inProgress.set(false);
                }
            }
        }
    }

    /**
     * The oldest request is evicted while 8 are stored. With notifyPage false the request is
     * stored but marked ephemeral and left out of pendingOrder, so only the returned token reaches
     * it; otherwise it is queued and, when the page is ready, announced on the UI thread.
     */
    public final String registerImport(ImportRequest importRequest, boolean notifyPage) {
        String token = UUID.randomUUID().toString();
        synchronized (importLock) {
            pruneExpiredImports();
            while (pendingImports.size() >= MAX_IMPORT_REQUESTS) {
                Iterator<String> it = pendingImports.keySet().iterator();
                if (!it.hasNext()) {
                    break;
                }
                String id = it.next();
                it.remove();
                pendingOrder.remove(id);
                forgetPendingImport(id);
            }
            pendingImports.put(token, importRequest);
            if (!notifyPage) {
                importRequest.ephemeral = true;
                return token;
            }
            pendingOrder.add(token);
            if (!webReady || webView == null) {
                return token;
            }
        }
        runOnUiThread(new ActionTask(this, token, 2));
        return token;
    }

    /**
     * Gates in order: page ready, consent, configured service, network, rate limit, one check at a
     * time. Manual checks need 10 seconds since the last manual one (kept in memory); automatic
     * checks need 12 hours (43,200,000 ms) since the stored last attempt. A negative gap, such as
     * after the clock moves back, is not throttled.
     */
    public final String startOnlineCheck(boolean manual) {
        long sinceLastAttempt;
        if (webReady && webView != null) {
            if (!isOnlineConsented()) {
                return resultJson(false, "consent_required", "尚未同意当前隐私政策，未执行联网检查");
            }
            if (!CommercialAccess.isNoticeServiceConfigured()) {
                return resultJson(false, "service_not_configured", "在线公告服务尚未配置");
            }
            if (!CommercialAccess.isNetworkAvailable(this)) {
                return resultJson(false, "network_unavailable", "当前没有可用互联网连接");
            }
            long now = System.currentTimeMillis();
            if (manual) {
                long sinceLastManual = now - lastManualCheckAt;
                if (sinceLastManual >= 0 && sinceLastManual < 10000L) {
                    return resultJson(false, "rate_limited", "检查过于频繁，请稍后再试");
                }
            } else {
                SharedPreferences prefs = getSharedPreferences("mirel_commercial_access_v1", MODE_PRIVATE);
                long lastAttemptAt = prefs.getLong("last_attempt_at_v1", 0L);
                if (lastAttemptAt > 0L && (sinceLastAttempt = now - lastAttemptAt) >= 0 && sinceLastAttempt < 43200000L) {
                    return resultJson(false, "automatic_rate_limited", "自动检查尚未到期");
                }
            }
            if (!checkInProgress.compareAndSet(false, true)) {
                return resultJson(false, "already_checking", "正在检查在线公告");
            }
            if (manual) {
                lastManualCheckAt = now;
            }
            // The stored attempt time only moves forward, so a clock moved backwards cannot rewind
            // the automatic throttle.
            if (now > 0L) {
                SharedPreferences preferences = getSharedPreferences("mirel_commercial_access_v1", MODE_PRIVATE);
                if (now > preferences.getLong("last_attempt_at_v1", 0L)) {
                    preferences.edit().putLong("last_attempt_at_v1", now).apply();
                }
            }
            long currentGeneration = generation.get();
            try {
                checkExecutor.execute(new NoticeCheckTask(this, currentGeneration));
            } catch (RuntimeException ignored) {
                checkInProgress.set(false);
                return resultJson(false, "executor_unavailable", "在线检查暂时不可用");
            }
            return resultJson(true, "queued", "正在检查在线公告");
        }
        return resultJson(false, "page_not_ready", "页面尚未准备好，请稍后再试");
    }

    /**
     * Without online consent the gate comes straight from the integrity result; with consent, an
     * OK result gives a gate with reason "not_owner_test_build" and anything else a gate with the
     * second fixed reason.
     */
    public final void updateAccessState() {
        OwnerTestGate ownerTestGate;
        boolean onlineConsented = isOnlineConsented();
        ProbeResult probeResult = integrityResult;
        Set<?> reasonCodes = OwnerTestGate.TEST_FEATURE_IDS;
        if (!onlineConsented) {
            ownerTestGate = OwnerTestGate.fromIntegrity(probeResult);
        } else if (probeResult != null && probeResult.ok) {
            if (!probeResult.retryable) {
                "test-only".equals("release");
            }
            ownerTestGate = new OwnerTestGate("not_owner_test_build");
        } else {
            ownerTestGate = new OwnerTestGate("integrity_untrusted");
        }
        accessState = ownerTestGate;
    }

    /**
     * Only persistent entries with a valid content URI hold a grant to release; errors from the
     * resolver are ignored.
     */
    public final void releasePermission(RecentEntry entry) {
        if (entry != null && entry.persistent) {
            String uri = entry.uri;
            if (isContentUriString(uri)) {
                try {
                    getContentResolver().releasePersistableUriPermission(Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Ignores picks that are not content URIs or lack a model-name extension. A persistable read
     * grant is taken only when the result flags include read permission, and it counts only if it
     * then shows up among the persisted grants.
     */
    public final void importPickedUri(Uri uri, int flags) {
        if (!isContentUri(uri)) {
            return;
        }
        FileInfo fileInfo = queryFileInfo(uri);
        if (!fileInfo.hasModelName || !isModelName(fileInfo.name)) {
            return;
        }
        boolean granted;
        if (isContentUri(uri) && (flags & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                granted = hasPersistedPermission(uri);
            } catch (RuntimeException ignored) {
                granted = false;
            }
        } else {
            granted = false;
        }
        RecentEntry existing = null;
        String type = resolveMimeType(uri, null);
        if (!isContentUri(uri) || !isModelName(fileInfo.name)) return;
        String value = uri.toString();
        if (value.length() > 4096) return;
        synchronized (recentFilesLock) {
            ArrayList<RecentEntry> entries = loadRecentEntries();
            Iterator<RecentEntry> iterator = entries.iterator();
            // An existing entry for the same URI string is removed and its id reused, so picking a
            // file again moves it to the front instead of adding a duplicate.
            while (iterator.hasNext()) {
                RecentEntry next = iterator.next();
                if (value.equals(next.uri)) {
                    iterator.remove();
                    existing = next;
                    break;
                }
            }
            String id = existing == null ? UUID.randomUUID().toString() : existing.id;
            // An entry stays persistent if the grant was just taken, or if it was persistent
            // before and the grant is still held.
            boolean persistent = granted || (existing != null && existing.persistent && hasPersistedPermission(uri));
            entries.add(0, new RecentEntry(
                    id, value, null, fileInfo.name, type,
                    fileInfo.size, System.currentTimeMillis(),
                    normalizeSource("picker"), persistent));
            // Entries beyond 20 are evicted from the end; each gives up its URI grant, and its
            // copy file is deleted unless a remaining entry names it.
            while (entries.size() > MAX_RECENT_ENTRIES) {
                RecentEntry evicted = entries.remove(entries.size() - 1);
                releasePermission(evicted);
                prunePrivateCopy(entries, evicted.privateCopy);
            }
            saveRecentEntries(entries);
        }
    }

    /**
     * Updates only an entry that already exists. It turns into a copy-backed, non-persistent entry
     * at the front with an empty URI, and its URI grant is released. The list is saved before the
     * old copy is pruned, so no stored entry names a file being deleted.
     */
    public final void recordRecentImport(ImportRequest request, File copy) {
        if (!isValidRecentId(request.id)) return;
        String id = request.id;
        synchronized (recentFilesLock) {
            ArrayList<RecentEntry> entries = loadRecentEntries();
            RecentEntry entry = findRecent(entries, id);
            if (entry == null) return;
            entries.remove(entry);
            releasePermission(entry);
            RecentEntry updated = new RecentEntry(
                    entry.id, "", copy.getName(), entry.name, entry.type,
                    copy.length(), System.currentTimeMillis(), entry.source, false);
            entries.add(0, updated);

            saveRecentEntries(entries);
            if (entry.privateCopy != null) {
                if (!copy.getName().equals(entry.privateCopy)) {
                    prunePrivateCopy(entries, entry.privateCopy);
                }
            }
        }
    }

    /**
     * A well-formed provider type wins; otherwise a hint that normalizes to something other than
     * application/octet-stream is used, so a "model/3dm" hint is kept and a null hint yields
     * application/octet-stream.
     */
    public final String resolveMimeType(Uri uri, String hint) {
        try {
            String providerType = getContentResolver().getType(uri);
            if (providerType != null && providerType.length() <= 100 && providerType.matches("[A-Za-z0-9!#$&^_.+\\-]+/[A-Za-z0-9!#$&^_.+\\-]+")) {
                return providerType;
            }
        } catch (RuntimeException ignored) {
        }
        String normalized = normalizeMimeType(hint);
        if (hint != null && !"application/octet-stream".equals(normalized)) {
            return normalized;
        }
        return "application/octet-stream";
    }

    /**
     * Writes at most the first 20 entries; an entry that fails JSON encoding is skipped. apply()
     * saves asynchronously, but later reads in this process already see the new value.
     */
    public final void saveRecentEntries(ArrayList<RecentEntry> entries) {
        JSONArray array = new JSONArray();
        int max = Math.min(entries.size(), MAX_RECENT_ENTRIES);
        for (int i = 0; i < max; i++) {
            RecentEntry entry = entries.get(i);
            JSONObject object = new JSONObject();
            try {
                object.put("id", entry.id);
                object.put("uri", entry.uri);
                object.put("privateCopy", entry.privateCopy == null ? "" : entry.privateCopy);
                object.put("name", entry.name);
                object.put("type", entry.type);
                object.put("size", entry.size);
                object.put("lastOpenedAt", entry.lastOpenedAt);
                object.put("source", entry.source);
                object.put("persistent", entry.persistent);
                array.put(object);
            } catch (JSONException ignored) {
            }
        }
        getSharedPreferences(RECENT_PREFS, MODE_PRIVATE).edit().putString(RECENT_KEY, array.toString()).apply();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Uri uri = null;
        int index = 0;
        // The save branch claims the session with takePendingSave, so only one path deletes its
        // temporary file. A resultCode other than -1 (RESULT_OK) means the picker was cancelled;
        // an OK result without a session or without a content URI reports an error, and every exit
        // before the executor takes over clears saveInProgress.
        if (requestCode == 9013) {
            CommerceClient session = takePendingSave();
            AtomicBoolean inProgress = saveInProgress;
            String message;
            if (session == null) {
                inProgress.set(false);
                if (resultCode != -1) {
                    return;
                }
                message = "保存会话已失效，请重新截图保存";
            } else {
                Object file = session.target;
                if (resultCode != -1) {
                    deleteCacheFile((File) file);
                    inProgress.set(false);
                    showSaveStatus(false, "已取消保存截图");
                    return;
                }
                if (intent != null) {
                    uri = intent.getData();
                }
                if (!isContentUri(uri)) {
                    deleteCacheFile((File) file);
                    inProgress.set(false);
                    message = "系统未返回可写入的保存位置";
                } else {
                    try {
                        // On success the write runs on ioExecutor and that task owns the file and
                        // flag; if the executor refuses (for example after shutdown), the file is
                        // deleted and the flag cleared here.
                        ioExecutor.execute(new FlowTask(this, session, uri, 1));
                        return;
                    } catch (RuntimeException ignored) {
                        deleteCacheFile((File) file);
                        inProgress.set(false);
                        message = "截图保存暂时不可用，请稍后再试";
                    }
                }
            }
            showSaveStatus(true, message);
            return;
        }
        if (requestCode == 9012 && filePathCallback != null) {
            Uri[] uris;
            if (resultCode == -1 && intent != null) {
                if (intent.getClipData() != null) {
                    // At most 20 clip items are imported, and the array handed back to the page
                    // has the same length; each picked URI is also recorded in the recent list.
                    int count = Math.min(intent.getClipData().getItemCount(), MAX_RECENT_ENTRIES);
                    uris = new Uri[count];
                    for (; index < count; index++) {
                        importPickedUri(uris[index] = intent.getClipData().getItemAt(index).getUri(), intent.getFlags());
                    }
                } else if (intent.getData() != null) {
                    Uri data = intent.getData();
                    uris = new Uri[]{data};
                    importPickedUri(data, intent.getFlags());
                } else {
                    uris = null;
                }
            } else {
                uris = null;
            }
            // The callback is cleared after answering, so a later result with the same request
            // code cannot invoke it twice.
            filePathCallback.onReceiveValue(uris);
            filePathCallback = null;
        }
    }

    @Override
    public final void onBackPressed() {
        // Without a WebView the activity finishes; otherwise the page's MirelHandleBack result
        // decides, and "false" is returned when the page defines no handler.
        WebView view = this.webView;
        if (view == null) {
            finishAfterTransition();
        } else {
            view.evaluateJavascript("window.MirelHandleBack ? String(window.MirelHandleBack()) : 'false'", new JsBackResultCallback(this));
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String channel = "SHA256_UNAVAILABLE";
        ProbeResult storedItems;
        // Verifies the integrity configuration, the signing certificate and the bundled web assets.
        integrity:
        {
            failed:
            {
                configInvalid:
                {
                    if (IntegrityConfig.EXPECTED_CERT_SHA256_RECORD == null || IntegrityConfig.EXPECTED_CERT_SHA256_RECORD.length() != 85 || !IntegrityConfig.EXPECTED_CERT_SHA256_RECORD.startsWith("MIREL_CERT_SHA256_V1:")) {
                        break configInvalid;
                    }
                    String sha256Hex = IntegrityConfig.EXPECTED_CERT_SHA256_RECORD.substring(21);
                    if (sha256Hex == null || !sha256Hex.matches("[0-9a-f]{64}") || sha256Hex.matches("0{64}|f{64}") || IntegrityConfig.ASSET_PATHS == null || IntegrityConfig.ASSET_SHA256_HEX == null || IntegrityConfig.ASSET_PATHS.length < 5 || IntegrityConfig.ASSET_PATHS.length != IntegrityConfig.ASSET_SHA256_HEX.length) {
                        break configInvalid;
                    }
                    boolean hasIndex = false;
                    boolean app = false;
                    boolean css = false;
                    boolean ok = false;
                    boolean rhinoJs = false;
                    boolean rhinoWasm = false;
                    boolean rhinoWasm64 = false;
                    boolean rhinoWasmBin64 = false;
                    boolean legal = false;
                    boolean provenance = false;
                    // Each asset path must be relative, at most 300 characters, free of "..",
                    // backslashes and characters outside letters, digits, "/", ".", "_" and "-",
                    // and not repeat an earlier path. The loop also records whether each of the
                    // ten required entries or kinds is present.
                    for (int index = 0; index < IntegrityConfig.ASSET_PATHS.length; index++) {
                        String safeAssetPath = IntegrityConfig.ASSET_PATHS[index];
                        if (safeAssetPath == null || safeAssetPath.isEmpty() || safeAssetPath.length() > 300 || safeAssetPath.startsWith("/") || safeAssetPath.contains("..") || safeAssetPath.contains("\\")) {
                            break configInvalid;
                        }
                        for (int assetIndex = 0; assetIndex < safeAssetPath.length(); assetIndex++) {
                            char safe = safeAssetPath.charAt(assetIndex);
                            if ((safe < 'a' || safe > 'z') && (safe < 'A' || safe > 'Z') && (safe < '0' || safe > '9') && safe != '/' && safe != '.' && safe != '_' && safe != '-') {
                                break configInvalid;
                            }
                        }
                        for (int earlier = 0; earlier < index; earlier++) {
                            if (safeAssetPath.equals(IntegrityConfig.ASSET_PATHS[earlier])) {
                                break configInvalid;
                            }
                        }
                        if ("index.html".equals(safeAssetPath)) {
                            hasIndex = true;
                        }
                        if (safeAssetPath.startsWith("assets/") && (safeAssetPath.endsWith(".js") || safeAssetPath.endsWith(".mjs"))) {
                            app = true;
                        }
                        if (safeAssetPath.startsWith("assets/") && safeAssetPath.endsWith(".css")) {
                            css = true;
                        }
                        if ("MIREL_LEGAL_NOTICE.txt".equals(safeAssetPath)) {
                            legal = true;
                        }
                        if ("THIRD_PARTY_NOTICES.txt".equals(safeAssetPath)) {
                            ok = true;
                        }
                        if ("mirel-build-provenance.json".equals(safeAssetPath)) {
                            provenance = true;
                        }
                        if ("rhino3dm/rhino3dm.js".equals(safeAssetPath)) {
                            rhinoJs = true;
                        }
                        if ("rhino3dm/rhino3dm.wasm".equals(safeAssetPath)) {
                            rhinoWasm = true;
                        }
                        if ("rhino3dm/wasm64/rhino3dm.js".equals(safeAssetPath)) {
                            rhinoWasm64 = true;
                        }
                        if ("rhino3dm/wasm64/rhino3dm.wasm".equals(safeAssetPath)) {
                            rhinoWasmBin64 = true;
                        }
                    }
                    if (!(hasIndex && app && css && ok && rhinoJs && rhinoWasm && rhinoWasm64 && rhinoWasmBin64 && legal && provenance)) {
                        break configInvalid;
                    }
                    // The application flags are checked in turn for debuggable, test-only, backup
                    // and cleartext settings, then the package name must equal a fixed id; the
                    // first match becomes the failure code.
                    ApplicationInfo blacklist = getApplicationInfo();
                    String code3;
                    if (blacklist == null) {
                        code3 = "APP_INFO_MISSING";
                    } else {
                        int appFlags = blacklist.flags;
                        if ((appFlags & 2) != 0) {
                            code3 = "APP_DEBUGGABLE";
                        } else if ((appFlags & 0x100) != 0) {
                            code3 = "APP_TEST_ONLY";
                        } else if ((appFlags & 0x8000) != 0) {
                            code3 = "BACKUP_ENABLED";
                        } else if ((appFlags & 0x8000000) != 0) {
                            code3 = "CLEARTEXT_ENABLED";
                        } else if (!"com.mirel.rhino.viewer".equals(getPackageName())) {
                            code3 = "PACKAGE_ID_CHANGED";
                        } else {
                            code3 = null;
                        }
                    }
                    if (code3 != null) {
                        storedItems = ProbeResult.failure(code3);
                        break integrity;
                    }
                    byte[] bytes;
                    try {
                        bytes = CommercialAccess.hexToBytes(IntegrityConfig.EXPECTED_CERT_SHA256_RECORD.substring(21));
                    } catch (IllegalArgumentException ignored) {
                        channel = "CONFIG_CERT_INVALID";
                        break failed;
                    }
                    Signature[] signatures;
                    try {
                        signatures = CommercialAccess.signingCertificates(this);
                    } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
                        channel = "SIGNER_UNAVAILABLE";
                        break failed;
                    }
                    if (signatures == null || signatures.length == 0) {
                        channel = "SIGNER_MISSING";
                        break failed;
                    }
                    // Null signatures are skipped; the first signer whose certificate SHA-256
                    // equals the configured digest triggers asset verification, and if none
                    // matches the result is "SIGNER_MISMATCH".
                    for (Signature signature : signatures) {
                        if (signature == null) {
                            continue;
                        }
                        byte[] bytes2;
                        try {
                            bytes2 = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                        } catch (NoSuchAlgorithmException ignored) {
                            // The channel still holds its starting value here, so an unavailable
                            // SHA-256 is reported as "SHA256_UNAVAILABLE".
                            break failed;
                        }
                        if (MessageDigest.isEqual(bytes, bytes2)) {
                            String[] assetPaths = IntegrityConfig.ASSET_PATHS;
                            String[] assetHashes = IntegrityConfig.ASSET_SHA256_HEX;
                            for (int i = 0; i < assetPaths.length; i++) {
                                // Set before each hex parse, so a malformed asset hash reports
                                // "CONFIG_ASSET_INVALID" through the failed block.
                                channel = "CONFIG_ASSET_INVALID";
                                byte[] expectedHash;
                                try {
                                    expectedHash = CommercialAccess.hexToBytes(assetHashes[i]);
                                } catch (IllegalArgumentException ignored) {
                                    break failed;
                                }
                                InputStream nativeChildren = null;
                                try {
                                    nativeChildren = getAssets().open(assetPaths[i]);
                                    // MessageDigest.isEqual compares the digests in full; any
                                    // changed, unreadable or unhashable asset stops verification
                                    // with its own code.
                                    if (!MessageDigest.isEqual(expectedHash, CommercialAccess.sha256Digest(nativeChildren))) {
                                        storedItems = ProbeResult.failure("ASSET_CHANGED");
                                        break integrity;
                                    }
                                } catch (IOException ignored) {
                                    storedItems = ProbeResult.failure("ASSET_MISSING");
                                    break integrity;
                                } catch (NoSuchAlgorithmException ignored2) {
                                    storedItems = ProbeResult.failure("SHA256_UNAVAILABLE");
                                    break integrity;
                                } finally {
                                    if (nativeChildren != null) {
                                        try {
                                            nativeChildren.close();
                                        } catch (IOException ignored3) {
                                        }
                                    }
                                }
                            }
                            storedItems = new ProbeResult(true, true, "OK");
                            break integrity;
                        }
                    }
                    channel = "SIGNER_MISMATCH";
                    break failed;
                }
                channel = "CONFIG_INVALID";
            }
            storedItems = ProbeResult.failure(channel);
        }
        // On failure a fixed dark screen with the uppercased error code replaces the content, and
        // onCreate returns without calling startViewer, so no WebView or bridge is created.
        if (!storedItems.ok) {
            getWindow().setStatusBarColor(Color.rgb(20, 22, 28));
            getWindow().setNavigationBarColor(Color.rgb(20, 22, 28));
            int padding = CommercialAccess.dpToPx(this, 28);
            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(1);
            linearLayout.setGravity(17);
            linearLayout.setPadding(padding, padding, padding, padding);
            linearLayout.setBackgroundColor(Color.rgb(20, 22, 28));
            TextView textView = new TextView(this);
            textView.setText("QH  禾");
            textView.setTextColor(Color.rgb(255, 139, 57));
            textView.setTextSize(32.0f);
            textView.setGravity(17);
            Typeface typeface = Typeface.DEFAULT_BOLD;
            textView.setTypeface(typeface);
            int margin2 = CommercialAccess.dpToPx(this, 18);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
            layoutParams.topMargin = margin2;
            linearLayout.addView(textView, layoutParams);
            TextView textView2 = new TextView(this);
            textView2.setText("软件安全校验未通过");
            textView2.setTextColor(Color.WHITE);
            textView2.setTextSize(21.0f);
            textView2.setGravity(17);
            textView2.setTypeface(typeface);
            int margin3 = CommercialAccess.dpToPx(this, 14);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
            layoutParams2.topMargin = margin3;
            linearLayout.addView(textView2, layoutParams2);
            TextView textView3 = new TextView(this);
            textView3.setText("当前安装包可能已被篡改、重新签名，或不是青禾老师发布的官方版本。\n\n为保护模型文件和软件知识产权，程序已停止运行。请卸载当前版本，并通过青禾老师官方渠道重新安装。");
            textView3.setTextColor(Color.rgb(215, 218, 225));
            textView3.setTextSize(15.0f);
            textView3.setGravity(17);
            textView3.setLineSpacing(0.0f, 1.35f);
            int margin4 = CommercialAccess.dpToPx(this, 18);
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
            layoutParams3.topMargin = margin4;
            linearLayout.addView(textView3, layoutParams3);
            TextView textView4 = new TextView(this);
            textView4.setText("安全错误代码：" + storedItems.message.toUpperCase(Locale.ROOT));
            textView4.setTextColor(Color.rgb(151, 157, 169));
            textView4.setTextSize(12.0f);
            textView4.setGravity(17);
            LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, -2);
            layoutParams4.topMargin = 0;
            linearLayout.addView(textView4, layoutParams4);
            setContentView(linearLayout);
            return;
        }
        startViewer(storedItems);
    }

    /**
     * Runs once the integrity gate has passed, with its result: builds the WebView, the bridge
     * and the listeners, then handles the launch intent.
     */
    public final void startViewer(ProbeResult storedItems) {
        if (!storedItems.retryable) {
            Toast.makeText(this, "内部测试保护包：不可作为正式发布版本", Toast.LENGTH_LONG).show();
        }
        integrityResult = storedItems;
        if (!isOnlineConsented()) {
            accessState = OwnerTestGate.fromIntegrity(storedItems);
        } else {
            updateAccessState();
        }
        shareCampaign = new ShareCampaignClient(this, new ActivityHolder(this), new ActivityHolder(this));
        // Both locks are taken in the required order, then unreferenced SHA-256 copies and
        // leftover .partial files are deleted before any import can start.
        synchronized (privateCopyLock) {
            synchronized (recentFilesLock) {
                cleanupStaleFiles(loadRecentEntries());
            }
        }
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(21, 25, 34));
        setContentView(webView);
        stateUpdater = new ExpiryReminderBanner(this);
        getWindow().setStatusBarColor(0);
        getWindow().setNavigationBarColor(0);
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 29) {
            WindowContrastCompat.disableStatusBarContrast(getWindow());
            WindowContrastCompat.disableNavigationBarContrast(getWindow());
        }
        // The nested check repeats the outer SDK test, so on Android 11 and newer the decor-view
        // action is always posted; older versions fall back to system UI layout flags.
        if (sdk >= 30) {
            EdgeToEdgeCompat.enableEdgeToEdge(getWindow());
            if (sdk >= 30) {
                View detectedUrls = getWindow().getDecorView();
                detectedUrls.post(new ActivityAction(this, detectedUrls, 1));
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(1792);
        }
        if (webView != null) {
            webView.setPadding(0, 0, 0, 0);
            webView.setOnApplyWindowInsetsListener(new WindowInsetsListener(this));
            webView.requestApplyInsets();
        }
        if (sdk >= 33) {
            backCallback = new BackNavigationCallback(this);
            BackInvokedCompat.registerBackCallback(getOnBackInvokedDispatcher(), backCallback);
        }
        // JavaScript and DOM storage are on, file access off and content access on; popups and
        // multiple windows are disabled, and remote debugging is enabled only for package names
        // ending in ".devicetest".
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setCacheMode(2);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setMixedContentMode(1);
        webSettings.setMediaPlaybackRequiresUserGesture(true);
        WebView.setWebContentsDebuggingEnabled(getPackageName().endsWith(".devicetest"));
        // The page reaches native code through the object registered as "MirelNative"; onDestroy
        // removes it before tearing the WebView down.
        webView.addJavascriptInterface(new NativeBridge(this), "MirelNative");
        webView.setWebViewClient(new AssetWebViewClient(this));
        try {
            connectivityManager = (ConnectivityManager) getSystemService("connectivity");
            // If registration throws, both fields are cleared so onDestroy does not try to
            // unregister.
            if (connectivityManager != null) {
                NetworkChangeListener listener = networkCallback = new NetworkChangeListener(this);
                connectivityManager.registerDefaultNetworkCallback(listener);
            }
        } catch (RuntimeException unused) {
            networkCallback = null;
            connectivityManager = null;
        }
        webView.setWebChromeClient(new FileChooserChromeClient(this));
        // The launch intent is handled before the page loads, so a file it carries is registered
        // while webReady is false and waits in pendingOrder until postPendingImports runs.
        handleIntent(getIntent());
        webView.loadUrl("https://appassets.androidplatform.net/assets/index.html");
    }

    @Override
    public final void onDestroy() {
        // Clearing webReady first makes late callbacks skip sending scripts while the rest of the
        // teardown runs.
        webReady = false;
        ExpiryReminderBanner banner = stateUpdater;
        if (banner != null) {
            banner.dismissed = true;
            banner.handler.removeCallbacks(banner.dismissTask);
            banner.dismissBanner();
            stateUpdater = null;
        }
        ShareCampaignClient client = shareCampaign;
        if (client != null) {
            client.pause();
            client.destroyed = true;
            client.mainHandler.removeCallbacks(client.tickTask);
            HttpURLConnection connection = client.activeConnection;
            // Disconnecting the active connection and calling shutdownNow stop any request the
            // share client has in flight.
            if (connection != null) {
                connection.disconnect();
            }
            client.executor.shutdownNow();
            shareCampaign = null;
        }
        ConnectivityManager manager = connectivityManager;
        NetworkChangeListener listener = networkCallback;
        networkCallback = null;
        connectivityManager = null;
        if (manager != null && listener != null) {
            try {
                manager.unregisterNetworkCallback(listener);
            } catch (RuntimeException ignored) {
            }
        }
        if (Build.VERSION.SDK_INT >= 33 && backCallback != null) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(backCallback);
            backCallback = null;
        }
        ValueCallback<Uri[]> callback = this.filePathCallback;
        if (callback != null) {
            // An open file chooser is answered with null so the page's pending request does not
            // wait forever.
            callback.onReceiveValue(null);
        }
        this.filePathCallback = null;
        CommerceClient session = takePendingSave();
        if (session != null) {
            deleteCacheFile((File) session.target);
        }
        saveInProgress.set(false);
        // Posted retries are removed from mainHandler before the maps are cleared; clearing first
        // would lose the Runnables needed to remove them.
        synchronized (importLock) {
            for (Runnable runnable : scheduledRetries.values()) {
                mainHandler.removeCallbacks(runnable);
            }
            scheduledRetries.clear();
            retryCounts.clear();
            pendingImports.clear();
            activeTokens.clear();
            pendingOrder.clear();
        }
        synchronized (privateCopyLock) {
            ArrayList<StagedCopy> copies = new ArrayList<>(privateCopies.values());
            // The map is emptied before deleting, so deletePrivateCopy no longer sees these names
            // as staged; files still named by stored recent entries are kept.
            privateCopies.clear();
            for (StagedCopy config : copies) {
                deletePrivateCopy(config.privateCopy);
            }
        }
        WebView view = this.webView;
        if (view != null) {
            // The bridge is removed before loading about:blank so the blank page cannot reach
            // native code.
            view.removeJavascriptInterface("MirelNative");
            this.webView.stopLoading();
            this.webView.loadUrl("about:blank");
            this.webView.clearHistory();
            this.webView.clearCache(true);
            this.webView.removeAllViews();
            this.webView.destroy();
            this.webView = null;
        }
        // shutdownNow interrupts running tasks; copyToUri and writeToGallery check interruption
        // between chunks and stop.
        ioExecutor.shutdownNow();
        checkExecutor.shutdownNow();
        copyExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest intent before it is handled.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onPause() {
        // Hiding the banner and pausing the share client stops their timers while the activity is
        // not in front.
        ExpiryReminderBanner banner = stateUpdater;
        if (banner != null) {
            banner.visible = false;
            banner.handler.removeCallbacks(banner.dismissTask);
            banner.dismissBanner();
        }
        ShareCampaignClient client = shareCampaign;
        if (client != null) {
            client.pause();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        ExpiryReminderBanner banner = stateUpdater;
        if (banner != null) {
            banner.visible = true;
            Handler handler = banner.handler;
            ActivityTask task = banner.dismissTask;
            handler.removeCallbacks(task);
            handler.removeCallbacks(task);
            handler.post(task);
        }
        ShareCampaignClient client = shareCampaign;
        if (client != null) {
            synchronized (client.lock) {
                client.running = true;
                // The 30-second tick restarts only with consent and a stored session; any earlier
                // tick is removed first so only one is queued.
                if (client.hasConsent() && ShareCampaignClient.hasSession(client.loadState())) {
                    client.lastTickMillis = SystemClock.elapsedRealtime();
                    client.mainHandler.removeCallbacks(client.tickTask);
                    client.mainHandler.postDelayed(client.tickTask, 30000L);
                }
            }
            client.refresh();
        }
        // While the page is ready, resume refreshes access, entitlements, the automatic online
        // check (subject to its 12-hour limit), the usage report, queued imports and any pending
        // invite code.
        if (this.webReady) {
            refreshCommercialAccess();
            BillingManager.refreshEntitlements(this, true, false);
            startOnlineCheck(false);
            startUsageReport(false);
            postPendingImports();
            deliverInviteCode();
        }
    }

    public final void showSaveStatus(boolean isEmpty, String message) {
        runOnUiThread(new ShareTask(this, message, isEmpty, 1));
    }

    /**
     * Caller holds privateCopyLock. An older entry for the same id is replaced, and its file
     * deleted only when the name differs, because the same content hashes to the same name. The
     * eldest entries are evicted while 8 remain: with 8 stored, one is dropped, then the put
     * brings the count back to 8.
     */
    public final void storePrivateCopy(ImportRequest request, File copy) {
        String id = request.id;
        if (!isValidRecentId(id)) {
            return;
        }
        pruneExpiredPrivateCopies();
        StagedCopy old = privateCopies.remove(id);
        if (old != null && !old.privateCopy.equals(copy.getName())) deletePrivateCopy(old.privateCopy);
        while (privateCopies.size() >= MAX_PRIVATE_COPIES) {
            Iterator<StagedCopy> iterator = privateCopies.values().iterator();
            if (!iterator.hasNext()) {
                break;
            }
            StagedCopy eldest = iterator.next();
            iterator.remove();
            deletePrivateCopy(eldest.privateCopy);
        }
        privateCopies.put(id, new StagedCopy(
                copy.getName(), request.name, request.mimeType, request.source));
    }

    /**
     * Taking and clearing under saveLock lets only one of onActivityResult and onDestroy receive
     * the session and delete its file.
     */
    public final CommerceClient takePendingSave() {
        CommerceClient pendingSave;
        synchronized (saveLock) {
            pendingSave = this.pendingSave;
            this.pendingSave = null;
        }
        return pendingSave;
    }

    /**
     * Moves the entry to the front with a new timestamp; an unknown id does nothing, and a null id
     * throws in findRecent.
     */
    public final void touchRecentEntry(String id) {
        synchronized (recentFilesLock) {
            ArrayList<RecentEntry> entries = loadRecentEntries();
            RecentEntry entry = findRecent(entries, id);
            if (entry == null) {
                return;
            }
            entries.remove(entry);
            entry.lastOpenedAt = System.currentTimeMillis();
            entries.add(0, entry);
            saveRecentEntries(entries);
        }
    }

    /**
     * Opening needs a ready page, online consent and the "open-3dm" feature allowed by
     * CommercialAccess.
     */
    public final boolean isOpenReady() {
        return webReady && webView != null && isOnlineConsented() && CommercialAccess.isFeatureAllowed(this, "open-3dm", true);
    }

    /**
     * Caller holds importLock.
     */
    public final void forgetPendingImport(String token) {
        Runnable retry = scheduledRetries.remove(token);
        if (retry != null) {
            mainHandler.removeCallbacks(retry);
        }
        retryCounts.remove(token);
    }

    /**
     * Checks run before copying: declared size under 2 GiB, private directory present, total
     * budget and free space. The content is then streamed into a UUID.partial file while hashing
     * it and capturing its first 32 bytes. After size and header validation the file is renamed to
     * its SHA-256 hex name plus extension, so identical content always gets the same name.
     */
    public final File copyImportToPrivate(ImportRequest request) throws FileServeException {
        long declaredSize = request.size;
        if (declaredSize >= 2147483648L) {
            throw new FileServeException(413, "Payload Too Large", "file_too_large");
        }
        File recentDir = new File(getFilesDir(), RECENT_DIR);
        if (!recentDir.exists() && !recentDir.mkdirs()
                || !recentDir.isDirectory()) {
            throw new FileServeException(507, "Insufficient Storage", "private_storage_unavailable");
        }
        File[] existing = recentDir.listFiles();
        if (existing != null) {
            long staleBefore = System.currentTimeMillis() - RECENT_TTL_MS;
            for (File stale : existing) {
                // Partial files older than 15 minutes are deleted; newer ones may belong to a copy
                // in progress and are left alone.
                if (stale.getName().matches("[0-9a-fA-F-]{36}\\.partial") && stale.lastModified() < staleBefore) {
                    deleteCacheFile(stale);
                }
            }
        }

        File[] stored = recentDir.listFiles();
        long usedBytes = 0L;
        if (stored != null)
            for (File singleFile : stored) {
                if (singleFile.isFile()) {
                    long length = Math.max(0L, singleFile.length());
                    // The sum saturates at Long.MAX_VALUE instead of overflowing, which then fails
                    // the budget check.
                    if (Long.MAX_VALUE - usedBytes < length) {
                        usedBytes = Long.MAX_VALUE;
                        break;
                    }
                    usedBytes += length;
                }
            }
        // Written as used > limit - size to avoid overflow: with 8100 MiB used and a 200 MiB file,
        // 8100 > 8192 - 200 = 7992, so the copy is refused. A declared size of -1 skips these
        // pre-checks and relies on the checks during the copy.
        if (declaredSize >= 0L && usedBytes > MAX_RECENT_CACHE_BYTES - declaredSize) {
            throw new FileServeException(507, "Insufficient Storage", "recent_storage_full");
        }
        if (declaredSize >= 0L && recentDir.getUsableSpace() < declaredSize + MIN_DEVICE_FREE_BYTES) {
            throw new FileServeException(507, "Insufficient Storage", "device_storage_low");
        }

        File partial = new File(recentDir, UUID.randomUUID().toString() + COPY_TRANSACTION_SUFFIX);
        byte[] expected = new byte[32];
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ignored) {
            throw new FileServeException(500, "Internal Error", "digest_unavailable");
        }

        try {
            InputStream input = getContentResolver().openInputStream(request.uri);
            if (input == null) throw new FileNotFoundException("provider returned no stream");
            int headerLength = 0;
            long copiedBytes = 0L;
            try (InputStream in = new BufferedInputStream(input, 131072);
                 FileOutputStream fileOut = new FileOutputStream(partial, false);
                 OutputStream out = new BufferedOutputStream(fileOut, 131072)) {
                byte[] buffer = new byte[131072];
                long nextSpaceCheck = 0L;
                while (true) {
                    int read = in.read(buffer);
                    if (read == -1) {
                        out.flush();
                        // The data is synced to disk before the rename, so a file under its final
                        // name is never left partly written.
                        fileOut.getFD().sync();
                        break;
                    }
                    // A zero-length read adds nothing and loops again.
                    if (read == 0) {
                        continue;
                    }
                    copiedBytes += read;
                    if (copiedBytes >= 2147483648L) {
                        throw new FileServeException(413, "Payload Too Large", "file_too_large");
                    }
                    if (usedBytes > MAX_RECENT_CACHE_BYTES - copiedBytes) {
                        throw new FileServeException(507, "Insufficient Storage", "recent_storage_full");
                    }
                    // Free space is re-checked after every 16 MiB copied.
                    if (copiedBytes >= nextSpaceCheck) {
                        if (recentDir.getUsableSpace() < MIN_DEVICE_FREE_BYTES) {
                            throw new FileServeException(507, "Insufficient Storage", "device_storage_low");
                        }
                        nextSpaceCheck = copiedBytes + 16777216L;
                    }
                    // Header bytes are collected across reads: if the first read returns 10 bytes
                    // and the next 100, bytes 0 to 9 and then 22 more fill the 32-byte buffer.
                    if (headerLength < 32) {
                        int headerFilled = Math.min(read, 32 - headerLength);
                        System.arraycopy(buffer, 0, expected, headerLength, headerFilled);
                        headerLength += headerFilled;
                    }
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
            // A provider whose declared size differs from the bytes actually read gets 409, since
            // the content changed or the size was wrong.
            if (declaredSize >= 0L && declaredSize != copiedBytes) {
                throw new FileServeException(409, "Conflict", "file_changed_during_import");
            }
            if (!hasValid3dmHeader(expected, headerLength)) {
                throw new FileServeException(422, "Unprocessable Content", "invalid_3dm_format");
            }

            String extension = extractModelExtension(request.name);
            if (extension == null) extension = ".3dm";
            byte[] digestBytes = digest.digest();
            StringBuilder hex = new StringBuilder(digestBytes.length * 2);
            for (byte b : digestBytes) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            File target = safeChild(recentDir, hex.toString() + extension);
            if (target == null) {
                throw new FileServeException(500, "Internal Error", "unsafe_copy_path");
            }
            // An existing file with the same hash name is reused if its length matches and it
            // validates; otherwise the copy fails instead of overwriting it.
            if (target.exists()) {
                if (target.length() != copiedBytes || !isValid3dmFile(target)) {
                    throw new FileServeException(500, "Internal Error", "copy_collision");
                }
            } else if (!partial.renameTo(target)) {
                throw new FileServeException(500, "Internal Error", "copy_commit_failed");
            }
            // Deletes the leftover partial when the existing file was reused; after a successful
            // rename the partial name no longer exists.
            deleteCacheFile(partial);
            return target;
        } catch (Throwable failure) {
            deleteCacheFile(partial);
            throw sneakyThrow(failure);
        }
    }

    /**
     * Caller holds both locks. SHA-256-named files not named by a recent entry or staged copy are
     * deleted, as are all UUID.partial files whatever their age; files with other names are left
     * untouched.
     */
    public final void cleanupStaleFiles(List<RecentEntry> entries) {
        File[] files = new File(getFilesDir(), RECENT_DIR).listFiles();
        if (files == null) return;
        HashSet<String> preserved = new HashSet<>();
        for (RecentEntry recent : entries) {
            if (recent.privateCopy != null) {
                preserved.add(recent.privateCopy);
            }
        }
        for (StagedCopy config : privateCopies.values()) {
            preserved.add(config.privateCopy);
        }
        for (File child : files) {
            boolean removable;
            String name = child.getName();
            if (isSha256FileName(name)) {
                boolean matchesRecent = preserved.contains(name);
                removable = !matchesRecent;
            } else {
                boolean matchesFileSystemKey = name.matches("[0-9a-fA-F-]{36}\\.partial");
                removable = matchesFileSystemKey;
            }
            if (removable) deleteCacheFile(child);
        }
    }

    public final void deleteCacheFile(File file) {
        if (file == null) {
            return;
        }
        try {
            // The separator appended to each canonical prefix keeps a sibling folder whose name
            // merely starts with the same text from matching, and keeps the directories themselves
            // out of reach.
            String cachePrefix = getCacheDir().getCanonicalPath() + File.separator;
            String recentPrefix = new File(getFilesDir(), RECENT_DIR).getCanonicalPath() + File.separator;
            String path = file.getCanonicalPath();
            // Only files inside the cache or the private model copy directory may be deleted.
            if (!path.startsWith(cachePrefix) && !path.startsWith(recentPrefix)) return;

            file.delete();
        } catch (IOException | SecurityException ignored) {
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
