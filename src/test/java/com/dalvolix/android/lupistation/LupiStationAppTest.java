/*
 * Drives the app under Robolectric. Each test opens MainActivity, toggles the station on or off,
 * and starts LupiStationService by hand from the intents the activity recorded, since Robolectric
 * only records startService calls. The tests check the default and saved station name, the
 * Bluetooth enable request, the foreground notification and listening port, the multicast
 * announcement reply, and stopping both by the toggle and by Bluetooth turning off.
 */
package com.dalvolix.android.lupistation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.EditText;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LupiStationAppTest {

	private ServiceController<LupiStationService> service;

	@After
	public void stop() {
		// A test that has already destroyed the service sets this field to null so that it is not
		// destroyed twice.
		if (service != null) service.destroy();
	}

	private MainActivity open() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Switches the toggle on with the given name and runs the recorded start intent, as the system would. */
	private LupiStationService start(MainActivity activity, String name) {
		((EditText) activity.findViewById(R.id.editStationNameText)).setText(name);
		((CompoundButton) activity.findViewById(R.id.toggleButton)).performClick();
		// Uses flags 0 and start id 1; a test's second start command uses id 2.
		service = Robolectric.buildService(LupiStationService.class, started(activity)).create().startCommand(0, 1);
		return service.get();
	}

	/** The next intent the app passed to startService (bindService intents are recorded there too). */
	private static Intent started(MainActivity activity) {
		Intent intent;
		// Skips recorded intents without the START extra, such as bind intents, to reach the one
		// the toggle sent.
		do {
			intent = shadowOf(activity.getApplication()).getNextStartedService();
		} while (!intent.hasExtra("START"));
		return intent;
	}

	private static String savedName(Context c) {
		return c.getSharedPreferences("LUPI_STATION", Context.MODE_PRIVATE).getString("STATION_NAME", null);
	}

	@Test
	public void mainScreenShowsNameAndAsksForBluetooth() {
		MainActivity activity = open();
		assertEquals("Lupi Station on Android", ((EditText) activity.findViewById(R.id.editStationNameText)).getText().toString());
		assertFalse(((CompoundButton) activity.findViewById(R.id.toggleButton)).isChecked());

		// With Bluetooth off, a freshly opened activity asks to enable it, and cancelling that
		// request finishes the activity.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		activity = open();
		Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertTrue(activity.isFinishing());
	}

	@Test(timeout = 30000)
	public void startServesAnnouncesAndStops() throws Exception {
		MainActivity activity = open();
		// A blank name is not saved, and the announcement below still carries the default name.
		LupiStationService s = start(activity, "  ");
		assertEquals(null, savedName(activity));
		Notification n = shadowOf(s).getLastForegroundNotification();
		assertEquals("LupiStation started", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// The notification text ends with a colon and the port, which is taken after the last
		// colon; connecting a socket shows that the port listens.
		int port = Integer.parseInt(text.substring(text.lastIndexOf(':') + 1));
		new Socket("127.0.0.1", port).close();

		// the announcer answers ASKC0 with the name and port
		MulticastSocket ms = new MulticastSocket(1938);
		// The reply arrives on the joined group and port; the five-second socket timeout makes a
		// missing reply fail instead of hang.
		ms.joinGroup(InetAddress.getByName("224.3.2.2"));
		ms.setSoTimeout(5000);
		byte[] ask = "ASKC0".getBytes();
		ms.send(new DatagramPacket(ask, ask.length, InetAddress.getByName("224.3.2.1"), 2904));
		DatagramPacket p = new DatagramPacket(new byte[256], 256);
		ms.receive(p);
		ms.close();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength()));
		assertEquals("ASKC0", in.readUTF());
		assertEquals("Lupi Station on Android", in.readUTF());
		// The third string is not checked; it is read only to reach the port that follows it.
		in.readUTF();
		assertEquals(port, in.readInt());

		// toggle off stops the service
		((CompoundButton) activity.findViewById(R.id.toggleButton)).performClick();
		// The toggle's second intent is fed to the same controller so that the service handles the
		// stop request.
		service.withIntent(started(activity)).startCommand(0, 2);
		assertTrue(shadowOf(s).isStoppedBySelf());
		// Destroying here lets the test check the foreground state after destruction.
		service.destroy();
		service = null;
		assertTrue(shadowOf(s).isForegroundStopped());
		assertFalse(s.isRunning());
	}

	@Test(timeout = 30000)
	public void newNameIsSavedAndBluetoothOffStopsTheService() {
		MainActivity activity = open();
		LupiStationService s = start(activity, "Kitchen");
		assertEquals("Kitchen", savedName(activity));
		assertTrue(s.isRunning());
		Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
		s.sendBroadcast(off);
		// Runs the queued broadcast on the main looper so that the service's receiver sees
		// STATE_OFF before the assertion.
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(s).isStoppedBySelf());
	}
}
