/*
 * Callbacks for an incoming transfer: one start signal, then one call per received chunk with its
 * index, the total and its file.
 */
package com.dalvolix.discovery.transfer;

import java.io.File;

public interface TransferListener {
	
	void onStarted();
	void onChunkReceived(int index, int total, File file);
	
}
