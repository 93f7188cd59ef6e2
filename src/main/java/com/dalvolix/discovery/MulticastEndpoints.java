/*
 * Holds the multicast groups shared by the discovery classes; subclasses assign replyGroup and
 * listenGroup.
 */
package com.dalvolix.discovery;

import java.net.InetAddress;

public abstract class MulticastEndpoints {

	protected final int defaultPort = 10000;
	
	protected InetAddress replyGroup;
	protected InetAddress listenGroup;

	public MulticastEndpoints() {}
}
