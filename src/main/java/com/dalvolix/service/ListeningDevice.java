/*
 * Extends DeviceBase with a replaceable ConnectionListener plus a private counter, entry map,
 * retry count and closed flag, which start at zero, empty and false.
 */
package com.dalvolix.service;

import java.util.HashMap;
import java.util.Map;

public class ListeningDevice extends DeviceBase {
	
	private static String TAG = ListeningDevice.class.getSimpleName();
    private ConnectionListener listener;

    private int counter = 0;

    private Map entries = new HashMap();

    private int retries = 0;

    private boolean closed = false;

    public ListeningDevice(Connection pairedDevice) {
        super(pairedDevice);
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

}
