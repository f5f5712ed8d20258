/*
 * Orders three record types by their time value, oldest first, with the type chosen by mode.
 */
package app.billing;

import java.io.File;
import java.util.Comparator;

public final class SortKeyComparator implements Comparator {
    public final int mode;

    public SortKeyComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        // Mode 0 compares TimedEntry timestamps, mode 1 compares KeyedTime times, and any other
        // mode compares File lastModified. Passing another type throws ClassCastException, and
        // Long.compare avoids subtraction overflow.
        switch (this.mode) {
            case 0:
                TimedEntry entry1 = (TimedEntry) obj;
                TimedEntry entry2 = (TimedEntry) obj2;
                return Long.compare(entry1.timestamp, entry2.timestamp);
            case 1:
                KeyedTime key1 = (KeyedTime) obj;
                KeyedTime key2 = (KeyedTime) obj2;
                return Long.compare(key1.time, key2.time);
            default:
                File file1 = (File) obj;
                File file2 = (File) obj2;
                return Long.compare(file1.lastModified(), file2.lastModified());
        }
    }
}
