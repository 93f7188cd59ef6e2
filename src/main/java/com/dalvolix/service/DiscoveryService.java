/*
 * Service that starts a scan on a network interface with a callback, and stops it.
 */
package com.dalvolix.service;

public interface DiscoveryService extends Service2 {
	boolean startScan(int networkInterfaceId, DiscoveryListener callback);
    void stopScan();
}
