/*
 * Immutable string key with a long time, ordered by time in SortKeyComparator mode 1.
 */
package app.billing;

public final class KeyedTime {
    public final String key;
    public final long time;

    public KeyedTime(String entryKey, long timestamp) {
        this.key = entryKey;
        this.time = timestamp;
    }
}
