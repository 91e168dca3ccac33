package org.wellarel.html.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most a given number of entries: adding one more drops the entry that was
 * used least recently.
 */
public class CacheMap extends LinkedHashMap {

    private int maxEntries;

    public CacheMap(int maxEntries) {
        // Access order: get() moves an entry to the end, so the eldest is the one used least
        // recently.
        super(16, 0.75f, true);
        this.maxEntries = maxEntries;
    }

    protected boolean removeEldestEntry(Map.Entry eldest) {
        // Checked after each put; with maxEntries 0 or less, every new entry is dropped at once.
        return size() > maxEntries;
    }
}
