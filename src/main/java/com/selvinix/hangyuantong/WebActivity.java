package com.selvinix.hangyuantong;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.CookieHandler;

/**
 * 内置浏览器。extras：url、title、warn（http 明文页先提醒）、goal（"eams"=网页登录教务，
 * 登录完成后以 RESULT_OK 结束，MainActivity 再交给 window.__eamsWeb）。
 * 进页前把 java 端的 cookie 灌进 WebView，每页加载完再把 WebView 的 cookie 同步回去；
 * wiki 域的请求交给 WikiFetch。
 */
public class WebActivity extends Activity {

    private WebView web;
    private String goal = "";
    private String startHost = "";

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        final String url = getIntent().getStringExtra("url");
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) { finish(); return; }
        String title = getIntent().getStringExtra("title");
        if (title != null && !title.isEmpty()) setTitle(title);
        goal = String.valueOf(getIntent().getStringExtra("goal"));
        startHost = String.valueOf(Uri.parse(url).getHost());

        web = new WebView(this);
        setContentView(web);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUserAgentString(s.getUserAgentString() + MainActivity.UA_TAG);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest req) {
                return WikiFetch.fetch(req);   // 非 wiki 域返回 null，照常加载
            }
            @Override public void onPageFinished(WebView v, String u) {
                CxCookies.syncBack(u);
                if ("eams".equals(goal) && loggedIn(u)) { setResult(RESULT_OK); finish(); }
            }
        });

        putCookies();
        if (getIntent().getBooleanExtra("warn", false) && url.startsWith("http://")) {
            new AlertDialog.Builder(this)
                    .setTitle("这是不加密的网页")
                    .setMessage("这个网页不加密，别在里面填密码。\n" + url)
                    .setPositiveButton("继续打开", (d, w) -> web.loadUrl(url))
                    .setNegativeButton("不打开", (d, w) -> finish())
                    .setOnCancelListener(d -> finish())
                    .show();
        } else {
            web.loadUrl(url);
        }
    }

    /** 登录完成：回到起始站点，且已离开登录页。 */
    private boolean loggedIn(String u) {
        Uri p = Uri.parse(u == null ? "" : u);
        String path = String.valueOf(p.getPath()).toLowerCase();
        return startHost.equalsIgnoreCase(p.getHost()) && !path.contains("login");
    }

    /** java 端 CookieStore 里的 cookie 灌进 WebView。 */
    private void putCookies() {
        try {
            CxNet.ensureCookieHandler();
            CookieHandler h = CookieHandler.getDefault();
            if (!(h instanceof java.net.CookieManager)) return;
            CookieManager wv = CookieManager.getInstance();
            wv.setAcceptCookie(true);
            for (CookieJar.Pair p : CookieJar.toPairs(((java.net.CookieManager) h).getCookieStore()))
                wv.setCookie(p.url, p.line);
            wv.flush();
        } catch (Throwable ignored) {}
    }

    @Override public void onBackPressed() {
        if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
    }

    @Override protected void onDestroy() {
        if (web != null) { try { web.destroy(); } catch (Throwable ignored) {} web = null; }
        super.onDestroy();
    }
}
