/*
 * Maps a kind key to a chain of intents that try to open a parcel page in an external app,
 * stopping at the first startActivity that does not throw. Each chain tries view URIs pinned to
 * the target package, then that app's launcher intent, and finally the in-app WebActivity with a
 * web URL. The Cainiao chain also tries a Taobao tbopen wrapper of the same page, then Taobao's
 * launcher, before the web step. A true result means only that an activity start was issued, not
 * that the intended page appeared.
 */
package com.selvinix.hangyuantong;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URLEncoder;

/**
 * 快递深链拉起层:一键拉起外部快递 App 的"取件/取件码"页。
 * <p>
 * 子页 scheme 失效时,顺着降级链往 App 主页/H5 落。
 * <ul>
 *   <li>拼多多:{@code com.xunmeng.pinduoduo} mdkd/package(含 PACKAGE/ID_CODE 两 tab)</li>
 *   <li>菜鸟:{@code cainiao://desktop/...} scheme(全失败降级开 App)</li>
 *   <li>淘宝:{@code taobao://m.taobao.com/tbopen/...} h5Url(降级同上)</li>
 * </ul>
 * 只负责"拉起",不抓取内容;取件码由通知捕获(ParcelCapture)获得。
 */
final class ParcelDeep {

    /** 业务主键。 */
    static final String PDD_PICK = "pdd_pick";
    static final String PDD_CODE = "pdd_code";
    static final String CN_PICK = "cn_pick";
    static final String CN_CODE = "cn_code";

    /**
     * Target packages used both with setPackage on scheme intents and for launcher lookups.
     */
    private static final String PKG_PDD = "com.xunmeng.pinduoduo";
    private static final String PKG_CN = "com.cainiao.wireless";
    private static final String PKG_TB = "com.taobao.taobao";

    /**
     * These H5 pages serve twice: wrapped by tbOpen for Taobao, and bare as the last web fallback.
     */
    private static final String CN_PICK_H5 =
            "https://pages-fast.m.taobao.com/wow/z/uniapp/1100333/last-mile-fe/m-end-school-tab/home";
    private static final String CN_CODE_H5 =
            "https://market.m.taobao.com/app/cn-yz/multi-activity/authCode.html";
    private static final String PDD_WEB = "https://m.pinduoduo.net/mdkd/package?entry_source=18";

    /**
     * Entries are tried in array order, most specific first.
     */
    private static final String[] CN_PICK_SCHEME = {
            "cainiao://desktop/package", "cainiao://"
    };
    private static final String[] CN_CODE_SCHEME = {
            "cainiao://desktop/station_code", "cainiao://router/station_code", "cainiao://"
    };
    /**
     * %s receives the tab name passed by open, either PACKAGE or ID_CODE.
     */
    private static final String PDD_SCHEME =
            "pinduoduo://com.xunmeng.pinduoduo/mdkd/package?tab=%s&entry_source=11";

    private ParcelDeep() {}

    /**
     * 拉起对应功能页。失败时依次降级到开 App / 网页,
     * 不抛异常;返回是否已发起拉起。
     */
    static boolean open(Context c, String kind) {
        // An unknown kind returns false without starting anything.
        if (c == null || kind == null) return false;
        if (PDD_PICK.equals(kind)) return openPdd(c, "PACKAGE");     // 待取快递
        if (PDD_CODE.equals(kind)) return openPdd(c, "ID_CODE");     // 出示取件码
        if (CN_PICK.equals(kind)) return openCn(c, true);
        if (CN_CODE.equals(kind)) return openCn(c, false);
        return false;
    }

    private static boolean openPdd(Context c, String tab) {
        // 1) 拼多多子页 scheme
        if (tryScheme(c, String.format(PDD_SCHEME, tab), PKG_PDD)) return true;
        // 2) 退路:开拼多多 App 主页,用户手点
        if (launchApp(c, PKG_PDD)) return true;
        // 3) 再退:WebActivity 降级页
        return web(c, PDD_WEB);
    }

    private static boolean openCn(Context c, boolean pick) {
        // 1) 菜鸟 scheme
        if (tryScheme(c, pick ? CN_PICK_SCHEME : CN_CODE_SCHEME, PKG_CN)) return true;
        // 2) 退路:开菜鸟 App
        if (launchApp(c, PKG_CN)) return true;
        // 3) 用淘宝打开菜鸟同款 H5 页
        String h5 = tbOpen(pick ? CN_PICK_H5 : CN_CODE_H5);
        // A null from tbOpen skips the Taobao scheme, but the Taobao launcher is still tried.
        if (h5 != null && tryScheme(c, h5, PKG_TB)) return true;
        // Launching Taobao's home counts as success, so the bare web page below is reached only
        // when Taobao has no launch intent either.
        if (launchApp(c, PKG_TB)) return true;
        // 4) 最后:裸 H5 降级页(不依赖淘宝/菜鸟 App)
        return web(c, pick ? CN_PICK_H5 : CN_CODE_H5);
    }

    /**
     * Returns at the first URI whose start does not throw; an empty array gives false.
     */
    private static boolean tryScheme(Context c, String[] uris, String pkg) {
        for (String u : uris) if (tryScheme(c, u, pkg)) return true;
        return false;
    }

    private static boolean tryScheme(Context c, String uri, String pkg) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Pinning the package keeps other apps that handle the same scheme from receiving the
            // intent. When that package cannot handle it, startActivity throws, this returns false
            // and the caller moves to its next fallback.
            if (pkg != null) i.setPackage(pkg);
            c.startActivity(i);
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    private static boolean launchApp(Context c, String pkg) {
        try {
            // A null launch intent, for example when the package is not installed, counts as
            // failure.
            Intent i = c.getPackageManager().getLaunchIntentForPackage(pkg);
            if (i == null) return false;
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean web(Context c, String url) {
        try {
            // This is the terminal step of both chains and reports true whenever the start does
            // not throw.
            Intent i = new Intent(c, WebActivity.class);
            i.putExtra("url", url);
            i.putExtra("title", "取快递");
            i.putExtra("warn", false);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /** 把 H5 地址包成淘宝 tbopen 链接;编码失败返回 null。 */
    static String tbOpen(String h5Url) {
        try {
            // The H5 URL is percent-encoded as the h5Url query value, so its own ?, & and /
            // characters don't split the outer link.
            return "taobao://m.taobao.com/tbopen/index.html?h5Url="
                    + URLEncoder.encode(h5Url, "UTF-8");
        } catch (Throwable t) {
            return null;
        }
    }
}
