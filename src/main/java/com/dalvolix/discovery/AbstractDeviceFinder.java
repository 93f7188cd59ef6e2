/*
 * Discovers devices on the local network by listening on multicast port 1938 for replies. The
 * constructor chooses the mode: asking all devices or asking about one device. run joins the reply
 * group, starts a timeout thread and reads replies until the thread is interrupted or a receive
 * times out. Each matching reply goes to onDevicefound, and onDiscoveryFinished always ends the
 * run. stop leaves the group and closes the socket on a separate thread, which makes a blocked
 * receive throw.
 */
package com.dalvolix.discovery;

import com.dalvolix.util.Log2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public abstract class AbstractDeviceFinder extends DiscoveryBase implements Runnable {

    static String TAG = AbstractDeviceFinder.class.getSimpleName();

    MulticastSocket socket;
    final DatagramPacket packet;

    private final int defaultTimeout = 8000;
    /**
     * Receive timeout in milliseconds, 8000 by default. run applies it once through setSoTimeout,
     * so setTimeout must be called before run.
     */
    int timeout = defaultTimeout;
    private DiscoveryMode mode;


    public AbstractDeviceFinder() throws UnknownHostException {

        packet = createAskAllPacket();

        this.mode = DiscoveryMode.ASKALL;

    }

    public AbstractDeviceFinder(String myDeviceType, String myId) throws UnknownHostException {

        packet = createAskDevicePacket(myDeviceType, myId);

        this.mode = DiscoveryMode.ASKDEV;
    }

    public final void stop() {
        // An interrupted calling thread makes stop do nothing.
        if (!Thread.currentThread().isInterrupted()) {
            new LeaveGroupTask(this).start();
        }
    }

    public final void setTimeout(int millis) {
        timeout = millis;
    }

    protected abstract void onDevicefound(String id, String mac, String ip, int port);

    protected abstract void onDiscoveryFinished(boolean isTimeOut);

    @Override
    public final void run() {

        boolean timedOut = false;

        // Replies longer than 256 bytes are cut to the buffer size.
        byte buf[] = new byte[0x100];
        DatagramPacket re = new DatagramPacket(buf, buf.length);

        try {
            socket = new MulticastSocket(1938);
            socket.joinGroup(replyGroup);
            socket.setSoTimeout(timeout);

            new DiscoveryTimeoutThread(this).start();

            while (!Thread.currentThread().isInterrupted()) {

                socket.receive(re);

                // The packet object is reused for every receive, so getLength bounds the stream to
                // the current reply only.
                final ByteArrayInputStream is = new ByteArrayInputStream(
                        re.getData(), 0, re.getLength());

                try {
                    // reply: tag, name, id, address, port
                    DataInputStream dis = new DataInputStream(is);
                    String tag = dis.readUTF();
                    String name = dis.readUTF();
                    String mac = dis.readUTF();
                    String ip = dis.readUTF();
                    int port = dis.readInt();

                    // A reply counts only when its tag matches the mode, e.g. an "RASKD0" reply is
                    // ignored while asking all devices.
                    if (mode == DiscoveryMode.ASKALL && tag.compareTo("RASKA0") == 0) {
                        Log2.log(TAG, "onLanDevicesFound " + name + ", ID=" + mac + " on " + ip + ":" + port);
                        onDevicefound(name, mac, ip, port);
                    } else if (mode == DiscoveryMode.ASKDEV && tag.compareTo("RASKD0") == 0) {
                        Log2.log(TAG, "onLanDevicesFound " + name + ", ID=" + mac + " on " + ip + ":" + port);
                        onDevicefound(name, mac, ip, port);
                    }

                } catch (Exception ex) {
                    // A malformed reply is logged and skipped; the loop keeps listening.
                    Log2.log(TAG, "IO Error while read formated UDP packet");
                    Log2.logError(TAG, ex);
                }
            }

        } catch (SocketTimeoutException ts) {
            // A receive that waits longer than timeout ends discovery and is reported as a
            // timeout.
            timedOut = true;
        } catch (IOException e) {
            // Other socket errors, including the close performed by stop, end discovery with
            // timedOut false.
            Log2.logError(TAG, e);
        }

        Log2.log(TAG, "Will End thread " + this);
        Log2.log(TAG, "onLanDevicesFindingCompleted " + timedOut);
        onDiscoveryFinished(timedOut);
    }

}
