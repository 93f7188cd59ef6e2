/*
 * Service that accepts sample arrays with an explicit length, plus a flush.
 */
package com.dalvolix.service;

public interface AudioService extends Service2 {
	void submitSamples(long[] samples, int length);
	void flush();
}
