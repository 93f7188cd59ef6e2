/*
 * Holds fixed integer layout identifiers for the two choosers as plain constants.
 */
package com.dalvolix.resources;

/**
 * Integer identifiers for layouts, used when the choosers do not look resources up by name.
 */
public final class LayoutIds {

    public static final int lla_imgchooser = 0x7f030000;
    public static final int lla_mp3chooser = 0x7f030001;

}
