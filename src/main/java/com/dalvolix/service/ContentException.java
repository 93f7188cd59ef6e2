/*
 * Abstract base for content failures; only its subclasses can be instantiated.
 */
package com.dalvolix.service;

public abstract class ContentException extends Exception {
	
	protected ContentException() {
		
	}
}
