/*
 * Which ask a search sends: to every device, or to one device type.
 */
package com.dalvolix.discovery;

public enum DiscoveryMode {
    ASKALL, ASKDEV
}
