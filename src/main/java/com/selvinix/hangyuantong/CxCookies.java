/*
 * Copies cookies from the WebView CookieManager into the process-wide java.net CookieManager, so
 * requests made through CookieHandler carry the same session. sync reads, for each https host, the
 * cookie header that WebView would send. It runs that work on the main thread, posting there and
 * waiting up to 1.5 s when called from another thread. Each name=value becomes a cookie scoped to
 * that host with path /, and purgeStale then drops same-named cookies with other values that would
 * reach that host. syncAndPersist also saves the whole java store through CredStore once a login
 * cookie exists.
 */
package com.selvinix.hangyuantong;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.net.CookieHandler;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 把 WebView 里各 host 的 cookie 同步进 java 的 CookieManager。
 *
 * 读 WebView CookieManager 里指定 host 的 cookie，逐个写进 java 的 CookieStore，
 * 使经 java CookieHandler 发出的请求也能带上这些 cookie。
 */
public final class CxCookies {

    private CxCookies() {}

    /** 超星主站 host。 */
    private static final String[] CHAOXING_HOSTS = {
            "passport2.chaoxing.com",
            "chaoxing.com",
            "i.chaoxing.com",
            "mooc1.chaoxing.com",
            "mooc1-api.chaoxing.com",
            "mooc2-ans.chaoxing.com",
            "mobilelearn.chaoxing.com"
    };

    /**
     * 判断 url 的 host 是否为 chaoxing.com 或其子域。
     */
    public static boolean isChaoxing(String url) {
        if (url == null) return false;
        try {
            String host = Uri.parse(url).getHost();
            if (host == null) return false;
            host = host.toLowerCase(Locale.ROOT);
            return host.equals("chaoxing.com") || host.endsWith(".chaoxing.com");
        } catch (Throwable t) {
            return false;
        }
    }

    /** 从某 url 推需要同步的 host；超星域同步全部主站，其它只同步该域。 */
    public static String[] hostsToAsk(String url) {
        if (isChaoxing(url)) {
            // A copy is returned so callers cannot change the shared host list.
            return CHAOXING_HOSTS.clone();
        }
        try {
            String host = Uri.parse(url).getHost();
            if (host == null || host.isEmpty()) return new String[0];
            host = host.toLowerCase(Locale.ROOT);
            LinkedHashSet<String> set = new LinkedHashSet<>();
            set.add(host);
            // zua.edu.cn 下的页面额外同步这两个 host
            if (host.equals("zua.edu.cn") || host.endsWith(".zua.edu.cn")) {
                set.add("sfrz.zua.edu.cn");
                set.add("rhmh.zua.edu.cn");
            }
            // LinkedHashSet keeps the page host first and drops duplicates, so a page on
            // sfrz.zua.edu.cn yields two hosts, not three.
            return set.toArray(new String[0]);
        } catch (Throwable t) {
            return new String[0];
        }
    }

    /** 同步超星主站 host，返回写入的 cookie 数。 */
    public static int syncChaoxing() {
        return sync(CHAOXING_HOSTS);
    }

    /** 同步 WebView 当前页面域的 cookie（超星域同步全部主站 host），返回写入的 cookie 数。 */
    public static int syncBack(String url) {
        return sync(hostsToAsk(url));
    }

    // ===== 内部 =====

