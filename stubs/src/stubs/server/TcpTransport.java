// Stand-in for the program's server, which can't be had: the TCP transport on the client's
// tcpport. Client frames are u16 length + a polling batch (the first, possibly empty, binds the
// socket to its session); server frames are u32 length + a polling response body.
package stubs.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

final class TcpTransport implements Runnable {
    private final Directory dir;
    private final ServerSocket server;

    TcpTransport(Directory dir, int port) throws IOException {
        this.dir = dir;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this, "stub-tcp");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return server.getLocalPort();
    }

    void close() {
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                }, "stub-tcp-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // server closed
            }
        }
    }

    private void serve(final Socket socket) {
        Session session = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                byte[] batch = new byte[in.readUnsignedShort()];
                in.readFully(batch);
                Session s = dir.receive(batch);
                if (s == null || (session != null && s != session)) {
                    break;
                }
                if (session == null) {
                    session = s;
                    s.socket = true;
                    final Session bound = s;
                    Thread writer = new Thread(new Runnable() {
                        public void run() {
                            write(bound, socket, out);
                        }
                    }, "stub-tcp-writer");
                    writer.setDaemon(true);
                    writer.start();
                }
            }
        } catch (IOException e) {
            // connection lost
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
            if (session != null) {
                dir.close(session);
            }
        }
    }

    private static void write(Session s, Socket socket, DataOutputStream out) {
        try {
            while (!s.ended && !socket.isClosed()) {
                List<byte[]> packets = s.take(10000L);
                if (!packets.isEmpty()) {
                    byte[] body = Directory.encode(s, packets);
                    out.writeInt(body.length);
                    out.write(body);
                    out.flush();
                }
            }
        } catch (Exception e) {
            // connection lost
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }
}
