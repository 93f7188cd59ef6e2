/*
 * Builds the multicast ask packets for device discovery. The constructor sets the two group
 * addresses, and each ask is a sequence of DataOutputStream UTF fields addressed to listenGroup on
 * defaultPort.
 */
package com.dalvolix.discovery;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The device discovery's groups and asks. Asks go to listenGroup:defaultPort as UTF fields:
 * "ASKA0" (every device), or "ASKD0", device type, asker's id (devices of that type).
 * Devices answer on replyGroup:1938 (see AbstractDeviceFinder.run).
 */
public abstract class DiscoveryBase extends MulticastEndpoints {

    public DiscoveryBase() throws UnknownHostException {
        replyGroup = InetAddress.getByName("224.3.2.2");
        listenGroup = InetAddress.getByName("224.3.2.1");
    }

    protected DatagramPacket createAskAllPacket() {
        return createPacket("ASKA0");
    }

    protected DatagramPacket createAskDevicePacket(String type, String id) {
        return createPacket("ASKD0", type, id);
    }

    private DatagramPacket createPacket(String... fields) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            for (String field : fields) {
                // writeUTF puts a two-byte length before the modified UTF-8 bytes, so "ASKA0"
                // becomes 7 bytes: 2 for the length 5, then the 5 characters.
                dos.writeUTF(field);
            }
        } catch (IOException e) {
            // writeUTF fails on a field longer than 65535 encoded bytes; that failure comes out as
            // an unchecked IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        byte[] data = bos.toByteArray();
        return new DatagramPacket(data, data.length, listenGroup, defaultPort);
    }
}
