/*
 * Checked exception carrying the registry it relates to.
 */
package com.dalvolix.service;

public final class ServiceException extends Exception {
	final ServiceRegistry registry;
	public ServiceException(ServiceRegistry registry) {
		this.registry = registry;
	}
}
