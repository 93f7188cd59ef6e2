/*
 * Runs one connect attempt for an AuthSession on a worker thread. It advances the state from
 * CONNECTING to CONNECTED, performs the handshake, and reads and checks the config block. It then
 * loads handler metadata, the remap table, the icon and content info, reusing cached copies while
 * the installation tag is unchanged. On success the session goes ONLINE. On any exception it
 * attempts a restart and otherwise settles on OFFLINE or UNREACHABLE.
 */
package com.dalvolix.connection;

import com.dalvolix.transport.session.TimeoutException;
import com.dalvolix.util.Log2;

import java.io.ByteArrayOutputStream;
import java.io.File;

class ConnectTask extends NamedTask {

	final AuthSession owner;

	ConnectTask(AuthSession owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public void run() {
		try {
			// Only a session still in CONNECTING proceeds, so a stale task returns without
			// touching state.
			if (owner.state != ConnectionState.CONNECTING) {
				return;
			}
			owner.state = ConnectionState.CONNECTED;
			// Twenty flushes spaced 100 ms apart drain the channel for about two seconds before
			// the handshake.
			for (int i = 0; i < 20; i++) {
				Thread.sleep(100);
				owner.getChannel().flush();
			}
			
			// With skipHandshake set, one handshake attempt is made and its result is ignored; any
			// exception from the following reset and command 0 is swallowed.
			if (owner.skipHandshake.get()) {
		  		owner.getChannel().handshake(688134456);
		  		
		  		try {
		  			owner.getChannel().reset();
		  			owner.getChannel().sendCommand((byte) 0);
		  		} catch (Exception e) {
		  		}
		  		
		  	} else {
		  		// use special hand shake
		  		int retry = 0;
		  		// The inner loop spins until handshake returns true. Each TimeoutException resets
		  		// the channel and waits 20 ms; retry counts 0 to 4 pass, so the sixth timeout is
		  		// rethrown.
		  		while (true) {
				  	try {
			  			while (!owner.getChannel().handshake(688134456));
				  		
				  		break;
				  	} catch (TimeoutException e) {
				  		if (retry++ >= 5) {
				  			throw e;
				  		}
				  		owner.getChannel().reset();
				  		Thread.sleep(20);
				  	}
		  		}
		  		try {
			  		owner.getChannel().reset();
		  			owner.getChannel().sendCommand((byte) 3);
		  		} catch (Exception e) {
		  		}
				retry = 0;
				// Polls every 500 ms: the 120th busy check resets the channel, and the 121st
				// throws, which bounds the wait near one minute.
				while (owner.getChannel().isBusy()) {
					if (retry++ >= 120) {
						throw new TimeoutException();
					} else if (retry == 120) {
						owner.getChannel().reset();
					}
					Thread.sleep(500);
				}
			}
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			owner.getChannel().readRange(4096, 4096, out);
			out.close();
			byte[] rom = out.toByteArray();
			owner.config = ConfigBlock.parse(rom);
			// With verifyIdentity set, only a non-empty config with a nonzero version and text
			// differing from expectedName aborts; empty or version-0 configs pass.
			if (owner.verifyIdentity.get() && !owner.config.isEmpty()
					&& owner.config.version != 0
					&& !owner.config.text.equals(owner.expectedName)) {
				throw new Exception();
			}
			
			// Reflective creation needs an accessible no-argument constructor and a
			// CommandHandlerBase subtype; any failure lands in the outer catch.
			CommandHandlerBase handler = (CommandHandlerBase) Class.forName(owner.handlerClassName).newInstance();
			
			// The tag is captured before fetching so later steps can detect a change; a failed
			// fetch keeps the cached tag.
			String installationTag = owner.cache.getInstallationTag();
			File installation;
			try {
				installation = owner.getChannel().fetchFile(handler.getLayout().installationTagId);
				owner.cache.updateInstallationTag(installation);
				if (installation != null) {
					installation.delete();
				}
			} catch (Exception e) {
				Log2.log(owner.tag, "Can't find new installation tag, keep the old one");
			}
			
			// The same comparison is repeated below, so after a change every item is fetched from
			// the device rather than taken from the cache.
			if (!installationTag.equals(owner.cache.getInstallationTag())) {
				owner.cache.clearLocal();
				owner.onInstallationChanged();
			}

			File metaData;
			if (!installationTag.equals(owner.cache.getInstallationTag())) {
				metaData = owner.getChannel().fetchFile(handler.getLayout().metaDataId);
				if (metaData != null) {
					owner.cache.putRom(handler.getLayout().metaDataId, metaData);
				}
			} else {
				metaData = owner.cache.getRomFile(handler.getLayout().metaDataId);
			}
			
			if (metaData == null) {
				Log2.log(owner.tag, "Can't get meta data");
				throw new Exception();
			}
			// The old handler is released only after the new one has loaded its metadata, so a
			// failed load leaves the old handler in place.
			handler.loadMetaData(metaData);
			if (owner.handler != null) {
				owner.handler.release();
			}
			owner.handler = handler;
			metaData.delete();
			
			// Remap-table problems are not fatal: a missing table or any exception leaves
			// fileStore null.
			try {
				File remapTable;
				if (installationTag.equals(owner.cache.getInstallationTag()) && owner.cache.isInRom(owner.handler.getLayout().remapTableId)) {
					remapTable = owner.cache.getRomFile(owner.handler.getLayout().remapTableId);
				} else {
					remapTable = owner.getChannel().fetchFile(owner.handler.getLayout().remapTableId);
					if (remapTable != null) {
						owner.cache.putRom(owner.handler.getLayout().remapTableId, remapTable);
					}
				}
				if (remapTable != null) {
					owner.fileStore = new FileStore(remapTable, owner);
					remapTable.delete();
				} else {
					owner.fileStore = null;
				}
			} catch (Exception e) {
				owner.fileStore = null;
				Log2.log(owner.tag, "The found toy dose not support fid-remapping");
			}
			
			// Unlike the remap table, a missing icon aborts the connect.
			if (installationTag.equals(owner.cache.getInstallationTag()) && owner.cache.isInRom(owner.handler.getLayout().iconId)) {
				owner.deviceInfo.iconFile = owner.cache.getRomFile(owner.handler.getLayout().iconId);
			} else {
				owner.deviceInfo.iconFile = owner.downloadFile(owner.handler.getLayout().iconId);
				if (owner.deviceInfo.iconFile == null) {
					Log2.log(owner.tag, "Can't get ICON file");
					throw new Exception();
				}	
			}

			// Content info is stored in ROM under its layout id and as SYS entry 0; if it is
			// already in ROM, only a missing SYS copy is filled from it.
			if (!owner.cache.isInRom(owner.handler.getLayout().contentInfoId)) {
				File contentInfo = owner.getChannel().fetchFile(owner.handler.getLayout().contentInfoId);
				if (contentInfo != null) {
					Log2.log(owner.tag, "Save Rom " + owner.cache.putRom(owner.handler.getLayout().contentInfoId, contentInfo));
					Log2.log(owner.tag, "Save Sys " + owner.cache.putSys(0, contentInfo));
					contentInfo.delete();
				} else {
					Log2.log(owner.tag, "Can't get Content Info");
				}
			} else {
				if (!owner.cache.isInSys(0)) {
					File contentInfo = owner.cache.getRomFile(owner.handler.getLayout().contentInfoId);
					if (contentInfo != null) {
						Log2.log(owner.tag, "Save Sys " + owner.cache.putSys(0, contentInfo));
						contentInfo.delete();
					}
				}
			}
			
			// A restart request raised during the connect is consumed here and takes precedence
			// over the online callback.
			owner.statusPoller.setEnabled(true);
			owner.state = ConnectionState.ONLINE;
			if (owner.restartRequested.getAndSet(false)) {
				owner.restart();
			} else {
				owner.onOnline();					
			}
			return;
		} catch (Exception e) {
			Log2.logException(owner.tag, e);
			owner.restartRequested.set(false);
		} finally {
			// Both flags reset on every exit, including the successful return, so each request
			// covers a single attempt.
			owner.verifyIdentity.set(false);
			owner.restartRequested.set(false);
		}
		
		// Reached only after an exception; if the restart is refused, the state becomes OFFLINE
		// when cache entry 1 is in ROM, and UNREACHABLE otherwise.
		if (!owner.restart()) {
			if (owner.cache.isInRom(1)) {
				owner.state = ConnectionState.OFFLINE;
			} else {
				owner.state = ConnectionState.UNREACHABLE;
			}
		}
	}
	
}
