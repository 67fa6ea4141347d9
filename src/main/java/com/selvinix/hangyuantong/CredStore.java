/*
 * Stores small secrets in one private SharedPreferences file, one key per field: userid/password
 * pairs as {"u","p"} JSON, and caller-supplied JSON for cookies and two state records. Every save
 * goes through savePlain, which first tries AES-GCM with a 256-bit AndroidKeyStore key and stores
 * "k1:iv:ct". If that throws or the commit fails, it uses AES-GCM with a PBKDF2 key from
 * ANDROID_ID and a random salt, and stores "s1:salt:iv:ct". Loads choose the decoder by prefix and
 * turn every failure into "". Saves return "" for Keystore, "soft" for the fallback, or a "fail:
 * …" reason. App.ctx() must be non-null first.
 */
package com.selvinix.hangyuantong;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** 凭据存取：主方式 Android Keystore，Keystore 不可用时改用软件加密。 */
public final class CredStore {

    private CredStore() {}

    /**
     * Preference file name; MODE_PRIVATE in prefs() keeps it readable only by this app.
     */
    private static final String PREFS = "hangyuantong";
    private static final String FIELD = "cred";
    private static final String FIELD_PORTAL = "cred.portal";
    private static final String FIELD_CX = "cx.cookies";
    private static final String FIELD_CX_PWD = "cx.pwd";   // 常规账号密码（主：Keystore / 备：软件加密）
    private static final String FIELD_WATER = "water.state";
    private static final String FIELD_CW = "cw.state";
    /**
     * Alias of the AndroidKeyStore AES key; key() creates it on first use and reuses it
     * afterwards, so changing this string leaves every existing k1 blob undecryptable, and those
     * then load as "".
     */
    private static final String KEY_ALIAS = "hangyuantong.cred.v1";

    /**
     * Preference key of the PBKDF2 salt; it lives in the same file as the secret fields, so no
     * field constant may take this name.
     */
    private static final String SALT = "cred.salt";
    private static final String TRANSFORM = "AES/GCM/NoPadding";
    /**
     * GCM tag length in bits; decryption must use the same value or doFinal fails the tag check.
     */
    private static final int TAG_BITS = 128;
    /**
     * PBKDF2 iteration count; decryptWithSoftware re-derives the key with this value, so existing
     * s1 blobs depend on it staying the same.
     */
    private static final int PBKDF2_ROUNDS = 20000;

    // ===== 账号密码 =====
    public static String save(String userid, String password) { return saveInto(FIELD, userid, password); }
    /**
     * Returns {"u":…,"p":…} JSON, or "" when the field is absent, does not decrypt, or lacks
     * either part.
     */
    public static String load() { return loadFrom(FIELD); }
    /**
     * Returns "none" when nothing is stored, "broken" when a blob exists but does not yield both
     * user and password, otherwise "ok".
     */
    public static String state() { return stateOf(FIELD); }
    public static void clear() { clearField(FIELD); }

    // ===== 门户 =====
    public static String savePortal(String userid, String password) { return saveInto(FIELD_PORTAL, userid, password); }
    public static String loadPortal() { return loadFrom(FIELD_PORTAL); }
    public static String portalState() { return stateOf(FIELD_PORTAL); }
    public static void clearPortal() { clearField(FIELD_PORTAL); }

    // ===== 超星 =====
    public static String saveCx(String cookieJson) {
        // Empty input is refused because loadPlain also signals failure with "", so an empty
        // stored value could not be told apart from a broken one.
        if (cookieJson == null || cookieJson.isEmpty()) return "fail: 没有可存的 cookie";
        return savePlain(FIELD_CX, cookieJson);
    }
    public static String loadCx() { return loadPlain(FIELD_CX); }
    public static String cxState() {
        String raw = readBlob(FIELD_CX);
        if (raw.isEmpty()) return "none";
        // Unlike stateOf, this only checks that the blob decrypts to something non-empty, because
        // the value is not a user/password pair.
        return loadPlain(FIELD_CX).isEmpty() ? "broken" : "ok";
    }
    public static void clearCx() { clearField(FIELD_CX); }

    // ===== 超星常规账号密码（Keystore 不可用时软件加密）=====
    public static String saveCxPwd(String userid, String password) { return saveInto(FIELD_CX_PWD, userid, password); }
    public static String loadCxPwd() { return loadFrom(FIELD_CX_PWD); }
    public static String cxPwdState() { return stateOf(FIELD_CX_PWD); }
    public static void clearCxPwd() { clearField(FIELD_CX_PWD); }

