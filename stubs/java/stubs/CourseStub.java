package stubs;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the course site (https://mooc1-api.chaoxing.com): sign-in sets the UID cookie on
 * .chaoxing.com; /work/todo lists that user's open work, which changes as work is added.
 */
public final class CourseStub implements Stubs.Site {

    private final Map<String, String> accounts = new ConcurrentHashMap<>();      // phone → password
    private final Map<String, String> uids = new ConcurrentHashMap<>();          // uid → phone
    private final Map<String, List<String[]>> todo = new ConcurrentHashMap<>();  // phone → {id,title,course}
    private final SecureRandom rnd = new SecureRandom();

    public void account(String phone, String password) { accounts.put(phone, password); }

    /** New open work for a user. */
    public void addWork(String phone, String title, String course) {
        List<String[]> l = todo.computeIfAbsent(phone, k -> new ArrayList<>());
        synchronized (l) { l.add(new String[]{Integer.toString(l.size() + 1), title, course}); }
    }

    @Override
    public void handle(Stubs.Req r) throws Exception {
        if (r.path.equals("/login") && "POST".equals(r.method)) {
            Map<String, String> f = Stubs.form(r.body);
            String phone = f.getOrDefault("uname", "");
            if (phone.isEmpty() || !f.getOrDefault("password", "").equals(accounts.get(phone))) {
                r.send(200, "application/json", "{\"status\":false,\"msg\":\"用户名或密码错误\"}");
                return;
            }
            String uid = Long.toString(Math.abs(rnd.nextLong() % 100000000L));
            uids.put(uid, phone);
            r.setCookie("UID=" + uid + "; Domain=.chaoxing.com; Path=/");
            r.send(200, "application/json", "{\"status\":true}");
            return;
        }
        String uid = r.cookie("UID");
        String phone = uid == null ? null : uids.get(uid);
        if (phone == null) { r.send(401, "application/json", "{\"error\":\"auth\"}"); return; }
        if (r.path.equals("/work/todo")) {
            JSONArray a = new JSONArray();
            List<String[]> l = todo.getOrDefault(phone, new ArrayList<>());
            synchronized (l) {
                for (String[] w : l) a.put(new JSONObject().put("id", w[0]).put("title", w[1]).put("course", w[2]));
            }
            r.send(200, "application/json;charset=utf-8", new JSONObject().put("items", a).toString());
        } else {
            r.send(404, "text/plain", "404 " + r.path);
        }
    }
}
