/*
 * Reads a remap table file fully into memory and gives back big-endian ints from it, either in
 * order from a cursor or at any byte offset.
 */
package com.dalvolix.connection;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

/**
 * A remap table read into memory: big-endian 4-byte ints; the count of files, then per file its
 * id and its chunk ids, ended by -1.
 */
class ChunkIndex {

	final FileStore owner;
	private final byte[] data;
	private int position = 0;

	ChunkIndex(FileStore owner, File table) throws IOException {
		this.owner = owner;
		data = Files.readAllBytes(table.toPath());
	}

	int readNext() throws IOException {
		// If readAt throws EOFException, the cursor does not move.
		int value = readAt(position);
		position += 4;
		return value;
	}

	/**
	 * The byte offset of the next int readNext gives.
	 */
	int getPosition() {
		return position;
	}

	int readAt(int offset) throws IOException {
		// Each read needs 4 whole bytes. For example, with 10 bytes of data, offset 4 reads bytes
		// 4 to 7, while offset 8 throws because 12 > 10; a negative offset also throws.
		if (offset < 0 || offset + 4 > data.length) {
			throw new EOFException();
		}
		return ByteBuffer.wrap(data).getInt(offset);
	}

}
