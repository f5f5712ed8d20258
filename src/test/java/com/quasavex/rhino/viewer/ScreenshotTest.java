/*
 * Tests saving a screenshot into the gallery, sharing one through a chooser, and the share
 * provider that serves the cached PNG to the receiving app. The bridge's savePng and sharePng hand
 * work to the activity's ioExecutor. drain() waits for that executor and then runs what it posted
 * to the UI thread. Gallery acts as the MediaStore provider and records inserted rows and the
 * written bytes. The helpers build real PNGs with ImageIO and wrap them in data URLs, and later()
 * waits out the tap limit between attempts.
 */
package com.quasavex.rhino.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * J7 save a screenshot, J8 share a screenshot, J9 serve shared screenshots to the receiving app.
 * Native graphics decode PNG bounds as a device does (legacy mode throws on undecodable data).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {
    /**
     * Authority of the app's share provider. share() builds test URIs under it.
     */
    private static final String AUTHORITY = "com.quasavex.rhino.viewer.shareprovider";

    @Test
    public void savePngWritesThePngToTheGalleryAlbum() throws Exception {
        // Registering Gallery under MediaStore's authority makes the activity's inserts and
        // updates land in this test provider.
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        MainActivity activity = readyViewer();
        byte[] png = png(3, 2);

        // The title is sanitized: the test expects runs of spaces, dashes and punctuation to
        // collapse into single underscores, followed by an underscore, digits and ".png".
        Viewer.bridge(activity).savePng("my  model--v2!", dataUrl(png));
        drain(activity);

        assertEquals(1, gallery.rows.size());
        ContentValues row = gallery.rows.get(0);
        assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
                .matches("my_model_v2_\\d+\\.png"));
        assertEquals("image/png", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("Pictures/青禾3DM看图", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // IS_PENDING ends at 0, so the row was published after its bytes were written.
        assertEquals(Integer.valueOf(0), row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        assertArrayEquals(png, gallery.written.toByteArray());
        assertEquals("截图已保存到相册\u201c青禾3DM看图\u201d", ShadowToast.getTextOfLatestToast());
        // The busy flag is released once the save finishes, so a later save is not refused.
        assertFalse(activity.saveInProgress.get());
    }

    @Test
    public void savePngRefusesInvalidImagesTooFastTapsAndABusySave() throws Exception {
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        MainActivity activity = readyViewer();

        // Not a PNG data URL, PNG bytes that do not decode, and non-PNG bytes each give a message.
        Viewer.bridge(activity).savePng("shot", "data:image/jpeg;base64,AAAA");
        // Each invalid image is drained before the next attempt, so every check reads the toast
        // that attempt produced.
        drain(activity);
        assertEquals("仅支持保存 PNG 截图", ShadowToast.getTextOfLatestToast());
        // Waiting between attempts keeps the tap limit from dropping the next attempt, which would
        // leave the earlier toast in place.
        later();
        byte[] header = {(byte) 137, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 0};
        Viewer.bridge(activity).savePng("shot", dataUrl(header));
        drain(activity);
        assertEquals("截图尺寸无效或过大", ShadowToast.getTextOfLatestToast());
        later();
        Viewer.bridge(activity).savePng("shot", dataUrl("GIF89a-not-a-png".getBytes()));
        drain(activity);
        assertEquals("截图格式无效", ShadowToast.getTextOfLatestToast());
        assertTrue(gallery.rows.isEmpty());

        // A second tap within 1.5 s is dropped; so is one while the first save is still queued.
        CountDownLatch hold = new CountDownLatch(1);
        later();
        // Blocking the single background task keeps "first" queued. "fast" falls inside the 1.5 s
        // limit, and after waiting, "busy" is refused because "first" has not finished.
        activity.ioExecutor.execute(() -> awaitQuietly(hold));
        Viewer.bridge(activity).savePng("first", dataUrl(png(2, 2)));
        Viewer.bridge(activity).savePng("fast", dataUrl(png(2, 2)));
        later();
        Viewer.bridge(activity).savePng("busy", dataUrl(png(2, 2)));
        // Releasing the latch lets "first" run. Only its row may exist afterwards.
        hold.countDown();
        drain(activity);
        assertEquals(1, gallery.rows.size());
        assertTrue(gallery.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
                .startsWith("first_"));
        assertFalse(activity.saveInProgress.get());
    }

    @Test
    public void sharePngOffersTheCachedPngThroughTheProviderWithReadGrant() throws Exception {
        MainActivity activity = readyViewer();
        byte[] png = png(4, 3);

        // The text's surrounding spaces must be trimmed before it is sent.
        Viewer.bridge(activity).sharePng(dataUrl(png), "  板号 A12 有裂纹  ");
        drain(activity);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("分享现场问题截图", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The read grant sits on both the chooser and the SEND intent, so the receiving app can
        // open the URI.
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals("板号 A12 有裂纹", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The stream URI also goes into ClipData, which Android uses to carry the grant flags to
        // the receiver.
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        assertEquals(AUTHORITY, uri.getAuthority());
        // The cached file sits in shared_issue_images, named by the URI's last path segment.
        File cached = new File(new File(activity.getCacheDir(), "shared_issue_images"),
                uri.getLastPathSegment());
        assertArrayEquals(png, Files.readAllBytes(cached.toPath()));
        assertFalse(activity.saveInProgress.get());

        // The receiving app reads the PNG through the provider.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        assertEquals("image/png", resolver.getType(uri));
        // The provider's query answers with OpenableColumns, giving a display name equal to the
        // file name and the byte length as size.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(cached.getName(),
                    cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(png.length, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        assertArrayEquals(png, read(resolver, uri));

        // An image the validator refuses gives its message and starts nothing.
        later();
        Viewer.bridge(activity).sharePng(dataUrl("plain text".getBytes()), "x");
        drain(activity);
        assertEquals("截图格式无效", ShadowToast.getTextOfLatestToast());
        // null means no chooser or other activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.saveInProgress.get());
    }

    @Test
    public void shareProviderRefusesEverythingButReadingShareCachePngs() throws Exception {
        MainActivity activity = readyViewer();
        File shareDir = new File(activity.getCacheDir(), "shared_issue_images");
        // The directory may not exist yet, so it is created when missing.
        assertTrue(shareDir.isDirectory() || shareDir.mkdirs());
        Files.write(new File(shareDir, "shot.png").toPath(), png(1, 1));
        // A non-PNG file in the share directory and a PNG outside it give the provider two files
        // it must refuse.
        Files.write(new File(shareDir, "notes.txt").toPath(), "secret".getBytes());
        Files.write(new File(activity.getCacheDir(), "outside.png").toPath(), png(1, 1));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri shot = share("shared_issue_images/shot.png");

        assertArrayEquals(png(1, 1), read(resolver, shot));
        // A valid share PNG still cannot be opened for writing.
        for (String mode : new String[] {"w", "rw"}) {
            refusedOpen(resolver, shot, mode);
        }
        List<Uri> refused = new ArrayList<>();
        refused.add(share("shared_issue_images/notes.txt"));
        refused.add(share("shared_issue_images/missing.png"));
        // An encoded parent-directory step, a subdirectory, a missing file and another root must
        // each fail on open, query and getType alike.
        refused.add(share("shared_issue_images/..%2Foutside.png"));
        refused.add(share("shared_issue_images/x/shot.png"));
        refused.add(share("other/shot.png"));
        for (Uri uri : refused) {
            refusedOpen(resolver, uri, "r");
            try {
                resolver.query(uri, null, null, null, null);
                fail("query " + uri);
            } catch (IllegalArgumentException expected) {
            }
            try {
                resolver.getType(uri);
                fail("getType " + uri);
            } catch (IllegalArgumentException expected) {
            }
        }
        // Insert, update and delete are all unsupported, and the file must survive the delete
        // attempt.
        try {
            resolver.insert(shot, new ContentValues());
            fail("insert");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.update(shot, new ContentValues(), null, null);
            fail("update");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.delete(shot, null, null);
            fail("delete");
        } catch (UnsupportedOperationException expected) {
        }
        assertTrue(new File(shareDir, "shot.png").isFile());
    }

    /**
     * MediaStore's images table as the device's media provider keeps it (the test's part). The
     * bytes written to the first row land in {@code written}.
     */
    public static class Gallery extends ContentProvider {
        /**
         * Each insert appends a copy of its values. A row's id is its 1-based position in this
         * list.
         */
        final List<ContentValues> rows = new ArrayList<>();
        final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Override
        public boolean onCreate() {
            // Robolectric cannot close a provider's ParcelFileDescriptor on this JDK, so the
            // stream for row 1 is handed out by the resolver.
            shadowOf(getContext().getContentResolver()).registerOutputStream(
                    Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), written);
            // Returning true marks the provider as created, so the resolver will route calls to
            // it.
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The values are copied, so later changes by the caller do not alter the recorded row.
            rows.add(new ContentValues(values));
            // The first insert returns ".../1", the URI whose output stream onCreate registered.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Merges the update into the stored row, which is how IS_PENDING reaches 0 in the save
            // test.
            rows.get(index(uri)).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            rows.remove(index(uri));
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        private static int index(Uri uri) {
            // Converts a 1-based row id to a list index: "1" gives 0. A segment that is not a
            // number throws NumberFormatException.
            return Integer.parseInt(uri.getLastPathSegment()) - 1;
        }
    }

    private static MainActivity readyViewer() {
        MainActivity activity = Viewer.start();
        Viewer.pageReady(activity);
        return activity;
    }

    private static void refusedOpen(ContentResolver resolver, Uri uri, String mode) {
        try {
            resolver.openFileDescriptor(uri, mode);
            fail("opened " + uri + " in mode " + mode);
        } catch (FileNotFoundException expected) {
        }
    }

    /**
     * Reads what the provider opens. Robolectric cannot close a ParcelFileDescriptor on this JDK
     * (java.io is not opened to it), so the descriptor is read and closed by a plain JDK stream.
     */
    private static byte[] read(ContentResolver resolver, Uri uri) throws IOException {
        ParcelFileDescriptor descriptor = resolver.openFileDescriptor(uri, "r");
        try (FileInputStream in = new FileInputStream(descriptor.getFileDescriptor())) {
            return in.readAllBytes();
        }
    }

    private static Uri share(String encodedPath) {
        // The path is appended unchanged, so encoded sequences such as %2F reach the provider
        // still encoded.
        return Uri.parse("content://" + AUTHORITY + "/" + encodedPath);
    }

    /** Waits for the background save/share work, then runs what it posted to the UI thread. */
    static void drain(MainActivity activity) throws Exception {
        // The background queue must finish first, because the save or share posts its toast or
        // chooser to the UI thread only when done.
        Viewer.drain(activity.ioExecutor);
        Viewer.idle();
    }

    /** The person waits past the 1.5 s tap limit. */
    static void later() throws InterruptedException {
        // 1600 ms exceeds the 1500 ms tap limit by a 100 ms margin.
        Thread.sleep(1600);
    }

    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank ARGB image of the given size. The native decoder reads these bounds back when it
        // validates the PNG.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    static String dataUrl(byte[] bytes) {
        // The data URL always claims image/png, so bytes that are not PNG must be refused by
        // content checks, not by the prefix.
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes);
    }

    static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag, so the executor thread still sees the interruption
            // after this returns.
            Thread.currentThread().interrupt();
        }
    }
}
