/*
 * Declares a final class with no fields or methods.
 */
package com.dalvolix.resources;

public final class AppResources {
}
