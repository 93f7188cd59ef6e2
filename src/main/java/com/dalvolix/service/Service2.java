/*
 * Base service contract: it reports its ServiceType key and can be shut down.
 */
package com.dalvolix.service;

public interface Service2 {
	ServiceType getType();
	void shutdown();
}
