// Stand-in for the program's server, which can't be had: everything the server stores, in memory
// (registered users, sessions by key, issued captchas), and the entry through which every decoded
// client record is handled. All state changes run under this object's monitor.
package stubs.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Directory {
    final Map<String, User> users = new HashMap<String, User>();
    final Map<String, String> captchas = new HashMap<String, String>();
    final Places places;
    final String version;
    final Protocol protocol = new Protocol(this);
    final ImService im = new ImService();
    private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
    private int lastTime;

    Directory(Places places, String version) {
        this.places = places;
        this.version = version;
    }

    synchronized User user(String id) {
        return id == null ? null : users.get(id.toLowerCase());
    }

    /** The registered user whose number matches, compared by digits without leading zeros. */
    synchronized User userByNumber(String number) {
        for (User u : users.values()) {
            if (sameNumber(u.msisdn, number)) {
                return u;
            }
        }
        return null;
    }

    static boolean sameNumber(String a, String b) {
        String x = digits(a);
        String y = digits(b);
        if (x.length() < 6 || y.length() < 6) {
            return x.length() > 0 && x.equals(y);
        }
        return x.endsWith(y) || y.endsWith(x);
    }

    static String digits(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9' && (b.length() > 0 || c != '0')) {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** Server time in seconds, strictly increasing so that inbox times are unique. */
    synchronized int uniqueTime() {
        lastTime = Math.max(lastTime + 1, (int) (System.currentTimeMillis() / 1000L));
        return lastTime;
    }

    /** A fresh session for a sign-in; it replaces the user's earlier one. */
    synchronized Session open(User u, byte[] cipherKey) {
        int id;
        do {
            id = Crypto.RANDOM.nextInt();
        } while (id == 0 || sessions.containsKey(id));
        Session s = new Session(id, cipherKey, u);
        if (u.session != null) {
            sessions.remove(u.session.id);
            u.session.end();
        }
        sessions.put(id, s);
        u.session = s;
        return s;
    }

    /** Decodes one client batch (key4, u16 N, N lengths, ciphertexts) and handles its records; null for an unknown key. */
    synchronized Session receive(byte[] batch) {
        if (batch.length < 6) {
            return null;
        }
        Session s = sessions.get(((batch[0] & 0xFF) << 24) | ((batch[1] & 0xFF) << 16) | ((batch[2] & 0xFF) << 8) | (batch[3] & 0xFF));
        if (s == null) {
            return null;
        }
        s.lastSeen = System.currentTimeMillis();
        int n = ((batch[4] & 0xFF) << 8) | (batch[5] & 0xFF);
        int at = 6 + 2 * n;
        for (int i = 0; i < n && at <= batch.length; i++) {
            int len = ((batch[6 + 2 * i] & 0xFF) << 8) | (batch[7 + 2 * i] & 0xFF);
            byte[] c = new byte[Math.min(len, batch.length - at)];
            System.arraycopy(batch, at, c, 0, c.length);
            at += len;
            try {
                Record r = new Record(Crypto.aes(false, s.cipherKey, c));
                if (!s.ended) {
                    protocol.handle(s, r);
                }
            } catch (RuntimeException e) {
                System.err.println("stub server: bad record: " + e);
            }
        }
        return s;
    }

    /** The response body: u8 count, unused byte, i16 lengths, zeros up to 32, then the ciphertexts. */
    static byte[] encode(Session s, List<byte[]> plain) {
        int total = 32;
        List<byte[]> cipher = new ArrayList<byte[]>();
        for (byte[] p : plain) {
            byte[] c = Crypto.aes(true, s.cipherKey, p);
            cipher.add(c);
            total += c.length;
        }
        byte[] out = new byte[total];
        out[0] = (byte) cipher.size();
        int at = 32;
        for (int i = 0; i < cipher.size(); i++) {
            byte[] c = cipher.get(i);
            out[2 + 2 * i] = (byte) (c.length >> 8);
            out[3 + 2 * i] = (byte) c.length;
            System.arraycopy(c, 0, out, at, c.length);
            at += c.length;
        }
        return out;
    }

    /**
     * Signs a session out: the user goes offline, with all IM accounts. The ended session stays
     * known until it expires, so what the client still sends under its key (a second sign-out)
     * is taken and ignored.
     */
    synchronized void close(Session s) {
        s.end();
        if (s.user.session == s) {
            s.user.session = null;
            im.logoutAll(s.user);
            protocol.presence(s.user);
        }
    }

    /** Ends and forgets polling sessions, and ended ones, not heard from for the given time. */
    synchronized void expire(long idleMs) {
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<Session>(sessions.values())) {
            if ((s.ended || !s.socket) && now - s.lastSeen > idleMs) {
                close(s);
                sessions.remove(s.id);
            }
        }
    }
}
