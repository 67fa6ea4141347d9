package stubs;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the school system (http://jwglxt.zua.edu.cn): sign-in by form, sessions by the
 * JSESSIONID cookie, a schedule page for signed-in sessions; also serves published update files
 * under /download/.
 */
public final class SchoolStub implements Stubs.Site {

    static final String LOGIN = "/jwglxt/xtgl/login_slogin.html";
    static final String HOME = "/jwglxt/xtgl/index_initMenu.html";

    private final Map<String, String> accounts = new ConcurrentHashMap<>();   // user → password
    private final Map<String, String> sessions = new ConcurrentHashMap<>();   // session → user ("" = anonymous)
    private final Map<String, byte[]> files = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();

    /** Adds a student account. */
    public void account(String user, String password) { accounts.put(user, password); }

    /** Puts a file at /download/NAME. */
    public synchronized void publish(String name, byte[] data) { files.put(name, data); }

    @Override
    public void handle(Stubs.Req r) throws Exception {
        if (r.path.startsWith("/download/")) {
            byte[] f;
            synchronized (this) { f = files.get(r.path.substring(10)); }
            if (f == null) r.send(404, "text/plain", "no such file");
            else r.send(200, "application/vnd.android.package-archive", f);
            return;
        }
        String sid = r.cookie("JSESSIONID");
        if (sid == null || !sessions.containsKey(sid)) {
            sid = Long.toHexString(rnd.nextLong());
            sessions.put(sid, "");
            r.setCookie("JSESSIONID=" + sid + "; Path=/jwglxt");
        }
        String user = sessions.get(sid);
        if (r.path.equals(LOGIN)) {
            if ("POST".equals(r.method)) {
                Map<String, String> f = Stubs.form(r.body);
                String u = f.getOrDefault("yhm", "");
                if (!u.isEmpty() && f.getOrDefault("mm", "").equals(accounts.get(u))) {
                    sessions.put(sid, u);
                    r.send(200, "text/html;charset=utf-8", page("首页", "<p id=\"user\">" + u + "</p>"));
                } else {
                    r.send(200, "text/html;charset=utf-8", page("用户名或密码不正确", loginForm()));
                }
                return;
            }
            r.send(200, "text/html;charset=utf-8", page("登录", loginForm()));
            return;
        }
        if (user.isEmpty()) { r.redirect(LOGIN); return; }
        if (r.path.equals(HOME)) {
            r.send(200, "text/html;charset=utf-8", page("首页", "<p id=\"user\">" + user + "</p>"));
        } else if (r.path.equals("/jwglxt/kbcx/xskbcx_cxXsKb.html")) {
            r.send(200, "application/json;charset=utf-8",
                    "{\"xh\":\"" + user + "\",\"kbList\":[{\"kcmc\":\"数据结构\",\"jc\":\"1-2节\",\"cdmc\":\"1204\"}]}");
        } else {
            r.send(404, "text/plain", "404 " + r.path);
        }
    }

    private static String loginForm() {
        return "<form method=\"post\" action=\"" + LOGIN + "\"><input name=\"yhm\"><input name=\"mm\" type=\"password\">"
                + "<button>登录</button></form>";
    }

    static String page(String title, String body) {
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
    }
}
