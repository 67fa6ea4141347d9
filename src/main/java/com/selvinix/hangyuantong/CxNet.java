/*
 * Shared helpers for HTTP work against chaoxing.com: a fixed-key AES encoder that returns Base64,
 * plus functions around the process-wide java.net CookieManager. ensureCookieHandler installs that
 * manager once, and store() calls it before every cookie access. As a result, dumpCookies,
 * loadCookies and hasLogin all work on the same CookieStore that CxCookies fills. dumpCookies and
 * loadCookies convert between that store and a JSON array of {name,value,domain,path,secure}
 * objects, which is the string CredStore.saveCx keeps.
 */
package com.selvinix.hangyuantong;

import android.util.Base64;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** 跟超星打交道的基础件。 */
public final class CxNet {

    private CxNet() {}

    // ===== AES =====

    private static final String AES_KEY = "YOUR_AES_KEY_16B"; // 16 字节

    /** AES-128-CBC（PKCS7），IV = 密钥本身，返回 Base64。 */
    public static String aesB64(String plain) throws Exception {
        // The same bytes serve as key and IV; a CBC IV must be exactly 16 bytes, so a key whose
        // UTF-8 form is any other length makes init throw.
        byte[] key = AES_KEY.getBytes("UTF-8");
        // Java's PKCS5Padding pads to the 16-byte AES block exactly as PKCS7 does; for example, a
        // 5-byte input gets 11 bytes of 0x0b.
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return Base64.encodeToString(c.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    // ===== Cookies =====

    /** 把 java store 里的 cookies 导出成 JSON 数组字符串。 */
    public static String dumpCookies() {
        // The JSON is built by hand with jsonStr; if something throws, the entries written so far
        // are kept and the closing bracket is still added.
        StringBuilder sb = new StringBuilder("[");
        try {
            CookieStore store = store();
            if (store == null) return "[]";
            List<HttpCookie> cookies = store.getCookies();
            if (cookies == null) return "[]";
            // cookie 自身没有 domain 时，用 store.get(uri) 反查它所属的 host 补上。
            HashMap<String, String> domainByKey = hostIndex(store);
            int n = 0;
            for (HttpCookie c : cookies) {
                if (c == null) continue;
                String name = c.getName();
                String value = c.getValue();
                if (name == null || name.isEmpty() || value == null) continue;
                if (c.getMaxAge() == 0) continue; // 已是过期删除指令，不存
                String domain = c.getDomain();
                if (domain == null || domain.isEmpty()) {
                    // The key joins name and value with a NUL, matching hostIndex; cookies that
                    // already carry a domain skip this lookup.
                    String dk = domainByKey.get(name + "\0" + value);
                    if (dk != null && !dk.isEmpty()) domain = dk;
                }
                // A cookie whose host cannot be recovered is written with an empty domain, and
                // loadCookies later skips such entries.
                if (domain == null) domain = "";
                String path = c.getPath() == null ? "/" : c.getPath();
                // n++ > 0 puts a comma before every entry except the first.
                if (n++ > 0) sb.append(',');
                sb.append("{\"name\":").append(jsonStr(name))
                        .append(",\"value\":").append(jsonStr(value))
                        .append(",\"domain\":").append(jsonStr(domain))
                        .append(",\"path\":").append(jsonStr(path))
                        .append(",\"secure\":").append(c.getSecure())
                        .append('}');
            }
        } catch (Throwable ignored) {
        }
        sb.append(']');
        return sb.toString();
    }

    /** (name \0 value → host) 反查表，给 dumpCookies 补 domain 用。value 相同取第一个即可。 */
    static HashMap<String, String> hostIndex(CookieStore store) {
        HashMap<String, String> map = new HashMap<>();
        try {
            List<URI> uris = store.getURIs();
            if (uris == null) return map;
            for (URI uri : uris) {
                if (uri == null || uri.getHost() == null) continue;
                // The first URI to list a name/value pair wins, so two hosts holding an identical
                // cookie both map to whichever URI getURIs returned first.
                List<HttpCookie> onUri = store.get(uri);
                if (onUri == null) continue;
                for (HttpCookie c : onUri) {
                    if (c == null) continue;
                    String key = c.getName() + "\0" + c.getValue();
                    if (!map.containsKey(key)) map.put(key, uri.getHost());
                }
            }
        } catch (Throwable ignored) {
        }
        return map;
    }

    /** 把字符串转成 JSON 字符串字面量（带引号，转义 " \ 换行等）。 */
    static String jsonStr(String s) {
        StringBuilder b = new StringBuilder("\"");
        if (s == null) s = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        b.append('"');
        return b.toString();
    }

    /** 把 JSON 数组字符串的 cookies 灌回 java store；返回灌入条数。 */
    public static int loadCookies(String json) {
        // Max-age is not restored, so reloaded cookies come back with HttpCookie's default of no
        // expiry; entries with an empty name, value or domain are skipped.
        if (json == null || json.isEmpty()) return 0;
        int n = 0;
        try {
            CookieStore store = store();
            if (store == null) return 0;
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String name = o.optString("name", "");
                String value = o.optString("value", "");
                if (name.isEmpty() || value.isEmpty()) continue;
                try {
                    HttpCookie c = new HttpCookie(name, value);
                    String domain = o.optString("domain", "");
                    if (!domain.isEmpty()) c.setDomain(domain);
                    String path = o.optString("path", "/");
                    c.setPath(path.isEmpty() ? "/" : path);
                    c.setSecure(o.optBoolean("secure", false));
                    // 去掉前导点后作为 URI host；无 domain 的 cookie 不灌入
                    while (domain.startsWith(".")) domain = domain.substring(1);
                    if (!domain.isEmpty()) {
                        // Only cookies actually added are counted, so an array of three where one
                        // lacks a domain returns 2.
                        store.add(new URI("https://" + domain + "/"), c);
                        n++;
                    }
                } catch (Throwable t) {
                    // 单条坏 cookie 跳过
                }
            }
        } catch (Throwable ignored) {
        }
        return n;
    }

    /** UID 或 _uid cookie 存在且非空 = 超星已登录。 */
    public static boolean hasLogin() {
        try {
            CookieStore store = store();
            if (store == null) return false;
            List<HttpCookie> cookies = store.getCookies();
            if (cookies == null) return false;
            for (HttpCookie c : cookies) {
                if (c == null) continue;
                // Both names are checked on every stored cookie regardless of domain, so a
                // non-empty UID from any host counts as logged in.
                if ("UID".equals(c.getName()) || "_uid".equals(c.getName())) {
                    String v = c.getValue();
                    if (v != null && !v.isEmpty()) return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * 保证 CookieHandler 是 CookieManager，让 HttpURLConnection 自动带/存 cookie。幂等。
     */
    public static synchronized void ensureCookieHandler() {
        // The class lock serialises the check and the install, so concurrent first calls cannot
        // each install a manager and drop cookies held by the one replaced.
        CookieHandler h = CookieHandler.getDefault();
        // Any CookieManager already installed is kept as it is, whatever its policy or store.
        if (h instanceof CookieManager) return;
        try {
            // A null store selects the default in-memory store; ACCEPT_ALL keeps response cookies
            // from any host, including third-party ones.
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        } catch (Throwable ignored) {
        }
    }

    private static CookieStore store() {
        ensureCookieHandler(); // 确保是 CookieManager 才有 getCookieStore
        CookieHandler h = CookieHandler.getDefault();
        if (h instanceof CookieManager) {
            return ((CookieManager) h).getCookieStore();
        }
        // Reached only when installing the manager failed or another handler type is the default;
        // every caller treats null as an empty store.
        return null;
    }

}
