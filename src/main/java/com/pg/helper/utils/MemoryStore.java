/*
 * Process-wide cache of arbitrary objects in a static ConcurrentHashMap: get returns null for
 * absent keys, add overwrites, delete ignores missing keys.
 */
package com.pg.helper.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemoryStore {

	private static final Map<String, Object> store = new ConcurrentHashMap<>();

	private MemoryStore() {
	}

	public static Object get(String key) {
		return store.get(key);
	}

	public static void add(String key, Object value) {
		store.put(key, value);
	}

	public static void delete(String key) {
		store.remove(key);
	}
}
