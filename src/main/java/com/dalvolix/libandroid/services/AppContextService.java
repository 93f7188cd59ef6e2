/*
 * Registers an Android context as a service under PAIRCONNECTION_SERVICE; nothing is started, so
 * shutdown has nothing to release.
 */
package com.dalvolix.libandroid.services;

import android.content.Context;

import com.dalvolix.service.Service2;
import com.dalvolix.service.ServiceType;

/**
 * Holds the context it is given, registered under PAIRCONNECTION_SERVICE.
 */
public class AppContextService implements Service2 {

	private final Context context;

	public AppContextService(Context context) {
		this.context = context;
	}

	public ServiceType getType() {
		return ServiceType.PAIRCONNECTION_SERVICE;
	}

	public void shutdown() {
	}
}
