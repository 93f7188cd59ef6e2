/*
 * Locations for which a NativeService can open a provider.
 */
package com.dalvolix.service;

public enum StorageLocation {
	LOCAL, STATION, CLOUD
}
