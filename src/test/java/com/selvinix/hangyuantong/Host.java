package com.selvinix.hangyuantong;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;

/** Test helpers: the running MainActivity's WebView and waiting for what reaches it. */
final class Host {
    private Host() {}

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView web(android.app.Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static <T> T bridge(android.app.Activity a, String name) {
        @SuppressWarnings("unchecked") T t = (T) shadowOf(web(a)).getJavascriptInterface(name);
        return t;
    }

    /** Runs the main looper until the last script sent to the page contains {@code part}. */
    static String await(WebView w, String part) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(w).getLastEvaluatedJavascript();
            if (js != null && js.contains(part)) return js;
            Thread.sleep(20);
        }
        throw new AssertionError("page never got " + part + "; last: " + shadowOf(w).getLastEvaluatedJavascript());
    }

    /** The JSON string argument of window.fn(id, "…") as the page receives it. */
    static org.json.JSONObject arg(String js) throws Exception {
        int q = js.indexOf('"') - 1;
        return new org.json.JSONObject(new org.json.JSONArray("[" + js.substring(q + 1, js.lastIndexOf(')')) + "]").getString(0));
    }

    /** A GET request as the WebView would hand it to a WebViewClient. */
    static android.webkit.WebResourceRequest request(final String url) {
        return new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() {
                return java.util.Collections.singletonMap("Accept", "text/html");
            }
        };
    }
}
