/*
 * Bridges the page's JavaScript to the device NFC reader, so the page can either read one tag or
 * write one URI onto one tag. listen and write set the mode through pendingWriteUri and then share
 * startReader, which turns on reader mode on the main thread and arms a timeout. The
 * ReaderCallback checks pendingWriteUri when a tag arrives, then either writes it or reads NDEF
 * text with a UID fallback. It then stops listening and posts the result to a window callback.
 * Reader-mode changes and JavaScript calls are posted to the main-thread handler, so they run in
 * the order they were posted.
 */
package com.selvinix.hangyuantong;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * WaterNfc：暴露给 web 的原生 NFC 读写卡接口。
 *
 * 用 NfcAdapter 的「READER 模式」（enableReaderMode）；页面暂停时必须在 pause() 里
 * disableReaderMode 释放。
 *
 * 每次监听只处理一张卡：读到或写完后即收掉监听。
 *
 * 事件：
 *   read  → evaluateJavascript('window.__hytNfc("...")')
 *   write → evaluateJavascript('window.__hytNfcWrite("...")')
 *   end   → evaluateJavascript('window.__hytNfcEnd("timeout"|"fail"|stop 传入的原因)')
 *
 * 读标签：优先取 NDEF 文本/URI 记录；没有就回落到标签 UID（大写十六进制）。
 * 异常一律吞掉，不抛给 web 侧。
 */
public class WaterNfc {

    /** 每次监听最长时长（秒）。 */
    private static final int LISTEN_SECONDS_MAX = 30;

    private final Activity act;
    private final WebView web;
    /**
     * Main-thread handler. Reader-mode enable and disable, the timeout and every
     * evaluateJavascript call are posted here, so they run one after another in posting order.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** write 模式：挂着时非空，下一张扫到的卡会被写入这个 URI。 */
    private volatile String pendingWriteUri = null;
    /**
     * Set by startReader so a second start returns "ok" without enabling reader mode again. It is
     * cleared by stopInternal, or by a failed enable so that a later call can retry.
     */
    private volatile boolean running = false;

    /**
     * Posted with a delay after each enable. Because stop passes "timeout", the page gets
     * __hytNfcEnd("timeout") when no tag arrives in time.
     */
    private final Runnable autoStop = new Runnable() {
        @Override public void run() {
            // 时间到就收掉监听
            stop("timeout");
        }
    };

    WaterNfc(Activity a, WebView w) {
        this.act = a; this.web = w;
    }

    // ─── JS 接口 ────────────────────────────────

    @JavascriptInterface
    public String state() {
        NfcAdapter ad = adapter();
        // A missing NfcManager or adapter maps to "nofc", as does any exception from isEnabled.
        if (ad == null) return "nofc";
        try { return ad.isEnabled() ? "ok" : "off"; }
        catch (Throwable t) { return "nofc"; }
    }

    /**
     * 开始读卡。seconds<=0 取上限 LISTEN_SECONDS_MAX；超出 LISTEN_SECONDS_MAX 就 clamp。
     * 返回 'ok'|'nofc'|'off'。已在读就忽略。
     */
    @JavascriptInterface
    public String listen(int seconds) {
        // Clearing the URI also turns an already running write listener into a read listener,
        // since the callback checks the field only when a tag arrives.
        pendingWriteUri = null;       // listen 模式
        return startReader(seconds);
    }

    /**
     * 改写模式：启动后等一张卡，把它的 NDEF 改写成指定 URI，完成发 __hytNfcWrite。
     *
     * @param uri 只接受以 hyt://water/ 开头、且不超过 200 个字符的 URI，否则返回 'deny'
     */
    @JavascriptInterface
    public String write(String uri) {
        String u = uri == null ? "" : uri.trim();
        // The prefix and length are checked on the trimmed text. A 201-character URI, or a null
        // one (which becomes ""), is denied.
        if (!u.startsWith("hyt://water/") || u.length() > 200) return "deny";
        NfcAdapter ad = adapter();
        if (ad == null) return "nofc";
        // These checks come before pendingWriteUri is set, so an unavailable adapter never leaves
        // a write pending.
        if (!ad.isEnabled()) return "off";
        pendingWriteUri = u;
        return startReader(LISTEN_SECONDS_MAX);
    }

