/*
 * Lets a caller follow an AudioConverter run and cancel it.
 */
package com.dalvolix.libandroid.audio;

/**
 * Told about an AudioConverter run, on the converting thread. A false answer from onStart or
 * onProgress stops the run.
 */
public interface ConverterCallback {
	// dstFS and srcFS are the output and MP3 sample rates; total is the output frames wanted (0: all).
	boolean onStart(int dstFS, int srcFS, int start, int total);

	// current output frames of total; start and end are the frames written since the last call.
	boolean onProgress(long current, long total, int start, int end);

	/**
	 * Called once when convert ends, also after a stop or an exception; completed is convert's
	 * return value.
	 */
	void onCompleted(boolean completed);
}
