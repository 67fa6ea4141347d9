/*
 * Exposes Auto's state, settings and scheduling to a WebView page as JavaScript-callable methods,
 * passing the held Activity as context. Each method turns any exception into a string, so no
 * exception reaches the page. state returns JSON; apply and runNow return "" on success or a
 * message; openBattery runs PowerJump.open on the UI thread and hands back its string.
 */
package com.selvinix.hangyuantong;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AutoBridge {
    private final Activity act;

    public AutoBridge(Activity a) {
        this.act = a;
    }

    @JavascriptInterface
    public String state() {
        try {
            return Auto.state(act);
        } catch (Throwable t) {
            // avail false marks a failure here, unlike Auto.state's own fallback, which reports
            // true.
            return "{\"avail\":false}";
        }
    }

    @JavascriptInterface
    public String apply(String jsonIn) {
        try {
            return Auto.apply(act, jsonIn);
        } catch (Throwable t) {
            return "\u6ca1\u80fd\u6392\u4e0a\uff08" + t.getMessage() + "\uff09";
        }
    }

    @JavascriptInterface
    public String runNow(String kind) {
        try {
            return Auto.runNow(act, kind);
        } catch (Throwable t) {
            return "\u6ca1\u80fd\u6392\u4e0a\uff08" + t.getMessage() + "\uff09";
        }
    }

    // Runs on the UI thread and waits up to 1.5 s for the result.
    @JavascriptInterface
    public String openBattery() {
        // WebView calls these methods off the UI thread, so the work is posted there, and a
        // one-slot array lets the Runnable hand back its result.
        final String[] result = new String[]{""};
        final CountDownLatch latch = new CountDownLatch(1);
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = PowerJump.open(act);
                } catch (Throwable ignore) {
                    result[0] = "";
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            // On timeout the current value, usually "", is returned while the posted task may
            // still run later.
            latch.await(1500, TimeUnit.MILLISECONDS);
        } catch (Throwable ignore) {}
        return result[0];
    }
}
