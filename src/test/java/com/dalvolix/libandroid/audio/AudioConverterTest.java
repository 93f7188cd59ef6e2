/*
 * Converts the tone.mp3 test resource to WAV with AudioConverter. Each conversion checks the
 * header fields, the data length and the signal level, and the progress the callback sees. A
 * callback that returns false from onProgress, or a missing input file, makes convert return false
 * and report onCompleted(false).
 */
package com.dalvolix.libandroid.audio;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

public class AudioConverterTest {
	// tone.mp3: one second of 440 Hz, stereo, made once with lame -b 64 (which chose 24000 Hz).
	static String mp3() throws Exception {
		return new File(AudioConverterTest.class.getResource("/tone.mp3").toURI()).getPath();
	}

	/**
	 * Static and overwritten on each onProgress call, so the last conversion's values are read
	 * after it returns.
	 */
	static final long[] progress = new long[2]; // the last onProgress's current and total

	/**
	 * go is returned from every onProgress, so false stops the conversion at its first report.
	 */
	static ConverterCallback callback(final boolean[] completed, final boolean go) {
		return new ConverterCallback() {
			public boolean onStart(int dstFS, int srcFS, int start, int total) { return true; }
			public boolean onProgress(long current, long total, int start, int end) {
				progress[0] = current;
				progress[1] = total;
				return go;
			}
			public void onCompleted(boolean c) { completed[0] = c; }
		};
	}

	/**
	 * Reads the 44-byte WAV header little-endian: channels at offset 22, rate at 24, and data size
	 * at 40. The data size must equal the file length minus 44.
	 */
	static ByteBuffer wav(int rate, int channels, int duration, boolean[] completed) throws Exception {
		File out = File.createTempFile("out", ".wav");
		assertTrue(new AudioConverter(rate, channels, callback(completed, true)).convert(mp3(), out.getPath(), duration));
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(channels, b.getShort(22));
		assertEquals(rate, b.getInt(24));
		assertEquals(b.limit() - 44, b.getInt(40));
		return b;
	}

	@Test(timeout = 30000)
	public void convertsToRateChannelsAndDuration() throws Exception {
		boolean[] completed = new boolean[1];
		ByteBuffer b = wav(11025, 1, 800, completed);
		assertTrue(completed[0]);
		// 800 ms at 11025 Hz mono gives 11025 × 0.8 = 8820 samples of 2 bytes, which is 17640
		// bytes.
		assertEquals(8820 * 2, b.getInt(40));
		int peak = 0;
		// Starts 4000 bytes past the header, so the first 2000 samples are skipped.
		for (int i = 4044; i < b.limit(); i += 2)
			peak = Math.max(peak, Math.abs(b.getShort(i)));
		assertTrue("peak " + peak, peak > 9000 && peak < 15000);
		// up in rate, two channels, duration 0: the whole MP3 (one second plus the encoder's padding)
		b = wav(48000, 2, 0, completed);
		// 48000 Hz stereo 16-bit is 4 bytes a frame, so one second is 192000 bytes. The upper
		// bound allows up to 52000 frames of padding.
		assertTrue(b.getInt(40) >= 48000 * 4 && b.getInt(40) < 52000 * 4);
		// the callbacks then get the MP3's own length as total, so the progress ends near 100%
		assertTrue(progress[0] + " of " + progress[1], progress[1] > 0 && Math.abs(progress[0] - progress[1]) < progress[1] / 20);
	}

	@Test(timeout = 30000)
	public void stopAndBadInputGiveFalse() throws Exception {
		// Starts true, so a false afterwards proves onCompleted(false) was called.
		boolean[] completed = { true };
		String out = File.createTempFile("out", ".wav").getPath();
		assertFalse(new AudioConverter(11025, 1, callback(completed, false)).convert(mp3(), out, 800));
		assertFalse(completed[0]);
		completed[0] = true;
		// The input path does not exist.
		assertFalse(new AudioConverter(11025, 1, callback(completed, true)).convert(out + ".none", out, 800));
		assertFalse(completed[0]);
	}
}
