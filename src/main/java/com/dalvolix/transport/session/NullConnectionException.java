/*
 * Checked exception that adds no message or fields of its own.
 */
package com.dalvolix.transport.session;

public class NullConnectionException extends Exception {

}
