/*
 * Compiles regular expressions on demand and keeps the Patterns in a bounded least-recently-used
 * map, so repeated expressions skip recompilation.
 */
package com.android.i18n.phonenumbers;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A cache for frequently used regular expressions.
 */
public class RegexCache {
	private LRUCache<String, Pattern> cache;

	public RegexCache(int size) {
		cache = new LRUCache<>(size);
	}

	boolean containsRegex(String regex) {
		return cache.containsKey(regex);
	}

	public Pattern getPatternForRegex(String regex) {
		Pattern pattern = cache.get(regex);
		if (pattern == null) {
			pattern = Pattern.compile(regex);
			cache.put(regex, pattern);
		}
		return pattern;
	}

	static class LRUCache<K, V> {
		private LinkedHashMap<K, V> map;
		int size;

		public LRUCache(int size) {
			this.size = size;
			// Access order (true) plus removeEldestEntry evicts the least recently used entry once
			// size is passed; size 100 gives capacity 134.
			map = new LinkedHashMap<K, V>(size * 4 / 3 + 1, 0.75f, true) {
				@Override
				protected boolean removeEldestEntry(Map.Entry eldest) {
					return size() > LRUCache.this.size;
				}
			};
		}
		public synchronized boolean containsKey(K key) {
			return map.containsKey(key);
		}
		/**
		 * Synchronized even for reads, because an access-ordered LinkedHashMap reorders entries on
		 * get.
		 */
		public synchronized V get(K key) {
			return map.get(key);
		}
		public synchronized void put(K key, V value) {
			map.put(key, value);
		}
	}
}
