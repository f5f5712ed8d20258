/*
 * Holds one staged copy as an immutable record stamped with its creation time in epoch
 * milliseconds. Because every field is final and set once in the constructor, readers only ever
 * see the normalized name, type and source.
 */
package app.billing;

import com.quasavex.rhino.viewer.MainActivity;

public final class StagedCopy {
    public final String privateCopy;
    public final String name;
    public final String type;
    public final String source;
    public final long createdAtMs;

    /**
     * The creation time is taken first. name, type and source go through MainActivity
     * normalizers, while privateCopy is stored unchanged.
     */
    public StagedCopy(String privateCopy, String name, String type, String source) {
        this.createdAtMs = System.currentTimeMillis();
        this.privateCopy = privateCopy;
        this.name = MainActivity.sanitizeDisplayName(name);
        this.type = MainActivity.normalizeMimeType(type);
        this.source = MainActivity.normalizeSource(source);
    }
}
