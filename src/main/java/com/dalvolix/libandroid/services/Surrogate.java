package com.dalvolix.libandroid.services;

import android.content.Context;

import com.dalvolix.service.RecordService;
import com.dalvolix.service.ServiceType;
import com.dalvolix.util.Log2;
import com.dalvolix.util.StreamUtil;
import com.dalvolix.util.TempFiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The record service: copies the stream given to setSource into a temp file on its own thread
 * until the stream ends or stop is called; shutdown stops it.
 */
public class Surrogate implements RecordService {

	private static final String TAG = Surrogate.class.getSimpleName();

	private final Context context;
	private InputStream source;
	private Thread recorder;
	private long started;
	private long stopped;

	public Surrogate(Context context) {
		this.context = context;
	}

	public ServiceType getType() {
		return ServiceType.RECORD_SERVICE;
	}

	public synchronized void setSource(final InputStream in) {
		stop();
		source = in;
		started = stopped = System.currentTimeMillis();
		recorder = new Thread(TAG) {
			public void run() {
				try {
					File target = TempFiles.newTempFile();
					OutputStream out = new FileOutputStream(target);
					try {
						StreamUtil.copy(in, out);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					Log2.log(TAG, e);
				} finally {
					synchronized (Surrogate.this) {
						if (recorder == this) {
							stopped = System.currentTimeMillis();
							recorder = null;
						}
					}
				}
			}
		};
		recorder.start();
	}

	/**
	 * Milliseconds recorded, so far or until the last recording ended.
	 */
	public synchronized int getElapsed() {
		return (int) ((isRecording() ? System.currentTimeMillis() : stopped) - started);
	}

	public synchronized void stop() {
		if (recorder != null) {
			try {
				source.close();
			} catch (IOException skip) {
			}
			stopped = System.currentTimeMillis();
			recorder = null;
		}
	}

	public synchronized boolean isRecording() {
		return recorder != null;
	}

	public void shutdown() {
		stop();
	}
}
