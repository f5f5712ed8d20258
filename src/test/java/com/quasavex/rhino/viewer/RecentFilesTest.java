/*
 * Tests how models reach the recent-file list, checked through NativeBridge's JSON results. A
 * model sent by another app is staged as a copy and the page fetches it. The page then commits or
 * discards the stage, and committed entries can be reopened from the copy, removed or cleared.
 * Files picked through the page's file input go back to the page, and a model among them is
 * recorded with a persisted read grant. setUp starts a ready viewer with consent given, and the
 * other app's documents come from ModelImportTest's provider helpers.
 */
package com.quasavex.rhino.viewer;

import static com.quasavex.rhino.viewer.ModelImportTest.copyOf;
import static com.quasavex.rhino.viewer.ModelImportTest.doc;
import static com.quasavex.rhino.viewer.ModelImportTest.fetch;
import static com.quasavex.rhino.viewer.ModelImportTest.lastOpened;
import static com.quasavex.rhino.viewer.ModelImportTest.model;
import static com.quasavex.rhino.viewer.ModelImportTest.put;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import app.billing.NativeBridge;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** J4: keep or drop an opened model; J5: the recent-file list; J6: files picked in the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Viewer.PageScripts.class)
public class RecentFilesTest {
    /**
     * An id in the accepted format that no entry has. It yields not_found, while a malformed id
     * yields invalid_id.
     */
    private static final String UNKNOWN_ID = "00000000-0000-4000-8000-000000000000";

    private MainActivity activity;
    private NativeBridge bridge;

    @Before
    public void setUp() {
        // The provider is registered before the activity starts, so the URIs that put() returns
        // resolve when the activity reads them.
        ModelImportTest.registerProvider();
        activity = Viewer.start();
        Viewer.pageReady(activity);
        // Consent is given before any bridge call, since every test here uses recent-file
        // operations.
        Viewer.consent(activity);
        bridge = Viewer.bridge(activity);
    }

    /** Another app sends the model, the page fetches it; returns the mirel-open-3dm details. */
    private JSONObject openSent(Uri uri) throws Exception {
        // Delivers a VIEW intent the way another app would. idle() runs the posted offer, and the
        // 200 check proves the staged copy can be served.
        activity.onNewIntent(ModelImportTest.view(uri));
        Viewer.idle();
        JSONObject offer = lastOpened();
        assertEquals(200, fetch(activity, offer.getString("url")).getStatusCode());
        return offer;
    }

    private JSONArray items() throws Exception {
        // The list is parsed again on every call, so each assertion sees the bridge's current
        // state.
        return new JSONObject(bridge.listRecentFilesJson()).getJSONArray("items");
    }

    private static String code(String result) throws Exception {
        // Every bridge result is a JSON object with a "code" field naming the outcome.
        return new JSONObject(result).getString("code");
    }

    private File recentDir() {
        // Directory under the app's files dir that holds the model copies. After clearing the list
        // it must be empty.
        return new File(activity.getFilesDir(), "recent-models-v1");
    }

