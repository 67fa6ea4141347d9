package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in servers for the outside services the app talks to, on this machine only:
 * HTTP on 127.0.0.1:80 (school system, update downloads) and HTTPS on 127.0.0.1:443
 * (card service, course site, wiki, water points), told apart by the Host header. The code's own host names
 * reach them through stubs/hosts (jdk.net.hosts.file); the HTTPS certificate is made by the build
 * (target/stub) and trusted through javax.net.ssl.trustStore.
 */
public final class Stubs {

    public static final SchoolStub school = new SchoolStub();
    public static final CardStub card = new CardStub();
    public static final CourseStub course = new CourseStub();
    public static final WikiStub wiki = new WikiStub();
    public static final PointsStub points = new PointsStub();

    private static boolean up;

    private Stubs() {}

    /** Starts both servers once per JVM. */
    public static synchronized void start() throws Exception {
        if (up) return;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 16);
        http.createContext("/", ex -> serve(ex, school));
        http.start();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pw = "stubstub".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub/stub.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", ex -> {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
            if (host.endsWith("17wanxiao.com")) serve(ex, card);
            else if (host.endsWith("chaoxing.com")) serve(ex, course);
            else if (host.startsWith("points.")) serve(ex, points);
            else serve(ex, wiki);
        });
        https.start();
        // The host program (Android) hands in a verifier that matches the name against the
        // certificate; the plain JVM's default refuses every name.
        HttpsURLConnection.setDefaultHostnameVerifier((name, session) -> {
            try {
                X509Certificate c = (X509Certificate) session.getPeerCertificates()[0];
                for (List<?> alt : c.getSubjectAlternativeNames())
                    if (name.equalsIgnoreCase(String.valueOf(alt.get(1)))) return true;
            } catch (Exception ignored) {}
            return false;
        });
        up = true;
    }

    /** One stand-in: answers a request. */
    interface Site {
        void handle(Req r) throws Exception;
    }

    /** A request and its answer. */
    static final class Req {
        final HttpExchange ex;
        final String method, path, body;
        final Map<String, String> query;
        Req(HttpExchange ex, String body) {
            this.ex = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getPath();
            this.body = body;
            this.query = form(ex.getRequestURI().getRawQuery());
        }
        String header(String n) { return ex.getRequestHeaders().getFirst(n); }
        /** Reads a Cookie header as a server does: "$" names are attributes, quotes are not part of a value. */
        String cookie(String name) {
            List<String> all = ex.getRequestHeaders().get("Cookie");
            if (all == null) return null;
            for (String p : String.join(";", all).split(";")) {
                String[] kv = p.trim().split("=", 2);
                if (kv.length < 2 || kv[0].startsWith("$") || !kv[0].equals(name)) continue;
                String v = kv[1].trim();
                return v.length() > 1 && v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
            return null;
        }
        void setCookie(String line) { ex.getResponseHeaders().add("Set-Cookie", line); }
        void redirect(String to) throws Exception {
            ex.getResponseHeaders().set("Location", to);
            send(302, "text/plain", "");
        }
        void send(int status, String type, String text) throws Exception {
            send(status, type, text.getBytes(StandardCharsets.UTF_8));
        }
        void send(int status, String type, byte[] data) throws Exception {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) try (OutputStream o = ex.getResponseBody()) { o.write(data); }
            ex.close();
        }
    }

    static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String p : raw.split("&")) {
            String[] kv = p.split("=", 2);
            m.put(dec(kv[0]), kv.length > 1 ? dec(kv[1]) : "");
        }
        return m;
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static void serve(HttpExchange ex, Site site) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ex.getRequestBody().transferTo(b);
            site.handle(new Req(ex, b.toString(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            try { new Req(ex, "").send(500, "text/plain", String.valueOf(e)); } catch (Exception ignored) {}
        } finally {
            ex.close();
        }
    }
}
