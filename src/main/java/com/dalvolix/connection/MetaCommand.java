/*
 * Runs one numbered command against the session's channel. It reads the arguments from the request
 * stream and writes results into a response that starts as OK. A timeout maps to TIMEOUT, an abort
 * to ABORTED, any other IOException to FAILED, and an id outside 0 to 9 to UNKNOWN.
 */
package com.dalvolix.connection;

import com.dalvolix.protocol.session.CommandChannel;
import com.dalvolix.transport.session.AbortException;
import com.dalvolix.transport.session.TimeoutException;
import com.dalvolix.util.Log2;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Runs one client command on the session's device. Ids, their arguments and their data:
 * 0 send command (byte) → boolean accepted; 1 busy → boolean; 2 buttons → int; 3 counter
 * (byte num, byte clear) → int; 4 read memory (int offset, int length) → the bytes; 5 file
 * (int id) → its bytes (FAILED when the device has none); 6 handshake (int key) → boolean;
 * 7 flush; 8 reset; 9 restart → boolean.
 */
public class MetaCommand {

	private static final String TAG = MetaCommand.class.getSimpleName();

	private final int id;

	public MetaCommand(int id) {
		this.id = id;
	}

	public CommandResponse execute(CommandRequest request, AuthSession session, Object extra) {
		CommandResponse re = new CommandResponse(CommandResponse.OK);
		DataInputStream in = request.getArgs();
		DataOutputStream out = re.data;
		CommandChannel device = session.getChannel();
		try {
			switch (id) {
			case 0: out.writeBoolean(device.sendCommand(in.readByte())); break;
			case 1: out.writeBoolean(device.isBusy()); break;
			case 2: out.writeInt(device.readButtonStatus()); break;
			// Java evaluates arguments left to right, so the first byte read is num and the second
			// is clear.
			case 3: out.writeInt(device.readCounter(in.readByte(), in.readByte())); break;
			// Reads offset and then length; the device writes the bytes straight into the response
			// data.
			case 4: device.readRange(in.readInt(), in.readInt(), out); break;
			case 5: {
				File f = session.downloadFile(in.readInt());
				if (f == null) {
					re.status = CommandResponse.FAILED;
				} else {
					// The file's bytes are copied into the response, and the downloaded file is
					// then deleted.
					out.write(Files.readAllBytes(f.toPath()));
					f.delete();
				}
				break;
			}
			case 6: out.writeBoolean(device.handshake(in.readInt())); break;
			case 7: device.flush(); break;
			case 8: device.reset(); break;
			case 9: out.writeBoolean(session.restart()); break;
			default: re.status = CommandResponse.UNKNOWN;
			}
		} catch (TimeoutException e) {
			// Each failure builds a new response, so data already written before the exception is
			// dropped and only the status is sent.
			re = new CommandResponse(CommandResponse.TIMEOUT);
		} catch (AbortException e) {
			re = new CommandResponse(CommandResponse.ABORTED);
		} catch (IOException e) {
			Log2.log(TAG, e);
			re = new CommandResponse(CommandResponse.FAILED);
		}
		return re;
	}

}
