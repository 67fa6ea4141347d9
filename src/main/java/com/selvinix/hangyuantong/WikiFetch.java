/*
 * Serves WebView resource requests for one wiki host by speaking HTTP/1.1 over a hand-built TLS
 * socket. fetch filters with owns, copies the request headers and calls fetchFollow, which runs
 * once per hop and recurses on 3xx responses whose Location stays on the same host. once tries
 * each resolved address on port 443, handshakes with the fixed SNI spelling, checks the
 * certificate against HOST, writes a minimal request and parses the reply with readResponse.
 * readResponse fills a Resp with headers and a chunked, length-bounded or read-to-close body,
 * gunzipping it when marked. Any failure reaches callers of fetch as null.
 */
package com.selvinix.hangyuantong;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * 作用域：只处理 {@code wiki.campus.example}（大小写不敏感）；其它一律返回 null。
 * 跟随重定向（受 {@link #MAX_REDIRECT} 限制，只在 wiki 域内）；解析 chunked。
 */
final class WikiFetch {

    static final String HOST = "wiki.campus.example";
    /** TLS SNI 使用大写拼写。 */
    private static final String SNI = "WIKI.CAMPUS.EXAMPLE";

    private static final int CONNECT_MS = 5000;
    private static final int READ_MS = 12000;
    /**
     * The deadline is checked only before each address attempt, so an attempt already under way
     * can outlast it by its connect and read timeouts.
     */
    private static final long BUDGET_MS = 12000L;
    private static final int MAX_REDIRECT = 5;
    /**
     * 24 MiB, 25,165,824 bytes; it caps the raw body and, separately, the gunzipped body.
     */
    private static final int MAX_BODY = 24 * 1024 * 1024;
    private static final String UA =
            "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36";

    private WikiFetch() {
    }

    /** 给定 url 是否归本 fetcher 处理（wiki 域内）。 */
    static boolean owns(String url) {
        if (url == null) return false;
        try {
            // A malformed URL or unknown protocol throws and is caught below, so it counts as not
            // owned; the host comparison ignores case.
            String host = new URL(url).getHost();
            return host != null && HOST.equalsIgnoreCase(host);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 拉取 {@code request}；非 wiki 域或失败均返回 null。
     */
    static WebResourceResponse fetch(WebResourceRequest request) {
        if (request == null || request.getUrl() == null) return null;
        String url = request.getUrl().toString();
        if (!owns(url)) return null;
        // Uppercasing with Locale.US keeps a locale such as Turkish from changing the letters of
        // the method.
        String method = request.getMethod() == null ? "GET" : request.getMethod().toUpperCase(Locale.US);
        Map<String, String> reqHeaders = new HashMap<>();
        try {
            // Only Accept and Accept-Language from this map are later written into the request by
            // once; a failing header lookup just leaves the map empty.
            Map<String, String> src = request.getRequestHeaders();
            if (src != null) reqHeaders.putAll(src);
        } catch (Throwable ignored) {
        }
        try {
            // The redirect-limit IOException and every other failure become null here.
            return fetchFollow(url, method, reqHeaders, 0);
        } catch (Throwable t) {
            return null;
        }
    }

    // ---------- 内部 ----------

    private static final class Resp {
        int status;
        String reason = "";
        String contentType;
        String location;
        byte[] body = new byte[0];
        Map<String, String> headers = new HashMap<>();

        /**
         * Strips parameters, e.g. "text/html; charset=UTF-8" gives "text/html"; a missing or blank
         * type falls back to application/octet-stream.
         */
        String mime() {
            if (contentType == null) return "application/octet-stream";
            int semi = contentType.indexOf(';');
            String mt = (semi > 0 ? contentType.substring(0, semi) : contentType).trim();
            return mt.isEmpty() ? "application/octet-stream" : mt;
        }

        String charset() {
            if (contentType != null) {
                // The lowercase copy is used only to find the index; ASCII lowercasing keeps the
                // length, so the substring of the original is aligned, e.g. "text/html;
                // Charset=GBK" yields "GBK".
                int idx = contentType.toLowerCase(Locale.US).indexOf("charset=");
                if (idx >= 0) {
                    String c = contentType.substring(idx + 8).trim();
                    int semi = c.indexOf(';');
                    if (semi > 0) c = c.substring(0, semi).trim();
                    if (!c.isEmpty()) return c;
                }
            }
            return "utf-8";
        }
    }

    private static WebResourceResponse fetchFollow(String url, String method, Map<String, String> reqHeaders,
            int redirects) throws IOException {
        // The first call passes 0, so up to five redirects are followed and the sixth 3xx throws
        // when redirects reaches 6.
        if (redirects > MAX_REDIRECT) throw new IOException("重定向超过 " + MAX_REDIRECT + " 跳");
        URL u = new URL(url);
        String host = u.getHost();
        // getFile gives the path plus query, e.g. "/a?b=1", without the fragment; an empty path
        // becomes "/".
        String path = u.getFile();
        if (path == null || path.isEmpty()) path = "/";

        Resp r = once(host, path, method, reqHeaders);
        // A 3xx without a usable Location is handed back as an ordinary response.
        if (r.status >= 300 && r.status < 400 && r.location != null && !r.location.isEmpty()) {
            String next = new URL(u, r.location).toString(); // 解析相对 Location
            if (!owns(next)) {
                // 跳出 wiki 域 → 返回 null
                return null;
            }
            // Each hop reuses the same method and request headers.
            return fetchFollow(next, method, reqHeaders, redirects + 1);
        }
        InputStream data = new ByteArrayInputStream(r.body);
        return new WebResourceResponse(r.mime(), r.charset(), r.status, r.reason, r.headers, data);
    }

    /** 单次请求：TCP → TLS(SNI=WIKI.CAMPUS.EXAMPLE) → 写请求 → 解析响应。 */
    private static Resp once(String host, String path, String method, Map<String, String> reqHeaders)
            throws IOException {
        long deadline = System.currentTimeMillis() + BUDGET_MS;
        InetAddress[] addrs = InetAddress.getAllByName(host); // 逐个尝试解析出的地址
        IOException last = null;
        for (InetAddress addr : addrs) {
            if (System.currentTimeMillis() > deadline) {
                last = new IOException("尝试超时");
                break;
            }
            // A fresh socket per address; the finally block closes it whether the attempt returned
            // or failed.
            Socket tcp = new Socket();
            try {
                tcp.connect(new InetSocketAddress(addr, 443), CONNECT_MS);
                tcp.setSoTimeout(READ_MS);
                // Layering over the connected socket with autoClose true means closing ssl also
                // closes tcp, and the host argument is the name offered for SNI.
                SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                        .createSocket(tcp, SNI, 443, true);
                ssl.setUseClientMode(true);
                ssl.setSoTimeout(READ_MS);
                ssl.startHandshake();
                // The SSLSocket handshake does not check the hostname, so the default verifier is
                // applied explicitly, against HOST rather than the SNI spelling.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(HOST, ssl.getSession())) {
                    try {
                        ssl.close();
                    } catch (Throwable ignored) {
                    }
                    throw new SSLPeerUnverifiedException("证书主机名不匹配: " + HOST);
                }
                // The HashMap lookup is case-sensitive, so only a key spelled exactly "Accept" is
                // forwarded.
                String accept = reqHeaders.get("Accept");
                StringBuilder req = new StringBuilder();
                req.append(method).append(' ').append(path).append(" HTTP/1.1\r\n")
                        .append("Host: ").append(host).append("\r\n")
                        .append("User-Agent: ").append(UA).append("\r\n")
                        .append("Accept: ").append(accept == null ? "*/*" : accept).append("\r\n");
                String al = reqHeaders.get("Accept-Language");
                if (al != null) req.append("Accept-Language: ").append(al).append("\r\n");
                // Connection: close lets a body with neither length nor chunking end at stream
                // close; gzip is offered because readResponse can decode it.
                req.append("Accept-Encoding: gzip\r\n")
                        .append("Connection: close\r\n\r\n");
                OutputStream out = ssl.getOutputStream();
                out.write(req.toString().getBytes("UTF-8"));
                out.flush();

                InputStream in = new BufferedInputStream(ssl.getInputStream(), 16384);
                // The whole body is read into memory before the socket is closed.
                Resp resp = readResponse(in);
                try {
                    ssl.close();
                } catch (Throwable ignored) {
                }
                return resp;
            } catch (IOException e) {
                last = e;
            } catch (Throwable t) {
                last = new IOException(t.getClass().getSimpleName() + ": " + t.getMessage());
            } finally {
                try {
                    tcp.close();
                } catch (Throwable ignored) {
                }
            }
        }
        // last stays null only when the lookup returned no addresses.
        throw last == null ? new IOException("没有可用地址") : last;
    }

    private static Resp readResponse(InputStream in) throws IOException {
        Resp r = new Resp();
        String status = readLine(in);
        if (status == null || status.isEmpty()) throw new IOException("空响应");
        // The limit of 3 keeps spaces in the reason, e.g. "HTTP/1.1 404 Not Found" gives status
        // 404 and reason "Not Found".
        String[] parts = status.split(" ", 3);
        if (parts.length < 2) throw new IOException("状态行不认: " + status);
        try {
            r.status = Integer.parseInt(parts[1].trim());
        } catch (NumberFormatException e) {
            throw new IOException("状态码不认: " + status);
        }
        if (parts.length >= 3) r.reason = parts[2];

        long contentLength = -1;
        boolean chunked = false;
        boolean gzip = false;
        String line;
        // Headers end at the first blank line or at end of stream.
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            String name = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            // Names keep their original case, and a repeated header overwrites the earlier value.
            r.headers.put(name, value);
            String lower = name.toLowerCase(Locale.US);
            if (lower.equals("content-length")) {
                try {
                    // An unparsable length leaves -1, so the body is read until close.
                    contentLength = Long.parseLong(value);
                } catch (Throwable ignored) {
                }
            } else if (lower.equals("transfer-encoding") && value.toLowerCase(Locale.US).contains("chunked")) {
                chunked = true;
            } else if (lower.equals("content-encoding") && value.toLowerCase(Locale.US).contains("gzip")) {
                gzip = true;
            } else if (lower.equals("content-type")) {
                r.contentType = value;
            } else if (lower.equals("location")) {
                r.location = value;
            }
        }

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Chunked framing takes precedence over any Content-Length.
        if (chunked) {
            while (true) {
                String sizeLine = readLine(in);
                if (sizeLine == null) break;
                int semi = sizeLine.indexOf(';');
                if (semi > 0) sizeLine = sizeLine.substring(0, semi);
                int size;
                try {
                    // Sizes are hex with extensions dropped, e.g. "1a;ext" gives 26; an unparsable
                    // size ends the body.
                    size = Integer.parseInt(sizeLine.trim(), 16);
                } catch (Throwable t) {
                    break;
                }
                // For the zero-size chunk a single following line is read; the socket is closed
                // right after, so remaining trailer lines do not matter.
                if (size <= 0) {
                    readLine(in); // 读完终止 chunk 后的一行
                    break;
                }
                copy(in, body, size);
                readLine(in); // 跳过 chunk 末的 CRLF
                // The cap is checked after a whole chunk is copied, so the body can exceed
                // MAX_BODY by up to one chunk.
                if (body.size() > MAX_BODY) break;
            }
        } else if (contentLength >= 0) {
            // The cast cannot overflow because the value is at most MAX_BODY.
            copy(in, body, (int) Math.min(contentLength, MAX_BODY));
        } else {
            copy(in, body, MAX_BODY);
        }

        byte[] data = body.toByteArray();
        // On success Content-Encoding is removed so the decoded bytes are not treated as still
        // compressed.
        if (gzip && data.length > 0) {
            try {
                ByteArrayOutputStream dec = new ByteArrayOutputStream();
                copy(new GZIPInputStream(new ByteArrayInputStream(data)), dec, MAX_BODY);
                data = dec.toByteArray();
                r.headers.keySet().removeIf(k -> k.equalsIgnoreCase("Content-Encoding"));
            } catch (Throwable ignored) {
                // 解不开就原样交给 WebView（保留 Content-Encoding）
            }
        }
        r.body = data;
        return r;
    }

    /**
     * LF ends a line and CR is dropped anywhere; past 16384 bytes the partial line is returned and
     * the rest is read as the next line. Null means end of stream with nothing read.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') break;
            if (b == '\r') continue;
            o.write(b);
            if (o.size() > 16384) break;
        }
        if (b < 0 && o.size() == 0) return null;
        return new String(o.toByteArray(), "UTF-8");
    }

    /**
     * Stops at max bytes or end of stream; a short stream just yields fewer bytes, without an
     * error.
     */
    private static void copy(InputStream in, ByteArrayOutputStream out, int max) throws IOException {
        byte[] buf = new byte[8192];
        int remaining = max;
        while (remaining > 0) {
            int n = in.read(buf, 0, Math.min(buf.length, remaining));
            if (n <= 0) break;
            out.write(buf, 0, n);
            remaining -= n;
        }
    }
}
