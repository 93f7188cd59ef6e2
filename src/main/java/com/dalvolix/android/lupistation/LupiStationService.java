/*
 * Runs the station as an Android service. On a start intent whose START extra is true, it launches
 * a ManagerServer thread, waits, starts a ServiceAnnouncer for the server's port, and shows a
 * foreground notification with the local address and port. Any other intent stops the service.
 * onCreate takes a multicast lock, registers a Bluetooth state receiver and sets up AudioSdk, and
 * onDestroy releases them. startStation, stopStation and isRunning are synchronized on the service
 * instance, so they see one consistent server and advertiser pair.
 */
package com.dalvolix.android.lupistation;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.dalvolix.e.server.ManagerServer;
import com.dalvolix.discovery.DesStreamCipher;
import com.dalvolix.discovery.ServiceAnnouncer;
import com.dalvolix.libandroid.AudioSdk;
import com.dalvolix.util.Log2;

import java.io.IOException;

public class LupiStationService extends Service {
	
	private final String tag = getClass().getSimpleName();

	private ServiceAnnouncer advertiser;

	/**
	 * Built with the service itself, so a bound client can reach this instance through the binder.
	 */
	private final IBinder binder = new LocalBinder(this);

	private WifiManager.MulticastLock multicastLock;
	
	/**
	 * True only while startForeground is in effect, so stopStation calls stopForeground at most
	 * once per start.
	 */
	private boolean running;

	private ManagerServer server;
	
	protected Handler handler = new Handler();

	private final BroadcastReceiver stateReceiver = new BluetoothStateReceiver(this);

	private synchronized void startStation(String stationName) throws IOException, InterruptedException {

		if (!isRunning()) {
			// Reaching here means server is null or already stopped, so this clears a stopped
			// server and its advertiser before new ones replace them.
			stopStation();

			server = new ManagerServer(0);
			new Thread(server).start();
			
			// Give the server time to bind its port before announcing it
			Thread.sleep(500);

			// The announced port comes from getPort() after the wait, not from the constructor
			// argument of 0.
			advertiser = new ServiceAnnouncer(stationName, server.getPort());
			new Thread(advertiser).start();

			Intent startIntent = new Intent(this, MainActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, startIntent, 0);
			Notification.Builder builder = new Notification.Builder(this)
			.setContentTitle("LupiStation started")
			.setContentText(advertiser.getLocalAddress() + ":" + server.getPort())
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentIntent(pendingIntent);

			// The notification id is the app_name resource value, and stopForeground(true) removes
			// this same notification.
			startForeground(R.string.app_name, builder.build());
			
			// Set last, so if any earlier step throws, running stays false; onStartCommand's catch
			// then calls stopStation to stop whatever server or advertiser already started.
			running = true;
			
		}

	}
	
	private void acquireMulticastLock() {
		// Take out a multicast lock
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// The lock is held from onCreate until onDestroy releases it.
		multicastLock = wifiManager.createMulticastLock("multicast.test");
		multicastLock.acquire();  
	}
	
	private synchronized void stopStation() {
		if (server != null) {
			server.stop();
			server = null;
		}
		if (advertiser != null) {
			advertiser.stop();
			advertiser = null;
		}

		if (running) {
			stopForeground(true);
			running = false;
		}
		

	}

	public String getStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + 
	              "/.lupistation";
	}

	public synchronized boolean isRunning() {
		// Null and stopped servers both count as not running, which lets startStation restart
		// after the server stops on its own.
		return server != null && !server.isStopped();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log2.log(tag, "ON CREATE");

		acquireMulticastLock();

		IntentFilter filter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(stateReceiver, filter);

		try {
			AudioSdk.getOrCreate(this, getStoragePath(), new DesStreamCipher(), false);
		} catch (IOException e) {
			// If AudioSdk setup fails, the service ends itself; onDestroy then releases the lock
			// and unregisters the receiver.
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(stateReceiver);
		stopStation();
		// onCreate always assigns and acquires this lock before onDestroy can run.
		multicastLock.release();
		AudioSdk.release();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		

		// A sticky restart delivers a null intent
		boolean start = intent != null && intent.getBooleanExtra("START", false);
		// A false or missing START extra skips this block and reaches stopSelf, which is how
		// MainActivity stops the station.
		if (start) {
			try {
				SharedPreferences preferences = getSharedPreferences("LUPI_STATION", Context.MODE_PRIVATE);
				startStation(preferences.getString("STATION_NAME", "Lupi Station on Android"));
				// Both paths return START_STICKY; after a system restart the intent is null, so
				// start is false and the service stops itself.
				return START_STICKY;
			} catch (Exception e) {
				Log2.logException(tag, e);
				stopStation();
			}
		} 
		stopSelf();
		return START_STICKY;

	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind rather than onBind when clients bind
		// again.
		return true;
	}
}
