/*
 * Opens a stream channel on a file at an offset, or throws IOException.
 */
package com.dalvolix.service;

import java.io.IOException;

public interface FileTransferService extends Service2 {

	StreamChannel openStream(Object file, long offset) throws IOException;
	
}