    @JavascriptInterface
    public String stop(String reason) {
        // Returns "ok" even when nothing was listening. The reason is still sent as __hytNfcEnd
        // unless it is null or empty.
        stopInternal(reason);
        return "ok";
    }

    // ─── 生命周期钩子 ───────────

    /** 切后台/返回：释放 reader 模式。 */
    void pause() { stopInternal(null); }

    // ─── 内部 ─────────────────────────────────

    private String startReader(int seconds) {
        NfcAdapter ad = adapter();
        if (ad == null) return "nofc";
        if (!ad.isEnabled()) return "off";
        if (running) return "ok";
        running = true;
        // seconds=45 gives min(45,30)*1000 = 30000 ms, seconds=10 gives 10000 ms, and seconds=0 or
        // less gives 30000 ms.
        long maxMs = seconds > 0 ? Math.min(seconds, LISTEN_SECONDS_MAX) * 1000L
                                  : LISTEN_SECONDS_MAX * 1000L;
        ui.post(new Runnable() {
            @Override public void run() {
                try {
                    NfcAdapter a = adapter();
                    if (a == null) return;
                    // 监听 NFC-A/B/F/V 四类标签
                    int flags = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                              | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V;
                    a.enableReaderMode(act, cb, flags, null);
                    // Drops any earlier timeout, so only one autoStop is ever pending.
                    ui.removeCallbacks(autoStop);
                    ui.postDelayed(autoStop, maxMs);
                } catch (Throwable t) {
                    // Resets the flag so the next listen or write can try again, and tells the
                    // page through __hytNfcEnd("fail").
                    running = false;
                    emit("__hytNfcEnd", "fail");
                }
            }
        });
        return "ok";
    }

    private void stopInternal(String reason) {
        // These three steps run at once on the calling thread, so a new startReader is not
        // blocked. Disabling reader mode is posted, and it runs before any enable that is posted
        // later.
        running = false;
        pendingWriteUri = null;
        ui.removeCallbacks(autoStop);
        ui.post(new Runnable() {
            @Override public void run() {
                try {
                    NfcAdapter a = adapter();
                    if (a != null) a.disableReaderMode(act);
                } catch (Throwable t) { /* 忽略 */ }
                // 只有带 reason 的停止才通知 web
                // An empty reason is also silent, like null.
                if (reason == null || reason.isEmpty()) return;
                emit("__hytNfcEnd", reason);
            }
        });
    }

    private final NfcAdapter.ReaderCallback cb = new NfcAdapter.ReaderCallback() {
        @Override public void onTagDiscovered(Tag tag) {
            // 写模式：挂着 pendingWriteUri 时，这张卡用来改写。
            String writeUri = pendingWriteUri;
            if (writeUri != null) {
                pendingWriteUri = null;     // 只写这一张
                String res = writeTag(tag, writeUri);
                // 无论写入结果如何，都收掉监听
                stopInternal(null);
                emit("__hytNfcWrite", res);
                return;
            }
            String txt = readTag(tag);
            stopInternal(null);
            emit("__hytNfc", txt);
        }
    };

