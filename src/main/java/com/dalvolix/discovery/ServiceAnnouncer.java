/*
 * Answers discovery requests for one service. It listens on multicast port 2904 in the listen
 * group. On each "ASKC0" request it sends a fixed reply describing the service to the reply group
 * on port 1938, where the device finder listens. The reply is built once at construction from the
 * service name, a local IPv4 address and the service port. run loops until stop sets the flag and
 * closes the socket, which ends a blocked receive with an exception.
 */
package com.dalvolix.discovery;

import com.dalvolix.util.Log2;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class ServiceAnnouncer extends MulticastEndpoints implements Runnable {
	
	private static String TAG = ServiceAnnouncer.class.getSimpleName();
	private volatile boolean stopped;
	
	private MulticastSocket socket;
    /**
     * Requests longer than 256 bytes are cut to the buffer size.
     */
    private byte[] buffer = new byte[0x100];
    private DatagramPacket packet;
    private final byte[] payload;	
	
    public ServiceAnnouncer(String serviceName, int port) throws IOException {

        try {

            socket = new MulticastSocket(2904);
            replyGroup = InetAddress.getByName("224.3.2.2");
            listenGroup = InetAddress.getByName("224.3.2.1");
            socket.joinGroup(listenGroup);

            packet = new DatagramPacket(buffer, buffer.length);

            // Reply layout: the tag, the service name and the address, each as modified UTF-8 with
            // a 2-byte length prefix, then the port as a 4-byte int.
            ByteArrayOutputStream cos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(cos);
            dos.writeUTF("ASKC0");
            dos.writeUTF(serviceName);
            // A null address makes writeUTF throw, which the catch below turns into the
            // constructor's IOException.
            String address = findLocalAddress();
            dos.writeUTF(address);
            dos.writeInt(port);
            dos.close();

            Log2.log(TAG, serviceName + ":" + address + ":" + port);
            payload = cos.toByteArray();

        } catch (Exception e) {
        	// On any setup failure the socket is closed if it was created, and only a generic
        	// IOException reaches the caller; the original cause is logged.
        	Log2.logError(TAG, e);
        	if (socket != null) {
        		socket.close();
        	}
        	throw new IOException("Can't create service");
        }

    }

    // first non-loopback, non-link-local IPv4 address of an active multicast interface, else the
    // loopback address
    private String findLocalAddress() {
        try {
            NetworkInterface iface;
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            Enumeration<InetAddress> addresses;
            InetAddress address;

            while (ifaces.hasMoreElements()) {

                iface = ifaces.nextElement();

                // Interfaces that are down, virtual, loopback or without multicast support are
                // skipped.
                if (!iface.supportsMulticast() || !iface.isUp() || iface.isVirtual() || iface.isLoopback()) {
                    continue;
                }

                addresses = iface.getInetAddresses();

                while (addresses.hasMoreElements()) {

                    address = addresses.nextElement();

                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                        continue;
                    }

                    // Only IPv4 addresses qualify; a host with nothing else usable falls back to
                    // the loopback address.
                    if (InetAddressUtils.isIPv4Address(address.getHostAddress())) {
                        return address.getHostAddress();
                    }

                }

            }
        }
        catch (SocketException ex) {
        	Log2.log(TAG, ex.toString());
            // An error while enumerating interfaces yields null.
            return null;
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    public String getLocalAddress() {
        return findLocalAddress();
    }

    public synchronized void stop() {
        // stopped is volatile so run's loop sees the change; later calls do nothing.
        if (stopped == false) {
            stopped = true;

            try {
                socket.leaveGroup(listenGroup);
            } catch (IOException e) {
                Log2.log(TAG, e.getMessage());
            }
            socket.close();
        }
    }

    @Override
    public void run() {

        try {
            while (!stopped) {
                socket.receive(packet);
                // The whole payload is compared as plain text, so only a packet made of exactly
                // the bytes of ASKC0 matches.
                String r = new String(packet.getData(), 0, packet.getLength());
                Log2.log(TAG, "received " + r);
                boolean match = r.compareTo("ASKC0") == 0;

                if (match) {
                    // Each match sends the reply three times, one second apart, which delays the
                    // next receive by about three seconds.
                    for (int i = 0; i < 3; i++) {
                        Log2.log(TAG, "send message back!");
                        DatagramPacket stat = new DatagramPacket(payload, payload.length, replyGroup, 1938);
                        socket.send(stat);
                        Thread.sleep(1000);
                    }
                }
            }
        } catch (Exception ex) {
        	// Any error, including the closed socket after stop, ends the loop after logging.
        	Log2.logError(TAG, ex);
        }
    }


}
