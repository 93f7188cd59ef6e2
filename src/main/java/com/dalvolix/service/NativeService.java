/*
 * Opens a ContentProvider for a storage location with optional extra arguments.
 */
package com.dalvolix.service;

public interface NativeService extends Service2 {
	ContentProvider openProvider(StorageLocation location, Object ... extra);
}
