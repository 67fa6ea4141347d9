/*
 * Drives the campus card sign-in end to end through the "Android" bridge. Each call takes a
 * request id and answers later by running __wxDone(id, json) in the page, which Host.await finds
 * by that id prefix and Host.arg parses. Ids only need to differ within one test, so each await
 * picks up its own answer. A new device must pass an SMS step once, and after that the same
 * password signs in directly.
 */
package com.selvinix.hangyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Stubs;

/** Job 7: campus card sign-in (SMS for a new device, then password), balance, state, logout. */
@RunWith(RobolectricTestRunner.class)
public class CardTest {

    /**
     * Stubs.start runs once for the whole class. Each test adds its own account with a distinct
     * phone, so neither sees the other's state.
     */
    @BeforeClass public static void up() throws Exception { Stubs.start(); }

    @Test
    public void newDeviceSignsInBySmsThenByPasswordAndReadsBalance() throws Exception {
        Stubs.card.account("13800000001", "pa55", "张三", "2023001", "12.50");
        MainActivity a = Host.start();
        WebView w = Host.web(a);
        NativeBridge b = Host.bridge(a, "Android");

        b.wxLogin(1, "13800000001", "pa55");
        JSONObject r = Host.arg(Host.await(w, "__wxDone(1,"));
        assertTrue(r.optBoolean("needSms"));
        // phone4 is the phone's last four digits: 13800000001 gives 0001.
        assertEquals("0001", r.optString("phone4"));

        b.wxSendSms(2, "13800000001");
        assertTrue(Host.arg(Host.await(w, "__wxDone(2,")).optBoolean("ok"));
        // The code sent in step 2 is read back from the stub's outbox for that phone, so the SMS
        // sign-in uses the exact code that was issued.
        b.wxLoginSms(3, "13800000001", Stubs.card.smsOutbox("13800000001"));
        r = Host.arg(Host.await(w, "__wxDone(3,"));
        assertTrue(r.toString(), r.optBoolean("ok"));
        assertEquals("张三", r.optString("name"));
        assertTrue(new JSONObject(b.wxState()).optBoolean("on"));

        b.wxCard(4);
        assertEquals("12.50", Host.arg(Host.await(w, "__wxDone(4,")).optString("balance"));

        b.wxLogout();
        assertFalse(new JSONObject(b.wxState()).optBoolean("on"));
        b.wxLogin(5, "13800000001", "pa55");   // this device is known now: no SMS
        assertTrue(Host.arg(Host.await(w, "__wxDone(5,")).optBoolean("ok"));
    }

    @Test
    public void mistakesAreRefusedWithAWord() throws Exception {
        Stubs.card.account("13800000002", "right", "李四", "2023002", "1.00");
        MainActivity a = Host.start();
        WebView w = Host.web(a);
        NativeBridge b = Host.bridge(a, "Android");
        // A phone that is only a space counts as not filled in.
        b.wxLogin(1, " ", "x");
        assertEquals("先填手机号", Host.arg(Host.await(w, "__wxDone(1,")).optString("msg"));
        b.wxLogin(2, "13800000002", "wrong");
        JSONObject r = Host.arg(Host.await(w, "__wxDone(2,"));
        assertFalse(r.optBoolean("ok"));
        assertEquals("账号或密码错误", r.optString("msg"));
        // 000000 is not a code that was sent, so the SMS sign-in is refused with its own message,
        // distinct from the password one.
        b.wxLoginSms(3, "13800000002", "000000");
        assertEquals("验证码错误", Host.arg(Host.await(w, "__wxDone(3,")).optString("msg"));
        b.wxCard(4);   // never signed in
        assertEquals("再登录一次就能看余额", Host.arg(Host.await(w, "__wxDone(4,")).optString("msg"));
    }
}
