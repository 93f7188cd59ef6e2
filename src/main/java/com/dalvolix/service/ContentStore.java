/*
 * Entries keyed by integer id within one of the ROM, LOCAL or SYS areas under a settable root,
 * with per-area store, lookup, listing, removal and clearing.
 */
package com.dalvolix.service;

import java.io.File;
import java.util.Set;

public interface ContentStore {
	
	void setRoot(File folder);
	
	void clearArea(StorageArea area);

	boolean storeEntry(int id, File source, StorageArea area);

	boolean hasEntry(int id, StorageArea area);
	
	Set listEntries(StorageArea area);

	File getEntryFile(int id, StorageArea area);

	boolean removeEntry(int id, StorageArea area);

	public String getName();
}
