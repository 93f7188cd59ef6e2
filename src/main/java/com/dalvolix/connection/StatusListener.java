/*
 * Receives a StatusPoller's events: onStatus for each reading and onDetached when the listener is
 * detached.
 */
package com.dalvolix.connection;

public interface StatusListener {

	void onStatus(StatusEvent event);

	void onDetached(StatusEvent event);

}
