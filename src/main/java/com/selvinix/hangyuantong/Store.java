package com.selvinix.hangyuantong;

import android.content.Context;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONObject;

/** 本 app 自己文件的打扫：旧安装包、旧分享文件、WebView 缓存，以及各占多少。 */
final class Store {

    private Store() {}

    private static final long APK_KEEP_MS = 3L * 24 * 3600 * 1000;   // 下载的安装包留 3 天
    private static final long ICS_KEEP_MS = 24L * 3600 * 1000;        // 分享过的 .ics 留 1 天
    private static final long CACHE_MAX = 64L * 1024 * 1024;          // WebView 缓存超过 64MB 就清

    /** 启动时打扫：过期的 .apk 和 .ics 删掉。 */
    static void sweep(Context ctx) {
        try {
            long now = System.currentTimeMillis();
            drop(ApkProvider.dir(ctx), ".apk", now - APK_KEEP_MS);
            drop(ShareProvider.dir(ctx), ".ics", now - ICS_KEEP_MS);
        } catch (Throwable ignored) {}
    }

    /** WebView 缓存太大就清掉（只清缓存，不动登录）。 */
    static void trimWebViewCache(Context ctx, WebView web) {
        try {
            if (web != null && size(ctx.getCacheDir()) > CACHE_MAX) web.clearCache(true);
        } catch (Throwable ignored) {}
    }

    /** 各部分占用（字节），JSON 字符串。 */
    static String info(Context ctx) {
        try {
            long apk = size(ApkProvider.dir(ctx)), ics = size(ShareProvider.dir(ctx));
            long cache = size(ctx.getCacheDir());
            long data = size(ctx.getFilesDir()) + size(new File(ctx.getApplicationInfo().dataDir, "shared_prefs"));
            JSONObject o = new JSONObject();
            o.put("apk", apk);
            o.put("share", ics);
            o.put("cache", cache);
            o.put("data", data);
            // 分享目录在缓存目录里；安装包目录退回 filesDir 时已算进 data，合计时都不重复算
            o.put("total", cache + data + (ApkProvider.dir(ctx).equals(ctx.getFilesDir()) ? 0 : apk));
            return o.toString();
        } catch (Throwable t) {
            return "{}";
        }
    }

    private static void drop(File dir, String ext, long before) {
        File[] fs = dir == null ? null : dir.listFiles();
        if (fs == null) return;
        for (File f : fs) if (f.isFile() && f.getName().endsWith(ext) && f.lastModified() < before) f.delete();
    }

    private static long size(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long n = 0;
        File[] fs = f.listFiles();
        if (fs != null) for (File c : fs) n += size(c);
        return n;
    }
}
