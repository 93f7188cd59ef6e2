/*
 * Implements the activity's service connection callbacks, logging connect and disconnect under
 * MainActivity's tag only when MainActivity.debugLogging is true.
 */
package com.dalvolix.android.lupistation;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.dalvolix.util.Log2;

class ServiceConnectionLogger implements ServiceConnection {

	/**
	 * Stored at construction from the activity that creates this connection.
	 */
	final MainActivity activity;

	ServiceConnectionLogger(final MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service) {
		if (MainActivity.debugLogging) {
			Log2.log(MainActivity.TAG, "Connected Service");
		}

	}

	@Override
	public void onServiceDisconnected(final ComponentName name) {

		if (MainActivity.debugLogging) {
			Log2.log(MainActivity.TAG, "Disconnected Service");
		}

	}
}
