/*
 * Fills the service registry for AudioSdk by registering a fixed set of services in order, giving
 * the two chooser services the activity classes the owner names.
 */
package com.dalvolix.libandroid;

import android.content.Context;

import com.dalvolix.core.CoreService;
import com.dalvolix.core.InstalledService;
import com.dalvolix.libandroid.services.AndroidService;
import com.dalvolix.libandroid.services.AppContextService;
import com.dalvolix.libandroid.services.ContextService;
import com.dalvolix.libandroid.services.ImageChooserService;
import com.dalvolix.libandroid.services.Mp3ChooserService;
import com.dalvolix.libandroid.services.Surrogate;
import com.dalvolix.service.ServiceException;
import com.dalvolix.service.ServiceRegistry;
import com.dalvolix.service.StreamFilter;

import java.io.IOException;

final class SdkServiceRegistry extends ServiceRegistry {
		final AudioSdk owner;
		protected SdkServiceRegistry(AudioSdk inst, Context context, String storageDir, StreamFilter filter) throws ServiceException {
			super();
			// owner is assigned first because the chooser registrations below call its getters.
			owner = inst;

			register(new ContextService(context));
			register(new Mp3ChooserService(context, owner.getMp3ActivityClass()));
			register(new AndroidService());
			register(new ImageChooserService(context,owner.getImageActivityClass()));
			register(new CoreService());
			register(new Surrogate(context));
			
			try {
				register(new InstalledService(storageDir + "/installed", filter));
			} catch (IOException e) {
				// If the installed-service store under storageDir/installed cannot be opened, the
				// services registered so far are cleared before failing. AudioSdk then turns the
				// ServiceException into an IOException.
				clearServices();
				throw new ServiceException(this);
			}

			register(new AppContextService(context));
		}
	}
