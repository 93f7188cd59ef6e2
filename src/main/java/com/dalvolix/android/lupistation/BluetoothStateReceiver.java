/*
 * Stops the given station service as soon as a broadcast reports the Bluetooth adapter state as
 * off.
 */
package com.dalvolix.android.lupistation;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops the station service when Bluetooth is switched off.
 */
class BluetoothStateReceiver extends BroadcastReceiver {

	final LupiStationService service;

	BluetoothStateReceiver(LupiStationService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// When the extra is missing the default is BluetoothAdapter.ERROR, which never equals
		// STATE_OFF, so such intents are ignored.
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
		if (state == BluetoothAdapter.STATE_OFF) {
			service.stopSelf();
		}
	}
}
