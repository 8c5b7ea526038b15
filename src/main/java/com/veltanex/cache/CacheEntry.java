package com.veltanex.cache;

import java.net.URL;

/**
 * A cached resource: its key, where it comes from, and whether the cache keeps it.
 */
public class CacheEntry {

    private final String key;
    private final URL url;
    private boolean selected;

    public CacheEntry(String key, URL url) {
        this.key = key;
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public URL getUrl() {
        return url;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
