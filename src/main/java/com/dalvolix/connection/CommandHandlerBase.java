/*
 * Base for a session's command handler. Subclasses dispatch requests and list their commands.
 * loadMetaData parses the device config and then opens the handler on the same file, and release
 * calls onStop. Layout gives the fixed file ids that every handler shares.
 */
package com.dalvolix.connection;

import java.io.File;

/**
 * Serves a session's client commands. A session loads its handler by class name, so subclasses
 * need a public no-arg constructor. The layout names the device's files a session fetches.
 */
public abstract class CommandHandlerBase {

	/**
	 * Device file ids: installation tag, metadata (a DeviceConfig file), remap table, icon,
	 * content info.
	 */
	public static class Layout {
		/**
		 * These are fixed instance fields, the same in every Layout, so callers create a Layout
		 * just to read them.
		 */
		public final int installationTagId = 0;
		public final int metaDataId = 1;
		public final int remapTableId = 2;
		public final int iconId = 3;
		public final int contentInfoId = 4;
	}

	private final Layout layout = new Layout();

	/** The metadata loadMetaData read. */
	protected DeviceConfig metaData;

	public abstract CommandResponse dispatch(CommandRequest request, AuthSession session);

	public abstract void onStop();

	public abstract void open(File content);

	public abstract CommandTable getCommands();

	public Layout getLayout() {
		return layout;
	}

	/**
	 * Reads the device's metadata and opens the handler on it.
	 */
	public void loadMetaData(File file) {
		// metaData is set before open is called, so a subclass's open can already use it.
		metaData = new DeviceConfig(file);
		open(file);
	}

	public void release() {
		onStop();
	}

}