    /**
     * 把 URI 作为单条 URI 记录写进标签。容量不够就报 small 不硬写。
     *
     * @return 'ok' / 'fail' / 'small' / 'readonly' / 'unsupported'
     */
    private static String writeTag(Tag tag, String uri) {
        NdefMessage msg;
        try {
            // A URI that NdefRecord.createUri rejects ends as "fail" before the tag is touched.
            msg = new NdefMessage(new NdefRecord[] { NdefRecord.createUri(uri) });
        } catch (Throwable t) { return "fail"; }

        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            try {
                ndef.connect();
                if (!ndef.isWritable()) return "readonly";
                // Compares the serialized message size with the tag's capacity. A 60-byte message
                // on a 48-byte tag returns "small" and writes nothing.
                int need = msg.toByteArray().length;
                if (need > ndef.getMaxSize()) return "small";
                ndef.writeNdefMessage(msg);
                return "ok";
            } catch (Throwable t) {
                return "fail";
            } finally { try { ndef.close(); } catch (Throwable ignored) {} }
        }
        NdefFormatable fmt = NdefFormatable.get(tag);
        if (fmt != null) {
            // A tag that is not yet NDEF-formatted is formatted and written with msg in one step.
            // This path has no size check before that step.
            try { fmt.connect(); fmt.format(msg); return "ok"; }
            catch (Throwable t) { return "fail"; }
            finally { try { fmt.close(); } catch (Throwable ignored) {} }
        }
        return "unsupported";
    }

    private NfcAdapter adapter() {
        try {
            NfcManager mgr = (NfcManager) act.getSystemService(Context.NFC_SERVICE);
            // Returns null when there is no NfcManager or default adapter, which the callers
            // report as "nofc".
            return mgr == null ? null : mgr.getDefaultAdapter();
        } catch (Throwable t) { return null; }
    }

    private void emit(final String fn, final String arg) {
        ui.post(new Runnable() {
            @Override public void run() {
                if (web == null) return;
                try {
                    // The "window.fn&&" guard skips the call when the page has not defined that
                    // function. JSONObject.quote turns arg into an escaped string literal.
                    web.evaluateJavascript("window." + fn + "&&window." + fn + "("
                        + JSONObject.quote(arg) + ")", null);
                } catch (Throwable t) { /* 忽略 */ }
            }
        });
    }

    // ─── 读标签 ─────────────────────────────────

    /**
     * NDEF 记录文本 → 标签 UID 回落 → 空串。
     */
    private static String readTag(Tag tag) {
        // 1) 先尝试 NDEF 记录
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            try {
                ndef.connect();
                NdefMessage msg = ndef.getNdefMessage();
                String t = textOf(msg);
                // Empty or unreadable NDEF content falls through to the UID branch instead of
                // returning "".
                if (t.length() > 0) return t;
            } catch (Throwable ignored) {
            } finally {
                try { ndef.close(); } catch (Throwable ignored) {}
            }
        }
        // 2) 回落到标签 UID，格式 "id:" + 大写十六进制
        try {
            byte[] uid = tag.getId();
            if (uid != null && uid.length > 0) {
                StringBuilder sb = new StringBuilder("id:");
                // Masking with 0xff keeps negative bytes from sign-extending, so the UID bytes
                // {0x04,(byte)0xA1} become "id:04A1".
                for (byte b : uid) sb.append(String.format("%02X", b & 0xff));
                return sb.toString();
            }
        } catch (Throwable ignored) { /* ignore */ }
        // No NDEF text and no UID gives an empty string, which is still passed to __hytNfc.
        return "";
    }

    /** 依次看每条记录：RTD_TEXT 文本 → URI → 原始 payload（UTF-8），返回第一个非空结果。 */
    private static String textOf(NdefMessage msg) {
        if (msg == null) return "";
        for (NdefRecord r : msg.getRecords()) {
            try {
                if (r.getTnf() == NdefRecord.TNF_WELL_KNOWN
                        && Arrays.equals(r.getType(), NdefRecord.RTD_TEXT)) {
                    byte[] p = r.getPayload();
                    // Needs the status byte plus at least one more byte. A one-byte payload skips
                    // the text decode and goes to the URI and raw checks.
                    if (p != null && p.length > 1) {
                        // RTD_TEXT payload: [status][lang][text]；status 高位=编码
                        int lenLang = p[0] & 0x3f;
                        Charset cs = (p[0] & 0x80) == 0
                            ? Charset.forName("UTF-8")
                            : Charset.forName("UTF-16");
                        int start = 1 + lenLang;
                        if (start < p.length) {
                            String txt = new String(p, start, p.length - start, cs);
                            if (txt.trim().length() > 0) return txt.trim();
                        }
                    }
                }
            } catch (Throwable ignored) { /* ignore */ }
            try {
                // Only URI-type records give a non-null Uri. Any other record moves on to the raw
                // payload check.
                Uri u = r.toUri();
                if (u != null && u.toString().length() > 0) return u.toString();
            } catch (Throwable ignored) { /* ignore */ }
            try {
                // 回落：原始 payload 字符串
                byte[] p = r.getPayload();
                // This runs for any record the checks above did not return from, including a text
                // record whose decoded text was blank, in which case the status and language bytes
                // are included here.
                if (p != null && p.length > 0) {
                    String s = new String(p, Charset.forName("UTF-8")).trim();
                    if (s.length() > 0) return s;
                }
            } catch (Throwable ignored) { /* ignore */ }
        }
        return "";
    }
}
