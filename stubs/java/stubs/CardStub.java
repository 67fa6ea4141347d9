package stubs;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the campus card service: key exchange with the client's RSA key, 3DES-wrapped
 * calls checked against the campusSign header, accounts with known devices, SMS codes for a new
 * device (kept in an outbox the way a phone would receive them), user info and the card balance.
 */
public final class CardStub implements Stubs.Site {

    static final class Account {
        final String password, name, stuNo;
        final Set<String> devices = new HashSet<>();
        volatile String balance;
        Account(String password, String name, String stuNo, String balance) {
            this.password = password; this.name = name; this.stuNo = stuNo; this.balance = balance;
        }
    }

    private static final byte[] IV = "66666666".getBytes();
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();   // phone → account
    private final Map<String, String> keys = new ConcurrentHashMap<>();        // session → 3DES key
    private final Map<String, String> signedIn = new ConcurrentHashMap<>();    // session or token → phone
    private final Map<String, String> sms = new ConcurrentHashMap<>();         // phone → last code sent
    private final SecureRandom rnd = new SecureRandom();

    public void account(String phone, String password, String name, String stuNo, String balance) {
        accounts.put(phone, new Account(password, name, stuNo, balance));
    }

    /** The last code sent to a phone, as its owner would read it. */
    public String smsOutbox(String phone) { return sms.get(phone); }

    @Override
    public void handle(Stubs.Req r) throws Exception {
        if (r.path.endsWith("/exchangeSecretkey.action")) {
            PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(new JSONObject(r.body).getString("key"))));
            String session = hex(16), key = hex(12);   // 24 characters
            keys.put(session, key);
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.ENCRYPT_MODE, pub);
            byte[] out = c.doFinal(new JSONObject().put("session", session).put("key", key).toString().getBytes("UTF-8"));
            r.send(200, "text/plain", Base64.getEncoder().encodeToString(out));
        } else if (r.path.startsWith("/campus/cam_iface46/")) {
            r.send(200, "application/json;charset=utf-8", call(r).toString());
        } else if (r.path.equals("/YKT_Interface/xyk")) {
            Map<String, String> f = Stubs.form(r.body);
            Account a = byToken(f.get("token"));
            JSONObject o = new JSONObject();
            if (a == null) o.put("result_", false).put("code_", "4001").put("message_", "token验证失败，请重新登录");
            else if (!"XYK_BASE_INFO".equals(f.get("method"))) o.put("result_", false).put("message_", "no such method");
            else o.put("result_", true).put("body", new JSONObject().put("mainFare", a.balance).toString());
            r.send(200, "application/json;charset=utf-8", o.toString());
        } else if (r.path.endsWith("/getUserInfo")) {
            Account a = byToken(Stubs.form(r.body).get("token"));
            JSONObject o = new JSONObject();
            if (a != null) o.put("userInfo", new JSONObject().put("username", a.name).put("stuNo", a.stuNo)
                    .put("schoolName", "郑州航空工业管理学院").put("classDescription", ""));
            r.send(200, "application/json;charset=utf-8", o.toString());
        } else {
            r.send(404, "text/plain", "404 " + r.path);
        }
    }

    private JSONObject call(Stubs.Req r) throws Exception {
        JSONObject in = new JSONObject(r.body);
        String session = in.optString("session"), key = keys.get(session);
        if (key == null) return fail("5", "会话已失效");
        if (!sha256(r.body).equals(r.header("campusSign"))) return fail("6", "签名校验失败");
        JSONObject args = new JSONObject(new String(des3(Cipher.DECRYPT_MODE,
                Base64.getDecoder().decode(in.getString("data")), key), "UTF-8"));
        String action = r.path.substring(r.path.lastIndexOf('/') + 1);
        String device = args.optString("deviceId");
        if (action.equals("loginnew.action")) {
            String phone = args.optString("userName");
            Account a = accounts.get(phone);
            StringBuilder pw = new StringBuilder();
            JSONArray enc = args.optJSONArray("password");
            for (int i = 0; enc != null && i < enc.length(); i++)
                pw.append(new String(des3(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(enc.getString(i)), key), "UTF-8"));
            if (a == null || !a.password.equals(pw.toString())) return fail("1", "账号或密码错误");
            if (!a.devices.contains(device)) return fail("2", "您正在新设备上登录，请用短信验证码验证");
            return signIn(session, key, phone);
        }
        if (action.equals("gainMatrixCaptcha.action")) {
            String phone = args.optString("mobile");
            if (!accounts.containsKey(phone)) return fail("3", "该手机号未注册");
            sms.put(phone, String.format("%06d", rnd.nextInt(1000000)));
            return new JSONObject().put("code_", 0).put("message_", "验证码已发送");
        }
        if (action.equals("registerUsersByTelAndLoginNew.action")) {
            String phone = args.optString("mobile"), code = sms.get(phone);
            if (code == null || !code.equals(args.optString("sms"))) return fail("4", "验证码错误");
            sms.remove(phone);
            accounts.get(phone).devices.add(device);
            return signIn(session, key, phone);
        }
        return fail("404", "未知接口");
    }

    private JSONObject signIn(String session, String key, String phone) throws Exception {
        String token = hex(16);
        signedIn.put(session, phone);
        signedIn.put(token, phone);
        JSONObject user = new JSONObject().put("token", token).put("ecardCustomerid", "e" + phone.hashCode())
                .put("customId", "504");
        byte[] data = des3(Cipher.ENCRYPT_MODE, new JSONObject().put("user", user).toString().getBytes("UTF-8"), key);
        return new JSONObject().put("code_", 0).put("data", Base64.getEncoder().encodeToString(data));
    }

    private Account byToken(String t) {
        String phone = t == null ? null : signedIn.get(t);
        return phone == null ? null : accounts.get(phone);
    }

    private static JSONObject fail(String code, String msg) throws Exception {
        return new JSONObject().put("code_", code).put("message_", msg);
    }

    private static byte[] des3(int mode, byte[] d, String key) throws Exception {
        Cipher c = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key.substring(0, 24).getBytes(), "DESede"), new IvParameterSpec(IV));
        return c.doFinal(d);
    }

    private static String sha256(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString().substring(0, Math.min(sb.length(), bytes * 2));
    }
}
