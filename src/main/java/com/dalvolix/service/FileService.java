/*
 * Service handling files by integer id: reading, exporting, copying, importing by type id, writing
 * a start-end range with a stream, flushing, and resolving length and path.
 */
package com.dalvolix.service;

import java.io.File;
import java.io.OutputStream;

public interface FileService extends Service2 {
	boolean readInto(int fileId, File target);
	boolean writeRange(int startIndex, int endIndex, OutputStream source);

	boolean importFile(File source, int typeId);
	boolean exportFile(int fileId, File target);

	boolean copyFile(File target, int fileId, File name);
	
	void flush();
	
	int getLength(File target, int typeId);
	File resolvePath(File target, int typeId);
}
