/*
 * Exposes native calls to the page's JavaScript through the one WebView held in web, which
 * supplies the Context for every store call and intent and receives every callback. HTTP requests
 * run on a pool of eight daemon threads and post their JSON result back through the main looper
 * into window.__nativeDone; the wx* calls use the same pool and answer through window.__wxDone,
 * and wake schedules window.__bgWake. Cookie helpers read, add and remove entries in both the JDK
 * default CookieHandler and the WebView's CookieManager. Credential, parcel, Ding, WxCard and
 * CxNet calls are forwarded to those classes. The rest launch activities, settings pages, calendar
 * inserts and shares by intent, mostly turning failures into empty or fixed fallback values
 * instead of throwing into JavaScript.
 */
package com.selvinix.hangyuantong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 *   JS 桥：原生 HTTP 通道、凭据存取、Cookie、外部跳转与权限体检。
 *
 *   请求用 JDK 的 HttpURLConnection 跑，Cookie 走 JDK 全局 CookieManager。
 *   网络放线程池跑，不堵 UI；结果异步回 window.__nativeDone。
 */
public class NativeBridge {
    /** 教务系统根地址：相对路径都拼在它后面。 */
    private static final String BASE = "http://jwglxt.zua.edu.cn";
    /**
     * Fixed mobile browser User-Agent sent on every request doReq makes, including the manual
     * redirect hop.
     */
    private static final String UA =
            "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";

