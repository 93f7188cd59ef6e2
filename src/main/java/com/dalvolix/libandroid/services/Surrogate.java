/*
 * Tracks one recording source at a time. setSource closes and replaces any earlier stream and
 * starts the clock, and stop closes and clears it. isRecording and getElapsed read that shared
 * state under the same lock.
 */
package com.dalvolix.libandroid.services;

import android.content.Context;

import com.dalvolix.service.RecordService;
import com.dalvolix.service.ServiceType;

import java.io.IOException;
import java.io.InputStream;

/**
 * The record service: records from the stream given to setSource until stop, which closes it;
 * shutdown stops it.
 */
public class Surrogate implements RecordService {

	private final Context context;
	private InputStream source;
	private long started;

	public Surrogate(Context context) {
		this.context = context;
	}

	public ServiceType getType() {
		return ServiceType.RECORD_SERVICE;
	}

	public synchronized void setSource(InputStream in) {
		// Closes the earlier source first, so two streams are never left open together.
		stop();
		source = in;
		started = System.currentTimeMillis();
	}

	/**
	 * Milliseconds since the recording started; 0 when none runs.
	 */
	public synchronized int getElapsed() {
		// Measured from setSource; after stop it returns 0, not the final length.
		return isRecording() ? (int) (System.currentTimeMillis() - started) : 0;
	}

	public synchronized void stop() {
		if (source != null) {
			try {
				source.close();
			} catch (IOException skip) {
			}
			source = null;
		}
	}

	public synchronized boolean isRecording() {
		return source != null;
	}

	public void shutdown() {
		stop();
	}
}
