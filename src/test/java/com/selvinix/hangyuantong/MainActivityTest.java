package com.selvinix.hangyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Job 1: opening the app, its links and the page's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Builds a fresh activity for the intent and returns the URL its WebView loaded.
     */
    private static String loaded(Intent it) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class, it).setup().get();
        return shadowOf(Host.web(a)).getLastLoadedUrl();
    }

    @Test
    public void startLinksReachTheFirstPageFiltered() {
        // The page value keeps only lower-case letters here: Ab-cd loses the A and the dash and
        // becomes p=bcd.
        assertEquals("https://app.local/index.html?p=bcd",
                loaded(new Intent().putExtra(MainActivity.EXTRA_PAGE, "Ab-cd")));
        Intent tag = new Intent(Intent.ACTION_VIEW, Uri.parse("hyt://water?did=a%27b%22c_1.2:3"))
                .putExtra(NfcAdapter.EXTRA_TAG, (android.os.Parcelable) null);
        // Quotes are dropped from did, while letters, digits, _, . and : survive, and the colon is
        // then percent-encoded as %3A. nfc=1 is added because the intent holds an NFC tag extra,
        // even a null one.
        assertEquals("https://app.local/index.html?did=abc_1.2%3A3&nfc=1", loaded(tag));
        // A water link may carry the id as its path instead of a did query, and without a tag
        // extra no nfc flag is added.
        assertEquals("https://app.local/index.html?did=D7",
                loaded(new Intent(Intent.ACTION_VIEW, Uri.parse("hyt://water/D7"))));
        // The pair code loses its dash, is cut to 12 characters and is upper-cased:
        // ab12cdefghijklmn becomes AB12CDEFGHIJ.
        assertEquals("https://app.local/index.html?pair=AB12CDEFGHIJ",
                loaded(new Intent(Intent.ACTION_VIEW, Uri.parse("hyt://pair?c=ab-12cdefghijklmn"))));
        // Another scheme or host brings nothing along.
        assertEquals("https://app.local/index.html",
                loaded(new Intent(Intent.ACTION_VIEW, Uri.parse("https://water?did=x"))));
    }

    @Test
    public void laterLinksAndResultsReachTheOpenPage() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView w = shadowOf(Host.web(c.get()));
        // On a running activity the same links become guarded calls on page functions, so a page
        // that lacks those functions ignores them.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hyt://water/W9")));
        assertEquals("window.__hytWater&&window.__hytWater('W9',false)", w.getLastEvaluatedJavascript());
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hyt://pair/x1")));
        // The pair code is upper-cased here as well.
        assertEquals("window.__hytPair&&window.__hytPair('X1')", w.getLastEvaluatedJavascript());
        c.newIntent(new Intent().putExtra("hyt_page", "exams"));
        assertEquals("window.__hytPage&&window.__hytPage('exams')", w.getLastEvaluatedJavascript());
        // The web sign-in result reaches __eamsWeb as 1 for RESULT_OK and 0 for a cancel.
        c.get().onActivityResult(MainActivity.REQ_EAMS_LOGIN, Activity.RESULT_OK, null);
        assertEquals("window.__eamsWeb&&window.__eamsWeb(1)", w.getLastEvaluatedJavascript());
        c.get().onActivityResult(MainActivity.REQ_EAMS_LOGIN, Activity.RESULT_CANCELED, null);
        assertEquals("window.__eamsWeb&&window.__eamsWeb(0)", w.getLastEvaluatedJavascript());
    }

    @Test
    public void pageServedFromAssetsAndOtherHostsBlocked() throws Exception {
        MainActivity a = Host.start();
        WebView web = Host.web(a);
        android.webkit.WebViewClient cl = shadowOf(web).getWebViewClient();
        // Requests to app.local are answered from the app's assets, with a 404 for a missing file.
        android.webkit.WebResourceResponse r = cl.shouldInterceptRequest(web, Host.request("https://app.local/"));
        assertEquals("text/html", r.getMimeType());
        String html = new String(r.getData().readAllBytes(), "UTF-8");
        assertTrue(html.contains("window.__nativeDone"));
        assertEquals(404, cl.shouldInterceptRequest(web, Host.request("https://app.local/nope.js")).getStatusCode());
        // Other hosts get null, so the WebView would fetch them itself, but navigating the page to
        // them is refused by returning true. Navigation within app.local goes ahead.
        assertNull(cl.shouldInterceptRequest(web, Host.request("https://example.org/")));
        assertTrue(cl.shouldOverrideUrlLoading(web, Host.request("https://example.org/")));
        assertFalse(cl.shouldOverrideUrlLoading(web, Host.request("https://app.local/index.html?p=rooms")));
    }

    @Test
    public void backAsksThePageAndThemeFollowsTheSystem() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowWebView w = shadowOf(Host.web(c.get()));
        // Back is handed to the page's appBack, and its result is returned as '1' or '0'.
        c.get().onBackPressed();
        assertEquals("(window.appBack && window.appBack()) ? '1' : '0'", w.getLastEvaluatedJavascript());
        Configuration night = new Configuration(c.get().getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL;
        // Switching to night mode makes the page resync its theme, sets the dark status bar colour
        // and makes dark() report true.
        c.get().getResources().getConfiguration().setTo(night);
        c.get().onConfigurationChanged(night);
        assertEquals("typeof hytThemeSync === 'function' && hytThemeSync()", w.getLastEvaluatedJavascript());
        assertEquals(0xff0b1322, c.get().getWindow().getStatusBarColor());
        assertTrue(((NativeBridge) w.getJavascriptInterface("Android")).dark());
    }

    @Test
    public void cameraRequestAsksForThePermissionThenGrantsVideoOnly() {
        MainActivity a = Host.start();
        final String[] granted = {null};
        PermissionRequest req = new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://app.local"); }
            @Override public String[] getResources() {
                return new String[]{RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE};
            }
            @Override public void grant(String[] r) { granted[0] = String.join(",", r); }
            @Override public void deny() { granted[0] = "denied"; }
        };
        // The page asks for both audio and video, and nothing is granted until the camera
        // permission is answered.
        shadowOf(Host.web(a)).getWebChromeClient().onPermissionRequest(req);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(granted[0]);
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // Once the camera is granted, only video capture is passed on to the page; the audio it
        // also asked for is left out.
        a.onRequestPermissionsResult(61, new String[]{Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, granted[0]);
    }
}
