package com.veltanex.cache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * What the cache should hold: keys in order, and the entries known for them. A key may have no
 * entry here, and the map may be missing altogether.
 */
public class CacheSnapshot {

    private final ArrayList<String> keys;
    private final HashMap<String, CacheEntry> entryMap;

    public CacheSnapshot(ArrayList<String> keys, HashMap<String, CacheEntry> entryMap) {
        this.keys = keys;
        this.entryMap = entryMap;
    }

    public ArrayList<String> getKeys() {
        return keys;
    }

    public HashMap<String, CacheEntry> getEntryMap() {
        return entryMap;
    }
}