    // ===== water 状态 =====
    public static String saveWater(String stateJson) {
        if (stateJson == null || stateJson.isEmpty()) return "fail: 没有可存的数据";
        return savePlain(FIELD_WATER, stateJson);
    }
    public static String loadWater() { return loadPlain(FIELD_WATER); }
    public static String waterState() {
        String raw = readBlob(FIELD_WATER);
        if (raw.isEmpty()) return "none";
        return loadPlain(FIELD_WATER).isEmpty() ? "broken" : "ok";
    }
    public static void clearWater() { clearField(FIELD_WATER); }

    // ===== cw 状态 =====
    public static String saveCw(String stateJson) {
        if (stateJson == null || stateJson.isEmpty()) return "fail: 没有可存的数据";
        return savePlain(FIELD_CW, stateJson);
    }
    public static String loadCw() { return loadPlain(FIELD_CW); }
    public static String cwState() {
        String raw = readBlob(FIELD_CW);
        if (raw.isEmpty()) return "none";
        return loadPlain(FIELD_CW).isEmpty() ? "broken" : "ok";
    }
    public static void clearCw() { clearField(FIELD_CW); }

    // ===== 内部 =====
    private static String saveInto(String field, String userid, String password) {
        String json;
        try {
            JSONObject o = new JSONObject();
            // JSONObject escapes both strings, so passwords with quotes or backslashes come back
            // unchanged from loadFrom.
            o.put("u", userid);
            o.put("p", password);
            json = o.toString();
        } catch (Throwable t) {
            return "fail: 组装数据出错（" + brief(t) + "）";
        }
        return savePlain(field, json);
    }

    /** 主方式 Keystore，备用方式软件加密，都失败时返回具体原因。存储内容以所用方式作前缀。 */
    private static String savePlain(String field, String json) {
        String err;
        try {
            String blob = "k1:" + encryptWithKeystore(json);
            // commit() writes synchronously and returns false on a failed write; that case also
            // falls through to the software path, which writes the same JSON again.
            if (prefs().edit().putString(field, blob).commit()) return "";
            err = "写文件失败";
        } catch (Throwable t) {
            err = brief(t);
        }
        try {
            // Reached when Keystore encryption threw or its commit returned false; err carries
            // that reason into any failure message below.
            String blob = "s1:" + encryptWithSoftware(json);
            // "soft" tells callers the secret was stored with the fallback key; a Keystore success
            // returned "" above.
            return prefs().edit().putString(field, blob).commit() ? "soft" :
                    ("fail: 写文件失败（Keystore：" + err + "）");
        } catch (Throwable t2) {
            return "fail: 系统密钥库不可用（" + err + "），备用方式也失败（" + brief(t2) + "）";
        }
    }

    /**
     * Re-serialises only u and p, so extra keys in the stored JSON are dropped and a pair with
     * either value empty reads as absent.
     */
    private static String loadFrom(String field) {
        String json = loadPlain(field);
        if (json.isEmpty()) return "";
        try {
            JSONObject o = new JSONObject(json);
            String u = o.optString("u", "");
            String p = o.optString("p", "");
            if (u.isEmpty() || p.isEmpty()) return "";
            JSONObject out = new JSONObject();
            out.put("u", u);
            out.put("p", p);
            return out.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    private static String loadPlain(String field) {
        String blob = readBlob(field);
        if (blob.isEmpty()) return "";
        try {
            // Prefix order decides the decoder: s1 goes to the software path, k1 to Keystore, and
            // any other blob is handed to the Keystore decoder as a bare iv:ct string.
            if (blob.startsWith("s1:")) return decryptWithSoftware(blob.substring(3));
            if (blob.startsWith("k1:")) return decryptWithKeystore(blob.substring(3));
            return decryptWithKeystore(blob);
        } catch (Throwable t) {
            // Wrong key, a GCM tag mismatch, bad Base64 or a null context all become "", which the
            // state methods report as "broken" when a blob exists.
            return "";
        }
    }

    private static String stateOf(String field) {
        String raw = readBlob(field);
        if (raw.isEmpty()) return "none";
        // An unreadable blob is reported, not removed; only the clear methods delete it.
        return loadFrom(field).isEmpty() ? "broken" : "ok";
    }

    private static void clearField(String field) {
        try {
            // Only the field is removed; the salt entry and the Keystore key stay, so later saves
            // reuse them.
            prefs().edit().remove(field).commit();
        } catch (Throwable ignored) {
        }
    }

    // ===== 主方式：Android Keystore =====
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore has to be loaded, with a null parameter, before aliases can be queried.
        ks.load(null);
        // Reusing the stored key keeps earlier k1 blobs decryptable; a new key would make their
        // GCM tag check fail.
        if (ks.containsAlias(KEY_ALIAS)) {
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null);
            return entry.getSecretKey();
        }
        KeyGenerator kg = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The key is limited to encrypt/decrypt with GCM and no padding, matching TRANSFORM; other
        // modes are refused by the Keystore.
        KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build();
        kg.init(spec);
        // generateKey also stores the key under KEY_ALIAS, so the next key() call finds it through
        // containsAlias.
        return kg.generateKey();
    }

