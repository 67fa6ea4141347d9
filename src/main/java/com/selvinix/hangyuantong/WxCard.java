/*
 * Logs a user in to a campus card service over an encrypted channel, handles the SMS check a new
 * device needs, and fetches the card balance. Each login path first calls secret to get a session
 * and 3DES key through an RSA exchange. base then builds the client fields, call encrypts and
 * signs them, and save decrypts the reply and stores token, session and profile as JSON under
 * "info". cardInfo reads that record later, so a login has to succeed before a balance can be
 * read. Public methods return JSON strings with ok and msg instead of throwing, and record
 * failures as stage|millis under LAST_FAIL for state to show.
 */
package com.selvinix.hangyuantong;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 完美校园一卡通：登录、新设备短信验证、查余额。
 */
final class WxCard {
    /**
     * Base for the encrypted actions; call and secret append the action name to it.
     */
    private static final String HOST =
            "https://app.17wanxiao.com/campus/cam_iface46/";
    /**
     * Card interface that takes form posts of token, method and param; ykt is its only user.
     */
    private static final String YKT =
            "https://server.17wanxiao.com/YKT_Interface/xyk";
    /**
     * Profile endpoint, used only by fillUserInfo to add display fields.
     */
    private static final String URL_USER_INFO =
            "https://reportedh5.17wanxiao.com/api/clock/school/getUserInfo";
    /**
     * One private preferences file holds the keys "info", "dev" and LAST_FAIL.
     */
    private static final String PREF = "hyt_wxcard";
    /**
     * Sent by send as User-Agent on every request.
     */
    private static final String UA =
            "Dalvik/2.1.0 (Linux; U; Android 5.1.1; HUAWEI MLA-AL10 Build/HUAWEIMLA-AL10)";

    /**
     * Returned whenever a reply contains an html tag, which is recorded as a "blocked" stage.
     */
    private static final String BLOCKED =
            "连不上完美校园：网络可能被拦截，请先确认能否打开其他网站（校园网可能需要登录）";
    /**
     * Returned by cardInfo when the stored token or session is judged no longer accepted.
     */
    private static final String KICKED =
            "完美校园在别处登录了，这边要重新连一次（那边会退出去）";

    // 最近一次失败的阶段，格式为「阶段|时间戳」
    private static final String LAST_FAIL = "last";
    /**
     * CBC needs an 8-byte IV for DESede, and des3 and des3dec share this one so replies decrypt
     * with the same value used to encrypt.
     */
    private static final byte[] IV = "66666666".getBytes();

    // 最近一次请求的 HTTP 状态码和是否返回了 HTML 页面，供 broke 归类异常
    private static volatile int lastHttp;
    /**
     * Both fields are reset at the start of each send, so broke sees only the most recent request;
     * lastHtml is set only after a body was read.
     */
    private static volatile boolean lastHtml;

    private WxCard() {}

    /**
     * Returns display status; "on" is true only when the stored record has a non-empty token, and
     * a missing record or any parse error yields {"on":false}.
     */
    static String state(Context ctx) {
        try {
            JSONObject s = new JSONObject();
            SharedPreferences p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String raw = p.getString("info", "");
            if (raw == null || raw.isEmpty()) {
                s.put("on", false);
                return s.toString();
            }
            JSONObject o = new JSONObject(raw);
            // Login status follows the token, not the session that cardInfo prefers.
            s.put("on", !o.optString("token").isEmpty());
            s.put("name", o.optString("name"));
            s.put("stuNo", o.optString("stuNo"));
            s.put("school", o.optString("school"));
            s.put("className", o.optString("className"));
            s.put("phone4", o.optString("phone4"));
            s.put("at", o.optLong("at"));
            // lastText gives "" once the last failure is more than a day old.
            s.put("last", lastText(ctx));
            return s.toString();
        } catch (Throwable t) {
            return "{\"on\":false}";
        }
    }

