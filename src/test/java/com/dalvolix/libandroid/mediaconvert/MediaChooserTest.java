/*
 * Runs Mp3ChooserActivity and ImageChooserActivity under Robolectric. Each is started with extras
 * for the output file and an ACTION, and asks for a chooser result. When done it broadcasts ACTION
 * with a boolean EXTRA_RESULT and sets its title to the outcome. answer feeds the chooser its
 * result and idles the main looper until the broadcast comes. The tests cover a finished
 * conversion, cancel, a result with no URI, a content URI with no file path, bad size extras and a
 * missing image.
 */
package com.dalvolix.libandroid.mediaconvert;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MediaChooserTest {
	final List<Intent> results = new ArrayList<Intent>();
	File dir;

	@Before
	public void setUp() throws Exception {
		// Every activity the test starts gets ACTION "DONE", so each one's result broadcast lands
		// in results.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) { results.add(i); }
		}, new IntentFilter("DONE"));
		// Deleting the temp file and making a directory in its place gives a unique folder per
		// test.
		dir = File.createTempFile("media", "");
		dir.delete();
		dir.mkdirs();
	}

	Activity start(Class<? extends Activity> type, Intent extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtras(extras).putExtra("ACTION", "DONE");
		// setup runs the activity through create, start and resume, so it has already asked for
		// its chooser.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	// Answers the activity's chooser request and waits for its broadcast; gives EXTRA_RESULT.
	boolean answer(Activity a, int resultCode, Intent data) throws Exception {
		ShadowActivity shadow = shadowOf(a);
		// Nothing is pending when the activity failed before asking, as with bad extras. Then only
		// the broadcast is waited for.
		if (shadow.peekNextStartedActivityForResult() != null) {
			Intent chooser = shadow.getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			shadow.receiveResult(chooser, resultCode, data);
		}
		while (results.isEmpty()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// The default is true, so only an explicit false counts as failure.
		return results.remove(0).getBooleanExtra("EXTRA_RESULT", true);
	}

	Intent file(File f) {
		return new Intent().setData(Uri.fromFile(f));
	}

	@Test(timeout = 60000)
	public void mp3IsConvertedAndBroadcast() throws Exception {
		File out = new File(dir, "out.wav");
		Mp3ChooserActivity a = (Mp3ChooserActivity) start(Mp3ChooserActivity.class, new Intent().putExtra("file", out).putExtra("duration", 500));
		File mp3 = new File(getClass().getResource("/tone.mp3").toURI());
		assertTrue(answer(a, Activity.RESULT_OK, file(mp3)));
		assertEquals("Completed", a.getTitle().toString());
		assertEquals("100%", a.percentText.getText().toString());
		// 500 ms gives 11025 × 0.5 = 5512 samples after truncation, at 2 bytes each. That matches
		// 16-bit mono at 11025 Hz after the 44-byte header.
		assertEquals(44 + 5512 * 2, out.length());
	}

	@Test(timeout = 60000)
	public void mp3CancelAndMissingUri() throws Exception {
		Intent extras = new Intent().putExtra("file", new File(dir, "out.wav")).putExtra("duration", 500);
		Activity a = start(Mp3ChooserActivity.class, extras);
		assertFalse(answer(a, Activity.RESULT_CANCELED, null));
		assertEquals("Cancelled", a.getTitle().toString());
		a = start(Mp3ChooserActivity.class, extras);
		assertFalse(answer(a, Activity.RESULT_OK, new Intent()));
		assertEquals("No file was chosen", a.getTitle().toString());
		// a document provider's row has no _data column: the path stays unknown and conversion fails
		Robolectric.buildContentProvider(Documents.class).create("docs");
		a = start(Mp3ChooserActivity.class, extras);
		assertFalse(answer(a, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1"))));
		assertEquals("Conversion failed", a.getTitle().toString());
		assertNotEquals("100%", ((Mp3ChooserActivity) a).percentText.getText().toString());
	}

	/**
	 * Every query answers one row holding only _display_name, with no _data column.
	 */
	public static class Documents extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "_display_name" });
			c.addRow(new Object[] { "tone.mp3" });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	File image() throws Exception {
		File f = new File(dir, "in.png");
		// A 200×100 solid red bitmap, so the aspect is 2:1.
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xffff0000);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	@Test(timeout = 60000)
	public void imageIsScaledAndBroadcast() throws Exception {
		File out = new File(dir, "out.jpg");
		Intent size = new Intent().putExtra("file", out).putExtra("width", 64).putExtra("height", 48);
		// Two runs share the size extras: one adds a byte limit of 800, the other a "quility" of
		// 0.5. Both must end at 800 bytes or less.
		for (Intent extras : new Intent[] { new Intent(size).putExtra("limit", 800L), new Intent(size).putExtra("quility", 0.5f) }) {
			Activity a = start(ImageChooserActivity.class, extras);
			assertTrue(answer(a, Activity.RESULT_OK, file(image())));
			assertEquals("Completed", a.getTitle().toString());
			byte[] jpeg = Files.readAllBytes(out.toPath());
			// A JPEG starts with the bytes FF D8.
			assertTrue(jpeg[0] == (byte) 0xff && jpeg[1] == (byte) 0xd8 && jpeg.length <= 800);
			// SHOWALL: the 2:1 image fills the width, centred, with bars above and below.
			Bitmap b = BitmapFactory.decodeFile(out.getPath());
			// Fitting 2:1 into 64×48 gives 64×32 of image, leaving 8 rows above and below. So the
			// centre (32, 24) is red and (32, 2) is in a bar.
			assertEquals(64 * 48, b.getWidth() * b.getHeight());
			assertTrue(Color.red(b.getPixel(32, 24)) > 200 && Color.red(b.getPixel(32, 2)) < 50);
		}
	}

	@Test(timeout = 60000)
	public void imageBadExtrasCancelMissingUriAndFailedImport() throws Exception {
		Intent extras = new Intent().putExtra("file", new File(dir, "out.jpg")).putExtra("width", 64).putExtra("height", 48).putExtra("limit", 800L);
		// With height 0 no chooser is started, so the result code given is never used and only the
		// false broadcast is awaited.
		assertFalse(answer(start(ImageChooserActivity.class, new Intent(extras).putExtra("height", 0)), 0, null));
		String[] titles = { "Cancelled", "No file was chosen", "Conversion failed" };
		// The three cases, in order: a cancelled chooser, a result without data, and a path to a
		// file that doesn't exist.
		Intent[] data = { null, new Intent(), file(new File(dir, "none.png")) };
		for (int i = 0; i < 3; i++) {
			Activity a = start(ImageChooserActivity.class, extras);
			assertFalse(answer(a, i == 0 ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data[i]));
			assertEquals(titles[i], a.getTitle().toString());
		}
	}
}
