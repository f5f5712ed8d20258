/*
 * Serves read-only PNG screenshots from the shared_issue_images cache directory through content
 * URIs made of this authority, the directory name and the file name. createShareUri turns a file
 * into such a URI, and resolveScreenshot maps a URI back to a canonical file directly inside that
 * directory. openFile, query and getType all go through resolveScreenshot, while writes throw.
 * attachInfo refuses an exported provider or one without URI grants.
 */
package com.quasavex.rhino.viewer;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public final class ShareFileProvider extends ContentProvider {
    private static final String AUTHORITY = "com.quasavex.rhino.viewer.shareprovider";

    /** Creates an exact-file URI only for one canonical screenshot in our share cache. */
    public static Uri createShareUri(MainActivity activity, File screenshotFile)
            throws IOException {
        // Both paths are canonicalized so that links and dot segments are compared once resolved.
        // A file in a subdirectory fails because its parent must equal the directory exactly.
        File safeDirectory = new File(activity.getCacheDir(), "shared_issue_images")
                .getCanonicalFile();
        File safeFile = screenshotFile.getCanonicalFile();
        File parent = safeFile.getParentFile();
        // The .png suffix is not required here, and resolveScreenshot checks it when the URI is
        // read.
        if (parent == null || !safeDirectory.equals(parent) || !safeFile.isFile()) {
            throw new IOException("File is outside the permitted share cache");
        }
        // appendPath encodes the name as a single segment, which gives the two-segment path that
        // resolveScreenshot expects.
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(AUTHORITY)
                .appendPath("shared_issue_images")
                .appendPath(safeFile.getName())
                .build();
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        if (info.exported) throw new SecurityException("ShareFileProvider must not be exported");
        if (!info.grantUriPermissions) {
            throw new SecurityException("ShareFileProvider must grant URI permissions");
        }
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context == null) return false;
        File directory = new File(context.getCacheDir(), "shared_issue_images");
        // This returns false only when the directory is missing and cannot be created.
        return directory.exists() || directory.mkdirs();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode r is accepted, and w, rw or any other mode is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read-only provider");
        return ParcelFileDescriptor.open(resolveScreenshot(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        File file;
        try {
            file = resolveScreenshot(uri);
        } catch (FileNotFoundException error) {
            // query cannot throw the checked FileNotFoundException, so an unknown URI becomes an
            // IllegalArgumentException.
            throw new IllegalArgumentException("Unknown screenshot URI", error);
        }
        // Without a projection, the single row holds name and size. Any other requested column
        // gets null, so the projection {_display_name, _data} yields {file name, null}.
        String[] columns = projection != null ? projection : new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] values = new Object[columns.length];
        for (int index = 0; index < columns.length; index++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) {
                values[index] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[index])) {
                values[index] = file.length();
            } else {
                values[index] = null;
            }
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        try {
            // Resolving first means image/png is reported only for a URI that names an existing
            // share file.
            resolveScreenshot(uri);
        } catch (FileNotFoundException error) {
            throw new IllegalArgumentException("Unknown screenshot URI", error);
        }
        return "image/png";
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Insert is not supported");
    }
    @Override public int delete(Uri uri, String where, String[] args) {
        throw new UnsupportedOperationException("Delete is not supported");
    }
    @Override public int update(Uri uri, ContentValues v, String where, String[] args) {
        throw new UnsupportedOperationException("Update is not supported");
    }

    public final File resolveScreenshot(Uri uri) throws FileNotFoundException {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ||
                !AUTHORITY.equals(uri.getAuthority())) {
            throw new FileNotFoundException("Unknown URI");
        }
        List<String> segments = uri.getPathSegments();
        // Exactly two segments are required. getPathSegments decodes them, so an encoded name such
        // as ..%2Fa.png arrives as ../a.png. That path canonicalizes to the cache root, whose
        // parent differs from the share directory, so it is rejected below.
        if (segments.size() != 2 || !"shared_issue_images".equals(segments.get(0))) {
            throw new FileNotFoundException("Unknown URI path");
        }
        Context context = getContext();
        if (context == null) throw new FileNotFoundException("Provider unavailable");

        try {
            File safeDirectory = new File(context.getCacheDir(), "shared_issue_images").getCanonicalFile();
            File safeFile = new File(safeDirectory, segments.get(1)).getCanonicalFile();
            File parent = safeFile.getParentFile();
            if (parent == null || !safeDirectory.equals(parent) || !safeFile.isFile() ||
                    !safeFile.getName().endsWith(".png")) {
                throw new FileNotFoundException("Screenshot not found");
            }
            return safeFile;
        } catch (IOException error) {
            // getCanonicalFile can fail with IOException, which is rewrapped with its cause
            // because openFile may throw only FileNotFoundException.
            FileNotFoundException unavailable = new FileNotFoundException("Screenshot unavailable");
            unavailable.initCause(error);
            throw unavailable;
        }
    }
}
