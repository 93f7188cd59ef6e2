/*
 * Carries one status reading for a device id; the two-argument constructor makes type 0 events.
 */
package com.dalvolix.connection;

/**
 * A status the poller read from a device: type 2 button bits, type 3 a counter; type 0 with value
 * 0 when a listener is detached.
 */
public class StatusEvent {

	public final int type;
	public final String id;
	public final int value;

	public StatusEvent(int type, String id, int value) {
		this.type = type;
		this.id = id;
		this.value = value;
	}

	public StatusEvent(String id, int value) {
		this(0, id, value);
	}

}
