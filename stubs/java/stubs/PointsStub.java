package stubs;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the water points service whose address the page stores with the water account
 * (https://points.campus.example/api): sign-in gives a bearer token, /tasks lists today's open
 * tasks with the points and the day's cap, /submit does one task and adds its points.
 */
public final class PointsStub implements Stubs.Site {

    static final class Account {
        final String password;
        final Map<Integer, Integer> tasks = new LinkedHashMap<>();   // open task id → its points
        int points, cap;
        Account(String password) { this.password = password; }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> tokens = new ConcurrentHashMap<>();
    private final SecureRandom rnd = new SecureRandom();

    /** An account with its points so far, the day's cap and the points of each open task. */
    public void account(String user, String password, int points, int cap, int... tasks) {
        Account a = new Account(password);
        a.points = points;
        a.cap = cap;
        for (int t : tasks) a.tasks.put(a.tasks.size() + 1, t);
        accounts.put(user, a);
    }

    @Override
    public synchronized void handle(Stubs.Req r) throws Exception {
        if (r.path.equals("/api/login")) {
            JSONObject in = new JSONObject(r.body);
            Account a = accounts.get(in.optString("u"));
            if (a == null || !a.password.equals(in.optString("p"))) { r.send(401, "application/json", "{\"error\":\"账号或密码不对\"}"); return; }
            String tok = Long.toHexString(rnd.nextLong());
            tokens.put(tok, a);
            r.send(200, "application/json", new JSONObject().put("token", tok).toString());
            return;
        }
        String auth = String.valueOf(r.header("Authorization"));
        Account a = tokens.get(auth.startsWith("Bearer ") ? auth.substring(7) : "");
        if (a == null) { r.send(401, "application/json", "{\"error\":\"auth\"}"); return; }
        if (r.path.equals("/api/tasks")) {
            JSONArray t = new JSONArray();
            for (Map.Entry<Integer, Integer> e : a.tasks.entrySet()) t.put(new JSONObject().put("id", e.getKey()).put("p", e.getValue()));
            r.send(200, "application/json", new JSONObject().put("tasks", t).put("points", a.points).put("cap", a.cap).toString());
        } else if (r.path.equals("/api/submit")) {
            Integer p = a.tasks.remove(new JSONObject(r.body).optInt("id", -1));
            if (p == null) { r.send(404, "application/json", "{\"error\":\"没有这个任务\"}"); return; }
            a.points += p;
            r.send(200, "application/json", new JSONObject().put("points", a.points).toString());
        } else {
            r.send(404, "text/plain", "404 " + r.path);
        }
    }
}
