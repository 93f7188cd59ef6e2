/*
 * The fit modes that ImageScaler's methods take; SHOWALL is the only one.
 */
package com.dalvolix.libandroid.image;

/**
 * How ImageScaler fits an image into the asked size. SHOWALL: the whole image, aspect kept,
 * centred, the rest of the area left blank.
 */
public enum ScaleMode {
	SHOWALL
}
