/*
 * Plays sample blocks on a single AudioTrack. submitSamples makes and starts the track lazily,
 * narrows the samples and writes them. flush and shutdown act on the same track, and all three
 * share the object's monitor.
 */
package com.dalvolix.libandroid.services;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dalvolix.service.AudioService;
import com.dalvolix.service.ServiceType;

/**
 * The local audio service: plays the submitted samples (16-bit mono, 11025 Hz) on an AudioTrack,
 * made on the first submit; shutdown stops and releases it.
 */
public class AndroidService implements AudioService {

	private static final int RATE = 11025;

	private AudioTrack track;

	public AndroidService() {
	}

	public ServiceType getType() {
		return ServiceType.LOCALAUDIO_SERVICE;
	}

	public synchronized void submitSamples(long[] samples, int length) {
		if (track == null) {
			// The smallest buffer the platform allows for this rate and format.
			int size = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			track.play();
		}
		short[] pcm = new short[length];
		for (int i = 0; i < length; i++) {
			// Keeps only the low 16 bits of each value.
			pcm[i] = (short) samples[i];
		}
		// In stream mode this write blocks until the data is queued, and the lock is held
		// meanwhile.
		track.write(pcm, 0, length);
	}

	/**
	 * Drops the samples not played yet.
	 */
	public synchronized void flush() {
		if (track != null) {
			track.flush();
		}
	}

	public synchronized void shutdown() {
		if (track != null) {
			track.stop();
			track.release();
			// Cleared so that a later submit builds a fresh track.
			track = null;
		}
	}
}
