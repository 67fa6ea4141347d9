/*
 * Exercises three device features through bridges and Robolectric shadows. These are NFC reading
 * and writing through the AndroidNfc bridge, home-screen widgets fed by the AndroidRemind bridge's
 * widget call, and reminders that become alarms and then notifications. NFC results reach the page
 * as scripts, which event reads back after idling the main looper. touch hands a card over only
 * once listen or write has put the adapter into reader mode. Widgets are drawn through the shadow
 * AppWidgetManager from the data the page last stored, and reminders are shown to work without the
 * activity by delivering the alarm's saved intent to Reminder.Fire directly.
 */
package com.selvinix.hangyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNfcAdapter;

import stubs.StubTag;

/** Jobs 9, 10 and 11: the NFC bridge, widgets, reminders. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * The card id that is used when a card has no readable link. Its bytes print as 04A13C in the
     * fallback event.
     */
    private static final byte[] UID = {0x04, (byte) 0xA1, 0x3C};

    /**
     * Wraps one URI record in an NDEF message, the form in which the bridge both reads links and
     * writes them.
     */
    private static NdefMessage link(String uri) { return new NdefMessage(NdefRecord.createUri(uri)); }

    /** Starts the app on a phone whose NFC is on. */
    private static MainActivity nfcOn() {
        // The shadow adapter and the package manager both report NFC before the activity is built,
        // so the activity sees the hardware. The adapter itself is enabled only afterwards.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        MainActivity a = Host.start();
        reader(a).setEnabled(true);
        return a;
    }

    private static ShadowNfcAdapter reader(MainActivity a) {
        return shadowOf(((NfcManager) a.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter());
    }

    /** The last event the page got from AndroidNfc, as "function argument". */
    private static String event(MainActivity a) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(Host.web(a)).getLastEvaluatedJavascript();
        String call = js.substring(js.lastIndexOf("window.") + 7, js.length() - 1);
        int p = call.indexOf('(');
        return call.substring(0, p) + " " + new JSONArray("[" + call.substring(p + 1) + "]").getString(0);
    }

    /** Hands a card to the reader once the bridge has started listening. */
    private static void touch(MainActivity a, Tag card) {
        // Idling first lets the bridge's pending main-thread work run, so reader mode is already
        // on when the card is dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reader(a).isInReaderMode());
        reader(a).dispatchTagDiscovered(card);
    }

    @Test
    public void nfcReadsAWaterCardAndWritesANewAddress() throws Exception {
        MainActivity a = nfcOn();
        WaterNfc n = Host.bridge(a, "AndroidNfc");
        assertEquals("ok", n.state());
        assertEquals("ok", n.listen(20));
        // As the results below show, the third StubTag argument is the card's capacity and the
        // fourth is whether the card can be written.
        touch(a, new StubTag(UID, link("hyt://water/D7"), 64, true).tag());
        assertEquals("__hytNfc hyt://water/D7", event(a));
        // A read ends listening: reader mode is switched off after the first card.
        assertFalse(reader(a).isInReaderMode());

        // A fresh card is kept in a variable so its message can be checked after the write.
        StubTag card = new StubTag(UID, link("hyt://water/D7"), 64, true);
        // write only arms the bridge; the new link goes onto the next card that is touched.
        assertEquals("ok", n.write("hyt://water/D8"));
        touch(a, card.tag());
        assertEquals("__hytNfcWrite ok", event(a));
        assertEquals("hyt://water/D8", card.message.getRecords()[0].toUri().toString());
    }

    @Test
    public void nfcRefusesBadAddressesAndCardsThatCannotTakeThemAndFallsBackToTheUid() throws Exception {
        MainActivity a = nfcOn();
        WaterNfc n = Host.bridge(a, "AndroidNfc");
        assertEquals("deny", n.write("https://evil/"));
        assertEquals("deny", n.write("hyt://water/" + "x".repeat(200)));
        StubTag locked = new StubTag(UID, link("hyt://water/D7"), 64, false);
        StubTag tiny = new StubTag(UID, link("hyt://water/D7"), 8, true);
        // Spaces around the link are accepted.
        assertEquals("ok", n.write(" hyt://water/D8 "));
        touch(a, locked.tag());
        assertEquals("__hytNfcWrite readonly", event(a));
        n.write("hyt://water/D8");
        touch(a, tiny.tag());
        assertEquals("__hytNfcWrite small", event(a));
        // A failed write leaves the card's old link in place.
        assertEquals("hyt://water/D7", tiny.message.getRecords()[0].toUri().toString());
        n.listen(0);
        // A card with no NDEF data is reported by its id, prefixed id: and written in upper-case
        // hex.
        touch(a, StubTag.withoutNdef(UID));
        assertEquals("__hytNfc id:04A13C", event(a));
        n.listen(10);
        // stop ends listening at once and passes its reason, user, to __hytNfcEnd.
        assertEquals("ok", n.stop("user"));
        assertEquals("__hytNfcEnd user", event(a));
        assertFalse(reader(a).isInReaderMode());
        // With the adapter off, state, listen and write all answer off.
        reader(a).setEnabled(false);
        assertEquals("off", n.state());
        assertEquals("off", n.listen(10));
        assertEquals("off", n.write("hyt://water/D8"));

        // A card that starts the app opens the water page for its device.
        Intent tapped = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("hyt://water/D7"))
                .putExtra(NfcAdapter.EXTRA_TAG, StubTag.withoutNdef(UID));
        // An NDEF intent that carries a water link opens the page with the device id and nfc=1.
        MainActivity b = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        assertEquals("https://app.local/index.html?did=D7&nfc=1", shadowOf(Host.web(b)).getLastLoadedUrl());
    }

    /**
     * Creates a widget for the provider and returns its drawn view. WidgetSmall and WidgetStrip
     * have their own layouts, and every other provider, WidgetLarge included, uses hyt_widget.
     */
    private static View draw(Class<? extends android.appwidget.AppWidgetProvider> provider) {
        Application app = RuntimeEnvironment.getApplication();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider,
                provider == WidgetSmall.class ? R.layout.hyt_widget_small
                        : provider == WidgetStrip.class ? R.layout.hyt_widget_strip : R.layout.hyt_widget);
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    @Test
    public void widgetsDrawTodaysDataFromThePageAndOpenTheSchedule() throws Exception {
        MainActivity a = Host.start();
        Reminder r = Host.bridge(a, "AndroidRemind");
        View full = draw(WidgetProvider.class), small = draw(WidgetSmall.class), strip = draw(WidgetStrip.class);
        // Before the page has sent any data, each widget shows a placeholder.
        assertEquals("打开航院通同步课表", text(full, R.id.hwEmpty));
        assertEquals("—", text(small, R.id.hwBig));
        assertEquals("打开航院通同步课表", text(strip, R.id.hwTitle));

        // Malformed JSON is refused with a message, and an empty string means the data was
        // accepted.
        assertEquals("小组件数据格式不对", r.widget("{oops"));
        assertEquals("", r.widget("{\"d\":\"周二\",\"n\":2,\"tn\":5,\"td\":7,"
                + "\"it\":[{\"t\":\"08:00~09:45\",\"c\":\"数据结构与算法分析课程设计实验\",\"r\":\"1204\"},{\"t\":\"10:00\",\"c\":\"高数\",\"r\":\"2301\"}],"
                + "\"ds\":[{\"k\":\"exam\",\"c\":\"微机原理\",\"h\":\"还剩2天\"},{\"k\":\"x\",\"c\":\"\",\"h\":\"\"}]}"));
        assertEquals(2, r.widgetCount());
        full = draw(WidgetLarge.class);
        // The title joins d and n: 周二 and 2 become 周二 · 2 节.
        assertEquals("周二 · 2 节", text(full, R.id.hwTitle));
        assertEquals("数据结构与算法分析课程设", text(full, R.id.hwC1));   // clipped to 12
        // Two items fill rows 1 and 2, so row 3 is hidden.
        assertEquals(View.VISIBLE, full.findViewById(R.id.hwRow2).getVisibility());
        assertEquals(View.GONE, full.findViewById(R.id.hwRow3).getVisibility());
        assertEquals("微机原理 还剩2天", text(full, R.id.hwDue));
        assertEquals(View.GONE, full.findViewById(R.id.hwDue2).getVisibility());   // the empty one was dropped
        assertEquals("已完成", text(full, R.id.hwTaskN));   // td was capped at tn
        small = draw(WidgetSmall.class);
        assertEquals("2 节", text(small, R.id.hwBig));
        // Only the part of t before the ~ is shown, so 08:00~09:45 becomes 08:00. The first due
        // entry follows on its own line.
        assertEquals("08:00 数据结构与算法分析课程设\n微机原理 还剩2天", text(small, R.id.hwNext));
        // The strip widget puts the day and count, the first class and the first due entry on one
        // line, separated by ·.
        assertEquals("周二 2 节 · 08:00 数据结构与算法分析课程设 · 微机原理 还剩2天", text(draw(WidgetStrip.class), R.id.hwTitle));

        // A tap on the widget root starts MainActivity and asks for the schedule page.
        full.findViewById(R.id.hwRoot).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("schedule", open.getStringExtra(MainActivity.EXTRA_PAGE));

        // With n at 0 and no items, the widget shows its no-class text.
        assertEquals("", r.widget("{\"d\":\"周三\",\"n\":0}"));
        assertEquals("今天没课", text(draw(WidgetProvider.class), R.id.hwEmpty));
        // widgetWipe drops the stored data, after which widgetCount reads 0.
        r.widgetWipe();
        assertEquals(0, r.widgetCount());
    }

    @Test
    public void remindersFireAsNotificationsEvenWhenTheAppIsClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity a = Host.start();
        Reminder r = Host.bridge(a, "AndroidRemind");
        // Without POST_NOTIFICATIONS, show posts nothing and returns false, and state says the
        // permission must be asked for.
        assertFalse(r.show("class", "t", "b", "schedule"));   // no permission yet
        assertTrue(new JSONObject(r.state()).getBoolean("needAsk"));
        // ask requests exactly that permission from the activity.
        r.ask();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        long soon = System.currentTimeMillis() + 600_000L;
        // schedule returns, as text, how many reminders it set. The second entry's at of 1 ms
        // after the epoch is already past, so only one counts.
        assertEquals("1", r.schedule("[{\"kind\":\"class\",\"at\":" + soon + ",\"title\":\"快上课了\",\"body\":\"数据结构 1204\",\"page\":\"schedule\"},"
                + "{\"kind\":\"due\",\"at\":1,\"title\":\"过时\"}]"));
        // Text that is not JSON comes back as a message instead of a count.
        assertTrue(r.schedule("not json").startsWith("没能排上"));
        assertEquals("1", r.schedule("[{\"kind\":\"class\",\"at\":" + soon + ",\"title\":\"快上课了\",\"body\":\"数据结构 1204\",\"page\":\"schedule\"}]"));
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Two successful schedule calls leave one alarm, so each call replaces the earlier set
        // rather than adding to it.
        assertEquals(1, am.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = am.getNextScheduledAlarm();
        // The alarm fires at the entry's at time, unchanged.
        assertEquals(soon, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The intent the alarm would send is handed straight to the receiver, which builds the
        // notification from it.
        new Reminder.Fire().onReceive(app, fired);   // the app need not be running

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A class reminder is posted under Notify.ID_CLASS on the class channel, and tapping it
        // opens the page named in the entry.
        Notification n = shadowOf(nm).getNotification(Notify.ID_CLASS);
        assertNotNull(n);
        assertEquals("class", n.getChannelId());
        assertEquals("快上课了", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("schedule", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_PAGE));
        // A homework reminder goes to the due channel under Notify.ID_DUE, and an empty page is
        // accepted.
        assertTrue(r.show("homework", "作业", "明天交", ""));
        assertEquals("due", shadowOf(nm).getNotification(Notify.ID_DUE).getChannelId());
        // clear removes only the notification of that kind.
        r.clear("class");
        assertNull(shadowOf(nm).getNotification(Notify.ID_CLASS));
        // clearAll removes every notification and also cancels the pending alarms.
        r.clearAll();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertEquals(0, am.getScheduledAlarms().size());
    }
}
