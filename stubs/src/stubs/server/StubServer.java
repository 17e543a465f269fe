// Stand-in for the program's server, which can't be had: a small working replacement that speaks
// what the client speaks (registration web API, sign-in challenge, HTTP polling and TCP
// transports, member and IM services), keeping everything in memory.
// Start: java -cp <classes and resources> stubs.server.StubServer [httpPort [tcpPort]] [-version V]
// (defaults 8080 and 8585 on 127.0.0.1; -version V announces version V to clients of an older version).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class StubServer {
    private final Directory dir;
    private final HttpServer http;
    private final TcpTransport tcp;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    private StubServer(int httpPort, int tcpPort, String version) throws IOException {
        dir = new Directory(new Places(), version);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/ha/ch/", new SignIn(dir));
        http.createContext("/mnht/", new Polling(dir));
        http.createContext("/api/", new RegistrationApi(dir));
        http.setExecutor(Executors.newCachedThreadPool());
        tcp = new TcpTransport(dir, tcpPort);
        http.start();
        timer.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                dir.expire(150000L);
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. version may be "" (no update announced). */
    public static StubServer start(int httpPort, int tcpPort, String version) throws IOException {
        return new StubServer(httpPort, tcpPort, version);
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int tcpPort() {
        return tcp.port();
    }

    /** The captcha code last drawn for a user name, for tests that register without reading the image. */
    public String captcha(String user) {
        synchronized (dir) {
            return dir.captchas.get(user.toLowerCase());
        }
    }

    public void stop() {
        timer.shutdownNow();
        tcp.close();
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int[] ports = {8080, 8585};
        String version = "";
        for (int i = 0, p = 0; i < args.length; i++) {
            if (args[i].equals("-version") && i + 1 < args.length) {
                version = args[++i];
            } else {
                ports[p++] = Integer.parseInt(args[i]);
            }
        }
        StubServer s = start(ports[0], ports[1], version);
        System.out.println("stub server: http://127.0.0.1:" + s.httpPort() + "/ and tcp 127.0.0.1:" + s.tcpPort());
    }

    static byte[] body(HttpExchange x) throws IOException {
        InputStream in = x.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Every reply carries Content-Length; the client reads a body only when it is greater than 0. */
    static void reply(HttpExchange x, int code, byte[] body) throws IOException {
        x.getResponseHeaders().set("Cache-Control", "no-cache");
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = x.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Percent-decoding only; a '+' stays a '+', as the client escapes nothing else. */
    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] u = String.valueOf(c).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                b.write(u, 0, u.length);
            }
        }
        try {
            return new String(b.toByteArray(), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The value of name in "a=1&b=2", percent-decoded, or null. */
    static String param(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return decode(pair.substring(eq + 1));
            }
        }
        return null;
    }
}
