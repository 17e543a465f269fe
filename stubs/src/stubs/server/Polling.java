// Stand-in for the program's server, which can't be had: the HTTP polling transport on /mnht/.
// The body is "n=" + Base64(batch); the reply carries up to 15 waiting packets, or nothing.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.Base64;
import java.util.List;

final class Polling implements HttpHandler {
    private final Directory dir;

    Polling(Directory dir) {
        this.dir = dir;
    }

    public void handle(HttpExchange x) throws IOException {
        String body = new String(StubServer.body(x), "ISO-8859-1").trim();
        Session s = null;
        try {
            if (body.startsWith("n=")) {
                s = dir.receive(Base64.getDecoder().decode(body.substring(2)));
            }
        } catch (IllegalArgumentException e) {
            StubServer.reply(x, 400, new byte[0]);
            return;
        }
        if (s == null) {
            StubServer.reply(x, 404, new byte[0]);
            return;
        }
        try {
            List<byte[]> packets = s.take(0);
            StubServer.reply(x, 200, packets.isEmpty() ? new byte[0] : Directory.encode(s, packets));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