    private static int sync(final String[] hosts) {
        if (hosts == null || hosts.length == 0) return 0;
        // On the main thread the work runs inline; posting and then waiting on the latch would
        // block the looper that has to run the posted task.
        if (onMainThread()) return syncNow(hosts);

        // A one-slot array lets the posted Runnable hand back its count, since it can only capture
        // effectively final locals.
        int[] box = new int[1];
        final CountDownLatch latch = new CountDownLatch(1);
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        box[0] = syncNow(hosts);
                    } catch (Throwable t) {
                        box[0] = 0;
                    }
                    // countDown comes after the try, so the waiting thread is released even when
                    // syncNow throws.
                    latch.countDown();
                }
            });
            // Waits at most 1500 ms; after a timeout the posted task may still run later, in which
            // case the same cookies are added a second time.
            if (latch.await(1500, TimeUnit.MILLISECONDS)) {
                return box[0];
            }
        } catch (Throwable t) {
            // 抛了就兜底
        }
        // 超时/异常兜底：在当前线程直接同步
        return syncNow(hosts);
    }

    private static boolean onMainThread() {
        try {
            return Looper.myLooper() == Looper.getMainLooper();
        } catch (Throwable t) {
            // If the looper check throws, the caller is treated as the main thread and syncs
            // inline instead of posting.
            return true;
        }
    }

    private static int syncNow(String[] hosts) {
        int count = 0;
        try {
            // Installs a java CookieManager as the default handler if needed; if that failed, the
            // instanceof check below returns 0.
            CxNet.ensureCookieHandler();
            CookieHandler h = CookieHandler.getDefault();
            if (!(h instanceof java.net.CookieManager)) return 0;

            CookieStore store = ((java.net.CookieManager) h).getCookieStore();
            CookieManager wv = CookieManager.getInstance();
            // Every sync also switches on WebView cookie acceptance.
            wv.setAcceptCookie(true);

            for (String host : hosts) {
                if (host == null || host.isEmpty()) continue;
                String cookieLine;
                try {
                    // getCookie gives only "a=1; b=2" style pairs, so domain, path, expiry and
                    // Secure are lost, and each cookie is re-scoped to exactly this host with path
                    // /.
                    cookieLine = wv.getCookie("https://" + host + "/");
                } catch (Throwable t) {
                    continue;
                }
                if (cookieLine == null || cookieLine.isEmpty()) continue;

                String[] pairs = cookieLine.split(";");
                for (String pair : pairs) {
                    String p = pair.trim();
                    if (p.isEmpty()) continue;
                    int eq = p.indexOf('=');
                    // eq <= 0 skips pairs without '=' and pairs with an empty name; a value may
                    // still contain '=' because only the first one splits.
                    if (eq <= 0) continue;
                    String name = p.substring(0, eq).trim();
                    String value = p.substring(eq + 1).trim();
                    if (name.isEmpty() || value.isEmpty()) continue;
                    try {
                        HttpCookie cookie = new HttpCookie(name, value);
                        cookie.setDomain(host);
                        cookie.setPath("/");
                        store.add(new URI("https://" + host + "/"), cookie);
                        count++;
                        // Purging right after each add means a value that changed in WebView
                        // replaces older copies: a UID stored for chaoxing.com is removed when a
                        // new UID is read for i.chaoxing.com.
                        purgeStale(store, name, value, host);
                    } catch (Throwable t) {
                        // 忽略单条 cookie 的异常
                    }
                }
            }
        } catch (Throwable t) {
            // A failure partway through returns the number of cookies added so far instead of 0.
            return count;
        }
        return count;
    }

    /**
     * 每写入 (name,value) 后，删掉 store 里会发往 uriHost（domain 为它或其上级域）、同名但值不同的旧 cookie；
     * 值相同的、属于别的 host 的不动。旧 cookie 没有 domain 时按 uriHost 定位。
     */
    private static void purgeStale(CookieStore store, String name, String value, String uriHost) {
        if (store == null || name == null || name.isEmpty()) return;
        List<HttpCookie> all;
        try {
            all = store.getCookies();
        } catch (Throwable t) {
            return;
        }
        if (all == null) return;
        for (HttpCookie old : all) {
            if (old == null) continue;
            if (!name.equals(old.getName())) continue;
            String oldVal = old.getValue();
            if (value.equals(oldVal)) continue;            // 值同：不动
            String dom = old.getDomain();
            if (dom == null || dom.isEmpty()) dom = uriHost;
            // A leading dot is stripped, so a domain of ".chaoxing.com" is compared as
            // chaoxing.com.
            if (dom != null && dom.startsWith(".")) dom = dom.substring(1);
            if (dom == null || dom.isEmpty()) continue;
            if (!uriHost.equalsIgnoreCase(dom)
                    && !uriHost.toLowerCase(Locale.ROOT).endsWith("." + dom.toLowerCase(Locale.ROOT))) continue;   // 别的 host 的同名 cookie 不动
            try {
                store.remove(new URI("https://" + dom + "/"), old);
            } catch (Throwable t) {
                // 删不掉就算了，不影响新值已写入
            }
        }
    }

    /**
     * 把 WebView 的超星 cookie 同步进 java store，已登录时把 store 里的全部 cookie 存进 CredStore。
     * 返回同步写入的 cookie 数。
     */
    public static int syncAndPersist() {
        // n counts only cookies copied from WebView, but the saved snapshot is the whole java
        // store, including cookies set by HTTP responses or by loadCookies.
        int n = syncChaoxing();
        try {
            if (CxNet.hasLogin()) {
                // Saving only when UID or _uid is present means a logged-out cookie set does not
                // overwrite a stored session.
                CredStore.saveCx(CxNet.dumpCookies());
            }
        } catch (Throwable ignored) {
        }
        return n;
    }
}
