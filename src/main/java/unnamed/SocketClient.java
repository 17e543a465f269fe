package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * TCP transport on socket://host:port. The records are encrypted as in SyncClient. Each frame to
 * the server is a u16 length and one batch laid out as the polling request body (4-byte key, u16
 * count, u16 lengths, ciphertexts); the first frame after connecting is an empty batch and so is
 * each keep-alive. Each frame from the server is a u32 length and a body laid out as the polling
 * response (u8 count, one unused byte, i16 lengths, ciphertexts from offset 32). A failed connect
 * raises event 13 (fall back to polling), a later loss event 11.
 */
public class SocketClient implements Runnable {
	/**
	 * Shared by every client, so a change applies to the next connect.
	 */
	public static int port = 8585;
	public static int bytesSent = 0;
	public static int bytesReceived = 0;
	public Object lock = new Object();
	public boolean running = true;
	private String host;
	private StreamCipher cipher = null;
	private Vector pendingPackets = new Vector();
	private StreamConnection connection;
	private DataInputStream in;
	private DataOutputStream out;

	public SocketClient(boolean firstRun, SignInResult result, String host) {
		this.host = host;
		// With any other status the cipher stays null and send refuses every message.
		if (result.status == 0) {
			cipher = new StreamCipher(result.cipherKey);
		}
		new Thread(this).start();
	}

	/**
	 * Connects, starts the writer and reads server frames until the session ends.
	 */
	public void run() {
		try {
			connection = (StreamConnection) Connector.open("socket://" + host + ":" + port, Connector.READ_WRITE, true);
			out = connection.openDataOutputStream();
			in = connection.openDataInputStream();
			writeFrame(new Vector());
		} catch (Exception e) {
			// When running is already false the failure comes from close, so no event is raised.
			if (running) {
				close();
				PlatformSupport.handleEvent(13);
			}
			return;
		}
		// The writer starts only after the connect and the first frame succeed.
		new SocketWriter(this).start();
		try {
			while (running) {
				int total = in.readInt();
				byte[] temp = new byte[total];
				in.readFully(temp);
				// The u32 length does not count itself, hence the extra 4.
				bytesReceived += total + 4;
				int offset = 0;
				// Bodies of 32 bytes or fewer carry no packets. Packet i's length is at 2+2i and
				// 3+2i, and the data runs on from offset 32 in packet order.
				for (int i = 0; total > 32 && i < temp[0]; i++) {
					int len = ((temp[2 + i * 2] & 0xFF) << 8) | (temp[3 + i * 2] & 0xFF);
					byte[] packet = new byte[len];
					System.arraycopy(temp, 32 + offset, packet, 0, len);
					offset += len;
					try {
						MessageParser.parse(cipher.decrypt(packet));
					} catch (Exception e) {
						// a bad packet must not block processing of the other packets
					}
				}
			}
		} catch (Exception e) {
			if (running) {
				close();
				PlatformSupport.handleEvent(11);
			}
		}
	}

	public boolean send(String message, String host, boolean isDirect, boolean isProxy) {
		if (cipher == null) {
			return false;
		}
		// The first 4 chars are dropped, then spaces pad to a multiple of 16: 20 chars left become
		// 32.
		message = message.substring(4);
		while (message.length() % 16 != 0) {
			message = message + " ";
		}
		try {
			// ISO-8859-1 gives one byte per char, so the byte length stays a multiple of 16.
			byte[] encrypted = cipher.encrypt(message.getBytes("ISO-8859-1"));
			synchronized (lock) {
				pendingPackets.addElement(encrypted);
				lock.notify();
			}
		} catch (Exception e) {
			return false;
		}
		// Queuing after a stop still reports false.
		return running;
	}

	/**
	 * Waits for queued packets, or the keep-alive time (SyncManager.keepAliveTimeout minutes),
	 * and writes them as one frame.
	 */
	public void writeOut() {
		Vector packets;
		synchronized (lock) {
			if (running && pendingPackets.isEmpty()) {
				try {
					// The wait is at least one minute: a timeout of 5 gives 300000 ms. send and
					// close cut it short with notify.
					lock.wait(Math.max(SyncManager.keepAliveTimeout, 1) * 60000L);
				} catch (InterruptedException e) {
				}
			}
			if (!running) {
				return;
			}
			// The queue is swapped under the lock, so send can go on queuing while this frame is
			// written.
			packets = pendingPackets;
			pendingPackets = new Vector();
		}
		try {
			// After a timeout the batch is empty, which makes the frame a keep-alive.
			writeFrame(packets);
		} catch (Exception e) {
			if (running) {
				close();
				PlatformSupport.handleEvent(11);
			}
		}
	}

	private void writeFrame(Vector packets) throws IOException {
		// 6 is the 4-byte key plus the u16 count, then 2 per length: packets of 16 and 32 bytes
		// give 58, sent as 60 with the prefix.
		int size = 6 + packets.size() * 2;
		for (int i = 0; i < packets.size(); i++) {
			size += ((byte[]) packets.elementAt(i)).length;
		}
		// Keeps the first frame from run and the writer's frames from interleaving on the stream.
		synchronized (this) {
			out.writeShort(size);
			out.write(SyncManager.authKey, 0, 4);
			out.writeShort(packets.size());
			for (int i = 0; i < packets.size(); i++) {
				out.writeShort(((byte[]) packets.elementAt(i)).length);
			}
			for (int i = 0; i < packets.size(); i++) {
				out.write((byte[]) packets.elementAt(i));
			}
			out.flush();
		}
		bytesSent += size + 2;
	}

	public void close() {
		synchronized (lock) {
			// Clearing running under the lock with notify wakes a waiting writeOut, which then
			// returns without writing.
			running = false;
			lock.notify();
		}
		try {
			// Closing the streams makes a blocked read throw; since running is already false, no
			// event 11 follows.
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
		}
	}
}
