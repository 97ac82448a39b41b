/*
 * Caches one dispatcher per setting key in a concurrent map.
 */
package kd.bos.fileservice.multiserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;

/**
 * One round-robin dispatcher per setting key, made on first use and then shared.
 */
public class DispatcherFactory {
	private static final Map<String, Dispatcher> DISPATCHERS = new ConcurrentHashMap<>();

	public static Dispatcher build(String configKey, ErrorCode configErrorCode) {
		// computeIfAbsent builds at most once per key, even under concurrent first calls; later
		// calls get the cached dispatcher and their error code is ignored.
		return DISPATCHERS.computeIfAbsent(configKey, key -> new RoundRobinDispatcher(key, configErrorCode));
	}
}
