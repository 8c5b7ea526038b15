package com.veltanex.cache;

import com.veltanex.AdFormatUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResourceCache {

	/**
	 * identification key of this cache.
	 */
	public String cacheKey;

	/**
	 * target entries.
	 */
	private List<CacheEntry> entries;
	
	public ResourceCache(String name) {
		this.cacheKey = name;
		entries = new ArrayList<CacheEntry>();
	}

	public List<CacheEntry> getEntries() {
		return entries;
	}

	/**
	 * rebuilds the entries in the order of the snapshot's keys.
	 * entries missing from the snapshot's map are looked up in this cache.
	 */
	public void refresh(CacheSnapshot snapshot) {
		HashMap<String, CacheEntry> snapEntries = snapshot.getEntryMap();

		// A snapshot without a map leaves the entries untouched, and nothing is deselected or
		// removed.
		if (snapEntries == null) {
			return;
		}

		// Everything starts deselected and addOrReplace reselects each key the snapshot lists, so
		// removeUnselected below drops only entries the snapshot no longer names.
		this.deselectAll();

		ArrayList<String> orderedKeys = snapshot.getKeys();
		for (int i = 0; i < orderedKeys.size(); i++) {
			String key = orderedKeys.get(i);
			CacheEntry httpCache = snapEntries.get(key);
			if (httpCache == null) {
				// A key absent from the snapshot's map keeps the existing entry; if neither has
				// it, addOrReplace ignores the null.
				httpCache = this.findEntry(key);
			}
			// Each call moves the entry to the end, so the surviving entries end up in the
			// snapshot's key order.
			addOrReplace(httpCache);
		}
		this.removeUnselected();
	}

	/**
	 * all items are unselected. And then you call "setSelected(true)" to not removed items.
	 */
	public void deselectAll() {
		if (AdFormatUtil.isEmpty(entries))
			return;

		for (CacheEntry entry : entries) {
			entry.setSelected(false);
		}
	}

	/**
	 * remove items that is not selected.
	 */
	public void removeUnselected() {
		if (AdFormatUtil.isEmpty(entries))
			return;

		// Collected first, since removing from the list while iterating it would throw
		// ConcurrentModificationException.
		ArrayList<CacheEntry> unselected = new ArrayList<CacheEntry>();
		for (CacheEntry entry : entries) {
			if (entry.isSelected() == false) {
				unselected.add(entry);
			}
		}

		for (CacheEntry unselectedCache : unselected) {
			entries.remove(unselectedCache);
		}
	}

	/**
	 * add entry to the list, replacing an entry with the same key.
	 * 
	 * @param entry entry to add.
	 */
	public void addOrReplace(CacheEntry entry) {
		if (entry == null) {
			return;
		}
		// Keys stay unique: an entry with the same key is dropped and the new one goes to the end.
		// An empty key never matches, so it is always appended.
		CacheEntry oldOne = this.findEntry(entry.getKey());
		if (oldOne != null) {
			entries.remove(oldOne);
		}
		entry.setSelected(true);
		entries.add(entry);
	}

	public List<CacheEntry> getSelected() {
		List<CacheEntry> selected = new ArrayList<CacheEntry>();
		for (CacheEntry sub : entries) {
			if (sub.isSelected()) {
				selected.add(sub);
			}
		}
		return selected;
	}
	
	/**
	 * find entry by the key.
	 * @param key key of the entry.
	 * @return found entry or null, if not found.
	 */
	public CacheEntry findEntry(String key)
	{
		if (AdFormatUtil.isEmpty(key) || AdFormatUtil.isEmpty(entries)) {
			return null;
		}

		for (CacheEntry sub : entries) {
			if (key.equals(sub.getKey())) {
				return sub;
			}
		}
		return null;
	}
	
	/**
	 * removed all entries.
	 */
	public void clear() {
		entries.clear();
	}

	/**
	 * remove the 'entry' from the list.
	 * @param entry entry to remove.
	 */
	public void remove(CacheEntry entry) {
		if (entry == null) {
			return;
		}
		if (entries.contains(entry)) {
			entries.remove(entry);
		}
	}
	
	public List<String> getSelectedKeys() {
		List<CacheEntry> directories = getSelected();
		List<String> keys = new ArrayList<String>();
		for (CacheEntry entry : directories) {
			if (AdFormatUtil.isNotEmpty(entry.getKey())) {
				keys.add(entry.getKey());
			}
		}
		return keys;
	}

	/**
	 * url list of all cache.
	 * 
	 * @return url list. no duplications.
	 */
	public List<URL> getUrls() {
		List<URL> urls = new ArrayList<URL>();
		for (CacheEntry entry : entries) {
			URL url = entry.getUrl();
			// Keeps the first-seen order of the urls.
			if (urls.contains(url) == false) {
				urls.add(url);
			}
		}
		return urls;
	}
	
	/**
	 * is this url already exists in items of directories ?
	 * 
	 * @param url url to look for.
	 * @return true if an entry has the same url.
	 */
	public boolean containsUrl(URL url) {
		for (CacheEntry entry : entries) {
			// Compares string forms; a null url argument or an entry without a url throws
			// NullPointerException.
			if (url.toString().equals(entry.getUrl().toString())) {
				return true;
			}
		}
		return false;
	}

}