    // 一天内最近一次失败的原因，讲人话
    private static String lastText(Context ctx) {
        // Parses "stage|millis", for example "refuse:ykt|<millis>" splits at the bar into the
        // stage and the time; any bad value ends in "".
        try {
            String raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(LAST_FAIL, "");
            int i = raw.indexOf('|');
            // i <= 0 covers both a missing bar and an empty stage.
            if (i <= 0) return "";
            long at = Long.parseLong(raw.substring(i + 1));
            // 24 * 3600 * 1000 = 86,400,000 ms, so only failures from the last day are shown.
            if (System.currentTimeMillis() - at > 24 * 3600 * 1000L) return "";
            String when = DateFormat.format("MM-dd HH:mm", at).toString();
            return stageText(raw.substring(0, i)) + "（" + when + "）";
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Matches by prefix, so "net:ykt" and "net:secret" both read as a network fault; stages such
     * as "sms:..." or "secret:..." matched elsewhere fall through by prefix too, and an unmatched
     * one leaves lastText with just the bracketed time.
     */
    private static String stageText(String s) {
        if (s == null) return "";
        if (s.startsWith("net")) return "网络没通";
        if (s.startsWith("blocked")) return "网络被拦了（校园网可能要先登录）";
        if (s.startsWith("secret")) return "没拿到会话";
        if (s.startsWith("refuse")) return "完美校园那边没认";
        if (s.startsWith("parse")) return "返回的内容读不懂";
        return "";
    }

    /**
     * Overwrites the previous entry, so only the latest failure is kept; write errors are
     * swallowed so reporting never breaks a request.
     */
    private static void note(Context ctx, String what) {
        try {
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .putString(LAST_FAIL, what + "|" + System.currentTimeMillis()).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * Removes only "info"; the cached device id "dev" and LAST_FAIL stay, so the next login reuses
     * the same device id.
     */
    static void logout(Context ctx) {
        try {
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove("info").apply();
        } catch (Throwable ignored) {}
    }

    // ------------------------------------------------------------------
    //  登录
    // ------------------------------------------------------------------

    static String login(Context ctx, String phone, String password) {
        // Both checks run before any network call.
        if (phone == null || phone.trim().isEmpty()) return err("先填手机号");
        if (password == null || password.isEmpty()) return err("先填密码");
        phone = phone.trim();
        try {
            // The key from this exchange both encrypts the password here and later decrypts the
            // reply in save, so the same sec must be passed through.
            JSONObject sec = secret(ctx);
            String key = sec.optString("key");

            // 密码逐字符 3DES 加密
            JSONArray enc = new JSONArray();
            // Walks by code point so a surrogate pair is encrypted as one character; "ab" gives
            // two array entries, each the base64 of one padded 8-byte block.
            for (int i = 0; i < password.length(); ) {
                int cp = password.codePointAt(i);
                String ch = new String(Character.toChars(cp));
                enc.put(b64(des3(ch.getBytes("UTF-8"), key)));
                i += Character.charCount(cp);
            }

            JSONObject args = base(ctx);
            args.put("password", enc);
            args.put("type", "1");
            args.put("userName", phone);
            args.put("requestMethod", "cam_iface46/loginnew.action");

            JSONObject out = call(ctx, sec, "loginnew.action", args);
            // String.valueOf lets numeric 0 and string "0" both pass; a missing code_ becomes
            // "null" and counts as a failure.
            String code = String.valueOf(out.opt("code_"));
            if (!"0".equals(code)) {
                String msg = out.optString("message_");
                // 新设备首次登录，这边要短信验证
                if (isNewDevice(msg)) {
                    note(ctx, "sms:" + code);
                    return needSms(msg, phone);
                }
                note(ctx, "refuse:" + code);
                return err(msg.isEmpty() ? ("登录失败（" + code + "）") : msg);
            }
            return save(ctx, sec, out, phone);
        } catch (Stop e) {
            return err(e.getMessage());
        } catch (Throwable t) {
            return broke(ctx, t);
        }
    }

    // ------------------------------------------------------------------
    //  新设备首次登录：短信验证
    // ------------------------------------------------------------------

    static String sendSms(Context ctx, String phone) {
        // Each call runs its own key exchange, so loginSms does not reuse this session; it
        // exchanges a fresh one.
        if (phone == null || phone.trim().isEmpty()) return err("先填手机号");
        phone = phone.trim();
        try {
            JSONObject sec = secret(ctx);
            JSONObject args = base(ctx);
            args.put("action", "registAndLogin");
            args.put("mobile", phone);
            args.put("type", "sms");
            args.put("requestMethod", "cam_iface46/gainMatrixCaptcha.action");
            JSONObject out = call(ctx, sec, "gainMatrixCaptcha.action", args);
            String code = String.valueOf(out.opt("code_"));
            if (!"0".equals(code)) {
                String msg = out.optString("message_");
                note(ctx, "refuse:" + out.opt("code_"));
                return err(msg.isEmpty() ? "验证码未发出，请稍后再试" : msg);
            }
            // Success only means the code was sent; it is checked later by loginSms.
            return "{\"ok\":true}";
        } catch (Stop e) {
            return err(e.getMessage());
        } catch (Throwable t) {
            return broke(ctx, t);
        }
    }

    /**
     * On success the reply is decrypted and stored through save exactly as in login.
     */
    static String loginSms(Context ctx, String phone, String sms) {
        if (phone == null || phone.trim().isEmpty()) return err("先填手机号");
        if (sms == null || sms.trim().isEmpty()) return err("先填验证码");
        phone = phone.trim();
        sms = sms.trim();
        try {
            JSONObject sec = secret(ctx);
            JSONObject args = base(ctx);
            args.put("sms", sms);
            args.put("mobile", phone);
            args.put("requestMethod", "cam_iface46/registerUsersByTelAndLoginNew.action");
            JSONObject out = call(ctx, sec, "registerUsersByTelAndLoginNew.action", args);
            String code = String.valueOf(out.opt("code_"));
            if (!"0".equals(code)) {
                note(ctx, "refuse:" + out.opt("code_"));
                String msg = out.optString("message_");
                return err(msg.isEmpty() ? "验证码不对" : msg);
            }
            return save(ctx, sec, out, phone);
        } catch (Stop e) {
            return err(e.getMessage());
        } catch (Throwable t) {
            return broke(ctx, t);
        }
    }

    // ------------------------------------------------------------------
    //  查一卡通余额
    // ------------------------------------------------------------------

    static String cardInfo(Context ctx) {
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // With no stored record "{}" is parsed, both tokens come out empty and the user is
            // asked to log in.
            JSONObject info = new JSONObject(p.getString("info", "{}"));
            String tok = info.optString("sess");          // 优先用 session
            boolean retry = false;
            // Falling back to the token sets retry, so any later failure is reported straight away
            // as KICKED.
            if (tok.isEmpty()) { tok = info.optString("token"); retry = true; }
            if (tok.isEmpty()) return err("再登录一次就能看余额");
            String cust = info.optString("custId");

            // ykt gives null for no connection, an empty reply or non-JSON, all treated here as a
            // network fault.
            JSONObject r = ykt(tok, cust, "XYK_BASE_INFO", "{}");
            if (r == null) {
                note(ctx, "net:ykt");
                return err("连不上完美校园，请检查网络后重试");
            }

            // 失败时换 customerId=504 再试一次
            if (!r.optBoolean("result_") && !cust.isEmpty() && !"504".equals(cust)) {
                // Tried only when the first call failed and the stored custId is non-empty and not
                // already "504"; r is replaced only if this attempt succeeds, so otherwise the
                // first reply's message is kept.
                JSONObject r2 = ykt(tok, "504", "XYK_BASE_INFO", "{}");
                if (r2 != null && r2.optBoolean("result_")) {
                    r = r2;
                }
            }
            if (!r.optBoolean("result_") && retry) {
                note(ctx, "refuse:ykt");
                return err(KICKED);
            }

            String body = r.optString("body");
            // A successful result with an empty body is also a failure.
            if (!r.optBoolean("result_") || body.isEmpty()) {
                String msg = r.optString("message_");
                note(ctx, "refuse:ykt");
                if (tokenDead(r, msg)) return err(KICKED);
                return err(msg.isEmpty() ? "余额没查到" : "余额没查到：" + msg);
            }

            // body 是 JSON，余额字段名不固定
            JSONObject bi = new JSONObject(body);
            // pickNum returns the string as received, with no unit conversion.
            String bal = pickNum(bi);

            if (bal == null) {
                note(ctx, "parse:ykt");
                // The raw body is shown so an unfamiliar field name can be seen.
                return err("查到了，但读不出余额：" + body);
            }
            JSONObject ok = new JSONObject();
            ok.put("ok", true);
            ok.put("balance", bal);
            return ok.toString();
        } catch (Throwable t) {
            return broke(ctx, t);
        }
    }

    /**
     * First tries known names in order and takes the first numeric value; then scans every key
     * whose lower-case form contains fare, balance or money. Example:
     * {"mainFare":"","accBalance":"3"} misses the first pass and returns "3" from the scan.
     */
    private static String pickNum(JSONObject bi) {
        String[] keys = {"mainFare", "main_fare", "cardBalance", "card_balance",
                "balance", "mainfare", "money", "fare"};
        for (String k : keys) {
            String v = bi.optString(k);
            if (isNum(v)) return v;
        }
        Iterator<String> it = bi.keys();
        while (it.hasNext()) {
            String k = it.next();
            String kl = k.toLowerCase();
            if (kl.contains("fare") || kl.contains("balance") || kl.contains("money")) {
                String v = bi.optString(k);
                if (isNum(v)) return v;
            }
        }
        return null;
    }

    /**
     * Accepts an optional minus, digits and an optional fraction: "12.50" and "-3" pass, "12.",
     * "+5" and "1e3" fail; a missing key gives "" and fails.
     */
    private static boolean isNum(String v) {
        return v != null && !v.isEmpty() && v.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * True for code 4001, or when the text has both a token word and an expiry word; "token验证失败"
     * matches "token" and "验证失败", so it returns true.
     */
    private static boolean tokenDead(JSONObject r, String msg) {
        try {
            if ("4001".equals(String.valueOf(r.opt("code_")))) return true;
            String m = (msg == null ? "" : msg) + " " + r.optString("message_");
            m = m.toLowerCase();
            boolean tok = m.contains("token") || m.contains("凭证") || m.contains("登录状态");
            boolean dead = m.contains("验证失败") || m.contains("失效") || m.contains("过期")
                    || m.contains("重新登录");
            return tok && dead;
        } catch (Throwable ignored) {}
        return false;
    }

    /** 调一卡通接口；连不上、返回为空或读不懂时为 null。 */
    private static JSONObject ykt(String token, String custId, String method, String param) {
        // token and param are URL-encoded; method is passed as is.
        String body = "token=" + enc(token) + "&method=" + method + "&param=" + enc(param);
        String referer = "https://server.17wanxiao.com/YKT_Interface/v2/index.html"
                + "?utm_source=app&utm_medium=card&UAinfo=wanxiao&versioncode=10552101"
                + "&customerId=" + custId + "&systemType=Android&token=" + enc(token);
        // The Referer carries the same token and the custId for this attempt.
        String r = send(YKT, body, "application/x-www-form-urlencoded", null, referer);
        if (r == null || r.isEmpty()) return null;
        try {
            return new JSONObject(r);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * A null input or an encoding failure gives "".
     */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }

    // ------------------------------------------------------------------
    //  加密通道
    // ------------------------------------------------------------------

    // 交换会话：发出临时 RSA-1024 公钥，用私钥解开返回的 session 和 3DES key
    private static JSONObject secret(Context ctx) throws Exception {
        // A fresh 1024-bit pair per exchange; only this call's private key can open the reply.
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024, new SecureRandom());
        KeyPair kp = gen.generateKeyPair();
        // getEncoded gives the X.509 SubjectPublicKeyInfo form, sent base64 inside a JSON string.
        String pub = b64(kp.getPublic().getEncoded());
        String r = post(HOST + "exchangeSecretkey.action",
                "{\"key\":\"" + pub + "\"}");
        // 空回时改用 PKCS#1 格式的公钥再试一次
        if (r != null && r.isEmpty()) {
            // Only an empty reply, not a null one, triggers a resend with the bare PKCS#1 key from
            // pkcs1; the same pair decrypts either reply.
            r = post(HOST + "exchangeSecretkey.action",
                    "{\"key\":\"" + b64(pkcs1((RSAPublicKey) kp.getPublic())) + "\"}");
        }
        // Checked in order: null means no connection, then empty, then an HTML page.
        if (r == null) {
            note(ctx, "net:secret");
            throw new Stop("连不上完美校园，请检查网络后重试");
        }
        if (r.isEmpty()) { note(ctx, "secret:empty"); throw new Stop("完美校园返回为空，请稍后再试"); }
        if (isHtml(r)) { note(ctx, "blocked:secret"); throw new Stop(BLOCKED); }
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, kp.getPrivate());
        // The reply is base64 RSA ciphertext; trim drops surrounding whitespace before decoding
        // and PKCS#1 decryption.
        byte[] dec = c.doFinal(unb64(r.trim()));
        JSONObject sec = new JSONObject(new String(dec, "UTF-8"));
        // At least 24 characters are required because key() takes the first 24 as the 3DES key.
        if (sec.optString("session").isEmpty() || sec.optString("key").length() < 24) {
            note(ctx, "secret:short"); throw new Stop("没取到会话，请稍后再试");
        }
        return sec;
    }

    // args 用会话 key 做 3DES 加密后连同 session 发出，campusSign 为请求体的 SHA-256
    private static JSONObject call(Context ctx, JSONObject sec, String action,
                                   JSONObject args) throws Exception {
        String session = sec.optString("session");
        String key = sec.optString("key");
        // args are 3DES-encrypted under the session key and sent beside the plain session.
        String data = b64(des3(args.toString().getBytes("UTF-8"), key));
        String body = "{\"session\":" + JSONObject.quote(session)
                + ",\"data\":" + JSONObject.quote(data) + "}";
        // campusSign is the SHA-256 hex of this exact body string, so the body must not change
        // after signing.
        String r = postSigned(HOST + action, body, sha256hex(body));
        if (r == null) { note(ctx, "net:" + action); throw new Stop("连不上完美校园，请检查网络后重试"); }
        if (r.isEmpty()) { note(ctx, "net:" + action); throw new Stop("完美校园没有响应，稍后再试"); }
        if (isHtml(r)) { note(ctx, "blocked:" + action); throw new Stop(BLOCKED); }
        // A non-JSON reply throws here and is classified by broke as a parse fault.
        return new JSONObject(r);
    }

    // 每个请求都带的客户端字段
    private static JSONObject base(Context ctx) throws Exception {
        // Fixed client fields sent with every encrypted request; only deviceId varies per install.
        JSONObject b = new JSONObject();
        b.put("appCode", "M002");
        b.put("deviceId", deviceId(ctx));
        b.put("netWork", "wifi");
        b.put("qudao", "guanwang");
        b.put("shebeixinghao", "LGE-AN10");
        b.put("systemType", "android");
        b.put("telephoneInfo", "12");
        b.put("telephoneModel", "LGE-AN10");
        b.put("wanxiaoVersion", 10552101);
        b.put("yunyingshang", "07");
        return b;
    }

    // 本机设备号：86 开头加 12 位随机数，末位为 Luhn 校验位，生成后缓存
    private static String deviceId(Context ctx) {
        // The id is cached under "dev" and regenerated only when the stored value is shorter than
        // 14 characters.
        try {
            SharedPreferences p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            String d = p.getString("dev", "");
            if (d == null || d.length() < 14) {
                StringBuilder body = new StringBuilder("86");
                SecureRandom r = new SecureRandom();
                // "86" plus 12 random digits gives a 14-digit body; the check digit makes 15.
                for (int i = 0; i < 12; i++) body.append(r.nextInt(10));
                String s = body.toString();
                int sum = 0;
                for (int i = 0; i < s.length(); i++) {
                    int n = s.charAt(i) - '0';
                    // Doubling odd indexes from the left doubles every second digit counted from
                    // the right of the 14-digit body, as Luhn needs once the check digit is
                    // appended.
                    if ((i & 1) == 1) n *= 2;        // 从左数第 2 位起隔位翻倍
                    while (n > 0) { sum += n % 10; n /= 10; }  // 各位数字求和
                }
                // For sum 53, 53 * 9 = 477 gives 7, the same as (10 - 53 % 10) % 10.
                d = s + ((sum * 9) % 10);                       // sum*9%10 校验末位
                p.edit().putString("dev", d).apply();
            }
            return d;
        } catch (Throwable t) {
            // This fallback is not cached, so it changes from call to call.
            return "86" + String.valueOf(System.currentTimeMillis()).substring(5);
        }
    }

    // ------------------------------------------------------------------
    //  结果处理
    // ------------------------------------------------------------------

    private static boolean isNewDevice(String msg) {
        // Either keyword counts, so any failure message mentioning a code is treated as the
        // new-device case.
        return msg != null && (msg.indexOf("新设备") >= 0 || msg.indexOf("验证码") >= 0);
    }

    private static String needSms(String msg, String phone) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", false);
            o.put("needSms", true);
            o.put("msg", msg == null || msg.isEmpty() ? "本机首次登录，需短信验证码验证" : msg);
            // Keeps the last four digits; a shorter phone is used whole.
            o.put("phone4", phone.length() >= 4 ? phone.substring(phone.length() - 4) : phone);
            return o.toString();
        } catch (Throwable t) {
            return "{\"ok\":false,\"needSms\":true,\"msg\":\"需短信验证码验证\"}";
        }
    }

    private static String save(Context ctx, JSONObject sec, JSONObject out, String phone)
            throws Exception {
        String key = sec.optString("key");
        // 解密登录结果，去掉 \r 后解析
        String plain = new String(des3dec(unb64(out.optString("data")), key), "UTF-8")
                .replace("\r", "");
        JSONObject u = new JSONObject(plain);
        JSONObject user = u.optJSONObject("user");
        // Fields come from a nested "user" object when present, otherwise from the top level.
        if (user != null) u = user;

        String token = u.optString("token");
        JSONObject info = new JSONObject();
        info.put("token", token);
        // The session is stored so cardInfo can prefer it over the token.
        info.put("sess", sec.optString("session"));
        info.put("ecardId", u.optString("ecardCustomerid"));
        info.put("custId", u.optString("customId"));
        info.put("phone4", phone.length() >= 4 ? phone.substring(phone.length() - 4) : phone);
        info.put("at", System.currentTimeMillis());
        // Runs before storing so profile fields are saved too; on failure they stay absent and
        // state shows "".
        fillUserInfo(info, token);

        // A successful login also clears the last failure.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString("info", info.toString())
                .remove(LAST_FAIL)
                .apply();

        JSONObject ok = new JSONObject();
        ok.put("ok", true);
        ok.put("name", info.optString("name"));
        ok.put("stuNo", info.optString("stuNo"));
        ok.put("school", info.optString("school"));
        return ok.toString();
    }

    // 按最近一次请求的情况，把异常归成拦截、网络不通或内容读不懂
    private static String broke(Context ctx, Throwable t) {
        // Uses the state of the last send: HTML first, then status 0 as no connection, otherwise a
        // parse fault. A 200 reply that is not JSON thus becomes "parse:JSONException".
        String kind = t.getClass().getSimpleName();
        if (lastHtml) { note(ctx, "blocked:" + kind); return err(BLOCKED); }
        if (lastHttp == 0) { note(ctx, "net:" + kind); return err("连不上完美校园，请检查网络后重试"); }
        note(ctx, "parse:" + kind);
        return err("完美校园回的内容读不懂，可能是这一版协议变了");
    }

    // 用户信息只用于展示，出错就跳过
    private static void fillUserInfo(JSONObject info, String token) {
        // Any error leaves info unchanged; only display fields are added.
        try {
            String r = postForm(URL_USER_INFO, "token=" + URLEncoder.encode(token, "UTF-8"));
            if (r == null || r.isEmpty()) return;
            JSONObject u = new JSONObject(r).optJSONObject("userInfo");
            if (u == null) return;
            info.put("name", u.optString("username"));
            info.put("stuNo", u.optString("stuNo"));
            info.put("school", u.optString("schoolName"));
            info.put("className", u.optString("classDescription"));
        } catch (Throwable ignored) {}
    }

    // ------------------------------------------------------------------
    //  加密原语
    // ------------------------------------------------------------------

    private static byte[] pkcs1(RSAPublicKey k) {
        // Builds a DER SEQUENCE of two INTEGERs; toByteArray is signed big-endian and adds a
        // leading zero when the top bit is set, keeping the modulus positive, so a 1024-bit
        // modulus is 129 bytes.
        byte[] n = k.getModulus().toByteArray();
        byte[] e = k.getPublicExponent().toByteArray();
        byte[] seq = cat(tlv(0x02, n), tlv(0x02, e));
        return tlv(0x30, seq);
    }

    /**
     * DER length: short form below 128, 0x81 plus one byte below 256, otherwise 0x82 plus two
     * bytes. A 129-byte modulus encodes as 0x02 0x81 0x81 followed by its 129 bytes, 132 in all.
     */
    private static byte[] tlv(int tag, byte[] v) {
        byte[] len;
        if (v.length < 0x80) len = new byte[]{(byte) v.length};
        else if (v.length < 0x100) len = new byte[]{(byte) 0x81, (byte) v.length};
        else len = new byte[]{(byte) 0x82, (byte) (v.length >> 8), (byte) v.length};
        byte[] out = new byte[1 + len.length + v.length];
        out[0] = (byte) tag;
        System.arraycopy(len, 0, out, 1, len.length);
        System.arraycopy(v, 0, out, 1 + len.length, v.length);
        return out;
    }

    private static byte[] cat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * CBC with PKCS5 padding, so output is always a multiple of 8 bytes.
     */
    private static byte[] des3(byte[] d, String key) throws Exception {
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, key(key), new IvParameterSpec(IV));
        return c.doFinal(d);
    }

