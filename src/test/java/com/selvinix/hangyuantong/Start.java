package com.selvinix.hangyuantong;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app in its host (Robolectric) from MainActivity and prints what it loaded. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView w = shadowOf(web(a));
        System.out.println("loaded: " + w.getLastLoadedUrl());
        // A name that was not registered gives null here, so getClass() throws and the test fails.
        for (String n : new String[]{"Android", "AndroidUpdate", "AndroidRemind", "AndroidAuto", "AndroidNfc"})
            System.out.println("bridge " + n + ": " + w.getJavascriptInterface(n).getClass().getSimpleName());
        assertEquals("https://app.local/index.html", w.getLastLoadedUrl());
    }

    static WebView web(MainActivity a) {
        // Takes the first child of the content frame as the WebView. The cast fails if the
        // activity sets anything else as its first content view.
        return (WebView) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }
}
