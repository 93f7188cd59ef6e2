/*
 * Runs one device search and sends each sighting two ways: every address goes to the owning
 * provider through onFound, and the listener or the wanted id decides what else happens. The found
 * set is the state that onDevicefound and onDiscoveryFinished share. The done latch opens only
 * after the provider and the listener have been told that the run ended.
 */
package com.dalvolix.core;

import com.dalvolix.discovery.AbstractDeviceFinder;
import com.dalvolix.service.ContentListener;

import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * One search run for the provider. With a listener (ASKALL) each device is reported once as
 * onEvent(id, {mac, ip, port}) and the end as onProgress(devices found); without one (ASKDEV for
 * the wanted id) it stops at that device. Every address found is handed to the provider.
 */
final class ToyFinder extends AbstractDeviceFinder {

	private final LocalContentProvider owner;
	private final ContentListener listener;
	private final String wanted;
	/**
	 * Ids already seen in this run; add returns false on a repeat sighting, so listener events and
	 * stop happen at most once per id.
	 */
	private final Set found = new HashSet();
	final CountDownLatch done = new CountDownLatch(1);

	ToyFinder(LocalContentProvider owner, ContentListener listener) throws UnknownHostException {
		this.owner = owner;
		this.listener = listener;
		this.wanted = null;
	}

	ToyFinder(LocalContentProvider owner, String type, String wanted) throws UnknownHostException {
		super(type, wanted);
		this.owner = owner;
		this.listener = null;
		this.wanted = wanted;
	}

	boolean isSearch() {
		return listener != null;
	}

	@Override
	protected void onDevicefound(String id, String mac, String ip, int port) {
		// Called on every sighting, repeats included, so the provider always gets the latest
		// address.
		owner.onFound(id, ip, port);
		if (listener != null) {
			if (found.add(id)) {
				listener.onEvent(id, new Object[] { mac, ip, Integer.toString(port) });
			}
		} else if (id.equals(wanted) && found.add(id)) {
			stop();
		}
	}

	@Override
	protected void onDiscoveryFinished(boolean isTimeOut) {
		owner.onFinished(this);
		if (listener != null) {
			listener.onProgress(found.size());
		}
		// Counted down last, so a thread waiting on done finds onFinished and onProgress already
		// run.
		done.countDown();
	}
}
