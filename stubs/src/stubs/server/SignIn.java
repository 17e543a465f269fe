// Stand-in for the program's server, which can't be had: the two-step sign-in on /ha/ch/. Step 1
// answers a Challenge header; step 2 checks pwd = hex(MD5(H2)) + hex(MD5(challenge)) with
// H1 = hex(MD5(password)), H2 = hex(MD5(H1)), and answers nsg_oid and nsg_skey (a fresh session
// cipher key, AES-encrypted with H2 and Base64-encoded), or 401.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.Base64;

final class SignIn implements HttpHandler {
    private final Directory dir;

    SignIn(Directory dir) {
        this.dir = dir;
    }

    public void handle(HttpExchange x) throws IOException {
        String query = x.getRequestURI().getRawQuery();
        String name = StubServer.param(query, "username");
        String pwd = StubServer.param(query, "pwd");
        if (name == null) {
            StubServer.reply(x, 400, new byte[0]);
            return;
        }
        synchronized (dir) {
            User u = dir.user(name);
            if (pwd == null) {
                String challenge = Crypto.randomText(16);
                if (u != null) {
                    u.challenge = challenge;
                }
                x.getResponseHeaders().set("Challenge", challenge);
                StubServer.reply(x, 200, new byte[0]);
                return;
            }
            String challenge = u == null ? null : u.challenge;
            if (u != null) {
                u.challenge = null;
            }
            String h2 = u == null ? "" : Crypto.md5Hex(Crypto.md5Hex(u.password));
            if (challenge == null || !pwd.equals(Crypto.md5Hex(h2) + Crypto.md5Hex(challenge))) {
                StubServer.reply(x, 401, new byte[0]);
                return;
            }
            byte[] key = Packet.bytes(Crypto.randomText(32), false);
            Session s = dir.open(u, key);
            long oid = ((long) s.id << 32) | (Crypto.RANDOM.nextInt() & 0xFFFFFFFFL);
            x.getResponseHeaders().set("nsg_oid", Long.toString(oid));
            x.getResponseHeaders().set("nsg_skey", Base64.getEncoder().encodeToString(Crypto.aes(true, Packet.bytes(h2, false), key)));
            StubServer.reply(x, 200, new byte[0]);
        }
    }
}
