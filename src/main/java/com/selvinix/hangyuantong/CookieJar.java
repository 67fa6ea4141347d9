/*
 * Converts the cookies in a java.net.CookieStore into entries of URL plus Set-Cookie-style line
 * for loading into a WebView. toPairs first builds an index from name|path to the host whose https
 * URI returns that cookie, then turns each cookie into a Pair with pairOf, using the indexed host
 * only when the cookie has no domain. Cookies with no name, a null value or max-age 0 are dropped,
 * and errors from the store give an empty or partial list instead of an exception.
 */
package com.selvinix.hangyuantong;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 把 Java CookieStore 里的 cookie 整理成可注入 WebView 的条目。
 *  纯 Java：不碰任何 android.webkit 接口，只整理"名=值 + 域 + 路径"。 */
public final class CookieJar {

    /** 注入用的一条：url 是站点 URL，line 形如 "name=v; Domain=..; Path=..; Secure"。 */
    public static final class Pair {
        public final String url;
        public final String line;
        public final String name;
        public Pair(String url, String line, String name) { this.url = url; this.line = line; this.name = name; }
    }

    private CookieJar() {}

    /** CookieStore -> 可喂给 WebView 的列表。null-safe，永不抛。 */
    public static List<Pair> toPairs(CookieStore jar) {
        List<Pair> out = new ArrayList<Pair>();
        if (jar == null) return out;
        // 按 (name|path) 反查 cookie 的来源 host
        Map<String, String> hosts = hostIndex(jar);
        List<HttpCookie> all;
        try { all = jar.getCookies(); } catch (Throwable e) { return out; }
        if (all == null) return out;
        for (HttpCookie c : all) {
            String h = hosts == null ? null : hosts.get(keyOf(c));
            Pair p = pairOf(c, h);
            if (p != null) out.add(p);
        }
        return out;
    }

    /** 建 "name|path" -> 来源主机 映射：扫 jar 已知 URI，用 host URI 取回 cookie。 */
    private static Map<String, String> hostIndex(CookieStore jar) {
        Map<String, String> idx = new HashMap<String, String>();
        List<URI> uris;
        try { uris = new ArrayList<URI>(jar.getURIs()); } catch (Throwable e) { return idx; }
        for (URI u : uris) {
            if (u == null) continue;
            String host = u.getHost();
            if (host == null || host.isEmpty()) continue;
            try {
                for (HttpCookie c : jar.get(new URI("https://" + host + "/")))
                    idx.put(keyOf(c), host);
            } catch (Throwable ignored) {}
        }
        return idx;
    }

    /** cookie 的同一性键：name|path（空路径按 "/"），不含 domain。 */
    private static String keyOf(HttpCookie c) {
        // A cookie sid with no path keys as sid|/; since domain is left out, same-named cookies
        // from two domains share one key.
        if (c == null) return "";
        String p = c.getPath();
        if (p == null || p.isEmpty()) p = "/";
        return c.getName() + "|" + p;
    }

    /** 单条 cookie -> Pair。cookie 自带域就用自带的，否则用 host。 */
    public static Pair pairOf(HttpCookie c, String host) {
        if (c == null) return null;
        String name = c.getName(), value = c.getValue();
        if (name == null || name.isEmpty() || value == null) return null;
        // Max-age 0 marks a deleted cookie; the HttpCookie default of -1 (session cookie) passes
        // and gets no Max-Age attribute.
        if (c.getMaxAge() == 0) return null;            // 已过期
        String dom = c.getDomain();
        if (dom != null) while (dom.startsWith(".")) dom = dom.substring(1);
        if (dom == null || dom.isEmpty()) dom = host;   // 没自带域就用来源主机
        if (dom == null || dom.isEmpty()) return null;
        StringBuilder line = new StringBuilder(name).append('=').append(value);
        String d = c.getDomain();
        if (d != null && !d.isEmpty()) line.append("; Domain=").append(d);
        String path = c.getPath();
        // An empty or null path becomes Path=/, matching the default used by keyOf.
        line.append("; Path=").append((path == null || path.isEmpty()) ? "/" : path);
        if (c.getSecure()) line.append("; Secure");
        if (c.getMaxAge() > 0) line.append("; Max-Age=").append(c.getMaxAge());
        return new Pair("https://" + dom + "/", line.toString(), name);
    }

    /** 列表里有没有这个名字的 cookie。 */
    public static boolean has(List<Pair> pairs, String name) {
        // Matches by exact name only, whatever the domain or path.
        if (pairs == null || name == null) return false;
        for (Pair p : pairs) if (name.equals(p.name)) return true;
        return false;
    }
}
