/*
 * Registers an Android context as a service under VIBRATION_SERVICE; nothing is started, so
 * shutdown has nothing to release.
 */
package com.dalvolix.libandroid.services;

import android.content.Context;

import com.dalvolix.service.Service2;
import com.dalvolix.service.ServiceType;

/**
 * Holds the context it is given, registered under VIBRATION_SERVICE.
 */
public class ContextService implements Service2 {

	private final Context context;

	public ContextService(Context context) {
		this.context = context;
	}

	public ServiceType getType() {
		return ServiceType.VIBRATION_SERVICE;
	}

	public void shutdown() {
	}
}
