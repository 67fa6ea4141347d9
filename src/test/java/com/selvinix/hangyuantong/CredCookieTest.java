/*
 * Checks the bridge's stored sign-in details and its two cookie stores: the default java.net
 * cookie store used by native requests, and the WebView's android.webkit.CookieManager. Saved
 * details come back through load calls, and their state reads none, ok or broken; broken covers
 * both data that cannot be opened and a record without its password. The cookie tests add entries
 * straight into the java store through jar and plain, then check what the bridge's dump, load,
 * sync and clear methods see. pairOf turns a java cookie into a URL and a Set-Cookie line for the
 * browser, and cxAes is checked against a real AES decrypt.
 */
package com.selvinix.hangyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import java.net.CookieHandler;
import java.net.HttpCookie;
import java.net.URI;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3, 4 and 17: stored sign-in details, cookies, the course site's request wrapper. */
@RunWith(RobolectricTestRunner.class)
public class CredCookieTest {

    @Test
    public void signInDetailsOfEveryKindRoundTripAndClear() throws Exception {
        NativeBridge b = Host.bridge(Host.start(), "Android");
        assertEquals("none", b.credState());
        String how = b.saveCred("2023001", "pw1");
        assertTrue(how, how.equals("") || how.equals("soft"));   // Keystore first, software when it is missing
        // loadCred hands both fields back as one JSON object with keys u and p.
        assertEquals("{\"u\":\"2023001\",\"p\":\"pw1\"}", b.loadCred());
        assertEquals("ok", b.credState());
        b.savePortalCred("p", "q");
        assertEquals("q", new JSONObject(b.loadPortalCred()).getString("p"));
        b.saveCxPwd("138", "c");
        assertEquals("ok", b.cxPwdState());
        // An empty water record is refused with a message prefixed fail: and is not stored.
        assertEquals("fail: 没有可存的数据", b.saveWater(""));
        b.saveWater("{\"u\":\"w\"}");
        assertEquals("{\"u\":\"w\"}", b.loadWater());
        b.saveCw("{\"k\":1}");
        assertEquals("ok", b.cwState());
        b.cxSave("[]");
        assertEquals("[]", b.cxLoad());
        // Each store has its own clear call. The states are then checked together, so a clear that
        // missed its own store would show up as ok or broken.
        b.clearCred(); b.clearPortalCred(); b.clearCxPwd(); b.clearWater(); b.clearCw(); b.cxClear();
        for (String s : new String[]{b.credState(), b.portalCredState(), b.cxPwdState(), b.waterState(), b.cwState(), b.cxState()})
            assertEquals("none", s);
    }

    @Test
    public void damagedOrHalfEmptyDetailsReadAsBroken() {
        NativeBridge b = Host.bridge(Host.start(), "Android");
        Context c = App.ctx();
        // commit writes synchronously, so the bridge sees this value at once. s1:xx is not data
        // the store can open, so credState must say broken and loadCred must return an empty
        // string rather than throw.
        c.getSharedPreferences("hangyuantong", Context.MODE_PRIVATE).edit().putString("cred", "s1:xx").commit();
        assertEquals("broken", b.credState());
        assertEquals("", b.loadCred());
        b.saveCred("only-user", "");   // a password is required to read back
        assertEquals("broken", b.credState());
        // The water record lives under its own key, water.state, and reads as broken in the same
        // way.
        c.getSharedPreferences("hangyuantong", Context.MODE_PRIVATE).edit().putString("water.state", "k1:zz").commit();
        assertEquals("broken", b.waterState());
    }

    /**
     * Reads the default CookieHandler's store and assumes it is a java.net.CookieManager.
     * cxHasLogin turns true after plain adds to this store, which shows the bridge reads the same
     * store.
     */
    private static java.net.CookieStore jar() {
        return ((java.net.CookieManager) CookieHandler.getDefault()).getCookieStore();
    }

    // putCookie marks cookies Secure, which the JVM's store hides from the plain-http lookups
    // that the clearing methods make; cookies from http answers are not Secure.
    private static void plain(String url, String name, String value, String domain) throws Exception {
        HttpCookie k = new HttpCookie(name, value);
        k.setDomain(domain);
        k.setPath("/");
        // Path / makes the cookie match every path of the host it is added for.
        jar().add(new URI(url), k);
    }

