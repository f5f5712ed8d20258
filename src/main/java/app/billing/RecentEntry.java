/*
 * A record of one recent file as stored, with its identity, display data, source and whether it
 * persists.
 */
package app.billing;

/**
 * One stored recent file: a content URI ("" when none) and/or a private copy name (null when
 * none). Only lastOpenedAt changes, when touchRecentEntry moves the entry to the front.
 */
public final class RecentEntry {
    public final String id;
    /**
     * Empty rather than null when absent, unlike privateCopy; test it with isEmpty before use.
     */
    public final String uri;
    public final String privateCopy;
    public final String name;
    public final String type;
    public final long size;
    /**
     * Non-final, and changed without any lock in this class.
     */
    public long lastOpenedAt;
    public final String source;
    public final boolean persistent;

    public RecentEntry(String id, String uri, String privateCopy, String name, String type,
            long size, long lastOpenedAt, String source, boolean persistent) {
        this.id = id;
        this.uri = uri;
        this.privateCopy = privateCopy;
        this.name = name;
        this.type = type;
        this.size = size;
        this.lastOpenedAt = lastOpenedAt;
        this.source = source;
        this.persistent = persistent;
    }
}
