/*
 * Pairs a schema version with an entry collection. serialize writes each KeyedTime as "key:time;"
 * in list order.
 */
package app.billing;

import java.util.ArrayList;
import java.util.List;

public final class EntryList {
    public final long version;
    public final Object entries;

    public EntryList(long schemaVersion, ArrayList loadedEntries) {
        this.version = schemaVersion;
        this.entries = loadedEntries;
    }

    public final String serialize() {
        StringBuilder result = new StringBuilder();
        // entries must be a List of KeyedTime here. Example: ("a",5) and ("b",7) give "a:5;b:7;",
        // and an empty list gives "".
        for (KeyedTime entry : (List<KeyedTime>) this.entries) {
            result.append(entry.key).append(':').append(entry.time).append(';');
        }
        return result.toString();
    }

    public EntryList(NoticeCheckTask value, long schemaVersion) {
        this.entries = value;
        this.version = schemaVersion;
    }
}
