/*
 * Tests how a .3dm file handed over by another app reaches the page. The Models provider and put()
 * act as the sending app: query and getType answer from an in-memory map, and the file bytes come
 * from an input-stream supplier registered on the shadow ContentResolver, which tests change so
 * that a file grows, vanishes or loses its grant. The activity offers the model to the page as a
 * mirel-open-3dm event with a one-time token. The page then fetches ./open-file?token=… through
 * the WebView client's shouldInterceptRequest, which reports refusals with a status code and the
 * X-Quasavex-File-Error header.
 */
package com.quasavex.rhino.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J2: a model sent by another app reaches the page; J3: the page fetches it through open-file. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Viewer.PageScripts.class)
public class ModelImportTest {
    /**
     * Authority under which Models is registered and on which every URI built by put() is based.
     */
    static final String AUTHORITY = "models.test";

    /** The other app's files, served from memory with their display name and size. */
    public static final class Models extends ContentProvider {
        /**
         * Static so that put() and the tests can change a document after its URI has been handed
         * out; registerProvider clears it before each test.
         */
        static final Map<String, Doc> docs = new HashMap<>();

        static final class Doc {
            String name;
            String type;
            byte[] bytes;
            /**
             * Reported size, kept apart from bytes so a test can claim a size the bytes do not
             * have.
             */
            long size;
            /**
             * When set, the stream supplier throws SecurityException, as if the read grant had
             * been revoked.
             */
            boolean denied;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Looks documents up by the URI's last path segment, the key given to put(); an
            // unknown key yields an empty cursor rather than null.
            Doc doc = docs.get(uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            if (doc != null) {
                cursor.addRow(new Object[]{doc.name, doc.size});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            Doc doc = docs.get(uri.getLastPathSegment());
            return doc == null ? null : doc.type;
        }

        /** Reached only when put()'s stream supplier has no bytes: the file is gone. */
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            throw new FileNotFoundException(uri.toString());
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Puts a file into the other app and returns its content URI. */
    static Uri put(String key, String name, String type, byte[] bytes) {
        Models.Doc doc = new Models.Doc();
        doc.name = name;
        doc.type = type;
        doc.bytes = bytes;
        doc.size = bytes.length;
        Models.docs.put(key, doc);
        // The key becomes the last path segment, which query, getType and the stream supplier all
        // use to find the document.
        Uri uri = Uri.parse("content://" + AUTHORITY + "/doc/" + key);
        // The file's bytes, as ContentResolver.openInputStream gives them. (A ParcelFileDescriptor
        // from openFile cannot be closed on this JVM: Robolectric needs java.io opened to it.)
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            // Re-reads the map on every open, so edits made after put() take effect on the next
            // read: missing bytes give null, and a denied document throws.
            Models.Doc now = Models.docs.get(key);
            if (now == null || now.bytes == null) return null;
            if (now.denied) throw new SecurityException("grant revoked");
            return new ByteArrayInputStream(now.bytes);
        });
        return uri;
    }

    static Models.Doc doc(String key) {
        return Models.docs.get(key);
    }

    /** A .3dm file: the 32-byte header with the given 8-character version field, then a body. */
    static byte[] model(String version, String body) {
        // The text before the version is 24 characters, so an 8-character version makes the header
        // exactly 32 bytes; the body follows with no separator.
        return ("3D Geometry File Format " + version + body).getBytes(StandardCharsets.US_ASCII);
    }

    static void registerProvider() {
        Models.docs.clear();
        // Registers a fresh Models instance under AUTHORITY for this test's application.
        Robolectric.buildContentProvider(Models.class).create(AUTHORITY);
    }

    static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream");
    }

    /** The details of every mirel-open-3dm event the page received, oldest first. */
    static List<JSONObject> opened() throws Exception {
        // Matches the exact script the activity evaluates, then strips the trailing })); so only
        // the detail object remains as JSON; scripts in any other form are skipped.
        String prefix = "window.dispatchEvent(new CustomEvent('mirel-open-3dm',{detail:";
        List<JSONObject> found = new ArrayList<>();
        for (String script : Viewer.PageScripts.scripts) {
            if (script.startsWith(prefix)) {
                found.add(new JSONObject(script.substring(prefix.length(), script.length() - "}));".length())));
            }
        }
        return found;
    }

