// Stand-in for the program's server, which can't be had: one signed-in session, found by the
// high 32 bits of the nsg_oid the sign-in handed out, with its cipher key and the packets that
// wait for the client's next poll or TCP frame.
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

final class Session {
    final int id;
    final byte[] cipherKey;
    final User user;
    long lastSeen = System.currentTimeMillis();
    boolean socket;
    boolean ended;
    private final LinkedList<byte[]> queue = new LinkedList<byte[]>();

    Session(int id, byte[] cipherKey, User user) {
        this.id = id;
        this.cipherKey = cipherKey;
        this.user = user;
    }

    synchronized void send(Packet p) {
        queue.add(p.toBytes());
        notifyAll();
    }

    /** Up to 15 plaintext packets; waits up to waitMs for one when the queue is empty. */
    synchronized List<byte[]> take(long waitMs) throws InterruptedException {
        if (queue.isEmpty() && waitMs > 0 && !ended) {
            wait(waitMs);
        }
        List<byte[]> out = new ArrayList<byte[]>();
        while (!queue.isEmpty() && out.size() < 15) {
            out.add(queue.removeFirst());
        }
        return out;
    }

    synchronized void end() {
        ended = true;
        notifyAll();
    }
}