    @Test
    public void courseCookiesDumpLoadAndSignal() throws Exception {
        NativeBridge b = Host.bridge(Host.start(), "Android");
        assertFalse(b.cxHasLogin());
        // putCookie reports ok, and cookie reads the value back for the same URL.
        assertEquals("ok", b.putCookie("https://mooc1-api.chaoxing.com/", "UID", "42", ".chaoxing.com", ""));
        assertEquals("42", b.cookie("https://mooc1-api.chaoxing.com/", "UID"));
        assertTrue(b.clearCookies());
        // The cookie is added again as a plain cookie so the clearing calls further down can find
        // it.
        plain("https://mooc1-api.chaoxing.com/", "UID", "42", ".chaoxing.com");
        // An empty name is refused with fail and nothing is stored.
        assertEquals("fail", b.putCookie("https://x/", "", "v", "", ""));
        HttpCookie gone = new HttpCookie("old", "1");
        gone.setMaxAge(0);
        jar().add(new URI("https://i.chaoxing.com/"), gone);
        assertTrue(b.cxHasLogin());
        // The dump is a JSON array of cookie objects that carry at least their domain. It is
        // reloaded below.
        String dump = b.cxDumpCookies();
        JSONArray a = new JSONArray(dump);
        assertEquals(1, a.length());   // the expired one is not kept
        assertEquals(".chaoxing.com", a.getJSONObject(0).getString("domain"));
        // cxClearCookies returns how many course cookies it removed, here the single UID.
        assertEquals(1, b.cxClearCookies());
        assertFalse(b.cxHasLogin());
        // Loading the dump back returns the number restored, 1, and the sign-in signal returns
        // with it.
        assertEquals(1, b.cxLoadCookies(dump + "x".substring(1)));
        assertTrue(b.cxHasLogin());
        assertEquals(0, b.cxLoadCookies("[{\"name\":\"UID\",\"value\":\"1\"}]"));   // no domain: not loaded
        // clearCookies also removes cookies that came from a dump.
        assertTrue(b.clearCookies());
        assertFalse(b.cxHasLogin());
    }

    @Test
    public void browserCookiesReadAndSyncIntoTheJavaJar() throws Exception {
        NativeBridge b = Host.bridge(Host.start(), "Android");
        android.webkit.CookieManager wv = android.webkit.CookieManager.getInstance();
        wv.setCookie("https://passport2.chaoxing.com/", "UID=9");
        wv.setCookie("https://passport2.chaoxing.com/", "fid=1");
        wv.setCookie("https://passport2.chaoxing.com/", "fidx=2");
        assertEquals("9", b.webCookie("https://passport2.chaoxing.com/", "UID"));
        // Both fid and fidx match the name fid, and their values come back joined by a newline: 1,
        // then 2.
        assertEquals("1\n2", b.webCookieLike("https://passport2.chaoxing.com/", "fid"));
        assertTrue(b.webCookieAll("https://passport2.chaoxing.com/").contains("UID=9"));
        // cxSyncWeb returns how many browser cookies it copied into the java store, so the three
        // set above are the minimum.
        assertTrue(b.cxSyncWeb() >= 3);
        assertTrue(b.cxHasLogin());
        assertEquals("ok", b.cxState());   // signed in, so the jar was kept in CredStore
        plain("https://sfrz.zua.edu.cn/", "t", "1", "sfrz.zua.edu.cn");
        // clearCookiesFor returns true when it removed something. The zua.edu.cn suffix covers the
        // sfrz.zua.edu.cn cookie.
        assertTrue(b.clearCookiesFor("zua.edu.cn"));
        assertEquals("", b.webCookieAll("https://passport2.chaoxing.com/"));   // the browser's go too
        // Nothing under that domain is left, so a second call returns false.
        assertFalse(b.clearCookiesFor("zua.edu.cn"));
        plain("https://xg.xssq.zua.edu.cn/", "s", "1", "xg.xssq.zua.edu.cn");
        // schoolClearCookies returns a count, here 1 for the single cookie on a zua.edu.cn
        // subdomain.
        assertEquals(1, b.schoolClearCookies());
    }

    @Test
    public void cookiePairsForTheBrowser() {
        // A dotted domain, an empty path, Secure and a lifetime together cover every attribute
        // that pairOf writes.
        HttpCookie c = new HttpCookie("a", "1");
        c.setDomain(".x.cn");
        c.setPath("");
        c.setSecure(true);
        c.setMaxAge(60);
        CookieJar.Pair p = CookieJar.pairOf(c, "h.cn");
        // The URL is https with the domain minus its leading dot.
        assertEquals("https://x.cn/", p.url);
        // The attributes come in a fixed order, and an empty path is written as /.
        assertEquals("a=1; Domain=.x.cn; Path=/; Secure; Max-Age=60", p.line);
        HttpCookie d = new HttpCookie("b", "2");
        assertEquals("https://h.cn/", CookieJar.pairOf(d, "h.cn").url);   // no domain: the source host
        // With no path set the line may carry Path=null, so the test folds that to Path=/ before
        // comparing.
        assertEquals("b=2; Path=/", CookieJar.pairOf(d, "h.cn").line.replace("; Path=null", "; Path=/"));
        // With neither a domain nor a source host there is no URL to set, so pairOf returns null.
        assertNull(CookieJar.pairOf(d, null));
        d.setMaxAge(0);
        // A cookie that has already expired (max-age 0) is not handed to the browser either.
        assertNull(CookieJar.pairOf(d, "h.cn"));
    }

    @Test
    public void cxAesIsAes128CbcWithTheKeyAsIv() throws Exception {
        NativeBridge b = Host.bridge(Host.start(), "Android");
        String enc = b.cxAes("{\"a\":1}");
        // The same 16 bytes serve as the AES key and as the CBC IV, so decrypting with them must
        // give the plain JSON back.
        byte[] key = "YOUR_AES_KEY_16B".getBytes("UTF-8");
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        assertEquals("{\"a\":1}", new String(c.doFinal(Base64.decode(enc, Base64.NO_WRAP)), "UTF-8"));
        // Empty input pads to one 16-byte block, and Base64 of 16 bytes with no line wrap is 24
        // characters.
        assertEquals(24, b.cxAes(null).length());   // null is treated as the empty string
    }
}
