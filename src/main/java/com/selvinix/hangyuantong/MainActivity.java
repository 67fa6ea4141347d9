package com.selvinix.hangyuantong;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * 把打包进 APK 的 assets/web 下的页面以 https://app.local/<相对路径> 加载，
 * 请求被映射到 assets；非 app.local 的导航一律拦下。
 */
public class MainActivity extends Activity {

    /**
     * Set to null after a render-process crash until recreate builds a new one; several callbacks
     * check for null.
     */
    private WebView web;
    /**
     * The single web camera request waiting on the system permission dialog, answered in
     * onRequestPermissionsResult.
     */
    private PermissionRequest camReq;
    /**
     * Appended to the default user agent, so the stock UA string stays in front of it.
     */
    public static final String UA_TAG = " HangYuanTong/0.55.0";
    /**
     * True between onResume and onPause; static so it can be read without an activity reference.
     */
    static boolean alive;
    /**
     * Request code that onActivityResult matches before reporting a login result to the page.
     */
    public static final int REQ_EAMS_LOGIN = 62;

    private WaterNfc nfc; // NFC 桥，onPause 时暂停

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Store.sweep(this);

        // Installs a process-wide java.net cookie store that accepts all cookies; it applies to
        // java.net HTTP connections, not to the WebView's own cookies.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        // 加载底色跟随深浅色，暗色不闪白
        web = new WebView(this);
        web.setBackgroundColor(bgColor());
        // Remote WebView debugging is turned on only in debuggable builds.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        setContentView(web);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Pages lay out at device width, with overview mode and zoom turned off.
        s.setUseWideViewPort(false);
        s.setLoadWithOverviewMode(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setUserAgentString(s.getUserAgentString() + UA_TAG);
        // Assets reach the page only through request interception, so file and content URL access
        // stay off.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSaveFormData(false);

        // 给本地页面注入的原生接口
        web.addJavascriptInterface(new NativeBridge(web), "Android");
        // 自更新
        web.addJavascriptInterface(new UpdateDownloader(this), "AndroidUpdate");
        // 提醒
        web.addJavascriptInterface(new Reminder(this), "AndroidRemind");
        // 上课自动化
        web.addJavascriptInterface(new AutoBridge(this), "AndroidAuto");
        // NFC
        nfc = new WaterNfc(this, web);
        web.addJavascriptInterface(nfc, "AndroidNfc");
        // 通知通道先建好（已建则跳过）
        Notify.ensureChannels(this);
        Auto.ensure(this);

        web.setWebViewClient(new WebViewClient() {
            // 渲染进程死亡 → 丢掉旧 WebView 并重建 Activity
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                try {
                    ViewGroup p = (ViewGroup) web.getParent();
                    if (p != null) p.removeView(web);
                    // Nulling web makes the null checks in onNewIntent and onActivityResult skip
                    // the dead view until the recreated activity builds a new one.
                    web.destroy(); web = null;
                } catch (Throwable ignored) {}
                recreate();
                return true;              // 返 true：App 接住，不崩进程
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                if (!"app.local".equals(u.getHost())) return null; // 非本地 → 不拦截
                String path = u.getPath();
                // A missing path or "/" maps to index.html, so the bare app.local host loads
                // assets/web/index.html.
                if (path == null || path.equals("/")) path = "/index.html";
                try {
                    // The path keeps its leading slash, so "/js/a.js" opens "web/js/a.js".
                    InputStream is = getAssets().open("web" + path);
                    return new WebResourceResponse(mimeOf(path), charsetOf(path), is);
                } catch (IOException e) {
                    // A missing asset gets an explicit 404 instead of null, because null would let
                    // the WebView fetch app.local over the network.
                    return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null,
                            new ByteArrayInputStream(("404 " + path).getBytes()));
                }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // 只允许停在 app.local；其他导航一律拦下
                return !"app.local".equals(req.getUrl().getHost());
            }
        });

        applyCameraBridge();
        applySystemBars();

        Store.trimWebViewCache(this, web);

        // 读 Intent 拼入主页 URL，前端启动即跳对应页
        String pg = pageOf(getIntent());
        // Both values are already reduced to a limited character set by didOf and pairOf before
        // they go into the URL.
        String did = didOf(getIntent());
        String pair = pairOf(getIntent());
        StringBuilder url = new StringBuilder("https://app.local/index.html");
        boolean has = false;
        // The first parameter uses "?" and later ones "&", e.g. page "course" with did "A1" gives
        // index.html?p=course&did=A1.
        if (!pg.isEmpty()) { url.append("?p=").append(pg); has = true; }
        // did 传给前端；由 NFC 标签拉起时再带 nfc=1
        if (!did.isEmpty()) {
            url.append(has ? "&" : "?").append("did=").append(Uri.encode(did));
            has = true;
            // nfc=1 is only added together with a did, never on its own.
            if (fromTag(getIntent())) url.append("&nfc=1");
        }
        // 配对码传给前端
        if (!pair.isEmpty()) url.append(has ? "&" : "?").append("pair=").append(Uri.encode(pair));
        // The page reads p, did, nfc and pair from this query string at startup.
        web.loadUrl(url.toString());
    }

    /** 点通知带来的首屏页名：只留小写字母，最长 20，不会带进引号等字符。 */
    private static String pageOf(Intent it) {
        if (it == null) return "";
        String s = it.getStringExtra(EXTRA_PAGE);
        if (s == null) return "";
        // Drops everything outside a to z, including capitals, e.g. "Course-1" becomes "ourse".
        s = s.replaceAll("[^a-z]", "");
        return s.length() > 20 ? s.substring(0, 20) : s;
    }
    /**
     * Notify.show puts this extra on the intent when a notification should open a specific page.
     */
    public static final String EXTRA_PAGE = "hyt_page";

    /** NFC 拉起：hyt://water?did=… 或 hyt://water/<did>；did 只留 [A-Za-z0-9_.:-]，最长 64。 */
    private static String didOf(Intent it) {
        if (it == null) return "";
        Uri u = it.getData();
        if (u == null || !"hyt".equalsIgnoreCase(u.getScheme())) return "";
        if (!"water".equalsIgnoreCase(u.getHost())) return "";
        String d = u.getQueryParameter("did");
        if (d == null || d.length() == 0) d = u.getLastPathSegment(); // 容 hyt://water/<did> 无 query 的形态
        if (d == null) return "";
        // Characters outside the allowed set are removed, e.g. "A1 B2!" becomes "A1B2"; quotes are
        // not in the set.
        String s = d.replaceAll("[^A-Za-z0-9_.:-]", "");
        return s.length() > 64 ? s.substring(0, 64) : s;
    }

    /** 配对码：hyt://pair?c=… 或 hyt://pair/<c>；只留字母数字并转大写，最长 12。 */
    private static String pairOf(Intent it) {
        if (it == null) return "";
        Uri u = it.getData();
        if (u == null || !"hyt".equalsIgnoreCase(u.getScheme())) return "";
        if (!"pair".equalsIgnoreCase(u.getHost())) return "";
        String c = u.getQueryParameter("c");
        if (c == null || c.length() == 0) c = u.getLastPathSegment();
        if (c == null) return "";
        // Keeps letters and digits and upper-cases them, e.g. "ab-12cd" becomes "AB12CD", then
        // cuts to 12.
        String s = c.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
        return s.length() > 12 ? s.substring(0, 12) : s;
    }

    /** Intent 是否带 NFC Tag extra，即是否由刷卡拉起。 */
    private static boolean fromTag(Intent it) {
        if (it == null) return false;
        // Any error while checking for the extra is treated as not launched from a tag.
        try { return it.hasExtra(android.nfc.NfcAdapter.EXTRA_TAG); } catch (Throwable e) { return false; }
    }

    @Override protected void onNewIntent(Intent it) {
        super.onNewIntent(it);
        setIntent(it); // 让 getIntent() 返回最新的 Intent
        String did = didOf(it);
        if (web != null && !did.isEmpty()) {
            try {
                // The did can only contain [A-Za-z0-9_.:-], so it fits inside the single-quoted JS
                // string; the call only runs if the page defined __hytWater.
                web.evaluateJavascript("window.__hytWater&&window.__hytWater('" + did + "',"
                    + (fromTag(it) ? "true" : "false") + ")", null);
            } catch (Throwable ignored) {}
            return; // water 与 pair 的 host 互斥，至多走一个
        }
        String pair = pairOf(it);
        if (web != null && !pair.isEmpty()) {
            try { web.evaluateJavascript("window.__hytPair&&window.__hytPair('" + pair + "')", null); }
            catch (Throwable ignored) {}
            return;
        }
        // 同 Activity 重入（点通知）也要切页
        String pg = pageOf(it);
        if (!pg.isEmpty() && web != null) {
            try { web.evaluateJavascript("window.__hytPage&&window.__hytPage('" + pg + "')", null); }
            catch (Throwable ignored) {}
        }
    }

    /** 教务登录结果回给前端：1=成功，0=取消或失败 */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_EAMS_LOGIN) return;
        if (web == null) return;
        try {
            // RESULT_OK becomes 1; any other result code, including a cancel, becomes 0.
            web.evaluateJavascript("window.__eamsWeb&&window.__eamsWeb(" + (resultCode == RESULT_OK ? "1" : "0") + ")", null);
        } catch (Throwable ignored) {}
    }

    /** 网页申请摄像头：只放行视频采集；缺系统相机权限时先向用户申请，结果在 onRequestPermissionsResult 里回给网页。 */
    private void applyCameraBridge() {
        // Lets media play without a user gesture.
        web.getSettings().setMediaPlaybackRequiresUserGesture(false);
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(final PermissionRequest request) {
                // The decision runs on the UI thread, the same thread where
                // onRequestPermissionsResult reads camReq.
                runOnUiThread(new Runnable() { public void run() {
                    String[] rs = request.getResources();
                    boolean cam = false;
                    for (String r : rs)
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) cam = true;
                    // A request that does not include video capture is denied completely, even if
                    // it also asks for audio.
                    if (!cam) { request.deny(); return; }
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // Only video capture is granted, even if the page also asked for other
                        // resources.
                        request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    } else {
                        // A newer request takes the pending slot, and the older one is denied so
                        // the page is not left waiting on it.
                        if (camReq != null) { try { camReq.deny(); } catch (Exception ignored) {} }
                        camReq = request;
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
                    }
                }});
            }
        });
    }

    /**
     * Request code that onRequestPermissionsResult matches for the camera dialog.
     */
    private static final int REQ_CAMERA = 61;

    @Override public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code != REQ_CAMERA) return;
        // The pending request is taken and cleared before it is answered, so the next page request
        // starts with an empty slot.
        final PermissionRequest r = camReq;
        camReq = null;
        if (r == null) return;
        try {
            // An empty result array, as when the dialog is dismissed, counts as a denial.
            if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
                r.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            else r.deny();
        } catch (Exception ignored) {}
    }

    // —— 跟随系统深浅色：状态栏/导航栏底色 + 状态栏图标深浅 ——
    private void applySystemBars() {
        Window w = getWindow();
        // Night mode is read from the current configuration's uiMode bits.
        boolean night = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        w.setStatusBarColor(Color.parseColor(night ? "#0b1322" : "#edf6ff"));
        w.setNavigationBarColor(Color.parseColor(night ? "#16223a" : "#ffffff"));
        View d = w.getDecorView();
        int f = d.getSystemUiVisibility();
        // Dark status-bar icons are used in day mode; the flag is cleared at night so the icons
        // turn light.
        d.setSystemUiVisibility(night ? (f & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                                      : (f |  View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR));
    }

    /** 当前主题背景色，供 WebView 底色用 */
    private int bgColor() {
        boolean night = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        // Uses the same color as the status bar in applySystemBars, so the page background matches
        // it.
        return Color.parseColor(night ? "#0b1322" : "#edf6ff");
    }

    private static String mimeOf(String p) {
        // The extension check ignores case; unknown extensions fall back to
        // application/octet-stream.
        String s = p.toLowerCase();
        if (s.endsWith(".html") || s.endsWith(".htm")) return "text/html";
        if (s.endsWith(".js")) return "application/javascript";
        if (s.endsWith(".css")) return "text/css";
        if (s.endsWith(".png")) return "image/png";
        if (s.endsWith(".svg")) return "image/svg+xml";
        if (s.endsWith(".json") || s.endsWith(".webmanifest")) return "application/json";
        return "application/octet-stream";
    }

    private static String charsetOf(String p) {
        String m = mimeOf(p);
        // Only text, JavaScript and JSON get utf-8, e.g. "a.png" gets a null charset.
        return (m.startsWith("text/") || m.equals("application/javascript")
                || m.equals("application/json")) ? "utf-8" : null;
    }

    @Override protected void onResume() { super.onResume(); alive = true; }
    /**
     * NFC is paused before super.onPause.
     */
    @Override protected void onPause()  { alive = false; if (nfc != null) nfc.pause(); super.onPause(); }

    @Override public void onConfigurationChanged(Configuration c) {
        super.onConfigurationChanged(c);            // 原地刷新系统栏与底色
        applySystemBars();
        web.setBackgroundColor(bgColor());
        // Lets the page re-apply its theme if it defined hytThemeSync.
        try { web.evaluateJavascript("typeof hytThemeSync === 'function' && hytThemeSync()", null); }
        catch (Throwable ignored) {}
    }

    // —— 系统返回键：先交给前端处理，前端没东西可退才真退出 App ——
    @Override public void onBackPressed() {
        // super is not called, so the activity only closes through this callback;
        // evaluateJavascript returns a JSON-encoded result, so a page result of '1' arrives as
        // "\"1\"" and any other value finishes.
        web.evaluateJavascript("(window.appBack && window.appBack()) ? '1' : '0'", new ValueCallback<String>() {
            public void onReceiveValue(String v) { if (!"\"1\"".equals(v)) finish(); }
        });
    }

}
