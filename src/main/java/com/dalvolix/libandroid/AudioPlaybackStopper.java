/*
 * Shuts down one playback session by closing the connection, quitting and interrupting the worker
 * thread, then shutting down the local audio and record services found in the service registry.
 * AudioSdk.tearDown calls stop on each stopper it holds.
 */
package com.dalvolix.libandroid;

import android.os.HandlerThread;

import com.dalvolix.service.Connection;
import com.dalvolix.service.AudioService;
import com.dalvolix.service.RecordService;
import com.dalvolix.service.ServiceRegistry;
import com.dalvolix.service.ServiceType;
import com.dalvolix.util.Log2;

public final class AudioPlaybackStopper {
 
	private final static String TAG = AudioPlaybackStopper.class.getSimpleName();
	
	private Connection connection;
	private HandlerThread worker;

	AudioPlaybackStopper(Connection connection, HandlerThread worker) {
		this.connection = connection;
		this.worker = worker;
	}
	
	public final void stop() {
		connection.close();
		worker.quit();		
		worker.	interrupt();
		
		// A null registry skips both shutdowns, and a service that is not registered is skipped on
		// its own.
		ServiceRegistry registry = ServiceRegistry.getInstance();
		AudioService provider = null;
		if(registry != null) {
			provider = (AudioService) registry.getService(ServiceType.LOCALAUDIO_SERVICE);
			if(provider != null) {
				Log2.log(TAG, "stop play loacl audio");
				provider.shutdown();
			}
		}
		RecordService recordProvider = null;
		if( registry != null) {
			recordProvider = (RecordService) registry.getService(ServiceType.RECORD_SERVICE);
			if(recordProvider != null) {
				recordProvider.shutdown();
			}
		}
	}
}
