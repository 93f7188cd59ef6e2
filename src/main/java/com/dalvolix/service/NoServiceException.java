/*
 * Thrown by ProviderManager.initialize when no registry or native service exists.
 */
package com.dalvolix.service;

public class NoServiceException extends Exception {

}
