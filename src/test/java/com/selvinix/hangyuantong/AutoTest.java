package com.selvinix.hangyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import java.net.CookieHandler;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Stubs;

/** Job 8: background checks, and the rules of Auto and AutoJob. */
@RunWith(RobolectricTestRunner.class)
public class AutoTest {

    private Application app;

    @BeforeClass public static void up() throws Exception { Stubs.start(); }

    @Before public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity.alive = false;
    }

    private static SharedPreferences prefs() { return Auto.prefs(RuntimeEnvironment.getApplication()); }

    /** Starts AutoJob for a job id; returns its background WebView (null when it did not run). */
    private AutoJob job;
    private WebView run(int id) throws Exception {
        job = Robolectric.buildService(AutoJob.class).create().get();
        job.onStartJob(new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null));
        java.lang.reflect.Field f = AutoJob.class.getDeclaredField("web");
        f.setAccessible(true);
        return (WebView) f.get(job);
    }

    private void report(WebView w, String json) {
        ((AutoJob.BgBridge) shadowOf(w).getJavascriptInterface("AndroidBg")).done(json);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastNotice() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification n = shadowOf(nm).getNotification(Auto.ID_NEW);
        return n == null ? null : n.extras.getString("android.title") + "|" + n.extras.getString("android.text");
    }

    @Test
    public void bridgeTurnsChecksOnAndSchedulesThem() throws Exception {
        AutoBridge b = new AutoBridge(Robolectric.buildActivity(MainActivity.class).create().get());
        assertTrue(b.runNow("cx").startsWith("先把"));   // off: not queued
        assertEquals("", b.apply("{\"cxOn\":true,\"cxMin\":90,\"wtOn\":true}"));
        JSONObject s = new JSONObject(b.state());
        assertTrue(s.getBoolean("cxOn"));
        assertEquals(120, s.getInt("cxMin"));   // 90 is not offered
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(3, js.getAllPendingJobs().size());
        long next = prefs().getLong("cxNext", 0);
        prefs().edit().putLong("cxNext", 1).commit();
        assertEquals("", b.apply("{\"cxOn\":true,\"cxMin\":120}"));   // nothing changed: no reschedule
        assertEquals(1, prefs().getLong("cxNext", 0));
        assertEquals("", b.apply("{\"cxMin\":240}"));
        assertTrue(prefs().getLong("cxNext", 0) >= next);
        assertEquals("", b.runNow("wt"));
        assertTrue(js.getPendingJob(Auto.JOB_WT_NOW) != null);
        assertTrue(new JSONObject(new NativeBridge(new WebView(app)).permState()).getBoolean("jobCx"));
        assertEquals("找到航院通，选「不优化」", b.openBattery());   // PowerJump's general fallback
    }

    @Test
    public void courseCheckRunsThePageAndRecordsWhatItFound() throws Exception {
        Stubs.course.account("13900000001", "cxpw");
        Stubs.course.addWork("13900000001", "实验一", "数据结构");
        Stubs.course.addWork("13900000001", "作业二", "高数");
        // Signed in once in the app; the page saves the cookies.
        MainActivity m = Host.start();
        NativeBridge s = Host.bridge(m, "Android");
        s.req(1, "POST", "https://mooc1-api.chaoxing.com/login", "uname=13900000001&password=cxpw", "");
        Host.await(Host.web(m), "__nativeDone(1,");
        s.cxSave(s.cxDumpCookies());
        MainActivity.alive = false;
        CookieHandler.setDefault(null);   // a fresh process has no cookie handler yet
        Auto.apply(app, "{\"cxOn\":true}");
        WebView w = run(Auto.JOB_CX);
        assertEquals("https://app.local/index.html?bg=1&job=cx", shadowOf(w).getLastLoadedUrl());
        // What the bg page's cxCheck does: restore the saved cookies, then read the to-do list.
        NativeBridge a = (NativeBridge) shadowOf(w).getJavascriptInterface("Android");
        assertFalse(a.cxHasLogin());
        assertEquals(1, a.cxLoadCookies(a.cxLoad()));
        assertTrue(a.cxHasLogin());
        a.req2(2, "GET", "https://mooc1-api.chaoxing.com/work/todo", "", "", "{\"Accept\":\"application/json\"}");
        JSONObject todo = Host.arg(Host.await(w, "__nativeDone(2,"));
        assertEquals(200, todo.getInt("status"));
        int n = new JSONObject(todo.getString("body")).getJSONArray("items").length();
        // The page's bgState answers AutoJob's next poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue(
                JSONObject.quote("{\"i\":1,\"n\":1,\"ok\":true,\"seeded\":" + n + ",\"total\":" + n + "}"));
        assertEquals("首次记录 2 项", prefs().getString("cxWord", ""));
        assertNull(lastNotice());

        Stubs.course.addWork("13900000001", "测验三", "英语");
        w = run(Auto.JOB_CX);
        report(w, "{\"ok\":true,\"fresh\":1,\"total\":3,\"first\":\"测验三\",\"course\":\"英语\"}");
        assertEquals("新增 1 项", prefs().getString("cxWord", ""));
        assertEquals("学习通新增 1 项|英语 · 测验三", lastNotice());
        assertEquals("新增 1 项", Auto.hist(app).getJSONObject(0).getString("w"));
        assertTrue(shadowOf(job).getIsJobFinished());
    }

    @Test
    public void courseFailuresNoticeOnceADayOrEveryThirdTime() throws Exception {
        Auto.apply(app, "{\"cxOn\":true}");
        report(run(Auto.JOB_CX), "{\"ok\":false,\"kind\":\"auth\"}");
        assertEquals("学习通登录过期|打开应用连一次，之后照常自动检查", lastNotice());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        report(run(Auto.JOB_CX), "{\"ok\":false,\"kind\":\"auth\"}");
        assertNull(lastNotice());   // once a day
        report(run(Auto.JOB_CX), "{\"ok\":false,\"error\":\"学习通回了 500 服务器内部错误\"}");
        assertEquals("学习通回了 500 服务…", prefs().getString("cxWord", ""));
        report(run(Auto.JOB_CX), "{\"ok\":false}");
        assertNull(lastNotice());
        run(Auto.JOB_CX);   // this time the page never reports
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(8));
        assertEquals("没查完（等太久）", prefs().getString("cxWord", ""));
        assertEquals("学习通未连上|连续几次失败，多半是登录过期，打开应用重新连一次。", lastNotice());
        assertEquals(0, prefs().getInt("cxFails", -1));
    }

    private static JSONObject call(NativeBridge a, WebView w, int id, String m, String url, String body, String h)
            throws Exception {
        a.req2(id, m, url, body, "", h);
        return Host.arg(Host.await(w, "__nativeDone(" + id + ","));
    }

    @Test
    public void pointsRunDoesTheTasksWithTheStoredAccount() throws Exception {
        Stubs.points.account("w1", "wpw", 100, 50, 10, 5);
        Auto.apply(app, "{\"wtOn\":true}");
        WebView w = run(Auto.JOB_WT);
        assertEquals("https://app.local/index.html?bg=1&job=wt", shadowOf(w).getLastLoadedUrl());
        // What the page does, with the account it stored.
        NativeBridge a = (NativeBridge) shadowOf(w).getJavascriptInterface("Android");
        CredStore.saveWater("{\"u\":\"w1\",\"p\":\"wpw\",\"api\":\"https://points.campus.example/api\"}");
        JSONObject acc = new JSONObject(a.loadWater());
        String api = acc.getString("api"), json = "{\"Content-Type\":\"application/json\"}";
        assertEquals(401, call(a, w, 1, "POST", api + "/login", "{\"u\":\"w1\",\"p\":\"bad\"}", json).getInt("status"));
        String tok = new JSONObject(call(a, w, 2, "POST", api + "/login",
                new JSONObject().put("u", acc.get("u")).put("p", acc.get("p")).toString(), json).getString("body")).getString("token");
        String h = "{\"Content-Type\":\"application/json\",\"Authorization\":\"Bearer " + tok + "\"}";
        JSONObject before = new JSONObject(call(a, w, 3, "GET", api + "/tasks", "", h).getString("body"));
        int n = before.getJSONArray("tasks").length();
        for (int i = 0; i < n; i++)
            call(a, w, 10 + i, "POST", api + "/submit", "{\"id\":" + before.getJSONArray("tasks").getJSONObject(i).get("id") + "}", h);
        JSONObject after = new JSONObject(call(a, w, 4, "GET", api + "/tasks", "", h).getString("body"));
        report(w, new JSONObject().put("ok", true).put("done", n).put("before", before.getInt("points"))
                .put("after", after.getInt("points")).put("cap", after.getInt("cap"))
                .put("rest", after.getJSONArray("tasks").length()).toString());
        assertEquals("2 次 · +15 分", prefs().getString("wtWord", ""));
        assertTrue(Auto.wtDoneToday(app));
    }

    @Test
    public void pointsRunRecordsScoreRestAndTermsAndBacksOff() throws Exception {
        Auto.apply(app, "{\"wtOn\":true}");
        report(run(Auto.JOB_WT), "{\"ok\":false,\"skip\":\"terms\"}");
        assertEquals("还没同意风险说明，没跑", prefs().getString("wtWord", ""));
        assertEquals(0, prefs().getInt("wtTries", 0));
        report(run(Auto.JOB_WT), "{\"ok\":true,\"done\":2,\"before\":100,\"after\":110,\"cap\":50,\"rest\":3}");
        assertEquals("2 次 · +10 分 · 还剩 3 项", prefs().getString("wtWord", ""));
        report(run(Auto.JOB_WT), "{\"ok\":false,\"kind\":\"auth\"}");
        assertEquals(1, prefs().getInt("wtTries", 0));
        long cool = prefs().getLong("wtCool", 0) - System.currentTimeMillis();
        assertTrue(cool > 14 * 60_000L && cool <= 15 * 60_000L);
        assertFalse(Auto.wtDue(app));   // cooling down
        prefs().edit().putLong("wtCool", 0).commit();
        report(run(Auto.JOB_WT), "{\"ok\":true,\"done\":3,\"before\":120,\"after\":135,\"cap\":50}");
        assertEquals("3 次 · +15 分", prefs().getString("wtWord", ""));
        assertTrue(Auto.wtDoneToday(app));
        assertEquals("积分任务已完成|提交 3 次 · +15 分 · 当前 135", lastNotice());
        assertNull(run(Auto.JOB_WT));   // done today: no page is opened
        // A new day clears the limits.
        prefs().edit().putInt("wtDay", 1).putInt("wtDoneDay", 1).putInt("wtTries", 12).commit();
        assertTrue(Auto.wtDue(app));
        assertEquals(0, prefs().getInt("wtTries", -1));
        prefs().edit().putInt("wtRuns", Auto.WT_MAX_RUNS).commit();
        assertFalse(Auto.wtDue(app));
    }
}
