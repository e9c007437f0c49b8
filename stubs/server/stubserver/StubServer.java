// Stand-in for the app's PHP backend (not part of the app): a small HTTP server on 127.0.0.1
// port 80, and HTTPS on 443 (key in stubs/server/stub.jks, password changeit), that answers the
// app's POSTs to .../<script>.php from the in-memory Data and serves stored profile pictures at
// /includes_rate/profile_pics/<user_id>.jpg. The app's host names reach it through stubs/hosts
// (-Djdk.net.hosts.file=stubs/hosts); paths are resolved from the working directory.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final String PICS = "/includes_rate/profile_pics/";
    private static boolean started;

    private StubServer() {}

    /** Seeds the data and starts listening on 127.0.0.1:80 and :443; later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        Data.seed();
        try {
            InetAddress lo = InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            for (HttpServer s : new HttpServer[] {http, https}) {
                s.createContext("/", StubServer::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException("stub server could not start on 127.0.0.1:80/443", e);
        }
        started = true;
    }

    /** Puts the data back to its seeded start state. */
    public static synchronized void reset() {
        Data.seed();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stub server listening on 127.0.0.1:80 (HTTP) and :443 (HTTPS)");
        Thread.currentThread().join();
    }

    private static SSLContext sslContext() throws Exception {
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance(new File("stubs/server/stub.jks"), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            int status = 200;
            byte[] body;
            if (path.startsWith(PICS) && path.endsWith(".jpg")) {
                byte[] pic;
                synchronized (StubServer.class) {
                    pic = Data.profilePics.get(id(path.substring(PICS.length(), path.length() - 4)));
                }
                status = pic == null ? 404 : 200;
                body = pic == null ? new byte[0] : pic;
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            } else {
                Map<String, String> params = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Object reply;
                try {
                    synchronized (StubServer.class) {
                        if (!(ex instanceof HttpsExchange)) {
                            Data.cleartext.add(path.substring(path.lastIndexOf('/') + 1));
                        }
                        reply = new Scripts(params).run(path.substring(path.lastIndexOf('/') + 1));
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = Json.obj("success", false, "message", "Server error: " + e);
                    status = 500;
                }
                if (reply == null) {
                    status = 404;
                    reply = Json.obj("success", false, "message", "No such script: " + path);
                }
                body = Json.write(reply).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            }
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } finally {
            ex.close();
        }
    }

    private static long id(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * key=value pairs split on '&' (the app starts its bodies with one). Values are URL-decoded
     * where they can be (device and osVersion come unencoded); the first of a repeated key wins.
     */
    static Map<String, String> parse(String body) {
        Map<String, String> m = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            try {
                value = URLDecoder.decode(value, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // keep it raw
            }
            m.putIfAbsent(pair.substring(0, eq), value);
        }
        return m;
    }
}
