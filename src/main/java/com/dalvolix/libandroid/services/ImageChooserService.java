/*
 * Exposes an Android context and an activity class as the image service under IMAGE_SERVICE;
 * nothing is started, so shutdown has nothing to release.
 */
package com.dalvolix.libandroid.services;

import android.content.Context;

import com.dalvolix.service.ImageService;
import com.dalvolix.service.ServiceType;

/**
 * The ImageService: holds the context and the image chooser activity class.
 */
public class ImageChooserService implements ImageService {

	private final Context context;
	private final Class activity;

	public ImageChooserService(Context context, Class activity) {
		this.context = context;
		this.activity = activity;
	}

	public ServiceType getType() {
		return ServiceType.IMAGE_SERVICE;
	}

	public void shutdown() {
	}
}
