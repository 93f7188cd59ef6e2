/*
 * Base handle that stores the paired Connection for subclasses.
 */
package com.dalvolix.service;

public class DeviceBase implements Handle {

	private static String TAG = DeviceBase.class.getSimpleName();
    protected final Connection device;

    public DeviceBase(Connection pairedDevice) {
        this.device = pairedDevice;
    }

}