    /** The page's file input picks one file; returns its recent id. */
    private String pick(Uri uri) throws Exception {
        // A one-element array lets the lambda store the returned URIs while staying effectively
        // final.
        Uri[][] answer = new Uri[1][];
        shadowOf(activity.webView).getWebChromeClient()
                .onShowFileChooser(activity.webView, value -> answer[0] = value, null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent().setData(uri).addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The picker's reply carries one data URI with read and persistable grants, the same as a
        // document picker returns.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertArrayEquals(new Uri[]{uri}, answer[0]);
        // Takes the first list entry, which relies on the newest entry being listed first.
        return items().getJSONObject(0).getString("id");
    }

    @Test
    public void committedModelIsListedAndRetryReadServesItsCopy() throws Exception {
        byte[] part = model("      70", "kept");
        // The recentId in the offer identifies the staged copy before it is committed.
        String id = openSent(put("1", "Part.3dm", "application/octet-stream", part)).getString("recentId");

        // A retry read prepares a fresh URL for the staged copy. Its size and bytes must match the
        // original exactly.
        JSONObject retry = new JSONObject(bridge.prepareModelParserRetryRead(id));
        assertEquals(part.length, retry.getLong("size"));
        WebResourceResponse again = fetch(activity, retry.getString("url"));
        assertEquals(200, again.getStatusCode());
        assertArrayEquals(part, again.getData().readAllBytes());

        // Committing twice is harmless. The second call reports already_committed and the list
        // still holds one entry.
        assertEquals("committed", code(bridge.commitIncomingRecentFile(id)));
        assertEquals("already_committed", code(bridge.commitIncomingRecentFile(id)));
        JSONObject item = items().getJSONObject(0);
        assertEquals(1, items().length());
        assertEquals(id, item.getString("id"));
        assertEquals("Part.3dm", item.getString("name"));
        // A committed copy makes the entry persistent, with no need to reselect the file.
        assertTrue(item.getBoolean("persistent"));
        assertFalse(item.getBoolean("requiresReselect"));
        assertTrue(copyOf(activity, part).isFile());
    }

    @Test
    public void discardForgetsStagedCopy() throws Exception {
        byte[] part = model("      70", "dropped");
        String id = openSent(put("1", "Part.3dm", "application/octet-stream", part)).getString("recentId");
        assertTrue(copyOf(activity, part).isFile());

        // Discarding deletes the copy. After that, a commit gives stage_missing, a retry read
        // gives not_found, and the list stays empty.
        assertEquals("discarded", code(bridge.discardIncomingRecentFile(id)));
        assertFalse(copyOf(activity, part).exists());
        assertEquals("stage_missing", code(bridge.commitIncomingRecentFile(id)));
        assertEquals("not_found", code(bridge.prepareModelParserRetryRead(id)));
        assertEquals(0, items().length());

        // The same model sent twice shares one copy: dropping the first stage keeps the second's.
        Uri same = put("2", "Part.3dm", "application/octet-stream", part);
        String first = openSent(same).getString("recentId");
        String second = openSent(same).getString("recentId");
        bridge.discardIncomingRecentFile(first);
        // The second stage still commits after the first was discarded, because the shared copy
        // survived.
        assertEquals("committed", code(bridge.commitIncomingRecentFile(second)));
    }

    @Test
    public void recentFileOpensFromCopyAndRemoveAndClearEmptyListAndCopies() throws Exception {
        byte[] first = model("      70", "first");
        byte[] second = model("      80", "second");
        String a = openSent(put("a", "A.3dm", "application/octet-stream", first)).getString("recentId");
        bridge.commitIncomingRecentFile(a);
        String b = openSent(put("b", "B.3dm", "application/octet-stream", second)).getString("recentId");
        bridge.commitIncomingRecentFile(b);
        // The other app's documents are removed, so any bytes read from now on can only come from
        // the app's copies.
        ModelImportTest.Models.docs.clear(); // the other app no longer has them

        // queued means the offer is posted rather than sent at once, so idle() must run before
        // lastOpened().
        assertEquals("queued", code(bridge.openRecentFile(a)));
        Viewer.idle();
        JSONObject offer = lastOpened();
        assertEquals(a, offer.getString("recentId"));
        assertEquals("A.3dm", offer.getString("name"));
        assertArrayEquals(first, fetch(activity, offer.getString("url")).getData().readAllBytes());

        // Removing one entry deletes its copy and leaves the other entry listed.
        assertEquals("removed", code(bridge.removeRecentFile(a)));
        assertEquals(1, items().length());
        assertEquals(b, items().getJSONObject(0).getString("id"));
        assertFalse(copyOf(activity, first).exists());

        // Clearing empties the list, removes the stored preference entry and deletes every copy.
        assertEquals("cleared", code(bridge.clearRecentFiles()));
        assertEquals(0, items().length());
        assertNull(activity.getSharedPreferences("mirel_recent_files", 0).getString("entries_v1", null));
        assertEquals(0, recentDir().list().length);
    }

    @Test
    public void openRecentFileRefusals() throws Exception {
        // A path-like id is refused by the format check before any lookup.
        assertEquals("invalid_id", code(bridge.openRecentFile("../x")));
        assertEquals("not_found", code(bridge.openRecentFile(UNKNOWN_ID)));

        byte[] part = model("      70", "to be damaged");
        String kept = openSent(put("k", "Kept.3dm", "application/octet-stream", part)).getString("recentId");
        bridge.commitIncomingRecentFile(kept);
        // Overwriting the copy makes its check fail, so opening reports file_corrupt instead of
        // serving the bytes.
        Files.write(copyOf(activity, part).toPath(), "damaged".getBytes());
        assertEquals("file_corrupt", code(bridge.openRecentFile(kept)));

        // Picked files are read from the other app rather than from a copy. A denied read gives
        // permission_lost and missing bytes give file_missing.
        String denied = pick(put("d", "Denied.3dm", "application/octet-stream", model("      70", "d")));
        doc("d").denied = true;
        assertEquals("permission_lost", code(bridge.openRecentFile(denied)));
        String gone = pick(put("g", "Gone.3dm", "application/octet-stream", model("      70", "g")));
        doc("g").bytes = null;
        assertEquals("file_missing", code(bridge.openRecentFile(gone)));
    }

    @Test
    public void pickedModelsReturnToPageAndAreRecordedWithGrant() throws Exception {
        Uri[][] answer = new Uri[1][];
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        assertTrue(chrome.onShowFileChooser(activity.webView, value -> answer[0] = value, null));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The activity's own request code for the chooser. The picker must accept any openable
        // type.
        assertEquals(9012, request.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        assertTrue(request.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", request.intent.getType());

        byte[] part = model("      70", "picked");
        Uri model = put("m", "Picked.3dm", "application/octet-stream", part);
        Uri text = put("t", "notes.txt", "text/plain", "hello".getBytes());
        // The reply holds a model and a text file in that order. Both go back to the page, but
        // only the model is recorded.
        ClipData clip = ClipData.newRawUri("", model);
        clip.addItem(new ClipData.Item(text));
        Intent result = new Intent().addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        result.setClipData(clip);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);

        assertArrayEquals(new Uri[]{model, text}, answer[0]);
        // The callback is cleared once it has been used, so the next chooser can start.
        assertNull(activity.filePathCallback);
        assertEquals(1, items().length());
        JSONObject item = items().getJSONObject(0);
        assertEquals("Picked.3dm", item.getString("name"));
        assertEquals("picker", item.getString("source"));
        assertTrue("openable through the persisted grant", item.getBoolean("persistent"));
        // The picker grant was taken as persistable, so the entry stays openable after the result
        // is handled.
        assertTrue(activity.hasPersistedPermission(model));

        // Opened later from the list, the model is read from the other app again.
        assertEquals("queued", code(bridge.openRecentFile(item.getString("id"))));
        Viewer.idle();
        assertArrayEquals(part, fetch(activity, lastOpened().getString("url")).getData().readAllBytes());
    }
}
