/*
 * Holds the process-wide SDK singleton. Construction sets up logging, a temp directory under
 * storageDir/tmp, the service registry and the provider manager, and release undoes this.
 * getOrCreate and release both lock on the class, so creation and teardown never interleave. The
 * instance is published only after every setup step succeeds.
 */
package com.dalvolix.libandroid;

import android.content.Context;
import android.util.Log;

import com.dalvolix.libandroid.mediaconvert.ImageChooserActivity;
import com.dalvolix.libandroid.mediaconvert.Mp3ChooserActivity;
import com.dalvolix.service.NoServiceException;
import com.dalvolix.service.ProviderManager;
import com.dalvolix.service.ServiceException;
import com.dalvolix.service.ServiceRegistry;
import com.dalvolix.service.StreamFilter;
import com.dalvolix.util.Log2;
import com.dalvolix.util.TempFiles;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class AudioSdk {
		
	 	private static String TAG=AudioSdk.class.getSimpleName();

	 	private static AudioSdk instance = null;

	 	/**
	 	 * Read by SdkLogAdapter; while it is null, each message is logged under its own tag.
	 	 */
	 	String logTag;

	 	private Context context = null;
	 	private Map sessions = new HashMap();
	 	private boolean debug = false;

	 	protected AudioSdk(Context context, String storageDir, StreamFilter filter,
				boolean debug) throws IOException {

			this.context = context;
			this.debug = debug;
			
			Log2.setDebug(this.debug);
			Log2.setPrinter( new SdkLogAdapter(this) );
			Log.d(TAG, "onCreate");
			try {
				TempFiles.init(new File(storageDir, "tmp"));				
				TempFiles.clean();
				new SdkServiceRegistry(this, context, storageDir, filter);
				ProviderManager.initialize();
				
				// Set last, so a constructor that throws leaves instance null and the next
				// getOrCreate runs the whole setup again.
				instance = this;
				
			} catch (IOException e) {
				
				// Each of the three failure kinds is logged only in debug mode and then reaches
				// the caller as a plain IOException.
				if (this.debug) {
					Log2.logError(TAG, e);
				}
				throw new IOException();
				
			} catch (ServiceException e) {
				if (this.debug) {
					Log2.logError(TAG, e);
				}
				throw new IOException();
				
			} catch (NoServiceException e) {
				if (this.debug) {
					Log2.logError(TAG, e);
				}
				throw new IOException();
			}
		}
		
		/**
		 * After a successful creation, the arguments are ignored and the existing instance is
		 * returned.
		 */
		public final static AudioSdk getOrCreate(
				Context context, String storageDir, StreamFilter filter,
				boolean debug) throws IOException {
			
			AudioSdk sdk = null;
			synchronized (AudioSdk.class) {
				if (instance == null) {
					sdk = new AudioSdk(context, storageDir, filter, debug);
				} else {
					sdk = instance;
				}
			}
			return sdk;
		}

	 	public final static void release() {
			synchronized (AudioSdk.class) {
				if(instance != null) {
					instance.tearDown();
					instance = null;
				}
			}
	 	}

		protected final void tearDown() {
			
			// Each stored session is stopped and the map emptied under its own lock, before temp
			// files, providers and registry services are dropped.
			synchronized (sessions) {				
				Iterator iterator = 
					sessions.values().iterator();
				AudioPlaybackStopper session = null;
				
				while (iterator.hasNext()) {
					session = (AudioPlaybackStopper)iterator.next();
					if(session != null) {
						session.stop();
					}
				}
				sessions.clear();
			}
			
			TempFiles.clean();
			ProviderManager.shutdown();
			
			if(ServiceRegistry.getInstance() != null) {
				ServiceRegistry.getInstance().clearServices();
			}
			
		}
	 	
		protected Class getMp3ActivityClass() {
			return Mp3ChooserActivity.class;
		}

		protected Class getImageActivityClass() {
			return ImageChooserActivity.class;
		}
	 
}
