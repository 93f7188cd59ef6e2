/*
 * Shows an editable station name and a toggle that starts or stops LupiStationService, using
 * intents whose START extra is true or false. The toggle's checked state comes from
 * ActivityManager's list of running services. It is refreshed in onResume and again by a
 * DelayedSyncTask after a start, with the listener detached while it is set. onResume binds to the
 * service without creating it and asks to enable Bluetooth if it is off; declining finishes the
 * activity. onPause unbinds.
 */
package com.dalvolix.android.lupistation;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.dalvolix.util.Log2;

public class MainActivity extends Activity {

	static String TAG = MainActivity.class.getSimpleName();

	/**
	 * Gates the connect and disconnect logging in ServiceConnectionLogger.
	 */
	static boolean debugLogging = false;

	EditText stationNameEdit;

	/**
	 * Used by StationToggleListener to post the delayed toggle resync.
	 */
	Handler handler = new Handler();
	
	private CompoundButton toggleButton;

	private CompoundButton.OnCheckedChangeListener checkedListener;

	private final ServiceConnection serviceConnection = new ServiceConnectionLogger(MainActivity.this);
	
	final void startStationService() {
		Intent startIntent = new Intent(this, LupiStationService.class);
		startIntent.putExtra("START", true);
		startService(startIntent);
	}
	
	final void stopStationService() {
		Intent stopIntent = new Intent(this, LupiStationService.class);
		// Stopping also goes through startService; the service sees START false and calls
		// stopSelf.
		stopIntent.putExtra("START", false);
		startService(stopIntent);
	}
	
	// Updates the toggle without triggering the listener
	final void syncToggleState() {
		toggleButton.setOnCheckedChangeListener(null);
		// With the listener detached, setChecked cannot re-enter onCheckedChanged and start or
		// stop the service again.
		toggleButton.setChecked(isServiceRunning());
		toggleButton.setOnCheckedChangeListener(checkedListener);
	}

	private boolean isServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE puts no cap on the list; a match is by the service's fully qualified
		// class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (LupiStationService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 is the Bluetooth enable request from onResume; any result other than
		// RESULT_OK closes the activity.
		if (requestCode == 0) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				break;
			default:
				finish();
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (!isTaskRoot()) {
			Log2.log(TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
			// Calling finish inside onCreate goes straight to onDestroy, so onResume and onPause
			// never run with the views unset.
			finish();
			return;
		}
		
		setContentView(R.layout.activity_main);
		
		SharedPreferences preferences = getSharedPreferences("LUPI_STATION", Context.MODE_PRIVATE);
		stationNameEdit = (EditText) findViewById(R.id.editStationNameText);
		
		// Uses the same preference file, key and default as the service, so the field shows the
		// name the service would announce.
		String stationName = preferences.getString("STATION_NAME", "Lupi Station on Android");
		stationNameEdit.setText(stationName);
		
		toggleButton = (CompoundButton) findViewById(R.id.toggleButton);
		
		// The listener is only stored here; syncToggleState attaches it to the toggle in onResume.
		checkedListener = new StationToggleListener(this, preferences);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	protected void onPause() {
		// Pairs with the bindService call in onResume.
		unbindService(serviceConnection);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		syncToggleState();
		// Flags of 0 omit BIND_AUTO_CREATE, so binding connects only to a service that
		// startService already created.
		bindService(new Intent(this, LupiStationService.class), serviceConnection, 0);

		Log2.log(TAG, "++++ onResume ++++");

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (!bluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 0);
		}

	}
}
