/*
 * Runs school requests, the self-update download and the in-app browser against Stubs, which are
 * set up once per class with one school account. Bridge calls return at once and report later
 * through page scripts that Host.await finds: __nativeDone, __bgWake and the update state. The
 * update and browser tests also follow the activities that get started and WebActivity's
 * WebViewClient. Cookies pass both ways between the java cookie store used by native requests and
 * the browser's CookieManager, and the sign-in test checks both directions.
 */
package com.selvinix.hangyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.Stubs;

/** Jobs 2, 12 and 15 against the stand-ins: school requests, self-update, the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {

    @BeforeClass public static void up() throws Exception {
        Stubs.start();
        Stubs.school.account("2023001", "s3cret");
    }

    @Test
    public void schoolRequestsKeepTheSessionCookieAndFollowRedirects() throws Exception {
        MainActivity a = Host.start();
        WebView w = Host.web(a);
        NativeBridge b = Host.bridge(a, "Android");
        // A relative path is sent to the school host. Without a session the request ends on the
        // sign-in page, and the reported url is the final one after redirects.
        b.req(1, "GET", "/jwglxt/xtgl/index_initMenu.html", "", "");
        JSONObject r = Host.arg(Host.await(w, "__nativeDone(1,"));
        assertEquals(200, r.getInt("status"));
        assertTrue(r.getString("url").endsWith("/login_slogin.html"));   // not signed in yet
        // req2 also takes request headers as JSON. The post still succeeds even though the given
        // Content-Length of 1 does not match the body.
        b.req2(2, "POST", "/jwglxt/xtgl/login_slogin.html", "yhm=2023001&mm=s3cret", "/jwglxt/",
                "{\"Content-Type\":\"application/x-www-form-urlencoded\",\"Content-Length\":\"1\"}");
        r = Host.arg(Host.await(w, "__nativeDone(2,"));
        assertTrue(r.toString(), r.getString("body").contains("<p id=\"user\">2023001</p>"));
        // The session cookie set by the sign-in is now in the java store under the school host.
        assertFalse(b.cookie("http://jwglxt.zua.edu.cn/jwglxt/", "JSESSIONID").isEmpty());
        b.req(4, "POST", "/jwglxt/xtgl/login_slogin.html", "yhm=2023001&mm=bad", "");   // a refused sign-in
        assertTrue(Host.arg(Host.await(w, "__nativeDone(4,")).getString("body").contains("用户名或密码不正确"));
        // A host that cannot be reached gives status 0 and a non-empty error.
        b.req(5, "GET", "http://nowhere.invalid/", "", "");
        r = Host.arg(Host.await(w, "__nativeDone(5,"));
        assertEquals(0, r.getInt("status"));
        assertFalse(r.getString("error").isEmpty());
        // wake(6, 5000) calls __bgWake(6) once 5 seconds of main-looper time have passed.
        b.wake(6, 5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("window.__bgWake(6)", shadowOf(w).getLastEvaluatedJavascript());
    }

    @Test
    public void updateDownloadsIntoApkDirAndOpensTheInstaller() throws Exception {
        byte[] apk = new byte[50000];
        // A fixed seed gives the same 50000 bytes on every run, and the downloaded file is
        // compared against them byte for byte.
        new java.util.Random(7).nextBytes(apk);
        Stubs.school.publish("hyt-1.apk", apk);
        MainActivity a = Host.start();
        WebView w = Host.web(a);
        UpdateDownloader u = Host.bridge(a, "AndroidUpdate");
        // Only http and https downloads start; other schemes are refused with a message. An empty
        // string means the download began.
        assertEquals("不是 http/https", u.download("ftp://x/a.apk"));
        assertEquals("", u.download("http://jwglxt.zua.edu.cn/download/hyt-1.apk"));
        // Progress arrives as JSON inside a quoted script string, so its quotes appear escaped as
        // \" and the pattern matches them that way. msg carries the file name inside
        // ApkProvider.dir.
        JSONObject r = Host.arg(Host.await(w, "\\\"state\\\":\\\"done"));
        File f = new File(ApkProvider.dir(a), r.getString("msg"));
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(f.toPath())));
        Intent it = null;   // the installer opens just after "done" is reported
        // Polls up to 500 times, 10 ms apart, which is about 5 seconds in all.
        for (int i = 0; it == null && i < 500; i++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            it = shadowOf(a).getNextStartedActivity();
        }
        assertEquals("application/vnd.android.package-archive", it.getType());
        // The installer's content URI is opened through ApkProvider, which must serve the whole
        // file.
        ApkProvider p = Robolectric.setupContentProvider(ApkProvider.class, ApkProvider.AUTHORITY);
        try (InputStream in = new android.os.ParcelFileDescriptor.AutoCloseInputStream(p.openFile(it.getData(), "r"))) {
            assertEquals(apk.length, in.readAllBytes().length);
        }
        assertEquals("", u.download("http://jwglxt.zua.edu.cn/download/missing.apk"));
        // A missing file reports fail, with the HTTP status 404 in msg.
        assertTrue(Host.arg(Host.await(w, "\\\"state\\\":\\\"fail")).getString("msg").contains("404"));
    }

    @Test
    public void eamsLoginInTheBrowserReturnsOkAndBringsCookiesBack() throws Exception {
        MainActivity a = Host.start();
        NativeBridge b = Host.bridge(a, "Android");
        // Only http and https addresses open the sign-in browser.
        assertEquals("不是 http/https", b.openWebLogin("javascript:alert(1)", "x"));
        assertEquals("", b.openWebLogin("http://jwglxt.zua.edu.cn/jwglxt/xtgl/login_slogin.html", "教务登录"));
        shadowOf(Looper.getMainLooper()).idle();
        // The browser is started for a result under REQ_EAMS_LOGIN, with goal set to eams.
        ShadowActivity.IntentForResult ir = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQ_EAMS_LOGIN, ir.requestCode);
        assertEquals("eams", ir.intent.getStringExtra("goal"));

        // A cookie of the java side goes into the browser before it loads.
        CxNet.ensureCookieHandler();
        HttpCookie k = new HttpCookie("UID", "77");
        k.setDomain(".chaoxing.com");
        k.setPath("/");
        ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore().add(new URI("https://i.chaoxing.com/"), k);
        // Setting up WebActivity copies the java cookie into the browser, and .chaoxing.com covers
        // chaoxing.com itself.
        ActivityController<WebActivity> c = Robolectric.buildActivity(WebActivity.class, ir.intent).setup();
        assertTrue(android.webkit.CookieManager.getInstance().getCookie("https://chaoxing.com/").contains("UID=77"));
        WebView web = (WebView) ((android.view.ViewGroup) c.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("教务登录", c.get().getTitle().toString());
        android.webkit.WebViewClient cl = shadowOf(web).getWebViewClient();
        android.webkit.CookieManager.getInstance().setCookie("https://jwglxt.zua.edu.cn/", "route=r1");
        android.webkit.CookieManager.getInstance().setCookie("https://sfrz.zua.edu.cn/", "route=r2");   // a sign-in host's own
        // Each finished page copies the browser's cookies for both the school host and the sign-in
        // host back into the java store. The sign-in page itself does not end the activity.
        cl.onPageFinished(web, "http://jwglxt.zua.edu.cn/jwglxt/xtgl/login_slogin.html");
        assertFalse(c.get().isFinishing());
        assertEquals("r1", b.cookie("https://jwglxt.zua.edu.cn/", "route"));   // synced back
        assertEquals("r2", b.cookie("https://sfrz.zua.edu.cn/", "route"));
        // Reaching the school's menu page counts as signed in, so the activity finishes with
        // RESULT_OK.
        cl.onPageFinished(web, "http://jwglxt.zua.edu.cn/jwglxt/xtgl/index_initMenu.html");
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
    }

    @Test
    public void browserWarnsBeforePlainHttpAndFetchesWikiPages() throws Exception {
        Stubs.wiki.put("Main", "<h1>校园百科</h1>");
        MainActivity a = Host.start();
        NativeBridge b = Host.bridge(a, "Android");
        assertEquals("", b.openWeb("http://jwglxt.zua.edu.cn/", "教务"));
        Intent it = shadowOf(a).getNextStartedActivity();
        // A plain http address is marked to warn first, and nothing loads until the user confirms.
        assertTrue(it.getBooleanExtra("warn", false));
        WebActivity wa = Robolectric.buildActivity(WebActivity.class, it).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) wa.findViewById(android.R.id.content)).getChildAt(0);
        assertNull(shadowOf(web).getLastLoadedUrl());   // waits for the user
        android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Confirming loads the address unchanged.
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://jwglxt.zua.edu.cn/", shadowOf(web).getLastLoadedUrl());

        android.webkit.WebViewClient cl = shadowOf(web).getWebViewClient();
        // The wiki host is answered in-process: its root serves the Main page, an unknown page
        // gives 404, and other hosts return null so they load normally.
        WebResourceResponse r = cl.shouldInterceptRequest(web, Host.request("https://wiki.campus.example/"));
        assertEquals(200, r.getStatusCode());
        assertEquals("text/html", r.getMimeType());
        assertTrue(new String(r.getData().readAllBytes(), "UTF-8").contains("<h1>校园百科</h1>"));
        assertEquals(404, cl.shouldInterceptRequest(web, Host.request("https://wiki.campus.example/wiki/None")).getStatusCode());
        assertNull(cl.shouldInterceptRequest(web, Host.request("https://jwglxt.zua.edu.cn/")));

        // openUrl hands https links to another app with ACTION_VIEW but starts nothing for an
        // intent: link.
        b.openUrl("https://example.org/a");
        assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
        b.openUrl("intent://x");
        assertNull(shadowOf(a).getNextStartedActivity());
        // openApp refuses packages outside its own list with deny. For a listed package that is
        // not installed, hasApp gives 0 and openApp gives notinstalled.
        assertEquals("deny", b.openApp("com.example.other"));
        assertEquals("0", b.hasApp("com.alibaba.android.rimet"));
        assertEquals("notinstalled", b.openApp("com.alibaba.android.rimet"));
    }
}
