/*
 * Recording service with a settable input source, elapsed value, stop, and a recording flag.
 */
package com.dalvolix.service;

import java.io.InputStream;

public interface RecordService extends Service2 {

	void setSource(InputStream source);
	int getElapsed();

	void stop();
	boolean isRecording();

}
