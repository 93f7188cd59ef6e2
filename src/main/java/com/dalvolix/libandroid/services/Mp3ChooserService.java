/*
 * Exposes an Android context and an activity class as a service under DISCOVERY_SERVICE; nothing
 * is started, so shutdown has nothing to release.
 */
package com.dalvolix.libandroid.services;

import android.content.Context;

import com.dalvolix.service.Service2;
import com.dalvolix.service.ServiceType;

/**
 * Holds the context and the MP3 chooser activity class, registered under DISCOVERY_SERVICE.
 */
public class Mp3ChooserService implements Service2 {

	private final Context context;
	private final Class activity;

	public Mp3ChooserService(Context context, Class activity) {
		this.context = context;
		this.activity = activity;
	}

	public ServiceType getType() {
		return ServiceType.DISCOVERY_SERVICE;
	}

	public void shutdown() {
	}
}
