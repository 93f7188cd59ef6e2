/*
 * Opens content providers for the native service. Only LOCAL gets one: each call makes a new
 * LocalContentProvider over the registry's PAIRCONTENT_SERVICE. Every other location gets null.
 */
package com.dalvolix.core;

import com.dalvolix.service.ContentProvider;
import com.dalvolix.service.ContentService;
import com.dalvolix.service.NativeService;
import com.dalvolix.service.ServiceRegistry;
import com.dalvolix.service.ServiceType;
import com.dalvolix.service.StorageLocation;

/**
 * The native service: opens the LOCAL provider over the registry's installed store; there is no
 * provider for the other locations.
 */
public class CoreService implements NativeService {

	public CoreService() {
	}

	public ServiceType getType() {
		return ServiceType.NATIVE_SERVICE;
	}

	public void shutdown() {
	}

	public ContentProvider openProvider(StorageLocation location, Object... extra) {
		if (location != StorageLocation.LOCAL) {
			return null;
		}
		return new LocalContentProvider((ContentService) ServiceRegistry.getInstance()
				.getService(ServiceType.PAIRCONTENT_SERVICE));
	}
}