    private static byte[] des3dec(byte[] d, String key) throws Exception {
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key(key), new IvParameterSpec(IV));
        return c.doFinal(d);
    }

    /**
     * Takes the first 24 characters' bytes; a shorter key would throw, which secret's length check
     * rules out.
     */
    private static SecretKeySpec key(String key) {
        String k = key.substring(0, 24);
        return new SecretKeySpec(k.getBytes(), "DESede");
    }

    /**
     * Lower-case hex, two characters per byte, 64 in all.
     */
    private static String sha256hex(String s) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : h) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * NO_WRAP keeps newlines out of the text placed in JSON and form bodies.
     */
    private static String b64(byte[] d) {
        return Base64.encodeToString(d, Base64.NO_WRAP);
    }

    /**
     * DEFAULT decoding tolerates line breaks in the server's reply.
     */
    private static byte[] unb64(String s) {
        return Base64.decode(s, Base64.DEFAULT);
    }

    // ------------------------------------------------------------------
    //  HTTP
    // ------------------------------------------------------------------

    private static String post(String url, String json) {
        // Plain JSON post with no signature, used by the key exchange.
        return send(url, json, "application/json;charset=UTF-8", null);
    }

    private static String postSigned(String url, String json, String sign) {
        // Encrypted calls send this text content type plus the campusSign header.
        return send(url, json, "application/text;charset=UTF-8", sign);
    }

    /**
     * Form post for the profile endpoint.
     */
    private static String postForm(String url, String form) {
        return send(url, form, "application/x-www-form-urlencoded", null);
    }

    private static String send(String url, String body, String ctype, String sign) {
        return send(url, body, ctype, sign, null);
    }

    // 不抛异常：出错返回 null，没有响应流返回 ""，并记下 HTTP 状态码
    private static String send(String url, String body, String ctype, String sign, String referer) {
        // Reset first so a failure before a response leaves status 0, which broke reads as a
        // network fault.
        lastHttp = 0;
        lastHtml = false;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            // 12 s to connect and 20 s to read before the catch returns null.
            c.setConnectTimeout(12000);
            c.setReadTimeout(20000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("User-Agent", UA);
            c.setRequestProperty("Content-Type", ctype);
            if (sign != null) c.setRequestProperty("campusSign", sign);
            if (referer != null) c.setRequestProperty("Referer", referer);
            byte[] bytes = body.getBytes("UTF-8");
            // Fixed-length mode sends Content-Length for the UTF-8 bytes, not the character count.
            c.setFixedLengthStreamingMode(bytes.length);
            OutputStream os = c.getOutputStream();
            os.write(bytes);
            os.close();
            lastHttp = c.getResponseCode();
            // Status 400 and above reads the error stream so the error body is returned instead of
            // an exception.
            InputStream is = lastHttp >= 400 ? c.getErrorStream() : c.getInputStream();
            // No stream at all is reported as "" rather than null.
            if (is == null) return "";
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int r;
            while ((r = is.read(buf)) > 0) bos.write(buf, 0, r);
            is.close();
            String s = new String(bos.toByteArray(), "UTF-8");
            // A page with an html tag usually means the request was intercepted.
            lastHtml = s.toLowerCase().contains("<html"); // 回的是网页，多半被拦截了
            return s;
        } catch (Throwable t) {
            // Any failure returns null; callers treat null as no connection.
            return null;
        } finally {
            // Runs on every path, including the early "" return.
            if (c != null) c.disconnect();
        }
    }

    /**
     * Same test as lastHtml, applied to a reply the caller already holds.
     */
    private static boolean isHtml(String r) {
        return r != null && r.toLowerCase().contains("<html");
    }

    /**
     * Builds the {"ok":false,"msg":...} shape used by every public method.
     */
    private static String err(String m) {
        try {
            JSONObject o = new JSONObject();
            o.put("ok", false);
            o.put("msg", m);
            return o.toString();
        } catch (Throwable t) {
            return "{\"ok\":false,\"msg\":\"登录失败\"}";
        }
    }

    /**
     * Unchecked so secret and call can abort with a user-facing message that public methods catch
     * and pass through err.
     */
    private static final class Stop extends RuntimeException {
        Stop(String m) { super(m); }
    }
}