    /**
     * Set once in the constructor; every callback evaluates script on this view and every store
     * call and intent uses its Context.
     */
    private final WebView web;
    // 线程工厂：命名 + daemon
    private final ExecutorService pool = Executors.newFixedThreadPool(8, new ThreadFactory() {
        // Only touched inside newThread, so threads are named hyt-http-1, hyt-http-2 and so on;
        // the fixed pool never creates more than eight live threads.
        private int n = 0;
        @Override public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "hyt-http-" + (++n));
            // Daemon threads do not hold the process open while requests are still pending.
            t.setDaemon(true);
            return t;
        }
    });

    // Results go through the main looper, not web.post: AutoJob's WebView is never attached to a
    // window, and a detached view holds posted work until it is attached.
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * The pool and handler are per instance, so each bridge owns its own eight-thread pool.
     */
    public NativeBridge(WebView web) { this.web = web; }

    /** JS 调：原生跑 HTTP，结果异步回 window.__nativeDone(id, json)。 */
    @JavascriptInterface
    public void req(final int id, final String method, final String path,
                    final String body, final String referer) {
        // With null headers applyHeaders sets nothing, so a non-empty body always gets the default
        // form Content-Type.
        req2(id, method, path, body, referer, null);
    }

    /** 带显式 headers JSON 的版本。 */
    @JavascriptInterface
    public void req2(final int id, final String method, final String path,
                     final String body, final String referer, final String headersJson) {
        // Up to eight requests run at once and further calls queue; completions can arrive in any
        // order, which is why the caller's id travels with each result.
        pool.execute(new Runnable() { @Override public void run() {
            // 前台时默认优先级，否则降到后台优先级
            android.os.Process.setThreadPriority(
                    MainActivity.alive ? android.os.Process.THREAD_PRIORITY_DEFAULT
                                       : android.os.Process.THREAD_PRIORITY_BACKGROUND);
            String json;
            // Any throwable from doReq, errors included, becomes a status-0 fail JSON, so
            // JavaScript gets a callback for every call.
            try { json = doReq(method, path, body, referer, headersJson); }
            catch (Throwable t) { json = fail(String.valueOf(t)); }
            final String fjson = json;
            ui.post(new Runnable() { @Override public void run() {
                // JSONObject.quote wraps the result as a JavaScript string literal, so
                // __nativeDone receives text that it must parse itself, not an object.
                web.evaluateJavascript(
                        "window.__nativeDone(" + id + "," + JSONObject.quote(fjson) + ")", null);
            } });
        } });
    }

    /** 原生延时定时器：到点调 window.__bgWake(id)。 */
    @JavascriptInterface
    public void wake(final int id, long delayMs) {
        // A negative delay is clamped to zero; nothing is returned to cancel the timer, so a
        // scheduled wake always fires.
        ui.postDelayed(new Runnable() { @Override public void run() {
            try { web.evaluateJavascript("window.__bgWake(" + id + ")", null); }
            catch (Throwable ignore) {}
        } }, Math.max(0, delayMs));
    }

    /** 同步跑请求，返回 {status,body,url,loc,date}。 */
    private String doReq(String method, String path, String body, String referer, String headersJson) throws Exception {
        // Relative paths are appended to BASE with no separator added, so they must start with a
        // slash: path "/a/b" becomes BASE + "/a/b".
        String url = path != null && (path.startsWith("http://") || path.startsWith("https://")) ? path : BASE + path;

        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A null or empty method falls back to GET.
            c.setRequestMethod(method == null || method.isEmpty() ? "GET" : method);
            // Connect and read timeouts are separate bounds of 15 s and 30 s; the read limit
            // applies per read, not to the whole body.
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            // The JDK follows same-protocol redirects itself but will not switch between http and
            // https, which is one case that leaves a 3xx for the manual hop below.
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
            c.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            // A relative Referer is resolved against BASE the same way as the path.
            if (referer != null && !referer.isEmpty())
                c.setRequestProperty("Referer", referer.startsWith("http://") || referer.startsWith("https://") ? referer : BASE + referer);
            // headers 覆盖：加在上面的基线之后，同名覆盖；
            // 含 Content-Type 就不再补默认的那个了
            boolean ctOverridden = applyHeaders(c, headersJson);
            // An empty body sends nothing even for POST, and no Content-Type is added in that
            // case.
            if (body != null && !body.isEmpty()) {
                c.setDoOutput(true);
                if (!ctOverridden) c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The length must count UTF-8 bytes, not chars: a body of two CJK characters plus
                // "=1" is 4 chars but 8 bytes.
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                // 定长流模式：按字节数发 Content-Length
                c.setFixedLengthStreamingMode(b.length);
                OutputStream os = c.getOutputStream();
                os.write(b);
                os.close();
            }

            // getResponseCode sends the request, follows any automatic redirects and blocks until
            // headers arrive.
            int status = c.getResponseCode();
            // Error statuses carry their body on the error stream; readAll returns "" when that
            // stream is null.
            String html = readAll(status >= 400 ? c.getErrorStream() : c.getInputStream());
            String finalUrl = String.valueOf(c.getURL());
            // After a followed redirect this is usually null, which is reported as "".
            String loc = c.getHeaderField("Location");
            // 仍是 3xx（自动跟跳没跟上的）就用 GET 手动再跟一跳
            if (status >= 300 && status < 400) {
                String l2 = c.getHeaderField("Location");
                if (l2 != null && !l2.isEmpty()) {
                    // A relative Location is resolved against the URL actually reached: "../x"
                    // from path /a/b/c gives /a/x.
                    String target = new URL(new URL(finalUrl), l2).toString();
                    // Only one manual hop; it sends no body, Referer or custom headers, and
                    // redirect following is left at the class default.
                    HttpURLConnection c2 = (HttpURLConnection) new URL(target).openConnection();
                    try {
                        c2.setConnectTimeout(15000);
                        c2.setReadTimeout(30000);
                        c2.setRequestProperty("User-Agent", UA);
                        c2.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
                        // status, body, url and loc are all replaced by the second response's
                        // values.
                        status = c2.getResponseCode();
                        html = readAll(status >= 400 ? c2.getErrorStream() : c2.getInputStream());
                        finalUrl = String.valueOf(c2.getURL());
                        loc = c2.getHeaderField("Location");
                    } finally { c2.disconnect(); }
                }
            }

            // The result object always carries status, body, url, loc and date.
            JSONObject out = new JSONObject();
            out.put("status", status);
            out.put("body", html);
            out.put("url", finalUrl);
            out.put("loc", loc == null ? "" : loc);
            // Taken from the first connection even after a manual hop; getDate yields 0 when there
            // is no Date header.
            out.put("date", c.getDate()); // 响应 Date 头（毫秒）
            return out.toString();
        } finally {
            c.disconnect();
        }
    }

    /** 按 JSON 设请求头，跳过 Content-Length；返回是否给了 Content-Type。 */
    private static boolean applyHeaders(HttpURLConnection c, String headersJson) {
        // Keys are compared case-insensitively, so "Content-Type" and "content-type" both set the
        // flag; non-string values are turned into text by optString.
        boolean ctOverridden = false;
        // Malformed JSON is swallowed; headers set before the failing key stay applied.
        if (headersJson != null && !headersJson.isEmpty()) try {
            JSONObject h = new JSONObject(headersJson);
            Iterator<String> keys = h.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                String v = h.optString(k, "");
                if (k == null || k.isEmpty()
                    || "content-length".equalsIgnoreCase(k)) continue; // 长度交给连接自己算
                if ("content-type".equalsIgnoreCase(k)) ctOverridden = true;
                c.setRequestProperty(k, v);
            }
        } catch (Throwable ignore) {}
        return ctOverridden;
    }

    /**
     * Reads until read returns zero or less, closes the stream, and decodes the bytes as UTF-8
     * whatever charset the server declares.
     */
    private static String readAll(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Status 0 marks a transport or code failure, apart from any real HTTP status; loc and date
     * are absent here.
     */
    private static String fail(String err) {
        try {
            JSONObject o = new JSONObject();
            o.put("status", 0); o.put("body", ""); o.put("url", ""); o.put("error", err);
            return o.toString();
        } catch (Exception e) {
            // Fixed literal used only if building the JSON itself throws.
            return "{\"status\":0,\"body\":\"\",\"url\":\"\",\"error\":\"unknown\"}";
        }
    }

    // ── 账号和密码存取（CredStore）──

    @JavascriptInterface public String loadCred() { return CredStore.load(); }
    /**
     * The credential calls pass straight through to CredStore with no catch, unlike the parcel
     * wrappers below.
     */
    @JavascriptInterface public String saveCred(String account, String password) { return CredStore.save(account, password); }
    @JavascriptInterface public String credState() { return CredStore.state(); }
    @JavascriptInterface public void clearCred() { CredStore.clear(); }

    @JavascriptInterface public String loadPortalCred() { return CredStore.loadPortal(); }
    @JavascriptInterface public String savePortalCred(String account, String password) { return CredStore.savePortal(account, password); }
    @JavascriptInterface public String portalCredState() { return CredStore.portalState(); }
    @JavascriptInterface public void clearPortalCred() { CredStore.clearPortal(); }

    // ── 快递取件（ParcelStore / ParcelParse）──

    @JavascriptInterface public String parcelList() {
        // Each parcel wrapper catches everything and returns a neutral value: "[]", nothing, 0 or
        // false.
        try { return ParcelStore.list(web.getContext()).toString(); } catch (Throwable t) { return "[]"; }
    }
    @JavascriptInterface public void parcelDone(String id, boolean done) {
        try { ParcelStore.setDone(web.getContext(), id, done); } catch (Throwable ignore) {}
    }
    @JavascriptInterface public void parcelDel(String id) {
        try { ParcelStore.del(web.getContext(), id); } catch (Throwable ignore) {}
    }
    @JavascriptInterface public int parcelClearDone() {
        try { return ParcelStore.clearDone(web.getContext()); } catch (Throwable t) { return 0; }
    }

    /** 手动粘贴一条取件通知。成功返回 ""，否则返回提示文字。认不出码但像取件通知的先记成待定。 */
    @JavascriptInterface public String parcelAdd(String text) {
        // Text shorter than four characters after trimming is rejected before any parsing.
        if (text == null || text.trim().length() < 4) return "太短了，不像一条取件通知";
        try {
            ParcelParse.Hit hit = ParcelParse.parse(text);
            // No code found but notice-like text is still kept as a pending entry with a null hit;
            // text that is neither is refused with a message.
            if (hit == null) {
                if (!ParcelParse.isParcelNotice(text)) return "没认出取件码，也不像是取件通知";
                ParcelStore.addPending(web.getContext(), null, text);
                return "";
            }
            // The source tag "manual" marks entries pasted by the user.
            ParcelStore.add(web.getContext(), hit, "manual", text);
            return "";
        } catch (Throwable t) { return "没存上"; }
    }

    @JavascriptInterface public boolean parcelOpen(String id) {
        try { return ParcelDeep.open(web.getContext(), id); } catch (Throwable t) { return false; }
    }

    /** 本 app 的通知监听权限是否已开。 */
    @JavascriptInterface public boolean parcelNotifOn() {
        try {
            // This secure setting lists the enabled listener components; a plain substring check
            // on the package name decides the result.
            String s = Settings.Secure.getString(web.getContext().getContentResolver(),
                    "enabled_notification_listeners");
            if (s == null) return false;
            return s.contains(web.getContext().getPackageName());
        } catch (Throwable t) { return false; }
    }

    /** 打开通知监听设置页，打不开就退到系统设置。 */
    @JavascriptInterface public void parcelNotifSettings() {
        try {
            // Fails on systems without this settings action, which is why the general settings
            // page is tried next.
            Intent it = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            web.getContext().startActivity(it);
        } catch (Throwable t) {
            try {
                Intent it = new Intent("android.settings.SETTINGS");
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                web.getContext().startActivity(it);
            } catch (Throwable ignore) {}
        }
    }

    /** 存储占用信息（Store.info）。 */
    @JavascriptInterface public String storageInfo() {
        try { return Store.info(web.getContext()); } catch (Throwable t) { return "{}"; }
    }
    /** 清网页缓存（只清缓存不清登录）。 */
    @JavascriptInterface public void clearWebCache() {
        // View.post queues on the view itself, so for a detached view the cache clear waits until
        // it is attached; clearCache(true) also drops disk files.
        final WebView v = web;
        if (v == null) return;
        v.post(new Runnable() { @Override public void run() {
            try { v.clearCache(true); } catch (Throwable ignore) {}
        } });
    }

    /** 水卡凭据存取。 */
    @JavascriptInterface public String saveWater(String json) { return CredStore.saveWater(json); }
    /**
     * Water-card and cw credentials are JSON strings handed to CredStore unchanged.
     */
    @JavascriptInterface public String loadWater() { return CredStore.loadWater(); }
    @JavascriptInterface public String waterState() { return CredStore.waterState(); }
    @JavascriptInterface public void clearWater() { CredStore.clearWater(); }

    /** cw 凭据存取。 */
    @JavascriptInterface public String saveCw(String json) { return CredStore.saveCw(json); }
    @JavascriptInterface public String loadCw() { return CredStore.loadCw(); }
    @JavascriptInterface public String cwState() { return CredStore.cwState(); }
    @JavascriptInterface public void clearCw() { CredStore.clearCw(); }

    // ── 超星学习通 ──

    /** 接口加密外壳（CxNet.aesB64），出错返回 ""。 */
    @JavascriptInterface public String cxAes(String input) {
        // A null input is encrypted as the empty string, and any failure returns "".
        try { return CxNet.aesB64(input == null ? "" : input); }
        catch (Throwable t) { return ""; }
    }

    /** 超星域 cookie：导出快照、灌回、判断是否已登录。 */
    @JavascriptInterface public String cxDumpCookies() { return CxNet.dumpCookies(); }
    /**
     * Returns whatever count CxNet reports for cookies it loaded.
     */
    @JavascriptInterface public int cxLoadCookies(String json) { return CxNet.loadCookies(json); }
    @JavascriptInterface public boolean cxHasLogin() { return CxNet.hasLogin(); }
    /** 同步 WebView 端的超星登录态（CxCookies）。 */
    @JavascriptInterface public int cxSyncWeb() { return CxCookies.syncAndPersist(); }

    /**
     * cx session and password calls are plain CredStore pass-throughs with no catch.
     */
    @JavascriptInterface public String cxSave(String json) { return CredStore.saveCx(json); }
    @JavascriptInterface public String cxLoad() { return CredStore.loadCx(); }
    @JavascriptInterface public void cxClear() { CredStore.clearCx(); }
    @JavascriptInterface public String cxState() { return CredStore.cxState(); }

    @JavascriptInterface public String saveCxPwd(String phone, String password) { return CredStore.saveCxPwd(phone, password); }
    @JavascriptInterface public String loadCxPwd() { return CredStore.loadCxPwd(); }
    @JavascriptInterface public String cxPwdState() { return CredStore.cxPwdState(); }
    @JavascriptInterface public void clearCxPwd() { CredStore.clearCxPwd(); }

    /** 清掉 JDK jar 里 chaoxing.com 域的 cookie，返回删了几条。 */
    @JavascriptInterface public int cxClearCookies() {
        // The URI list and each cookie list are copied before iterating so removals do not disturb
        // the collections being walked.
        try {
            CookieHandler ch = CookieHandler.getDefault();
            if (!(ch instanceof CookieManager)) return 0;
            CookieStore st = ((CookieManager) ch).getCookieStore();
            int n = 0;
            for (URI u : new ArrayList<>(st.getURIs())) {
                for (HttpCookie k : new ArrayList<>(st.get(u))) {
                    String d = k.getDomain();
                    // A plain suffix test: any domain whose text ends with chaoxing.com matches,
                    // with or without a leading dot.
                    if (d != null && d.endsWith("chaoxing.com")) { st.remove(u, k); n++; }
                }
            }
            return n;
        } catch (Throwable t) { return 0; }
    }

    /** 清掉 JDK jar 里 xssq 域的会话，返回删了几条。 */
    @JavascriptInterface public int schoolClearCookies() {
        // Same copy-then-remove walk as cxClearCookies, with a different domain suffix.
        try {
            CookieHandler ch = CookieHandler.getDefault();
            if (!(ch instanceof CookieManager)) return 0;
            CookieStore st = ((CookieManager) ch).getCookieStore();
            int n = 0;
            for (URI u : new ArrayList<>(st.getURIs())) {
                for (HttpCookie k : new ArrayList<>(st.get(u))) {
                    String d = k.getDomain();
                    if (d != null && d.endsWith("xssq.zua.edu.cn")) {
                        st.remove(u, k); n++;
                    }
                }
            }
            return n;
        } catch (Throwable t) { return 0; }
    }

    /** 清掉 JDK 全局 CookieJar。 */
    @JavascriptInterface public boolean clearCookies() {
        try {
            CookieHandler ch = CookieHandler.getDefault();
            // Returns false when no CookieManager is installed as the default handler, meaning
            // nothing was cleared.
            if (ch instanceof CookieManager) { ((CookieManager) ch).getCookieStore().removeAll(); return true; }
        } catch (Throwable ignore) {}
        return false;
    }

    /** 从 JDK jar 里取某地址下某个 cookie 的值，没有返回 ""。 */
    @JavascriptInterface public String cookie(String url, String name) {
        if (url == null || name == null) return "";
        try {
            CookieHandler ch = CookieHandler.getDefault();
            if (!(ch instanceof CookieManager)) return "";
            // The store returns cookies matching the URI's host; the first one with the exact name
            // wins, and an unparsable URL yields "".
            for (HttpCookie k : ((CookieManager) ch).getCookieStore().get(new URI(url))) {
                if (name.equals(k.getName())) {
                    String v = k.getValue();
                    return v == null ? "" : v;
                }
            }
        } catch (Throwable ignore) {}
        return "";
    }

    /** 往 JDK jar 里放一个 cookie。返回 "ok" / "nojar" / "fail"。 */
    @JavascriptInterface public String putCookie(String url, String name, String value, String domain, String path) {
        // An empty value is allowed but an empty name is not.
        if (url == null || name == null || name.isEmpty() || value == null) return "fail";
        try {
            CookieHandler ch = CookieHandler.getDefault();
            if (!(ch instanceof CookieManager)) return "nojar";
            HttpCookie k = new HttpCookie(name, value);
            if (domain != null && !domain.isEmpty()) k.setDomain(domain);
            // Path defaults to "/"; the domain is set only when given, and every cookie added here
            // is marked secure.
            k.setPath(path == null || path.isEmpty() ? "/" : path);
            k.setSecure(true);
            ((CookieManager) ch).getCookieStore().add(new URI(url), k);
            return "ok";
        } catch (Throwable t) { return "fail"; }
    }

    /** 从 WebView 的 cookie 里取某个名字的值，没有返回 ""。 */
    @JavascriptInterface public String webCookie(String url, String name) {
        if (url == null || url.isEmpty() || name == null || name.isEmpty()) return "";
        String all = webCookiesOnMain(url);
        if (all == null || all.isEmpty()) return "";
        // The WebView string looks like "a=1; b=2"; only the first '=' splits, so "t=x=y" returns
        // "x=y" for name t.
        for (String part : all.split(";")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            // eq > 0 skips parts with no '=' or an empty name.
            if (eq > 0 && name.equals(p.substring(0, eq).trim())) return p.substring(eq + 1).trim();
        }
        return "";
    }

    /** 名字以 prefix 开头的 WebView cookie 值，按行拼起来。 */
    @JavascriptInterface public String webCookieLike(String url, String prefix) {
        if (url == null || url.isEmpty()) return "";
        // A null prefix becomes "", which matches every cookie name.
        if (prefix == null) prefix = "";
        String all = webCookiesOnMain(url);
        if (all == null || all.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String part : all.split(";")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            // For prefix "tk" on "tk1=a; tk2=b; c=d" the result is "a" and "b" joined by a
            // newline.
            if (eq > 0 && p.substring(0, eq).trim().startsWith(prefix)) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(p.substring(eq + 1).trim());
            }
        }
        return sb.toString();
    }

    /** WebView 里某地址的整串 cookie。 */
    @JavascriptInterface public String webCookieAll(String url) {
        if (url == null || url.isEmpty()) return "";
        String all = webCookiesOnMain(url);
        return all == null ? "" : all;
    }

    /** WebView 的 CookieManager 要在主线程读：不在主线程就抛过去，最多等 800 毫秒。 */
    private String webCookiesOnMain(final String url) {
        // JavaScript interface calls arrive off the main thread, so the direct read here is only
        // taken when called from the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try { return android.webkit.CookieManager.getInstance().getCookie(url); }
            catch (Throwable t) { return ""; }
        }
        // One-slot array so the posted runnable can hand its result back across threads.
        final String[] box = new String[1];
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() { @Override public void run() {
                try { box[0] = android.webkit.CookieManager.getInstance().getCookie(url); }
                catch (Throwable t) { box[0] = ""; }
                finally { latch.countDown(); }
            } });
            // The await result is ignored: on timeout box[0] is still null and "" is returned, and
            // a value written later is discarded.
            latch.await(800, TimeUnit.MILLISECONDS);
        } catch (Throwable ignore) {}
        String s = box[0];
        return s != null ? s : "";
    }

    /** 清掉 JDK jar 里域名以 domain 结尾的 cookie；删过就顺带清空 WebView 的全部 cookie。 */
    @JavascriptInterface public boolean clearCookiesFor(String domain) {
        // Suffix matching is the same as in cxClearCookies but for the caller's domain.
        if (domain == null || domain.isEmpty()) return false;
        boolean removed;
        try {
            CookieHandler ch = CookieHandler.getDefault();
            if (!(ch instanceof CookieManager)) return false;
            CookieStore st = ((CookieManager) ch).getCookieStore();
            removed = false;
            for (URI u : new ArrayList<>(st.getURIs())) {
                for (HttpCookie k : new ArrayList<>(st.get(u))) {
                    String d = k.getDomain();
                    if (d != null && d.endsWith(domain)) { st.remove(u, k); removed = true; }
                }
            }
        } catch (Throwable t) { return false; }
        // When any JDK cookie was removed, every WebView cookie is cleared, not just that
        // domain's; flush writes the empty store to disk.
        if (removed) {
            try {
                android.webkit.CookieManager wcm = android.webkit.CookieManager.getInstance();
                wcm.removeAllCookies(null);
                wcm.flush();
            } catch (Throwable ignore) {}
        }
        return removed;
    }

    @JavascriptInterface public boolean dark() {
        // True only when the current configuration's night bits equal UI_MODE_NIGHT_YES.
        try { return (web.getContext().getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
                == android.content.res.Configuration.UI_MODE_NIGHT_YES; }
        catch (Throwable t) { return false; }
    }

    /** 在内置 WebActivity 里网页登录（goal=eams），结果用 requestCode REQ_EAMS_LOGIN 回到当前 Activity。
     *  成功返回 ""，否则返回提示文字。 */
    @JavascriptInterface public String openWebLogin(String url, String title) {
        // The URL is trimmed before the scheme check, so leading spaces are accepted.
        if (url == null) return "没有地址";
        final String u = url.trim();
        if (!u.startsWith("http://") && !u.startsWith("https://")) return "不是 http/https";
        WebView wv = web;
        if (wv == null) return "页面已经关了";
        Context ctx = wv.getContext();
        // startActivityForResult needs an Activity, so a view built on any other Context is
        // refused.
        if (!(ctx instanceof Activity)) return "当前界面不支持";
        final Activity act = (Activity) ctx;
        final String t = title == null ? "" : title;
        try {
            act.runOnUiThread(new Runnable() { @Override public void run() {
                try {
                    Intent i = new Intent(act, WebActivity.class);
                    i.putExtra("url", u);
                    i.putExtra("title", t);
                    i.putExtra("warn", false);
                    i.putExtra("goal", "eams");
                    act.startActivityForResult(i, MainActivity.REQ_EAMS_LOGIN);
                } catch (Throwable e) {
                    try { android.widget.Toast.makeText(act, "打不开网页登录", android.widget.Toast.LENGTH_LONG).show(); } catch (Throwable ignore) {}
                }
            } });
            // "" means the launch was only scheduled; a failure inside the runnable shows a toast
            // and is never returned.
            return "";
        } catch (Throwable e) { return String.valueOf(e); }
    }

    /** 内置浏览器 WebActivity 打开网页；warnHttp 作为 warn 传给它。返回 "" 成功，"fail: xxx" 失败。 */
    @JavascriptInterface public String openWebEx(String url, String title, boolean warnHttp) {
        if (url == null) return "fail: 没有地址";
        final String u = url.trim();
        if (!u.startsWith("http://") && !u.startsWith("https://")) return "fail: 不是 http/https";
        try {
            Intent it = new Intent(web.getContext(), WebActivity.class);
            it.putExtra("url", u);
            it.putExtra("title", title == null ? "" : title);
            it.putExtra("warn", warnHttp);
            // NEW_TASK lets the start succeed when the WebView's Context is not an Activity.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            web.getContext().startActivity(it);
            return "";
        } catch (Throwable t) { return "fail: " + t; }
    }
    @JavascriptInterface public String openWeb(String url, String title) {
        // Plain openWeb always passes warn as true.
        return openWebEx(url, title, true);
    }

    /** 写进系统日历。用 INSERT intent 开日历编辑框，用户点保存就进了，不用在本 app 里申请日历权限。
     *  返回 "" 成功，"fail: xxx" 失败。 */
    @JavascriptInterface public String addCalendar(String title, String desc, String location,
                                                   long startMs, long endMs, boolean allDay) {
        // A start time of zero or below is refused outright.
        if (startMs <= 0) return "fail: 没有开始时间";
        // Example: startMs 1000 with endMs 0 gives endMs 1000 + 7,200,000 = 7,201,000.
        if (endMs <= startMs) endMs = startMs + 2L * 3600 * 1000; // 没给结束就默认 2 小时
        try {
            Intent it = new Intent(Intent.ACTION_INSERT);
            it.setData(CalendarContract.Events.CONTENT_URI);
            it.putExtra(CalendarContract.Events.TITLE, title == null ? "" : title);
            if (desc != null && !desc.isEmpty()) it.putExtra(CalendarContract.Events.DESCRIPTION, desc);
            if (location != null && !location.isEmpty()) it.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
            it.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMs);
            it.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMs);

            // EXTRA_EVENT_ALL_DAY is only added when set; otherwise the editor gets no all-day
            // flag.
            if (allDay) it.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            web.getContext().startActivity(it);
            return "";
        } catch (Throwable t) {
            return "fail: " + t;
        }
    }

    /** 把一串文本写成 .ics 放进 ShareProvider 目录，拿 content:// 地址用 ACTION_SEND 弹出分享菜单。
     *  返回 "" 成功，"fail: xxx" 失败。 */
    private static final String MIME_ICS = "text/calendar";
    /**
     * Sends the file with the MIME_ICS type; an existing file with the same name in the share
     * directory is overwritten.
     */
    @JavascriptInterface public String shareFile(String filename, String content, String mime) {
        if (content == null || content.isEmpty()) return "fail: 没有内容";
        // The limit counts chars, 4 * 1024 * 1024 = 4,194,304, not encoded bytes.
        if (content.length() > 4 * 1024 * 1024) return "fail: 内容太大";
        String fn = filename == null ? "" : filename.trim();
        // ".ics" is appended unless present, so "课表" becomes "课表.ics", and a null or blank name
        // becomes ".ics".
        if (!fn.endsWith(".ics")) fn = fn + ".ics";
        // Only word chars, dots, hyphens and the CJK range pass, 1 to 80 chars including the
        // extension; "../a.ics" fails on its slash.
        if (!fn.matches("[\\w.\\-\\u4e00-\\u9fa5]{1,80}")) return "fail: 文件名不合适"; // 挡路径穿越
        try {
            Context ctx = web.getContext();
            File dir = ShareProvider.dir(ctx);
            File f = new File(dir, fn);
            OutputStream os = new FileOutputStream(f);
            try { os.write(content.getBytes(StandardCharsets.UTF_8)); } finally { os.close(); }
            Uri u = ShareProvider.uriFor(fn);
            Intent it = new Intent(Intent.ACTION_SEND);
            it.setType(MIME_ICS);
            it.putExtra(Intent.EXTRA_SUBJECT, fn);
            it.putExtra(Intent.EXTRA_STREAM, u);
            // The read grant is set on both the inner intent and the chooser so the picked app can
            // open the content URI.
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(it, "导入课表");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(chooser);
            return "";
        } catch (Throwable t) {
            return "fail: " + t;
        }
    }

    /** 交给系统（外部浏览器等）打开网页。 */
    @JavascriptInterface public void openUrl(String url) {
        if (url == null) return;
        String u = url.trim();
        // A bad or missing URL is dropped silently; nothing is returned to JavaScript.
        if (!u.startsWith("http://") && !u.startsWith("https://")) return; // 只准 http/https，防乱 scheme
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 从非 Activity 栈启动需要新 task
            web.getContext().startActivity(it);
        } catch (Throwable ignore) {}
    }

    // ── 能拉起哪些外部 app：包名白名单，外加钉钉系（Ding.isDing）──
    private static final String[] ALLOWED_APPS = {
        "com.cloudora.android",
        "com.water.widget",
        "com.alibaba.android.rimet",
        "com.alibaba.work.android",
        "com.newcapec.mobile.ncp"
    };
    /**
     * Exact match against ALLOWED_APPS first, then whatever Ding.isDing accepts; null is always
     * refused.
     */
    private static boolean allowedApp(String pkg) {
        if (pkg == null) return false;
        for (String a : ALLOWED_APPS) if (a.equals(pkg)) return true;
        if (Ding.isDing(pkg)) return true;
        return false;
    }

    /** 包在系统有没有装。 */
    @JavascriptInterface public String hasApp(String pkg) {
        // A package that is not allowed reports "0", the same as one not installed.
        if (!allowedApp(pkg)) return "0";
        try {
            // Installed means the package has a launch intent; an app with no launcher entry
            // counts as absent.
            return web.getContext().getPackageManager().getLaunchIntentForPackage(pkg) != null ? "1" : "0";
        } catch (Throwable t) { return "0"; }
    }

    /** 拉起外部 app。成功 "ok"；没装 "notinstalled"；被拒 "deny"。 */
    @JavascriptInterface public String openApp(String pkg) {
        // Besides ok, notinstalled and deny, a thrown error returns "fail: " plus its text.
        if (!allowedApp(pkg)) return "deny";
        try {
            Intent it = web.getContext().getPackageManager().getLaunchIntentForPackage(pkg);
            if (it == null) return "notinstalled";
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            web.getContext().startActivity(it);
            return "ok";
        } catch (Throwable t) { return "fail: " + t; }
    }

    // ── 钉钉（Ding）──
    @JavascriptInterface public String dingState() {
        // The fallback JSON mirrors Ding.state's shape with granted false and count 0.
        try { return Ding.state(web.getContext()); } catch (Throwable t) { return "{\"granted\":false,\"n\":0}"; }
    }
    @JavascriptInterface public String dingList() {
        try { return Ding.list(web.getContext()); } catch (Throwable t) { return "[]"; }
    }
    @JavascriptInterface public void dingClear() {
        try { Ding.clear(web.getContext()); } catch (Throwable ignore) {}
    }
    @JavascriptInterface public boolean dingGrant() {
        try { return Ding.openSettings(web.getContext()); } catch (Throwable t) { return false; }
    }

    // ── WxCard：登录、短信、余额，结果异步回 window.__wxDone(id, json) ──
    @JavascriptInterface public String wxState() {
        try { return WxCard.state(web.getContext()); } catch (Throwable t) { return "{\"on\":false}"; }
    }
    /**
     * Each wx call starts from a failure JSON that stays in place if WxCard throws, and shares the
     * request pool, so it can queue behind req2 work.
     */
    @JavascriptInterface public void wxLogin(final int id, final String phone, final String pwd) {
        pool.execute(new Runnable() { @Override public void run() {
            String out = "{\"ok\":false,\"msg\":\"登录没成功\"}";
            try { out = WxCard.login(web.getContext(), phone, pwd); } catch (Throwable ignore) {}
            final String o = out;
            ui.post(new Runnable() { @Override public void run() {
                // Answers through window.__wxDone, not __nativeDone, so the two id spaces are kept
                // apart by JavaScript.
                web.evaluateJavascript("window.__wxDone(" + id + "," + JSONObject.quote(o) + ")", null);
            } });
        } });
    }
    @JavascriptInterface public void wxSendSms(final int id, final String phone) {
        pool.execute(new Runnable() { @Override public void run() {
            String out = "{\"ok\":false,\"msg\":\"验证码没发出去\"}";
            try { out = WxCard.sendSms(web.getContext(), phone); } catch (Throwable ignore) {}
            final String o = out;
            ui.post(new Runnable() { @Override public void run() {
                web.evaluateJavascript("window.__wxDone(" + id + "," + JSONObject.quote(o) + ")", null);
            } });
        } });
    }
    @JavascriptInterface public void wxLoginSms(final int id, final String phone, final String code) {
        pool.execute(new Runnable() { @Override public void run() {
            String out = "{\"ok\":false,\"msg\":\"登录没成功\"}";
            try { out = WxCard.loginSms(web.getContext(), phone, code); } catch (Throwable ignore) {}
            final String o = out;
            ui.post(new Runnable() { @Override public void run() {
                web.evaluateJavascript("window.__wxDone(" + id + "," + JSONObject.quote(o) + ")", null);
            } });
        } });
    }
    @JavascriptInterface public void wxCard(final int id) {
        pool.execute(new Runnable() { @Override public void run() {
            String out = "{\"ok\":false,\"msg\":\"余额没查到\"}";
            try { out = WxCard.cardInfo(web.getContext()); } catch (Throwable ignore) {}
            final String o = out;
            ui.post(new Runnable() { @Override public void run() {
                web.evaluateJavascript("window.__wxDone(" + id + "," + JSONObject.quote(o) + ")", null);
            } });
        } });
    }
    @JavascriptInterface public void wxLogout() {
        // Runs on the calling thread, unlike the other WxCard calls.
        try { WxCard.logout(web.getContext()); } catch (Throwable ignore) {}
    }

    /** 权限体检：通知、精确闹钟、省电白名单、后台任务是否到位。 */
    @JavascriptInterface public String permState() {
        JSONObject o = new JSONObject();
        Context ctx = web.getContext();
        // Both default to true, so notify stays true below API 24 or when the lookup fails.
        boolean notify = true, alarm = true; boolean alarmKnown = false;
        try {
            android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null && Build.VERSION.SDK_INT >= 24) notify = nm.areNotificationsEnabled();
        } catch (Throwable ignore) {}
        try {
            o.put("notify", notify);
            if (Build.VERSION.SDK_INT >= 31) { // 12+ 才有精确闹钟权限
                alarmKnown = true;
                // On 31+ alarm starts false, so a failed check reports false, while a null
                // AlarmManager counts as granted.
                alarm = false;
                try {
                    android.app.AlarmManager am = (android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                    alarm = am == null || am.canScheduleExactAlarms();
                } catch (Throwable ignore) {}
            }
            // alarmKnown tells JavaScript whether alarm reflects a real check or the pre-31
            // default.
            o.put("alarm", alarm); o.put("alarmKnown", alarmKnown);
        } catch (Throwable ignore) {}
        boolean batt = false;
        try {
            android.os.PowerManager pm = (android.os.PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) batt = pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Throwable ignore) {}
        try { o.put("battery", batt); } catch (Throwable ignore) {}
        // 后台任务是否已排进 JobScheduler：JOB_CX/JOB_CX_NOW 一组，JOB_WT/JOB_WT_NOW 一组
        boolean jCx = false, jWt = false;
        try {
            android.app.job.JobScheduler js = (android.app.job.JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (js != null && Build.VERSION.SDK_INT >= 24) {
                // Either the periodic or the immediate job of a pair counts as scheduled;
                // getPendingJob needs API 24, so older systems report false.
                jCx = js.getPendingJob(Auto.JOB_CX) != null || js.getPendingJob(Auto.JOB_CX_NOW) != null;
                jWt = js.getPendingJob(Auto.JOB_WT) != null || js.getPendingJob(Auto.JOB_WT_NOW) != null;
            }
        } catch (Throwable ignore) {}
        // job is true when either pair is pending.
        try { o.put("jobCx", jCx); o.put("jobWt", jWt); o.put("job", jCx || jWt); } catch (Throwable ignore) {}
        return o.toString();
    }

    /** 打开对应的系统设置页。直接打开返回 ""，否则返回给用户的提示。 */
    @JavascriptInterface public String permOpen(String kind) {
        Context ctx = web.getContext();
        // A null kind becomes "" and ends as "没有这一项".
        final String k = kind == null ? "" : kind.trim();
        try {
            // 省电与自启动都交给 PowerJump
            if ("battery".equals(k) || "auto".equals(k)) return PowerJump.open(ctx);
            if ("notify".equals(k)) {
                if (Build.VERSION.SDK_INT >= 26) {
                    Intent it = new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        .putExtra("android.provider.extra.APP_PACKAGE", ctx.getPackageName());
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(it); return "";
                }
                // Below API 26 there is no per-app notification page, so the app details page
                // opens and a hint is returned instead of "".
                Intent it = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS").setData(Uri.parse("package:" + ctx.getPackageName()));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(it);
                return "找到「通知」打开它";
            }
            if ("alarm".equals(k)) {
                if (Build.VERSION.SDK_INT >= 31) {
                    Intent it = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).setData(Uri.parse("package:" + ctx.getPackageName()));
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(it); return "";
                }
                // Below API 31 no intent is sent and only the hint comes back.
                return "这个系统不需要单独开";
            }
            return "没有这一项";
        } catch (Throwable t) { return "打不开系统设置，可以在手机设置里找「应用 → 航院通」"; }
    }

}
