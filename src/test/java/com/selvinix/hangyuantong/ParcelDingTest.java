/*
 * Checks parcel capture and the ding and wanxiao notice list under Robolectric. Synthetic
 * notifications built by posted() go to DingListener, and the results are read back as JSON
 * through the NativeBridge calls the page makes, or straight from Ding, ParcelParse and
 * ParcelStore. The store test ages an entry by rewriting the "items" string in the "parcel_v1"
 * preferences, so it depends on that storage layout.
 */
package com.selvinix.hangyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 5 and 6: parcels and ding/wanxiao notices, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class ParcelDingTest {

    /**
     * The key string serves as both tag and id (through its hashCode). All other fields are fixed,
     * so two posts with the same key get the same notification key, which is how an update
     * replacing an earlier notice is modelled.
     */
    private static StatusBarNotification posted(String pkg, String key, String title, String text) {
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "x")
                .setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(pkg, pkg, key.hashCode(), key, 0, 0, n, Process.myUserHandle(), null, 1000L);
    }

    @Test
    public void parcelsCapturedPastedMarkedDeletedAndOpened() throws Exception {
        MainActivity a = Host.start();
        NativeBridge b = Host.bridge(a, "Android");
        DingListener l = Robolectric.setupService(DingListener.class);
        // Only the SMS package is expected to count as a parcel source. The game notification
        // below carries a code but must add nothing.
        l.onNotificationPosted(posted("com.android.mms", "k1", "【菜鸟驿站】", "请凭 12-3-4567 到 学院路菜鸟驿站C7 取件"));
        l.onNotificationPosted(posted("com.example.game", "k2", "快递", "取件码 99887"));   // not a parcel source
        // parcelAdd returns "" when it stores something and a user-facing reason when it refuses.
        // Two refusals are checked: text too short, and text with no code that doesn't read as a
        // notice.
        assertEquals("太短了，不像一条取件通知", b.parcelAdd(" 取 "));
        assertEquals("没认出取件码，也不像是取件通知", b.parcelAdd("今天天气不错呀朋友们"));
        // Text with parcel wording but no code is still kept, as an entry whose code is "".
        assertEquals("", b.parcelAdd("您的快递已到驿站，请尽快取件"));   // pending, no code
        JSONArray list = new JSONArray(b.parcelList());
        // Two entries: the SMS capture first and the code-less entry second, so the list is in the
        // order the entries were added.
        assertEquals(2, list.length());
        JSONObject p = list.getJSONObject(0);
        assertEquals("12-3-4567", p.getString("code"));
        // The place text "学院路菜鸟驿站C7" is split into the site name and the trailing cell label.
        assertEquals("学院路菜鸟驿站", p.getString("site"));
        assertEquals("C7", p.getString("cell"));
        assertEquals("com.android.mms", p.getString("pkg"));
        assertEquals("", list.getJSONObject(1).getString("code"));
        // Marking the first entry done and then clearing done entries removes exactly one. The
        // pending entry is then deleted by id, leaving "[]".
        b.parcelDone(p.getString("id"), true);
        assertEquals(1, b.parcelClearDone());
        b.parcelDel(list.getJSONObject(1).getString("id"));
        assertEquals("[]", b.parcelList());

        // No pick-up app here: the chain ends in the in-app browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities(true) makes Robolectric throw when no installed activity resolves an
        // intent. Here nothing resolves, so opening "cn_pick" is expected to fall back to
        // WebActivity and still return true.
        assertTrue(b.parcelOpen("cn_pick"));
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), it.getComponent().getClassName());
        // An unknown name opens nothing and returns false.
        assertFalse(b.parcelOpen("nope"));
        // Resolution checks are switched off again so the settings intent below is recorded
        // instead of throwing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertFalse(b.parcelNotifOn());
        // The listener counts as enabled only once this secure setting names the "package/class"
        // of DingListener.
        Settings.Secure.putString(a.getContentResolver(), "enabled_notification_listeners",
                a.getPackageName() + "/" + DingListener.class.getName());
        assertTrue(b.parcelNotifOn());
        b.parcelNotifSettings();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void dingNoticesListedReplacedAndCleared() throws Exception {
        MainActivity a = Host.start();
        NativeBridge b = Host.bridge(a, "Android");
        DingListener l = Robolectric.setupService(DingListener.class);
        l.onNotificationPosted(posted("com.alibaba.android.rimet", "d1", "班级群", "明天交实验报告"));
        l.onNotificationPosted(posted("com.newcapec.mobile.ncp", "w1", "缴费", "电费余额不足"));
        // Same key "d1" as the first post, so its text replaces the earlier notice instead of
        // adding a third.
        l.onNotificationPosted(posted("com.alibaba.android.rimet", "d1", "班级群", "改到后天交"));   // same key
        // Title and text that are only whitespace are dropped.
        l.onNotificationPosted(posted("com.alibaba.android.rimet", "d2", " ", "\n"));            // empty
        JSONArray list = new JSONArray(b.dingList());
        assertEquals(2, list.length());
        // The replaced d1 notice is first even though w1 was posted after the original, so the
        // list is newest first by latest update.
        assertEquals("改到后天交", list.getJSONObject(0).getString("x"));
        // The newcapec package is tagged with source "wanxiao".
        assertEquals("wanxiao", list.getJSONObject(1).getString("s"));
        // granted is false because this test never writes the listener setting. n counts the two
        // kept notices.
        assertEquals("{\"granted\":false,\"n\":2}", b.dingState());
        b.dingClear();
        assertEquals("[]", b.dingList());
        assertTrue(b.dingGrant());
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void dingKeepsAtMostSixtyNewestFirstAndKeylessNeverMerge() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The first argument, the key, is empty for each of the 62 adds, so none of them merge.
        for (int i = 0; i < 62; i++) Ding.add(c, "", "ding", "t" + i, "", i);
        JSONArray l = new JSONArray(Ding.list(c));
        // The cap is 60. t0 and t1, the two oldest, are dropped; t61 leads and t2 is last.
        assertEquals(60, l.length());
        assertEquals("t61", l.getJSONObject(0).getString("t"));
        assertEquals("t2", l.getJSONObject(59).getString("t"));
        // A package under com.alibaba.android.rimet followed by a dot counts. A name that merely
        // starts with the same letters ("rimetx") does not.
        assertTrue(Ding.isDing("com.alibaba.android.rimet.zzhy"));
        assertFalse(Ding.isDing("com.alibaba.android.rimetx"));
    }

    @Test
    public void parseFindsCodesByTheStrongestRule() {
        ParcelParse.Hit h = ParcelParse.parse("【菜鸟驿站】请凭 12-3-4567 到 学院路菜鸟驿站C7 取件");
        assertEquals("菜鸟", h.brand);
        assertEquals(Arrays.asList("12-3-4567"), h.codes);
        // The labelled code A58213 is taken. The site stops before the full-width bracket "（北门）".
        h = ParcelParse.parse("【丰巢】您的包裹已入柜，取件码：A58213，地址：东区三号楼丰巢柜（北门）");
        assertEquals("A58213", h.code);
        assertEquals("丰巢", h.brand);
        assertEquals("东区三号楼丰巢柜", h.site);
        // The full-width "·" and "—" between segments become "-", giving "12-3-4".
        assertEquals("12-3-4", ParcelParse.parse("快递已到驿站「12·3—4」").code);   // segmented, tidied
        // The date and the price must not be read as codes. Only the hyphenated number after 取货 is
        // taken.
        assertEquals("8-8-8888", ParcelParse.parse("2026-12-16 到站，代收费￥12.50，取货 8-8-8888").code);
        // The six-digit number after 编号 is expected over the four digits after 电话.
        assertEquals("382915", ParcelParse.parse("快递已到驿站，编号 382915，电话 1234").code);
        assertEquals("7788", ParcelParse.parse("2025 年的包裹到站了 7788").code);   // the year is skipped
        // Two equally plausible four-digit numbers give no code (null). The text is still
        // recognised as a parcel notice on the next line.
        assertNull(ParcelParse.parse("快递到站 1234 和 5678"));                        // a tie is refused
        assertTrue(ParcelParse.isParcelNotice("快递到站 1234 和 5678"));
        assertNull(ParcelParse.parse("会议改到 3 点"));
        // The locker cell C12 is reported apart from the code 40312.
        assertEquals("C12", ParcelParse.parse("包裹已放入北门快递柜 C12，取件码 40312").cell);
    }

    /**
     * Every hit differs only by code, so store entries can be told apart by code alone.
     */
    private static ParcelParse.Hit hit(String code) {
        return new ParcelParse.Hit(Arrays.asList(code), null, "站", "快递");
    }

    @Test
    public void storeDedupesWithinTwoHoursAndTrimsDoneFirst() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        assertTrue(ParcelStore.add(c, hit("1111"), "p", "raw"));
        assertFalse(ParcelStore.add(c, hit("1111"), "p", "raw again"));
        // Once the first is more than two hours old the same code counts as a new parcel.
        JSONArray l = ParcelStore.list(c);
        // Backdates the entry 2 h 1 s (2*3600000 + 1000 ms) and writes the list straight back with
        // commit(), so the next add reads the aged timestamp.
        l.getJSONObject(0).put("ts", System.currentTimeMillis() - 2 * 3600_000L - 1000);
        c.getSharedPreferences("parcel_v1", Context.MODE_PRIVATE).edit().putString("items", l.toString()).commit();
        assertTrue(ParcelStore.add(c, hit("1111"), "p", "raw"));
        // Pending text is deduplicated too. After that entry (index 2 in add order) is marked
        // done, the same text is accepted again.
        assertTrue(ParcelStore.addPending(c, null, "到站了"));
        assertFalse(ParcelStore.addPending(c, null, "到站了"));
        String pid = ParcelStore.list(c).getJSONObject(2).getString("id");
        ParcelStore.setDone(c, pid, true);
        assertTrue(ParcelStore.addPending(c, null, "到站了"));

        // The store now holds 4 entries, two of them done (index 1 and index 2). Adding 77 more
        // makes 81 against a cap of 80, so one entry goes.
        ParcelStore.setDone(c, ParcelStore.list(c).getJSONObject(1).getString("id"), true);
        for (int i = 0; i < 77; i++) ParcelStore.add(c, hit("c" + i), "p", "r");
        l = ParcelStore.list(c);
        assertEquals(80, l.length());   // 81 made: the newest done entry went first
        assertEquals(2, countDone(ParcelStore.list(c)) + 1);
        // Trace of the 3 adds: c77 drops the remaining done entry. c78 and c79 find none done, so
        // each drops the oldest: the first "1111", then the pending entry. That leaves c0..c79
        // with c0 first.
        for (int i = 77; i < 80; i++) ParcelStore.add(c, hit("c" + i), "p", "r");
        l = ParcelStore.list(c);
        assertEquals(80, l.length());
        assertEquals(0, countDone(l));   // the last done one went, then the oldest
        assertEquals("c0", l.getJSONObject(0).getString("code"));
    }

    private static int countDone(JSONArray l) {
        int n = 0;
        // optBoolean gives false when "done" is absent, so entries never marked count as not done.
        for (int i = 0; i < l.length(); i++) if (l.optJSONObject(i).optBoolean("done")) n++;
        return n;
    }
}
