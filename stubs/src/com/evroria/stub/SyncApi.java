package com.evroria.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The app's shared state (/mobile/sync) and the foreground heartbeat. */
final class SyncApi {

    private SyncApi() {}

    static void register(Server s) {
        s.get("/mobile/sync", SyncApi::sync);
        s.post("/mobile/heartbeat", SyncApi::heartbeat);
    }

    /** The processes a user works in: an agent only those naming them as a member. */
    static JSONArray processesOf(Store st, JSONObject u) {
        String role = u.optString("role");
        JSONArray processes = new JSONArray();
        for (JSONObject p : st.where("processes", p -> {
            JSONArray m = p.optJSONArray("member_ids");
            return !"agent".equals(role) || m == null || m.toString().contains("\"" + u.optString("id") + "\"");
        })) processes.put(p);
        return processes;
    }

    static Server.Response sync(Server.Request r) throws Exception {
        Store st = r.store;
        JSONObject u = r.user;
        JSONObject c = st.company();
        String role = u.optString("role");
        JSONArray processes = processesOf(st, u);
        String panel = "admin".equals(role) ? "admin" : "manager".equals(role) ? "team_leader" : "agent";
        JSONObject data = new JSONObject()
                .put("dispositions", st.list("dispositions"))
                .put("lead_statuses", st.list("lead_statuses"))
                .put("processes", processes)
                .put("pipelines", st.list("pipelines"))
                .put("lead_fields", st.list("lead_fields"))
                .put("licence", st.licence())
                .put("panel", u.optString("panel", panel))
                .put("is_owner", u.optBoolean("is_owner", false))
                .put("setup_done", c.optBoolean("setup_done", true))
                .put("level_name", u.optString("designation", ""))
                .put("call_rule", c.optJSONObject("call_rule") == null ? new JSONObject() : c.optJSONObject("call_rule"))
                .put("server_now_ms", System.currentTimeMillis());
        return Server.Response.ok(data);
    }

    @SuppressWarnings("unchecked")
    static Server.Response heartbeat(Server.Request r) throws Exception {
        Store st = r.store;
        JSONObject c = st.company();
        String min = c.optString("min_app_version", "");
        String ver = r.body.optString("app_version", "");
        if (!min.isEmpty() && !ver.isEmpty() && compareVersions(ver, min) < 0) {
            return Server.Response.fail(426, "App version " + ver + " is no longer supported. Please update to " + min + " or later.");
        }
        long now = System.currentTimeMillis();
        Map<String, JSONObject> presence = (Map<String, JSONObject>)
                st.runtime.computeIfAbsent("presence", k -> new ConcurrentHashMap<String, JSONObject>());
        presence.put(r.userId(), new JSONObject()
                .put("status", r.body.optString("status", "available"))
                .put("at", now)
                .put("battery_level", r.body.optInt("battery_level", -1))
                .put("network_type", r.body.optString("network_type", "unknown"))
                .put("app_version", ver));
        long endOfToday = Store.dayStart(now, 1);
        int pending = st.where("followups", f -> r.userId().equals(f.optString("user_id"))
                && "pending".equals(f.optString("status"))
                && Store.parse(f.optString("scheduled_at")) < endOfToday).size();
        JSONObject rp = c.optJSONObject("recording_policy");
        JSONObject data = new JSONObject()
                .put("server_now_ms", now)
                .put("pending_followups", pending)
                .put("policy", rp == null ? new JSONObject() : rp)
                .put("capture", c.optJSONObject("capture") == null ? new JSONObject() : c.optJSONObject("capture"))
                .put("messages", CoachApi.messagesFor(st, r.userId()));
        return Server.Response.ok(data);
    }

    /** "2.9.1" vs "2.11.0" by number parts. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int num(String s) {
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); } catch (Exception e) { return 0; }
    }
}
