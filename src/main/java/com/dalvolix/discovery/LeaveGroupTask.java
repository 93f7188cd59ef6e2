/*
 * Leaves the finder's reply group and closes its socket on a separate thread. The close runs even
 * when leaving fails, so a receive blocked in the finder ends with an exception.
 */
package com.dalvolix.discovery;

import com.dalvolix.util.Log2;

import java.io.IOException;

class LeaveGroupTask extends Thread {

    final AbstractDeviceFinder owner;

    LeaveGroupTask(AbstractDeviceFinder finder) {
        super();
        owner = finder;
    }

    @Override
    public void run() {
        try {
            owner.socket.leaveGroup(owner.replyGroup);
        } catch (IOException ex) {
            Log2.log(AbstractDeviceFinder.TAG, ex.getMessage());
        } finally {
            owner.socket.close();
        }
    }
}