    private static String encryptWithKeystore(String json) throws Exception {
        // GCM needs a nonce that is unique per key, so each save draws a fresh random 12-byte IV.
        byte[] iv = newIv();
        Cipher c = Cipher.getInstance(TRANSFORM);
        c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        byte[] ct = c.doFinal(json.getBytes("UTF-8"));
        // Result is base64(iv):base64(ciphertext+tag); NO_WRAP Base64 never contains ':', so the
        // first colon separates the two parts.
        return b64(iv) + ":" + b64(ct);
    }

    private static String decryptWithKeystore(String stored) throws Exception {
        int c = stored.indexOf(':');
        // c <= 0 rejects both a missing colon and an empty IV part.
        if (c <= 0) throw new IllegalArgumentException("格式不对");
        byte[] iv = unB64(stored.substring(0, c));
        byte[] ct = unB64(stored.substring(c + 1));
        Cipher cipher = Cipher.getInstance(TRANSFORM);
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        return new String(cipher.doFinal(ct), "UTF-8");
    }

    // ===== 备用方式：软件加密 =====
    private static byte[] salt() {
        SharedPreferences sp = prefs();
        String s = sp.getString(SALT, "");
        if (s != null && !s.isEmpty()) {
            try {
                // An unparsable stored salt falls through and is replaced; existing s1 blobs still
                // decrypt because they carry their own salt.
                return unB64(s);
            } catch (Throwable ignored) {
            }
        }
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // The commit result is ignored; if it fails, the next call simply generates another salt,
        // which is harmless for the same reason.
        sp.edit().putString(SALT, b64(salt)).commit();
        return salt;
    }

    /**
     * Derives an AES-256 key with PBKDF2-HMAC-SHA1 from ANDROID_ID plus a fixed suffix; if
     * ANDROID_ID changes, such as after a factory reset, earlier s1 blobs no longer decrypt.
     */
    private static SecretKey softwareKey(byte[] salt) throws Exception {
        Context ctx = App.ctx();
        if (ctx == null) throw new IllegalStateException("应用上下文为空");
        String androidId = Settings.Secure.getString(
                ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) androidId = "";
        char[] pass = (androidId + "|hangyuantong.cred").toCharArray();
        PBEKeySpec spec = new PBEKeySpec(pass, salt, PBKDF2_ROUNDS, 256);
        SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] raw = f.generateSecret(spec).getEncoded();
        return new SecretKeySpec(raw, "AES");
    }

    private static String encryptWithSoftware(String json) throws Exception {
        byte[] salt = salt();
        byte[] iv = newIv();
        Cipher c = Cipher.getInstance(TRANSFORM);
        c.init(Cipher.ENCRYPT_MODE, softwareKey(salt), new GCMParameterSpec(TAG_BITS, iv));
        byte[] ct = c.doFinal(json.getBytes("UTF-8"));
        // Layout is salt:iv:ct as three Base64 parts; decryptWithSoftware requires exactly three
        // after splitting on ':'.
        return b64(salt) + ":" + b64(iv) + ":" + b64(ct);
    }

    private static String decryptWithSoftware(String stored) throws Exception {
        String[] parts = stored.split(":");
        if (parts.length != 3) throw new IllegalArgumentException("格式不对");
        byte[] salt = unB64(parts[0]);
        byte[] iv = unB64(parts[1]);
        byte[] ct = unB64(parts[2]);
        Cipher c = Cipher.getInstance(TRANSFORM);
        // The key is re-derived from the salt stored in the blob, not from the current salt
        // preference.
        c.init(Cipher.DECRYPT_MODE, softwareKey(salt), new GCMParameterSpec(TAG_BITS, iv));
        return new String(c.doFinal(ct), "UTF-8");
    }

    // ===== 小工具 =====
    private static SharedPreferences prefs() {
        // A null context throws here, so savePlain reports the reason and the loaders and readBlob
        // return empty.
        Context ctx = App.ctx();
        if (ctx == null) throw new IllegalStateException("应用上下文为空");
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String readBlob(String field) {
        try {
            String raw = prefs().getString(field, "");
            return raw == null ? "" : raw;
        } catch (Throwable t) {
            return "";
        }
    }

    private static byte[] newIv() {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        return iv;
    }

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static byte[] unB64(String s) {
        return Base64.decode(s, Base64.NO_WRAP);
    }

    private static String brief(Throwable t) {
        String msg = t.getMessage();
        String cls = t.getClass().getSimpleName();
        String s = cls + (msg == null ? "" : (": " + msg));
        // Caps the text at 80 characters plus an ellipsis, so a 120-character "Cls: msg" keeps
        // only its first 80 characters; shorter ones pass through unchanged.
        return s.length() > 80 ? s.substring(0, 80) + "…" : s;
    }
}
