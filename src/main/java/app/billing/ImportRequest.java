/*
 * Holds one model import for later lookup by token; every field except ephemeral is fixed at
 * construction.
 */
package app.billing;

import android.net.Uri;

/**
 * A model waiting to be served to the page under a token: either a content URI or a private copy
 * name. registeredAtMs is wall-clock time, compared with System.currentTimeMillis() for expiry;
 * ephemeral is set by registerImport for requests reachable only by token.
 */
public final class ImportRequest {
    public final Uri uri;
    public final String privateCopy;
    public final String name;
    public final String mimeType;
    public final long size;
    public final String id;
    public final String source;
    public final boolean persistent;
    /**
     * Stamped as the object is created, before the constructor body runs.
     */
    public final long registeredAtMs = System.currentTimeMillis();
    /**
     * Volatile, so a change made after construction on one thread is seen by threads reading the
     * request.
     */
    public volatile boolean ephemeral;

    public ImportRequest(Uri uri, String privateCopy, String name, String mimeType, long size,
            String id, String source, boolean persistent) {
        this.uri = uri;
        this.privateCopy = privateCopy;
        this.name = name;
        this.mimeType = mimeType;
        this.size = size;
        this.id = id;
        this.source = source;
        this.persistent = persistent;
    }
}
