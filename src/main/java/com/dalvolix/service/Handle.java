/*
 * Empty marker interface implemented by DeviceBase.
 */
package com.dalvolix.service;

public interface Handle {

	
	
}
