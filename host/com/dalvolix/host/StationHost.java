/*
 * Drives the station app inside Robolectric from a command-line main: it builds MainActivity,
 * enters the station name, switches the toggle on, serves for the given seconds, then switches it
 * off. Robolectric only records startService calls, so deliverStartedServices replays each
 * recorded start intent into one ServiceController. It also mirrors the service's lifetime in the
 * running-service list of the ActivityManager shadow. serve alternates looper idling and intent
 * delivery every 100 ms, so intents the activity sends reach the service while the app runs. The
 * service field is non-null exactly while a service instance is running.
 */
package com.dalvolix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;

import com.dalvolix.android.lupistation.LupiStationService;
import com.dalvolix.android.lupistation.MainActivity;
import com.dalvolix.android.lupistation.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app in its host, Robolectric, as a user does: opens MainActivity, types the station
 * name, switches the toggle on, serves for the given seconds, then switches it off.
 * Arguments: station name, seconds. Robolectric only records startService: this host hands the
 * recorded intents to the service and keeps the running-service list, as the system would.
 */
public class StationHost {

	public static void main(String[] args) {
		// With no arguments the station name is empty and the serve time is 30 seconds.
		System.setProperty("station.name", args.length > 0 ? args[0] : "");
		System.setProperty("station.seconds", args.length > 1 ? args[1] : "30");
		Result result = JUnitCore.runClasses(Run.class);
		result.getFailures().forEach(f -> System.out.println("FAILED: " + f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {

		/**
		 * Built by the first delivered START intent and set back to null when the service stops
		 * itself.
		 */
		private ServiceController<LupiStationService> service;

		/** Delivers the intents the app passed to startService, as the system would. */
		private void deliverStartedServices(MainActivity activity) {
			Intent intent;
			while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
				// Only intents carrying the START extra start the service; all other recorded
				// intents are skipped.
				if (!intent.hasExtra("START")) {
					continue; // Robolectric records bindService intents here too
				}
				// The first START intent builds and creates the service; later intents go to that
				// same instance.
				if (service == null) {
					service = Robolectric.buildService(LupiStationService.class, intent).create();
					setRunning(activity, true);
				}
				// Every delivery calls onStartCommand with flags 0 and start id 1.
				service.withIntent(intent).startCommand(0, 1);
				// A service that called stopSelf during this command is destroyed and forgotten
				// and the running list is emptied, so a later START creates a new instance.
				if (shadowOf(service.get()).isStoppedBySelf()) {
					service.destroy();
					service = null;
					setRunning(activity, false);
				}
			}
		}

		/**
		 * Replaces the shadow's whole list: one LupiStationService entry when running, an empty
		 * list otherwise.
		 */
		private static void setRunning(Context context, boolean running) {
			List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
			if (running) {
				ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
				info.service = new android.content.ComponentName(context, LupiStationService.class);
				list.add(info);
			}
			shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
		}

		private void serve(MainActivity activity, long millis) throws InterruptedException {
			// The do-while runs at least one round, even for 0 millis. Each round advances the
			// main looper clock by 100 ms and then sleeps 100 ms of real time.
			long end = System.currentTimeMillis() + millis;
			do {
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
				deliverStartedServices(activity);
				Thread.sleep(100);
			} while (System.currentTimeMillis() < end);
		}

		@Test
		public void station() throws Exception {
			MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			CompoundButton toggle = activity.findViewById(R.id.toggleButton);
			((android.widget.EditText) activity.findViewById(R.id.editStationNameText))
					.setText(System.getProperty("station.name"));
			toggle.performClick();
			// One second of serving lets the start intent sent by the toggle be delivered and the
			// service be created.
			serve(activity, 1000);
			if (service == null) {
				System.out.println("LupiStation did not start");
				return;
			}
			// Prints the title and text of the notification the service last set when it went to
			// the foreground.
			Notification n = shadowOf(service.get()).getLastForegroundNotification();
			System.out.println(n.extras.getCharSequence(Notification.EXTRA_TITLE));
			System.out.println(n.extras.getCharSequence(Notification.EXTRA_TEXT));
			System.out.println("toggle on: " + toggle.isChecked());
			// The seconds argument is multiplied by 1000; a non-numeric value throws
			// NumberFormatException and the test fails.
			serve(activity, 1000L * Long.parseLong(System.getProperty("station.seconds")));
			toggle.performClick();
			// Half a second more lets the stop be delivered; a null service afterwards means
			// stopSelf ran.
			serve(activity, 500);
			System.out.println(service == null ? "LupiStation stopped" : "LupiStation still running");
			System.out.println("toggle on: " + toggle.isChecked());
		}
	}
}