    static JSONObject lastOpened() throws Exception {
        List<JSONObject> found = opened();
        return found.get(found.size() - 1);
    }

    /** The page fetches a URL relative to index.html (e.g. "./open-file?token=…"). */
    static WebResourceResponse fetch(MainActivity activity, String relative) {
        // Drops the leading ./ and resolves the rest against the app's asset host, giving the URL
        // the page itself would request.
        Uri url = Uri.parse("https://appassets.androidplatform.net/assets/" + relative.substring(2));
        // A plain GET subresource request with no headers and no gesture, built by hand so that
        // the interceptor can be called directly.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        return Viewer.client(activity).shouldInterceptRequest(activity.webView, request);
    }

    static byte[] body(WebResourceResponse response) throws IOException {
        return response.getData().readAllBytes();
    }

    static String error(WebResourceResponse response) {
        // Joins the status code and the error header, for example 403 expired_token, so one
        // assertion covers both.
        return response.getStatusCode() + " " + response.getResponseHeaders().get("X-Quasavex-File-Error");
    }

    /** The private copy the app keeps of these bytes, named by their SHA-256. */
    static File copyOf(MainActivity activity, byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lowercase hex of the SHA-256, two digits per byte, matching how the private copies are
        // named.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return new File(activity.getFilesDir(), "recent-models-v1/" + hex + ".3dm");
    }

    @Before
    public void setUp() {
        registerProvider();
    }

    @Test
    public void sentModelIsOfferedToReadyConsentedPage() throws Exception {
        // Version field padded to 8 characters so the header comes out at exactly 32 bytes.
        byte[] part = model("      70", "part body");
        MainActivity activity = Viewer.start(view(put("1", "Part.3dm", "application/octet-stream", part)));
        Viewer.pageReady(activity);
        assertTrue("no offer before consent", opened().isEmpty());
        Viewer.consent(activity);

        JSONObject offer = lastOpened();
        assertEquals("Part.3dm", offer.getString("name"));
        assertEquals(part.length, offer.getLong("size"));
        // Token and recentId both pass isValidRecentId, and the url is just the token on the
        // open-file path.
        assertTrue(MainActivity.isValidRecentId(offer.getString("token")));
        assertEquals("./open-file?token=" + offer.getString("token"), offer.getString("url"));
        assertTrue(MainActivity.isValidRecentId(offer.getString("recentId")));
        assertTrue(offer.getBoolean("commitRequired"));

        // A second app shares another model with the page already open: offered at once.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, put("2", "Bracket.3DM", "application/octet-stream", model("      60", "b")));
        // On a page that is already ready and consented, a new intent is offered at once; idle
        // lets the offer script run.
        activity.onNewIntent(send);
        Viewer.idle();
        assertEquals(2, opened().size());
        assertEquals("Bracket.3DM", lastOpened().getString("name"));
    }

    @Test
    public void unsafeAddressOrNonModelFileIsRefusedWithToast() throws Exception {
        MainActivity activity = Viewer.start();
        Viewer.pageReady(activity);
        Viewer.consent(activity);

        // A file: URI is refused synchronously with a toast, before the provider is touched.
        activity.onNewIntent(view(Uri.parse("file:///sdcard/Download/Part.3dm")));
        assertEquals("该文件地址不安全，请使用系统文件选择器打开", ShadowToast.getTextOfLatestToast());
        // A file with a .txt name and text/plain type is refused as not being a model, again with
        // a toast.
        activity.onNewIntent(view(put("t", "notes.txt", "text/plain", "hello".getBytes(StandardCharsets.US_ASCII))));
        assertEquals("仅支持打开 .3dm 或 .3dmbak 三维模型文件", ShadowToast.getTextOfLatestToast());
        Viewer.idle();
        assertTrue(opened().isEmpty());
        // Neither refusal leaves a pending import behind.
        assertTrue(activity.pendingImports.isEmpty());
    }

