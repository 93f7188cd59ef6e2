/*
 * Release hook; ContentProvider.close calls it on each listener.
 */
package com.dalvolix.service;

public interface Disposable {

	void dispose();
	
}
