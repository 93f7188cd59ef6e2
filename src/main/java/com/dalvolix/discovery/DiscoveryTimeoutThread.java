/*
 * Sends a finder's ask packet once, on the finder's own socket, from a separate thread. A send
 * failure is only logged under the finder's tag and is not passed back to the finder.
 */
package com.dalvolix.discovery;

import com.dalvolix.util.Log2;

import java.io.IOException;

/** Sends the finder's ask once its socket has joined the reply group; the finder then waits out its timeout. */
class DiscoveryTimeoutThread extends Thread {

    private final AbstractDeviceFinder finder;

    DiscoveryTimeoutThread(AbstractDeviceFinder finder) {
        this.finder = finder;
    }

    @Override
    public void run() {
        try {
            finder.socket.send(finder.packet);
        } catch (IOException e) {
            Log2.logError(AbstractDeviceFinder.TAG, e);
        }
    }
}
