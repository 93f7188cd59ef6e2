/*
 * Keys under which services are registered in ServiceRegistry.
 */
package com.dalvolix.service;

public enum ServiceType {
	VIBRATION_SERVICE,
	RECORD_SERVICE,
	LOCALAUDIO_SERVICE,
	IMAGE_SERVICE, 
	DISCOVERY_SERVICE, 
	PAIRCONTENT_SERVICE,
	PAIRCONNECTION_SERVICE, 
	NATIVE_SERVICE
}
