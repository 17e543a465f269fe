/*
 * HTTP polling transport for one signed-in session. queueMessage encrypts each outgoing message
 * with StreamCipher, prefixes it with four authKey bytes, and queues it. flush runs doSend, which
 * POSTs every queued packet as one Base64 batch, or an 8-byte poll when the queue is empty. doSend
 * then decrypts each packet in the response and passes it to MessageParser. The state field sets
 * the next poll delay, and state 4 stops polling. A 70-second deadline is pushed forward on every
 * HTTP 200, and scheduleTimeout raises event 12 once it passes.
 */
package unnamed;

import com.dalsatix.main.DalsaTix;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public class SyncClient {
	/**
	 * Guards pendingPackets. Each element is a byte[] of four key bytes followed by ciphertext.
	 */
	public Object sendLock = new Object();
	public Vector pendingPackets = new Vector();
	public String host = null;
	public Object pollLock = new Object();
	public ScheduledJob pollTimer = null;
	/**
	 * 0 after construction, 1 idle, 2 just queued, 3 just sent data, 4 stopped.
	 */
	private int state;
	/**
	 * After a data send this is 1. The first empty poll raises it to 2 and keeps state 3. The next
	 * one drops to state 1, so one extra fast poll follows each send.
	 */
	private int retryCount;
	public static int pollIntervalSec;
	private byte[] key = null;
	private StreamCipher cipher = null;
	private Object cipherLock = new Object();

	public static int bytesSent = 0;
	public static int bytesReceived = 0;
	/**
	 * Static and only ever set to ":8080", so once a store flag enables it, later instances keep
	 * it too.
	 */
	private static String portSuffix = "";

	public Object timerLock = new Object();
	public ScheduledJob timeoutTimer = null;
	private long deadline;
	private long lastSuccessTime;

	public SyncClient(SignInResult result, String host) {
		this.host = host;

		if (SaveStore.getBitFlag((short) 9, (byte) 7)) {
			portSuffix = ":8080";
		}

		if (result.status == 0) {
			// A cipher exists only when sign-in status is 0. Without it, queueMessage returns
			// false.
			key = result.cipherKey;
			cipher = new StreamCipher(key);
		}

		state = 0;
		schedulePoll();
		
		// First timeout job after 70,000 ms, with a matching deadline for scheduleTimeout.
		timeoutTimer = EventDispatcher.scheduleJob(32, 7 * 10 * 1000L, null);
		deadline = System.currentTimeMillis() + 7 * 10 * 1000L;
	}

	public void schedulePoll() {
		synchronized (pollLock) {
			cancelPoll();
			int delay = 0;
			// Delays are in tenths of a second and become milliseconds below. State 0 is 40, or
			// 4,000 ms. State 2 is 2, or 200 ms. State 3 is 20, or 2,000 ms. The default of 30 s
			// is 300, or 30,000 ms.
			switch (state) {
				case 0: { delay =  4 * 10; break; }
				case 2: { delay =  1 * 2;  break; }
				case 3: { delay =  2 * 10; break; }
				case 4: { return; }
				default: {
					if (pollIntervalSec <= 0) { pollIntervalSec = 30; }
					delay = pollIntervalSec * 10;
					break;
				}
			}
			pollTimer = EventDispatcher.scheduleJob(31, delay * 100, null);
		}
	}

	public void cancelPoll() {
		synchronized (pollLock) {
			if (pollTimer != null) {
				pollTimer.cancel();
				pollTimer = null;
			}
		}
	}

	public void scheduleTimeout() {
		synchronized (timerLock) {
			// When the deadline has passed, event 12 fires and no new job is scheduled. Otherwise
			// a job is scheduled for the remaining time. A deadline of 0 or less schedules
			// nothing.
			timeoutTimer = null;
			if (deadline > 0) {
				if (System.currentTimeMillis() > deadline) {
					PlatformSupport.handleEvent(12);
				} else {
					timeoutTimer = EventDispatcher.scheduleJob(
						32,
						deadline - System.currentTimeMillis(),
						null
					);
				}
			}
		}
	}

	private void cancelTimeout() {
		synchronized (timerLock) {
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
				timeoutTimer = null;
			}
		}
	}

	public void stop() {
		// State 4 makes schedulePoll return without scheduling, so polling ends after this.
		state = 4;
		cancelTimeout();
		cancelPoll();
	}

	public boolean queueMessage(String message, String targetHost, boolean atFront) {
		try {
			cancelPoll();
			
			byte[] binary = null;
			int remainder = 0;
			byte[] encrypted = null;
			
			// Drops the first four characters, then pads with spaces to a multiple of 16. A
			// 25-character message becomes 21 characters plus 11 spaces, 32 in total.
			message = message.substring(4);
			if (message.length() % 16 != 0) {
				remainder = message.length() % 16;
				for (int i = 0; i < 16 - remainder; i++) { // pad to the next 16 byte boundary
					message = message + " ";
				}
			}
			if (cipher != null) {
				synchronized (cipherLock) {
					try { 
						// ISO-8859-1 gives one byte per character, so the padded length stays a
						// multiple of 16.
						binary = message.getBytes("ISO-8859-1");
						encrypted = cipher.encrypt(binary);
						} catch (UnsupportedEncodingException ex) {}
				}

				// prefix the encrypted payload with the first 4 bytes of the auth key
				binary = new byte[encrypted.length + 4];

				StringUtils.fill(binary, 0, binary.length, (byte)0);
				// Layout: bytes 0 to 3 are the first four authKey bytes, followed by the
				// ciphertext.
				System.arraycopy(SyncManager.authKey, 0, binary, 0, 4);
				System.arraycopy(encrypted, 0, binary, 4, encrypted.length);

				synchronized (sendLock) {
					byte[] buffer = new byte[binary.length];
					System.arraycopy(binary, 0, buffer, 0, binary.length);
					// atFront places the packet at the front of the queue.
					if (atFront) {
						pendingPackets.insertElementAt(buffer, 0);
					} else {
						pendingPackets.addElement(buffer);
					}
					binary = null;
				}
			} else {
				return false;
			}
		} catch (CipherException ex) {
			return false;
		} finally {
			// This runs on every path, so even a rejected message triggers a poll after 0.2 s. State
			// 4 stays, and then no poll is scheduled.
			if (state != 4) {
				state = 2;
			}
			schedulePoll();
		}

		return true;
	}

	/**
	 * Synchronized, so only one request runs at a time. The poll is rescheduled from the resulting
	 * state even after an exception.
	 */
	public synchronized void flush() {
		try {
			doSend();
		} finally {
			schedulePoll();
		}
	}

	private void doSend() {
		if (!DalsaTix.isSupported()) {
			// Here no request is made. The client stops only once the deadline has passed.
			state = 1;
			if (deadline > 0 && System.currentTimeMillis() > deadline) {
				SyncManager.setStatus(0, null);
				PlatformSupport.handleEvent(7);
				state = 4;				
			}
			return;
		}

		Object[] sent = null;
		try {
			String packet = "";
			synchronized (sendLock) {
				if (!pendingPackets.isEmpty()) {
					packet = "";
					int offset = 0;
					{
						// Concat pendingpackets
						byte[] sendBuf = null;
						byte[] data = new byte[4 + pendingPackets.size() * 2 + 2]; // 4-byte key + packet count + packet sizes
						byte[] pkt = (byte[])pendingPackets.elementAt(0);
						offset += data.length;
						// For two queued packets of 36 and 52 bytes, the header is 4 + 2 + 4 = 10
						// bytes and the bodies are 32 + 48, so sendBuf holds 90 bytes.
						int totalSize = 0;
						for (int i = 0; i < pendingPackets.size(); i++) {
							totalSize += ((byte[])pendingPackets.elementAt(i)).length - 4;					
						}							
						sendBuf = new byte[totalSize + offset] ;

						// The key prefix of the whole batch comes from the first queued packet.
						System.arraycopy(pkt, 0, data, 0, 4);
						System.arraycopy(StringUtils.shortToBytes((short)pendingPackets.size()), 0, data, 4, 2);						

						offset = data.length; 

						// Concat binary SendBuf

						for (int i = 0; i < pendingPackets.size(); i++) {
							// Entry i of the length table sits at offset 6 + 2i. Bodies follow the
							// table without their own key bytes.
							System.arraycopy(StringUtils.shortToBytes((short)(pkt.length - 4)), 0, data, 4 + i * 2 + 2, 2);							
							System.arraycopy(pkt, 4, sendBuf, offset, pkt.length - 4);
							offset += pkt.length - 4;
							if (i+1 < pendingPackets.size())
								pkt = (byte[])pendingPackets.elementAt(i+1);
						}
						// The header is copied last into the front slots the body loop left free.
						System.arraycopy(data, 0, sendBuf, 0, data.length);
						
						packet = null;
						pkt = null;
						packet = Base64Codec.encode(sendBuf);
						
						sendBuf = null;
						data = null;
						// The packets stay queued until the server answers 200, so a failed request
						// sends them again with the next poll.
						sent = new Object[pendingPackets.size()];
						pendingPackets.copyInto(sent);
						// A data send sets the fast-poll state and restarts the retry count traced
						// at the field.
						state = 3;
						retryCount = 1;
					}
				} else {
					// Empty-queue poll: four authKey bytes followed by four zero bytes, Base64
					// encoded.
					byte[] data = new byte[8];
					StringUtils.fill(data, 0, data.length, (byte)0);
					System.arraycopy(SyncManager.authKey, 0, data, 0, 4);
					packet = Base64Codec.encode(data);
					data = null;
					if (retryCount >= 2 || state != 3) {
						state = 1;
					} else {
						retryCount++;
					}
				}
			}

			String url = "http://" + this.host + SyncClient.portSuffix + "/mnht/" + Defaults.getName();

			HttpConnection connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Cache-Control", "no-cache");
			DataOutputStream os = null;
			
			if(connection == null) {
					SyncManager.setStatus(1, null);
					PlatformSupport.handleEvent(7);
					state = 4;
					return;				
			}
			
			try {

				connection.setRequestMethod(HttpConnection.POST);
				OutputConnection oc = (OutputConnection)connection;
				os = oc.openDataOutputStream();
				String request = "n=" + packet; // packet is already Base64 encoded
				os.write(request.getBytes(), 0, request.getBytes().length);
				// Counts a fixed 164 per request plus the body length, as an estimate for headers.
				bytesSent += 164;
				bytesSent += request.getBytes().length;

				int code = 0;
				try
				{
					code = connection.getResponseCode();
					lastSuccessTime = System.currentTimeMillis();
				} catch (Throwable th) {
					// When the response code fails, code stays 0 and matches no branch below. The
					// client reports and stops only if it just sent data or the last success was
					// over 60 s ago. With no earlier success (lastSuccessTime 0), only the first
					// condition applies.
					if (state == 3 || lastSuccessTime > 0 && System.currentTimeMillis() - lastSuccessTime > 60000L) {
						// its been too long try to notify the user
						SyncManager.setStatus(6, StringUtils.describe(th));
						PlatformSupport.handleEvent(7);
						state = 4;								
					}
				}

				if (code == HttpConnection.HTTP_OK) { // OK
					synchronized (sendLock) {
						// Removes only the packets sent in this request, by reference. Packets
						// queued during the request stay for the next one.
						for (int i = 0; sent != null && i < sent.length; i++) {
							pendingPackets.removeElement(sent[i]);
						}
					}
					deadline = System.currentTimeMillis() + 7 * 10 * 1000L;
					InputStream is = ((InputConnection)connection).openInputStream();
					// ContentConnection.getLength returns -1 when the length is unknown, and then
					// the body is not read.
					int total = (int)((ContentConnection)connection).getLength();

					bytesReceived += total;
					bytesReceived += 192;
					// Response layout: byte 0 is the packet count, 2-byte lengths start at offset
					// 2, and bodies start at offset 32. So a body exists only past 32 bytes.
					if (total > 32) {
						int len, count = 0;	
						ByteArrayOutputStream received = new ByteArrayOutputStream();
						byte[] chunk = new byte[1024];

						// Reads in chunks of up to 1024 bytes until total bytes arrive or the
						// stream ends.
						while ((count != total) && ((len = is.read(chunk, 0, Math.min(chunk.length, total - count))) != -1)) {
							received.write(chunk, 0, len);
							count += len;
						}
						byte[] temp = received.toByteArray();
						received = null;
						chunk = null;
						// read from temp
						byte numberOfPackets = temp.length > 0 ? temp[0] : 0;						
						if (numberOfPackets > 0 && retryCount > 1) {
							retryCount = 3;
						}
						int offset = 0;
						int packetLen = 0;
						for (int i = 0; i < numberOfPackets; i++) {
							byte[] encrypted = null;
							if (2 + i * 2 + 2 > temp.length) {
								break;
							}
							packetLen = StringUtils.readShort(temp, 2 + i * 2);
							// Stops at the first length that is negative or runs past the data.
							// With 100 bytes, a first length of 60 covers bytes 32 to 91. A second
							// length of 20 would need byte 112, so the loop stops.
							if (packetLen < 0 || 32 + offset + packetLen > temp.length) {
								break;
							}
							encrypted = new byte[packetLen];							
							System.arraycopy(temp, 32 + offset, encrypted, 0, packetLen);
							offset += packetLen;
							byte[] decrypted = null;
							try {
								synchronized (cipherLock) {
									// Shares cipherLock with encryption in queueMessage.
									decrypted = cipher.decrypt(encrypted);
								}
							} catch (CipherException ex) {
							}

							try {
								encrypted = null;
								MessageParser.parse(decrypted);
								decrypted = null;
							} catch (Exception e) {
								// a bad packet must not block processing of the other packets
							} catch (Throwable t) {
								encrypted = null;
								decrypted = null;
								encrypted = decrypted;
								encrypted = null;
 							}
						}

						packet = null; 
						temp = null;
					}
					if (is != null) {
						is.close();
						is = null;
					}
					
					if (os != null) {
						// The references are nulled so the finally block below skips the second
						// close.
						os.close();
						os = null;
					}

					if (connection != null) {
						connection.close();
						connection = null;
					}
					
				} else if (code == HttpConnection.HTTP_UNAUTHORIZED) { // 401
					// 401 and 404 set status 6 with a text, and 400 sets status 3. Each raises
					// event 7 and stops the client.
					SyncManager.setStatus(6, "http result 401");
					PlatformSupport.handleEvent(7);				
					state = 4;				
				} else if (code == HttpConnection.HTTP_NOT_FOUND) { // 404
					SyncManager.setStatus(6, "http result 404");
					PlatformSupport.handleEvent(7);				
					state = 4;								
				} else if(code == HttpConnection.HTTP_BAD_REQUEST) { // 400
					SyncManager.setStatus(3, null);
					PlatformSupport.handleEvent(7);		
					state = 4;								
				} else if(code >= HttpConnection.HTTP_INTERNAL_ERROR) {
					// A server error only raises event 10. The state is unchanged, so polling
					// continues.
					PlatformSupport.handleEvent(10);				
				}
			} finally {
				try {
					if (os != null) {
						os.close();
						os = null;
					}

					if (connection != null) {
						connection.close();
						connection = null;
					}
				} catch (Exception ex) { }
			}

		} catch (ConnectionNotFoundException ex) {
			// Connection-not-found and security errors report status 1 or 4 and event 7, but do
			// not change the state, so polling continues.
			SyncManager.setStatus(1, null);
			PlatformSupport.handleEvent(7);
		} catch (SecurityException ex) {
			SyncManager.setStatus(4, null);
			PlatformSupport.handleEvent(7);
		} catch (Exception ex) {
			SyncManager.setStatus(6, StringUtils.describe(ex));
			// Status 6 is always reported. The client stops only if it just sent data or has had
			// no success for 60 s.
			if (state == 3 || lastSuccessTime > 0 && System.currentTimeMillis() - lastSuccessTime > 60000L) {
				// its been too long try to notify the user
				SyncManager.setStatus(6, StringUtils.describe(ex));
				PlatformSupport.handleEvent(7);
				state = 4;								
			}
		}
	}

}
