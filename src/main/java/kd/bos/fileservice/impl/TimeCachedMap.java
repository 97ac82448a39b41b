/*
 * Keeps each value with its put time in a concurrent map and treats it as gone once it is older
 * than the timeout; expiry is only checked on get.
 */
package kd.bos.fileservice.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map whose entries expire the given number of milliseconds after they were put.
 */
public class TimeCachedMap<V> {
	private final long timeoutMs;
	private final Map<String, Entry<V>> entries = new ConcurrentHashMap<>();

	public TimeCachedMap(long timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	public V get(String key) {
		Entry<V> entry = entries.get(key);
		if (entry == null) {
			return null;
		}
		// An entry expires only when strictly older: with 1000 ms, a value put at t=0 is still
		// returned at t=1000 and is gone at t=1001.
		if (System.currentTimeMillis() - entry.time > timeoutMs) {
			// Removes only this exact entry, so a fresh value put concurrently under the same key
			// survives.
			entries.remove(key, entry);
			return null;
		}
		return entry.value;
	}

	public void put(String key, V value) {
		// Putting again under a key restarts its age.
		entries.put(key, new Entry<>(value, System.currentTimeMillis()));
	}

	private static class Entry<V> {
		private final V value;
		private final long time;

		Entry(V value, long time) {
			this.value = value;
			this.time = time;
		}
	}
}
