/*
 * Runs one background pass of the bundled web page in an off-screen WebView when the job scheduler
 * starts this service, then records the outcome and may post a notification. onStartJob first
 * requests the next run, then stops unless the pass is due and MainActivity.alive is false. start
 * builds the WebView, serves app.local requests from the web assets folder, and posts a timeout
 * and a 1.2-second poll on the main-thread handler. The poll, AndroidBg.done, the timeout or a
 * startup error can end the pass through finish, which the finished flag lets run at most once; it
 * hands the result to finishCx or finishWt, tears down the WebView and calls jobFinished.
 */
package com.selvinix.hangyuantong;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** JobScheduler 拉起的后台小 WebView：只在主界面没运行时跑一轮，跑完写栏目+通知。 */
public class AutoJob extends JobService {

    /**
     * Created in start and set to null by destroyWebView; poll checks it for null so a torn-down
     * view is never driven.
     */
    private WebView web;
    private JobParameters params;
    private boolean cx = true;                       // 本次是学习通还是接水
    /**
     * Set by finish or onStopJob and reset in onStartJob; every callback checks it first, so late
     * JS results, polls or timeouts after teardown do nothing.
     */
    private boolean finished = false;
    /**
     * Updated from the i and n fields of each poll result, keeping the previous value when a field
     * is missing; only the timeout message reads them.
     */
    private int progI = 0, progN = 0;                // 学习通进度

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Each tick calls the page's optional bgStep hook and then reads bgState; when bgState is
     * absent the script returns an empty string, which the callback ignores.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (finished || web == null) return;
            try {
                web.evaluateJavascript("(function(){try{if(window.bgStep)window.bgStep();}catch(e){}"
                        + "return (window.bgState&&window.bgState())||'';})()",
                    new ValueCallback<String>() {
                        @Override public void onReceiveValue(String raw) {
                            if (finished) return;
                            // evaluateJavascript hands back a JSON-encoded value, so unquote
                            // removes one layer: a JSON string literal wrapping {"i":2,"n":5}
                            // becomes the text {"i":2,"n":5}.
                            String qs = unquote(raw);
                            if (qs == null || qs.isEmpty()) return;
                            try {
                                JSONObject o = new JSONObject(qs);
                                progI = o.optInt("i", progI);
                                progN = o.optInt("n", progN);
                                // isNull is true both when ok is absent and when it is JSON null,
                                // so a progress state like {"i":2,"n":5} keeps polling, while
                                // {"ok":false,...} or {"ok":true,...} ends the pass with the raw
                                // JSON as the result.
                                if (!o.isNull("ok")) finish("", qs);   // 出结果了，收尾
                            } catch (Throwable ignored) {}
                        }
                    });
            } catch (Throwable ignored) {}
            // The poll reposts itself whatever the callback does; the chain stops only when finish
            // or onStopJob removes it, or when the check at the top returns before reposting.
            ui.postDelayed(this, 1200);
        }
    };
    /**
     * Ends the pass with a null result, so the finish handlers use this word as the error text;
     * for cx with progI 4 and progN 10 the word is 没查完 4/10.
     */
    private final Runnable timeout = new Runnable() {
        @Override public void run() {
            if (finished) return;
            String word;
            if (cx) word = progN > 0 ? ("没查完 " + progI + "/" + progN) : "没查完（等太久）";
            else word = "没跑完（等太久）";
            finish(word, null);
        }
    };

    /**
     * Wall-clock limits for one pass, posted by start: 8*60*1000 = 480000 ms and 9*60*1000 =
     * 540000 ms.
     */
    private static final long TIMEOUT_CX = 8 * 60 * 1000L;   // 学习通：8 分钟
    private static final long TIMEOUT_WT = 9 * 60 * 1000L;   // 接水：9 分钟

    /**
     * The next run is requested before the due and alive checks, so it is asked for even when this
     * run is skipped; once wt is done for the day the delay is 6 * 3600_000 = 21600000 ms.
     * Returning true means work continues asynchronously and finish later calls jobFinished; the
     * skip paths call jobFinished and return false.
     */
    @Override
    public boolean onStartJob(JobParameters p) {
        params = p;
        // JOB_CX and JOB_CX_NOW run cx and every other id runs wt. The two _NOW ids call
        // Auto.ensure instead of scheduling a single next run.
        cx = p.getJobId() == Auto.JOB_CX || p.getJobId() == Auto.JOB_CX_NOW;
        boolean boot = p.getJobId() == Auto.JOB_CX_NOW || p.getJobId() == Auto.JOB_WT_NOW;
        finished = false;
        // 无论这次成败，先把下一次排好
        if (boot) Auto.ensure(this);
        else if (cx) Auto.scheduleNextCx(this, Auto.cxDelay(this));
        else Auto.scheduleNextWt(this, Auto.wtDoneToday(this) ? 6 * 3600_000L : Auto.wtDelay(this));
        // 学习通看开关，接水看是否到点——不满足就不开 WebView
        boolean due = cx ? Auto.cxOn(this) : Auto.wtDue(this);
        if (!due) { jobFinished(p, false); return false; }
        // 主界面在运行时不跑
        if (MainActivity.alive) { jobFinished(p, false); return false; }
        start();
        return true;   // 异步干活，finish 里 jobFinished
    }

    /**
     * Called when the system stops the job early; setting finished and clearing every handler
     * callback stops poll and timeout, and no result is recorded for this pass. Returning false
     * asks the scheduler not to retry this job.
     */
    @Override
    public boolean onStopJob(JobParameters p) {
        finished = true;
        try { ui.removeCallbacksAndMessages(null); } catch (Throwable ignored) {}
        destroyWebView();
        return false;  // 别重排
    }

    /**
     * Any exception while building or loading the WebView ends the pass through finish with the
     * exception message as the word, so jobFinished is still reported.
     */
    private void start() {
        try {
            web = new WebView(this);
            web.setBackgroundColor(0);
            // true also waives the priority while not visible.
            if (Build.VERSION.SDK_INT >= 26) web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_WAIVED, true);
            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setCacheMode(WebSettings.LOAD_DEFAULT);
            // Appends MainActivity.UA_TAG to the default user agent string.
            s.setUserAgentString(s.getUserAgentString() + MainActivity.UA_TAG);
            s.setAllowFileAccess(false);
            s.setAllowContentAccess(false);

            // 复用主界面的桥，另加后台结果回传
            web.addJavascriptInterface(new NativeBridge(web), "Android");
            web.addJavascriptInterface(new BgBridge(this), "AndroidBg");

            web.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    // Only the host app.local is served from assets; returning null lets every
                    // other request load as usual.
                    if (!"app.local".equals(request.getUrl().getHost())) return null;
                    String path = request.getUrl().getPath();
                    if (path == null || path.equals("/")) path = "/index.html";
                    try {
                        InputStream in = getAssets().open("web" + path);
                        return new WebResourceResponse(mimeOf(path), charsetOf(path), in);
                    } catch (IOException e) {
                        // A missing asset gets an explicit 404 response; returning null instead
                        // would let the WebView try to load the address itself.
                        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null,
                                new ByteArrayInputStream(("404 " + path).getBytes()));
                    }
                }
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning true cancels any navigation that would leave app.local.
                    return !"app.local".equals(request.getUrl().getHost());
                }
            });

            // The timeout and the first poll are posted before loadUrl; until the page defines
            // bgState, each poll just gets an empty result.
            ui.postDelayed(timeout, cx ? TIMEOUT_CX : TIMEOUT_WT);
            ui.postDelayed(poll, 1200);
            // The query passes bg=1 and the job kind, cx or wt, to the page.
            web.loadUrl("https://app.local/index.html?bg=1&job=" + (cx ? "cx" : "wt"));
        } catch (Throwable e) {
            finish("后台页面起不来（" + e.getMessage() + "）", null);
        }
    }

    /** JS 用 AndroidBg.done(json) 把结果送回，在主线程收尾。 */
    void done(final String json) {
        // JavascriptInterface methods run on a WebView background thread, so the result is moved
        // to the main looper, where all other state changes happen.
        ui.post(new Runnable() { @Override public void run() {
            if (finished) return;
            finish("", json);
        } });
    }

    /**
     * The first caller wins. An empty or unparsable result becomes null, which both handlers treat
     * as failure, with wordOverride as the error text. Teardown and jobFinished still run if a
     * handler throws.
     */
    private void finish(String wordOverride, String resultJson) {
        if (finished) return;
        finished = true;
        try { ui.removeCallbacks(timeout); ui.removeCallbacks(poll); } catch (Throwable ignored) {}
        JSONObject r = null;
        if (resultJson != null && !resultJson.isEmpty()) {
            try { r = new JSONObject(resultJson); } catch (Throwable ignored) {}
        }
        try {
            if (cx) finishCx(r, wordOverride); else finishWt(r, wordOverride);
        } catch (Throwable ignored) {}
        destroyWebView();
        try { jobFinished(params, false); } catch (Throwable ignored) {}
    }

    /**
     * Builds the extra fields merged into a wt history entry: d and c always, b and a only when
     * non-negative (finishWt uses -1 for unknown), r only when positive; (3,-1,-1,5,0) gives
     * {"d":3,"c":5}.
     */
    private static JSONObject wtExtra(int done, int before, int after, int cap, int rem) {
        JSONObject e = new JSONObject();
        try {
            e.put("d", done);
            if (before >= 0) e.put("b", before);
            if (after >= 0) e.put("a", after);
            e.put("c", cap);
            if (rem > 0) e.put("r", rem);
        } catch (Throwable ignored) {}
        return e;
    }
    /**
     * Trims, then cuts to n characters plus an ellipsis; brief("abcdef", 4) gives abcd… and null
     * gives an empty string.
     */
    private static String brief(String s, int n) {
        if (s == null) return "";
        s = s.trim(); return s.length() > n ? s.substring(0, n) + "…" : s;
    }

    /**
     * Builds a history record with t in epoch seconds, k, ok and w, then copies every key of extra
     * on top, so an extra key named t, k, ok or w would replace the base field.
     */
    private void hist(String kind, boolean ok, String word, JSONObject extra) {
        try {
            JSONObject e = new JSONObject();
            e.put("t", System.currentTimeMillis() / 1000L);
            e.put("k", kind);
            e.put("ok", ok);
            e.put("w", word == null ? "" : word);
            if (extra != null) {
                for (Iterator<String> it = extra.keys(); it.hasNext();) {
                    String k = it.next(); e.put(k, extra.opt(k));
                }
            }
            Auto.histAdd(this, e);
        } catch (Throwable ignored) {}
    }

    // ===== 学习通：收尾（成功判定 + 鉴权告警去重与阈值）=====
    private void finishCx(JSONObject r, String wordOverride) {
        long now = System.currentTimeMillis() / 1000L;
        boolean ok = r != null && r.optBoolean("ok");
        if (!ok) {
            // The result's error field wins; a null result falls back to the word passed to
            // finish, such as the timeout text.
            String err = r == null ? wordOverride : r.optString("error", wordOverride);
            if (err == null || err.isEmpty()) err = "这次没查成";
            boolean auth = r != null && "auth".equals(r.optString("kind", ""));
            // Auth failures notify at most once per calendar day, tracked as yyyyMMdd in
            // cxAuthDay; cxFails is reset so this failure does not also count toward the
            // three-failure notice.
            if (auth) {
                String day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
                if (!day.equals(Auto.prefs(this).getString("cxAuthDay", ""))) {
                    Auto.prefs(this).edit().putString("cxAuthDay", day).apply();
                    Auto.tell(this, Auto.ID_NEW, "学习通登录过期", "打开应用连一次，之后照常自动检查", "exams");
                }
                Auto.prefs(this).edit().putInt("cxFails", 0).putLong("cxTry", now).putString("cxWord", "登录过期").apply();
                hist("cx", false, "登录过期", null);
                return;
            }
            // cxFails is reset by success and auth failures, so it counts consecutive other
            // failures; on the third it goes back to 0 and a notice is posted, so steady failures
            // notify every third run.
            int fails = Auto.prefs(this).getInt("cxFails", 0) + 1;
            String fw = brief(err, 12);
            Auto.prefs(this).edit().putInt("cxFails", fails).putLong("cxTry", now).putString("cxWord", fw).apply();
            hist("cx", false, fw, null);
            if (fails >= 3) {
                Auto.prefs(this).edit().putInt("cxFails", 0).apply();
                Auto.tell(this, Auto.ID_NEW, "学习通未连上", "连续几次失败，多半是登录过期，打开应用重新连一次。", "exams");
            }
            return;
        }
        int fresh = r.optInt("fresh", 0), total = r.optInt("total", 0),
            seeded = r.optInt("seeded", 0), missed = r.optInt("missed", 0);
        String first = r.optString("first", ""), course = r.optString("course", "");
        String word;
        // The first matching count picks the word, in the order seeded, fresh, missed, total;
        // seeded 2 with fresh 1 reads 首次记录 2 项.
        if (seeded > 0)       word = "首次记录 " + seeded + " 项";
        else if (fresh > 0)   word = "新增 " + fresh + " 项";
        else if (missed > 0)  word = missed + " 门未查全";
        else if (total > 0)   word = "无新增";
        else                  word = "无待办";
        Auto.prefs(this).edit().putInt("cxFails", 0).putLong("cxLast", now).putLong("cxTry", now).putString("cxWord", word).apply();
        try {
            JSONObject ce = new JSONObject(); ce.put("n", fresh); ce.put("m", missed); ce.put("tot", total);
            hist("cx", true, word, ce);
        } catch (Throwable ig) {
            hist("cx", true, word, null);
        }
        // Only new items notify; the text is course · first when course is non-empty, otherwise
        // first alone.
        if (fresh > 0) {
            String line = !course.isEmpty() ? (course + " · " + first) : first;
            Auto.tell(this, Auto.ID_NEW, fresh == 1 ? "学习通新增 1 项" : ("学习通新增 " + fresh + " 项"), line, "exams");
        }
    }

    // ===== 接水：收尾 =====
    private void finishWt(JSONObject r, String wordOverride) {
        long now = System.currentTimeMillis() / 1000L;
        boolean ok = r != null && r.optBoolean("ok");
        String skip = r == null ? "" : r.optString("skip", "");
        // A terms skip only updates the status word: no attempt, history entry or extra scheduling
        // is recorded.
        if (r != null && "terms".equals(skip)) {   // 还没同意风险说明：不记尝试
            Auto.prefs(this).edit().putString("wtWord", "还没同意风险说明，没跑").apply();
            return;
        }
        if (!ok) {
            String err = r == null ? wordOverride : r.optString("error", wordOverride);
            if (err == null || err.isEmpty()) err = "没跑成";
            // Auth failures notify at most once per day through wtAuthDay, but unlike cx they
            // still count as a tried attempt below.
            if ("auth".equals(r == null ? "" : r.optString("kind", ""))) {
                String day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date());
                if (!day.equals(Auto.prefs(this).getString("wtAuthDay", ""))) {
                    Auto.prefs(this).edit().putString("wtAuthDay", day).apply();
                    Auto.tell(this, Auto.ID_NEW, "积分账号登录过期", "打开「接水」页重新连一次，之后照常自动做", "campus");
                }
            }
            Auto.wtTried(this);   // 失败记一次尝试
            Auto.prefs(this).edit().putString("wtWord", "未跑成").apply();
            hist("wt", false, "auth".equals(r == null ? "" : r.optString("kind", "")) ? "登录过期" : "未跑成：" + brief(err, 14), null);
            return;
        }
        // With no tasks late in the day, the day is marked done and the next run is set 6 hours
        // out; otherwise the run is recorded and the quiet delay is used. Both call scheduleNextWt
        // again after the call made in onStartJob.
        if (r.optBoolean("none", false)) {   // 这次没任务：深夜算今天做完，白天稍后再看
            if (Auto.wtLateNow()) {
                Auto.wtMarkDone(this);
                Auto.prefs(this).edit().putString("wtWord", "无可做任务").apply();
                hist("wt", true, "无可做任务", null);
                Auto.scheduleNextWt(this, 6 * 3600_000L);
            } else {
                Auto.wtMarkRun(this);
                Auto.prefs(this).edit().putLong("wtLast", now).putString("wtWord", "暂时没任务").apply();
                hist("wt", true, "暂时没任务", null);
                Auto.scheduleNextWt(this, Auto.wtQuietDelay());
            }
            return;
        }
        // before and after default to -1, so a missing score can be told apart from a score of 0.
        int done = r.optInt("done", 0), before = r.optInt("before", -1), after = r.optInt("after", -1),
            cap = r.optInt("cap", 0), rem = r.optInt("rest", 0);
        String word = done + " 次";
        // done 3, before 120 and after 135 give 3 次 · +15 分; for a drop the minus sign comes from
        // the number itself.
        if (before >= 0 && after >= 0) {
            int gain = after - before;
            word += " · " + (gain >= 0 ? "+" : "") + gain + " 分";
        }
        // Remaining items plus an error count as a tried attempt, with no further scheduling here;
        // remaining items without an error record a run and schedule the retry delay.
        if (rem > 0) {
            // 中途报错：记一次尝试
            if (r.has("error") && !r.optString("error", "").isEmpty()) {
                Auto.wtTried(this);
                Auto.prefs(this).edit().putLong("wtLast", now).putString("wtWord", "中途出错：" + brief(r.optString("error", ""), 14)).apply();
                hist("wt", false, "中途出错：" + brief(r.optString("error", ""), 14), wtExtra(done, before, after, cap, rem));
            } else {               // 还有剩余：稍后再跑
                Auto.wtMarkRun(this);
                Auto.prefs(this).edit().putLong("wtLast", now).putString("wtWord", word + " · 还剩 " + rem + " 项").apply();
                hist("wt", true, "还剩 " + rem + " 项", wtExtra(done, before, after, cap, rem));
                Auto.scheduleNextWt(this, Auto.wtRetryDelay());
            }
            return;
        }
        Auto.wtMarkDone(this);     // 全部做完
        Auto.prefs(this).edit().putString("wtWord", word).apply();
        hist("wt", true, "已完成", wtExtra(done, before, after, cap, 0));
        Auto.scheduleNextWt(this, 6 * 3600_000L);
        // 有提交次数才通知；分数确有增加时带上增量和当前分
        if (done > 0) {
            if (before >= 0 && after >= 0) {
                int gain = after - before;
                if (gain > 0) word = "提交 " + done + " 次 · +" + gain + " 分 · 当前 " + after;
            }
            Auto.tell(this, Auto.ID_NEW, "积分任务已完成", word, "campus");
        }
    }

    /**
     * Loads about:blank to unload the page before destroy; the field is set to null even if
     * destroy throws, so poll then sees null.
     */
    private void destroyWebView() {
        try { if (web != null) { web.stopLoading(); web.loadUrl("about:blank"); web.destroy(); } } catch (Throwable ignored) {}
        web = null;
    }

    /**
     * Maps the file extension, ignoring case, to a MIME type; unknown extensions fall back to
     * application/octet-stream.
     */
    private static String mimeOf(String p) {
        String l = p.toLowerCase();
        if (l.endsWith(".html") || l.endsWith(".htm")) return "text/html";
        if (l.endsWith(".js")) return "application/javascript";
        if (l.endsWith(".css")) return "text/css";
        if (l.endsWith(".png")) return "image/png";
        if (l.endsWith(".svg")) return "image/svg+xml";
        if (l.endsWith(".json") || l.endsWith(".webmanifest")) return "application/json";
        return "application/octet-stream";
    }
    /**
     * Text-like types get utf-8; binary types such as image/png get a null charset.
     */
    private static String charsetOf(String p) {
        String m = mimeOf(p);
        return (m.startsWith("text/") || m.equals("application/javascript") || m.equals("application/json")) ? "utf-8" : null;
    }

    /** evaluateJavascript 的回调值是 JSON 转义过的字符串字面量（含引号），解一层拿真串。 */
    private static String unquote(String raw) {
        // Wrapping raw in brackets lets JSONArray parse any JSON value: a string comes back
        // unescaped, a number or object comes back as its text, and the literal null or a parse
        // error gives null.
        if (raw == null) return null;
        if (raw.equals("null")) return null;
        try {
            JSONArray a = new JSONArray("[" + raw + "]");
            return a.optString(0, "");
        } catch (Throwable e) { return null; }
    }

    /** 给 addJavascriptInterface: done(json) 回结果。 */
    public static class BgBridge {
        /**
         * Exposed to the page as AndroidBg; done only forwards the JSON to the service, which
         * moves it to the main thread.
         */
        private final AutoJob svc;
        BgBridge(AutoJob s) { svc = s; }
        @JavascriptInterface
        public void done(String json) { svc.done(json); }
    }
}
