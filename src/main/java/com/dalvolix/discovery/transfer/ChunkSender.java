/*
 * Contract for sending a file in numbered chunks of a given size: streaming from a chunk index or
 * a range of chunks into an output stream, and cancelling the send.
 */
package com.dalvolix.discovery.transfer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public interface ChunkSender {
	
	void sendFile(int totalChunks, File file, int chunkSize) throws IOException;
	void writeTo(int from, OutputStream os) throws IOException;
	void writeRange(int fromChunk, OutputStream os, int count) throws IOException;
	void cancel();
}
