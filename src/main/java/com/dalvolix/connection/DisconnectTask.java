/*
 * Takes an AuthSession offline: it stops polling and any transfer, picks OFFLINE or UNREACHABLE
 * depending on whether cache entry 1 is in ROM, and calls onOffline unless a pending restart
 * request is consumed.
 */
package com.dalvolix.connection;

class DisconnectTask extends NamedTask {

	final AuthSession owner;

	DisconnectTask(AuthSession owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.state = ConnectionState.DISCONNECTED;
		if (owner.statusPoller != null) {
			owner.statusPoller.setEnabled(false);
		}
		if (owner.transfer != null) {
			owner.transfer.cancel();
		}
		
		if (owner.cache.isInRom(1)) {
			owner.state = ConnectionState.OFFLINE;
		} else {
			owner.state = ConnectionState.UNREACHABLE;
		}
		if (!owner.restartRequested.getAndSet(false)) {
			owner.onOffline();
		}
	}
	
}
