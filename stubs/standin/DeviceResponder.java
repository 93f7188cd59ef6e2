/*
 * Loops on the multicast socket until stop sets the flag and closes it, which ends the blocked
 * receive with an exception that is then not printed.
 */
package standin;

import com.dalvolix.discovery.DiscoveryBase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;

/**
 * The device stand-in's discovery responder: stands in for a toy device on the LAN. It joins the
 * ask group (listenGroup:defaultPort) and answers an "ASKA0" ask, or an "ASKD0" ask naming its own
 * type, on replyGroup:1938 with UTF "RASKA0" / "RASKD0", its id, mac, "127.0.0.1" and int tcpPort
 * (the port its command part serves on).
 */
public class DeviceResponder extends DiscoveryBase implements Runnable {

	private final String id;
	private final String mac;
	private final String type;
	private final int tcpPort;
	private final MulticastSocket socket;
	private volatile boolean stopped;

	public DeviceResponder(String id, String mac, String type, int tcpPort) throws IOException {
		this.id = id;
		this.mac = mac;
		this.type = type;
		this.tcpPort = tcpPort;
		socket = new MulticastSocket(defaultPort);
		socket.joinGroup(listenGroup);
	}

	@Override
	public void run() {
		DatagramPacket ask = new DatagramPacket(new byte[0x100], 0x100);
		while (!stopped) {
			try {
				socket.receive(ask);
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(ask.getData(), 0, ask.getLength()));
				String tag = in.readUTF();
				if (tag.equals("ASKA0")) {
					reply("RASKA0");
				} else if (tag.equals("ASKD0") && in.readUTF().equals(type)) {
					reply("RASKD0");
				}
			} catch (IOException e) {
				if (!stopped) {
					System.err.println("DeviceResponder: " + e);
				}
			}
		}
	}

	private void reply(String tag) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		out.writeUTF(tag);
		out.writeUTF(id);
		out.writeUTF(mac);
		out.writeUTF("127.0.0.1");
		out.writeInt(tcpPort);
		byte[] data = bos.toByteArray();
		socket.send(new DatagramPacket(data, data.length, replyGroup, 1938));
	}

	public void stop() {
		stopped = true;
		try {
			socket.leaveGroup(listenGroup);
		} catch (IOException e) {
			// closing below leaves the group anyway
		}
		socket.close();
	}
}
