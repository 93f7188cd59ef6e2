/*
 * Accepts links on the loopback port, records each socket so stop can close it, and serves each
 * one on its own daemon thread. serve reads packets as an op byte, a flag byte, a big-endian
 * length and the payload. It checks a one-byte sum only when the flag is nonzero and passes good
 * packets to answer, which reloads device.properties each time and always replies with a status
 * byte first. During PLAY, play reads frames straight from the socket until the terminator, so
 * serve's loop resumes only afterwards.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the toy device (the real one is reached over the LAN): serves the device's command
 * protocol (transport.protocol.core.Command packets) on 127.0.0.1:tcpPort from a folder:
 * <pre>
 *   config.bin         its 4096-byte config block, memory 4096..8191 (zero-padded; missing: blank)
 *   files/&lt;id&gt;         its files by id
 *   values/&lt;num&gt;       its values as decimal text: 0 the link key, 1 button bits, 2 + n counter n
 *   device.properties  busy (0/1), play.bufSize, play.bufNum, play.ackType, play.rates (Hz list)
 * </pre>
 * Everything is read from the folder at each command, so edits show at once; SET writes values.
 * Usage: DeviceStandIn &lt;folder&gt; &lt;tcpPort&gt; [id]
 */
public class DeviceStandIn implements Runnable {

	private final File folder;
	private final ServerSocket server;
	private final Set clients = new HashSet();

	public DeviceStandIn(File folder, int tcpPort) throws IOException {
		this.folder = folder;
		server = new ServerSocket(tcpPort, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void run() {
		try {
			while (true) {
				final Socket s = server.accept();
				synchronized (clients) {
					clients.add(s);
				}
				Thread t = new Thread(() -> serve(s), "standin-client");
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException ex) {
			// stopped
		}
	}

	/** Closes the port and every client link. */
	public void stop() {
		try {
			server.close();
		} catch (IOException ex) {
		}
		synchronized (clients) {
			for (Object s : clients) {
				try {
					((Socket) s).close();
				} catch (IOException ex) {
				}
			}
		}
	}

	private void serve(Socket s) {
		try {
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			int op;
			while ((op = in.read()) >= 0) {
				int flag = in.readUnsignedByte();
				int len = in.readUnsignedShort();
				byte[] payload = new byte[len];
				in.readFully(payload);
				int sum = op + flag + (len >> 8) + (len & 0xFF);
				for (byte b : payload) {
					sum += b & 0xFF;
				}
				if (flag != 0 && in.readUnsignedByte() != (sum & 0xFF)) {
					out.write(2); // bad checksum
				} else {
					answer(op, new DataInputStream(new ByteArrayInputStream(payload)), in, out);
				}
				out.flush();
			}
		} catch (IOException ex) {
			// link closed
		} finally {
			try {
				s.close();
			} catch (IOException ex) {
			}
		}
	}

	private void answer(int op, DataInputStream args, DataInputStream in, DataOutputStream out) throws IOException {
		Properties props = new Properties();
		File pf = new File(folder, "device.properties");
		if (pf.isFile()) {
			try (InputStream pin = new FileInputStream(pf)) {
				props.load(pin);
			}
		}
		boolean busy = !props.getProperty("busy", "0").trim().equals("0");
		switch (op) {
		case 40: // PLAY
			play(args, props, in, out);
			break;
		case 41: // EXEC one command byte: refused while busy
			out.write(busy ? 1 : 0);
			break;
		case 42: // STATUS byte: the busy flag
			out.write(0);
			out.write(busy ? 1 : 0);
			break;
		case 43: { // READ offset length
			int offset = args.readInt();
			int length = args.readInt();
			File cf = new File(folder, "config.bin");
			if (offset < 4096 || length < 0 || offset + length > 8192) {
				out.write(1);
			} else {
				byte[] block = Arrays.copyOf(cf.isFile() ? Files.readAllBytes(cf.toPath()) : new byte[0], 4096);
				out.write(0);
				out.write(block, offset - 4096, length);
			}
			break;
		}
		case 44: { // FILE id
			File f = new File(folder, "files/" + args.readInt());
			if (f.isFile()) {
				byte[] data = Files.readAllBytes(f.toPath());
				out.write(0);
				out.writeInt(data.length);
				out.write(data);
			} else {
				out.write(1);
			}
			break;
		}
		case 68: { // SET value, num
			int value = args.readInt();
			File v = new File(folder, "values/" + args.readUnsignedByte());
			if (v.isFile()) {
				Files.write(v.toPath(), Integer.toString(value).getBytes());
			}
			out.write(v.isFile() ? 0 : 1);
			break;
		}
		case 69: { // GET num: a big-endian short
			File v = new File(folder, "values/" + args.readUnsignedByte());
			String text = v.isFile() ? new String(Files.readAllBytes(v.toPath())).trim() : "";
			if (text.isEmpty()) {
				out.write(1);
			} else {
				out.write(0);
				out.writeShort(Integer.parseInt(text));
			}
			break;
		}
		default:
			out.write(3); // unknown command
		}
	}

	/**
	 * Answers the header (an error code for a format or rate it does not play), then takes frames:
	 * data frames (acked each when ackType is 1), ack requests (acked), and the terminator, which
	 * gets the final ack 0. Acks carry their sequence number, counted from 0.
	 */
	private void play(DataInputStream args, Properties props, DataInputStream in, DataOutputStream out) throws IOException {
		args.skipBytes(2);
		int fileType = args.readByte();
		args.skipBytes(3);
		int rate = args.readInt();
		int bufSize = Integer.parseInt(props.getProperty("play.bufSize", "512").trim());
		int bufNum = Integer.parseInt(props.getProperty("play.bufNum", "4").trim());
		int ackType = Integer.parseInt(props.getProperty("play.ackType", "1").trim());
		boolean plays = fileType == 1
				&& Arrays.asList(props.getProperty("play.rates", "").trim().split("[ ,]+")).contains(Integer.toString(rate));
		out.write(0);
		out.writeInt(bufSize);
		out.write(bufNum);
		out.write(ackType);
		out.write(plays ? 0 : 1);
		out.write(0);
		out.flush();
		int seq = 0;
		while (plays) {
			int sync = in.readUnsignedByte();
			int kind = in.readUnsignedByte();
			boolean data = sync == 0xA5 && kind == 0x5A;
			if (data) {
				in.skipNBytes(in.readUnsignedByte() | in.readUnsignedByte() << 8);
			}
			if ((data && ackType == 1) || (sync == 0xA5 && kind == 0x01)) {
				out.write(new byte[] {(byte) 0xA5, 0x06, (byte) seq, (byte) (seq >> 8)});
				out.flush();
				seq++;
			} else if (!data) {
				out.write(sync == 0xA5 && kind == 0x00 ? 0 : 1);
				return;
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: DeviceStandIn <folder> <tcpPort> [id] [mac]");
			System.exit(2);
		}
		String id = args.length > 2 ? args[2] : "standin";
		DeviceStandIn device = new DeviceStandIn(new File(args[0]), Integer.parseInt(args[1]));
		// answers the device finder's asks as a device of type "ntoy"
		new Thread(new DeviceResponder(id, args.length > 3 ? args[3] : "02:00:00:00:00:01", "ntoy", device.getPort())).start();
		System.out.println("device " + id + " serves " + args[0] + " on 127.0.0.1:" + device.getPort());
		device.run();
	}

}
