/*
 * Binder returned by the service's onBind, holding a reference to that service.
 */
package com.dalvolix.android.lupistation;

import android.os.Binder;

public class LocalBinder extends Binder {
	final LupiStationService service;

	public LocalBinder(LupiStationService lupiStationService) {
		service = lupiStationService;
	}

}
