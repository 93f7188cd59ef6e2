/*
 * Checked failure declared by ContentProvider.open; it carries no fields.
 */
package com.dalvolix.service;

public final class CorruptContentException extends ContentException {
	
}
