/*
 * Implementations pick a server URL for each call from the list that getServers answers.
 */
package kd.bos.fileservice.multiserver;

import java.util.List;

/**
 * Picks one of the configured file servers for each call.
 */
public interface Dispatcher {

	/**
	 * A reachable server URL.
	 */
	String select();

	List<String> getServers();
}
