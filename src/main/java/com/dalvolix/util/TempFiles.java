/*
 * Keeps one static folder, guarded by the class lock, in which temp files are created; init must
 * run first, or newTempFile throws IOException.
 */
package com.dalvolix.util;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files of the process, all in one folder set by init.
 */
public final class TempFiles {

	private static File folder = null;

	private TempFiles() {
	}

	public static synchronized void init(File dir) throws IOException {
		// An existing folder is reused; otherwise the folder and its parents are made.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Can't create " + dir);
		}
		folder = dir;
	}

	/**
	 * Deletes every file in the folder.
	 */
	public static synchronized void clean() {
		File[] files = (folder != null) ? folder.listFiles() : null;
		if (files != null) {
			for (File f : files) {
				// File.delete fails on a non-empty subfolder, so only files and empty folders go;
				// a failed delete is ignored.
				f.delete();
			}
		}
	}

	public static synchronized File newTempFile() throws IOException {
		if (folder == null) {
			throw new IOException("TempFiles not initialized");
		}
		return File.createTempFile("tmp", null, folder);
	}
}
