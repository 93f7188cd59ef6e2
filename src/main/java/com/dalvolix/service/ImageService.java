/*
 * Service type that adds nothing beyond the Service2 type and shutdown.
 */
package com.dalvolix.service;

public interface ImageService extends Service2 {
	
}
