/*
 * Holds a name with two long times: the timestamp used for ordering in SortKeyComparator mode 0,
 * and an expiry value.
 */
package app.billing;

public final class TimedEntry {
    public final String name;
    public final long timestamp;
    public final long expiresAt;

    public TimedEntry(String entryName, long lastModified, long entryExpiresAt) {
        this.name = entryName;
        this.timestamp = lastModified;
        this.expiresAt = entryExpiresAt;
    }
}