    @Test
    public void pageFetchGetsBytesOfShaNamedCopyOnce() throws Exception {
        byte[] part = model("      70", "served body");
        MainActivity activity = Viewer.start(view(put("1", "Part.3dm", "application/octet-stream", part)));
        Viewer.pageReady(activity);
        Viewer.consent(activity);
        String url = lastOpened().getString("url");

        WebResourceResponse response = fetch(activity, url);
        assertEquals(200, response.getStatusCode());
        // The first fetch streams the bytes and leaves the SHA-named private copy holding the same
        // bytes.
        assertArrayEquals(part, body(response));
        assertArrayEquals(part, Files.readAllBytes(copyOf(activity, part).toPath()));

        // Tokens are single-use, so a second fetch of the same URL is refused as expired.
        assertEquals("403 expired_token", error(fetch(activity, url)));
    }

    @Test
    public void fetchRefusesBadTokenBadHeaderChangedOrOversizedFile() throws Exception {
        MainActivity activity = Viewer.start();
        Viewer.pageReady(activity);
        Viewer.consent(activity);
        // A token containing path characters fails validation before any lookup.
        assertEquals("403 invalid_token", error(fetch(activity, "./open-file?token=../../x")));

        // The header is checked at fetch time rather than at offer time: the bad file is still
        // offered, and only its fetch answers 422.
        byte[] bad = "Not a Rhino file at all, really!garbage".getBytes(StandardCharsets.US_ASCII);
        activity.onNewIntent(view(put("bad", "Bad.3dm", "application/octet-stream", bad)));
        Viewer.idle();
        assertEquals("422 invalid_3dm_format", error(fetch(activity, lastOpened().getString("url"))));

        activity.onNewIntent(view(put("grown", "Grown.3dm", "application/octet-stream", model("       3", "x"))));
        Viewer.idle();
        // The bytes grow after the offer while the reported size stays at the old 33 (32-byte
        // header plus one byte), and the fetch answers 409.
        doc("grown").bytes = model("       3", "x plus more");
        assertEquals("409 file_changed_during_import", error(fetch(activity, lastOpened().getString("url"))));

        Uri huge = put("huge", "Huge.3dm", "application/octet-stream", model("       4", ""));
        // Only the reported size is raised, to 3 * 1024^3 = 3221225472 bytes; the content stays at
        // 32 bytes, so the refusal rests on the provider's size alone.
        doc("huge").size = 3L * 1024 * 1024 * 1024;
        activity.onNewIntent(view(huge));
        Viewer.idle();
        assertEquals("413 file_too_large", error(fetch(activity, lastOpened().getString("url"))));

        // Nothing of the refused files is kept.
        String[] left = new File(activity.getFilesDir(), "recent-models-v1").list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void providerErrorAnswers410AndOffersTheModelAgain() throws Exception {
        byte[] part = model("      70", "flaky");
        MainActivity activity = Viewer.start(view(put("1", "Part.3dm", "application/octet-stream", part)));
        Viewer.pageReady(activity);
        Viewer.consent(activity);
        JSONObject offer = lastOpened();

        doc("1").denied = true;
        // A revoked grant answers 410 permission_lost, and after 750 ms on the main looper the
        // model is offered again with the same token.
        assertEquals("410 permission_lost", error(fetch(activity, offer.getString("url"))));
        ShadowLooper.idleMainLooper(750, TimeUnit.MILLISECONDS);
        assertEquals(2, opened().size());
        assertEquals(offer.getString("token"), lastOpened().getString("token"));

        doc("1").denied = false;
        doc("1").bytes = null;
        // A missing file also answers 410, and its re-offer is checked after a longer 1500 ms
        // idle.
        assertEquals("410 file_missing", error(fetch(activity, offer.getString("url"))));
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(3, opened().size());

        // Once the bytes are back, the same token still serves them, so the earlier refusals did
        // not use it up.
        doc("1").bytes = part;
        WebResourceResponse response = fetch(activity, offer.getString("url"));
        assertEquals(200, response.getStatusCode());
        assertArrayEquals(part, body(response));
    }
}
