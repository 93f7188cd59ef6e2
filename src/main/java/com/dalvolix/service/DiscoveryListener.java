/*
 * Callback for discovery events and for addresses found, given as ints.
 */
package com.dalvolix.service;

public interface DiscoveryListener {

    void onEvent(Object sender, Object[] eventProperties);
	void onDiscovered(int ipAddress);

}
